package dorvaTor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/**
 * Test helper: starts GameMIDlet in MicroEmulator with no display, as the phone does, and plays it with keys.
 * Surefire gives every test class a JVM of its own, so every class starts a fresh game with empty RMS.
 */
public final class Phone {

    /**
     * A check that waitFor polls until it holds; an exception it throws ends the wait and reaches
     * the test unchanged.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Key codes of this phone's soft keys; the game sees them as key presses only while the canvas
     * has no commands (see soft).
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    /**
     * Every waitFor gives up after 60 s with an AssertionError, far above the 7 s each payment
     * takes.
     */
    private static final long TIMEOUT_MS = 60000L;

    /** MicroEmulator's record store: "memory" (empty at each start) or "file" (kept under user.home between starts). */
    static String rms = "memory";

    private Phone() {
    }

    /** Starts the MIDlet as MicroEmulator does and waits until it reaches the title screen's "press a key" stage. */
    public static MainCanvas start() throws Exception {
        // Reads rms at this call, so a test class sets it before starting; the class comment holds
        // this to once per JVM.
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--rms", rms, "--device", "emulator/device.xml",
                "dorvaTor.GameMIDlet"});
        // Both fields are set by the MIDlet on its own thread; later helpers read battleScreen
        // directly, so both must be set.
        waitFor("the canvas", () -> GameMIDlet.canvas != null && MainCanvas.battleScreen != null);
        waitFor("the title screen", () -> MainCanvas.hudVisible);
        return GameMIDlet.canvas;
    }

    public static MainCanvas canvas() {
        return GameMIDlet.canvas;
    }

    /**
     * Polls every 20 ms. The deadline is checked only after a failed check, so a condition that
     * holds on the last poll still passes.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20L);
        }
    }

    /** Presses a key, holds it until the game shows the condition, then lets it go. */
    public static void press(int keyCode, String what, Condition until) throws Exception {
        // The finally releases the key even on a timeout, so a held key never leaks into the next
        // step.
        canvas().keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            canvas().keyReleased(keyCode);
        }
    }

    public static void fire(String what, Condition until) throws Exception {
        // Maps the FIRE game action to this device's key code rather than assuming one.
        press(canvas().getKeyCode(Canvas.FIRE), what, until);
    }

    /**
     * Presses the soft button that shows this label (Screen.getString(3) OK, (4) back), as MicroEmulator does: the
     * button's command goes to the canvas's CommandListener (a key press of -6/-7 reaches the game only without commands).
     */
    public static void soft(String label, String what, Condition until) throws Exception {
        // A one-element array, because the lambda can only assign through an effectively final
        // reference.
        final Command[] shown = new Command[1];
        // Commands appear only after the screen has changed, so the labelled button is polled for,
        // not looked up once.
        waitFor("the soft key " + label, () -> {
            for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
                Command c = ((SoftButton) button).getCommand();
                if (c != null && label.equals(c.getLabel())) {
                    shown[0] = c;
                    return true;
                }
            }
            return false;
        });
        // Delivers the command to the current displayable, the same path a press of that button
        // takes.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(shown[0],
                MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        waitFor(what, until);
    }

    /** The confirmation's handler has run to its end (it clears the field): all it changes and shows is there. */
    public static boolean done(String confirmation) throws Exception {
        // The field must be declared on BattleScreen itself; an unknown name throws
        // NoSuchFieldException.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(confirmation);
        f.setAccessible(true);
        return f.get(MainCanvas.battleScreen) == null;
    }

    /** The menu on the screen, or null. */
    public static Menu menu() {
        Screen scene = canvas().currentScene;
        return scene instanceof Menu ? (Menu) scene : null;
    }

    public static boolean menuShows(String label) {
        Menu m = menu();
        // No menu, or a menu without lines yet, counts as not showing the label.
        if (m == null || m.lines == null) {
            return false;
        }
        for (int i = 0; i < m.lines.length; i++) {
            if (label.equals(m.lines[i])) {
                return true;
            }
        }
        return false;
    }

    /** A private number or flag (1/0) of the game (e.g. BattleScreen's screen state "mode2": 36 deployment, 11 battle, 4 title). */
    public static int number(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(o);
        // A value that is neither Boolean nor Number throws ClassCastException.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Every later roll of the game's dice (MainCanvas.randomRange) gives this number modulo its range. */
    public static void rollAlways(final int number) throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("random");
        f.setAccessible(true);
        // Only nextInt() is overridden; the other methods of java.util.Random keep giving random
        // values.
        f.set(null, new java.util.Random() {
            public int nextInt() {
                return number;
            }
        });
    }

    /** Starts the MIDlet and opens the title menu with a key. */
    public static MainCanvas startAtTitleMenu() throws Exception {
        start();
        fire("the title menu", () -> menuShows(Screen.getString(31)));
        return canvas();
    }

    /** From the title menu: 新游戏 (new game), up to the world map. */
    public static BattleScreen newGame() throws Exception {
        MainCanvas canvas = canvas();
        BattleScreen bs = MainCanvas.battleScreen;
        // The title menu moves sideways, so RIGHT steps through it.
        moveTo(Screen.getString(31), canvas.getKeyCode(Canvas.RIGHT));
        fire("the world map", () -> bs.mode == 20 && canvas.currentScene == bs);
        return bs;
    }

    /** Battle 1 as a new game reaches it (title, new game, the camp's quest 讨伐山贼), talk clicked through, up to the deployment. */
    public static BattleScreen toBattle1() throws Exception {
        start();
        return newGameToBattle1();
    }

    /** From the title screen: new game, the camp's quest 讨伐山贼, battle 1 loading. */
    public static BattleScreen newGameToBattle1() throws Exception {
        fire("the title menu", () -> menuShows(Screen.getString(31)));
        newGame();
        return questToBattle1();
    }

    /** From the world map: the camp's quest 讨伐山贼, battle 1 loading. */
    public static BattleScreen questToBattle1() throws Exception {
        MainCanvas canvas = canvas();
        BattleScreen bs = MainCanvas.battleScreen;
        // Keys pressed while the world map's script runs are lost, so this waits until the script
        // has locked the map and placed the camp.
        waitFor("the world map's script", () -> bs.locked && Creature.creatures[0].ready != 0);
        fire("the camp menu", () -> menuShows(Screen.getString(115)));
        moveTo(Screen.getString(115), canvas.getKeyCode(Canvas.DOWN));
        // The camp label vanishes once the quest list replaces the camp menu.
        fire("the quest list", () -> !menuShows(Screen.getString(115)));
        // FIRE takes the entry under the list's first cursor; mode leaving 20 means the world map
        // is gone and battle 1 is loading.
        fire("battle 1", () -> bs.mode != 20);
        return bs;
    }

    public static BattleScreen toDeployment() throws Exception {
        return talkThrough(toBattle1());
    }

    /** Clicks through the stage's talk until its deployment shows. */
    public static BattleScreen talkThrough(BattleScreen bs) throws Exception {
        while (number(bs, "mode2") != 36) {
            Menu talk = menu();
            // Only lines with timer -1, which wait for a key, are clicked; the others advance by
            // themselves.
            if (talk != null && talk.timer == -1) {
                fire("the next line", () -> menu() != talk);
            }
            Thread.sleep(20L);
        }
        return bs;
    }

    /** Taps the key until the game shows the condition: a tap while the game clears its input (a menu opening, a unit's
     * action ending) is lost, so it taps again, up to ten times. */
    public static void tapUntil(int keyCode, String what, Condition until) throws Exception {
        // Up to 10 taps, each held up to 1 s (50 × 20 ms), then one last wait of up to 60 s for
        // the condition.
        for (int tries = 0; tries < 10 && !until.holds(); tries++) {
            canvas().keyPressed(keyCode);
            for (int t = 0; t < 50 && !until.holds(); t++) {
                Thread.sleep(20L);
            }
            canvas().keyReleased(keyCode);
        }
        waitFor(what, until);
    }

    /** Moves the map cursor with the arrow keys to the tile. */
    public static void cursorTo(int x, int y) throws Exception {
        BattleScreen bs = MainCanvas.battleScreen;
        waitFor("the map", () -> canvas().currentScene == bs && !ScriptTask.hasTasks());
        int[] keys = {Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN, Canvas.UP};
        for (int k = 0; k < 4; k++) {
            // X is set first (RIGHT, then LEFT), then Y (DOWN, then UP); each key repeats until
            // its coordinate matches.
            while (k == 0 && bs.cursorX < x || k == 1 && bs.cursorX > x || k == 2 && bs.cursorY < y || k == 3 && bs.cursorY > y) {
                // Packs the position as x * 100 + y, e.g. (3,7) gives 307; this stays distinct
                // while y < 100.
                final int before = bs.cursorX * 100 + bs.cursorY;
                tapUntil(canvas().getKeyCode(keys[k]), "the cursor to move", () -> bs.cursorX * 100 + bs.cursorY != before);
            }
        }
    }

    /** Selects the own unit on (x,y), moves it to (tx,ty) and opens its command menu. */
    public static Menu moveUnit(int x, int y, int tx, int ty) throws Exception {
        BattleScreen bs = MainCanvas.battleScreen;
        cursorTo(x, y);
        fire("the move range", () -> bs.mode == 1 && bs.confirmed);
        cursorTo(tx, ty);
        fire("the command menu", () -> menu() != null && menu().type == 11);
        return menu();
    }

    /** Selects the own unit, moves it to the free tile of its move range nearest to a foe and opens its command menu; returns
     * that foe. */
    public static GameCanvas walkUp(GameCanvas u) throws Exception {
        BattleScreen bs = MainCanvas.battleScreen;
        cursorTo(u.tileX, u.tileY);
        fire("the move range", () -> bs.mode == 1 && bs.confirmed); // beginMove sets confirmed once fogMap holds the reach
        GameCanvas near = null;
        // Starts at 99, so a foe counts only if its Manhattan distance is at most 98. With no
        // reachable tile or no side-2 foe, near stays null and the cursor goes to (0,0).
        int best = 99, tx = 0, ty = 0;
        for (int y = 0; y < bs.mapHeight; y++) {
            for (int x = 0; x < bs.cols; x++) {
                GameCanvas there = bs.unitAt(x, y);
                // Skips tiles out of reach (fogMap <= 0) and tiles held by another unit; the
                // unit's own tile is allowed.
                if (bs.fogMap[y][x] <= 0 || there != null && there != u) {
                    continue;
                }
                for (int i = 0; i < bs.units.size(); i++) {
                    GameCanvas foe = (GameCanvas) bs.units.elementAt(i);
                    int d = Math.abs(foe.tileX - x) + Math.abs(foe.tileY - y);
                    // The strict < keeps the first tile found in row-major order when two are
                    // equally near.
                    if (foe.side == 2 && d < best) {
                        best = d;
                        near = foe;
                        tx = x;
                        ty = y;
                    }
                }
            }
        }
        cursorTo(tx, ty);
        fire("the command menu", () -> menu() != null && menu().type == 11);
        return near;
    }

    /** Runs the command (a string index: 47 wait, 42 attack ...) from the open menu. */
    public static void command(int label, Condition until) throws Exception {
        moveTo(Screen.getString(label), canvas().getKeyCode(Canvas.DOWN));
        fire(Screen.getString(label), until);
    }

    /** Moves the menu's cursor with the given key until it stands on the label. */
    public static void moveTo(String label, int keyCode) throws Exception {
        // Needs an open menu; with none this throws NullPointerException.
        Menu m = menu();
        // Up to lines.length + 1 checks with one tap between each, e.g. 5 checks and 4 taps for 4
        // lines: every line is seen once if the cursor wraps.
        for (int i = 0; i <= m.lines.length; i++) {
            if (label.equals(m.lines[m.cursor])) {
                return;
            }
            final int before = m.cursor;
            tapUntil(keyCode, "the cursor to move", () -> m.cursor != before);
        }
        throw new AssertionError("no entry " + label);
    }
}
