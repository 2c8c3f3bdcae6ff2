package dorvaTor;

import java.io.DataInputStream;

public final class Record
{
	public byte id;

	public byte sub;
	public byte group;
	public short delay;
	public byte flag;
	public byte[] data;

	public String text = "";

	private static Record[] records = new Record[100];
	private static byte[][] palettes = new byte[100][];

	public static Record getRecord(byte i)
	{
		return records[i];
	}

	public static Record readRecord(DataInputStream dis)
	{
		try
		{
			Record e = new Record();

			e.id = dis.readByte();

			// skipped byte
			dis.readByte();

			e.delay = (short) dis.readShort();
			e.group = dis.readByte();
			e.sub = dis.readByte();
			e.flag = dis.readByte();

			e.data = new byte[8];
			dis.read(e.data);
			e.text = MainCanvas.readString(dis);

			records[e.id] = e;
			return e;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static byte[] getPalette(byte id)
	{
		return palettes[id];
	}

	public static void readPalette(DataInputStream dis)
	{
		try
		{
			int id = dis.readByte();
			palettes[id] = new byte[8];
			dis.read(palettes[id]);
		}
		catch (Exception e)
		{
		}
	}
}
