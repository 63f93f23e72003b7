/*
 * Runs the game on a Canvas with its own loop thread. Key events arrive on the UI thread and are
 * merged into pending masks under the canvas lock. Each frame of about 62 ms latches those masks,
 * steps the current screen into a 240x320 offscreen image and repaints. The screen number picks
 * the work: PLAY goes through play, which steers Player from the keys, advances Globals and reacts
 * to its events, while every other screen feeds MenuScreen's result code to a switch that moves
 * between screens. Levels come from "/res/lv" + n, the five best scores live in static arrays
 * saved through TextRenderer, and MIDI players are cached per sound id.
 */
package com.mellebex.javame.mtm2;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's canvas and loop. Each frame it latches the keys, runs the current screen and draws
 * it into an offscreen image. The menu and text screens are MenuScreen's (their numbers are the
 * ones enterScene knows); PLAY is the level itself, stepped by Globals and steered through Player.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** The play screen; MenuScreen draws every other screen. */
    public static final int PLAY = 5;
    /** About 16 frames a second, so the level clock, which drops every 16 frames, counts seconds. */
    private static final int FRAME_MS = 62;

    /**
     * Starts at 2, the timed screen whose countdown leads to screen 1, the sound question.
     */
    public static int screen = 2;

    public static int volume = 60;
    /**
     * Rebuilt from the live controls each time a player is created.
     */
    public static VolumeControl[] volumeControls = new VolumeControl[0];
    /**
     * -1 while nothing plays.
     */
    public static int currentSound = -1;
    /** True while the menu music plays; the main menu then only asks for it. */
    public static boolean soundActive;
    /**
     * Handled on the next frame, which starts the menu music unless it already plays.
     */
    public static boolean soundRequested;
    private static javax.microedition.media.Player[] sounds = new javax.microedition.media.Player[7];
    private static VolumeControl[] controls = new VolumeControl[7];

    /** The current level's time in seconds, given back to the clock at every start of a life. */
    public static int levelSeconds;

    /**
     * Index 0 holds the best score, and an empty name is listed as "-".
     */
    public static String[] scoreNames = {"", "", "", "", ""};
    public static int[] scores = new int[5];

    /**
     * Presses and releases gathered by the key callbacks since the last frame. run moves them into
     * keysCurrent and keysDown.
     */
    private static int keysPending;
    private static int keysReleasePending;
    private static int keysCurrent;
    private static int keysDown;

    private final MTMMidlet midlet;
    /**
     * volatile, so the loop thread sees stop's null and leaves after its current frame.
     */
    private volatile Thread thread;
    /**
     * Set on the UI thread by hideNotify and acted on at the start of the next step.
     */
    private boolean pauseRequested;
    private final Image buffer;
    private int level;
    /**
     * The score when the level was loaded, given back when the pause menu restarts the level.
     */
    private int levelScore;
    private int levelCount;
    /**
     * A byte, so the count passed to Globals.update wraps from 127 to -128.
     */
    private byte frameCounter;
    /**
     * Frames left of the game-over view, or zero when no game over runs.
     */
    private int gameOverTimer;

    public GameCanvas(MTMMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // A fixed 240x320, the same bounds drawPanel clips to.
        buffer = Image.createImage(240, 320);
        TextRenderer.loadSettings();
        TextRenderer.init(this);
        MenuScreen.setDisplay(this);
        // Counts level files by opening "/res/lv0", "/res/lv1" and so on until one is missing, so
        // levels must be numbered without gaps. Each stream found is closed at once.
        for (InputStream in; (in = getClass().getResourceAsStream("/res/lv" + levelCount)) != null; levelCount++) {
            close(in);
        }
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/bg"));
            // The six skipped bytes are where a level file keeps its two start coordinates and its
            // time. After them, both files hold a grid and then the objects in the same layout.
            in.skip(6);
            MenuScreen.tileMap = readGrid(in);
            Vector sprites = new Vector();
            // The same vector is passed twice, so objects of type 24 land among the sprites here
            // instead of in a separate list.
            readObjects(in, sprites, sprites);
            MenuScreen.sprites = toArray(sprites);
            MenuScreen.panelWidth = (short) TileSet.tileSize;
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        show(2);
    }

    public void start() {
        Display.getDisplay(midlet).setCurrent(this);
        // A thread is made only when none runs. After stop has nulled it, start makes a new one.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        // There is no interrupt: the loop ends when it next checks thread, after its current frame
        // and sleep.
        thread = null;
        stopSound(currentSound);
    }

    /** The program is paused or covered: a level in play goes to the pause menu. */
    public void hideNotify() {
        pauseRequested = true;
    }

    public void run() {
        Thread me = Thread.currentThread();
        Graphics g = buffer.getGraphics();
        while (thread == me) {
            long start = System.currentTimeMillis();
            // Latched under the lock the key callbacks use. A key pressed and released before one
            // frame shows in keysCurrent for that frame but not in keysDown: for FIRE, current
            // becomes 16 and (down | 16) & ~16 drops it again.
            synchronized (this) {
                keysCurrent = keysPending;
                keysDown = (keysDown | keysCurrent) & ~keysReleasePending;
                keysPending = 0;
                keysReleasePending = 0;
            }
            try {
                // An exception in one frame is printed, and the loop goes on with the next frame.
                step(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Sleeps what is left of 62 ms, but at least 1 ms: a frame that took 20 ms sleeps 42,
            // and one that took 70 ms sleeps 1.
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void step(Graphics g) {
        if (pauseRequested) {
            pauseRequested = false;
            // The pause menu opens only from live play. During the game-over countdown the request
            // is dropped.
            if (screen == PLAY && gameOverTimer == 0) {
                stopSound(currentSound);
                show(6);
            }
        }
        if (soundRequested) {
            soundRequested = false;
            if (!soundActive) {
                playSound((byte) 5);
            }
        }
        if (screen == PLAY) {
            play(g);
            return;
        }
        if (screen == 2) {
            MenuScreen.paint(g);
            if (MenuScreen.tickCountdown()) {
                show(1);
            }
            return;
        }
        // r is the code MenuScreen returns for this frame's input. The four listed codes save the
        // settings before the switch acts.
        int r = MenuScreen.handleInput();
        if (r == 9 || r == 10 || r == 44 || r == 52) {
            TextRenderer.saveSettings();
        }
        switch (screen) {
            case 1:
                // the sound question; the name is asked for once
                if (r == 22 || r == 23) {
                    MenuScreen.setSound(r == 22);
                    TextRenderer.saveSettings();
                    // With an empty name buffer, screen 0 asks for a name, and its result 29 then
                    // leads to the main menu.
                    show(MenuScreen.inputBuffer.toString().trim().length() == 0 ? 0 : 3);
                }
                break;
            case 0:
                if (r == 29) {
                    show(3);
                }
                break;
            case 3:
                // the main menu, its submenus and the score list
                if (r == 0 || r == 1) {
                    // Result 0 starts from the first level, and result 1 from the level
                    // highlighted in MenuScreen.
                    Player.resetForNewGame();
                    loadLevel(r == 0 ? 0 : MenuScreen.highlightIndex);
                } else if (r == 2) {
                    showScores();
                } else if (r == 8) {
                    show(8);
                } else if (r == 10 && MenuScreen.isSoundOn()) {
                    playSound((byte) 5);
                }
                break;
            case 6:
                // the pause menu
                if (r == 11) {
                    // Set directly, not through show, so MenuScreen's scene setup is skipped and
                    // the level carries on as it was.
                    screen = PLAY;
                } else if (r == 12) {
                    // A restart gives back the score held when the level loaded, so points earned
                    // in the failed try are dropped.
                    Player.score = levelScore;
                    loadLevel(level);
                } else if (r == 13) {
                    show(14);
                }
                break;
            case 14:
                if (r == 22) {
                    leavePlay();
                    show(3);
                } else if (r == 23) {
                    show(6);
                }
                break;
            case 8:
                if (r == 22) {
                    midlet.shutdown();
                } else if (r == 23) {
                    show(3);
                }
                break;
            case 7:
                if (r == 29) {
                    addScore();
                    showScores();
                }
                break;
            case 12:
                // a first-meeting scene over the level
                if (r == 29) {
                    screen = PLAY;
                }
                break;
        }
        // Painted after the switch, so a frame that moved to PLAY, directly or through loadLevel,
        // draws nothing from MenuScreen.
        if (screen != PLAY) {
            MenuScreen.paint(g);
        }
    }

    private static void show(int s) {
        screen = s;
        MenuScreen.enterScene();
    }

    private void play(Graphics g) {
        // The level is still drawn for 48 frames, about 3 seconds at 62 ms each, before the score
        // is entered and the list shown.
        if (gameOverTimer > 0) {
            Globals.render(g);
            if (--gameOverTimer == 0) {
                addScore();
                showScores();
            }
            return;
        }
        // 262144 is 0x40000, the mask keyMask gives the right soft key.
        if (isKeyPressed(262144)) {
            show(6);
            return;
        }
        controls();
        // The counter is passed first and incremented after.
        int event = Globals.update(frameCounter++);
        // The update may have changed the screen. In that case this frame's event is not handled
        // and nothing is drawn here.
        if (screen != PLAY) {
            return;
        }
        if (event == 1 || event == 256) {
            // a life is lost
            if (Player.lives < 0) {
                gameOverTimer = 48;
            } else {
                Player.startLevel();
                Globals.targetX = Player.posX;
                Globals.targetY = Player.posY;
                Globals.buildCache();
            }
        } else if (event == 257) {
            // A next level exists while level + 1 is below the count of level files found.
            // maxLevel is raised and saved only when it grows. After the last level the game
            // leaves play for screen 7, whose result 29 enters the score.
            if (level + 1 < levelCount) {
                if (Player.maxLevel < level + 1) {
                    Player.maxLevel = level + 1;
                    TextRenderer.saveSettings();
                }
                loadLevel(level + 1);
            } else {
                leavePlay();
                show(7);
            }
            return;
        }
        Globals.render(g);
    }

    /** Keys to Player: UP climbs and jumps (moveDown), DOWN climbs down and leaves (moveUp). */
    private static void controls() {
        // Each mask joins a direction key with a digit from keyMask: 520 is key 4 (512) with LEFT
        // (8), 2052 is key 6 with RIGHT, and 129 is key 2 with UP.
        boolean left = isKeyDown(520);
        boolean right = isKeyDown(2052);
        boolean up = isKeyDown(129);
        // 1040 is key 5 with FIRE, 64 is key 1, 256 is key 3 and 8194 is key 8 with DOWN. The
        // order sets priority: a fresh action press wins, then the diagonals (keys 1 and 3, or UP
        // with a side), then a single direction. With nothing held, the player stops.
        if (isKeyPressed(1040)) {
            Player.useAction();
        } else if (isKeyDown(64) || up && left) {
            Player.steer(true, false);
        } else if (isKeyDown(256) || up && right) {
            Player.steer(false, true);
        } else if (up) {
            Player.moveDown();
        } else if (isKeyDown(8194)) {
            Player.moveUp();
        } else if (left) {
            Player.moveLeft();
        } else if (right) {
            Player.moveRight();
        } else {
            Player.stopMoving();
        }
    }

    /**
     * Reads level n, "/res/lv" + n: the spawn (bottom centre), the time in seconds, the grid, the
     * objects and the enemies with their paths.
     */
    private void loadLevel(int n) {
        // The old level's cache and arrays are freed first, and any sound stops.
        leavePlay();
        stopSound(currentSound);
        level = n;
        levelScore = Player.score;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/lv" + n));
            Globals.scrollStartX = in.readShort();
            Globals.scrollStartY = in.readShort();
            levelSeconds = in.readShort();
            Globals.tileGrid = readGrid(in);
            Globals.mapPixelWidth = Globals.tileGrid.length * TileSet.tileSize;
            // The grid is stored column by column, so its outer length is the width in columns.
            Globals.mapPixelHeight = Globals.tileGrid[0].length * TileSet.tileSize;
            Globals.goalCount = 0;
            for (int x = 0; x < Globals.tileGrid.length; x++) {
                for (int y = 0; y < Globals.tileGrid[x].length; y++) {
                    byte gid = Globals.tileGrid[x][y];
                    // Tiles with even ids from 24 to 106 are counted as goals.
                    if (gid > 23 && gid < 108 && (gid & 1) == 0) {
                        Globals.goalCount++;
                    }
                }
            }
            Vector sprites = new Vector();
            Vector effects = new Vector();
            readObjects(in, sprites, effects);
            Globals.sprites = toArray(sprites);
            Globals.effects = toArray(effects);
            Globals.collectedCount = 0;
            Globals.transitionTimer = 0;
            Globals.shakeStepX = 10;
            Globals.shakeStepY = 10;
            // The player is placed before the camera target is taken from its position.
            Player.startLevel();
            Globals.targetX = Player.posX;
            Globals.targetY = Player.posY;
            Globals.particles = new ActorBase[in.readByte()];
            for (int i = 0; i < Globals.particles.length; i++) {
                short x = in.readShort();
                short y = in.readShort();
                // Each path follower reads a start x and y, a byte count of points, then that many
                // ints.
                int[] points = new int[in.readByte()];
                for (int k = 0; k < points.length; k++) {
                    points[k] = in.readInt();
                }
                Globals.particles[i] = new PathFollower(x, y, points);
            }
            in.close();
            // The cache is built only once every part of the level is read. MenuScreen's images
            // are released only after the level has loaded.
            Globals.buildCache();
            MenuScreen.releaseImages();
            screen = PLAY;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void leavePlay() {
        gameOverTimer = 0;
        Globals.releaseCache();
        Globals.releaseArrays();
    }

    /** A grid of columns x rows tile types, stored column by column. */
    private static byte[][] readGrid(DataInputStream in) throws java.io.IOException {
        // Columns come first, then rows. Both are signed bytes, so a size above 127 reads as
        // negative and the array cannot be made.
        byte[][] grid = new byte[in.readByte()][in.readByte()];
        for (int x = 0; x < grid.length; x++) {
            in.readFully(grid[x]);
        }
        return grid;
    }

    /** The objects: tag, type, x and y, then what Actor.load reads for the type. */
    private void readObjects(DataInputStream in, Vector sprites, Vector effects) throws java.io.IOException {
        // The count is a signed byte, and a zero or negative count reads no objects.
        for (int count = in.readByte(); count > 0; count--) {
            Actor actor = new Actor();
            int tag = in.readByte();
            int type = in.readByte();
            // Arguments are evaluated left to right, so x is read before y.
            actor.load(tag, type, in.readShort(), in.readShort(), in, this);
            (type == 24 ? effects : sprites).addElement(actor);
        }
    }

    private static Actor[] toArray(Vector v) {
        Actor[] actors = new Actor[v.size()];
        v.copyInto(actors);
        return actors;
    }

    /** Puts the player's score into the list of the five best, if it belongs there. */
    private static void addScore() {
        // Walks i up from the end past every lower score. With scores 500, 300, 0, 0, 0 and a
        // player score of 400, i stops at 1; the entries from 1 move down one place, the last
        // drops out, and 400 goes in at 1. An equal score ranks below the one already listed, and
        // a score of 0 is never entered.
        int i = scores.length;
        while (i > 0 && scores[i - 1] < Player.score) {
            i--;
        }
        if (i < scores.length && Player.score > 0) {
            for (int k = scores.length - 1; k > i; k--) {
                scores[k] = scores[k - 1];
                scoreNames[k] = scoreNames[k - 1];
            }
            scores[i] = Player.score;
            scoreNames[i] = MenuScreen.inputBuffer.toString().trim();
            TextRenderer.saveSettings();
        }
    }

    /** The score list, names in the left column and scores in the right, over the main menu. */
    private void showScores() {
        // show(3) runs before the lines are filled and show(11) after. Screen 11 therefore finds
        // the five names followed by the five scores in MenuScreen.lines.
        leavePlay();
        show(3);
        MenuScreen.lines.removeAllElements();
        for (int i = 0; i < scores.length; i++) {
            MenuScreen.lines.addElement(scoreNames[i].length() == 0 ? "-" : scoreNames[i]);
        }
        for (int i = 0; i < scores.length; i++) {
            MenuScreen.lines.addElement(String.valueOf(scores[i]));
        }
        show(11);
    }

    public static void setClock(int seconds) {
        Globals.countdown = seconds;
    }

    // ---------------------------------------------------------------- sound

    /**
     * Sounds 0 points, 1 life lost, 2 enemy defeated, 3 level complete, 4 back in play, 5 the menu
     * music (looped) and 6 the time warning; "/res/m" + id, MIDI. Nothing plays with sound off.
     */
    public static void playSound(byte id) {
        if (!MenuScreen.isSoundOn()) {
            return;
        }
        // Only one sound plays at a time, so starting one stops the current one.
        stopSound(currentSound);
        try {
            // a player that played to its end is closed, so it is made anew
            if (sounds[id] == null || sounds[id].getState() == javax.microedition.media.Player.CLOSED) {
                sounds[id] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/res/m" + id), "audio/midi");
                sounds[id].realize();
                controls[id] = (VolumeControl) sounds[id].getControl("VolumeControl");
                Vector live = new Vector();
                for (int i = 0; i < controls.length; i++) {
                    if (controls[i] != null) {
                        live.addElement(controls[i]);
                    }
                }
                // Lists every control made so far, in id order.
                volumeControls = new VolumeControl[live.size()];
                live.copyInto(volumeControls);
                if (controls[id] != null) {
                    controls[id].setLevel(volume);
                }
            }
            // The menu music loops without end (-1), and every other sound plays once.
            sounds[id].setLoopCount(id == 5 ? -1 : 1);
            sounds[id].start();
            currentSound = id;
            soundActive = id == 5;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopSound(int id) {
        if (id >= 0 && sounds[id] != null) {
            try {
                // Stopped and rewound, so the next start plays from the beginning. Failures here
                // are ignored.
                sounds[id].stop();
                sounds[id].setMediaTime(0);
            } catch (Exception e) {
            }
        }
        // currentSound clears only when the stopped id is the one playing.
        if (id == currentSound) {
            currentSound = -1;
            soundActive = false;
        }
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        // Uses the same lock as run's latch, so no press falls between the latch's read and its
        // clearing.
        synchronized (this) {
            keysPending |= keyMask(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            keysReleasePending |= keyMask(keyCode);
        }
    }

    /** UP 1, DOWN 2, RIGHT 4, LEFT 8, FIRE 16, keys 0-9 32-16384, * and #, the soft keys. */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                // The arrow masks are not in key-code order: LEFT (-3) maps to 8 and RIGHT (-4) to
                // 4.
                return 8;
            case -4:
                return 4;
            case -5:
                return 16;
            case -6:
                return 0x20000;
            case -7:
                return 0x40000;
            case '*':
                return 0x8000;
            case '#':
                return 0x10000;
        }
        // Digits take bits 5 to 14: '0' gives 32 and '9' gives 32 << 9 = 16384. Any other key
        // gives 0 and is ignored.
        return keyCode >= '0' && keyCode <= '9' ? 32 << (keyCode - '0') : 0;
    }

    /** True while a key of mask is held. */
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /** True in the frame a key of mask went down. */
    public static boolean isKeyPressed(int mask) {
        return (keysCurrent & mask) != 0;
    }

    public static void flushInput() {
        keysPending = 0;
        keysReleasePending = 0;
        keysCurrent = 0;
        keysDown = 0;
    }

    // ---------------------------------------------------------------- drawing

    /** Clips g to the rectangle cut to 0, 0, boundW, boundH; false when nothing is left. */
    public static boolean isOnScreen(Graphics g, int x, int y, int w, int h, int boundW, int boundH, boolean panel) {
        // Cuts the rectangle to the bounds. An x of -10 with width 30 becomes x 0 with width 20,
        // and a rectangle wholly outside ends with a width or height of zero or less.
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (x + w > boundW) {
            w = boundW - x;
        }
        if (y + h > boundH) {
            h = boundH - y;
        }
        if (w <= 0 || h <= 0) {
            return false;
        }
        g.setClip(x, y, w, h);
        return true;
    }

    public static boolean drawPanel(Graphics g, int x, int y, int w, int h, boolean panel) {
        return isOnScreen(g, x, y, w, h, 240, 320, panel);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        if (drawPanel(g, x, y, w, h, true)) {
            g.setColor(rgb);
            g.fillRect(x, y, w, h);
        }
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int rgb) {
        // One pixel is added to the width and height because Graphics.drawRect covers w + 1 by h +
        // 1 pixels.
        if (drawPanel(g, x, y, w + 1, h + 1, true)) {
            g.setColor(rgb);
            g.drawRect(x, y, w, h);
        }
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
