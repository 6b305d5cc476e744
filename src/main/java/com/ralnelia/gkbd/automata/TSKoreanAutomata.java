package com.ralnelia.gkbd.automata;

import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnelia.gkbd.KeyboardEnvironment;
import com.ralnelia.gkbd.automata.hanja.HanjaData;
import com.ralnelia.gkbd.automata.hanja.HanjaPopup;
import com.ralnelia.gkbd.automata.hanja.TSKoreanHanja;
import com.ralnelia.gkbd.util.Clock;
import com.ralnelia.gkbd.util.ConfigStore;
import com.ralnelia.gkbd.util.SqlBuilder;
import com.ralnelia.gkbd.util.StringUtil;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;

/**
 * Korean input through a native automata addressed by nativeHandle. Key code 126 is the hanja key
 * throughout this class, and hardware keys the engine leaves alone fall back to
 * TSDefaultEngAutomata.
 */
public class TSKoreanAutomata extends TSAutomata implements HanjaPopup.OnHanjaSelectedListener {

    static class MultitapEntry {
        public MultitapEntry(int keyCode, String chars) {
            this.keyCode = keyCode;
            this.chars = chars;
        }

        public int keyCode;
        public String chars;
    }

    /**
     * Per-layout table sent to the native side. keys[k] holds the key code for character k of the
     * layout string, and multitapEntries holds the keys whose label matched no layout character.
     */
    static class KeyMapping {
        public KeyMapping() {
        }

        public void addEntry(int keyCode, String chars) {
            if (multitapEntries == null) {
                multitapEntries = new ArrayList<MultitapEntry>();
            }

            multitapEntries.add(new MultitapEntry(keyCode, chars));
        }

        public int[] keys = null;
        /**
         * Stays null until the first addEntry call, so a layout where every key matched has no
         * list at all.
         */
        public ArrayList<MultitapEntry> multitapEntries = null;
    }

    /**
     * Parses the output of the native automata: the first line is the
     * composed text, the second line holds a number.
     */
    static class CandidateState {
        public SqlBuilder buffer;
        public int count;

        public CandidateState(String line) {
            buffer = new SqlBuilder();
            compose(line);
        }

        /**
         * @param compositionLine Composition line to compose from
         */
        public boolean compose(CharSequence compositionLine) {
            // Both fields are cleared first, so null input leaves an empty state and returns
            // false.
            buffer.clear();
            count = 0;

            if (compositionLine == null) {
                return false;
            }

            int start = 0;

            // Read the first line as our current composition string
            copyLine(compositionLine, start, buffer);

            // Read the second line as an int for the count
            start += buffer.length() + 1;

            // start now points past the first newline. For "abc\n3\n" the first line is "abc",
            // start becomes 4, the second line is "3" and count is 3. line2 comes from a pool and
            // is released below.
            SqlBuilder line2 = SqlBuilder.obtain();
            copyLine(compositionLine, start, line2);

            if (line2.length() < 1) {
                count = 0;
            } else {
                count = parseDigits(line2);
            }
            line2.release();

            // True when there is text or a positive count.
            return !isEmpty();
        }

        private boolean isEmpty() {
            return buffer.length() <= 0 && count <= 0;
        }

        private static void copyLine(CharSequence text, int start, SqlBuilder out) {
            out.clear();

            int end = StringUtil.indexOf(text, '\n', start);
            // A line is copied only when its newline index lies past start, so an empty line
            // leaves out empty.
            if (end > start) {
                out.append(text, start, end);
            }
        }

        /**
         * Non-digit characters are skipped, so "1a2" parses as 12.
         */
        private static int parseDigits(CharSequence text) {
            int value = 0;
            int count = text.length();

            for (int i = 0; i < count; i++) {
                char ch = text.charAt(i);

                if (ch >= '0' && ch <= '9') {
                    value = value * 10 + (ch - '0');
                }
            }

            return value;
        }
    }

    /**
     * Shared by every instance; the constructor clears it rather than replacing it.
     */
    protected static CandidateState candidateState;

