/*
 * Shared static state for one level: a tile grid indexed [column][row], three actor arrays, the
 * camera target and a scrolling tile cache image. update runs once per frame. It moves the camera
 * target, with shake, to the player and runs the countdown and the end-of-level transition, then
 * updates every actor. render scrolls the cache to follow the view, then draws the actors and the
 * HUD on top. buildCache must run before render, and before tileCollision is called with collect
 * set, because both draw into cacheGraphics. The remaining methods answer tile queries for
 * collision, ground height, line of sight and horizontal spans.
 */
package com.mellebex.javame.mtm2;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ════════════════════════════════════════════════════════════════
// GLOBALS — Static shared state for the game
// ════════════════════════════════════════════════════════════════
public final class Globals {
    public static Random random = new Random();

    /**
     * Holds indices into TileSet.types. tileGrid.length is the column count and tileGrid[0].length
     * the row count. Collecting a tile replaces an even index with the next odd one.
     */
    public static byte[][] tileGrid;
    /**
     * Effects are updated first and painted first, so they sit under sprites, the player and
     * particles.
     */
    public static Actor[] effects;
    /**
     * Scanned by checkSpriteCollisions and findNextTeleporter, which branch on each sprite's type
     * field.
     */
    public static Actor[] sprites;
    /**
     * Particles are painted after the player, so they appear on top of it.
     */
    public static ActorBase[] particles;
    public static int scrollStartX, scrollStartY;
    /**
     * Camera focus in map pixels: the player position plus any shake offset, recomputed by update.
     * render and buildCache centre the 240x320 view on it.
     */
    public static int targetX = 0, targetY = 0;
    /**
     * Bounds used to clamp both the view and the cache so they never extend past the map, except
     * where the map is smaller than the screen.
     */
    public static int mapPixelWidth, mapPixelHeight;

    // Camera tile cache
    private static Image cacheImage = null;
    /**
     * cacheGraphics draws into cacheImage, which holds the pre-rendered tiles whose top-left map
     * pixel is (cacheX, cacheY). render shifts the image and redraws only the newly exposed tile
     * strips.
     */
    private static Graphics cacheGraphics = null;
    /**
     * cacheX and cacheY are map pixel coordinates of the cache's top-left corner. buildCache
     * aligns them to tiles, while render moves them by whole tiles or clamps them to the map edge.
     */
    private static int cacheX, cacheY;
    /**
     * Set by buildCache to the screen size in whole tiles plus two tiles, but never larger than
     * the map.
     */
    private static int cacheWidth, cacheHeight;

    // Game state
    public static int goalCount = 0;
    /**
     * Increased by tileCollision each time a tile is collected. update starts the end-of-level
     * transition once it reaches goalCount.
     */
    public static int collectedCount = 0;
    /**
     * While nonzero, the countdown stops ticking and update runs the transition instead. When it
     * reaches 1, update resets it to 0 and returns 256 or 257.
     */
    public static int transitionTimer = 0;
    /**
     * update decrements this once every 16 frames. During the transition it is instead converted
     * into score one point per frame.
     */
    public static int countdown = 0;
    public static int pendingSpawns = 0;
    public static int pendingDespawns = 0;
    public static String label;
    // one-time hint flags, set to -1 once a hint has been shown
    public static byte[] hintsShown = new byte[7];

    // Camera shake
    public static int deltaX = 0;
    public static int deltaY = 0;
    /**
     * Shake steps index shakeTable, and a value of 10 means no shake. Setting a step to 0 plays a
     * 10-frame shake of amplitude deltaX or deltaY that fades by the table's weights.
     */
    public static int shakeStepX = 10;
    public static int shakeStepY = 10;
    /**
     * Ten fixed-point weights that scale the shake amplitude, one per shake step.
     */
    private static long[] shakeTable;

    static {
        // With t = i/10 and u = 1 - t, each entry is (2·0·t·u + 10·u²)/10, so the middle term
        // carries a zero weight. For i = 0 the weight is 1.0, for i = 5 it is 0.25 and for i = 9
        // it is 0.01.
        shakeTable = new long[10];
        for (int i = 0; i < 10; i++) {
            long t = MathUtil.div(MathUtil.toFixed(i), MathUtil.toFixed(10)); // i / 10
            long u = MathUtil.toFixed(1) - t;
            shakeTable[i] = MathUtil.div(
                    MathUtil.mul(MathUtil.toFixed(2),
                            MathUtil.mul(MathUtil.toFixed(0),
                                    MathUtil.mul(t, u)))
                    + MathUtil.mul(MathUtil.toFixed(10),
                            MathUtil.mul(u, u)),
                    MathUtil.toFixed(10));
        }
    }

    public static final long gravity = MathUtil.div(44, 18);

    /**
     * Drops the level arrays so the collector can reclaim them. update and render skip actor
     * arrays that are null, but the tile queries index tileGrid with no null check.
     */
    public static void releaseArrays() {
        tileGrid = null;
        particles = null;
        effects = null;
        sprites = null;
        System.gc();
    }

    /**
     * Walks the sprites cyclically, starting at the index after startIndex and wrapping to 0 after
     * the last one. It stops at the first sprite of type 3, or on returning to startIndex, in
     * which case startIndex itself is returned. For example, with five sprites, a start of 3 and
     * the only type-3 sprite at index 1, it visits 4, 0, 1 and returns 1.
     */
    public static int findNextTeleporter(int startIndex) {
        int idx = startIndex;

        do {
            if (idx < sprites.length - 1) {
                idx++;
            } else {
                idx = 0;
            }
        } while (idx != startIndex && sprites[idx].type != 3);

        if (idx >= 0 && idx < sprites.length) {
            return idx;
        }
        return -1;
    }

