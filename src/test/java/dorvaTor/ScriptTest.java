/*
 * Plays battle 1's scripted opening on the emulated phone, after first switching the optional
 * dialogue off in the settings so that only the required lines appear. It then starts a new game
 * and goes from the camp menu to the quest list to battle 1. While the script runs, it answers
 * every waiting talk menu until mode2 reaches 36. Next it makes each ready player unit wait out
 * turn 1, and checks what the turn-end tracks hand out. The helpers read the static state that the
 * running game shares: its units, Item.pool and GameCanvas.gold.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Battle 1's script ev1 (tools/gen_data.py EV1) as the player meets it, with the story-dialogue setting off. */
public class ScriptTest {

    /**
     * These are template ids that the reward and supply counts look for. They must match the ids
     * in the game's item data.
     */
    private static final byte POTION = 3, ELIXIR = 4, STONE = 7;

    /**
     * Returns the first unit whose type id is 0, or null. Callers dereference the result directly,
     * so a missing unit fails with a NullPointerException.
     */
    private static GameCanvas allen(BattleScreen bs) {
        for (int i = 0; i < bs.units.size(); i++) {
            GameCanvas u = (GameCanvas) bs.units.elementAt(i);
            if (u.type.typeId == 0) {
                return u;
            }
        }
        return null;
    }

    /**
     * Counts the player units that can still act. A unit counts only while side 0 is active, the
     * unit is in state 0 and it is not busy for flag 1. During the enemy phase the count is 0, and
     * that ends the waiting loop below.
     */
    private static int ready(BattleScreen bs) {
        int n = 0;
        for (int i = 0; i < bs.units.size(); i++) {
            GameCanvas u = (GameCanvas) bs.units.elementAt(i);
            n += bs.activeSide == 0 && u.side == 0 && u.state == 0 && !u.isBusy((byte) 1) ? 1 : 0;
        }
        return n;
    }

