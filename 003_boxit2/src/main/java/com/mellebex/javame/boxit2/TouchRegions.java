/*
 * Holds a fixed pool of rectangular touch areas. A slot counts as free when its index is -1, which
 * reset sets. addRegion fills the first free slot. dispatchTouch tests each visible, used slot
 * against a point and reports presses, taps and leaves to the listener. A negative count leaves
 * regions null, and then every method does nothing or returns -1 or false.
 */
package com.mellebex.javame.boxit2;

public final class TouchRegions {
	private GameMidlet listener = null;
	public byte groupId = -1;
	public StageInfo[] regions;

	public TouchRegions(int count) {
		if (count >= 0) {
			regions = new StageInfo[count];
			for (int i = 0; i < regions.length; i += 1) {
				regions[i] = new StageInfo();
			}
		}
	}

	public final void setListener(GameMidlet listener) {
		this.listener = listener;
	}

	/**
	 * Returns the slot number, or -1 when every slot is used. Each call overwrites groupId for the
	 * whole set. Coordinates are cut down to short.
	 */
	public final int addRegion(byte group, byte index, int startX, int startY, int endX, int endY, boolean visible) {
		int result = -1;
		if (regions != null) {
			for (int i = 0; i < regions.length; i += 1) {
				if (regions[i].index == -1) {
					groupId = group;
					regions[i].index = index;
					regions[i].startX = (short) startX;
					regions[i].startY = (short) startY;
					regions[i].endX = (short) endX;
					regions[i].endY = (short) endY;
					regions[i].visible = visible;
					return i;
				}
			}
			return result;
		}
		return result;
	}

	public final void reset() {
		if (regions != null) {
			for (int i = 0; i < regions.length; i += 1) {
				if (regions[i] != null) {
					regions[i].index = -1;
					regions[i].visible = false;
					regions[i].held = false;
				}
			}
		}
	}

	/**
	 * Bounds are inclusive. Event 0 marks the region held and reports a press. Event 1 clears it
	 * and reports a tap. A touch outside a held region releases it and reports a leave.
	 */
	public final void dispatchTouch(byte event, int x, int y) {
		if (regions != null) {
			for (int i = 0; i < regions.length; i += 1) {
				if (regions[i].index != -1 && regions[i].visible) {
					if (regions[i].startX <= x && x <= regions[i].endX
							&& regions[i].startY <= y && y <= regions[i].endY) {
						switch (event) {
							case 0:
								regions[i].held = true;
								if (listener != null) {
									listener.handleRegionPress(groupId, regions[i].index);
								}
								break;
							case 1:
								regions[i].held = false;
								if (listener != null) {
									listener.handleRegionTap(groupId, regions[i].index);
								}
								break;
							default:
								break;
						}
					} else if (regions[i].held) {
						regions[i].held = false;
						if (listener != null) {
							listener.handleRegionLeave(groupId, regions[i].index);
						}
					}
				}
			}
		}
	}

	/**
	 * The argument is a slot number as returned by addRegion, not a region index.
	 */
	public final boolean isVisible(int index) {
		if (regions != null && index > -1 && index < regions.length && regions[index].index != -1) {
			return regions[index].visible;
		}
		return false;
	}

	public final void setVisible(int index, boolean visible) {
		if (regions != null && index > -1 && index < regions.length && regions[index].index != -1) {
			regions[index].visible = visible;
		}
	}
}
