package com.mellebex.javame.mtm2;

/**
 * The enemies' animation ids: patrol facing left and right, chase or flee facing left and right,
 * defeated, and the turn.
 */
public final class GameConfig {
    public static int[] animationIds = {17, 18, 19, 20, 21, 22};
}
