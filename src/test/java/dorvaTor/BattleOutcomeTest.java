package dorvaTor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleOutcomeTest {

    /**
     * Acts only once the map is idle: the battle scene is current, no script task runs and mode is
     * 0. Until then the soft key would not open the pause menu.
     */
    static void pauseMenu(int entry, String what, Phone.Condition until) throws Exception {
        BattleScreen bs = MainCanvas.battleScreen;
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && !ScriptTask.hasTasks() && bs.mode == 0);
        Phone.soft(Screen.getString(6), "the pause menu", () -> Phone.menuShows(Screen.getString(72)));
        Phone.command(entry, until);
    }

    /**
     * Sends each key as a press and a release, then waits until tappedKeys is back to 0 before
     * sending the next. This way the sequence is taken one key at a time, in order.
     */
    static void cheat(int[] keys) throws Exception {
        MainCanvas canvas = Phone.canvas();
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(canvas.getKeyCode(keys[i]));
            canvas.keyReleased(canvas.getKeyCode(keys[i]));
            Phone.waitFor("the key taken", () -> Phone.number(canvas, "tappedKeys") == 0);
        }
    }

    /** Every own unit that has not acted yet waits where it stands, or after walking up to the foes; then the enemy phase runs. */
    static void waitAll(BattleScreen bs, boolean walkUp) throws Exception {
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && bs.mode == 0 && !ScriptTask.hasTasks());
        // The loop restarts at i = -1 after each command, so a unit is skipped only if it has
        // acted, is busy or is not own. Once the enemy phase begins, no more commands are given.
        for (int i = 0; i < bs.units.size(); i++) {
            GameCanvas u = (GameCanvas) bs.units.elementAt(i);
            if (u.side == 0 && u.state == 0 && !u.isBusy((byte) 1) && bs.activeSide == 0) {
                if (walkUp) {
                    Phone.walkUp(u);
                } else {
                    // A move to the unit's own tile opens its command menu without moving it.
                    Phone.moveUnit(u.tileX, u.tileY, u.tileX, u.tileY);
                }
                // Command 47 is the wait. The last own unit's wait can hand the turn to the enemy,
                // so a change of side also counts as done.
                Phone.command(47, () -> u.state == 2 || bs.activeSide != 0);
                i = -1; // a move can change the units' drawing order: look again from the first (the enemy phase readies them too)
            }
        }
    }

    @Test
    public void pauseMenuEntriesThenCheatsLosingWinningAndRetreating() throws Exception {
        BattleScreen bs = BattleCommandsTest.begin();
        GameCanvas allen = bs.findUnitByKind((byte) 0);

        // the pause menu: objectives, help and settings go back to it; restart loads the battle anew
        pauseMenu(73, "the objectives", () -> Phone.menuShows("目标：两回合内消灭全部敌人"));
        Phone.soft(Screen.getString(4), "the pause menu", () -> Phone.menuShows(Screen.getString(72)));
        Phone.command(35, () -> Phone.menu().type == 15);
        Phone.soft(Screen.getString(4), "the pause menu", () -> Phone.menuShows(Screen.getString(72)));
        Phone.command(32, () -> Phone.menu().type == 15);
        Phone.soft(Screen.getString(4), "the pause menu", () -> Phone.menuShows(Screen.getString(72)));
        Phone.soft(Screen.getString(4), "the map", () -> Phone.canvas().currentScene == bs);
        // Allen acts before the restart so the restart has something to undo: the hero must be
        // back on tile x 3 with state 0.
        Phone.moveUnit(3, 5, 4, 5);
        Phone.command(47, () -> allen.state == 2);
        pauseMenu(72, "the restart question", () -> Phone.menu().type == 10);
        Phone.fire("the battle loaded anew", () -> Phone.menuShows(Creature.getName((byte) 0)));
        Phone.talkThrough(bs);
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        Phone.fire("the battle", () -> Phone.number(bs, "mode2") == 11 && Phone.canvas().currentScene == bs);
        // Looked up again because the restart loads the battle anew; the earlier allen reference
        // is not asserted on after it.
        GameCanvas hero = bs.findUnitByKind((byte) 0);
        assertEquals(3, hero.tileX);
        assertEquals(0, hero.state);

        // cheat ↑→↓←↑→↓←: a unit that has acted may act again
        Phone.moveUnit(3, 5, 4, 5);
        Phone.command(47, () -> hero.state == 2);
        // The cheat keys are sent only on the idle map.
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && !ScriptTask.hasTasks());
        cheat(new int[] {Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP, Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT});
        Phone.waitFor("the hero ready again", () -> hero.state == 0);

        // retreat (script op 55) once turn 2 has ended, the party holding back out of the bandits' reach: the results, then
        // the world map
        waitAll(bs, false);
        Phone.waitFor("turn 2", () -> Phone.menuShows(Screen.formatString(67, "2")));
        waitAll(bs, false);
        Phone.waitFor("the results", () -> Phone.menuShows("A"));
        Phone.waitFor("the world map", () -> bs.mode == 20 && Phone.canvas().currentScene == bs && bs.locked);

        // lose (op 44) once no own unit is left: the party walks up to the bandits, every blow hits (none a critical), and
        // turn 2's enemy phase ends it: game over, then the title
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(74)));
        Phone.command(74, () -> !Phone.menuShows(Screen.getString(74)));
        Phone.fire("the title", () -> Phone.number(bs, "mode2") == 4);
        Phone.talkThrough(Phone.newGameToBattle1());
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        Phone.fire("the battle", () -> Phone.number(bs, "mode2") == 11 && Phone.canvas().currentScene == bs);
        // Fixed before the first walk, so every roll of both phases in both turns is 50.
        Phone.rollAlways(50);
        waitAll(bs, true);
        Phone.waitFor("turn 2", () -> Phone.menuShows(Screen.formatString(67, "2")));
        waitAll(bs, true);
        Phone.waitFor("game over", () -> Phone.menuShows(Screen.getString(71)));
        Phone.waitFor("the title", () -> Phone.number(bs, "mode2") == 4);

        // win (op 47): the cheat ↑↓←→↑↓←→↓↑ ends every enemy; the stage's better best score stays, the score's counts (turns,
        // damage) start again, the upload page shows, then the world map
        byte[] best = app.score.RecordStorage.loadRecord("qqscore");
        best[1] = 127;
        app.score.RecordStorage.saveRecord("qqscore", best);
        Phone.talkThrough(Phone.newGameToBattle1());
        Phone.soft(Screen.getString(4), "the start question", () -> Phone.menuShows(Screen.getString(110)));
        Phone.fire("the battle", () -> Phone.number(bs, "mode2") == 11 && Phone.canvas().currentScene == bs);
        // Read after the battle has started, so the only change up to the victory is its reward of
        // 300.
        int gold = GameCanvas.gold;
        Phone.waitFor("the map", () -> Phone.canvas().currentScene == bs && !ScriptTask.hasTasks());
        cheat(new int[] {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.UP});
        Phone.waitFor("Allen's line", () -> Phone.menuShows("山贼被击退了！"));
        Phone.fire("the victory", () -> Phone.menuShows(Screen.getString(70)));
        assertEquals(gold + 300, GameCanvas.gold);
        Phone.waitFor("the upload page", () -> ScoreBoardTest.display().getCurrent() instanceof app.score.ScoreCanvas);
        assertEquals(127, app.score.RecordStorage.loadRecord("qqscore")[1]);
        assertEquals(0, Phone.number(bs, "turnsTaken") + Phone.number(bs, "damageTaken"));
        ScoreBoardTest.tap(false, "the world map", () -> ScoreBoardTest.display().getCurrent() == Phone.canvas() && bs.mode == 20);
    }
}
