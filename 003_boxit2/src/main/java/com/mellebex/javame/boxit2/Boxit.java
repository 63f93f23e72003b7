/*
 * Runs a grid puzzle game in which the player walks, pushes and pulls boxes onto goal cells
 * against a countdown, together with its menus, panels, splash, intro and result screens. tick is
 * the per-frame driver: while no fade is active it branches on gameState and then on
 * pendingAction, and renderFrame picks the matching draw routine by pendingAction. Screens are
 * left by calling showOverlayOut; when the overlayMode 2 fade reaches full alpha,
 * handleOverlayDone switches on overlayParam to set up the next screen and then calls
 * showOverlayIn. loadLevelData fills static level state (the cell map, box sprites, goal spots,
 * move thresholds and scroll offsets), which updateMoves, updatePieces and drawLevel then share.
 * Text screens need setupLayout to allocate buffers before enterMenu or layoutText fill them, and
 * clearLayout releases them again.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Box-pushing puzzle game: menus, level play and result screens.
 */
public class Boxit extends GameMidlet {
    /**
     * Pixel width of the phase banner text, measured again in drawLevel each time a banner is
     * drawn.
     */
    static int bannerWidth;
    /**
     * Shared scratch coordinates: drawResults and drawLevel write them while laying out, and
     * loadTileImages reads them as the origin when copying tiles, so a change in one of these
     * places affects the others.
     */
    static int drawX;
    static int drawY;
    /**
     * Play sub-state under pendingAction 5: -1 is the short pause after beginPlay, 0 the start
     * banner, 1 input and timing, 2 time up and 3 level complete. drawLevel picks its banner from
     * the same value.
     */
    static int phase;
    /**
     * Player sprite; tick and updateMoves read its cell, move count and motion through static
     * PlayerPath methods.
     */
    static PlayerPath player = new PlayerPath();
    /**
     * Box sprites. The constructor fills all 15 slots, and loadLevelData sets up the first
     * pieceCount of them, so a level can hold at most 15 boxes.
     */
    static MovingSprite[] pieces = new MovingSprite[15];
    /**
     * Level map in row-major order: tile (x,y) is at y * levelWidth + x and is read through
     * cellAt. loadLevelData writes levelWidth * levelHeight bytes here, so a map has to fit in 256
     * cells.
     */
    static byte[] cells = new byte[256];
    /**
     * Map indices of the tiles with codes 15 and 16. They are stored as bytes and read back with &
     * 0xff, and drawLevel draws image 30 at each of them after the player.
     */
    public byte[] overlayCells;
    /**
     * Goal cell positions in map reading order. updatePieces checks only the first pieceCount of
     * them, while completesLevel and updateMoves scan all 15.
     */
    static Position[] spots = new Position[15];
    /**
     * Decremented once per second during play and shown beside the second HUD icon. When it
     * reaches 0 the level is lost. timeLimit keeps the loaded value for the score ratio.
     */
    static int timeLeft;
    static int timeLimit;
    /**
     * Move-count limits for the three ratings. A move count at or below threshold1 earns the top
     * tier, then threshold2, then threshold3; above threshold3 no tally is raised and computeScore
     * gives its lowest step bonus of 50.
     */
    static int threshold3;
    static int threshold2;
    static int threshold1;
    /**
     * Number of boxes in the current level, from header byte 11. Loops over pieces stop here, and
     * so does the spot scan in updatePieces.
     */
    static int pieceCount;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Score parts filled by computeScore: stepBonus by rating tier, baseBonus from the time left,
     * and totalBonus from both. extraBonus keeps the sum computeScore returned on the results
     * screen, and drawResults lists all four.
     */
    public int totalBonus;
    public int baseBonus;
    public int stepBonus;
    public int extraBonus;
    /**
     * Pixel position of map cell (0,0) on screen. Negative values scroll the map left or up, and
     * drawLevel adds them to every tile, box, player and marker position.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Set after loadLevelData runs in the loading step or in advanceLevel, so each level's map is
     * parsed once. enterLevel, beginPlay and level completion clear it.
     */
    static boolean levelLoaded;
    /**
     * Direction chosen for this tick by tick's input step: 1 moves toward x-1, 2 toward x+1, 8
     * toward y-1, 4 toward y+1, and 0 means none. actionHeld is 1 while the mask that triggers a
     * pull in updateMoves is down.
     */
    private byte moveDir;
    private byte actionHeld;
    /**
     * Whole 28-pixel tiles that fit on the screen. drawLevel draws two extra rows and columns, and
     * loadLevelData uses half of these counts to centre the start cell.
     */
    public static int viewCols;
    public static int viewRows;
    public static int marginY;
    public static int marginX;
    /**
     * True when the map is larger than the screen along that axis. drawLevel then starts at the
     * first row or column that the negative offset leaves on screen.
     */
    public static boolean scrollableX;
    public static boolean scrollableY;
    /**
     * drawLoading fills the screen white while this is set and black once gameState 3 has timed
     * out and cleared it. While it is set, drawMenu paints the main menu over plain black instead
     * of image 6.
     */
    public static boolean blackScreen;
    /**
     * Animated marker placed on a random floor cell during play. Its tileX and tileY are -1 while
     * no marker is shown; updateMoves refuses moves into the marked cell, and drawLevel draws the
     * marker over the floor.
     */
    static AnimationPlayer hintPlayer = null;
    /**
     * True while a new marker may start. It goes false when one starts and back to true 5000 ms
     * later.
     */
    boolean hintReady;
    public static boolean forcedMoveShown;
    /**
     * hintTimeA starts the 10000 ms wait before the next marker and is reset when a marker is
     * removed or when the player could not be moved. hintTimeB marks when the current marker
     * started.
     */
    static long hintTimeA;
    static long hintTimeB;
    /**
     * One 28x28 image per packed entry in LevelData.sprites[0..30]. loadTileImages builds them
     * once and drawLevel indexes them.
     */
    private static Image[] tileImages = null;
    boolean forcedMovePending;
    boolean finalPush;
    /**
     * Counts ticks so blinkOn flips every 5 ticks, which makes the arrows and cursors blink.
     */
    private static int tickCounter;
    /** Step counter of the current screen: splash, intro, time up, results and game over. */
    static int spareCounter;

