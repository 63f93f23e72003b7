/*
 * Runs a box-pushing puzzle's screens, per-call logic and drawing on top of BoxItMidlet.
 * updateGame is a state machine on state and pendingState: it reads keys and advances timers, and
 * once a fade-out reaches full alpha it calls resumeFrom, which dispatches on drawParam to open
 * menus, dialogs, the level intro, play or results. parseLevel fills the shared static board
 * arrays (tiles, movers, targets, markerIndices), which handlePlayerMove, updateMoverStates and
 * drawBoard then read and change. drawGame picks a drawing routine from pendingState alone, so
 * each switch of pendingState changes the next paint. Text screens need layoutText to allocate
 * line buffers before showText or showTextWrapped fills them through appendLine, and clearText
 * drops them again.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps nearly all game data in static fields, so the board, the boxes, the timers and the
 * player's motion are shared by every instance and can be read by static helpers such as tileAt,
 * allMoversSettled and drawStats.
 */
public class Boxit extends BoxItMidlet
{

    /**
     * Pixel width of the banner text that drawBoard centres over the board; it is recomputed each
     * time a banner is drawn, so its stored value only matters within that call.
     */
    static int titleWidth;
    // scratch coordinates shared across methods for text/layout calculations
    static int anchorX;
    static int anchorY;
    // phase of the running level (-1/0 = starting, 1 = playing, 2 = time up, 3 = solved)
    static int turnPhase;
    /**
     * The player's motion. parseLevel resets it to the level's start cell and handlePlayerMove
     * starts its walks, pushes and undos, while the grid position and move count are read through
     * PlayerMotion's static getters.
     */
    static PlayerMotion effects = new PlayerMotion();
    // movable boxes; each has position & animation state
    static BoxMotion[] movers = new BoxMotion[15];
    /**
     * Board tiles in row-major order, so cell (x, y) sits at y * boardWidth + x; a level's width
     * times height must fit in these 256 entries, for example 16 by 16. Reads outside the array go
     * through tileAt, which returns 20.
     */
    static byte[] tiles = new byte[256];
    /**
     * Indices are stored as bytes and read back with & 0xff in drawBoard, so board indices from
     * 128 to 255 still map to the right cell.
     */
    public byte[] markerIndices; // board indices of the marker tiles
    /**
     * parseLevel stores one slot per goal tile, in row-major scan order; isTargetCovered and
     * handlePlayerMove scan all 15 slots, while updateMoverStates scans only the first moverCount.
     */
    static GridPosition[] targets = new GridPosition[15]; // target cells stored as grid positions
    static int timeLeft; // remaining time, counted down once per second
    static int timeLimit; // time available at the start of the level
    /**
     * These are checked in the order high, mid, low, so limitHigh is the bound for the best medal;
     * a move count above limitLow earns no medal and only the 50-point bonus in computeReward.
     */
    static int limitLow, limitMid, limitHigh; // thresholds on the player's move count
    static int moverCount; // number of boxes on the board
    public static int boardWidth, boardHeight; // board dimension (tiles)
    public int subtotal, baseCost, bonusPoints, reward; // scoring variables produced by computeReward()
    public static int boardOffsetX, boardOffsetY; // pixel offset of the board on screen
    static boolean levelParsed; // level data already parsed
    private byte moveDirection;   // requested direction (1 left, 2 right, 8 up, 4 down)
    private byte actionHeld;      // non-zero while the undo key is held
    /**
     * The number of whole 19-pixel tiles that fit across the screen, set by initLayout; drawBoard
     * draws this many columns plus two, and parseLevel uses half of it to centre the start cell.
     */
    public static int visibleCols;

    /**
     * Built once and kept in a static field; initLayout rebuilds only while this is still null, so
     * later layouts reuse the 31 images.
     */
    private static Image[] tileImages = null; // precomputed images for each tile type
    public static int visibleRows;
    /**
     * A third of visibleCols, rounded down by integer division; for example, 12 visible columns
     * give a step of 4.
     */
    public static int panStepX;
    public static int panStepY;
    /**
     * Set by parseLevel when the board is wider than the screen; drawBoard then starts drawing at
     * column |boardOffsetX| / 19 instead of column 0.
     */
    public static boolean canScrollX;
    public static boolean canScrollY;
    /**
     * While true, drawLoading paints a white background; state 3 clears it when leaving the title
     * part, after which loading screens are black.
     */
    public static boolean titleScreen;
    /**
     * Hint-marker animation. A cellX and cellY of -1 mean that no marker is on the board, and
     * updateGame, handlePlayerMove and drawBoard all test that pair before using it.
     */
    static StepTimer cursor = null;

    /**
     * True while a new hint marker may be placed; it is cleared when one is placed and set again 5
     * s later, when the marker's closing row starts.
     */
    boolean hintReady;
    /**
     * Set when a marker lands on the player's own cell and the player is moved aside to make room
     * for it.
     */
    public static boolean playerShoved;
    /**
     * Start of the 10 s wait before the next hint marker. beginPlay sets it, and it is reset when
     * no free neighbour exists for a shove and when a marker finishes in handlePlayerMove.
     */
    static long lastCheckTime;
    static long hintStartTime;
    /**
     * Marks the call on which moveDirection was forced by a shove; after that call's move has
     * started, play clears the direction and this flag, so the forced step is taken once.
     */
    boolean hintActive;
    /**
     * Result of isTargetCovered for the latest push; while it is true the target sound is skipped,
     * so the push that completes the level stays silent here.
     */
    boolean pathBlocked;

    /**
     * Counts updateGame calls; at 5 it toggles blinkOn and starts again, so the blinking cursor
     * and arrows change every fifth call.
     */
    private static int blinkCounter;

    /**
     * Sets the title-screen and hint flags and fills all 15 box and target slots with fresh
     * objects, so parseLevel and the board loops can call methods on any slot without a null
     * check.
     */
    public Boxit()
    {
        titleScreen = true;
        playerShoved = false;
        cursor = new StepTimer();
        hintReady = true;
        showTutorial = false;
        hintActive = false;
        pathBlocked = false;
        blinkCounter = 0;
        for (int i = 0; i < movers.length; i++)
        {
            movers[i] = new BoxMotion();
            targets[i] = new GridPosition();
        }
    }

    /**
     * Renders the 31 tile images, each 19 by 19, by copying a rectangle of a loaded sprite sheet
     * into a blank mutable image. Each entry of GameTables.packedEntries names the sheet and the
     * rectangle. The clip limits the copy to that rectangle, and drawing the sheet shifted by the
     * source corner puts the rectangle at the clip. images[28] must already be loaded, which
     * initLayout ensures by queuing it first, and it is released again at the end.
     */
    public static void buildTileImages()
    {
        tileImages = new Image[31];
        for (int j = 0; j < tileImages.length; j++)
        {
            tileImages[j] = Image.createImage(19, 19);
            Graphics graphics = tileImages[j].getGraphics();
            // Each 64-bit entry holds seven byte fields, lowest byte first: sheet index, source x,
            // source y, width, height and two offsets; for example, bits 24 to 31 give the width.
            // Each field is masked with 255, so every value comes out in 0 to 255.
            int imageIndex = (int)(GameTables.packedEntries[j] & 255L);
            int srcX = (int)(GameTables.packedEntries[j] >> 8 & 255L);
            int srcY = (int)(GameTables.packedEntries[j] >> 16 & 255L);
            int width = (int)(GameTables.packedEntries[j] >> 24 & 255L);
            int height = (int)(GameTables.packedEntries[j] >> 32 & 255L);
            int dx = (int)(GameTables.packedEntries[j] >> 40 & 255L);
            int dy = (int)(GameTables.packedEntries[j] >> 48 & 255L);
            // The rectangle at (srcX, srcY) in the sheet lands at (anchorX - dx, anchorY - dy) in
            // the tile; anchor 20 is Graphics.TOP | Graphics.LEFT, so the sheet's top-left corner
            // is the drawing point.
            if (imageIndex >= 0 && setClip(graphics, anchorX - dx, anchorY - dy, width, height))
                graphics.drawImage(images[imageIndex], anchorX - srcX - dx, anchorY - srcY - dy, 20);
        }

        // Sheet 28 is only needed while building tiles, so it is freed as soon as the 31 images
        // exist.
        releaseImage(28);
    }

    /**
     * Loads the tile sheet and the three font sheets, then derives the visible tile counts and pan
     * steps. Example: a 240 by 320 screen gives 12 columns and 16 rows (240 / 19 and 320 / 19,
     * rounded down) and pan steps of 4 and 5.
     */
    public final void initLayout()
    {
        // buildTileImages draws from images[28], so the sheet is queued and loaded before the null
        // check below can call it.
        startImageLoad(28);
        loadAllImages();
        if (tileImages == null)
            buildTileImages();

        textRenderer.loadSheet(0);
        textRenderer.loadSheet(1);
        textRenderer.loadSheet(2);
        visibleCols = screenWidth / 19;
        visibleRows = screenHeight / 19;
        panStepX = visibleCols / 3;
        panStepY = visibleRows / 3;
    }

