/*
 * Lays out a menu whose rows are lists of indexes into a label array, where (byte)0xFF marks an
 * empty slot. A row's last slot is its value, the one before it its title, and the earlier slots
 * are columns that the engine wraps to the area width. setup sizes the column buffers, layoutRow
 * fills them and fits columns to the area height, and handleKeys scrolls that window or passes
 * actions to the engine.
 */
package com.mellebex.javame.boxit2;

public final class TextLayout
{
	private GameMidlet engine;
	private byte[][] rowTable;
	private String[] labels;
	/**
	 * One cell per column slot, sized from the longest row minus its title and value slots.
	 */
	public TextColumn[] cells;
	public StringBuffer titleText;
	public StringBuffer valueText;
	public int maxColumnWidth;
	public int maxTitleWidth;
	public byte menuId;
	/**
	 * firstRow to lastRow is the window of column indexes that fit the area height.
	 */
	public byte firstRow;
	public byte currentRow;
	public byte lastRow;
	public int originX;
	public int originY;
	public int areaWidth;
	public int areaHeight;
	public int usedHeight;
	public int downRegion;
	public short titleWidth;
	public short valueWidth;
	public boolean firstColumnSet;
	public int upRegion;
	
	public TextLayout(byte[][] table, String[] data)
	{
		this.rowTable = table;
		this.labels = data;
		engine = null;
		maxColumnWidth = 0;
		int i;
		for (i = 0; i < table.length; i++)
			if (table[i].length - 2 > maxColumnWidth)
				maxColumnWidth = table[i].length - 2;
		cells = new TextColumn[maxColumnWidth];
		for (i = 0; i < maxColumnWidth; i++)
		{
			cells[i] = new TextColumn();
		}
	}
	
	public final void setEngine(GameMidlet engine)
	{
		this.engine = engine;
	}
	
	public final void setup(byte[] rows, int x, int y, int areaWidth, int height)
	{
		originX = x;
		originY = y;
		this.areaWidth = areaWidth;
		this.areaHeight = height;
		int titleMax = 0;
		int valueMax = 0;
		int i, j;
		long packed;
		byte labelIndex;
		
		for (i = 0; i < rows.length; i++)
		{
			int width;
			int lineCount;
			for (j = 0; j < rowTable[rows[i]].length; j++)
			{
				if ((labelIndex = rowTable[rows[i]][j]) == (byte)0xFF) continue;
				if (labels[labelIndex] == null) continue;
				// Title and value slots only record the longest label length in chars, which sizes
				// titleText and valueText.
				if (j == rowTable[rows[i]].length - 1)
				{
					if (labels[labelIndex].length() > valueMax) valueMax = labels[labelIndex].length();
				}
				else if (j == rowTable[rows[i]].length - 2)
				{
					if (labels[labelIndex].length() > titleMax) titleMax = labels[labelIndex].length();
				}
				else if (engine != null)
				{
					// packed result: line count in bits 16-31, width in bits 0-15
					packed = engine.wrapText(null, labels[labelIndex], areaWidth);
					lineCount = (short)((packed >> 16) & 0xffff);
					width = (short)(packed & 0xffff);
					// Keeps the largest width and line count per column over all rows; clear is
					// the only reset, so repeated setup calls only grow them.
					if (width > cells[j].width) cells[j].width = (short)width;
					if (lineCount > cells[j].lineCount) cells[j].lineCount = (short)lineCount;
				}
			}
		}
		
		for (i = 0; i < cells.length; i++)
		{
			cells[i].lines = new StringBuffer[cells[i].lineCount];
			for (j = 0; j < cells[i].lines.length; j++)
			{
				cells[i].lines[j] = new StringBuffer(cells[i].width);
			}
		}
		titleText = new StringBuffer(titleMax);
		valueText = new StringBuffer(valueMax);
	}
	
	public final void clear()
	{
		// Drops the line buffers, after which measureColumn does nothing until setup runs again.
		int i, j;
		if (cells != null)
		{
			for (i = 0; i < cells.length; i++)
			{
				cells[i].width = 0;
				cells[i].lineCount = 0;
				if (cells[i].lines != null)
				{
					for (j = 0; j < cells[i].lines.length; j++)
						cells[i].lines[j] = null;
					cells[i].lines = null;
				}
			}
		}
		System.gc();
	}
	
	public final void setItem(int row, int col, byte value)
	{
		if (row < rowTable.length && col < rowTable[row].length)
			rowTable[row][col] = value;
	}
	
	public final void measureColumn(int col, String text)
	{
		// Needs setup to have allocated this column's lines; engine is used without a check, so
		// layoutRow tests it before calling.
		if (cells == null) return;
		if (col >= cells.length) return;
		if (cells[col].lines == null) return;
		long packed = engine.wrapText(cells[col].lines, text, areaWidth);
		cells[col].lineCount = (short)((packed >> 16) & 0xffff);
		cells[col].width = (short)((packed >> 32) & 0xffff);
	}
	
