/*
 * Decodes fixed-layout records and 8-byte growth-rate rows from a stream into two static 100-slot
 * tables. Both tables are indexed by the id byte read first, and the getters look entries up by
 * that same id.
 */
package dorvaTor;

import java.io.DataInputStream;

public final class Record
{
	public byte id;

	public byte moveType;
	public byte group;
	public short price;
	public byte itemId;
	public byte[] stats;

	public String text = "";

	private static Record[] records = new Record[100];
	private static byte[][] growthRates = new byte[100][];

	public static Record getRecord(byte id)
	{
		return records[id];
	}

	public static Record readRecord(DataInputStream dis)
	{
		try
		{
			Record record = new Record();

			// Layout after the id: one ignored byte, a short price, group, moveType and itemId
			// bytes, 8 stat bytes, then a string.
			record.id = dis.readByte();

			// skipped byte
			dis.readByte();

			record.price = dis.readShort();
			record.group = dis.readByte();
			record.moveType = dis.readByte();
			record.itemId = dis.readByte();

			record.stats = new byte[8];
			dis.read(record.stats);
			record.text = MainCanvas.readString(dis);

			// An id outside 0..99 throws; the catch then returns null and leaves the table
			// unchanged.
			records[record.id] = record;
			return record;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static byte[] getGrowthRates(byte id)
	{
		return growthRates[id];
	}

	public static void readGrowthRates(DataInputStream dis)
	{
		try
		{
			// Ids outside 0..99 throw and are swallowed, so that row is simply not stored.
			int id = dis.readByte();
			growthRates[id] = new byte[8];
			dis.read(growthRates[id]);
		}
		catch (Exception e)
		{
		}
	}
}
