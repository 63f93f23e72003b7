/*
 * Animates a grid piece that moves one cell per startMove call and slides there over later advance
 * calls; it is drawn as image 25 or 26 depending on its goal state. Unlike Avatar, its state is
 * per instance. setup must run before the rest, and setGoalState takes effect only between steps.
 * When Boxit can scroll, draw culls the sprite against the view.
 */
package com.mellebex.javame.boxit2;

public final class Walker {
    int offsetX;
    int offsetY;
    int gridX;
    int gridY;
    int cellW;
    int cellH;
    int goalState;
    /**
     * Direction 0 up, 1 down, 2 left, 3 right; reset to 0 when a step ends.
     */
    int moveDir;
    /**
     * True from startMove until advance brings the offset to 0; further startMove calls are
     * ignored meanwhile.
     */
    boolean moving;
    int boundW;
    int boundH;
    /**
     * Screen position computed by the last draw call.
     */
    int drawX;
    int drawY;

    public Walker() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.gridX = 0;
        this.gridY = 0;
        this.cellW = 0;
        this.cellH = 0;
        this.goalState = 0;
        this.moveDir = 0;
        this.moving = false;
        this.boundW = 0;
        this.boundH = 0;
    }

    /** Initializes walker position, cell sizes, and viewport bounds. */
    public final void setup(int startGridX, int startGridY, int cellSizeX, int cellSizeY, int screenW, int screenH) {
        this.gridX = startGridX;
        this.gridY = startGridY;
        this.offsetX = 0;
        this.offsetY = 0;
        this.cellW = cellSizeX;
        this.cellH = cellSizeY;
        this.boundW = screenW;
        this.boundH = screenH;
        this.goalState = 0;
        this.moving = false;
        this.moveDir = 0;
    }

    /** Gets logical grid X. */
    public final int getGridX() {
        return this.gridX;
    }

    /** Gets logical grid Y. */
    public final int getGridY() {
        return this.gridY;
    }

    /** Gets the goal state: 1 on a goal, 0 off it. */
    public final int getGoalState() {
        return this.goalState;
    }

    /** Sets the goal state only while no step offset is active. */
    public final void setGoalState(int state) {
        // The state changes only between steps. While a step is still sliding, the call is
        // ignored.
        if (this.offsetX == 0 && this.offsetY == 0) {
            this.goalState = state;
        }
    }

    /** Starts one-step movement animation. */
    public final void startMove(int dir, boolean forceMove) {
        if (this.moving) {
            return;
        }
        this.moving = true;
        this.moveDir = dir;
        // The grid cell changes at once and the offset starts one cell back, so the sprite is
        // drawn at the old cell and advance slides it in.
        switch (this.moveDir) {
            case 0:
                this.gridY--;
                this.offsetY = this.cellH;
                break;
            case 1:
                this.gridY++;
                this.offsetY = -this.cellH;
                break;
            case 2:
                this.gridX--;
                this.offsetX = this.cellW;
                break;
            case 3:
                this.gridX++;
                this.offsetX = -this.cellW;
                break;
        }
    }

    /** Advances current movement offset and finalizes when target is reached. */
    public final void advance(long frameTime) {
        if (!this.moving) {
            return;
        }
        // Each call moves the offset 5 px toward 0 and clamps it. With cellW 32, a left step goes
        // 32, 27 and on to 2, then -3 is clamped to 0, ending on the seventh call.
        switch (this.moveDir) {
            case 0:
                this.offsetY -= 5;
                if (this.offsetY <= 0) {
                    this.offsetY = 0;
                    this.moving = false;
                    this.moveDir = 0;
                    return;
                }
                return;
            case 1:
                this.offsetY += 5;
                if (this.offsetY >= 0) {
                    this.offsetY = 0;
                    this.moving = false;
                    this.moveDir = 0;
                    return;
                }
                return;
            case 2:
                this.offsetX -= 5;
                if (this.offsetX <= 0) {
                    this.offsetX = 0;
                    this.moving = false;
                    this.moveDir = 0;
                    return;
                }
                return;
            case 3:
                this.offsetX += 5;
                if (this.offsetX >= 0) {
                    this.offsetX = 0;
                    this.moving = false;
                    this.moveDir = 0;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /** Checks if walker occupies the specified grid cell. */
    public final boolean isAt(int gx, int gy) {
        return this.gridX == gx && this.gridY == gy;
    }

    /** Draws the walker sprite (chosen by goalState) at view offset, culled when the view scrolls. */
    public final void draw(int cameraX, int cameraY) {
        this.drawX = (this.gridX * this.cellW) + this.offsetX + cameraX;
        // The sprite is raised 10 px above its cell.
        this.drawY = (this.gridY * this.cellH) + this.offsetY + cameraY - 10;
        // When neither axis can scroll, the walker is drawn without culling.
        if (!Boxit.canScrollY && !Boxit.canScrollX) {
            // goalState 0 selects image 25. Any other value selects 26.
            if (this.goalState == 0) {
                BoxItMidlet.drawImageAt(25, this.drawX, this.drawY);
                return;
            } else {
                BoxItMidlet.drawImageAt(26, this.drawX, this.drawY);
                return;
            }
        }
        // Adds whole cells of |cameraX| back onto cameraX, leaving the sub-cell remainder. With
        // cameraX -70 and cellW 32 this gives -70 + 64 = -6, so the window runs from -6 to boundW
        // - 6.
        int visibleLeft = cameraX + ((Math.abs(cameraX) / this.cellW) * this.cellW);
        int visibleTop = cameraY + ((Math.abs(cameraY) / this.cellH) * this.cellH);
        int visibleRight = visibleLeft + this.boundW;
        int visibleBottom = visibleTop + this.boundH;

        // Drawn if the cell, widened by one cell on each side, overlaps the window: x from drawX -
        // cellW to drawX + 2 * cellW, and likewise for y.
        if (this.drawX + (this.cellW * 2) > visibleLeft &&
                this.drawX - this.cellW < visibleRight &&
                this.drawY + (this.cellH * 2) > visibleTop &&
                this.drawY - this.cellH < visibleBottom) {
            if (this.goalState == 0) {
                BoxItMidlet.drawImageAt(25, this.drawX, this.drawY);
                return;
            } else {
                BoxItMidlet.drawImageAt(26, this.drawX, this.drawY);
                return;
            }
        }
    }
}
