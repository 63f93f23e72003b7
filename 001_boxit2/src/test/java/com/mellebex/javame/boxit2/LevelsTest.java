/*
 * Each shipped resource is read with a DataInputStream in the order and layout the game uses: the
 * string table as 120 modified-UTF entries, the image pack as blobs each led by an int length, and
 * the level file as records each led by an unsigned-short length. Every read must end exactly at
 * the end of its stream.
 */
package com.mellebex.javame.boxit2;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.EOFException;

import org.junit.Test;

/**
 * The shipped data meets what the game reads without checks: 120 strings, the nine packed images,
 * and 36 levels with solid borders, a time limit, at most 15 boxes on a goal count of their own.
 */
public class LevelsTest
{
	@Test
	public void stringsPackAndLevelsFitTheGame() throws Exception
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/l"));
		for (int i = 0; i < 120; i++)
		{
			in.readUTF();
		}
		assertEquals(-1, in.read());
		in = new DataInputStream(getClass().getResourceAsStream("/res/0"));
		int images = 0;
		try
		{
			for (;; images++)
			{
				// readInt throws EOFException at the clean end of the pack, which ends the loop
				// with images holding the count of complete blobs.
				in.readFully(new byte[in.readInt()]);
			}
		}
		catch (EOFException end)
		{
			assertEquals(9, images);
		}
		in = new DataInputStream(getClass().getResourceAsStream("/res/levels.map"));
		for (int level = 1; level <= 36; level++)
		{
			byte[] d = new byte[in.readUnsignedShort()];
			in.readFully(d);
			// The time limit is little-endian in bytes 1 and 2, so bytes 2C 01 give 300.
			assertTrue("time limit of level " + level, (d[1] & 255 | (d[2] & 255) << 8) > 0);
			int boxes = d[11];
			assertTrue(boxes > 0 && boxes <= 15);
			// Width and height come after two bytes per box from byte 12, so with 3 boxes they sit
			// at bytes 18 and 19.
			int w = d[12 + 2 * boxes], h = d[13 + 2 * boxes], goals = 0;
			assertTrue(w * h <= 256);
			for (int y = 0; y < h; y++)
			{
				for (int x = 0; x < w; x++)
				{
					int tile = d[14 + 2 * boxes + y * w + x];
					boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
					boolean walk = tile >= 1 && tile <= 16 || tile >= 25 && tile <= 31;
					assertFalse("edge of level " + level, edge && walk);
					assertTrue(walk || tile >= 17 && tile <= 24 || tile >= 35 && tile <= 51);
					goals += tile >= 25 && tile <= 31 ? 1 : 0;
				}
			}
			assertEquals("goals of level " + level, boxes, goals);
		}
		assertEquals(-1, in.read());
	}
}
