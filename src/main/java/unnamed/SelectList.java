/*
 * Draws a bordered, scrollable list of text rows on top of ListMenu and moves a selection over it
 * with key bit masks. Rows are added through addEntry, and each row also gets an entry in
 * itemFlags; selected indexes both itemFlags and the optional texts Vector. The mode field picks
 * the layout: 1 is a nine-cell grid of fixed size, 2 uses a tiled image frame, 3 adds a price
 * column, and the other modes use a plain box. layout sets the height and centres the box before
 * paint draws it, along with an optional money panel and scrollbar. handleKeys skips disabled rows
 * and uses the static navLocked flag so that each key press moves the selection once.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectList extends ListMenu
{
	/**
	 * Index into itemFlags and texts; while it is -1, handleKeys does not move anything.
	 */
	public int selected;
	public int inset;
	
	/**
	 * When true, selectRow highlights the selected row after each add and each selection move.
	 */
	public boolean markOnSelect;
	
	/**
	 * When false, size() reports 0 even though rows remain.
	 */
	public boolean selectable = true;
	
	/**
	 * One Integer per added row; bit 0x01 marks a row that navigation skips.
	 */
	private Vector itemFlags = new Vector();
	
	/**
	 * Optional strings by row id, created lazily and possibly shorter than the row count.
	 */
	private Vector texts = null;
	
	/**
	 * Static, so one lock is shared by every list.
	 */
	private static boolean navLocked = false;
	
	/**
	 * In edit mode the up and down keys only scroll the view and never change the selection.
	 */
	public boolean inEditMode = false;
	
	public SelectList(int w,int h,int inset,boolean markOnSelect)
	{
		// The base list gets the width minus the scrollbar and inset, and the height minus 4.
		super( w - scrollBarWidth - inset,h - 4);
		this.inset = inset;
		this.markOnSelect = markOnSelect;
	}
	
	public final void addText(String what)
	{
		addEntry( what, 0);
	}
	
	public final void addEntry( String text, int color)
	{
		// The row index is the current flag count, and y = content height - 3 stacks the row below
		// the earlier ones.
		addText( itemFlags.size(), 0, getContentHeight() - 3, text, color, true, -1, false);
		if (markOnSelect) selectRow( selected,22712);
		// The flag is added after addText so that itemFlags.size() still gives the new row's index
		// during the call.
		itemFlags.addElement(new Integer(0));	
	}
	
	public final void centerItem( int index)
	{
		centerItemIn( index, 0, getContentWidth());
	}
	
	public final void clear()
	{
		super.clear();
		// Flags and texts are dropped together so that new rows start again at index 0.
		itemFlags.removeAllElements();
		texts = null;
	}
	
	public final void markDisabled(int index)
	{
		// Vector.elementAt throws if index is not an existing row, so the row must be added first.
		int flags = ((Integer) itemFlags.elementAt(index)).intValue();
		
		itemFlags.setElementAt( new Integer( flags | 1), index);
	}
	
	public final void setText( int id, String text)
	{
		if (texts == null)
			texts = new Vector();
		
		// setSize pads with nulls, so ids can be sparse: setting id 5 on an empty Vector gives
		// size 6, with ids 0 to 4 null.
		if (texts.size() <= id)
			texts.setSize( id + 1);
		
		texts.setElementAt( text, id);
	}
	
	public final int lastIndex()
	{
		return itemFlags.size() - 1;
	}
	
	public final int size()
	{
		return selectable ? itemFlags.size() : 0;
	}
	
	public final void setLastText( String text)
	{
		setText( itemFlags.size() - 1, text);
	}
	
	public final String getSelectedText()
	{
		// Returns null when no text was ever set for the selected row.
		if (texts == null)
			return null;
		
		if (texts.size() <= selected)
			return null;
		
		return (String) texts.elementAt(selected);
	}
	
	public final int getBoxHeight()
	{		
		if (mode == 1)
		{
			// grid mode: fixed size
			return 126;
		}
		else if (mode == 2)
		{
			return visibleHeight();
		}
		else
		{
			int realContentHeight = getContentHeight();
			int ourVisibleHeight = visibleHeight();
			// A list shorter than the visible area shrinks the box to its content; otherwise the
			// box takes the visible height.
			return (ourVisibleHeight < realContentHeight) ? ourVisibleHeight : realContentHeight;
		}
	}
	
	public final int getBoxWidth()
	{
		if (mode == 1)
		{
			// grid mode: fixed size
			return 126;
		}
		else
		{
			// 6 pixels for the border, plus the inset.
			int width = 6 + inset;
			
			if (mode == 2)
			{
				width += super.width + 12;
			}
			else
			{
				width += getContentWidth() + (mode == 3 ? priceColumnWidth : 0);
				// The extra width is added only when the content is taller than the visible area,
				// which is when paint draws the scrollbar.
				if (getContentHeight() > visibleHeight())
				{
					// scrollbar is drawn
					width += scrollBarWidth - 8;
				}
			}
			
			return width;
		}
	}
	
	// =================
	// == Confirm Key ==
	// =================
	public static final boolean isConfirmKey( int digitKeys, int actionKeys)
	{
		// True if any one of the four confirm bits is set in either mask.
		return ( ((actionKeys & 0x100) != 0) || (digitKeys & 0x80) != 0 || ((actionKeys & 0x8000) != 0) || (digitKeys & 2) != 0);
	}
	
	// ==============
	// == Back Key ==
	// ==============
	public static final boolean isBackKey( int digitKeys, int actionKeys)
	{
		return ((digitKeys & 1) != 0) || ((actionKeys & 0x4000) != 0);
	}
	
	/**
	 * Builds a border from image frames: four corners, edge tiles repeated while a whole tile
	 * fits, and a last partial tile clipped to the remaining gap.
	 */
	private static void paintFrame(Graphics g,int x,int y,int w,int h,boolean ishighlighted)
	{
		if(ishighlighted)
		{
			g.setColor(0x303030);
			g.fillRect(x,y,w,h);
		}
	
		
		h+=5;
		
		// corners
		ResourceManager.drawFrame(g,1497,false,x,y);
		ResourceManager.drawFrame(g,1498,false,x+w-ResourceManager.getFrameWidth(1498),y);
		ResourceManager.drawFrame(g,1499,false,x,y+h-ResourceManager.getFrameHeight(1499));
		ResourceManager.drawFrame(g,1500,false,x+w-ResourceManager.getFrameWidth(1498),y+h-ResourceManager.getFrameHeight(1499));
		
		int x1=x+ResourceManager.getFrameWidth(1497);
		int y1=y+ResourceManager.getFrameHeight(1497);
		
		// top and bottom edges
		while(x1+ResourceManager.getFrameWidth(1502)<x+w-ResourceManager.getFrameWidth(1498))
		{
			ResourceManager.drawFrame(g,1501,false,x1,y);
			ResourceManager.drawFrame(g,1502,false,x1,y+h-ResourceManager.getFrameHeight(1502));
			x1+=ResourceManager.getFrameWidth(1502);
		}
		
		// The gap left before the right corner is narrower than a tile, so the tile is clipped to
		// it.
		g.setClip(x1,y,x+w-x1-ResourceManager.getFrameWidth(1498),ResourceManager.getFrameHeight(1502));
		ResourceManager.drawFrame(g,1501,false,x1,y);
		BaseCanvas.resetClip(g);
		
		g.setClip(x1,y+h-ResourceManager.getFrameHeight(1502),x+w-x1-ResourceManager.getFrameWidth(1498),ResourceManager.getFrameHeight(1502));
		ResourceManager.drawFrame(g,1502,false,x1,y+h-ResourceManager.getFrameHeight(1502));
		BaseCanvas.resetClip(g);
		
		// left and right edges
		while(y1+ResourceManager.getFrameHeight(1503)<y+h-ResourceManager.getFrameHeight(1497))
		{
			ResourceManager.drawFrame(g,1503,false,x,y1);
			ResourceManager.drawFrame(g,1504,false,x+w-ResourceManager.getFrameWidth(1504),y1);
			
			y1+=ResourceManager.getFrameHeight(1503);
		}
		g.setClip(x,y1,ResourceManager.getFrameWidth(1503),y+h-ResourceManager.getFrameHeight(1499)-y1);
		ResourceManager.drawFrame(g,1503,false,x,y1);
		BaseCanvas.resetClip(g);
		g.setClip(x+w-ResourceManager.getFrameWidth(1504),y1,ResourceManager.getFrameWidth(1503),y+h-ResourceManager.getFrameHeight(1499)-y1);
		ResourceManager.drawFrame(g,1504,false,x+w-ResourceManager.getFrameWidth(1504),y1);
		BaseCanvas.resetClip(g);
	}
	
	// =================
    // == Draw a Box  ==
    // =================
	public static void drawBox(Graphics g, int x, int y, int w, int h, boolean fill) {
		// Shifts the box one pixel left and down; five nested rectangles in three colours form the
		// border, and fill paints the interior.
		x--; y++;
		
		g.setColor(0x000000);
		g.drawRect(x, y, w, h);
		g.drawRect(x+3, y+3, w-6, h-6);
		g.setColor(0x303030);
		if (fill) g.fillRect(x+4, y+4, w-7, h-7);
		else g.drawRect(x+4, y+4, w-7, h-7);
		g.setColor(0x8F93A4);
		g.drawRect(x+1, y+1, w-2, h-2);
		g.setColor(0x4D515E);
		g.drawRect(x+2, y+2, w-4, h-4);
    }
	
	public final void paint( Graphics g)
	{
		if (!visible) return;
		
		// Two pixels of padding on each measured size.
		int contentHeight = getBoxHeight() + 2;
		int contentWidth = getBoxWidth() + 2;
		int localX = x - inset;
		
		if (mode == 2)
		{
			// The framed mode starts 4 pixels higher and is 4 pixels taller than the plain box.
			paintFrame( g, localX, y - 4, contentWidth, contentHeight + 4, true);
		}
		else
		{
			drawBox( g, localX, y - 2, contentWidth, contentHeight, true);
			if (showMoney) paintMoney( g, contentHeight, contentWidth);
		}
		
		// The scrollbar decision uses the visible height read before super.paint runs.
		int visibleHeightBeforePaint = visibleHeight();
		super.paint(g);
		
		// Grid mode never draws a scrollbar.
		if ((getContentHeight() > visibleHeightBeforePaint) && (mode != 1)) super.paintScrollBar(g);
		
		if (mode == 0 || mode == 1) {
	        // Modes 0 and 1 draw frame 1466 at the lower right of the box; grid mode also draws it
	        // at the lower left.
	        ResourceManager.drawFrame(g, 1466, true,
	        		(x - inset - 1) + (contentWidth), (y - 2) + (contentHeight) - ResourceManager.getFrameHeight(1466));
	        if (mode == 1) 
	        {
	        	ResourceManager.drawFrame(g, 1466, false,
		        		(x + 1), (y - 2) + (contentHeight) - ResourceManager.getFrameHeight(1466));
	        }
		}
	}

	private void paintMoney(Graphics g, int contentHeight, int contentWidth) {
		
		String moneyText = " $" + GameScreen.hero.gold;
		int moneyBoxHeight = BitmapFont.getLineHeight() + 5;
        // The money panel sits directly below the list box and has the same width.
        drawBox(g, x - inset, y - 2 + contentHeight, contentWidth, moneyBoxHeight, true);
        if (mode != 3)
        {
        	BitmapFont.drawText(g,ResourceManager.getText(173) + moneyText, 0, x, y + contentHeight + 2);
        }
        else
        {
        	BitmapFont.drawText(g,ResourceManager.getText(173), 0, x, y + contentHeight + 2);
    		// In price mode the amount is right-aligned to the end of the price column.
    		BitmapFont.drawText(g, moneyText, 0, x + getContentWidth() + priceColumnWidth - BitmapFont.measureWidth(moneyText), y + contentHeight + 2);
        }
	}
	
    public final void layout( int parentWidth, int parentHeight, int titleHeight, int reservedBottom)
	{
		// Space for the money panel: one text line plus 6 pixels.
		if (showMoney) reservedBottom += (BitmapFont.getLineHeight() + 3 + 3);
		int listHeight = ((parentHeight - titleHeight - reservedBottom));
		// Rounds down to whole text lines, so 100 with a line height of 12 becomes 96.
		listHeight -= (listHeight % BitmapFont.getLineHeight());
		
		super.height = listHeight;
		// Uses getBoxHeight after height is set above, and centres the box vertically between the
		// title and the reserved bottom.
		int localY = titleHeight + ((parentHeight - titleHeight - reservedBottom - (getBoxHeight() + 2)) / 2);
		// Centres the box horizontally, shifted right by inset except in grid mode.
		int localX = ((parentWidth - getBoxWidth()) / 2) + (mode == 1 ? 0 : inset);
		
		setPosition( localX, localY);
	}
    
    /**
     * Gives thousands with one decimal digit: 12345 gives "12,3", and 12045 gives "12" because the
     * tenths digit is 0.
     */
    public static String formatCount( int count)
	{
		int thousands = (count / 1000) ;
		int tenths = ((count / 100) % 10);
        String text = String.valueOf(thousands);
        if (tenths > 0) text += "," + tenths;
        return text;		
	}
	
	public final boolean handleKeys( int digitKeys, int actionKeys)
	{
		boolean down = (actionKeys & 0x40) != 0;
		boolean up = (actionKeys & 2) != 0;
		boolean left = (actionKeys & 4) != 0;
		boolean right = (actionKeys & 0x20) != 0;
		
		int oldSelectedIndex;
		int itemFlag;
		
		if (inEditMode)
		{
			if (isAtTop())
			{
				if (up) scrollOne( true);
				if (down) scrollOne( false);
			}	
		}
		else if (mode == 1)
		{
			oldSelectedIndex = selected;
			
			// Only one step is taken per lock cycle, and nothing happens while navLocked is held.
			if ((down || up || left || right) && !navLocked && selected != -1)
			{	
				do
				{
					// move selection
					{
						// The grid has rows of three, so up and down move by 3, and a move outside
						// 0 to 8 is undone below.
						if (down) selected += 3;
						else if (up) selected -= 3;	
						else if (left)
						{
							// Left and right wrap between cells 0 and 8 across rows.
							if (selected == 0) selected = 8;
							else --selected;
						}
						else if (right)
						{
							if (selected == 8) selected = 0;
							else ++selected;
						}
						
						if (selected < 0 || selected > 8) selected = oldSelectedIndex;
					}
					
					// The loop repeats while the landing cell is disabled, so disabled cells are
					// jumped over.
					itemFlag = ((Integer) itemFlags.elementAt(selected)).intValue();
				} while ((itemFlag & 0x01) != 0);
				
				if (markOnSelect) selectRow( selected, 22712);
			}
		}
		else
		{
			// vertical scrolling
			if ((down || up) && !navLocked && selected != -1)
			{
				oldSelectedIndex = selected;
				
				do
				{
					// move selection
					{	
						if (down)
						{
							// At either end the selection returns to where it started and the loop
							// stops, even if it passed disabled rows on the way.
							if (++selected >= itemFlags.size())
							{
								selected = oldSelectedIndex;
								break;
							}
						}
						else if (up)
						{
							if (--selected < 0)
							{
								selected = oldSelectedIndex;
								break;
							}
						}
					}
					itemFlag = ((Integer) itemFlags.elementAt(selected)).intValue();
				} while((itemFlag & 0x01) != 0);
				// If the selection could not move, the view scrolls instead, which shows content
				// past the first or last selectable row.
				if (selected == oldSelectedIndex)
				{
					if (up && canScroll(true))
					{
						// can't move selection anymore, scroll
						scrollOne(true);
					}
					else if (down && canScroll(false))
					{
						scrollOne(false);
					}
				}
				else if (markOnSelect)
				{
					selectRow( selected, 22712);
				}
			}
		}
		
		boolean confirmPressed = isConfirmKey( digitKeys, actionKeys);
		// navLocked is static and shared by all lists; it clears only once no direction or scroll
		// key is held, so one press moves the selection once (left and right move it in grid mode).
		if (!down && !up && !(mode == 1 && (left || right)) && !confirmPressed) navLocked = false;
		else if (!navLocked) 
		{
			navLocked = true; 
			// The first press of a lock cycle reports whether it was a confirm key; held repeats
			// fall through to false.
			return confirmPressed;
		}
		
		return false;
	}
        
    public final void setShowMoney(boolean show) {
        this.showMoney = show;
    }
    
    public final boolean isLastIndex(int index){
        if(index == lastIndex()) return true;
        return false;
    }
}
