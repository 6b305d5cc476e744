package com.ralnelia.gkbd.automata.kana;

/**
 * Cycling state for one row of kana. The index fields hold -1 when no row, character or group is
 * selected.
 */
class CycleState {

    public int rowIndex; // index of the current kana row
    public int cursor; // position of the selected character in the row
    public int group; // index of the variant group of the current character
    public int groupPos; // position of the current character in its variant group
    public boolean active; // is a sequence in progress?
    public char ch; // the current character

    public CycleState() {
        reset();
    }

    public void reset() {
        active = false;
        rowIndex = -1;
        cursor = -1;
        group = -1;
        groupPos = -1;
        ch = 0;
    }

    /**
     * Row, cursor and group are kept, so the star and back keys still use them after the cycle
     * ends.
     */
    public void deactivate() {
        active = false;
    }
}
