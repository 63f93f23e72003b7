/*
 * Creates one shared canvas on first use. It picks class h when the platform has CustomItem,
 * otherwise MidpCanvas, both created by name through Class.forName. If both attempts fail it
 * returns null, and the next call tries again.
 */
package com.mellebex.javame.boxit2;

public final class CanvasFactory {
   static h canvas = null;

   public static h getCanvas() {
      if(canvas != null) {
         return canvas;
      } else {
         try {
            // CustomItem only exists on MIDP 2.0; fall back to the MIDP 1.0 canvas otherwise.
            Class.forName("javax.microedition.lcdui.CustomItem");
            canvas = (h)Class.forName("com.mellebex.javame.boxit2.h").newInstance();
            return canvas;
         } catch (Exception e) {
            try {
               canvas = (h)Class.forName("com.mellebex.javame.boxit2.MidpCanvas").newInstance();
            } catch (Exception ignored) {
            }

            return canvas;
         }
      }
   }
}