    /**
     * Collects every plain-tile cell that no box covers, keeping x values in row 0 and y values in
     * row 1 of a two-row array, then returns the one chosen by randomInt(count) as a two-byte {x,
     * y}. The player's cell is not excluded here; the caller checks it with isPlayerAt and shoves
     * the player if needed.
     */
    public final byte[] pickHintCell()
    {
        // Sized for the whole board so that every cell could be a candidate; only the first count
        // entries get filled.
        byte cells[][] = new byte[2][boardWidth * boardHeight];
        int count = 0;
        for (int row = 0; row < boardHeight; row++)
        {
            for (int col = 0; col < boardWidth; col++)
            {
                byte tile = tileAt(col, row);
                if (!isPlainTile(tile))
                    continue;
                int occupied = 0;
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(col, row))
                        continue;
                    occupied = 1;
                    break;
                }

                if (occupied == 0)
                {
                    cells[0][count] = (byte)col;
                    cells[1][count++] = (byte)row;
                }
            }

        }

        int pick = randomInt(count);

        byte cell[];
        (cell = new byte[2])[0] = cells[0][pick];
        cell[1] = cells[1][pick];
        return cell;
    }

    /**
     * Compares against PlayerMotion's static grid position; the byte arguments are widened to int
     * before the comparison.
     */
    public static boolean isPlayerAt(byte x, byte y)
    {
        if (x == PlayerMotion.getGridX() && y == PlayerMotion.getGridY())
            return true;
        return false;
    }

    // returns the first direction (0 left, 1 right, 2 up, 3 down) whose neighbouring
    // cell holds neither a box nor a blocking tile, or -1 if there is none
    public final byte findHintDirection()
    {

        // The checks at the end give a fixed priority: left before right, right before up, up
        // before down. With left and down both free, 0 is returned.
        int x = PlayerMotion.getGridX();
        int y = PlayerMotion.getGridY();

        boolean canLeft = true;
        boolean canRight = true;
        boolean canUp = true;
        boolean canDown = true;

        for (int i = 0; i < moverCount; i++)
        {
            if (canLeft && movers[i].isAt(x - 1, y))
                canLeft = false;
            if (canRight && movers[i].isAt(x + 1, y))
                canRight = false;
            if (canUp && movers[i].isAt(x, y - 1))
                canUp = false;
            if (canDown && movers[i].isAt(x, y + 1))
                canDown = false;
        }

        byte tile;
        // tileAt returns 20 for a cell outside the tile array, and 20 is a special tile, so such a
        // neighbour is never chosen.
        if (canLeft && isSpecialTile(tile = tileAt(x - 1, y)))
            canLeft = false;
        if (canRight && isSpecialTile(tile = tileAt(x + 1, y)))
            canRight = false;
        if (canUp && isSpecialTile(tile = tileAt(x, y - 1)))
            canUp = false;
        if (canDown && isSpecialTile(tile = tileAt(x, y + 1)))
            canDown = false;

        if (canLeft || canRight || canUp || canDown)
        {
            if (canLeft)
                return 0;
            if (canRight)
                return 1;
            if (canUp)
                return 2;
            if (canDown)
                return 3;
        }
        return -1;
    }

    // applies the volume to every volume control
    private void setSoundLevel(int level)
    {
        // Null entries are skipped, so a partly filled array of controls is handled; with no
        // array, nothing happens.
        if (volumeControls != null)
        {
            for (int i = 0; i < volumeControls.length; i++)
                if (volumeControls[i] != null)
                    volumeControls[i].setLevel(level);
        }
    }

    /**
     * Each call first advances the blink toggle. When no fade is running (drawMode 0) it runs the
     * logic for the current state and pendingState; otherwise it steps the fade by 75 alpha.
     * Input, timers and play logic are not touched during a fade, and a fade-out that reaches 255
     * calls resumeFrom, which picks the next screen from drawParam.
     */
    public final void updateGame() throws Exception
    {
        blinkCounter++;
        if (blinkCounter >= 5)
        {
            blinkOn = !blinkOn;
            blinkCounter = 0;
        }
        if (drawMode == 0)
        {
            if (state == 0)
            {
                loadOptions();
                loadPlayerName();

                initLayout();
                // The menu area stops a line height plus 4 pixels above the bottom, leaving room
                // for the soft-key labels that drawMenuBox draws at screenHeight - 2.
                screen.configure(GameTables.mainMenus, 0, 2, screenWidth, screenHeight - (BitmapFont.lineHeight() + 4));
                // initTextPanel runs its own layoutText, showText and clearText, so it must come
                // before the transitionB layout below, which its clearText would otherwise
                // discard.
                initTextPanel();

                // Sizes the text buffers for the transitionB texts over the full screen; showIntro
                // later shows the first of them.
                layoutText(GameTables.transitionB, 0, 0, screenWidth, screenHeight);
                startImageLoad(0);
                loadAllImages();
                // State 4 with pendingState 3 is the menu screen, which drawGame draws through
                // drawMenuBox.
                state = 4;
                pendingState = 3;
                // A stored name goes straight to menu 10. Otherwise menu 2 asks for a name, and
                // prepareNameEntry records state 4, menu 10, item 1 as the place to return to.
                if (playerName != null && playerName.length() > 0)
                {

                    screen.open((byte)10, 1);
                } else
                {
                    screen.open((byte)2, 1);
                    prepareNameEntry((byte)4, (byte)10, 1);
                }
            } else
            if (state == 1)
            {
                if (!initialized)
                    initialized = true;

                // nameSubmitTime serves as the start stamp of every timed screen, not only name
                // entry; here resumeFrom case 20 sets it just before state 1 begins.
                if (currentTime() - nameSubmitTime > 3000L)
                    fadeOutTo((byte)21);
            } else
            if (state == 2)
            {
                // Stage 0 only spends one call, so the image loads of stage 1 run on the following
                // call; stage 2 then waits 5 s from the intro's start stamp.
                switch (counterH)
                {
                case 0:
                    counterH++;
                    break;

                case 1:
                    startImageLoad(1);
                    startImageLoad(6);
                    startImageLoad(7);
                    startImageLoad(23);
                    loadAllImages();
                    counterH++;
                    break;

                case 2:
                    if (currentTime() - nameSubmitTime > 5000L)
                        fadeOutTo((byte)22);
                    break;
                }
            } else
            if (state == 3)
            {
                // After 5 s this frees the title image, drops the transitionB buffers and leaves
                // title mode (loading screens turn black). It then sizes the buffers for the
                // transitionC dialogs before the fade.
                if (currentTime() - nameSubmitTime > 5000L)
                {
                    releaseImage(1);
                    clearText();
                    titleScreen = false;
                    // The text area starts 4 pixels in and is 8 plus the width of sprite 42
                    // narrower than the screen: for a 240-pixel screen and a 10-pixel sprite, that
                    // is 222 pixels. Its height leaves a line plus 5 pixels at the bottom.
                    layoutText(GameTables.transitionC, 4, 0, screenWidth - (8 + getSpriteWidth(42)), screenHeight - (2 + BitmapFont.lineHeight() + 3));

                    fadeOutTo((byte)23);
                }
            } else
            if (state == 6)
            {
                // pendingState 12 is a one-call setup that shows the dialog text and moves to 13,
                // where keys are read; drawGame treats 12 as a loading screen.
                if (pendingState == 12)
                {
                    requestCount = 1;
                    pendingState = 13;
                    showText(GameTables.transitionC[dialogId]);
                } else
                if (pendingState == 13)
                {
                    // handle yes/no dialog input
                    if (isKeyPressed(132112))
                    {
                        // dialogId is the dialog opened by showDialog. Each key acts only for the
                        // dialog codes listed; other dialogs ignore it.
                        switch (dialogId)
                        {
                        case 1:
                            fadeOutTo((byte)46);
                            break;

                        case 5:
                            fadeOutTo((byte)47);
                            break;

                        case 3:
                        case 4:
                            fadeOutTo((byte)43);
                            break;
                        }
                    } else
                    if (isKeyPressed(0x40000))
                    {
                        switch (dialogId)
                        {
                        case 0:
                            fadeOutTo((byte)5);
                            break;

                        case 2:
                            fadeOutTo((byte)3);
                            break;
                        }
                    } else
                    if (isKeyPressed(129))
                    {
                        // selectedIndex and menuOffset are the first and last visible body lines.
                        // Both move together, so the window keeps its size. Scrolling stops at
                        // line 0 and at the last line, bodyLineCount - 1.
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                            menuOffset--;
                        }
                    } else
                    if (isKeyPressed(8194) && menuOffset < bodyLineCount - 1)
                    {
                        selectedIndex++;
                        menuOffset++;
                    }
                }
            } else
            if (state == 4)
            {
                switch (pendingState)
                {
                case 3: // menu, name entry or volume setting
                    // Nine keys map to typeChar indices 0 to 8; the else chain takes only one of
                    // them per call, checked from the lowest mask up.
                    if (screen.menuId == 2)
                    {
                        if (isKeyPressed(64))
                            typeChar(0);
                        else
                        if (isKeyPressed(128))
                            typeChar(1);
                        else
                        if (isKeyPressed(256))
                            typeChar(2);
                        else
                        if (isKeyPressed(512))
                            typeChar(3);
                        else
                        if (isKeyPressed(1024))
                            typeChar(4);
                        else
                        if (isKeyPressed(2048))
                            typeChar(5);
                        else
                        if (isKeyPressed(4096))
                            typeChar(6);
                        else
                        if (isKeyPressed(8192))
                            typeChar(7);
                        else
                        if (isKeyPressed(16384))
                            typeChar(8);
                        // Once 750 ms have passed after lastKeyTime, nameEntered clears and
                        // drawMenuBox shows the blinking cursor again.
                        if (nameEntered && System.currentTimeMillis() - lastKeyTime > 750L)
                            nameEntered = false;
                    } else
                    if (screen.menuId == 11)
                    {
                        // Volume moves in steps of 10 and is clamped to 0..100: 95 + 10 = 105
                        // becomes 100, and 5 - 10 = -5 becomes 0. Lowering is skipped at 0, while
                        // raising still reapplies the level at 100.
                        if (isKeyPressed(520))
                        {
                            if (volume > 0)
                            {
                                volume -= 10;
                                if (volume < 0)
                                    volume = 0;
                                setSoundLevel(volume);
                            }
                        } else
                        if (isKeyPressed(2052))
                        {
                            if (volume < 100)
                                volume += 10;
                            if (volume > 100)
                                volume = 100;
                            setSoundLevel(volume);
                        }
                    }
                    // The menu object sees the same keysCurrent after the name or volume keys
                    // above, so one key press can act in both places.
                    screen.handleKeys(keysCurrent);
                    break;

                case 14:
                    // The player name is saved only when send returns true; each outcome fades
                    // with its own code.
                    if (analytics.send((byte)0))
                    {
                        savePlayerName();
                        fadeOutTo((byte)40);
                    } else
                    {
                        fadeOutTo((byte)39);
                    }
                    break;

                case 15:
                    // Same pattern as case 14 for a send of type 1, but nothing is saved on either
                    // outcome.
                    if (analytics.send((byte)1))
                        fadeOutTo((byte)44);
                    else
                        fadeOutTo((byte)45);
                    break;

                // Waits until loadNextImage() returns -1, then rebuilds the menu layout and opens
                // the menu chosen in openMenu.
                case 2:
                    if (loadNextImage() == -1)
                    {
                        screen.configure(GameTables.mainMenus, 0, 2, screenWidth, screenHeight - (BitmapFont.lineHeight() + 4));
                        layoutText(GameTables.transitionC, 4, 0, screenWidth - (8 + getSpriteWidth(42)), screenHeight - (2 + BitmapFont.lineHeight() + 3));
                        fadeOutTo((byte)35);
                    }
                    break;
                }
            } else
            if (state == 5)
            {
                switch (pendingState)
                {
                case 4: // level intro screen
                    switch (counterH)
                    {
                    // counterH only passes 2 once loadNextImage() returns -1. From stage 4 on,
                    // the key bit Integer.MIN_VALUE starts play.
                    case 0:
                        // Stage 0 clears pathBlocked so the next level's first push decides the
                        // target sound afresh; since stage 3 falls into stage 4, the start key is
                        // read no earlier than the fourth call.
                        pathBlocked = false;
                        counterH++;
                        break;

                    case 1:
                        counterH++;
                        break;

                    case 2:
                        if (loadNextImage() == -1)
                            counterH++;
                        break;

                    case 3:
                        counterH++;
                        // fall through
                    case 4:
                        if (isKeyPressed(Integer.MIN_VALUE))
                            fadeOutTo((byte)26);
                        break;
                    }
                    break;

                case 5:
                    // The pause key is read before any phase logic, so pausing works during the
                    // opening banner, play and the end banners alike.
                    if (isKeyPressed(0x20000))
                        fadeOutTo((byte)31);
                    // Box types are recomputed every call from their grid positions, so
                    // allMoversSettled below sees where each box is right now.
                    updateMoverStates();
                    switch (turnPhase)
                    {
                    // Phase -1 is a 250 ms settle after beginPlay, and phase 0 shows the start
                    // banner (strings[83] in drawBoard) for 1.5 s. Each phase resets the three
                    // clocks together, so the second timer and the motion start from the same
                    // instant.
                    case -1:
                        if (currentTime() - nameSubmitTime > 250L)
                        {
                            long now = currentTime();
                            nameSubmitTime = now;
                            lastTickTime = now;
                            timeMarkG = now;
                            turnPhase++;
                            actionHeld = 0;
                            moveDirection = 0;
                            System.gc();
                        }
                        break;

                    case 0:
                        if (currentTime() - nameSubmitTime > 1500L)
                        {
                            long now = currentTime();
                            nameSubmitTime = now;
                            lastTickTime = now;
                            timeMarkG = now;
                            turnPhase++;
                            actionHeld = 0;
                            moveDirection = 0;
                        }
                        break;

                    case 1:
                        // Only one input is taken per frame, in this order. A pressed or held key
                        // sets it each frame; undo is cleared first, so a direction that follows it
                        // walks; with no key, undo and direction are both cleared at once.
                        actionHeld = 0;
                        // With two keys held, the one earlier in this order wins: undo, up, down,
                        // left, right. For example, up wins over left.
                        if (isKeyPressed(1040) || isKeyDown(1040))
                            actionHeld = 1;
                        else
                        if (isKeyPressed(129) || isKeyDown(129))
                            moveDirection = 8;
                        else
                        if (isKeyPressed(8194) || isKeyDown(8194))
                            moveDirection = 4;
                        else
                        if (isKeyPressed(520) || isKeyDown(520))
                            moveDirection = 1;
                        else
                        if (isKeyPressed(2052) || isKeyDown(2052))
                            moveDirection = 2;
                        else
                        {
                            actionHeld = 0;
                            moveDirection = 0;
                        }
                        // every ten seconds a hint marker is shown on a random free cell
                        if (hintReady && cursor.cellX == -1 && cursor.cellY == -1)
                        {
                            if (currentTime() - lastCheckTime > 10000L)
                            {
                                byte cell[];
                                // pickHintCell may choose the player's own cell. In that case the
                                // marker is placed only if the player can be shoved to a free
                                // neighbour; otherwise the 10 s wait starts over.
                                if (!isPlayerAt((cell = pickHintCell())[0], cell[1]))
                                {
                                    cursor.startAt(0, (byte)1, cell[0], cell[1]);
                                    hintReady = false;
                                    hintStartTime = currentTime();
                                } else
                                {
                                    // the marker landed on the player, who is moved out of the way
                                    byte direction;
                                    if ((direction = findHintDirection()) == -1)
                                    {
                                        lastCheckTime = currentTime();
                                    } else
                                    {
                                        playerShoved = true;
                                        // Maps findHintDirection's 0 to 3 (left, right, up, down)
                                        // onto the moveDirection codes 1, 2, 8 and 4 that
                                        // handlePlayerMove uses.
                                        switch (direction)
                                        {
                                        case 0:
                                            moveDirection = 1;
                                            break;

                                        case 1:
                                            moveDirection = 2;
                                            break;

                                        case 2:
                                            moveDirection = 8;
                                            break;

                                        case 3:
                                            moveDirection = 4;
                                            break;
                                        }
                                        // hintActive makes the forced step a single move: the else
                                        // branch below clears the direction and undo after
                                        // handlePlayerMove has started it.
                                        hintActive = true;
                                        cursor.startAt(0, (byte)1, cell[0], cell[1]);
                                        hintReady = false;
                                        hintStartTime = currentTime();
                                    }
                                }
                            }
                        }
                        // After 5 s the marker starts its closing row 2. The cell stays set until
                        // handlePlayerMove sees that row finish, so the placement check above
                        // waits until then.
                        if (!hintReady && currentTime() - hintStartTime > 5000L)
                        {
                            cursor.start(2, (byte)1);
                            hintReady = true;
                        }
                        // One tick per second. Example: timeLimit 90 gives 90 ticks, and the value
                        // never drops below 0.
                        if (currentTime() - lastTickTime > 1000L)
                        {
                            lastTickTime = currentTime();
                            timeLeft--;
                            if (timeLeft < 0)
                                timeLeft = 0;
                        }
                        // Running out of time is tested before the solved check, so a level
                        // completed on the call where timeLeft reaches 0 counts as timed out.
                        if (timeLeft <= 0)
                        {
                            nameSubmitTime = currentTime();
                            turnPhase++;
                            counterH = 0;

                        } else
                        if (allMoversSettled())
                        {
                            // computeReward also fills subtotal, baseCost and bonusPoints here;
                            // the results screen recomputes them later.
                            stopMusic(3);
                            if (soundEnabled)
                                playMusic(1);
                            score += computeReward();
                            // Medals use the same thresholds as computeReward: with limits 20, 30
                            // and 40, 25 moves give silver, while 45 moves give none.
                            if (PlayerMotion.getMoveCount() <= limitHigh)
                                goldMedals++;
                            else
                            if (PlayerMotion.getMoveCount() <= limitMid)
                                silverMedals++;
                            else
                            if (PlayerMotion.getMoveCount() <= limitLow)
                                bronzeMedals++;
                            turnPhase = 3;
                            counterH = 0;
                            // Solving level levelNumber unlocks the next one. difficulty only grows and
                            // is capped at 46.
                            int nextLevel;
                            // Example: solving level 5 with difficulty 5 raises difficulty to 6,
                            // while replaying level 2 leaves it at 6.
                            if ((nextLevel = levelNumber + 1) > difficulty)
                                difficulty = nextLevel;
                            // Cleared so that the next beginLevel parses the following level
                            // instead of reusing the current board.
                            levelParsed = false;
                            if (difficulty > 46)
                                difficulty = 46;
                            nameSubmitTime = currentTime();

                        } else
                        {
                            // Normal play: handlePlayerMove starts at most one move, then the
                            // player and every box are stepped with timeMarkG, so a move started
                            // here is updated in the same call.
                            handlePlayerMove();
                            effects.update(timeMarkG);
                            for (int i = 0; i < moverCount; i++)
                                movers[i].update(timeMarkG);

                            if (hintActive)
                            {
                                actionHeld = 0;
                                moveDirection = 0;
                                hintActive = false;
                            }
                        }
                        break;

                    // Phase 2 is the time-out. Stage 0 starts music 2 once, stage 1 passes
                    // through, and stage 2 fades 1.5 s after the phase began; nameSubmitTime was
                    // set when the time ran out.
                    case 2:
                        switch (counterH)
                        {
                        case 0:
                            if (soundEnabled)
                                playMusic(2);
                            counterH++;
                            break;

                        case 1:
                            counterH++;
                            // fall through
                        case 2:
                            if (currentTime() - nameSubmitTime > 1500L)
                                fadeOutTo((byte)28);
                            break;
                        }
                        break;

                    case 3:
                        // Waits for getPlayerState(1) to leave 4 and for 3 s before code 27
                        // (showScore).
                        if (getPlayerState(1) != 4 && currentTime() - nameSubmitTime > 3000L)
                            fadeOutTo((byte)27);
                        break;
                    }
                    break;

                // Loading is done. The level is parsed once. A new run (restarting false) resets
                // the score and the medal tallies; a restart keeps them and pays the penalty
                // below.
                case 1:
                    // Parsing and scoring wait until loadNextImage returns -1, so the board is
                    // only set up after its images are loaded.
                    if (loadNextImage() == -1)
                    {
                        if (!levelParsed)
                        {
                            parseLevel(levelNumber);
                            levelParsed = true;
                        }

                        if (!restarting)
                        {
                            score = 0;
                            counterH = 0;
                            turnPhase = 0;
                            bronzeMedals = 0;
                            silverMedals = 0;
                            goldMedals = 0;
                        } else
                        {
                            counterH = 0;
                            turnPhase = 0;
                            // restarting costs 150 points per level number
                            score -= FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(150), FixedPoint.toFixed(levelNumber)));
                            // Example: restarting level 3 costs 450 points, so a score of 300
                            // drops to 0 rather than going negative.
                            if (score < 0)
                                score = 0;
                        }
                        // showTutorial is set in resumeFrom case 12 for the first two new games. It
                        // routes to code 24 instead of 25, the level intro.
                        if (showTutorial)
                            fadeOutTo((byte)24);
                        else
                            fadeOutTo((byte)25);
                    }
                    break;

                // Results. Stage 0 is the medal page (drawScore with counterH 0), shown until 20 s
                // pass or the key is pressed, after which it computes the point breakdown.
                // showScore starts at stage 1 when no medal was earned, which skips that page.
                case 6:
                    switch (counterH)
                    {
                    case 0:
                        if (currentTime() - nameSubmitTime > 20000L || isKeyPressed(Integer.MIN_VALUE))
                        {
                            subtotal = 0;
                            baseCost = 0;
                            bonusPoints = 0;
                            reward = computeReward();
                            counterH++;
                            nameSubmitTime = currentTime();

                        }
                        break;

                    case 1:
                        // After level 46 the stage jumps to 3, whose exit code 29 leads to
                        // showConfirm in resumeFrom. Other levels go to stage 2, whose code 30
                        // leads to advanceLevel.
                        if (levelNumber >= 46)
                            counterH++;
                        counterH++;
                        break;

                    case 2:
                        if (currentTime() - nameSubmitTime > 20000L || isKeyPressed(Integer.MIN_VALUE))
                        {
                            if (soundEnabled)
                                stopMusic(1);
                            fadeOutTo((byte)30);
                        }
                        break;

                    case 3:
                        if (currentTime() - nameSubmitTime > 20000L || isKeyPressed(Integer.MIN_VALUE))
                        {
                            if (soundEnabled)
                                stopMusic(1);
                            System.gc();
                            fadeOutTo((byte)29);
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                // Stage 0 clears the keys once, so the key that ended play does not also skip this
                // screen.
                case 7:
                    switch (counterH)
                    {
                    case 0:
                        counterH++;
                        clearKeys();
                        break;

                    case 1:
                        // && binds before ||, so this reads as: (music idle and 20 s passed) or
                        // start key pressed. The key always leaves, while the timeout applies only
                        // once the music is not requested or has stopped.
                        if ((!soundRequested || soundStopped) && currentTime() - nameSubmitTime > 20000L || isKeyPressed(Integer.MIN_VALUE))
                        {
                            if (soundEnabled)
                                stopMusic(2);
                            counterH = 0;
                            turnPhase = 0;
                            pendingState = 0;
                            System.gc();
                            // A positive score leads to code 36 and any other score to code 34; in
                            // resumeFrom these call openMenu with menu 7 and menu 0.
                            if (hasRewards())
                                fadeOutTo((byte)36);
                            else
                                fadeOutTo((byte)34);
                        }
                        break;

                    default:
                        break;
                    }
                    break;

                case 8:
                    // Same exit as case 7 but without waiting for music; the 20 s count starts in
                    // showConfirm.
                    if (currentTime() - nameSubmitTime > 20000L || isKeyPressed(Integer.MIN_VALUE))
                        if (hasRewards())
                            fadeOutTo((byte)36);
                        else
                            fadeOutTo((byte)34);
                    break;

                case 9:
                    screen.handleKeys(keysCurrent);
                    break;

                case 10:
                case 11: // high score list navigation
                    if (isKeyPressed(132112))
                    {
                        // pendingState 10 returns to the main menu through openMenu(0), while 11,
                        // set by resumeFrom case 24, goes on to the level intro with a fresh
                        // counter.
                        switch (pendingState)
                        {
                        case 10:
                            openMenu((byte)0);
                            break;

                        case 11:
                            counterH = 0;
                            fadeOutTo((byte)25);
                            break;
                        }
                    } else
                    if (isKeyPressed(129))
                    {
                        if (selectedIndex > 0)
                        {
                            selectedIndex--;
                            menuOffset--;
                        }
                    } else
                    if (isKeyPressed(8194) && menuOffset < bodyLineCount - 1)
                    {
                        selectedIndex++;
                        menuOffset++;
                    }
                    break;
                }
            }
        } else
        {
            // A fade-in lowers drawAlpha by 75 per call down to 0 and ends on the following call:
            // from 255 that is 180, 105, 30, 0, then drawMode 0.
            if (drawMode == 1)
            {
                if (drawAlpha == 0)
                    drawMode = 0;
                else
                if ((drawAlpha -= 75) <= 0)
                    drawAlpha = 0;
            } else
            if (drawMode == 2)
            {
                // A fade-out raises drawAlpha by 75 per call up to 255: from 0 that is 75, 150,
                // 225, 255, and the next call ends the fade and runs resumeFrom.
                if (drawAlpha == 255)
                {
                    drawMode = 0;
                    resumeFrom();
                } else
                if ((drawAlpha += 75) >= 255)
                    drawAlpha = 255;
            }
            // The tint is applied on every fade call with the current alpha, including the call
            // that ends the fade.
            tintPixels(pixelBuffer, drawAlpha);
        }
    }

    /**
     * The bonus comes from the move count: 600, 350, 150, else 50. The time part is 350 *
     * timeLeft / timeLimit, so timeLimit must be non-zero. The level part is bonus * levelNumber / 10.
     * Example: 60 of 120 s left, level 5, bonus 600 gives baseCost 175 and subtotal 175 + 300 =
     * 475; the result is 475 + 175 + 600 = 1250 (up to fixed-point rounding). Sets the fields that
     * drawScore shows.
     */
    public final int computeReward()
    {
        if (PlayerMotion.getMoveCount() <= limitHigh)
            bonusPoints = 600;
        else if (PlayerMotion.getMoveCount() <= limitMid)
            bonusPoints = 350;
        else if (PlayerMotion.getMoveCount() <= limitLow)
            bonusPoints = 150;
        else
            bonusPoints = 50;

        // The ratio is taken in fixed point because int division would make 60 / 120 zero; toInt
        // then truncates the result back to an int.
        baseCost = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(350), FixedPoint.divide(FixedPoint.toFixed(timeLeft), FixedPoint.toFixed(timeLimit))));

        subtotal = baseCost + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(bonusPoints), FixedPoint.divide(FixedPoint.toFixed(levelNumber), FixedPoint.toFixed(10))));

        // baseCost is counted twice, once inside subtotal and once on its own; the results page
        // shows this sum as reward.
        return subtotal + baseCost + bonusPoints;
    }


    /**
     * Moves levelNumber to the next level, parses it once and restarts the timers for the intro screen.
     */
    public final void beginLevel()
    {
        // Runs after a solved level, where levelParsed was cleared, so the incremented level is
        // parsed here; the three clocks then restart for the intro screen.
        levelNumber++;
        if (!levelParsed)
        {
            parseLevel(levelNumber);
            levelParsed = true;
        }

        counterH = 0;
        turnPhase = 0;
        System.gc();
        nameSubmitTime = currentTime();
        lastTickTime = nameSubmitTime;
        timeMarkG = nameSubmitTime;
    }

    /**
     * pendingState 4 is set before beginLevel, so the next paint shows drawStats for the new level
     * number.
     */
    private void advanceLevel()
    {

        pendingState = 4;
        beginLevel();
    }

    /**
     * Switches to the game. It frees the menu images, enters state 5 with pendingState 1 (the
     * loading screen), loads the three music tracks, queues 13 game images, then lays out the HUD
     * and the game menus. resume true marks a restart, which updateGame's case 1 charges for and
     * which keeps the score and medals.
     */
    public final void loadLevel(int level, boolean resume)
    {

        releaseImage(6);
        releaseImage(7);
        releaseImage(23);
        screen.clear();
        clearText();
        levelToLoad = level;
        restarting = resume;
        state = 5;
        updateMusic();
        loadMusic(1);
        loadMusic(2);
        loadMusic(3);
        pendingState = 1;

        // loadedCount -1 hides drawLoading's progress bar, so a restart shows only the loading
        // text.
        if (restarting)
            loadedCount = -1;
        levelNumber = levelToLoad;
        levelParsed = false;

        requestCount = 0;
        startImageLoad(24);
        startImageLoad(25);
        startImageLoad(26);
        startImageLoad(27);
        startImageLoad(30);
        startImageLoad(2);
        startImageLoad(3);
        startImageLoad(4);
        startImageLoad(5);
        startImageLoad(29);
        startImageLoad(31);
        startImageLoad(7);
        startImageLoad(23);
        // When nothing was queued the bar is hidden as well, which also keeps drawLoading from
        // dividing by a requestCount of 0.
        if (requestCount == 0)
            loadedCount = -1;


        // The HUD splits the width to the right of icon 35 into two halves and centres the move
        // counter in the first and the time counter in the second. Example: screen 240, sprite 35
        // width 20 and sprite 36 width 16 give iconWidth 22, half 108, counterWidth 41, offsetX 55
        // and marginX 163, with 24 pixels left for the digits.
        int iconWidth = getSpriteWidth(35) + 2;
        int half = screenWidth - iconWidth - 1 >> 1;
        int counterWidth = getSpriteWidth(36) + 1 + 24;
        offsetX = iconWidth + (half - counterWidth >> 1);
        offsetY = screenHeight - getSpriteHeight(36) - 1;

        marginX = iconWidth + half + (half - counterWidth >> 1);
        marginY = screenHeight - getSpriteHeight(37) - 1;
        screen.configure(GameTables.gameMenus, 0, 2, screenWidth, screenHeight - (BitmapFont.lineHeight() + 4));
        layoutText(GameTables.transitionD, 4, 0, screenWidth - (8 + getSpriteWidth(42)), screenHeight - (2 + BitmapFont.lineHeight() + 3));
    }

    /**
     * Runs when the intro fade ends. turnPhase -1 starts the 250 ms settle, all four clocks start
     * now, the hint marker is removed and may be placed again, and pendingState 5 switches drawing
     * to the board. levelParsed is cleared so that the next load or beginLevel parses afresh.
     */
    private void beginPlay()
    {
        levelParsed = false;
        actionHeld = 0;
        moveDirection = 0;
        counterH = 0;
        turnPhase = -1;
        System.gc();
        nameSubmitTime = currentTime();
        lastTickTime = nameSubmitTime;
        timeMarkG = nameSubmitTime;
        lastCheckTime = nameSubmitTime;
        hintReady = true;
        cursor.cellX = -1;
        cursor.cellY = -1;
        pendingState = 5;
    }

    /**
     * Starts the results at the medal page (counterH 0) only when a medal was earned, that is,
     * with moves at most limitLow; otherwise it starts at stage 1, which goes on to the points
     * page.
     */
    private void showScore()
    {
        if (PlayerMotion.getMoveCount() <= limitLow)
            counterH = 0;
        else
            counterH = 1;
        actionHeld = 0;
        moveDirection = 0;
        turnPhase = 0;
        nameSubmitTime = currentTime();
        lastTickTime = nameSubmitTime;
        timeMarkG = nameSubmitTime;
        pendingState = 6;
    }

    /**
     * Shows transitionD[2] in pendingState 7, wrapped 8 pixels narrower than the screen; counterH
     * 0 makes the next update clear the keys before the 20 s wait is checked.
     */
    public final void showPauseMenu()
    {
        pendingState = 7;
        actionHeld = 0;
        moveDirection = 0;
        turnPhase = 0;
        counterH = 0;
        showTextWrapped(GameTables.transitionD[2], screenWidth - 8);
        nameSubmitTime = currentTime();
        lastTickTime = nameSubmitTime;
        timeMarkG = nameSubmitTime;
    }

    /**
     * Shows transitionD[3] in pendingState 8, which updateGame leaves after 20 s or on the start
     * key.
     */
    private void showConfirm()
    {
        showTextWrapped(GameTables.transitionD[3], screenWidth - 8);
        nameSubmitTime = currentTime();
        pendingState = 8;
    }

    /**
     * Builds the level menu. The two rows after the unlocked levels get strings 52 and 51,
     * selection is limited to difficulty + 3 rows, and rows 1 to difficulty are labelled with
     * strings[48] plus the number. Example: difficulty 3 labels rows 1 to 3 and puts the two
     * strings in rows 4 and 5. The loop also stops at the last column.
     */
    public final void buildLevelList()
    {

        screen.setItemString(5, difficulty + 1, (byte)52);
        screen.setItemString(5, difficulty + 2, (byte)51);
        screen.selectRowLimited((byte)5, 1, difficulty + 3);
        for (int level = 1; level <= difficulty && level < screen.columns.length; level++)
        {
            if (screen.columns[level].type == 1)
            {
                // Type 1 columns are rewritten in place; any other type is passed to measureColumn
                // with the same label.
                clearBuffer(screen.columns[level].lines[0]);
                screen.columns[level].lines[0].append((new StringBuffer()).append(strings[48]).append(Integer.toString(level)).toString());
            } else
            {
                screen.measureColumn(level, (new StringBuffer()).append(strings[48]).append(Integer.toString(level)).toString());
            }
        }
    }

    /**
     * Frees image 0, shows the first transitionB text and enters state 2 at stage 0, with
     * nameSubmitTime as the start of the 5 s intro.
     */
    public final void showIntro()
    {
        releaseImage(0);
        showText(GameTables.transitionB[0]);
        counterH = 0;
        nameSubmitTime = currentTime();
        state = 2;
    }

    /**
     * Leaves the game: frees music players 1-3 and every game image, and queues the menu images.
     * menu is kept in nextMenu so that code 35 opens that menu after loading.
     */
    public final void openMenu(byte menu)
    {
        releasePlayer(1);
        releasePlayer(2);
        releasePlayer(3);
        releaseImage(24);
        releaseImage(25);
        releaseImage(26);
        releaseImage(27);
        releaseImage(30);
        releaseImage(2);
        releaseImage(3);
        releaseImage(4);
        releaseImage(5);
        releaseImage(29);
        releaseImage(31);
        releaseImage(7);
        releaseImage(23);
        screen.clear();
        clearText();
        state = 4;
        pendingState = 2;
        nextMenu = menu;
        requestCount = 0;
        startImageLoad(6);
        startImageLoad(7);
        startImageLoad(23);
        // With no image queued, the progress bar is hidden at once; case 2 in updateGame then
        // waits for loadNextImage to return -1.
        if (requestCount == 0)
            loadedCount = -1;
    }

    // reads the level: time limit, move thresholds, player and box start cells, board size and tiles
    protected final void parseLevel(int level)
    {
        // Any exception, for example data shorter than its header says, ends parsing silently with
        // whatever fields were set so far.
        try
        {
            // The old marker index array is dropped before the level data is read, so the gc call
            // can reclaim it first.
            markerIndices = null;
            System.gc();


            // Data layout: byte 0 is skipped, and bytes 1 and 2 are the time limit, low byte
            // first. Then come three 16-bit move limits (high, mid, low), the start x and y, a box
            // count with one x, y pair per box, the board width and height, and width * height
            // tile bytes. Example: bytes 0x2C and 0x01 at 1 and 2 give a limit of 300.
            byte data[] = readLevelData(level);
            // offset ends at 3 after these steps, just past the two time bytes that are read
            // directly by index.
            int offset = 0 + 1;
            offset++;
            offset++;
            int time = data[1] & 0xff | (data[2] << 8 & 0xff00);
            timeLimit = time;
            timeLeft = time;
            limitHigh = (data[offset++] & 0xff) | (data[offset++] << 8 & 0xff00);
            limitMid = (data[offset++] & 0xff) | (data[offset++] << 8 & 0xff00);
            limitLow = (data[offset++] & 0xff) | (data[offset++] << 8 & 0xff00);

            int startX = data[offset++] & 0xff;
            int startY = data[offset++] & 0xff;
            // Resets the player at the start cell, with 19-pixel tiles and the screen size.
            effects.reset(startX, startY, 19, 19, screenWidth, screenHeight);


            moverCount = data[offset++] & 0xff;


            for (int i = 0; i < moverCount; i++)
            {

                int boxX = data[offset++] & 0xff;
                int boxY = data[offset++] & 0xff;
                movers[i].reset(boxX, boxY, 19, 19, screenWidth, screenHeight);
            }


            boardWidth = data[offset++] & 0xff;
            boardHeight = data[offset++] & 0xff;
            int tileCount = boardWidth * boardHeight;

            // A board wider than the screen is shifted so the start column sits mid-screen, then
            // clamped to an edge. Example: visibleCols 12 (half 6) and startX 2 give (6 - 2) * 19
            // = 76, which is clamped to 0. On a 24-wide board, startX 20 gives a negative offset,
            // replaced by screenWidth - 456 to align the right edge.
            if (boardWidth * 19 > screenWidth)
            {

                boardOffsetX = ((visibleCols >> 1) - startX) * 19;
                if (boardOffsetX > 0 && startX < visibleCols >> 1)
                    boardOffsetX = 0;
                if (boardOffsetX < 0 && boardWidth - startX < visibleCols >> 1)
                    boardOffsetX = screenWidth - (boardWidth * 19);
                canScrollX = true;
            } else
            {
                // A board that fits is centred at (screenWidth - boardWidth * 19) / 2, since
                // subtraction binds before the shift.
                boardOffsetX = screenWidth - (boardWidth * 19) >> 1;
                canScrollX = false;
            }
            // The height test uses one row less than the board, and the centred case also
            // subtracts one tile height: a 320-pixel screen and 10 rows give (320 - 19 - 190) / 2
            // = 55.
            if ((boardHeight - 1) * 19 > screenHeight)
            {

                boardOffsetY = ((visibleRows >> 1) - startY) * 19;
                if (boardOffsetY > 0 && startY < visibleRows >> 1)
                    boardOffsetY = 0;
                if (boardOffsetY < 0 && boardHeight - startY < visibleRows >> 1)
                    boardOffsetY = screenHeight - (boardHeight * 19);
                canScrollY = true;
            } else
            {
                boardOffsetY = screenHeight - 19 - (boardHeight * 19) >> 1;
                canScrollY = false;
            }
            int col = 0;
            int row = 0;
            int targetIndex = 0;
            int markerCount = 0;
            // col and row follow the flat index, so each goal tile is stored in targets as its
            // (col, row).
            for (int i = 0; i < tileCount; i++)
            {

                tiles[i] = (byte)(data[offset++] & 0xff);
                if (isMarkerTile(tiles[i]))
                    markerCount++;
                if (isGoalTile(tiles[i]))
                    targets[targetIndex++].setPosition(col, row);
                if (++col >= boardWidth)
                {
                    col = 0;
                    row++;
                }
            }

            System.gc();
            // Sized from the count above, then filled with the flat indices of the same tiles in a
            // second pass.
            markerIndices = new byte[markerCount];
            int k = 0;
            for (int i = 0; i < tiles.length; i++)
                if (isMarkerTile(tiles[i]))
                    markerIndices[k++] = (byte)i;

        } catch (Exception exception)
        {
        }

    }

    // loading screen with an optional progress bar
    public static void drawLoading(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        if (titleScreen)
        {
            g.setColor(16777215);
        } else
        {
            g.setColor(0);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The loading text sits mid-screen, and the bar goes 7 pixels below it.
        int textY = screenHeight - BitmapFont.lineHeight() >> 1;
        if (loadedCount != -1)
        {
            int barY = textY + BitmapFont.lineHeight() + 7;
            int barWidth = screenWidth - 8;
            // Multiplying before dividing keeps the fraction: a 240-pixel screen gives barWidth
            // 232, and 3 of 13 images loaded fill 53 pixels.
            int filled = barWidth * loadedCount / requestCount;
            g.setColor(5987402);
            g.fillRect(4, barY, filled, 6);
            g.setColor(4145458);
            g.drawRect(3, barY - 1, barWidth, 6);
        }
        textRenderer.drawText(g, strings[88], screenWidth >> 1, textY, 17);
    }

    /**
     * Chooses what to draw from pendingState alone; state is not consulted. Codes 1, 2 and 12
     * share the loading screen, and 14 and 15 show strings[111] over image 6 while updateGame runs
     * the send.
     */
    public final void drawGame(Graphics g)
    {
        switch (pendingState)
        {
        case 1:
        case 2:
        case 12:
            drawLoading(g);
            return;

        case 3:
        case 9:
            drawMenuBox(g);
            return;

        case 4:
            drawStats(g);
            return;

        case 5:
            drawBoard(g);
            return;

        case 6:
            drawScore(g);
            return;

        case 7:
        case 8:
            drawResults(g);
            return;

        case 10:
        case 11:
            setClip(g, 0, 0, screenWidth, screenHeight);
            // Codes 10 and 11 draw image 2 centred and the wrapped text with alignment 20; code 13
            // uses the anchor stored by showDialog.
            drawImage(2, screenWidth >> 1, screenHeight >> 1, 3);
            drawGameOverlay(g, 20);
            return;

        case 13:
            setClip(g, 0, 0, screenWidth, screenHeight);
            drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
            drawGameOverlay(g, dialogAnchor);
            return;

        case 14:
        case 15:
            setClip(g, 0, 0, screenWidth, screenHeight);
            drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
            textRenderer.drawText(g, strings[111], screenWidth >> 1, screenHeight >> 1, 3);
            break;

        default:
            break;
        }
    }



    /**
     * Draws a menu. The background depends on pendingState, and the title column is centred. Then
     * come the visible items from minSelection to maxSelection, with a marker on the selected one,
     * arrows when more items lie above or below, and the two soft-key labels at the bottom.
     */
    protected final void drawMenuBox(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        switch (pendingState)
        {
        case 3:
            if (titleScreen)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else
            {
                drawImageAt(6, screenWidth - imageWidth(6) >> 1, screenHeight - imageHeight(6) >> 1);
            }
            break;

        case 9:
            drawImageAt(2, screenWidth - imageWidth(2) >> 1, screenHeight - imageHeight(2) >> 1);
            break;

        default:
            break;
        }
        if (screen != null)
        {
            int x = screen.x + (screen.width >> 1);
            // Content is centred vertically: a 280-pixel area with 200 pixels used starts 40
            // pixels down.
            int y = screen.y + (screen.height - screen.usedHeight >> 1);
            if (screen.hasFirstColumn)
            {
                for (int line = screen.columns[0].firstLine; line <= screen.columns[0].lastLine; line++)
                {
                    if (line != screen.columns[0].firstLine)
                        y += 2;
                    textRenderer.drawText(g, screen.columns[0].lines[line].toString(), x, y, 17);
                    y += BitmapFont.lineHeight();
                }

                y += 7;
            }
            int alignment;
            // The name-entry menu centres its items on x; every other menu starts them at the left
            // edge of a cellWidth-wide column centred in the screen area.
            if (screen.menuId == 2)
            {
                alignment = 17;
            } else
            {
                x = screen.x + (screen.width - screen.cellWidth >> 1);
                alignment = 20;
            }
            if (blinkOn && screen.minSelection > 1)
                drawSpriteSet(8, screenWidth - 4, y);
            for (int i = screen.minSelection; i <= screen.maxSelection; i++)
            {
                if (i == screen.selected)
                    if (screen.menuId == 2)
                    {
                        // blinking cursor over the first free character of the name
                        if (!nameEntered && blinkOn)
                        {
                            // The cursor covers the first '.' of the padded name and is as wide as
                            // a '.'. Its x is the left edge of the centred text plus the advance
                            // of the text before the dot, so with "AB...." it sits over the third
                            // character.
                            int dotWidth = textRenderer.getCharWidth('.');
                            clearBuffer(nameInput);
                            int dotIndex;
                            if ((dotIndex = screen.columns[i].lines[0].toString().indexOf('.')) != -1)
                            {
                                nameInput.append(screen.columns[i].lines[0].toString().substring(0, dotIndex));
                                int cursorX = x - (textRenderer.getStringWidth(screen.columns[i].lines[0].toString()) >> 1) + textRenderer.getStringAdvance(nameInput.toString());
                                setClip(g, cursorX, y, dotWidth, BitmapFont.lineHeight());
                                g.setColor(16777215);
                                g.fillRect(cursorX, y, dotWidth, BitmapFont.lineHeight());
                            }
                        }
                    } else if (screen.menuId == 11)
                    {
                        // volume bar
                        int barX = screenWidth >> 3;
                        int barHeight = BitmapFont.lineHeight();
                        int barWidth = screenWidth - (barX << 1);
                        setClip(g, barX - 1, y - 1, barWidth + 2, barHeight + 2);
                        g.setColor(5987402);
                        g.fillRect(barX - 1, y - 1, barWidth + 2, barHeight + 2);
                        g.setColor(12711858);
                        // The fill width is volume * barWidth / 100: on a 240-pixel screen the bar
                        // starts at 30 and is 180 wide, so volume 40 fills 72 pixels.
                        g.fillRect(barX, y, volume * barWidth / 100, barHeight);
                        int labelY = y + barHeight + 2;
                        textRenderer.drawText(g, "0", barX, labelY, 20);
                        textRenderer.drawText(g, "100", barX + barWidth, labelY, 24);
                    } else
                    {
                        // Other menus mark the selected item with image 7, drawn 2 pixels left of
                        // the text and centred on the line height.
                        int markWidth = imageWidth(7);
                        int markHeight = imageHeight(7);
                        int markX = x - markWidth - 2;
                        int markY = y + (BitmapFont.lineHeight() - markHeight >> 1);
                        setClip(g, markX, markY, markWidth, markHeight);
                        drawImageAt(7, markX, markY);
                    }
                for (int line = screen.columns[i].firstLine; line <= screen.columns[i].lastLine; line++)
                {
                    if (line != screen.columns[i].firstLine)
                        y += 2;
                    textRenderer.drawText(g, screen.columns[i].lines[line].toString(), x, y, alignment);
                    y += BitmapFont.lineHeight();
                }

                y += 2;
            }

            if (blinkOn && screen.maxSelection < screen.columnCount - 3)
                drawSpriteSet(9, screenWidth - 4, y - 2);
            textRenderer.drawText(g, screen.labelBuffer.toString(), 4, screenHeight - 2, 36);
            textRenderer.drawText(g, screen.valueBuffer.toString(), screenWidth - 4, screenHeight - 2, 40);
        }
    }

    /**
     * Draws the level intro: footer image 2 at the bottom, header image 3 at the top, then the
     * level number, the time and the three move limits as label and value pairs, the score and a
     * prompt. timeLeft still equals the level's time limit here, since parseLevel set both.
     */
    protected static void drawStats(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        imageWidth(2);
        int footerHeight = imageHeight(2);
        drawImageAt(2, 0, screenHeight - footerHeight);
        drawImageAt(3, 0, 0);
        int y = imageHeight(3) + 7;
        textRenderer.drawText(g, (new StringBuffer()).append(strings[91]).append(Integer.toString(levelNumber)).toString(), screenWidth >> 1, y, 17);
        y += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, strings[66], 4, y, 20);
        textRenderer.drawText(g, Integer.toString(timeLeft), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[67], 4, y, 20);
        textRenderer.drawText(g, Integer.toString(limitHigh), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[68], 4, y, 20);
        textRenderer.drawText(g, Integer.toString(limitMid), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[69], 4, y, 20);
        textRenderer.drawText(g, Integer.toString(limitLow), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, (new StringBuffer()).append(strings[77]).append(" ").append(score).toString(), screenWidth >> 1, y, 17);
        y = screenHeight - (BitmapFont.lineHeight() + 2);
        textRenderer.drawText(g, strings[89], screenWidth >> 1, y, 17);
    }

    /**
     * Draws one of two result pages depending on counterH, using anchorX and anchorY as running
     * coordinates. The medal page centres the medal sprite and its bonus text as one row. The
     * points page lists the moves and time left, then the values computeReward stored.
     */
    protected final void drawScore(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        anchorX = imageWidth(2);
        anchorY = imageHeight(2);
        drawImageAt(2, 0, screenHeight - anchorY);
        drawImageAt(4, 0, 0);
        anchorY = imageHeight(4) + 7;
        if (counterH == 0)
        {
            // medal earned for the number of moves
            if (PlayerMotion.getMoveCount() <= limitHigh)
            {
                textRenderer.drawText(g, strings[97], screenWidth >> 1, anchorY, 17);
                clearBuffer(nameInput);
                nameInput.append((new StringBuffer()).append(Integer.toString(600)).append(" ").append(strings[78]).toString());
                // The sprite and text are centred together: with screen 240, sprite 20 and text 80
                // wide, the sprite starts at (240 - 104) / 2 = 68 and the text at 92.
                anchorX = screenWidth - (getSpriteWidth(39) + 4 + textRenderer.getStringWidth(nameInput.toString())) >> 1;
                // The medal row sits halfway between the header and the screen bottom: a header
                // ending at 60 on a 320-pixel screen puts it at 190.
                anchorY = screenHeight + anchorY >> 1;
                drawSpriteSet(5, anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7);
                anchorX += getSpriteWidth(39) + 4;
                textRenderer.drawText(g, nameInput.toString(), anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7, 6);
                textRenderer.drawText(g, strings[100], screenWidth >> 1, anchorY + 7, 17);
            } else
            if (PlayerMotion.getMoveCount() <= limitMid)
            {
                textRenderer.drawText(g, strings[98], screenWidth >> 1, anchorY, 17);
                clearBuffer(nameInput);
                nameInput.append((new StringBuffer()).append(Integer.toString(350)).append(" ").append(strings[78]).toString());
                anchorX = screenWidth - (getSpriteWidth(40) + 4 + textRenderer.getStringWidth(nameInput.toString())) >> 1;
                anchorY = screenHeight + anchorY >> 1;
                drawSpriteSet(6, anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7);
                anchorX += getSpriteWidth(40) + 4;
                textRenderer.drawText(g, nameInput.toString(), anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7, 6);
                textRenderer.drawText(g, strings[101], screenWidth >> 1, anchorY + 7, 17);
            } else
            if (PlayerMotion.getMoveCount() <= limitLow)
            {
                textRenderer.drawText(g, strings[99], screenWidth >> 1, anchorY, 17);
                clearBuffer(nameInput);
                nameInput.append((new StringBuffer()).append(Integer.toString(150)).append(" ").append(strings[78]).toString());
                anchorX = screenWidth - (getSpriteWidth(41) + 4 + textRenderer.getStringWidth(nameInput.toString())) >> 1;
                anchorY = screenHeight + anchorY >> 1;
                drawSpriteSet(7, anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7);
                anchorX += getSpriteWidth(41) + 4;
                textRenderer.drawText(g, nameInput.toString(), anchorX, (anchorY - (getSpriteHeight(39) >> 1)) - 7, 6);
                textRenderer.drawText(g, strings[102], screenWidth >> 1, anchorY + 7, 17);
            }
            anchorY = screenHeight - (BitmapFont.lineHeight() + 2);
            textRenderer.drawText(g, strings[89], screenWidth >> 1, anchorY, 17);
            return;
        }
        textRenderer.drawText(g, strings[90], screenWidth >> 1, anchorY, 17);
        anchorY += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, (new StringBuffer()).append(strings[71]).append(PlayerMotion.getMoveCount()).append(strings[72]).append(timeLeft).toString(), screenWidth >> 1, anchorY, 17);
        anchorY += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, strings[74], 4, anchorY, 20);
        textRenderer.drawText(g, Integer.toString(baseCost), screenWidth - 4, anchorY, 24);
        anchorY += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[75], 4, anchorY, 20);
        textRenderer.drawText(g, Integer.toString(bonusPoints), screenWidth - 4, anchorY, 24);
        anchorY += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[73], 4, anchorY, 20);
        textRenderer.drawText(g, Integer.toString(subtotal), screenWidth - 4, anchorY, 24);
        anchorY += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[76], 4, anchorY, 20);
        textRenderer.drawText(g, Integer.toString(reward), screenWidth - 4, anchorY, 24);
        anchorY += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, (new StringBuffer()).append(strings[77]).append(" ").append(score).toString(), screenWidth >> 1, anchorY, 17);
        anchorY = screenHeight - (BitmapFont.lineHeight() + 2);
        textRenderer.drawText(g, strings[89], screenWidth >> 1, anchorY, 17);
    }

    /**
     * Draws the end-of-game text: the footer image, header image 5, the wrapped header and body
     * lines from showTextWrapped, then the medal tallies with strings[105] after each count, the
     * score and the prompt.
     */
    protected final void drawResults(Graphics g)
    {
        setClip(g, 0, 0, screenWidth, screenHeight);
        imageWidth(2);
        int footerHeight = imageHeight(2);
        drawImageAt(2, 0, screenHeight - footerHeight);
        // On screens narrower than 208 and shorter than 220, the header image is raised 10 pixels
        // to make room for the lines below.
        int y = screenWidth < 208 && screenHeight < 220 ? -10 : 0;
        drawImageAt(5, 0, y);
        y += imageHeight(5) + 7;
        for (int line = 0; line < headerLineCount; line++)
        {
            if (line != 0)
                y += 2;
            textRenderer.drawText(g, optionLines[line].toString(), screenWidth >> 1, y, 17);
            y += BitmapFont.lineHeight();
        }

        y += 7;
        for (int line = 0; line < bodyLineCount && line < helpLines.length; line++)
        {
            if (line != 0)
                y += 2;
            textRenderer.drawText(g, helpLines[line].toString(), 4, y, 20);
            y += BitmapFont.lineHeight();
        }
        y += 7;
        textRenderer.drawText(g, strings[67], 4, y, 20);
        textRenderer.drawText(g, (new StringBuffer()).append(Integer.toString(goldMedals)).append(" ").append(strings[105]).toString(), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[68], 4, y, 20);
        textRenderer.drawText(g, (new StringBuffer()).append(Integer.toString(silverMedals)).append(" ").append(strings[105]).toString(), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 2;
        textRenderer.drawText(g, strings[69], 4, y, 20);
        textRenderer.drawText(g, (new StringBuffer()).append(Integer.toString(bronzeMedals)).append(" ").append(strings[105]).toString(), screenWidth - 4, y, 24);
        y += BitmapFont.lineHeight() + 7;
        textRenderer.drawText(g, (new StringBuffer()).append(strings[77]).append(" ").append(score).toString(), screenWidth >> 1, y, 17);
        y = screenHeight - (BitmapFont.lineHeight() + 2);
        textRenderer.drawText(g, strings[89], screenWidth >> 1, y, 17);
    }

    /**
     * True when no box has type 0. updateMoverStates gives type 1 to boxes on a target, so after
     * it runs this means every box is on one; with no boxes it is true.
     */
    protected static boolean allMoversSettled()
    {
        boolean flag = true;
        for (int i = 0; i < moverCount; i++)
            if (movers[i].getType() == 0)
                flag = false;

        return flag;
    }

    /**
     * True when every box still off a target is the box at (boxX, boxY) and (toX, toY) is a
     * target, so this push lands the last loose box; also true when no box is off a target.
     * handlePlayerMove uses it to hold back the target sound on the final push.
     */
    protected static boolean isTargetCovered(int toX, int toY, int boxX, int boxY)
    {
        boolean flag = true;
        for (int i = 0; i < moverCount; i++)
        {
            if (movers[i].getType() == 0)
            {
                flag = false;
                for (int j = 0; j < targets.length; j++)
                {
                    if (movers[i].getGridX() == boxX && movers[i].getGridY() == boxY && targets[j].isAt(toX, toY))
                    {
                        flag = true;
                        break;
                    }
                }

                if (!flag)
                    return flag;
            }
        }

        return flag;
    }

    protected static void updateMoverStates()
    {
        try
        {
            // Each box is compared with the first moverCount target cells, and setting j to
            // moverCount ends the search at the first match. An exception skips the remaining
            // boxes, which keep their old types.
            for (int i = 0; i < moverCount; i++)
            {
                int boxX = movers[i].getGridX();
                int boxY = movers[i].getGridY();
                boolean flag = false;
                for (int j = 0; j < moverCount; j++)
                    if (targets[j].isAt(boxX, boxY))
                    {
                        flag = true;
                        j = moverCount;
                    }

                if (flag)
                    movers[i].setType(1);
                else
                    movers[i].setType(0);
            }

        }
        catch (Exception exception)
        {
        }
    }

    /**
     * Starts at most one move per call. Nothing happens while the player is still moving;
     * otherwise the hint marker is advanced, then an undo or the move for moveDirection is
     * started. Player codes are 0, 1, 2, 3 for pushes up, down, left, right; 4, 5, 7, 6 for plain
     * walks the same ways; and 32 for undo. Boxes take 0 to 3 in the same directions.
     */
    protected final void handlePlayerMove()
    {
        int boxIndex = -1;
        if (PlayerMotion.moving)
            return;
        // Once cursor.advance(100L) holds, phase 0 advances to phase 1. In phase 2 the marker is
        // removed and the 10 s hint wait restarts.
        if (cursor.cellX != -1 && cursor.cellY != -1 && cursor.advance(100L))
            if (StepTimer.row == 0)
                cursor.queueRow(1, (byte)0);
            else
            if (StepTimer.row == 2)
            {
                lastCheckTime = currentTime();
                cursor.cellX = -1;
                cursor.cellY = -1;
            }
        int px = PlayerMotion.getGridX();
        int py = PlayerMotion.getGridY();
        // undo: pull the last pushed box back
        if (actionHeld == 1 && PlayerMotion.getHistoryLength() > 0 && PlayerMotion.isClear())
        {
            effects.startMove(32, true);
            byte lastMove;
            // The last push code tells where the box now sits next to the player. After a left
            // push (2) it is at px - 1 and is moved right (3), and so on; walks fall to default,
            // and only the player is undone.
            switch (lastMove = PlayerMotion.getCurrentMove())
            {
            default:
                break;

            case 2:
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(px - 1, py))
                        continue;
                    boxIndex = i;
                    break;
                }

                movers[boxIndex].startMove(3, true);
                break;

            case 3:
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(px + 1, py))
                        continue;
                    boxIndex = i;
                    break;
                }

                movers[boxIndex].startMove(2, true);
                break;

            case 1:
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(px, py + 1))
                        continue;
                    boxIndex = i;
                    break;
                }

                movers[boxIndex].startMove(0, true);
                break;

            case 0:
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(px, py - 1))
                        continue;
                    boxIndex = i;
                    break;
                }

                movers[boxIndex].startMove(1, true);
                break;
            }
            return;
        }
        if (moveDirection == 1)
        {
            int x = PlayerMotion.getGridX();
            int y = PlayerMotion.getGridY();
            // A step is refused when the next cell is not passable or holds the hint marker; the
            // marker cell blocks the player and boxes alike.
            if (isPassable(tileAt(x - 1, y)) && (x - 1 != cursor.cellX || y != cursor.cellY))
            {
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(x - 1, y))
                        continue;
                    boxIndex = i;
                    break;
                }

                if (boxIndex != -1)
                {
                    int boxX = movers[boxIndex].getGridX();
                    int boxY = movers[boxIndex].getGridY();
                    if (isPassable(tileAt(boxX - 1, boxY)) && (boxX - 1 != cursor.cellX || boxY != cursor.cellY))
                    {
                        // Two boxes in a row cannot be pushed, so the method returns without
                        // starting any move.
                        for (int i = 0; i < moverCount; i++)
                            if (movers[i].isAt(boxX - 1, boxY))
                                return;

                        // Decided before the move, with the box one cell away and its destination
                        // two. The target sound then plays only when that destination is a target
                        // and this push does not finish the level.
                        pathBlocked = isTargetCovered(PlayerMotion.getGridX() - 2, PlayerMotion.getGridY(), PlayerMotion.getGridX() - 1, PlayerMotion.getGridY());
                        for (int i = 0; i < targets.length; i++)
                        {
                            if (!targets[i].isAt(PlayerMotion.getGridX() - 2, PlayerMotion.getGridY()))
                                continue;
                            if (soundEnabled && !pathBlocked)
                                playMusic(3);
                            break;
                        }

                        movers[boxIndex].startMove(2, true);
                        effects.startMove(2, true);
                    }
                } else
                {
                    effects.startMove(7, true);
                }
            }
        }
        // Right uses the same checks as left with x + 1 and x + 2; a push moves player and box
        // with code 3, and a walk uses 6.
        if (moveDirection == 2)
        {
            int x = PlayerMotion.getGridX();
            int y = PlayerMotion.getGridY();
            if (isPassable(tileAt(x + 1, y)) && (x + 1 != cursor.cellX || y != cursor.cellY))
            {
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(x + 1, y))
                        continue;
                    boxIndex = i;
                    break;
                }

                if (boxIndex != -1)
                {
                    int boxX = movers[boxIndex].getGridX();
                    int boxY = movers[boxIndex].getGridY();
                    if (isPassable(tileAt(boxX + 1, boxY)) && (boxX + 1 != cursor.cellX || boxY != cursor.cellY))
                    {
                        for (int i = 0; i < moverCount; i++)
                            if (movers[i].isAt(boxX + 1, boxY))
                                return;

                        pathBlocked = isTargetCovered(PlayerMotion.getGridX() + 2, PlayerMotion.getGridY(), PlayerMotion.getGridX() + 1, PlayerMotion.getGridY());
                        for (int i = 0; i < targets.length; i++)
                        {
                            if (!targets[i].isAt(PlayerMotion.getGridX() + 2, PlayerMotion.getGridY()))
                                continue;
                            if (soundEnabled && !pathBlocked)
                                playMusic(3);
                            break;
                        }

                        movers[boxIndex].startMove(3, true);
                        effects.startMove(3, true);
                    }
                } else
                {
                    effects.startMove(6, true);
                }
            }
        }
        // Up uses the same checks with y - 1 and y - 2; a push uses code 0 for both, and a walk
        // uses 4.
        if (moveDirection == 8)
        {
            int x = PlayerMotion.getGridX();
            int y = PlayerMotion.getGridY();
            if (isPassable(tileAt(x, y - 1)) && (x != cursor.cellX || y - 1 != cursor.cellY))
            {
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(x, y - 1))
                        continue;
                    boxIndex = i;
                    break;
                }

                if (boxIndex != -1)
                {
                    int boxX = movers[boxIndex].getGridX();
                    int boxY = movers[boxIndex].getGridY();
                    if (isPassable(tileAt(boxX, boxY - 1)) && (boxX != cursor.cellX || boxY - 1 != cursor.cellY))
                    {
                        for (int i = 0; i < moverCount; i++)
                            if (movers[i].isAt(boxX, boxY - 1))
                                return;

                        pathBlocked = isTargetCovered(PlayerMotion.getGridX(), PlayerMotion.getGridY() - 2, PlayerMotion.getGridX(), PlayerMotion.getGridY() - 1);
                        for (int i = 0; i < targets.length; i++)
                        {
                            if (!targets[i].isAt(PlayerMotion.getGridX(), PlayerMotion.getGridY() - 2))
                                continue;
                            if (soundEnabled && !pathBlocked)
                                playMusic(3);
                            break;
                        }

                        effects.startMove(0, true);
                        movers[boxIndex].startMove(0, true);
                    }
                } else
                {
                    effects.startMove(4, true);
                }
            }
        }
        // Down uses the same checks with y + 1 and y + 2; a push uses code 1 for both, and a walk
        // uses 5.
        if (moveDirection == 4)
        {
            int x = PlayerMotion.getGridX();
            int y = PlayerMotion.getGridY();
            if (isPassable(tileAt(x, y + 1)) && (x != cursor.cellX || y + 1 != cursor.cellY))
            {
                for (int i = 0; i < moverCount; i++)
                {
                    if (!movers[i].isAt(x, y + 1))
                        continue;
                    boxIndex = i;
                    break;
                }

                if (boxIndex != -1)
                {
                    int boxX = movers[boxIndex].getGridX();
                    int boxY = movers[boxIndex].getGridY();
                    if (isPassable(tileAt(boxX, boxY + 1)) && (boxX != cursor.cellX || boxY + 1 != cursor.cellY))
                    {
                        for (int i = 0; i < moverCount; i++)
                            if (movers[i].isAt(boxX, boxY + 1))
                                return;

                        pathBlocked = isTargetCovered(PlayerMotion.getGridX(), PlayerMotion.getGridY() + 2, PlayerMotion.getGridX(), PlayerMotion.getGridY() + 1);
                        for (int i = 0; i < targets.length; i++)
                        {
                            if (!targets[i].isAt(PlayerMotion.getGridX(), PlayerMotion.getGridY() + 2))
                                continue;
                            if (soundEnabled && !pathBlocked)
                                playMusic(3);
                            break;
                        }

                        effects.startMove(1, true);
                        movers[boxIndex].startMove(1, true);
                    }
                } else
                {
                    effects.startMove(5, true);
                }
            }
        }
    }

    /**
     * Reads the row-major tile at (x, y). An index outside the 256 entries throws and is caught,
     * giving 20, which isSpecialTile accepts and isPassable rejects.
     */
    protected static byte tileAt(int x, int y)
    {
        try
        {
            return tiles[y * boardWidth + x];
        }
        catch (Exception exception)
        {
            // outside the board
            return 20;
        }
    }

    /**
     * Paints the board in this order: background, visible tiles, hint marker, boxes ordered by
     * row, player, marker overlays, HUD counters, and a banner for turnPhase 0, 2 or 3. Only rows
     * and columns near the scroll position are drawn, two more than fit on screen in each
     * direction.
     */
    protected final synchronized void drawBoard(Graphics g)
    {
        g.setColor(9294181);
        setClip(g, 0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int firstRow;
        // A scrolled board starts at the tile under the screen's top edge: boardOffsetY -95 gives
        // row 5.
        if (canScrollY)
            firstRow = Math.abs(boardOffsetY) / 19;
        else
            firstRow = 0;
        int firstCol;
        if (canScrollX)
            firstCol = Math.abs(boardOffsetX) / 19;
        else
            firstCol = 0;
        int rowsDrawn = 0;
        int rowStart = firstRow * boardWidth;
        int tileY = boardOffsetY + firstRow * 19;
        while (rowsDrawn < visibleRows + 2 && rowStart < boardWidth * boardHeight)
        {
            int col = firstCol;
            int tileX = boardOffsetX + col * 19;
            while (col < visibleCols + firstCol + 2 && col < boardWidth)
            {
                int index = rowStart + col;
                // Tile 15 uses image 10 and tile 16 uses image 0. Other values go through
                // toTileIndex minus 1, so tiles 35 and 1 both use image 0, and tile 3 uses image
                // 2.
                if (tiles[index] == 15)
                    g.drawImage(tileImages[10], tileX, tileY, 20);
                else
                if (tiles[index] == 16)
                    g.drawImage(tileImages[0], tileX, tileY, 20);
                else
                    g.drawImage(tileImages[toTileIndex(tiles[index]) - 1], tileX, tileY, 20);
                col++;
                tileX += 19;
            }
            rowsDrawn++;
            rowStart += boardWidth;
            tileY += 19;
        }

        if (cursor.cellX != -1 && cursor.cellY != -1)
            drawSpriteSet(StepTimer.currentValue(), boardOffsetX + cursor.cellX * 19, boardOffsetY + cursor.cellY * 19);
        setClip(g, 0, 0, screenWidth, screenHeight);
        // boxes are drawn in increasing depth order
        int depth = 0;
        int more = 1;
        while (more != 0)
        {
            // Each pass draws the boxes of one depth and looks for the next larger one. next
            // starts at boardHeight, below the last row, so boxes of every row are drawn.
            int next = boardHeight;
            for (int i = 0; i < moverCount; i++)
            {
                if (movers[i].gridY == depth)
                    movers[i].draw(boardOffsetX, boardOffsetY);
                if (movers[i].gridY > depth && movers[i].gridY < next)
                    next = movers[i].gridY;
            }

            // Example: boxes in rows 2 and 5 on an 8-row board give passes at depths 0, 2, 5 and
            // 8. The pass at 8 finds nothing deeper, next stays 8, and the loop ends.
            if (depth == next)
            {
                more = 0;
                continue;
            }
            depth = next;
        }

        PlayerMotion.draw(boardOffsetX, boardOffsetY);
        // Marker images are drawn after the player, so they appear over it; a flat index of 37 on
        // a 10-wide board is column 7, row 3.
        for (int i = 0; i < markerIndices.length; i++)
            drawImageAt(30, boardOffsetX + (markerIndices[i] & 0xff) % boardWidth * 19, boardOffsetY + (markerIndices[i] & 0xff) / boardWidth * 19);

        // The HUD puts icon 35 at the bottom left, then the move and time counters at the
        // positions loadLevel computed; each number starts 1 pixel right of its sprite, at half
        // the sprite's height.
        drawPackedSprite(GameTables.packedEntries[35], 1, screenHeight - getSpriteHeight(35) - 1, 0, 0);
        drawPackedSprite(GameTables.packedEntries[36], offsetX, offsetY, 0, 0);

        textRenderer.drawText(g, Integer.toString(PlayerMotion.getMoveCount()), offsetX + getSpriteWidth(36) + 1, offsetY + (getSpriteHeight(36) >> 1), 6);

        drawPackedSprite(GameTables.packedEntries[37], marginX, marginY, 0, 0);

        textRenderer.drawText(g, Integer.toString(timeLeft), marginX + getSpriteWidth(37) + 1, marginY + (getSpriteHeight(37) >> 1), 6);

        setClip(g, 0, 0, screenWidth, screenHeight);
        switch (turnPhase)
        {
        default:
            break;

        case 2:
            titleWidth = textRenderer.getStringWidth(strings[84]);
            anchorX = screenWidth - titleWidth >> 1;
            // Banners are centred horizontally and sit half a tile above the vertical middle,
            // inside a frame from drawFrame.
            anchorY = screenHeight - BitmapFont.lineHeight() - 19 >> 1;
            drawFrame(g, anchorX, anchorY, titleWidth, 5987402, 4145458);
            textRenderer.drawText(g, strings[84], anchorX, anchorY, 20);
            break;

        case 3:
            titleWidth = textRenderer.getStringWidth(strings[85]);
            anchorX = screenWidth - titleWidth >> 1;
            anchorY = screenHeight - BitmapFont.lineHeight() - 19 >> 1;
            drawFrame(g, anchorX, anchorY, titleWidth, 5987402, 4145458);
            textRenderer.drawText(g, strings[85], anchorX, anchorY, 20);
            break;

        case 1:
            break;

        case 0:
            titleWidth = textRenderer.getStringWidth(strings[83]);
            anchorX = screenWidth - titleWidth >> 1;
            anchorY = screenHeight - BitmapFont.lineHeight() - 19 >> 1;
            drawFrame(g, anchorX, anchorY, titleWidth, 5987402, 4145458);
            textRenderer.drawText(g, strings[83], anchorX, anchorY, 20);
            break;
        }
    }

    /**
     * The border is one pixel larger on each side than the fill. With width 100 at x, the border
     * runs from x - 6 to x + 104 and the fill from x - 5 to x + 103.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int fillColor, int borderColor)
    {
        g.setColor(borderColor);
        g.drawRect(x - 6, y - 6, width + 10, BitmapFont.lineHeight() + 10);
        g.setColor(fillColor);
        g.fillRect(x - 5, y - 5, width + 9, BitmapFont.lineHeight() + 9);
    }

    /**
     * A positive score decides which menu follows the end of play in updateGame cases 7 and 8.
     */
    public static boolean hasRewards()
    {
        if (score > 0)
            return true;
        return false;
    }

    // restarts the current level
    public final void initGame()
    {

        loadLevel(levelNumber, true);
    }

    /**
     * Switches drawing back to the board and leaves turnPhase and the clocks alone. After a pause,
     * the once-per-second check therefore drops timeLeft by at most one and restarts the second
     * from then.
     */
    public static void resumePlay()
    {
        pendingState = 5;
    }

    /**
     * Maps tile values 35 to 51 onto 1 to 17 and returns any other value unchanged; drawBoard
     * subtracts 1 to get the tile image index.
     */
    protected static byte toTileIndex(byte byte_x)
    {

        switch (byte_x)
        {
        case 35:
            return 1;

        case 36:
            return 2;

        case 37:
            return 3;

        case 38:
            return 4;

        case 39:
            return 5;

        case 40:
            return 6;

        case 41:
            return 7;

        case 42:
            return 8;

        case 43:
            return 9;

        case 44:
            return 10;

        case 45:
            return 11;

        case 46:
            return 12;

        case 47:
            return 13;

        case 48:
            return 14;

        case 49:
            return 15;

        case 50:
            return 16;

        case 51:
            return 17;
        }
        return byte_x;
    }

    /**
     * Values 1 to 14: the only tiles pickHintCell offers for the hint marker, and one of the
     * groups isPassable accepts.
     */
    private static boolean isPlainTile(byte byte_x)
    {
        if (byte_x == 1 || byte_x == 2 || byte_x == 3 || byte_x == 4 || byte_x == 5 || byte_x == 6 || byte_x == 7 || byte_x == 8 || byte_x == 9 || byte_x == 10 || byte_x == 11 || byte_x == 12 || byte_x == 13 || byte_x == 14)
            return true;
        return false;
    }

    /**
     * Values 15 to 24, which include the marker tiles 15 and 16 and the off-board value 20 from
     * tileAt; findHintDirection never shoves the player onto them.
     */
    private static boolean isSpecialTile(byte byte_x)
    {
        if (byte_x == 22 || byte_x == 23 || byte_x == 24 || byte_x == 15 || byte_x == 16 || byte_x == 17 || byte_x == 18 || byte_x == 19 || byte_x == 20 || byte_x == 21)
            return true;
        return false;
    }

    /**
     * Values 25 to 31; parseLevel records each one as a target cell, and isPassable accepts them.
     */
    private static boolean isGoalTile(byte byte_x)
    {
        if (byte_x == 25 || byte_x == 26 || byte_x == 27 || byte_x == 28 || byte_x == 29 || byte_x == 30 || byte_x == 31)
            return true;
        return false;
    }

    private static boolean isMarkerTile(byte byte_x)
    {
        if (byte_x == 15 || byte_x == 16)
            return true;
        return false;
    }

    /**
     * Accepts 1 to 16 and 25 to 31. Everything else, including 17 to 24 and the off-board 20,
     * blocks both the player and pushed boxes.
     */
    private boolean isPassable(byte byte_x)
    {
        if (isPlainTile(byte_x) || isGoalTile(byte_x) || isMarkerTile(byte_x))
            return true;
        return false;
    }

    /**
     * Returns 0 for an out-of-range index or an image that is not loaded, so layout code can call
     * it before loading.
     */
    public static int imageWidth(int i)
    {
        if (i >= 0 && i < images.length && images != null && images[i] != null)
            return images[i].getWidth();
        return 0;
    }

    public static int imageHeight(int i)
    {
        if (i >= 0 && i < images.length && images != null && images[i] != null)
            return images[i].getHeight();
        return 0;
    }

    // wraps s into lines of at most the given width ('|' forces a break);
    // returns the widest line in the high 32 bits, the line count in bits 16-31
    // and the largest value returned by appendToBuffer in the low 16 bits
    public final long appendLine(StringBuffer stringBuffer[], String s, int maxWidth)
    {
        // A word ends at a space, a period, a '|' or the last character. Each finished word joins
        // the current line if the line stays within maxWidth; otherwise the line is flushed and
        // the word starts the next one. layoutText passes null buffers and uses only the packed
        // sizes.
        int linesAdded = 0;
        int langId = 0;
        long longLineLength = 0L;
        if (s != null)
        {
            StringBuffer currentLine = new StringBuffer(60);
            StringBuffer currentWord = new StringBuffer(20);
            if (stringBuffer != null)
            {
                for (int j = 0; j < stringBuffer.length; j++)
                    clearBuffer(stringBuffer[j]);

            }
            for (int i = 0; i < s.length(); i++)
            {
                char ch;
                if ((ch = s.charAt(i)) != '|')
                    currentWord.append(ch);
                // The space or period that ends a word stays in it, so "Hi." keeps its period.
                // Widths are measured on the trimmed word, but the untrimmed word is appended.
                if (ch == '|' || ch == ' ' || ch == '.' || i == s.length() - 1)
                {
                    // If the word would overflow, the current line is flushed (after splitting a
                    // word that is too wide on its own), and the word begins the next line.
                    if (textRenderer.getStringWidth(currentLine.toString()) + textRenderer.getStringWidth(currentWord.toString().trim()) > maxWidth)
                    {
                        if (textRenderer.getStringWidth(currentWord.toString()) > maxWidth)
                        {
                            // the word alone is too wide: split it over several lines
                            while (currentWord.length() > 0)
                            {
                                char first = currentWord.charAt(0);
                                if (textRenderer.getStringWidth(currentLine.toString()) + textRenderer.getCharWidth(first) > maxWidth)
                                {
                                    if (textRenderer.getStringWidth(currentWord.toString()) > maxWidth)
                                    {
                                        int lineWidth = textRenderer.getStringWidth(currentLine.toString().trim());
                                        int stored = appendToBuffer(stringBuffer, linesAdded++, currentLine.toString().trim());
                                        if (stored > langId)
                                            langId = stored;
                                        if (lineWidth > longLineLength)
                                            longLineLength = lineWidth;
                                        clearBuffer(currentLine);
                                        continue;
                                    }
                                    break;
                                }
                                currentLine.append(first);
                                currentWord.deleteCharAt(0);
                            }
                        }
                        int lineWidth = textRenderer.getStringWidth(currentLine.toString().trim());
                        int stored = appendToBuffer(stringBuffer, linesAdded++, currentLine.toString().trim());
                        if (stored > langId)
                            langId = stored;
                        if (lineWidth > longLineLength)
                            longLineLength = lineWidth;
                        // At a forced break or at the end of the text, the word is also flushed at
                        // once as a line of its own, so nothing is left pending.
                        if (ch == '|' || i == s.length() - 1)
                        {
                            int wordWidth = textRenderer.getStringWidth(currentWord.toString().trim());
                            int wordStored = appendToBuffer(stringBuffer, linesAdded++, currentWord.toString().trim());
                            if (wordStored > langId)
                                langId = wordStored;
                            if (wordWidth > longLineLength)
                                longLineLength = wordWidth;
                            clearBuffer(currentLine);
                        } else
                        {
                            clearBuffer(currentLine);
                            currentLine.append(currentWord.toString());
                        }
                    } else
                    if (ch == '|' || i == s.length() - 1)
                    {
                        currentLine.append(currentWord.toString());
                        int lineWidth = textRenderer.getStringWidth(currentLine.toString().trim());
                        int stored = appendToBuffer(stringBuffer, linesAdded++, currentLine.toString().trim());
                        if (stored > langId)
                            langId = stored;
                        if (lineWidth > longLineLength)
                            longLineLength = lineWidth;
                        // Only a '|' empties the line here; at the end of the text, the loop ends
                        // anyway.
                        if (ch == '|')
                            clearBuffer(currentLine);
                    } else
                    {
                        currentLine.append(currentWord.toString());
                    }
                    clearBuffer(currentWord);
                }
            }

        }
        System.gc();
        // Packing example: a widest line of 100, 3 lines and a largest stored value of 12 give
        // (100 << 32) | (3 << 16) | 12. Callers read the line count with >> 16 & 65535 and the low
        // field with & 65535.
        return longLineLength << 32 << 0 | linesAdded << 16 & 0xffff0000L | langId & 65535L;
    }

    /**
     * Records where to return after name entry and resets the key-repeat state. When menu 2 is
     * open, column 1 shows the name padded, so "BOB" appears as "BOB...", and nameLength starts at
     * 3.
     */
    public final void prepareNameEntry(byte returnState, byte returnMenu, int returnItem)
    {
        this.returnState = returnState;
        this.returnMenu = returnMenu;
        this.returnItem = returnItem;
        keyRepeatIndex = 0;
        lastKeyTime = 0L;
        nameEntered = false;

        lastKey = -1;
        if (screen.menuId == 2)
        {
            // show the current name padded with dots to six characters
            clearBuffer(screen.columns[1].lines[0]);
            screen.columns[1].lines[0].append(playerName.toString());
            for (int j = playerName.length(); j < 6; j++)
                screen.columns[1].lines[0].append('.');

            nameLength = playerName.length();
        }
    }

    /**
     * Copies the wrapped body lines of the first transitionA text into landscapeLines, then frees the
     * text buffers.
     */
    private void initTextPanel()
    {
        // layoutText gets screenHeight as the width and screenWidth as the height, so these lines
        // are wrapped to the screen's height in pixels.
        layoutText(GameTables.transitionA, 0, 0, screenHeight, screenWidth);
        showText(GameTables.transitionA[0]);
        if (helpLines != null)
        {
            // Copies the text into new buffers, so the copies outlive the clearText call below.
            landscapeLines = new StringBuffer[helpLines.length];
            for (int i = 0; i < helpLines.length; i++)
            {
                landscapeLines[i] = new StringBuffer(helpLines[i].length());
                landscapeLines[i].append(helpLines[i].toString());
            }

        }
        clearText();
    }

    /**
     * Opens dialog from transitionC. anchor is kept in dialogAnchor, which drawGame passes to
     * drawGameOverlay as the anchor.
     */
    public final void showDialog(byte dialog, int anchor)
    {
        // State 6 with pendingState 13 makes updateGame read the dialog keys at once, skipping the
        // one-call setup of pendingState 12; layoutText must already have set up buffers for
        // transitionC.
        state = 6;
        pendingState = 13;
        dialogId = dialog;
        dialogAnchor = anchor;
        showText(GameTables.transitionC[dialogId]);
    }

    // sets the text area and allocates line buffers large enough for every text of the tables
    private void layoutText(byte abyte0[][], int left, int top, int width, int height)
    {
        // The area is kept in itemHeight, pageIndex, pageCount and scrollOffset, which
        // showTextWrapped and drawGameOverlay read as left, top, width and height. In each text
        // entry, index 0 is the header, the last entry is the right label, the one before it is
        // the left label, and the rest are body texts; -1 marks an empty slot.
        itemHeight = left;
        pageIndex = top;
        pageCount = width;
        scrollOffset = height;
        short bodyLines = 0;
        short bodyWidth = 0;
        int leftLength = 0;
        int rightLength = 0;
        short headerLines = 0;
        short headerWidth = 0;
        for (int i = 0; i < abyte0.length; i++)
            for (int j = 0; j < abyte0[i].length; j++)
            {
                byte langId;
                if ((langId = abyte0[i][j]) != -1 && strings[langId] != null)
                    if (j == 0)
                    {
                        // Header and body texts are measured by wrapping them with null buffers at
                        // the area width. The largest line count sets how many buffers are made,
                        // and the largest low field sets their capacity.
                        if (strings[langId].length() > headerWidth)
                        {
                            long packedSize;
                            short h1;
                            if ((h1 = (short)((packedSize = appendLine(null, strings[langId], pageCount)) >> 16 & 65535L)) > headerLines)
                                headerLines = h1;
                            short w5;
                            if ((w5 = (short)(packedSize & 65535L)) > headerWidth)
                                headerWidth = w5;
                        }
                    } else
                    if (j == abyte0[i].length - 1)
                    {
                        // Labels are never wrapped here, so their buffers are sized by character
                        // count.
                        if (strings[langId].length() > rightLength)
                            rightLength = strings[langId].length();
                    } else
                    if (j == abyte0[i].length - 2)
                    {
                        if (strings[langId].length() > leftLength)
                            leftLength = strings[langId].length();
                    } else
                    {
                        long packedSize;
                        short h1;
                        if ((h1 = (short)((packedSize = appendLine(null, strings[langId], pageCount)) >> 16 & 65535L)) > bodyLines)
                            bodyLines = h1;
                        short w5;
                        if ((w5 = (short)(packedSize & 65535L)) > bodyWidth)
                            bodyWidth = w5;
                    }

            }

        helpLines = new StringBuffer[bodyLines];
        for (int i = 0; i < bodyLines; i++)
            helpLines[i] = new StringBuffer(bodyWidth);

        optionLines = new StringBuffer[headerLines];
        for (int i = 0; i < headerLines; i++)
            optionLines[i] = new StringBuffer(headerWidth);

        leftLabel = new StringBuffer(leftLength);
        rightLabel = new StringBuffer(rightLength);
    }

    /**
     * Drops all text buffers and turns blinking off. Any later showText needs a new layoutText
     * first, since showTextWrapped writes into leftLabel and rightLabel.
     */
    private void clearText()
    {
        if (helpLines != null)
        {
            for (int i = 0; i < helpLines.length; i++)
                helpLines[i] = null;

            helpLines = null;
        }
        optionLines = null;
        leftLabel = null;
        rightLabel = null;
        blinkOn = false;
        System.gc();
    }

    /**
     * Wraps to the width of the current text area.
     */
    private void showText(byte abyte0[])
    {
        showTextWrapped(abyte0, pageCount);
    }

    /**
     * Fills the header, body and label buffers from one text entry, then picks the first body
     * window: selectedIndex 0 and menuOffset at the last line that fits the area's height.
     * menuHeight adds 3, one lineHeight plus lineHeight + 2 for each further header line, and 3
     * more; then lineHeight for the first body line and lineHeight + 2 for each one after.
     */
    private void showTextWrapped(byte abyte0[], int i)
    {
        blinkOn = true;
        headerLineCount = 0;
        bodyLineCount = 0;
        for (int j = 0; j < abyte0.length; j++)
        {
            byte langId = abyte0[j];
            if (j == 0)
            {
                if (langId != -1 && strings[langId] != null)
                    headerLineCount = (int)(appendLine(optionLines, strings[langId], i) >> 16 & 65535L);
            } else
            if (j == abyte0.length - 1)
            {
                rightLabel.delete(0, rightLabel.length());
                if (langId != -1 && strings[langId] != null)
                {
                    rightLabel.append(strings[langId]);
                    appendLine(null, strings[langId], i);
                }
            } else
            if (j == abyte0.length - 2)
            {
                leftLabel.delete(0, leftLabel.length());
                if (langId != -1 && strings[langId] != null)
                {
                    leftLabel.append(strings[langId]);
                    appendLine(null, strings[langId], i);
                }
            } else
            if (langId != -1 && strings[langId] != null && helpLines != null)
                bodyLineCount = (int)(appendLine(helpLines, strings[langId], i) >> 16 & 65535L);
        }

        selectedIndex = 0;
        menuOffset = bodyLineCount - 1;
        menuHeight = 0;
        if (headerLineCount > 0)
        {
            menuHeight += 3;
            menuHeight += BitmapFont.lineHeight() + (BitmapFont.lineHeight() + 2) * (headerLineCount - 1);
            menuHeight += 3;
        }
        // find the last body line that still fits
        for (int line = 0; line < bodyLineCount; line++)
        {

            int factor;
            if (line == 0)
                factor = BitmapFont.lineHeight();
            else
                factor = BitmapFont.lineHeight() + 2;

            // Example with lineHeight 12, no header and a 60-pixel area: the totals are 12, 26, 40
            // and 54, and 68 would overflow, so menuOffset becomes 3 and four lines show. If all
            // lines fit, menuOffset stays bodyLineCount - 1.
            if (menuHeight + factor > scrollOffset)
            {
                menuOffset = line - 1;
                return;
            }
            menuHeight += factor;
        }

    }

    /**
     * Draws a dialog's or help screen's text inside the area from layoutText, centred vertically
     * by menuHeight: the header centred, then body lines selectedIndex to menuOffset, scroll
     * arrows and the two labels. Bit 4 of alignment (Graphics.LEFT) puts body text at the area's
     * left edge, and bit 1 (Graphics.HCENTER) puts it at the centre.
     */
    public final void drawGameOverlay(Graphics g, int alignment)
    {
        int x = itemHeight + (pageCount >> 1);
        // For example, a 280-pixel area with menuHeight 100 starts 90 pixels below its top.
        int y = pageIndex + (scrollOffset - menuHeight >> 1);

        if (headerLineCount > 0)
        {
            BitmapFont.lineHeight();
            BitmapFont.lineHeight();
        }

        if (headerLineCount > 0)
        {
            y += 3;
            for (int line = 0; line < headerLineCount; line++)
            {
                if (line != 0)
                    y += 2;
                textRenderer.drawText(g, optionLines[line].toString(), x, y, 17);
                y += BitmapFont.lineHeight();
            }

            y += 6;
        }
        if (blinkOn && selectedIndex > 0)
            drawSpriteSet(8, screenWidth - 4, y);
        if ((alignment & 4) == 4)
            x = itemHeight;
        else if ((alignment & 1) == 1)
            x = itemHeight + (pageCount >> 1);

        if (dialogId == 1)
        {
            // high score table
            for (int line = selectedIndex; line <= menuOffset && line < helpLines.length; line++)
            {
                if (line != 0)
                    y += 2;
                // For dialog 1, each visible row shows a rank, a name and a value from nameBuffers
                // and nameValues. Rows with an empty name or a value of 0 or less are left blank
                // but still take space.
                int nameX = 4 + getSpriteWidth(42);
                if (nameBuffers[line].length() > 0 && nameValues[line] > 0)
                {
                    textRenderer.drawText(g, (new StringBuffer()).append(line + 1).append(". ").append(nameBuffers[line].toString()).toString(), nameX, y, 20);

                    textRenderer.drawText(g, Integer.toString(nameValues[line]), screenWidth - (4 + getSpriteWidth(42)), y, 24);

                }

                // In pendingState 10, row highlightRow gets the blinking image 7 to the left of the
                // name.
                if (pendingState == 10 && line == highlightRow && blinkOn)
                {
                    int markWidth = imageWidth(7);
                    int markHeight = imageHeight(7);
                    int markX = nameX - (markWidth + 1);
                    int markY = y + (BitmapFont.lineHeight() - markHeight >> 1);

                    setClip(g, markX, markY, markWidth, markHeight);
                    drawImageAt(7, markX, markY);
                }
                y += BitmapFont.lineHeight();
            }

        } else
        {
            for (int line = selectedIndex; line <= menuOffset && line < helpLines.length; line++)
            {
                if (line != 0)
                    y += 2;

                textRenderer.drawText(g, helpLines[line].toString(), x, y, alignment);
                y += BitmapFont.lineHeight();
            }

        }
        // The down arrow shows while lines remain below the window; it is drawn just above the
        // label row.
        if (blinkOn && menuOffset < bodyLineCount - 1)
            drawSpriteSet(9, screenWidth - 4, (screenHeight - 4 - BitmapFont.lineHeight()) - 2);
        if (leftLabel.length() > 0)
            textRenderer.drawText(g, leftLabel.toString(), 4, screenHeight - 2, 36);
        if (rightLabel.length() > 0)
            textRenderer.drawText(g, rightLabel.toString(), screenWidth - 4, screenHeight - 2, 40);
    }

    // runs the action that was queued for the end of the fade
    private void resumeFrom()
    {
        // Each drawParam value picks the next screen, and values not listed do nothing. fadeIn
        // runs after every case, so every fade-out is followed by a fade-in.
        switch (drawParam)
        {
        case 0:
            screen.open((byte)1, 1);
            break;

        case 1:
            screen.open((byte)0, 1);
            break;

        case 2:
            showDialog((byte)2, 20);
            break;

        case 4:
            showDialog((byte)0, 20);
            break;

        case 5:
            // Several cases return to menu 0 in state 4 with pendingState 3, each starting at a
            // different item (5, 3, 1 or 6).
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 5);
            break;

        case 6:
            stopMusic(0);
            state = 4;
            pendingState = 15;
            break;

        case 7:
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 3);
            break;

        case 37:
        case 42:
        case 43:
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 1);
            break;

        case 3:
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 6);
            break;

        case 9:
            screen.open((byte)0, 4);
            break;

        case 11:
            screen.open((byte)0, 2);
            break;

        // A new game starts from level 1. While gamesStarted is below 2, showTutorial is set and the
        // counter saved, which routes the load through code 24.
        case 12:
            loadLevel(1, false);
            if (gamesStarted < 2)
            {
                showTutorial = true;
                gamesStarted++;
                saveOptions();
            }
            break;

        case 13:
            screen.open((byte)2, 1);
            prepareNameEntry((byte)4, (byte)6, 1);
            break;

        case 40:
            showDialog((byte)3, 17);
            break;

        case 14:
            // Reopens the menu recorded by prepareNameEntry.
            screen.open(returnMenu, returnItem);
            break;

        case 15:
            // Menu 9 opens with item 1 selected when sound is on and item 2 when it is off.
            screen.open((byte)9, soundEnabled ? 1 : 2);
            break;

        case 29:
            showConfirm();
            break;

        case 28:
            showPauseMenu();
            break;

        case 26:
            beginPlay();
            break;

        case 8:
            screen.open((byte)6, 1);
            break;

        case 10:
            buildLevelList();
            break;

        case 16:
            screen.open((byte)6, 2);
            break;

        case 17:
            screen.open((byte)3, 1);
            break;

        case 18:
            screen.open((byte)2, 1);
            prepareNameEntry(returnState, returnMenu, returnItem);
            break;

        case 19:
            quit();
            break;

        case 20:
            nameSubmitTime = currentTime();
            state = 1;
            break;

        case 21:
            showIntro();
            break;

        case 46:
            showDialog((byte)5, 17);
            break;

        case 47:
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 3);
            break;

        case 25:
            // Level intro: pendingState 4 with the three clocks restarted; updateGame's case 4
            // then waits for the start key.
            pendingState = 4;
            long now = currentTime();
            nameSubmitTime = now;
            lastTickTime = now;
            timeMarkG = now;
            break;

        case 32:
            resumePlay();
            break;

        case 34:
            openMenu((byte)0);
            break;

        case 36:
            openMenu((byte)7);
            break;

        case 22:
            updateMusic();
            nameSubmitTime = currentTime();
            state = 3;
            break;

        case 45:
            showDialog((byte)4, 17);
            break;

        case 27:
            showScore();
            break;

        case 38:
        case 41:
            state = 4;
            pendingState = 14;
            break;

        case 44:
            showDialog((byte)1, 20);
            break;

        default:
            break;

        // showTutorial is cleared here, so screen 24 appears once per flagged game.
        case 24:
            showTutorial = false;
            pendingState = 11;
            counterH = 0;
            dialogId = 0;
            showText(GameTables.transitionD[dialogId]);
            long start = currentTime();
            nameSubmitTime = start;
            lastTickTime = start;
            timeMarkG = start;
            break;

        case 23:
            state = 4;
            pendingState = 3;
            screen.open((byte)0, 1);
            break;

        case 30:
            // advanceLevel moves on to the next level's intro.
            advanceLevel();
            break;

        case 31:
            pendingState = 9;
            screen.open((byte)4, 1);
            break;

        case 35:
            // Opens the menu saved by openMenu once its images are loaded.
            screen.open(nextMenu, 1);
            long opened = currentTime();
            nameSubmitTime = opened;
            lastTickTime = opened;
            timeMarkG = opened;
            pendingState = 3;
            break;

        case 39:
            screen.open((byte)8, 1);
            pendingState = 3;
            break;

        case 48:
            screen.open((byte)11, 1);
            break;

        case 49:
            // Options are saved before returning to menu 6 at item 3.
            saveOptions();
            screen.open((byte)6, 3);
            break;
        }
        fadeIn();
    }
}
