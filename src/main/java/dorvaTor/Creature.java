/*
 * Keeps a static table of up to 15 creatures loaded from a data stream and answers id-based
 * queries about them. read fills the table and resolves each creature's item, recruit and quest id
 * arrays from blob tables held by Item2 and Message at that moment. A blob that is absent leaves
 * its array null, which getItems, getRecruits and getQuests treat as empty. The ready flag,
 * cleared by resetReady, decides which slots nextSlot stops on. Unknown ids give an empty string
 * or an empty vector.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.util.Vector;

public final class Creature
{
	/**
	* Value pairs, looked up by pair index and offset.
	*/
	private static short[] positions =
	{
		128, 176, 128, 176,
		112, 128, 80, 160,

		96, 240, 32, 240,
		64, 112, 16, 64,

		32, 176, 160, 96,
		96, 64, 160, 48,
		208, 64, 192, 144,

		-1, -1
	};

	/**
	* Creatures indexed by their id.
	*/
	public static Creature[] creatures = new Creature[15];

	private String name;

	private byte id;

	byte ready;

	byte[] itemIds;

	byte[] recruitIds;

	byte[] questIds;

	public static Vector pool;
	public static Vector queue;

	/**
	 * True only for ids 50 through 79 inclusive.
	 */
	public static boolean isSpecialId(byte id)
	{
		if (id < 50 || id >= 80)
			return false;
		return true;
	}

	/**
	* Returns name of a creature with given ID, or an empty string.
	*/
	public static String getName(byte id)
	{
		Creature creature;
		if ((creature = find(id)) != null)
			return creature.name;
		return "";
	}

	/**
	* Returns the value at the given offset of the given pair.
	*/
	public static int getPosition(int id, byte axis)
	{
		// Pairs are stored flat, two values each, so pair 2 with offset 1 reads index 5; axis is
		// expected to be 0 or 1.
		return positions[(id << 1) + axis];
	}

	public static Creature find(byte id)
	{
		try
		{
			// Masking treats the byte as 0..255; ids of 15 and above overrun the array and the
			// catch turns that into null.
			return creatures[id & 0xFF];
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Steps from startIndex by direction, wrapping within 0..14, and returns the first slot whose
	 * creature exists and is ready, or startIndex after a full loop. From 14 with direction 1 the
	 * next slot checked is 0. Passing -1 with direction 1 scans from slot 0 and returns -1 instead
	 * of wrapping when no slot qualifies.
	 */
	public static int nextSlot(int direction, int startIndex)
	{
		int index = startIndex;
		
		do
		{
			index += direction;

			if (index < 0)
				index = 14;
			else if (index >= 15)
			{
				if (startIndex < 0)
					return -1;

				index = 0;
			}
		}
		while (index != startIndex && (creatures[index] == null || creatures[index].ready == 0));

		return index;
	}

	public static void resetReady()
	{
		for (int i = 0; i < 15; i++)
		{
			if (creatures[i] != null)
				creatures[i].ready = 0;
		}
	}

	public static Vector getItems(byte id)
	{
		final Vector items = new Vector();

		final Creature creature;
		if ((creature = find(id)) == null)
			return items;

		if (creature.itemIds != null)
		{
			for (int i = 0; i < creature.itemIds.length; i++)
			{
				Item item;
				if ((item = Item.create(creature.itemIds[i])) != null)
					items.addElement(item);
			}
		}

		return items;
	}

	/**
	* Returns a vector of the creature's quests whose state is 0.
	*/
	public static Vector getQuests(byte id)
	{
		final Vector quests = new Vector();

		final Creature creature;
		if ((creature = find(id)) == null)
			return quests;

		if (creature.questIds != null)
		{
			for (int i = 0; i < creature.questIds.length; i++)
			{
				Message quest;
				if ((quest = Message.get(creature.questIds[i])) != null && quest.state == 0)
					quests.addElement(quest);
			}
		}
		

		return quests;
	}

	public static Vector getRecruits(byte id)
	{
		final Vector recruits = new Vector();

		final Creature creature;
		if ((creature = find(id)) == null)
			return recruits;

		if (creature.recruitIds != null)
		{
			for (int i = 0; i < creature.recruitIds.length; i++)
			{
				byte classId = creature.recruitIds[i];

				final GameCanvas recruit = new GameCanvas(0, 0);
				// The race must be set before addCard below, which reads the card id from it.
				recruit.race = Record.getRecord(classId);

				// The unit type is the first loaded tile of kind 2; if there is none, the loop
				// leaves type as the constructor set it.
				for (int j = 0; j < Tile.tiles.length; j++)
				{
					if (Tile.tiles[j] != null && Tile.tiles[j].kind == 2)
					{
						recruit.type = Tile.tiles[j];
						break;
					}
				}

				recruit.updateStats();
				recruit.addCard(recruit.race.itemId, (byte)-1);
				GameCanvas.refresh(recruit);

				recruits.addElement(recruit);
			}
		}

		return recruits;
	}

	/**
	* Main loading code.
	*/
	public static Creature read(final DataInputStream stream)
	{
		try
		{
			final Creature creature = new Creature();

			// Stream order is id, three blob indices, then the name; the indices are resolved at
			// once, so a blob stored later is not seen.
			creature.id = stream.readByte();

			creature.itemIds = Item2.getBlob(stream.readByte());
			creature.recruitIds = Item2.getAltBlob(stream.readByte());
			creature.questIds = Message.getPayload(stream.readByte());
			creature.name = MainCanvas.readString(stream);

			// The id is not masked here: a negative or too large id throws, and the catch makes
			// read return null without storing anything.
			creatures[creature.id] = creature;
			return creature;
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
