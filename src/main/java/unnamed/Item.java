/*
 * Holds one inventory item read from a data stream and builds its display strings. read fills
 * every field in a fixed stream order. getNameWithCount, getPriceLabel and describeStats turn the
 * count, price and stat array into text. describeStats falls back to the name or to getPriceLabel
 * when no stat is nonzero. isEquipment and isQuestItem classify an item by its type code.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Item
{
    /**
     * Icon frame for each item type; -1 marks types with no icon.
     */
    public static final short[] typeIcons =
    {
        1488, 1490, 1489, 1495, -1,
        -1,   -1,   -1,   -1,   1492,
        1487, 1491, 1493, -1,   -1,
        -1,   -1,   -1
    };
    public int                  itemId;
    public String               name;
    public short[]              stats;
    public Transaction          meta;
    public short                type;
    public byte                 level;
    public int                  price;
    public int                  count;
    /**
     * Two items are equal when their itemId values match, whatever their other fields hold.
     */
    public final boolean equals(Object obj)
    {
        return itemId == ((Item)obj).itemId;
    }
    /**
     * Fields must be read in exactly this order, because the stream carries no field tags; type
     * and count come from signed bytes, so stored values above 127 read back as negative.
     */
    public static Item read(DataInputStream dataInputStream) throws IOException
    {
        Item item = new Item();
        item.itemId = dataInputStream.readInt();
        item.name = dataInputStream.readUTF();
        item.stats = EventCommand.readOptionalShorts(dataInputStream);
        item.meta = Transaction.read(dataInputStream);
        item.type = dataInputStream.readByte();
        item.level = dataInputStream.readByte();
        item.price = dataInputStream.readInt();
        item.count = dataInputStream.readByte();
        return item;
    }
    /**
     * When equipped, the shown number is one less than count, and the suffix is left off when that
     * number is 1: count 3 equipped gives "name (2)", while count 1 equipped gives "name (0)".
     */
    public final String getNameWithCount(boolean isEquipped)
    {
        String text = name;
        int number;

        if (isEquipped)
        {
            number = count - 1;
        }
        else
        {
            number = count;
        }

        if (number != 1)
        {
            text = text + " (" + number + ")";
        }

        return text;
    }
    /**
     * Count 3 at price 10 gives "name(3): $30", with no space before the bracket; a count of 1 or
     * less shows no bracket and multiplies the price by count.
     */
    public final String getPriceLabel()
    {
        String text = name;

        if (count > 1)
        {
            text = text + "(" + count + ")";
        }

        return text + ": $" + price * count;
    }
    /**
     * Builds one string from the nonzero stats among nine display slots, each slot remapped to a
     * stats index by EventCommand.mapIndex.
     */
    public final String describeStats(final int attackPeriod, final boolean skipPrice)
    {
        String label = "";
        String entry;
        String nextLabel;

        for (int i = 0; i < 9; ++i)
        {
            short stat;
            stat = stats[EventCommand.mapIndex(i)];
            if (stat != 0)
            {
                entry = label + ResourceManager.getText(27 + i) + " +" + stat;

                // For slot 0 this appends bits 48–63 and 32–47 of the packed state; for slot 1 it
                // appends bits 16–31 and 0–15.
                if (type == 8)
                {
                    long packed = GameScreen.packState();
                    entry = entry + "      " + (packed >> 48 - 32 * i & 0xffffL) + " / " + (packed >> 32 * (1 - i) & 0xffffL);
                }

                // Slot 2 appends a period built from attackPeriod plus the raw stats[3], which is
                // not remapped: 1500 gives "/1,5" and 2000 gives "/2".
                if (i == 2)
                {
                    final int seconds = (attackPeriod + stats[3]) / 1000;
                    final int tenths = (attackPeriod + stats[3]) / 100 % 10;
                    nextLabel = entry + "/" + seconds;

                    if (tenths > 0)
                    {
                        nextLabel = nextLabel + "," + tenths;
                    }

                    nextLabel = nextLabel + ResourceManager.getText(100);
                }
                else
                {
                    nextLabel = entry + ". ";
                }

                label = nextLabel;
            }
        }

        if (label.length() > 0)
        {
            return label;
        }

        if (skipPrice)
        {
            return this.name;
        }

        return getPriceLabel();
    }
    public final boolean isEquipment()
    {
        return type == 11 || type == 12 || type == 10 || type == 3;
    }
    public final boolean isQuestItem()
    {
        return type == 1;
    }
}
