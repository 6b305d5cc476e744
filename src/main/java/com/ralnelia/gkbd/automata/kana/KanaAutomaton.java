package com.ralnelia.gkbd.automata.kana;

import android.view.KeyEvent;

import com.ralnelia.gkbd.key.Key;
import com.ralnelia.gkbd.util.Clock;

public class KanaAutomaton {

    /**
     * The keys 0 to 9 select rows 0..9 and the pound key selects the last row. Repeated presses step
     * through a row in the order listed.
     */
    private static final String[] kanaRows = {
            "わをんゎー",
            "あいうえおぁぃぅぇぉ",
            "かきくけこ",
            "さしすせそ",
            "たちつてとっ",
            "なにぬねの",
            "はひふへほ",
            "まみむめも",
            "やゆよゃゅょ",
            "らりるれろ",
            "、。？！",
            };

    /**
     * Each string is a base character followed by its variants, in star-key order. findGroup
     * returns the first string that contains the character, so a character must appear in only one
     * group.
     */
    private static final String[] variantGroups = {
            "あぁ",
            "いぃ",
            "うぅ",
            "えぇ",
            "おぉ",
            "かが",
            "きぎ",
            "くぐ",
            "けげ",
            "こご",
            "さざ",
            "しじ",
            "すず",
            "せぜ",
            "そぞ",
            "ただ",
            "ちぢ",
            "つっづ",
            "てで",
            "とど",
            "はばぱ",
            "ひびぴ",
            "ふぶぷ",
            "へべぺ",
            "ほぼぽ",
            "やゃ",
            "ゆゅ",
            "よょ",
            "わゎ",
            };

    /**
     * Zero means no press is pending, and expireIfIdle then skips the timeout check.
     */
    private long lastKeyTime; // time of the last row key press

    private KanaOutput output;
    private CycleState state; // data for current/next cycle

    public KanaAutomaton() {
        output = new KanaOutput();
        state = new CycleState();
        reset();
    }

    public void reset() {
        state.reset();
        lastKeyTime = 0;
    }

    /**
     * A gap of more than 1000 Clock.now() units since the last row key ends the cycle. The next
     * press on the same row then restarts at that row's first character.
     */
    private void expireIfIdle() {
        if ((lastKeyTime != 0) && (Clock.now()-lastKeyTime>1000))
            expire();
    }

    protected void touch() {
        lastKeyTime = Clock.now();
    }

    protected void expire() {
        lastKeyTime = 0;
        state.deactivate();
    }

    /**
     * Returns true for keys this class takes over. Returns false to let the key pass on, including
     * any key that was already handled.
     */
    public boolean handleKey(Key key, boolean keyHandled) {

        if (keyHandled)
            return false;

        // digit keys 0-9; a key labelled with a digit is passed through
        if ((key.keyCode>=KeyEvent.KEYCODE_0) && (key.keyCode<=KeyEvent.KEYCODE_9)) {

            // Expiring here means a later process() call already sees the cycle as ended.
            expireIfIdle();
            if ((key.label!=null) && (key.label.length()==1)) {
                final char keychar = key.label.charAt(0);
                if ((keychar>='0') && (keychar<='9'))
                    return false;
            }
            return true;
        }
        
        // star and pound keys; a key labelled * or # is passed through
        if ((key.keyCode==KeyEvent.KEYCODE_STAR)
            || (key.keyCode==KeyEvent.KEYCODE_POUND)) {

            if ((key.label!=null) && (key.label.length()==1)) {
                final char keychar = key.label.charAt(0);
                if ((keychar=='*') || (keychar=='#'))
                    return false;
            }
            return true;
        }

        if ((key.keyCode==KeyEvent.KEYCODE_DPAD_LEFT)
            || (key.keyCode==KeyEvent.KEYCODE_DPAD_RIGHT))
            return false;

        if (key.keyCode==96)
            return true;

        return false;
    }

    /**
     * Helper finds the group based on character
     */
    private static int findGroup(char ch) {
        // Stays -1 for characters in no group, such as ん or punctuation.
        int ret = -1;

        final int length = variantGroups.length;
        try {
            for (int i = 0; i < length; i++) {
                if (variantGroups[i].indexOf(ch)>=0) {
                    ret = i;
                    break;
                }
            }
        } catch (Exception ignore) {}

        return ret;
    }

    /**
     * An index of -1 throws inside the try block and comes back as -1.
     */
    private static int indexInGroup(int grpIndex, char ch) {

        try {
            final String grp = variantGroups[grpIndex];
            return grp.indexOf(ch);
        } catch (Exception ignore) {}
        return -1;
    }


