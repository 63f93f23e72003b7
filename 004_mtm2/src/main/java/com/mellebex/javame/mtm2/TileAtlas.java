package com.mellebex.javame.mtm2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprite and tile frames. "/res/a" holds the sheet count, the frame count and per frame its
 * sheet, x, y, width and height; sheet i is the image "/res/s" + i.
 */
public final class TileAtlas {
    public static TileFrame[] frames;
    public static Image[] images;

    /** First of the three teleporter marker frames; each pair of teleporters shares one. */
    private static final int MARKER = 109;

    static {
        try {
            DataInputStream in = new DataInputStream(TileAtlas.class.getResourceAsStream("/res/a"));
            images = new Image[in.readByte()];
            for (int i = 0; i < images.length; i++) {
                images[i] = TextRenderer.loadImage("/res/s" + i);
            }
            frames = new TileFrame[in.readShort()];
            for (int i = 0; i < frames.length; i++) {
                TileFrame f = new TileFrame();
                f.image = in.readByte();
                f.offsetX = in.readShort();
                f.offsetY = in.readShort();
                f.width = in.readShort();
                f.height = in.readShort();
                frames[i] = f;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int getWidth(int id) {
        return frames[id].width;
    }

    public static int getHeight(int id) {
        return frames[id].height;
    }

    /** Draws the whole frame; anchor is an MIDP anchor over the frame's box. */
    public static void draw(Graphics g, int x, int y, int id, int anchor) {
        drawTile(g, x, y, frames[id].width, frames[id].height, id, anchor);
    }

    /**
     * Draws the top-left w x h part of the frame. The anchor (HCENTER, RIGHT, VCENTER, BOTTOM) is
     * taken against that w x h box.
     */
    public static void drawTile(Graphics g, int x, int y, int w, int h, int id, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        TileFrame f = frames[id];
        if (GameCanvas.drawPanel(g, x, y, w, h, false)) {
            g.drawImage(images[f.image], x - f.offsetX, y - f.offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The marker of the n-th teleporter painted in a frame: teleporters 0 and 1 share one, and so on. */
    public static int frameFor(byte counter) {
        return MARKER + (counter >> 1) % 3;
    }
}
