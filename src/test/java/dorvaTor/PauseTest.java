/*
 * The tests share one canvas started at the title menu and run in name order. Pausing, then the
 * keypad, go first, and the game centre entry, which ends the MIDlet, runs last.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Pause on hideNotify, the touch keypad, and the QQ game centre entry (it ends the MIDlet, so it runs last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startAtTitleMenu();
    }

    @Test
    public void t1_hidingPausesAndStarOrATapResumes() throws Exception {
        canvas.hideNotify();
        assertTrue(MainCanvas.paused);
        final Menu menu = Phone.menu();
        int before = menu.cursor;
        // While paused, Right neither moves the cursor nor leaves a key held, and only after star
        // resumes the game does Right move it.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
        assertFalse(canvas.hasHeldKey());
        Phone.press(Canvas.KEY_STAR, "the game to resume", () -> !MainCanvas.paused);
        assertEquals(before, menu.cursor);
        Phone.press(canvas.getKeyCode(Canvas.RIGHT), "the menu to move again", () -> menu.cursor != before);

        canvas.hideNotify();
        assertTrue(MainCanvas.paused);
        canvas.pointerPressed(120, 100);
        canvas.pointerReleased(120, 100);
        assertFalse(MainCanvas.paused);
    }

    /** Taps the keypad cell under the play area; the key stays held until the finger lifts. */
    static void tap(int cell, String what, Phone.Condition until) throws Exception {
        // The keypad is eight equal cells just below the play area: with a width of 240, cell 3 is
        // at x = 30 * 3 + 15 = 105.
        int x = MainCanvas.battleScreen.screenWidth / 8 * cell + 15;
        int y = MainCanvas.battleScreen.screenHeight + 10;
        canvas.pointerPressed(x, y);
        try {
            Phone.waitFor(what, until);
        } finally {
            canvas.pointerReleased(x, y);
        }
    }

    @Test
    public void t2_eachKeypadCellGivesItsKey() throws Exception {
        final Menu menu = Phone.menu();
        final int first = menu.cursor;
        tap(3, "right", () -> menu.cursor == (first + 1) % menu.count);
        tap(0, "left", () -> menu.cursor == first);
        // Cells 1, 2, 6 and 7 are checked with isHeld against these codes; a zero marks a cell
        // that is tested by its effect.
        int[] held = {0, 1, 2, 0, 0, 0, 262144, 524288};
        for (int cell = 1; cell < 8; cell++) {
            if (held[cell] != 0) {
                final int key = held[cell];
                tap(cell, "key " + key, () -> canvas.isHeld(key));
            }
        }
        while (!Screen.getString(35).equals(menu.lines[menu.cursor])) {
            final int at = menu.cursor;
            tap(3, "right", () -> menu.cursor != at);
        }
        tap(4, "the help pages", () -> Phone.menu() != menu);
        tap(5, "the title menu", () -> Phone.menu() == menu);
    }

    @Test
    public void t3_qqGameCentreOpensItsUrlAndEnds() throws Exception {
        final StringBuffer requested = new StringBuffer();
        // Collects the text of each emulator message, where the request shows up once the entry is
        // chosen.
        Message.addListener((level, title, text, thrown) -> requested.append(text));
        final javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
        TitleMenuTest.choose("QQ\u6e38\u620f\u4e2d\u5fc3", () -> MIDletBridge.getCurrentMIDlet() != game);
        Phone.waitFor("the URL request", () -> requested.indexOf("http://games.example/") >= 0);
    }
}
