/*
 * Tests the title menu on one MIDlet started once, running in name order. t1 to t4 each end back
 * at the title menu so the next test starts there. t5 starts a new game and leaves the world map
 * showing. t6 depends on that: it opens the camp menu, saves, quits to the title and loads the
 * save. The static helpers choose entries by label and read the text of page popups.
 */
package dorvaTor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The title menu's entries, chosen with the keys as a player does (one MIDlet for the class, in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = Phone.startAtTitleMenu();
    }

    /**
     * Gives the emulator's display access for the current MIDlet. It is used to see which
     * Displayable is shown and to send pointer events.
     */
    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Joins a menu's lines with no separator, so a page can be compared with a single string-table
     * entry.
     */
    static String text(Menu m) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < m.lines.length; i++) {
            sb.append(m.lines[i]);
        }
        return sb.toString();
    }

    /** Moves the title menu's cursor to the entry and confirms it. */
    static void choose(String label, Phone.Condition until) throws Exception {
        Phone.moveTo(label, Phone.canvas().getKeyCode(Canvas.RIGHT));
        // Fire confirms the selected entry and waits on the caller's condition, which usually
        // tests for the next screen.
        Phone.fire(label, until);
    }

    /** Chooses an entry that opens a page popup: its page list over its text page. */
    static Menu choosePages(int s) throws Exception {
        choose(Screen.getString(s), () -> Phone.menu() != null && Phone.menu().subs != null);
        // Sub 1 is the text page; sub 0 is the page list, which t1 reads directly.
        return (Menu) Phone.menu().subs.elementAt(1);
    }

    static void backToTitleMenu() throws Exception {
        Phone.soft(Screen.getString(4), "the title menu", () -> Phone.menuShows(Screen.getString(31)));
    }

    @Test
    public void t1_helpTurnsItsEightPagesWithLeftAndRight() throws Exception {
        Menu page = choosePages(35);
        Menu pages = (Menu) Phone.menu().subs.elementAt(0);
        // The eight pages take their text from strings 78 to 85.
        assertEquals(8, pages.lines.length);
        assertEquals(Screen.getString(78), text(page));
        for (int p = 1; p < 8; p++) {
            final String help = Screen.getString(78 + p);
            // For p from 1 to 7, each RIGHT press must show string 78+p.
            Phone.press(canvas.getKeyCode(Canvas.RIGHT), "help page " + p, () -> help.equals(text(page)));
        }
        // LEFT from the last page (string 85) goes back to string 84. The list counts from 0, so
        // its cursor becomes 6.
        Phone.press(canvas.getKeyCode(Canvas.LEFT), "help page 7", () -> Screen.getString(84).equals(text(page)));
        assertEquals(6, pages.cursor);
        backToTitleMenu();
    }

    @Test
    public void t2_aboutAndIntroShowTheirTextPages() throws Exception {
        Menu page = choosePages(33);
        // Only the start and end of the joined about text are checked.
        assertTrue(text(page), text(page).startsWith("\u793a\u4f8b\u5de5\u4f5c\u5ba4"));
        assertTrue(text(page), text(page).endsWith("service@studio.example"));
        backToTitleMenu();
        page = choosePages(150);
        assertEquals(Screen.getString(151), text(page));
        backToTitleMenu();
    }

    @Test
    public void t3_scoreQueryShowsTheBoardAndATapReturns() throws Exception {
        // Choosing this entry makes a ScoreCanvas current in place of the game's canvas.
        choose("\u79ef\u5206\u67e5\u8be2", () -> display().getCurrent() instanceof app.score.ScoreCanvas);
        // The board is a full-screen canvas: its 返回游戏 label is the bottom right corner
        Canvas board = (Canvas) display().getCurrent();
        // A press and release 10 pixels in from the right and 5 up from the bottom land on the
        // corner label.
        display().pointerPressed(board.getWidth() - 10, board.getHeight() - 5);
        display().pointerReleased(board.getWidth() - 10, board.getHeight() - 5);
        Phone.waitFor("the title menu", () -> display().getCurrent() == canvas && !MainCanvas.paused
                && Phone.menuShows(Screen.getString(31)));
    }

    @Test
    public void t4_exitAsksAndNoReturnsToTheMenu() throws Exception {
        choose(Screen.getString(34), () -> !Phone.menuShows(Screen.getString(31)));
        assertTrue(text(Phone.menu()), text(Phone.menu()).contains(Screen.getString(34)));
        backToTitleMenu();
    }

    @Test
    public void t5_newGameResetsThePartyAndOpensTheWorldMap() throws Exception {
        final BattleScreen game = MainCanvas.battleScreen;
        // Gold 1 and an extra pool item are set first, so the later assertions (5000 gold, empty
        // pool, no units) prove that a new game resets them.
        GameCanvas.gold = 1;
        Item.pool.addElement(Item.create((byte) 3));
        choose(Screen.getString(31), () -> game.mode == 20 && canvas.currentScene == game);
        Phone.waitFor("world.e to show the town", () -> Creature.creatures[2].ready == 1);
        assertEquals(5000, GameCanvas.gold);
        assertEquals(0, Item.pool.size());
        assertEquals(0, game.units.size());
    }

    @Test
    public void t6_loadPutsASavedGameOnTheWorldMap() throws Exception {
        // Save into slot 1 from the camp menu, as a player does, then go back to the title
        final BattleScreen game = MainCanvas.battleScreen;
        // Gold 4321 marks the saved game. After gold is set to 1, only the load can bring this
        // value back.
        GameCanvas.gold = 4321;
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(90)));
        Phone.moveTo(Screen.getString(90), canvas.getKeyCode(Canvas.DOWN));
        Phone.fire("the save slots", () -> Phone.menu() != null && Phone.menu().subs != null);
        Phone.fire("the save to run", () -> canvas.currentScene == game);
        Phone.waitFor("the save slots again", () -> Phone.menu() != null && Phone.menu().subs != null);
        // Record 2 must exist once the save has run.
        assertTrue(MainCanvas.readRecord("dorvator", 2) != null);
        Phone.soft(Screen.getString(4), "the camp menu", () -> Phone.menuShows(Screen.getString(74)));
        Phone.moveTo(Screen.getString(74), canvas.getKeyCode(Canvas.DOWN));
        // Fire confirms the quit. The title screen shows, and a second fire opens the title menu.
        Phone.fire("the confirmation", () -> !Phone.menuShows(Screen.getString(74)));
        Phone.fire("the title screen", () -> canvas.currentScene == game);
        Phone.fire("the title menu", () -> Phone.menuShows(Screen.getString(31)));

        GameCanvas.gold = 1;
        game.mode = 0; // the title keeps the world map's mode; only the load may set it again
        choose(Screen.getString(30), () -> Phone.menu() != null && Phone.menu().subs != null);
        Menu slots = (Menu) Phone.menu().subs.elementAt(1);
        // The load popup lists two slots and starts on the first one, which fire loads.
        assertEquals(2, slots.lines.length);
        assertEquals(0, slots.cursor);
        Phone.fire("the world map", () -> game.mode == 20 && canvas.currentScene == game);
        assertEquals(4321, GameCanvas.gold);
    }
}