    /**
     * The 3 key gives row 3, "さしすせそ". Any key but 0 to 9 and pound gives -1.
     */
    private static int rowFor(Key key) {
        int ret = -1;
        try {
            if ((key.keyCode>=KeyEvent.KEYCODE_0) && (key.keyCode<=KeyEvent.KEYCODE_9))
                ret = key.keyCode-KeyEvent.KEYCODE_0;
            else if (key.keyCode==KeyEvent.KEYCODE_POUND)
                ret = kanaRows.length-1;
            if ((ret>=0) && (kanaRows[ret]==null))
                ret = -1;
        } catch (Exception ignore) {}
        return ret;
    }

    /**
     * Returns null for keys without a row, because kanaRows[-1] throws and the exception is
     * swallowed.
     */
    public static String kanaFor(Key key) {
        String ret = null;
        try {
            ret = kanaRows[rowFor(key)];
        } catch (Exception ignore) {}
        return ret;
    }

    /**
     * Used for showing simple preview;
     * doesn't update internal state;
     */
    public CharSequence preview(Key key) {
        // Shows what the next press would give: the following character of the current row while
        // its cycle is active, wrapping round, or else the row's first character. With cursor 4 on
        // "かきくけこ" the preview is か. The idle timeout is not checked.
        CharSequence ret = null;
        final int row = rowFor(key);
        if (row >= 0) {
            ret = kanaRows[row];
            if (row == state.rowIndex && state.active) {
                final int previewPos = (state.cursor + 1) % ret.length();
                return ret.subSequence(previewPos, previewPos + 1);
            } else {
                return ret.subSequence(0, 1);
            }
        }
        return ret;
    }

    /**
     * Used by the press and hold panel to select a character.
     */
    public void select(Key key, char ch) {
        // The character becomes current, but active stays false, so the next press on that row
        // starts over while the star key can still cycle its group. A character not found in the
        // row leaves the state reset.
        state.reset ();
        final int row = rowFor(key);
        if (row >= 0) {
            final String seq = kanaRows[row];
            final int len = seq.length ();
            for (int i = 0; i < len; i ++) {
                if (seq.charAt(i) == ch) {
                    state.cursor = i;
                    break;
                }
            }
        }
        if (state.cursor >= 0) {
            state.rowIndex = row;
            state.ch = ch;
            state.group = findGroup(state.ch);
            state.groupPos = indexInGroup(state.group, state.ch);
        }
        state.active = false;
    }


    public KanaOutput process(Key key) {

        int row;
        String seq;
        
        // The same output object is cleared and reused on every call, so its result must be read
        // before the next call.
        output.clear();
        
        // looping over the kana row
        row = rowFor(key);
        if (row>=0) {
            expireIfIdle();
            seq = kanaRows[row];
            // The cursor advances only within an active cycle on the same row. changed is true
            // only when the output derives from the previous character; a fresh row leaves it
            // false.
            if ((row==state.rowIndex) && state.active) {
                // looping over kana-row on continuous presses
                state.cursor++;
                // Wraps round: on "たちつてとっ" cursor 5 becomes 0.
                state.cursor = state.cursor%seq.length();
                output.changed = true;
            } else {
                // start fresh on a new row
                state.reset();
                state.rowIndex = row;
                state.cursor = 0;
                state.active = true;
            }

            state.ch = seq.charAt(state.cursor);
            output.text = String.valueOf(state.ch);

            // finds the new group
            state.group = findGroup(state.ch);
            state.groupPos = indexInGroup(state.group, state.ch);

            touch();
            return output;

        }

        // the star key loops over the variant group
        if (key.keyCode==KeyEvent.KEYCODE_STAR) {

            // With no group the star key does nothing and the output stays empty.
            if (state.group<0)	// bail
                return output;

            // Leaving the row makes the next row key start fresh and disables stepping back.
            state.cursor = -1;
            state.rowIndex = -1;
            state.active = false;

            // つ (groupPos 0) gives っ, then づ, then つ again.
            state.groupPos++;
            state.groupPos %= variantGroups[state.group].length();

            state.ch = variantGroups[state.group].charAt(state.groupPos);

            output.changed = true;
            output.text = String.valueOf(state.ch);

            return output;

        }


        if (key.keyCode==96) {

            // steps back to the previous character of the current row

            if ((state.cursor>-1) && (state.rowIndex>-1)) {

                seq = kanaRows[state.rowIndex];

                // Wraps from first to last: あ steps back to ぉ.
                state.cursor--;
                if (state.cursor<0)
                    state.cursor = seq.length()-1;

                state.ch = seq.charAt(state.cursor);

                state.group = findGroup(state.ch);
                state.groupPos = indexInGroup(state.group, state.ch);

                output.text = String.valueOf(state.ch);
                output.changed = true;
            }

        } else if ((key.keyCode==KeyEvent.KEYCODE_DPAD_LEFT) || (key.keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)) {

            // Clears everything, including the remembered variant group.
            state.reset();
            
        }
        
        return output;
    }
}
