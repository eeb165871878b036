/*
 * Generates the game's binary resources from code and writes them into src/main/resources. main
 * first collects the characters the fonts must cover, then calls the writers in order: fonts,
 * flat-colour pictures, the animation file, two tile maps and the music. The writers are linked
 * only by shared ids. The maps name picture TILES as their tileset and sequence 403 as their
 * background, and pictures and animations create both. The animation builders fill three static
 * lists whose indices become the ids written to anim.res, so animations must run only once per
 * process. Every output file is opened through open and written big-endian.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary data files into src/main/resources, in the layouts the game's loaders
 * read (ResourceManager, BitmapFont, TileMapPathfinder): the bitmap fonts drawn from DejaVu Sans,
 * the sprite sheet anim.res, placeholder pictures p<N> (flat colours of the sizes the screens lay
 * out), the maps m0 and m1 and the menu music. txt.txt is kept by hand; its characters decide the
 * glyphs of the fonts.
 *
 * Run from the project root: java tools/MakeData.java
 */
public class MakeData {
	/**
	 * The path is relative, so the tool must run from the project root; txt.txt is read from here
	 * and every output lands here.
	 */
	static final File OUT = new File("src/main/resources");
	/**
	 * If either font file is absent, Font.createFont throws and main stops before writing
	 * anything.
	 */
	static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
	static final String BOLD = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";

	public static void main(String[] args) throws Exception {
		// This is set before the first AWT call, because the graphics environment reads it on
		// startup; it lets the images be drawn without a display.
		System.setProperty("java.awt.headless", "true");
		String texts = new String(Files.readAllBytes(new File(OUT, "txt.txt").toPath()), StandardCharsets.UTF_16);
		// The TreeSet keeps each character once and in code order, which becomes the glyph order
		// on the pages and in the metrics. Characters in txt.txt that are already in the fixed
		// ranges add nothing.
		TreeSet<Character> chars = new TreeSet<>();
		for (char c = 32; c < 127; c++) chars.add(c);
		// 'А' to 'я' is one contiguous Unicode block; Ё and ё lie outside it, so they are added
		// separately.
		for (char c = 'А'; c <= 'я'; c++) chars.add(c);
		chars.add('Ё');
		chars.add('ё');
		for (char c : texts.toCharArray()) if (c >= 32 && c != '\uFEFF') chars.add(c);

		Font plain = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(10f);
		Font bold = Font.createFont(Font.TRUETYPE_FONT, new File(BOLD)).deriveFont(10f);
		// Each colour in the array yields one glyph page, so fonts 0 and 1 get one page and font 2
		// gets two.
		font(0, plain, chars, new int[] {0xFFFFFF});
		TreeSet<Character> upper = new TreeSet<>();
		for (char c : chars) if (Character.toUpperCase(c) == c || c == 'ё') upper.add(c);
		font(1, bold, chars, new int[] {0xFFE080});
		font(2, bold, chars, new int[] {0xFFFFFF, 0xFFD040});

		pictures();
		animations();
		// Each row must hold exactly w characters and there must be h rows, because map writes
		// them verbatim after declaring w and h. The open right edge on rows 7 and 8 matches the
		// exits World places at (19, 7) and (19, 8).
		map(0, 20, 15, new String[] {
			"WWWWWWWWWWWWWWWWWWWW",
			"W..................W",
			"W..................W",
			"W...WWWW...........W",
			"W...W..............W",
			"W...W......:::.....W",
			"W..........:::.....W",
			"W..........:::......",
			"W...................",
			"W.......WWWW.......W",
			"W..................W",
			"W..................W",
			"W..................W",
			"W..................W",
			"WWWWWWWWWWWWWWWWWWWW"});
		// Rows 5 and 6 open on the left edge, matching World's exits at (0, 5) and (0, 6).
		map(1, 16, 12, new String[] {
			"WWWWWWWWWWWWWWWW",
			"W..............W",
			"W..::::........W",
			"W..::::...WWW..W",
			"W.........W....W",
			"...............W",
			"...............W",
			"W.....WW.......W",
			"W..............W",
			"W..............W",
			"W..............W",
			"WWWWWWWWWWWWWWWW"});
		music();
	}

	// ---- fonts: mf<N> metrics and the glyph pages mf<N><page>.png ----

