/*
 * Buys each paid offer where a player finds it in the game and checks that the game grants it
 * after OK on the billing form: camp gold, a premium weapon, a unit's level, and in battle the
 * level cap, the premium shop's flags, weapon repair and revival. One emulator and one game run
 * through the whole class, and the tests run in name order, so each test begins where the previous
 * one left the screen. The gold, the paid answer and the open camp menu carry over from one test
 * to the next. The helpers offer, pay and confirm drive the billing form and the game's menus,
 * while billing() reads the form's text so that the waits can check it.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import app.score.PayOrder;
import app.score.PaymentForm;

/**
 * The purchases (PaymentForm.startPayment types 2-11) reached where the player reaches them, paid for with OK on the
 * billing form (one MIDlet for the class, in name order; every payment waits 7 s in ScoreUploader).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    /**
     * These are the soft-key labels and the answer texts the billing form shows. The waits compare
     * them for exact equality, so any change in the form's wording makes pay() time out.
     */
    private static final String OK = "\u786e\u5b9a"; // 确定
    private static final String CANCEL = "\u53d6\u6d88"; // 取消
    private static final String PAID = "\u4ed8\u8d39\u6210\u529f."; // 付费成功.
    private static final String FAILED = "\u4ed8\u8d39\u5931\u8d25!\u8bf7\u8fd4\u56de\u91cd\u8bd5."; // 付费失败!请返回重试.

    /**
     * These are shared by every test. enterBattle resets them because it is also called from
     * another class whose JVM never runs start().
     */
    private static MainCanvas canvas;
    private static BattleScreen game;

    /**
     * Runs once for the class and leaves the game on the world map, which is where t1 opens the
     * camp.
     */
    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startAtTitleMenu();
        game = Phone.newGame();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The billing form's text, or null while the form is not shown. */
    static String billing() {
        // Returns null unless a PaymentForm is shown that already holds at least one item. This
        // lets a wait poll the text safely while the form is still being built.
        Displayable d = current();
        return d instanceof PaymentForm && ((Form) d).size() > 0 ? ((StringItem) ((Form) d).get(0)).getText() : null;
    }

    static void openCamp() throws Exception {
        // Waits until the location's state reaches 1, which happens once the world map's script
        // has shown the town. Only then does OK open the camp menu rather than being swallowed by
        // the script.
        Phone.waitFor("world.e to show the town", () -> Creature.creatures[2].ready == 1);
        confirm("the camp menu", () -> Phone.menuShows(Screen.getString(63)));
    }

    /** Taps OK until the game shows the condition (a menu still sliding open lets a tap pass). */
    static void confirm(String what, Phone.Condition until) throws Exception {
        // Taps OK up to 20 times, and after each tap polls for up to 25 × 20 ms = 500 ms. That is
        // about 10 s in all before the final waitFor with its 60 s limit.
        for (int i = 0; i < 20 && !until.holds(); i++) {
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
            for (int t = 0; t < 25 && !until.holds(); t++) {
                Thread.sleep(20L);
            }
        }
        Phone.waitFor(what, until);
    }

    /** OK on the menu entry opens the billing form with the offer. */
    static void offer(String entry, String offer) throws Exception {
        // The offer text only has to start with the given prefix. An empty prefix, as used in t4's
        // loop, accepts any billing text.
        Phone.moveTo(entry, canvas.getKeyCode(Canvas.DOWN));
        confirm("the offer of " + entry, () -> billing() != null && billing().startsWith(offer));
    }

    /** OK on the billing form sends the SMS; OK on the answer returns to the game. */
    static void pay(String answer) throws Exception {
        // The first OK sends the payment and waits for the form to show exactly this answer. The
        // second OK dismisses the answer, and the test waits until the game canvas is current
        // again.
        Phone.soft(OK, "the answer " + answer, () -> answer.equals(billing()));
        Phone.soft(OK, "the game", () -> current() == canvas);
    }

    @Test
    public void t1_campGoldIsRefusedUnpaidAndCancelledThenGrantedPaid() throws Exception {
        // Cancel, then an unpaid OK, must both leave the starting 5000 gold untouched. Only after
        // PayOrder.answerPaid(true) does a payment add 100,000, giving 5000 + 100000 = 105000.
        // Later tests pay with PAID without setting it again.
        openCamp();
        offer("\u6362\u53d6\u91d1\u5e01", "\u5151\u6362100,000\u91d1\u5e01"); // 换取金币: 兑换100,000金币
        Phone.soft(CANCEL, "the game", () -> current() == canvas);
        assertEquals(5000, GameCanvas.gold);

        offer("\u6362\u53d6\u91d1\u5e01", "\u5151\u6362100,000\u91d1\u5e01");
        pay(FAILED);
        assertEquals(5000, GameCanvas.gold);

        PayOrder.answerPaid(true);
        offer("\u6362\u53d6\u91d1\u5e01", "\u5151\u6362100,000\u91d1\u5e01");
        pay(PAID);
        assertEquals(105000, GameCanvas.gold);
    }

    @Test
    public void t2_campPremiumWeaponGoesToTheWarehouse() throws Exception {
        // There is no openCamp here because t1 ended with the camp menu still shown after the
        // billing form closed.
        Phone.moveTo("\u9ad8\u7ea7\u6b66\u5668", canvas.getKeyCode(Canvas.DOWN)); // 高级武器
        confirm("the premium list", () -> Phone.menu() != null && Phone.menu().type == 15);
        // The type 15 menu holds the actual weapon list as its first sub-menu, and that list's
        // cursor is what the DOWN press moves (0 → 1).
        Menu list = (Menu) Phone.menu().subs.elementAt(0);
        Phone.press(canvas.getKeyCode(Canvas.DOWN), "the second weapon", () -> list.cursor == 1);
        confirm("the offer", () -> billing() != null && billing().startsWith("\u83b7\u5f97\u8d85\u5f3a\u88c5\u5907")); // 获得超强装备
        // The warehouse pool is empty before payment, so the weapon's arrival makes it exactly one
        // item.
        assertEquals(0, Item.pool.size());
        pay(PAID);
        assertEquals(1, Item.pool.size());
        assertEquals("\u94f6\u5251", ((Item) Item.pool.elementAt(0)).template.label); // 银剑
    }

    @Test
    public void t3_partyLevelUpRaisesTheUnitOneLevel() throws Exception {
        // The hire must cost exactly 800 of the 105000 gold left by t1, which means this test
        // depends on t1 having run first.
        openCamp();
        Phone.moveTo(Screen.getString(101), canvas.getKeyCode(Canvas.DOWN)); // 招募
        confirm("the recruits", () -> Phone.menu() != null && Phone.menu().type == 15);
        confirm("the recruit's options", () -> Phone.menuShows(Screen.getString(0x3D)));
        Phone.moveTo(Screen.getString(0x3D), canvas.getKeyCode(Canvas.DOWN)); // 购买
        confirm("the hire question", () -> !Phone.menuShows(Screen.getString(0x3D)));
        confirm("the hire", () -> GameCanvas.gold == 105000 - 800);
        // Back (string 4) leaves the recruits for the camp menu. The party entry (string 63) lies
        // above, so the cursor moves with UP.
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(63))); // 返回
        Phone.moveTo(Screen.getString(63), canvas.getKeyCode(Canvas.UP)); // 部队
        confirm("the party", () -> !Phone.menuShows(Screen.getString(63)));
        confirm("the unit's options", () -> Phone.menuShows("\u5347\u7ea7"));
        offer("\u5347\u7ea7", "\u63d0\u5347\u5f53\u524d\u4eba\u7269\u7b49\u7ea71\u7ea7"); // 升级: 提升当前人物等级1级
        GameCanvas unit = game.currentPlayer;
        // The level is read before payment, so a single paid level-up must raise it by exactly 1,
        // for example from 1 to 2.
        int level = unit.turn;
        pay(PAID);
        assertEquals(level + 1, unit.turn);
        // The growth screen is a menu of type 31. Further OK taps close it until the battle screen
        // is the current scene again.
        assertEquals("the growth screen of the new level", 31, Phone.menu().type);
        confirm("the world map", () -> canvas.currentScene == game);
    }

    /** The camp's quest 讨伐山贼 starts battle 1; its talk is clicked through and the deployment confirmed. */
    static void enterBattle() throws Exception {
        // Re-reads the shared statics from Phone, because ScoreBoardTest calls this method in a
        // JVM where this class's start() never ran.
        canvas = Phone.canvas();
        game = MainCanvas.battleScreen;
        openCamp();
        Phone.moveTo(Screen.getString(115), canvas.getKeyCode(Canvas.DOWN)); // 任务
        confirm("the quests", () -> Phone.menu() != null && Phone.menu().type == 15);
        // mode 0 on the battle screen means the quest's battle has replaced the world map, whose
        // mode is 20.
        confirm("battle 1", () -> game.mode == 0);
        Phone.talkThrough(game);
        // Back on the deployment opens the start question (string 110). OK then leads to mode2 11,
        // the player's turn.
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110))); // 部署完毕，开始战斗吗？
        confirm("the player's turn", () -> Phone.number(game, "mode2") == 11 && canvas.currentScene == game);
    }

    @Test
    public void t4_battleKey0AndThePremiumShopGrantTheirPurchases() throws Exception {
        enterBattle();
        // The cap is 25 before payment and 40 after. Key 0 in battle is the only way this test
        // opens the cap offer.
        assertEquals(25, GameCanvas.maxLevel());
        Phone.press(Canvas.KEY_NUM0, "the level-cap offer", () -> billing() != null && billing().startsWith("\u5c06\u7b49\u7ea7\u4e0a\u9650\u63d0\u9ad8\u523040\u7ea7")); // 将等级上限提高到40级
        pay(PAID);
        assertTrue(PaymentForm.isPurchased(1));
        assertEquals(40, GameCanvas.maxLevel());

        // a fight's wear: the first unit is wounded and its weapon worn
        GameCanvas unit = (GameCanvas) game.units.elementAt(0);
        Item weapon = (Item) unit.hand.elementAt(0);
        // The hp and weapon level are lowered beforehand so that the repair and revive purchases
        // have something to restore.
        unit.hp = 1;
        weapon.level = 1;

        Phone.soft(Screen.getString(6), "the pause menu", () -> Phone.menuShows(Screen.getString(144))); // 菜单, 道具商城
        Phone.moveTo(Screen.getString(144), canvas.getKeyCode(Canvas.DOWN));
        confirm("the premium shop", () -> Phone.menuShows("\u53cc\u500d\u7ecf\u9a8c")); // 双倍经验
        // Purchase flag 1 was just bought, so the shop must hide its entry.
        assertFalse("the bought level cap is not offered again", Phone.menuShows("\u5f00\u653e\u7b49\u7ea7")); // 开放等级
        String[][] flags = {{"\u53cc\u500d\u7ecf\u9a8c", "2"}, {"\u5b8c\u5168\u6210\u957f", "3"}, // 双倍经验, 完全成长
                {"\u63d0\u9ad8\u5408\u6210\u7387", "4"}, {"\u5b9d\u7bb1\u94a5\u5319", "5"}}; // 提高合成率, 宝箱钥匙
        // Each flag (2 to 5) must be unset before its offer and set after a paid OK. An empty
        // prefix in offer accepts whatever offer text each entry shows.
        for (int i = 0; i < flags.length; i++) {
            int flag = Integer.parseInt(flags[i][1]);
            assertFalse(flags[i][0], PaymentForm.isPurchased(flag));
            offer(flags[i][0], "");
            pay(PAID);
            assertTrue(flags[i][0], PaymentForm.isPurchased(flag));
        }
        offer("\u8010\u4e45\u4fee\u590d", "\u4fee\u590d\u6240\u6709\u6b66\u5668"); // 耐久修复: 修复所有武器
        pay(PAID);
        // Repair brings the worn weapon's level from 1 back up to its template's rarity.
        assertEquals(weapon.template.rarity, weapon.level);
        offer("\u5168\u4f53\u590d\u6d3b", "\u590d\u6d3b\u5168\u4f53\u4f63\u5175"); // 全体复活: 复活全体佣兵
        pay(PAID);
        // Revival restores the wounded unit from 1 hp to stats[6].
        assertEquals(unit.stats[6], unit.hp);
    }
}
