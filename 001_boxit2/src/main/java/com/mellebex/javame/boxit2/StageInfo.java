package com.mellebex.javame.boxit2;

/**
 * One touch button of ButtonPanel. Starts with id -1 (a free slot), visible and not pressed.
 */
public final class StageInfo
{
	public byte id;
	public short x1;
	public short y1;
	public short x2;
	public short y2;
	public boolean visible;
	public boolean pressed;
	
	public StageInfo()
	{
		visible = true;
		id = -1;
		pressed = false;
	}
}
