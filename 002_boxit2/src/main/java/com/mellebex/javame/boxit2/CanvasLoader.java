package com.mellebex.javame.boxit2;

public final class CanvasLoader {
	static j instance = null;

	// uses j when CustomItem is available, otherwise falls back to MidpCanvas
	public static j getCanvas() {
		if (instance != null) {
			return instance;
		}

		try {
			// This only probes for CustomItem. A failed lookup selects the MidpCanvas branch.
			Class.forName("javax.microedition.lcdui.CustomItem");
			instance = (j) Class.forName("com.mellebex.javame.boxit2.j").newInstance();
			return instance;
		} catch (Exception ex) {
			try {
				instance = (j) Class.forName("com.mellebex.javame.boxit2.MidpCanvas").newInstance();
			} catch (Exception inner) {
			}
			return instance;
		}
	}
}
