package com.mellebex.javame.mtm2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The tile types. "/res/t" holds the tile size, the width of a height-profile column, the type
 * count and per type its flags and atlas frame, then, for flag 2, one surface height per column.
 */
public final class TileSet {
    /** Flag 1: the tile collides. Flag 2: it has a height profile (a one-way platform or slope). */
    public static final class Tile {
        public int flags;
        public int frame;
        public byte[] heights;
    }

    public static int tileSize;
    public static int columnWidth;
    public static Tile[] types;

    static {
        try {
            DataInputStream in = new DataInputStream(TileSet.class.getResourceAsStream("/res/t"));
            tileSize = in.readByte();
            columnWidth = in.readByte();
            types = new Tile[in.readShort()];
            for (int i = 0; i < types.length; i++) {
                Tile t = new Tile();
                t.flags = in.readByte();
                t.frame = in.readShort();
                if ((t.flags & 2) != 0) {
                    t.heights = new byte[tileSize / columnWidth];
                    in.readFully(t.heights);
                }
                types[i] = t;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws tile type gid with its top-left corner at x, y. */
    public static void drawTile(Graphics g, int x, int y, byte gid) {
        if (gid >= 0 && gid < types.length) {
            TileAtlas.drawTile(g, x, y, tileSize, tileSize, types[gid].frame, Graphics.TOP | Graphics.LEFT);
        }
    }
}
