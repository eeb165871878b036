package unnamed;

import game.EntisAge;

import java.io.DataOutputStream;
import java.io.IOException;

public final class DataRecord
{

	public DataRecord(byte recordType)
	{
		maxByte = 100;
		type = recordType;
	}

	/**
	 * Writes the type byte and then the fields that type uses; types not listed write only that
	 * byte, so readers must use the same layout per type.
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
				stream.writeUTF(record.label);
				// The stored platform is written first, then overwritten with the device property
				// and written again, so type 0 carries two platform strings.
				stream.writeUTF(record.platform);
				// A missing property is sent as "None".
				record.platform = System.getProperty("microedition.platform");
				stream.writeUTF(record.platform == null ? "None" : record.platform);
				String packageKey = EntisAge.getPackageKey();
				stream.writeUTF(packageKey == null ? "null" : packageKey);
				break;
			case 2:
				stream.writeShort(record.shortValue);
				stream.writeShort(record.shortValue2);
				break;
			case 4:
				stream.writeByte(record.variant);
				stream.writeInt(record.intValue);
				stream.writeShort(record.shortValue);
				stream.writeShort(record.shortValue2);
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
				stream.writeUTF(record.platform);
				break;
			case 8:
				stream.writeUTF(record.name);
				stream.writeUTF(record.platform);
				break;
			case 9:
				stream.writeInt(record.intValue);
				break;
			case 10:
			// Types 10 and 11 share one layout: two ints and a flag byte.
			case 11:
				stream.writeInt(record.intValue);
				stream.writeInt(record.intValue2);
				stream.writeByte(record.flags);
				break;
			case 12:
				stream.writeInt(record.intValue2);
				stream.writeUTF(record.name);
				break;
			case 13:
				stream.writeInt(record.intValue2);
				break;
			case 14:
				stream.writeInt(record.intValue2);
				break;
			case 15:
				stream.writeByte(record.minByte);
				stream.writeByte(record.maxByte);
				break;
			case 16:
				stream.writeInt(record.intValue);
				stream.writeInt(record.intValue2);
				break;
			case 17:
				// The length is written as a short, so data over 32767 bytes gives a count that
				// does not match the bytes that follow.
				stream.writeShort(record.data.length);
				stream.write(record.data, 0, record.data.length);
				break;
			case 18:
				stream.writeUTF(record.name);
				stream.writeUTF(record.label);
				stream.writeUTF(record.platform);
				stream.writeByte(record.variant);
				record.platform = System.getProperty("microedition.platform");
				stream.writeUTF(record.platform == null ? "None" : record.platform);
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
		// A flush failure is only printed; write failures in the switch still propagate to the
		// caller.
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
	public short shortValue;
	public short shortValue2;
	public byte smallValue;
	public byte flags;
	public String name;
	public String label;
	public String platform;
	public ItemState nested;
	public byte minByte;
	public byte maxByte;
	public int intValue2;
	public byte variant;
	public byte[] data;

}
