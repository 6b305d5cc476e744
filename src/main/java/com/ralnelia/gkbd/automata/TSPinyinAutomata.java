/*
 * Turns key presses into Chinese text through one of two engines, chosen by the "mode" query
 * parameter: the pinyin engine, or a shuangpin engine that wraps it. Key codes become characters
 * via keyToChar. The engine's processKey updates its context, and fillCandidate copies that
 * context's output and composition into the shared result and shows its dictionary in the IME
 * candidate view. handleText picks a candidate by index, and setActive drains any composition into
 * committed text. activeMode is resolved lazily by ensureEngine, which must run before
 * currentEngine. setContext must have run first, because the shuangpin engine is built from
 * pinyinEngine.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.view.KeyEvent;

import com.ralnelia.gkbd.automata.pinyin.PinyinContext;
import com.ralnelia.gkbd.automata.pinyin.PinyinEngine;
import com.ralnelia.gkbd.automata.pinyin.ShuangpinEngine;
import com.ralnelia.gkbd.automata.pinyin.TSPinyin;
import com.ralnelia.gkbd.dic.Dictionary;
import com.ralnelia.gkbd.util.StringUtil;
import com.ralnelia.gkbd.key.Key;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSPinyinAutomata extends TSAutomata {
    /**
     * The position in this array is the mode number used by activeMode, modeIndex and
     * currentEngine.
     */
    static final String[] modeNames = { "pinyin", "shuangpin" };

    TSPinyin pinyinEngine;
    ShuangpinEngine shuangpinEngine;
    /**
     * Last syllable of the composition after a letter key, as returned by getName.
     */
    String pendingText;
    /**
     * Minus one means the mode is not resolved yet; ensureEngine resolves it from the query.
     */
    int activeMode = -1;

    @Override
    protected void setContext(Context context) {
        super.setContext(context);

        if (pinyinEngine == null) {
            pinyinEngine = TSPinyin.getInstance(context);
        }
    }

    @Override
    public void parseQuery(String query) {
        super.parseQuery(query);

        // A mode change only matters once a mode is resolved: for example, active 0 with
        // mode=shuangpin gives modeIndex 1, so the mode is reset to -1 and re-read on the next
        // ensureEngine.
        if (activeMode > -1) {
            int mode = modeIndex(getParam("mode", modeNames[0]));
            if (mode != activeMode) {
                activeMode = -1;
            }
        }
    }

    private void ensureEngine() {
        if (activeMode < 0) {
            activeMode = modeIndex(getParam("mode", modeNames[0]));
        }

        // The shuangpin engine is created on first use and shares the pinyin engine, so
        // pinyinEngine must already be set by setContext.
        if (activeMode == 1 && shuangpinEngine == null) {
            shuangpinEngine = new ShuangpinEngine(pinyinEngine);
            shuangpinEngine.setContext(context);
        }
    }

    @Override
    public boolean accepts(Key key, boolean shifted) {
        ensureEngine();

        // pass through keys that the automata cannot support
        boolean accepts = false;

        PinyinEngine eng = currentEngine();

        // Shifted keys are never accepted, and any exception from the engine counts as not
        // accepted.
        if (!shifted) {
            try {
                accepts = eng.isValidKey(keyToChar(key.keyCode));
            } catch (Exception e) {
            }
        }

        return accepts;
    }

    @Override
    public AutomataState handleKey(int keyCode, KeyEvent event) {
        // Clear old data
        result.reset();

        ensureEngine();
        final PinyinEngine engine = pinyinEngine;

        // In shuangpin mode, the first pending entry is dropped before a physical key is
        // processed.
        if (activeMode == 1 && shuangpinEngine != null) {
            int pending = shuangpinEngine.getPendingCount();
            if (pending != 0) {
                shuangpinEngine.removePending(0);
            }
        }

        PinyinContext ctx = engine.getState();
        Dictionary dict = ctx.getDictionary();
        boolean hasCand = false;
        // Candidates count as present only when the dictionary holds at least one entry.
        if (dict != null && dict.size() > 0) {
            hasCand = true;
        }

        // If we have a candidate list, and we hit an arrow or the enter key
        if (hasCand && (ModifierState.isArrowKey(keyCode) || keyCode == KeyEvent.KEYCODE_ENTER)) {
            // Arrow and enter keys go to the IME while candidates show; the empty result claims
            // the key, and null lets it pass on.
            if(TSGlobalIME.getInstance().handleDirectKey(keyCode)) {
                return result;
            } else {
                return null;
            }
        }

        try {
            char key = keyToChar(keyCode);

            // The composition length is captured before processKey so fillCandidate can report it
            // with the engine's delete count.
            int oldStart = engine.getState().getCompositionLength();
            boolean valid = engine.processKey(key);

            // A rejected letter is swallowed with an empty result so it is not typed raw, while
            // other rejected keys pass through as null.
            if (!valid) {
                // Do not pass through alphabetic characters
                if ((key >= 'A' && key <= 'Z') || (key >= 'a' && key <= 'z')) {
                    result.reset();
                    return result;
                } else {
                    return null;
                }
            }

            if (key >= 'A' && key <= 'Z' || key >= 'a' && key <= 'z') {
                pendingText = toPendingText(engine.getState());
            }

            fillCandidate(engine, oldStart, result);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return result;
    }

    @Override
    public AutomataState handlePress(Key key, boolean shifted) {
        // Cleared first, so getName gives null unless this press adds a letter to the composition.
        pendingText = null;

        result.reset();

        ensureEngine();
        PinyinEngine engine = currentEngine();

        try {
            char ch = keyToChar(key.keyCode);
            int oldStart = engine.getState().getCompositionLength();

            boolean valid = engine.processKey(ch);

            // Unlike handleKey, a rejected letter here is not swallowed and passes on.
            if (!valid) {
                return null;
            }

            if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z') {
                pendingText = toPendingText(engine.getState());
            }

            fillCandidate(engine, oldStart, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (engine != null) {
            result.keyboard = engine.getKeyboard();
        }

        return result;
    }

    @Override
    public AutomataState handleText(int index, CharSequence text, boolean shifted) {
        ensureEngine();
        PinyinEngine engine = currentEngine();
        int old = engine.getState().getCompositionLength();

        // The old length is read before selection so fillCandidate sees the composition as it was;
        // a failed selection returns null and changes nothing.
        boolean success = engine.selectCandidate(index);
        if (success) {
            fillCandidate(engine, old, result);
        } else {
            return null;
        }

        return result;
    }

    @Override
    public void setActive(boolean activating) {
        pendingText = null;

        // Handle the shutdown routine by committing any pending context
        ensureEngine();
        PinyinEngine eng = currentEngine();
        String pendingOut = "";
        if (eng != null) {
            // Try selecting the head of the candidate list
            while (true) {
                // Selects the head candidate until no composition is left, keeping the last
                // non-empty output. A composition that no selection takes goes out as it is.
                PinyinContext ctx = eng.getState();
                if (ctx == null || !ctx.hasComposition()) {
                    break;
                }

                if (!eng.selectCandidate(0)) {
                    pendingOut = ctx.getComposition().toString();
                    break;
                }
                String output = eng.getState().getOutString();
                if (output != null && output.length() > 0) {
                    pendingOut = output;
                }
            }

            // The engine is reset after draining so the next session starts with no composition.
            eng.init();
        }

        // Pass the text to the IME editor
        if (activating || pendingOut.length() > 0) {
            // Text is committed when activating, and when deactivating with a composition pending.
            TSGlobalIME ime = TSGlobalIME.getInstance();
            ime.commitText(pendingOut);
            ime.showCandidates(null, -1);
        }
    }

    @Override
    public String getName() {
        return pendingText;
    }

    protected PinyinEngine currentEngine() {
        switch (activeMode) {
        case 0:
            return pinyinEngine;

        case 1:
            return shuangpinEngine;

        default:
            return null;
        }
    }

    protected String toPendingText(PinyinContext context) {
        try {
            CharSequence composition = context.getComposition();
            if (composition == null || composition.length() < 1) {
                return null;
            }

            int len = composition.length();
            int start = 0;

            // Scans backwards for the last apostrophe or space: "ni'hao" stops at index 2, so
            // start is 3 and the text is "hao". With no separator, the whole composition is used.
            for (int i = len - 1; i >= 0; i--) {
                char ch = composition.charAt(i);

                if (ch == '\'' || ch == ' ') {
                    start = i + 1;
                    break;
                }
            }

            String str = composition.subSequence(start, len).toString();
            // Char 252 is u with diaeresis, so "lv" becomes "lü".
            str = str.replace('v', (char) 252);
            return str;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Inject the current Pinyin context into the given AutomataState
     *
     * @param oldStart Composition length before the key was processed
     * @param out Result to fill with the new output text
     */
    protected void fillCandidate(PinyinEngine eng, int oldStart, AutomataState out) {
        // Fill the result from one of the eng's context
        PinyinContext context = eng.getState();
        // The caller's result is cleared again here so only the new output and composition are in
        // it.
        out.reset();

        // Fill the input buffer with the latest status
        String outStr = context.getOutString();
        CharSequence outBubble = context.getComposition();

        if (outStr != null && outStr.length() > 0) {
            out.append(outStr);
        }

        // Stays 0 when there is no composition, so index then reports no trailing composing part.
        int padchars = 0;
        if (outBubble != null) {
            padchars = outBubble.length();
            if (padchars > 0) {
                // Composition text follows the output text, so index gives the length of that
                // trailing part.
                out.append(outBubble);
            }
        }

        // For example, a composition of length 3 before the key and a delete count of 1 give type
        // 4.
        out.type = oldStart + context.getDelCount();
        out.keyboard = eng.getKeyboard();
        out.index = padchars;

        // Set the composition
        TSGlobalIME ime = TSGlobalIME.getInstance();
        ime.showCandidates(context.getDictionary(), -1);
    }

    protected static int modeIndex(String mode) {
        mode = StringUtil.normalize(mode);

        for (int i = 0, count = modeNames.length; i < count; i++) {
            String name = modeNames[i];
            if (name.equals(mode)) {
                return i;
            }
        }

        // Unknown or empty mode names fall back to 0, the pinyin engine.
        return 0;
    }

    /**
     * Converts a key code to the raw keyboard ascii character
     *
     * @param keyCode Phone/IME key code
     * @return Returns the character or the null character '\0'
     */
    protected static char keyToChar(int keyCode) {
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // KEYCODE_A to KEYCODE_Z give upper case, while codes 96 to 121 give 'a' to 'z'.
            return (char) ('A' + (keyCode - KeyEvent.KEYCODE_A));
        }

        if (keyCode >= 96 && keyCode <= 121) {
            return (char) ('a' + (keyCode - 96));
        }

        switch (keyCode) {
        case KeyEvent.KEYCODE_SPACE:
            return ' ';
        case KeyEvent.KEYCODE_DEL:
            return '\b';
        case KeyEvent.KEYCODE_ENTER:
            return '\r';
        case 128:
            return '{';
        default:
            // Unmapped codes give the null character, which accepts passes to isValidKey.
            return 0;
        }
    }
}
