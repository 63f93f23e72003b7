/*
 * Keeps the player's cell position, its sliding pixel offset, its walking frame and a short
 * history of moves, all in static fields so any code can read them. setAction records a move code,
 * changes the cell at once and starts a slide. tick moves the offset 4 pixels closer to zero on
 * each call and scrolls Boxit's view when the player comes near an edge. Undo (code 32) steps back
 * to the previous recorded move, and render draws the matching frame of image 24.
 */
package com.mellebex.javame.boxit2;

public final class PlayerPath {
	static int offsetX;
	static int offsetY;
	static int cellX;
	static int cellY;
	static int cellWidth;
	static int cellHeight;
	/**
	 * Move codes: 0 and 4 are up, 1 and 5 are down, 2 and 7 are left, 3 and 6 are right, and 32 is
	 * undo.
	 */
	static int direction;
	/**
	 * The walking frame column (0 to 2). It is 1 while standing.
	 */
	static int stage;
	static int step;
	static int viewWidth;
	static int viewHeight;
	static int moveCount;
	/**
	 * Holds the last nine codes. moveIndex is the next slot to write.
	 */
	static byte[] moves;
	static int moveIndex;
	public static boolean moving;
	static boolean reversing;
	static long startTime;
	/**
	 * An instance field, while the rest of the state is static. It adds 4 per animated tick, which
	 * drives the frame changes.
	 */
	private int tickAccum = 0;
	public static int tickInterval = 5;

	public PlayerPath() {
		offsetX = 0;
		offsetY = 0;
		cellX = 0;
		cellY = 0;
		cellWidth = 0;
		cellHeight = 0;
		direction = 0;
		stage = 0;
		step = 1;
		moveCount = 0;
		moving = false;
		reversing = false;
		moves = new byte[9];
		moveIndex = 0;
		startTime = -1L;
	}

	public final void setup(int newCellX, int newCellY, int newCellWidth, int newCellHeight, int newViewWidth, int newViewHeight) {
		cellX = newCellX;
		cellY = newCellY;
		cellWidth = newCellWidth;
		cellHeight = newCellHeight;
		direction = 8;
		stage = 0;
		step = 1;
		offsetX = 0;
		offsetY = 0;
		moving = false;
		reversing = false;
		moveCount = 0;
		moveIndex = 0;
		viewWidth = newViewWidth;
		viewHeight = newViewHeight;
	}

	public static int getCellX() {
		return cellX;
	}

	public static int getCellY() {
		return cellY;
	}

	public static int getMoveCount() {
		return moveCount;
	}

	public static int getMoveIndex() {
		return moveIndex;
	}

	public static byte getCurrentMove() {
		return moves[moveIndex];
	}

	/**
	 * Reads moves[moveIndex - 1], so moveIndex must be at least 1. The method returns false when
	 * hintPlayer sits on the cell the player has just left. For example, after move 0 (up) it
	 * checks the cell below. A tileX of -1 means there is no hint player.
	 */
	public static boolean isPathClear() {
		switch (moves[moveIndex - 1]) {
			case 0:
			case 4:
				if (Boxit.hintPlayer.tileX != -1 && cellX == Boxit.hintPlayer.tileX && cellY + 1 == Boxit.hintPlayer.tileY) {
					return false;
				}
				break;
			case 1:
			case 5:
				if (Boxit.hintPlayer.tileX != -1 && cellX == Boxit.hintPlayer.tileX && cellY - 1 == Boxit.hintPlayer.tileY) {
					return false;
				}
				break;
			case 2:
			case 7:
				if (Boxit.hintPlayer.tileX != -1 && cellX + 1 == Boxit.hintPlayer.tileX && cellY == Boxit.hintPlayer.tileY) {
					return false;
				}
				break;
			case 3:
			case 6:
				if (Boxit.hintPlayer.tileX != -1 && cellX - 1 == Boxit.hintPlayer.tileX && cellY == Boxit.hintPlayer.tileY) {
					return false;
				}
				break;
		}
		return true;
	}

