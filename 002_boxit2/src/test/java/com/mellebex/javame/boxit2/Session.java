package com.mellebex.javame.boxit2;

import com.mellebex.javame.test.Emulator;

/** Starts Boxit in the emulator and drives it with keys, as a player would. */
abstract class Session
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
	
	static Emulator emu;
	static Boxit game;
	
	static void start() throws Exception
	{
		emu = Emulator.start("com.mellebex.javame.boxit2.Boxit", 176, 220, "PK", "0", "MIDlet-Version", "1.0");
		game = (Boxit) emu.midlet;
	}
	
	static void waitFor(String what, Emulator.Condition condition) throws Exception
	{
		try
		{
			Emulator.waitUntil(what, 60000, condition);
		}
		catch (AssertionError e)
		{
			throw new AssertionError(e.getMessage() + " in state " + BoxItMidlet.state + "/" + BoxItMidlet.pendingState + ", menu "
					+ game.screen.menuId + ", fade " + game.drawMode + "/" + game.drawAlpha + ", stage " + game.counterH);
		}
	}
	
	/** Waits for menu id with no fade running. */
	static void menu(final int id) throws Exception
	{
		waitFor("menu " + id + " (" + BoxItMidlet.state + " " + BoxItMidlet.pendingState + " " + game.screen.menuId + " " + game.drawMode + ")", new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.state == 4 && BoxItMidlet.pendingState == 3 && game.screen.menuId == id && idle();
			}
		});
		// the frame that opened the menu goes on to fill its lines
		Thread.sleep(2 * Emulator.FRAME);
	}
	
	/** No fade running: keys reach the game. */
	static boolean idle()
	{
		return game.drawMode == 0 && game.drawAlpha == 0;
	}
	
	/** Moves the menu selection to item and selects it. */
	static void choose(int item) throws Exception
	{
		for (int i = 0; game.screen.selected != item; i++)
		{
			if (i == 50)
			{
				throw new AssertionError("item " + item + " not reached: menu " + game.screen.menuId + " at " + game.screen.selected);
			}
			emu.key(game.screen.selected < item ? DOWN : UP);
		}
		emu.key(FIRE);
	}
	
	/** First run: a name, sound on, the title screens cut short; ends on the main menu. */
	static void toMainMenu() throws Exception
	{
		menu(2);
		emu.key('2');
		emu.key(SOFT_L);
		menu(10);
		emu.key(SOFT_L);
		skipWaits("main menu", 4, 3);
		menu(0);
	}
	
	/** Waits for state and pendingState, cutting the screens' timed waits short. */
	static void skipWaits(String what, final int state, final int pending) throws Exception
	{
		waitFor(what, new Emulator.Condition()
		{
			public boolean met()
			{
				BoxItMidlet.nameSubmitTime = 0;
				return BoxItMidlet.state == state && BoxItMidlet.pendingState == pending && idle();
			}
		});
	}
	
	/** From the main menu, picks level in the level select and starts play. */
	static void play(int level) throws Exception
	{
		if (BoxItMidlet.difficulty < level)
		{
			BoxItMidlet.difficulty = level;
		}
		choose(2);
		menu(5);
		choose(level);
		intro();
		emu.key(FIRE);
		waitFor("play", new Emulator.Condition()
		{
			public boolean met()
			{
				BoxItMidlet.nameSubmitTime = 0;
				return BoxItMidlet.pendingState == 5 && Boxit.turnPhase == 1;
			}
		});
		Boxit.lastCheckTime = Long.MAX_VALUE / 2;	// no blocking marker unless a test asks for one
	}
	
	/** Waits for the level intro to take a key. */
	static void intro() throws Exception
	{
		skipWaits("level intro", 5, 4);
		waitFor("intro ready", new Emulator.Condition()
		{
			public boolean met()
			{
				return game.counterH >= 3;
			}
		});
	}
	
	/** Waits for play's screen pending (its own waits run at their pace). */
	static void screen(final int pending) throws Exception
	{
		waitFor("screen " + pending, new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.state == 5 && BoxItMidlet.pendingState == pending && idle();
			}
		});
	}
	
	/** Waits for the results page to take a key. */
	static void results() throws Exception
	{
		screen(7);
		waitFor("results ready", new Emulator.Condition()
		{
			public boolean met()
			{
				return game.counterH == 1;
			}
		});
	}
	
	/** From play: pause, end the game, leave the results and the submit prompt for the main menu. */
	static void endGame() throws Exception
	{
		emu.key(SOFT_L);
		waitFor("pause menu", new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.pendingState == 9 && idle();
			}
		});
		choose(3);
		results();
		emu.key(FIRE);
		waitFor("menu", new Emulator.Condition()
		{
			public boolean met()
			{
				return BoxItMidlet.state == 4 && BoxItMidlet.pendingState == 3 && idle();
			}
		});
		if (game.screen.menuId == 7)
		{
			emu.key(SOFT_R);
		}
		menu(0);
	}
	
	static int x()
	{
		return PlayerMotion.getGridX();
	}
	
	static int y()
	{
		return PlayerMotion.getGridY();
	}
	
	/** One step of the player: the key, then the slide. */
	static void step(int... keys) throws Exception
	{
		for (int i = 0; i < keys.length; i++)
		{
			emu.key(keys[i]);
			settle();
		}
	}
	
	/** Waits until the player's and the boxes' slides have ended. */
	static void settle() throws Exception
	{
		waitFor("moves to end", new Emulator.Condition()
		{
			public boolean met()
			{
				for (int i = 0; i < Boxit.moverCount; i++)
				{
					if (Boxit.movers[i].moving)
					{
						return false;
					}
				}
				return !PlayerMotion.moving;
			}
		});
	}
}
