/*
 * Holds one outgoing message as a type byte plus a flat set of public fields, and serialises it in
 * write. The type byte goes first, then the type picks which fields follow and in what order.
 * Callers fill only the fields their type uses. Type 6 hands its body to ItemState.write, and
 * types 0 and 18 add the device's platform property, read at write time.
 */
package unnamed;

import game.EntisAge;

import java.io.DataOutputStream;
import java.io.IOException;

public final class DataRecord
{

	/**
	 * mpPercent starts at 100, so a type 15 record sends 100 unless it is changed; hpPercent
	 * starts at 0.
	 */
	public DataRecord(byte recordType)
	{
		mpPercent = 100;
		type = recordType;
	}

	/**
	 * A type outside the cases sends only its type byte. Write errors propagate as IOException,
	 * while a failed flush is only printed. String fields that a type uses must be non-null,
	 * because writeUTF rejects null.
	 */
	public static final void write(DataOutputStream stream, DataRecord record)
			throws IOException
	{
		stream.writeByte(record.type);
		switch (record.type)
		{
			default:
				break;
			case 0:
				stream.writeUTF(record.name);
				stream.writeUTF(record.password);
				// The stored text (the client version) is written first, then overwritten with the
				// device's platform property and written again, so type 0 carries two strings.
				stream.writeUTF(record.text);
				// A missing property is sent as "None".
				record.text = System.getProperty("microedition.platform");
				stream.writeUTF(record.text == null ? "None" : record.text);
				String packageKey = EntisAge.getPackageKey();
				stream.writeUTF(packageKey == null ? "null" : packageKey);
				break;
			case 2:
				stream.writeShort(record.tileX);
				stream.writeShort(record.tileY);
				break;
			case 4:
				stream.writeByte(record.variant);
				stream.writeInt(record.intValue);
				stream.writeShort(record.tileX);
				stream.writeShort(record.tileY);
				break;
			case 5:
				stream.writeByte(record.variant);
				stream.writeByte(record.smallValue);
				stream.writeByte(record.flags);
				break;
			case 6:
				ItemState.write(stream, record.nested);
				break;
			case 7:
				stream.writeUTF(record.text);
				break;
			case 8:
				stream.writeUTF(record.name);
				stream.writeUTF(record.text);
				break;
			case 9:
				stream.writeInt(record.intValue);
				break;
			case 10:
			case 11:
				stream.writeInt(record.intValue);
				stream.writeInt(record.itemId);
				stream.writeByte(record.flags);
				break;
			case 12:
				stream.writeInt(record.itemId);
				stream.writeUTF(record.name);
				break;
			case 13:
				stream.writeInt(record.itemId);
				break;
			case 14:
				stream.writeInt(record.itemId);
				break;
			case 15:
				stream.writeByte(record.hpPercent);
				stream.writeByte(record.mpPercent);
				break;
			case 16:
				stream.writeInt(record.intValue);
				stream.writeInt(record.itemId);
				break;
			case 17:
				// The prefix keeps only the low 16 bits of the length, so data must be non-null
				// and at most 65535 bytes.
				stream.writeShort(record.data.length);
				stream.write(record.data, 0, record.data.length);
				break;
			case 18:
				stream.writeUTF(record.name);
				stream.writeUTF(record.password);
				stream.writeUTF(record.text);
				stream.writeByte(record.variant);
				// As in type 0, text keeps the platform value afterwards, so writing the same
				// record again sends that value in place of the original text.
				record.text = System.getProperty("microedition.platform");
				stream.writeUTF(record.text == null ? "None" : record.text);
				break;
			case 20:
				stream.writeByte(record.variant);
				stream.writeInt(record.intValue);
				break;
			case 23:
				stream.writeByte(record.variant);
				stream.writeByte(record.flags);
				break;
		}
		try
		{
			stream.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public byte type;
	public int intValue;
	public short tileX;
	public short tileY;
	public byte smallValue;
	public byte flags;
	public String name;
	public String password;
	public String text;
	public ItemState nested;
	public byte hpPercent;
	public byte mpPercent;
	public int itemId;
	public byte variant;
	public byte[] data;

}