	static void font(int id, Font f, TreeSet<Character> chars, int[] colors) throws IOException {
		// The 1 x 1 image exists only to obtain a Graphics that can supply FontMetrics.
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(f);
		// height is both the row pitch on the page and every glyph's height; ascent is one pixel
		// less than the metrics report.
		int ascent = fm.getAscent() - 1, descent = fm.getDescent(), height = ascent + descent;
		List<long[]> placed = new ArrayList<>();
		int x = 0, y = 0, pageWidth = 0;
		// Glyphs are packed left to right. A new row starts only once x has passed 127, so a row
		// can end up to one glyph width beyond 128. With a height of 12, rows start at y 0, 12 …
		// 120, and the next row at 132 throws.
		for (char c : chars) {
			// Characters the font cannot draw get neither a glyph nor a metrics entry.
			if (!f.canDisplay(c)) continue;
			// The width is kept at least 1, so a zero-width character still takes a column.
			int w = Math.max(1, fm.charWidth(c));
			if (x > 127) {
				x = 0;
				y += height;
			}
			if (y > 127) throw new IllegalStateException("font " + id + " does not fit a glyph page");
			placed.add(new long[] {c, x, y, w});
			x += w;
			pageWidth = Math.max(pageWidth, x);
		}
		if (placed.size() > 255) throw new IllegalStateException("font " + id + " has too many glyphs");
		for (int page = 0; page < colors.length; page++) {
			int rgb = colors[page];
			// The palette has two entries: black at index 0, which the last argument makes
			// transparent, and the page colour at index 1; each byte cast keeps one 8-bit channel.
			IndexColorModel model = new IndexColorModel(1, 2, new byte[] {0, (byte) (rgb >> 16)},
					new byte[] {0, (byte) (rgb >> 8)}, new byte[] {0, (byte) rgb}, 0);
			BufferedImage image = new BufferedImage(pageWidth, y + height, BufferedImage.TYPE_BYTE_BINARY, model);
			Graphics2D g = image.createGraphics();
			// Antialiasing is off because a binary image holds only these two colours.
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			g.setFont(f);
			g.setColor(new Color(rgb));
			// drawString takes a baseline, so each glyph is drawn at its row top plus ascent.
			for (long[] p : placed) g.drawString(String.valueOf((char) p[0]), (int) p[1], (int) p[2] + ascent);
			// The page number is appended to the font id: font 2 writes mf20.png and mf21.png.
			ImageIO.write(image, "png", new File(OUT, "mf" + id + page + ".png"));
		}
		DataOutputStream out = open("mf" + id);
		out.writeByte(height);
		out.writeByte(ascent);
		out.writeByte(placed.size());
		// Bits from high to low are char 16, then x, y, width, height, spacing and descent at 8
		// each. For example, 'A' (65) at x 10, y 0, width 7, height 12, descent 3 packs to
		// 0x00410A00070C0003.
		for (long[] p : placed) {
			// char, x, y, width, height, spacing, y offset of the glyph's bottom below the baseline
			out.writeLong(p[0] << 48 | p[1] << 40 | p[2] << 32 | p[3] << 24 | (long) height << 16 | 0 << 8 | descent);
		}
		out.close();
	}

	// ---- pictures p<N>: flat colours ----

	static void picture(int id, int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		// The file name has no extension, but its content is PNG.
		ImageIO.write(image, "png", new File(OUT, "p" + id));
	}

	/**
	 * Picture ids 11 to 18 (ACTORS plus each colour) stay below BATTLE at 20.
	 */
	static final int UI = 2, PLATE = 4, LIT = 5, ICON = 6, RED = 7, BLUE = 8, EFFECT = 9, TILES = 10, ACTORS = 11;
	static final int SKY = 59, HILLS = 21, GROUND = 22, BATTLE = 20;
	static final int[] ACTOR_COLORS = {0xC03030, 0x3070D0, 0x30A040, 0xD0A020, 0x9040B0, 0x20A0A0, 0xE07020, 0x808080};

