/*
 * Mutable x and y pair that starts at 0, 0; matches reports whether both coordinates equal the
 * given ones.
 */
package com.mellebex.javame.boxit2;

public final class Position
{

	int x;
	int y;
	
	public Position()
	{
		x = 0;
		y = 0;
	}
	
	public final void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public final boolean matches(int x, int y)
	{
		if (this.x == x && this.y == y) return true;
		return false;
	}
}
