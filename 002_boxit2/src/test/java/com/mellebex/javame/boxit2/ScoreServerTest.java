/*
 * Runs the online features against a local ScoreServer: submitting scores and the place that comes
 * back, the online high-score list, what happens once the server is stopped, and how a reply is
 * split into pairs. The proxy system properties send the game's HTTP to that server, and the tests
 * run in name order on one session, with c_ stopping the server for good.
 */
package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

import gserv.ScoreServer;

/** The online jobs through GServClient, whose HTTP goes to the score server stand-in as its proxy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreServerTest extends Session
{
	static ScoreServer server;
	
	@BeforeClass
	public static void begin() throws Exception
	{
		server = new ScoreServer(0);
		// Set before start, so that the game's connections go through the local server from the
		// first request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		start();
		toMainMenu();
	}
	
	@AfterClass
	public static void end()
	{
		server.stop();
	}
	
	/** From the main menu: what the results page opens with a score, the submit prompt; yes. */
	static void submit(int score) throws Exception
	{
		BoxItMidlet.score = score;
		// fadeOutTo 36 jumps straight to the submit prompt, menu 7, without playing a game, and
		// FIRE answers yes.
		game.fadeOutTo((byte) 36);
		menu(7);
		emu.key(FIRE);
	}
	
	static void dialog(final int kind) throws Exception
	{
		skipWaits("dialog " + kind, 6, 13);
		assertEquals(kind, game.dialogId);
	}
	
	@Test
	public void a_submitShowsThePlaceAndSendsTheSavedId() throws Exception
	{
		// The first submission, 300, must show place 1 in string 114 and leave a saved player id;
		// the second, 200, shows 2, and the server's output must carry that same id with score
		// 200.
		play(1);
		BoxItMidlet.score = 300;
		emu.key(SOFT_L);
		screen(9);
		choose(3);
		results();
		emu.key(FIRE);
		menu(7);
		emu.key(FIRE);
		dialog(3);
		assertTrue(BoxItMidlet.strings[114], BoxItMidlet.strings[114].contains(": 1||"));
		String id = game.playerId.toString();
		assertTrue(id.length() > 0);
		emu.key(FIRE);
		menu(0);
		submit(200);
		dialog(3);
		assertTrue(BoxItMidlet.strings[114], BoxItMidlet.strings[114].contains(": 2||"));
		assertTrue(Emulator.output(), Emulator.output().contains("A (id " + id + ") scored 200, place 1"));
		emu.key(FIRE);
		menu(0);
	}
	
	@Test
	public void b_onlineHighScoresBestFirst() throws Exception
	{
		choose(3);
		dialog(1);
		// Best first: 300 before 200, each entry written as name^score and the entries joined by
		// |.
		assertEquals("1. A^300|2. A^200", BoxItMidlet.strings[103]);
		emu.key(FIRE);
		dialog(5);
		emu.key(FIRE);
		menu(0);
	}
	
	@Test
	public void c_serverStoppedErrorPageRetryMenuGameGoesOn() throws Exception
	{
		// With the server stopped, the list ends on dialog 4, and a submit ends on menu 8, where
		// FIRE stays on menu 8 and SOFT_R returns to the main menu.
		server.stop();
		choose(3);
		dialog(4);
		emu.key(FIRE);
		menu(0);
		submit(100);
		menu(8);
		emu.key(FIRE);
		menu(8);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void d_anEmptyReplyValueEndsItsPair() throws Exception
	{
		// Replaces the client's input field with a prepared reply and calls the private readPairs
		// through reflection: the id pair's value must come back empty, and the place pair after
		// it must still be found with value 4.
		Emulator.setField(game.analytics, "input", new ByteArrayInputStream("id=\0\0\0\0place=\0\0\0\0014".getBytes("ISO-8859-1")));
		Method read = GServClient.class.getDeclaredMethod("readPairs", int.class);
		read.setAccessible(true);
		Vector<?> pairs = (Vector<?>) read.invoke(game.analytics, 0);
		assertEquals(2, pairs.size());
		assertEquals("", ((KeyValue) pairs.elementAt(0)).value);
		assertEquals("place", ((KeyValue) pairs.elementAt(1)).key);
		assertEquals("4", ((KeyValue) pairs.elementAt(1)).value);
	}
}
