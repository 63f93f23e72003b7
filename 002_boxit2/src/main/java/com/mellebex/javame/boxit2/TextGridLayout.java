/*
 * Lays out one row at a time of a byte table whose cells index into a string array, with -1
 * meaning an empty cell. In each row, the last cell is a value, the one before it is a label, and
 * the earlier cells are data columns. configure measures all chosen rows through the listener's
 * appendLine and allocates the line buffers; open or selectRowLimited then loads one row, fills
 * the label and value buffers, and works out how many columns fit the height. handleKeys moves the
 * selected column within that window, scrolling it or wrapping at either end, and forwards other
 * keys to the listener.
 */
package com.mellebex.javame.boxit2;

public final class TextGridLayout
{
	private byte[][] table;
	private String[] strings;
	private BoxItMidlet listener;
	
	public TextGridLayout(byte[][] table, String[] strings)
	{
		this.table = table;
		this.strings = strings;
	
		listener = null;
		
		columnCount = 0;
		// Two cells per row are the label and value, so rows of length 5 and 4 give 3 data
		// columns.
		for(int i = 0; i < table.length; ++i)
		{
			if((table[i].length - 2) > columnCount)
				columnCount = (table[i].length - 2);
		}
		
		columns = new ColumnInfo[columnCount];
		for(int i = 0; i < columnCount; ++i)
			columns[i] = new ColumnInfo();
	}
	
