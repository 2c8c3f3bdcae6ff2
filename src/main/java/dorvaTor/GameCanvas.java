package dorvaTor;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.score.PaymentForm;

/* A unit on the battle map: class (race), character (type), stats, items, sprite and AI state. */
public final class GameCanvas {
    // the battle the units live in
    public static BattleScreen world;
    // party money
    public static int gold;
    // a non-enemy landed a hit in the current combat
    public static boolean playerHit;

    public byte tileX;
    public byte tileY;
    // destination tile while moving (state 1)
    public byte targetX;
    public byte targetY;
    // 0 player, 1 ally, 2 enemy
    public byte side;
    public byte hp;
    // 0 power, 1 skill, 2 speed, 3 defence, 4 resistance, 5 luck, 6 max hp, 7 move
    public byte[] stats = new byte[8];
    // 0 can act, 1 moving, 2 done, 4 target object
    public byte state;
    // character level, 0-based
    public byte turn;
    // AI mode: 1 waits until a target is reachable, 2 holds its tile
    public byte aiMode;
    public byte exp;
    // status bits, bit 1 = off the map
    public byte flags;
    public int counter;
    public short ticks;
    public boolean canStrike = true;
    public GameCanvas partner;
    public Record race;
    public Tile type;
    public AnimatedSprite sprite;
    public AnimatedSprite effectSprite;
    public AnimatedSprite deathEffect;
    public Vector hand = new Vector();
    public Item activeCard;
    // item dropped to the killer
    public Item pendingCard;
    private MIDlet midlet;

    /**
     * A new unit's target equals its tile, which means it is not moving.
     */
    public GameCanvas(int x, int y) {
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.targetX = this.tileX;
        this.targetY = this.tileY;
    }

    public GameCanvas(MIDlet m, int x, int y) {
        this(x, y);
        this.midlet = m;
    }

    /* Starts the game: the MIDlet creates MainCanvas. */
    public final void start() {
        ((GameMIDlet) this.midlet).resumeGame();
    }

    public static boolean checkKey0() {
        return false;
    }

    public static boolean checkKey1() {
        return false;
    }

    public static boolean isGameOver() {
        return false;
    }

    public static boolean isSuspended() {
        return false;
    }

