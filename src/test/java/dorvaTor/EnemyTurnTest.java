package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {

    /**
     * Reads the first entry of the menu's private subLines.
     */
    static String title(Menu m) throws Exception {
        java.lang.reflect.Field f = Menu.class.getDeclaredField("subLines");
        f.setAccessible(true);
        return ((String[]) f.get(m))[0];
    }

    @Test
    public void theEnemyMovesStrikesAndHealsAroundACriticalClashThatReachesTheLevelCap() throws Exception {
        BattleScreen bs = BattleCommandsTest.begin();
        GameCanvas allen = bs.findUnitByKind((byte) 0);
        GameCanvas mercenary = bs.findUnitByKind((byte) 1);
        GameCanvas bandit = bs.unitAt(14, 7);
        for (int i = 0; i < 6; i++) { // six earlier messages: the ticker shows them in turn while the battle goes on
            MainCanvas.addMessage(String.valueOf(i));
        }
        // Allen is hurt first, so the village heal at the start of turn 2 shows.
        allen.hp -= 5;
        Phone.moveUnit(2, 3, 7, 3);
        Phone.command(47, () -> mercenary.state == 2);
        Phone.moveUnit(3, 5, 4, 8);
        Phone.command(47, () -> allen.state == 2);
        int hurt = allen.hp;
        Phone.moveUnit(1, 6, 5, 6);
        Phone.command(47, () -> Phone.menuShows(Screen.getString(76)));

        // the enemy phase: the bandits walk up; then the player phase banner with the turn counter
        int x = bandit.tileX;
        Phone.waitFor("the bandit's walk", () -> bandit.tileX != x);
        Phone.waitFor("turn 2", () -> Phone.menuShows(Screen.formatString(67, "2")));
        assertEquals(Screen.getString(75), title(Phone.menu()));
        assertEquals(2, bs.turnNumber);
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && bs.mode == 0);
        // The heal is the integer tenth of stats[6]; for example, 37 heals 3.
        assertEquals("the village heals 10 %", hurt + allen.stats[6] / 10, allen.hp);

        // the staff: Lina heals the wounded Allen beside her
        GameCanvas lina = bs.findUnitByKind((byte) 4);
        int wounded = allen.hp;
        Phone.moveUnit(lina.tileX, lina.tileY, 4, 7);
        Phone.command(43, () -> Phone.menu() != null && Phone.menu().type == 16);
        Phone.fire("the heal targets", () -> bs.mode == 7);
        Phone.cursorTo(4, 8);
        Phone.fire("the heal", () -> lina.state == 2 && allen.hp > wounded);
        assertEquals("healed up to full", allen.stats[6], allen.hp);

        // Allen waits; key 0 offers the level-cap purchase
        Phone.moveUnit(allen.tileX, allen.tileY, allen.tileX, allen.tileY);
        Phone.command(47, () -> allen.state == 2);
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && !ScriptTask.hasTasks());
        Phone.press(javax.microedition.lcdui.Canvas.KEY_NUM0, "the level-cap offer", () -> PurchaseTest.billing() != null
                && PurchaseTest.billing().startsWith("\u5c06\u7b49\u7ea7\u4e0a\u9650\u63d0\u9ad8\u523040\u7ea7")); // 将等级上限提高到40级
        Phone.soft("\u53d6\u6d88", "the map", () -> PurchaseTest.current() == Phone.canvas()); // 取消

        // the last action of turn 2, an attack with every roll at 0 (a hit and a critical): the mercenary walks up to a bandit;
        // the clash wears the weapon, and its experience raises the mercenary to the level cap, which tells of key 0; then
        // the turn passes to the enemy, whose healer (13,6) heals the wounded boss beside it
        GameCanvas foe = Phone.walkUp(mercenary);
        GameCanvas boss = bs.findUnitByKind((byte) 3);
        boss.hp -= 5;
        int foeHp = foe.hp;
        Item sword = mercenary.activeCard;
        int uses = sword.level;
        // Damage cannot remove more than the foe's hp, so the expected critical is capped at it.
        int critical = Math.min(foeHp, GameCanvas.computeAttack(mercenary, sword, foe, true));
        // A critical must do more than a normal hit, or the later check could not tell them apart.
        assertTrue(critical > GameCanvas.computeAttack(mercenary, sword, foe, false));
        // Two below the cap with 99 experience: the clash's experience raises it exactly one
        // level, to maxLevel() - 1, which is checked below.
        mercenary.turn = (byte) (GameCanvas.maxLevel() - 2);
        mercenary.exp = 99;
        Phone.rollAlways(0);
        // The six earlier messages must have left the queue first, so the cap message is found
        // among new ones.
        Phone.waitFor("the earlier messages shown", () -> messages().isEmpty());
        Phone.command(42, () -> Phone.menu() != null && Phone.menu().type == 16);
        Phone.fire("the targets", () -> bs.mode == 6);
        Phone.cursorTo(foe.tileX, foe.tileY);
        Phone.fire("the forecast", () -> Phone.menu() != null && Phone.menu().type == 12);
        String capped = mercenary.type.label + "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u965025,\u6309'0'\u53ef\u63d0\u5347\u7b49\u7ea7\u4e0a\u9650\uff01";
        Phone.fire("the clash", () -> messages().contains(capped));
        assertTrue("a critical", foeHp - foe.hp >= critical);
        assertEquals("a hit wears the sword", uses - 1, sword.level);
        assertEquals(GameCanvas.maxLevel() - 1, mercenary.turn);
        Phone.rollAlways(99);
        Phone.waitFor("the enemy phase", () -> Phone.menuShows(Screen.getString(76)));
        Phone.waitFor("the boss healed", () -> boss.hp == boss.stats[6]);
    }

    /**
     * Reads MainCanvas's private static message queue.
     */
    static java.util.Vector messages() throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("messageQueue");
        f.setAccessible(true);
        return (java.util.Vector) f.get(null);
    }
}
