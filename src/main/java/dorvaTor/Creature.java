package dorvaTor;

import java.io.DataInputStream;
import java.util.Vector;

public final class Creature
{
	/**
	* Value pairs, looked up by pair index and offset.
	*/
	private static short[] stats =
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

	byte[] spellIds;

	byte[] effectIds;

	public static Vector pool;
	public static Vector queue;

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
	public static int getStat(int deckId, byte attributeId)
	{
		return stats[(deckId << 1) + attributeId];
	}

	public static Creature find(byte id)
	{
		try
		{
			return creatures[id & 0xFF];
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public static int nextSlot(int direction, int startIndex)
	{
		int index = startIndex;
		int firstIndex = index;
		
		do
		{
			index += direction;

			if (index < 0)
				index = 14;
			else if (index >= 15)
			{
				if (firstIndex < 0)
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
	* Returns a vector of the creature's effects whose state is 0.
	*/
	public static Vector getEffects(byte id)
	{
		final Vector effects = new Vector();

		final Creature creature;
		if ((creature = find(id)) == null)
			return effects;

		if (creature.effectIds != null)
		{
			for (int i = 0; i < creature.effectIds.length; i++)
			{
				Message effect;
				if ((effect = Message.get(creature.effectIds[i])) != null && effect.state == 0)
					effects.addElement(effect);
			}
		}
		

		return effects;
	}

	public static Vector getSummons(byte id)
	{
		final Vector summons = new Vector();

		final Creature creature;
		if ((creature = find(id)) == null)
			return summons;

		if (creature.spellIds != null)
		{
			for (int i = 0; i < creature.spellIds.length; i++)
			{
				byte spellId = creature.spellIds[i];

				final GameCanvas summon = new GameCanvas(0, 0);
				summon.race = Record.getRecord(spellId);

				for (int j = 0; j < Tile.tiles.length; j++)
				{
					if (Tile.tiles[j] != null && Tile.tiles[j].kind == 2)
					{
						summon.type = Tile.tiles[j];
						break;
					}
				}

				summon.updateStats();
				summon.addCard(summon.race.itemId, (byte)-1);
				GameCanvas.refresh(summon);

				summons.addElement(summon);
			}
		}

		return summons;
	}

	/**
	* Main loading code.
	*/
	public static Creature read(final DataInputStream stream)
	{
		try
		{
			final Creature creature = new Creature();

			creature.id = stream.readByte();

			creature.itemIds = Item2.getBlob(stream.readByte());
			creature.spellIds = Item2.getAltBlob(stream.readByte());
			creature.effectIds = Message.getPayload(stream.readByte());
			creature.name = MainCanvas.readString(stream);

			creatures[creature.id] = creature;
			return creature;
		}
		catch (Exception e)
		{
		}
		return null;
	}
}