	public final void setAction(int dir, boolean replay) {
		if (moving) {
			return;
		}
		// An undo with nothing recorded is dropped before any state changes.
		if (dir == 32 && moveIndex == 0) {
			return;
		}
		moving = true;
		direction = dir;
		moves[moveIndex] = (byte) direction;
		// This counts every accepted request, undo included.
		moveCount += 1;
		moveIndex += 1;
		// When the ninth slot fills, the oldest code is dropped and the rest shift left. moveIndex
		// goes back to 8.
		if (moveIndex >= 9) {
			byte[] shifted = new byte[9];
			for (int idx = 1; idx < 9; idx += 1) {
				shifted[idx - 1] = moves[idx];
			}
			moves = shifted;
			moveIndex -= 1;
		}
		switch (direction) {
			case 0:
			case 4:
				cellY -= 1;
				offsetY = cellHeight;
				return;
			case 1:
			case 5:
				cellY += 1;
				offsetY = -cellHeight;
				return;
			case 2:
			case 7:
				cellX -= 1;
				offsetX = cellWidth;
				return;
			case 3:
			case 6:
				cellX += 1;
				offsetX = -cellWidth;
				return;
			case 32:
				// The 32 itself was just stored, so subtracting 2 points at the last real move.
				// For example, with moves [0, 3] and moveIndex 2, moveIndex becomes 1 and the
				// right move (code 3) is reversed. The next move overwrites that slot.
				moveIndex -= 2;
				reversing = true;
				undoMove(moves[moveIndex]);
				return;
		}
	}

	public final void tick(long dt) {
		if (!moving) {
			return;
		}
		switch (direction) {
			case 0:
			case 4:
				offsetY -= 4;
				tickAccum += 4;
				if (offsetY <= 0) {
					offsetY = 0;
					moving = false;
					stage = 1;
				}
				if (Boxit.scrollableY) {
					// Scrolls the view down 4 pixels while the player is within marginY rows of
					// the top, then clamps so the view never goes past the top.
					if (cellY * cellHeight + offsetY + Boxit.offsetY <= Boxit.marginY * cellHeight) {
						Boxit.offsetY += 4;
					}
					if (Boxit.offsetY > 0) {
						Boxit.offsetY = 0;
					}
				}
				break;
			case 1:
			case 5:
				offsetY += 4;
				tickAccum += 4;
				if (offsetY >= 0) {
					offsetY = 0;
					moving = false;
					stage = 1;
				}
				if (Boxit.scrollableY) {
					// Scrolls up while marginY or fewer rows separate the player from the bottom
					// of the view. The offset is clamped at screenHeight minus the level height,
					// so the level's bottom edge stays on screen.
					if (Math.abs(Boxit.offsetY) / cellHeight + Boxit.viewRows - cellY <= Boxit.marginY) {
						Boxit.offsetY -= 4;
					}
					if (Boxit.offsetY < GameMidlet.screenHeight - Boxit.levelHeight * cellHeight) {
						Boxit.offsetY = GameMidlet.screenHeight - Boxit.levelHeight * cellHeight;
					}
				}
				break;
			case 2:
			case 7:
				offsetX -= 4;
				tickAccum += 4;
				if (offsetX <= 0) {
					offsetX = 0;
					moving = false;
					stage = 1;
				}
				if (Boxit.scrollableX) {
					if (cellX * cellWidth + offsetX + Boxit.offsetX <= Boxit.marginX * cellWidth) {
						Boxit.offsetX += 4;
					}
					if (Boxit.offsetX > 0) {
						Boxit.offsetX = 0;
					}
				}
				break;
			case 3:
			case 6:
				offsetX += 4;
				tickAccum += 4;
				if (offsetX >= 0) {
					offsetX = 0;
					moving = false;
					stage = 1;
				}
				if (Boxit.scrollableX) {
					if (Math.abs(Boxit.offsetX) / cellWidth + Boxit.viewCols - cellX <= Boxit.marginX) {
						Boxit.offsetX -= 4;
					}
					if (Boxit.offsetX < GameMidlet.screenWidth - Boxit.levelWidth * cellWidth) {
						Boxit.offsetX = GameMidlet.screenWidth - Boxit.levelWidth * cellWidth;
					}
				}
				break;
			case 32:
				// Uses the move that was undone, which setAction left at moves[moveIndex].
				animateMove(moves[moveIndex]);
				break;
		}
		// With tickInterval 5 and 4 added per tick, the frame advances every second tick and goes
		// 1, 2, 1, 0, 1. The frame is left alone once the slide has ended.
		if (tickAccum >= tickInterval && moving) {
			stage += step;
			if (stage == 0 || stage == 2) {
				step = -step;
			}
			tickAccum = 0;
		}
	}

	/**
	 * Applies the opposite of setAction's displacement for that code.
	 */
	private static void undoMove(byte move) {
		switch (move) {
			case 0:
			case 4:
				cellY += 1;
				offsetY = -cellHeight;
				return;
			case 1:
			case 5:
				cellY -= 1;
				offsetY = cellHeight;
				return;
			case 2:
			case 7:
				cellX += 1;
				offsetX = -cellWidth;
				return;
			case 3:
			case 6:
				cellX -= 1;
				offsetX = cellWidth;
				return;
		}
	}

