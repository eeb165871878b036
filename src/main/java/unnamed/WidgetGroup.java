/*
 * Keeps an ordered, growable array of Sprite children painted as one layer. add and insert first
 * drop any earlier occurrence of the widget, so each widget appears once. paint shifts the
 * Graphics origin by the parent position minus setOrigin's offset, draws the visible children,
 * then shifts back.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetGroup
{

	public WidgetGroup()
	{
		size = 0;
		children = new Sprite[4];
	}

	public final void add(Sprite widget)
	{
		removeItem(widget);
		insertAt(widget, size);
	}

	public final void insert(Sprite widget, int index)
	{
		// index may equal size to append, checked against the size before any earlier copy of the
		// widget is removed; that removal may leave it one past the end, where it still appends.
		if ((index < 0) || (index > size))
		{
			throw new IndexOutOfBoundsException();
		}
		removeItem(widget);
		insertAt(widget, Math.min(index, size));
	}

	public final Sprite get(int index)
	{
		if ((index < 0) || (index >= size))
		{
			throw new IndexOutOfBoundsException();
		}
		return children[index];
	}

	public final void remove(Sprite widget)
	{
		removeItem(widget);
	}

	public final void paint(Graphics g, int parentX, int parentY) throws BattleException
	{
		g.translate(parentX - offsetX, parentY - offsetY);
		// Children are painted from last to first, so index 0 is drawn on top.
		for (int i = size; --i >= 0;)
		{
			Sprite widget;
			if ((widget = children[i]).visible)
			{
				widget.paint(g);
			}
		}
		g.translate(-parentX + offsetX, -parentY + offsetY);
	}

	public final void setOrigin(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	private void insertAt(Sprite widget, int index)
	{
		if (size == children.length)
		{
			// When the array is full it grows by four slots, copying the prefix and the shifted
			// suffix in one pass so the gap is already at index.
			Sprite[] grown = new Sprite[size + 4];
			System.arraycopy(children, 0, grown, 0, size);
			System.arraycopy(children, index, grown, index + 1, size - index);
			children = grown;
		}
		else
		{
			System.arraycopy(children, index, children, index + 1, size - index);
		}
		children[index] = widget;
		size++;
	}

	private void removeItem(Sprite widget)
	{
		if (widget == null)
		{
			throw new NullPointerException();
		}
		// Scanning down lets removeAt shift later elements without skipping any; a null widget
		// throws before the scan.
		for (int i = size; --i >= 0;)
		{
			if (children[i] == widget)
			{
				removeAt(i);
			}
		}
	}

	private void removeAt(int index)
	{
		System.arraycopy(children, index + 1, children, index, size - index - 1);
		children[--size] = null;
	}

	public int size = 0;
	private Sprite[] children;
	private int offsetX;
	private int offsetY;
}
