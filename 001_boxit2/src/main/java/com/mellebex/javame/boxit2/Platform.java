package com.mellebex.javame.boxit2;

/**
 * Creates the game's canvas once and hands out the same one after that.
 */
public final class Platform
{
	static GameCanvas instance = null;
	
	public static GameCanvas createCanvas()
	{
		if (instance == null)
		{
			instance = new GameCanvas();
		}
		
		return instance;
	}
}
