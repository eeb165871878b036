/*
 * Loads a palette PNG from a stream, changes the palette colours that match a given list, and
 * decodes the result into an Image. The bytes go from readAll into replacePalette, which finds the
 * first "PLTE" tag with indexOf and rewrites matching RGB triples in place. writeCrc then
 * recomputes that chunk's CRC using crcTable, and createImage decodes the patched buffer. The
 * static block fills crcTable when the class loads, so the table exists before any CRC is
 * computed.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngRecolor {
    /**
     * The first match in the buffer is taken as the palette chunk type, with its 4-byte length
     * just before it and the RGB entries just after it.
     */
    private static final byte[] plteTag = "PLTE".getBytes();
    /**
     * 256 precomputed CRC-32 values, one per byte value, built once by initCrcTable.
     */
    private static int[]        crcTable;

    static {
        initCrcTable();
    }

    /**
     * oldColors and newColors are paired by index as 0xRRGGBB values; the result is null if the
     * platform cannot decode the patched bytes.
     */
    public static Image loadRecolored(final InputStream is, final int[] oldColors, final int[] newColors) {
        return decodeRecolored(readAll(is), oldColors, newColors);
    }

    private static Image decodeRecolored(byte[] buffer, final int[] oldColors, final int[] newColors) {
        replacePalette(buffer, oldColors, newColors);
        return createImage(buffer);
    }

    private static void replacePalette(byte[] buffer, final int[] oldColors, final int[] newColors) {
        final int plteOffset = indexOf(buffer, plteTag);
        // An image with no palette (e.g. truecolor) is left as it is.
        if (plteOffset < 0) {
            return;
        }
        // The chunk length counts bytes and each palette entry is 3 bytes, so a length of 48 gives
        // 16 colours.
        final int colorCount = readInt(buffer, plteOffset - 4) / 3;

        // offset starts just past the 4-byte tag, at the first RGB triple, and advances one triple
        // per entry.
        for (int i = 0, offset = plteOffset + 4; i < colorCount; i++, offset += 3) {
            // readInt takes 4 bytes and the shift drops the fourth (the next entry's red or the
            // CRC's first byte), so bytes FF 80 00 xx give 0xFF8000.
            int oldColor = readInt(buffer, offset) >>> 8;
            for (int j = 0; j < oldColors.length; j++) {
                // The first matching old colour wins; the break ignores any later duplicates in
                // oldColors.
                if (oldColor == oldColors[j]) {
                    buffer[offset    ] = (byte) ((newColors[j] >>> 16) & 0xFF);
                    buffer[offset + 1] = (byte) ((newColors[j] >>> 8 ) & 0xFF);
                    buffer[offset + 2] = (byte) ( newColors[j]        & 0xFF);
                    break;
                }
            }
        }

        // Palette bytes may have changed, so the chunk CRC is rewritten to match the new data.
        writeCrc(buffer, plteOffset, colorCount);
    }

    /**
     * Grows the result by reallocating after each read; any exception ends reading and keeps the
     * bytes gathered so far, and the result is null if nothing was read.
     */
    private static byte[] readAll(final InputStream is) {
        byte[] buffer = null;

        try {
            int sizeAll  = 0;

            final int bufferSize = 4096;
            final byte[] chunk = new byte[bufferSize];
            for (int size; (size = is.read(chunk)) > 0; ) {
                sizeAll += size;
                if (buffer != null) {
                    final byte[] oldBuffer = new byte[buffer.length];
                    System.arraycopy(buffer, 0, oldBuffer, 0, buffer.length);
                    buffer = null;
                    buffer = new byte[sizeAll];
                    System.arraycopy(oldBuffer, 0, buffer, 0, oldBuffer.length);
                    // Each new chunk is appended at sizeAll - size, right after the bytes already
                    // collected.
                    System.arraycopy(chunk, 0, buffer, sizeAll - size, size);
                } else {
                    buffer = new byte[size];
                    System.arraycopy(chunk, 0, buffer, 0, buffer.length);
                }
            }
        } catch (final Exception e) {
        }

        return buffer;
    }

    private static Image createImage(byte[] buffer) {
        Image image = null;
        try {
            image = Image.createImage(buffer, 0, buffer.length);
        } catch (final Exception e) {
            // nothing
        }
        return image;
    }

    private static int readInt(final byte[] buffer, final int offset) {
        return // big endian
                ((buffer[offset    ] & 0xFF) << 24) + 
                ((buffer[offset + 1] & 0xFF) << 16) +
                ((buffer[offset + 2] & 0xFF) <<  8) +
                ( buffer[offset + 3] & 0xFF);
    }

    private static void writeInt(final byte[] buffer, final int offset, final int value) {
        buffer[offset + 3] = (byte)  (value        & 0xFF);
        buffer[offset + 2] = (byte) ((value >>  8) & 0xFF);
        buffer[offset + 1] = (byte) ((value >> 16) & 0xFF);
        buffer[offset    ] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Plain byte-by-byte search that returns the start index of the first full match, or -1.
     */
    private static int indexOf(final byte[] buffer, final byte[] needle) {
        for (int i = 0; i < buffer.length; i++) {
            int offset = 0;

            while (buffer[i + offset] == needle[offset]) {
                if (++offset == needle.length) {
                    return i;
                }
            }
        }

        return -1;
    }

    private static void initCrcTable() {
        // CRC-32 lookup table

        crcTable = new int[256];

        // Standard reflected CRC-32 with polynomial 0xEDB88320, the CRC that PNG uses.
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int j = 0; j < 8; j++) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            crcTable[i] = c;
        }
    }

    private static int crc32Update(int crc, final byte[] buffer, final int offset, final int length) {
        int c = crc;

        for (int n = 0; n < length; n++) {
            // Folds one byte per step: the low byte of the running CRC XOR the data byte picks the
            // table entry.
            c = crcTable[(c ^ buffer[n + offset]) & 255] ^ (c >>> 8);
        }

        return c;
    }

    /**
     * PNG's CRC covers the chunk type and data but not the length field, starts from all ones and
     * is stored inverted.
     */
    private static void writeCrc(final byte[] buffer, final int offset, final int colorCount) {
        // chunk type plus palette data
        final int payloadLen = colorCount * 3 + 4;
        final int crc = crc32Update(0xFFFFFFFF, buffer, offset, payloadLen);
        // The CRC goes right after the palette data, where PNG expects it.
        writeInt(buffer, offset + payloadLen, crc ^ 0xFFFFFFFF);
    }
}
