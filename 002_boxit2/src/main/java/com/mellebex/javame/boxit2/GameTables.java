/*
 * Constant tables read as GameTables.x. Interface fields are implicitly public static final, so
 * the arrays cannot be replaced, though their elements can still be changed.
 */
package com.mellebex.javame.boxit2;

interface GameTables {
	/**
	 * Nine entries, one per sprite row 0 to 8; PlayerMotion.draw adds the entry to both the
	 * player's clip and the sprite y.
	 */
	byte[] spriteOffsetY = { 3, 6, 6, 6, 6, 6, 6, 6, 6 };
	long[] packedEntries = { 81923145756L, 81923150620L, 81923155484L, 81923160348L, 81923165212L, 81923170076L, 81923174940L, 81923179804L, 81924390940L, 81924395804L, 81924400668L, 81924405532L, 81924410396L, 81924415260L,
			81924420124L, 81924424988L, 81925636124L, 81925640988L, 81925645852L, 81925650716L, 81925655580L, 81925660444L, 81925665308L, 81925670172L, 81926881308L, 81926886172L, 81926891036L, 81926895900L, 81926900764L,
			81926905628L, 81926910492L, 81923145757L, 81923150621L, 81923155485L, 81923160349L, 56170119193L, 99203683353L, 99052694809L, 436006289408L, 125225140255L, 129419454495L, 129352354335L, 30215766039L, 30216224791L };
	int[][] sideValues = { { 31 }, { 32 }, { 33 }, { 34 }, { 13680166 }, { 15794215 }, { 15794216 }, { 15794217 }, { 63274 }, { 16381739 } };
	/**
	 * Rows of timed steps for StepTimer: each entry's low byte is the step value, and bits 8 to 23
	 * give its length in the units of StepTimer.advance's delta.
	 */
	int[][] cellCodes = { { 0x9600, 0x9601, 0x9602 }, { 0x1F403 }, { 0x9602, 0x9601, 0x9600 } };
	byte[][] sequences = { { 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x34, 0x32 }, { 0x5F, 0x56, 0x57 }, { 0x37, 0x39, 0x35, 0x36 }, { 0x3A, 0x35, -1 }, { 0x5E, 0x1F, 0x20, 0x21, 0x22, 0x34, -1 }, { 0x2F,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x31,
			0x31, 0x31, 0x31, 0x31, 0x31, 0x31, 0x34, 0x33 }, { 0x1C, 0x38, 0x23, 0x77, 0x34, 0x33 }, { 0x6E, 0x56, 0x57 }, { 0x71, 0x56, 0x57 }, { 0x60, 0x56, 0x57, 0x34, 0x33 }, { 0x60, 0x56, 0x57 }, { 0x77, 0x78, 0x35, -1 } };
	byte[] mainMenus = { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11 };
	byte[] gameMenus = { 4 };
	byte[][] transitionA = { {-1, (byte)0x6d, -1, -1 } };
	byte[][] transitionB = { {-1, (byte)0x6c, -1, -1 } };
	byte[][] transitionC = { { 0x3b, 0x3c, -1, 0x33 }, { 0x1b, 0x67, 0x35, -1 }, { 0x3e, 0x3f, -1, 0x33 }, { -1, 0x72, 0x35, -1 }, { -1, 0x70, 0x35, -1 }, { -1, 0x73, 0x35, -1 } };
	byte[][] transitionD = { { 0x3B, 0x3D, 0x35, -1 }, { 0x1C, 0x67, 0x35, -1 }, { 0x5D, 0x68, -1, -1 }, { 0x6A, 0x6B, -1, -1 } };
	/**
	 * Rows hold three or four chars, except the first, which holds two.
	 */
	char[][] charRanges = { { '@', ',' }, { 'a', 'b', 'c' }, { 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' }, { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' }, { 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };

}
