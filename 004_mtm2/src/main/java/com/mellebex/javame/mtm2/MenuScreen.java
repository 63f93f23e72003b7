/*
 * Runs the game's menus and text screens as one static state machine. enterScene reads
 * GameCanvas.screen, loads images or wrapped text and calls setState, which picks the item list,
 * the two soft key actions and renderMode; a stack of StateEntry records lets popState return to
 * earlier states. Each key event goes to handleInput, which dispatches on renderMode, moves the
 * selection or scroll position, and returns -1 or an action id for the caller. paint draws only
 * after enterScene has set initialized and only while redrawNeeded is set, again dispatching on
 * renderMode. The lines vector is shared by text pages, the two-column list and the wrapping of
 * long menu labels.
 */
package com.mellebex.javame.mtm2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * These arrays are menu item lists of string ids, given to getStringWidth and drawString.
     * setSound and setHints rewrite some of their entries.
     */
    private static int optionsItems[] = {9, 42, 44, 17};
    private static int pauseItems[] = {9, 44, 12, 13};
    private static int helpItems[] = {4, 6};
    /**
     * Set whenever the item list or a label may have changed; layoutItems recomputes maxLineWidth
     * and totalItemHeight only while it is true, then clears it.
     */
    private static boolean layoutDirty = true;
    /**
     * Widest menu label plus 8 pixels of padding, capped at 240; paint centres the list and sizes
     * the highlight bar with it.
     */
    private static int maxLineWidth = 0;
    /**
     * One row of font height plus 6 per item, even when a label wraps; paint uses it to centre the
     * list vertically.
     */
    private static int totalItemHeight = 0;
    /**
     * Stack of StateEntry records; setState pushes when asked and popState pops, so the back key
     * retraces the path. releaseImages empties it.
     */
    private static Vector stateHistory = new Vector();
    /**
     * Refers to one of the id arrays itself, so setSound and setHints changes show up in the list
     * at once. Null means the state has no selectable items, and the menu branch of handleInput
     * then returns -1.
     */
    private static int currentItems[] = null;
    public static byte state = 0;
    /**
     * Chosen by setState; handleInput and paint both switch on it, so a state's drawing and key
     * handling match. enterScene resets it to 0 and releaseImages sets it to -1.
     */
    public static byte renderMode;
    /**
     * Index into currentItems, kept between 0 and length - 1 by handleInput; saved and restored
     * through stateHistory.
     */
    private static int selectedIndex = 0;
    /**
     * paint draws only while this is set and clears it; handleInput sets it again after it handles
     * keys.
     */
    private static boolean redrawNeeded = true;
    /**
     * Set at the end of enterScene; until then paint draws nothing and layoutItems reports zero
     * sizes.
     */
    public static boolean initialized = false;
    /**
     * Supplies the positions of the three title images: getX and getY(0) for the group, plus
     * getOffset(index, 1) for x and getOffset(index, 2) for y.
     */
    private static Animation imageOffsets = new Animation(32);
    private static Image splashImage = null;
    private static Image marvImage = null;
    private static Image titleImage = null;
    /**
     * Ticks left on the splash screen; enterScene sets 40 for screen 2 and tickCountdown counts it
     * down.
     */
    private static int countdown = 0;
    /**
     * Wrapped text lines drawn by drawTextLines. For the two-column screen it holds both columns,
     * left column first, so lineCount is half its size.
     */
    public static Vector lines = new Vector();
    /**
     * Usually lines.size(); the level list sets it to Player.maxLevel + 1 and the two-column
     * screen to half the vector's size.
     */
    public static int lineCount = 0;
    /**
     * How many lines or rows fit on screen; the scroll limits in handleInput and the thumb size in
     * drawScrollBar depend on it.
     */
    public static int visibleLines = 0;
    /**
     * Index of the first line drawn; handleInput keeps it within 0 to lineCount - visibleLines.
     */
    public static int scrollOffset = 0;
    /**
     * Selected row of the level list, 0 to Player.maxLevel; shown as number highlightIndex + 1.
     */
    public static int highlightIndex = 0;
    private static int leftSoftKeyAction;
    private static int rightSoftKeyAction;
    /**
     * Height reserved at the bottom for the soft key labels, which paint draws at 320 - fontHeight
     * - 6. Text areas subtract it from the 320-pixel height.
     */
    public static int rightMargin;
    /**
     * Rows are indexed by the key number pressKey receives, 0 to 8, and a row's characters are
     * cycled by repeated taps.
     */
    public static final char multiTapChars[][] = {{'.', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'},
        {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    /**
     * Number of characters typed into inputBuffer, 0 to 6; it is also the place the next character
     * is written to.
     */
    public static int inputLength = 0;
    /**
     * Kept 6 characters long with unused places filled with spaces, so paint can draw it as it
     * stands.
     */
    public static StringBuffer inputBuffer = new StringBuffer(6);
    public static StringBuffer scratchBuffer = new StringBuffer(32);
    /**
     * Multi-tap state: the last key number (-1 after clearInput), the position in its row, and
     * when it was pressed.
     */
    private static int lastKey;
    private static int tapIndex;
    private static long lastTapTime;
    /**
     * Indexed [column][row]; drawBackground centres it, and its column count times
     * TileSet.tileSize sets the text width of several pages.
     */
    public static byte[][] tileMap;
    public static Actor[] sprites;
    /**
     * Used as the top y of the text area on most pages; visibleLines calculations subtract it from
     * the 320-pixel height.
     */
    public static short panelWidth;
    private static Image finalSceneImage = null;
    private static GameCanvas display = null;

    public static void setDisplay(GameCanvas canvas) {
        display = canvas;
    }

    public static boolean isSoundOn() {
        // The sound's on/off state is kept in the menu item id itself: id 9 means on and 10 means
        // off. That id is also the label drawn, so the label follows the state.
        if (optionsItems[0] == 9) {
            return true;
        }
        return false;
    }

    /**
     * Writes both lists so the options and pause menus show the same label; switching off also
     * stops GameCanvas.currentSound.
     */
    public static void setSound(boolean on) {
        if (on) {
            optionsItems[0] = 9;
            pauseItems[0] = 9;
        } else {
            optionsItems[0] = 10;
            pauseItems[0] = 10;
            GameCanvas.stopSound(GameCanvas.currentSound);
        }
    }

    /**
     * Reads only the options list; setHints keeps the pause list entry in step.
     */
    public static boolean isHintsOn() {
        if (optionsItems[2] == 44) {
            return true;
        }
        return false;
    }

    /**
     * Same scheme as setSound: id 44 means on and 52 means off. It is stored at index 2 of the
     * options list and index 1 of the pause list.
     */
    static void setHints(boolean on) {
        if (on) {
            optionsItems[2] = 44;
            pauseItems[1] = 44;
        } else {
            optionsItems[2] = 52;
            pauseItems[1] = 52;
        }
    }

    /**
     * Resets selection and layout, sets rightMargin, then prepares the screen named by
     * GameCanvas.screen. Screens 2, 4, 13 and 15 load content without calling setState, so state
     * and soft key actions keep their earlier values while currentItems is null and renderMode is
     * 0. Unlisted screens get only the resets.
     */
    public static void enterScene() {
        currentItems = null;
        redrawNeeded = true;
        selectedIndex = 0;
        layoutDirty = true;
        maxLineWidth = 0;
        totalItemHeight = 0;
        renderMode = 0;
        // Example: a 14-pixel font gives 26.
        rightMargin = 12 + TextRenderer.getFontHeight(0);
        if (GameCanvas.screen == 0) {
            clearInput();
            // Name entry: clearInput keeps any name already in inputBuffer.
            setState((byte)0, false);
        } else if (GameCanvas.screen == 1) {
            loadTextLines(24, 240, false);
            setState((byte)10, false);
        } else if (GameCanvas.screen == 3) {
            loadImages(false);
            setState((byte)1, false);
        } else if (GameCanvas.screen == 4) {
            loadTextLines(28, 240, false);
        } else if (GameCanvas.screen == 12) {
            // Fits the 128-pixel hint box paint draws for renderMode 8; a 14-pixel font gives 9
            // lines.
            visibleLines = 128 / TextRenderer.getFontHeight(0);
            setState((byte)15, false);
        } else if (GameCanvas.screen == 6) {
            loadImages(false);
            setState((byte)3, false);
        } else if (GameCanvas.screen == 7) {
            // The image must load before the line count below, which uses its height.
            finalSceneImage = TextRenderer.loadImage("/res/finalscene");
            loadTextLines(33, 216, true);
            // Overrides the count loadTextLines just set, because this page's text starts below
            // the image rather than at panelWidth. Example: image height 100, rightMargin 26 and
            // font 14 give (320 - 100 - 26 - 12) / 14 = 13 lines.
            visibleLines = (320 - finalSceneImage.getHeight() - rightMargin - 12) / TextRenderer.getFontHeight(0);
            setState((byte)12, false);
        } else if (GameCanvas.screen == 17) {
            // Rewritten to 3 so paint treats it as one of its listed screens; pushing lets back
            // return to the previous state.
            GameCanvas.screen = 3;
            loadImages(false);
            setState((byte)17, true);
        } else if (GameCanvas.screen == 13 || GameCanvas.screen == 15) {
            loadTextLines(55, 240, false);
        } else if (GameCanvas.screen == 8) {
            loadTextLines(26, 240, false);
            setState((byte)10, false);
        } else if (GameCanvas.screen == 14) {
            loadTextLines(27, 240, false);
            setState((byte)10, false);
        } else if (GameCanvas.screen == 16) {
            loadTextLines(56, 240, false);
            setState((byte)18, false);
        } else if (GameCanvas.screen == 2) {
            // Splash with all three images, shown for 40 ticks of tickCountdown.
            loadImages(true);
            countdown = 40;
        } else if (GameCanvas.screen == 11) {
            // Here lines was filled beforehand with both columns, so each column has half the
            // entries: 20 entries give 10 rows. No 6-pixel gap is subtracted, unlike
            // loadTextLines.
            if (lines != null) {
                lineCount = lines.size() >> 1;
            } else {
                lineCount = 0;
            }
            scrollOffset = 0;
            highlightIndex = 0;
            visibleLines = (320 - panelWidth - rightMargin) / TextRenderer.getFontHeight(0);
            GameCanvas.screen = 3;
            setState((byte)2, true);
        }
        initialized = true;
    }

    /**
     * Without withMarv, marvImage keeps whatever it held, so drawTitleImages draws it only if it
     * was loaded earlier and not released.
     */
    private static void loadImages(boolean withMarv) {
        splashImage = TextRenderer.loadImage("/res/splash");
        titleImage = TextRenderer.loadImage("/res/title");
        if (withMarv) {
            marvImage = TextRenderer.loadImage("/res/marv");
        }
    }

    /**
     * With inset set, the wrap width is 12 narrower and 12 pixels rather than 6 are reserved below
     * the text. Example: panelWidth 40 and font height 14 give rightMargin 26. Without the inset
     * that makes (320 - 40 - 26 - 6) / 14 = 17 visible lines.
     */
    public static void loadTextLines(int textId, int width, boolean inset) {
        // Emptied first so lineCount counts only this text's lines.
        lines.removeAllElements();
        if (inset) {
            TextRenderer.wrapText(lines, TextRenderer.getString(textId), 0, width - 12);
        } else {
            TextRenderer.wrapText(lines, TextRenderer.getString(textId), 0, width);
        }
        lineCount = lines.size();
        scrollOffset = 0;
        if (inset) {
            visibleLines = (320 - panelWidth - rightMargin - 12) / TextRenderer.getFontHeight(0);
        } else {
            visibleLines = (320 - panelWidth - rightMargin - 6) / TextRenderer.getFontHeight(0);
        }
    }

    /**
     * With push set, the current state and selection are pushed for popState. A soft key action of
     * -1 means no label is drawn and that key is ignored. Other values are both the label's string
     * id and the value handleInput returns.
     */
    private static void setState(byte newState, boolean push) {
        // Pushed before state changes, so the entry holds the state being left and its selection.
        if (push) {
            stateHistory.addElement(new StateEntry(state, selectedIndex));
        }
        state = newState;
        // popState restores the selection after this reset.
        selectedIndex = 0;
        layoutDirty = true;
        // renderMode picks the layout: 0 item list, 1 framed scrolling text, 2 level list, 3 name
        // entry, 4 centred text, 5 two columns, 6 final scene, 7 volume bar, 8 hint box over the
        // game.
        switch (newState) {
            case 0:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = 16;
                renderMode = 3;
                break;

            case 3:
                currentItems = pauseItems;
                leftSoftKeyAction = 14;
                rightSoftKeyAction = 11;
                renderMode = 0;
                break;

            case 5:
                currentItems = optionsItems;
                leftSoftKeyAction = 14;
                rightSoftKeyAction = 15;
                renderMode = 0;
                break;

            case 6:
                currentItems = helpItems;
                leftSoftKeyAction = 14;
                rightSoftKeyAction = 15;
                renderMode = 0;
                break;

            case 4:
                currentItems = null;
                leftSoftKeyAction = 14;
                rightSoftKeyAction = 15;
                renderMode = 2;
                break;

            case 1:
                // The intro list is declared at the end of the class; as a static array it is
                // filled during class initialisation, before any method runs.
                currentItems = introMenuItems;
                leftSoftKeyAction = 14;
                rightSoftKeyAction = 8;
                if (GameCanvas.soundActive) {
                    GameCanvas.soundRequested = true;
                } else {
                    GameCanvas.playSound((byte) 5);
                }
                renderMode = 0;
                break;

            case 7:
                currentItems = null;
                leftSoftKeyAction = -1;
                rightSoftKeyAction = 15;
                renderMode = 1;
                break;

            // States 7, 8 and 9 get the same setup; they differ only in the text loaded before
            // setState.
            case 8:
            case 9:
                currentItems = null;
                leftSoftKeyAction = -1;
                rightSoftKeyAction = 15;
                renderMode = 1;
                break;

            case 10:
                currentItems = null;
                leftSoftKeyAction = 22;
                rightSoftKeyAction = 23;
                renderMode = 4;
                break;

            case 11:
                currentItems = null;
                leftSoftKeyAction = -1;
                rightSoftKeyAction = 15;
                renderMode = 4;
                break;

            case 2:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 5;
                break;

            case 12:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 6;
                break;

            case 13:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 1;
                break;

            // Hint box: only a right action, 29, which handleInput returns on mask 263184.
            case 15:
                currentItems = null;
                leftSoftKeyAction = -1;
                rightSoftKeyAction = 29;
                renderMode = 8;
                break;

            case 14:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 7;
                break;

            // States 17 and 18 show centred text with only a left action; in state 17 handleInput
            // opens the intro menu instead of returning it.
            case 17:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 4;
                break;

            case 18:
                currentItems = null;
                leftSoftKeyAction = 29;
                rightSoftKeyAction = -1;
                renderMode = 4;
                break;
        }
    }

    /**
     * Calls setState without pushing and then restores the saved selection, because setState
     * zeroes selectedIndex. With an empty stack nothing changes.
     */
    private static void popState() {
        int i = stateHistory.size();
        if (i != 0) {
            StateEntry entry = (StateEntry) stateHistory.elementAt(i - 1);
            setState(entry.state, false);
            selectedIndex = entry.selectedIndex;
            stateHistory.removeElementAt(i - 1);
        }
    }

    /**
     * Drops images, text and history so System.gc can reclaim them. initialized is left as it is.
     */
    public static void releaseImages() {
        renderMode = -1;
        stateHistory.removeAllElements();
        lines.removeAllElements();
        finalSceneImage = null;
        splashImage = null;
        marvImage = null;
        titleImage = null;
        System.gc();
    }

    /**
     * True only on the call that brings countdown to 0: starting from 40, the 40th call. Later
     * calls go below zero and return false.
     */
    public static boolean tickCountdown() {
        if (--countdown == 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: tileSize 16 and 15 columns give 240 - 32 - 12 = 196, and the inset in loadTextLines
     * takes it to 184; with no map, 228 becomes 216.
     */
    public static void showResults() {
        int width = 228;
        if (tileMap != null) {
            width = ((TileSet.tileSize * tileMap.length - (TileSet.tileSize << 1)) - 12);
        }
        loadTextLines(64, width, true);
        setState((byte) 13, true);
    }

    /**
     * setLength(6) cuts a longer buffer or pads a shorter one with null characters; trim drops
     * those and spaces, so inputLength counts the kept name. Example: AB becomes AB plus four
     * spaces with inputLength 2, so a name typed earlier survives.
     */
    private static void clearInput() {
        lastKey = -1;
        tapIndex = 0;
        lastTapTime = 0L;
        inputBuffer.setLength(6);
        inputLength = inputBuffer.toString().trim().length();
        for (int i = inputLength; i < 6; i++) {
            inputBuffer.setCharAt(i, ' ');
        }
    }

    // Multi-tap entry: pressing the same key again within 750 ms cycles through its letters.
    private static void pressKey(int key) {
        // Example: pressing key 1 three times, each within 750 ms, writes a, then b over it, then
        // c; a fourth quick press wraps to a. A different key or a slower press starts a new
        // character.
        long now = System.currentTimeMillis();
        if (key == lastKey) {
            if (now - lastTapTime < 750L) {
                tapIndex++;
                // Wraps within the row: row 6 has four letters, so a fifth quick tap returns to p.
                if (tapIndex >= multiTapChars[lastKey].length) {
                    tapIndex = 0;
                }
                // Steps back so the cycled letter replaces the one just written.
                inputLength--;
            } else {
                tapIndex = 0;
            }
        } else {
            lastKey = key;
            tapIndex = 0;
        }
        if (inputLength < 6) {
            inputBuffer.setCharAt(inputLength, multiTapChars[lastKey][tapIndex]);
            inputLength++;
            lastTapTime = now;
        } else {
            // With the buffer full nothing is written, and clearing the time stops the next press
            // of the same key from counting as a repeat.
            lastTapTime = 0L;
        }
    }

    /**
     * Reads pressed keys through GameCanvas.isKeyPressed and returns -1 or an action id for the
     * caller. Where scrolling or selection is handled, mask 8194 moves forward and 129 back; in
     * most branches 262144 acts as the right key and 132112 as select.
     */
    public static int handleInput() {
        int result = -1;
        switch (renderMode) {
            case 8:
                if (lines != null) {
                    if (GameCanvas.isKeyPressed(8194)) {
                        // Stops when the last line is on screen: 12 lines with 9 visible allow
                        // offsets 0 to 3.
                        if (scrollOffset + visibleLines < lineCount) {
                            scrollOffset++;
                        }
                    } else if (GameCanvas.isKeyPressed(129)) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                    } else if (GameCanvas.isKeyPressed(263184)) {
                        // Returns without setting redrawNeeded.
                        return rightSoftKeyAction;
                    }
                    redrawNeeded = true;
                }
                break;

            default:
            if (currentItems == null) {
                return -1;
            }
            if (GameCanvas.isKeyPressed(8194)) {
                selectedIndex++;
                if (selectedIndex >= currentItems.length) {
                    selectedIndex = currentItems.length - 1;
                }
            } else if (GameCanvas.isKeyPressed(129)) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
            } else if (GameCanvas.isKeyPressed(262144)) {
                // Only the pause list (11) and the intro list (8) hand the right key to the
                // caller; elsewhere it goes back one state.
                if (rightSoftKeyAction == 11) {
                    return 11;
                }
                if (rightSoftKeyAction == 8) {
                    return 8;
                }
                popState();
                return -1;
            } else if (GameCanvas.isKeyPressed(132112)) {
                // The chosen id is returned even when handled here, so the caller also sees ids
                // such as 0 and 2 that this switch ignores; only id 1 returns -1.
                result = currentItems[selectedIndex];
                switch (currentItems[selectedIndex]) {
                    case 17:
                        clearInput();
                        setState((byte) 0, true);
                        break;

                    case 3:
                        setState((byte) 5, true);
                        break;

                    case 42:
                        GameCanvas.playSound((byte) 5);
                        setState((byte) 14, true);
                        break;

                    case 1:
                        scrollOffset = 0;
                        highlightIndex = 0;
                        // The level list has rows 0 to Player.maxLevel.
                        lineCount = Player.maxLevel + 1;
                        int rowHeight = 6 + TextRenderer.getFontHeight(0);
                        // Mirrors the layout paint uses for renderMode 2: rows of font height plus
                        // 6 start below TileAtlas.getHeight(230) and titleY. Example: height 40,
                        // titleY 160, rightMargin 26 and font 14 give (320 - 40 - 26 - 160 - 6) /
                        // 20 = 4 rows.
                        int titleY = 160 + imageOffsets.getY(0) + imageOffsets.getOffset(1, (byte) 2);
                        int listHeight = 320 - TileAtlas.getHeight(230) - rightMargin - titleY - 6;
                        visibleLines = listHeight / rowHeight;
                        setState((byte) 4, true);
                        return -1;

                    case 5:
                        setState((byte) 6, true);
                        break;

                    case 6:
                        if (tileMap != null) {
                            loadTextLines(31, ((TileSet.tileSize * tileMap.length - (TileSet.tileSize << 1)) - 12), true);
                        } else {
                            loadTextLines(31, 228, true);
                        }
                        setState((byte) 8, true);
                        break;

                    case 4:
                        if (tileMap != null) {
                            loadTextLines(30, ((TileSet.tileSize * tileMap.length - (TileSet.tileSize << 1)) - 12), true);
                        } else {
                            loadTextLines(30, 228, true);
                        }
                        setState((byte) 7, true);
                        break;

                    case 7:
                        if (tileMap != null) {
                            loadTextLines(32, ((TileSet.tileSize * tileMap.length - (TileSet.tileSize << 1)) - 12), true);
                        } else {
                            loadTextLines(32, 228, true);
                        }
                        setState((byte) 9, true);
                        break;

                    // Toggling changes the label id, whose width may differ, so the layout is
                    // redone.
                    case 44:
                    case 52:
                        setHints(!isHintsOn());
                        layoutDirty = true;
                        break;

                    case 9:
                    case 10:
                        setSound(!isSoundOn());
                        layoutDirty = true;
                        break;
                }
            }
            redrawNeeded = true;
            break;

        case 4:
            if (GameCanvas.isKeyPressed(132112)) {
                // In state 17 the left key opens the intro menu, pushed so back returns here;
                // other states hand the action to the caller.
                if (leftSoftKeyAction != -1) {
                    if (state != 17) {
                        return leftSoftKeyAction;
                    } else {
                        setState((byte)1, true);
                    }
                }
            } else if (GameCanvas.isKeyPressed(262144) && rightSoftKeyAction != -1) {
                // Action 15 means back and is handled here; any other right action goes to the
                // caller.
                if (rightSoftKeyAction == 15) {
                    popState();
                } else {
                    return rightSoftKeyAction;
                }
            }
            redrawNeeded = true;
            break;

        case 5:
        case 6:
        case 1:
            if (lines != null) {
                if (GameCanvas.isKeyPressed(8194)) {
                    if (scrollOffset + visibleLines < lineCount) {
                        scrollOffset++;
                    }
                } else if (GameCanvas.isKeyPressed(129)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else if (leftSoftKeyAction != -1 && GameCanvas.isKeyPressed(132112)) {
                    // In renderMode 5 the left key shows text 54 as state 17 instead of returning.
                    if (renderMode == 5) {
                        if( tileMap != null ) {
                            loadTextLines(54, ((TileSet.tileSize * tileMap.length) - (TileSet.tileSize << 1)) - 12, false);
                        } else {
                            loadTextLines(54, 228, false);
                        }
                        setState((byte) 17, true);
                    } else {
                        return leftSoftKeyAction;
                    }
                } else if (rightSoftKeyAction != -1 && GameCanvas.isKeyPressed(262144)) {
                    popState();
                }
                redrawNeeded = true;
            }
            break;

        case 7:
            // Confirming leaves the volume screen and saves settings; the volume itself was
            // applied on each step.
            if (GameCanvas.isKeyPressed(132112)) {
                popState();
                TextRenderer.saveSettings();
            } else if (GameCanvas.isKeyPressed(520)) {
                // Steps of 5 kept within 0 to 100 and applied to every control in
                // GameCanvas.volumeControls.
                GameCanvas.volume -= 5;
                if (GameCanvas.volume < 0) {
                    GameCanvas.volume = 0;
                }
                for (int k = 0; k < GameCanvas.volumeControls.length; k++) {
                    GameCanvas.volumeControls[k].setLevel(GameCanvas.volume);
                }
            } else if (GameCanvas.isKeyPressed(2052)) {
                GameCanvas.volume += 5;
                if (GameCanvas.volume > 100) {
                    GameCanvas.volume = 100;
                }
                for (int l = 0; l < GameCanvas.volumeControls.length; l++) {
                    GameCanvas.volumeControls[l].setLevel(GameCanvas.volume);
                }
            }
            redrawNeeded = true;
            break;

        case 2:
            if (GameCanvas.isKeyPressed(8194)) {
                highlightIndex++;
                if (highlightIndex > Player.maxLevel) {
                    highlightIndex = Player.maxLevel;
                }
                // Scrolls so the highlight is the last visible row: 4 visible rows at offset 0 and
                // highlight 4 give offset 1.
                if (scrollOffset + visibleLines <= highlightIndex) {
                    scrollOffset = (highlightIndex - visibleLines) + 1;
                }
            } else if (GameCanvas.isKeyPressed(129)) {
                highlightIndex--;
                if (highlightIndex < 0) {
                    highlightIndex = 0;
                }
                // Scrolls up so the highlight is the first visible row.
                if (highlightIndex < scrollOffset) {
                    scrollOffset = highlightIndex;
                }
            } else if (GameCanvas.isKeyPressed(262144)) {
                popState();
                return -1;
            } else if (GameCanvas.isKeyPressed(132112)) {
                // Returns 1, the id of the item that opened this list; highlightIndex holds the
                // chosen row.
                return 1;
            }
            // Keeps the offset non-negative whatever the branches above computed.
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            redrawNeeded = true;
            break;

        case 3:
            // Nine key masks map to multi-tap rows 0 to 8 in turn.
            if (GameCanvas.isKeyPressed(64)) {
                pressKey(0);
            } else if (GameCanvas.isKeyPressed(128)) {
                pressKey(1);
            } else if (GameCanvas.isKeyPressed(256)) {
                pressKey(2);
            } else if (GameCanvas.isKeyPressed(512)) {
                pressKey(3);
            } else if (GameCanvas.isKeyPressed(1024)) {
                pressKey(4);
            } else if (GameCanvas.isKeyPressed(2048)) {
                pressKey(5);
            } else if (GameCanvas.isKeyPressed(4096)) {
                pressKey(6);
            } else if (GameCanvas.isKeyPressed(8192)) {
                pressKey(7);
            } else if (GameCanvas.isKeyPressed(16384)) {
                pressKey(8);
            } else if (GameCanvas.isKeyPressed(262144)) {
                // Delete: ends any tap cycle and blanks the last character; on an empty buffer it
                // blanks place 0.
                lastTapTime = 0L;
                tapIndex = 0;
                inputLength--;
                if (inputLength < 0) {
                    inputLength = 0;
                }
                inputBuffer.setCharAt(inputLength, ' ');
            } else if (GameCanvas.isKeyPressed(131088)) {
                // A name that is not blank is kept: back one state, save, and return 29. A blank
                // name shows text 25 as state 11, whose right key comes back here.
                if (inputBuffer.toString().trim().length() != 0) {
                    popState();
                    TextRenderer.saveSettings();
                    return 29;
                }
                loadTextLines(25, 240, false);
                setState((byte) 11, true);
            }
            redrawNeeded = true;
            break;
        }
        return result;
    }

    /**
     * Height counts one row per item even when a label wraps, while width uses the widest wrapped
     * line.
     */
    private static void layoutItems() {
        if (!initialized || currentItems == null) {
            totalItemHeight = 0;
            maxLineWidth = 0;
            return;
        }
        if (layoutDirty) {
            totalItemHeight = 0;
            maxLineWidth = 0;
            int rowHeight = 6 + TextRenderer.getFontHeight(0);
            int count = currentItems.length;
            for (int k = 0; k < count; k++) {
                totalItemHeight += rowHeight;
                int width = TextRenderer.getStringWidth(currentItems[k], 0);
                // Labels wider than 240 are wrapped and measured line by line; this empties and
                // refills the shared lines vector.
                if (width > 240) {
                    int widest = 0;
                    lines.removeAllElements();
                    TextRenderer.wrapText(lines, TextRenderer.getString(currentItems[k]), 0, 240);
                    int wrapped = lines.size();
                    for (int n = 0; n < wrapped; n++) {
                        int lineWidth = TextRenderer.getTextWidth((String) lines.elementAt(n), 0);
                        if (lineWidth > widest) {
                            widest = lineWidth;
                        }
                    }
                    width = widest;
                }
                if (maxLineWidth < width) {
                    maxLineWidth = width;
                }
            }

            // Adds 8 pixels of padding, capped at the screen width: widest 150 gives 158.
            maxLineWidth += 8;
            if (maxLineWidth > 240) {
                maxLineWidth = 240;
            }
            layoutDirty = false;
        }
    }

    /**
     * The box runs from left, top to right; the bar is barWidth wide and barHeight high along its
     * right edge. Example: with barHeight = 200, 10 visible of 40 and
     * 10 drawn, the thumb is 50 high. At scrollOffset 30 it sits 150 down, so it ends at the
     * bottom.
     */
    private static void drawScrollBar(Graphics graphics, int total, int drawn, int left, int top, int right, int barWidth, int barHeight, boolean outline) {
        // Reads visibleLines and scrollOffset from the statics rather than from parameters; the
        // track and thumb appear only when not every line fits, while the outline is drawn either
        // way.
        int hidden;
        if (visibleLines < total) {
            int thumbHeight = barHeight * visibleLines / total;
            hidden = total - drawn;
            // hidden is 0 only when all lines are drawn, and the guard avoids dividing by it.
            int thumbY = hidden != 0 ? ((barHeight - thumbHeight) * scrollOffset) / hidden : 0;
            GameCanvas.fillRect(graphics, right - barWidth, top, barWidth, barHeight, 7813123);
            GameCanvas.fillRect(graphics, right - barWidth, top + thumbY, barWidth, thumbHeight, 15323419);
        }
        if (outline) {
            GameCanvas.drawRect(graphics, left, top, right - left, barHeight, 16777215);
        }
    }

    /**
     * Centres the map: 15 columns of 16 pixels give originX 0, and 18 rows give originY (320 -
     * 288) / 2 = 16. The screen is cleared first only when some margin would show. Expects tileMap
     * to have at least one column.
     */
    private static void drawBackground(Graphics graphics) {
        int originX = (240 - tileMap.length * TileSet.tileSize) >> 1;
        int originY = (320 - tileMap[0].length * TileSet.tileSize) >> 1;
        if (originX > 0 || originY > 0) {
            GameCanvas.fillRect(graphics, 0, 0, 240, 320, 0);
        }
        graphics.setClip(0, 0, 240, 320);
        int x = originX;
        for (int column = 0; column < tileMap.length; column++) {
            int y = originY;
            for (int row = 0; row < tileMap[0].length; row++) {
                // Tiles are drawn column by column, each column top to bottom.
                TileSet.drawTile(graphics, x, y, tileMap[column][row]);
                y += TileSet.tileSize;
            }
            x += TileSet.tileSize;
        }
        x = originX;
        int offsetY = originY;
        x = -x;
        offsetY = -offsetY;
        // Each sprite is painted with the negated map origin and its animation is ticked, so
        // sprites advance one step per redraw.
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            sprites[i].paint(graphics, x, offsetY);
            sprites[i].sprite.tick();
        }
    }

    // Returns the line count in the upper bits and the number of drawn lines in the low byte.
    public static int drawTextLines(Graphics graphics, int x, int y, int anchor) {
        int total;
        int drawn;
        if (lines == null) {
            total = 1;
            drawn = 0;
        } else {
            total = lineCount;
            // Draws min(lineCount, visibleLines) lines: 40 lines with 10 visible return 40 << 8 |
            // 10 = 10250. With no lines it returns total 1 and drawn 0.
            drawn = total >= visibleLines ? visibleLines : total;
            int end = scrollOffset + drawn;
            int lineHeight = TextRenderer.getFontHeight(0);
            int textAnchor = 16;
            // The low bits of anchor map to Graphics anchors. Bit 1 gives HCENTER|TOP, and bits 4
            // and 8 add LEFT or RIGHT. So anchor = 20 gives TOP|LEFT and anchor = 3 gives HCENTER.
            if ((anchor & 1) == 1) {
                textAnchor = 17;
            }
            if ((anchor & 4) == 4) {
                textAnchor |= 4;
            }
            if ((anchor & 8) == 8) {
                textAnchor |= 8;
            }
            int lineY = y;
            // Bit 0x20 lifts the block by its full height so y is its bottom. Bit 2 lifts it by
            // half so y is its vertical centre.
            if ((anchor & 0x20) == 32) {
                lineY -= lineHeight * drawn;
            }
            if ((anchor & 2) == 2) {
                lineY -= (lineHeight * drawn) >> 1;
            }
            // Also bounded by lines.size(), so an offset past the end draws nothing more.
            for (int line = scrollOffset; line < end && line < lines.size(); line++) {
                TextRenderer.drawText(graphics, (String) lines.elementAt(line), x, lineY, textAnchor, 0);
                lineY += lineHeight;
            }
        }
        return total << 8 | drawn;
    }

    /**
     * All three images are placed relative to (120, 160) with anchor 20, top-left, each moved by
     * its own imageOffsets entry; missing images are skipped.
     */
    private static void drawTitleImages(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (splashImage != null) {
            int x = imageOffsets.getX(0) + imageOffsets.getOffset(0, (byte) 1);
            int y = imageOffsets.getY(0) + imageOffsets.getOffset(0, (byte) 2);
            graphics.drawImage(splashImage, 120 + x, 160 + y, 20);
        }
        if (titleImage != null) {
            int x = imageOffsets.getX(0) + imageOffsets.getOffset(1, (byte) 1);
            int y = imageOffsets.getY(0) + imageOffsets.getOffset(1, (byte) 2);
            graphics.drawImage(titleImage, 120 + x, 160 + y, 20);
        }
        if (marvImage != null) {
            int x = imageOffsets.getX(0) + imageOffsets.getOffset(2, (byte) 1);
            int y = imageOffsets.getY(0) + imageOffsets.getOffset(2, (byte) 2);
            graphics.drawImage(marvImage, 120 + x, 160 + y, 20);
        }
    }

    /**
     * Returns true when it drew, which is whenever initialized and redrawNeeded were set, even for
     * a screen it has no drawing for. Listed screens draw by renderMode and then the soft key
     * labels; screen 2 shows only the title images.
     */
    public static boolean paint(Graphics graphics) {
        boolean flag = false;
        if (initialized && redrawNeeded) {
            redrawNeeded = false;
            layoutItems();
            if (GameCanvas.screen == 1 || GameCanvas.screen == 12 || GameCanvas.screen == 3 ||
                GameCanvas.screen == 6 || GameCanvas.screen == 0 || GameCanvas.screen == 7 ||
                GameCanvas.screen == 8 || GameCanvas.screen == 14 || GameCanvas.screen == 16) {
                int fontHeight = TextRenderer.getFontHeight(0);
                switch (renderMode) {
                case 1: {
                    drawBackground(graphics);
                    // Framed text between the outer tile columns. Example: tileSize 16 and 15
                    // columns put the left edge at 22 and the right edge at 218, and the text
                    // starts at x 28.
                    int l3 = (320 - panelWidth - rightMargin) - 6;
                    int i5 = 6 + ((240 - (TileSet.tileSize * tileMap.length)) >> 1) + TileSet.tileSize;
                    int i6 = ((240 + (TileSet.tileSize * tileMap.length)) >> 1) - TileSet.tileSize - 6;
                    int l6 = drawTextLines(graphics, i5 + 6, panelWidth + 6, 20);
                    drawScrollBar(graphics, l6 >> 8, l6 & 0xff, i5, panelWidth, i6, 3, l3, true);
                    break;
                }

                case 2: {
                    drawTitleImages(graphics);
                    int i3 = 0;
                    int i4 = 0;
                    int i2 = TileAtlas.getHeight(230);
                    int k2 = 160 + imageOffsets.getY(0) + imageOffsets.getOffset(1, (byte) 2);
                    int k3 = i2 + k2 + 12;
                    int i7 = (320 - k3) - rightMargin;
                    // Every row label is centred on the width of the prefix with a two-digit
                    // number, so labels line up; rows are numbered from 1.
                    i4 = TextRenderer.getTextWidth((new StringBuffer()).append(TextRenderer.getString(19)).append(" ").append("00").toString(), 0);
                    int j5 = scrollOffset;
                    // At most visibleLines rows, and never more than Player.maxLevel + 1.
                    for (; i3 < visibleLines && i3 <= Player.maxLevel; j5++) {
                        if (j5 == highlightIndex) {
                            GameCanvas.fillRect(graphics, ((240 - i4) >> 1) - 6, k3 - 1, i4 + 12, fontHeight + 1, 0xf0c080);
                        }
                        TextRenderer.drawText(graphics, (new StringBuffer()).append(TextRenderer.getString(19)).append(" ").append(j5 +
                            1).toString(), (240 - i4) >> 1, k3, 20, 0);
                        k3 += fontHeight + 6;
                        i3++;
                    }
                    drawScrollBar(graphics, Player.maxLevel + 1, i3, 6, (i2 + k2) + 6, 234, 3, i7, true);
                    break;
                }

                case 3: {
                    drawBackground(graphics);
                    int j3 = TextRenderer.getFontHeight(2);
                    // Prompt and box sit at the middle of the area between panelWidth and
                    // rightMargin; the box spans the screen less two tiles on each side.
                    int k5 = panelWidth + ((320 - panelWidth - rightMargin) >> 1);
                    int i6 = TileSet.tileSize << 1;
                    TextRenderer.drawString(graphics, 18, 120, k5 - j3, 33, 0);
                    // When drawPanel returns true, the box is filled and outlined here.
                    if (GameCanvas.drawPanel(graphics, i6, k5, 240 - (i6 << 1) + 1, j3 + 4, true)) {
                        graphics.setColor(0xf0c080);
                        graphics.fillRect(i6, k5, 240 - (i6 << 1), j3 + 3);
                        graphics.setColor(0xff0000);
                        graphics.drawRect(i6, k5, 240 - (i6 << 1), j3 + 3);
                    }
                    TextRenderer.drawText(graphics, inputBuffer.toString(), i6 + 4, k5 + 3, 20, 2);
                    break;
                }

                case 4: {
                    drawBackground(graphics);
                    // Anchor 3 centres the block both ways on the middle of the text area.
                    drawTextLines(graphics, 120, panelWidth + ((320 - panelWidth - rightMargin) >> 1), 3);
                    break;
                }

                case 5: {
                    drawBackground(graphics);
                    int i8 = 320 - panelWidth - rightMargin;
                    int l1 = drawTextLines(graphics, TileSet.tileSize + 6, panelWidth + 3, 20);
                    // The second call draws the right column by moving scrollOffset forward
                    // lineCount entries, and it is put back straight after. Example: 10 rows at
                    // offset 2 draw entries 2 onward on the left and 12 onward on the right.
                    scrollOffset += lineCount;
                    drawTextLines(graphics, 240 - TileSet.tileSize - 6, panelWidth + 3, 24);
                    scrollOffset -= lineCount;
                    if (lineCount > visibleLines) {
                        drawScrollBar(graphics, l1 >> 8, l1 & 0xff, TileSet.tileSize, panelWidth, 240 - TileSet.tileSize, 3, i8, false);
                    }
                    break;
                }

                // The final scene image is centred at the top with anchor 17, the rest is filled,
                // and the text starts 12 pixels below the image.
                case 6:
                    if (finalSceneImage != null) {
                        int j2 = 0;
                        int l4 = finalSceneImage.getWidth();
                        int j7 = finalSceneImage.getHeight();
                        graphics.drawImage(finalSceneImage, 120, 0, 17);
                        GameCanvas.fillRect(graphics, 0, j7, 240, 320 - j7, 0x251007);
                        int k7 = 320 - j7 - rightMargin;
                        int i1 = drawTextLines(graphics, j2 + 12, j7 + 12, 20);
                        drawScrollBar(graphics, i1 >> 8, i1 & 0xff, 6, j7, 240 - 7, 3, k7, true);
                    }
                    break;

                case 7: {
                    drawBackground(graphics);
                    int l7 = panelWidth + ((320 - panelWidth - rightMargin) >> 1);
                    int i6 = TileSet.tileSize << 1;
                    TextRenderer.drawString(graphics, 42, 120, l7 - 16, 33, 0);
                    GameCanvas.fillRect(graphics, i6, l7 - 8, 240 - (i6 << 1), 16, 0x4e2b02);
                    // The fill is proportional: with tileSize 16 the bar is 176 wide, so volume 50
                    // fills 88.
                    GameCanvas.fillRect(graphics, i6, l7 - 8, (GameCanvas.volume * (240 - (i6 << 1))) / 100, 16, 0xf0c080);
                    TextRenderer.drawText(graphics, "0", i6, l7 + 16, 20, 0);
                    TextRenderer.drawText(graphics, "100", 240 - i6, l7 + 16, 24, 0);
                    break;
                }

                case 8: {
                    Globals.render(graphics);
                    int boxY;
                    // Places the 128-pixel box by Player.posY: a formula near the map bottom, 176
                    // in the middle range, and below the player near the top. Example: posY 100
                    // gives 100 + (320 - 100 - 128) / 2 = 146.
                    if (Player.posY > Globals.mapPixelHeight - 160) {
                        // The shift binds after both subtractions, halving the whole difference.
                        boxY = (320 - (Globals.mapPixelHeight - (Player.posY - Player.currentAnimation.getHeight()))) - 128 >> 1;
                    } else if (Player.posY > 160) {
                        boxY = 176;
                    } else {
                        boxY = Player.posY + (((320 - Player.posY) - 128) >> 1);
                    }
                    GameCanvas.fillRect(graphics, 6, boxY, 228, 128, 0);
                    GameCanvas.drawRect(graphics, 5, boxY - 1, 228, 128, 0xde8801);
                    // Centred on the box middle, 64 below its top.
                    int counts = drawTextLines(graphics, 120, boxY + 64, 3);
                    if (lineCount > visibleLines) {
                        drawScrollBar(graphics, counts >> 8, counts & 0xff, 6, boxY, 234, 3, 128, false);
                    }
                    break;
                }

                // renderMode 0 lists the current item ids as labels below the title images.
                default:
                    drawTitleImages(graphics);
                    if (currentItems != null) {
                        int count = currentItems.length;
                        int itemLines = 0;
                        int itemWidth = 0;
                        int topHeight = TileAtlas.getHeight(230);
                        // Menu items are centred as a block below frame 230's height. A wrapped
                        // item takes itemLines lines and its highlight grows to match. Wrapping
                        // reuses lines.
                        int itemX = (240 - maxLineWidth) >> 1;
                        int itemY = topHeight + ((320 - topHeight - totalItemHeight) >> 1);
                        int wrappedLines = 0;
                        for (int k = 0; k < count; k++) {
                            itemLines = 1;
                            itemWidth = TextRenderer.getStringWidth(currentItems[k], 0);
                            if (itemWidth > 240 - itemX) {
                                lines.removeAllElements();
                                TextRenderer.wrapText(lines, TextRenderer.getString(currentItems[k]), 0, 240 - itemX);
                                itemLines = lines.size();
                                // wrappedLines keeps the last wrap's count and is read only when
                                // itemLines is above 1, which happens only right after a wrap.
                                wrappedLines = itemLines;
                            }
                            if (k == selectedIndex) {
                                // The highlight is maxLineWidth wide, starting 4 left of the text,
                                // and tall enough for every wrapped line.
                                GameCanvas.fillRect(graphics, itemX - 4, (itemY - 1), maxLineWidth, (fontHeight * itemLines) + 1, 0xf0c080);
                            }
                            if (itemLines > 1) {
                                for (int n = 0; n < wrappedLines; n += 1) {
                                    TextRenderer.drawText(graphics, (String) lines.elementAt(n), itemX, itemY, 20, 0);
                                    if (n != wrappedLines - 1) {
                                        itemY += fontHeight;
                                    }
                                }
                            } else {
                                TextRenderer.drawString(graphics, currentItems[k], itemX, itemY, 20, 0);
                            }
                            itemY += fontHeight + 6;
                        }
                    }
                    break;
                }
                // Soft key labels: the left one starts at x 6 and the right one ends at x 234,
                // both inside the rightMargin strip.
                if (leftSoftKeyAction != -1) {
                    TextRenderer.drawString(graphics, leftSoftKeyAction, 6, 320 - fontHeight - 6, 20, 0);
                }
                if (rightSoftKeyAction != -1) {
                    TextRenderer.drawString(graphics, rightSoftKeyAction, 234, 320 - fontHeight - 6, 24, 0);
                }
            } else if (GameCanvas.screen == 2) {
                drawTitleImages(graphics);
            } else if (GameCanvas.screen == 4 || GameCanvas.screen == 13 || GameCanvas.screen == 15) {
                drawBackground(graphics);
                drawTextLines(graphics, 120, panelWidth + ((320 - panelWidth - rightMargin) >> 1), 3);
                // Kept set, so these screens are redrawn on every call.
                redrawNeeded = true;
            }
            flag = true;
        }
        return flag;
    }

    /**
     * Main menu ids used by state 1; handleInput acts on 1 (level list), 3 (options), 5 (help) and
     * 7 (text 32), and returns each id except 1 to the caller.
     */
    private static int introMenuItems[] = {0, 1, 2, 3, 5, 7};
}
