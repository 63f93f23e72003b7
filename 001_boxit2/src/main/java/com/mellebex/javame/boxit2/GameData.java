package com.mellebex.javame.boxit2;

/**
 * The game's tables. String indices point into strings (/res/l); -1 is an empty slot.
 */
interface GameData
{
	/**
	 * Menu pages by id: title, items, left label, right label. 0 main, 1 exit, 2 name entry, 3
	 * blank name, 4 pause, 5 level list (buildLevelMenu cuts it to the unlocked levels), 6 options,
	 * 7 submit score, 8 submit failed, 9 sound (options), 10 sound (at start), 11 volume.
	 */
	byte[][] MENU_DATA = {
		{ 23, 24, 25, 26, 27, 28, 29, 49, -1, -1 },
		{ 94, 85, 86, -1, -1 },
		{ 54, 56, 52, -1 },
		{ 57, 52, -1 },
		{ 93, 30, 31, 32, 33, -1, -1 },
		{ 46, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 50, -1, -1 },
		{ 27, 55, 34, 118, 50, -1, -1 },
		{ 109, 85, 86, -1, -1 },
		{ 112, 85, 86, -1, -1 },
		{ 95, 85, 86, -1, -1 },
		{ 95, 85, 86, -1, -1 },
		{ 118, 119, 52, -1 }
	};
	/** The pages of the menus outside the game, and the pause page in it. */
	byte[] mainMenu = { 0, 1, 2, 3, 5, 6, 7, 9, 10, 11 };
	byte[] gameMenu = { 4 };
	/**
	 * Text pages: centred heading, body, left footer, right footer. The splash text, the turn to
	 * landscape message, then the info pages (0 help, 1 score table, 2 about, 3 submit result, 4
	 * fetch failed, 5 after the score table) and the game's pages (0 tutorial, 2 time up, 3 all
	 * levels done).
	 */
	byte[][] splashTexts = { { -1, 107, -1, -1 } };
	byte[][] introTexts = { { -1, 108, -1, -1 } };
	byte[][] infoTexts = { { 58, 59, -1, 50 }, { 26, 102, 52, -1 }, { 61, 62, -1, 50 }, { -1, 113, 52, -1 }, { -1, 111, 52, -1 }, { -1, 114, 52, -1 } };
	byte[][] gameTexts = { { 58, 60, 52, -1 }, { -1, 103, -1, -1 }, { 92, 103, -1, -1 }, { 105, 106, -1, -1 } };
	/**
	 * Sprites, one byte per field from bit 0: image slot, source x, source y, width, height, anchor
	 * x, anchor y. 0-30 the 38 x 38 tiles of the tile sheet, 31-34 marker frames, 36 moves icon, 37
	 * time icon, 38 logo, 39-41 three, two and one stars, 42 and 43 up and down arrows, 44-50 the
	 * pause, action, hand swap, up, down, left and right buttons.
	 */
	long[] spriteInfo = {
		0x262600001BL, 0x262600261BL, 0x2626004C1BL, 0x262600721BL, 0x262600981BL, 0x262600BE1BL, 0x262600E41BL,
		0x262626001BL, 0x262626261BL, 0x2626264C1BL, 0x262626721BL, 0x262626981BL, 0x262626BE1BL, 0x262626E41BL,
		0x26264C001BL, 0x26264C261BL, 0x26264C4C1BL, 0x26264C721BL, 0x26264C981BL, 0x26264CBE1BL, 0x26264CE41BL,
		0x262672001BL, 0x262672261BL, 0x2626724C1BL, 0x262672721BL, 0x262672981BL, 0x262672BE1BL, 0x262672E41BL,
		0x262698001BL, 0x262698261BL, 0x2626984C1BL,
		0x262600001EL, 0x262600261EL, 0x2626004C1EL, 0x262600721EL, 0x0L,
		0x1E1E000018L, 0x1E1E001E18L, 0x78F0000000L,
		0x287800001CL, 0x285000781CL, 0x282800C81CL, 0xC1800001FL, 0xC180C001FL,
		0x3838000009L, 0x383800000BL, 0x383800000DL, 0x383800000FL, 0x3838000011L, 0x3838000013L, 0x3838000015L
	};
	/**
	 * Sprite groups, one sprite per entry: index in byte 0, signed x and y offsets in bytes 1 and 2.
	 * 0-3 marker frames, 4 logo, 5-7 star awards, 8 and 9 more above and below, 10 and 11 the name
	 * cursor's arrows below and above.
	 */
	int[][] SPRITE_GROUPS = {
		{ 0x1F }, { 0x20 }, { 0x21 }, { 0x22 },
		{ 0xC48826 }, { 0xEC0027 }, { 0xEC0028 }, { 0xEC0029 },
		{ 0xE82A }, { 0xF4E82B }, { 0x2F42A }, { 0xF2F42B }
	};
	/** Marker animation rows (HintSolver): sprite group in the low byte, milliseconds above it. */
	int[][] markerFrames = { { 0x9600, 0x9601, 0x9602 }, { 0x1F403 }, { 0x9602, 0x9601, 0x9600 } };
	/** Vertical shift of each avatar sheet row (direction 0-8). */
	byte[] directionOffsets = { 9, 9, 9, 9, 9, 9, 9, 9, 9 };
	char[] NAME_CHARS = {
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
		'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ' ', '.'
	};
}
