/*
 * Plays a new game on a booted emulator with the game loop running, so the tests wait for
 * conditions instead of counting frames. The game is started once, and the tests run in name
 * order, each going on from where the last left the player and the screen. The keys are pressed
 * and released as a player would, and screens, the clock, the drawn buffer and the score are
 * checked.
 */
package com.mellebex.javame.mtm2;

import static com.mellebex.javame.mtm2.Game.*;
import static com.mellebex.javame.test.Emulator.waitUntil;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/** A new game played with the keys while the game loop runs. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = boot();
        newGame(e);
    }

    @Test
    public void a_walkingUpToTheSpringOpensItsFirstMeetingScene() throws Exception {
        int x = Player.posX;
        e.press(RIGHT);
        // Holding RIGHT from the start walks the player to the point where screen 12 opens.
        waitUntil("the spring's scene", WAIT, () -> GameCanvas.screen == 12);
        e.release(RIGHT);
        assertTrue(Player.posX > x + 100);
        // startsWith is used because the first line shown may be only the start of string 46.
        assertTrue(TextRenderer.getString(46).startsWith((String) MenuScreen.lines.elementAt(0)));
        e.key(FIRE);
        waitUntil("play again", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
    }

    @Test
    public void b_upJumpsAndThePlayerLandsAgain() throws Exception {
        waitUntil("standing", WAIT, () -> Player.onGround);
        int floor = Player.posY;
        // A one-element array lets the lambda update the lowest y it has seen, since a local
        // captured by a lambda must not change.
        int[] top = {floor};
        e.press(UP);
        waitUntil("the top of the jump", WAIT, () -> {
            top[0] = Math.min(top[0], Player.posY);
            return floor - top[0] > 30;
        });
        e.release(UP);
        waitUntil("landed", WAIT, () -> Player.onGround && Player.posY == floor);
    }

    @Test
    public void c_theClockRunsAndTheHudShowsIt() throws Exception {
        int time = Globals.countdown;
        waitUntil("a second less", WAIT, () -> Globals.countdown < time);
        Image buffer = (Image) Emulator.field(canvas(e), "buffer");
        int[] clock = new int[1];
        // Reads the pixel at (10, 10) of the canvas's private off-screen buffer; the mask drops
        // the alpha byte before comparing with white.
        buffer.getRGB(clock, 0, 1, 10, 10, 1, 1);
        assertEquals(0xffffff, clock[0] & 0xffffff);
    }

    @Test
    public void d_pauseResumesAndRestartsTheLevelAndAPausedProgramGoesToIt() throws Exception {
        e.key(RSOFT);
        waitUntil("the pause menu", WAIT, () -> GameCanvas.screen == 6);
        int time = Globals.countdown;
        // Waiting over a second would show any tick of a clock still running during the pause.
        Thread.sleep(1200);
        assertEquals("the clock stands", time, Globals.countdown);
        e.key(RSOFT);
        waitUntil("play", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
        Thread loop = (Thread) Emulator.field(canvas(e), "thread");
        MTMMidlet midlet = (MTMMidlet) e.midlet;
        // pauseApp is called directly, as the platform would call it, and must bring up the pause
        // menu.
        midlet.pauseApp();
        waitUntil("the pause menu", WAIT, () -> GameCanvas.screen == 6);
        midlet.startApp();
        // startApp must reuse the running loop thread and not start a second one.
        assertSame("still one loop", loop, Emulator.field(canvas(e), "thread"));
        assertTrue(loop.isAlive());
        // DOWN twice then FIRE picks the pause menu's third item, which is expected to restart the
        // level.
        e.keys(DOWN, DOWN);
        e.key(FIRE);
        waitUntil("the level again", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
        assertEquals(Globals.scrollStartX, Player.posX);
        // A tolerance of 1 allows the running loop to tick once before the check.
        assertEquals(GameCanvas.levelSeconds, Globals.countdown, 1);
    }

    @Test
    public void e_aRestartGivesBackTheScoreTheLevelStartedWith() throws Exception {
        int score = Player.score;
        e.press(RIGHT);
        waitUntil("under the first goal tiles", WAIT, () -> Player.posX > 50);
        e.release(RIGHT);
        e.press(UP);
        waitUntil("a goal tile", WAIT, () -> Globals.collectedCount > 0);
        e.release(UP);
        assertTrue(Player.score > score);
        e.key(RSOFT);
        waitUntil("the pause menu", WAIT, () -> GameCanvas.screen == 6);
        e.keys(DOWN, DOWN);
        e.key(FIRE);
        waitUntil("the level again", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
        // The score is compared with its value before the tile was collected, so the points from
        // this attempt must be taken back.
        assertEquals(score, Player.score);
    }
}