    /**
     * Creates all 15 box sprites and goal positions up front; everything else a level needs is set
     * later by loadLevelData. blackScreen starts true, which sets the colours of the first loading
     * and menu screens.
     */
    public Boxit() {
        blackScreen = true;
        forcedMoveShown = false;
        hintPlayer = new AnimationPlayer();
        hintReady = true;
        showTutorial = false;
        forcedMovePending = false;
        finalPush = false;
        tickCounter = 0;
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new MovingSprite();
            spots[i] = new Position();
        }
    }

    /** Render the tile graphics from the sprite sheet using the packed layout data. */
    public static void loadTileImages() {
        // 31 entries, one for each packed layout value read below. Each is a blank mutable 28x28
        // image that a part of the sprite sheet is drawn into.
        tileImages = new Image[31];
        for (int ti = 0; ti < tileImages.length; ti++) {
            tileImages[ti] = Image.createImage(28, 28);
            Graphics mg = tileImages[ti].getGraphics();
            // packed layout: sprite index, source x, source y, clip width, clip height, shift x, shift y
            int sprIdx = (int) (LevelData.sprites[ti] & 0xffL);
            // Each field is one byte of the long. For example, a value with 5 in its low byte and
            // 56 in the next draws sprite 5 moved 56 pixels left, so the tile window starts at
            // column 56 of that sprite.
            int tx = (int) (LevelData.sprites[ti] >> 8 & 0xffL);
            int ty = (int) (LevelData.sprites[ti] >> 16 & 0xffL);
            int clipWidth = (int) (LevelData.sprites[ti] >> 24 & 0xffL);
            int clipHeight = (int) (LevelData.sprites[ti] >> 32 & 0xffL);
            int shiftX = (int) (LevelData.sprites[ti] >> 40 & 0xffL);
            int shiftY = (int) (LevelData.sprites[ti] >> 48 & 0xffL);
            // Drawing happens only when clipToScreen returns true for the clip rectangle at the
            // shifted origin on the tile image.
            if (sprIdx >= 0 && clipToScreen(mg, drawX - shiftX, drawY - shiftY, clipWidth, clipHeight)) {
                mg.drawImage(spriteImages[sprIdx], drawX - tx - shiftX, drawY - ty - shiftY, 20);
            }
        }
        // Image 28 was reserved and loaded by initScreen before this call. After the tiles have
        // been drawn into their own images it is released here, and drawLevel uses tileImages from
        // then on.
        unloadImage(28);
    }

    /** Initialize screen dimensions, load graphics, and compute viewport. */
    public final void initScreen() {
        // Image 28 has to be reserved and loaded before loadTileImages reads it. The null check
        // means tiles are created only on the first call.
        reserveImage(28);
        loadAllImages();
        if (tileImages == null) loadTileImages();
        textRenderer.loadPage(0);
        textRenderer.loadPage(1);
        textRenderer.loadPage(2);
        // Example: a 240x320 screen gives viewCols 8 and viewRows 11, so marginX is 2 and marginY
        // is 3.
        viewCols = screenWidth / 28;
        viewRows = screenHeight / 28;
        marginX = viewCols / 3;
        marginY = viewRows / 3;
        // The array is sized screenWidth times the taller of the font line and image 43, plus 20
        // rows. A new int array holds zeros, so the OR below stores exactly 0x7fdeffc8 in every
        // entry.
        super.highlightPixels = new int[screenWidth * ((BitmapFont.getLineHeight() > getImageHeight(43) ? BitmapFont.getLineHeight() : getImageHeight(43)) + 20)];
        for (int i = 0; i < super.highlightPixels.length; i++) super.highlightPixels[i] |= 0x7fdeffc8;
    }

    /** Pick a random free floor cell and return its (x,y). */
    public final byte[] findRandomCell() {
        // Two parallel arrays of candidate x and y values, sized for the whole map so that every
        // cell could fit.
        byte[][] candidates = new byte[2][levelWidth * levelHeight];
        int n = 0;
        for (int y = 0; y < levelHeight; y++)
            for (int x = 0; x < levelWidth; x++) {
                // Only tiles 1..14 count, so goals, closed tiles and the 15/16 cells are never
                // picked. The player's own cell is not excluded, and tick handles the case where
                // it is picked.
                if (isBasicTile(cellAt(x, y))) {
                    boolean occupied = false;
                    for (int i = 0; i < pieceCount; i++)
                        if (pieces[i].isAt(x, y)) { occupied = true; break; }
                    if (!occupied) {
                        candidates[0][n] = (byte)x;
                        candidates[1][n++] = (byte)y;
                    }
                }
            }
        // The chosen coordinates are returned as bytes, the same type isPlayerAt takes.
        int idx = randomInt(n);
        byte[] result = new byte[2];
        result[0] = candidates[0][idx];
        result[1] = candidates[1][idx];
        return result;
    }

    /** Return true if player is at position (x,y). */
    public static boolean isPlayerAt(byte x, byte y) {
        return x == PlayerPath.getCellX() && y == PlayerPath.getCellY();
    }

    /** Find a direction where the player can move (check all 4 dirs including boxes/walls). Returns -1 if none. */
    public final byte findOpenDirection() {
        // Boxes block first, then tiles in the closed range 15..24. cellAt returns 20 for indices
        // outside the map array, and 20 lies in that range, so such neighbours count as blocked.
        int px = PlayerPath.getCellX(), py = PlayerPath.getCellY();
        boolean canLeft = true, canRight = true, canUp = true, canDown = true;
        // Check boxes
        for (int i = 0; i < pieceCount; i++) {
            if (canLeft && pieces[i].isAt(px - 1, py)) canLeft = false;
            if (canRight && pieces[i].isAt(px + 1, py)) canRight = false;
            if (canUp && pieces[i].isAt(px, py - 1)) canUp = false;
            if (canDown && pieces[i].isAt(px, py + 1)) canDown = false;
        }
        // Check tiles
        if (canLeft && isClosedTile(cellAt(px - 1, py))) canLeft = false;
        if (canRight && isClosedTile(cellAt(px + 1, py))) canRight = false;
        if (canUp && isClosedTile(cellAt(px, py - 1))) canUp = false;
        if (canDown && isClosedTile(cellAt(px, py + 1))) canDown = false;
        // The first open side wins, in the order left, right, up, down, returned as 0..3. tick
        // maps these values to moveDir 1, 2, 8 and 4.
        if (canLeft) return 0;
        if (canRight) return 1;
        if (canUp) return 2;
        if (canDown) return 3;
        return -1;
    }

    /** Apply volume to all audio players. */
    private void setVolume(int level) {
        // volumeControls may be absent or hold null slots, so both are checked before setLevel is
        // called.
        if (super.volumeControls != null) {
            for (int vi = 0; vi < super.volumeControls.length; vi++) {
                if (super.volumeControls[vi] != null) super.volumeControls[vi].setLevel(level);
            }
        }
    }

    /**
     * Called once per frame. The blink clock runs on every call. While overlayMode is 0 the screen
     * logic runs by gameState and then pendingAction; otherwise only the fade steps. Each code
     * passed to showOverlayOut here has a case with the same number in handleOverlayDone, for
     * example 26 and beginPlay.
     */
    public final void tick() throws Exception {
        // Blink clock: blinkOn toggles every 5 ticks.
        tickCounter++;
        if (tickCounter >= 5) {
            super.blinkOn = !super.blinkOn;
            tickCounter = 0;
        }
        if (super.overlayMode == 0) {

        // First tick: settings, the stored name and the screen are set up once. gameState 4 with
        // pendingAction 3 then makes the following ticks handle the menu opened below.
        if (gameState == 0) {
            loadSettings();
            loadName();
            initScreen();
            super.menu.setup(LevelData.menuIds, 0, 3, screenWidth, screenHeight - 3);
            buildLandscapeMessage();
            setupLayout(LevelData.splashText, 0, 0, screenWidth, screenHeight);
            reserveImage(0);
            reserveImage(23);
            reserveImage(15);
            reserveImage(16);
            reserveImage(17);
            reserveImage(18);
            reserveImage(19);
            reserveImage(20);
            reserveImage(21);
            reserveImage(22);
            loadAllImages();
            gameState = 4;
            pendingAction = 3;
            // The name editor opens only when no name is stored. setNextState runs after open
            // because it fills the editor only when menu.menuId is already 2.
            if (super.playerName != null && super.playerName.length() > 0) { super.menu.open((byte) 10, 1); }
            else { super.menu.open((byte) 2, 1); setNextState((byte) 4, (byte) 10, 1); }
        } else if (gameState == 1) {
            if (!super.updateDone) {
                super.updateDone = true;
            }
            // gameState 1 holds for 3000 ms; code 21 then leads to showSplash.
            if (now() - stateTime > 3000L) { buildButtons((byte) 0); showOverlayOut((byte) 21); }
        } else if (gameState == 2) {
            // Splash steps: 0 waits one tick, 1 reserves and loads the images for the next
            // screens, and 2 waits 5000 ms from the stateTime set in showSplash before code 22
            // moves on to gameState 3.
            switch (spareCounter) {
                case 0:
                    spareCounter++;
                    break;
                case 1: {
                    reserveImage(1);
                    reserveImage(6);
                    reserveImage(23);
                    reserveImage(15);
                    reserveImage(16);
                    reserveImage(17);
                    reserveImage(18);
                    reserveImage(19);
                    reserveImage(20);
                    reserveImage(21);
                    reserveImage(22);
                    loadAllImages();
                    spareCounter++;
                    break;
                }
                case 2:
                    if (now() - stateTime > 5000L) { buildButtons((byte) 0); showOverlayOut((byte) 22); }
                    break;
            }
        } else if (gameState == 3) {
            // After 5000 ms, image 1 is freed, the splash layout is dropped and the panel layout
            // is built with room for image 42 and the footer labels; code 23 then opens the main
            // menu.
            if (now() - stateTime > 5000L) {
                unloadImage(1);
                clearLayout();
                blackScreen = false;
                setupLayout(LevelData.panelTexts, 7, 0, screenWidth - (14 + getImageWidth(42)), screenHeight - (3 + BitmapFont.getLineHeight() + 5));
                showOverlayOut((byte) 23);
            }
        } else if (gameState == 6) {
            // pendingAction 12 lays out the panel text for menuState again and moves on to 13 in
            // the same step.
            if (pendingAction == 12) {
                requestCount = 1;
                pendingAction = 13;
                enterMenu(LevelData.panelTexts[super.menuState]);
            } else if (pendingAction == 13) {
                if (wasPressed(132112)) {
                    // Confirm
                    switch(super.menuState) {
                        // Confirm leaves only from panels 1, 3, 4 and 5; other panels ignore it.
                        case 1:
                            showOverlayOut((byte) 46);
                            break;
                        case 3:
                        case 4:
                            showOverlayOut((byte) 43);
                            break;
                        case 5:
                            showOverlayOut((byte) 47);
                            break;
                    }
                } else if (wasPressed(262144)) {
                    // Cancel
                    switch(super.menuState) {
                        // Cancel leaves only from panels 0 and 2.
                        case 0:
                            showOverlayOut((byte) 5);
                            break;
                        case 2:
                            showOverlayOut((byte) 3);
                            break;
                    }
                } else if (wasPressed(129)) {
                    if (super.spareE > 0) {
                        super.spareE--;
                        super.pageIndex--;
                        if (!super.buttons.isVisible(super.nextButton)) super.buttons.setVisible(super.nextButton, true);
                        if (super.spareE <= 0) {
                            super.buttons.setVisible(super.prevButton, false);
                        }
                    }
                } else if (wasPressed(8194) && super.pageIndex < super.pageCount - 1) {
                    super.spareE++;
                    super.pageIndex++;
                    if (!super.buttons.isVisible(super.prevButton)) super.buttons.setVisible(super.prevButton, true);
                    if (super.pageIndex >= super.pageCount - 1) {
                        super.buttons.setVisible(super.nextButton, false);
                    }
                }
            }
        } else if (gameState == 4) {
            switch (pendingAction) {
                case 2:
                    // Waits until loadNextImage reports no pending image (-1), then rebuilds the
                    // menu and panel layouts freed by returnToMenu and opens the saved menu
                    // through code 35.
                    if (loadNextImage() == -1) {
                        super.menu.setup(LevelData.menuIds, 0, 3, screenWidth, screenHeight - 3);
                        setupLayout(LevelData.panelTexts, 7, 0, screenWidth - (14 + getImageWidth(42)), screenHeight - (3 + BitmapFont.getLineHeight() + 5));
                        showOverlayOut((byte) 35);
                    }
                    break;
                case 3:
                    // Menu 2, the name editor, and menu 11, the volume screen, get their own keys
                    // first; menu.handleKeys then runs for every menu.
                    if (super.menu.menuId == 2) {
                        handleNameInput();
                    } else if (super.menu.menuId == 11) {
                        // Volume moves in steps of 10 within 0..100; for example, 95 plus 10 is
                        // clamped to 100. Lowering stops at 0 without touching the players, while
                        // raising reapplies the level even at 100.
                        if (wasPressed(520)) { // decrease
                            if (volume > 0) {
                                volume -= 10;
                                if (volume < 0) volume = 0;
                                setVolume(volume);
                            }
                        } else if (wasPressed(2052)) { // increase
                            if (volume < 100) {
                                volume += 10;
                            }
                            if (volume > 100) volume = 100;
                            setVolume(volume);
                        }
                    }
                    super.menu.handleKeys(super.pressedKeys);
                    break;
                case 14:
                    // pendingAction 14 and 15 call analytics.post and leave on its result. 14
                    // saves the name and opens panel 3 by code 40 on success, or menu 8 by code 39
                    // otherwise. 15 opens the score table, panel 1, by code 44, or panel 4 by code
                    // 45.
                    if (super.analytics.post((byte) 0)) { saveName(); showOverlayOut((byte) 40); } else showOverlayOut((byte) 39);
                    break;
                case 15:
                    if (super.analytics.post((byte) 1)) showOverlayOut((byte) 44); else showOverlayOut((byte) 45);
                    break;
            }
        } else if (gameState == 5) {
            switch (pendingAction) {
                case 1:
                    // Level loading: waits for the images reserved by enterLevel, parses the map
                    // once, then goes to the tutorial panel (code 24) or the intro (code 25).
                    if (loadNextImage() == -1) {
                        // Load the level map once
                        if (!levelLoaded) {
                            loadLevelData(currentLevel);
                            levelLoaded = true;
                        }

                        // A fresh run clears the score, the phase and the three rating tallies
                        // rating1Count, rating2Count and rating3Count. A retry keeps the tallies.
                        if (!super.retryMode) {
                        totalScore = 0;
                        spareCounter = 0;
                        phase = 0;
                        rating3Count = 0;
                        rating2Count = 0;
                        rating1Count = 0;
                        } else {
                        spareCounter = 0;
                        phase = 0;
                        // Retrying costs points
                        totalScore -= FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(150), FixedMath.toFixed(currentLevel)));
                        if (totalScore < 0) totalScore = 0;
                    }

                    if (showTutorial) showOverlayOut((byte) 24);
                    else showOverlayOut((byte) 25);
                    }
                    break;
                case 4:
                    // Intro screen steps: 0 clears finalPush, 1 idles one tick, 2 waits for
                    // pending image loads, and 3 advances and falls through so the key check
                    // starts on that same tick.
                    switch (spareCounter) {
                        case 0:
                            finalPush = false;
                            spareCounter++;
                            break;
                        case 1:
                            spareCounter++;
                            break;
                        case 2:
                            if (loadNextImage() == -1) {
                                spareCounter++;
                            }
                            break;
                        case 3:
                            spareCounter++;
                            // falls through
                        case 4:
                            if (wasPressed(Integer.MIN_VALUE)) { showOverlayOut((byte) 26); }
                            break;
                    }
                    break;
                case 5:
                    // This mask opens the pause menu through code 31. updatePieces runs on every
                    // tick of this action, so box states are current in every phase.
                    if (wasPressed(131072)) { showOverlayOut((byte) 31);}
                    updatePieces();

                    switch (phase) {
                        case -1:
                            // Short delay after level load
                            if (now() - stateTime > 250L) {
                                // All three stamps restart here, so the 1500 ms banner of phase 0,
                                // the one-second countdown and the stamp passed to the sprites'
                                // tick start together.
                                long castTime = now();
                                stateTime = castTime; tickStampA = castTime; tickStampB = castTime;
                                phase++;
                                actionHeld = 0; moveDir = 0;
                                System.gc();
                            }
                            break;

                        case 0:
                            // Phase 0 shows the start banner (strings[83]) for 1500 ms, then play
                            // begins with the input cleared.
                            if (now() - stateTime > 1500L) {
                                long castTime = now();
                                stateTime = castTime; tickStampA = castTime; tickStampB = castTime;
                                phase++;
                                actionHeld = 0; moveDir = 0;
                            }
                            break;

                        case 1:
                            // Player input
                            actionHeld = 0;
                            // The pull mask wins over the directions, and directions are tried in
                            // a fixed order, so at most one is taken per tick. A held key keeps
                            // moveDir set, and updateMoves acts on it whenever the player is not
                            // moving.
                            if (wasPressed(1040) || isHeld(1040)) {
                                actionHeld = 1;
                            } else if (wasPressed(129) || isHeld(129)) {
                                moveDir = 8;
                            } else if (wasPressed(8194) || isHeld(8194)) {
                                moveDir = 4;
                            } else if (wasPressed(520) || isHeld(520)) {
                                moveDir = 1;
                            } else if (wasPressed(2052) || isHeld(2052)) {
                                moveDir = 2;
                            } else {
                                // No input - reset action state
                                actionHeld = 0;
                                moveDir = 0;
                            }

                            // A marker starts only when none is shown, hintReady is set, and more
                            // than 10000 ms have passed since hintTimeA.
                            if (hintReady && hintPlayer.tileX == -1 && hintPlayer.tileY == -1 && ((now() - hintTimeA) > 10000L)) {
                                // Pick a random cell - show hint if player is there and can move
                                byte[] pos = findRandomCell();
                                // When the chosen cell is the player's own, the player is moved
                                // one step toward the first open side and the marker is placed on
                                // the cell it leaves. With no open side, only the 10 s wait
                                // restarts and no marker appears.
                                if (isPlayerAt(pos[0], pos[1])) {
                                    byte dir = findOpenDirection();
                                    if (dir == -1) {
                                        hintTimeA = now();
                                    } else {
                                        forcedMoveShown = true;
                                        switch (dir) {
                                            case 0: moveDir = 1; break;
                                            case 1: moveDir = 2; break;
                                            case 2: moveDir = 8; break;
                                            case 3: moveDir = 4; break;
                                        }
                                        // forcedMovePending clears the forced move after updateMoves has
                                        // used it this tick.
                                        forcedMovePending = true;
                                        hintPlayer.start(0, (byte)1, pos[0], pos[1]);
                                        hintReady = false;
                                        hintTimeB = now();
                                    }
                                } else {
                                    hintPlayer.start(0, (byte)1, pos[0], pos[1]);
                                    hintReady = false;
                                    hintTimeB = now();
                                }
                            }
                            // 5000 ms after a marker starts, hintPlayer.start(2, 1) is called and
                            // hintReady returns. The marker cell is cleared later in updateMoves,
                            // once AnimationPlayer.row reads 2, which also restarts the 10 s wait.
                            if (!hintReady && ((now() - hintTimeB) > 5000L)) {
                                hintPlayer.start(2, (byte)1); // stop
                                hintReady = true;
                            }

                            // Timer
                            if (now() - tickStampA > 1000L) {
                                // One second is taken each time more than 1000 ms have passed
                                // since the last decrement. For example, 1200 ms after the stamp
                                // timeLeft drops by one and the stamp moves to now.
                                tickStampA = now();
                                timeLeft--;
                                if (timeLeft < 0) timeLeft = 0;
                            }

                            // Check end conditions
                            if (timeLeft <= 0) {
                                // Time running out is tested before completion, so when both hold
                                // on the same tick the level is lost. phase goes from 1 to 2.
                                stateTime = now();
                                phase++;
                                spareCounter = 0;
                            }
                            else if (allPiecesPlaced()) {
                                // Level complete
                                stopPlayer(3);
                                if (soundOn) startPlayer(1);

                                // Score and rating use the move count at completion; a count above
                                // threshold3 adds to no tally.
                                totalScore += computeScore();
                                if (PlayerPath.getMoveCount() <= threshold1) {
                                    rating1Count++;
                                } else if (PlayerPath.getMoveCount() <= threshold2) {
                                    rating2Count++;
                                } else if (PlayerPath.getMoveCount() <= threshold3) {
                                    rating3Count++;
                                }

                                // phase 3 shows the completion banner. levelLoaded is cleared so
                                // that advanceLevel parses the next map.
                                phase = 3;
                                spareCounter = 0;
                                int nextLevel = currentLevel + 1;
                                // unlockedLevel holds the highest unlocked level, capped at 46, and
                                // replaying an earlier level never lowers it. For example,
                                // finishing level 5 with unlockedLevel 5 unlocks level 6.
                                if (nextLevel > unlockedLevel) unlockedLevel = nextLevel;
                                levelLoaded = false;
                                if (unlockedLevel > 46) {
                                    unlockedLevel = 46;
                                }
                                stateTime = now();
                            }
                            else {
                                // Moves are chosen only while no end condition holds. updateMoves
                                // sets the actions, then the player and boxes advance with
                                // tickStampB.
                                updateMoves();

                                player.tick(tickStampB);

                                for (int i = 0; i < pieceCount; i++) {
                                    pieces[i].tick(tickStampB);
                                }
                                if (forcedMovePending) {
                                    // Consume the input of the frame on which the hint fired
                                    actionHeld = 0;
                                    moveDir = 0;
                                    forcedMovePending = false;
                                }
                            }
                            break;

                        case 2:
                            // Time is up
                            switch (spareCounter) {
                                case 0:
                                    if (soundOn) startPlayer(2);
                                    spareCounter++;
                                    break;
                                case 1:
                                    spareCounter++;
                                    // falls through
                                case 2:
                                    // 1500 ms after the time ran out, code 28 leads to
                                    // showGameOver.
                                    if (now() - stateTime > 1500L) {
                                        showOverlayOut((byte) 28);
                                    }
                                    break;
                            }
                            break;

                        case 3:
                            // Level complete
                            if (getPlayerState(1) != 4 && now() - stateTime > 3000L) {
                                // Code 27 leads to showResults once 3000 ms have passed and
                                // getPlayerState(1) no longer returns 4.
                                showOverlayOut((byte) 27);
                            }
                            break;
                    }
                    break;

                case 6:
                    // Results steps. showResults starts at 0, the rating screen, only when the
                    // move count is at or below threshold3; otherwise it starts at 1 and goes
                    // straight to the summary.
                    switch (spareCounter) {
                        case 0:
                            // Leaving the rating screen after 20000 ms or a key: computeScore
                            // refills stepBonus, baseBonus and totalBonus for the summary, its sum
                            // is kept in extraBonus, and stateTime restarts the wait.
                            if (now() - stateTime > 20000L || wasPressed(Integer.MIN_VALUE)) {
                                totalBonus = 0;
                                this.baseBonus = 0;
                                stepBonus = 0;
                                extraBonus = computeScore();
                                spareCounter++;

                                stateTime = now();
                            }
                            break;
                        case 1:
                            // After the last level the final screen follows
                            if (currentLevel >= 46) {
                                spareCounter++;
                            }
                            // Step 1 lasts a single tick. Below level 46 it becomes 2, which ends
                            // with nextLevel (code 30); at level 46 or above it becomes 3, which
                            // ends with showFinalScore (code 29).
                            spareCounter++;
                            break;
                        case 2:
                            if (now() - stateTime > 20000L || wasPressed(Integer.MIN_VALUE)) {
                            if (soundOn) stopPlayer(1);
                            showOverlayOut((byte) 30);
                            }
                            break;
                        case 3:
                            if (now() - stateTime > 20000L || wasPressed(Integer.MIN_VALUE)) {
                            if (soundOn) stopPlayer(1);
                            System.gc();
                            showOverlayOut((byte) 29);
                            }
                            break;
                    }
                    break;


                case 7:
                    switch (spareCounter) {
                        // Step 0 clears the key state once before step 1 starts watching for a
                        // press.
                        case 0:
                            spareCounter++;
                            clearKeys();
                            break;
                        case 1:
                            // Stays here while no key is pressed and either musicRequested is set
                            // with musicStopped unset or 20000 ms have not passed; a key always
                            // leaves. A positive score then goes to code 36, returnToMenu(7), and
                            // a zero score to code 34, returnToMenu(0).
                            if ((musicRequested && !musicStopped || now() - stateTime <= 20000L) && !wasPressed(Integer.MIN_VALUE)) {
                                return;
                            }
                            if (soundOn) stopPlayer(2);

                            spareCounter = 0;
                            phase = 0;
                            pendingAction = 0;
                            System.gc();

                            if (hasScore()) {
                                showOverlayOut((byte) 36);
                            } else {
                                showOverlayOut((byte) 34);
                            }
                            return;
                    }
                    break;

                case 8:
                    // Final score screen: the same 20000 ms or key rule, then the same score-based
                    // routing as the game over screen.
                    if (now() - stateTime > 20000L || wasPressed(Integer.MIN_VALUE)) {
                        if (hasScore()) { showOverlayOut((byte) 36); }
                        else {
                            showOverlayOut((byte) 34);
                        }
                    }
                    break;

                case 9:
                    super.menu.handleKeys(super.pressedKeys);
                    break;

                // Panels during play: under 10, confirm returns to the main menu; 11 is the
                // tutorial panel, where confirm goes on to the intro by code 25. Scrolling moves
                // the shown line window as in gameState 6, without button updates.
                case 11:
                case 10:
                    if (wasPressed(132112)) {
                        switch (pendingAction) {
                            case 10:
                                returnToMenu((byte) 0);
                                break;
                            case 11:
                                spareCounter = 0;
                                showOverlayOut((byte) 25);
                                break;
                        }
                    } else if (wasPressed(129)) {
                        if (super.spareE > 0) {
                            super.spareE--;
                            super.pageIndex--;
                        }
                    } else if (wasPressed(8194) && super.pageIndex < super.pageCount - 1) {
                        super.spareE++;
                        super.pageIndex++;
                    }
                    break;
            }

        }

        } else {
            if (super.overlayMode == 1) {
                // Fade in
                if (super.overlayAlpha == 0) {
                    super.overlayMode = 0;
                } else {
                    // Alpha falls by 75 per tick: 255, 180, 105, 30, then 0, and the next tick
                    // ends the fade.
                    super.overlayAlpha -= 75;
                    if (super.overlayAlpha <= 0) { super.overlayAlpha = 0;
                    }
                }
            } else if (super.overlayMode == 2) {
                // Fade out, then switch to the requested screen
                if (super.overlayAlpha == 255) {
                    super.overlayMode = 0;
                    handleOverlayDone();
                } else {
                    // Alpha rises by 75 per tick from 0: 75, 150, 225, then clamped to 255. The
                    // next tick runs handleOverlayDone, so the screen switch happens on the fifth
                    // tick.
                    super.overlayAlpha += 75;
                    if (super.overlayAlpha >= 255) {
                        super.overlayAlpha = 255;
                    }
                }
            }
            // The overlay pixels are tinted on every fade tick, including the tick that ends the
            // fade.
            tintPixels(super.overlayPixels, super.overlayAlpha);
        }
    }

    /** Calculate score: time bonus, move-rating bonus scaled by level, plus the rating bonus itself. */
    public final int computeScore() {
        // The tiers match the rating tallies in tick and the amounts drawResults shows: 600, 350,
        // 150, or 50 above threshold3.
        if (PlayerPath.getMoveCount() <= threshold1) {
            stepBonus = 600;
        } else if (PlayerPath.getMoveCount() <= threshold2) {
            stepBonus = 350;
        } else if (PlayerPath.getMoveCount() <= threshold3) {
            stepBonus = 150;
        } else {
            stepBonus = 50;
        }
        // Time bonus is 350 scaled by the share of time left; timeLimit must be above 0. For
        // example, 60 of 120 left gives 175.
        this.baseBonus = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(350), FixedMath.divide(FixedMath.toFixed(timeLeft), FixedMath.toFixed(timeLimit))));
        // Worked example with exact quotients: level 5, 60 of 120 seconds left and a top-tier move
        // count give baseBonus 175, stepBonus 600 and totalBonus 175 + 600 * 5 / 10 = 475. The
        // method then returns 475 + 175 + 600 = 1250, so baseBonus counts twice in the result.
        totalBonus = this.baseBonus + FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(stepBonus), FixedMath.divide(FixedMath.toFixed(currentLevel), FixedMath.toFixed(10))));

        return totalBonus + this.baseBonus + stepBonus;
    }

    /** Load next level. */
    public final void advanceLevel() {
        // Runs after a results screen: it moves to the next level number, parses a fresh map when
        // completion has cleared levelLoaded, and restarts the timers. The score and rating
        // tallies carry over.
        currentLevel++;
        if (!levelLoaded) {
            loadLevelData(currentLevel);
            levelLoaded = true;
        }
        spareCounter = 0;
        phase = 0;
        System.gc();
        long castTime = now();
        stateTime = castTime; tickStampA = castTime; tickStampB = castTime;
    }

    private void nextLevel() {
        // The intro screen of the new level comes next; its steps start from the spareCounter 0
        // that advanceLevel sets.
        pendingAction = 4;
        advanceLevel();
    }

    public final void enterLevel(int level, boolean retry) {
        // Swaps the menu image set for the level image set, loads the three sounds and sets
        // pendingAction 1 so that tick waits for the images and parses the map. With retry set,
        // that loading step keeps the tallies and subtracts the retry penalty.
        super.buttons.reset();
        unloadImage(6);
        unloadImage(23);
        unloadImage(15);
        unloadImage(16);
        unloadImage(17);
        unloadImage(18);
        unloadImage(19);
        unloadImage(20);
        unloadImage(21);
        unloadImage(22);
        super.menu.clear();
        clearLayout();
        super.startLevel = level;
        super.retryMode = retry;
        gameState = 5;
        updateMusic();
        loadSound(1);
        loadSound(2);
        loadSound(3);
        pendingAction = 1;
        // On a retry the progress bar is hidden by setting loadProgress to -1.
        if (super.retryMode) {
            loadProgress = -1;
        }
        currentLevel = super.startLevel;
        levelLoaded = false;
        // requestCount restarts at 0 before the reserves. If it is still 0 afterwards,
        // loadProgress -1 hides the bar in drawLoading, whose fill width divides by requestCount.
        requestCount = 0;
        reserveImage(24);
        reserveImage(25);
        reserveImage(26);
        reserveImage(27);
        reserveImage(30);
        reserveImage(2);
        reserveImage(3);
        reserveImage(4);
        reserveImage(5);
        reserveImage(29);
        reserveImage(31);
        reserveImage(7);
        reserveImage(23);
        reserveImage(9);
        reserveImage(10);
        if (requestCount == 0) {
            loadProgress = -1;
        }
        // HUD positions: the moves icon sits at the top left and the time icon below it, offset by
        // image 36's height plus 9; softX places image 44 at the right edge.
        super.movesIconX = 2;
        super.movesIconY = 7;
        super.timeIconX = 2;
        super.timeIconY = getImageHeight(36) + 4 + 5;
        super.softX = screenWidth - getImageWidth(44) - 2;
        super.softY = 2;
        // The pause menu and the level text layouts are built here, after clearLayout earlier in
        // this method released the menu layout.
        super.menu.setup(LevelData.pauseMenuIds, 0, 3, screenWidth, screenHeight - 3);
        setupLayout(LevelData.levelTexts, 7, 0, screenWidth - (14 + getImageWidth(42)), screenHeight - (3 + BitmapFont.getLineHeight() + 5));
    }

    private void beginPlay() {
        // Clearing levelLoaded here makes the next load parse the map again. phase -1 gives the
        // short pause before the start banner, and the marker state is reset so the first marker
        // can appear 10 s after this point.
        levelLoaded = false;
        actionHeld = 0;
        moveDir = 0;
        spareCounter = 0;
        phase = -1;
        System.gc();
        buildButtons((byte) 1);
        long castTime = now();
        stateTime = castTime;
        tickStampA = castTime;
        tickStampB = castTime;
        hintTimeA = castTime;
        hintReady = true;
        hintPlayer.tileX = -1;
        hintPlayer.tileY = -1;
        pendingAction = 5;
    }

    private void showResults() {
        // Results start on the rating screen only for a move count at or below threshold3;
        // otherwise tick's step 1 moves straight on.
        buildButtons((byte) 4);
        if (PlayerPath.getMoveCount() <= threshold3) {
            spareCounter = 0;
        } else {
            spareCounter = 1;
        }
        actionHeld = 0;
        moveDir = 0;
        phase = 0;
        long castTime = now();
        stateTime = castTime;
        tickStampA = castTime;
        tickStampB = castTime;
        pendingAction = 6;
    }

    public final void showGameOver() {
        // The game over text from levelTexts[2] is wrapped into the title and body buffers that
        // drawGameOver reads. spareCounter 0 starts the key-clearing step.
        pendingAction = 7;
        actionHeld = 0;
        moveDir = 0;
        phase = 0;
        spareCounter = 0;
        layoutText(LevelData.levelTexts[2], screenWidth - 14);
        buildButtons((byte) 4);
        long castTime = now();
        stateTime = castTime;
        tickStampA = castTime;
        tickStampB = castTime;
    }

    private void showFinalScore() {
        // The final screen reuses drawGameOver with levelTexts[3]; tick's pendingAction 8 waits up
        // to 20000 ms or for a key.
        layoutText(LevelData.levelTexts[3], screenWidth - 14);
        buildButtons((byte) 4);
        stateTime = now();
        pendingAction = 8;
    }

    /** Fill the level-select menu with one entry per unlocked level. */
    public final void populateLevelMenu() {
        // Items 1..unlockedLevel are level entries. The next item is entry 51 and two blanks follow,
        // so the menu holds unlockedLevel + 4 items.
        super.menu.setItem(5, unlockedLevel + 1, (byte) 51);
        super.menu.setItem(5, unlockedLevel + 2, (byte) -1);
        super.menu.setItem(5, unlockedLevel + 3, (byte) -1);
        super.menu.layoutRow((byte) 5, 1, unlockedLevel + 4);
        // Each unlocked level i gets the label strings[48] followed by i; level 3, for example,
        // shows strings[48] plus "3". One-line cells are rewritten in place, and others go through
        // measureColumn.
        for (int i = 1; i <= unlockedLevel && i < super.menu.cells.length; i++) {
            if (super.menu.cells[i].lineCount == 1) {
                clearBuffer(super.menu.cells[i].lines[0]);
                super.menu.cells[i].lines[0].append(new StringBuffer().append(strings[48]).append(Integer.toString(i)).toString());
            } else {
                super.menu.measureColumn(i, new StringBuffer().append(strings[48]).append(Integer.toString(i)).toString());
            }
        }
    }

    public final void showSplash() {
        // Frees image 0, lays out the splash text and starts the gameState 2 steps from 0 with a
        // fresh stateTime.
        unloadImage(0);
        enterMenu(LevelData.splashText[0]);
        spareCounter = 0;
        stateTime = now();
        gameState = 2;
    }

    /** Leave the game and return to the given menu. */
    public final void returnToMenu(byte menuId) {
        // Reverse of enterLevel: frees the sounds and level images, then reserves the menu
        // images. The same requestCount rule turns off the bar when nothing needs loading.
        super.buttons.reset();
        freeSound(1);
        freeSound(2);
        freeSound(3);
        unloadImage(24);
        unloadImage(25);
        unloadImage(26);
        unloadImage(27);
        unloadImage(30);
        unloadImage(2);
        unloadImage(3);
        unloadImage(4);
        unloadImage(5);
        unloadImage(29);
        unloadImage(31);
        unloadImage(7);
        unloadImage(23);
        unloadImage(9);
        unloadImage(10);
        super.menu.clear();
        clearLayout();
        gameState = 4;
        pendingAction = 2;
        // returnMenu is the menu that code 35 opens once loading ends: 7 after a game with a
        // positive score, and 0 from the other calls in this class.
        returnMenu = menuId;
        requestCount = 0;
        reserveImage(6);
        reserveImage(23);
        reserveImage(15);
        reserveImage(16);
        reserveImage(17);
        reserveImage(18);
        reserveImage(19);
        reserveImage(20);
        reserveImage(21);
        reserveImage(22);
        if (requestCount == 0) {
            loadProgress = -1;
        }
    }

    /** Parse a level: header (time, rating thresholds, player start, boxes), then the cell map. */
    protected final void loadLevelData(int level) {
        try {
            // overlayCells is released and collected before the new level bytes are read.
            overlayCells = null;
            System.gc();
            byte[] data = loadLevel(level);
            // Two-byte values are little-endian, low byte first; bytes 0x2C and 0x01 give 44 + 256
            // = 300 seconds. timeLeft starts at the full limit, and data[0] is not read.
            timeLimit = data[1] & 0xff | data[2] << 8 & 0xff00;
            timeLeft = timeLimit;
            threshold1 = data[3] & 0xff | data[4] << 8 & 0xff00;
            threshold2 = data[5] & 0xff | data[6] << 8 & 0xff00;
            threshold3 = data[7] & 0xff | data[8] << 8 & 0xff00;
            // The start cell and every box cell are single unsigned bytes.
            int startX = data[9] & 0xff;
            int startY = data[10] & 0xff;
            player.setup(startX, startY, 28, 28, screenWidth, screenHeight);
            pieceCount = data[11] & 0xff;
            // box positions follow the 12-byte header
            int pos = 12;
            for (int i = 0; i < pieceCount; i++) {
                int boxX = data[pos++] & 0xff;
                int boxY = data[pos++] & 0xff;
                pieces[i].setup(boxX, boxY, 28, 28, screenWidth, screenHeight);
            }
            // Width and height follow the box pairs, then come width * height tile bytes. With 3
            // boxes, for example, width is byte 18, height byte 19, and the map starts at byte 20.
            int width = levelWidth = data[pos++] & 0xff;
            int size = width * (levelHeight = data[pos++] & 0xff);
            // Wider than the screen: offsetX centres the start column, then snaps to the left edge
            // when the start lies in the first half screen, or to the right edge when fewer than
            // half a screen of columns remain past it. Example: viewCols 8, startX 10 and width 12
            // give (4 - 10) * 28 = -168, and since 12 - 10 < 4 the offset becomes screenWidth -
            // 336.
            if (levelWidth * 28 > screenWidth) {
                offsetX = ((viewCols >> 1) - startX) * 28;
                if (offsetX > 0 && startX < viewCols >> 1) {
                    offsetX = 0;
                }
                if (offsetX < 0 && levelWidth - startX < viewCols >> 1) {
                    offsetX = screenWidth - levelWidth * 28;
                }
                scrollableX = true;
            } else {
                // Narrower maps are centred: (screenWidth - width * 28) / 2.
                offsetX = screenWidth - levelWidth * 28 >> 1;
                scrollableX = false;
            }
            // The vertical test uses one row less than the map height, and centring leaves 28 more
            // pixels below than above; for example, a 320-pixel screen and 8 rows give (320 - 28 -
            // 224) / 2 = 34.
            if ((levelHeight - 1) * 28 > screenHeight) {
                offsetY = ((viewRows >> 1) - startY) * 28;
                if (offsetY > 0 && startY < viewRows >> 1) {
                    offsetY = 0;
                }
                if (offsetY < 0 && levelHeight - startY < viewRows >> 1) {
                    offsetY = screenHeight - levelHeight * 28;
                }
                scrollableY = true;
            } else {
                offsetY = screenHeight - 28 - levelHeight * 28 >> 1;
                scrollableY = false;
            }
            int x = 0;
            int y = 0;
            int spotCount = 0;
            int overlayCount = 0;
            // Tiles are read in row order while x and y track the cell, so each goal tile stores
            // its (x,y) in the next spot in reading order.
            for (int i = 0; i < size; i++) {
                cells[i] = (byte) (data[pos++] & 0xff);
                if (isOverlayTile(cells[i])) {
                    overlayCount++;
                }
                if (isGoalTile(cells[i])) {
                    spots[spotCount].setPosition(x, y);
                    spotCount++;
                }
                if (++x >= width) {
                    x = 0;
                    y++;
                }
            }
            System.gc();
            // A second pass stores the index of each 15 or 16 tile, so overlayCells is sized
            // exactly. Indices above 127 become negative bytes and are recovered with & 0xff.
            overlayCells = new byte[overlayCount];
            int n = 0;
            for (int i = 0; i < size; i++) {
                if (isOverlayTile(cells[i])) {
                    overlayCells[n++] = (byte) i;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loading screen: a full-screen fill, strings[88] centred, and a progress bar under the text
     * whenever loadProgress is not -1.
     */
    public static void drawLoading(Graphics graphics) {
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        if (blackScreen) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int textY = screenHeight - BitmapFont.getLineHeight() >> 1;
        if (loadProgress != -1) {
            // progress bar below the text
            int barY = textY + BitmapFont.getLineHeight() + 15;
            int barWidth = screenWidth - 14;
            // The fill width is barWidth scaled by loadProgress out of requestCount; for example,
            // barWidth 226 with 3 of 12 loaded gives 56 pixels.
            int fillWidth = barWidth * loadProgress / requestCount;
            graphics.setColor(5987402);
            graphics.fillRect(7, barY, fillWidth, 8);
            graphics.setColor(4145458);
            // The outline starts one pixel up and to the left of the fill, so the fill lies inside
            // it.
            graphics.drawRect(6, barY - 1, barWidth, 8);
        }
        textRenderer.drawString(graphics, strings[88], screenWidth >> 1, textY, 17);
    }

    /**
     * pendingAction decides what is drawn: 1, 2 and 12 the loading screen, 3 and 9 menus, 4 the
     * intro, 5 play, 6 results, 7 and 8 the game over layout, 10 to 13 panels over a background
     * image, and 14 and 15 a wait message. Any other value draws nothing.
     */
    public final void renderFrame(Graphics graphics) {
        switch (pendingAction) {
            case 1:
            case 2:
            case 12:
                drawLoading(graphics);
                return;
            case 3:
            case 9:
                drawMenu(graphics);
                return;
            case 4:
                drawLevelIntro(graphics);
                return;
            case 5:
                drawLevel(graphics);
                return;
            case 6:
                drawResults(graphics);
                return;
            case 7:
            case 8:
                drawGameOver(graphics);
                return;
            case 10:
            case 11:
                clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
                drawImage(2, screenWidth >> 1, screenHeight >> 1, 3);
                // Panels during play use the fixed alignment 20 (TOP | LEFT); menu panels use the
                // align passed to showPanel.
                drawPanel(graphics, 20);
                return;
            case 13:
                clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
                drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
                drawPanel(graphics, super.panelAlign);
                return;
            case 14:
            case 15:
                clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
                drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
                textRenderer.drawString(graphics, strings[111], screenWidth >> 1, screenHeight >> 1, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current menu: its background, the title from cell 0, rows firstRow..lastRow with
     * extras on the current row, the scroll arrows and the two footer texts. Lines of one cell,
     * and consecutive rows, are 10 pixels apart.
     */
    protected final void drawMenu(Graphics graphics) {
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        switch (pendingAction) {
            case 3:
                // While blackScreen is set, the main menu background is a plain black fill instead
                // of image 6.
                if (blackScreen) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                drawImageAnchored(6, screenWidth - spriteWidth(6) >> 1, screenHeight - spriteHeight(6) >> 1);
                break;
            case 9:
                drawImageAnchored(2, screenWidth - spriteWidth(2) >> 1, screenHeight - spriteHeight(2) >> 1);
                break;
            default:
                break;
        }
        if (super.menu != null) {
            // x starts at the centre of the menu area, and y centres the menu's usedHeight within
            // that area.
            int x = super.menu.originX + (super.menu.areaWidth >> 1);
            int y = super.menu.originY + (super.menu.areaHeight - super.menu.usedHeight >> 1);
            if (super.menu.firstColumnSet) {
                for (int line = super.menu.cells[0].firstLine; line <= super.menu.cells[0].lastLine; line++) {
                    if (line != super.menu.cells[0].firstLine) {
                        y += 10;
                    }
                    textRenderer.drawString(graphics, super.menu.cells[0].lines[line].toString(), x, y, 17);
                    y += BitmapFont.getLineHeight();
                }
                // 25 pixels separate the title from the rows.
                y += 25;
            }
            // The name editor centres each line with anchor 17 (TOP | HCENTER). Other menus draw a
            // left-aligned column with anchor 20 (TOP | LEFT), centred by maxTitleWidth.
            int anchor;
            if (super.menu.menuId == 2) {
                anchor = 17;
            } else {
                x = super.menu.originX + (super.menu.areaWidth - super.menu.maxTitleWidth >> 1);
                anchor = 20;
            }
            // The up arrow shows when rows above firstRow are hidden; row 0 is the title, so a
            // firstRow of 1 means nothing is hidden.
            if (super.blinkOn && super.menu.firstRow > 1) {
                drawSprite(8, screenWidth - 7, y);
            }
            // The current row gets the editor cursor or the volume bar before its text lines are
            // drawn.
            for (int k = super.menu.firstRow; k <= super.menu.lastRow; k++) {
                if (k == super.menu.currentRow) {
                    if (super.menu.menuId == 2) {
                        // blinking cursor arrows around the edited character
                        if (super.blinkOn) {
                            clearBuffer(scratch);
                            scratch.append(super.menu.cells[k].lines[0].toString().substring(0, super.cursorPos));
                            int charWidth = textRenderer.charWidth(super.menu.cells[k].lines[0].toString().charAt(super.cursorPos));
                            // Cursor x is the left edge of the centred line (x minus half its
                            // width), plus the advance of the text before cursorPos, plus half the
                            // edited character's width, which centres the arrows on that
                            // character.
                            int cursorX = x - (textRenderer.stringWidth(super.menu.cells[k].lines[0].toString()) >> 1) + textRenderer.getStringAdvance(scratch.toString())
                                    + (charWidth >> 1);
                            int cursorY = y;
                            int arrowWidth = getImageWidth(11);
                            int lineHeight = BitmapFont.getLineHeight();
                            // Arrow 11 is drawn above the line and arrow 10 below it, inside one
                            // clip that covers both.
                            clipToScreen(graphics, cursorX, cursorY - getImageHeight(11), arrowWidth, getImageHeight(11) + lineHeight + getImageHeight(10));
                            drawSprite(11, cursorX, cursorY);
                            drawSprite(10, cursorX, cursorY + lineHeight);
                        }
                    } else if (super.menu.menuId == 11) {
                        // volume bar
                        int barX = getImageWidth(49) + 14;
                        int barHeight = BitmapFont.getLineHeight();
                        int barWidth = screenWidth - (barX << 1);
                        clipToScreen(graphics, barX - 1, y - 1, barWidth + 2, barHeight + 2);
                        graphics.setColor(5987402);
                        graphics.fillRect(barX - 1, y - 1, barWidth + 2, barHeight + 2);
                        graphics.setColor(12711858);
                        // The fill is volume percent of barWidth; for example, volume 50 with a
                        // 160-pixel bar fills 80 pixels. The frame is one pixel larger on every
                        // side.
                        graphics.fillRect(barX, y, volume * barWidth / 100, barHeight);
                        int labelY = y + barHeight + 10;
                        textRenderer.drawString(graphics, "0", barX, labelY, 20);
                        textRenderer.drawString(graphics, "100", barX + barWidth, labelY, 24);
                    }
                }
                for (int line = super.menu.cells[k].firstLine; line <= super.menu.cells[k].lastLine; line++) {
                    if (line != super.menu.cells[k].firstLine) {
                        y += 10;
                    }
                    textRenderer.drawString(graphics, super.menu.cells[k].lines[line].toString(), x, y, anchor);
                    y += BitmapFont.getLineHeight();
                }
                y += 10;
            }
            // The down arrow shows while lastRow is below maxColumnWidth - 3. It is drawn 10
            // pixels up to undo the gap added after the last row.
            if (super.blinkOn && super.menu.lastRow < super.menu.maxColumnWidth - 3) {
                drawSprite(9, screenWidth - 7, y - 10);
            }
            // Footer texts: titleText at the bottom left (36 is BOTTOM | LEFT) and valueText at
            // the bottom right (40 is BOTTOM | RIGHT).
            textRenderer.drawString(graphics, super.menu.titleText.toString(), 7, screenHeight - 10, 36);
            textRenderer.drawString(graphics, super.menu.valueText.toString(), screenWidth - 7, screenHeight - 10, 40);
        }
    }

    /**
     * Intro card for the level: header image 3 and footer image 2, the level number, then
     * label-and-value rows for time, the three move thresholds and the running score, with
     * strings[89] at the bottom.
     */
    protected static void drawLevelIntro(Graphics graphics) {
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        spriteWidth(2);
        int footerHeight = spriteHeight(2);
        drawImageAnchored(2, 0, screenHeight - footerHeight);
        drawImageAnchored(3, 0, 0);
        int y = spriteHeight(3) + 15;
        textRenderer.drawString(graphics, new StringBuffer().append(strings[91]).append(Integer.toString(currentLevel)).toString(), screenWidth >> 1, y, 17);
        y += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, strings[66], 7, y, 20);
        textRenderer.drawString(graphics, Integer.toString(timeLeft), screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[67], 7, y, 20);
        textRenderer.drawString(graphics, Integer.toString(threshold1), screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[68], 7, y, 20);
        textRenderer.drawString(graphics, Integer.toString(threshold2), screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[69], 7, y, 20);
        textRenderer.drawString(graphics, Integer.toString(threshold3), screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, new StringBuffer().append(strings[77]).append(" ").append(totalScore).toString(), screenWidth >> 1, y, 17);
        y = screenHeight - (BitmapFont.getLineHeight() + 3);
        textRenderer.drawString(graphics, strings[89], screenWidth >> 1, y, 17);
    }

    /**
     * Two layouts, chosen by spareCounter: 0 is the rating award for the tier the move count
     * reached, and any other value is the score summary. drawX and drawY serve as the running
     * position in both.
     */
    protected final void drawResults(Graphics graphics) {
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        drawX = spriteWidth(2);
        drawY = spriteHeight(2);
        drawImageAnchored(2, 0, screenHeight - drawY);
        drawImageAnchored(4, 0, 0);
        drawY = spriteHeight(4) + 15;
        if (spareCounter == 0) {
            // rating award screen
            if (PlayerPath.getMoveCount() <= threshold1) {
                textRenderer.drawString(graphics, strings[97], screenWidth >> 1, drawY, 17);
                clearBuffer(scratch);
                scratch.append(new StringBuffer().append(Integer.toString(600)).append(" ").append(strings[78]).toString());
                // Icon and amount are centred as one group: (screenWidth - (icon width + 7 + text
                // width)) / 2. drawY becomes the midpoint between the header bottom and the screen
                // bottom.
                drawX = screenWidth - (getImageWidth(39) + 7 + textRenderer.stringWidth(scratch.toString())) >> 1;
                drawY = screenHeight + drawY >> 1;
                drawSprite(5, drawX, drawY - (getImageHeight(39) >> 1) - 15);
                drawX += getImageWidth(39) + 7;
                // Anchor 6 is VCENTER | LEFT, so the text is centred vertically on the same y the
                // icon is drawn at.
                textRenderer.drawString(graphics, scratch.toString(), drawX, drawY - (getImageHeight(39) >> 1) - 15, 6);
                textRenderer.drawString(graphics, strings[100], screenWidth >> 1, drawY + 15, 17);
            } else if (PlayerPath.getMoveCount() <= threshold2) {
                textRenderer.drawString(graphics, strings[98], screenWidth >> 1, drawY, 17);
                clearBuffer(scratch);
                scratch.append(new StringBuffer().append(Integer.toString(350)).append(" ").append(strings[78]).toString());
                drawX = screenWidth - (getImageWidth(40) + 7 + textRenderer.stringWidth(scratch.toString())) >> 1;
                drawY = screenHeight + drawY >> 1;
                drawSprite(6, drawX, drawY - (getImageHeight(39) >> 1) - 15);
                drawX += getImageWidth(40) + 7;
                textRenderer.drawString(graphics, scratch.toString(), drawX, drawY - (getImageHeight(39) >> 1) - 15, 6);
                textRenderer.drawString(graphics, strings[101], screenWidth >> 1, drawY + 15, 17);
            } else if (PlayerPath.getMoveCount() <= threshold3) {
                textRenderer.drawString(graphics, strings[99], screenWidth >> 1, drawY, 17);
                clearBuffer(scratch);
                scratch.append(new StringBuffer().append(Integer.toString(150)).append(" ").append(strings[78]).toString());
                drawX = screenWidth - (getImageWidth(41) + 7 + textRenderer.stringWidth(scratch.toString())) >> 1;
                drawY = screenHeight + drawY >> 1;
                drawSprite(7, drawX, drawY - (getImageHeight(39) >> 1) - 15);
                drawX += getImageWidth(41) + 7;
                textRenderer.drawString(graphics, scratch.toString(), drawX, drawY - (getImageHeight(39) >> 1) - 15, 6);
                textRenderer.drawString(graphics, strings[102], screenWidth >> 1, drawY + 15, 17);
            }
            drawY = screenHeight - (BitmapFont.getLineHeight() + 3);
            textRenderer.drawString(graphics, strings[89], screenWidth >> 1, drawY, 17);
            return;
        }
        // Summary: moves and time left, then baseBonus, stepBonus, totalBonus and extraBonus as
        // label-and-value rows, and finally the running total.
        textRenderer.drawString(graphics, strings[90], screenWidth >> 1, drawY, 17);
        drawY += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, new StringBuffer().append(strings[71]).append(PlayerPath.getMoveCount()).append(strings[72]).append(timeLeft).toString(),
                screenWidth >> 1, drawY, 17);
        drawY += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, strings[74], 7, drawY, 20);
        textRenderer.drawString(graphics, Integer.toString(baseBonus), screenWidth - 7, drawY, 24);
        drawY += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[75], 7, drawY, 20);
        textRenderer.drawString(graphics, Integer.toString(stepBonus), screenWidth - 7, drawY, 24);
        drawY += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[73], 7, drawY, 20);
        textRenderer.drawString(graphics, Integer.toString(totalBonus), screenWidth - 7, drawY, 24);
        drawY += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[76], 7, drawY, 20);
        textRenderer.drawString(graphics, Integer.toString(extraBonus), screenWidth - 7, drawY, 24);
        drawY += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, new StringBuffer().append(strings[77]).append(" ").append(totalScore).toString(), screenWidth >> 1, drawY, 17);
        drawY = screenHeight - (BitmapFont.getLineHeight() + 3);
        textRenderer.drawString(graphics, strings[89], screenWidth >> 1, drawY, 17);
    }

    /**
     * The game over and final screens share this layout: header image 5, the wrapped title and
     * body from layoutText, the three rating tallies and the total score.
     */
    protected final void drawGameOver(Graphics graphics) {
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        spriteWidth(2);
        int footerHeight = spriteHeight(2);
        drawImageAnchored(2, 0, screenHeight - footerHeight);
        drawImageAnchored(5, 0, 0);
        int y = spriteHeight(5) + 15;
        for (int i = 0; i < super.titleLineCount; i++) {
            if (i != 0) {
                y += 3;
            }
            textRenderer.drawString(graphics, super.titleLines[i].toString(), screenWidth >> 1, y, 17);
            y += BitmapFont.getLineHeight();
        }
        y += 15;
        // Body lines stop at pageCount or at the buffer length, whichever is smaller.
        for (int i = 0; i < super.pageCount && i < super.bodyLines.length; i++) {
            if (i != 0) {
                y += 3;
            }
            textRenderer.drawString(graphics, super.bodyLines[i].toString(), 7, y, 20);
            y += BitmapFont.getLineHeight();
        }
        y += 15;
        textRenderer.drawString(graphics, strings[67], 7, y, 20);
        textRenderer.drawString(graphics, new StringBuffer().append(Integer.toString(rating1Count)).append(" ").append(strings[105]).toString(),
                screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[68], 7, y, 20);
        textRenderer.drawString(graphics, new StringBuffer().append(Integer.toString(rating2Count)).append(" ").append(strings[105]).toString(),
                screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 3;
        textRenderer.drawString(graphics, strings[69], 7, y, 20);
        textRenderer.drawString(graphics, new StringBuffer().append(Integer.toString(rating3Count)).append(" ").append(strings[105]).toString(),
                screenWidth - 7, y, 24);
        y += BitmapFont.getLineHeight() + 15;
        textRenderer.drawString(graphics, new StringBuffer().append(strings[77]).append(" ").append(totalScore).toString(), screenWidth >> 1, y, 17);
        y = screenHeight - (BitmapFont.getLineHeight() + 3);
        textRenderer.drawString(graphics, strings[89], screenWidth >> 1, y, 17);
    }

    /** True when every box stands on a goal. */
    protected static boolean allPiecesPlaced() {
        // Reads the states set by updatePieces, where 0 means off a goal; with no boxes the result
        // is true.
        boolean placed = true;
        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i].getState() == 0) {
                placed = false;
            }
        }
        return placed;
    }

    /**
     * True when the box at (boxX,boxY) moving to the goal at (targetX,targetY)
     * is the only box still off a goal.
     */
    protected static boolean completesLevel(int targetX, int targetY, int boxX, int boxY) {
        // Boxes already on a goal are skipped. Any other box must be the one at (boxX,boxY) with a
        // goal at (targetX,targetY), or the result is false at once. Example: three boxes, two on
        // goals, and the third at (4,2) pushed to a goal at (3,2) give true.
        boolean result = true;
        for (int i = 0; i < pieceCount; i++) {
            if (pieces[i].getState() == 0) {
                result = false;
                // All 15 spots are scanned when looking for the target goal, not only the first
                // pieceCount.
                for (int s = 0; s < spots.length; s++) {
                    if (pieces[i].getCellX() == boxX && pieces[i].getCellY() == boxY && spots[s].matches(targetX, targetY)) {
                        result = true;
                        break;
                    }
                }
                if (!result) {
                    return result;
                }
            }
        }
        return result;
    }

    /** Mark each box as placed or not depending on whether it stands on a goal. */
    protected static void updatePieces() {
        // Every box's state is recomputed on each call, so a box pushed off a goal returns to 0.
        // Setting s to pieceCount ends the spot scan at the first match.
        try {
            for (int i = 0; i < pieceCount; i++) {
                int px = pieces[i].getCellX();
                int py = pieces[i].getCellY();
                boolean onSpot = false;
                for (int s = 0; s < pieceCount; s++) {
                    if (spots[s].matches(px, py)) {
                        onSpot = true;
                        s = pieceCount;
                    }
                }
                if (onSpot) {
                    pieces[i].setState(1);
                } else {
                    pieces[i].setState(0);
                }
            }
        } catch (Exception e) {
        }
    }

    /** Handle the hint marker, pulling and pushing for the current input. */
    protected final void updateMoves() {
        // Does nothing while PlayerPath.moving is set, so held input acts once the current step
        // ends. target is the index of the box involved, or -1 while none has been found.
        int target = -1;
        if (PlayerPath.moving) {
            return;
        }
        // When advance(100L) returns true, row 0 moves the marker animation on to row 1, and
        // reaching row 2 removes the marker and restarts the 10 s wait in tick.
        if (hintPlayer.tileX != -1 && hintPlayer.tileY != -1 && hintPlayer.advance(100L)) {
            if (AnimationPlayer.row == 0) {
                hintPlayer.seekFrame(1, (byte) 0);
            } else if (AnimationPlayer.row == 2) {
                hintTimeA = now();
                hintPlayer.tileX = -1;
                hintPlayer.tileY = -1;
            }
        }
        int px = PlayerPath.getCellX();
        int py = PlayerPath.getCellY();
        // A pull needs the action key, a recorded move and isPathClear, and it takes priority
        // over any direction.
        if (actionHeld == 1 && PlayerPath.getMoveIndex() > 0 && PlayerPath.isPathClear()) {
            // pull the box in front of the player
            player.setAction(32, true);
            // getCurrentMove picks the neighbour to pull and gives that box the push action of the
            // opposite direction, so it follows the player: move 0 takes the box above with action
            // 1, the action a downward push uses; move 1 the box below with 0; move 2 the box to
            // the left with 3; move 3 the box to the right with 2.
            switch (PlayerPath.getCurrentMove()) {
                case 0:
                    for (int i = 0; i < pieceCount; i++) {
                        if (pieces[i].isAt(px, py - 1)) {
                            target = i;
                            break;
                        }
                    }
                    pieces[target].setAction(1, true);
                    return;
                case 1:
                    for (int i = 0; i < pieceCount; i++) {
                        if (pieces[i].isAt(px, py + 1)) {
                            target = i;
                            break;
                        }
                    }
                    pieces[target].setAction(0, true);
                    return;
                case 2:
                    for (int i = 0; i < pieceCount; i++) {
                        if (pieces[i].isAt(px - 1, py)) {
                            target = i;
                            break;
                        }
                    }
                    pieces[target].setAction(3, true);
                    return;
                case 3:
                    for (int i = 0; i < pieceCount; i++) {
                        if (pieces[i].isAt(px + 1, py)) {
                            target = i;
                            break;
                        }
                    }
                    pieces[target].setAction(2, true);
                    break;
                default:
                    break;
            }
            return;
        }
        // Every direction follows one rule: the neighbour cell must be walkable and not the marker
        // cell. An empty neighbour gives a walk action. A box there is pushed only when the cell
        // beyond is walkable and unmarked; another box there makes the method return, and
        // otherwise nothing moves.
        if (moveDir == 1) {
            int cx = PlayerPath.getCellX();
            int cy = PlayerPath.getCellY();
            // For moveDir 1 the player walks with action 7, or pushes with action 2 while the box
            // also takes action 2.
            if (isWalkable(cellAt(cx - 1, cy)) && (cx - 1 != hintPlayer.tileX || cy != hintPlayer.tileY)) {
                for (int i = 0; i < pieceCount; i++) {
                    if (pieces[i].isAt(cx - 1, cy)) {
                        target = i;
                        break;
                    }
                }
                if (target != -1) {
                    int boxX = pieces[target].getCellX();
                    int boxY = pieces[target].getCellY();
                    if (isWalkable(cellAt(boxX - 1, boxY)) && (boxX - 1 != hintPlayer.tileX || boxY != hintPlayer.tileY)) {
                        for (int i = 0; i < pieceCount; i++) {
                            if (pieces[i].isAt(boxX - 1, boxY)) {
                                return;
                            }
                        }
                        // finalPush is true when this push places the last box. The goal sound
                        // is then skipped, since completion in tick stops player 3 and starts the
                        // tune.
                        finalPush = completesLevel(PlayerPath.getCellX() - 2, PlayerPath.getCellY(), PlayerPath.getCellX() - 1, PlayerPath.getCellY());
                        // A push that lands a box on any goal starts sound 3, unless finalPush is
                        // set.
                        for (int s = 0; s < spots.length; s++) {
                            if (spots[s].matches(PlayerPath.getCellX() - 2, PlayerPath.getCellY())) {
                                if (soundOn && !finalPush) {
                                    startPlayer(3);
                                }
                                break;
                            }
                        }
                        pieces[target].setAction(2, true);
                        player.setAction(2, true);
                    }
                } else {
                    player.setAction(7, true);
                }
            }
        }
        // moveDir 2 mirrors the case above toward x+1: walk action 6, and push action 3 for both
        // player and box.
        if (moveDir == 2) {
            int cx = PlayerPath.getCellX();
            int cy = PlayerPath.getCellY();
            if (isWalkable(cellAt(cx + 1, cy)) && (cx + 1 != hintPlayer.tileX || cy != hintPlayer.tileY)) {
                for (int i = 0; i < pieceCount; i++) {
                    if (pieces[i].isAt(cx + 1, cy)) {
                        target = i;
                        break;
                    }
                }
                if (target != -1) {
                    int boxX = pieces[target].getCellX();
                    int boxY = pieces[target].getCellY();
                    if (isWalkable(cellAt(boxX + 1, boxY)) && (boxX + 1 != hintPlayer.tileX || boxY != hintPlayer.tileY)) {
                        for (int i = 0; i < pieceCount; i++) {
                            if (pieces[i].isAt(boxX + 1, boxY)) {
                                return;
                            }
                        }
                        finalPush = completesLevel(PlayerPath.getCellX() + 2, PlayerPath.getCellY(), PlayerPath.getCellX() + 1, PlayerPath.getCellY());
                        for (int s = 0; s < spots.length; s++) {
                            if (spots[s].matches(PlayerPath.getCellX() + 2, PlayerPath.getCellY())) {
                                if (soundOn && !finalPush) {
                                    startPlayer(3);
                                }
                                break;
                            }
                        }
                        pieces[target].setAction(3, true);
                        player.setAction(3, true);
                    }
                } else {
                    player.setAction(6, true);
                }
            }
        }
        // moveDir 8 works toward y-1: walk action 4, and push action 0 for both.
        if (moveDir == 8) {
            int cx = PlayerPath.getCellX();
            int cy = PlayerPath.getCellY();
            if (isWalkable(cellAt(cx, cy - 1)) && (cx != hintPlayer.tileX || cy - 1 != hintPlayer.tileY)) {
                for (int i = 0; i < pieceCount; i++) {
                    if (pieces[i].isAt(cx, cy - 1)) {
                        target = i;
                        break;
                    }
                }
                if (target != -1) {
                    int boxX = pieces[target].getCellX();
                    int boxY = pieces[target].getCellY();
                    if (isWalkable(cellAt(boxX, boxY - 1)) && (boxX != hintPlayer.tileX || boxY - 1 != hintPlayer.tileY)) {
                        for (int i = 0; i < pieceCount; i++) {
                            if (pieces[i].isAt(boxX, boxY - 1)) {
                                return;
                            }
                        }
                        finalPush = completesLevel(PlayerPath.getCellX(), PlayerPath.getCellY() - 2, PlayerPath.getCellX(), PlayerPath.getCellY() - 1);
                        for (int s = 0; s < spots.length; s++) {
                            if (spots[s].matches(PlayerPath.getCellX(), PlayerPath.getCellY() - 2)) {
                                if (soundOn && !finalPush) {
                                    startPlayer(3);
                                }
                                break;
                            }
                        }
                        player.setAction(0, true);
                        pieces[target].setAction(0, true);
                    }
                } else {
                    player.setAction(4, true);
                }
            }
        }
        // moveDir 4 works toward y+1: walk action 5, and push action 1 for both.
        if (moveDir == 4) {
            int cx = PlayerPath.getCellX();
            int cy = PlayerPath.getCellY();
            if (isWalkable(cellAt(cx, cy + 1)) && (cx != hintPlayer.tileX || cy + 1 != hintPlayer.tileY)) {
                for (int i = 0; i < pieceCount; i++) {
                    if (pieces[i].isAt(cx, cy + 1)) {
                        target = i;
                        break;
                    }
                }
                if (target != -1) {
                    int boxX = pieces[target].getCellX();
                    int boxY = pieces[target].getCellY();
                    if (isWalkable(cellAt(boxX, boxY + 1)) && (boxX != hintPlayer.tileX || boxY + 1 != hintPlayer.tileY)) {
                        for (int i = 0; i < pieceCount; i++) {
                            if (pieces[i].isAt(boxX, boxY + 1)) {
                                return;
                            }
                        }
                        finalPush = completesLevel(PlayerPath.getCellX(), PlayerPath.getCellY() + 2, PlayerPath.getCellX(), PlayerPath.getCellY() + 1);
                        for (int s = 0; s < spots.length; s++) {
                            if (spots[s].matches(PlayerPath.getCellX(), PlayerPath.getCellY() + 2)) {
                                if (soundOn && !finalPush) {
                                    startPlayer(3);
                                }
                                break;
                            }
                        }
                        player.setAction(1, true);
                        pieces[target].setAction(1, true);
                    }
                } else {
                    player.setAction(5, true);
                }
            }
        }
    }

    /** Tile at (x,y); out-of-range cells read as 20. */
    protected static byte cellAt(int x, int y) {
        // The index is y * levelWidth + x. The exception path covers indices outside the 256-byte
        // array and returns 20, a code in the isClosedTile range that isWalkable rejects.
        try {
            return cells[y * levelWidth + x];
        } catch (Exception e) {
            return 20;
        }
    }

    /**
     * Play screen: background, the visible tiles, the marker, boxes by row, the player, image 30
     * over cells 15 and 16, the moves and time HUD, and the phase banner.
     */
    protected final synchronized void drawLevel(Graphics graphics) {
        graphics.setColor(9294181);
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int firstRow;
        if (scrollableY) {
            // With a negative offset, |offsetY| / 28 is the first row at least partly on screen;
            // for example, offsetY -100 starts at row 3, drawn at -100 + 84 = -16.
            firstRow = Math.abs(offsetY) / 28;
        } else {
            firstRow = 0;
        }
        int firstCol;
        if (scrollableX) {
            firstCol = Math.abs(offsetX) / 28;
        } else {
            firstCol = 0;
        }
        // visible tiles
        int row = 0;
        int rowStart = firstRow * levelWidth;
        int screenY = offsetY + firstRow * 28;
        // viewRows + 2 rows and viewCols + 2 columns are drawn, which covers partial tiles at both
        // edges; both loops stop at the end of the map.
        while (row < viewRows + 2 && rowStart < levelWidth * levelHeight) {
            int col = firstCol;
            int screenX = offsetX + col * 28;
            while (col < viewCols + firstCol + 2 && col < levelWidth) {
                int idx = rowStart + col;
                // Tiles 15 and 16 use the fixed images 10 and 0. Other codes go through
                // tileImageIndex minus one: tile 40 maps to 6 and draws tileImages[5], and tile 3
                // draws tileImages[2].
                if (cells[idx] == 15) {
                    graphics.drawImage(tileImages[10], screenX, screenY, 20);
                } else if (cells[idx] == 16) {
                    graphics.drawImage(tileImages[0], screenX, screenY, 20);
                } else {
                    graphics.drawImage(tileImages[tileImageIndex(cells[idx]) - 1], screenX, screenY, 20);
                }
                col++;
                screenX += 28;
            }
            row++;
            rowStart += levelWidth;
            screenY += 28;
        }
        if (hintPlayer.tileX != -1 && hintPlayer.tileY != -1) {
            drawSprite(AnimationPlayer.getCurrentFrame(), offsetX + hintPlayer.tileX * 28, offsetY + hintPlayer.tileY * 28);
        }
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        // draw boxes in ascending depth order
        int depth = 0;
        // Boxes are drawn in passes of increasing depth, so lower depths end up behind higher
        // ones. Depths run from row 0 to levelHeight.
        boolean more = true;
        // Example with boxes on rows 2, 5 and 5: the passes draw row 2, then both row-5 boxes,
        // then depth jumps to levelHeight, where no box is found and nextDepth equals depth, which
        // ends the loop.
        while (more) {
            int nextDepth = levelHeight;
            for (int i = 0; i < pieceCount; i++) {
                if (pieces[i].cellY == depth) {
                    pieces[i].draw(offsetX, offsetY);
                }
                if (pieces[i].cellY > depth && pieces[i].cellY < nextDepth) {
                    nextDepth = pieces[i].cellY;
                }
            }
            if (depth == nextDepth) {
                more = false;
                continue;
            }
            depth = nextDepth;
        }
        // The player is drawn after all boxes, so it covers them where they overlap; image 30 is
        // drawn next over every 15 or 16 cell, above both.
        PlayerPath.render(offsetX, offsetY);
        for (int i = 0; i < overlayCells.length; i++) {
            int cell = overlayCells[i] & 0xff;
            // cell % levelWidth is the column and cell / levelWidth the row.
            drawImageAnchored(30, offsetX + cell % levelWidth * 28, offsetY + cell / levelWidth * 28);
        }
        drawTile(LevelData.sprites[36], super.movesIconX, super.movesIconY, 0, 0);
        // Each count sits 2 pixels right of its icon, centred on the icon's middle row by anchor 6
        // (VCENTER | LEFT).
        textRenderer.drawString(graphics, Integer.toString(PlayerPath.getMoveCount()), super.movesIconX + getImageWidth(36) + 2, super.movesIconY + (getImageHeight(36) >> 1), 6);
        drawTile(LevelData.sprites[37], super.timeIconX, super.timeIconY, 0, 0);
        textRenderer.drawString(graphics, Integer.toString(timeLeft), super.timeIconX + getImageWidth(37) + 2, super.timeIconY + (getImageHeight(37) >> 1), 6);
        clipToScreen(graphics, 0, 0, screenWidth, screenHeight);
        // Banners: phase 0 shows strings[83], phase 2 strings[84] and phase 3 strings[85], each
        // centred 14 pixels above mid-screen in a box from drawTextBox; phase 1 shows none.
        switch (phase) {
            case 0:
                bannerWidth = textRenderer.stringWidth(strings[83]);
                drawX = screenWidth - bannerWidth >> 1;
                drawY = screenHeight - BitmapFont.getLineHeight() - 28 >> 1;
                drawTextBox(graphics, drawX, drawY, bannerWidth, 5987402, 4145458);
                textRenderer.drawString(graphics, strings[83], drawX, drawY, 20);
                return;
            case 1:
                return;
            case 2:
                bannerWidth = textRenderer.stringWidth(strings[84]);
                drawX = screenWidth - bannerWidth >> 1;
                drawY = screenHeight - BitmapFont.getLineHeight() - 28 >> 1;
                drawTextBox(graphics, drawX, drawY, bannerWidth, 5987402, 4145458);
                textRenderer.drawString(graphics, strings[84], drawX, drawY, 20);
                return;
            case 3:
                bannerWidth = textRenderer.stringWidth(strings[85]);
                drawX = screenWidth - bannerWidth >> 1;
                drawY = screenHeight - BitmapFont.getLineHeight() - 28 >> 1;
                drawTextBox(graphics, drawX, drawY, bannerWidth, 5987402, 4145458);
                textRenderer.drawString(graphics, strings[85], drawX, drawY, 20);
                break;
            default:
                break;
        }
    }

    /**
     * Frames one line of text at (x,y): the fill extends 5 pixels beyond the text on the left and
     * top and 4 on the right and bottom, and the border rectangle sits one pixel outside the fill.
     */
    public static void drawTextBox(Graphics graphics, int x, int y, int width, int fillColor, int borderColor) {
        graphics.setColor(borderColor);
        graphics.drawRect(x - 6, y - 6, width + 10, BitmapFont.getLineHeight() + 10);
        graphics.setColor(fillColor);
        graphics.fillRect(x - 5, y - 5, width + 9, BitmapFont.getLineHeight() + 9);
    }

    public static boolean hasScore() {
        // Chooses between returnToMenu(7) and returnToMenu(0) after a game.
        return totalScore > 0;
    }

    public final void restartLevel() {
        // Reloads the current level as a retry: enterLevel's loading step keeps the tallies and
        // subtracts 150 times the level number from the score.
        enterLevel(currentLevel, true);
    }

    public final void resumeLevel() {
        // Returns from pause to play without restarting stateTime or tickStampA, so the countdown
        // compares against its last stamp and play continues in the current phase.
        buildButtons((byte) 1);
        pendingAction = 5;
    }

    /** Map tile codes 35..51 to tile image numbers 1..17; other codes map to themselves. */
    protected static byte tileImageIndex(byte tile) {
        // Example: tile 35 maps to 1 and tile 51 to 17; drawLevel subtracts one more to index
        // tileImages.
        if (tile >= 35 && tile <= 51) {
            return (byte) (tile - 34);
        }
        return tile;
    }

    private static boolean isBasicTile(byte tile) {
        // Floor tiles 1..14, the only cells findRandomCell may pick.
        return tile >= 1 && tile <= 14;
    }

    private static boolean isClosedTile(byte tile) {
        // Codes 15..24 block findOpenDirection; cellAt's fallback value 20 lies in this range.
        return tile >= 15 && tile <= 24;
    }

    private static boolean isGoalTile(byte tile) {
        // Goal tiles 25..31; loadLevelData records each one as a spot.
        return tile >= 25 && tile <= 31;
    }

    private static boolean isOverlayTile(byte tile) {
        // 15 and 16 also lie in the closed range, but isWalkable accepts them and drawLevel covers
        // them with image 30.
        return tile == 15 || tile == 16;
    }

    private boolean isWalkable(byte tile) {
        // Cells the player and boxes may enter in updateMoves: floor, goals and the 15/16 cells.
        return isBasicTile(tile) || isGoalTile(tile) || isOverlayTile(tile);
    }

    public static int spriteWidth(int id) {
        // Returns 0 for any id outside the array or not loaded, so layout code can call it before
        // images arrive.
        if (id >= 0 && spriteImages != null && id < spriteImages.length && spriteImages[id] != null) {
            return spriteImages[id].getWidth();
        }
        return 0;
    }

    public static int spriteHeight(int id) {
        if (id >= 0 && spriteImages != null && id < spriteImages.length && spriteImages[id] != null) {
            return spriteImages[id].getHeight();
        }
        return 0;
    }

    /**
     * Word-wrap text into lines no wider than maxWidth; '|' forces a line break.
     * Returns the widest line in the upper 32 bits, the line count in bits 16..31
     * and the longest stored line length in the low 16 bits.
     */
    public final long wrapText(StringBuffer[] lines, String text, int maxWidth) {
        // Words end at '|', a space, a '.', or the last character, and the space or period stays
        // in the word. A word that does not fit starts a new line, and a word wider than maxWidth
        // is split by characters. '|' and the end of the text store the current line.
        int lineCount = 0;
        int maxLength = 0;
        long widest = 0L;
        if (text != null) {
            StringBuffer line = new StringBuffer(60);
            StringBuffer word = new StringBuffer(20);
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    clearBuffer(lines[i]);
                }
            }
            // Worked example with ample width: "AB CD|EF" stores "AB CD" at the '|' and "EF" at
            // the end, so lineCount is 2 and widest is the width of "AB CD".
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != '|') {
                    word.append(c);
                }
                if (c == '|' || c == ' ' || c == '.' || i == text.length() - 1) {
                    if (textRenderer.stringWidth(line.toString()) + textRenderer.stringWidth(word.toString().trim()) > maxWidth) {
                        // Character split: letters move onto the line while they fit. When the
                        // next letter does not fit and the rest is still wider than maxWidth, the
                        // line is stored and emptied and the loop goes on; once the rest fits on a
                        // line of its own, the split stops and the line is stored below.
                        if (textRenderer.stringWidth(word.toString()) > maxWidth) {
                            // split a word that is wider than a whole line
                            while (word.length() > 0) {
                                char first = word.charAt(0);
                                if (textRenderer.stringWidth(line.toString()) + textRenderer.charWidth(first) > maxWidth) {
                                    if (textRenderer.stringWidth(word.toString()) > maxWidth) {
                                        int width = textRenderer.stringWidth(line.toString().trim());
                                        int length;
                                        if ((length = setLine(lines, lineCount++, line.toString().trim())) > maxLength) {
                                            maxLength = length;
                                        }
                                        if (width > widest) {
                                            widest = width;
                                        }
                                        clearBuffer(line);
                                        continue;
                                    }
                                    break;
                                }
                                line.append(first);
                                word.deleteCharAt(0);
                            }
                        }
                        int width = textRenderer.stringWidth(line.toString().trim());
                        int length;
                        if ((length = setLine(lines, lineCount++, line.toString().trim())) > maxLength) {
                            maxLength = length;
                        }
                        if (width > widest) {
                            widest = width;
                        }
                        // In mid-text the overflowing word starts the next line. At '|' or at the
                        // end the word is also stored as its own line, so nothing carries over.
                        if (c != '|' && i != text.length() - 1) {
                            clearBuffer(line);
                            line.append(word.toString());
                        } else {
                            int wordWidth = textRenderer.stringWidth(word.toString().trim());
                            int wordLength;
                            if ((wordLength = setLine(lines, lineCount++, word.toString().trim())) > maxLength) {
                                maxLength = wordLength;
                            }
                            if (wordWidth > widest) {
                                widest = wordWidth;
                            }
                            clearBuffer(line);
                        }
                    } else if (c != '|' && i != text.length() - 1) {
                        line.append(word.toString());
                    } else {
                        line.append(word.toString());
                        int width = textRenderer.stringWidth(line.toString().trim());
                        int length;
                        if ((length = setLine(lines, lineCount++, line.toString().trim())) > maxLength) {
                            maxLength = length;
                        }
                        if (width > widest) {
                            widest = width;
                        }
                        if (c == '|') {
                            clearBuffer(line);
                        }
                    }
                    clearBuffer(word);
                }
            }
        }
        System.gc();
        // setupLayout and layoutText read the line count with >> 16 & 0xffff, and layoutText reads
        // the footer width with >> 32 & 0xffff.
        return widest << 32 | lineCount << 16 & 0xffff0000L | maxLength & 0xffffL;
    }

    /** Remember the screen to return to and prepare the name editor if it is shown. */
    public final void setNextState(byte screen, byte menuId, int item) {
        // nextState, editMenu and editItem are read later: code 14 reopens editMenu at editItem,
        // and code 18 reopens the editor with the same three values.
        super.nextState = screen;
        super.editMenu = menuId;
        super.editItem = item;
        super.letterIndex = 0;
        // Runs only when the editor is already open. Cell 1 gets the stored name, with
        // letterIndices holding each letter's position in LevelData.alphabet, or six 'A' letters
        // at index 0 for an empty name; the cursor starts on the first letter.
        if (super.menu.menuId == 2) {
            clearBuffer(super.menu.cells[1].lines[0]);
            if (super.playerName.length() > 0) {
                super.menu.cells[1].lines[0].append(super.playerName.toString());
                for (int i = 0; i < super.playerName.length(); i++) {
                    for (int c = 0; c < LevelData.alphabet.length; c++) {
                        if (super.playerName.toString().charAt(i) == LevelData.alphabet[c]) {
                            super.letterIndices[i] = c;
                            break;
                        }
                    }
                }
            } else {
                for (int i = 0; i < 6; i++) {
                    super.menu.cells[1].lines[0].append('A');
                    super.letterIndices[i] = 0;
                }
            }
            super.cursorPos = 0;
        }
    }

    private void buildLandscapeMessage() {
        // The layout uses screenHeight as the text width and screenWidth as the height, the
        // reverse of the other screens, and the wrapped body lines are copied out below.
        setupLayout(LevelData.landscapeText, 0, 0, screenHeight, screenWidth);
        enterMenu(LevelData.landscapeText[0]);
        // Copies the body lines into landscapeLines before clearLayout drops the buffers.
        if (super.bodyLines != null) {
            super.landscapeLines = new StringBuffer[super.bodyLines.length];
            for (int i = 0; i < super.bodyLines.length; i++) {
                super.landscapeLines[i] = new StringBuffer(super.bodyLines[i].length());
                super.landscapeLines[i].append(super.bodyLines[i].toString());
            }
        }
        clearLayout();
    }

    public final void showPanel(byte panel, int align) {
        // Panels run in gameState 6 under pendingAction 13. menuState picks the panel text, and
        // drawPanel draws panel 1 as the score table. align applies to the body lines: 17 centres
        // them and 20 aligns them left.
        gameState = 6;
        pendingAction = 13;
        super.menuState = panel;
        super.panelAlign = align;
        enterMenu(LevelData.panelTexts[super.menuState]);
    }

    /** Set the text area and allocate line buffers large enough for every text of the given screens. */
    private void setupLayout(byte[][] texts, int x, int y, int width, int height) {
        // Measures every string each screen may show and allocates buffers for the worst case. In
        // each screen's id list, element 0 is the title, the last is the right footer label, the
        // one before it the left label, and the rest are body text; -1 marks an empty slot.
        super.areaX = x;
        super.areaY = y;
        super.areaWidth = width;
        super.areaHeight = height;
        short bodyCount = 0;
        short bodyLength = 0;
        int leftLength = 0;
        int rightLength = 0;
        short titleCount = 0;
        short titleLength = 0;
        for (int i = 0; i < texts.length; i++) {
            for (int j = 0; j < texts[i].length; j++) {
                byte id;
                if ((id = texts[i][j]) != -1 && strings[id] != null) {
                    if (j == 0) {
                        // A title is measured only when its character count exceeds the largest
                        // titleLength so far, and titleLength itself comes from the stored line
                        // length wrapText reports.
                        if (strings[id].length() > titleLength) {
                            long size = wrapText(null, strings[id], super.areaWidth);
                            short count;
                            if ((count = (short) (size >> 16 & 0xffffL)) > titleCount) {
                                titleCount = count;
                            }
                            short length;
                            if ((length = (short) (size & 0xffffL)) > titleLength) {
                                titleLength = length;
                            }
                        }
                    } else if (j == texts[i].length - 1) {
                        // Footer labels are not wrapped; only their character counts size
                        // leftLabel and rightLabel.
                        if (strings[id].length() > rightLength) {
                            rightLength = strings[id].length();
                        }
                    } else if (j == texts[i].length - 2) {
                        if (strings[id].length() > leftLength) {
                            leftLength = strings[id].length();
                        }
                    } else {
                        long size = wrapText(null, strings[id], super.areaWidth);
                        short count;
                        if ((count = (short) (size >> 16 & 0xffffL)) > bodyCount) {
                            bodyCount = count;
                        }
                        short length;
                        if ((length = (short) (size & 0xffffL)) > bodyLength) {
                            bodyLength = length;
                        }
                    }
                }
            }
        }
        // Buffers are sized to the most lines and the longest line found. layoutText has to run
        // after this, because it writes into them.
        super.bodyLines = new StringBuffer[bodyCount];
        for (int i = 0; i < bodyCount; i++) {
            super.bodyLines[i] = new StringBuffer(bodyLength);
        }
        super.titleLines = new StringBuffer[titleCount];
        for (int i = 0; i < titleCount; i++) {
            super.titleLines[i] = new StringBuffer(titleLength);
        }
        super.leftLabel = new StringBuffer(leftLength);
        super.rightLabel = new StringBuffer(rightLength);
    }

    private void clearLayout() {
        // Drops every text buffer, so setupLayout has to run before the next enterMenu or
        // layoutText, which write into leftLabel and rightLabel.
        if (super.bodyLines != null) {
            for (int i = 0; i < super.bodyLines.length; i++) {
                super.bodyLines[i] = null;
            }
            super.bodyLines = null;
        }
        super.titleLines = null;
        super.leftLabel = null;
        super.rightLabel = null;
        super.blinkOn = false;
        System.gc();
    }

    private void enterMenu(byte[] texts) {
        // Wraps one screen's texts to the text area width that setupLayout stored.
        layoutText(texts, super.areaWidth);
    }

    /** Wrap title, body and soft-key texts of one screen and work out the visible page. */
    private void layoutText(byte[] texts, int width) {
        // Fills the buffers from setupLayout and sets the visible window: spareE is the first
        // shown body line and pageIndex the last. pageCount is the line count of the last body
        // text in the list.
        super.blinkOn = true;
        super.titleLineCount = 0;
        super.pageCount = 0;
        for (int i = 0; i < texts.length; i++) {
            byte id = texts[i];
            if (i == 0) {
                if (id != -1 && strings[id] != null) {
                    // titleLineCount comes from the line count field of the packed result.
                    super.titleLineCount = (int) (wrapText(super.titleLines, strings[id], width) >> 16 & 0xffffL);
                }
            } else if (i == texts.length - 1) {
                // Footer labels are copied unwrapped, and their pixel width comes from the widest
                // field of wrapText.
                super.rightLabel.delete(0, super.rightLabel.length());
                if (id != -1 && strings[id] != null) {
                    super.rightLabel.append(strings[id]);
                    super.footerRightWidth = (int) (wrapText(null, strings[id], width) >> 32 & 0xffffL);
                }
            } else if (i == texts.length - 2) {
                super.leftLabel.delete(0, super.leftLabel.length());
                if (id != -1 && strings[id] != null) {
                    super.leftLabel.append(strings[id]);
                    super.footerLeftWidth = (int) (wrapText(null, strings[id], width) >> 32 & 0xffffL);
                }
            } else if (strings[id] != null && super.bodyLines != null) {
                super.pageCount = (int) (wrapText(super.bodyLines, strings[id], width) >> 16 & 0xffffL);
            }
        }
        super.spareE = 0;
        super.pageIndex = super.pageCount - 1;
        super.contentHeight = 0;
        // Title block height: 5 pixels above, one line plus a line and 3 pixels for each further
        // title line, and 5 below.
        if (super.titleLineCount > 0) {
            super.contentHeight += 5;
            super.contentHeight += BitmapFont.getLineHeight() + (BitmapFont.getLineHeight() + 3) * (super.titleLineCount - 1);
            super.contentHeight += 5;
        }
        for (int i = 0; i < super.pageCount; i++) {
            int lineHeight;
            if (i == 0) {
                lineHeight = BitmapFont.getLineHeight();
            } else {
                lineHeight = BitmapFont.getLineHeight() + 3;
            }
            if (super.contentHeight + lineHeight > super.areaHeight) {
                super.pageIndex = i - 1;
                break;
            }
            super.contentHeight += lineHeight;
        }
        buildButtons((byte) 3);
    }

    public final void drawPanel(Graphics graphics, int align) {
        // y starts so that the contentHeight measured in layoutText is centred in the text area.
        // Title lines, body lines spareE..pageIndex, the scroll arrows and the footer labels
        // follow.
        int x = super.areaX + (super.areaWidth >> 1);
        int y = super.areaY + (super.areaHeight - super.contentHeight >> 1);
        if (super.titleLineCount > 0) {
            BitmapFont.getLineHeight();
            BitmapFont.getLineHeight();
        }
        if (super.titleLineCount > 0) {
            y += 5;
            for (int i = 0; i < super.titleLineCount; i++) {
                if (i != 0) {
                    y += 3;
                }
                textRenderer.drawString(graphics, super.titleLines[i].toString(), x, y, 17);
                y += BitmapFont.getLineHeight();
            }
            y += 10;
        }
        // The up arrow shows when lines are scrolled off the top, the down arrow when more lie
        // below; both blink with blinkOn.
        if (super.blinkOn && super.spareE > 0) {
            drawSprite(8, screenWidth - 7, y);
        }
        // align uses Graphics anchor bits: with LEFT (4) lines start at areaX, and with HCENTER
        // (1) they are centred in the area.
        if ((align & 4) == 4) {
            x = super.areaX;
        } else if ((align & 1) == 1) {
            x = super.areaX + (super.areaWidth >> 1);
        }
        if (super.menuState == 1) {
            // high score table
            for (int line = super.spareE; line <= super.pageIndex && line < super.bodyLines.length; line++) {
                if (line != 0) {
                    y += 3;
                }
                int textX = 7 + getImageWidth(42);
                // A rank row is drawn only for an entry with a name and a positive score; the rank
                // shown is line + 1.
                if (playerNames[line].length() > 0 && playerScores[line] > 0) {
                    textRenderer.drawString(graphics,
                            new StringBuffer().append(line + 1).append(". ").append(playerNames[line].toString()).toString(), textX,
                            y, 20);
                    textRenderer.drawString(graphics, Integer.toString(playerScores[line]), screenWidth - (7 + getImageWidth(42)), y, 24);
                }
                // Under pendingAction 10, the row at highlightedRank blinks a mark (sprite 7) just
                // left of the name.
                if (pendingAction == 10 && line == highlightedRank && super.blinkOn) {
                    int markWidth = spriteWidth(7);
                    int markHeight = spriteHeight(7);
                    int markX = textX - (markWidth + 1);
                    int markY = y + (BitmapFont.getLineHeight() - markHeight >> 1);
                    clipToScreen(graphics, markX, markY, markWidth, markHeight);
                    drawImageAnchored(7, markX, markY);
                }
                y += BitmapFont.getLineHeight();
            }
        } else {
            for (int line = super.spareE; line <= super.pageIndex && line < super.bodyLines.length; line++) {
                if (line != 0) {
                    y += 3;
                }
                textRenderer.drawString(graphics, super.bodyLines[line].toString(), x, y, align);
                y += BitmapFont.getLineHeight();
            }
        }
        // The down arrow shows while lines after pageIndex remain.
        if (super.blinkOn && super.pageIndex < super.pageCount - 1) {
            drawSprite(9, screenWidth - 7, screenHeight - 6 - BitmapFont.getLineHeight() - 10);
        }
        // Footer labels sit in the bottom corners, 7 pixels in, with anchors 36 (BOTTOM | LEFT)
        // and 40 (BOTTOM | RIGHT).
        if (super.leftLabel.length() > 0) {
            textRenderer.drawString(graphics, super.leftLabel.toString(), 7, screenHeight - 3, 36);
        }
        if (super.rightLabel.length() > 0) {
            textRenderer.drawString(graphics, super.rightLabel.toString(), screenWidth - 7, screenHeight - 3, 40);
        }
    }

    /** Switch to the screen requested before the fade-out finished. */
    private void handleOverlayDone() {
        // Runs once the fade-out has covered the screen; showOverlayIn follows every branch.
        switch (super.overlayParam) {
            // Cases 0..23 set up menus, panels and the start-up screens; 24..36 drive the level
            // flow; 37..49 handle menu actions after posting, result panels and settings.
            case 0:
                super.menu.open((byte) 1, 1);
                break;
            case 1:
                super.menu.open((byte) 0, 1);
                break;
            case 2:
                showPanel((byte) 2, 20);
                break;
            case 3:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 6);
                break;
            case 4:
                showPanel((byte) 0, 20);
                break;
            case 5:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 5);
                break;
            case 6:
                // Case 6 stops player 0 and starts the pendingAction 15 post in tick.
                stopPlayer(0);
                gameState = 4;
                pendingAction = 15;
                break;
            case 7:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 3);
                break;
            case 8:
                super.menu.open((byte) 6, 1);
                break;
            case 9:
                super.menu.open((byte) 0, 4);
                break;
            case 10:
                populateLevelMenu();
                break;
            case 11:
                super.menu.open((byte) 0, 2);
                break;
            case 12:
                // A new game starts at level 1. The tutorial shows on the first two new games
                // only, and the count is saved at once.
                enterLevel(1, false);
                if (tutorialCount < 2) {
                    showTutorial = true;
                    tutorialCount++;
                    saveSettings();
                }
                break;
            case 13:
                // Opens the name editor set to return to menu 6 at item 1; setNextState follows
                // open so that the editor gets filled.
                super.menu.open((byte) 2, 1);
                setNextState((byte) 4, (byte) 6, 1);
                break;
            case 14:
                super.menu.open(super.editMenu, super.editItem);
                break;
            case 15:
                super.menu.open((byte) 9, soundOn ? 1 : 2);
                break;
            case 16:
                super.menu.open((byte) 6, 2);
                break;
            case 17:
                super.menu.open((byte) 3, 1);
                break;
            case 18:
                super.menu.open((byte) 2, 1);
                setNextState(super.nextState, super.editMenu, super.editItem);
                break;
            case 19:
                exitGame();
                break;
            case 20:
                buildButtons((byte) 0);
                // Starts the 3000 ms wait of gameState 1.
                stateTime = now();
                gameState = 1;
                break;
            case 21:
                showSplash();
                break;
            case 22:
                // updateMusic runs, then gameState 3 waits 5000 ms before the main menu.
                updateMusic();
                stateTime = now();
                gameState = 3;
                break;
            case 23:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 1);
                break;
            case 24: {
                // Tutorial panel: levelTexts[0] under pendingAction 11, after which confirm leads
                // to the intro through code 25.
                showTutorial = false;
                pendingAction = 11;
                spareCounter = 0;
                super.menuState = 0;
                enterMenu(LevelData.levelTexts[super.menuState]);
                long castTime = now();
                stateTime = castTime;
                tickStampA = castTime;
                tickStampB = castTime;
                break;
            }
            case 25: {
                buildButtons((byte) 4);
                // Intro screen. Its steps run from the current spareCounter, which the loading
                // step and advanceLevel set to 0.
                pendingAction = 4;
                long castTime = now();
                stateTime = castTime;
                tickStampA = castTime;
                tickStampB = castTime;
                break;
            }
            case 26:
                beginPlay();
                break;
            case 27:
                showResults();
                break;
            case 28:
                showGameOver();
                break;
            case 29:
                showFinalScore();
                break;
            case 30:
                nextLevel();
                break;
            case 31:
                // Pause menu 4 under pendingAction 9; resumeLevel (code 32) returns to play.
                pendingAction = 9;
                super.menu.open((byte) 4, 1);
                break;
            case 32:
                resumeLevel();
                break;
            case 34:
                returnToMenu((byte) 0);
                break;
            case 35: {
                // Opens the menu saved by returnToMenu once its images have loaded.
                super.menu.open(returnMenu, 1);
                long castTime = now();
                stateTime = castTime;
                tickStampA = castTime;
                tickStampB = castTime;
                pendingAction = 3;
                break;
            }
            case 36:
                returnToMenu((byte) 7);
                break;
            case 37:
            case 42:
            case 43:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 1);
                break;
            case 38:
            case 41:
                gameState = 4;
                // Cases 38 and 41 start the pendingAction 14 post in tick.
                pendingAction = 14;
                break;
            case 39:
                super.menu.open((byte) 8, 1);
                pendingAction = 3;
                break;
            case 40:
                showPanel((byte) 3, 17);
                break;
            case 44:
                showPanel((byte) 1, 20);
                break;
            case 45:
                showPanel((byte) 4, 17);
                break;
            case 46:
                showPanel((byte) 5, 17);
                break;
            case 47:
                gameState = 4;
                pendingAction = 3;
                super.menu.open((byte) 0, 3);
                break;
            case 48:
                super.menu.open((byte) 11, 1);
                break;
            case 49:
                saveSettings();
                // Settings are saved before menu 6 reopens at item 3.
                super.menu.open((byte) 6, 3);
                break;
            default:
                break;
        }
        // Every case, and any code without a case, ends with showOverlayIn.
        showOverlayIn();
    }
}
