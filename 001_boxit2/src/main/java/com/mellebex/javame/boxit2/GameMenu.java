package com.mellebex.javame.boxit2;

/**
 * Touch menu pages. Each MENU_DATA row holds string indices: 0 is the title, the last is the right
 * label, the one before it the left label, the rest are items. -1 marks an empty slot.
 */
public final class GameMenu
{
	private BoxItMidlet listener;
	private byte[][] rowTable;
	private String[] labels;
	public TextBlock[] items;
	public StringBuffer leftLabel;
	public StringBuffer rightLabel;
	public int itemCount;
	public int itemWidth;
	public byte mode;
	public byte firstItem;
	public byte selectedItem;
	public byte lastItem;
	public int left;
	public int top;
	public int areaWidth;
	public int areaHeight;
	public int contentHeight;
	public int downButton;
	public short leftLabelWidth;
	public short rightLabelWidth;
	public boolean hasTitle;
	public int upButton;
	
	public GameMenu(byte[][] table, String[] strings)
	{
		this.rowTable = table;
		this.labels = strings;
		listener = null;
		itemCount = 0;
		int i;
		// Items cover the longest row minus its two label slots.
		for (i = 0; i < table.length; i++)
			if (table[i].length - 2 > itemCount)
				itemCount = table[i].length - 2;
		items = new TextBlock[itemCount];
		for (i = 0; i < itemCount; i++)
		{
			items[i] = new TextBlock();
		}
	}
	
