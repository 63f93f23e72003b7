/*
 * MIDlet entry point that builds the game canvas and drives its life cycle. startApp first calls
 * IASDK.start and only starts the game if that returns zero, pauseApp forwards to the canvas's
 * hideNotify, and shutdown stops the game and exits the SDK before notifying destruction.
 */
package com.mellebex.javame.mtm2;

import InnerActiveSDK.IASDK;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MTMMidlet class is the main class for the game (required for MIDP
 * applications).
 */
public class MTMMidlet extends MIDlet {
    static Class midletClass;
    GameCanvas game;

    public MTMMidlet() {
        // Stored statically because BitmapFont loads its font data through this class's
        // getResourceAsStream.
        midletClass = getClass();
        game = new GameCanvas(this);
    }

    public void startApp() {
        try {
			byte result = 0;
			// Any nonzero result ends the MIDlet before the game ever starts.
			if ((result = IASDK.start(this)) != 0) {
				destroyApp(true);
				notifyDestroyed();
				return;
			}
			
            if (game != null) {
				game.start();
			}
            return;
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
    }

    public void pauseApp() {
        if (game != null) {
			game.hideNotify();
		}
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException {
    }
    
    public final void shutdown() {
		try {
			if (game != null) game.stop();
			IASDK.exitApp();
			destroyApp(false);
			notifyDestroyed();
        } catch (Exception exception) {
			exception.printStackTrace(); 
		}
    }
}
