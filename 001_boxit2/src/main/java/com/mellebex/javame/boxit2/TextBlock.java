package com.mellebex.javame.boxit2;

/**
 * One GameMenu item: its wrapped lines, their widest length, the line count and the first
 * and last line shown.
 */
public final class TextBlock {
    public StringBuffer[] lines;
    public int width;
    public int lineCount;
    public byte firstLine;
    public byte lastLine;
}
