package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import app.score.PayOrder;
import app.score.PaymentForm;

/* The unit rules battle 1 rests on (data: tools/gen_data.py m1/p1/fe), checked on the battle the game loads. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitRulesTest {

    private static final byte SWORD = 0, STAFF = 1, AXE = 2, POTION = 3, STEEL = 5;
    private static BattleScreen bs;
    private static MainCanvas canvas;
    /**
     * Units made by make, which removeMade takes off again so each test finds the loaded 11.
     */
    private static final Vector made = new Vector();

    @BeforeClass
    public static void loadBattleOne() throws Exception {
        canvas = Phone.startAtTitleMenu();
        bs = Phone.newGame();
        bs.setPendingStage((byte) 1); // what script op 54 does: the stage-start path loads m1 and p1
        // 11 is the count m1/p1 place. Every test that adds units removes them before it ends.
        Phone.waitFor("battle 1 and its title", () -> bs.units.size() == 11 && canvas.currentScene == bs.pendingPopup);
        canvas.hideNotify(); // an incoming call: the game loop holds still while the rules are checked
    }

    /* A unit of the battle made as the game makes units, with its class's start item in hand. */
    private static GameCanvas make(int type, int race, int side, int x, int y) {
        GameCanvas u = GameCanvas.create((byte) type, (byte) race, (byte) side, (byte) x, (byte) y);
        u.addCard(u.race.itemId, (byte) -1);
        GameCanvas.refresh(u);
        made.addElement(u);
        return u;
    }

    private static void removeMade() {
        for (int i = 0; i < made.size(); i++) {
            ((GameCanvas) made.elementAt(i)).remove();
        }
        made.removeAllElements();
    }

    private static GameCanvas unitOfType(int typeId) {
        for (int i = 0; i < bs.units.size(); i++) {
            GameCanvas u = (GameCanvas) bs.units.elementAt(i);
            if (u.type.typeId == typeId) {
                return u;
            }
        }
        throw new AssertionError("no unit of type " + typeId);
    }

    /* Walks the path as ActionRunner does; returns {x, y, steps, terrain cost}, failing if it enters (bx, by). */
    private static int[] walk(GameCanvas u, Vector path, int bx, int by) {
        int x = u.tileX, y = u.tileY, cost = 0;
        for (int i = 0; i < path.size(); i++) {
            switch (((byte[]) path.elementAt(i))[0]) {
                case 1: ++x; break;
                case 2: ++y; break;
                case 3: --x; break;
                case 4: --y; break;
                default: throw new AssertionError("bad direction");
            }
            assertFalse("the path enters the foe's tile", x == bx && y == by);
            cost += TileInfo.lookupValueFor(u, x, y);
        }
        return new int[]{x, y, path.size(), cost};
    }

    @Test
    public void a_movementRangeAndPathsFollowTerrainCostAndFoes() {
        // a bandit (move 5) west of the mountains (11,2) (12,2); (10,1) (11,1) are mountains too, (11,4) holds an allied bandit
        GameCanvas bandit = make(2, 3, 2, 10, 2);
        make(2, 3, 2, 11, 4);
        assertTrue(bs.units.contains(bandit));
        // 11 loaded units plus the two just made.
        assertEquals(13, bs.units.size());
        byte[][] reach = new byte[bs.mapHeight][bs.cols];
        bandit.markReach(reach);
        // Reach holds the move left plus 1: 6 on the start tile for move 5, and 0 where the unit
        // cannot go. A mountain leaves 6 - 3 = 3.
        assertEquals(6, reach[2][10]);
        assertEquals("a mountain costs 3", 3, reach[2][11]);
        assertEquals("two mountains in a row are too dear", 0, reach[2][12]);
        assertEquals("round the mountains by the grass", 1, reach[2][13]);
        assertEquals("five grass steps west", 1, reach[2][5]);
        assertEquals("not six", 0, reach[2][4]);
        int[] end = walk(bandit, bandit.findPath(13, 2, false), -1, -1);
        assertEquals(13, end[0]);
        assertEquals(2, end[1]);
        assertEquals("the cheapest path goes round", 5, end[2]);
        // The cost of the walk equals 6 minus the reach value at the end: 6 - 1 = 5.
        assertEquals(6 - reach[2][13], end[3]);

        GameCanvas foe = make(1, 1, 0, 12, 3);
        reach = new byte[bs.mapHeight][bs.cols];
        bandit.markReach(reach);
        assertEquals("a foe's tile is closed", 0, reach[3][12]);
        // The foe on (12,3) blocks the grass detour and closes its own tile.
        assertEquals("the way round is shut by the foe", 0, reach[2][13]);
        assertEquals("an ally does not block: (12,4) is reached over the bandit at (11,4)", 1, reach[4][12]);
        // Passing the foe's tile makes walk fail if the path steps onto it. findPath still reaches
        // (13,2), though reach marks that tile 0.
        end = walk(bandit, bandit.findPath(13, 2, false), 12, 3);
        assertEquals(13, end[0]);
        assertEquals("with the grass way shut the path crosses the mountains", 3, end[2]);

        removeMade();
        assertFalse(bs.units.contains(bandit) || bs.units.contains(foe));
        assertEquals(11, bs.units.size());
    }

    @Test
    public void b_combatFiguresAndRanges() {
        // 佣兵 (power 5, skill 4, speed 5, def 4, luck 3) with 铁剑 (might 5, hit 90, weight 5);
        // 山贼 (power 17, skill 8, speed 3, def 3, luck 1) with 铁斧 (might 8, hit 75, weight 10); sword beats axe
        GameCanvas merc = make(1, 1, 0, 6, 5);
        // A map unit standing on grass, so no terrain defence enters the figures below.
        GameCanvas onGrass = bs.unitAt(14, 7);
        assertEquals(0, TileInfo.getDefence(onGrass.tileX, onGrass.tileY));
        GameCanvas inForest = make(2, 3, 2, 7, 5);
        Item sword = merc.activeCard;
        Item axe = inForest.activeCard;
        assertEquals(SWORD, sword.template.id);
        assertEquals(AXE, axe.template.id);

        assertEquals("5 + 5 + 1 (advantage) - 3", 8, GameCanvas.computeAttack(merc, sword, onGrass, false));
        assertEquals("a critical strike triples", 24, GameCanvas.computeAttack(merc, sword, onGrass, true));
        assertEquals("the forest adds 1 defence", 7, GameCanvas.computeAttack(merc, sword, inForest, false));
        assertEquals("17 + 8 - 1 (disadvantage) - 4", 20, GameCanvas.computeAttack(inForest, axe, merc, false));
        // The sum is 113 and is capped at 100. In the forest the 20 avoid comes off the uncapped
        // sum: 113 - 20 = 93.
        assertEquals("90 + 8 + 1 + 15 - 1, capped", 100, GameCanvas.computeHit(merc, sword, onGrass));
        assertEquals("the forest's 20 avoid", 93, GameCanvas.computeHit(merc, sword, inForest));
        assertEquals("75 + 16 - 15 - 3", 73, GameCanvas.computeHit(inForest, axe, merc));
        assertEquals("0 + 4/2 - 1", 1, GameCanvas.computeCritical(merc, sword, onGrass));
        assertEquals("0 + 8/2 - 3", 1, GameCanvas.computeCritical(inForest, axe, merc));
        // The type-4 unit's luck is 5, so 4 - 5 = -1 is raised to 0.
        assertEquals("never below 0: 0 + 8/2 - 5", 0, GameCanvas.computeCritical(inForest, axe, unitOfType(4)));
        assertTrue(GameCanvas.isAdvantage(merc, inForest));
        assertFalse(GameCanvas.isAdvantage(inForest, merc));

        // a follow-up needs 4 more attack speed (speed less weight): 5 - 5 = 0 against 3 - 10 -> 0
        assertFalse(GameCanvas.isFaster(merc, inForest));
        // Stat 2 is speed. 8 - 5 = 3 is one short of the 4 needed; 9 - 5 = 4 is enough.
        GameCanvas.setStat(merc, (byte) 2, (byte) 8);
        assertFalse(GameCanvas.isFaster(merc, inForest));
        GameCanvas.setStat(merc, (byte) 2, (byte) 9);
        assertTrue(GameCanvas.isFaster(merc, inForest));
        assertFalse(GameCanvas.isFaster(inForest, merc));

        // counter range: the forest bandit strikes back at 1 tile, not at 2; a unit with no weapon never does
        assertTrue(inForest.canAttack(axe, merc, merc.tileX, merc.tileY));
        // (5,5) is two tiles from the bandit at (7,5).
        assertFalse(inForest.canAttack(axe, merc, 5, 5));
        GameCanvas cleric = make(1, 2, 0, 5, 5);
        assertNull("a staff is no weapon", cleric.activeCard);
        assertFalse(cleric.canAttack(cleric.activeCard, inForest, 7, 5));

        // attack range: foes at 1; heal range of the staff: allies at 1, not the healer, not the foe at (5,6)
        make(2, 3, 2, 5, 6);
        // The bandit at (5,6) is diagonal to (6,5), two steps away, so only the forest bandit is a
        // target.
        GameCanvas[] foes = merc.collectTargets(sword, merc.tileX, merc.tileY, (byte) 1, (byte) 1, (byte) 0);
        assertEquals(1, foes.length);
        assertSame(inForest, foes[0]);
        Item staff = (Item) cleric.hand.elementAt(0);
        assertEquals(STAFF, staff.template.id);
        assertEquals("the heal: power 1 + the staff's 10", 11, GameCanvas.computeAttack(cleric, staff, null, false));
        GameCanvas[] friends = cleric.collectTargets(staff, cleric.tileX, cleric.tileY,
                GameCanvas.getCardValue(staff, 4), GameCanvas.getCardValue(staff, 5), (byte) 2);
        assertEquals(1, friends.length);
        assertSame(merc, friends[0]);
        byte[][] grid = new byte[bs.mapHeight][bs.cols];
        // Rows come first in the grid, so grid[5][7] is the tile (7,5).
        merc.markRange(grid, merc.tileX, merc.tileY, -1, -1, null);
        int marked = 0;
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                marked += grid[y][x];
            }
        }
        assertEquals("the sword's range 1..1: the four neighbours", 4, marked);
        assertEquals(1, grid[5][7]);
        removeMade();
    }

    @Test
    public void c_itemsWearBreakAndFollowTheEquipRules() {
        GameCanvas merc = make(1, 1, 0, 6, 3);
        GameCanvas cleric = make(1, 2, 0, 5, 3);
        Item sword = merc.activeCard;
        Item steel = Item.create(STEEL);
        Item potion = Item.create(POTION);
        Item staff = (Item) cleric.hand.elementAt(0);
        merc.addCardToHand(steel);
        merc.addCardToHand(potion);

        // equip rules: weapons of the class's kinds only; a staff is used, not equipped; a potion is used
        assertTrue(GameCanvas.canPlay(merc, sword, (byte) 2));
        assertFalse(GameCanvas.canPlay(merc, staff, (byte) 2));
        assertFalse(GameCanvas.canPlay(merc, staff, (byte) 4));
        assertFalse(GameCanvas.canPlay(merc, potion, (byte) 2));
        assertTrue(GameCanvas.canPlay(merc, potion, (byte) 0));
        assertFalse(GameCanvas.canPlay(cleric, sword, (byte) 2));
        assertFalse("a sword is greyed out in a cleric's list", GameCanvas.canPlay(cleric, sword, (byte) 1));
        assertTrue(GameCanvas.canPlay(cleric, staff, (byte) 4));
        assertFalse(GameCanvas.canPlay(cleric, staff, (byte) 3));

        // wear: one use a strike; a broken weapon stays in a player's hand but is no longer used
        assertEquals(40, sword.level);
        merc.useItem(sword, false);
        assertEquals(39, sword.level);
        // Set to 1 so that a single use breaks it.
        sword.level = 1;
        merc.useItem(sword, false);
        assertEquals(0, sword.level);
        assertTrue(merc.hand.contains(sword));
        assertFalse(GameCanvas.canPlay(merc, sword, (byte) 3));
        merc.refreshStats();
        assertSame("the next weapon in hand is taken up", steel, merc.activeCard);
        // an enemy's weapon leaves its hand as it breaks
        GameCanvas bandit = make(2, 3, 2, 7, 3);
        Item axe = bandit.activeCard;
        assertFalse("a swordsman takes no axe", GameCanvas.canPlay(merc, axe, (byte) 2));
        assertFalse("a bandit heals with no staff", GameCanvas.canPlay(bandit, staff, (byte) 4));
        axe.level = 1;
        // With true, the broken weapon leaves the hand; with false it stayed.
        bandit.useItem(axe, true);
        assertFalse(bandit.hand.contains(axe));

        // a potion heals 10 up to the maximum, one use each, and is gone after its last use
        merc.hp = 5;
        GameCanvas.useCard(merc, potion, false);
        assertEquals(15, merc.hp);
        assertEquals(2, potion.level);
        merc.hp = 18;
        GameCanvas.useCard(merc, potion, false);
        assertEquals(20, merc.hp);
        GameCanvas.useCard(merc, potion, false);
        assertFalse(merc.hand.contains(potion));
        removeMade();
    }

    @Test
    public void d_goldStaysWithinItsLimits() {
        int before = GameCanvas.gold;
        // 9999000 + 100000 is held at 9999999, and a larger loss stops at 0. The old gold is
        // restored for later tests.
        GameCanvas.gold = 9999000;
        GameCanvas.addGold(100000);
        assertEquals(9999999, GameCanvas.gold);
        GameCanvas.addGold(-20000000);
        assertEquals(0, GameCanvas.gold);
        GameCanvas.addGold(500);
        assertEquals(500, GameCanvas.gold);
        GameCanvas.gold = before;
    }

    @Test
    public void e_levelUpGrowsByTheClassTableUpToTheCaps() throws Exception {
        // 莉娜 is a cleric (class 2: growth 20 40 40 15 50 50 60 0 %); her character id is 4
        GameCanvas lina = unitOfType(4);
        int[] got = new int[8];
        // Each draw gives 0 or 1 per stat. The lowest non-zero rate is 15%, so seeing no growth in
        // 100 draws has a chance of 0.85^100, under 1e-7.
        for (int n = 0; n < 100; n++) {
            byte[] g = GameCanvas.growthTable(lina.growthType());
            for (int k = 0; k < 8; k++) {
                assertTrue(g[k] == 0 || g[k] == 1);
                got[k] += g[k];
            }
        }
        for (int k = 0; k < 7; k++) {
            assertTrue("stat " + k + " grows", got[k] > 0);
        }
        assertEquals("move never grows", 0, got[7]);

        // the level-up screen adds the gains, but not to a stat at its cap
        GameCanvas merc = make(1, 1, 0, 6, 3);
        // 40 is held at the cap of 30, so the gain below must leave it there.
        GameCanvas.setStat(merc, (byte) 0, (byte) 40);
        assertEquals(30, merc.stats[0]);
        bs.createUpgradeMenu(new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, merc, false);
        assertEquals(30, merc.stats[0]);
        // Skill goes from 4 to 5 and stat 6 from 20 to 21.
        assertEquals(5, merc.stats[1]);
        assertEquals(21, merc.stats[6]);

        // experience: a miss gives 1, a kill more than a hit, a boss more still
        GameCanvas bandit = bs.unitAt(14, 7);
        GameCanvas boss = unitOfType(3);
        assertEquals(1, merc.calcExperience(bandit, false, false, false));
        assertTrue(merc.calcExperience(bandit, true, true, false) > merc.calcExperience(bandit, false, true, false));
        assertTrue(merc.calcExperience(boss, true, true, false) > merc.calcExperience(bandit, true, true, false));
        removeMade();

        // the level cap is 25 until the player buys 40 (purchase 2 of the shop, flag 1)
        assertEquals(25, GameCanvas.maxLevel());
        // The payment is answered as paid, so confirming the price screen completes the purchase.
        PayOrder.answerPaid(true);
        PaymentForm form = new PaymentForm(canvas, bs);
        form.startPayment(2);
        // The form runs on its own thread while the test waits for its OK command.
        new Thread(form).start();
        Display.getDisplay(GameMIDlet.instance).setCurrent(form);
        Phone.waitFor("the OK key of the price screen", () -> {
            if (MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() != form) {
                return false;
            }
            for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
                if (((SoftButton) b).getCommand() != null && "\u786e\u5b9a".equals(((SoftButton) b).getCommand().getLabel())) {
                    return true;
                }
            }
            return false;
        });
        // Purchase 2 is recorded under flag 1, which raises the cap to 40.
        Phone.soft("\u786e\u5b9a", "the paid purchase", () -> PaymentForm.isPurchased(1)); // 确定
        assertEquals(40, GameCanvas.maxLevel());
    }
}
