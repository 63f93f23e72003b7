/*
 * Acts as the full-screen Canvas that CanvasFactory prefers when CustomItem is available. It
 * forwards painting, key presses, key releases and size changes to the GameMidlet given to
 * attachEngine. It also stops or resumes sound when the display is hidden or shown. attachEngine
 * must run before the canvas receives callbacks, since each one dereferences engine.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class h extends Canvas implements CommandListener {
   GameMidlet engine;

   public final void attachEngine(GameMidlet engine) {
      this.engine = engine;
      this.setFullScreenMode(true);
   }

   protected void sizeChanged(int width, int height) {
      this.engine.checkResize(width, height);
   }

   /**
    * Reports a fixed 240 by 320 size instead of querying the canvas.
    */
   public final int getScreenWidth() {
      return 240;
   }

   public final int getScreenHeight() {
      return 320;
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   public void keyPressed(int keyCode) {
      this.engine.queueKeyPress(keyCode);
   }

   public void keyReleased(int keyCode) {
      this.engine.queueKeyRelease(keyCode);
   }

   public void paint(Graphics graphics) {
      this.engine.paintScene(graphics);
   }

   public void hideNotify() {
      // Only sound channel 0 in state 4 is stopped, and the flag makes showNotify resume only in
      // that case. pauseRequested is never cleared here.
      if(GameMidlet.getPlayerState(0) == 4) {
         System.out.println("STOPED: hideNotify()");
         GameMidlet.stopPlayer(0);
         GameMidlet.soundDeferred = true;
      }

      GameMidlet.pauseRequested = true;
      GameMidlet.deferSound = true;
   }

   public void showNotify() {
      // Resumes music only when hideNotify stopped it, then allows sound again.
      if(GameMidlet.soundDeferred) {
         System.out.println("STARTED: showNotify()");
         this.engine.updateMusic();
         GameMidlet.soundDeferred = false;
      }

      GameMidlet.deferSound = false;
   }
}