	static void pictures() throws IOException {
		picture(0, 176, 208, 0x102040);
		picture(1, 16, 16, 0xE0C040);
		picture(UI, 64, 64, 0x8F93A4);
		picture(PLATE, 128, 32, 0x3C5A96);
		picture(LIT, 128, 32, 0xC07820);
		picture(ICON, 32, 32, 0xE0C040);
		picture(RED, 32, 32, 0xC02020);
		picture(BLUE, 32, 32, 0x2040C0);
		picture(EFFECT, 32, 32, 0xF0F0F0);
		picture(BATTLE, 16, 16, 0x404040);
		picture(HILLS, 176, 60, 0x3C7A3C);
		picture(GROUND, 176, 40, 0x7A5A30);
		picture(SKY, 176, 123, 0x80B8F0);
		picture(60, 120, 120, 0x283048);
		picture(62, 88, 208, 0x1C2438);
		picture(64, 48, 48, 0x34405C);
		picture(66, 16, 16, 0x202838);
		picture(67, 150, 40, 0x5A3C78);
		picture(68, 120, 100, 0x3C5A96);
		for (int i = 0; i < ACTOR_COLORS.length; i++) picture(ACTORS + i, 32, 32, ACTOR_COLORS[i]);
		// the tileset: floor, wall and path, 16 x 16 each
		BufferedImage tiles = new BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tiles.createGraphics();
		// The cell index equals the tile value map writes: 0 floor, 1 wall, 2 path.
		int[] colors = {0x4A8C3A, 0x6E6E6E, 0xC8B070};
		for (int i = 0; i < colors.length; i++) {
			g.setColor(new Color(colors[i]));
			g.fillRect(i * 16, 0, 16, 16);
		}
		ImageIO.write(tiles, "png", new File(OUT, "p" + TILES));
	}

	// ---- anim.res: frames, compositions, sequences and tables ----

	static final List<int[]> frames = new ArrayList<>();
	/**
	 * In each list an entry's index is its id: frame and comp return it, and compositions and
	 * sequences refer to it.
	 */
	static final List<int[]> compositions = new ArrayList<>();
	static final List<short[]> sequences = new ArrayList<>();

	/**
	 * A frame record is {picture, source x, source y, width, height}; the source is always 0, 0,
	 * so a frame is the top-left corner of its picture.
	 */
	static int frame(int image, int w, int h) {
		frames.add(new int[] {image, 0, 0, w, h});
		return frames.size() - 1;
	}

	/**
	 * This only replaces an id that frame has already created; a higher id throws.
	 */
	static void setFrame(int id, int image, int w, int h) {
		frames.set(id, new int[] {image, 0, 0, w, h});
	}

	/**
	 * The frame goes in bits 20 and up; dx and dy are 10-bit two's complement, -512 to 511. For
	 * example, -8 & 0x3FF is 1016.
	 */
	static int part(int frame, int dx, int dy) {
		return frame << 20 | (dx & 0x3FF) << 10 | (dy & 0x3FF);
	}

	static short comp(int... parts) {
		compositions.add(parts);
		return (short) (compositions.size() - 1);
	}

	static void sequence(int id, short... steps) {
		while (sequences.size() <= id) sequences.add(null);
		sequences.set(id, steps);
	}

