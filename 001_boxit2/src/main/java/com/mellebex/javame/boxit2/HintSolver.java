package com.mellebex.javame.boxit2;

/**
 * The blocking marker's animation and cell. The playback position lives in the static state (the
 * row of GameData.markerFrames) and column; hintX, hintY is the marked cell, -1 for none.
 */
final class HintSolver
{
	public static int state;
	public static int column;
	private long elapsed;
	private long nextFrameTime;
	private byte loopFlag;
	public byte hintX = -1;
	public byte hintY = -1;
	
	// Each frame entry keeps the sprite group in the low 8 bits and its duration above them.
	public static int currentFrame()
	{
		return GameData.markerFrames[state][column] & 255;
	}
	
	private static int currentDuration()
	{
		return GameData.markerFrames[state][column] >> 8 & 0xFFFF;
	}
	
	public final void play(int row, byte loopFlag)
	{
		state = row;
		this.loopFlag = loopFlag;
		column = 0;
		this.elapsed = 0L;
		this.nextFrameTime = this.elapsed + currentDuration();
	}
	
	public final void playAt(int row, byte loopFlag, byte x, byte y)
	{
		this.hintX = x;
		this.hintY = y;
		this.play(row, loopFlag);
	}
	
	public final void next(int row, byte loopFlag)
	{
		if (column < GameData.markerFrames[state].length)
		{
			this.loopFlag = loopFlag;
			state = row;
		}
	}
	
	/**
	 * Moves the time on by delta. With loopFlag 1 the row stops on wrap and this returns true, with
	 * column back at 0; any other flag keeps cycling.
	 */
	public final boolean elapsed(long delta)
	{
		this.elapsed += delta;
		
		while (this.nextFrameTime <= this.elapsed)
		{
			++column;
			if (column >= GameData.markerFrames[state].length)
			{
				column = 0;
				if (this.loopFlag == 1)
				{
					return true;
				}
			}
			
			this.nextFrameTime += currentDuration();
		}
		
		return false;
	}
}
