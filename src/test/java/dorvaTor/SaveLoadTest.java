/*
 * Checks that a slot save made at the camp restores the same game. The test hires a unit, saves to
 * the first slot, hires again so the game differs, then loads that slot and compares a text
 * snapshot of the state taken before saving. state() turns the gold, turn, stage, flags, warehouse
 * pool, location and message states and every unit with its hand into one string, so a single
 * assertEquals covers them all. The helpers walk the camp menu with fire, moveTo and the back soft
 * key, and startBattle and waitUnit drive a battle in the same way.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The slot save at the camp (dorvator2), saved and loaded back through the menus; ContinueTest does the suspend save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    /**
     * These are set once in newGame and shared by the tests, which run in name order in one
     * MIDlet.
     */
    static MainCanvas canvas;
    static BattleScreen bs;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = Phone.startAtTitleMenu();
        bs = Phone.newGame();
        // Waits until the world map's script is locked and location 0 has reached state 2, at
        // which point the camp accepts OK.
        Phone.waitFor("world.e to show the camp", () -> bs.locked && Creature.creatures[0].ready == 2);
    }

    /** What a save must keep: gold, the pool, the units with their hands, the script stage and flags, locations, quests, turn. */
    static String state() {
        StringBuffer s = new StringBuffer();
        // On the world map (mode 20) the turn is written as 0, so that turnNumber only counts
        // while a battle is on.
        s.append("gold ").append(GameCanvas.gold).append(" turn ").append(bs.mode == 20 ? 0 : bs.turnNumber).append(" stage ").append(Stage.currentIndex);
        s.append(" flags ").append(Stage.flags == null ? "-" : java.util.Arrays.toString(Stage.flags)).append(" pool");
        for (int i = 0; i < Item.pool.size(); i++) {
            s.append(' ').append(((Item) Item.pool.elementAt(i)).template.id);
        }
        // Covers the first three locations and messages (ids 0 to 2).
        for (int i = 0; i < 3; i++) {
            s.append(" loc").append(i).append('=').append(Creature.creatures[i].ready);
            s.append(" msg").append(i).append('=').append(Message.get((byte) i).state);
        }
        for (int i = 0; i < bs.units.size(); i++) {
            GameCanvas u = (GameCanvas) bs.units.elementAt(i);
            s.append("\n").append(u.type.label).append(" side ").append(u.side).append(" at ").append(u.tileX).append(',').append(u.tileY)
                    .append(" hp ").append(u.hp).append(" state ").append(u.state).append(" stats ").append(java.util.Arrays.toString(u.stats))
                    .append(" hand");
            for (int j = 0; j < u.hand.size(); j++) {
                s.append(' ').append(((Item) u.hand.elementAt(j)).template.id);
            }
        }
        return s.toString();
    }

    private static void campMenu(String label) throws Exception {
        // Opens the camp menu by waiting for its recruit entry (string 101), then moves the cursor
        // down to the wanted entry.
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        Phone.moveTo(label, canvas.getKeyCode(Canvas.DOWN));
    }

    private static void hire() throws Exception {
        // The count is taken before hiring, so the wait accepts exactly one new unit.
        final int units = bs.units.size();
        campMenu(Screen.getString(101));
        Phone.fire("the recruits", () -> !Phone.menuShows(Screen.getString(101)));
        Phone.fire("hire or details", () -> Phone.menuShows(Screen.getString(61)));
        Phone.moveTo(Screen.getString(61), canvas.getKeyCode(Canvas.DOWN));
        // A menu of type 10 is the price question. OK on it hires the unit.
        Phone.fire("the price", () -> Phone.menu().type == 10);
        Phone.fire("the hire", () -> bs.units.size() == units + 1);
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        Phone.soft(Screen.getString(4), "the map", () -> canvas.currentScene == bs);
    }

    @Test
    public void t1_slotSaveAtTheCampLoadsBack() throws Exception {
        hire();
        campMenu(Screen.getString(90));
        Phone.fire("the save slots", () -> Phone.menu() != null && Phone.menu().type == 15);
        // The snapshot is taken while the slot list is shown, before OK writes the slot, so it
        // holds the state that gets saved.
        String saved = state();
        // Slot 1 counts as written once record 2 of the store "dorvator" exists and the map is the
        // scene again.
        Phone.fire("slot 1 written", () -> MainCanvas.readRecord("dorvator", 2) != null && canvas.currentScene == bs);
        Phone.waitFor("the slots again", () -> Phone.menu() != null);
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(101)));
        Phone.soft(Screen.getString(4), "the map", () -> canvas.currentScene == bs);
        // The second hire makes the live game differ from the saved one. The load is then
        // recognized by the unit count dropping back to 1.
        hire();
        campMenu(Screen.getString(30));
        Phone.fire("the load slots", () -> Phone.menu() != null && Phone.menu().type == 15);
        Phone.fire("slot 1 loaded", () -> bs.units.size() == 1);
        // number() reads the boolean showingLoadScreen as 1 or 0, so 0 means the load screen has
        // closed.
        Phone.waitFor("the map", () -> canvas.currentScene == bs && bs.mode == 20 && bs.locked && Phone.number(bs, "showingLoadScreen") == 0);
        assertEquals(saved, state());
    }

    /** Takes the camp's quest 讨伐山贼, reads the battle's opening and deploys as placed. */
    static void startBattle() throws Exception {
        // Takes the quest, waits until the battle replaces the world map (mode no longer 20),
        // clicks through the opening talk, and confirms the deployment until Stage.currentIndex
        // becomes 1.
        campMenu(Screen.getString(115));
        Phone.fire("the quest list", () -> !Phone.menuShows(Screen.getString(115)));
        Phone.fire("battle 1", () -> bs.mode != 20);
        Phone.talkThrough(bs);
        Phone.soft(Screen.getString(4), "the deployment question", () -> Phone.menu() != null);
        Phone.fire("the battle", () -> Stage.currentIndex == 1);
    }

    static void waitUnit() throws Exception {
        // The star key moves the cursor until it rests on a side 0 unit whose state is 0. The
        // first FIRE shows its moves (mode no longer 0), the second opens the type 11 command
        // menu, and command 47 closes that menu with mode back at 0.
        Phone.tapUntil(Canvas.KEY_STAR, "a unit", () -> {
            GameCanvas u = bs.unitAt(bs.cursorX, bs.cursorY);
            return u != null && u.side == 0 && u.state == 0;
        });
        Phone.tapUntil(canvas.getKeyCode(Canvas.FIRE), "its moves", () -> bs.mode != 0);
        Phone.tapUntil(canvas.getKeyCode(Canvas.FIRE), "its commands", () -> Phone.menu() != null && Phone.menu().type == 11);
        Phone.command(47, () -> Phone.menu() == null && bs.mode == 0);
    }
}
