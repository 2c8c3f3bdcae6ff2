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

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    private static final long TIMEOUT_MS = 60000L;

    private Phone() {
    }

    /** Starts the MIDlet as MicroEmulator does and waits until it reaches the title screen's "press a key" stage. */
    public static MainCanvas start() throws Exception {
        Headless.main(new String[] {"--quiet", "--usesystemclassloader", "--device", "emulator/device.xml",
                "dorvaTor.GameMIDlet"});
        waitFor("the canvas", () -> GameMIDlet.resources != null && MainCanvas.battleScreen != null);
        waitFor("the title screen", () -> MainCanvas.hudVisible);
        return GameMIDlet.resources;
    }

    public static MainCanvas canvas() {
        return GameMIDlet.resources;
    }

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
        canvas().keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            canvas().keyReleased(keyCode);
        }
    }

    public static void fire(String what, Condition until) throws Exception {
        press(canvas().getKeyCode(Canvas.FIRE), what, until);
    }

    /**
     * Presses the soft button that shows this label (Screen.getString(3) OK, (4) back), as MicroEmulator does: the
     * button's command goes to the canvas's CommandListener (a key press of -6/-7 reaches the game only without commands).
     */
    public static void soft(String label, String what, Condition until) throws Exception {
        final Command[] shown = new Command[1];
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
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(shown[0],
                MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
        waitFor(what, until);
    }

    /** The menu on the screen, or null. */
    public static Menu menu() {
        Screen scene = canvas().currentScene;
        return scene instanceof Menu ? (Menu) scene : null;
    }

    public static boolean menuShows(String label) {
        Menu m = menu();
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

    /** Moves the menu's cursor with the given key until it stands on the label. */
    public static void moveTo(String label, int keyCode) throws Exception {
        Menu m = menu();
        for (int i = 0; i <= m.lines.length; i++) {
            if (label.equals(m.lines[m.cursor])) {
                return;
            }
            final int before = m.cursor;
            press(keyCode, "the cursor to move", () -> m.cursor != before);
        }
        throw new AssertionError("no entry " + label);
    }
}
