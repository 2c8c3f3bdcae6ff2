package dorvaTor;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class Item2
{
	public static int cellWidth = 12;
	public static int cellHeight = 12;

	public byte[] weaponStats;
	public byte[] auxValues;

	public static Item2[] types = new Item2[120];

	public byte id;

	public byte category;
	public String label = "";
	public String description = "";
	public byte rarity;
	public short price;

	public byte power;
	public byte speed;
	public byte range;
	public byte cooldown;

	private byte[] links;

	public byte level;

	public byte tier;

	private int flags;

	private static Hashtable blobs = new Hashtable();

	public static byte blobCount;

	private static Hashtable altBlobs = new Hashtable();

	public static Item2 getType(byte id)
	{
		// Not guarded like Creature.find: a negative id or one of 120 or more throws.
		return types[id];
	}

	public final boolean hasFlag(int flag)
	{
		// flag is a bit number 0..31 into the int read at load.
		if ((flags & (1 << flag)) != 0)
			return true;
		return false;
	}

	// items with a finite number of uses (rarity = max uses, <= 0 = unlimited)
	public final boolean isExpendable()
	{
		return rarity > 0;
	}

	public final boolean isWeapon()
	{
		if (weaponStats != null)
		{
			return true;
		}

		return false;
	}

	public final boolean hasLink(byte id)
	{
		if (links == null)
			return false;

		for (int i = 0; i < links.length; i++)
		{
			if (links[i] == id)
				return true;
		}

		return false;
	}

	/**
	* Main loading code.
	*/
	public static Item2 read(final DataInputStream stream)
	{
		try
		{
			final Item2 item = new Item2();

			item.id = stream.readByte();
			item.category = stream.readByte();
			item.label = MainCanvas.readString(stream);
			item.description = MainCanvas.readString(stream);

			item.rarity = stream.readByte();
			item.tier = stream.readByte();

			item.price = stream.readShort();

			item.power = stream.readByte();
			item.speed = stream.readByte();
			item.range = stream.readByte();
			item.cooldown = stream.readByte();

			// A zero marker selects the weapon layout (link count, links, nine weapon stats); any
			// other marker reads six aux bytes instead. isWeapon depends on this, and hasLink is
			// always false for non-weapons.
			if (stream.readByte() == 0)
			{
				item.links = new byte[stream.readByte()];
				stream.read(item.links);

				item.weaponStats = new byte[9];
				stream.read(item.weaponStats);
			}
			else
			{
				item.auxValues = new byte[6];
				stream.read(item.auxValues);
			}

			item.level = stream.readByte();

			item.flags = stream.readInt();

			// Registered only after every field was read; a short stream leaves no entry and
			// returns null.
			types[item.id] = item;
			return item;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	* Returns how many times the item strikes in a round, depending on its flags.
	*/
	public static int strikeCount(Item2 item)
	{
		// Checks run in order, so flag 18 wins over 19, and flag 20 gives a 15% chance of a second
		// strike.
		if (item.hasFlag(18))
			return 2;
		if (item.hasFlag(19))
			return 3;
		if (item.hasFlag(20) && MainCanvas.randomBelow(100) < 15)
			return 2;

		return 1;
	}

	public static byte[] getBlob(byte index)
	{
		return (byte[])blobs.get(new Byte(index));
	}

	/**
	* Reads a byte array and stores it under its id.
	*/
	public static void readBlob(DataInputStream dataInputStream)
	{
		try
		{
			final byte id = dataInputStream.readByte();
			// The length byte is signed: a negative value throws and nothing is stored. A repeated
			// id replaces the earlier array.
			final byte[] data = new byte[dataInputStream.readByte()];

			dataInputStream.read(data);

			blobs.put(new Byte(id), data);
		}
		catch (Exception ex)
		{
		}
	}

	/**
	* Picks a card from the target's hand, based on the caster's active card, and uses it.
	*
	* @param caster	Unit whose active card is checked.
	* @param target	Unit whose card is used.
	*/
	public static void applyActiveCard(GameCanvas caster, final GameCanvas target)
	{
		if (caster == null || target == null)
			return;

		if (caster.activeCard == null)
			return;

		Item card = null;

		// Try get card with flag 23
		if ((card = findCardByFlag(target, (byte)23)) == null)
		{
			// Otherwise pick by the active card's stat 6
			switch (GameCanvas.getCardValue(caster.activeCard, 6))
			{
				case 0:
				{
					card = findCardByPower(target, (byte)3);
					break;
				}
				case 1:
				{
					card = findCardByPower(target, (byte)4);
					break;
				}
			}
		}

		// A card with flag 23 takes precedence; a stat 6 value other than 0 or 1 leaves card null,
		// and useCard is still called with it.
		GameCanvas.useCard(target, card, false);
	}

	/**
	* Returns first playable card possessed by unit whose template has specified flag.
	*/
	public static Item findCardByFlag(GameCanvas creature, byte flag)
	{
		if (creature == null)
			return null;

		for (int i = 0; i < creature.hand.size(); i++)
		{
			final Item theirCard = (Item)creature.hand.elementAt(i);

			if (GameCanvas.canPlay(creature, theirCard, (byte)5) && theirCard.template.hasFlag(flag))
				return theirCard;
		}

		return null;
	}

	/**
	* Returns first playable card of tier 11 possessed whose template has given power.
	*/
	public static Item findCardByPower(GameCanvas target, byte power)
	{
		if (target == null)
			return null;

		for (int i = 0; i < target.hand.size(); i++)
		{
			Item card;
			if ((card = (Item)target.hand.elementAt(i)).getCategory() == 11 && GameCanvas.canPlay(target, card, (byte)5) && card.template.power == power)
				return card;
		}

		return null;
	}

	public static byte[] getAltBlob(byte id)
	{
		return (byte[])altBlobs.get(new Byte(id));
	}

	/**
	* Reads a byte array and stores it under its id.
	*/
	public static void readAltBlob(final DataInputStream dataInputStream)
	{
		try
		{
			byte id = dataInputStream.readByte();
			byte[] data = new byte[dataInputStream.readByte()];

			dataInputStream.read(data);

			altBlobs.put(new Byte(id), data);
		}
		catch (Exception ex)
		{
		}
	}
}
