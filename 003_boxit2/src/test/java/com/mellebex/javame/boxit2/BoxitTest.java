/*
 * Drives one Boxit MIDlet through an emulator. The tests run in name order and share the static
 * emu and game, so each test starts on the screen the one before it left. Every helper acts and
 * then polls game fields through waitFor until a condition holds, instead of sleeping for a fixed
 * time. The input helper ties each key press or tap to a frame by watching heldKeys go from zero
 * to non-zero and back. Several tests set game statics directly (timers, score, level, positions)
 * to reach a case without playing up to it.
 */
package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.ServerSocket;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/**
 * One session of the game, in the order a player meets its screens: each test goes on from the
 * state the one before it left. ScoreTest plays the online jobs.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BoxitTest
{
	/**
	 * STAR is the character code of '*'. input releases it before and after every input, then
	 * waits for heldKeys to read zero.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, STAR = 42;
	
	static Emulator emu;
	static Boxit game;
	
	@BeforeClass
	public static void begin() throws Exception
	{
		// Binds a free port and closes it at once, so the score URL built from it points at a port
		// with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		emu = Emulator.start("com.mellebex.javame.boxit2.Boxit", 240, 432, "PK", "0", "MIDlet-Version", "1.0",
				"GServer-URL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		game = (Boxit) emu.midlet;
	}
	
	static void waitFor(String what, Emulator.Condition condition) throws Exception
	{
		try
		{
			// Polls the condition with a limit of 60000. On failure the message gains the state,
			// pending action, menu id and fade mode, so a stuck wait shows where the game stood.
			Emulator.waitUntil(what, 60000, condition);
		}
		catch (AssertionError e)
		{
			throw new AssertionError(e.getMessage() + " in state " + Boxit.gameState + "/" + Boxit.pendingAction + " menu "
					+ (game.menu == null ? -1 : game.menu.menuId) + " fade " + game.overlayMode);
		}
	}
	
	/** No fade runs: the fade-out ends at alpha 255 and the fade-in at 0. */
	static boolean idle()
	{
		return game.overlayMode == 0 && game.overlayAlpha == 0;
	}
	
	/** Waits for menu id, with no fade running. */
	static void menu(final int id) throws Exception
	{
		// Menu screens are those with gameState 4 and pendingAction 3. The && chain reads menuId
		// only once both hold.
		waitFor("menu " + id, () -> Boxit.gameState == 4 && Boxit.pendingAction == 3 && game.menu.menuId == id
				&& idle());
	}
	
	static void screen(String what, final int state, final int action) throws Exception
	{
		waitFor(what, () -> Boxit.gameState == state && Boxit.pendingAction == action && idle());
	}
	
	/** Waits for the game over screen, once it has dropped the keys held before it. */
	static void gameOver() throws Exception
	{
		waitFor("game over", () -> Boxit.pendingAction == 7 && Boxit.spareCounter == 1 && idle());
	}
	
	/** Waits for live play. */
	static void play() throws Exception
	{
		waitFor("play", () -> Boxit.gameState == 5 && Boxit.pendingAction == 5 && Boxit.phase == 1 && idle());
	}
	
	/** Waits for the level intro, then starts the level by tapping the screen. */
	static void introThenPlay(int level) throws Exception
	{
		// The intro is the screen with pendingAction 4 and spareCounter 4. The tap at 120, 200
		// lies on the middle line of the 240-pixel-wide screen.
		waitFor("intro", () -> Boxit.pendingAction == 4 && Boxit.spareCounter == 4 && idle());
		assertEquals(level, Boxit.currentLevel);
		input(() -> emu.tap(120, 200));
		play();
	}
	
	interface Input
	{
		void give() throws Exception;
	}
	
	/**
	 * Gives one input and waits until a frame has taken it and let go of it, so that inputs given
	 * one after another never fall in the same frame.
	 */
	static void input(Input input) throws Exception
	{
		// Waiting for no held keys first keeps a key still counted from an earlier input from
		// passing the "input seen" check at once.
		emu.release(STAR);
		waitFor("keys up", () -> game.heldKeys == 0);
		input.give();
		// A non-zero heldKeys proves a frame has latched this input. The release and the wait for
		// zero that follow make sure the next input starts in a later frame.
		waitFor("input seen", () -> game.heldKeys != 0);
		emu.release(STAR);
		waitFor("keys up", () -> game.heldKeys == 0);
	}
	
	/** Presses and releases each key, as a player does. */
	static void keys(int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			final int key = keys[i];
			input(() -> emu.press(key));
		}
	}
	
	/** Taps the middle of the touch region that acts as index. */
	static void tap(int index) throws Exception
	{
		StageInfo[] regions = game.buttons.regions;
		for (int i = 0; i < regions.length; i++)
		{
			// The index is cast to byte before comparing, so only indexes from -128 to 127 can
			// match. Hidden regions are skipped, and the first visible match is tapped at the
			// integer middle of its edges.
			if (regions[i].index == (byte) index && regions[i].visible)
			{
				final StageInfo region = regions[i];
				input(() -> emu.tap((region.startX + region.endX) / 2, (region.startY + region.endY) / 2));
				return;
			}
		}
		fail("no touch region " + index);
	}
	
	/** Lets the timed title screens end now. */
	static void skipWait(final int next) throws Exception
	{
		waitFor("state " + next, () ->
		{
			// The reset runs on every poll rather than once, so it keeps applying until gameState
			// reaches next.
			Boxit.stateTime = 0;
			return Boxit.gameState == next;
		});
	}
	
	/** Presses each key once the player stands still, and waits until it stands still again. */
	static void step(int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			// Each key waits for the player to stop, so no press lands while a move animates and
			// every key makes its own move.
			waitFor("player still", () -> !PlayerPath.moving);
			keys(keys[i]);
		}
		waitFor("player still", () -> !PlayerPath.moving);
	}
	
	static String name()
	{
		// On menu 2, row 1 of the menu holds the name editor, whose first line is the six-letter
		// name.
		return game.menu.cells[1].lines[0].toString();
	}
	
	static int player(boolean y)
	{
		return y ? PlayerPath.getCellY() : PlayerPath.getCellX();
	}
	
	@Test
	public void a_nameEntryByKeysAndTouchRefusesBlank() throws Exception
	{
		menu(2);
		// The editor starts filled with six A letters before any key is given.
		waitFor("editor filled", () -> name().length() == 6);
		assertEquals("AAAAAA", name());
		keys(DOWN, RIGHT);
		// After DOWN and RIGHT, two presses on region 120 turn the first two letters into BC.
		// Region 117 and UP then give ACAAAA.
		tap(120);
		tap(120);
		assertEquals("BCAAAA", name());
		tap(117);
		keys(UP);
		assertEquals("ACAAAA", name());
		// Blanks the name buffer directly. The SOFT_L that follows shows menu 3, and FIRE returns
		// to the editor, so a blank name is not kept.
		game.menu.cells[1].lines[0].replace(0, 6, "      ");
		keys(SOFT_L);
		menu(3);
		keys(FIRE);
		menu(2);
		keys(DOWN, DOWN);
		keys(SOFT_L);
		menu(10);
		assertEquals("CAAAAA", game.playerName.toString());
		// The "user" store must already exist, since create is false. Its record 1 starts with the
		// name written as a UTF string.
		RecordStore users = RecordStore.openRecordStore("user", false);
		assertEquals("CAAAAA", new DataInputStream(new java.io.ByteArrayInputStream(users.getRecord(1))).readUTF());
		users.closeRecordStore();
	}
	
	@Test
	public void b_soundQuestionLogoSplashThenMainMenu() throws Exception
	{
		// sound off until the music test: each player's synthesizer keeps a thread busy here
		tap(2);
		waitFor("logo", () -> Boxit.gameState == 1);
		assertFalse(Boxit.soundOn);
		assertNotNull(Boxit.spriteImages[0]);
		skipWait(2);
		// Only the first four characters of string 108 are compared with the splash's first body
		// line.
		assertEquals(Boxit.strings[108].substring(0, 4), game.bodyLines[0].toString().substring(0, 4));
		skipWait(3);
		assertNotNull(Boxit.spriteImages[1]);
		skipWait(4);
		menu(0);
	}
	
	@Test
	public void c_mainMenuByTapAndKeysHelpAboutExitNo() throws Exception
	{
		// SOFT_R shows menu 1, the exit question. Tapping region 2 returns to the main menu with
		// row 1 highlighted.
		keys(SOFT_R);
		menu(1);
		tap(2);
		menu(0);
		assertEquals(1, game.menu.currentRow);
		tap(5);
		screen("help", 6, 13);
		assertEquals(0, game.menuState);
		// Help must span more than one page for DOWN to move spareE from 0 to 1.
		assertTrue("help takes more than a page", game.pageIndex < game.pageCount - 1);
		keys(DOWN);
		assertEquals(1, game.spareE);
		keys(UP);
		assertEquals(0, game.spareE);
		keys(SOFT_R);
		menu(0);
		// Leaving help or about returns to the main menu with the entry that opened it still
		// highlighted: row 5 for help, row 6 for about.
		assertEquals(5, game.menu.currentRow);
		tap(6);
		screen("about", 6, 13);
		assertEquals(2, game.menuState);
		tap(125);
		menu(0);
		assertEquals(6, game.menu.currentRow);
	}
	
	@Test
	public void d_optionsNameSoundVolume() throws Exception
	{
		tap(4);
		menu(6);
		tap(3);
		menu(11);
		assertEquals(60, Boxit.volume);
		// Volume starts at 60. One step up and two down end at 50, so each step is 10.
		keys(RIGHT, LEFT, LEFT);
		assertEquals(50, Boxit.volume);
		keys(SOFT_L);
		menu(6);
		tap(2);
		menu(9);
		tap(1);
		menu(6);
		assertTrue(Boxit.soundOn);
		// Turning sound on from menu 9 starts the menu music on player 0, and turning it off stops
		// it.
		waitFor("menu music", () -> Boxit.getPlayerState(0) == 4);
		tap(2);
		menu(9);
		tap(2);
		menu(6);
		assertFalse(Boxit.soundOn);
		assertTrue(Boxit.getPlayerState(0) != 4);
		tap(1);
		menu(2);
		assertEquals("CAAAAA", name());
		keys(SOFT_L);
		menu(6);
		tap(4);
		menu(0);
		assertEquals(4, game.menu.currentRow);
	}
	
	@Test
	public void e_newGameShowsTutorialThenIntroAndCountdown() throws Exception
	{
		keys(SOFT_R);
		menu(1);
		keys(SOFT_R);
		menu(0);
		keys(FIRE);
		// The tutorial comes before the first level. tutorialCount is 1 here, and test o finds 2
		// after test k shows it again.
		screen("tutorial", 5, 11);
		assertEquals(1, Boxit.tutorialCount);
		keys(SOFT_L);
		introThenPlay(1);
		final int start = Boxit.timeLeft;
		waitFor("countdown", () -> Boxit.timeLeft < start);
	}
	
	@Test
	public void f_walkPushAndUndo() throws Exception
	{
		// level 1: player at 2,2, box at 3,2, goal at 4,2, floor from 1,1 to 5,3
		step(UP, UP);
		// UP walks to 2,1. The second UP hits the wall at row 0, so only one move counts.
		assertEquals("no walk into a wall", 1, player(true));
		step(RIGHT, DOWN);
		// RIGHT walks to 3,1, and DOWN pushes the box from 3,2 to 3,3, leaving the player at 3,2.
		assertEquals(3, Boxit.pieces[0].cellY);
		step(DOWN);
		assertEquals("no push into a wall", 3, Boxit.pieces[0].cellY);
		assertEquals(2, player(true));
		// FIRE pulls the box back to 3,2 and takes the player to 3,1. Of UP, UP, RIGHT, DOWN, DOWN
		// and FIRE, the two blocked keys do not count, which leaves 4 moves.
		step(FIRE);
		assertEquals(2, Boxit.pieces[0].cellY);
		assertEquals(1, player(true));
		assertEquals(3, Boxit.pieces[0].cellX);
		assertEquals(4, PlayerPath.getMoveCount());
		// the pull key let go and a direction pressed before the next frame, held until it acts
		emu.press(FIRE);
		waitFor("pull", () -> PlayerPath.getMoveCount() == 5);
		emu.release(FIRE);
		emu.press(RIGHT);
		waitFor("next move", () -> PlayerPath.getMoveCount() == 6);
		emu.release(RIGHT);
		waitFor("player still", () -> !PlayerPath.moving && game.heldKeys == 0);
		assertEquals("walked, not pulled again", 3, player(false));
		assertEquals(1, player(true));
	}
	
	@Test
	public void g_levelSolvedWithRatingScoreAndNextLevel() throws Exception
	{
		// Three more moves on top of the six already made give the 9 that the rating message
		// names.
		step(LEFT, DOWN, RIGHT);
		waitFor("level complete", () -> Boxit.phase == 3);
		assertEquals(1, Boxit.pieces[0].getState());
		assertEquals(2, Boxit.unlockedLevel);
		screen("rating", 5, 6);
		assertEquals("bronze for 9 moves", 0, Boxit.spareCounter);
		assertEquals(150, game.stepBonus);
		assertEquals(1, Boxit.rating3Count);
		keys(FIRE);
		waitFor("score breakdown", () -> Boxit.spareCounter == 2);
		// The breakdown adds totalBonus, baseBonus and the 150 step bonus into totalScore.
		assertEquals(game.totalBonus + game.baseBonus + 150, Boxit.totalScore);
		keys(FIRE);
		introThenPlay(2);
	}
	
	@Test
	public void h_pauseMenuResumeAndRestart() throws Exception
	{
		keys(SOFT_L);
		screen("pause", 5, 9);
		assertEquals(4, game.menu.menuId);
		keys(SOFT_L);
		play();
		tap(121);
		screen("pause", 5, 9);
		int score = Boxit.totalScore;
		tap(2);
		introThenPlay(2);
		assertTrue(game.retryMode);
		// On level 2 a retry takes 150 x 2 = 300, floored at zero by Math.max, so a score of 200
		// would drop to 0.
		assertEquals("a retry costs 150 x level", Math.max(0, score - 300), Boxit.totalScore);
	}
	
	@Test
	public void i_timeUpGameOverThenNoSubmit() throws Exception
	{
		// A score is set so game over offers a submit. timeLeft 1 makes the clock run out at its
		// next drop.
		Boxit.totalScore = 500;
		Boxit.timeLeft = 1;
		waitFor("time up", () -> Boxit.phase == 2);
		gameOver();
		keys(FIRE);
		menu(7);
		tap(2);
		menu(0);
	}
	
	@Test
	public void j_levelSelectThenEndGameWithoutScore() throws Exception
	{
		tap(2);
		menu(5);
		assertEquals("two levels and back", 6, game.menu.maxColumnWidth);
		assertEquals("Level 2", game.menu.cells[2].lines[0].toString());
		keys(SOFT_R);
		menu(0);
		// two more levels unlocked since the list was last shown
		Boxit.unlockedLevel = 4;
		tap(2);
		menu(5);
		assertEquals("Level 4", game.menu.cells[4].lines[0].toString());
		tap(2);
		introThenPlay(2);
		keys(SOFT_L);
		screen("pause", 5, 9);
		tap(3);
		gameOver();
		keys(FIRE);
		menu(0);
	}
	
	@Test
	public void k_finalScreenAfterLastLevel() throws Exception
	{
		keys(FIRE);
		screen("second tutorial", 5, 11);
		keys(FIRE);
		introThenPlay(1);
		// The level in play is still level 1, and jumping currentLevel to 46 makes solving it
		// count as the last level. RIGHT from 2,2 pushes the box onto the goal at 4,2 in one move.
		Boxit.currentLevel = 46;
		step(RIGHT);
		screen("rating", 5, 6);
		// One move earns a step bonus of 600, against 150 for nine moves in test g.
		assertEquals(600, game.stepBonus);
		keys(FIRE);
		waitFor("final screen", () -> Boxit.spareCounter == 3);
		keys(FIRE);
		screen("final", 5, 8);
		assertEquals(46, Boxit.unlockedLevel);
		keys(FIRE);
		menu(7);
		tap(2);
		menu(0);
	}
	
	@Test
	public void l_markerBlocksTheWayThenGoes() throws Exception
	{
		keys(FIRE);
		introThenPlay(1);
		// Zeroing hintTimeA makes the marker appear; zeroing hintTimeB then ends it.
		Boxit.hintTimeA = 0;
		waitFor("marker", () -> Boxit.hintPlayer.tileX != -1);
		Boxit.hintTimeB = 0;
		waitFor("marker over", () -> Boxit.hintPlayer.tileX == -1 && !PlayerPath.moving);
		// the marker may have pushed the player aside: back to the start
		PlayerPath.cellX = 2;
		PlayerPath.cellY = 2;
		game.hintReady = false;
		Boxit.hintPlayer.start(0, (byte) 1, (byte) 4, (byte) 2);
		Boxit.hintTimeA = Boxit.hintTimeB = System.currentTimeMillis();
		step(RIGHT);
		assertEquals("the marker holds the box", 3, Boxit.pieces[0].cellX);
		assertEquals(2, player(false));
		Boxit.hintTimeB = 0;
		waitFor("marker over", () -> Boxit.hintPlayer.tileX == -1);
		// A count of 30 before the winning move puts the result past the medal thresholds, leaving
		// spareCounter above 0 and a step bonus of 50.
		PlayerPath.moveCount = 30;
		step(RIGHT);
		screen("results", 5, 6);
		assertTrue("no medal past threshold 3", Boxit.spareCounter > 0);
		assertEquals(50, game.stepBonus);
	}
	
	@Test
	public void m_largeLevelsScrollAndDrawEveryBox() throws Exception
	{
		// The next level is currentLevel + 1, so 43 makes FIRE open level 44, and 44 later opens
		// 45.
		Boxit.currentLevel = 43;
		keys(FIRE);
		introThenPlay(44);
		assertTrue(Boxit.scrollableX);
		int offset = Boxit.offsetX;
		step(LEFT, LEFT, LEFT);
		waitFor("scroll", () -> Boxit.offsetX > offset);
		// Putting every box on its spot completes the level without playing it.
		for (int i = 0; i < Boxit.pieceCount; i++)
		{
			Boxit.pieces[i].cellX = Boxit.spots[i].x;
			Boxit.pieces[i].cellY = Boxit.spots[i].y;
		}
		screen("results", 5, 6);
		Boxit.currentLevel = 44;
		keys(FIRE, FIRE);
		introThenPlay(45);
		assertTrue(Boxit.scrollableY);
		for (int i = 0; i < Boxit.pieceCount; i++)
		{
			// Integer.MIN_VALUE marks each box as not yet drawn. The wait passes once drawing has
			// written a screen position for every box.
			Boxit.pieces[i].screenY = Integer.MIN_VALUE;
		}
		waitFor("every box drawn", () ->
		{
			for (int i = 0; i < Boxit.pieceCount; i++)
			{
				if (Boxit.pieces[i].screenY == Integer.MIN_VALUE)
				{
					return false;
				}
			}
			return true;
		});
	}
	
	@Test
	public void n_landscapeGuardPauses() throws Exception
	{
		// A landscape size sends live play to the pause menu. Back in portrait the flag returns
		// while the pause stays open for the next test.
		Boxit.screen.sizeChanged(432, 240);
		assertFalse(game.portrait);
		screen("pause", 5, 9);
		Boxit.screen.sizeChanged(240, 432);
		assertTrue(game.portrait);
	}
	
	@Test
	public void na_musicAndJingles() throws Exception
	{
		tap(3);
		gameOver();
		keys(FIRE);
		menu(7);
		tap(2);
		menu(0);
		tap(4);
		menu(6);
		tap(2);
		menu(9);
		tap(1);
		menu(6);
		waitFor("menu music", () -> Boxit.getPlayerState(0) == 4);
		// Seeking a tenth of a second before the end of the music's MIDI sequence makes it end
		// soon. The wait then needs a different player object on slot 0, playing.
		Player ended = Boxit.players[0];
		long length = MidiSystem.getSequence(Boxit.class.getResourceAsStream("/res/music.mid")).getMicrosecondLength();
		ended.setMediaTime(length - 100000);
		waitFor("menu music after its end", () -> Boxit.players[0] != ended && Boxit.getPlayerState(0) == 4);
		tap(4);
		menu(0);
		tap(1);
		introThenPlay(1);
		// Player 0 carries the menu music and stays silent in a level. Slot 1 plays on a win and
		// slot 2 when time runs out.
		assertTrue("no music in play", Boxit.getPlayerState(0) != 4);
		step(RIGHT);
		waitFor("win jingle", () -> Boxit.getPlayerState(1) == 4);
		screen("rating", 5, 6);
		keys(FIRE, FIRE);
		introThenPlay(2);
		Boxit.timeLeft = 1;
		waitFor("fail jingle", () -> Boxit.getPlayerState(2) == 4);
		gameOver();
		keys(FIRE);
		menu(7);
		tap(2);
		menu(0);
		waitFor("menu music again", () -> Boxit.getPlayerState(0) == 4);
	}
	
	@Test
	public void o_settingsKeptAcrossRestartThenExit() throws Exception
	{
		// restart(true) gives a fresh emulator over the saved data. Boxit is loaded through the
		// new MIDlet's class loader, so its statics are read there and not in this test's Boxit
		// class.
		Emulator next = emu.restart(true);
		final String midlet = "com.mellebex.javame.boxit2.Boxit";
		final Class<?> boxit = Class.forName(midlet, true, next.midlet.getClass().getClassLoader());
		// Fields are read by name through reflection, so the compared values are boxed: a Byte
		// menu id and an Integer gameState.
		waitFor("sound question", () -> Emulator.field(boxit, "gameState").equals(4)
				&& Emulator.field(next.midlet, "menu.menuId").equals((byte) 10));
		assertEquals("CAAAAA", Emulator.field(next.midlet, "playerName").toString());
		assertEquals((byte) 50, Emulator.field(boxit, "volume"));
		assertEquals(Boolean.TRUE, Emulator.field(boxit, "soundOn"));
		assertEquals(46, Emulator.field(boxit, "unlockedLevel"));
		assertEquals(2, Emulator.field(boxit, "tutorialCount"));
		next.key(SOFT_R);
		waitFor("main menu", () ->
		{
			// Zeroed on every poll, as in skipWait, to pass the timed title screens.
			Emulator.setField(boxit, "stateTime", 0L);
			return Emulator.field(next.midlet, "menu.menuId").equals((byte) 0)
					&& Emulator.field(next.midlet, "overlayAlpha").equals(0)
					&& Emulator.field(next.midlet, "overlayMode").equals((byte) 0);
		});
		next.key(SOFT_R);
		waitFor("exit question", () -> Emulator.field(next.midlet, "menu.menuId").equals((byte) 1)
				&& Emulator.field(next.midlet, "overlayAlpha").equals(0)
					&& Emulator.field(next.midlet, "overlayMode").equals((byte) 0));
		next.key(SOFT_L);
		waitFor("quit", () -> Emulator.field(boxit, "running").equals(false));
	}
	
	@Test
	public void p_everyLevelIsPlayable() throws Exception
	{
		// levels.map holds 46 records, each an unsigned short length followed by the level bytes.
		// The final read of -1 proves nothing follows the last record.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/levels.map"));
		for (int level = 1; level <= 46; level++)
		{
			byte[] d = new byte[in.readUnsignedShort()];
			in.readFully(d);
			// Bytes 1 and 2 form the time, low byte first, and it must be above zero.
			assertTrue("time", (d[1] & 255 | (d[2] & 255) << 8) > 0);
			// Byte 11 is the box count and two bytes per box follow it. With 2 boxes, the width
			// sits at byte 16, the height at 17 and the cells from 18, so the record is 18 + w*h
			// bytes long.
			int boxes = d[11], p = 12 + 2 * boxes, w = d[p], h = d[p + 1], free = 0, goals = 0;
			assertTrue("map size", w * h <= 256 && d.length == p + 2 + w * h && boxes <= 15);
			for (int i = p + 2; i < d.length; i++)
			{
				assertTrue("cell code", d[i] > 0 && d[i] <= 31 || d[i] >= 35 && d[i] <= 51);
				// Codes up to 14 count as free cells and codes 25 to 31 as goals. A level needs
				// more free cells than boxes, and at least as many goals as boxes but no more than
				// 15.
				free += d[i] <= 14 ? 1 : 0;
				goals += d[i] >= 25 && d[i] <= 31 ? 1 : 0;
			}
			assertTrue("level " + level, free > boxes && goals >= boxes && goals <= 15);
		}
		assertEquals(-1, in.read());
	}
}
