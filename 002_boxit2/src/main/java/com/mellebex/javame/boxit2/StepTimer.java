/*
 * Steps a column through one row of GameTables.cellCodes, with each entry lasting its high-word
 * duration. row and column are static, so all instances share one position.
 */
package com.mellebex.javame.boxit2;

final class StepTimer {
	public static int row;
	public static int column;
	private long elapsed;
	private long nextStepTime;
	private byte loopMode;
	
	public byte cellX = -1;
	public byte cellY = -1;

	public static int currentValue() {
		return GameTables.cellCodes[row][column] & 0xFF;
	}

	// the bits above the low byte hold the duration of the current step
	private static int currentHighWord() {
		return (GameTables.cellCodes[row][column] >> 8) & 0xFFFF;
	}

	public final void start(int newRow, byte loopMode) {
		row = newRow;
		this.loopMode = loopMode;
		column = 0;
		elapsed = 0L;
		nextStepTime = elapsed + currentHighWord();
	}

	public final void startAt(int newRow, byte loopMode, byte startDir, byte endDir) {
		this.cellX = startDir;
		this.cellY = endDir;
		start(newRow, loopMode);
	}
	
	public final void queueRow(int newRow, byte loopMode) {
		if (column < GameTables.cellCodes[row].length) {
			this.loopMode = loopMode;
			row = newRow;
		}
	}

	public final boolean advance(long delta) {
		elapsed += delta;

		// Several steps can pass in one call: with 150 per step, advance(400) right after start
		// moves column from 0 to 2 and nextStepTime to 450. Wrapping to 0 returns true in loop
		// mode 1 and otherwise keeps cycling.
		while (nextStepTime <= elapsed) {
			column++;

			if (column >= GameTables.cellCodes[row].length) {
				column = 0;
				if (loopMode == 1) {
					return true;
				}
			}

			nextStepTime += currentHighWord();
		}

		return false;
	}
}
