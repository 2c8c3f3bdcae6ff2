/*
 * Drives a new game into battle 1 and checks the loaded stage's columns, rows, unit count and
 * music. It then moves the mercenary during deployment and confirms that it keeps the new tile
 * once the battle starts.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleStartTest {

    @Test
    public void battleOneLoadsItsStageThenTheMercenaryIsDeployedInTheZone() throws Exception {
        BattleScreen bs = Phone.toBattle1();
        // the stage: its name, the map m1, the units of p1, the script ev1 and the battle music
        Phone.waitFor("the stage name", () -> Phone.menuShows(Creature.getName((byte) 0)));
        assertEquals(15, bs.cols);
        assertEquals(16, bs.tileMap.length);
        assertEquals(11, bs.units.size());
        assertEquals(2, bs.getBattleMusic());
        Phone.waitFor("the first line of ev1", () -> Phone.menuShows("山贼就在前面，大家小心！"));

        Phone.talkThrough(bs);
        GameCanvas mercenary = bs.findUnitByKind((byte) 1);
        assertEquals(6, mercenary.tileX);
        assertEquals(0, mercenary.tileY);
        Phone.cursorTo(6, 0);
        // Choosing the mercenary's tile picks it up, which shows as a placementPhase of 0. The
        // cursor move that follows carries the unit along, so its tileX already reads 2 before the
        // drop.
        Phone.fire("the mercenary picked up", () -> Phone.number(MainCanvas.battleScreen, "placementPhase") == 0);
        Phone.cursorTo(2, 3);
        assertEquals(2, mercenary.tileX);
        Phone.fire("the mercenary put down", () -> Phone.number(MainCanvas.battleScreen, "placementPhase") != 0);
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        BattleScreen battle = bs;
        Phone.fire("the battle", () -> Phone.number(battle, "mode2") == 11 && Phone.canvas().currentScene == battle);
        Phone.soft(Screen.getString(6), "the pause menu", () -> Phone.menuShows(Screen.getString(72)));
        assertEquals(2, mercenary.tileX);
        // After the start, the moved unit is not busy in flag 1 and the map finds it at (2, 3).
        assertFalse(mercenary.isBusy((byte) 1));
        assertNotNull(bs.unitAt(2, 3));
        assertTrue(bs.locked);
    }
}