	public void setListener(BoxItMidlet listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Must run after setListener and before open: with no listener the data columns keep a zero
	 * line count, and the line buffers and label and value buffers are created only here. keySize
	 * and valueSize become the longest label and value among the given rows, used as buffer
	 * capacities.
	 */
	public void configure(byte[] rows, int x, int y, int width, int height)
	{
		int keySize = 0;
		int valueSize = 0;
		int cellStringIdx;
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	
		for(int i = 0; i < rows.length; ++i)
		{
			for(int j = 0; j < table[rows[i]].length; ++j)
			{
				cellStringIdx = table[rows[i]][j];
				
				if(cellStringIdx == -1 || strings[cellStringIdx] == null)
				{
					continue;
				}
			
				if(j == table[rows[i]].length - 1)
				{
					if(strings[cellStringIdx].length() > valueSize)
						valueSize = strings[cellStringIdx].length();
				}
				else if(j == table[rows[i]].length - 2)
				{
					if(strings[cellStringIdx].length() > keySize)
						keySize = strings[cellStringIdx].length();
				}
				else
				{
					if(listener != null)
					{
						// packed result: bits 16-31 line count, bits 0-15 width
						long calc = listener.appendLine(null, strings[cellStringIdx], width);
						short numLines = (short)((calc >> 16) & 0xffff);
						short maxWidth = (short)(calc & 0xffff);
						if(maxWidth > columns[j].maxWidth)
							columns[j].maxWidth = maxWidth;
						if(numLines > columns[j].count)
							columns[j].count = numLines;
					}
				}
			}
		}
		
		for(int i = 0; i < columns.length; ++i)
		{
			columns[i].lines = new StringBuffer[columns[i].count];
			for(int j = 0; j < columns[i].lines.length; ++j)
				columns[i].lines[j] = new StringBuffer(columns[i].maxWidth);
		}
	
		labelBuffer = new StringBuffer(keySize);
		valueBuffer = new StringBuffer(valueSize);
	}
	
	/**
	 * Drops the column line buffers and resets their sizes but keeps the label and value buffers,
	 * so measureColumn does nothing until configure runs again.
	 */
	public void clear()
	{
		if(columns != null)
		{
			for(int i = 0; i < columns.length; ++i)
			{
				columns[i].maxWidth = 0;
				columns[i].count = 0;
			
				if(columns[i].lines != null)
				{
					for(int j = 0; j < columns[i].lines.length; ++j)
						columns[i].lines[j] = null;
					columns[i].lines = null;
				}
			}
		}
		
		System.gc();
	}
	
	public void setItemString(int row, int column, byte value)
	{
		if(row < table.length && column < table[row].length)
			table[row][column] = value;
	}
	
	public void measureColumn(int column, String value)
	{
		if(columns != null && column < columns.length)
		{
			if(columns[column].lines != null)
			{
				// The listener fills the column's line buffers; here the line count comes from
				// bits 16-31 and the width from bits 32-47 of the result.
				long calc = listener.appendLine(columns[column].lines, value, width);
				columns[column].count = (short)((calc >> 16) & 0xffff);
				columns[column].maxWidth = (short)((calc >> 32) & 0xffff);
			}
		}
	}
	
	public void open(byte row, int col)
	{
		// Uses the row's full cell count, so every data column of the row can be shown.
		selectRowLimited(row, col, table[row].length);
	}
	
	public void selectRowLimited(byte row, int col, int columnCount)
	{
		menuId = row;
		byte stringIdx;
		int colHeight;
		int widestColumn = 0;
	
		// From here, columnCount counts the row's cells including label and value, not the data
		// columns counted by the constructor.
		this.columnCount = columnCount;
	
		for(int i = 0; i < columnCount; ++i)
		{
			stringIdx = table[row][i];
		
			if(i == columnCount - 1)
			{
				valueBuffer.delete(0, valueBuffer.length());
				
				// An empty value or label cell leaves its buffer cleared rather than keeping the
				// previous row's text.
				if(stringIdx == -1 || strings[stringIdx] == null)
					continue;
				
				valueBuffer.append(strings[stringIdx]);
				
				listener.appendLine(null, strings[stringIdx], width);
			}
			else if(i == columnCount - 2)
			{
				labelBuffer.delete(0, labelBuffer.length());
				
				if(stringIdx == -1 || strings[stringIdx] == null)
					continue;
				
				labelBuffer.append(strings[stringIdx]);
				
				listener.appendLine(null, strings[stringIdx], width);
			}
			else
			{
				if(i == 0)
				{
					// Column 0 is laid out only when the row has a string index in its first cell;
					// it never counts toward cellWidth.
					hasFirstColumn = (stringIdx != -1);
				}
				
				if(i > 0 || hasFirstColumn)
				{
					if(listener != null && stringIdx != -1 && strings[stringIdx] != null)
					{
						measureColumn(i, strings[stringIdx]);
						
						if(i != 0)
						{
							if(columns[i].maxWidth > widestColumn)
							{
								widestColumn = columns[i].maxWidth;
							}
						}
					}
				}
			}
		}
	
		minSelection = 1;
		selected = minSelection;
		// Column 0 is never selectable, so a row of 6 cells has data columns 0 to 3 and a
		// selection range of 1 to 3.
		maxSelection = (byte)(columnCount - 3);
	
		cellWidth = widestColumn;
	
		usedHeight = 0;
		boolean autoMin = false;
	
		// Shrinks the selection window to the columns that fit height. Each line after a
		// column's first costs 2 more, and each column adds a gap of 7 for column 0 or 2
		// otherwise.
		for(int i = (hasFirstColumn ? 0 : 1); i < columnCount - 2; ++i)
		{ 
			columns[i].firstLine = 0;
			columns[i].lastLine = (byte)(columns[i].count - 1);
		
			// lastLine becomes the index of the line that overflowed. For example, with a line
			// height of 10 and a height of 40, column 1 with 2 lines uses 10 + 12 + 2 = 24. Column
			// 2 then fails on its second line (34 + 12 > 40), so maxSelection becomes 1.
			for(int j = 0; j < columns[i].count; ++j)
			{
				if(j == 0)
					colHeight = BitmapFont.lineHeight();
				else
					colHeight = BitmapFont.lineHeight() + 2;
				
				if(usedHeight + colHeight > height)
				{
					columns[i].lastLine = (byte)(j);
					autoMin = true;
					break;
				}
				else
					usedHeight += colHeight;
			}
			
			colHeight = (i == 0 ? 7 : 2);
			
			if(usedHeight + colHeight > height)
				autoMin = true;
			else
				usedHeight += colHeight;
		
			if(autoMin)
			{
				// A column that does not fully fit is left out of the window, which ends at the
				// column before it.
				maxSelection = (byte)(i - 1);
				break;
			}
		}
	
		// A requested column outside the fitted window is ignored, and the selection stays at 1.
		if(col >= minSelection && col <= maxSelection)
			selected = (byte)col;
		
		if(listener != null)
			listener.onSoundEvent(row);
	}
	
	public void handleKeys(int keyCode)
	{
		// The masks are tested in order, so a key code matching several of them only takes the
		// first matching branch.
		if((keyCode & 0x20410) != 0)
		{
			if(listener == null) return;
			listener.handleCommand(menuId, selected, keyCode);
		}
		else if((keyCode & 0xc0000) != 0)
		{
			if(listener == null) return;
			listener.handleKey(menuId);
		}
		else if((keyCode & 0x81) != 0)
		{
			// move selection back, scrolling the window or wrapping to the end
			selected--;
			
			if(selected < minSelection)
			{
				if(minSelection > 1)
				{
					minSelection--;
					maxSelection--;
				}
				else
				{
					// The wrap keeps the window width. With data columns up to 5 and a window of 1
					// to 3, stepping back from 1 selects 5 with a window of 3 to 5.
					selected = (byte)(columnCount - 3);
					minSelection = (byte)(selected - (maxSelection - minSelection));
					maxSelection = selected;
				}
			}
		}
		else if((keyCode & 0x2002) != 0)
		{
			// move selection forward, scrolling the window or wrapping to the start
			selected++;
			
			if(selected > maxSelection)
			{
				if(maxSelection < columnCount - 3)
				{
					minSelection++;
					maxSelection++;
				}
				else
				{
					// The wrap keeps the window width. With a window of 3 to 5 where 5 is the last
					// column, stepping past 5 selects 1 with a window of 1 to 3.
					selected = 1;
					maxSelection = (byte)(maxSelection - minSelection + 1);
					minSelection = 1;
				}
			}
		}
	}
	
	/**
	 * The row last loaded by selectRowLimited, passed back to the listener with key events.
	 */
	public byte menuId;
	public byte selected;
	public int columnCount;
	public int height;
	public int cellWidth;
	public int width;
	public boolean hasFirstColumn;
	public StringBuffer labelBuffer;
	public StringBuffer valueBuffer;
	public int y;
	public int usedHeight;
	public int x;
	public byte minSelection;
	public byte maxSelection;
	/**
	 * One entry per data column, sized by the constructor; selectRowLimited indexes it by the
	 * row's cell position.
	 */
	public ColumnInfo[] columns;
}
