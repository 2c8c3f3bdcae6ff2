package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTurnTest {

    static String title(Menu m) throws Exception {
        java.lang.reflect.Field f = Menu.class.getDeclaredField("subLines");
        f.setAccessible(true);
        return ((String[]) f.get(m))[0];
    }

    @Test
    public void theEnemyMovesAndStrikesThenTurnTwoHealsAndAnAttackClashes() throws Exception {
        BattleScreen bs = BattleCommandsTest.begin();
        GameCanvas allen = bs.findUnitByKind((byte) 0);
        GameCanvas mercenary = bs.findUnitByKind((byte) 1);
        GameCanvas bandit = bs.findUnitByKind((byte) 2);
        allen.hp -= 5;
        Phone.moveUnit(2, 3, 6, 3);
        Phone.command(47, () -> mercenary.state == 2);
        Phone.moveUnit(3, 5, 4, 8);
        Phone.command(47, () -> allen.state == 2);
        int hurt = allen.hp;
        Phone.moveUnit(1, 6, 5, 6);
        Phone.command(47, () -> Phone.menuShows(Screen.getString(76)));

        // the enemy phase: the bandits walk up and strike; then the player phase banner with the turn counter
        int x = bandit.tileX;
        Phone.waitFor("the bandit's walk", () -> bandit.tileX != x);
        Phone.waitFor("turn 2", () -> Phone.menuShows(Screen.formatString(67, "2")));
        assertEquals(Screen.getString(75), title(Phone.menu()));
        assertEquals(2, bs.armorType);
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && bs.mode == 0);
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

        // attack: the forecast, then the clash wears the weapon and gives experience
        GameCanvas foe = null;
        for (int d = 0; d < 4; d++) {
            GameCanvas near = bs.unitAt(mercenary.tileX + (d - 1) % 2, mercenary.tileY + (d - 2) % 2);
            if (near != null && near.side == 2) {
                foe = near;
            }
        }
        assertNotNull("a bandit came beside the mercenary", foe);
        int foeHp = foe.hp;
        Item sword = mercenary.activeCard;
        int uses = sword.level;
        int exp = mercenary.exp;
        Phone.moveUnit(mercenary.tileX, mercenary.tileY, mercenary.tileX, mercenary.tileY);
        Phone.command(42, () -> Phone.menu() != null && Phone.menu().type == 16);
        Phone.fire("the targets", () -> bs.mode == 6);
        Phone.cursorTo(foe.tileX, foe.tileY);
        Phone.fire("the forecast", () -> Phone.menu() != null && Phone.menu().type == 12);
        Phone.fire("the clash", () -> mercenary.state == 2 && Phone.canvas().currentScene == bs);
        assertEquals("a hit wears the sword", foe.hp < foeHp ? uses - 1 : uses, sword.level);
        assertTrue(mercenary.exp > exp);
    }
}
