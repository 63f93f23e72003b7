/*
 * Moves and animates the single player on the grid and keeps a short undo history. Nearly all
 * state is static, so every instance and the static draw share one player. startMove records the
 * move, shifts the grid cell at once and sets a one-tile pixel offset; update then eases that
 * offset by 3 px per call, scrolls Boxit's board offsets to keep the player in view and cycles the
 * walk frame. Direction 32 undoes the last recorded move through undoMove and applyMove.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Graphics;

public final class PlayerMotion {
	static int offsetX;
	static int offsetY;
	static int gridX;
	static int gridY;
	static int tileWidth;
	static int tileHeight;
	static int direction;
	static int phase;
	static int phaseStep;
	static int clipWidth;
	static int clipHeight;
	static int moveCount;
	public static boolean moving;
	static boolean reversing;
	static byte[] moveHistory;
	static int historyLength;
	static long startTime;
	/**
	 * Pixels travelled since the last walk-frame change; this is the only per-instance field.
	 */
	private int stepCounter = 0;
	/**
	 * Pixels of travel per walk-frame change.
	 */
	public static int stepInterval = 5;

	public PlayerMotion() {
		offsetX = 0;
		offsetY = 0;
		gridX = 0;
		gridY = 0;
		tileWidth = 0;
		tileHeight = 0;
		direction = 0;
		phase = 0;
		phaseStep = 1;
		moveCount = 0;
		moving = false;
		reversing = false;
		// The history holds 9 slots. startMove keeps historyLength at most 8, so the slot at
		// historyLength is always addressable.
		moveHistory = new byte[9];
		historyLength = 0;
		startTime = -1L;
	}

	public final void reset(int newGridX, int newGridY, int newTileWidth, int newTileHeight, int newClipWidth, int newClipHeight) {
		gridX = newGridX;
		gridY = newGridY;
		tileWidth = newTileWidth;
		tileHeight = newTileHeight;
		clipWidth = newClipWidth;
		clipHeight = newClipHeight;
		// 8 is the last valid index into GameTables.spriteOffsetY, which draw reads with this value.
		direction = 8;
		phase = 0;
		phaseStep = 1;
		offsetX = 0;
		offsetY = 0;
		moving = false;
		reversing = false;
		moveCount = 0;
		historyLength = 0;
	}

	public static int getGridX() {
		return gridX;
	}

	public static int getGridY() {
		return gridY;
	}

	public static int getMoveCount() {
		return moveCount;
	}

	public static int getHistoryLength() {
		return historyLength;
	}

	/**
	 * During and after an undo, this slot holds the undone move, because startMove lowers
	 * historyLength onto it.
	 */
	public static byte getCurrentMove() {
		return moveHistory[historyLength];
	}

	public static boolean isClear() {
		// Needs historyLength of at least 1. It returns false when the cell the last move left
		// equals (cursor.cellX, cursor.cellY), and that check applies only when cellX is
		// not -1.
		switch (moveHistory[historyLength - 1]) {
		case 0:
		case 4:
			if (Boxit.cursor.cellX != -1) {
				if (gridX == Boxit.cursor.cellX && gridY + 1 == Boxit.cursor.cellY) {
					return false;
				}
			}
			break;
		case 1:
		case 5:
			if (Boxit.cursor.cellX != -1) {
				if (gridX == Boxit.cursor.cellX && gridY - 1 == Boxit.cursor.cellY) {
					return false;
				}
			}
			break;
		case 2:
		case 7:
			if (Boxit.cursor.cellX != -1) {
				if (gridX + 1 == Boxit.cursor.cellX && gridY == Boxit.cursor.cellY) {
					return false;
				}
			}
			break;
		case 3:
		case 6:
			if (Boxit.cursor.cellX != -1) {
				if (gridX - 1 == Boxit.cursor.cellX && gridY == Boxit.cursor.cellY) {
					return false;
				}
			}
			break;
		default:
			break;
		}

		return true;
	}

	public final void startMove(int move, boolean animated) {
		if (moving) {
			return;
		}
		// An undo with nothing recorded is ignored, as is any move while one is in progress.
		if (move == 32 && historyLength == 0) {
			return;
		}

		moving = true;
		direction = move;
		moveHistory[historyLength] = (byte) direction;
		// An undo is stored and counted too, before it is removed below.
		moveCount++;
		historyLength++;

		// Reaching 9 drops the oldest entry by shifting left, so at most 8 moves are kept and
		// anything older cannot be undone.
		if (historyLength >= 9) {
			byte[] newHistory = new byte[9];

			for (int i = 1; i < 9; i++) {
				newHistory[i - 1] = moveHistory[i];
			}

			moveHistory = newHistory;
			historyLength--;
		}

		// Directions 0 and 4 go up, 1 and 5 down, 2 and 7 left, and 3 and 6 right; each pair
		// shares the same motion.
		switch (direction) {
		case 0:
		case 4:
			gridY--;
			offsetY = tileHeight;
			break;
		case 1:
		case 5:
			gridY++;
			offsetY = -tileHeight;
			break;
		case 2:
		case 7:
			gridX--;
			offsetX = tileWidth;
			break;
		case 3:
		case 6:
			gridX++;
			offsetX = -tileWidth;
			break;
		default:
			break;
		case 32:
			// Subtracting 2 removes the 32 just stored and points at the last real move. E.g. with
			// history [0, 3], storing 32 makes the length 3, then 1, and move 3 is undone with
			// gridX-- and offsetX = tileWidth.
			historyLength -= 2;
			reversing = true;
			undoMove(moveHistory[historyLength]);
		}
	}

	public final void update(long elapsed) {
		if (!moving) {
			return;
		}
		switch (direction) {
		case 0:
		case 4:
			offsetY -= 3;
			stepCounter += 3;

			if (offsetY <= 0) {
				offsetY = 0;
				moving = false;
				// Arrival resets the walk frame to 1.
				phase = 1;
			}

			// Moving up, the board scrolls down 3 px while the player's screen y is within
			// panStepY tiles of the top, then is clamped so it never passes 0.
			if (Boxit.canScrollY) {
				if (gridY * tileHeight + offsetY + Boxit.boardOffsetY <= Boxit.panStepY * tileHeight) {
					Boxit.boardOffsetY += 3;
				}

				if (Boxit.boardOffsetY > 0) {
					Boxit.boardOffsetY = 0;
				}
			}
			break;
		case 1:
		case 5:
			offsetY += 3;
			stepCounter += 3;

			if (offsetY >= 0) {
				offsetY = 0;
				moving = false;
				phase = 1;
			}

			if (Boxit.canScrollY) {
				// Moving down, it scrolls up while at most panStepY rows lie between the player
				// and the bottom visible row, clamped at the board's bottom edge; e.g.
				// screenHeight 220, boardHeight 12 and tileHeight 24 give a limit of -68.
				if (Math.abs(Boxit.boardOffsetY) / tileHeight + Boxit.visibleRows - gridY <= Boxit.panStepY) {
					Boxit.boardOffsetY -= 3;
				}

				if (Boxit.boardOffsetY < BoxItMidlet.screenHeight - Boxit.boardHeight * tileHeight) {
					Boxit.boardOffsetY = BoxItMidlet.screenHeight - Boxit.boardHeight * tileHeight;
				}
			}
			break;
		case 2:
		case 7:
			offsetX -= 3;
			stepCounter += 3;

			if (offsetX <= 0) {
				offsetX = 0;
				moving = false;
				phase = 1;
			}

			// The horizontal cases mirror the vertical ones, using panStepX, visibleCols and
			// boardWidth.
			if (Boxit.canScrollX) {
				if (gridX * tileWidth + offsetX + Boxit.boardOffsetX <= Boxit.panStepX * tileWidth) {
					Boxit.boardOffsetX += 3;
				}

				if (Boxit.boardOffsetX > 0) {
					Boxit.boardOffsetX = 0;
				}
			}
			break;
		case 3:
		case 6:
			offsetX += 3;
			stepCounter += 3;

			if (offsetX >= 0) {
				offsetX = 0;
				moving = false;
				phase = 1;
			}

			if (Boxit.canScrollX) {
				if (Math.abs(Boxit.boardOffsetX) / tileWidth + Boxit.visibleCols - gridX <= Boxit.panStepX) {
					Boxit.boardOffsetX -= 3;
				}

				if (Boxit.boardOffsetX < BoxItMidlet.screenWidth - Boxit.boardWidth * tileWidth) {
					Boxit.boardOffsetX = BoxItMidlet.screenWidth - Boxit.boardWidth * tileWidth;
				}
			}
			break;
		default:
			break;
		case 32:
			// An undo slides back using the move stored at historyLength.
			applyMove(moveHistory[historyLength]);
			break;
		}

		// Only while still moving, phase bounces between 0 and 2: starting at 1 with step 1, it
		// runs 2, 1, 0, 1, 2.
		if (stepCounter >= stepInterval && moving) {
			phase += phaseStep;
			if (phase == 0 || phase == 2)
				phaseStep = -phaseStep;
			stepCounter = 0;
		}
	}

	/**
	 * Reverses startMove's step: the grid goes back one cell and the offset starts one tile away.
	 */
	private static void undoMove(byte move) {
		switch (move) {
		case 0:
		case 4:
			gridY++;
			offsetY = -tileHeight;
			break;
		case 1:
		case 5:
			gridY--;
			offsetY = tileHeight;
			break;
		case 2:
		case 7:
			gridX++;
			offsetX = -tileWidth;
			break;
		case 3:
		case 6:
			gridX--;
			offsetX = tileWidth;
		default:
			break;
		}
	}

	// steps the reverse animation of an undone move
	private void applyMove(byte move) {
		// Each case slides the offset toward 0 opposite to the original move and scrolls with the
		// rule for that opposite direction. On arrival it clears reversing and sets direction to
		// the undone move, so draw takes its sprite row from direction again.
		switch (move) {
		case 0:
		case 4:
			offsetY += 3;
			stepCounter += 3;

			if (offsetY >= 0) {
				offsetY = 0;
				moving = false;
				reversing = false;
				phase = 1;
				direction = move;
			}

			if (Boxit.canScrollY) {
				if (Math.abs(Boxit.boardOffsetY) / tileHeight + Boxit.visibleRows - gridY <= Boxit.panStepY) {
					Boxit.boardOffsetY -= 3;
				}

				if (Boxit.boardOffsetY < BoxItMidlet.screenHeight - Boxit.boardHeight * tileHeight) {
					Boxit.boardOffsetY = BoxItMidlet.screenHeight - Boxit.boardHeight * tileHeight;
				}
			}
			break;
		case 1:
		case 5:
			offsetY -= 3;
			stepCounter += 3;

			if (offsetY <= 0) {
				offsetY = 0;
				moving = false;
				reversing = false;
				phase = 1;
				direction = move;
			}

			if (Boxit.canScrollY) {
				if (gridY * tileHeight + offsetY + Boxit.boardOffsetY <= Boxit.panStepY * tileHeight) {
					Boxit.boardOffsetY += 3;
				}

				if (Boxit.boardOffsetY > 0) {
					Boxit.boardOffsetY = 0;
				}
			}
			break;
		case 2:
		case 7:
			offsetX += 3;
			stepCounter += 3;

			if (offsetX >= 0) {
				offsetX = 0;
				moving = false;
				reversing = false;
				phase = 1;
				direction = move;
			}

			if (Boxit.canScrollX) {
				if (Math.abs(Boxit.boardOffsetX) / tileWidth + Boxit.visibleCols - gridX <= Boxit.panStepX) {
					Boxit.boardOffsetX -= 3;
				}

				if (Boxit.boardOffsetX < BoxItMidlet.screenWidth - Boxit.boardWidth * tileWidth) {
					Boxit.boardOffsetX = BoxItMidlet.screenWidth - Boxit.boardWidth * tileWidth;
				}
			}
			break;
		case 3:
		case 6:
			offsetX -= 3;
			stepCounter += 3;

			if (offsetX <= 0) {
				offsetX = 0;
				moving = false;
				reversing = false;
				phase = 1;
				direction = move;
			}

			if (Boxit.canScrollX) {
				if (gridX * tileWidth + offsetX + Boxit.boardOffsetX <= Boxit.panStepX * tileWidth) {
					Boxit.boardOffsetX += 3;
				}

				if (Boxit.boardOffsetX > 0) {
					Boxit.boardOffsetX = 0;
				}
			}
			break;
		default:
			break;
		}
	}

	public static void draw(int cameraX, int cameraY) {
		int x = 0;
		int y = 0;
		int srcX = 0;
		int srcY = 0;
		int auxDir;
		// During an undo, direction is 32, which is past spriteOffsetY's 9 entries, so the row comes
		// from the undone move instead.
		if (reversing)
			auxDir = moveHistory[historyLength] & 255;
		else
			auxDir = direction;

		x = gridX * tileWidth + offsetX + cameraX;
		y = gridY * tileHeight + offsetY + cameraY;

		// The clip is one tile, placed half a tile above the cell plus the row's spriteOffsetY
		// entry.
		BoxItMidlet.setClip(null, x, y - (tileHeight >> 1) + GameTables.spriteOffsetY[auxDir], tileWidth, tileHeight);

		// Shifting image 24 left by phase tiles and up by auxDir tiles puts frame (phase, auxDir)
		// inside the clip; e.g. tileWidth 24 with phase 2 shifts it 48 px left.
		BoxItMidlet.drawImageAt(24, x - (tileWidth * phase), y - ((tileHeight) * auxDir) - (tileHeight >> 1) + GameTables.spriteOffsetY[auxDir]);

		if (Boxit.playerShoved) {
			// The string is drawn 19 px right of the player and one font line above.
			BoxItMidlet.textRenderer.drawText(BoxItMidlet.graphics, BoxItMidlet.strings[92], x + 19, y - BitmapFont.lineHeight(), (Graphics.TOP | Graphics.LEFT));
			// The message stays up for 2500 ms counted from the first frame it is drawn. Then
			// playerShoved is cleared and startTime goes back to -1.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis() - startTime) > 2500) {
					Boxit.playerShoved = false;
					startTime = -1;
				}
			}
		}

		// Restores the clip from the clipWidth and clipHeight passed to reset.
		BoxItMidlet.setClip(null, 0, 0, clipWidth, clipHeight);
	}
}
