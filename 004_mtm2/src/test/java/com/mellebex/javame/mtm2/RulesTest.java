/*
 * Checks the core play rules on a canvas whose game loop is stopped, stepping frames by hand.
 * Before each test the player is reset and level 0 is loaded, so no test depends on another. Tests
 * set player and Globals fields directly to set up a case, then call update for a bare frame. They
 * use play where the check needs a change of screen, such as a respawn, the game over or the end
 * of a level.
 */
package com.mellebex.javame.mtm2;

import static com.mellebex.javame.mtm2.Game.*;

import com.mellebex.javame.test.Emulator;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, stepped frame by frame with the game loop stopped. */
public class RulesTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = stopped();
    }

    @Before
    public void newGame() throws Exception {
        Player.resetForNewGame();
        load(c, 0);
    }

    @Test
    public void aJumpPassesUpThroughAPlatformAndLandingCollectsTheTile() throws Exception {
        place(col(2), 13);
        // Tile 24 at column 2, row 12 is a collectable platform tile; collecting it changes it to
        // 25 and scores 15.
        assertEquals(24, Globals.tileGrid[2][12]);
        update(30, M_UP);
        update(20, 0);
        // 12 * tileSize - 1 is the pixel row above row 12, so the player is standing on the
        // platform it jumped through.
        assertEquals(12 * TileSet.tileSize - 1, Player.posY);
        assertEquals(25, Globals.tileGrid[2][12]);
        assertEquals(1, Globals.collectedCount);
        assertEquals(15, Player.score);
        update(5, 0);
        // Five more frames standing on the tile must not score it again.
        assertEquals("a collected tile counts once", 15, Player.score);
    }

    @Test
    public void wallsStopWalking() throws Exception {
        place(col(2), 13);
        update(20, M_LEFT);
        // The player must stop at tileSize + 8, still in state 0.
        assertEquals(TileSet.tileSize + 8, Player.posX);
        assertEquals(0, Player.state);
    }

    @Test
    public void aLongFallCostsALifeAndCollectsNothing() throws Exception {
        place(col(2), 3);
        // Dropped from row 3, the fall must cost a life, and the landing must collect nothing.
        update(60, 0);
        assertEquals(2, Player.lives);
        assertEquals(24, Globals.tileGrid[2][12]);
        assertEquals(0, Globals.collectedCount);
    }

    @Test
    public void pointsAndLivesArePickedUpOnceAndLivesStopAtThree() throws Exception {
        place(col(6), 10);
        update(2, 0);
        // Subtracting 15 for each collected tile leaves only the pickup's 50 points, whatever
        // tiles were crossed on the way.
        assertEquals(50, Player.score - 15 * Globals.collectedCount);
        update(2, 0);
        assertEquals(50, Player.score - 15 * Globals.collectedCount);
        Player.lives = 2;
        place(col(13), 12);
        update(2, 0);
        assertEquals(3, Player.lives);
        Actor life = Globals.sprites[2];
        // After the pickup the life object has value 0 and is inactive; switching it back on with
        // three lives must neither add a fourth nor leave it active.
        assertEquals(0, life.value);
        assertFalse(life.active);
        life.active = true;
        update(2, 0);
        assertEquals(3, Player.lives);
        assertFalse(life.active);
    }

    @Test
    public void aLifeLostRespawnsWithAFullClockAndTheLastLifeEndsTheGame() throws Exception {
        place(col(2), 13);
        Globals.countdown = 1;
        // With the clock at 1, frames run until a life is lost and hurtTimer has run out, or 60
        // frames pass.
        for (int i = 0; i < 60 && (Player.lives == 3 || Player.hurtTimer > 0); i++) {
            play(c, 1);
        }
        assertEquals(2, Player.lives);
        assertEquals("the clock is reset at the respawn", GameCanvas.levelSeconds, Globals.countdown);
        assertEquals(Globals.scrollStartX, Player.posX);
        assertEquals(GameCanvas.PLAY, GameCanvas.screen);
        Player.lives = 0;
        Player.score = 80;
        Globals.countdown = 1;
        // With no lives left and the clock at 1, 200 frames must reach the score list on screen 3
        // with the score 80 in its lines.
        play(c, 200);
        assertEquals(3, GameCanvas.screen);
        assertEquals("the score list", 2, MenuScreen.state);
        assertTrue(MenuScreen.lines.contains("80"));
        assertNotNull("over the menu's background", Emulator.field(MenuScreen.class, "splashImage"));
    }

    @Test
    public void anEnemyPatrolsChasesHurtsAndFleesAndFallsToAProtectedPlayer() throws Exception {
        // particles[0] is level 0's enemy; the modes checked are 0, 2, 1, 3 and 5, as the messages
        // name them.
        PathFollower enemy = (PathFollower) Globals.particles[0];
        int x = enemy.curX;
        update(5, 0);
        assertEquals(0, enemy.mode);
        assertTrue("patrols", enemy.curX != x);
        place(col(9), 8);
        for (int i = 0; i < 200 && enemy.mode != 2; i++) {
            update(1, M_UP);
        }
        assertEquals("chases", 2, enemy.mode);
        int px = Player.posX;
        // Moving the player to column 2 must switch the enemy to mode 1 and keep it still; the
        // player is then moved back.
        Player.posX = col(2);
        update(1, 0);
        assertEquals("loses sight", 1, enemy.mode);
        int ex = enemy.curX, ey = enemy.curY;
        update(5, 0);
        assertEquals("and stands", ex, enemy.curX);
        assertEquals(ey, enemy.curY);
        Player.posX = px;
        for (int i = 0; i < 100 && Player.lives == 3; i++) {
            update(1, M_UP);
        }
        assertEquals("hurts", 2, Player.lives);
        Player.resetForNewGame();
        load(c, 0);
        enemy = (PathFollower) Globals.particles[0];
        place(col(9), 8);
        // Every sprite is switched off and the shield is set directly, so no pickup changes the
        // player during the wait.
        for (int i = 0; i < Globals.sprites.length; i++) {
            Globals.sprites[i].active = false;
        }
        Player.shieldActive = true;
        for (int i = 0; i < 200 && enemy.mode != 3; i++) {
            update(1, 0);
        }
        assertEquals("flees", 3, enemy.mode);
        Player.posX = enemy.curX;
        // The player is put at the enemy's x, 10 pixels below its y, to touch it.
        Player.posY = enemy.curY + 10;
        update(1, 0);
        assertEquals("defeated", 5, enemy.mode);
        // Defeating the enemy gives 50 points, uses up the shield and costs no life; 20 frames
        // later the enemy is inactive.
        assertEquals(50, Player.score - 15 * Globals.collectedCount);
        assertFalse(Player.shieldActive);
        assertEquals(3, Player.lives);
        update(20, 0);
        assertFalse(enemy.active);
    }

    @Test
    public void collectingEveryTileCompletesTheLevelUnlocksTheNextAndTheLastShowsTheEnding() throws Exception {
        place(col(2), 13);
        // One tile short of the goal, the jump collects the last tile, and the 400 frames of play
        // then finish the level.
        Globals.collectedCount = Globals.goalCount - 1;
        int score = Player.score;
        update(30, M_UP);
        play(c, 400);
        assertEquals(1, Player.maxLevel);
        assertEquals(1, Emulator.field(c, "level"));
        // The score must rise by more than 100, from the time left being added.
        assertTrue("the time left is added", Player.score > score + 100);
        load(c, 2);
        // Loading level 2 with every tile already collected must reach screen 7.
        Globals.collectedCount = Globals.goalCount;
        play(c, 400);
        assertEquals(7, GameCanvas.screen);
    }

    @Test
    public void aSoundThatPlayedToItsEndPlaysAgain() throws Exception {
        MenuScreen.setSound(true);
        GameCanvas.playSound((byte) 0);
        javax.microedition.media.Player[] sounds = (javax.microedition.media.Player[]) Emulator.field(GameCanvas.class, "sounds");
        // The test is skipped, not failed, where no MIDI sequencer can start the sound.
        Assume.assumeTrue("a MIDI sequencer is there", sounds[0] != null && sounds[0].getState() == javax.microedition.media.Player.STARTED);
        Emulator.waitUntil("the end of the sound", WAIT, () -> sounds[0].getState() != javax.microedition.media.Player.STARTED);
        GameCanvas.playSound((byte) 0);
        assertEquals(javax.microedition.media.Player.STARTED, sounds[0].getState());
        assertEquals(0, GameCanvas.currentSound);
        MenuScreen.setSound(false);
        // Turning sound off must reset currentSound to -1.
        assertEquals(-1, GameCanvas.currentSound);
    }

    @Test
    public void aMapShorterThanTheScreenIsDrawn() throws Exception {
        // The first index is the column, as in tileGrid[2][12] above: 10 columns of 12 rows, with
        // row 0 and column 0 filled with tile 4.
        Globals.tileGrid = new byte[10][12];
        for (int i = 0; i < 10; i++) {
            Globals.tileGrid[i][0] = Globals.tileGrid[0][i] = 4;
        }
        Globals.mapPixelWidth = 240;
        Globals.mapPixelHeight = 12 * TileSet.tileSize;
        Globals.sprites = null;
        Globals.effects = null;
        Globals.particles = null;
        Globals.buildCache();
        Image screen = Image.createImage(240, 320);
        // Drawing runs on a daemon thread joined for at most WAIT, so a render that never returns
        // fails the test instead of blocking it.
        Thread render = new Thread(() -> Globals.render(screen.getGraphics()));
        render.setDaemon(true);
        render.start();
        render.join(WAIT);
        assertFalse(render.isAlive());
        int[] px = new int[2];
        // One pixel in the top row and one in the left column, both of tile 4, must have the same
        // colour when the top row is drawn where it belongs.
        screen.getRGB(px, 0, 1, 120, 20, 1, 1);
        screen.getRGB(px, 1, 1, 12, 100, 1, 1);
        assertEquals("the top row is drawn in its place", px[1], px[0]);
    }
}
