package com.mellebex.javame.boxit2;

/**
 * Touch buttons of the current screen. A slot is free while its id is -1, as clear() leaves it.
 */
public final class ButtonPanel
{
	private BoxItMidlet listener = null;
	public byte group = -1;
	public StageInfo[] buttons;
	
	public ButtonPanel(int count)
	{
		if (count >= 0)
		{
			buttons = new StageInfo[count];
			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i] = new StageInfo();
			}
		}
	}
	
	public final void setListener(BoxItMidlet listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Fills the first free slot and returns it, or -1 when none is free. group is shared by all
	 * slots and set by the latest add.
	 */
	public final int add(byte group, byte id, int x1, int y1, int x2, int y2, boolean visible)
	{
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				if (buttons[i].id == -1)
				{
					this.group = group;
					buttons[i].id = id;
					buttons[i].x1 = (short) x1;
					buttons[i].y1 = (short) y1;
					buttons[i].x2 = (short) x2;
					buttons[i].y2 = (short) y2;
					buttons[i].visible = visible;
					return i;
				}
			}
		}
		return -1;
	}
	
	public final void clear()
	{
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				buttons[i].id = -1;
				buttons[i].visible = false;
				buttons[i].pressed = false;
			}
		}
	}
	
	/**
	 * Only used, visible buttons respond; bounds are inclusive. Action 0 (press) marks the button
	 * pressed and reports key down, 1 (release) clears it and reports key up. Any event outside a
	 * pressed button releases it, which covers dragging off.
	 */
	public final void handlePointer(byte action, int x, int y)
	{
		if (buttons != null)
		{
			for (int i = 0; i < buttons.length; i++)
			{
				if (buttons[i].id != -1 && buttons[i].visible)
				{
					if (buttons[i].x1 <= x && x <= buttons[i].x2 && buttons[i].y1 <= y && y <= buttons[i].y2)
					{
						switch (action)
						{
							case 0:
								buttons[i].pressed = true;
								if (listener != null)
								{
									listener.handleKeyDown(group, buttons[i].id);
								}
								break;
							case 1:
								buttons[i].pressed = false;
								if (listener != null)
								{
									listener.handleKeyUp(group, buttons[i].id);
								}
								break;
							default:
								break;
						}
					}
					else if (buttons[i].pressed)
					{
						buttons[i].pressed = false;
						if (listener != null)
						{
							listener.handleKeyCancel(group, buttons[i].id);
						}
					}
				}
			}
		}
	}
	
	/** The visible flag, which also decides whether a button responds. */
	public final boolean isEnabled(int index)
	{
		if (buttons != null && index > -1 && index < buttons.length && buttons[index].id != -1)
		{
			return buttons[index].visible;
		}
		return false;
	}
	
	public final void setEnabled(int index, boolean enabled)
	{
		if (buttons != null && index > -1 && index < buttons.length && buttons[index].id != -1)
		{
			buttons[index].visible = enabled;
		}
	}
}
