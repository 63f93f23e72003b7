/*
 * 16.16 fixed-point helpers on longs in which multiply and divide rescale by 16 bits; e.g.
 * toFixed(3) is 196608, and toInt of that is 3.
 */
package com.mellebex.javame.boxit2;

public final class FixedPoint {
	public static long toFixed(int value) {
		return value << 16;
	}

	public static int toInt(long value) {
		int result = (int) (value >> 16);
		return result;
	}

	public static long multiply(long x, long y) {
		long result = (x * y) >> 16;
		return result;
	}

	public static long divide(long x, long y) {
		long result = (x << 16) / y;
		return result;
	}
}
