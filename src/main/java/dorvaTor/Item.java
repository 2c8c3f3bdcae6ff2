/*
 * Pairs a type looked up through Item2.getType with a level, where a level of -1 takes the type's
 * rarity instead. getValue prices an item from its type and level, and a static pool holds at most
 * 20 items.
 */
package dorvaTor;

import java.util.Vector;

public final class Item
{

    public Item2 template;
    public byte level;
    public Item()
    {
    }

    private Item(byte idx, byte level)
    {
        if(idx < 0)
            return;
        template = Item2.getType(idx);
        // -1 is the default that create(byte) passes.
        if (level == -1) {
            level = this.template.rarity;
        }
        this.level = level;
    }

    public static Item create(byte idx, byte level)
    {
        if(idx < 0)
            return null;
        else
            return new Item(idx, level);
    }

    public static Item create(byte id)
    {
        return create(id, (byte)-1);
    }

    public final byte getCategory()
    {
        return template.category;
    }

    /**
     * Half the price, scaled by level over rarity: price 100, rarity 5, level 2 gives 50*2/5 = 20;
     * a rarity of 0 or less leaves 50, and a null item or level of 0 or less gives 1.
     */
    public static int getValue(Item item)
    {
        if((item != null) && (item.level > 0)) {
            int value = item.template.price / 2;
            int maxUses;
            if((maxUses = item.template.rarity) <= 0) {
                value = value / 1;
            } else {
                value = value * item.level / maxUses;
            }
            return value;
        } else {
            return 1;
        }
    }


    public static Vector pool = new Vector();

    public static boolean addToPool(Item item) {
        if (pool.size() < 20 && item != null) {
            pool.addElement(item);
            return true;
        }
        return false;
    }
}
