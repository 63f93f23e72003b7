/*
 * Draws text from bitmap font sheets. loadSheet must run first for each sheet: it loads the PNG
 * into a static image slot and appends one glyph record per character range read from the matching
 * metrics file. drawTextAligned moves the pen by the anchor, finds each character's record and
 * copies its slice of the sheet through a clip, while the width methods walk the same records to
 * measure strings.
 */
package com.mellebex.javame.boxit2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  /**
   * Shared by every instance, one slot per sheet index 0 to 2; a filled slot is skipped by later
   * loadSheet calls, so its ranges are not appended twice.
   */
  private static Image[] images = new Image[3];
  
  /**
   * Record layout: [0] spacing, [1] first char, [2] last char, [3] sheet index, then a (width,
   * sheet x) pair per char at slots 4+2i and 5+2i, where i is char minus first char; e.g. 'C' in a
   * range starting at 'A' uses slots 8 and 9. Ranges from all sheets share these 23 slots in load
   * order.
   */
  private int[][] glyphs = new int[23][];
  
  private int glyphCount = 0;
  
  public boolean loadSheet(int index){
	  if ( images[index] == null)
		{

		  try
		  {
			  images[index] = Image.createImage("/res/f" + index + ".png");
		  } catch (Exception ex){
			  System.out.println("LoadImage() - /res/f" + index + ".png - " + ex.toString());
		  }

		if (images[index] != null)
		{
		  DataInputStream metrics = null;
		  try
		  {

		    metrics =
		      new DataInputStream(BoxItMidlet.instance.getClass().getResourceAsStream("/res/f" + index + ".fdt"));
		    int spacing = metrics.readByte();
		    byte count = metrics.readByte();
		    for (byte i = 0; i < count; i++)
		    {
		      int start = metrics.readInt();
		      int gap = metrics.readByte();
		      int end = start + gap - 1;

		      int board = (gap << 1) + 4;
		      this.glyphs[this.glyphCount] = new int[board];
		      this.glyphs[this.glyphCount][0] = spacing;
			  this.glyphs[this.glyphCount][1] = start;
			  this.glyphs[this.glyphCount][2] = end;
			  this.glyphs[this.glyphCount][3] = index;
		      for (int j = 4; j < board; j += 2)
		      {
		    	// The first short goes to the odd slot and is later used as the glyph's x in the
		    	// sheet; the second goes to the even slot and is its drawn width.
		    	short key = metrics.readShort();
		        short advance = metrics.readShort();
		        this.glyphs[this.glyphCount][j] = advance;
		        this.glyphs[this.glyphCount][(j + 1)] = key;
		      }

		      this.glyphCount += 1;
		    }
		  }
		  catch (Exception ex) {
		  }
		  finally {
		    try {
		      metrics.close();
		    } catch (Exception ex) {
		    }
		  }
		}
	}
	return true;
  }
  
  public void drawText(Graphics g, String text, int x, int y, int anchor)
  {
	drawTextAligned(g, text, x, y, BoxItMidlet.screenWidth, BoxItMidlet.screenHeight, anchor);
  }
  
  public void drawTextAligned(Graphics g, String text, int x, int y, int width, int height, int anchor)
  {
    // Bits are Graphics anchors: HCENTER shifts x by half the string width and RIGHT by all of it;
    // BASELINE and VCENTER lift y by half the line height, BOTTOM by all of it. E.g. width 40 with
    // HCENTER at x 88 starts drawing at 68.
    if ((anchor & 0x1) == 1) {
      x -= getStringWidth(text) >> 1;
    }
    if ((anchor & 0x8) == 8) {
        x -= getStringWidth(text);
    }
    if ((anchor & 0x40) == 64) {
      y -= lineHeight() >> 1;
    }
    if ((anchor & 0x20) == 32) {
      y -= lineHeight();
    }
    if ((anchor & 0x2) == 2) {
      y -= lineHeight() >> 1;
    }
    int cx = x;
    for (int i = 0; i < text.length(); i++)
    {
      char inChar = text.charAt(i);
      boolean skipcharacter = true;

      // '^' and chars outside every range are skipped without moving the pen; the first matching
      // range wins.
      if (inChar != '^')
      {
        for (int k = 0; (skipcharacter) && (k < this.glyphCount); k++)
        {
          int l = inChar - this.glyphs[k][1];
          if (l >= 0 && inChar <= this.glyphs[k][2])
          {
            int hashed = (l << 1) + 4;
            Image image = images[this.glyphs[k][3]];

            int adv = this.glyphs[k][hashed] + this.glyphs[k][0];
            int ini = hashed + 1;
            if ((BoxItMidlet.clipToBounds(g, cx, y, this.glyphs[k][hashed], image.getHeight(), width, height)))
            {
              // Drawing the sheet shifted left by the glyph's x puts its slice at cx, and a clip
              // of the glyph's width hides the rest.
              g.drawImage(image, cx - this.glyphs[k][ini], y, Graphics.TOP | Graphics.LEFT);
            }
            cx += adv;
            skipcharacter = false;
          }
        }
      }
    }
  }
  
  public static int lineHeight()
  {
    return images[0].getHeight();
  }

  public int getCharWidth(char inChar)
  {
  return getCharAdvance(inChar, 0, 1);
  }
  
  /**
   * Returns width plus spacing, except at index stringlen - 1, which gets bare width; unknown
   * chars give 0. For "ab" with widths 5 and 6 and spacing 1, getStringWidth gives 12, while
   * getStringAdvance passes length + 1 and gives 13.
   */
  private int getCharAdvance(char inChar, int i, int stringlen)
  {
    for (int k = 0; k < this.glyphCount; k++)
    {
      int l = inChar - this.glyphs[k][1];
      if (l >= 0 && inChar <= this.glyphs[k][2])
      {
        int hashed = (l << 1) + 4;
        if (i == stringlen - 1) {
          return this.glyphs[k][hashed];
        } else {
          return this.glyphs[k][hashed] + this.glyphs[k][0];
        }
      }
    }
    return 0;
  }
  
  public int getStringWidth(String text) {
    if (text == null) {
      return 0;
    }
    int cx = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char inChar = text.charAt(i);
      cx += getCharAdvance(inChar, i, text.length());
    }
    return cx;
  }
  
  public int getStringAdvance(String text) {
	  if (text == null) {
		  return 0;
	  }
	  int cx = 0;
	  for (int i = 0; i < text.length(); i++) {
		  	char inChar = text.charAt(i);
		  	cx += getCharAdvance(inChar, i, text.length() + 1);
	  }
	  return cx;
  }
  
};
