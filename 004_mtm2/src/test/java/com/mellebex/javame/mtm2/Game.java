package com.mellebex.javame.mtm2;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.mellebex.javame.test.Emulator;

/** Shared steps of the tests: start the program and reach its screens as a player does. */
final class Game {
    /** Key masks of the canvas. */
    static final int M_UP = 1, M_DOWN = 2, M_RIGHT = 4, M_LEFT = 8, M_FIRE = 16;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;
    static final long WAIT = 10000;

    /** Starts the program and waits through the splash for the sound question. */
    static Emulator boot() throws Exception {
        Emulator e = Emulator.start(MTMMidlet.class.getName(), 240, 320);
        Emulator.waitUntil("the sound question", WAIT, () -> GameCanvas.screen == 1);
        return e;
    }

    /** From the sound question: sound off, the name "ab" if one is asked for, then the main menu. */
    static void toMenu(Emulator e) throws Exception {
        e.key(RSOFT);
        Emulator.waitUntil("the name entry or the main menu", WAIT, () -> GameCanvas.screen == 0 || GameCanvas.screen == 3);
        if (GameCanvas.screen == 0) {
            e.keys('2', '2');
            e.key(LSOFT);
        }
        Emulator.waitUntil("the main menu", WAIT, () -> GameCanvas.screen == 3 && MenuScreen.state == 1);
    }

    /** Main menu to the first level. */
    static void newGame(Emulator e) throws Exception {
        toMenu(e);
        e.key(FIRE);
        Emulator.waitUntil("play", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
    }

    static GameCanvas canvas(Emulator e) {
        return (GameCanvas) e.current();
    }

    /** Ends the game loop, so that a test steps the level itself with update(). */
    static GameCanvas stopLoop(Emulator e) throws Exception {
        Emulator.waitUntil("the loop", WAIT, () -> e.current() instanceof GameCanvas && Emulator.field(e.current(), "thread") != null);
        GameCanvas c = canvas(e);
        Thread loop = (Thread) Emulator.field(c, "thread");
        c.stop();
        loop.join(WAIT);
        return c;
    }

    /** Loads level n as the program does; with the loop stopped, nothing else moves it. */
    static void load(GameCanvas c, int n) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("loadLevel", int.class);
        m.setAccessible(true);
        m.invoke(c, n);
        assertEquals(GameCanvas.PLAY, GameCanvas.screen);
    }

    /**
     * Runs up to n frames of the level through the canvas's key mapping, with held keys down and
     * pressed keys going down in the first frame; odd frame numbers, so the clock stands. Stops at
     * the first event and returns it.
     */
    static int update(int n, int held, int pressed) throws Exception {
        Method controls = GameCanvas.class.getDeclaredMethod("controls");
        controls.setAccessible(true);
        int event = 0;
        for (int i = 0; i < n && event == 0; i++) {
            Emulator.setField(GameCanvas.class, "keysDown", held | (i == 0 ? pressed : 0));
            Emulator.setField(GameCanvas.class, "keysCurrent", i == 0 ? pressed : 0);
            controls.invoke(null);
            event = Globals.update((byte) 1);
        }
        Emulator.setField(GameCanvas.class, "keysDown", 0);
        Emulator.setField(GameCanvas.class, "keysCurrent", 0);
        return event;
    }

    static int update(int n, int held) throws Exception {
        return update(n, held, 0);
    }

    /** Runs n frames of the canvas's play screen itself, which acts on the level's events. */
    static void play(GameCanvas c, int n) throws Exception {
        Method play = GameCanvas.class.getDeclaredMethod("play", Graphics.class);
        play.setAccessible(true);
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int i = 0; i < n && GameCanvas.screen == GameCanvas.PLAY; i++) {
            play.invoke(c, g);
        }
    }

    /** Starts the program, stops its loop at once and turns the sound and the hint scenes off. */
    static GameCanvas stopped() throws Exception {
        Emulator e = Emulator.start(MTMMidlet.class.getName(), 240, 320);
        GameCanvas c = stopLoop(e);
        MenuScreen.setSound(false);
        MenuScreen.setHints(false);
        return c;
    }

    /** Puts the player, standing, at x with its feet on the top of tile row. */
    static void place(int x, int row) {
        Globals.scrollStartX = x;
        Globals.scrollStartY = row * TileSet.tileSize - 1;
        Player.startLevel();
        Globals.targetX = Player.posX;
        Globals.targetY = Player.posY;
        Globals.buildCache();
    }

    static int col(int c) {
        return c * TileSet.tileSize + TileSet.tileSize / 2;
    }
}
