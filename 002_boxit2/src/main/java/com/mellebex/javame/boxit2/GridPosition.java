/*
 * Holds an integer grid coordinate and checks whether it matches a given x and y.
 */
package com.mellebex.javame.boxit2;

public final class GridPosition
{
	public GridPosition()
	{
		this.x = 0;
		this.y = 0;
	}
	
	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
	
	public boolean isAt(int x, int y)
	{
		if(this.x == x && this.y == y) return true;
		else return false;
	}
	
	int x, y;
}
