/*
 * A box that moves one grid cell at a time. startMove changes the grid cell at once and sets the
 * pixel offset a full tile back, update eases that offset by 3 px per call until it reaches 0, and
 * draw places the box sprite from grid, offset and camera. Directions 0 to 3 are up, down, left
 * and right.
 */
package com.mellebex.javame.boxit2;

public final class BoxMotion {
	int offsetX = 0;
	int offsetY = 0;
	int gridX = 0;
	int gridY = 0;
	int tileWidth = 0;
	int tileHeight = 0;
	int type = 0;
	int direction = 0;
	boolean moving = false;
	int width = 0;
	int height = 0;
	int screenX, screenY;

	public final void reset(int gridX, int gridY, int tileWidth, int tileHeight, int width, int height) {
		this.gridX = gridX;
		this.gridY = gridY;
		offsetX = 0;
		offsetY = 0;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.width = width;
		this.height = height;
		type = 0;
		moving = false;
		direction = 0;
	}

	public final int getGridX() {
		return gridX;
	}

	public final int getGridY() {
		return gridY;
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		// The type only changes while the box rests exactly on its cell.
		if (offsetX == 0 && offsetY == 0) {
			this.type = type;
		}
	}

	public final void startMove(int direction, boolean animated) {
		if (moving) {
			return;
		}

		moving = true;
		this.direction = direction;

		// E.g. moving up with tileHeight 24: gridY drops at once, and offsetY starts at 24 and
		// reaches 0 after 8 updates.
		switch (this.direction) {
		case 0:
			gridY--;
			offsetY = tileHeight;
			break;
		case 1:
			gridY++;
			offsetY = -tileHeight;
			break;
		case 2:
			gridX--;
			offsetX = tileWidth;
			break;
		case 3:
			gridX++;
			offsetX = -tileWidth;
			break;
		default:
			break;
		}
	}

	public final boolean isAt(int x, int y) {
		if (gridX == x && gridY == y) {
			return true;
		}
		return false;
	}

	/**
	 * elapsed is not read, so speed is a fixed 3 px per call.
	 */
	public final void update(long elapsed) {
		if (!moving) {
			return;
		}
		switch (direction) {
		case 0:
			offsetY -= 3;

			if (offsetY <= 0) {
				offsetY = 0;
				moving = false;
				direction = 0;
			}
			break;
		case 1:
			offsetY += 3;

			if (offsetY >= 0) {
				offsetY = 0;
				moving = false;
				direction = 0;
			}
			break;
		case 2:
			offsetX -= 3;

			if (offsetX <= 0) {
				offsetX = 0;
				moving = false;
				direction = 0;
			}
			break;
		case 3:
			offsetX += 3;

			if (offsetX >= 0) {
				offsetX = 0;
				moving = false;
				direction = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void draw(int cameraX, int cameraY) {
		screenX = gridX * tileWidth + offsetX + cameraX;
		screenY = gridY * tileHeight + offsetY + cameraY - 3;

		// With scrolling on, the box is drawn only within a one- to two-tile margin of the
		// width-by-height view that starts at the camera's tile-aligned origin.
		if (Boxit.canScrollY || Boxit.canScrollX) {
			int iniX = cameraX + Math.abs(cameraX) / tileWidth * tileWidth;
			int iniY = cameraY + Math.abs(cameraY) / tileHeight * tileHeight;

			if ((screenX + (tileWidth * 2)) > iniX && (screenX - tileWidth) < (iniX + this.width) && (screenY + (tileHeight * 2)) > iniY && (screenY - tileHeight) < (iniY + this.height)) {
				if (type == 0) {
					BoxItMidlet.drawImageAt(26, screenX, screenY);
				} else {
					BoxItMidlet.drawImageAt(27, screenX, screenY);
				}
			}
		} else {
			if (type == 0) {
				BoxItMidlet.drawImageAt(26, screenX, screenY);
			} else {
				BoxItMidlet.drawImageAt(27, screenX, screenY);
			}
		}
	}
}
