package com.mellebex.javame.boxit2;

/**
 * Field holder only. The byte margins range from -128 to 127.
 */
public final class TextBlock {
    public StringBuffer[] lines;
    public int width;
    public int height;
    public byte marginX;
    public byte marginY;
}
