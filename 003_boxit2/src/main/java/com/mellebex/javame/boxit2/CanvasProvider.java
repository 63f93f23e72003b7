package com.mellebex.javame.boxit2;

public final class CanvasProvider {
	static k instance = null;

	/**
	 * Cached after the first successful call. k is used only when CustomItem exists; otherwise
	 * MidpCanvas, and null if that also fails.
	 */
	public static k getInstance() {
		if (instance != null) {
			return instance;
		}
		try {
			Class.forName("javax.microedition.lcdui.CustomItem");
			instance = (k) Class.forName("com.mellebex.javame.boxit2.k").newInstance();
			return instance;
		} catch (Exception ex) {
			try {
				instance = (k) Class.forName("com.mellebex.javame.boxit2.MidpCanvas").newInstance();
			} catch (Exception ignored) {
			}
			return instance;
		}
	}
}
