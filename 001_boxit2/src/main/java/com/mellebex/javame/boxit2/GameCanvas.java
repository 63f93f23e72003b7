/*
 * A full-screen MIDP canvas that passes size, key, pointer and paint events to the BoxItMidlet
 * given to setGame, and stops or restarts music when the canvas is hidden or shown. setGame must
 * run before any event arrives, since every handler dereferences game.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener {
    BoxItMidlet game;

        public final void setGame(BoxItMidlet game) {
            this.game = game;
            setFullScreenMode(true);
        }

        @Override
        protected void sizeChanged(int width, int height) {
            game.updateCanvasSize(width, height);
        }

        /** Fixed logical screen width. */
        public final int getScreenWidth() {
            // Fixed at 640 by 360, whatever size sizeChanged reports.
            return 640;
        }

        /** Fixed logical screen height. */
        public final int getScreenHeight() {
            return 360;
        }

        @Override
        public void commandAction(Command command, Displayable displayable) {
            return;
        }

        public void keyPressed(int keyCode) {
            this.game.pressKey(keyCode);
        }

        public void keyReleased(int keyCode) {
            this.game.queueKeyRelease(keyCode);
        }

        public void paint(Graphics g) {
            this.game.blitOffscreen(g);
        }

        @Override
        public void hideNotify()
        {
        	// Only when player 0 reports state 4 is its track stopped and flagged for restart.
        	// pauseRequested and deferMusic are set on every hide.
        	if ( BoxItMidlet.getPlayerState(0) == 4 )
        	{
        		System.out.println( "STOPED: hideNotify()" );
            	BoxItMidlet.stopTrack(0);
        		BoxItMidlet.pendingMusicStart = true;
        	}
            
        	BoxItMidlet.pauseRequested = true;
        	BoxItMidlet.deferMusic = true;
        }

        @Override
        public void showNotify()
        {
        	// Restarts music only if hideNotify stopped it, then clears the flag so a second show
        	// does not start it again.
        	if ( BoxItMidlet.pendingMusicStart )
        	{
        		System.out.println( "STARTED: showNotify()" );
            	this.game.playMusic();
        		BoxItMidlet.pendingMusicStart = false;
        	}
            
        	BoxItMidlet.deferMusic = false;
        }

        @Override
        public void pointerPressed( int x, int y )
        {
            // Pointer events pass codes 0 press, 1 release, 2 drag.
            this.game.buttonPanel.handlePointer((byte) 0 , x , y);
        }

        @Override
        public void pointerReleased( int x, int y )
        {
            this.game.buttonPanel.handlePointer((byte) 1 , x , y);
        }

        @Override
        public void pointerDragged( int x, int y )
        {
            this.game.buttonPanel.handlePointer((byte) 2 , x , y);
        }
    }