    public static boolean isInBattle() {
        return false;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * Gold is held in 0..9,999,999 after every change, so spending more than is held leaves 0.
     */
    public static void addGold(int n) {
        gold += n;
        if (gold > 9999999) {
            gold = 9999999;
        }
        if (gold < 0) {
            gold = 0;
        }
    }

    /* Creates a unit on the map and puts it into the battle's units. */
    public static GameCanvas create(byte typeCode, byte raceCode, byte side, byte x, byte y) {
        // Order matters here. side is set before initSprite, which uses it for the enemy variant
        // and uses type and race for the sprite set.
        GameCanvas u = new GameCanvas(x, y);
        u.type = Tile.getTile(typeCode);
        u.race = Record.getRecord(raceCode);
        u.side = side;
        // Stats are copied out of the race, so later changes to the unit leave the race's array
        // alone. Without a race they stay zero.
        if (u.race != null) {
            System.arraycopy(u.race.stats, 0, u.stats, 0, 8);
        }
        // A new unit starts at full hp (stat 6).
        u.hp = u.stats[6];
        u.initSprite();
        // Without a battle the unit is built but not listed in world.units.
        if (world != null) {
            world.units.addElement(u);
        }
        return u;
    }

    /* Puts a copy of the unit into play with the given status bits and side. */
    public static GameCanvas spawn(GameCanvas u, byte bits, byte side) {
        // create gives base stats. They are then overwritten with the source's current stats,
        // level-ups included.
        GameCanvas c = create(u.type.typeId, u.race.id, side, u.tileX, u.tileY);
        c.turn = u.turn;
        c.exp = u.exp;
        c.aiMode = u.aiMode;
        System.arraycopy(u.stats, 0, c.stats, 0, 8);
        for (int i = 0; i < u.hand.size(); ++i) {
            Item it = (Item) u.hand.elementAt(i);
            // Each item is recreated from its template id and uses left.
            c.hand.addElement(Item.create(it.template.id, it.level));
        }
        c.flags = bits;
        // refresh comes last so hp fills to the copied max hp and a weapon is chosen from the
        // copied hand.
        refresh(c);
        return c;
    }

    /* Makes a unit ready: full hp, a weapon in hand, idle sprite. */
    public static void refresh(GameCanvas u) {
        // state 0 lets the unit act again.
        u.hp = u.stats[6];
        u.state = 0;
        u.selectPlayableCard();
        if (u.sprite == null) {
            u.initSprite();
        } else {
            u.sprite.playAt(u, (byte) 0, true);
        }
    }

    private void initSprite() {
        // Enemies (side 2) use sprite variant 1; everyone else uses variant 0.
        this.sprite = new AnimatedSprite(String.valueOf(this.getSpriteSetId()), (byte) (this.side == 2 ? 1 : 0));
        this.sprite.linkedUnit = this;
        // Tiles are 16 pixels, so tile (3, 5) sits at pixel offset (48, 80).
        this.sprite.setOffset(this.tileX << 4, this.tileY << 4);
        this.sprite.playAt(this, (byte) 0, true);
    }

    public final void remove() {
        world.units.removeElement(this);
    }

    public final void setTile(int x, int y) {
        this.tileX = (byte) x;
        this.tileY = (byte) y;
        this.targetX = this.tileX;
        this.targetY = this.tileY;
        if (this.sprite != null) {
            this.sprite.setOffset(x << 4, y << 4);
        }
    }

    /**
     * bit ranges over 0..7 of flags. Bit 1 marks a unit off the map, which unitOn and
     * collectTargets skip.
     */
    public final boolean isBusy(byte bit) {
        return (this.flags & (1 << bit)) != 0;
    }

    public final void setBusy(byte bit) {
        this.flags |= (byte) (1 << bit);
    }

    public final void clearBusy(byte bit) {
        this.flags &= (byte) ~(1 << bit);
    }

    /* The unit has finished its action for this turn: the screen checks whether the side has all acted. */
    public final void setDone() {
        this.state = 2;
        world.hoverUnit = this;
    }

    public final void update() {
        if (this.sprite != null) {
            this.sprite.update();
        }
        if (this.effectSprite != null) {
            this.effectSprite.update();
            // An effect is dropped once it stops playing, so paintSprite stops drawing it.
            if (!this.effectSprite.playing) {
                this.effectSprite = null;
            }
        }
        // the death effect has started: the unit leaves the map
        if (this.deathEffect != null) {
            this.setBusy((byte) 1);
            this.deathEffect = null;
        }
    }

    /* A unit's frames hang from its foot point, the middle of its tile's bottom edge (where effects go: AnimatedSprite.createEffect). */
    public final void paintSprite(Graphics g, int ox, int oy) {
        this.sprite.draw(g, ox + 8, oy + 16);
        if (this.effectSprite != null) {
            this.effectSprite.draw(g, ox, oy);
        }
    }

    /* Draws hp as a bar and/or as text on one line; returns the width used. */
    public final int drawInfo(Graphics g, int x, int y, int anchor, byte value, int barWidth, boolean showBar, boolean showMax, boolean showText) {
        int cx = x;
        // Without VCENTER, y is the top of the line and 6 moves it to the middle. The bar is drawn
        // 3 above that middle.
        int cy = (anchor & Graphics.VCENTER) != 0 ? y : y + 6;
        if (showBar) {
            // A negative barWidth means the default of 30. The text starts 2 pixels after the bar.
            int w = barWidth < 0 ? 30 : barWidth;
            BattleScreen.drawHealthBar(g, this, value, cx, cy - 3, w);
            cx += w + 2;
        }
        if (showText) {
            String s = showMax ? new StringBuffer().append(value).append("/").append(this.stats[6]).toString() : String.valueOf(value);
            MainCanvas.drawBitmapText(g, s, cx, cy, 0, Graphics.VCENTER | Graphics.LEFT);
            cx += MainCanvas.textWidth((byte) 0, s);
        }
        // Example: a 30-pixel bar and the text "12/20" return 32 plus the text's width.
        return cx - x;
    }

    public final Sprite getClassIcon(boolean unused) {
        if (world == null || world.buttonImages == null) {
            return null;
        }
        int i = this.getIconIndex();
        // An index outside buttonImages falls back to icon 0.
        if (i < 0 || i >= world.buttonImages.length) {
            i = 0;
        }
        return world.buttonImages[i];
    }

    public final byte getPortraitId() {
        return this.type.portraitId;
    }

    public final byte getIconIndex() {
        return this.race.id;
    }

    public final byte getKind() {
        return this.type.typeId;
    }

    /* Id of the unit's .spr set: own sets (200+) for temporary units and bosses, else the class set. */
    public final int getSpriteSetId() {
        // Example: a type with kind 5 and typeId 7 uses set 207. All other units use 100 plus the
        // race id.
        if (this.type != null && (this.type.kind == 1 || this.type.kind == 5)) {
            return 200 + this.type.typeId;
        }
        return 100 + this.race.id;
    }

    // ---- items

    public final void addCard(byte id, byte uses) {
        this.addCardToHand(Item.create(id, uses));
    }

    public final boolean addCardToHand(Item item) {
        // The hand holds at most 6 items. A full hand or a null item returns false and nothing is
        // added.
        if (item == null || this.hand.size() >= 6) {
            return false;
        }
        this.hand.addElement(item);
        return true;
    }

    public final void removeCard(Item item, boolean reselect, boolean notify) {
        this.hand.removeElement(item);
        // A removed item can no longer be dropped to the killer.
        if (this.pendingCard == item) {
            this.pendingCard = null;
        }
        // A new weapon is chosen only when the removed item was the active one.
        if (reselect && this.activeCard == item) {
            this.selectPlayableCard();
        }
        if (notify) {
            MainCanvas.addMessage(item.template.label);
        }
    }

    public final void playCard(Item item) {
        this.activeCard = item;
    }

    public final void selectPlayableCard() {
        // Picks the first item in hand order that can attack (mode 3), or null when none can.
        this.activeCard = null;
        for (int i = 0; i < this.hand.size(); ++i) {
            Item it = (Item) this.hand.elementAt(i);
            if (canPlay(this, it, (byte) 3)) {
                this.activeCard = it;
                return;
            }
        }
    }

    public final void refreshStats() {
        // The active weapon is kept only while it is still held and usable. hp is clamped in case
        // max hp has dropped.
        if (this.activeCard == null || !this.hand.contains(this.activeCard) || !canPlay(this, this.activeCard, (byte) 3)) {
            this.selectPlayableCard();
        }
        if (this.hp > this.stats[6]) {
            this.hp = this.stats[6];
        }
    }

    /* Wears one use of the item; with drop set a used-up item leaves the hand at once. */
    public final void useItem(Item item, boolean drop) {
        // Items with rarity 0 or less never wear out, which matches hasUses.
        if (item == null || item.template.rarity <= 0) {
            return;
        }
        // level counts uses left and never goes below 0. Without drop, a used-up item stays in the
        // hand.
        if (item.level > 0) {
            --item.level;
        }
        if (drop && item.level <= 0) {
            this.removeCard(item, false, false);
        }
    }

    /* Uses a consumable on the unit: heals by its aux value 2 and wears it. */
    public static void useCard(GameCanvas u, Item item, boolean show) {
        if (u == null || item == null) {
            return;
        }
        int delta = getCardAux(item, 2);
        // Healing stops at max hp: hp 18 of 20 with a potion of 10 heals 2.
        if (u.hp + delta > u.stats[6]) {
            delta = u.stats[6] - u.hp;
        }
        // Nothing is shown when no hp is gained, but the item still loses a use.
        if (delta > 0) {
            u.hp += delta;
            if (show) {
                ActionRunner.showValueText(u, (byte) delta, u.hp, null, true);
            }
        }
        u.useItem(item, true);
    }

    private static boolean hasUses(Item item) {
        return item.template.rarity <= 0 || item.level > 0;
    }

    public final boolean canWield(byte tier) {
        // race.group is a bitmask of weapon tiers 0..7. For example, group 5 allows tiers 0 and 2.
        return tier >= 0 && tier < 8 && (this.race.group & (1 << tier)) != 0;
    }

    /* mode 0 use, 1 usable at all, 2 equip, 3 attack, 4 staff, 5 any item with uses left */
    public static boolean canPlay(GameCanvas u, Item item, byte mode) {
        if (u == null || item == null) {
            return false;
        }
        boolean weapon = item.template.isWeapon();
        byte tier = item.getCategory();
        switch (mode) {
            case 0:
                return !weapon && hasUses(item);
            case 1:
                return !weapon || u.canWield(tier);
            case 2:
                return weapon && tier != 2 && u.canWield(tier);
            case 3:
                return weapon && tier != 2 && u.canWield(tier) && hasUses(item);
            case 4:
                return weapon && tier == 2 && u.canWield(tier) && hasUses(item);
            case 5:
                return hasUses(item);
        }
        return false;
    }

    /**
     * Indices in use: 0 might, 1 critical, 2 hit, 3 weight, 4 min range, 5 max range (99 means
     * unbounded), 7 area shape, and 8, which when nonzero strikes resistance instead of defence.
     * An item without weapon stats gives 0.
     */
    public static byte getCardValue(Item item, int k) {
        if (item == null || item.template.weaponStats == null) {
            return 0;
        }
        return item.template.weaponStats[k];
    }

    public static byte getCardAux(Item item, int k) {
        if (item == null || item.template.auxValues == null) {
            return 0;
        }
        return item.template.auxValues[k];
    }

    public static byte getCardType(Item item) {
        if (item == null) {
            return -1;
        }
        return item.template.category;
    }

    private static final byte[] ELEMENT_ICON = {0, 1, 3, 2, 4, 5};

    /* Icon of the weapon kind in the element set, -1 for other items. */
    public static int getElementIcon(Item item) {
        if (item == null || !item.template.isWeapon()) {
            return -1;
        }
        byte tier = item.getCategory();
        // Categories outside the table get no icon.
        if (tier < 0 || tier >= ELEMENT_ICON.length) {
            return -1;
        }
        return ELEMENT_ICON[tier];
    }

    /* Overall rating of a unit: the sum of its stats. */
    public static int getThreat(GameCanvas u) {
        // All 8 stats count, max hp and move included.
        int sum = 0;
        for (int k = 0; k < 8; ++k) {
            sum += u.stats[k];
        }
        return sum;
    }

    // ---- combat

    public static int getStat(GameCanvas u, byte k) {
        return u.stats[k];
    }

    /* Weapon triangle among kinds 0..2: kind t beats kind (t + 1) % 3. */
    private static int triangle(Item a, Item b) {
        if (a == null || b == null) {
            return 0;
        }
        int ta = a.getCategory();
        int tb = b.getCategory();
        if (ta < 0 || ta > 2 || tb < 0 || tb > 2 || ta == tb) {
            return 0;
        }
        // Example: kind 0 against 1 gives +1, 1 against 0 gives -1, and 2 against 0 gives +1.
        // Equal kinds, or kinds outside 0..2, give 0.
        return tb == (ta + 1) % 3 ? 1 : -1;
    }

    public static boolean isAdvantage(GameCanvas a, GameCanvas b) {
        return triangle(a.activeCard, b.activeCard) > 0;
    }

    /* Damage of one strike (heal amount for a staff without target); a critical strike triples it. */
    public static int computeAttack(GameCanvas u, Item item, GameCanvas t, boolean crit) {
        if (u == null || item == null) {
            return 0;
        }
        // Example: power 5 + might 4 + advantage 1 - defence 3 - terrain 1 = 6, or 18 on a
        // critical.
        int atk = getStat(u, (byte) 0) + getCardValue(item, 0);
        if (t != null) {
            atk += triangle(item, t.activeCard);
            atk -= getCardValue(item, 8) != 0 ? getStat(t, (byte) 4) : getStat(t, (byte) 3);
            atk -= TileInfo.getDefence(t.tileX, t.tileY);
        }
        if (crit) {
            atk *= 3;
        }
        // The clamp comes after the tripling, so a negative result is still 0 on a critical.
        return atk < 0 ? 0 : atk;
    }

    public static int computeHit(GameCanvas u, Item item, GameCanvas t) {
        if (u == null || item == null) {
            return 0;
        }
        // Example: weapon hit 80 + skill 6 * 2 + luck 4 / 2 = 94. Against attack speed 5, luck 3
        // and avoid 10 it drops to 71. Without a target the value is not clamped to 0..100.
        int hit = getCardValue(item, 2) + getStat(u, (byte) 1) * 2 + getStat(u, (byte) 5) / 2;
        if (t == null) {
            return hit;
        }
        // The weapon triangle adds or removes 15 hit.
        hit += triangle(item, t.activeCard) * 15;
        hit -= computeAttackSpeed(t, t.activeCard) * 2 + getStat(t, (byte) 5) + TileInfo.getAvoid(t.tileX, t.tileY);
        return hit < 0 ? 0 : (hit > 100 ? 100 : hit);
    }

    public static int computeCritical(GameCanvas u, Item item, GameCanvas t) {
        if (u == null || item == null) {
            return 0;
        }
        // Without a target the value is not clamped. With one, the target's luck is taken off and
        // the result is kept in 0..100.
        int crit = getCardValue(item, 1) + getStat(u, (byte) 1) / 2;
        if (t == null) {
            return crit;
        }
        crit -= getStat(t, (byte) 5);
        return crit < 0 ? 0 : (crit > 100 ? 100 : crit);
    }

    /* Speed less the weapon's weight. */
    public static int computeAttackSpeed(GameCanvas u, Item item) {
        int as = getStat(u, (byte) 2) - getCardValue(item, 3);
        // A weapon heavier than the unit's speed gives 0, never a negative value.
        return as < 0 ? 0 : as;
    }

    /* a strikes twice against b */
    public static boolean isFaster(GameCanvas a, GameCanvas b) {
        // Example: attack speed 9 against 5 strikes twice; 8 against 5 does not.
        return computeAttackSpeed(a, a.activeCard) >= computeAttackSpeed(b, b.activeCard) + 4;
    }

    /* This unit can strike other, standing at (x, y), with item from its own tile. */
    public final boolean canAttack(Item item, GameCanvas other, int x, int y) {
        if (item == null || other == null || !hasUses(item)) {
            return false;
        }
        // Distance is Manhattan, from this unit's own tile to (x, y), not to other's stored tile.
        int dist = Math.abs(x - this.tileX) + Math.abs(y - this.tileY);
        int max = getCardValue(item, 5);
        // Example: a weapon with range 1..2 hits at distance 1 or 2. Max 99 has no upper bound.
        return dist >= getCardValue(item, 4) && (max == 99 || dist <= max);
    }

    /* Damage the unit could deal from (x, y) to t, or its raw power when t is null. */
    public static int getAttackScore(GameCanvas u, int x, int y, GameCanvas t) {
        if (u.activeCard == null) {
            return 0;
        }
        if (t == null) {
            return computeAttack(u, u.activeCard, null, false);
        }
        // Expected damage is attack times hit chance with integer division, doubled for a double
        // strike. For example, 6 * 71 / 100 = 4, or 8 when faster.
        int dmg = computeAttack(u, u.activeCard, t, false) * computeHit(u, u.activeCard, t) / 100;
        if (isFaster(u, t)) {
            dmg <<= 1;
        }
        return dmg;
    }

    public static int getDefense(GameCanvas u) {
        return getStat(u, (byte) 3) + getStat(u, (byte) 4);
    }

    // ---- levels

    public static int maxLevel() {
        // 40 with purchase 1, otherwise 25.
        return PaymentForm.isPurchased(1) ? 40 : 25;
    }

    public static int statCap(byte stat) {
        // Caps are 60 for max hp, 15 for move and 30 for every other stat.
        if (stat == 6) {
            return 60;
        }
        if (stat == 7) {
            return 15;
        }
        return 30;
    }

    public final byte growthType() {
        return this.race.id;
    }

    /* Rolls one level-up: each growth rate (percent) gives rate/100 points and one more with the remaining chance; purchase 3 wins every roll. */
    public static byte[] growthTable(byte type) {
        byte[] gains = new byte[8];
        byte[] rates = Record.getGrowthRates(type);
        if (rates == null) {
            return gains;
        }
        boolean best = PaymentForm.isPurchased(3);
        for (int k = 0; k < 8; ++k) {
            // Example: a rate of 130 gives 1 point plus a second with 30% chance, and a rate of 45
            // gives 0 or 1. Without rates every gain is 0.
            int g = rates[k] / 100;
            int rest = rates[k] % 100;
            if (rest > 0 && (best || MainCanvas.randomBelow(100) < rest)) {
                ++g;
            }
            gains[k] = (byte) g;
        }
        return gains;
    }

    /* Stats of a generic unit: class base (plus the character's own), then one growth roll per level. */
    public final void updateStats() {
        // Stats are rebuilt from scratch with fresh rolls each call, so two calls can give
        // different stats.
        this.stats = new byte[8];
        for (int k = 0; k < 8; ++k) {
            this.stats[k] = this.race.stats[k];
            if (this.type != null && this.type.patternA != null) {
                this.stats[k] += this.type.patternA[k];
            }
        }
        for (int l = 0; l < this.turn; ++l) {
            byte[] gains = growthTable(this.growthType());
            for (int k = 0; k < 8; ++k) {
                // The cap is checked before each level's gain is added.
                if (this.stats[k] < statCap((byte) k)) {
                    this.stats[k] += gains[k];
                }
            }
        }
        // hp is reset to the new max.
        this.hp = this.stats[6];
    }

    /* Experience for a fight with target: 1 for a miss, more for a kill, a boss and a higher level. */
    public final int calcExperience(GameCanvas target, boolean killed, boolean hit, boolean unused) {
        if (!hit) {
            return 1;
        }
        // Example: a level-5 target for a level-3 unit gives 12 on a hit, 38 on a kill and 78 if
        // it was a boss (kind 5). The result is kept in 1..100.
        int diff = target.turn - this.turn;
        int e = 10 + diff;
        if (killed) {
            e += 20 + diff * 3;
            if (target.type.kind == 5) {
                e += 40;
            }
        }
        return e < 1 ? 1 : (e > 100 ? 100 : e);
    }

    public static void setStat(GameCanvas u, byte k, byte v) {
        int cap = statCap(k);
        // The value is clamped to 0..cap, and hp follows when max hp falls below it.
        u.stats[k] = (byte) (v < 0 ? 0 : (v > cap ? cap : v));
        if (u.hp > u.stats[6]) {
            u.hp = u.stats[6];
        }
    }

    public static void setHp(GameCanvas u, byte v) {
        u.hp = (byte) (v < 0 ? 0 : (v > u.stats[6] ? u.stats[6] : v));
    }

    // ---- map

    private static boolean hostile(byte a, byte b) {
        if (world != null) {
            // sideOfType maps a side to its team. Without a battle, only side 2 is hostile to the
            // others.
            return world.sideOfType[a] != world.sideOfType[b];
        }
        return (a == 2) != (b == 2);
    }

    private static GameCanvas unitOn(int x, int y) {
        if (world == null) {
            return null;
        }
        for (int i = 0; i < world.units.size(); ++i) {
            GameCanvas u = (GameCanvas) world.units.elementAt(i);
            // Units off the map (bit 1) don't occupy their tile. The first listed unit on the tile
            // wins.
            if (u.tileX == x && u.tileY == y && !u.isBusy((byte) 1)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Index 0 is no move. Indices 1..4 are the direction codes used in paths.
     */
    private static final int[] DX = {0, 1, 0, -1, 0};
    private static final int[] DY = {0, 0, 1, 0, -1};

    /* Marks in grid[y][x] the points left on reaching each tile (+1 from the start's points), by terrain cost; foes of side block when blockFoes. */
    public static void floodFill(byte[][] grid, int x, int y, int points, byte column, byte side, boolean blockFoes) {
        int rows = grid.length;
        int cols = grid[0].length;
        // A start outside the grid marks nothing.
        if (x < 0 || y < 0 || y >= rows || x >= cols) {
            return;
        }
        Vector open = new Vector();
        // The grid must start below any reach value, normally 0, because a tile is only taken when
        // its new value is larger.
        grid[y][x] = (byte) points;
        open.addElement(new int[]{x, y});
        while (open.size() > 0) {
            int[] c = (int[]) open.elementAt(0);
            open.removeElementAt(0);
            int left = grid[c[1]][c[0]];
            for (int d = 1; d <= 4; ++d) {
                int nx = c[0] + DX[d];
                int ny = c[1] + DY[d];
                if (nx < 0 || ny < 0 || ny >= rows || nx >= cols) {
                    continue;
                }
                int cost = TileInfo.lookupValue(column, nx, ny);
                // A terrain cost of 0 or less for this move column means impassable.
                if (cost <= 0) {
                    continue;
                }
                int v = left - cost;
                // A tile reached with 0 or fewer points left is not marked. A tile is queued again
                // whenever it gets more points, so an earlier, worse value is replaced.
                if (v <= 0 || v <= grid[ny][nx]) {
                    continue;
                }
                GameCanvas o;
                // Foes block the fill and it does not spread past them; allies can be passed
                // through.
                if (blockFoes && (o = unitOn(nx, ny)) != null && hostile(o.side, side)) {
                    continue;
                }
                grid[ny][nx] = (byte) v;
                open.addElement(new int[]{nx, ny});
            }
        }
    }

    /* Movement range. */
    public final void markReach(byte[][] grid) {
        // The +1 keeps a tile reached with exactly no move left at 1, so 0 still means
        // unreachable. For example, move 5 puts 6 on the start tile.
        floodFill(grid, this.tileX, this.tileY, this.stats[7] + 1, this.race.moveType, this.side, true);
    }

    /* Marks tiles at distance min..max of (x, y); -1, -1 means the item's area, or the equipped weapon's range without an item. */
    public final void markRange(byte[][] grid, int x, int y, int min, int max, Item item) {
        // An item's area shape is used only when both min and max are -1. Otherwise area stays
        // unused.
        int area = 0;
        if (min == -1 && max == -1) {
            if (item != null) {
                area = getCardValue(item, 7);
            } else {
                if (this.activeCard == null) {
                    return;
                }
                min = getCardValue(this.activeCard, 4);
                max = getCardValue(this.activeCard, 5);
            }
        }
        for (int ty = 0; ty < grid.length; ++ty) {
            for (int tx = 0; tx < grid[ty].length; ++tx) {
                int ax = Math.abs(tx - x);
                int ay = Math.abs(ty - y);
                int dist = ax + ay;
                boolean in;
                if (item != null && min == -1 && max == -1) {
                    // Shapes: 1 is a diamond of radius 1, 2 the 3x3 square, 3 a diamond of radius
                    // 2, 4 the 5x5 square, and any other value the whole map.
                    switch (area) {
                        case 1: in = dist <= 1; break;
                        case 2: in = ax <= 1 && ay <= 1; break;
                        case 3: in = dist <= 2; break;
                        case 4: in = ax <= 2 && ay <= 2; break;
                        default: in = true;
                    }
                } else {
                    in = dist >= min && (max == 99 || dist <= max);
                }
                if (in) {
                    // Tiles are only ever set to 1, never cleared, so several calls add up.
                    grid[ty][tx] = 1;
                }
            }
        }
    }

    /* Units at distance min..max of (x, y): kind 0 foes, 2 allies, else everyone else. */
    public final GameCanvas[] collectTargets(Item item, int x, int y, byte min, byte max, byte kind) {
        Vector found = new Vector();
        // This unit and units off the map are never returned. Distance is Manhattan from (x, y),
        // and item is not read.
        for (int i = 0; i < world.units.size(); ++i) {
            GameCanvas o = (GameCanvas) world.units.elementAt(i);
            if (o == this || o.isBusy((byte) 1)) {
                continue;
            }
            if (kind == 0 && !hostile(o.side, this.side) || kind == 2 && hostile(o.side, this.side)) {
                continue;
            }
            int dist = Math.abs(o.tileX - x) + Math.abs(o.tileY - y);
            if (dist >= min && (max == 99 || dist <= max)) {
                found.addElement(o);
            }
        }
        GameCanvas[] result = new GameCanvas[found.size()];
        found.copyInto(result);
        return result;
    }

    public final Vector findPath(int x, int y, boolean reserve) {
        return this.findPath(x, y, reserve, false);
    }

    /* Cheapest path to (x, y) as byte[]{dir} steps (1 +x, 2 +y, 3 -x, 4 -y); foes block unless passUnits. Reserving marks the unit as moving to the end tile. */
    public final Vector findPath(int x, int y, boolean reserve, boolean passUnits) {
        // Move points are not checked, so the path can be longer than the unit's move.
        Vector path = new Vector();
        byte[][] map = world.tileMap;
        int rows = map.length;
        int cols = map[0].length;
        int[][] cost = new int[rows][cols];
        byte[][] from = new byte[rows][cols];
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                cost[r][c] = Integer.MAX_VALUE;
            }
        }
        Vector open = new Vector();
        cost[this.tileY][this.tileX] = 0;
        open.addElement(new int[]{this.tileX, this.tileY});
        while (open.size() > 0) {
            // take the cheapest open tile
            int best = 0;
            // The cheapest open tile is found by a linear scan, which is Dijkstra without a heap.
            for (int i = 1; i < open.size(); ++i) {
                int[] a = (int[]) open.elementAt(i);
                int[] b = (int[]) open.elementAt(best);
                if (cost[a[1]][a[0]] < cost[b[1]][b[0]]) {
                    best = i;
                }
            }
            int[] c = (int[]) open.elementAt(best);
            open.removeElementAt(best);
            // The search stops once the target is taken, because its cost is final then.
            if (c[0] == x && c[1] == y) {
                break;
            }
            for (int d = 1; d <= 4; ++d) {
                int nx = c[0] + DX[d];
                int ny = c[1] + DY[d];
                if (nx < 0 || ny < 0 || ny >= rows || nx >= cols) {
                    continue;
                }
                int step = TileInfo.lookupValueFor(this, nx, ny);
                // Tiles with no positive cost for this unit can't be entered. The start tile's own
                // cost is never paid.
                if (step <= 0) {
                    continue;
                }
                GameCanvas o;
                if (!passUnits && (o = unitOn(nx, ny)) != null && hostile(o.side, this.side)) {
                    continue;
                }
                int v = cost[c[1]][c[0]] + step;
                // Each step costs at least 1, so a tile already taken from open never improves. A
                // tile still open only has its cost lowered, and is added once, when first
                // reached.
                if (v < cost[ny][nx]) {
                    if (cost[ny][nx] == Integer.MAX_VALUE) {
                        open.addElement(new int[]{nx, ny});
                    }
                    cost[ny][nx] = v;
                    from[ny][nx] = (byte) d;
                }
            }
        }
        int ex = x;
        int ey = y;
        // For a target off the grid or unreachable, the path is empty and the target becomes the
        // unit's own tile.
        if (ex < 0 || ey < 0 || ey >= rows || ex >= cols || cost[ey][ex] == Integer.MAX_VALUE) {
            ex = this.tileX;
            ey = this.tileY;
        }
        this.targetX = (byte) ex;
        this.targetY = (byte) ey;
        // Only with reserve does the unit enter state 1, moving.
        if (reserve) {
            this.state = 1;
        }
        while (ex != this.tileX || ey != this.tileY) {
            // from holds the direction into each tile, and stepping back by it rebuilds the path
            // in order. For example, (3, 5) to (5, 5) on open ground gives [{1}, {1}].
            byte d = from[ey][ex];
            path.insertElementAt(new byte[]{d}, 0);
            ex -= DX[d];
            ey -= DY[d];
        }
        return path;
    }
}
