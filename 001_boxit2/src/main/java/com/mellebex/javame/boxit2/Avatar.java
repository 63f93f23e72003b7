/*
 * Moves the player avatar one grid cell at a time and animates each step. All state lives in
 * static fields, so every Avatar instance shares one position, and the constructor and setup must
 * run before enqueueMove, update or draw. enqueueMove changes the grid cell at once and sets a
 * pixel offset back to the old cell. update, called each frame, shrinks that offset by 5 px,
 * scrolls Boxit's view and cycles the walk frame, then clears busy so the next move is accepted.
 * Move code 32 undoes the last recorded move from a short queue, which isPathClear also reads
 * against Boxit.hintSolver.
 */
package com.mellebex.javame.boxit2;

public final class Avatar {
    /**
     * Pixel offset of the drawn sprite from its grid cell. It is nonzero only while a step slides,
     * and update brings it back to 0.
     */
    static int offsetX;
    static int offsetY;
    static int gridX;
    static int gridY;
    static int cellW;
    static int cellH;
    /**
     * Move code of the step in progress: 0/4 up, 1/5 down, 2/7 left, 3/6 right, 32 undo. Outside
     * an undo, draw also uses it as the sprite row.
     */
    static int currentMove;
    /**
     * Walk frame column, 0 to 2. It is set to 1 when a step ends, and update bounces it using
     * frameDir.
     */
    static int stepPhase;
    /**
     * Either +1 or -1: the way stepPhase moves next, flipped when it reaches 0 or 2.
     */
    static int frameDir;
    static int boundW;
    static int boundH;
    static int moveCount;
    /**
     * Recent move codes in order. queueLength is the next free slot and is capped at 8 by the
     * shift in enqueueMove.
     */
    static byte[] moveQueue;
    static int queueLength;
    /**
     * True while a step or undo is animating; enqueueMove ignores input until update clears it.
     */
    public static boolean busy;
    /**
     * True while an undo animates; update and draw then read the undone move at
     * moveQueue[queueLength].
     */
    static boolean replaying;
    static long startTime;
    private int elapsed;
    /**
     * Animation ticks between walk-frame changes. update adds 5 per call, so at 5 the frame
     * changes on every update.
     */
    public static int stepDelay = 5;

    public Avatar() {
        this.elapsed = 0;
        Avatar.offsetX = 0;
        Avatar.offsetY = 0;
        Avatar.gridX = 0;
        Avatar.gridY = 0;
        Avatar.cellW = 0;
        Avatar.cellH = 0;
        Avatar.currentMove = 0;
        Avatar.stepPhase = 0;
        Avatar.frameDir = 1;
        Avatar.moveCount = 0;
        Avatar.busy = false;
        Avatar.replaying = false;
        // Nine slots, one more than the eight moves kept, so a new move can be written before the
        // oldest is shifted out.
        Avatar.moveQueue = new byte[9];
        Avatar.queueLength = 0;
        Avatar.startTime = -1l;
    }

    /** Initializes player position, cell sizes, and default state. */
    public final void setup(int startGridX, int startGridY, int cellSizeX, int cellSizeY, int screenW, int screenH) {
        Avatar.gridX = startGridX;
        Avatar.gridY = startGridY;
        Avatar.cellW = cellSizeX;
        Avatar.cellH = cellSizeY;
        Avatar.boundW = screenW;
        Avatar.boundH = screenH;
        // Code 8 matches no case in update's switch. draw uses it for the sprite row and
        // directionOffsets until the first move.
        Avatar.currentMove = 8;
        Avatar.stepPhase = 0;
        Avatar.frameDir = 1;
        Avatar.offsetX = 0;
        Avatar.offsetY = 0;
        Avatar.busy = false;
        Avatar.moveCount = 0;
        Avatar.queueLength = 0;
    }

    /** Gets logical grid X. */
    public static int getGridX() {
        return Avatar.gridX;
    }

    /** Gets logical grid Y. */
    public static int getGridY() {
        return Avatar.gridY;
    }

    /** Returns the number of moves made. */
    public static int getMoveCount() {
        return Avatar.moveCount;
    }

    /** Returns queued move count. */
    public static int getQueueLength() {
        return Avatar.queueLength;
    }

    /** Reads the queued move at the current queue position. */
    public static byte peekQueuedMove() {
        // After an undo lowers queueLength, this slot holds the move being undone; otherwise it is
        // the slot the next move will fill.
        return Avatar.moveQueue[Avatar.queueLength];
    }

