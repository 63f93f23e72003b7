package com.mellebex.javame.mtm2;

/** One entry of the menu history: the menu state and the item selected in it. */
public final class StateEntry {
    public byte state;
    public int selectedIndex;

    public StateEntry(byte state, int selectedIndex) {
        this.state = state;
        this.selectedIndex = selectedIndex;
    }
}
