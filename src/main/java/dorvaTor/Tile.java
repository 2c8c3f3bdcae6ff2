/*
 * Holds tile types read from a stream and indexed by unsigned id, with labels taken from a name
 * table that readNames must fill first. Kind 0 tiles also carry two 8-byte patterns.
 */
package dorvaTor;

import java.io.DataInputStream;

public final class Tile
{
	public static Tile[] tiles = new Tile[200];
	private static String[] names;

	public byte kind;

	public byte typeId;

	public byte portraitId;
	public String label = "";

	public byte[] patternA;
	public byte[] patternB;

	public static Tile getTile(byte id)
	{
		try
		{
			// Ids 200 to 255 overrun the array and give null.
			return tiles[id & 0xFF];
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	public static void readNames(DataInputStream dataInputStream)
	{
		try
		{
			names = new String[dataInputStream.readByte()];

			for (int i = 0; i < names.length; i++)
				names[i] = dataInputStream.readUTF();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	* Main loading code.
	*/
	public static Tile readTile(final DataInputStream stream)
	{
		try
		{
			final Tile tile = new Tile();

			tile.typeId = stream.readByte();
			// The label byte indexes names; before readNames has run, or with an index out of
			// range, this throws and readTile returns null.
			tile.label = names[stream.readByte()];
			tile.portraitId = stream.readByte();
			tile.kind = stream.readByte();

			if (tile.kind == 0)
			{
				tile.patternA = new byte[8];
				tile.patternB = new byte[8];

				stream.read(tile.patternA);
				stream.read(tile.patternB);
			}

			tiles[tile.typeId & 0xFF] = tile;

			return tile;
		}
		catch (Exception ex)
		{
		}
		return null;
	}
}