    /**
     * Counts the items in the vector with the given template id, one per item. For example, two
     * potions give 2.
     */
    private static int count(Vector items, byte id) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            n += ((Item) items.elementAt(i)).template.id == id ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theBattleScriptTalksWaitsForTheTurnAndRewards() throws Exception {
        MainCanvas canvas = Phone.start();
        BattleScreen bs = MainCanvas.battleScreen;
        // settings: 剧情对话 (optional story lines) off
        Phone.fire("the title menu", () -> Phone.menuShows(Screen.getString(31)));
        Phone.moveTo(Screen.getString(32), canvas.getKeyCode(Canvas.RIGHT));
        Phone.fire("the settings", () -> Phone.menu() != null && Phone.menu().subs != null);
        final Menu panel = Phone.menu();
        // The row that starts selected is kept so that the DOWN press can spot the move by
        // identity.
        final Menu music = (Menu) panel.subs.elementAt(panel.selectedChild);
        Phone.press(canvas.getKeyCode(Canvas.DOWN), "the dialogue row", () -> panel.subs.elementAt(panel.selectedChild) != music);
        final Menu dialogue = (Menu) panel.subs.elementAt(panel.selectedChild);
        // Cursor 1 is the off choice of the row.
        Phone.press(canvas.getKeyCode(Canvas.RIGHT), "dialogue off", () -> dialogue.cursor == 1);
        Phone.soft(Screen.getString(4), "the title menu", () -> Phone.menuShows(Screen.getString(31)));
        // musicFlags[1] holds the dialogue setting, which the back soft key stores.
        assertFalse(MainCanvas.musicFlags[1]);

        Phone.newGame();
        // The camp menu opens only once the world map's script has locked the battle screen and
        // set creature 0's ready field to 2.
        Phone.waitFor("the world map's script", () -> bs.locked && Creature.creatures[0].ready == 2);
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(115)));
        Phone.moveTo(Screen.getString(115), canvas.getKeyCode(Canvas.DOWN));
        Phone.fire("the quest list", () -> !Phone.menuShows(Screen.getString(115)));
        // Mode 20 is the world map, so leaving it shows that the battle is loading.
        Phone.fire("battle 1", () -> bs.mode != 20);

        // stage 0: Allen walks (op 18), talks (op 6; the boss's optional line is skipped), the intro (op 11), then deployment
        Vector said = new Vector();
        String intro = null;
        // Mode2 36 marks deployment. Before that, each talk menu with timer -1 waits for a key, so
        // the loop confirms it; otherwise the script would stall.
        while (Phone.number(bs, "mode2") != 36) {
            final Menu talk = Phone.menu();
            if (talk != null && talk.timer == -1) {
                if (talk.type == 7) {
                    said.addElement(talk.lines[0]);
                    // Allen must already stand at (3,5), coded as x*100+y = 305, so his walk ends
                    // before he speaks.
                    assertEquals(3 * 100 + 5, allen(bs).tileX * 100 + allen(bs).tileY);
                } else {
                    // Any other waiting menu is taken as the intro; only the last one seen is
                    // kept.
                    intro = talk.lines[0];
                }
                Phone.fire("the next line", () -> Phone.menu() != talk);
            }
            Thread.sleep(20L);
        }
        // Exactly one spoken line is expected because the dialogue setting is off.
        assertEquals("[山贼就在前面，大家小心！]", said.toString());
        assertEquals("第一章 边境的山贼", intro);
        Phone.soft(Screen.getString(4), "the deployment question", () -> Phone.menu() != null);
        Phone.fire("the battle (ev1 stage 1, after op 42)", () -> Stage.currentIndex == 1);

        // stage 1, track 2 waits (op 35) for the end of turn 1, then narrates (op 7), gives (op 23) and sets flag 0 (op 9);
        // track 3 waits on that flag (op 30) and sends supplies (op 24)
        final GameCanvas allen = allen(bs);
        // Gold and Allen's potions are read before turn 1 so that the rewards can be checked as
        // differences.
        final int gold = GameCanvas.gold;
        final int potions = count(allen.hand, POTION);
        // Each pass selects a free unit with the star key, confirms its moves, opens the command
        // menu (type 11) and gives command 47. The assertion shows the script has not fired yet:
        // flag 0 is clear, the pool is empty and mode2 is still 11.
        while (ready(bs) > 0) {
            Phone.tapUntil(Canvas.KEY_STAR, "a unit", () -> {
                GameCanvas u = bs.unitAt(bs.cursorX, bs.cursorY);
                return u != null && u.side == 0 && u.state == 0;
            });
            Phone.tapUntil(canvas.getKeyCode(Canvas.FIRE), "its moves", () -> bs.mode != 0);
            Phone.tapUntil(canvas.getKeyCode(Canvas.FIRE), "its commands", () -> Phone.menu() != null && Phone.menu().type == 11);
            Phone.command(47, () -> Phone.menu() == null);
            assertTrue(Stage.flags[0] == 0 && Item.pool.size() == 0 && Phone.number(bs, "mode2") == 11);
            // The unit's wait ends when its mode returns to 0 or when the turn passes to the other
            // side.
            Phone.waitFor("the unit to wait", () -> bs.mode == 0 || bs.activeSide != 0);
        }
        Phone.waitFor("the narration", () -> Phone.number(bs, "mode2") == 35);
        // Flag 0 is still clear during the narration, so track 3 cannot have sent supplies yet.
        assertEquals(0, Stage.flags[0]);
        Phone.waitFor("the supplies", () -> Item.pool.size() == 3);
        assertEquals(potions + 1, count(allen.hand, POTION));
        assertEquals(1, Stage.flags[0]);
        assertEquals(gold + 200, GameCanvas.gold);
        assertTrue(count(Item.pool, POTION) == 1 && count(Item.pool, ELIXIR) == 1 && count(Item.pool, STONE) == 1);
        // the narration held Allen's sprite still; afterwards it plays its actions to the end again (a clash waits on that)
        Phone.waitFor("the battle again", () -> Phone.number(bs, "mode2") == 11);
        // Sprite state 0 shows the sprite has played its actions through once the battle mode
        // returns.
        assertEquals(0, allen.sprite.state);
    }
}
