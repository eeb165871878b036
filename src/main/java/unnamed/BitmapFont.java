/*
 * Draws and measures text with bitmap fonts, each built from PNG glyph pages (one per color index)
 * and a binary table of glyphs packed into longs. loadFont fills the static fonts array, and the
 * static measuring and drawing methods look a font up by id, using the platform default font while
 * that slot is still null. A character is found by binary search over the sorted glyph table,
 * drawn as a region of the page for the chosen color, and followed by an advance of its width plus
 * spacing. createTextImage renders wrapped text offscreen and rewrites its pixels into a colored,
 * outlined, transparent image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Font ids 0 to 2; loadFont fills a slot, and a null slot makes the static methods use the
     * default font.
     */
    public static BitmapFont[] fonts = new BitmapFont[3];

    /**
     * One page per color index; drawGlyph picks the page by colorIndex, so that index must be
     * below the length of the font's palettes row.
     */
    private Image[] glyphPages;
    /**
     * Line height and baseline are the first two bytes of the font's data file.
     */
    private byte lineHeight = 0;
    private byte baseline = 0;
    /**
     * Each long holds the character in bits 48-63, then page x, page y, width, height, spacing and
     * y offset as one byte each; sorted by character for findGlyphIndex.
     */
    private long[] glyphs;

    /**
     * The row length sets the page count: 6 pages for font 0, 1 for font 1, 2 for font 2. For font
     * 0, entries 1-5 replace white in the base page; entry 5 is black and is the shadow color
     * drawWrappedText uses.
     */
    public static final int[][] palettes = {{
            0xFFEEEE,
            0xA5CBFB,
            0xE5785D,
            0xFF6040,
            0x97A4C1,
            0x00
        },
        { 0},
    { 0, 1}};

    private BitmapFont(int fontId) {
        glyphPages = new Image[palettes[fontId].length];
    }

    /**
     * The slot is assigned before any file is read, so after a swallowed I/O or server error it
     * holds a font whose later fields keep their initial values.
     */
    public static void loadFont(int fontId) {
        try {
            fonts[fontId] = new BitmapFont(fontId);

            for (int i = 0; i < fonts[fontId].glyphPages.length; i++) {
                // Font 0 builds pages 1 and up from the single file mf00.png, recoloring pure
                // white (16777215) to the palette entry; every other page comes from its own file
                // mf<id><page>.png.
                if (fontId == 0 && i != 0) {
                    String filename = "mf" + fontId + "0.png";
                    fonts[0].glyphPages[i] = PngRecolor.loadRecolored(ResourceManager.openStream(filename),
                            new int[]{16777215},
                            new int[]{palettes[0][i]});
                } else {
                    String filename = "mf" + fontId + "" + i + ".png";
                    fonts[fontId].glyphPages[i] = Image.createImage(ResourceManager.openStream(filename));
                }
            }

            // Data file layout: signed line height byte, signed baseline byte, unsigned glyph
            // count, then that many 8-byte glyph records.
            DataInputStream data = new DataInputStream(ResourceManager.openStream("mf" + fontId));
            fonts[fontId].lineHeight = data.readByte();
            fonts[fontId].baseline = data.readByte();

            // Unsigned, so a font holds at most 255 glyphs.
            int count = data.readUnsignedByte();

            fonts[fontId].glyphs = new long[count];

            for (int i = 0; i < count; i++) {
                fonts[fontId].glyphs[i] = data.readLong();
            }

            data.close();
        }
        catch (IOException ex) {
        }
        catch (BattleException ex) {
        }
    }

    public static int getLineHeight() {
        return getFontLineHeight(0);
    }

    /**
     * Fonts 1 and 2 take their height from animation frame 1505 rather than their own data, so
     * this needs the animation tables loaded; font 0 uses its stored line height.
     */
    public static int getFontLineHeight(int fontId) {
        if (fonts[fontId] != null) {
            if (fontId == 2 || fontId == 1) {
                return ResourceManager.getFrameHeight(1505);
            }

            return fonts[fontId].lineHeight;
        }

        return Font.getDefaultFont().getHeight();
    }

    /**
     * Adds two pixels of gap between lines.
     */
    public static int getLineSpacing() {
        return getLineHeight() + 2;
    }

    public static int getBaseline() {
        return getFontBaseline(0);
    }

    /**
     * Has no null check, so font 0 must be loaded before getBaseline is called.
     */
    private static int getFontBaseline(int fontId) {
        return fonts[fontId].baseline;
    }

    public static int measureWidth(String text) {
        return measureWidthInFont(text, 0);
    }

    public static int measureWidthInFont(String text, int fontId) {
        // A font that is not loaded is measured as the default font draws it.
        return fonts[fontId] != null ? fonts[fontId].measureSubstring(text, 0, text.length())
                : Font.getDefaultFont().stringWidth(text);
    }

    /**
     * Sums per-character advances; characters with no glyph add 0. Example: 'a' width 5 spacing 1
     * and 'b' width 4 spacing 1 measure "ab" as 11.
     */
    public final int measureSubstring(String text, int begin, int end) {
        if (fonts != null) {
            int width = 0;

            for (int i = begin; i < end; i++) {
                width += getCharAdvance(text.charAt(i));
            }

            return width;
        } else {
            return Font.getDefaultFont().substringWidth(text, begin, end);
        }
    }

    public static void drawText(Graphics g, String text, int colorIndex, int x, int y) {
        drawTextAt(g, text, 0, colorIndex, x, y);
    }

    /**
     * lineY is the top of the line: adding the baseline gives the y that drawGlyph aligns each
     * glyph bottom to. With no font loaded, the text is drawn white and centered on x 88 (half of
     * 176), ignoring x.
     */
    public static void drawTextAt(Graphics g, String text, int fontIndex, int colorIndex, int x,
            int lineY) {
        if (fonts[fontIndex] != null) {
            lineY += fonts[fontIndex].baseline;

            for (int k = 0; k < text.length(); k++) {
                fonts[fontIndex].drawGlyph(g, text.charAt(k), x, lineY, colorIndex);
                x += fonts[fontIndex].getCharAdvance(text.charAt(k));
            }
        } else {
            g.setColor(0xFFFFFF);
            g.drawString(text, 88 - measureWidth(text) / 2, lineY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * y is where the last line goes; earlier lines are drawn above it, one line height each. A
     * single line keeps the given x. The shadow is drawn first in color 5, one pixel right and
     * down, so the text covers it.
     */
    public static void drawWrappedText(Graphics g, String text, int colorIndex, int x, int y,
            boolean shadow) {
        String[] lines = ListMenu.wrapText(text, 176, 0);

        // Walking from the last line upward lets y be reduced after each line.
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines.length > 1) {
                // With several lines each one is centered on the 176-pixel width; lines are drawn
                // bottom up from y.
                x = 176 - measureWidth(lines[i]) >> 1;
            }

            if (shadow) {
                drawText(g, lines[i], 5, x + 1, y + 1);
            }

            drawText(g, lines[i], colorIndex, x, y);
            y -= getLineHeight();
        }
    }

    /**
     * Advance is glyph width plus spacing; a character with no glyph takes no space.
     */
    private int getCharAdvance(char ch) {
        int index = findGlyphIndex(ch);

        if (index == -1) {
            return 0;
        }

        long glyph = glyphs[index];

        return getGlyphWidth(glyph) + getGlyphSpacing(glyph);
    }

    // Binary search over the glyphs, which are sorted by character.
    private int findGlyphIndex(char ch) {
        // begin and end are inclusive indexes.
        int begin = 0;
        int end = glyphs.length - 1;

        // Characters outside the first and last glyph are rejected before searching.
        if (ch < getGlyphChar(glyphs[begin]) || ch > getGlyphChar(glyphs[end])) {
            return -1;
        }

        // end is checked here because middle is rounded down and never reaches end once the range
        // is two apart.
        if (getGlyphChar(glyphs[end]) == ch) {
            return end;
        }

        // Example with glyphs 32, 65, 66, 70 searching 67: middle 1 (65) sets begin 1, middle 2
        // (66) sets begin 2, then end - begin is 1 and neither 66 nor 70 match, so -1.
        int middle = end / 2;

        while (getGlyphChar(glyphs[middle]) != ch) {
            if (getGlyphChar(glyphs[middle]) > ch) {
                end = middle;
            } else {
                begin = middle;
            }

            if (end - begin <= 1 && getGlyphChar(glyphs[end]) != ch && getGlyphChar(glyphs[begin]) != ch) {
                return -1;
            }

            middle = (begin + end) / 2;
        }

        return middle;
    }

    /**
     * x is the glyph's left edge and y the baseline; the top is y - height + yOffset, so height 10
     * and yOffset 2 at baseline 20 puts the top at 12 and the glyph 2 pixels below the baseline.
     */
    private void drawGlyph(Graphics g, char ch, int x, int y, int colorIndex) {
        int glyphIndex = findGlyphIndex(ch);

        if (glyphIndex == -1) {
            return;
        }

        long glyph = glyphs[glyphIndex];

        g.drawRegion(glyphPages[colorIndex], getGlyphX(glyph), getGlyphY(glyph),
                getGlyphWidth(glyph), getGlyphHeight(glyph), 0, x,
                y - getGlyphHeight(glyph) + getGlyphYOffset(glyph), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lines are wrapped to 176 pixels and the image is as wide as the widest line plus 1, leaving
     * room for the outline that spreads one pixel right and down.
     */
    public final Image createTextImage(String text, int color) {
        String[] lines = ListMenu.wrapText(text, 176, 0);
        int width = 0;
        int[] lineWidths = new int[lines.length];

        for (int i = 0; i < lines.length; i++) {
            lineWidths[i] = measureSubstring(lines[i], 0, lines[i].length()) + 1;

            if (lineWidths[i] > width) {
                width = lineWidths[i];
            }
        }

        int height = getLineHeight() * lines.length;
        Image image = Image.createImage(width, height);
        int y;

        // A black background makes every empty pixel read as 0 in the pass below.
        image.getGraphics().setColor(0x000000);
        image.getGraphics().fillRect(0, 0, width, height);
        y = 0;

        for (int i = 0; i < lines.length; i++) {
            // Centers each line within the widest one.
            int x = width - lineWidths[i] >> 1;

            for (int j = 0; j < lines[i].length(); j++) {
                drawText(image.getGraphics(), lines[i], 0, x, y);
            }

            y += getLineHeight();
        }

        // Text pixels take the given color; empty pixels next to text get a dark outline.
        color |= 0xFF000000;
        int[] rgb = new int[width * height];
        long rb;
        long rgb2;

        image.getRGB(rgb, 0, width, 0, 0, width, height);

        // Pixels are visited from the last to the first, so the above-left, left and above
        // neighbors an empty pixel reads, all at lower indexes, still hold their original values.
        for (int k = height; k > 0; k--) {
            for (int i = width; i > 0; i--) {
                int index = (k - 1) * width + (i - 1);

                // Empty pixels in the first row or column have no neighbors above or left and
                // become fully transparent.
                if ((rb = rgb[index] & 0xFFFFFF) == 0L) {
                    if (k == 1 || i == 1) {
                        rgb[index] = 0x00000000;
                    } else {
                        // The three neighbors are ORed; negating the product by -1 and keeping the
                        // low 32 bits leaves black with alpha equal to the low byte of that OR, so
                        // white neighbors (0xFFFFFF) give opaque black 0xFF000000 and no text
                        // neighbor gives transparent 0.
                        rgb2 = (rgb[index - width - 1] | rgb[index - 1] | rgb[index - width]) & 0xFFFFFF;
                        rgb[index] = (int) (((rgb2 << 8) | rgb2) * 0xFF000000 / -1L);
                    }
                } else {
                    // A pure white pixel (rb 0xFFFFFF) gives 0xFFFFFFFF times the negated color,
                    // whose low 32 bits are exactly color with alpha 0xFF.
                    rgb[index] = (int) (((rb | (rb << 8)) * color) / -1L);
                }
            }
        }

        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * The character is unsigned 16 bits; the other fields below are cast to signed bytes, so
     * stored values 128-255 read as negative.
     */
    private static int getGlyphChar(long glyphData) {
        return ((int) (glyphData >> 48)) & 0xFFFF;
    }

    private static int getGlyphX(long glyphData) {
        return (byte) ((glyphData >> 40) & 0xFF);
    }

    private static int getGlyphY(long glyphData) {
        return (byte) ((glyphData >> 32) & 0xFF);
    }

    private static int getGlyphWidth(long glyphData) {
        return (byte) ((glyphData >> 24) & 0xFF);
    }

    private static int getGlyphHeight(long glyphData) {
        return (byte) ((glyphData >> 16) & 0xFF);
    }

    private static int getGlyphSpacing(long glyphData) {
        return (byte) ((glyphData >> 8) & 0xFF);
    }

    /**
     * Signed, so a stored 0xFE moves the glyph down by 2 relative to its bottom.
     */
    private static int getGlyphYOffset(long glyphData) {
        return (byte) (glyphData & 0xFF);
    }
}
