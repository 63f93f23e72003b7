/*
 * Drives a fresh start of the game through the emulator as a player would: name entry, the sound
 * question and title screens, the main menu, help, about and options, then quits and starts a
 * second emulator to check that the settings survived. Every test shares the one session opened in
 * begin and runs in name order, so each starts on the menu the one before left, and renaming or
 * reordering them breaks that chain.
 */
package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/** The first run and the menus, in the order a player meets them; then a second start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest extends Session
{
	@BeforeClass
	public static void begin() throws Exception
	{
		start();
		// a header that wraps to two lines, after one-line headers and a long body
		BoxItMidlet.strings[62] = "About the game, the keys and the people who made it";
	}
	
	@Test
	public void a_blankNameIsRefused() throws Exception
	{
		// Name entry is menu 2, and column 1 shows the empty name as a row of dots.
		menu(2);
		assertEquals("......", game.screen.columns[1].lines[0].toString());
		// Confirming the blank name leads to menu 3 instead of going on, and the next left soft
		// key returns to name entry.
		emu.key(SOFT_L);
		menu(3);
		emu.key(SOFT_L);
		menu(2);
		// One press of key 2 enters A, as on a phone keypad, and the rest stay dots.
		emu.key('2');
		assertEquals("A.....", game.screen.columns[1].lines[0].toString());
		emu.key(SOFT_L);
		// With a name, confirming goes on to menu 10, the sound question that b_ answers.
		menu(10);
		assertEquals("A", game.playerName.toString());
	}
	
	@Test
	public void b_soundQuestionThenTitleScreens() throws Exception
	{
		emu.key(SOFT_L);
		assertTrue(BoxItMidlet.soundEnabled);
		// skipWaits clears nameSubmitTime on every poll so each timed title screen ends at once;
		// the three waits follow states 1, 2 and 3 in turn.
		skipWaits("logo", 1, 3);
		skipWaits("intro text", 2, 3);
		skipWaits("splash", 3, 3);
		assertNotNull(BoxItMidlet.images[1]);
		menu(0);
		// Polls until getPlayerState(0) reports 4, which the test takes as the menu music playing.
		waitFor("menu music", new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.getPlayerState(0) == 4;
			}
		});
	}
	
	@Test
	public void ba_menuMusicStartsAgainAfterItsEnd() throws Exception
	{
		// Keeps the current player so the wait below can tell that a new one has replaced it.
		final Player ended = BoxItMidlet.players[0];
		// Reads the tune's length with javax.sound.midi and seeks to 0.1 s before its end (media
		// time is in microseconds), so the tune ends quickly.
		long length = MidiSystem.getSequence(BoxItMidlet.class.getResourceAsStream("/res/music.mid")).getMicrosecondLength();
		ended.setMediaTime(length - 100000);
		waitFor("menu music again", new Emulator.Condition()
		{
			public boolean met()
			{
				// Passes only when players[0] is a different object and in state 4, so the music
				// must be restarted with a new player.
				return BoxItMidlet.players[0] != ended && BoxItMidlet.getPlayerState(0) == 4;
			}
		});
	}
	
	@Test
	public void c_mainMenuAndExitConfirm() throws Exception
	{
		// Selection starts at 1, one DOWN gives 2, and two UPs from 2 go to 1 and then wrap round
		// to 6.
		emu.key(DOWN);
		assertEquals(2, game.screen.selected);
		emu.keys(UP, UP);
		assertEquals(6, game.screen.selected);
		// Right soft key opens the exit confirm, menu 1, and pressing it again backs out to menu 0
		// without quitting.
		emu.key(SOFT_R);
		menu(1);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void d_helpAndAboutScroll() throws Exception
	{
		choose(5);
		skipWaits("help", 6, 13);
		assertEquals(0, game.dialogId);
		// The help text must be longer than the screen so that DOWN has somewhere to scroll.
		assertTrue("help is longer than the screen", game.menuOffset < game.bodyLineCount - 1);
		emu.key(DOWN);
		assertEquals(1, game.selectedIndex);
		emu.key(UP);
		assertEquals(0, game.selectedIndex);
		emu.key(SOFT_R);
		menu(0);
		choose(6);
		skipWaits("about", 6, 13);
		assertEquals(2, game.dialogId);
		// The long header set in begin must wrap to more than one line, and no wrapped line may be
		// empty.
		assertTrue(game.headerLineCount > 1);
		for (int i = 0; i < game.headerLineCount; i++)
		{
			assertTrue(game.optionLines[i].length() > 0);
		}
		emu.key(SOFT_R);
		menu(0);
		assertEquals(6, game.screen.selected);
	}
	
	@Test
	public void e_optionsNameSoundVolume() throws Exception
	{
		choose(4);
		menu(6);
		// FIRE on the first options item reopens name entry, where SOFT_R, key 3 and SOFT_L leave
		// the name D in place of A.
		emu.key(FIRE);
		menu(2);
		emu.keys(SOFT_R, '3', SOFT_L);
		menu(6);
		assertEquals("D", game.playerName.toString());
		// Item 2 opens menu 9 with item 1 selected, and choosing item 2 there turns sound off.
		choose(2);
		menu(9);
		assertEquals(1, game.screen.selected);
		choose(2);
		menu(6);
		assertFalse(BoxItMidlet.soundEnabled);
		choose(3);
		menu(11);
		// In the volume editor, menu 11, LEFT then two RIGHTs leave 70, a net one step right of
		// the starting value.
		emu.keys(LEFT, RIGHT, RIGHT);
		assertEquals(70, BoxItMidlet.volume);
		emu.key(FIRE);
		menu(6);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void g_exitAndStartAgainKeepsSettings() throws Exception
	{
		// Set directly so the restart can show that difficulty is kept along with the settings
		// from e_.
		BoxItMidlet.difficulty = 3;
		emu.key(SOFT_R);
		menu(1);
		emu.key(FIRE);
		// The quit counts as done only when running is false and the game thread is gone, before a
		// second start is made.
		waitFor("quit", new Emulator.Condition()
		{
			public boolean met()
			{
				return !BoxItMidlet.running && BoxItMidlet.gameThread == null;
			}
		});
		// The checks below read the new instance only by field name through Emulator, not through
		// game or BoxItMidlet.
		final Emulator next = emu.restart(true);
		waitFor("sound question", new Emulator.Condition()
		{
			public boolean met() throws Exception
			{
				// The second start must reach menu 10 in state 4; screen.menuId is a byte, hence
				// the Byte cast.
				return Integer.valueOf(10).equals(Byte.valueOf((Byte) Emulator.field(next.midlet, "screen.menuId")).intValue())
						&& Integer.valueOf(4).equals(next.staticField("com.mellebex.javame.boxit2.BoxItMidlet", "state"));
			}
		});
		assertEquals("D", Emulator.field(next.midlet, "playerName").toString());
		assertEquals(3, next.staticField("com.mellebex.javame.boxit2.BoxItMidlet", "difficulty"));
		// Volume is stored as a byte, so it is compared with (byte) 70.
		assertEquals((byte) 70, next.staticField("com.mellebex.javame.boxit2.BoxItMidlet", "volume"));
		assertEquals(false, next.staticField("com.mellebex.javame.boxit2.BoxItMidlet", "soundEnabled"));
	}
}