    /** Returns false when the cell behind the last queued move is the hint solver's target. */
  public static boolean isPathClear()
  {
    // Needs at least one queued move, or the index is -1. Codes pair up as in enqueueMove: 0/4 up,
    // 1/5 down, 2/7 left, 3/6 right. Each case tests the cell the avatar came from. A hintX of
    // -1 means there is no target.
    switch( Avatar.moveQueue[Avatar.queueLength-1] )
        {
            case 0:
            case 4:
                if( Boxit.hintSolver.hintX != -1)
                {
                    if( Avatar.gridX == Boxit.hintSolver.hintX && Avatar.gridY+1 == Boxit.hintSolver.hintY )  return false;
                }
                break;

            case 1:
            case 5:
                if( Boxit.hintSolver.hintX != -1)
                {
                    if( Avatar.gridX == Boxit.hintSolver.hintX && Avatar.gridY-1 == Boxit.hintSolver.hintY )  return false;
                }
                break;

            case 2:
            case 7:
                if( Boxit.hintSolver.hintX != -1)
                {
                    if( Avatar.gridX+1 == Boxit.hintSolver.hintX && Avatar.gridY == Boxit.hintSolver.hintY )  return false;
                }
                break;

            case 3:
            case 6:
                if( Boxit.hintSolver.hintX != -1)
                {
                    if( Avatar.gridX-1 == Boxit.hintSolver.hintX && Avatar.gridY == Boxit.hintSolver.hintY )  return false;
                }
                break;
        }
        return true;
  }

    /** Records a move and starts its step animation; move 32 steps back over the previous move. */
    public final void enqueueMove(int moveCode, boolean force) {
        // One step at a time: a move arriving mid-animation is dropped, not queued.
        if (busy) {
            return;
        }
        // Undo needs a recorded move to reverse.
        if (moveCode == 32 && queueLength == 0) {
            return;
        }
        busy = true;
        currentMove = moveCode;
        // Every move is recorded before it runs, an undo too. The undo is then popped below
        // together with the move it reverses. moveCount rises for undos as well.
        moveQueue[queueLength] = (byte)currentMove;
        moveCount++;
        queueLength++;

        // keep only the most recent moves
        if (queueLength >= 9) {
            byte[] newQueue = new byte[9];
            for (int i = 1; i < 9; i++) {
                newQueue[i - 1] = moveQueue[i];
            }
            moveQueue = newQueue;
            queueLength--;
        }
        // The grid cell changes at once, and the offset starts one cell back so the sprite is
        // drawn at the old cell and update slides it in. With cellH 30, an up move sets offsetY to
        // 30, which update takes to 0 in six calls.
        switch (currentMove) {
            case 0:
            case 4:
                gridY--;
                offsetY = cellH;
                break;
            case 1:
            case 5:
                gridY++;
                offsetY = -cellH;
                break;
            case 3:
            case 6:
                gridX++;
                offsetX = -cellW;
                break;
            case 2:
            case 7:
                gridX--;
                offsetX = cellW;
                break;
            case 32: {
                // Drops both the 32 just recorded and the move before it, so queueLength now
                // indexes the move to reverse. Example: with moves at slots 0 and 1, the 32 goes
                // to slot 2 and the length becomes 3, then 1, so slot 1 is undone.
                queueLength -= 2;
                replaying = true;
                applyStep(moveQueue[queueLength]);
                break;
            }
        }
    }

