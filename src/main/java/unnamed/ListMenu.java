/*
 * Keeps a scrollable list of TextItem entries drawn with BitmapFont, with a selection highlight
 * and a scroll bar. addWrappedText replaces any entries with the same key, splits off a trailing
 * price in mode 3, and wraps long text through wrapText. addItem then grows contentWidth and
 * contentHeight, which centring, scrolling, paint and paintScrollBar read. mode selects the
 * layout: 1 paints nothing, 2 spans the full width and centres titles marked with "@", 3
 * right-aligns prices in a column past the content, and 4 draws a frame behind each entry.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListMenu extends Sprite
{

	public ListMenu(int width, int height)
	{
		items = new Vector(15, 15);
		scrollOffset = 0;
		mode = -1;
		contentHeight = 3;
		showMoney = false;
		selectedKey = -1;
		this.width = width;
		this.height = height;
	}

	public final void setMode(byte newMode)
	{
		// Returning early on an unchanged mode keeps a repeated setMode(3) from narrowing width
		// twice; leaving mode 1 does not restore contentHeight.
		if (mode != newMode)
		{
			if (mode == 3)
			{
				// Leaving mode 3 gives back the width its price column took.
				width += priceColumnWidth;
			}
			mode = newMode;
			if (mode == 1)
			{
				contentHeight = 8;
			}
			else if (mode == 3)
			{
				// Reduces width by the price column each time mode changes to 3.
				width -= priceColumnWidth;
			}
		}
	}

	/**
	 * Records the entry's measured width and grows the content bounds. In mode 3 the width leaves
	 * out the text from two characters before the last '$', so prices do not widen the content.
	 * For "Axe  $50" the '$' is at index 5, so only "Axe" is counted.
	 */
	private void addItem(int key, int x, int y, String text, int font, int color, boolean shadow)
	{
		int maxW;
		TextItem item = new TextItem(key, text, x, y, font, color, shadow);
		int w = BitmapFont.measureWidthInFont(text, font);
		if (mode == 3)
		{
			if ((maxW = text.lastIndexOf('$') - 2) > 0)
			{
				w -= BitmapFont.measureWidthInFont(text.substring(maxW), font);
			}
		}
		item.width = w;
		items.addElement(item);
		int maxX = x + w;
		if (maxTextWidth < w)
		{
			maxTextWidth = w;
		}
		if (contentWidth < maxX)
		{
			contentWidth = maxX;
		}
		// Entries outside mode 3 reserve the price column's width when showMoney enforces the
		// minimum, capped at the list width.
		maxW = mode != 3 ? priceColumnWidth : 0;
		if (showMoney && contentWidth < minWidth + maxW)
		{
			contentWidth = Math.min(minWidth + maxW, width);
		}
		// The entry's bottom is y plus one font line, or y plus 24 in mode 1; contentHeight keeps
		// the largest bottom seen.
		maxX = y + (mode != 1 ? BitmapFont.getFontLineHeight(font) : 24);
		if (contentHeight < maxX)
		{
			contentHeight = maxX;
		}
	}

	public final int addText(int key, int x, int y, String text, int color, boolean wrap, int wrapX, boolean shadow)
	{
		return addWrappedText(key, x, y, text, 0, color, wrap, wrapX, shadow);
	}

	/**
	 * Returns how many lines were added. Text is wrapped only when it would pass the right edge
	 * starting from x, and wrapText then splits it to the full list width. Each later line is one
	 * font line lower and starts at wrapX unless wrapX is -1. The split-off price joins the last
	 * line only.
	 */
	public final int addWrappedText(int key, int x, int y, String text, int font, int color, boolean wrap,
			int wrapX, boolean shadow)
	{
		String rest = "";
		// Removing the key first makes a repeated call replace the entry instead of stacking a
		// copy.
		removeByKey(key);
		int dollar;
		// The price part starts two characters before the last '$'; a text whose last '$' is at
		// index 0 or 1 has no room for that and is kept whole.
		if (mode == 3 && (dollar = text.lastIndexOf('$')) >= 2)
		{
			rest = text.substring(dollar - 2);
			text = text.substring(0, dollar - 2);
		}
		if (wrap && x + BitmapFont.measureWidthInFont(text, font) > width)
		{
			String[] wrapped = wrapText(text, width, font);
			for (int i = 0; i < wrapped.length; i++)
			{
				if (i == wrapped.length - 1)
				{
					wrapped[i] = wrapped[i] + rest;
				}
				addItem(key, x, y, wrapped[i], font, color, shadow);
				y += BitmapFont.getFontLineHeight(font);
				if (wrapped.length > 0 && wrapX != -1)
				{
					x = wrapX;
				}
			}
			return wrapped.length;
		}
		addItem(key, x, y, text + rest, font, color, shadow);
		return 1;
	}

	/**
	 * Outside mode 4, entries are centred on the content width; in mode 4 they are centred on the
	 * width of frame 1505, the frame that paint draws behind each entry.
	 */
	public final void centerAll()
	{
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item = (TextItem) items.elementAt(i);
			if (mode != 4)
			{
				item.xPos = (getContentWidth() - item.width) / 2;
			}
			else
			{
				item.xPos = (ResourceManager.getFrameWidth(1505) - item.width) / 2;
			}
		}
	}

	public final void centerItemIn(int key, int areaX, int areaW)
	{
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)).key == key)
			{
				item.xPos = areaX + (areaW - item.width) / 2;
			}
		}
	}

	public final void removeByKey(int key)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (((TextItem) items.elementAt(i)).key == key)
			{
				// Stepping i back rechecks the slot that the next element shifted into, so
				// adjacent matches are all removed.
				items.removeElementAt(i--);
			}
		}
	}

	/**
	 * Keeps mode, width, height and showMoney; only entries, content bounds, scroll and selection
	 * are reset.
	 */
	public void clear()
	{
		items.removeAllElements();
		scrollOffset = 0;
		contentWidth = maxTextWidth = 0;
		contentHeight = 3;
		selectedKey = -1;
	}

	public final int visibleHeight()
	{
		return height - 4;
	}

	public final int getContentWidth()
	{
		return mode == 2 ? width : contentWidth;
	}

	public final int getContentHeight()
	{
		return contentHeight + 3;
	}

	/**
	 * The highlight is filled before the text, so entries draw over it. An entry is drawn only
	 * when it fits fully inside the window: its top at or below scrollOffset, and its bottom, one
	 * font line lower, within height.
	 */
	public void paint(Graphics g)
	{
		if (!super.visible || mode == 1)
		{
			return;
		}
		int x = this.x;
		int y = this.y;
		if (selectedKey >= 0 && mode != 2 && mode != 4)
		{
			g.setColor(selColor);
			g.fillRect(x + selX, y + selY - scrollOffset, selWidth, selHeight + 1);
			BaseCanvas.resetClip(g);
		}
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)).yPos >= scrollOffset
					&& item.yPos - scrollOffset + BitmapFont.getFontLineHeight(item.fontType) <= height)
			{
				if (mode == 0)
				{
					ResourceManager.drawFrame(g, 1467, false, 6, y + item.yPos
							+ BitmapFont.getFontLineHeight(item.fontType) / 3 - scrollOffset);
				}
				if (mode == 3)
				{
					int dol;
					if ((dol = item.text.lastIndexOf('$') - 2) > 0)
					{
						BitmapFont.drawTextAt(g, item.text.substring(0, dol), item.fontType, item.colorIndex, x
								+ item.xPos, y + item.yPos - scrollOffset);
						String price = item.text.substring(dol + 2);
						// The price part is drawn from dol+2, i.e. from the '$', right-aligned so
						// it ends at content width plus the price column.
						BitmapFont.drawTextAt(g, price, item.fontType, item.colorIndex, x + getContentWidth() + priceColumnWidth
								- BitmapFont.measureWidth(price), y + item.yPos - scrollOffset);
					}
					else
					{
						BitmapFont.drawTextAt(g, item.text, item.fontType, item.colorIndex, x + item.xPos, y
								+ item.yPos - scrollOffset);
					}
				}
				else
				{
					if (mode == 4)
					{
						ResourceManager.drawFrame(g, item.key == selectedKey ? 1506 : 1505, false, x, y + item.yPos);
					}
					if (mode == 2 && item.text.startsWith("@"))
					{
						String title = item.text.substring(1);
						// Only a title sitting on the first row, at y 3 after scrolling, gets a
						// white box and an underline. Every title is centred in a 176-pixel span
						// starting at 0, ignoring the list's x.
						if (item.yPos - scrollOffset == 3)
						{
							g.setColor(16777215);
							g.fillRect((176 - BitmapFont.measureWidth(title)) / 2 - 1, y + item.yPos - scrollOffset + 2,
									BitmapFont.measureWidth(title) + 1, BitmapFont.getLineHeight() - 2);
							g.setColor(BitmapFont.palettes[item.fontType][item.colorIndex]);
							g.drawLine((176 - BitmapFont.measureWidth(title)) / 2, y + item.yPos - scrollOffset
									+ BitmapFont.getLineHeight() - 2, (176 + BitmapFont.measureWidth(title)) / 2, y
									+ item.yPos - scrollOffset + BitmapFont.getLineHeight() - 2);
						}
						BitmapFont.drawTextAt(g, title, item.fontType, item.colorIndex, (176 - BitmapFont
								.measureWidth(title)) / 2, y + item.yPos - scrollOffset);
					}
					else
					{
						BitmapFont.drawTextAt(g, item.text, item.fontType, item.colorIndex, x + item.xPos, y
								+ item.yPos - scrollOffset);
					}
				}
			}
		}
	}

	public final boolean isAtTop()
	{
		return scrollOffset >= 0;
	}

	public final boolean canScroll(boolean scrollUp)
	{
		// Scrolling up needs at least one full line above. Scrolling down continues while the
		// content left below the offset is at least height. For example, contentHeight 120, height
		// 100 and 12-pixel lines allow steps from offsets 0 and 12, stopping at 24.
		return scrollUp ? scrollOffset >= BitmapFont.getLineHeight() : contentHeight - scrollOffset >= height;
	}

	public final void scrollSteps(int count, boolean scrollUp)
	{
		for (int i = 0; i < count; i++)
		{
			scrollOne(scrollUp);
		}
	}

	/**
	 * Moves one line less than a window holds, so one line stays in view. With a 100-pixel window
	 * and 12-pixel lines that is 100/12 - 1 = 7 steps, each stopped by canScroll at the ends.
	 */
	public final void scrollPage(boolean scrollUp)
	{
		int scrollableHeight = getContentHeight() > visibleHeight() ? visibleHeight() : getContentHeight();
		int scrollCount = (scrollableHeight / BitmapFont.getLineHeight()) - 1;
		for (int i = 0; i < scrollCount; i++)
		{
			scrollOne(scrollUp);
		}
	}

	public final void scrollOne(boolean scrollUp)
	{
		if (!canScroll(scrollUp))
		{
			return;
		}
		if (scrollUp)
		{
			scrollOffset -= BitmapFont.getLineHeight();
		}
		else
		{
			scrollOffset += BitmapFont.getLineHeight();
		}
	}

	public final void setItemColor(int key, int color)
	{
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)).key == key)
			{
				item.colorIndex = color;
			}
		}
	}

	/**
	 * selX and selY start at 10000 so the loop takes the minimum over all entries with the key,
	 * while selWidth and selHeight first gather right and bottom edges. A negative key or mode 4
	 * returns with the sentinels left in place, and paintScrollBar reads selY 10000 as no
	 * selection.
	 */
	public final void select(int key, int color)
	{
		selX = 10000;
		selWidth = 0;
		selY = 10000;
		selHeight = 0;
		selectedKey = key;
		if (mode == 4)
		{
			return;
		}
		if (selectedKey < 0)
		{
			return;
		}
		selColor = color;
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)).key == key)
			{
				if (selX > item.xPos)
				{
					selX = item.xPos;
				}
				if (selY > item.yPos)
				{
					selY = item.yPos;
				}
				if (selWidth < item.xPos + item.width)
				{
					selWidth = item.xPos + item.width;
				}
				if (selHeight < item.yPos + BitmapFont.getLineHeight())
				{
					selHeight = item.yPos + BitmapFont.getLineHeight();
				}
			}
		}
		selWidth = selWidth - selX + 4;
		selX -= 2;
		selHeight -= selY;
		while (selY - scrollOffset < 0)
		{
			scrollOne(true);
		}
		while (selY - scrollOffset + selHeight > height)
		{
			scrollOne(false);
		}
	}

	/**
	 * Widens the highlight to the whole row, from 2 pixels left of the list to 2 past the content,
	 * plus the price column in mode 3.
	 */
	public final void selectRow(int key, int color)
	{
		select(key, color);
		selX = -2;
		selWidth = getContentWidth() + 4;
		if (mode == 3)
		{
			selWidth += priceColumnWidth;
		}
	}

	public final int getItemOffset(int key)
	{
		int r = 0;
		for (int i = 0; i < items.size(); i++)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)).key == key)
			{
				r = item.yPos - scrollOffset;
				break;
			}
		}
		return r;
	}

	public final boolean containsText(String text)
	{
		for (int i = items.size() - 1; i >= 0; i--)
		{
			TextItem item;
			if ((item = (TextItem) items.elementAt(i)) != null && item.text != null)
			{
				if (item.text.equals(text))
				{
					return true;
				}
			}
		}
		return false;
	}

	public final int getItemTop(int key)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (((TextItem) items.elementAt(i)).key == key)
			{
				return y + ((TextItem) items.elementAt(i)).yPos - scrollOffset;
			}
		}
		// With no matching key, key is used as a position in items, and Vector.elementAt throws
		// for an out-of-range position.
		return y + ((TextItem) items.elementAt(key)).yPos - scrollOffset;
	}

	/**
	 * Draws a four-pixel track of vertical lines past the content, and past the price column in
	 * mode 3. The thumb, frame 1467, sits in proportion to scrollOffset, or to selY when a real
	 * selection exists. Example: content height 123, 12-pixel lines and a 60-pixel window give end
	 * 120 - 60 = 60 and h 50. With an 8-pixel thumb and scrollOffset 24, the thumb starts 24 * 38
	 * / 60 = 15 pixels down, plus y + 7.
	 */
	public final void paintScrollBar(Graphics g)
	{
		int totalHeight = getContentHeight();
		int windowHeight = visibleHeight();
		int shown = windowHeight < totalHeight ? windowHeight : totalHeight;
		int x = this.x + getContentWidth() + 3 + ResourceManager.getFrameWidth(1467) / 2
				+ (mode == 3 ? priceColumnWidth : 0);
		int thumbHeight = ResourceManager.getFrameHeight(1467);
		int y = this.y + 2 + 3;
		int h = shown - 10;
		int lineHeight = BitmapFont.getLineHeight();
		int start = 0;
		if (selY == 10000 || selY == 0)
		{
			int end = (getContentHeight() - 3) / lineHeight * lineHeight - shown / lineHeight * lineHeight;
			start = (scrollOffset * (h - 4 - thumbHeight)) / end;
		}
		else
		{
			int end = (getContentHeight() - 3 - lineHeight) / lineHeight * lineHeight;
			start = ((selY - 3) * (h - 4 - thumbHeight)) / end;
		}
		start += this.y + 2 + 3 + 2;
		g.setColor(0);
		g.drawLine(x - 1, y, x - 1, y + h);
		g.drawLine(x + 2, y, x + 2, y + h);
		g.setColor(9409444);
		g.drawLine(x, y, x, y + h);
		g.setColor(5067102);
		g.drawLine(x + 1, y, x + 1, y + h);
		ResourceManager.drawFrame(g, 1467, false, x + 1 - ResourceManager.getFrameWidth(1467) / 2, start);
	}

	/**
	 * Greedy word wrap. Pieces run from one space or '\r' to the next, so a later piece carries
	 * its leading space, which is trimmed when it starts a new line. A '\r' ends the line, and a
	 * word wider than width is cut character by character once the cut reaches width minus one
	 * space. Example: "ab cd" too wide for one line gives "ab" and "cd".
	 */
	public static String[] wrapText(String text, int width, int font)
	{
		if (BitmapFont.fonts[font] == null)
		{
			BitmapFont.loadFont(font);
		}
		int sw = BitmapFont.measureWidth(" ");
		int textIndex = 0;
		Vector lines = new Vector();
		String word = "";
		boolean isCR = false;
		boolean isEnd = false;
		while (true)
		{
			if (BitmapFont.measureWidthInFont(word, font) > width)
			{
				String line = "";
				for (int ii = 0; BitmapFont.measureWidthInFont(line, font) < width - sw; line += word.charAt(ii++))
				{
					;
				}
				lines.addElement(line);
				word = word.substring(line.length());
				continue;
			}
			if (isEnd)
			{
				lines.addElement(word);
				break;
			}
			if (isCR)
			{
				lines.addElement(word);
				isCR = false;
				textIndex++;
				word = "";
			}
			int spaceIndex = text.indexOf(' ', textIndex + 1);
			int crIndex = text.indexOf('\r', textIndex);
			int lastIndex = 0;
			if ((crIndex == -1 || spaceIndex < crIndex) && spaceIndex != -1)
			{
				lastIndex = spaceIndex;
			}
			else if (crIndex != -1)
			{
				lastIndex = crIndex;
				isCR = true;
			}
			if (crIndex == -1 && spaceIndex == -1)
			{
				lastIndex = text.length();
				isEnd = true;
			}
			String part = text.substring(textIndex, lastIndex);
			if (BitmapFont.measureWidthInFont(word + part, font) < width)
			{
				word += part;
				if (isEnd)
				{
					lines.addElement(word);
					break;
				}
			}
			else
			{
				if (!word.equals(""))
				{
					lines.addElement(word);
				}
				word = part.trim();
			}
			textIndex = lastIndex;
		}
		String[] str = new String[lines.size()];
		lines.copyInto(str);
		return str;
	}

	public int width;
	public int height;
	public Vector items;
	private int maxTextWidth;
	private int contentWidth;
	/**
	 * Wide enough for a price up to "$9999", plus 4 pixels of gap.
	 */
	public static int priceColumnWidth = BitmapFont.measureWidth("$9999") + 4;
	public static int minWidth = BitmapFont.measureWidth(ResourceManager.getText(173) + " ");
	public int scrollOffset;
	public byte mode;
	private int contentHeight;
	public boolean showMoney;
	public static int scrollBarWidth = 15;
	private int selX;
	private int selY;
	private int selWidth;
	private int selHeight;
	private int selColor;
	/**
	 * -1 means no selection, and paint then draws no highlight.
	 */
	public int selectedKey;

}
