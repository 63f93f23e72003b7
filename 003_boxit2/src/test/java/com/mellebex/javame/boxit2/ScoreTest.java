/*
 * Plays the online jobs against a ScoreServer on a loopback port, reusing BoxitTest's helpers and
 * its emu and game statics. begin accepts the default name, answers the sound question and passes
 * the title screens, so the first test starts in the main menu. The tests run in name order and
 * build on the server's records. The first submit scores 500 and takes place 1, the second scores
 * 300 and takes place 2, and the top-ten test reads both back.
 */
package com.mellebex.javame.boxit2;

import static com.mellebex.javame.boxit2.BoxitTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

import gserv.ScoreServer;

/**
 * The online jobs against the score server stand-in on a free loopback port, with BoxitTest's
 * helpers: each test goes on from the state the one before it left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest
{
	static ScoreServer server;
	static int port;
	
	@BeforeClass
	public static void begin() throws Exception
	{
		// Port 0 lets the server pick a free port. The number is kept so a new server can come
		// back at the same address after a stop.
		server = new ScoreServer(0);
		port = server.port();
		emu = Emulator.start("com.mellebex.javame.boxit2.Boxit", 240, 432, "PK", "0", "MIDlet-Version", "1.0",
				"GServer-URL", "http://127.0.0.1:" + port + "/");
		game = (Boxit) emu.midlet;
		menu(2);
		keys(SOFT_L);
		menu(10);
		tap(2);
		skipWait(2);
		skipWait(3);
		skipWait(4);
		menu(0);
	}
	
	@AfterClass
	public static void end()
	{
		server.stop();
	}
	
	/** Plays from the main menu to the submit question: a time-up, or a give-up from the pause menu. */
	static void gameOverWith(int score, boolean timeUp) throws Exception
	{
		keys(FIRE);
		screen("tutorial", 5, 11);
		keys(SOFT_L);
		introThenPlay(1);
		Boxit.totalScore = score;
		if (timeUp)
		{
			Boxit.timeLeft = 1;
		}
		else
		{
			keys(SOFT_L);
			screen("pause", 5, 9);
			tap(3);
		}
		gameOver();
		keys(FIRE);
		menu(7);
	}
	
	static void rank(int place) throws Exception
	{
		screen("rank", 6, 13);
		assertEquals(3, game.menuState);
		assertTrue(Boxit.strings[114], Boxit.strings[114].contains(" " + place + "||"));
		keys(FIRE);
		menu(0);
	}
	
	@Test
	public void a_submitAfterTimeUpRetriedOnceServerIsBack() throws Exception
	{
		server.stop();
		gameOverWith(500, true);
		// With the server stopped the submit fails and menu 8 offers a retry. The retry succeeds
		// once a new server listens on the same port.
		tap(1);
		menu(8);
		server = new ScoreServer(port);
		tap(1);
		rank(1);
		// The server logs place 0 for what the game shows as place 1, one higher.
		assertTrue(Emulator.output().contains("AAAAAA (id 1) scored 500, place 0"));
		assertEquals("1", game.playerId.toString());
		DataInputStream user = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("user", false)
				.getRecord(1)));
		assertEquals("AAAAAA", user.readUTF());
		// The id the server returned is stored in the user record right after the name.
		assertEquals("saved with the name", "1", user.readUTF());
	}
	
	@Test
	public void b_submitAfterGiveUpSendsTheSavedId() throws Exception
	{
		// Written in place and padded with spaces to the six characters the buffer holds.
		game.playerName.replace(0, 6, "BOB   ");
		gameOverWith(300, false);
		tap(1);
		rank(2);
		assertTrue(Emulator.output().contains("BOB (id 1) scored 300, place 1"));
	}
	
	@Test
	public void c_topTenBestFirst() throws Exception
	{
		tap(3);
		screen("top 10", 6, 13);
		assertEquals(1, game.menuState);
		assertEquals("1. AAAAAA^500|2. BOB^300", Boxit.strings[103]);
		assertEquals("BOB", game.playerNames[1].toString());
		assertEquals(300, game.playerScores[1]);
		keys(FIRE);
		screen("info", 6, 13);
		keys(FIRE);
		menu(0);
	}
	
	@Test
	public void d_topTenWithServerDownShowsErrorPage() throws Exception
	{
		server.stop();
		tap(3);
		screen("top 10 error", 6, 13);
		assertEquals(4, game.menuState);
		keys(FIRE);
		menu(0);
	}
	
	@Test
	public void e_anEmptyReplyValueEndsItsRecord() throws Exception
	{
		Emulator.setField(game.analytics, "input", new ByteArrayInputStream("id=\0\0\0\0place=\0\0\0\0014".getBytes("ISO-8859-1")));
		// readResponse is private, so it is called through reflection on the bytes set as the
		// poster's input.
		Method read = HttpPoster.class.getDeclaredMethod("readResponse", int.class);
		read.setAccessible(true);
		Vector<?> fields = (Vector<?>) read.invoke(game.analytics, 0);
		assertEquals(2, fields.size());
		assertEquals("", ((KeyValuePair) fields.elementAt(0)).value);
		assertEquals("place", ((KeyValuePair) fields.elementAt(1)).key);
		assertEquals("4", ((KeyValuePair) fields.elementAt(1)).value);
	}
}
