/*
 * Renders text with bitmap fonts. loadPage reads a PNG glyph sheet and a binary metrics file for a
 * page, and adds the page's character ranges to glyphTable. The draw and measure methods then look
 * each character up in those ranges. glyphImages is static and shared, while glyphTable and
 * glyphCount belong to each instance. So a page already loaded through another instance adds no
 * ranges to this one. drawStringAligned shifts the start point by the alignment flags, then draws
 * one clipped glyph at a time.
 */
package com.mellebex.javame.boxit2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private static Image[] glyphImages = new Image[3];
   /**
    * Each entry covers a run of consecutive characters: [0] spacing after each glyph, [1] first
    * char, [2] last char, [3] page, then an advance and an x offset into the sheet for each
    * character. Ranges from every page loaded into this instance share these 23 slots.
    */
   private int[][] glyphTable = new int[23][];
   private int glyphCount = 0;

   public final boolean loadPage(int page) {
      if(glyphImages[page] == null) {
         try {
            glyphImages[page] = Image.createImage(new StringBuffer().append("/res/f").append(page).append(".png").toString());
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadImage() - /res/f").append(page).append(".png - ").append(e.toString()).toString());
         }

         if(glyphImages[page] != null) {
            DataInputStream stream = null;
            try {
               // Metrics layout: a spacing byte, a range-count byte, then for each range a 4-byte
               // first character, a count byte and count pairs of shorts. In each pair the draw
               // offset comes before the advance, but the table stores the advance first.
               byte spacing = (stream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(new StringBuffer().append("/res/f").append(page).append(".fdt").toString()))).readByte();
               byte rangeCount = stream.readByte();

               for(byte range = 0; range < rangeCount; ++range) {
                  int firstChar = stream.readInt();
                  byte count = stream.readByte();
                  int lastChar = firstChar + count - 1;
                  // Two ints per glyph follow four header ints, so a range of 10 characters takes
                  // 24 slots.
                  int size = (count << 1) + 4;
                  this.glyphTable[this.glyphCount] = new int[size];
                  this.glyphTable[this.glyphCount][0] = spacing;
                  this.glyphTable[this.glyphCount][1] = firstChar;
                  this.glyphTable[this.glyphCount][2] = lastChar;
                  this.glyphTable[this.glyphCount][3] = page;

                  for(int pos = 4; pos < size; pos += 2) {
                     short drawOffset = stream.readShort();
                     short advance = stream.readShort();
                     this.glyphTable[this.glyphCount][pos] = advance;
                     this.glyphTable[this.glyphCount][pos + 1] = drawOffset;
                  }

                  ++this.glyphCount;
               }
            } catch (Exception e) {
            }
            try {
               stream.close();
            } catch (Exception e) {
            }
         }
      }

      // Returns true whether or not the image or the metrics loaded.
      return true;
   }

   public final void drawString(Graphics graphics, String text, int x, int y, int flags) {
      this.drawStringAligned(graphics, text, x, y, GameMidlet.screenWidth, GameMidlet.screenHeight, flags);
   }

   /**
    * Flag 1 centres on x and flag 8 right-aligns. Flags 64 and 2 each lift y by half a line height
    * and flag 32 by a full one. The flags add up, so 64 with 2 lifts a whole line. Example: text
    * 40 wide at x 100 with flag 1 starts at 80.
    */
   public final void drawStringAligned(Graphics graphics, String text, int x, int y, int clipX, int clipY, int flags) {
      if((flags & 1) == 1) {
         x -= this.stringWidth(text) >> 1;
      }

      if((flags & 8) == 8) {
         x -= this.stringWidth(text);
      }

      if((flags & 64) == 64) {
         y -= getLineHeight() >> 1;
      }

      if((flags & 32) == 32) {
         y -= getLineHeight();
      }

      if((flags & 2) == 2) {
         y -= getLineHeight() >> 1;
      }

      int penX = x;

      for(int charIndex = 0; charIndex < text.length(); ++charIndex) {
         char ch = text.charAt(charIndex);
         boolean gotGlyph = true;
         // '^' never draws and never moves the pen here.
         if(ch == '^') {
            gotGlyph = false;
         }

         for(int glyphIndex = 0; gotGlyph && glyphIndex < this.glyphCount; ++glyphIndex) {
            int offset;
            // A character found in no range is skipped, and the pen does not move.
            if((offset = ch - this.glyphTable[glyphIndex][1]) >= 0 && ch <= this.glyphTable[glyphIndex][2]) {
               int slot = (offset << 1) + 4;
               Image image = glyphImages[this.glyphTable[glyphIndex][3]];
               int advance = this.glyphTable[glyphIndex][slot];
               int slot2 = slot + 1;
               int glyphHeight = image.getHeight();
               // The clip is limited to one glyph's advance, so only that slice of the sheet
               // shows. Drawing at penX minus the stored offset lines the slice up with the pen.
               // Anchor 20 is Graphics.TOP | Graphics.LEFT. Whether or not the glyph is drawn, the
               // pen still advances.
               if(GameMidlet.setClipRect(graphics, penX, y, advance, glyphHeight, clipX, clipY)) {
                  graphics.drawImage(image, penX - this.glyphTable[glyphIndex][slot2], y, 20);
               }

               penX += advance + this.glyphTable[glyphIndex][0];
               gotGlyph = false;
            }
         }
      }

   }

   /**
    * Every page is measured with page 0's sheet height, so page 0 must be loaded before any
    * vertical alignment or measuring.
    */
   public static int getLineHeight() {
      return glyphImages[0].getHeight();
   }

   /**
    * With index 0 and length 1 the character counts as last, so the result is its bare advance
    * without spacing.
    */
   public final int charWidth(char ch) {
      return this.getGlyphAdvance(ch, 0, 1);
   }

   private int getGlyphAdvance(char ch, int index, int length) {
      char target = ch;

      for(int glyph = 0; glyph < this.glyphCount; ++glyph) {
         int offset;
         if((offset = target - this.glyphTable[glyph][1]) >= 0 && target <= this.glyphTable[glyph][2]) {
            int slot = (offset << 1) + 4;
            // Spacing is left off only for the last character. stringWidth passes the true
            // length, while getStringAdvance passes length + 1 so every character keeps it. With
            // advances 5 and 6 and spacing 1, "ab" measures 12 and advances 13.
            if(index == length - 1) {
               return this.glyphTable[glyph][slot];
            }

            return this.glyphTable[glyph][slot] + this.glyphTable[glyph][0];
         }
      }

      // Characters outside every range count as zero width.
      return 0;
   }

   public final int stringWidth(String text) {
      if(text == null) {
         return 0;
      } else {
         int width = 0;

         for(int index = 0; index < text.length(); ++index) {
            width += this.getGlyphAdvance(text.charAt(index), index, text.length());
         }

         return width;
      }
   }

   public final int getStringAdvance(String text) {
      if(text == null) {
         return 0;
      } else {
         int width = 0;

         for(int index = 0; index < text.length(); ++index) {
            width += this.getGlyphAdvance(text.charAt(index), index, text.length() + 1);
         }

         return width;
      }
   }
}
