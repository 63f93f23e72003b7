package com.mellebex.javame.mtm2;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the moving level objects (the enemies). curX is the horizontal centre and curY the
 * bottom edge.
 */
public abstract class ActorBase {
    public short curX;
    public short curY;
    public byte mode;
    public byte side;
    public boolean active;
    public Animation animation;
    public Animation[] animations;

    public ActorBase(short x, short y) {
        curX = x;
        curY = y;
        active = true;
    }

    /** Leaves the current mode through leaveState, then enters s through enterState. */
    public void setState(byte s) {
        leaveState(mode);
        mode = s;
        enterState(s);
    }

    public abstract void update();

    public abstract void leaveState(byte m);

    public abstract void enterState(byte s);

    public void paint(Graphics g, int camX, int camY) {
        if (active) {
            animation.draw(g, curX - camX, curY - camY);
        }
    }

    /** True when the two rectangles, edges included, share a point. */
    public static boolean overlapsRect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }
}
