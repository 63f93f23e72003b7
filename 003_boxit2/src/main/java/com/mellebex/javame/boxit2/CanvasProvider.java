package com.mellebex.javame.boxit2;

public final class CanvasProvider {
	static GameCanvas instance = null;

	/**
	 * Cached after the first successful call. GameCanvas is used only when CustomItem exists; otherwise
	 * MidpCanvas, and null if that also fails.
	 */
	public static GameCanvas getInstance() {
		if (instance != null) {
			return instance;
		}
		try {
			Class.forName("javax.microedition.lcdui.CustomItem");
			instance = (GameCanvas) Class.forName("com.mellebex.javame.boxit2.GameCanvas").newInstance();
			return instance;
		} catch (Exception ex) {
			try {
				instance = (GameCanvas) Class.forName("com.mellebex.javame.boxit2.MidpCanvas").newInstance();
			} catch (Exception ignored) {
			}
			return instance;
		}
	}
}
