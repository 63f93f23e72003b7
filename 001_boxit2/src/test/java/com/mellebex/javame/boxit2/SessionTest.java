/*
 * One Boxit instance is driven through the emulator by keys and by taps at the centres of touch
 * buttons. Each helper polls the game's state fields for up to 20 seconds instead of sleeping.
 * Tests run in name order and rely on the screen, record store and emulator output the previous
 * ones left, so inserting or renaming a test changes what the next one starts from.
 */
package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/**
 * One session of the game at 640x360, in the order a player meets its screens: each test goes on
 * from the state the one before left. The score server is a closed port, so the online calls reach
 * the game's own error pages. Timed screens are cut short through stateTimestamp.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest
{
	/**
	 * The negative values are the key codes these tests pass to emu.key, press and release. NUM5
	 * is the character code of '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7, NUM5 = 53;
	
	static Emulator emu;
	static Boxit game;
	
	@BeforeClass
	public static void begin() throws Exception
	{
		// Binding to port 0 picks a free port. Closing it at once leaves no listener there, so
		// every connection to GServer-URL is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		emu = Emulator.start("com.mellebex.javame.boxit2.Boxit", 640, 360, "PK", "0", "MIDlet-Version", "1.0",
				"GServer-URL", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		game = (Boxit) emu.midlet;
	}
	
	static void waitFor(String what, Emulator.Condition condition) throws Exception
	{
		try
		{
			Emulator.waitUntil(what, 20000, condition);
		}
		catch (AssertionError e)
		{
			// The rethrow adds the state fields to the message, so a timeout shows where the game
			// stopped.
			throw new AssertionError(e.getMessage() + " in state " + Boxit.gameState + "/" + Boxit.pendingState
					+ " page " + game.board.mode + " fade " + game.overlayMode + " level phase " + Boxit.levelPhase);
		}
	}
	
	/** No fade runs: a fade-out ends at alpha 0 in mode 0. */
	static boolean idle()
	{
		return game.overlayMode == 0 && game.overlayAlpha == 0;
	}
	
	static void page(final int id) throws Exception
	{
		// A page counts as shown only when gameState, pendingState and board.mode match and no
		// fade runs, so taps are never sent to a page still fading in.
		waitFor("page " + id, () -> Boxit.gameState == 4 && Boxit.pendingState == 3 && game.board.mode == id && idle());
	}
	
	static void screen(String what, final int state, final int pending) throws Exception
	{
		waitFor(what, () -> Boxit.gameState == state && Boxit.pendingState == pending && idle());
	}
	
	/** Waits for the briefing of level, then starts it with a tap. */
	static void briefingThenPlay(int level) throws Exception
	{
		waitFor("briefing", () -> Boxit.pendingState == 4 && game.statePhase == 4 && idle());
		// During the briefing stepCount holds the level being briefed.
		assertEquals(level, Boxit.stepCount);
		emu.tap(320, 180);
		play();
	}
	
	/** Waits for live play, cutting the opening banner short. */
	static void play() throws Exception
	{
		waitFor("play", () ->
		{
			if (Boxit.pendingState == 5 && Boxit.levelPhase < 1)
			{
				// Zeroing stateTimestamp on every poll while levelPhase is below 1 makes the
				// banner's time look spent, so play starts on the next frame.
				Boxit.stateTimestamp = 0;
			}
			return Boxit.gameState == 5 && Boxit.pendingState == 5 && Boxit.levelPhase == 1 && idle();
		});
	}
	
	/** Taps the middle of the touch button id. */
	static void tap(int id) throws Exception
	{
		StageInfo[] buttons = game.buttonPanel.buttons;
		for (int i = 0; i < buttons.length; i++)
		{
			// Hidden buttons are skipped because ButtonPanel ignores them. The cast matches the
			// byte id of StageInfo, so an id above 127 wraps (200 becomes -56).
			if (buttons[i].id == (byte) id && buttons[i].visible)
			{
				// The integer midpoint of inclusive bounds always lies inside the hit rectangle.
				emu.tap((buttons[i].x1 + buttons[i].x2) / 2, (buttons[i].y1 + buttons[i].y2) / 2);
				return;
			}
		}
		fail("no button " + id);
	}
	
	static int buttonX(int id)
	{
		StageInfo[] buttons = game.buttonPanel.buttons;
		for (int i = 0; i < buttons.length; i++)
		{
			// Unlike tap, this also finds hidden buttons, and it returns -1 when no slot has the
			// id.
			if (buttons[i].id == (byte) id)
			{
				return buttons[i].x1;
			}
		}
		return -1;
	}
	
	/** Taps each touch button once the player stands still, then waits until it stands still again. */
	static void pad(int... ids) throws Exception
	{
		for (int i = 0; i < ids.length; i++)
		{
			// Waiting for Avatar.busy to clear before each tap gives one input per finished move.
			waitFor("player still", () -> !Avatar.busy);
			tap(ids[i]);
		}
		waitFor("player still", () -> !Avatar.busy);
	}
	
	/** Presses each key once the player stands still, then waits until it stands still again. */
	static void step(int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			waitFor("player still", () -> !Avatar.busy);
			emu.key(keys[i]);
		}
		waitFor("player still", () -> !Avatar.busy);
	}
	
	static String name()
	{
		// The name entry page shows the name as the first line of item 1.
		return game.board.items[1].lines[0].toString();
	}
	
	static void nameIs(final String name) throws Exception
	{
		waitFor("name " + name, () -> name().equals(name));
	}
	
	/** Lets the timed screen of game state from end now and waits for game state to. */
	static void skip(final int from, final int to) throws Exception
	{
		waitFor("state " + to, () ->
		{
			if (Boxit.gameState == from)
			{
				// The timestamp is zeroed on every poll while the game is still in from, so the
				// timed screen ends whenever it is reached.
				Boxit.stateTimestamp = 0;
			}
			return Boxit.gameState == to;
		});
	}
	
	@Test
	public void a_nameEntryByKeysAndTouchRefusesBlank() throws Exception
	{
		page(2);
		// The buffer fills asynchronously, so the test waits for all six characters before
		// comparing.
		waitFor("name filled", () -> name().length() == 6);
		assertEquals("AAAAAA", name());
		emu.key(DOWN);
		nameIs("BAAAAA");
		emu.key(RIGHT);
		waitFor("cursor", () -> game.nameCursor == 1);
		tap(120);
		nameIs("BBAAAA");
		tap(120);
		nameIs("BCAAAA");
		tap(117);
		waitFor("cursor", () -> game.nameCursor == 0);
		tap(119);
		nameIs("ACAAAA");
		// Spaces are written straight into the shown line, which makes the name blank, so
		// confirming must open page 3 instead of accepting it.
		game.board.items[1].lines[0].replace(0, 6, "      ");
		emu.key(SOFT_L);
		page(3);
		emu.key(FIRE);
		page(2);
		// Two DOWN presses at cursor 0 move the first letter on to C before the name is confirmed.
		emu.keys(DOWN, DOWN);
		tap(124);
		page(10);
		assertEquals("CAAAAA", game.playerName.toString());
		RecordStore users = RecordStore.openRecordStore("user", false);
		assertEquals("CAAAAA", new DataInputStream(new ByteArrayInputStream(users.getRecord(1))).readUTF());
		users.closeRecordStore();
	}
	
	@Test
	public void b_soundQuestionLogoSplashTitleThenMenuMusic() throws Exception
	{
		tap(1);
		waitFor("logo", () -> Boxit.gameState == 1);
		assertTrue(Boxit.soundOn);
		// Tile image 0 is already loaded once the logo state is reached.
		assertNotNull(Boxit.tileImages[0]);
		skip(1, 2);
		// Screen 2 shows the splash string as its first menu line.
		assertEquals(Boxit.strings[107], game.menuLines[0].toString());
		skip(2, 3);
		skip(3, 4);
		page(0);
		waitFor("menu music", () -> Boxit.getPlayerState(0) == 4);
	}
	
	@Test
	public void ba_menuMusicStartsAgainAfterItsEnd() throws Exception
	{
		Player ended = Boxit.players[0];
		long length = MidiSystem.getSequence(Boxit.class.getResourceAsStream("/res/music.mid")).getMicrosecondLength();
		// Seeking to 100 ms before the sequence's end lets the player finish. The game must then
		// create a new player, which the identity check detects.
		ended.setMediaTime(length - 100000);
		waitFor("menu music again", () -> Boxit.players[0] != ended && Boxit.getPlayerState(0) == 4);
	}
	
	@Test
	public void c_mainMenuExitNoHelpScrollsAbout() throws Exception
	{
		emu.key(SOFT_R);
		page(1);
		tap(2);
		page(0);
		tap(5);
		screen("help", 6, 13);
		assertEquals(0, game.textPage);
		// The help text needs more than one page, so there is somewhere to scroll.
		assertTrue("help takes more than a page", game.pageIndex < game.pageCount - 1);
		tap(127);
		// One tap moves the top line from 0 to 1 and UP moves it back, each by a single line.
		assertEquals(1, Boxit.topLine);
		emu.key(UP);
		assertEquals(0, Boxit.topLine);
		tap(125);
		page(0);
		// Leaving help restores the selection to item 5, the item that opened it.
		assertEquals(5, game.board.selectedItem);
		tap(6);
		screen("about", 6, 13);
		assertEquals(2, game.textPage);
		emu.key(SOFT_R);
		page(0);
	}
	
	@Test
	public void d_optionsNameSoundVolume() throws Exception
	{
		tap(4);
		page(6);
		tap(1);
		page(2);
		assertEquals("CAAAAA", name());
		emu.key(SOFT_L);
		page(6);
		tap(2);
		page(9);
		tap(2);
		page(6);
		// Turning sound off must also stop the running music, not only clear the flag.
		assertFalse(Boxit.soundOn);
		waitFor("music stops", () -> Boxit.getPlayerState(0) != 4);
		tap(2);
		page(9);
		tap(1);
		page(6);
		waitFor("music again", () -> Boxit.getPlayerState(0) == 4);
		tap(3);
		page(11);
		assertEquals(60, Boxit.volume);
		emu.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		// Volume starts at 60 and steps by 10, capped at 100: the fifth RIGHT press stays at 100
		// instead of reaching 110, and button 117 then lowers it to 90.
		assertEquals(100, Boxit.volume);
		tap(117);
		assertEquals(90, Boxit.volume);
		tap(124);
		page(6);
		tap(4);
		page(0);
	}
	
	@Test
	public void e_levelListHoldsTheUnlockedLevels() throws Exception
	{
		tap(2);
		page(5);
		// Only level 1 is unlocked, so the page keeps five slots: title, one level, string 50 and
		// the two label slots.
		assertEquals(5, game.board.itemCount);
		assertEquals("Level 1", game.board.items[1].lines[0].toString());
		assertEquals(Boxit.strings[50], game.board.items[2].lines[0].toString());
		tap(2);
		page(0);
	}
	
	@Test
	public void f_highScoresReachTheErrorPage() throws Exception
	{
		tap(3);
		// With the port closed, fetching the table fails and info page 4 is shown.
		screen("fetch failed", 6, 13);
		assertEquals(4, game.textPage);
		emu.key(SOFT_L);
		page(0);
	}
	
	@Test
	public void g_newGameTutorialLoadingBriefingSolveStarsScoreNextLevel() throws Exception
	{
		tap(1);
		// The loading bar is caught partway, with loadedCount between 0 and loadTotal exclusive.
		waitFor("loading bar", () -> Boxit.pendingState == 1 && Boxit.loadedCount > 0 && Boxit.loadedCount < Boxit.loadTotal);
		screen("tutorial", 5, 11);
		// progress counts new games, and the tutorial shows while it is low; test l finds none
		// after two games.
		assertEquals(1, Boxit.progress);
		tap(124);
		briefingThenPlay(1);
		assertEquals(0, Boxit.score);
		// Two RIGHT presses push the box onto the goal of level 1, leaving the player at x 3.
		step(RIGHT, RIGHT);
		assertEquals(3, Avatar.getGridX());
		waitFor("solved", () -> Boxit.levelPhase == 3);
		waitFor("win jingle", () -> Boxit.getPlayerState(1) == 4);
		// level already reads 2 when the stars screen starts, and the three-star count has gone
		// up.
		assertEquals(2, Boxit.level);
		assertEquals(1, Boxit.threeStarCount);
		waitFor("stars", () -> Boxit.pendingState == 6 && idle());
		assertEquals(0, game.statePhase);
		emu.tap(320, 180);
		waitFor("score", () -> game.statePhase == 2);
		// 600 for three stars, 350 x the share of time left, once more with 600 x 1/10 for level 1
		assertEquals(600, game.moveBonus);
		// A delta of 1 allows for rounding in the time share.
		assertEquals(game.timeBonus + 60, game.roundScore, 1);
		assertEquals(game.roundScore + game.timeBonus + 600, Boxit.score);
		emu.tap(320, 180);
		briefingThenPlay(2);
		assertTrue(Emulator.output().contains("IASDK: displayAd CAAAAA"));
	}
	
	@Test
	public void h_touchPadWalksPushesUndoesAndSwapsHands() throws Exception
	{
		assertEquals(1, Avatar.getGridX());
		pad(119);
		assertEquals(1, Avatar.getGridY());
		// After three moves the box is at x 3. The undo then walks it back to x 2, and the move
		// count still rises from 3 to 4.
		pad(120, 118);
		assertEquals(3, Boxit.crates[0].getGridX());
		assertEquals(3, Avatar.getMoveCount());
		tap(122);
		waitFor("undone", () -> !Avatar.busy && Avatar.getGridX() == 1);
		assertEquals(2, Boxit.crates[0].getGridX());
		assertEquals(4, Avatar.getMoveCount());
		assertTrue(Boxit.leftHanded);
		// Swapping hands moves button 117 from the left half of the 640-pixel screen to the right,
		// and 119 the other way.
		assertTrue(buttonX(117) < 320);
		tap(123);
		assertFalse(Boxit.leftHanded);
		assertTrue(buttonX(117) > 320);
		assertTrue(buttonX(119) < 320);
	}
	
	@Test
	public void ha_anArrowRightAfterTheUndoKeyWalks() throws Exception
	{
		// Resetting hintStartTime to now keeps the blocking marker from appearing during this
		// move.
		Boxit.hintStartTime = System.currentTimeMillis();
		step(RIGHT);
		assertEquals(3, Boxit.crates[0].getGridX());
		// 5 released and the arrow pressed within one frame: one undo, then a push
		emu.press(NUM5);
		emu.release(NUM5);
		emu.press(RIGHT);
		waitFor("undone", () -> Avatar.busy);
		waitFor("undone", () -> !Avatar.busy);
		waitFor("next move", () -> Avatar.busy);
		emu.release(RIGHT);
		waitFor("player still", () -> !Avatar.busy);
		assertEquals(2, Avatar.getGridX());
		assertEquals(3, Boxit.crates[0].getGridX());
	}
	
	@Test
	public void i_pauseResumeRestartThenBlockingMarker() throws Exception
	{
		emu.key(SOFT_L);
		screen("pause", 5, 9);
		assertEquals(4, game.board.mode);
		tap(1);
		play();
		int score = Boxit.score;
		tap(121);
		screen("pause", 5, 9);
		tap(2);
		briefingThenPlay(2);
		assertTrue(game.retrying);
		// Restarting from the pause sets retrying and takes 300 off the score.
		assertEquals(score - 300, Boxit.score);
		// every floor cell but the player's becomes a goal-coloured one, so the marker lands on
		// the player and pushes it aside (up: left is wall, right is the box)
		for (int i = 0; i < Boxit.levelWidth * Boxit.levelHeight; i++)
		{
			if (Boxit.tiles[i] == 1 && i != 2 * Boxit.levelWidth + 1)
			{
				Boxit.tiles[i] = 25;
			}
		}
		// A hintStartTime of 0 makes the hint delay already spent on the next frame.
		Boxit.hintStartTime = 0;
		waitFor("marker", () -> Boxit.hintSolver.hintX != -1 && !Avatar.busy);
		assertEquals(1, Boxit.hintSolver.hintX);
		assertEquals(2, Boxit.hintSolver.hintY);
		assertEquals(1, Avatar.getGridY());
		assertTrue(Boxit.movedAside);
		step(DOWN);
		assertEquals("the marked cell blocks", 1, Avatar.getGridY());
		// A hintShownTime of 0 ends the marker's display time, so hintX goes back to -1.
		Boxit.hintShownTime = 0;
		waitFor("marker gone", () -> Boxit.hintSolver.hintX == -1);
		step(DOWN);
		assertEquals(2, Avatar.getGridY());
	}
	
	@Test
	public void j_giveUpGameOverSubmitFailsRetryBack() throws Exception
	{
		tap(121);
		screen("pause", 5, 9);
		tap(3);
		waitFor("game over", () -> Boxit.pendingState == 7 && idle());
		assertEquals(Boxit.strings[92], game.helpLines[0].toString());
		emu.tap(320, 180);
		page(7);
		tap(1);
		page(8);
		tap(2);
		page(0);
		// Exactly two ads have been shown so far, after level 1 and on this game over.
		assertEquals(2, Emulator.output().split("IASDK: displayAd", -1).length - 1);
	}
	
	@Test
	public void k_timeUpPlaysTheFailJingle() throws Exception
	{
		tap(1);
		screen("tutorial", 5, 11);
		assertEquals(2, Boxit.progress);
		emu.key(SOFT_L);
		briefingThenPlay(1);
		Boxit.secondsLeft = 1;
		waitFor("time up", () -> Boxit.levelPhase == 2);
		waitFor("fail jingle", () -> Boxit.getPlayerState(2) == 4);
		waitFor("game over", () -> Boxit.pendingState == 7 && idle());
		emu.tap(320, 180);
		page(0);
	}
	
	@Test
	public void l_lastLevelLeadsToTheStatsPage() throws Exception
	{
		tap(1);
		briefingThenPlay(1);
		assertFalse("no tutorial after two new games", game.showTutorial);
		// A stepCount of 36 makes the running level the last one, so solving it leads to the stats
		// page instead of another briefing.
		Boxit.stepCount = 36;
		step(RIGHT, RIGHT);
		waitFor("stars", () ->
		{
			if (Boxit.levelPhase == 3)
			{
				Boxit.stateTimestamp = 0;
			}
			return Boxit.pendingState == 6 && idle();
		});
		emu.tap(320, 180);
		waitFor("score", () -> game.statePhase == 3);
		emu.tap(320, 180);
		waitFor("stats", () -> Boxit.pendingState == 8 && idle());
		assertEquals(Boxit.strings[105], game.helpLines[0].toString());
		assertEquals(36, Boxit.level);
		emu.tap(320, 180);
		page(7);
		tap(2);
		page(0);
	}
	
	@Test
	public void m_tallLevelDrawsBoxesBelowItsWidth() throws Exception
	{
		tap(2);
		page(5);
		tap(3);
		briefingThenPlay(3);
		final Walker box = Boxit.crates[0];
		// The box row is at least levelWidth, which checks drawing beyond the width on a level
		// taller than it is wide.
		assertTrue(box.getGridY() >= Boxit.levelWidth);
		int[] pixel = new int[1];
		Image screen = (Image) Emulator.field(game, "offscreenImage");
		// The sample is the centre of the box's 38-pixel cell, offset by the board origin.
		screen.getRGB(pixel, 0, 1, Boxit.offsetX + box.getGridX() * 38 + 19, Boxit.offsetY + box.getGridY() * 38 + 19, 1, 1);
		assertEquals(0x966432, pixel[0] & 0xFFFFFF);
	}
	
	@Test
	public void n_portraitGuardPausesPlayThenExitFromThePause() throws Exception
	{
		// Reporting a portrait size clears landscape and pauses play. The landscape size restores
		// it while the pause page stays.
		Boxit.screen.sizeChanged(360, 640);
		assertFalse(game.landscape);
		screen("pause", 5, 9);
		Boxit.screen.sizeChanged(640, 360);
		assertTrue(game.landscape);
		String before = Emulator.output();
		tap(4);
		waitFor("quit", () -> !Boxit.running);
		String after = Emulator.output().substring(before.length());
		assertTrue(after.contains("IASDK: displayAd CAAAAA"));
		// Exit from the pause shows an ad and then leaves the app.
		assertTrue(after.contains("IASDK: exitApp"));
	}
	
	@Test
	public void o_settingsKeptAcrossRestart() throws Exception
	{
		final Emulator next = emu.restart(true);
		// The restarted game's statics live in a class loaded by the new midlet's loader, so they
		// are read by reflection instead of through Boxit.
		final Class<?> boxit = Class.forName("com.mellebex.javame.boxit2.Boxit", true, next.midlet.getClass().getClassLoader());
		waitFor("sound question", () -> Emulator.field(boxit, "gameState").equals(4)
				&& Emulator.field(next.midlet, "board.mode").equals((byte) 10));
		assertEquals("CAAAAA", Emulator.field(next.midlet, "playerName").toString());
		assertEquals((byte) 90, Emulator.field(boxit, "volume"));
		assertEquals(Boolean.TRUE, Emulator.field(boxit, "soundOn"));
		assertEquals(Boolean.FALSE, Emulator.field(boxit, "leftHanded"));
		assertEquals(36, Emulator.field(boxit, "level"));
		assertEquals(2, Emulator.field(boxit, "progress"));
		// There are two start lines in the output, one for the first launch and one for the
		// restart.
		assertEquals(2, Emulator.output().split("IASDK: start", -1).length - 1);
	}
	
	@Test
	public void p_headingRowsAreCountedOnTheirOwn() throws Exception
	{
		// a page whose heading wraps to two lines, after a page with a long body
		Boxit.strings[116] = Boxit.strings[62] + " " + Boxit.strings[62] + " " + Boxit.strings[62];
		java.lang.reflect.Method layout = Boxit.class.getDeclaredMethod("layoutText", byte[][].class, int.class, int.class,
				int.class, int.class);
		layout.setAccessible(true);
		// Two pages are laid out: the first has no heading and a long body, the second has a
		// heading that wraps.
		layout.invoke(game, new byte[][] { { -1, 59, -1, -1 }, { 116, 62, -1, -1 } }, 0, 0, 300, 300);
		assertTrue(game.menuLines.length > 2);
		// helpLines is sized from the heading alone, its wrapped line count in bits 16-31 of
		// wrapText's result, not from the longer body.
		assertEquals(game.wrapText(null, Boxit.strings[116], 300) >> 16 & 0xFFFF, game.helpLines.length);
	}
}
