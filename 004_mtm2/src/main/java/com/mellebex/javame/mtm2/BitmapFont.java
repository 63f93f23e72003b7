package com.mellebex.javame.mtm2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class for implementing a variable width bitmap font
 *
 */
public final class BitmapFont {
    /**
     * Image objects for font pages
     */
    private static Image[] pages = new Image[3];

    /**
     * glyph set data: spacing, first character, last character, page,
     * then a width/x-offset pair per character
     */
    private int[][] glyphs = new int[8][];

    private int glyphCount = 0;
    private GameCanvas canvas;

    public BitmapFont(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Load a font page
     * @param i Index of the font page
     * @return always true
     */
    public final boolean loadPage(int i) {
        // Pages are static and loaded once, so a page already loaded is skipped and its glyph sets
        // are added only once.
        if (pages[i] == null) {
            pages[i] = TextRenderer.loadImage("/res/f" +
                    i);

            // Without the page image, the .fdt data is not read and no glyph sets are added for
            // this page.
            if (pages[i] == null) {
                return true;
            }

            DataInputStream in = null;

            try {
                int spacing;
                int glyphCt;
                int firstGlyph;
                int glyphSet;
                int lastGlyph;
                int xOffset;
                int width;

                in = new DataInputStream(MTMMidlet.midletClass.getResourceAsStream(
                            "/res/f" + i + ".fdt"));

                //glyph spacing, shared by all sets of this page
                spacing = in.readByte();

                // Count of glyph sets on this page; the glyphs array holds at most 8 sets across
                // all pages.
                glyphCt = in.readByte();

                for (int j = 0; j < glyphCt; j++) {
                    //specifies the first character in the set
                    firstGlyph = in.readInt();

                    //the number of characters in the set
                    glyphSet = in.readByte();

                    //last character in the set
                    lastGlyph = firstGlyph + glyphSet - 1;

                    //4 header values followed by 2 values (width, x-offset) per character
                    glyphs[glyphCount] = new int[4 + (glyphSet << 1)];
                    // Example: a set of 3 characters starting at 65 has last character 67 and a
                    // 10-element array, with width/offset pairs at 4-5, 6-7 and 8-9.
                    glyphs[glyphCount][0] = spacing; //GLYPH SPACING
                    glyphs[glyphCount][1] = firstGlyph; //FIRST CHARACTER
                    glyphs[glyphCount][2] = lastGlyph; //LAST CHARACTER
                    glyphs[glyphCount][3] = i; //PAGE

                    for (int k = 4; k < glyphs[glyphCount].length; k = k + 2) {
                        xOffset = in.readShort(); //x-offset from the left of the image
                        width = in.readShort(); // GLYPH WIDTH at current offset
                        // The file gives x-offset first, but width is stored first; charWidth and
                        // drawString depend on this order.
                        glyphs[glyphCount][k] = width;
                        glyphs[glyphCount][k + 1] = xOffset;
                    }

                    glyphCount++;
                }
            } catch (Exception e) {
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        return true;
    }

    public final void drawString(Graphics g, String text, int x, int y,
        int anchor) {
        //check to see if 1 for h-centered
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            // Centering shifts left by half the width: a 40-pixel string moves x back 20.
            x -= (stringWidth(text) >> 1);
        }

        //check to see if 8 for right justified (for horizontal axis)
        if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= stringWidth(text);
        }

        //check to see if 64 for baseline: shift up by half the line height
        if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
            y -= (getLineHeight() >> 1);
        }

        //check to see if 32 for bottom justified (for vertical axis)
        if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= getLineHeight();
        }

        //check to see if 2 for v-centered (for vertical axis)
        if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= (getLineHeight() >> 1);
        }

        boolean searching;
        int xi = x;
        Image currentPage;

        //Loop through each character in the string and draw correct image for each
        for (int i = 0; i < text.length(); i++) {
            searching = true;

            char c = text.charAt(i);
            int gIndex;
            int gBase;
            int sWidth;

            //search all of the glyph sets for character 'c' and render it
            for (int j = 0; searching && j < glyphCount; j++) {
                //checks the current glyph set for the character
                gBase = c - glyphs[j][1];

                // The first set with first <= c <= last wins; a character in no set is neither
                // drawn nor advanced.
                if ((gBase >= 0) && (c <= glyphs[j][2])) {
                    gIndex = 4 + (gBase << 1);
                    currentPage = pages[glyphs[j][3]];
                    sWidth = glyphs[j][gIndex++];

                    if (GameCanvas.isOnScreen(g, xi, y, sWidth,
                                currentPage.getHeight(), canvas.getWidth(),
                                canvas.getHeight(), false)) {
                        // Shifting the page image left by the glyph's x-offset places that glyph's
                        // column at xi.
                        g.drawImage(currentPage, xi - glyphs[j][gIndex], y,
                            Graphics.TOP | Graphics.LEFT);
                    }

                    //increase our x-position to the spot for the next character to be rendered
                    xi += sWidth + glyphs[j][0];
                    searching = false;
                }
            }
        }
    }

    public static int getLineHeight() {
        // Line height comes from page 0, so page 0 must be loaded before any vertical anchoring.
        return pages[0].getHeight();
    }

    public final int stringWidth(String text) {
        if (text == null) {
            return 0;
        }

        int w = 0;

        for (int i = 0; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
        }

        return w;
    }

    public final int charWidth(char c) {
        int gBase;

        for (int i = 0; i < glyphCount; i++) {
            gBase = c - glyphs[i][1];

            if ((gBase >= 0) && (c <= glyphs[i][2])) {
                // The width includes the set's spacing, matching the advance in drawString: width
                // 6 with spacing 1 gives 7.
                return glyphs[i][4 + (gBase << 1)] + glyphs[i][0];
            }
        }

        return 0;
    }
}
