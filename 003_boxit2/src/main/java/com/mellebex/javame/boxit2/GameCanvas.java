/*
 * Full-screen canvas that hands every event to the GameMidlet set by setEngine: keys are queued,
 * pointer press, release and drag go to engine.buttons as codes 0, 1 and 2, and painting goes to
 * paintScene. Hiding stops player 0 when it is in state 4 and flags it, so showNotify restarts the
 * music once.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener
{	
	GameMidlet engine;

	/**
	 * Call this before events arrive, since every handler uses engine without a null check.
	 */
	public final void setEngine(GameMidlet engine)
	{
		this.engine = engine;
		setFullScreenMode(true);
	}
	
	protected void sizeChanged(int nWidth, int nHeight)
	{
		engine.checkResize(nWidth, nHeight);
	}

	public final int logicalWidth()
	{
		return 240;
	}
	
	public final int logicalHeight()
	{
		return 432;
	}
	
	public void commandAction(Command cmd, Displayable disp) {}
	
	public void keyPressed(int nKey)
	{
		engine.queueKeyPress(nKey);
	}

	public void keyReleased(int nKey)
	{
		engine.queueKeyRelease(nKey);
	}
	
	public void paint(Graphics g)
	{
		engine.paintScene(g);
	}
	
	public void hideNotify()
	{
		if (GameMidlet.getPlayerState(0) == 4)
		{
			GameMidlet.stopPlayer(0);
			GameMidlet.soundDeferred = true;
		}
		// Both flags are set on every hide, whether or not music was stopped.
		GameMidlet.pauseRequested = GameMidlet.deferSound = true;
	}
	
	public void showNotify()
	{
		if (GameMidlet.soundDeferred)
		{
			engine.updateMusic();
			GameMidlet.soundDeferred = false;
		}
		GameMidlet.deferSound = false;
	}
	
	public void pointerPressed(int x, int y)
	{
		engine.buttons.dispatchTouch((byte) 0, x, y);
	}
	
	public void pointerReleased(int x, int y)
	{
		engine.buttons.dispatchTouch((byte) 1, x, y);
	}
	
	public void pointerDragged(int x, int y)
	{
		engine.buttons.dispatchTouch((byte) 2, x, y);
	}
	
}
