/*
 * Walks the camp menu through tests that share one game. The methods run sorted by name, so a_
 * starts a new game and each later test builds on the gold, party and item pool that the earlier
 * ones left. campMenu, hire and partyEntry all go back to the world map before walking down to an
 * entry, so they work from any open menu. PayOrder.answerPaid decides the outcome of the payment
 * forms that come after it.
 */
package dorvaTor;

import static dorvaTor.WorldMapTest.bs;
import static dorvaTor.WorldMapTest.canvas;
import static dorvaTor.WorldMapTest.form;
import static dorvaTor.WorldMapTest.formKey;
import static dorvaTor.WorldMapTest.formSays;
import static dorvaTor.WorldMapTest.key;
import static dorvaTor.WorldMapTest.sub;
import static dorvaTor.WorldMapTest.tap;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.score.PayOrder;

/** The camp's menu (issue 9): hire, gold for pay (type 4), the party, quests, the premium weapons (type 9), quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampTest {

    /**
     * The soft key label that formSays and formKey take for the payment forms.
     */
    static final String OK = "\u786e\u5b9a";

    /** From the map (or any menu above it) to the camp menu entry with this label. */
    static void campMenu(String label) throws Exception {
        // Going back to the map first makes the walk the same from any menu: the fire opens the
        // camp menu, then moveTo steps down until the label is under the cursor.
        WorldMapTest.backToMap();
        tap(Canvas.FIRE, "the camp menu", () -> Phone.menuShows(label));
        WorldMapTest.moveTo(label, Canvas.DOWN);
    }

    /** Hires the first recruit (佣兵, 800 gold); returns the message shown, if any, after the confirmation. */
    static String hire() throws Exception {
        // The unit count from before the hire tells the two outcomes apart: one more unit means
        // success, and an unchanged count means a timed message was shown instead.
        int units = bs.units.size();
        tap(Canvas.FIRE, "hire or details", () -> Phone.menuShows(Screen.getString(61)));
        WorldMapTest.moveTo(Screen.getString(61), Canvas.DOWN);
        tap(Canvas.FIRE, "the price", () -> Phone.menuShows("\u4f63\u5175" + Screen.formatString(93, "800")));
        // The wait ends on either outcome, so the helper also serves refused hires.
        tap(Canvas.FIRE, "the hire or a message", () -> bs.units.size() == units + 1 || Phone.menu().timer > 0);
        // On a refusal this returns the message's first line; on a success it returns null.
        String shown = bs.units.size() == units ? Phone.menu().lines[0] : null;
        // Waiting for the recruit list to come back means every hire starts from the same menu.
        Phone.waitFor("the recruits again", () -> sub(Screen.getString(101)) != null);
        return shown;
    }

    @Test
    public void a_hirePaysTheRaceFeeUntilTheGoldRunsOut() throws Exception {
        WorldMapTest.newGame();
        campMenu(Screen.getString(101));
        // The recruit list is tapped only after the camp menu reaches state 2 and grows past a
        // height of 20.
        Phone.waitFor("the camp menu grown open", () -> Phone.menu().state == 2 && Phone.menu().height > 20);
        tap(Canvas.FIRE, "the recruits", () -> sub("\u4f63\u5175") != null && sub("\u4fee\u5973") != null);
        // Starting from 5000 gold, each hire costs 800, so after the sixth the purse holds 5000 -
        // 4800 = 200, with six units of race id 1.
        for (int i = 1; i <= 6; i++) {
            assertEquals(null, hire());
            assertEquals(i, bs.units.size());
            assertEquals(5000 - 800 * i, GameCanvas.gold);
            assertEquals(1, ((GameCanvas) bs.units.elementAt(i - 1)).race.id);
        }
        // With only 200 gold left, a seventh hire is refused with message 54, and the party and
        // the gold stay as they were.
        assertEquals(Screen.getString(54), hire());
        assertEquals(6, bs.units.size());
        assertEquals(200, GameCanvas.gold);
    }

    @Test
    public void b_goldForPayThenHireUntilTheReserveIsFull() throws Exception {
        campMenu("\u6362\u53d6\u91d1\u5e01");
        tap(Canvas.FIRE, "the payment form", () -> form() != null);
        formSays(OK, "\u77ed\u4fe1\u53d1\u9001\u4e2d");
        // No paid answer has been set yet, so this payment ends on the failure page and the gold
        // stays at the 200 left by a_.
        formKey(OK, "the failure", () -> form() != null && form().indexOf("\u4ed8\u8d39\u5931\u8d25") >= 0);
        formKey(OK, "the map", () -> form() == null);
        assertEquals(200, GameCanvas.gold);
        PayOrder.answerPaid(true);
        campMenu("\u6362\u53d6\u91d1\u5e01");
        tap(Canvas.FIRE, "the payment form", () -> form() != null);
        formSays(OK, "\u77ed\u4fe1\u53d1\u9001\u4e2d");
        formKey(OK, "the success", () -> form() != null && form().indexOf("\u4ed8\u8d39\u6210\u529f") >= 0);
        formKey(OK, "the map", () -> form() == null);
        // The paid answer adds 100000: 200 becomes 100200, which is enough for the hires below.
        assertEquals(100200, GameCanvas.gold);
        PayOrder.answerPaid(false);
        campMenu(Screen.getString(101));
        tap(Canvas.FIRE, "the recruits", () -> sub("\u4f63\u5175") != null);
        // Four more hires take the party from six to ten units. The eleventh is refused with
        // message 102, and the count stays at 10.
        for (int i = 7; i <= 10; i++) {
            assertEquals(null, hire());
        }
        assertEquals(Screen.getString(102), hire());
        assertEquals(10, bs.units.size());
    }

    /** The party list's first unit, its management entry with this label chosen. */
    static void partyEntry(String label) throws Exception {
        // Opens the party screen (menu type 15), then the first unit's entry list, which is
        // recognised by label 103. After the chosen entry fires, the wait ends when that list
        // closes or a payment form opens.
        campMenu(Screen.getString(63));
        tap(Canvas.FIRE, "the party", () -> Phone.menu().type == 15);
        tap(Canvas.FIRE, "the unit's entries", () -> Phone.menuShows(Screen.getString(103)));
        WorldMapTest.moveTo(label, Canvas.DOWN);
        tap(Canvas.FIRE, label, () -> !Phone.menuShows(Screen.getString(103)) || form() != null);
    }

    @Test
    public void c_partyStatusWarehouseSwapLevelUpAndDismiss() throws Exception {
        // The first unit is the one partyEntry always opens, so the warehouse, level-up and
        // dismissal steps below act on it.
        GameCanvas unit = (GameCanvas) bs.units.elementAt(0);
        // the party strip wraps round: Left goes to the last unit, the card after it is the first unit again, and a tap on
        // that card selects the first unit; the name stays beside the unit's icon however often the selection changes
        campMenu(Screen.getString(63));
        tap(Canvas.FIRE, "the party", () -> Phone.menu().type == 15);
        // The party screen's first two sub-menus are the info panel and the card strip, and their
        // fields are read directly.
        Menu info = (Menu) Phone.menu().subs.elementAt(0);
        Menu cards = (Menu) Phone.menu().subs.elementAt(1);
        int textLeft = info.textLeft;
        key(Canvas.LEFT, "the last unit", () -> cards.cursor == cards.count - 1 && cards.scrollVelocity == 0);
        assertEquals(textLeft, info.textLeft);
        int cell = Phone.number(cards, "lineHeight");
        // The point lies past the side arrow and the text offset, then one and a half cells plus
        // half a button further on. That lands on the card after the last unit, which the wrapping
        // strip fills with the first unit.
        int x = cards.drawX + bs.sideArrowSet.cellWidth + Phone.number(cards, "textOffset") - 10 + cell / 2 + cell + BattleScreen.buttonWidth / 2;
        int y = cards.drawY + Phone.number(cards, "frameY") + BattleScreen.buttonWidth / 2;
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        Phone.waitFor("the first unit", () -> cards.cursor == 0 && cards.cards[0].type.label.equals(info.lines[0]));
        partyEntry(Screen.getString(44));
        Menu tabs = sub(Screen.formatString(38, Screen.getString(39)));
        // The status view has three tabs, and two Right presses reach the last one, which lists
        // the unit's items.
        assertEquals(3, tabs.lines.length);
        key(Canvas.RIGHT, "the second tab", () -> tabs.cursor == 1);
        key(Canvas.RIGHT, "the third tab", () -> tabs.cursor == 2);
        Phone.waitFor("the third tab's page: the unit's items", () -> sub("\u94c1\u5251").state == 2);
        // warehouse: the unit's sword into the pool and back
        partyEntry(Screen.getString(59));
        tap(Canvas.FIRE, "the unit's items", () -> !sub(Screen.getString(59)).interactive);
        tap(Canvas.FIRE, "the question", () -> Phone.menu().type == 10);
        // Storing the only item moves it into the empty pool (pool 1, hand 0). Taking it back
        // restores pool 0 and hand 1, so e_ later starts with an empty pool.
        Phone.fire("the sword in the pool", () -> Item.pool.size() == 1 && unit.hand.size() == 0);
        Phone.waitFor("the warehouse tab", () -> sub(Screen.getString(59)) != null && sub(Screen.getString(59)).cursor == 0);
        tap(Canvas.FIRE, "the pool's items", () -> !sub(Screen.getString(59)).interactive);
        tap(Canvas.FIRE, "the question", () -> Phone.menu().type == 10);
        Phone.fire("the sword back in the hand", () -> Item.pool.size() == 0 && unit.hand.size() == 1);
        // status after the warehouse: OK on the sword opens its details, and back closes them
        partyEntry(Screen.getString(44));
        key(Canvas.LEFT, "the third tab's page", () -> sub("\u94c1\u5251") != null && sub("\u94c1\u5251").state == 2);
        tap(Canvas.FIRE, "the sword's details", () -> Phone.menu().type == 16);
        Phone.soft(Screen.getString(4), "the status again", () -> Phone.menu().type == 15);
        // swap: the sword goes to the next unit
        GameCanvas other = (GameCanvas) bs.units.elementAt(1);
        partyEntry(Screen.getString(45));
        Menu strip = (Menu) Phone.menu().subs.elementAt(1);
        key(Canvas.RIGHT, "the second unit", () -> strip.cursor == 1);
        tap(Canvas.FIRE, "the two hands", () -> sub("\u4f63\u5175") != null && sub("\u4f63\u5175").lines.length == 2);
        // The wait ends once a third sub-menu exists and is cyclic.
        tap(Canvas.FIRE, "the sword picked", () -> !Phone.menu().subs.isEmpty() && ((Menu) Phone.menu().subs.elementAt(2)).cyclic);
        // The hand-over empties the first unit's hand and leaves the second unit holding two
        // items.
        Phone.fire("the sword handed over", () -> unit.hand.size() == 0 && other.hand.size() == 2);
        // level-up: bought (type 11) it raises the level; at the cap it says so
        PayOrder.answerPaid(true);
        partyEntry("\u5347\u7ea7");
        Phone.waitFor("the payment form", () -> form() != null);
        formSays(OK, "\u4ed8\u8d39\u6210\u529f");
        // A paid level-up sets the unit's turn field to 1.
        formKey(OK, "the growth screen", () -> form() == null && unit.turn == 1);
        // Setting turn to maxLevel() - 1 makes the next level-up show the cap message.
        unit.turn = (byte) (GameCanvas.maxLevel() - 1);
        partyEntry("\u5347\u7ea7");
        Phone.waitFor("the cap message", () -> Phone.menuShows("\u60a8\u5df2\u7ecf\u8fbe\u5230\u6700\u9ad8\u7ea7\u522b!"));
        // dismiss a mercenary
        partyEntry(Screen.getString(103));
        // Dismissing takes the party from ten to nine and removes exactly this unit object.
        Phone.fire("the dismissal", () -> bs.units.size() == 9 && bs.units.indexOf(unit) < 0);
    }

    @Test
    public void d_questTakenSetsItsStateAndWorldScriptPaysIt() throws Exception {
        // Message 0 turns non-zero when the quest is taken and reaches 2 once the world script
        // pays its 500 gold. Message 2 stays at 0.
        Message pay = Message.get((byte) 0);
        campMenu(Screen.getString(115));
        tap(Canvas.FIRE, "the quests", () -> sub(Screen.getString(115) + " 1/3") != null);
        Menu pages = sub(Screen.getString(115) + " 1/3");
        key(Canvas.RIGHT, "the second quest", () -> pages.cursor == 1);
        int gold = GameCanvas.gold;
        Phone.fire("the quest taken", () -> pay.state != 0);
        Phone.waitFor("world.e (ops 63/39/62) to pay it", () -> pay.state == 2 && GameCanvas.gold == gold + 500);
        assertEquals(0, Message.get((byte) 2).state);
        // the party's quest log lists it
        partyEntry(Screen.getString(117));
        // The party's quest log then has a single page.
        Phone.waitFor("the quest log", () -> sub(Screen.getString(117) + " 1/1") != null);
    }

    @Test
    public void e_premiumWeaponIsBoughtIntoThePool() throws Exception {
        PayOrder.answerPaid(true);
        campMenu("\u9ad8\u7ea7\u6b66\u5668");
        tap(Canvas.FIRE, "the premium list", () -> sub("\u94f6\u5251") != null);
        // Down moves the premium list's cursor to its second line before the purchase.
        key(Canvas.DOWN, "the silver sword", () -> sub("\u94f6\u5251").cursor == 1);
        tap(Canvas.FIRE, "the payment form", () -> form() != null);
        formSays(OK, "\u4ed8\u8d39\u6210\u529f");
        formKey(OK, "the map", () -> form() == null);
        // c_ left the pool empty, so the bought weapon is its only item.
        assertEquals(1, Item.pool.size());
        assertEquals("\u94f6\u5251", ((Item) Item.pool.elementAt(0)).template.label);
    }

    @Test
    public void f_quitReturnsToTheTitle() throws Exception {
        campMenu(Screen.getString(74));
        tap(Canvas.FIRE, "the question", () -> Phone.menu().type == 10);
        // The title is recognised by mode2 reaching 4.
        Phone.fire("the title", () -> Phone.number(bs, "mode2") == 4);
    }

    @Test
    public void g_aMainCharacterIsNotDismissed() throws Exception {
        // battle 1 won (the cheat ↑↓←→↑↓←→↓↑) brings the heroes to the world map
        Phone.talkThrough(Phone.newGameToBattle1());
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        Phone.fire("the battle", () -> Phone.number(bs, "mode2") == 11 && canvas.currentScene == bs);
        Phone.waitFor("the map", () -> canvas.currentScene == bs && !ScriptTask.hasTasks());
        // The ten keys go in one after another without waiting for each to be taken.
        for (int a : new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT,
                Canvas.DOWN, Canvas.UP}) {
            canvas.keyPressed(canvas.getKeyCode(a));
            canvas.keyReleased(canvas.getKeyCode(a));
        }
        Phone.waitFor("Allen's line", () -> Phone.menuShows("\u5c71\u8d3c\u88ab\u51fb\u9000\u4e86\uff01"));
        Phone.fire("the victory", () -> Phone.menuShows(Screen.getString(70)));
        Phone.waitFor("the upload page", () -> ScoreBoardTest.display().getCurrent() instanceof app.score.ScoreCanvas);
        ScoreBoardTest.tap(false, "the world map", () -> ScoreBoardTest.display().getCurrent() == canvas && bs.mode == 20);
        // Kept to show that the refusal removes no one.
        int units = bs.units.size();
        campMenu(Screen.getString(63));
        tap(Canvas.FIRE, "the party", () -> Phone.menu().type == 15);
        Menu strip = (Menu) Phone.menu().subs.elementAt(1);
        // Right steps along the strip until a card of kind 0 is selected. The cards.length bound
        // ends the loop after one lap, and the assertion below it fails if no such card was found.
        for (int i = 0; i < strip.cards.length && strip.cards[strip.cursor].type.kind != 0; i++) {
            final int at = strip.cursor;
            key(Canvas.RIGHT, "the next unit", () -> strip.cursor != at);
        }
        assertEquals(0, strip.cards[strip.cursor].type.kind);
        tap(Canvas.FIRE, "the hero's entries", () -> Phone.menuShows(Screen.getString(103)));
        WorldMapTest.moveTo(Screen.getString(103), Canvas.DOWN);
        tap(Canvas.FIRE, "the dismissal question", () -> Phone.menu().type == 10);
        // The dismissal question ends on message 106 instead, and the party count does not change.
        Phone.fire("the refusal", () -> Phone.menuShows(Screen.getString(106)));
        assertEquals(units, bs.units.size());
    }
}
