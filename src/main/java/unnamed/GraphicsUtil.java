/*
 * Provides drawing helpers over the MIDP Graphics API plus a shared random source. drawTransformed
 * reads an image region into an int array, mirrors or rotates it with mirrorH, mirrorV and
 * rotate90, and draws the result with drawRGB. mapOrientation turns the low three bits of a flag
 * value into one of those transform codes. drawPixelsClipped wraps drawRGB. nextBounded draws
 * bounded integers from a private instance of this Random subclass, which can reach Random's
 * protected next.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil extends Random
{

	/**
	 * The colour the display really stores for rgb. MicroEmulator 2.0.4, the host the game is run
	 * and tested in, does not implement Graphics.getDisplayColor; its images keep 24-bit colour,
	 * which is rgb itself.
	 */
	public static final int displayColor(Graphics graphics, int rgb)
	{
		try
		{
			return graphics.getDisplayColor(rgb);
		}
		catch (RuntimeException e)
		{
			return rgb;
		}
	}

	/**
	 * The array is row-major with width pixels per row. A transform value outside the cases draws
	 * the region unchanged, and this drawRGB call always processes the alpha channel.
	 */
	public static final void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int destX, int destY)
	{
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, srcX, srcY, width, height);
		switch (transform)
		{
			case 0:
				break;
			case 1:
				pixels = mirrorV(pixels, width, height);
				break;
			case 2:
				pixels = mirrorH(pixels, width, height);
				break;
			case 3:
				pixels = mirrorV(mirrorH(pixels, width, height), width, height);
				break;
			case 5:
				pixels = rotate90(pixels, width, height);
				break;
			case 7:
				pixels = mirrorV(rotate90(pixels, width, height), height, width);
				break;
			case 4:
				pixels = rotate90(mirrorV(pixels, width, height), width, height);
				break;
			case 6:
				pixels = mirrorV(rotate90(mirrorV(pixels, width, height), width, height), height, width);
				break;
		}
		// The rotating cases leave a height-wide, width-tall array, so its sides are swapped.
		if ((transform >= 4) && (transform <= 7))
		{
			int side = width;
			width = height;
			height = side;
		}
		graphics.drawRGB(pixels, 0, width, destX, destY, width, height, true);
	}

	/**
	 * Swaps column c with column width-1-c on every row in place, so a row a b c becomes c b a;
	 * with an odd width the middle column stays where it is.
	 */
	private static final int[] mirrorH(int[] pixels, int width, int height)
	{
		for (int col = width / 2; col > 0;)
		{
			col--;
			for (int row = height; row > 0;)
			{
				row--;
				int right = width * row + (width - col - 1);
				int left = width * row + col;
				int tmp = pixels[right];
				pixels[right] = pixels[left];
				pixels[left] = tmp;
			}
		}
		return pixels;
	}

	private static final int[] mirrorV(int[] pixels, int width, int height)
	{
		int[] rowBuffer = new int[width];
		for (int row = 0; row < height / 2; row++)
		{
			int top = row * width;
			int bottom = (height - row - 1) * width;
			System.arraycopy(pixels, top, rowBuffer, 0, width);
			System.arraycopy(pixels, bottom, pixels, top, width);
			System.arraycopy(rowBuffer, 0, pixels, bottom, width);
		}
		return pixels;
	}

	/**
	 * Returns a new array width rows tall and height pixels wide holding a clockwise quarter turn.
	 * Source row r, column c lands at row c, column height-1-r, so a 2-wide strip a b becomes a
	 * above b.
	 */
	private static final int[] rotate90(int[] pixels, int width, int height)
	{
		int[] rotated = new int[width * height];
		for (int col = 0; col < width; col++)
		{
			for (int row = height - 1; row >= 0; row--)
			{
				rotated[col * height + (height - 1 - row)] = pixels[row * width + col];
			}
		}
		return rotated;
	}

	public static final void drawImage(Graphics graphics, Image image, int x, int y, int anchor)
	{
		graphics.drawImage(image, x, y, anchor);
	}

	public static final boolean hasFlipFlag(int flags)
	{
		return (flags & 0x8) != 0;
	}

	/**
	 * Indexed by flags & 7; for example flags 2 give transform 5, which drawTransformed handles as
	 * a plain rotate90.
	 */
	public static final int[] transformTable = {0, 2, 5, 4, 3, 1, 6, 7};

	public static final int mapOrientation(int flags)
	{
		return transformTable[(flags & 0x7)];
	}

	public static final void drawPixels(Graphics graphics, int[] rgb, int x, int y, int width, int height, boolean alpha)
	{
		drawPixelsClipped(graphics, rgb, 0, width, x, y, width, height, alpha);
	}

	public static final void drawPixelsClipped(Graphics graphics, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean alpha)
	{
		if ((x < 0) || (y < 0))
		{
			return;
		}
		try
		{
			graphics.drawRGB(rgb, offset, scanLength, x, y, width, height, alpha);
		}
		catch (RuntimeException e)
		{
			// MicroEmulator 2.0.4 does not clip drawRGB and throws for a block past the screen's
			// right or bottom edge; the block is left out there, so the rest of the frame is drawn.
		}
	}

	/**
	 * Power-of-two bounds take the top bits of a 31-bit draw; for example bound 8 gives
	 * draw*8>>31. Other bounds use the remainder and retry when bits - value + bound - 1 overflows
	 * negative. That happens only for draws in the last, incomplete block of bound values, so each
	 * remainder is equally likely.
	 */
	public static final int nextBounded(int bound)
	{
		if (bound <= 0)
		{
			throw new IllegalArgumentException("n must be positive");
		}
		if ((bound & -bound) == bound)
		{
			return (int) (((long) bound * instance.next(31)) >> 31);
		}
		int bits;
		int value;
		do
		{
			bits = instance.next(31);
			value = bits % bound;
		}
		while (bits - value + (bound - 1) < 0);
		return value;
	}

	private static GraphicsUtil instance = new GraphicsUtil();

}