	static void animations() throws IOException {
		// These fill ids 0 to 1507 with 1 x 1 frames, so the fixed ids below can be overwritten in
		// place.
		for (int i = 0; i < 1508; i++) frame(UI, 1, 1);
		for (int i = 44; i <= 62; i++) setFrame(i, ICON, 10, 10);
		for (int i : new int[] {445, 451, 461, 467, 470, 474, 475, 476, 477, 484, 485}) setFrame(i, ICON, 12, 12);
		setFrame(444, EFFECT, 6, 20);
		setFrame(452, EFFECT, 6, 20);
		setFrame(459, ICON, 16, 4);
		setFrame(460, BLUE, 16, 4);
		setFrame(468, RED, 16, 12);
		setFrame(469, BLUE, 16, 12);
		setFrame(471, UI, 16, 16);
		setFrame(473, BLUE, 16, 8);
		setFrame(808, EFFECT, 20, 6);
		setFrame(856, EFFECT, 20, 6);
		setFrame(1462, LIT, 20, 16);
		setFrame(1463, PLATE, 20, 16);
		for (int i : new int[] {1464, 1478, 1479, 1480}) setFrame(i, ICON, 12, 10);
		setFrame(1465, UI, 12, 12);
		setFrame(1466, UI, 12, 12);
		setFrame(1467, ICON, 4, 6);
		for (int i : new int[] {1468, 1469, 1470, 1471, 1472, 1473, 1474, 1475, 1494}) setFrame(i, ICON, 20, 20);
		setFrame(1476, LIT, 28, 28);
		setFrame(1477, PLATE, 28, 28);
		setFrame(1496, UI, 28, 28);
		setFrame(1481, PLATE, 20, 15);
		setFrame(1482, BLUE, 20, 15);
		setFrame(1483, RED, 20, 15);
		setFrame(1484, UI, 24, 17);
		setFrame(1485, ICON, 24, 17);
		setFrame(1486, PLATE, 16, 24);
		for (int i : new int[] {1487, 1488, 1489, 1490, 1491, 1492, 1493, 1495}) setFrame(i, ICON, 12, 12);
		for (int i = 1497; i <= 1504; i++) setFrame(i, UI, 8, 8);
		setFrame(1505, PLATE, 120, 14);
		setFrame(1506, LIT, 120, 14);
		setFrame(1507, PLATE, 32, 16);

		// These are the first ids after the fixed block: box is 1508 and dot is 1509.
		int box = frame(UI, 16, 16), dot = frame(EFFECT, 4, 4);
		short generic = comp(part(box, -8, -8));
		// Ids 0 to 404 all start as this one-step sequence; later calls replace particular ids.
		for (int i = 0; i < 405; i++) sequence(i, generic);

		// the loading spinner: a dot going round a box
		int[][] round = {{-6, -6}, {-2, -6}, {2, -6}, {2, -2}, {2, 2}, {-2, 2}, {-6, 2}, {-6, -2}};
		short[] spinner = new short[8];
		for (int i = 0; i < 8; i++) spinner[i] = comp(part(box, -8, -8), part(dot, round[i][0], round[i][1]));
		sequence(404, spinner);
		short[] gauge = new short[8];
		int bar = frame(BLUE, 16, 4);
		// Step i overlays a 2i + 2 pixel strip on the 16-pixel bar, so it grows 2, 4 … 16; each
		// call creates a new frame.
		for (int i = 0; i < 8; i++) gauge[i] = comp(part(bar, -8, -4), part(frame(ICON, 2 * i + 2, 4), -8, -4));
		sequence(119, gauge);
		int orb = frame(BLUE, 8, 8);
		sequence(154, comp(part(orb, -4, -4)), comp(part(orb, -4, -5)));
		int fire = frame(RED, 16, 16);
		sequence(155, comp(part(fire, -8, -12)), comp(part(fire, -8, -16)));
		sequence(172, comp(part(fire, -8, -16)), comp(part(fire, -8, -15)));
		int shot = frame(EFFECT, 20, 6);
		// comp is called inside the loop, so each of the four ids gets its own two compositions.
		for (int s : new int[] {115, 153, 337, 385}) sequence(s, comp(part(shot, 0, -3)), comp(part(shot, 0, -2)));
		int spark = frame(ICON, 12, 12);
		sequence(120, comp(part(spark, -6, -6)), comp(part(spark, -5, -5)));
		int smoke = frame(UI, 16, 16);
		sequence(178, comp(part(smoke, -8, -8)), comp(part(smoke, -8, -9)));
		int hit = frame(ICON, 16, 16);
		for (int s : new int[] {116, 117, 118, 149}) sequence(s, comp(part(hit, -8, -8)), comp(part(hit, -6, -6)), comp(part(hit, -4, -4)));
		int blast = frame(RED, 24, 24);
		sequence(179, comp(part(blast, -12, -12)), comp(part(blast, -10, -10)), comp(part(blast, -8, -8)));
		sequence(402, comp(part(frame(UI, 16, 24), -8, -16)));

		// the battle background, one lane a step: ground, hills, sky
		int ground = frame(GROUND, 176, 40), hills = frame(HILLS, 176, 60), hillsEnd = frame(HILLS, 88, 60), sky = frame(SKY, 176, 123);
		// Sequence 403 is the id every map writes as its background. The ground is drawn twice to
		// span 352 pixels; the hills span 176 + 88.
		sequence(403, comp(part(ground, 0, -40), part(ground, 176, -40)),
				comp(part(hills, 0, -80), part(hillsEnd, 176, -80)), comp(part(sky, 0, -123)));

		// one set of 16 sequences per actor colour; table t takes colour t % 8
		int base = sequences.size();
		// base is 405 here, since ids 0 to 404 exist. Colour c owns ids base + 16c through base +
		// 16c + 15.
		for (int c = 0; c < ACTOR_COLORS.length; c++) {
			int walker = frame(ACTORS + c, 16, 24), unit = frame(ACTORS + c, 24, 32), fallen = frame(ACTORS + c, 32, 8);
			int weapon = frame(EFFECT, 14, 4);
			short walk1 = comp(part(walker, -8, -16)), walk2 = comp(part(walker, -8, -17));
			short stand1 = comp(part(unit, -12, -32)), stand2 = comp(part(unit, -12, -33));
			short swing = comp(part(unit, -12, -32), part(weapon, 10, -20));
			short cast = comp(part(unit, -12, -32), part(spark, -6, -46));
			short down = comp(part(fallen, -16, -8));
			// Columns 0 to 3 walk; 7, 9 and 13 swing; 11 and 12 cast; 15 falls; every other column
			// idles.
			for (int col = 0; col < 16; col++) {
				switch (col) {
					case 0: case 1: case 2: case 3: sequence(base + c * 16 + col, walk1, walk2); break;
					case 7: case 9: case 13: sequence(base + c * 16 + col, stand1, swing, swing); break;
					case 11: case 12: sequence(base + c * 16 + col, stand1, cast, cast); break;
					case 15: sequence(base + c * 16 + col, stand1, down, down); break;
					default: sequence(base + c * 16 + col, stand1, stand2); break;
				}
			}
		}

		// The three counts come first, then frames at 6 bytes each, compositions as a count byte
		// plus ints, and sequences as a count byte plus shorts.
		DataOutputStream out = open("anim.res");
		out.writeShort(frames.size());
		out.writeShort(compositions.size());
		out.writeShort(sequences.size());
		for (int[] f : frames) {
			// Each field takes one byte, so a width of 176 is written as its low eight bits.
			out.writeByte(f[0]);
			out.writeByte(f[1]);
			out.writeByte(f[2]);
			out.writeByte(f[3]);
			out.writeByte(f[4]);
			out.writeByte(0);
		}
		for (int[] c : compositions) {
			out.writeByte(c.length);
			for (int p : c) out.writeInt(p);
		}
		for (short[] s : sequences) {
			out.writeByte(s.length);
			for (short step : s) out.writeShort(step);
		}
		// Table t, column col names sequence base + (t % 8) * 16 + col. For example, t 10, column
		// 3 gives 405 + 32 + 3 = 440.
		int tables = 128;
		out.writeShort(tables);
		out.writeShort(16);
		for (int t = 0; t < tables; t++) {
			for (int col = 0; col < 16; col++) out.writeShort(base + (t % ACTOR_COLORS.length) * 16 + col);
		}
		out.close();
	}

