package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleCommandsTest {

    /**
     * Starts from the deployment that Phone.toDeployment reaches.
     */
    public static BattleScreen begin() throws Exception {
        return deploy(Phone.toDeployment());
    }

    /** In the deployment: the mercenary from (6,0) to (2,3), then the battle starts. */
    static BattleScreen deploy(BattleScreen bs) throws Exception {
        Phone.cursorTo(6, 0);
        // placementPhase is 0 while a unit is held and 1 once it is put down.
        Phone.fire("the mercenary picked up", () -> Phone.number(bs, "placementPhase") == 0);
        Phone.cursorTo(2, 3);
        Phone.fire("the mercenary put down", () -> Phone.number(bs, "placementPhase") == 1);
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        // The battle is running once mode2 is 11 and the battle screen is the current scene.
        Phone.fire("the battle", () -> Phone.number(bs, "mode2") == 11 && Phone.canvas().currentScene == bs);
        return bs;
    }

    @Test
    public void theUnitCommandsMoveUndoVisitUseTradeAndWait() throws Exception {
        // the camp's warehouse looked at first: its trade page holds the item menu that the battle's item lists share
        WorldMapTest.newGame();
        CampTest.campMenu(Screen.getString(101));
        WorldMapTest.tap(Canvas.FIRE, "the recruits", () -> WorldMapTest.sub("\u4f63\u5175") != null);
        CampTest.hire();
        CampTest.partyEntry(Screen.getString(59));
        WorldMapTest.backToMap();
        BattleScreen bs = deploy(Phone.talkThrough(Phone.questToBattle1()));
        GameCanvas allen = bs.findUnitByKind((byte) 0);
        GameCanvas lina = bs.findUnitByKind((byte) 4);

        // select: the move range shows; the unit walks its path; back on the command menu undoes the move
        Phone.cursorTo(3, 5);
        Phone.fire("the move range", () -> bs.mode == 1 && bs.confirmed);
        // A nonzero fogMap[y][x] marks a reachable tile: (6, 5) is in range and (12, 5) is not.
        assertTrue(bs.fogMap[5][6] != 0);
        assertEquals(0, bs.fogMap[5][12]);
        Phone.cursorTo(6, 5);
        Phone.fire("the command menu", () -> Phone.menuShows(Screen.getString(47)));
        assertEquals(6, allen.tileX);
        // The soft key on the command menu puts the unit back on (3, 5).
        Phone.soft(Screen.getString(4), "the move undone", () -> bs.mode == 1 && allen.tileX == 3 && allen.tileY == 5);

        // wait on the village: its gold is paid once and the tile turns into the visited village
        int gold = GameCanvas.gold;
        Phone.cursorTo(4, 8);
        Phone.fire("the command menu", () -> Phone.menuShows(Screen.getString(47)));
        // items: equip the sword (it becomes the active weapon), then back to the commands
        Item sword = (Item) allen.hand.elementAt(0);
        // Clearing the active weapon makes the equip step prove itself, since it must set the
        // sword again.
        allen.activeCard = null;
        Phone.command(46, () -> Phone.menuShows(Screen.getString(49)));
        Phone.command(49, () -> !Phone.menuShows(Screen.getString(49)));
        Phone.fire("the equip question", () -> Phone.menuShows(Screen.formatStrings(68, new String[] {Screen.getString(49), sword.template.label})));
        Phone.fire("the sword equipped", () -> allen.activeCard == sword && Phone.menu() != null && Phone.menu().type == 16);
        Phone.soft(Screen.getString(4), "the item commands", () -> Phone.menuShows(Screen.getString(49)));
        Phone.soft(Screen.getString(4), "the commands", () -> Phone.menuShows(Screen.getString(47)));
        // Waiting on the village at (4, 8) pays 500 gold once.
        Phone.command(47, () -> GameCanvas.gold == gold + 500);
        // tileMap is indexed [y][x], and 6 is the visited village.
        assertEquals(6, bs.tileMap[8][4]);
        assertEquals(2, allen.state);

        // trade: Lina hands her staff to Allen beside her, then goes on with her turn
        Phone.moveUnit(1, 6, 3, 8);
        Phone.command(45, () -> bs.mode == 9 && Phone.canvas().currentScene == bs);
        Phone.fire("the trade lists", () -> Phone.menu() != null && Phone.menu().type == 15);
        Item staff = (Item) lina.hand.elementAt(0);
        Phone.fire("the staff picked", () -> slot(bs, 1).cyclic);
        Phone.fire("the staff handed over", () -> allen.hand.contains(staff));
        assertFalse(lina.hand.contains(staff));
        Phone.soft(Screen.getString(4), "the command menu again", () -> Phone.menuShows(Screen.getString(47)));

        // items: use a potion (one use gone, her turn is over)
        Item potion = (Item) lina.hand.elementAt(0);
        int uses = potion.level;
        Phone.command(46, () -> Phone.menuShows(Screen.getString(48)));
        Phone.command(48, () -> !Phone.menuShows(Screen.getString(48)));
        Phone.fire("the use question", () -> Phone.menuShows(Screen.formatStrings(68, new String[] {Screen.getString(48), potion.template.label})));
        Phone.fire("the potion used", () -> lina.state == 2);
        // Each use costs one level.
        assertEquals(uses - 1, potion.level);

        // items: discard (the hired mercenary's only item leaves his hand, and his commands, now without 物品, show), on the chest
        GameCanvas mercenary = bs.findUnitByKind((byte) 1);
        Phone.moveUnit(mercenary.tileX, mercenary.tileY, 5, 2);
        Item first = (Item) mercenary.hand.elementAt(0);
        Phone.command(46, () -> Phone.menuShows(Screen.getString(50)));
        Phone.command(50, () -> !Phone.menuShows(Screen.getString(50)));
        Phone.fire("the discard question", () -> Phone.menuShows(Screen.formatStrings(68, new String[] {Screen.getString(50), first.template.label})));
        Phone.fire("the item gone", () -> !mercenary.hand.contains(first) && Phone.done("sellBox"));
        // With his only item gone the item command is absent, and on the chest the open command
        // appears.
        Phone.waitFor("the commands", () -> Phone.menuShows(Screen.getString(41)) && !Phone.menuShows(Screen.getString(46)));

        // open the chest: its elixir goes into the hand and the tile turns into the opened chest
        int items = mercenary.hand.size();
        Phone.command(41, () -> mercenary.state == 2 && mercenary.hand.size() == items + 1);
        assertEquals("\u7075\u836f", ((Item) mercenary.hand.lastElement()).template.label); // 灵药
        // 4 is the opened chest at (5, 2).
        assertEquals(4, bs.tileMap[2][5]);
    }

    static Menu slot(BattleScreen bs, int i) throws Exception {
        // mergeSlots is private, so it is read through reflection.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("mergeSlots");
        f.setAccessible(true);
        return ((Menu[]) f.get(bs))[i];
    }
}