    /** Steps movement offsets, scrolls the view and advances the walk frame. */
    public final void update(long frameTime) {
        if (!busy) {
            return;
        }
        // Each case moves the offset 5 px toward 0, clamps it there and ends the step. A cell size
        // that is not a multiple of 5 gets a shorter last step.
        switch (currentMove) {
            case 0:
            case 4: {
                offsetY -= 5;
                elapsed += 5;
                if (offsetY <= 0) {
                    offsetY = 0;
                    busy = false;
                    stepPhase = 1;
                }
                if (Boxit.canScrollY) {
                    // The view scrolls down 5 px while the avatar's on-screen y is within
                    // halfViewRows cells of the top. Boxit.offsetY never goes above 0, so the view
                    // stops at the level's top edge.
                    if (gridY * cellH + offsetY + Boxit.offsetY <= Boxit.halfViewRows * cellH) {
                        Boxit.offsetY += 5;
                    }
                    if (Boxit.offsetY > 0) {
                        Boxit.offsetY = 0;
                    }
                }
                break;
            }
            case 1:
            case 5: {
                offsetY += 5;
                elapsed += 5;
                if (offsetY >= 0) {
                    offsetY = 0;
                    busy = false;
                    stepPhase = 1;
                }
                if (Boxit.canScrollY) {
                    // Adds the rows scrolled off the top to viewRows and subtracts the avatar row.
                    // When that is halfViewRows or less, the avatar is near the bottom and the
                    // view scrolls up 5 px.
                    if (Math.abs(Boxit.offsetY) / cellH + Boxit.viewRows - gridY <= Boxit.halfViewRows) {
                        Boxit.offsetY -= 5;
                    }
                    // The lowest offset keeps the level's bottom on screen: screenHeight 360,
                    // levelHeight 15 and cellH 30 give -90.
                    if (Boxit.offsetY < BoxItMidlet.screenHeight - Boxit.levelHeight * cellH) {
                        Boxit.offsetY = BoxItMidlet.screenHeight - Boxit.levelHeight * cellH;
                    }
                }
                break;
            }
            case 2:
            case 7: {
                offsetX -= 5;
                elapsed += 5;
                if (offsetX <= 0) {
                    offsetX = 0;
                    busy = false;
                    stepPhase = 1;
                }
                if (Boxit.canScrollX) {
                    // Same rule as the up case on the x axis: the view scrolls right while the
                    // avatar is within halfViewColumns cells of the left edge.
                    if (gridX * cellW + offsetX + Boxit.offsetX <= Boxit.halfViewColumns * cellW) {
                        Boxit.offsetX += 5;
                    }
                    if (Boxit.offsetX > 0) {
                        Boxit.offsetX = 0;
                    }
                }
                break;
            }
            case 3:
            case 6: {
                offsetX += 5;
                elapsed += 5;
                if (offsetX >= 0) {
                    offsetX = 0;
                    busy = false;
                    stepPhase = 1;
                }
                if (Boxit.canScrollX) {
                    if (Math.abs(Boxit.offsetX) / cellW + Boxit.viewColumns - gridX <= Boxit.halfViewColumns) {
                        Boxit.offsetX -= 5;
                    }
                    // The clamp keeps the level's right edge at or past the screen's right edge.
                    if (Boxit.offsetX < BoxItMidlet.screenWidth - Boxit.levelWidth * cellW) {
                        Boxit.offsetX = BoxItMidlet.screenWidth - Boxit.levelWidth * cellW;
                    }
                }
                break;
            }
            case 32:
                // During an undo the animation follows the reversed move stored at queueLength.
                resumeMove(moveQueue[queueLength]);
                break;
        }
        // A step that finishes on this call has cleared busy, so it keeps frame 1.
        if (elapsed >= stepDelay && busy) {
            stepPhase += frameDir;
            // Bounces between 0 and 2: from 1 with frameDir 1 it goes to 2 and flips, then 1, 0
            // and flips, then 1, 2.
            if (stepPhase == 0 || stepPhase == 2) {
                frameDir = -frameDir;
            }
            elapsed = 0;
        }
    }

    /** Moves the grid position back over the given move. */
    private static void applyStep(byte whichMove) {
        switch (whichMove) {
            case 0:
            case 4:
                gridY++;
                offsetY = -cellH;
                break;
            case 1:
            case 5:
                gridY--;
                offsetY = cellH;
                break;
            case 2:
            case 7:
                gridX++;
                offsetX = -cellW;
                break;
            case 3:
            case 6:
                gridX--;
                offsetX = cellW;
                break;
        }
    }

