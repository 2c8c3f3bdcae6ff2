package dorvaTor;

import java.util.Vector;

public final class Item
{

    public Item2 template;
    public byte level;
    public Item()
    {
    }

    private Item(byte idx, byte b)
    {
        if(idx < 0)
            return;
        template = Item2.getType(idx);
        if (b == -1) {
            b = this.template.rarity;
        }
        this.level = b;
    }

    public static Item create(byte idx, byte b)
    {
        if(idx < 0)
            return null;
        else
            return new Item(idx, b);
    }

    public static Item create(byte j)
    {
        return create(j, (byte)-1);
    }

    public final byte getTier()
    {
        return template.category;
    }

    public static int getValue(Item p)
    {
        if((p != null) && (p.level > 0)) {
            int i = p.template.price / 2;
            int j;
            if((j = p.template.rarity) <= 0) {
                i = i / 1;
            } else {
                i = i * p.level / j;
            }
            return i;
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
