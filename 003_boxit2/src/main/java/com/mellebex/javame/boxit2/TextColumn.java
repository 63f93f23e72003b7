package com.mellebex.javame.boxit2;

/**
 * One column of a TextLayout row: its wrapped lines, the widest line and the line count, and the
 * first and last line shown.
 */
public final class TextColumn
{
	public StringBuffer[] lines;
	public short width;
	public short lineCount;
	public byte firstLine;
	public byte lastLine;
}
