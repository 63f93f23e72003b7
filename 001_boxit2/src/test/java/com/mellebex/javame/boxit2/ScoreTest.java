/*
 * A ScoreServer is built with port 0 and asked for the port it bound, and GServer-URL points the
 * game there. begin drives a fresh emulator through name entry, the sound question and three timed
 * screens to the main menu. The tests share that server, emulator and record store, so a stop in
 * one carries into the next until a new ScoreServer is made.
 */
package com.mellebex.javame.boxit2;

import static com.mellebex.javame.boxit2.SessionTest.*;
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
 * The online jobs against the score server stand-in on a free loopback port, with SessionTest's
 * helpers: each test goes on from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreTest
{
	static ScoreServer server;
	static int port;
	
	@BeforeClass
	public static void begin() throws Exception
	{
		server = new ScoreServer(0);
		port = server.port();
		emu = Emulator.start("com.mellebex.javame.boxit2.Boxit", 640, 360, "PK", "0", "MIDlet-Version", "1.0",
				"GServer-URL", "http://127.0.0.1:" + port + "/");
		game = (Boxit) emu.midlet;
		page(2);
		waitFor("name filled", () -> name().length() == 6);
		emu.key(SOFT_L);
		page(10);
		tap(2);
		skip(1, 2);
		skip(2, 3);
		skip(3, 4);
		page(0);
	}
	
	@AfterClass
	public static void end()
	{
		server.stop();
	}
	
	/** Plays a new game to the send question with the score: a time-up, or a give-up from the pause menu. */
	static void gameOverWith(int score, boolean timeUp) throws Exception
	{
		tap(1);
		screen("tutorial", 5, 11);
		emu.key(SOFT_L);
		briefingThenPlay(1);
		Boxit.score = score;
		if (timeUp)
		{
			// With one second left, play runs out of time on its own and ends as a time-up.
			Boxit.secondsLeft = 1;
		}
		else
		{
			emu.key(SOFT_L);
			screen("pause", 5, 9);
			tap(3);
		}
		waitFor("game over", () -> Boxit.pendingState == 7 && idle());
		emu.tap(320, 180);
		page(7);
	}
	
	/** Waits for the rank page, checks the place shown on it and goes back to the main menu. */
	static void rank(int place) throws Exception
	{
		screen("rank", 6, 13);
		assertEquals(3, game.textPage);
		// The place sits between ": " and the "||" separator in the rank text.
		assertTrue(Boxit.strings[113], Boxit.strings[113].contains(": " + place + "||"));
		emu.key(SOFT_L);
		page(0);
	}
	
	@Test
	public void a_submitAfterTimeUpRetriedOnceTheServerIsBack() throws Exception
	{
		// With the server down the first submit lands on page 8. A new server on the same port
		// then lets the retry succeed, and it assigns id 1.
		server.stop();
		gameOverWith(500, true);
		tap(1);
		page(8);
		server = new ScoreServer(port);
		tap(1);
		rank(1);
		// The server's line counts places from 0, while the rank page shows the same entry as
		// place 1.
		assertTrue(Emulator.output().contains("AAAAAA (id 1) scored 500, place 0"));
		assertEquals("1", game.playerId.toString());
		DataInputStream user = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("user", false)
				.getRecord(1)));
		assertEquals("AAAAAA", user.readUTF());
		assertEquals("1", user.readUTF());
	}
	
	@Test
	public void b_submitAfterGiveUpSendsTheSavedId() throws Exception
	{
		// Only the name changes. The id saved by the previous submit is still sent, so the server
		// logs id 1 again.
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
		assertEquals(1, game.textPage);
		// Entries are joined by '|', with name and score split by '^', best score first.
		assertEquals("1. AAAAAA^500|2. BOB^300", Boxit.strings[102]);
		emu.key(SOFT_L);
		waitFor("page after the table", () -> game.textPage == 5 && idle());
		emu.key(SOFT_L);
		page(0);
	}
	
	@Test
	public void d_topTenWithTheServerDownShowsTheErrorPage() throws Exception
	{
		server.stop();
		tap(3);
		screen("top 10 error", 6, 13);
		assertEquals(4, game.textPage);
		emu.key(SOFT_L);
		page(0);
	}
	
	@Test
	public void e_anEmptyValueEndsItsRecord() throws Exception
	{
		// The reader is fed directly. id has a length of four zero bytes, so its record ends
		// there, and place has length bytes 00 00 00 01 followed by '4'. Passing 0 as the content
		// length reads to the end of the stream.
		Emulator.setField(game.tracker, "input", new ByteArrayInputStream("id=\0\0\0\0place=\0\0\0\0014".getBytes("ISO-8859-1")));
		Method read = Analytics.class.getDeclaredMethod("readResponse", int.class);
		read.setAccessible(true);
		Vector<?> fields = (Vector<?>) read.invoke(game.tracker, 0);
		assertEquals(2, fields.size());
		assertEquals("", ((StringPair) fields.elementAt(0)).value);
		assertEquals("place", ((StringPair) fields.elementAt(1)).key);
		assertEquals("4", ((StringPair) fields.elementAt(1)).value);
	}
}
