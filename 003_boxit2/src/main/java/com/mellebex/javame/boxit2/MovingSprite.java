/*
 * Moves a grid-bound object one cell at a time with a short slide. setAction changes the cell at
 * once and sets a pixel offset of one full cell back toward the old position. Each tick then
 * shrinks that offset toward zero, and the object stops when it gets there. draw works out screen
 * coordinates from the cell, the offset and the caller's origin.
 */
package com.mellebex.javame.boxit2;

public final class MovingSprite {
	int offsetX = 0;
	int offsetY = 0;
	int cellX = 0;
	int cellY = 0;
	int cellWidth = 0;
	int cellHeight = 0;
	/**
	 * Changed by setState only when both offsets are zero, so it never switches during a slide.
	 */
	int goalState;
	int heading;
	boolean moving;
	int hitWidth = 0;
	int hitHeight = 0;
	int screenX;
	int screenY;

	public MovingSprite() {
		goalState = 0;
		heading = 0;
		moving = false;
	}

	public final void setup(int cellX, int cellY, int cellWidth, int cellHeight, int hitWidth, int hitHeight) {
		this.cellX = cellX;
		this.cellY = cellY;
		offsetX = 0;
		offsetY = 0;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.hitWidth = hitWidth;
		this.hitHeight = hitHeight;
		goalState = 0;
		moving = false;
		heading = 0;
	}

	public final int getCellX() {
		return cellX;
	}

	public final int getCellY() {
		return cellY;
	}

	public final int getState() {
		return goalState;
	}

	public final void setState(int state) {
		if (offsetX == 0 && offsetY == 0) {
			goalState = state;
		}
	}

	/**
	 * Ignored while a slide runs. Heading 0 is up, 1 down, 2 left and 3 right. For example, with
	 * cellHeight 16, heading 0 from row 5 gives row 4 and offsetY 16, so the object still draws at
	 * row 5.
	 */
	public final void setAction(int dir, boolean replay) {
		if (moving) {
			return;
		}
		moving = true;
		heading = dir;
		switch (heading) {
			case 0:
				cellY -= 1;
				offsetY = cellHeight;
				return;
			case 1:
				cellY += 1;
				offsetY = -cellHeight;
				return;
			case 2:
				cellX -= 1;
				offsetX = cellWidth;
				return;
			case 3:
				cellX += 1;
				offsetX = -cellWidth;
		}
	}

	public final boolean isAt(int x, int y) {
		if (cellX == x && cellY == y) {
			return true;
		}
		return false;
	}

	/**
	 * Moves 4 pixels per call and ignores dt, so offsetY 16 takes four calls (12, 8, 4, 0) to
	 * reach zero and clear moving.
	 */
	public final void tick(long dt) {
		if (!moving) {
			return;
		}
		switch (heading) {
			case 0:
				offsetY -= 4;
				if (offsetY <= 0) {
					offsetY = 0;
					moving = false;
					heading = 0;
				}
				break;
			case 1:
				offsetY += 4;
				if (offsetY >= 0) {
					offsetY = 0;
					moving = false;
					heading = 0;
				}
				break;
			case 2:
				offsetX -= 4;
				if (offsetX <= 0) {
					offsetX = 0;
					moving = false;
					heading = 0;
				}
				break;
			case 3:
				offsetX += 4;
				if (offsetX >= 0) {
					offsetX = 0;
					moving = false;
				}
				break;
		}
	}

	public final void draw(int x, int y) {
		screenX = cellX * cellWidth + offsetX + x;
		// Drawn 7 pixels above the cell; image 27 marks a box on a goal, 26 one off it.
		screenY = cellY * cellHeight + offsetY + y - 7;
		if (!Boxit.scrollableY && !Boxit.scrollableX) {
			if (goalState == 0) {
				GameMidlet.drawImageAnchored(26, screenX, screenY);
			} else {
				GameMidlet.drawImageAnchored(27, screenX, screenY);
			}
		} else {
			// When the level scrolls, the object is drawn only if it lies within about one cell
			// left or above, or two cells right or below, of the hitWidth by hitHeight window.
			int alignedX = x + Math.abs(x) / cellWidth * cellWidth;
			int alignedY = y + Math.abs(y) / cellHeight * cellHeight;
			if (screenX + cellWidth * 2 > alignedX && screenX - cellWidth < (alignedX + hitWidth)
					&& screenY + cellHeight * 2 > alignedY && screenY - cellHeight < (alignedY + hitHeight)) {
				if (goalState == 0) {
					GameMidlet.drawImageAnchored(26, screenX, screenY);
				} else {
					GameMidlet.drawImageAnchored(27, screenX, screenY);
				}
			}
		}
	}
}
