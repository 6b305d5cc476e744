package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.Key;

public class TSPhonePadAutomata extends TSAutomata {
    @Override
    public boolean accepts(Key key, boolean shifted) {
        // Accept the key's raw value, ignore shifted
        return keyToChar(key.keyCode) != 0;
    }

    @Override
    public AutomataState handlePress(Key key, boolean shifted) {
        char atom = keyToChar(key.keyCode);

        if (atom == 0) {
            return null;
        }

        // Reuses the shared result object, which is reset before each key.
        result.reset();
        result.setText(String.valueOf(atom));

        return result;
    }

    @Override
    public void setActive(boolean activating) {
        // No-op
    }

    /**
     * Converts a key code to the raw phone ascii character
     *
     * @param keyCode Phone/IME key code
     * @return Returns the character or the null character '\0' if the key cannot be found
     */
    protected char keyToChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            // KEYCODE_0 through KEYCODE_9 give '0' to '9'.
            return (char) ('0' + (keyCode - KeyEvent.KEYCODE_0));
        }

        String phoneChars = "+-./*#,;()N";
        // Codes 29 to 39 index phoneChars in order: 29 gives '+' and 39 gives 'N'.
        if (keyCode >= 29 && keyCode < 29 + phoneChars.length()) {
            return phoneChars.charAt(keyCode - 29);
        }

        return 0;
    }
}
