package com.mellebex.javame.mtm2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite animation over atlas frames. Each frame of an animation lasts a number of updates and
 * holds parts: an atlas frame drawn at an offset from the animation's anchor, plus a spare field.
 * The frame data is shared by every instance of an id; each instance keeps its own position.
 * "/res/n" holds, per id, the frame count and per frame its duration, origin and parts.
 */
public final class Animation {
    /** Flags: 2 plays backwards, 4 holds the current frame, 8 is set when the sequence ends. */
    public byte flags;
    public int frame;
    public int id;
    private int ticks;

    /** [id][frame] = duration, origin x, origin y, then per part: atlas frame, dx, dy, spare. */
    private static short[][][] data;

    static {
        try {
            DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream("/res/n"));
            data = new short[in.readByte()][][];
            for (int i = 0; i < data.length; i++) {
                data[i] = new short[in.readByte()][];
                for (int f = 0; f < data[i].length; f++) {
                    int duration = in.readByte();
                    int parts = in.readByte();
                    short[] d = new short[3 + (parts << 2)];
                    d[0] = (short) duration;
                    for (int k = 1; k < d.length; k++) {
                        d[k] = in.readShort();
                    }
                    data[i][f] = d;
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Animation(int id) {
        this.id = id;
    }

    private int first() {
        return (flags & 2) != 0 ? data[id].length - 1 : 0;
    }

    /** Advances one update unless held; passing the last frame sets flag 8 and starts over. */
    public void tick() {
        if ((flags & 4) != 0) {
            return;
        }
        if (++ticks >= data[id][frame][0]) {
            ticks = 0;
            frame += (flags & 2) != 0 ? -1 : 1;
            if (frame < 0 || frame >= data[id].length) {
                flags |= 8;
                frame = first();
            }
        }
    }

    /** Back to the first frame, playing, with the end flag cleared. */
    public void reset() {
        flags &= ~12;
        frame = first();
        ticks = 0;
    }

    public void play() {
        flags &= ~4;
    }

    /** Goes to the last frame of the sequence. */
    public void hold() {
        frame = (flags & 2) != 0 ? 0 : data[id].length - 1;
        ticks = 0;
    }

    /** Back to the first frame; the flags stay as they are. */
    public void restart() {
        frame = first();
        ticks = 0;
    }

    /** Back to the first frame with the end flag cleared, for counting loops. */
    public void advance() {
        flags &= ~8;
        frame = first();
        ticks = 0;
    }

    /** Back to the first frame, held. */
    public void stop() {
        flags |= 4;
        frame = first();
        ticks = 0;
    }

    public void setFrame(int f) {
        frame = f;
        ticks = 0;
    }

    /** Sets field (0 atlas frame, 1 dx, 2 dy, 3 spare) of a part of frame f, for every instance. */
    public void configure(int f, int part, byte field, int value) {
        data[id][f][3 + (part << 2) + field] = (short) value;
    }

    /** Field (1 dx, 2 dy) of a part of the current frame. */
    public int getOffset(int part, byte field) {
        return data[id][frame][3 + (part << 2) + field];
    }

    /** The origin of frame f, which every part's offset is added to. */
    public int getX(int f) {
        return data[id][f][1];
    }

    public int getY(int f) {
        return data[id][f][2];
    }

    /** Width (edge 0) or height (edge 1) of the box around the parts of frame f. */
    private int size(int f, int edge) {
        short[] d = data[id][f];
        int min = 0;
        int max = 0;
        for (int k = 3; k < d.length; k += 4) {
            if (d[k] >= 0) {
                int lo = d[k + 1 + edge];
                int hi = lo + (edge == 0 ? TileAtlas.getWidth(d[k]) : TileAtlas.getHeight(d[k]));
                if (k == 3 || lo < min) {
                    min = lo;
                }
                if (k == 3 || hi > max) {
                    max = hi;
                }
            }
        }
        return max - min;
    }

    public int getWidth() {
        return size(frame, 0);
    }

    public int getHeight() {
        return size(frame, 1);
    }

    /** Widest frame of the whole animation. */
    public int getFrameWidth() {
        int w = 0;
        for (int f = 0; f < data[id].length; f++) {
            w = Math.max(w, size(f, 0));
        }
        return w;
    }

    /** Tallest frame of the whole animation. */
    public int getFrameHeight() {
        int h = 0;
        for (int f = 0; f < data[id].length; f++) {
            h = Math.max(h, size(f, 1));
        }
        return h;
    }

    /** Draws the current frame's parts with the anchor at x, y. */
    public void draw(Graphics g, int x, int y) {
        short[] d = data[id][frame];
        for (int k = 3; k < d.length; k += 4) {
            if (d[k] >= 0) {
                TileAtlas.draw(g, x + d[1] + d[k + 1], y + d[2] + d[k + 2], d[k], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws this animation, then the overlays a and b (either may be null) at the same anchor. */
    public void draw(Graphics g, int x, int y, Animation a, Animation b) {
        draw(g, x, y);
        if (a != null) {
            a.draw(g, x, y);
        }
        if (b != null) {
            b.draw(g, x, y);
        }
    }
}
