package com.mellebex.javame.boxit2;

/**
 * Mutable grid coordinate pair. isAt matches only when both axes are equal.
 */
public final class GridPoint {
    int x;
    int y;

    public GridPoint() {
        this.x = 0;
        this.y = 0;
    }

    /** Sets grid coordinates for this point. */
    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    /** Checks whether this point is at the given grid coordinates. */
    public final boolean isAt(int checkX, int checkY) {
        return this.x == checkX && this.y == checkY;
    }
}