    /**
     * Tests the box (x1,y1)-(x2,y2) against every sprite according to its type and lets
     * Player.interact decide each hit. The value of a later hit overwrites an earlier one, and a
     * value of 1 ends the scan. When the player's box no longer touches the falling or moving
     * platform that Player.selectedIndex records, the player is released from it here.
     */
    public static int checkSpriteCollisions(int x1, int y1, int x2, int y2,
            boolean vertical, boolean movingRight, boolean movingDown) {
        int collision = 0;
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length && collision != 1; idx++) {

                switch (sprites[idx].type) {
                    case 1:
                        // Type 1 tests the whole box. When there is no contact while the player
                        // rides this sprite, the platform moves to state 3 and the player starts
                        // falling.
                        if (sprites[idx].collidesWith(x1, y1, x2, y2)) {
                            collision = Player.interact(idx, movingDown);

                        } else {

                            if (Player.onFallingPlatform && Player.selectedIndex == idx) {
                                if (sprites[idx].state == 2) {
                                    sprites[idx].state = 3;
                                    sprites[idx].sprite.stop();
                                } else if (sprites[idx].state == 1) {
                                    sprites[idx].state = 3;
                                }
                                Player.onFallingPlatform = false;
                                Player.onGround = false;
                                int speed;
                                // The fall speed is a quarter of the platform's stepY, capped at
                                // 16. A stepY of 40 gives 10, and a stepY of 80 gives 20, which is
                                // capped to 16.
                                if ((speed = sprites[idx].stepY / 4) > 16) {
                                    speed = 16;
                                }
                                Player.jumpSpeed = (int) (MathUtil.toFixed(speed));
                                Player.jumpMode = 8;
                            }
                        }
                        break;

                    case 0:
                        // Only a strip one pixel tall at the bottom of the box is tested, so these
                        // types react to the player's feet and not to the rest of the body.
                        if (sprites[idx].collidesWith(x1, y2 - 1, x2, y2)) {
                            collision = Player.interact(idx, movingDown);

                            // When moving down, a player at or above the sprite's posY gets
                            // result 2 in place of interact's value.
                            if (vertical && movingDown && Player.posY <= sprites[idx].posY) {
                                collision = 2;
                            }
                        }
                        break;
                    case 6:
                    case 5:
                    case 4:
                    case 3:
                    case 23:
                        if (sprites[idx].collidesWith(x1, y2 - 1, x2, y2)) {
                            collision = Player.interact(idx, movingDown);
                        }
                        break;
                    case 9:
                        // Type 9 sprites react only when active, and their touch result never
                        // ends the scan.
                        if (sprites[idx].active && sprites[idx].collidesWith(x1, y1, x2, y2)) {
                            Player.interact(idx, movingDown);
                        }
                        break;

                    case 22:
                    case 21:
                    case 20:
                        // Types 20 to 22 test the full box. When there is no contact while the
                        // player rides this platform, the player leaves it.
                        if (sprites[idx].collidesWith(x1, y1, x2, y2)) {
                            collision = Player.interact(idx, movingDown);
                        } else {
                            if (Player.onMovingPlatform && Player.selectedIndex == idx) {
                                Player.onMovingPlatform = false;
                                Player.onGround = false;

                                // A platform in state 0 releases the player with no launch.
                                // Otherwise jumpMode gets 2 or 1 from the sign of stepX, and bit 8
                                // or 4 from the sign of stepY. A stationary axis adds nothing.
                                if (sprites[idx].state != 0) {
                                    Player.jumpSpeed = (int) (MathUtil.toFixed(5));
                                    Player.jumpMode = 0;

                                    if (sprites[idx].stepX > 0) {
                                        Player.jumpMode = 2;
                                    } else if (sprites[idx].stepX < 0) {
                                        Player.jumpMode = 1;
                                    }

                                    if (sprites[idx].stepY > 0) {
                                        Player.jumpMode |= 8;
                                    } else if (sprites[idx].stepY < 0) {
                                        Player.jumpMode |= 4;
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }

        return collision;
    }

    /**
     * Returns 0 when nothing blocks and 0xF0F0F0F0 for a blocking hit. In the horizontal pass it can
     * instead return a small offset from -2 to 0 that lifts the box onto a slope. Flag bit 1 marks
     * a tile that collides. Bit 2 means it has a per-column height profile, and a colliding tile
     * without it blocks fully. Negative coordinates, and boxes whose far corner lies past the
     * grid, count as no collision.
     */
    public static int tileCollision(int x, int y, int right, int bottom,
            boolean vertical, boolean movingRight, boolean movingDown, boolean collect) {
        if (x < 0 || y < 0) {
            return 0;
        } else {
            // Tile indices of the box's corners. Only the far corner (sx2, sy2) is checked against
            // the grid size.
            int sx1 = x / TileSet.tileSize;
            int sx2 = right / TileSet.tileSize;
            int sy1 = y / TileSet.tileSize;
            int sy2 = bottom / TileSet.tileSize;

            if (sx2 < tileGrid.length && sy2 < tileGrid[0].length) {
                // sy is one more than bottom's pixel offset inside its tile row. leftColumn and
                // rightColumn are the height-profile columns of the box's left and right edges.
                int sy = 1 + bottom - sy2 * TileSet.tileSize;
                int leftColumn = (x - sx1 * TileSet.tileSize) / TileSet.columnWidth;
                int rightColumn = (right - sx2 * TileSet.tileSize) / TileSet.columnWidth;

                if (vertical) {
                    boolean free = true;

                    // Each column the box spans is tested in a single row: the bottom row when
                    // moving down and the top row when moving up. A solid tile without a profile
                    // blocks at once. Profiled tiles are only examined when moving down, so upward
                    // motion passes through them.
                    for (int currentX = sx1; currentX <= sx2; currentX++) {
                        byte gid;

                        if (movingDown) {
                            gid = tileGrid[currentX][sy2];
                        } else {
                            // When moving up the top row is tested, and a box touching the
                            // map's top edge counts as blocked.
                            if (y == 0) {
                                return 0xF0F0F0F0;
                            }

                            gid = tileGrid[currentX][sy1];
                        }

                        if ((TileSet.types[gid].flags & 1) != 0) {
                            if ((TileSet.types[gid].flags & 2) == 0) {
                                return 0xF0F0F0F0;
                            }

                            if (movingDown) {
                                int column = 0;
                                // heights[0] greater than the last height means the surface is
                                // lower at the left end and rises to the right, so the right edge
                                // meets it first. For a box within a single column, rightColumn is
                                // then used, and leftColumn otherwise.
                                if (sx1 == sx2) {
                                    if (TileSet.types[gid].heights[0] > TileSet.types[gid].heights[TileSet.types[gid].heights.length - 1]) {
                                        column = rightColumn;
                                    } else {
                                        column = leftColumn;
                                    }
                                } else {
                                    // For a box spanning several columns, the leftmost tile
                                    // samples its last column when the surface rises to the right,
                                    // and leftColumn otherwise. Every other tile samples
                                    // rightColumn when the surface rises, and column 0 otherwise.
                                    if (currentX == sx1) {
                                        if (TileSet.types[gid].heights[0] > TileSet.types[gid].heights[TileSet.types[gid].heights.length - 1]) {
                                            column = TileSet.types[gid].heights.length - 1;
                                        } else {
                                            column = leftColumn;
                                        }
                                    } else if (TileSet.types[gid].heights[0] > TileSet.types[gid].heights[TileSet.types[gid].heights.length - 1]) {
                                        column = rightColumn;
                                    } else {
                                        column = 0;
                                    }
                                }

                                // A profiled tile stops downward motion only if its frame belongs
                                // to a tileCategory group and its surface lies 0 or 1 pixel above
                                // sy. With a surface height of 14, an sy of 14 or 15 lands, while
                                // an sy of 17 falls through.
                                if (tileCategory(TileSet.types[gid].frame, false) != 176
                                        && TileSet.types[gid].heights[column] <= sy
                                        && sy - TileSet.types[gid].heights[column] <= 1) {
                                    free = false;

                                    if (collect) {
                                        // Even indices from 24 to 106 count as collectable.
                                        // Collecting one turns it into the next odd index, adds 15
                                        // points and redraws that cell in the cache at its
                                        // position relative to cacheX and cacheY.
                                        if (gid < 108 && gid > 23 && (gid & 1) == 0) {
                                            tileGrid[currentX][sy2] = (byte) (gid + 1);
                                            collectedCount++;
                                            Player.score += 15;

                                            int drawX = currentX * TileSet.tileSize - cacheX;
                                            int drawY = sy2 * TileSet.tileSize - cacheY;
                                            TileFrame tile = TileAtlas.frames[TileSet.types[tileGrid[currentX][sy2]].frame];
                                            cacheGraphics.setClip(drawX, drawY, tile.width,
                                                    tile.height);
                                            cacheGraphics.drawImage(TileAtlas.images[tile.image],
                                                    drawX - tile.offsetX, drawY - tile.offsetY, 20);
                                        }

                                        int below;
                                        // The cell below is also collected, without adding score,
                                        // when it is an even index in the same range whose frame
                                        // lies outside every tileCategory group.
                                        if ((below = sy2 + 1) < tileGrid[0].length && (gid = tileGrid[currentX][below]) < 108 && gid > 23
                                                && tileCategory(TileSet.types[gid].frame, false) == 176 && (gid & 1) == 0) {
                                            tileGrid[currentX][below] = (byte) (gid + 1);
                                            collectedCount++;

                                            int drawX = currentX * TileSet.tileSize - cacheX;
                                            int drawY = below * TileSet.tileSize - cacheY;
                                            TileFrame tile = TileAtlas.frames[TileSet.types[tileGrid[currentX][below]].frame];
                                            cacheGraphics.setClip(drawX, drawY, tile.width,
                                                    tile.height);
                                            cacheGraphics.drawImage(TileAtlas.images[tile.image],
                                                    drawX - tile.offsetX, drawY - tile.offsetY, 20);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    return free ? 0 : 0xF0F0F0F0;
                } else {
                    // Scans rows from the bottom edge upward, testing the right edge column when
                    // movingRight is set and the left edge otherwise. Only a sloped tile in the
                    // bottom row yields an offset: heights[t] of 10 with sy of 12 returns -2.
                    // Profiled tiles with equal end heights are passed through.
                    for (int i = sy2; i >= sy1; i--) {
                        int s;
                        int t;
                        if (movingRight) {
                            s = sx2;
                            t = rightColumn;
                        } else {
                            s = sx1;
                            t = leftColumn;
                        }

                        // Only one column is sampled per row: the leading edge in the direction of
                        // motion.
                        byte gid = tileGrid[s][i];
                        if ((TileSet.types[gid].flags & 1) != 0) {
                            if ((TileSet.types[gid].flags & 2) == 0) {
                                return 0xF0F0F0F0;
                            }

                            // The horizontal pass accepts a surface up to 2 pixels above sy, one
                            // pixel more than the landing test in the vertical pass.
                            if (TileSet.types[gid].heights[t] <= sy
                                    && sy - TileSet.types[gid].heights[t] <= 2) {
                                if (i == sy2 && TileSet.types[gid].heights[0] != TileSet.types[gid].heights[TileSet.types[gid].heights.length - 1]) {
                                    return TileSet.types[gid].heights[t] - sy;
                                }
                            }
                        }
                    }

                    return 0;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * countdown drops only when the low four bits of frameCounter are zero. At 9 timeLow is set
     * and at 3 dialog 6 opens. Reaching 0 damages the player and starts a 30-frame transition.
     */
    public static int update(byte frameCounter) {
        int gameEvent = 0;

        // The camera follows the player. While a shake step is below 10, deltaX times the table
        // weight is added. For example, a deltaX of 8 at step 5 adds about 2 pixels.
        targetX = Player.posX;
        targetY = Player.posY;
        if (shakeStepX < 10) {
            targetX += MathUtil.toInt(deltaX * shakeTable[shakeStepX]);
            shakeStepX++;
        }

        if (shakeStepY < 10) {
            targetY += MathUtil.toInt(deltaY * shakeTable[shakeStepY]);
            shakeStepY++;
        }

        // The countdown and goal checks run only outside a transition.
        if (transitionTimer == 0) {
            if (countdown > 0) {
                if ((frameCounter & 15) == 0) {
                    countdown--;

                    if (countdown == 9) {
                        Player.timeLow = true;
                    }

                    if (countdown == 3) {
                        GameCanvas.playSound((byte) 6);
                    }
                }

                // The value from Player.update becomes update's return value, unless the
                // transition finishes in this frame.
                gameEvent = Player.update(frameCounter);

                // When the goal is reached, the transition lasts as long as the remaining
                // countdown, but at least 30 frames. The player is frozen in animation 10, with
                // hurtTimer set to outlast the transition. A countdown of 10 gives 30 frames, 10
                // of which turn into score.
                if (collectedCount >= goalCount) {
                    transitionTimer = countdown;
                    if (transitionTimer < 30) {
                        transitionTimer = 30;
                    }

                    Player.stopMoving();
                    Player.setAnimationState(10);
                    Player.stateChangeAllowed = false;
                    Player.hurtTimer = transitionTimer + 1;
                    Player.flashTimer = 0;
                    Player.visible = true;

                    GameCanvas.playSound((byte) 3);
                    MenuScreen.loadTextLines(20, 240, false);
                }
            } else {
                // Running out of time damages the player and starts a 30-frame transition.
                Player.takeDamage(9);
                transitionTimer = 30;
            }
        }

        // This check also runs in the frame the transition starts. Each frame moves one countdown
        // unit into the score. For example, a countdown of 40 yields 40 frames: 39 of them add one
        // point each, and the final frame adds the last unit.
        if (transitionTimer > 1) {

            Player.update(frameCounter);
            transitionTimer--;

            if (countdown > 0) {
                Player.score++;
                countdown--;
            }
        } else if (transitionTimer == 1) {
            // The final frame adds what is left of the countdown and returns before any actor is
            // updated. It returns 257 when flashTimer is 0 and 256 otherwise.
            transitionTimer = 0;

            if (countdown >= 1) Player.score += countdown;

            if (Player.flashTimer == 0) {
                return 257;
            }
            return 256;
        }

        if (effects != null) {
            for (int idx = 0; idx < effects.length; idx++)
                effects[idx].update();
        }

        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++)
                sprites[idx].update();
        }

        if (particles != null) {
            for (int idx = 0; idx < particles.length; idx++)
                particles[idx].update();
        }

        return gameEvent;
    }

    public static void render(Graphics g) {
        int clockWidth = 0;
        int targetX2 = 0;
        // sx and sy are the view's top-left corner in map pixels, and dx5 and dx6 its right and
        // bottom edges.
        int sx = targetX - 120;
        int sy = targetY - 160;
        int dx1 = 0;
        int dx2 = 0;
        int dx3 = 0;
        int dx4 = 0;
        int dx5 = 0;
        int dx6 = 0;
        boolean shifted = false;

        // A map narrower than the screen is centred, which gives a negative sx. For example, a
        // width of 200 gives sx = -20 and dx5 = 220.
        if (mapPixelWidth < 240) {
            sx = mapPixelWidth - 240 >> 1;
            dx5 = mapPixelWidth + 240 >> 1;
        } else if (sx < 0) {
            sx = 0;
            dx5 = 240;
        } else {
            dx5 = sx + 240;
            if (dx5 > mapPixelWidth) {
                dx5 = mapPixelWidth;
                sx = dx5 - 240;
            }
        }

        if (mapPixelHeight < 320) {
            sy = mapPixelHeight - 320 >> 1;
            dx6 = mapPixelHeight + 320 >> 1;
        } else if (sy < 0) {
            sy = 0;
            dx6 = 320;
        } else {
            dx6 = sy + 320;
            if (dx6 >= mapPixelHeight) {
                dx6 = mapPixelHeight;
                sy = dx6 - 320;
            }
        }

        // When the view starts left of the cache, the cache moves left by enough whole tiles to
        // cover the gap, stopping at the map's left edge. With a tile size of 16, a cacheX of 160
        // and an sx of 150, the gap of 10 rounds up to one tile, so cacheX becomes 144.
        if (sx < cacheX && dx5 < cacheX + cacheWidth) {
            targetX2 = (cacheX - sx) / TileSet.tileSize;

            if ((cacheX - sx) % TileSet.tileSize > 0) {
                targetX2++;
            }

            int width = targetX2 * TileSet.tileSize;
            cacheX -= width;

            if (cacheX < 0) {
                width += cacheX;
                cacheX = 0;
                targetX2 = width / TileSet.tileSize;
            }

            // The image is copied onto itself, shifted right, in strips one shift wide. Working
            // from the right end back to 0 means each strip reads pixels that have not yet been
            // overwritten.
            for (int currentX = cacheWidth - width; currentX >= 0; currentX -= width) {
                cacheGraphics.setClip(currentX, 0, width, cacheHeight);
                cacheGraphics.drawImage(cacheImage, width, 0, 20);
            }

            shifted = true;
            // The exposed strip lies at the cache's left edge: dx1 is its x inside the image, and
            // dx3 is its first map column.
            dx1 = 0;
            dx3 = cacheX / TileSet.tileSize;
        } else if (cacheWidth > 240 && dx5 > cacheX + cacheWidth) {
            targetX2 = (dx5 - (cacheX + cacheWidth)) / TileSet.tileSize;

            if ((dx5 - (cacheX + cacheWidth)) % TileSet.tileSize > 0) {
                targetX2++;
            }

            int width = targetX2 * TileSet.tileSize;
            cacheX += width;

            if (cacheX + cacheWidth > mapPixelWidth) {
                width -= mapPixelWidth - (cacheX + cacheWidth);
                cacheX = mapPixelWidth - cacheWidth;
                targetX2 = width / TileSet.tileSize;
            }

            for (int currentX = 0; currentX < cacheWidth; currentX += width) {
                cacheGraphics.setClip(currentX, 0, width, cacheHeight);
                cacheGraphics.drawImage(cacheImage, -width, 0, 20);
            }

            shifted = true;
            dx1 = cacheWidth - width;
            // The refilled columns are the last targetX2 columns of the cache, and dx1 is the x
            // inside the image where they begin.
            dx3 = (cacheX + cacheWidth - 1) / TileSet.tileSize - targetX2 + 1;
        }

        int firstRow;
        // Redraws every cached row of the newly exposed columns. Here targetX2 is the column
        // count, dx1 the x inside the image and dx2 the y inside the image.
        if (shifted) {
            firstRow = cacheY / TileSet.tileSize;
            int endRow = (cacheY + cacheHeight) / TileSet.tileSize;

            for (int column = dx3; column < dx3 + targetX2; column++) {
                dx2 = 0;

                for (int currentY = firstRow; currentY < endRow; currentY++) {
                    byte gid = tileGrid[column][currentY];

                    if (gid >= 0 && gid < TileSet.types.length) {
                        TileFrame tile = TileAtlas.frames[TileSet.types[gid].frame];
                        cacheGraphics.setClip(dx1, dx2, tile.width, tile.height);
                        cacheGraphics.drawImage(TileAtlas.images[tile.image],
                                dx1 - tile.offsetX, dx2 - tile.offsetY, 20);
                    }

                    dx2 += TileSet.tileSize;
                }

                dx1 += TileSet.tileSize;
            }
        }

        shifted = false;

        // The vertical pass mirrors the horizontal one. The shift runs over rows, dx1 becomes the
        // y inside the image, and dx3 the first map row to redraw.
        if (sy < cacheY && dx6 < cacheY + cacheHeight) {
            targetX2 = (cacheY - sy) / TileSet.tileSize;

            if ((cacheY - sy) % TileSet.tileSize > 0) {
                targetX2++;
            }

            int width = targetX2 * TileSet.tileSize;
            cacheY -= width;

            if (cacheY < 0) {
                width += cacheY;
                cacheY = 0;
                targetX2 = width / TileSet.tileSize;
            }

            for (int currentY = cacheHeight - width; currentY >= 0; currentY -= width) {
                cacheGraphics.setClip(0, currentY, cacheWidth, width);
                cacheGraphics.drawImage(cacheImage, 0, width, 20);
            }

            shifted = true;
            dx1 = 0;
            dx3 = cacheY / TileSet.tileSize;
        } else if (cacheHeight > 320 && dx6 > cacheY + cacheHeight) {
            targetX2 = (dx6 - (cacheY + cacheHeight)) / TileSet.tileSize;

            if ((dx6 - (cacheY + cacheHeight)) % TileSet.tileSize > 0) {
                targetX2++;
            }

            int width = targetX2 * TileSet.tileSize;
            cacheY += width;

            if (cacheY + cacheHeight > mapPixelHeight) {
                width -= mapPixelHeight - (cacheY + cacheHeight);
                cacheY = mapPixelHeight - cacheHeight;
                targetX2 = width / TileSet.tileSize;
            }

            for (int currentY = 0; currentY < cacheHeight; currentY += width) {
                cacheGraphics.setClip(0, currentY, cacheWidth, width);
                cacheGraphics.drawImage(cacheImage, 0, -width, 20);
            }

            shifted = true;
            dx1 = cacheHeight - width;
            dx3 = (cacheY + cacheHeight - 1) / TileSet.tileSize - targetX2 + 1;
        }

        // Redraws every cached column of the newly exposed rows, with dx2 as the x inside the
        // image.
        if (shifted) {
            int firstColumn = cacheX / TileSet.tileSize;
            int endColumn = (cacheX + cacheWidth) / TileSet.tileSize;

            for (int currentY = dx3; currentY < dx3 + targetX2; currentY++) {
                dx2 = 0;

                for (int currentX = firstColumn; currentX < endColumn; currentX++) {
                    byte gid = tileGrid[currentX][currentY];

                    if (gid >= 0 && gid < TileSet.types.length) {
                        TileFrame tile = TileAtlas.frames[TileSet.types[gid].frame];
                        cacheGraphics.setClip(dx2, dx1, tile.width, tile.height);
                        cacheGraphics.drawImage(TileAtlas.images[tile.image],
                                dx2 - tile.offsetX, dx1 - tile.offsetY, 20);
                    }

                    dx2 += TileSet.tileSize;
                }

                dx1 += TileSet.tileSize;
            }
        }

        g.setClip(0, 0, 240, 320);
        // When the map is smaller than the screen, the screen is filled with colour 0 first,
        // because the cache does not cover it.
        if (mapPixelWidth < 240 || mapPixelHeight < 320) {
            GameCanvas.fillRect(g, 0, 0, 240, 320, 0);
        }

        // The cache's offset from the view origin places the map on screen, and every layer after
        // it is drawn relative to (sx, sy).
        g.drawImage(cacheImage, cacheX - sx, cacheY - sy, 20);

        if (effects != null) {
            for (int idx = 0; idx < effects.length; idx++)
                effects[idx].paint(g, sx, sy);
        }

        // The teleporter count is reset each frame before the sprites paint.
        Actor.teleporterCount = 0;
        if (sprites != null) {
            for (int idx = 0; idx < sprites.length; idx++)
                sprites[idx].paint(g, sx, sy);
        }

        Player.draw(g, sx, sy);
        if (particles != null) {
            for (int idx = 0; idx < particles.length; idx++) {
                particles[idx].paint(g, sx, sy);
            }
        }

        clockWidth = TileAtlas.getWidth(205);
        targetX2 = TileAtlas.getHeight(205);

        // While timeLow is set, the timer sits on a red panel with a white outline.
        if (Player.timeLow) {
            // The panel is as wide as the clock icon plus the text "000", plus 12 pixels of
            // padding. The colours are red fill and white outline.
            dx5 = clockWidth + TextRenderer.stringWidth("000");
            dx6 = dx5 + 8 + 4;

            if (GameCanvas.drawPanel(g, 4, 4, dx6 + 1, targetX2 + 8 + 1, true)) {
                g.setColor(16711680);
                g.fillRoundRect(4, 4, dx6, targetX2 + 8, 8, 8);
                g.setColor(16777215);
                g.drawRoundRect(4, 4, dx6, targetX2 + 8, 8, 8);
            }
        }

        // The text is centred vertically against the clock icon. Anchor 20 is TOP|LEFT, 24 is
        // TOP|RIGHT and 17 is TOP|HCENTER, so the score is right-aligned at x = 232.
        dx1 = 8 + (targetX2 - TextRenderer.getHeight() >> 1);
        dx2 = 12 + clockWidth;

        TileAtlas.draw(g, 8, 8, 205, 20);
        TextRenderer.drawNumber(g, dx2, dx1, countdown, true, 20);
        TextRenderer.drawNumber(g, 240 - 8, dx1, Player.score, false, 24);

        // Life icons sit in a row 8 pixels from the bottom-left, spaced one pixel apart. With an
        // icon width of 10 they are drawn at x = 8, 19, 30.
        dx4 = TileAtlas.getWidth(207) + 1;
        dx3 = 320 - TileAtlas.getHeight(207) - 8;
        dx2 = 8;

        for (dx1 = 0; dx1 < Player.lives; dx2 += dx4) {
            TileAtlas.draw(g, dx2, dx3, 207, 20);
            dx1++;
        }

        // During a transition, string 21 is shown while flashTimer is positive, and otherwise the
        // lines loaded when the goal was reached. When lives fall below zero outside a transition,
        // string 53 is shown.
        if (transitionTimer > 0) {
            if (Player.flashTimer > 0) {
                TextRenderer.drawString(g, 21, 240 / 2, 140, 17, 2);
            } else {
                MenuScreen.drawTextLines(g, 240 / 2, 320 - 160, 3);
            }
        } else if (Player.hurtTimer > 0 && Player.lives < 0) {
            TextRenderer.drawString(g, 53, 240 / 2, 320 - 160, 17, 2);
        }
    }

    /**
     * After this, render and collecting tiles need buildCache to run again.
     */
    public static void releaseCache() {
        cacheImage = null;
        cacheGraphics = null;
        System.gc();
    }

    /**
     * With a tile size of 16, the cache becomes (15+2)·16 = 272 by (20+2)·16 = 352 pixels. Its
     * origin is the view's top-left rounded to a tile and clamped so the cache stays on the map.
     * The two extra tiles give render room to shift by whole tiles.
     */
    public static void buildCache() {
        int startX;
        cacheWidth = (240 / TileSet.tileSize + 2) * TileSet.tileSize;
        if (cacheWidth > mapPixelWidth) {
            cacheWidth = mapPixelWidth;
        }

        cacheHeight = (320 / TileSet.tileSize + 2) * TileSet.tileSize;
        if (cacheHeight > mapPixelHeight) {
            cacheHeight = mapPixelHeight;
        }

        cacheX = (targetX - 120) / TileSet.tileSize * TileSet.tileSize;
        cacheY = (targetY - 160) / TileSet.tileSize * TileSet.tileSize;

        int endX;
        if (cacheX < 0) {
            cacheX = 0;
            endX = cacheWidth;
        } else {
            endX = cacheX + cacheWidth;
            if (endX >= mapPixelWidth) {
                endX = mapPixelWidth;
                cacheX = endX - cacheWidth;
            }
        }

        int endY;
        if (cacheY < 0) {
            cacheY = 0;
            endY = cacheHeight;
        } else {
            endY = cacheY + cacheHeight;
            if (endY >= mapPixelHeight) {
                endY = mapPixelHeight;
                cacheY = endY - cacheHeight;
            }
        }

        startX = cacheX / TileSet.tileSize;
        endX = endX / TileSet.tileSize;
        int startY = cacheY / TileSet.tileSize;
        endY = endY / TileSet.tileSize;

        int x = 0;

        // The old image is released and collected before the new one is created, so both are not
        // held at once.
        cacheImage = null;
        cacheGraphics = null;
        System.gc();

        cacheImage = Image.createImage(cacheWidth, cacheHeight);
        cacheGraphics = cacheImage.getGraphics();

        for (int idx = startX; idx < endX; idx++) {
            int y = 0;

            for (int idy = startY; idy < endY; idy++) {
                byte gid = tileGrid[idx][idy];

                // gid is a signed byte, so negative values and values past the type table are
                // skipped, which leaves that cell undrawn.
                if (gid >= 0 && gid < TileSet.types.length) {
                    TileFrame tile = TileAtlas.frames[TileSet.types[gid].frame];
                    cacheGraphics.setClip(x, y, tile.width, tile.height);
                    cacheGraphics.drawImage(TileAtlas.images[tile.image],
                            x - tile.offsetX, y - tile.offsetY, 20);
                }

                y += TileSet.tileSize;
            }

            x += TileSet.tileSize;
        }
    }

    // Classifies a tile frame; 176 means the frame is in none of the groups
    private static int tileCategory(int tileType, boolean isBlocker) {
        switch (tileType) {
            case 34:
            case 35:
            case 36:
            case 37:
            case 40:
            case 41:
            case 62:
            case 63:
            case 64:
            case 65:
            case 68:
            case 69:
            case 90:
            case 91:
            case 92:
            case 93:
            case 96:
            case 97:
                return isBlocker ? 176 : 223;
            case 42:
            case 43:
            case 46:
            case 47:
            case 50:
            case 51:
            case 70:
            case 71:
            case 74:
            case 75:
            case 78:
            case 79:
            case 98:
            case 99:
            case 102:
            case 103:
            case 106:
            case 107:
                return 223;
            case 24:
            case 25:
            case 28:
            case 29:
            case 32:
            case 33:
            case 52:
            case 53:
            case 56:
            case 57:
            case 60:
            case 61:
            case 80:
            case 81:
            case 84:
            case 85:
            case 88:
            case 89:
                return isBlocker ? 222 : 223;
        }

        return 176;
    }

    /**
     * Scans only the top tile row of the box, across its columns, and returns the category of the
     * first tile that has one. It returns 176 when none does, when a coordinate is negative, or
     * when the far corner lies past the grid. y2 is used only for the bounds check.
     */
    public static int firstBlockingTile(int x1, int y1, int x2, int y2, boolean isBlocker) {
        if (x1 >= 0 && y1 >= 0) {
            int sx1 = x1 / TileSet.tileSize;
            int sx2 = x2 / TileSet.tileSize;

            int sy1 = y1 / TileSet.tileSize;
            int sy2 = y2 / TileSet.tileSize;
            int result = 176;
            if (sx2 < tileGrid.length && sy2 < tileGrid[0].length) {
                for (int sx = sx1; sx <= sx2; sx++) {
                    byte gid = tileGrid[sx][sy1];

                    if ((result = tileCategory(TileSet.types[gid].frame,
                            isBlocker)) != 176) {
                        return result;
                    }
                }
            }
        }

        return 176;
    }

    /**
     * Walks the tile line from the first point to the second with Bresenham steps. It returns
     * false when any visited tile, start included, is in group 4. Negative or out-of-map endpoints
     * count as clear. For example, from (0,0) to (3,1) it visits (1,0), (2,1) and (3,1), ending on
     * the endpoint.
     */
    public static boolean hasClearPath(int x1, int y1, int x2, int y2) {
        if (x1 >= 0 && y1 >= 0) {
            int sx1 = x1 / TileSet.tileSize;
            int sy1 = y1 / TileSet.tileSize;
            int sx2 = x2 / TileSet.tileSize;
            int sy2 = y2 / TileSet.tileSize;

            if (sx2 < tileGrid.length && sy2 < tileGrid[0].length && sx1 < tileGrid.length && sy1 < tileGrid[0].length) {
                int stepX = 0;
                int stepY = 0;
                boolean steep = false;
                int dx = sx2 - sx1;

                if (dx < 0) {
                    dx = -dx;
                    stepX--;
                } else if (dx > 0) {
                    stepX++;
                }

                int dy;
                if ((dy = sy2 - sy1) < 0) {
                    dy = -dy;
                    stepY--;
                } else if (dy > 0) {
                    stepY++;
                }

                // Make dx the major axis; steps counts the tiles to walk
                int steps = dx;
                int tmp = dy;

                if (dx < dy) {
                    dx = tmp;
                    dy = steps;
                    steps = tmp;
                    steep = true;
                }

                // dy is doubled and dcx is twice the major distance, which keeps the error term in
                // integers. A non-negative e steps the minor axis once before the major step.
                int e = (dy <<= 1) - dx;
                int dcx = dx << 1;

                if (sx1 > -1 && sx1 < tileGrid.length && sy1 > -1 && sy1 < tileGrid[sx1].length && tileGroup(TileSet.types[tileGrid[sx1][sy1]].frame) == 4) {
                    return false;
                }

                while (--steps >= 0) {
                    if (e >= 0) {
                        if (steep) {
                            sx1 += stepX;
                        } else {
                            sy1 += stepY;
                        }

                        e -= dcx;
                    }

                    if (steep) {
                        sy1 += stepY;
                    } else {
                        sx1 += stepX;
                    }

                    e += dy;

                    if (sx1 > -1 && sx1 < tileGrid.length && sy1 > -1 && sy1 < tileGrid[sx1].length && tileGroup(TileSet.types[tileGrid[sx1][sy1]].frame) == 4) {
                        return false;
                    }
                }
            }

            return true;
        } else {
            return true;
        }
    }

    /**
     * Folds tile frames into groups 34, 36, 38, 40, 4 and 12, or -1 for any other frame. Group 4
     * blocks hasClearPath, and groups 12 and -1 cannot start a span in packTileSpan.
     */
    public static int tileGroup(int tileType) {
        switch (tileType) {
            case 34:
            case 35:
            case 62:
            case 63:
            case 90:
            case 91:
                return 34;
            case 36:
            case 37:
            case 64:
            case 65:
            case 92:
            case 93:
                return 36;
            case 38:
            case 39:
            case 66:
            case 67:
            case 94:
            case 95:
                return 38;
            case 40:
            case 41:
            case 68:
            case 69:
            case 96:
            case 97:
                return 40;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                return 4;
            case 0:
            case 1:
            case 2:
            case 3:
            case 12:
            case 13:
            case 14:
            case 15:
                return 12;
        }

        return -1;
    }

    /**
     * Decides whether the tile at (mapX, mapY) continues a run of the given group, and returns the
     * group the run continues with, or -1. A run may switch between group 4 and group 34 when
     * looking is 0, or between group 4 and group 36 when looking is 1. The tile is still rejected
     * when the neighbour above (looking 0) or below (looking 1) is in group 4, while a neighbour
     * off the map is treated as group 12.
     */
    private static int scanTileRun(int mapX, int mapY, int group, byte looking) {
        byte gid = tileGrid[mapX][mapY];
        int here = tileGroup(TileSet.types[gid].frame);

        if (here != group) {
            if (here == 4) {
                if (looking == 0 && group == 34) {
                    group = 4;
                } else {
                    if (looking != 1 || group != 36) {
                        return -1;
                    }
                    group = 4;
                }
            } else {
                if (group != 4) {
                    return -1;
                }

                if (looking == 0 && here == 34) {
                    group = 34;
                } else {
                    if (looking != 1 || here != 36) {
                        return -1;
                    }
                    group = 36;
                }
            }
        }

        int neighbour;
        // Check what is above/below
        // looking == 0 is up
        // looking == 1 is down
        if (looking == 0 && mapY - 1 >= 0) {
            gid = tileGrid[mapX][mapY - 1];
            neighbour = tileGroup(TileSet.types[gid].frame);
        } else if (looking == 1 && mapY + 1 < tileGrid[0].length) {
            gid = tileGrid[mapX][mapY + 1];
            neighbour = tileGroup(TileSet.types[gid].frame);
        } else {
            neighbour = 12;
        }

        if (neighbour == 4) {
            group = -1;
        }

        return group;
    }

    /**
     * With looking 1, the row is taken from y - 1, so a point on a tile boundary resolves to the
     * tile above it. Each direction carries the group returned by scanTileRun from tile to tile.
     * The start tile itself is never checked against its neighbour.
     */
    public static int packTileSpan(short x, short y, byte looking) {
        if (x >= 0 && y >= 0) {
            int startX = x / TileSet.tileSize;
            int startY;

            if (looking == 0) {
                startY = y / TileSet.tileSize;
            } else {
                startY = (y - 1) / TileSet.tileSize;
            }

            if (startX >= tileGrid.length || startY >= tileGrid[0].length) {
                return -1;
            }

            int leftTile = startX;
            int rightTile = startX;

            // First, scan the tiles to the left that continue the same group
            byte tile = tileGrid[startX][startY];
            int group = tileGroup(TileSet.types[tile].frame);
            if (group == -1 || group == 12) {
                return -1;
            }

            int mapX;
            for (mapX = startX - 1; mapX >= 0; leftTile = mapX, mapX--) {
                if ((group = scanTileRun(mapX, startY, group, looking)) == -1) {
                    break;
                }
            }

            // Reset group since we've left our group after the last loop and we
            // have a new scanning row for the right
            tile = tileGrid[startX][startY];
            group = tileGroup(TileSet.types[tile].frame);

            for (mapX = startX + 1; mapX < tileGrid.length; rightTile = mapX, mapX++) {
                if ((group = scanTileRun(mapX, startY, group, looking)) == -1) {
                    break;
                }
            }

            // The endpoint references the tile. It's not the actual pixel the
            // tile terminates on, so we need to add one to take it from the left to the right
            // e.g. 0 .. 7 based to 1 .. 8 based.
            return (leftTile * TileSet.tileSize) << 16 & 0xFFFF0000 | (rightTile * TileSet.tileSize + TileSet.tileSize) & 0xFFFF;
        } else {
            return -1;
        }
    }

    /**
     * Searches downward in posX's column, starting one row below posY's row, so the tile
     * containing posY is skipped. It returns the top of the first solid tile, or the profile
     * height at posX's column for a profiled tile. With a tile size of 16 and a posY of 40, the
     * search starts at row 3, and an unprofiled solid tile at row 5 gives 80.
     */
    public static short findGroundBelow(int posX, int posY) {
        if (posX >= 0 && posY >= 0) {
            int x = posX / TileSet.tileSize;
            int y = posY / TileSet.tileSize + 1;

            if (x < tileGrid.length && y < tileGrid[0].length) {
                for (y = y; y < tileGrid[0].length; y++) {
                    byte gid = tileGrid[x][y];

                    if ((TileSet.types[gid].flags & 1) != 0) {
                        if ((TileSet.types[gid].flags & 2) == 0) {
                            return (short) (y * TileSet.tileSize);
                        }

                        int idx = (posX - x * TileSet.tileSize) / TileSet.columnWidth;
                        return (short) (y * TileSet.tileSize + TileSet.types[gid].heights[idx]);
                    }
                }
            }
        }

        // A negative position, a start past the grid, or a column with no solid tile below all
        // yield the map's bottom edge in pixels.
        return (short) (tileGrid[0].length * TileSet.tileSize);
    }
}
