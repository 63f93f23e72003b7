package com.mellebex.javame.mtm2;

import com.mellebex.javame.boxit2.FixedMath;

/**
 * 16.16 fixed point. The conversions, products and quotients are boxit2's FixedMath, which this
 * module compiles from 001_boxit2 as it is.
 */
public final class MathUtil {
    public static long toFixed(int value) {
        return FixedMath.toFixed(value);
    }

    public static int toInt(long value) {
        return FixedMath.toInt(value);
    }

    public static short toPixels(long value) {
        return (short) FixedMath.toInt(value);
    }

    public static long mul(long a, long b) {
        return FixedMath.multiply(a, b);
    }

    public static long fixedMul(long a, long b) {
        return FixedMath.multiply(a, b);
    }

    public static long div(long a, long b) {
        return FixedMath.divide(a, b);
    }

    public static long fixedDiv(long a, long b) {
        return FixedMath.divide(a, b);
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long sub(long a, long b) {
        return a - b;
    }

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** A random value from low to high, both included. */
    public static long randomRange(long low, long high) {
        return low + (Globals.random.nextInt() & 0x7FFFFFFF) % (high - low + 1);
    }
}
