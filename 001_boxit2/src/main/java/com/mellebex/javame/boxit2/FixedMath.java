package com.mellebex.javame.boxit2;

/** 16.16 fixed-point helpers. */
public final class FixedMath {

    /** Converts an int to fixed point. */
    public static long toFixed(int value)
    {
        return ((long) value) << 16;
    }

    /** Converts a fixed-point value back to int. */
    public static int toInt(long value)
    {
        // Arithmetic shift rounds toward negative infinity, so -0.5 (-32768) becomes -1.
        return (int)(value >> 16);
    }

    /** Multiplies two fixed-point values. */
    public static long multiply(long a, long b)
    {
        // 3.0 × 2.0 = (196608 × 131072) >> 16 = 393216, which is 6.0.
        return (a*b) >> 16;
    }

    /** Divides two fixed-point values. */
    public static long divide(long a, long b)
    {
        // Throws ArithmeticException when b is 0.
        return (a<<16)/b;
    } 
}
