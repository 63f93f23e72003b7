/*
 * Full-screen Canvas that forwards size changes, key presses, key releases and painting to the
 * BoxItMidlet passed to setGame, which must be called before any of them. hideNotify stops music 0
 * when its player state is 4, flags it for showNotify to restart and sets both pause flags;
 * showNotify clears only inPause.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class j extends Canvas implements CommandListener {
	BoxItMidlet game;

	public final void setGame(BoxItMidlet canvasGame) {
		game = canvasGame;
		setFullScreenMode(true);
	}

	protected void sizeChanged(int width, int height) {
		game.checkCanvasSize(width, height);
	}

	/**
	 * Fixed size, independent of the real canvas size.
	 */
	public final int getScreenWidth() {
		return 176;
	}

	public final int getScreenHeight() {
		return 220;
	}

	public void commandAction(Command c, Displayable s) {
	}

	public void keyPressed(int keyCode) {
		game.pressKey(keyCode);
	}

	public void keyReleased(int keyCode) {
		game.releaseKey(keyCode);
	}

	public void paint(Graphics g) {
		game.paint(g);
	}

	public void hideNotify() {
		if (BoxItMidlet.getPlayerState(0) == 4) {
			BoxItMidlet.stopMusic(0);
			BoxItMidlet.resumeRequested = true;
		}
		BoxItMidlet.pauseRequested = true;
		BoxItMidlet.inPause = true;
	}

	public void showNotify() {
		if (BoxItMidlet.resumeRequested) {
			game.updateMusic();
			BoxItMidlet.resumeRequested = false;
		}
		BoxItMidlet.inPause = false;
	}
}
