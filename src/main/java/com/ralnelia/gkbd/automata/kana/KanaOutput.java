/*
 * Holds one automaton step's result: the text to emit, if any, and the changed flag.
 */
package com.ralnelia.gkbd.automata.kana;

public class KanaOutput {
    public boolean changed;
    public String text;

    public KanaOutput() {
        clear();
    }

    public boolean isEmpty() {
        return (text==null || text.length()<1);
    }

    public void clear() {
        changed = false;
        text = null;
    }

}