    protected final static String[] layoutNames = {"qwerty", "17", "danmoeum", "chunjiin", "naragul"};
    /**
     * Each string lists one layout's characters, and a character's position is its slot in
     * KeyMapping.keys. Entry 0 is also used by handleKey to map hardware A to Z keys by letter
     * position.
     */
    protected final static String[] layoutKeys = {
            "\u3141\u3160\u314a\u3147\u3137\u3139\u314e\u3157\u3151\u3153\u314f\u3163\u3161\u315c\u3150\u3154\u3142\u3131\u3134\u3145\u3155\u314d\u3148\u314c\u315b\u314b"
            , "\u3163\u00b7\u3161\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314e"
            , "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314e\u3153\u314f\u3163\u3157\u3150\u3154\u315c\u3161"
            , "\u3163\u00b7\u3161\u3131\u3134\u3137\u3142\u3145\u3148\u3147"
            , "\ud68d\uc30d\u3131\u3134\u314f\u3139\u3141\u3157\u3145\u3147\u3163\u3161"
    };

    /**
     * Built lazily per layout index and kept for the life of the process. Each layout is mapped
     * from whichever keyboard was current when it was first built.
     */
    protected static KeyMapping[] keyMappings;

    // Native library handle
    protected int nativeHandle;

    // Whether we loaded the native library yet
    static boolean libraryLoaded = false;

    /**
     * Zero means no multitap is waiting to time out.
     */
    protected long lastKeyTime = 0;
    protected int multitapDelay;
    protected boolean multitapEnabled;
    protected int layoutIndex;
    /**
     * Receives the characters written by the native calls; the returned count says how many of
     * them are valid.
     */
    protected char[] outputBuffer = new char[60];
    private SqlBuilder bubbleBuffer = new SqlBuilder();
    private SqlBuilder compositionBuffer = new SqlBuilder();

    protected HanjaPopup hanjaPopup;

    // Initializing the library
    static {
        try {
            System.loadLibrary("tskorautomata");
            libraryLoaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            libraryLoaded = false;
            Log.e("TSKoreanAutomata", "Load library fail..");
        }
    }

    public TSKoreanAutomata() {
        if (candidateState == null) {
            candidateState = new CandidateState(null);
        } else {
            // Reset the shared composition state
            candidateState.compose(null);
        }
    }

    /**
     * Clears target first, so a failed copy never leaves stale text. A count below 1 returns
     * false.
     */
    private boolean copyOutput(char[] buffer, int count, SqlBuilder target) {
        target.clear();

        if (buffer == null || count < 1) {
            return false;
        }

        target.append(buffer, 0, count);
        return true;
    }

    @Override
    public boolean acceptsCode(int keyCode) {
        // Return true only for hanja conversion
        return keyCode == 126;
    }

    @Override
    public String getName() {
        // A zero char means there is no output yet, and it is reported as null.
        char lastChar = nativeGetLastOutputCharacter(nativeHandle);
        if (lastChar != 0) {
            return String.valueOf(lastChar);
        }

        return null;
    }

    @Override
    public void parseQuery(String query) {
        super.parseQuery(query);

        String layout = getParam("mode", "qwerty");
        setupLayout(layout);
    }

    @Override
    public CharSequence getKeyLabel(Key key, boolean shifted) {
        // Lets an expired multitap reach the native side before the bubble label is read.
        checkTimeout();

        // Handle hanja
        if (key.keyCode == 126) {
            return "\u6f22";
        }

        if (shifted) {
            return null;
        }

        // Get the Korean bubble string
        boolean usingMultitap = KeyboardEnvironment.getInstance(context).hasSubMode();
        int count = nativeGetStringForBubbleV2(nativeHandle, key.keyCode, usingMultitap, outputBuffer);

        // Returns the shared bubbleBuffer, which the next call overwrites; callers copy it if they
        // keep it.
        if (copyOutput(outputBuffer, count, bubbleBuffer)) {
            return bubbleBuffer;
        }

        return null;
    }

