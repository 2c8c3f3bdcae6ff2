/*
 * Starts the MIDlet on a 240-pixel-wide screen, presses fire to reach the title menu, and checks
 * that it shows seven string-table entries plus two literal ones.
 */
package dorvaTor;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletOpensToItsTitleMenu() throws Exception {
        MainCanvas canvas = Phone.start();
        assertTrue(canvas.getWidth() == 240);
        Phone.press(canvas.getKeyCode(Canvas.FIRE), "the title menu", () -> Phone.menuShows(Screen.getString(31)));
        for (int s : new int[] {30, 31, 35, 32, 33, 150, 34}) {
            assertTrue(Screen.getString(s), Phone.menuShows(Screen.getString(s)));
        }
        assertTrue(Phone.menuShows("QQ\u6e38\u620f\u4e2d\u5fc3"));
        assertTrue(Phone.menuShows("\u79ef\u5206\u67e5\u8be2"));
    }
}
