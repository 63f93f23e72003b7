/*
 * Steps level objects frame by frame on a canvas whose game loop is stopped, so each check sees an
 * exact frame. Each test resets the player, loads a level and places the player by column and row.
 * It then runs frames with a mask of held keys until the object's effect shows. The tests reach
 * objects through fixed indexes in Globals.sprites, which depend on each level's layout.
 */
package com.mellebex.javame.mtm2;

import static com.mellebex.javame.mtm2.Game.*;

import com.mellebex.javame.test.Emulator;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level objects, stepped frame by frame with the game loop stopped, keys through the canvas's mapping. */
public class ObjectsTest {
    /**
     * Shared by all the tests; each test reloads a level on it, so their order does not matter.
     */
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = stopped();
    }

    /**
     * Resets the player first so lives, score and state left by an earlier test do not carry into
     * the level.
     */
    static void level(int n) throws Exception {
        Player.resetForNewGame();
        load(c, n);
    }

    /** Runs frames with keys held until the condition holds, at most n. */
    static void until(int n, int held, Emulator.Condition condition) throws Exception {
        for (int i = 0; i < n && !condition.met(); i++) {
            update(1, held);
        }
        assertTrue(condition.met());
    }

    @Test
    public void aColumnIsClimbedUpToTheLedgeAndBackDown() throws Exception {
        level(1);
        place(col(6), 13);
        update(1, 0);
        // Climbing ends in state 0 with the player's y above row 8.
        until(80, M_UP, () -> Player.state == 0 && Player.posY < 8 * TileSet.tileSize);
        // 13 * tileSize - 1 is the last pixel row above row 13, where the player stood at the
        // start.
        until(80, M_DOWN, () -> Player.state == 0 && Player.posY == 13 * TileSet.tileSize - 1);
    }

    @Test
    public void aSpringThrowsHigherThanAJump() throws Exception {
        level(0);
        place(col(9), 13);
        int floor = Player.posY;
        int top = floor;
        for (int i = 0; i < 40; i++) {
            update(1, M_UP);
            top = Math.min(top, Player.posY);
        }
        // The rise must top 60 pixels within 40 frames of holding UP; PlayTest's plain jump only
        // needs 30.
        assertTrue("rose " + (floor - top), floor - top > 60);
    }

    @Test
    public void movingAndFallingPlatformsCarryThePlayer() throws Exception {
        level(1);
        Actor moving = Globals.sprites[4];
        place(moving.curX, 9);
        update(1, 0);
        assertTrue(Player.onMovingPlatform);
        // The player's offset from the platform is recorded; the same offset after the platform
        // has moved shows the player is carried with it.
        int dx = Player.posX - moving.curX;
        // curX moves away from posX, the platform's start, once it begins to travel.
        until(80, 0, () -> moving.curX != moving.posX);
        update(3, 0);
        assertEquals(dx, Player.posX - moving.curX);
        Actor falling = Globals.sprites[5];
        place(falling.posX, 8);
        until(10, 0, () -> falling.curY > falling.posY + 8);
        assertTrue(Player.onFallingPlatform);
        // The player's y must be within 8 pixels of the platform's y plus half its stepY.
        assertEquals(falling.curY + falling.stepY / 2, Player.posY, 8);
    }

    @Test
    public void aRopeSlidesThePlayerDownToItsEnd() throws Exception {
        level(2);
        place(col(5), 3);
        update(1, 0);
        assertEquals(7, Player.state);
        assertFalse(Player.visible);
        until(60, 0, () -> Player.state == 0 && Player.visible);
        assertTrue(Player.posY > 10 * TileSet.tileSize);
    }

    @Test
    public void aTeleporterTakesThePlayerToItsPartner() throws Exception {
        level(1);
        place(col(3), 13);
        update(1, 0);
        // FIRE goes in the separate third argument, while the held mask stays 0.
        update(1, 0, M_FIRE);
        assertEquals(1, Player.state);
        until(40, 0, () -> Player.state == 0);
        assertEquals(Globals.sprites[2].posX, Player.posX);
        assertTrue(Player.posY < 8 * TileSet.tileSize);
    }

    @Test
    public void theShieldAndTheStarArePickedUpAndAHazardHurtsOnlyWhileItGlows() throws Exception {
        level(1);
        place(col(16), 13);
        update(2, 0);
        assertTrue(Player.shieldActive);
        Actor hazard = Globals.sprites[6];
        // Switching the hazard off shows that touching it then costs no life; switching it on
        // shows that it does.
        hazard.active = false;
        place(hazard.posX, 13);
        update(2, 0);
        assertEquals(3, Player.lives);
        hazard.active = true;
        update(2, 0);
        assertEquals(2, Player.lives);
        level(2);
        place(col(13), 13);
        update(2, 0);
        // After the star is picked up, invincibleTimer must be above 150.
        assertTrue(Player.invincibleTimer > 150);
    }

    @Test
    public void theCannonShowsItsHintsTakesThePlayerInAndFiresItUp() throws Exception {
        level(2);
        place(col(4), 13);
        update(30, 0);
        assertEquals(TextRenderer.getString(34), MenuScreen.lines.elementAt(0));
        update(1, 0, M_FIRE);
        assertEquals(2, Player.state);
        Actor cannon = Globals.sprites[1];
        update(1, 0, M_UP);
        // The cannon's stage is kept in value above the low 8 bits; the stage must reach 2, and
        // each FIRE below must raise it by one, to 3 and then 4.
        until(30, 0, () -> cannon.value >> 8 == 2);
        assertFalse(Player.visible);
        update(1, 0, M_FIRE);
        assertEquals(3, cannon.value >> 8);
        update(1, 0, M_FIRE);
        assertEquals(4, cannon.value >> 8);
        int floor = Player.posY;
        until(30, 0, () -> Player.state == 3);
        // The player must end up more than 100 pixels above the floor it was fired from.
        until(30, 0, () -> Player.posY < floor - 100);
    }
}
