package com.mellebex.javame.mtm2;

/** One atlas frame: the sheet it is on, its place there and its size. */
public final class TileFrame {
    public int image;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
}