	/**
	 * Mirrors tick with the signs reversed, because undoMove set the offset toward the opposite
	 * side. On arrival it sets direction back to the undone code, so the player faces the way that
	 * move went, and it clears reversing.
	 */
	private void animateMove(byte dir) {
		switch (dir) {
			case 0:
			case 4:
				offsetY += 4;
				tickAccum += 4;
				if (offsetY >= 0) {
					offsetY = 0;
					moving = false;
					reversing = false;
					stage = 1;
					direction = dir;
				}
				if (Boxit.scrollableY) {
					if (Math.abs(Boxit.offsetY) / cellHeight + Boxit.viewRows - cellY <= Boxit.marginY) {
						Boxit.offsetY -= 4;
					}
					if (Boxit.offsetY < GameMidlet.screenHeight - Boxit.levelHeight * cellHeight) {
						Boxit.offsetY = GameMidlet.screenHeight - Boxit.levelHeight * cellHeight;
					}
				}
				break;
			case 1:
			case 5:
				offsetY -= 4;
				tickAccum += 4;
				if (offsetY <= 0) {
					offsetY = 0;
					moving = false;
					reversing = false;
					stage = 1;
					direction = dir;
				}
				if (Boxit.scrollableY) {
					if (cellY * cellHeight + offsetY + Boxit.offsetY <= Boxit.marginY * cellHeight) {
						Boxit.offsetY += 4;
					}
					if (Boxit.offsetY > 0) {
						Boxit.offsetY = 0;
					}
				}
				break;
			case 2:
			case 7:
				offsetX += 4;
				tickAccum += 4;
				if (offsetX >= 0) {
					offsetX = 0;
					moving = false;
					reversing = false;
					stage = 1;
					direction = dir;
				}
				if (Boxit.scrollableX) {
					if (Math.abs(Boxit.offsetX) / cellWidth + Boxit.viewCols - cellX <= Boxit.marginX) {
						Boxit.offsetX -= 4;
					}
					if (Boxit.offsetX < GameMidlet.screenWidth - Boxit.levelWidth * cellWidth) {
						Boxit.offsetX = GameMidlet.screenWidth - Boxit.levelWidth * cellWidth;
					}
				}
				break;
			case 3:
			case 6:
				offsetX -= 4;
				tickAccum += 4;
				if (offsetX <= 0) {
					offsetX = 0;
					moving = false;
					reversing = false;
					stage = 1;
					direction = dir;
				}
				if (Boxit.scrollableX) {
					if (cellX * cellWidth + offsetX + Boxit.offsetX <= Boxit.marginX * cellWidth) {
						Boxit.offsetX += 4;
					}
					if (Boxit.offsetX > 0) {
						Boxit.offsetX = 0;
					}
				}
				break;
		}
	}

	public static void render(int dx, int dy) {
		int dir;
		// During an undo, direction holds 32, so the sprite row comes from the move being undone.
		if (reversing) {
			dir = moves[moveIndex] & 0xFF;
		} else {
			dir = direction;
		}
		int px = cellX * cellWidth + offsetX + dx;
		int py = cellY * cellHeight + offsetY + dy;
		// Clipping to one cell shows a single frame of image 24, laid out with the row chosen by
		// direction and the column by stage. The frame is lifted half a cell and then shifted by
		// rowOffsets for that row.
		GameMidlet.clipToScreen(null, px, py - (cellHeight >> 1) + LevelData.rowOffsets[dir], cellWidth, cellHeight);
		GameMidlet.drawImageAnchored(24, px - cellWidth * stage, py - cellHeight * dir - (cellHeight >> 1) + LevelData.rowOffsets[dir]);
		if (Boxit.forcedMoveShown) {
			// Anchor 20 is Graphics TOP | LEFT. The text sits 28 pixels right of the player and
			// one line above it.
			GameMidlet.textRenderer.drawString(GameMidlet.graphics, GameMidlet.strings[92], px + 28, py - BitmapFont.getLineHeight(), 20);
			// The forced-move label stays 2.5 s from the first render that shows it, then the flag
			// is cleared.
			if (startTime == -1L) {
				startTime = System.currentTimeMillis();
			} else if (System.currentTimeMillis() - startTime > 2500L) {
				Boxit.forcedMoveShown = false;
				startTime = -1L;
			}
		}
		// Restores the full-view clip so later drawing is not limited to the player's cell.
		GameMidlet.clipToScreen(null, 0, 0, viewWidth, viewHeight);
	}
}
