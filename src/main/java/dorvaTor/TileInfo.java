/*
 * Maps each map cell to per-tile info, and from there to a group table of terrain values. read and
 * readTable fill static arrays. Each query reads the tile id from world.tileMap at the
 * coordinates, finds that tile's info, and indexes its group's table. Table rows hold column 0 for
 * getDefence, 1 for getAvoid, 2 for getHealPercent, and 3 onward for each move type.
 */
package dorvaTor;

import java.io.DataInputStream;

public final class TileInfo
{
	public static BattleScreen world;

	private byte[] data;
	private byte tileId;

	/**
	* Index of the table which describes values of this tile.
	*/
	private byte groupId;

	private static TileInfo[] infos = new TileInfo[200];

	private static byte[][] tables = new byte[40][];
	public static byte currentTable;

	private static TileInfo getInfo(byte tileId)
	{
		return infos[tileId & 0xFF];
	}

	public static byte getValueAt(int x, int y, byte index)
	{
		try
		{
			// Any failure returns 0, such as coordinates off the map, an unknown tile, or a tile
			// read without data.
			return getInfo(world.tileMap[y][x]).data[index];
		}
		catch (Exception ex)
		{
		}
		return 0;
	}

	/**
	* Main loading code.
	*/
	public static TileInfo read(final DataInputStream stream)
	{
		try
		{
			final TileInfo info = new TileInfo();

			info.tileId = stream.readByte();
			info.groupId = stream.readByte();

			// A nonzero flag byte means two data bytes follow.
			if (stream.readByte() != 0)
			{
				info.data = new byte[2];
				stream.read(info.data);
			}

			infos[info.tileId & 0xFF] = info;

			return info;
		}
		catch (Exception ex)
		{
		}
		return null;
	}

	/**
	* Main loading code. Reads one table.
	*/
	public static void readTable(DataInputStream dataInputStream)
	{
		try
		{
			byte index = dataInputStream.readByte();
			tables[index] = new byte[dataInputStream.readByte()];

			dataInputStream.read(tables[index]);
		}
		catch (Exception ex)
		{
		}
	}

	public static int lookupValueFor(final GameCanvas unit, int x, int y)
	{
		return lookupValue(unit.race.moveType, x, y);
	}

	public static int lookupValue(byte moveType, int x, int y)
	{
		byte index;
		if ((index = findIndex(x, y)) < 0)
			return 0x1;
		// Move type 0 reads column 3, type 1 reads column 4, and so on; a cell with no group gives
		// 1.
		return tables[index][moveType + 3];
	}

	/**
	* Returns defined value of current table.
	*/
	public static byte getTableValue(byte index)
	{
		try
		{
			// currentTable counts from 1, so 0 or a bad index falls to the catch and returns 1.
			return tables[currentTable - 1][index + 3];
		}
		catch (Exception ex)
		{
		}
		return 0x1;
	}

	/**
	* Searches for field type at specified tile location and returns its group value.
	*/
	private static byte findIndex(int x, int y)
	{
		try
		{
			return getInfo(world.tileMap[y][x]).groupId;
		}
		catch (Exception ex)
		{
		}
		return -1;
	}

	public static int getAvoid(int x, int y)
	{
		byte index;
		if ((index = findIndex(x, y)) < 0)
			return 0;
		return tables[index][1];
	}

	public static int getDefence(int x, int y)
	{
		byte index;
		if ((index = findIndex(x, y)) < 0)
			return 0;
		return tables[index][0];
	}

	public static int getHealPercent(int x, int y)
	{
		byte index;
		if ((index = findIndex(x, y)) < 0)
			return 0;
		return tables[index][2];
	}
}