    /** Animates stepping back over the given move. */
    private void resumeMove(byte whichMove) {
        switch (whichMove) {
            case 0:
            case 4: {
                offsetY += 5;
                elapsed += 5;
                if (offsetY >= 0) {
                    offsetY = 0;
                    busy = false;
                    replaying = false;
                    stepPhase = 1;
                    // currentMove takes the undone move's code, so the avatar keeps facing that
                    // way and update stops reaching case 32.
                    currentMove = whichMove;
                }
                if (Boxit.canScrollY) {
                    if (Math.abs(Boxit.offsetY) / cellH + Boxit.viewRows - gridY <= Boxit.halfViewRows) {
                        Boxit.offsetY -= 5;
                    }
                    if (Boxit.offsetY < BoxItMidlet.screenHeight - Boxit.levelHeight * cellH) {
                        Boxit.offsetY = BoxItMidlet.screenHeight - Boxit.levelHeight * cellH;
                    }
                }
                break;
            }
            case 1:
            case 5: {
                offsetY -= 5;
                elapsed += 5;
                if (offsetY <= 0) {
                    offsetY = 0;
                    busy = false;
                    replaying = false;
                    stepPhase = 1;
                    currentMove = whichMove;
                }
                if (Boxit.canScrollY) {
                    if (gridY * cellH + offsetY + Boxit.offsetY <= Boxit.halfViewRows * cellH) {
                        Boxit.offsetY += 5;
                    }
                    if (Boxit.offsetY > 0) {
                        Boxit.offsetY = 0;
                    }
                }
                break;
            }
            case 2:
            case 7: {
                offsetX += 5;
                elapsed += 5;
                if (offsetX >= 0) {
                    offsetX = 0;
                    busy = false;
                    replaying = false;
                    stepPhase = 1;
                    currentMove = whichMove;
                }
                if (Boxit.canScrollX) {
                    if (Math.abs(Boxit.offsetX) / cellW + Boxit.viewColumns - gridX <= Boxit.halfViewColumns) {
                        Boxit.offsetX -= 5;
                    }
                    if (Boxit.offsetX < BoxItMidlet.screenWidth - Boxit.levelWidth * cellW) {
                        Boxit.offsetX = BoxItMidlet.screenWidth - Boxit.levelWidth * cellW;
                    }
                }
                break;
            }
            case 3:
            case 6: {
                offsetX -= 5;
                elapsed += 5;
                if (offsetX <= 0) {
                    offsetX = 0;
                    busy = false;
                    replaying = false;
                    stepPhase = 1;
                    currentMove = whichMove;
                }
                if (Boxit.canScrollX) {
                    if (gridX * cellW + offsetX + Boxit.offsetX <= Boxit.halfViewColumns * cellW) {
                        Boxit.offsetX += 5;
                    }
                    if (Boxit.offsetX > 0) {
                        Boxit.offsetX = 0;
                    }
                }
                break;
            }
        }
    }

    /** Draws the avatar frame clipped to its cell, plus the moved-aside text for 2.5 seconds after a move aside. */
    public static void draw(int cameraX, int cameraY) {
        int direction = 0;
        int screenX = 0;
        if (replaying) {
            // & 255 reads the stored byte as unsigned. While undoing, the sprite faces the
            // reversed move.
            direction = moveQueue[queueLength] & 255;
        } else {
            direction = currentMove;
        }
        screenX = Avatar.gridX * Avatar.cellW + Avatar.offsetX + cameraX;
        int screenY = Avatar.gridY * Avatar.cellH + Avatar.offsetY + cameraY;
        int clipX = screenX;
        // The clip is one cell in size, raised half a cell and shifted by the direction's entry in
        // GameData.directionOffsets.
        int clipY = screenY - (Avatar.cellH >> 1) + GameData.directionOffsets[direction];
        int clipWidth = Avatar.cellW;
        int clipHeight = Avatar.cellH;
        BoxItMidlet.clipRect(null, clipX, clipY, clipWidth, clipHeight);


        int sourceX = Avatar.stepPhase * Avatar.cellW;
        // sourceY makes row `direction` of image 23 start at clipY, since screenY - sourceY +
        // cellH * direction equals clipY. sourceX picks the frame column, stepPhase * cellW.
        int sourceY = Avatar.cellH * direction + (Avatar.cellH >> 1) - GameData.directionOffsets[direction];
        BoxItMidlet.drawImageAt(23, screenX - sourceX, screenY - sourceY);

        if (Boxit.movedAside) {
            // The text is placed 38 px right of the avatar and one font line above it.
            BoxItMidlet.fontRenderer.drawText(BoxItMidlet.graphics, BoxItMidlet.strings[91], screenX + 38, screenY - BitmapFont.lineHeight(), 20);

            // -1 means the timer is not running. The first draw after movedAside starts it, and the
            // text stays up until 2500 ms have passed.
            if (startTime == -1) startTime = System.currentTimeMillis();
            else if ((System.currentTimeMillis() - startTime) > 2500) {
                Boxit.movedAside = false;                
                startTime = -1;
            }
        }

        // Resets the clip to the bounds from setup so later drawing is not limited to the avatar
        // cell.
        BoxItMidlet.clipRect( null, 0, 0, Avatar.boundW, Avatar.boundH );
    }
}
