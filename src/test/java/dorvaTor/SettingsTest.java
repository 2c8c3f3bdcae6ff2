/*
 * Runs three tests in name order on one MIDlet started at the title menu. t2 reads back the record
 * that t1 writes, and t3 ends the MIDlet, so the order matters. All three share the static canvas.
 */
package dorvaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Settings (music, optional dialogue) and Exit, chosen with the keys from the title menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startAtTitleMenu();
    }

    @Test
    public void t1_settingsTurnMusicAndDialogueOffAtOnceAndKeepThem() throws Exception {
        TitleMenuTest.choose(Screen.getString(32), () -> Phone.menu() != null && Phone.menu().subs != null);
        final Menu panel = Phone.menu();
        final Menu music = (Menu) panel.subs.elementAt(panel.selectedChild);
        // The music row starts on string 25, its on label.
        assertEquals(Screen.getString(25), music.lines[music.cursor]);
        Phone.press(canvas.getKeyCode(Canvas.RIGHT), "music off", () -> music.cursor == 1);
        Phone.press(canvas.getKeyCode(Canvas.DOWN), "the dialogue row", () -> panel.subs.elementAt(panel.selectedChild) != music);
        final Menu dialogue = (Menu) panel.subs.elementAt(panel.selectedChild);
        Phone.press(canvas.getKeyCode(Canvas.RIGHT), "dialogue off", () -> dialogue.cursor == 1);
        Phone.soft(Screen.getString(4), "the title menu", () -> Phone.menuShows(Screen.getString(31)));
        // The record appears only after the back key, so the test waits for it instead of reading
        // it at once.
        Phone.waitFor("the settings record", () -> MainCanvas.readRecord("dorvator", 0) != null);
        // Music and dialogue are off, while the third flag keeps its true value.
        assertArrayEquals(new boolean[] {false, false, true}, MainCanvas.musicFlags);
        // The record's first byte is checked as 4 for this combination of settings.
        assertEquals(4, MainCanvas.readRecord("dorvator", 0)[0]);
    }

    @Test
    public void t2_theNextStartReadsTheSettingsBack() throws Exception {
        // The start-up (MainCanvas.run -> loadResources) of a fresh BattleScreen, while the hidden game stands still;
        // the flags start true, as in a fresh VM
        canvas.hideNotify();
        try {
            // All flags are reset to true, so the assertion proves the values came from the
            // record.
            MainCanvas.musicFlags = new boolean[] {true, true, true};
            new BattleScreen().loadResources();
            assertArrayEquals(new boolean[] {false, false, true}, MainCanvas.musicFlags);
        } finally {
            // The game resumes in finally, so a failed assertion does not leave the MIDlet paused
            // for t3.
            Phone.press(Canvas.KEY_STAR, "the game to resume", () -> !MainCanvas.paused);
        }
    }

    @Test
    public void t3_exitYesEndsTheMidlet() throws Exception {
        TitleMenuTest.choose(Screen.getString(34), () -> !Phone.menuShows(Screen.getString(31)));
        final javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
        // Fire confirms the exit question. The MIDlet counts as ended once the bridge's current
        // MIDlet changes.
        Phone.fire("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
