/*
 * Decodes event commands from a DataInputStream. readCommand reads a type byte, builds an
 * EventCommand with it, and fills only the fields that type's payload carries; all other fields
 * keep their constructor defaults. Several layouts share helpers. readHeader, with readMeta,
 * serves types 3 and 6. readPackedValue reads an optional packed long, and readOptionalShorts
 * reads a masked array of ten shorts, which writeOptionalShorts writes back in the same form. Type
 * 38 fills the static skillTable, which lookupSkill later turns into level-scaled Location values.
 * readPackedValue also records each value it builds in the static lastPacked.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EventCommand
{
    public int intValue;
    public int itemId;
    public int counter;
    public int amount;
    public int targetId;
    public int typeId;
    public byte type;
    public byte rank;
    public byte mapId;
    public byte newLevel;
    public byte newHpPercent;
    public byte newMpPercent;
    public byte iconFlags;
    public short extraShort;
    public short tileX;
    public short tileY;
    public short itemCount;
    public short progress;
    public short goal;
    public String name;
    public String text;
    public String itemName;
    public String itemDesc;
    public String itemInfo;
    /**
     * Set to -1 when the stream's marker byte was zero; otherwise it holds the layout built by
     * readPackedValue.
     */
    public long packedValue;
    /**
     * Ten entries from readOptionalShorts for types 15 and 39; entries absent from the mask are
     * zero.
     */
    public short[] values;
    public ItemState extra;
    public Item spec;
    public Location pattern;
    /**
     * Several types set this from a flag byte, and it is true when that byte is zero. It stays
     * false for types that carry no flag.
     */
    public boolean enabled;
    /**
     * Raw bytes of a type 31 payload; the array is empty when the stored length was zero or
     * negative.
     */
    public byte[] data;
    /**
     * Shared by all commands. It holds the last value readPackedValue built and is left unchanged
     * when the marker byte is zero.
     */
    public static long lastPacked;
    /**
     * Shared rows of eleven shorts: a key followed by five base and per-level pairs, in the order
     * lookupSkill reads them.
     */
    public static short[][] skillTable;
    /**
     * The fields from here through role are filled only by readMeta, which means only for types 3
     * and 6.
     */
    public String internalName;
    public byte actorKind;
    public byte highlight;
    public byte hpPercent;
    public byte mpPercent;
    public short baseIndex;
    public byte level;
    public byte sightRange;
    public byte chaseRange;
    public byte role;
    
    /**
     * hpPercent and mpPercent default to 100 and highlight to 0 unless readMeta overwrites them.
     */
    public EventCommand(final byte type) {
        this.enabled = false;
        this.highlight = 0;
        this.hpPercent = 100;
        this.mpPercent = 100;
        this.sightRange = 0;
        this.chaseRange = 0;
        this.role = 0;
        this.type = type;
    }
    
    /**
     * Field order must match the stream: int, meta block, packed value, two shorts, then the int
     * type id.
     */
    private void readHeader(final DataInputStream dataInputStream) throws IOException {
        this.intValue = dataInputStream.readInt();
        this.readMeta(dataInputStream);
        this.packedValue = readPackedValue(dataInputStream);
        this.tileX = dataInputStream.readShort();
        this.tileY = dataInputStream.readShort();
        this.typeId = dataInputStream.readInt();
    }
    
    /**
     * Reads the leading type byte, then that type's payload field by field, with nothing between
     * fields. Each case must therefore read exactly the fields written, in the same order, or
     * every later read is misaligned. Types with no case here, such as 2 or 19, consume only the
     * type byte. An IOException from a short stream propagates and no command is returned.
     */
    public static EventCommand readCommand(final DataInputStream dataInputStream) throws IOException {
        final EventCommand eventCommand = new EventCommand(dataInputStream.readByte());
        switch (eventCommand.type) {
            case 0:
            case 1:
            case 37: {
                eventCommand.name = dataInputStream.readUTF();
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 3: {
                eventCommand.readHeader(dataInputStream);
                break;
            }
            case 4: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.tileX = dataInputStream.readShort();
                eventCommand.tileY = dataInputStream.readShort();
                break;
            }
            case 5:
            case 7:
            case 9:
            case 33: {
                eventCommand.intValue = dataInputStream.readInt();
                break;
            }
            case 6: {
                eventCommand.readHeader(dataInputStream);
                eventCommand.mapId = dataInputStream.readByte();
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 8: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.packedValue = readPackedValue(dataInputStream);
                break;
            }
            case 10: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.extra = ItemState.read(dataInputStream);
                break;
            }
            case 11:
            case 12:
            case 40: {
                eventCommand.intValue = dataInputStream.readInt();
                // Type 11 has no name string, only the int and the text; types 12 and 40 read a
                // name between them.
                if (eventCommand.type != 11) {
                    eventCommand.name = dataInputStream.readUTF();
                }
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 13: {
                eventCommand.spec = Item.read(dataInputStream);
                // The count short that follows the item replaces whatever count Item.read
                // produced.
                eventCommand.spec.count = dataInputStream.readShort();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                break;
            }
            case 14: {
                eventCommand.itemId = dataInputStream.readInt();
                eventCommand.itemCount = dataInputStream.readShort();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                break;
            }
            case 15: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.values = readOptionalShorts(dataInputStream);
                break;
            }
            case 16: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.newLevel = dataInputStream.readByte();
                break;
            }
            case 17: {
                eventCommand.amount = dataInputStream.readInt();
                eventCommand.rank = dataInputStream.readByte();
                eventCommand.newLevel = dataInputStream.readByte();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                break;
            }
            case 18: {
                eventCommand.spec = Item.read(dataInputStream);
                break;
            }
            case 20: {
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 21: {
                eventCommand.counter = dataInputStream.readInt();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                break;
            }
            case 22: {
                // Type 22 layout: two bytes, seven shorts, an active flag, two strings, then the
                // enabled flag.
                final Location pattern = new Location();
                eventCommand.pattern = pattern;
                pattern.kind = dataInputStream.readByte();
                pattern.level = dataInputStream.readByte();
                pattern.x = dataInputStream.readShort();
                pattern.y = dataInputStream.readShort();
                pattern.minX = dataInputStream.readShort();
                pattern.minY = dataInputStream.readShort();
                pattern.maxX = dataInputStream.readShort();
                pattern.maxY = dataInputStream.readShort();
                pattern.range = dataInputStream.readShort();
                pattern.active = (dataInputStream.readByte() != 0);
                pattern.name = dataInputStream.readUTF();
                pattern.label = dataInputStream.readUTF();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                break;
            }
            case 23: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.iconFlags = dataInputStream.readByte();
                break;
            }
            case 24: {
                eventCommand.targetId = dataInputStream.readInt();
                eventCommand.itemName = dataInputStream.readUTF();
                eventCommand.itemDesc = dataInputStream.readUTF();
                eventCommand.itemInfo = dataInputStream.readUTF();
                eventCommand.progress = dataInputStream.readShort();
                eventCommand.goal = dataInputStream.readShort();
                eventCommand.enabled = (dataInputStream.readByte() == 0);
                eventCommand.typeId = dataInputStream.readInt();
                break;
            }
            case 25: {
                eventCommand.targetId = dataInputStream.readInt();
                eventCommand.progress = dataInputStream.readShort();
                eventCommand.typeId = dataInputStream.readInt();
                break;
            }
            case 26: {
                eventCommand.targetId = dataInputStream.readInt();
                break;
            }
            case 27: {
                eventCommand.intValue = dataInputStream.readInt();
                eventCommand.newHpPercent = dataInputStream.readByte();
                eventCommand.newMpPercent = dataInputStream.readByte();
                break;
            }
            case 28: {
                eventCommand.targetId = dataInputStream.readInt();
                eventCommand.text = dataInputStream.readUTF();
                // The trailing byte is read and discarded so that the next command starts at the
                // right position.
                dataInputStream.readByte();
                break;
            }
            case 29: {
                eventCommand.spec = Item.read(dataInputStream);
                break;
            }
            case 30:
            case 32: {
                eventCommand.mapId = dataInputStream.readByte();
                eventCommand.tileX = dataInputStream.readShort();
                eventCommand.tileY = dataInputStream.readShort();
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 31: {
                short length;
                // A negative length becomes zero, which gives an empty array and skips the read.
                // Because the length is a short, data holds at most 32767 bytes.
                if ((length = dataInputStream.readShort()) < 0) {
                    length = 0;
                }
                eventCommand.data = new byte[length];
                if (length > 0) {
                    ResourceManager.readFully(dataInputStream, eventCommand.data);
                }
                break;
            }
            case 35: {
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 38: {
                // Replaces the static skillTable for all commands rather than storing it on this
                // command.
                readTable(dataInputStream);
                break;
            }
            case 39: {
                eventCommand.values = readOptionalShorts(dataInputStream);
                break;
            }
            case 43: {
                eventCommand.text = dataInputStream.readUTF();
                break;
            }
            case 44: {
                eventCommand.text = dataInputStream.readUTF();
                eventCommand.extraShort = dataInputStream.readShort();
                break;
            }
            case 45: {
                // Unlike type 22, the strings come before the coordinates. minX, maxX and the
                // active flag are not read, and no enabled byte follows.
                final Location location = new Location();
                location.kind = dataInputStream.readByte();
                location.level = dataInputStream.readByte();
                location.name = dataInputStream.readUTF();
                location.label = dataInputStream.readUTF();
                location.x = dataInputStream.readShort();
                location.y = dataInputStream.readShort();
                location.minY = dataInputStream.readShort();
                location.maxY = dataInputStream.readShort();
                location.range = dataInputStream.readShort();
                eventCommand.pattern = location;
                break;
            }
        }
        return eventCommand;
    }
    
    // a zero marker byte means there is no value
    private static long readPackedValue(final DataInputStream dataInputStream) throws IOException {
        if (dataInputStream.readByte() == 0) {
            // -1L is the absent value; on this path lastPacked is left as it was.
            return -1L;
        }
        // Worked example: high 1, part1 2, part2 3 and part3 4 give 0x0000000100020304, while
        // part2 0x0105 would contribute only 0x05. Route.follow later reads bits 16-23 as a
        // direction and bits 32-55 as a frame.
        final int high = dataInputStream.readInt();
        // part1 is a signed byte, so the mask stops sign extension. For example, -1 adds 0xFF at
        // bits 16-23 instead of setting every upper bit.
        final int part1 = dataInputStream.readByte();
        final int part2 = dataInputStream.readShort();
        final int part3 = dataInputStream.readShort();
        // The layout is high int in bits 32-63, part1 in 16-23, part2's low byte in 8-15 and
        // part3's low byte in 0-7; each part is masked to its byte before the OR.
        return EventCommand.lastPacked = ((long)high << 32 | (long)(part1 & 0xFF) << 16 | (long)(part2 & 0xFF) << 8 | (part3 & 0xFF));
    }
    
    // bit i of the leading mask tells whether entry i follows
    public static short[] readOptionalShorts(final DataInputStream dataInputStream) throws IOException {
        // Entries whose bit is clear stay zero, so a zero value and an absent one read back the
        // same. Mask bits above bit 9 are ignored. Example: mask 0x0005 reads two shorts, into
        // entries 0 and 2.
        final short[] array = new short[10];
        final int mask = dataInputStream.readShort();
        if ((mask & 0x1) != 0x0) {
            array[0] = dataInputStream.readShort();
        }
        if ((mask & 0x2) != 0x0) {
            array[1] = dataInputStream.readShort();
        }
        if ((mask & 0x4) != 0x0) {
            array[2] = dataInputStream.readShort();
        }
        if ((mask & 0x8) != 0x0) {
            array[3] = dataInputStream.readShort();
        }
        if ((mask & 0x10) != 0x0) {
            array[4] = dataInputStream.readShort();
        }
        if ((mask & 0x20) != 0x0) {
            array[5] = dataInputStream.readShort();
        }
        if ((mask & 0x40) != 0x0) {
            array[6] = dataInputStream.readShort();
        }
        if ((mask & 0x80) != 0x0) {
            array[7] = dataInputStream.readShort();
        }
        if ((mask & 0x100) != 0x0) {
            array[8] = dataInputStream.readShort();
        }
        if ((mask & 0x200) != 0x0) {
            array[9] = dataInputStream.readShort();
        }
        return array;
    }
    
    /**
     * Fixed remap of 0-8: 0, 1 and 2 map to themselves, 3 goes to 4, 4-7 go to 6-9, and 8 goes to
     * 5. The value 3 is never produced. Any other input, including negatives, returns 0, the same
     * as input 0.
     */
    public static int mapIndex(final int index) {
        switch (index) {
            case 0: {
                return 0;
            }
            case 1: {
                return 1;
            }
            case 2: {
                return 2;
            }
            case 3: {
                return 4;
            }
            case 4: {
                return 6;
            }
            case 5: {
                return 7;
            }
            case 6: {
                return 8;
            }
            case 7: {
                return 9;
            }
            case 8: {
                return 5;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Mirror of readOptionalShorts: bit i is set exactly when entry i is non-zero, so zero entries
     * are skipped and read back as zero. The array needs at least ten entries or indexing throws,
     * and entries past index 9 are not written.
     */
    public static void writeOptionalShorts(final DataOutputStream dataOutputStream, final short[] array) throws IOException {
        final int mask = ((array[0] != 0) ? 1 : 0) | ((array[1] != 0) ? 2 : 0) | ((array[2] != 0) ? 4 : 0) | ((array[3] != 0) ? 8 : 0) | ((array[4] != 0) ? 16 : 0) | ((array[5] != 0) ? 32 : 0) | ((array[6] != 0) ? 64 : 0) | ((array[7] != 0) ? 128 : 0) | ((array[8] != 0) ? 256 : 0) | ((array[9] != 0) ? 512 : 0);
        dataOutputStream.writeShort((short)mask);
        if ((mask & 0x1) != 0x0) {
            dataOutputStream.writeShort(array[0]);
        }
        if ((mask & 0x2) != 0x0) {
            dataOutputStream.writeShort(array[1]);
        }
        if ((mask & 0x4) != 0x0) {
            dataOutputStream.writeShort(array[2]);
        }
        if ((mask & 0x8) != 0x0) {
            dataOutputStream.writeShort(array[3]);
        }
        if ((mask & 0x10) != 0x0) {
            dataOutputStream.writeShort(array[4]);
        }
        if ((mask & 0x20) != 0x0) {
            dataOutputStream.writeShort(array[5]);
        }
        if ((mask & 0x40) != 0x0) {
            dataOutputStream.writeShort(array[6]);
        }
        if ((mask & 0x80) != 0x0) {
            dataOutputStream.writeShort(array[7]);
        }
        if ((mask & 0x100) != 0x0) {
            dataOutputStream.writeShort(array[8]);
        }
        if ((mask & 0x200) != 0x0) {
            dataOutputStream.writeShort(array[9]);
        }
    }
    
    /**
     * Entries 0-4 are set and 5-9 are left zero. writeOptionalShorts on this array therefore
     * writes mask 0x1F followed by five shorts, 12 bytes in all.
     */
    public static short[] defaultShorts() {
        final short[] array = new short[10];
        array[0] = 32000;
        array[1] = 32000;
        array[2] = -1000;
        array[4] = 1000;
        array[3] = 600;
        return array;
    }
    
    /**
     * Replaces skillTable with count rows of exactly 11 shorts each, read row by row. A count of 0
     * gives an empty table, and a negative count makes the allocation throw
     * NegativeArraySizeException.
     */
    private static void readTable(final DataInputStream dataInputStream) throws IOException {
        final short count = dataInputStream.readShort();
        EventCommand.skillTable = new short[count][];
        for (int i = 0; i < count; ++i) {
            EventCommand.skillTable[i] = new short[11];
            for (int j = 0; j < 11; ++j) {
                EventCommand.skillTable[i][j] = dataInputStream.readShort();
            }
        }
    }
    
    /**
     * Returns a Location from the first row whose key equals id - 11, computing each field as base
     * + perLevel * level and truncating to short. minX, maxX and the other Location fields keep
     * their defaults. Example: row {5, 10, 2, ...} with id 16 and level 3 gives key 5 and x = 10 +
     * 2*3 = 16. Returns null when no row matches.
     */
    public static Location lookupSkill(final short id, final byte level) {
        final int key = id - 11;
        // skillTable is null until a type 38 command is read, and the lookup depends on it.
        for (int i = 0; i < EventCommand.skillTable.length; ++i) {
            final short[] array = EventCommand.skillTable[i];
            if (array[0] == key) {
                final Location location = new Location();
                location.x = (short)(array[1] + array[2] * level);
                location.y = (short)(array[3] + array[4] * level);
                location.minY = (short)(array[5] + array[6] * level);
                location.maxY = (short)(array[7] + array[8] * level);
                location.range = (short)(array[9] + array[10] * level);
                return location;
            }
        }
        return null;
    }
    
    /**
     * Reads the meta block in fixed stream order. Route's constructor builds its actor from
     * baseIndex, highlight and level read here, and copies the two percents along with
     * readHeader's typeId.
     */
    private void readMeta(final DataInputStream dataInputStream) throws IOException {
        this.internalName = dataInputStream.readUTF();
        this.actorKind = dataInputStream.readByte();
        this.highlight = dataInputStream.readByte();
        this.hpPercent = dataInputStream.readByte();
        this.mpPercent = dataInputStream.readByte();
        this.baseIndex = dataInputStream.readShort();
        this.level = dataInputStream.readByte();
        // The three range and role bytes are present only for actor kind 1.
        if (this.actorKind == 1) {
            this.sightRange = dataInputStream.readByte();
            this.chaseRange = dataInputStream.readByte();
            this.role = dataInputStream.readByte();
        }
    }
}
