/*
 * Forwards the canvas callbacks for resize, keys, pointer and paint to a GameMidlet, so setGame
 * must run before the canvas receives them. Pointer events go to the game's button handler tagged
 * 0 for press, 1 for release and 2 for drag. hideNotify and showNotify use static GameMidlet flags
 * to stop player 0 while hidden and restart music on return.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BoxCanvas extends Canvas implements CommandListener {
    GameMidlet game;
    
    /**
     * The game is assigned before full-screen mode is requested, because that request can trigger
     * sizeChanged, which dereferences game.
     */
    public final void setGame(GameMidlet game) {
        this.game = game;
        setFullScreenMode(true);
    }
    
    protected void sizeChanged(int w, int h) {
        this.game.checkResize(w, h);
    }
    
    /**
     * Fixed 240 by 320 design size, whatever the actual canvas size.
     */
    public final int getDesignWidth() {
        return 240;
    }
    
    public final int getDesignHeight() {
        return 320;
    }
    
    public void commandAction(Command c, Displayable cn) {
    }

    public void keyPressed(int keyCode) {
        this.game.queueKeyPress(keyCode);
    }

    public void keyReleased(int keyCode) {
        this.game.queueKeyRelease(keyCode);
    }
    
    public void paint(Graphics graphics) {
        this.game.paintScene(graphics);
    }

    public void hideNotify() {
        // Leave state 4 while hidden and remember to resume it in showNotify
        if (GameMidlet.getPlayerState(0) == 4) {
            GameMidlet.stopPlayer(0);
            GameMidlet.soundDeferred = true;
        }
        // Set on every hide, even when no music was playing.
        GameMidlet.pauseRequested = true;
        GameMidlet.deferSound = true;
    }

    public void showNotify() {
        if (GameMidlet.soundDeferred) {
            this.game.updateMusic();
            GameMidlet.soundDeferred = false;
        }
        GameMidlet.deferSound = false;
    }
    
    public void pointerPressed(int x, int y) {
        this.game.buttons.dispatchTouch((byte)0, x, y);
    }
    
    public void pointerReleased(int x, int y) {
        this.game.buttons.dispatchTouch((byte)1, x, y);
    }
    
    public void pointerDragged(int x, int y) {
        this.game.buttons.dispatchTouch((byte)2, x, y);
    }
}
