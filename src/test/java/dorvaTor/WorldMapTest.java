package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.score.PayOrder;
import app.score.PaymentForm;

/** The world map (issue 9): the cursor, a tap, and travel behind the full-version purchase (PaymentForm type 1). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldMapTest {

    static final byte CAMP = 0;
    static final byte TOWN = 2;
    static MainCanvas canvas;
    static BattleScreen bs;

    static int field(String name) throws Exception {
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(bs)).intValue();
    }

    /** New game from the title menu, up to the world map with the camp and the town shown. */
    static void newGame() throws Exception {
        canvas = Phone.startAtTitleMenu();
        bs = Phone.newGame();
        Phone.waitFor("world.e to show the town", () -> Creature.creatures[TOWN].ready == 1);
    }

    static String form() throws Exception {
        Object shown = Display.getDisplay(GameMIDlet.instance).getCurrent();
        if (!(shown instanceof PaymentForm)) {
            return null;
        }
        java.lang.reflect.Field f = PaymentForm.class.getDeclaredField("label");
        f.setAccessible(true);
        return ((StringItem) f.get(shown)).getText();
    }

    /** Presses the payment form's soft key (the form rebuilds its commands while it changes state). */
    static void formKey(String label, String what, Phone.Condition until) throws Exception {
        for (int i = 0;; i++) {
            try {
                Phone.soft(label, what, until);
                return;
            } catch (AssertionError e) {
                if (i > 50 || !e.getMessage().startsWith("no soft key")) {
                    throw e;
                }
                Thread.sleep(20L);
            }
        }
    }

    static void formSays(String label, String text) throws Exception {
        formKey(label, "the payment form to say " + text, () -> form() != null && form().indexOf(text) >= 0);
    }

    /** Taps a key again and again (as a player does when the first tap only focuses) until the game shows the condition. */
    static void tap(int action, String what, Phone.Condition until) throws Exception {
        for (int i = 0; i < 5 && !until.holds(); i++) {
            canvas.keyPressed(canvas.getKeyCode(action));
            Thread.sleep(100L);
            canvas.keyReleased(canvas.getKeyCode(action));
            long end = System.currentTimeMillis() + 1000L;
            while (!until.holds() && System.currentTimeMillis() < end) {
                Thread.sleep(20L);
            }
        }
        Phone.waitFor(what, until);
    }

    /** Moves the shown menu's cursor with taps of the key until it stands on the label. */
    static void moveTo(String label, int action) throws Exception {
        Menu m = Phone.menu();
        for (int i = 0; i < m.lines.length && !label.equals(m.lines[m.cursor]); i++) {
            final int before = m.cursor;
            tap(action, "the cursor to move", () -> m.cursor != before);
        }
        assertEquals(label, m.lines[m.cursor]);
    }

    /** Back soft key presses (waiting out messages) until the map shows. */
    static void backToMap() throws Exception {
        for (long end = System.currentTimeMillis() + 60000L; canvas.currentScene != bs; Thread.sleep(300L)) {
            assertTrue("back to the map", System.currentTimeMillis() < end);
            for (Object button : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
                javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) button).getCommand();
                if (c != null && Screen.getString(4).equals(c.getLabel())) {  // messages without it close by themselves
                    Phone.soft(Screen.getString(4), "a step back", () -> true);
                    break;
                }
            }
        }
        Phone.waitFor("the map", () -> canvas.currentScene == bs && ScriptTask.pendingTasks.size() == 0);
    }

    static void key(int action, String what, Phone.Condition until) throws Exception {
        tap(action, what, until);
    }

    @Test
    public void a_cursorMovesBetweenShownLocationsAndATapSelects() throws Exception {
        newGame();
        assertEquals(CAMP, field("cursorSlot"));
        key(Canvas.RIGHT, "the cursor on the town", () -> field("cursorSlot") == TOWN);
        key(Canvas.LEFT, "the cursor back on the camp", () -> field("cursorSlot") == CAMP);
        key(Canvas.DOWN, "the cursor on the town", () -> field("cursorSlot") == TOWN);
        key(Canvas.UP, "the cursor back on the camp", () -> field("cursorSlot") == CAMP);
        // a tap on the town's icon selects it and confirms: travel, which the unpaid full version gates
        int x = field("mapOffsetX") + Creature.getPosition(TOWN, (byte) 0) + 8;
        int y = field("mapOffsetY") + Creature.getPosition(TOWN, (byte) 1) + 8;
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
        Phone.waitFor("the payment form", () -> form() != null);
        assertEquals(TOWN, field("cursorSlot"));
    }

    @Test
    public void b_travelUnpaidShowsTheFailureAndStays() throws Exception {
        formSays("\u786e\u5b9a", "\u73b0\u5728\u53d1\u9001\u7b2c1\u6761");
        formSays("\u786e\u5b9a", "\u6263\u8d39\u5931\u8d25");
        formKey("\u53d6\u6d88", "the world map", () -> form() == null);
        assertEquals(CAMP, field("slotIndex"));
        assertEquals(1, Creature.creatures[TOWN].ready);
    }

    @Test
    public void c_travelPaidMovesTheMarkerAndWorldScriptReacts() throws Exception {
        PayOrder.answerPaid(true);
        int gold = GameCanvas.gold;
        Phone.fire("the payment form", () -> form() != null);
        formSays("\u786e\u5b9a", "\u73b0\u5728\u53d1\u9001\u7b2c1\u6761");
        formSays("\u786e\u5b9a", "\u5df2\u6263\u8d39\u4e00\u6b21");
        formSays("\u786e\u5b9a", "\u73b0\u5728\u53d1\u9001\u7b2c2\u6761");
        formSays("\u786e\u5b9a", "\u606d\u559c");
        formKey("\u786e\u5b9a", "the world map", () -> form() == null);
        Phone.fire("travel to the town", () -> field("slotIndex") == TOWN);
        Phone.waitFor("world.e (op 57) to mark the town visited and pay 300",
                () -> Creature.creatures[TOWN].ready == 2 && GameCanvas.gold == gold + 300);
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("stageAnim");
        f.setAccessible(true);
        assertEquals(Creature.getPosition(TOWN, (byte) 0), ((AnimatedSprite) f.get(bs)).offsetX);
        Phone.waitFor("the map", () -> canvas.currentScene == bs && ScriptTask.pendingTasks.size() == 0);
        Phone.fire("the town menu", () -> Phone.menuShows(Screen.getString(58)) && Phone.menuShows(Screen.getString(119)));
    }

    /** The child menu of the shown container that lists the label. */
    static Menu sub(String label) {
        Menu m = Phone.menu();
        for (int i = 0; m != null && m.subs != null && i < m.subs.size(); i++) {
            Menu c = (Menu) m.subs.elementAt(i);
            for (int j = 0; c.lines != null && j < c.lines.length; j++) {
                if (label.equals(c.lines[j])) {
                    return c;
                }
            }
        }
        return null;
    }

    static GameCanvas merc() {
        return (GameCanvas) bs.units.elementAt(0);
    }

    @Test
    public void d_shopBuysIntoTheHandThenThePoolAndSells() throws Exception {
        // back to the camp (travel is paid for now) to hire a mercenary to shop for
        Phone.soft(Screen.getString(4), "the map", () -> canvas.currentScene == bs);
        key(Canvas.LEFT, "the cursor on the camp", () -> field("cursorSlot") == CAMP);
        Phone.fire("travel to the camp", () -> field("slotIndex") == CAMP);
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        moveTo(Screen.getString(101), Canvas.DOWN);
        Phone.fire("the recruits", () -> sub("\u4f63\u5175") != null);
        Phone.fire("hire or details", () -> Phone.menuShows(Screen.getString(61)));
        moveTo(Screen.getString(61), Canvas.DOWN);
        tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
        Phone.fire("the hire", () -> bs.units.size() == 1);
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        // save into slot 1 and load it: synthesis writes its result into the slot in play
        int goldSaved = GameCanvas.gold;
        moveTo(Screen.getString(90), Canvas.DOWN);
        Phone.fire("the save slots", () -> sub(Screen.getString(22)) != null);
        Phone.fire("the save", () -> MainCanvas.readRecord("dorvator", 2) != null && canvas.currentScene == bs);
        Phone.waitFor("the slots again", () -> sub(Creature.getName(CAMP)) != null);
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        moveTo(Screen.getString(30), Canvas.DOWN);
        Phone.fire("the load slots", () -> sub(Creature.getName(CAMP)) != null);
        Phone.fire("the slot loaded with the hired unit", () -> field("currentSlot") == 0 && canvas.currentScene == bs
                && bs.units.size() == 1 && GameCanvas.gold == goldSaved);
        key(Canvas.RIGHT, "the cursor on the town", () -> field("cursorSlot") == TOWN);
        Phone.fire("travel to the town", () -> field("slotIndex") == TOWN);
        Phone.fire("the town menu", () -> Phone.menuShows(Screen.getString(58)));
        Phone.fire("the party to shop for", () -> Phone.menu().type == 15 && sub("\u94c1\u5251") != null);
        Phone.fire("the shop", () -> sub(Screen.getString(61)) != null);
        int gold = GameCanvas.gold;
        for (int hand = merc().hand.size(); hand < 6; hand++) {
            final int before = hand;
            tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
            Phone.fire("the sword bought", () -> merc().hand.size() == before + 1 && Phone.done("buyBox"));
        }
        assertEquals(gold - 300 * (6 - 1), GameCanvas.gold);
        // a full hand sends the next three swords to the pool (the synthesis materials)
        for (int pool = 0; pool < 3; pool++) {
            final int before = pool;
            tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
            Phone.fire("the sword in the pool", () -> Item.pool.size() == before + 1 && Phone.done("buyBox"));
            Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        }
        assertEquals(6, merc().hand.size());
        key(Canvas.UP, "the catalyst", () -> sub(Screen.getString(62)) != null && sub("\u5408\u6210\u77f3").cursor == 4);
        tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
        Phone.fire("the catalyst in the pool", () -> Item.pool.size() == 4 && Phone.done("buyBox"));
        Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        Phone.soft(Screen.getString(4), "the tabs", () -> sub(Screen.getString(62)).interactive);
        key(Canvas.RIGHT, "the sell tab", () -> sub(Screen.getString(62)).cursor == 1);
        int goldBefore = GameCanvas.gold;
        tap(Canvas.FIRE, "the sale to be confirmed", () -> Phone.menu().type == 10);
        Phone.fire("the sword sold", () -> merc().hand.size() == 5);
        assertEquals(goldBefore + Item.getValue(Item.create((byte) 0)), GameCanvas.gold);
    }

    /** The synthesis slots: materials, catalyst and the go entry. */
    static Menu slots() {
        Menu m = Phone.menu();
        for (int i = 0; m != null && m.subs != null && i < m.subs.size(); i++) {
            Menu c = (Menu) m.subs.elementAt(i);
            if (c.type == 11 && c.lines != null && c.lines.length == 5 && Screen.getString(119).equals(c.lines[4])) {
                return c;
            }
        }
        return null;
    }

    /** Opens the town's synthesis and puts the first item of each pick list into the slots. */
    static void synthesis(int... fill) throws Exception {
        backToMap();
        Phone.fire("the town menu", () -> Phone.menuShows(Screen.getString(119)));
        moveTo(Screen.getString(119), Canvas.DOWN);
        Phone.fire("the synthesis slots", () -> slots() != null);
        for (final int at : fill) {
            key(Canvas.DOWN, "the slot", () -> slots().cursor == at);
            tap(Canvas.FIRE, "the pick list", () -> slots() == null && Phone.menu() != null && Phone.menu().type == 15);
            tap(Canvas.FIRE, "the item in the slot", () -> slots() != null && !Screen.getString(at < 3 ? 120 : 121).equals(slots().lines[at]));
        }
    }

    /** The go entry and its confirmation: the synthesis is paid and rolled (the test sets the roll). */
    static void synthesize(int roll, String chance) throws Exception {
        assertTrue(sub(Screen.formatString(122, chance) + " " + Screen.formatString(123, "400")) != null);
        int gold = GameCanvas.gold;
        Phone.rollAlways(roll);
        key(Canvas.DOWN, "the go entry", () -> slots().cursor == 4);
        tap(Canvas.FIRE, "the confirmation", () -> Phone.menu().type == 10);
        Phone.fire("the synthesis", () -> GameCanvas.gold == gold - 400 && Phone.done("confirmPanel"));
    }

    @Test
    public void e_synthesisFailureLosesTheCatalystThenThreeSwordsMakeASteelSword() throws Exception {
        synthesis(0, 1, 3);
        synthesize(80, "80%");
        Phone.waitFor("the failure", () -> Phone.menu().timer > 0 && Screen.getString(125).equals(Phone.menu().lines[0]));
        assertEquals(3, Item.pool.size());
        Phone.waitFor("the slots again, the lost catalyst's empty", () -> slots() != null && Screen.getString(121).equals(slots().lines[3]));
        assertTrue(sub(Screen.formatString(122, "60%") + " " + Screen.formatString(123, "400")) != null);
        assertEquals("\u94c1\u5251", ((Item) Item.pool.elementAt(2)).template.label);

        synthesis(0, 1, 2);
        byte[] saved = MainCanvas.readRecord("dorvator", 2);
        synthesize(89, "90%");
        assertEquals(1, Item.pool.size());
        assertEquals("\u94a2\u5251", ((Item) Item.pool.elementAt(0)).template.label);
        assertTrue(!java.util.Arrays.equals(saved, MainCanvas.readRecord("dorvator", 2)));
    }

    @Test
    public void f_shopRefusesWithoutGoldOrRoom() throws Exception {
        backToMap();
        Phone.fire("the town menu", () -> Phone.menuShows(Screen.getString(58)));
        Phone.fire("the party to shop for", () -> Phone.menu().type == 15 && sub("\u94c1\u5251") != null);
        Phone.fire("the shop", () -> sub(Screen.getString(61)) != null);
        tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
        Phone.fire("a sword in the full hand", () -> merc().hand.size() == 6 && Phone.done("buyBox"));
        Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        key(Canvas.UP, "the catalyst", () -> sub(Screen.getString(62)) != null && sub("\u5408\u6210\u77f3").cursor == 4);
        tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
        Phone.fire("the catalyst in the pool", () -> Item.pool.size() == 2 && Phone.done("buyBox"));
        Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        key(Canvas.UP, "the staff", () -> sub(Screen.getString(62)) != null && sub("\u5408\u6210\u77f3").cursor == 2);
        tap(Canvas.FIRE, "the price", () -> Phone.menu().type == 10);
        Phone.fire("the staff in the pool", () -> Item.pool.size() == 3 && Phone.done("buyBox"));
        Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        int gold = GameCanvas.gold;
        assertEquals(250, gold);
        tap(Canvas.FIRE, "no gold for a second staff", () -> Phone.menu().timer > 0);
        assertEquals(Screen.getString(54), Phone.menu().lines[0]);
        Phone.waitFor("the shop again", () -> sub(Screen.getString(62)) != null);
        while (Item.pool.size() < 20) {
            Item.pool.addElement(Item.create((byte) 0));
        }
        key(Canvas.UP, "the catalyst", () -> sub(Screen.getString(62)) != null && sub("\u5408\u6210\u77f3").cursor == 4);
        tap(Canvas.FIRE, "no room for a catalyst", () -> Phone.menu().timer > 0);
        assertEquals(Screen.formatString(66, Screen.getString(59)), Phone.menu().lines[0]);
        assertEquals(gold, GameCanvas.gold);
    }
}