    private void checkTimeout() {
        // With the default 800 ms delay, a call made 900 ms after the last multitap key expires
        // it.
        if (lastKeyTime != 0 && Clock.now() - lastKeyTime > multitapDelay) {
            expireMultitap();
        }
    }

    @Override
    public boolean accepts(Key key, boolean shifted) {
        checkTimeout();

        // Check for the space key in layout #3
        if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
            // Layout 3 is "chunjiin" in layoutNames. There, space is taken only while a multitap
            // runs or a composition is pending.
            if (layoutIndex == 3) {
                boolean isMultitap = nativeIsMultitapRunning(nativeHandle);

                if (!isMultitap && nativeGetCompositionLength(nativeHandle) > 0) {
                    isMultitap = true;
                }

                return isMultitap;
            } else {
                return false;
            }
        } else if (key.keyCode == 126) {
            return true;
        }

        // Shifted keys are not handled
        if (shifted) {
            return false;
        }

        boolean usingMultitap = KeyboardEnvironment.getInstance(context).hasSubMode();

        // Ask the Korean engine whether it takes the key
        return nativeCanHandleKey(nativeHandle, key.keyCode, usingMultitap);
    }

    @Override
    public AutomataState handleKey(int keyCode, KeyEvent event) {
        boolean shifted = event.isShiftPressed();
        SqlBuilder currentOutput = null;

        boolean isBackspace = (keyCode == KeyEvent.KEYCODE_DEL);
        // Backspace passes the Shift state as the third native argument, where presses pass the
        // multitap sub-mode.
        if (isBackspace) {
            resetMultitapTimer();
            if (nativeCanHandleKey(nativeHandle, keyCode, shifted)) {
                int retcount = nativeHandleKeyV2(nativeHandle, keyCode, shifted, outputBuffer);

                if (copyOutput(outputBuffer, retcount, compositionBuffer)) {
                    currentOutput = compositionBuffer;
                }
            }

            // Nothing was composed, so restart the automata
            if (currentOutput == null) {
                // When the engine produced nothing, it is reset and the key falls through to the
                // English automata below.
                setActive(true);
            }
        } else if ((keyCode >= KeyEvent.KEYCODE_A) && (keyCode <= KeyEvent.KEYCODE_Z)) {
            // Hardware letters map by position into layout 0 whatever the current layout:
            // KEYCODE_A takes the first character and KEYCODE_C the third.
            char ch = layoutKeys[0].charAt(keyCode - KeyEvent.KEYCODE_A);

            resetMultitapTimer();
            int retcount = nativeAddCharacterV2(nativeHandle, ch, shifted, outputBuffer);
            if (copyOutput(outputBuffer, retcount, compositionBuffer)) {
                currentOutput = compositionBuffer;
            }
        }

        // Set the result buffer
        AutomataState result = null;
        if (currentOutput != null) {
            if (candidateState.compose(currentOutput)) {
                result = this.result;
                result.reset();
                result.setText(candidateState.buffer);
                // type carries the count from the second output line; index is the native
                // composition length.
                result.type = candidateState.count;
                result.index = nativeGetCompositionLength(nativeHandle);
            }
        } else {
            // Let the default English automata handle the key
            result = TSDefaultEngAutomata.getInstance().handleKey(keyCode, event);
            if (result != null) {
                // Also reset the Korean engine
                setActive(true);
            }
        }

        return result;
    }

    @Override
    public AutomataState handlePress(Key key, boolean shifted) {
        checkTimeout();

        resetMultitapTimer();

        if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
            setActive(true);
            return null;
        } else if (key.keyCode == 126) {
            // Handle hanja
            setActive(true);
            try {
                translateToHanja();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        } else if (shifted) {
            return null;
        }

        // Pass the key through to the Korean engine
        boolean usingMultitap = KeyboardEnvironment.getInstance(context).hasSubMode();
        int retcount = nativeHandleKeyV2(nativeHandle, key.keyCode, usingMultitap, outputBuffer);
        SqlBuilder currentOutput;

        // A negative count means the engine did not take the key. compose(null) then gives an
        // empty result rather than null.
        if (retcount > -1) {
            copyOutput(outputBuffer, retcount, compositionBuffer);
            currentOutput = compositionBuffer;
        } else {
            currentOutput = null;
        }

        // Set the result buffer
        AutomataState result;
        try {
            // The compose result is not checked, so an empty state still returns a non-null
            // result.
            candidateState.compose(currentOutput);
            result = this.result;
            result.reset();
            result.setText(candidateState.buffer);
            result.type = candidateState.count;
            result.index = nativeGetCompositionLength(nativeHandle);
        } catch (Exception ex) {
            result = null;
        }

        // Runs after the key is processed, so a time is recorded only if this key left a multitap
        // running.
        startMultitapTimer();

        return result;
    }

    @Override
    public void setActive(boolean activating) {
        // The argument is ignored: activating and deactivating both reset the native composition,
        // the multitap timer and the hanja popup.
        nativeInitAutomata(nativeHandle);
        resetMultitapTimer();

        dismissHanjaPopup();
    }

    @Override
    public boolean onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
            int candidatesStart, int candidatesEnd) {
        // A selection that is not a cursor at the end of the composing region resets the engine.
        // The exception is no composing region (candidatesEnd negative) during a running multitap,
        // which is claimed without a reset.
        if (newSelStart != newSelEnd || newSelStart != candidatesEnd) {
            if (candidatesEnd < 0 && nativeIsMultitapRunning(nativeHandle)) {
                return true;
            }

            setActive(false);
        }

        return false;
    }

    protected void setupLayout(String mode) {
        setActive(true);

        // The native instance is created once and reused when the layout changes.
        if (nativeHandle == 0) {
            nativeHandle = nativeCreateNativeInstance();
        }

        // Find the index
        layoutIndex = 0;

        multitapEnabled = false;
        multitapDelay = 0;

        for (int i = 0, count = layoutNames.length; i < count; i++) {
            if (layoutNames[i].equalsIgnoreCase(mode)) {
                layoutIndex = i;
                break;
            }
        }

        SettingsStore settings = SettingsStore.getInstance(context);

        multitapEnabled = settings.getBoolean("kor_use_multitap", false);
        multitapDelay = settings.getInt("kor_multitap_delay", 800);

        // A delay below 1 turns multitap off. The delay is then raised to at least 200 ms, so 50
        // becomes 200 and 800 stays 800.
        if (multitapDelay < 1) {
            multitapEnabled = false;
        }

        multitapDelay = Math.max(200, multitapDelay);

        // Fill the key mapping buffers
        if (keyMappings == null) {
            keyMappings = new KeyMapping[layoutNames.length];
        }

        if (keyMappings[layoutIndex] == null) {
            keyMappings[layoutIndex] = buildKeyMapping(layoutKeys[layoutIndex]);
        }

        // Pass the key mapping to the native automata
        nativeSetAutomataInfo(
                nativeHandle,
                layoutIndex,
                keyMappings[layoutIndex].keys,
                keyMappings[layoutIndex].keys.length,
                multitapEnabled
        );

        // Register the keys without a direct mapping as multitaps
        try {
            // multitapEntries is null when every key matched a layout character, and the catch
            // ends the loop quietly in that case.
            for (int i = 0, count = keyMappings[layoutIndex].multitapEntries.size(); i < count; i++) {
                MultitapEntry entry = keyMappings[layoutIndex].multitapEntries.get(i);
                nativeAddMultitap(nativeHandle, entry.keyCode, entry.chars);
            }
        } catch (Exception ex) {
        }
    }

    protected void translateToHanja() {
        // Close the hanja popup if it's already showing
        dismissHanjaPopup();

        ConfigStore config = ConfigStore.getInstance(context);
        // Only the last 4 characters before the cursor are examined, and only the part after the
        // last space is kept. "ab c" gives "c" and "abcd" is kept whole.
        CharSequence sugstring = TSGlobalIME.getInstance().getTextBeforeCursor(4);

        if (sugstring != null) {
            int length = sugstring.length();
            int start = length - 1;

            for (; start >= 0; start--) {
                if (sugstring.charAt(start) == ' ') {
                    break;
                }
            }

            if (start >= 0) {
                sugstring = sugstring.subSequence(start + 1, length);
            }
        }

        // Make sure we have a string to process
        if (sugstring == null) {
            String message = config.getString("@string/hanja_alert_no_character", "Can't find character to translate.");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check the hanja dictionary
        HanjaData data = TSKoreanHanja.find(sugstring);

        // If we have data, show the candidates
        if (data != null && data.getCount() >= 1) {
            // The popup is created once and reused; a failed show drops it, so the next attempt
            // builds a new one.
            if (hanjaPopup == null) {
                hanjaPopup = new HanjaPopup(context, view, this);
            }

            try {
                hanjaPopup.show(data);
            } catch (Exception ex) {
                ex.printStackTrace();
                hanjaPopup = null;
            }
        } else {
            String message = config.getString("@string/hanja_alert_cant_convert", "Can't convert to hanja");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onHanjaSelected(HanjaData data, int index, int mode) {
        dismissHanjaPopup();

        // A negative index means nothing was chosen; the popup is closed either way.
        if (index < 0) {
            return;
        }

        // Replace the reading before the cursor with the selected hanja
        SqlBuilder output = null;

        try {
            if (index >= data.getCount()) {
                return;
            }

            // Taken from a pool; the finally block releases it on every exit after this point.
            output = SqlBuilder.obtain();

            // Mode 1 writes hanja(reading), mode 2 writes reading(hanja), and any other value
            // writes the hanja alone.
            switch (mode) {
                case 1:
                    // show hanja(hangul)
                    output.append(data.getHanja(index));
                    output.appendChar('(');
                    output.append(data.getReading());
                    output.appendChar(')');
                    break;

                case 2:
                    // show hangul(hanja)
                    output.append(data.getReading());
                    output.appendChar('(');
                    output.append(data.getHanja(index));
                    output.appendChar(')');
                    break;

                case 0:
                default:
                    output.append(data.getHanja(index));
                    break;
            }

            // Replaces exactly as many characters as the reading has, so the reading must still
            // sit just before the cursor.
            TSGlobalIME.getInstance().replaceBeforeCursor(data.getReading().length(), output);
        } catch (Exception ex) {
        } finally {
            if (output != null) {
                output.release();
            }
        }
    }

    protected void dismissHanjaPopup() {
        // A popup that exists but is not showing is left in place.
        if (hanjaPopup != null && hanjaPopup.isShowing()) {
            hanjaPopup.dismissIfShowing();
            hanjaPopup.onDismiss();
            hanjaPopup = null;
        }
    }

    protected KeyMapping buildKeyMapping(String text) {
        KeyMapping result = new KeyMapping();
        char[] keyChars = text.toCharArray();

        // Four extra slots for shift, backspace, space and enter
        result.keys = new int[keyChars.length + 4];
        // For the 26-character layout 0 this gives 30 slots: shift at 26, backspace at 27, space
        // at 28 and enter at 29.
        result.keys[result.keys.length - 4] = KeyEvent.KEYCODE_SHIFT_LEFT; // Shift
        result.keys[result.keys.length - 3] = KeyEvent.KEYCODE_DEL; // Backspace
        result.keys[result.keys.length - 2] = KeyEvent.KEYCODE_SPACE; // Space
        result.keys[result.keys.length - 1] = KeyEvent.KEYCODE_ENTER; // Enter

        // Find the keys on the keyboard
        for (int i = 0, count = keyboard.getRowCount(); i < count; ++i) {
            for (int j = 0, jcount = keyboard.getKeyCount(i); j < jcount; ++j) {
                Key key = keyboard.getKey(i, j);
                if (key == null) {
                    continue;
                }

                // Only keys with codes A to Z and a non-empty label are mapped.
                if (key.keyCode < KeyEvent.KEYCODE_A || key.keyCode > KeyEvent.KEYCODE_Z) {
                    continue;
                }

                if (key.label == null || key.label.length() <= 0) {
                    continue;
                }

                // Find matching keycode
                char keyChar = key.label.charAt(0);
                int keyCode = -1;

                // The first layout character equal to the label's first character wins. Slots that
                // no key matches stay 0.
                for (int k = 0, kcount = keyChars.length; k < kcount; k++) {
                    if (keyChars[k] == keyChar) {
                        keyCode = k;
                        break;
                    }
                }

                // If none found, add a multitap
                if (keyCode > -1) {
                    // If two keys share a label, the later one in row order overwrites the slot.
                    result.keys[keyCode] = key.keyCode;
                } else {
                    // Unmatched keys are registered with their whole label as multitap candidates.
                    result.addEntry(key.keyCode, key.label);
                }
            }
        }

        return result;
    }

    protected void resetMultitapTimer() {
        lastKeyTime = 0;
    }

    protected void startMultitapTimer() {
        resetMultitapTimer();

        // Remember the key time only while a multitap is running
        if (nativeIsMultitapRunning(nativeHandle)) {
            // While no multitap runs, lastKeyTime stays 0 and checkTimeout never fires.
            lastKeyTime = Clock.now();
        }
    }

    protected void expireMultitap() {
        // The timer is cleared before the native call, so the expiry is signalled only once.
        resetMultitapTimer();
        nativeTimerExpred(nativeHandle);
    }

    /**
     * Creates a native instance of the Korean automata
     *
     * @return Returns an instance handle
     */
    protected static native int nativeCreateNativeInstance();

    /**
     * Sets key mapping information to the automata
     *
     * @param handle      Instance handle
     * @param imeType     Index of the method to be set
     * @param keyMappings Key codes for each character of the layout
     * @param count       Number of key codes
     */
    protected static native void nativeSetAutomataInfo(
            int handle
            , int imeType
            , int[] keyMappings
            , int count
            , boolean usesMultitap
    );

    protected static native void nativeAddMultitap(int handle, int keyValue, String candidates);

    /**
     * Invalidate the current composition and clear internal state
     *
     * @param handle Instance handle
     */
    protected static native void nativeInitAutomata(int handle);

    /**
     * Tells the automata that the multitap delay has expired
     *
     * @param handle Instance handle
     */
    protected static native void nativeTimerExpred(int handle);

    /**
     * Checks the native handle for any currently running multitap searches
     *
     * @param handle Instance handle
     * @returns True if a multitap is currently running
     */
    protected static native boolean nativeIsMultitapRunning(int handle);

    /**
     * Checks whether the native automata can handle the given keycode
     *
     * @param handle     Instance handle
     * @param keyCode    Key code
     * @param usesShift  Whether the shift key is pressed
     * @returns True if the Korean engine will accept this key as input
     */
    protected static native boolean nativeCanHandleKey(int handle, int keyCode, boolean usesShift);

    /**
     * Process a key press, update internal state
     *
     * @param handle     Instance handle
     * @param keyCode    Key code
     * @param usesShift  Whether the shift key is pressed
     * @param keyBuffer  Output buffer for receiving the key output string
     * @returns Number of characters written, negative if the key was not handled
     */
    protected static native int nativeHandleKeyV2(
            int handle
            , int keyCode
            , boolean usesShift
            , char[] keyBuffer
    );

    /**
     * Get the last character in the output string
     *
     * @param handle Instance handle
     * @returns The last character in the output string
     */
    protected static native char nativeGetLastOutputCharacter(int handle);

    /**
     * Get the current composition character length
     *
     * @param handle Instance handle
     * @returns The length of the current composition
     */
    protected static native int nativeGetCompositionLength(int handle);

    /**
     * <V2>
     * Gets the string labels used in the Korean keyboard bubbles
     */
    protected static native int nativeGetStringForBubbleV2(
            int handle
            , int keyCode
            , boolean usesShift
            , char[] keyBuffer
    );

    /**
     * <V2>
     * Forces the native string to add a character directly
     */
    protected static native int nativeAddCharacterV2(int handle, char ch, boolean shift, char[] buffer);
}
