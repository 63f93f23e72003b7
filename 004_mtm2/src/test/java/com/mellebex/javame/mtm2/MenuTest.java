/*
 * Drives the game through its opening, menus and settings with keypresses and checks the game's
 * static state after each step. One emulator is booted once and shared by every test. The fixed
 * name order makes the tests a chain: each test starts on the screen the one before it left, and
 * later tests read settings saved by earlier ones. The last two tests restart the game on the
 * saved data to check what was kept.
 */
package com.mellebex.javame.mtm2;

import static com.mellebex.javame.mtm2.Game.*;
import static com.mellebex.javame.test.Emulator.waitUntil;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/** The start, the menus and the settings, keys in and state out, as a player goes through them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Booted once in start() and shared by tests a_ to e_, so its screen and stored settings carry
     * from one test to the next.
     */
    static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = boot();
    }

    /**
     * Moves the menu cursor to index with UP or DOWN presses, reading the private selectedIndex
     * after each key, then fires. For example, from index 0, select(3) sends DOWN three times and
     * then FIRE.
     */
    static void select(int index) throws Exception {
        while ((Integer) Emulator.field(MenuScreen.class, "selectedIndex") > index) {
            e.key(UP);
        }
        while ((Integer) Emulator.field(MenuScreen.class, "selectedIndex") < index) {
            e.key(DOWN);
        }
        e.key(FIRE);
    }

    @Test
    public void a_firstStartPassesTheAdGateAsksForSoundAndRefusesABlankName() throws Exception {
        // IASDK.start prints this line with the MIDlet's class name, so the line shows that the
        // program's start reached it.
        assertTrue(Emulator.output().contains("IASDK: start " + MTMMidlet.class.getName()));
        e.key(LSOFT);
        waitUntil("the name entry", WAIT, () -> GameCanvas.screen == 0);
        assertTrue(MenuScreen.isSoundOn());
        e.key(LSOFT);
        waitUntil("the refusal", WAIT, () -> MenuScreen.state == 11);
        assertEquals(0, GameCanvas.screen);
        e.key(RSOFT);
        waitUntil("the name entry again", WAIT, () -> MenuScreen.state == 0);
        // The keypad entry is expected to read '2' once as a and '9' twice as x, which gives the
        // "ax" asserted below.
        e.keys('2', '9', '9');
        e.key(LSOFT);
        waitUntil("the main menu", WAIT, () -> GameCanvas.screen == 3 && MenuScreen.state == 1);
        // The name is trimmed because only its letters are compared, not any padding in the
        // buffer.
        assertEquals("ax", MenuScreen.inputBuffer.toString().trim());
    }

    @Test
    public void b_optionsToggleSoundAndHintsSetTheVolumeAndTheName() throws Exception {
        select(3);
        waitUntil("the options", WAIT, () -> MenuScreen.state == 5);
        select(0);
        waitUntil("sound off", WAIT, () -> !MenuScreen.isSoundOn());
        select(0);
        waitUntil("sound on", WAIT, () -> MenuScreen.isSoundOn());
        select(1);
        waitUntil("the volume slider", WAIT, () -> MenuScreen.state == 14);
        // The volume is captured before the key so the check below is relative: one RIGHT must add
        // exactly 5.
        int volume = GameCanvas.volume;
        e.key(RIGHT);
        waitUntil("louder", WAIT, () -> GameCanvas.volume == volume + 5);
        e.key(FIRE);
        waitUntil("back in the options", WAIT, () -> MenuScreen.state == 5);
        select(2);
        waitUntil("hints off", WAIT, () -> !MenuScreen.isHintsOn());
        select(3);
        waitUntil("the name entry", WAIT, () -> MenuScreen.state == 0);
        // Two RSOFT presses are expected to remove both letters of "ax", and '3' once then enters
        // d, the name asserted below and again in f_.
        e.keys(RSOFT, RSOFT, '3');
        e.key(LSOFT);
        waitUntil("back in the options", WAIT, () -> MenuScreen.state == 5);
        assertEquals("d", MenuScreen.inputBuffer.toString().trim());
        e.key(RSOFT);
        waitUntil("the main menu", WAIT, () -> MenuScreen.state == 1);
    }

    @Test
    public void c_helpPagesAndAboutShowTheirTextAndGoBack() throws Exception {
        select(4);
        waitUntil("the help menu", WAIT, () -> MenuScreen.state == 6);
        int[] pages = {7, 8};
        for (int i = 0; i < 2; i++) {
            select(i);
            int page = pages[i];
            waitUntil("help page " + i, WAIT, () -> MenuScreen.state == page);
            assertTrue(MenuScreen.lines.size() > 2);
            e.key(DOWN);
            // A page too short to scroll passes on the second condition, so this wait does not
            // require a scrolled offset.
            waitUntil("scrolled", WAIT, () -> MenuScreen.scrollOffset == 1 || MenuScreen.lineCount <= MenuScreen.visibleLines);
            e.key(RSOFT);
            waitUntil("the help menu", WAIT, () -> MenuScreen.state == 6);
        }
        e.key(RSOFT);
        waitUntil("the main menu", WAIT, () -> MenuScreen.state == 1);
        select(5);
        waitUntil("about", WAIT, () -> MenuScreen.state == 9);
        // Only the first ten characters are compared because the page's first line may hold just
        // the start of string 32.
        assertEquals(TextRenderer.getString(32).substring(0, 10), ((String) MenuScreen.lines.elementAt(0)).substring(0, 10));
        e.key(RSOFT);
        waitUntil("the main menu", WAIT, () -> MenuScreen.state == 1);
    }

    @Test
    public void d_levelSelectListsTheUnlockedLevelsAndStartsTheChosenOne() throws Exception {
        // maxLevel 1 is saved so the level list has two entries and f_ can later find the same
        // value after a restart.
        Player.maxLevel = 1;
        TextRenderer.saveSettings();
        select(1);
        waitUntil("the level list", WAIT, () -> MenuScreen.state == 4);
        assertEquals(2, MenuScreen.lineCount);
        // With two entries, two DOWN presses must leave the highlight on the second entry, index
        // 1.
        e.keys(DOWN, DOWN);
        assertEquals(1, MenuScreen.highlightIndex);
        e.key(FIRE);
        waitUntil("level 2", WAIT, () -> GameCanvas.screen == GameCanvas.PLAY);
        // level is read from the canvas's private field; 1 is the second level, counting from 0.
        assertEquals(1, Emulator.field(canvas(e), "level"));
        assertEquals(3, Player.lives);
        e.key(RSOFT);
        waitUntil("the pause menu", WAIT, () -> GameCanvas.screen == 6);
        select(3);
        waitUntil("the quit question", WAIT, () -> GameCanvas.screen == 14);
        e.key(LSOFT);
        waitUntil("the main menu", WAIT, () -> GameCanvas.screen == 3 && MenuScreen.state == 1);
        // Quitting to the menu must drop the tile grid, not just switch screens.
        assertNull(Globals.tileGrid);
    }

    @Test
    public void e_exitAsksAndEndsTheProgram() throws Exception {
        e.key(RSOFT);
        waitUntil("the exit question", WAIT, () -> GameCanvas.screen == 8);
        e.key(RSOFT);
        waitUntil("the main menu", WAIT, () -> GameCanvas.screen == 3);
        e.key(RSOFT);
        waitUntil("the exit question", WAIT, () -> GameCanvas.screen == 8);
        // press sends only the key-down; the exit is checked by the line IASDK.exitApp prints.
        e.press(LSOFT);
        waitUntil("the exit", WAIT, () -> Emulator.output().contains("IASDK: exitApp"));
    }

    /** Starts the game again on the same record stores; it opens on the sound question. */
    static Emulator restartAtTheSoundQuestion() throws Exception {
        // The restarted game's statics are read through r by class name, because the classes this
        // test sees still hold the first run's values, as the volume comparison in f_ relies on.
        Emulator r = e.restart(true);
        waitUntil("the sound question", WAIT, () -> (Integer) r.staticField(GameCanvas.class.getName(), "screen") == 1);
        return r;
    }

    /**
     * Needs b_ and d_ to have run first, since it checks the name, level, volume and hints they
     * saved.
     */
    @Test
    public void f_settingsAreKeptAcrossARestart() throws Exception {
        Emulator r = restartAtTheSoundQuestion();
        r.key(LSOFT);
        // A single LSOFT reaches the main menu here because the saved name skips the name entry.
        waitUntil("the main menu, without the name entry", WAIT, () -> (Integer) r.staticField(GameCanvas.class.getName(), "screen") == 3);
        assertEquals("d", r.staticField(MenuScreen.class.getName(), "inputBuffer").toString().trim());
        assertEquals(1, r.staticField(Player.class.getName(), "maxLevel"));
        assertEquals(GameCanvas.volume, r.staticField(GameCanvas.class.getName(), "volume"));
        int[] items = (int[]) r.staticField(MenuScreen.class.getName(), "optionsItems");
        // optionsItems[2] holds 52 after b_ turned hints off.
        assertEquals("hints stay off", 52, items[2]);
    }

    @Test
    public void g_aToggleAloneIsKeptAcrossARestart() throws Exception {
        Emulator r = restartAtTheSoundQuestion();
        r.key(LSOFT);
        waitUntil("the main menu", WAIT, () -> (Integer) r.staticField(GameCanvas.class.getName(), "screen") == 3);
        // From main-menu index 0, three DOWN presses and FIRE open the options, then two DOWN
        // presses and FIRE toggle the third item.
        r.keys(DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        int[] items = (int[]) r.staticField(MenuScreen.class.getName(), "optionsItems");
        // The array is fetched once and polled, so the toggle must write into this same array.
        waitUntil("hints on", WAIT, () -> items[2] == 44);
        // A second restart checks that the toggle alone, with nothing else changed, was saved.
        Emulator s = restartAtTheSoundQuestion();
        assertEquals("hints stay on", 44, ((int[]) s.staticField(MenuScreen.class.getName(), "optionsItems"))[2]);
    }
}
