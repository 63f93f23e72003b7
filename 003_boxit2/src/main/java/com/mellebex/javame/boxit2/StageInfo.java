package com.mellebex.javame.boxit2;

/**
 * Starts with index -1, visible and not held.
 */
public final class StageInfo
{
	public byte index;
	public short startX;
	public short startY;
	public short endX;
	public short endY;
	public boolean visible;
	public boolean held;
	
	public StageInfo()
	{
		visible = true;
		index = -1;
		held = false;
	}
}
