package com.mellebex.javame.boxit2;

/**
 * A plain holder with no behavior. lines stays null until assigned.
 */
public final class LevelText {
	public StringBuffer[] lines;
	public int lineStart;
	public int lineEnd;
	public byte kind;
	public byte align;
}
