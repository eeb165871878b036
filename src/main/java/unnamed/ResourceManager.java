/*
 * Loads and caches game resources: fonts, texts, animation frame tables and numbered images,
 * reading each file from the application jar or else downloading it from a server. advance runs
 * one loading stage per call (fonts; texts and image 67; animations), and isDone and getProgress
 * report the stage out of 4. Images live in 100 slots under a byte budget of 600000;
 * ensureImageLoaded evicts least recently used images before loading, and every image drawing or
 * size method calls it first. Animation frames are longs packing an image region, size and
 * transform, and transformed regions are pre-rendered into a variant cache keyed by the same
 * packing. initCache creates the arrays the image methods index and must run first.
 */
package unnamed;

import game.EntisAge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceManager {
    /**
     * Set before each server attempt and again after an I/O error; still true when openStream's
     * loop ends, it makes openStream throw.
     */
    public static boolean reconnecting = false;

    /**
     * Runs from 0 to 4; stage 0 loads nothing.
     */
    private static int stage = 0;
    /**
     * Same layout as packImageKey: signed image id in bits 56-63, source x 40-55, source y 24-39,
     * width 16-23, height 8-15, transform 0-7.
     */
    private static long[] frameData;
    /**
     * Each int packs a frame index in bits 20-31 and signed 10-bit dx and dy offsets, decoded by
     * drawParts.
     */
    private static int[][] frameParts;
    /**
     * Per frame, indexes into frameParts.
     */
    private static short[][] framePositions;
    private static short[][] frameTables;

    /**
     * images, imageSizes and imageLastUsed are parallel arrays indexed by image id; a size of -1
     * means not yet measured.
     */
    private static Image[] images;
    private static int[] imageSizes;
    private static long[] imageLastUsed;
    /**
     * Maps a packed Long key to its pre-rendered transformed image.
     */
    private static Hashtable variantCache = new Hashtable();

    /**
     * The lines before the first section header in the text file; null until loaded, in which case
     * getText uses built-in strings.
     */
    private static String[] texts = null;
    private static Hashtable textTables = new Hashtable();

    /**
     * The jar stream last opened; openStream closes it before opening the next, so only one is
     * read at a time.
     */
    private static InputStream currentStream = null;
    /**
     * Sum of imageSizes for the images currently loaded.
     */
    private static int cacheBytes;

    /**
     * Each call runs the current stage then increments it; four calls reach stage 4, and
     * getProgress steps 0, 25, 50, 75, 100.
     */
    public static boolean advance() throws BattleException {
        switch (stage) {
            case 1:
                BitmapFont.loadFont(0);
                BitmapFont.loadFont(1);
                BitmapFont.loadFont(2);
                break;

            case 2:
                try {
                    // A missing or failed text file is ignored so image 67 and the later stages
                    // still load.
                    loadTextFile("txt.txt");
                } catch (IOException ex) {
                }

                ensureImageLoaded(67);
                break;

            case 3:
                loadAnimations();
                break;
        }

        stage++;
        return isDone();
    }

    public static boolean isDone() {
        if (stage >= 4) return true;
        return false;
    }

    public static int getProgress() {
        return 100 * stage / 4;
    }

    /**
     * File layout: three unsigned short counts (frames, parts, positions), 6 bytes per frame, each
     * part list as a byte count plus ints, each position list as a byte count plus shorts, then a
     * table count and one shared row length followed by the shorts. If the file is absent the
     * arrays stay null.
     */
    private static void loadAnimations() throws BattleException {
        InputStream in;

        if ((in = openStream("anim.res")) != null) {
            DataInputStream data = new DataInputStream(in);

            try {
                frameData = new long[data.readUnsignedShort()];
                frameParts = new int[data.readUnsignedShort()][];
                framePositions = new short[data.readUnsignedShort()][];

                for (int i = 0; i < frameData.length; i++) {
                    // Source x and y come from one unsigned byte each, so file frames reach only
                    // 0-255 though their fields are 16 bits wide.
                    frameData[i] = (((long) data.readByte()) << 56)
                            | (((long) data.readUnsignedByte()) << 40)
                            | (((long) data.readUnsignedByte()) << 24)
                            | (((long) data.readUnsignedByte()) << 16)
                            | (((long) data.readUnsignedByte()) << 8)
                            | data.readByte();
                }

                for (int i = 0; i < frameParts.length; i++) {
                    frameParts[i] = new int[data.readUnsignedByte()];

                    for (int j = 0; j < frameParts[i].length; j++) {
                        frameParts[i][j] = data.readInt();
                    }
                }

                for (int i = 0; i < framePositions.length; i++) {
                    framePositions[i] = new short[data.readUnsignedByte()];

                    for (int j = 0; j < framePositions[i].length; j++) {
                        framePositions[i][j] = data.readShort();
                    }
                }

                frameTables = new short[data.readShort()][];
                short tableLength = data.readShort();

                for (int i = 0; i < frameTables.length; i++) {
                    frameTables[i] = new short[tableLength];

                    for (int j = 0; j < tableLength; j++) {
                        frameTables[i][j] = data.readShort();
                    }
                }
            }
            catch (IOException ex) {
            }
        }
    }

    private static long getFrameData(int frame) {
        // A frame past the end reads as 0, an empty frame.
        if (frame >= frameData.length) {
            return 0L;
        }

        return frameData[frame];
    }

    /**
     * Indexes past the end give null rather than throwing.
     */
    private static int[] getFrameParts(int part) {
        if (part >= frameParts.length) {
            return null;
        }

        return frameParts[part];
    }

    private static short[] getFramePositions(int position) {
        if (position >= framePositions.length) {
            return null;
        }

        return framePositions[position];
    }

    private static short[] getFrameTable(int table) {
        if (table >= frameTables.length) {
            return null;
        }

        return frameTables[table];
    }

    /**
     * The frame's position list gives, for the part number, the index of its part list.
     */
    public static int[] getPartParts(int frame, int part) {
        return getFrameParts(getFramePositions(frame)[part]);
    }

    public static int getPartCount(int frame) {
        return getFramePositions(frame).length;
    }

    /**
     * Returns -1 when the table does not exist or the index is past its row.
     */
    public static int getTableValue(int table, int index) {
        short[] values;

        if ((values = getFrameTable(table)) != null && index < values.length) {
            return values[index];
        }

        return -1;
    }

    public static void drawFrame(Graphics g, int frame, boolean mirror, int x, int y) {
        drawPacked(g, getFrameData(frame), mirror, x, y);
    }

    /**
     * Mirroring flips the transform's lowest bit and moves x left by the width, so the image ends
     * at x: width 20 at x 100 covers 80 to 100.
     */
    private static void drawPacked(Graphics g, long data, boolean mirror, int x, int y) {
        byte imageId = (byte) ((data >> 56) & 0xFF);
        byte transform = (byte) (data & 0xFF);

        drawSprite(g, imageId, (short) ((data >> 40) & 0xFFFF),
                (short) ((data >> 24) & 0xFFFF),
                (short) ((data >> 16) & 0xFF),
                (short) ((data >> 8) & 0xFF),
                GraphicsUtil.mapOrientation(mirror ? (transform ^ 1) : transform),
                mirror ? (x - (short) ((data >> 16) & 0xFF)) : x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A frame past the end gives 0.
     */
    public static int getFrameWidth(int frame) {
        return (short) ((getFrameData(frame) >> 16) & 0xFF);
    }

    public static int getFrameHeight(int frame) {
        return (short) ((getFrameData(frame) >> 8) & 0xFF);
    }

    /**
     * Offsets are 10-bit two's complement in -512..511: a field of 1020 is -4. Mirroring negates
     * dx so parts lay out to the left.
     */
    public static void drawParts(Graphics g, int[] parts, boolean mirror, int x, int y) {
        for (int i = 0; i < parts.length; i++) {
            int part;
            short dx = (short) (((part = parts[i]) >> 10) & 0x3FF);

            if (dx > 511) {
                dx = (short) (dx - 1024);
            }

            short dy;

            if ((dy = (short) (part & 0x3FF)) > 511) {
                dy = (short) (dy - 1024);
            }

            drawPacked(g, getFrameData((short) ((part >> 20) & 0xFFF)), mirror,
                    x + (mirror ? -dx : dx),
                    y + dy);
        }
    }

    /**
     * Sizes are reset only here, so measured sizes outlive the image drops done by initImages.
     */
    public static void initCache() {
        initImages();

        imageSizes = new int[100];
        for (int i = 0; i < imageSizes.length; i++) {
            imageSizes[i] = -1;
        }
    }

    /**
     * Draws nothing when the image could not be loaded.
     */
    public static void drawImage(Graphics g, int imageId, int x, int y, int anchor) {
        ensureImageLoaded(imageId);
        if (images[imageId] == null) return;
        GraphicsUtil.drawImage(g, images[imageId], x, y, anchor);
    }

    /**
     * Mirroring draws the whole image with transform code 2 through GraphicsUtil.
     */
    public static void drawImageMode(Graphics g, int imageId, int x, int y, boolean mirror) {
        ensureImageLoaded(imageId);
        if (images[imageId] == null) return;

        if (!mirror) {
            GraphicsUtil.drawImage(g, images[imageId], x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            GraphicsUtil.drawTransformed(g, images[imageId],
                    0, 0,
                    images[imageId].getWidth(), images[imageId].getHeight(),
                    2, x, y);
        }
    }

    /**
     * Only fills the variant cache ahead of drawing; transform 0 caches nothing.
     */
    public static void cachePackedImage(int imageId, int srcX, int srcY,
            int width, int height, int transform) {
        getVariantKey(packImageKey(imageId, srcX, srcY, width, height, transform));
    }

    // Transformed regions are rendered once into a cached image whose background color is made transparent.
    private static Long getVariantKey(long key) {
        // The packed key doubles as the cache key, so equal region, size and transform share one
        // rendered image.
        Long variantKey = new Long(key);
        int transform = (byte) (key & 0xFF);

        if (transform != 0 && !variantCache.containsKey(variantKey)) {
            int imageId = (byte) ((key >> 56) & 0xFF);

            ensureImageLoaded(imageId);
            // If the source image is unavailable nothing is cached and the key is returned as is.
            if (images[imageId] == null) return variantKey;

            int width = (short) ((key >> 16) & 0xFF);
            int height = (short) ((key >> 8) & 0xFF);
            int srcX = (short) ((key >> 40) & 0xFFFF);
            int srcY = (short) ((key >> 24) & 0xFFFF);
            int[] rgb = new int[width * height];
            Image img = Image.createImage(width, height);
            Graphics graphics = img.getGraphics();
            // The fill color is converted to what the display actually stores, so the getRGB
            // pixels compared by clearColor match it exactly.
            int backgroundRGB = GraphicsUtil.displayColor(graphics, 0xFF60FF);

            graphics.setColor(backgroundRGB);
            graphics.fillRect(0, 0, width, height);
            GraphicsUtil.drawTransformed(graphics, images[imageId],
                    srcX, srcY, width, height, transform, 0, 0);
            img.getRGB(rgb, 0, width, 0, 0, width, height);
            clearColor(rgb, backgroundRGB);
            variantCache.put(variantKey, Image.createRGBImage(rgb, width, height, true));
        }

        return variantKey;
    }

    /**
     * Fields are ORed without masking, so each value must fit its bits: width, height and
     * transform in 8, source x and y in 16, image id in 8.
     */
    private static long packImageKey(int imageId, int srcX, int srcY,
            int width, int height, int transform) {
        return (((long) imageId) << 56)
                | (((long) srcX) << 40)
                | (((long) srcY) << 24)
                | (((long) width) << 16)
                | (((long) height) << 8)
                | transform;
    }

    public static void clearVariantCache() {
        variantCache.clear();
    }

    /**
     * RIGHT and BOTTOM anchors shift by the full width or height: BOTTOM | RIGHT, width 16, x 50
     * puts the left edge at 34. Other anchor bits cause no shift.
     */
    public static void drawSprite(Graphics g, int imageId, int offsetX, int offsetY, int width,
            int height, int transform, int x, int y, int anchor) {
        ensureImageLoaded(imageId);
        if (images[imageId] == null) return;

        int shiftX = width * ((anchor & Graphics.RIGHT) / Graphics.RIGHT);
        int shiftY = height * ((anchor & Graphics.BOTTOM) / Graphics.BOTTOM);
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();

        // With a translated context or a clip covering the full 176x208 screen the clip is
        // replaced by the region; otherwise it is intersected with the current clip.
        if ((translateX != 0 || translateY != 0) || (clipWidth == 176 && clipHeight == 208)) {
            g.setClip(x - shiftX, y - shiftY, width, height);
        } else {
            g.clipRect(x - shiftX, y - shiftY, width, height);
        }

        x -= shiftX;
        y -= shiftY;

        if (transform != 0) {
            long key = packImageKey(imageId, offsetX, offsetY, width, height, transform);
            g.drawImage((Image) variantCache.get(getVariantKey(key)), x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // The whole source image is drawn shifted so the requested region lands at x, y, and
            // the clip keeps the rest hidden.
            g.drawImage(images[imageId], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
        }

        BaseCanvas.resetClip(g);
    }

    /**
     * Both size getters return 0 when the image cannot be loaded.
     */
    public static int getImageWidth(int imageId) {
        ensureImageLoaded(imageId);

        return images[imageId] == null ? 0 : images[imageId].getWidth();
    }

    public static int getImageHeight(int imageId) {
        ensureImageLoaded(imageId);

        return images[imageId] == null ? 0 : images[imageId].getHeight();
    }

    /**
     * Reserves the known size, or 30000 bytes for an unmeasured image, before loading; measures
     * the image (100x150 gives 30000) and adds it to cacheBytes. The use time is updated on every
     * call so eviction drops the least recently used image.
     */
    public static void ensureImageLoaded(int imageId) {
        if (images[imageId] == null) {
            if (imageSizes[imageId] == -1) {
                reserveCache(30000);
            } else {
                reserveCache(imageSizes[imageId]);
            }

            try {
                images[imageId] = loadImage(imageId);
            } catch (BattleException ex) {
                EntisAge.instance.engine.currentScreen.showDialog("Нет связи с сервером",
                        "Извините, в данный момент сетевое взаимодействие " +
                        "невозможно или выбрана неверная точка доступа. " +
                        "Используйте точку доступа internet. " +
                        "Вы можете настроить ее самостоятельно или позвонить " +
                        "в справочно-информационную службу своего региона.",
                        9);
                // On failure the slot stays null; the callers draw nothing and measure it as 0.
                return;
            }

            if (images[imageId] == null) return;

            if (imageSizes[imageId] == -1) {
                // 2 = bytes per pixel
                imageSizes[imageId] = images[imageId].getWidth() * images[imageId].getHeight() * 2;
            }

            cacheBytes += imageSizes[imageId];
        }

        imageLastUsed[imageId] = System.currentTimeMillis();
    }

    /**
     * Drops every image and cached variant but keeps imageSizes.
     */
    public static void initImages() {
        clearVariantCache();
        images = new Image[100];
        cacheBytes = 0;
        imageLastUsed = new long[100];
    }

    /**
     * Evicts until the loaded bytes plus amount fit within 600000.
     */
    private static void reserveCache(int amount) {
        while (cacheBytes + amount > 600000) {
            evictOldestImage();
        }
    }

    /**
     * Starts from the first loaded slot, then picks the one with the smallest last-use time.
     */
    private static void evictOldestImage() {
        int oldestIndex;

        for (oldestIndex = 0; oldestIndex < images.length; oldestIndex++) {
            if (images[oldestIndex] != null) {
                break;
            }
        }

        for (int i = oldestIndex + 1; i < images.length; i++) {
            if (images[i] != null) {
                if (imageLastUsed[i] < imageLastUsed[oldestIndex]) {
                    oldestIndex = i;
                }
            }
        }

        unloadImage(oldestIndex);
    }

    private static void unloadImage(int imageId) {
        images[imageId] = null;
        imageLastUsed[imageId] = 0L;
        cacheBytes -= imageSizes[imageId];
    }

    /**
     * Reads file p<id>; an I/O error gives null while server failures propagate. currentStream is
     * cleared after closing so openStream does not close it again.
     */
    private static Image loadImage(int imageId) throws BattleException {
        Image image = null;

        try {
            currentStream = openStream("p" + imageId);
            image = Image.createImage(currentStream);
            currentStream.close();
            currentStream = null;
        } catch (IOException ex) {
        }

        return image;
    }

    /**
     * Any exception, such as texts still null or id past the end, returns a built-in string: ids
     * 137, 138 and 2 have their own, all others share one.
     */
    public static String getText(int id) {
        try {
            return texts[id];
        } catch (Exception ex) {
            if (id == 137)
                return "Далее";

            if (id == 138)
                return "В начало";

            if (id == 2)
                return "Ошибка";

            return "Выход";
        }
    }

    /**
     * The table name is the whole header line, including its '['.
     */
    public static String getSectionLine(String tableName, int index) {
        String[] table = (String[]) textTables.get(tableName);
        return table[index];
    }

    public static String[] getTextLines(String tableName) {
        return (String[]) textTables.get(tableName);
    }

    /**
     * Reads two-byte chars, dropping the first char of the file and the char after each '\r'.
     * Example: "a", "[x]", "b", "c" as lines give texts ["a"] and table "[x]" of ["b", "c"]. With
     * no header at all, texts stays null and every line goes under the empty name.
     */
    private static void loadTextFile(String name)
            throws BattleException, IOException {
        String line;
        Vector lines = new Vector();
        InputStream in;
        String tableName = "";
        char ch;

        if ((in = openStream(name)) == null) {
            return;
        }

        DataInputStream data = new DataInputStream(in);

        data.readChar();
        line = "";
        while (true) {
            try {
                while ((ch = data.readChar()) != '\r')
                    line += ch;
            } catch (EOFException ex) {
                break;
            }

            // A line starting with '[' names the next table; the lines before the first one are the plain texts.
            if (line.length() != 0 && line.charAt(0) == '[') {
                String[] t = new String[lines.size()];
                lines.copyInto(t);

                // Only the first section becomes texts; on a later load it is stored under the
                // empty name.
                if (texts == null) {
                    texts = t;
                } else {
                    textTables.put(tableName, t);
                }

                lines = new Vector();
                tableName = line;
            } else {
                lines.addElement(line);
            }

            line = "";
            try {
                data.readChar();
            } catch (EOFException ex) {
                break;
            }
        }

        // A last line without '\r' is kept.
        if (line.length() > 0) {
            lines.addElement(line);
        }

        String[] t = new String[lines.size()];
        lines.copyInto(t);
        textTables.put(tableName, t);
    }

    /**
     * Closes the previous jar stream, then tries the jar resource "/" + path. Otherwise it
     * requests the file from the server at most twice, sending a request marker, the path and two
     * client identifiers, and reads an unsigned short length (at most 65535) then the bytes. A
     * downloaded file returns as an in-memory stream not held in currentStream.
     */
    public static InputStream openStream(String path)
            throws BattleException {
        int size = 0;
        byte[] bytes = null;
        StreamConnection connection;
        DataOutputStream output;
        DataInputStream input;

        if (currentStream != null) {
            try {
                currentStream.close();
            } catch (IOException ex) {
            }
        }

        currentStream = "".getClass().getResourceAsStream("/" + path);

        if (currentStream != null) {
            return currentStream;
        } else {
            bytes = null;
        }

        // Not bundled: request it from the server, trying again once after an I/O error.
        reconnecting = true;

        for (int i = 0; i < 2 && reconnecting; i++) {
            reconnecting = false;

            try {
                if ((connection = ConnectionOpener.open(EntisAge.getBaseUrl())) == null) {
                    BitmapFont.loadFont(0);
                    // No connection fails at once without a second attempt, after reloading font
                    // 0.
                    throw new BattleException();
                }

                output = ((OutputConnection) connection).openDataOutputStream();
                input = ((InputConnection) connection).openDataInputStream();

                output.writeUTF("?_ADVANCED_REQUEST");
                output.writeUTF(path);
                output.writeUTF("nok6680");
                output.writeUTF(getClientId());
                output.flush();

                bytes = new byte[size = input.readUnsignedShort()];
                // Progress ticks once per character of the loading word: 4000 bytes with step 500
                // tick 8 times. The size test runs first, so a step of 0 for files under 8 bytes
                // is never used in the modulo.
                int progressStep = bytes.length / "Загрузка".length();

                for (int j = 0; j < bytes.length; j++) {
                    bytes[j] = input.readByte();

                    if (bytes.length > 500 && j % progressStep == 0) {
                        EntisAge.instance.engine.currentScreen.showLoadingText();
                        BaseCanvas.advanceLoadingProgress();
                    }
                }

                BaseCanvas.resetLoadingProgress();

                output.close();
                input.close();
                connection.close();
            } catch (IOException ex) {
                BitmapFont.loadFont(0);
                reconnecting = true;
            } catch (SecurityException ex) {
                // A security refusal shows the network prompt and leaves reconnecting false, so no
                // bytes arrive and null is returned.
                EntisAge.instance.engine.showNetworkPrompt();
            }
        }

        if (reconnecting) {
            throw new BattleException();
        }

        if (bytes == null) {
            return null;
        }

        return new ByteArrayInputStream(bytes, 0, size);
    }

    private static String getClientId() {
        return "nival";
    }

    /**
     * Reads until the buffer is full or read returns -1; at end of stream the remaining bytes keep
     * their old values.
     */
    public static void readFully(InputStream input, byte[] buffer)
            throws IOException {
        int byteCount = 0;
        int bytesReadTotal = 0;

        while ((byteCount != -1) && (bytesReadTotal < buffer.length)) {
            byteCount = input.read(buffer, bytesReadTotal,
                    buffer.length - bytesReadTotal);
            bytesReadTotal += byteCount;
        }
    }

    /**
     * Compares only the color bits and makes matching pixels fully transparent.
     */
    private static void clearColor(int[] pixels, int rgb) {
        for (int i = pixels.length; i > 0; i--) {
            if ((pixels[i - 1] & 0xFFFFFF) == rgb) {
                pixels[i - 1] = 0x00000000;
            }
        }
    }
}
