package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.mellebex.javame.test.Emulator;

/**
 * Playing, from the main menu and back to it, a job a test, each going on from where the one
 * before left. Level 1 is 7 x 5: the player at 1,2, the box at 3,2, the target at 4,2, walls
 * around. Level 2 is 5 x 9 with the box in row 6.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Session
{
	@BeforeClass
	public static void begin() throws Exception
	{
		start();
		toMainMenu();
	}
	
	static void waitForPending(final int pending) throws Exception
	{
		screen(pending);
	}
	
	/**
	 * Waits until the player at the given index reports state 4; used here for the win and time-up
	 * jingles.
	 */
	static void waitForPlayer(final int state, String what) throws Exception
	{
		waitFor(what, new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.getPlayerState(state) == 4;
			}
		});
	}
	
	@Test
	public void a_newGameShowsTheTutorialThenTheLevelIntro() throws Exception
	{
		// Item 1 on the main menu starts a new game, and pending 11 is the tutorial shown before
		// the first intro.
		choose(1);
		waitForPending(11);
		assertEquals(1, BoxItMidlet.gamesStarted);
		assertEquals(BoxItMidlet.requestCount, BoxItMidlet.loadedCount);
		assertNotNull(BoxItMidlet.images[24]);
		emu.key(FIRE);
		intro();
		assertEquals(1, BoxItMidlet.levelNumber);
		assertEquals(36, Boxit.timeLeft);
	}
	
	@Test
	public void b_wallsBlockAPushMovesTheBoxUndoTakesItBack() throws Exception
	{
		emu.key(FIRE);
		// After the intro, nameSubmitTime is cleared on every poll until turnPhase is 1, after
		// which the tests make moves.
		skipWaits("play", 5, 5);
		waitFor("play", new Emulator.Condition()
		{
			public boolean met()
			{
				BoxItMidlet.nameSubmitTime = 0;
				return Boxit.turnPhase == 1;
			}
		});
		// As in play, a far-off lastCheckTime keeps the blocking marker away; k_ sets it to 0 to
		// bring one.
		Boxit.lastCheckTime = Long.MAX_VALUE / 2;
		// walls block, a push moves the box, a box against the wall stays, undo takes back
		step(UP, UP);
		assertEquals(1, y());
		assertEquals(1, PlayerMotion.getMoveCount());
		// From 1,1 two steps right reach 3,1, then DOWN onto 3,2 pushes the box from 3,2 to 3,3.
		step(RIGHT, RIGHT, DOWN);
		assertEquals(3, x());
		assertEquals(2, y());
		assertTrue(Boxit.movers[0].isAt(3, 3));
		// The box at 3,3 has the wall of row 4 behind it, so the push fails and the count stays at
		// 4.
		step(DOWN);
		assertEquals(2, y());
		assertEquals(4, PlayerMotion.getMoveCount());
		// FIRE undoes the push, putting the player back at 3,1 and the box at 3,2, and the undo
		// counts as move 5.
		step(FIRE);
		assertEquals(1, y());
		assertTrue(Boxit.movers[0].isAt(3, 2));
		assertEquals(5, PlayerMotion.getMoveCount());
		// fire released and an arrow pressed within one frame: one undo, then a walk
		emu.press(FIRE);
		emu.release(FIRE);
		emu.press(RIGHT);
		waitFor("the move after the undo", new Emulator.Condition()
		{
			public boolean met()
			{
				return PlayerMotion.getMoveCount() == 7;
			}
		});
		emu.release(RIGHT);
		settle();
		assertEquals("walked, not undone again", 3, x());
		assertEquals(1, y());
	}
	
	@Test
	public void c_aHeldKeyWalksOnAndTheClockTicks() throws Exception
	{
		// From 3,1 back to 1,1, then a held RIGHT must carry the player three cells along row 1 to
		// x 4.
		step(LEFT, LEFT);
		emu.press(RIGHT);
		waitFor("walk on", new Emulator.Condition()
		{
			public boolean met()
			{
				return x() == 4;
			}
		});
		emu.release(RIGHT);
		settle();
		int time = Boxit.timeLeft;
		// Clearing lastTickTime makes a tick due at once, so exactly one second must be taken off
		// within four frames.
		BoxItMidlet.lastTickTime = 0;
		Thread.sleep(4 * Emulator.FRAME);
		assertEquals(time - 1, Boxit.timeLeft);
	}
	
	@Test
	public void d_pauseMenuContinues() throws Exception
	{
		// Left soft key pauses with menu 4 on pending 9, and FIRE on the item selected when it
		// opens goes back to play.
		emu.key(SOFT_L);
		waitForPending(9);
		assertEquals(4, game.screen.menuId);
		emu.key(FIRE);
		waitForPending(5);
	}
	
	@Test
	public void e_solvedShowsMedalAndTotalsThenTheNextLevelWithItsBoxesDrawn() throws Exception
	{
		// solve in one move for the gold medal: from 2,2 push right
		PlayerMotion.moveCount = 0;
		// One RIGHT from 2,2 pushes the box from 3,2 onto the target at 4,2.
		PlayerMotion.gridX = 2;
		PlayerMotion.gridY = 2;
		step(RIGHT);
		waitForPlayer(1, "win jingle");
		// turnPhase 3 marks the solved level, and on pending 6 one FIRE takes counterH from 0 to
		// 2.
		assertEquals(3, Boxit.turnPhase);
		waitForPending(6);
		assertEquals(0, game.counterH);
		emu.key(FIRE);
		assertEquals(2, game.counterH);
		assertEquals(game.subtotal + game.baseCost + game.bonusPoints, game.reward);
		assertEquals(game.reward, BoxItMidlet.score);
		emu.key(FIRE);
		intro();
		assertEquals(2, BoxItMidlet.levelNumber);
		// Solving level 1 unlocks level 2, so difficulty is at least 2.
		assertTrue(BoxItMidlet.difficulty >= 2);
		emu.key(FIRE);
		waitForPending(5);
		// the box below row boardWidth is drawn
		Boxit.movers[0].screenY = -99;
		waitFor("box drawn", new Emulator.Condition()
		{
			public boolean met()
			{
				return Boxit.movers[0].screenY != -99;
			}
		});
	}
	
	@Test
	public void f_endGameShowsResultsAndTheSubmitPrompt() throws Exception
	{
		emu.key(SOFT_L);
		waitForPending(9);
		// Pause item 3 ends the game, and on the submit prompt, menu 7, SOFT_R declines and
		// returns to menu 0.
		choose(3);
		results();
		emu.key(FIRE);
		menu(7);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void g_levelSelectListsTheUnlockedLevels() throws Exception
	{
		// Difficulty 3 unlocks levels 1 to 3: menu 5 offers 3 items, and column 3 reads Level 3.
		BoxItMidlet.difficulty = 3;
		choose(2);
		menu(5);
		assertEquals(3, game.screen.maxSelection);
		assertEquals("Level 3", game.screen.columns[3].lines[0].toString());
		choose(3);
		intro();
		assertEquals(3, BoxItMidlet.levelNumber);
		emu.key(FIRE);
		waitForPending(5);
	}
	
	@Test
	public void h_landscapeGuardPausesPlay() throws Exception
	{
		// A size wider than tall, 220 by 176, pauses play on pending 9 and marks the canvas not
		// ready; 176 by 220 makes it ready again.
		BoxItMidlet.view.sizeChanged(220, 176);
		waitForPending(9);
		assertFalse(game.canvasReady);
		assertEquals(BoxItMidlet.strings[109].substring(0, 6), game.landscapeLines[0].toString().substring(0, 6));
		BoxItMidlet.view.sizeChanged(176, 220);
		assertTrue(game.canvasReady);
	}
	
	@Test
	public void i_restartLevelCostsPoints() throws Exception
	{
		BoxItMidlet.score = 500;
		// From the pause menu left by h_, item 2 restarts the level and drops the score from 500
		// to 50.
		choose(2);
		intro();
		assertEquals(50, BoxItMidlet.score);
		emu.key(FIRE);
		waitForPending(5);
	}
	
	@Test
	public void j_timeUpShowsResultsAndTheSubmitPrompt() throws Exception
	{
		// One second left with a tick due runs the clock out, giving turnPhase 2 and the jingle on
		// player 2.
		Boxit.timeLeft = 1;
		BoxItMidlet.lastTickTime = 0;
		waitForPlayer(2, "time-up jingle");
		assertEquals(2, Boxit.turnPhase);
		results();
		emu.key(FIRE);
		menu(7);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void k_markerBlocksTheWay() throws Exception
	{
		// lastCheckTime 0 makes the check due at once so a marker is placed; cellX -1 means there
		// is none.
		play(1);
		Boxit.lastCheckTime = 0;
		waitFor("marker", new Emulator.Condition()
		{
			public boolean met()
			{
				return Boxit.cursor.cellX != -1;
			}
		});
		settle();
		int mx = Boxit.cursor.cellX, my = Boxit.cursor.cellY;
		// stand next to it, on floor, and walk into it
		int side = mx > 1 && !Boxit.movers[0].isAt(mx - 1, my) ? -1 : 1;
		PlayerMotion.gridX = mx + side;
		PlayerMotion.gridY = my;
		emu.key(side < 0 ? RIGHT : LEFT);
		assertEquals(mx + side, x());
		// Clearing hintStartTime lets the marker go, and with checks pushed off again the same key
		// moves the player onto its cell.
		Boxit.hintStartTime = 0;
		waitFor("marker gone", new Emulator.Condition()
		{
			public boolean met()
			{
				return Boxit.cursor.cellX == -1;
			}
		});
		Boxit.lastCheckTime = Long.MAX_VALUE / 2;
		step(side < 0 ? RIGHT : LEFT);
		assertEquals(mx, x());
	}
	
	@Test
	public void l_theLastLevelEndsTheRun() throws Exception
	{
		// back to the start and solve the level as the last one
		PlayerMotion.moveCount = 0;
		PlayerMotion.gridX = 2;
		PlayerMotion.gridY = 2;
		// Level 46 as the current level makes this win end the run: stage 3 after FIRE, then
		// pending 8, with difficulty raised to 46.
		BoxItMidlet.levelNumber = 46;
		step(RIGHT);
		waitForPending(6);
		emu.key(FIRE);
		assertEquals(3, game.counterH);
		emu.key(FIRE);
		waitForPending(8);
		assertEquals(46, BoxItMidlet.difficulty);
		emu.key(FIRE);
		menu(7);
		emu.key(SOFT_R);
		menu(0);
	}
	
	@Test
	public void m_levelsParse() throws Exception
	{
		// Each of the 46 levels must parse to tiles 1 to 31 except 15 and 16, with one goal tile
		// (25 or over) per mover and limitHigh ≤ limitMid ≤ limitLow.
		for (int level = 1; level <= 46; level++)
		{
			game.parseLevel(level);
			int goals = 0;
			for (int i = 0; i < Boxit.boardWidth * Boxit.boardHeight; i++)
			{
				int t = Boxit.tiles[i];
				assertTrue("tile " + t, t >= 1 && t <= 31 && t != 15 && t != 16);
				goals += t >= 25 ? 1 : 0;
			}
			assertEquals("level " + level, Boxit.moverCount, goals);
			assertTrue(Boxit.limitHigh <= Boxit.limitMid && Boxit.limitMid <= Boxit.limitLow);
		}
		// Parsing level 1 last leaves the board as the class comment lays it out.
		game.parseLevel(1);
		assertTrue(Boxit.targets[0].isAt(4, 2));
		assertEquals(7, Boxit.boardWidth);
		assertEquals(5, Boxit.boardHeight);
		assertEquals(1, x());
		assertTrue(Boxit.movers[0].isAt(3, 2));
	}
	
	@Test
	public void n_scoreFollowsTimeLeftMovesAndLevel() throws Exception
	{
		// Half the time left at level 10 with limits 10, 20 and 30: the reward is 175 twice plus
		// the bonus twice, the bonus falling 600, 350, 150, 50 as moves pass each limit, so 10
		// moves give 175+600+175+600 = 1550.
		Boxit.timeLimit = 100;
		Boxit.timeLeft = 50;
		BoxItMidlet.levelNumber = 10;
		Boxit.limitHigh = 10;
		Boxit.limitMid = 20;
		Boxit.limitLow = 30;
		int[] moves = { 10, 20, 30, 31 };
		int[] bonus = { 600, 350, 150, 50 };
		for (int i = 0; i < moves.length; i++)
		{
			PlayerMotion.moveCount = moves[i];
			assertEquals(175 + bonus[i] + 175 + bonus[i], game.computeReward());
			assertEquals(bonus[i], game.bonusPoints);
		}
	}
	
}
