/*
 * Holds one list entry's text, position, font, colour index and shadow flag, matched by key;
 * ListMenu sets width after measuring, and paint draws through BitmapFont.drawWrappedText without
 * fontType.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextItem
{

	public TextItem(int itemKey, String s, int x, int y, int font, int color, boolean shadow)
	{
		key = itemKey;
		text = s;
		xPos = x;
		yPos = y;
		fontType = font;
		colorIndex = color;
		shadowed = shadow;
	}

	public final void paint(Graphics g)
	{
		BitmapFont.drawWrappedText(g, text, colorIndex, xPos, yPos, shadowed);
	}

	public String text;
	public int xPos;
	public int yPos;
	public int fontType;
	public int colorIndex;
	public int key;
	public int width;
	public boolean shadowed;

}
