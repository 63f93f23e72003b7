/*
 * Data holder with no behavior: text lines, a first-to-last line range and layout fields.
 */
package com.mellebex.javame.boxit2;

public final class ColumnInfo {
	public StringBuffer[] lines;
	public int firstLine;
	public int lastLine;
	public byte type;
	public byte align;
	public int maxWidth;
	public int count;
}