	public final void open(byte row, int currentRow)
	{
		layoutRow(row, currentRow, rowTable[row].length);
	}

	public final void layoutRow(byte row, int currentRow, int count)
	{
		int i;
		long packed;
		menuId = row;
		int widest = 0;
		// This now holds this row's slot count, not the longest row; handleKeys uses it as the
		// scroll limit.
		maxColumnWidth = count;
		byte labelIndex;
		
		for (i = 0; i < count; i++)
		{
			labelIndex = rowTable[row][i];
			if (i == count - 1)
			{
				valueText.delete(0, valueText.length());
				if (labelIndex == (byte)0xFF) continue;
				if (labels[labelIndex] == null) continue;
				valueText.append(labels[labelIndex]);
				packed = engine.wrapText(null, labels[labelIndex], areaWidth);
				valueWidth = (short)((packed >> 32) & 0xffff);
			}
			else if (i == count - 2)
			{
				titleText.delete(0, titleText.length());
				if (labelIndex == (byte)0xFF) continue;
				if (labels[labelIndex] == null) continue;
				titleText.append(labels[labelIndex]);
				packed = engine.wrapText(null, labels[labelIndex], areaWidth);
				titleWidth = (short)((packed >> 32) & 0xffff);
			}
			else
			{
				// Slot 0 is optional: firstColumnSet records whether it holds a label, and widest
				// leaves it out.
				if (i == 0) firstColumnSet = (labelIndex != (byte)0xFF);
				if (i > 0 || firstColumnSet)
				{
					if (engine == null || labelIndex == (byte)0xFF || labels[labelIndex] == null) continue;
					measureColumn(i, labels[labelIndex]);
					if (i != 0 && cells[i].width > widest) widest = cells[i].width;
				}
			}
		
		}

		// Columns occupy slots 1 to count-3, so the window starts out covering all of them before
		// the height check trims it.
		firstRow = 1;
		this.currentRow = firstRow;
		lastRow = (byte)(count - 3);
		maxTitleWidth = widest;
		
		usedHeight = 0;
		int texth;
		int texts;
		int y;
		boolean h = false;
		// fit as many columns as the area height allows
		for (y = firstColumnSet ? 0 : 1; y < count - 2; y++)
		{
			cells[y].firstLine = 0;
			cells[y].lastLine = (byte)(cells[y].lineCount - 1);
			// A column's first line costs one line height and each later line costs a line height
			// plus 10; the first line that overflows becomes lastLine, and after each column comes
			// a gap of 25 for column 0 or 10 for the others.
			for (i = 0; i < cells[y].lineCount; i++)
			{
				if (i == 0)
				{
					texth = BitmapFont.getLineHeight();
				}
				else
				{
					texth = BitmapFont.getLineHeight();
					texts = 10;
					texth += texts;
				}
				if (usedHeight + texth > areaHeight)
				{
					cells[y].lastLine = (byte)i;
					h = true;
					break;
				}
				else usedHeight += texth;
			}
			if (y == 0) texts = 25;
			else texts = 10;
			if (usedHeight + texts > areaHeight)
			{
				h = true;
			}
			else usedHeight += texts;
			
			// Say the line height is 20 and the area height 100, with no column 0: column 1 with
			// two lines reaches 60 with its gap, column 2 reaches 90, column 3 overflows at its
			// first line, so lastRow is 2.
			if (h)
			{
				lastRow = (byte)(y - 1);
				break;
			}
		}
		
		
		// A requested row outside the window is dropped, and currentRow stays at firstRow, which
		// is 1.
		if (currentRow >= firstRow && currentRow <= lastRow)
			this.currentRow = (byte)currentRow;
		
		if (engine != null)
			engine.onMenuOpened(row);
	
	}
	
	public final void handleKeys(int nKey)
	{
		// The masks are tested in order and only the first match acts: action on the current row,
		// back, scroll up, then scroll down; scrolling moves the window by one and leaves
		// currentRow unchanged.
		if ((nKey & 0x20410) != 0)
		{
			if (engine != null) engine.handleAction(menuId, currentRow, nKey);
			return;
		}
		
		if ((nKey & 0xc0000) != 0)
		{
			if (engine != null) engine.handleBack(menuId);
			return;
		}
		
		if ((nKey & 0x81) != 0)
		{
			if (firstRow > 1)
			{
				firstRow--;
				lastRow--;
				if (engine != null) engine.updateScrollButtons(nKey);
			}
		}
		else if ((nKey & 0x2002) != 0)
		{
			// maxColumnWidth holds the row's slot count here, so count - 3 is the last column
			// slot.
			if (lastRow < maxColumnWidth - 3)
			{
				firstRow++;
				lastRow++;
				if (engine != null) engine.updateScrollButtons(nKey);
			}
		}
	}
	
}