	public final void setListener(BoxItMidlet listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Sizes the line buffers of every item from the widest wrap over the given pages. width is the
	 * wrap width.
	 */
	public final void setPages(byte[] rows, int x, int y, int width, int height)
	{
		left = x;
		top = y;
		this.areaWidth = width;
		this.areaHeight = height;
		int leftMax = 0;
		int rightMax = 0;
		int i, j;
		long packed;
		byte labelIndex;
		
		for (i = 0; i < rows.length; i++)
		{
			int longest;
			int rowCount;
			for (j = 0; j < rowTable[rows[i]].length; j++)
			{
				if ((labelIndex = rowTable[rows[i]][j]) == -1) continue;
				if (labels[labelIndex] == null) continue;
				if (j == rowTable[rows[i]].length - 1)
				{
					if (labels[labelIndex].length() > rightMax) rightMax = labels[labelIndex].length();
				}
				else if (j == rowTable[rows[i]].length - 2)
				{
					if (labels[labelIndex].length() > leftMax) leftMax = labels[labelIndex].length();
				}
				else if (listener != null)
				{
					// packed result: line count in bits 16-31, longest line length in bits 0-15
					packed = listener.wrapText(null, labels[labelIndex], areaWidth);
					rowCount = (short)((packed >> 16) & 0xffff);
					longest = (short)(packed & 0xffff);
					if (longest > items[j].width) items[j].width = longest;
					if (rowCount > items[j].lineCount) items[j].lineCount = rowCount;
				}
			}
		}
		
		// Every item gets at least one line, so the level list can write into slots whose table
		// entry it has emptied.
		for (i = 0; i < items.length; i++)
		{
			items[i].lines = new StringBuffer[items[i].lineCount > 0 ? items[i].lineCount : 1];
			for (j = 0; j < items[i].lines.length; j++)
			{
				items[i].lines[j] = new StringBuffer(items[i].width);
			}
		}
		leftLabel = new StringBuffer(leftMax);
		rightLabel = new StringBuffer(rightMax);
	}
	
	public final void reset()
	{
		int i, j;
		if (items != null)
		{
			for (i = 0; i < items.length; i++)
			{
				items[i].width = 0;
				items[i].lineCount = 0;
				if (items[i].lines != null)
				{
					for (j = 0; j < items[i].lines.length; j++)
						items[i].lines[j] = null;
					items[i].lines = null;
				}
			}
		}
		System.gc();
	}
	
	public final void setItemValue(int row, int col, byte value)
	{
		// Indices past the end are ignored.
		if (row < rowTable.length && col < rowTable[row].length)
			rowTable[row][col] = value;
	}
	
	public final void setItemText(int col, String text)
	{
		if (items == null) return;
		if (col >= items.length) return;
		if (items[col].lines == null) return;
		long packed = listener.wrapText(items[col].lines, text, areaWidth);
		items[col].lineCount = (short)((packed >> 16) & 0xffff);
		items[col].width = (short)((packed >> 32) & 0xffff);
	}
	
	public final void showPage(byte page, int selected)
	{
		openPage(page, selected, rowTable[page].length);
	}
	
	/**
	 * Opens a page with its first count slots and fits as many items as the area height allows,
	 * with the line gaps the menu is drawn with: 15 between lines, 25 after the title and 15 after
	 * each item.
	 */
	public final void openPage(byte page, int selected, int count)
	{
		int i;
		long packed;
		mode = page;
		int widest = 0;
		// From here on this is the page's slot count; handleKeys uses it as the scroll limit.
		itemCount = count;
		byte labelIndex;
		
		for (i = 0; i < count; i++)
		{
			labelIndex = rowTable[page][i];
			if (i == count - 1)
			{
				rightLabel.delete(0, rightLabel.length());
				if (labelIndex == -1) continue;
				if (labels[labelIndex] == null) continue;
				rightLabel.append(labels[labelIndex]);
				packed = listener.wrapText(null, labels[labelIndex], areaWidth);
				rightLabelWidth = (short)((packed >> 32) & 0xffff);
			}
			else if (i == count - 2)
			{
				leftLabel.delete(0, leftLabel.length());
				if (labelIndex == -1) continue;
				if (labels[labelIndex] == null) continue;
				leftLabel.append(labels[labelIndex]);
				packed = listener.wrapText(null, labels[labelIndex], areaWidth);
				leftLabelWidth = (short)((packed >> 32) & 0xffff);
			}
			else
			{
				// The title is measured only when the page has one.
				if (i == 0) hasTitle = (labelIndex != -1);
				if (i > 0 || hasTitle)
				{
					// An item slot the level list has emptied keeps the text it had.
					if (listener == null || labelIndex == -1 || labels[labelIndex] == null) continue;
					setItemText(i, labels[labelIndex]);
					if (i != 0 && items[i].width > widest) widest = items[i].width;
				}
			}
		}
		
		firstItem = 1;
		this.selectedItem = firstItem;
		lastItem = (byte)(count - 3);
		itemWidth = widest;
		
		contentHeight = 0;
		int lineStep;
		int itemGap;
		int item;
		boolean overflow = false;
		for (item = hasTitle ? 0 : 1; item < count - 2; item++)
		{
			items[item].firstLine = 0;
			items[item].lastLine = (byte)(items[item].lineCount - 1);
			for (i = 0; i < items[item].lineCount; i++)
			{
				lineStep = BitmapFont.lineHeight();
				if (i != 0)
				{
					lineStep += 15;
				}
				if (contentHeight + lineStep > areaHeight)
				{
					items[item].lastLine = (byte)i;
					overflow = true;
					break;
				}
				else contentHeight += lineStep;
			}
			if (item == 0) itemGap = 25;
			else itemGap = 15;
			if (contentHeight + itemGap > areaHeight)
			{
				overflow = true;
			}
			else contentHeight += itemGap;
			
			// The item that overflowed is left out.
			if (overflow)
			{
				lastItem = (byte)(item - 1);
				break;
			}
		}
		
		// A requested item outside firstItem..lastItem is dropped.
		if (selected >= firstItem && selected <= lastItem)
			this.selectedItem = (byte)selected;
		
		if (listener != null)
			listener.onPageShown(page);
	}
	
	public final void handleKeys(int keys)
	{
		// Select and soft keys act before any scrolling.
		if ((keys & 0x20410) != 0)
		{
			if (listener != null) listener.handleCommand(mode, selectedItem, keys);
			return;
		}
		
		if ((keys & 0xc0000) != 0)
		{
			if (listener != null) listener.handleMenuAction(mode);
			return;
		}
		
		if ((keys & 0x81) != 0)
		{
			// The window moves by one item per key and never starts before item 1.
			if (firstItem > 1)
			{
				firstItem--;
				lastItem--;
				if (listener != null) listener.updateButtonStates(keys);
			}
		}
		else if ((keys & 0x2002) != 0)
		{
			if (lastItem < itemCount - 3)
			{
				firstItem++;
				lastItem++;
				if (listener != null) listener.updateButtonStates(keys);
			}
		}
	}
}
