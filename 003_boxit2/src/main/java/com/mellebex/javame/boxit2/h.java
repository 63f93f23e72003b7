package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class h extends Canvas implements CommandListener {
   GameEngine engine;

   public final void attachEngine(GameEngine engine) {
      this.engine = engine;
      // Every callback below dereferences engine, so this must run before the canvas is shown.
      this.setFullScreenMode(true);
   }

   protected void sizeChanged(int width, int height) {
      this.engine.onSizeChanged(width, height);
   }

   public final int getScreenWidth() {
      // Fixed at 240 by 320 whatever the real display is; sizeChanged still passes the real size.
      return 240;
   }

   public final int getScreenHeight() {
      return 320;
   }

   public void commandAction(Command command, Displayable displayable) {
   }

   public void keyPressed(int keyCode) {
      this.engine.onKeyPressed(keyCode);
   }

   public void keyReleased(int keyCode) {
      this.engine.onKeyReleased(keyCode);
   }

   public void paint(Graphics graphics) {
      this.engine.paint(graphics);
   }

   public void hideNotify() {
      // Only sound channel 0 in state 4 is stopped, and the flag makes showNotify resume only in
      // that case. wasHidden is never cleared here.
      if(GameEngine.getSoundState(0) == 4) {
         System.out.println("STOPED: hideNotify()");
         GameEngine.stopSound(0);
         GameEngine.soundPausedOnHide = true;
      }

      GameEngine.wasHidden = true;
      GameEngine.hidden = true;
   }

   public void showNotify() {
      if(GameEngine.soundPausedOnHide) {
         System.out.println("STARTED: showNotify()");
         this.engine.resume();
         GameEngine.soundPausedOnHide = false;
      }

      GameEngine.hidden = false;
   }
}