	// ---- maps m<N>: '.' floor, 'W' wall, ':' path ----

	static void map(int id, int w, int h, String[] rows) throws IOException {
		DataOutputStream out = open("m" + id);
		// The header holds the tileset picture, background sequence 403, a zero, then width and
		// height.
		out.writeByte(TILES);
		out.writeShort(403);
		out.writeShort(0);
		out.writeShort(w);
		out.writeShort(h);
		for (String row : rows) {
			// Each character becomes one byte; anything other than 'W' or ':' becomes floor 0.
			for (char c : row.toCharArray()) out.writeByte(c == 'W' ? 1 : c == ':' ? 2 : 0);
		}
		// block bits: tileset cell 1 (the wall) blocks
		out.writeByte(1);
		// Bit n stands for tileset cell n, so 0x02 sets only cell 1.
		out.writeByte(0x02);
		// lookup entries: tileset cell, orientation, no overlay
		out.writeByte(3);
		// The entry index matches the tile values written above.
		for (int cell = 0; cell < 3; cell++) {
			out.writeByte(cell);
			out.writeByte(0);
			out.writeByte(255);
		}
		out.close();
	}

	// ---- entis.mid: a short looped tune ----

	static void music() throws IOException {
		// Each note is a note-on at delta 0, velocity 80, then a note-off after the
		// variable-length delta 0x83 0x60 = 3 × 128 + 96 = 480 ticks, one quarter note at this
		// file's division.
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		int[] notes = {60, 64, 67, 72, 67, 64};
		for (int note : notes) {
			track.write(new byte[] {0, (byte) 0x90, (byte) note, 80});
			track.write(new byte[] {(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
		}
		// This is the end-of-track meta event, which must close the track.
		track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
		DataOutputStream out = open("entis.mid");
		// The header chunk is 6 bytes long: format 0, one track, 480 ticks per quarter note.
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(480);
		out.writeBytes("MTrk");
		// The chunk length must equal the bytes that follow, which is why the track is built in
		// memory first.
		out.writeInt(track.size());
		track.writeTo(out);
		out.close();
	}

	/**
	 * The caller closes the stream; writes go straight to the file without buffering.
	 */
	static DataOutputStream open(String name) throws IOException {
		return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
	}
}
