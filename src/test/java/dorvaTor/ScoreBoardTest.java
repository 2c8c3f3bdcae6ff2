/*
 * Checks the score board and its upload in one MIDlet, with tests in name order. start() writes
 * fourteen best stage scores into the record "qqscore" before the board ever reads it. t1 opens
 * the board from the title and checks those stage scores, their total, the points capped at 100,
 * and paging with keys 4 and 6. t2 wins stage 2 with the map cheat, checks the new best score on
 * the upload page, then enters a number and waits for the failed answer. t3 taps the PK link on
 * that page. The board is read through reflection (board, mode, text). Keys and taps go through
 * MicroEmulator's DisplayAccess, because the board is a separate displayable and not the game
 * canvas.
 */
package dorvaTor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import app.score.LoadingCanvas;
import app.score.RecordStorage;
import app.score.ScoreCanvas;

/**
 * The QQ score board (ScoreCanvas) opened from the title's 积分查询; the upload page after a stage win, the upload through
 * LoadingCanvas and the billing stand-in (unpaid), and the PK board link. ScoreCanvas is a full-screen canvas whose soft
 * keys are -21/-22 (not this phone's): keys go to it directly and its soft labels are tapped, as on a touch phone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreBoardTest {

    /**
     * Set by start() and compared in t1 with the current displayable to recognize the return to
     * the game.
     */
    private static MainCanvas canvas;

    /** The best scores of earlier stage wins, as finishGame keeps them in the record "qqscore" (one byte per stage). */
    private static final int[] STAGES = {120, 90, 0, 127, 120, 115, 110, 125, 120, 127, 120, 125, 127, 120};

    @BeforeClass
    public static void start() throws Exception {
        // The record has 99 bytes, and only the first 14 are set from STAGES. Every value is at
        // most 127, so each one fits in a signed byte unchanged.
        canvas = Phone.start();
        byte[] record = new byte[99];
        for (int i = 0; i < STAGES.length; i++) {
            record[i] = (byte) STAGES[i];
        }
        RecordStorage.saveRecord("qqscore", record);
        Phone.fire("the title menu", () -> Phone.menuShows(Screen.getString(31)));
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A static field is read with a null target. For an instance field, the target is the board
     * object held in the field "instance", which is read the same way.
     */
    static Object board(String field) throws Exception {
        java.lang.reflect.Field f = ScoreCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : board("instance"));
    }

    static int mode() throws Exception {
        return ((Integer) board("mode")).intValue();
    }

    /**
     * Joins the board's lines with no separator. While lines is null the result is "", so
     * startsWith and indexOf checks simply fail until text appears.
     */
    static String text() throws Exception {
        String[] lines = (String[]) board("lines");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; lines != null && i < lines.length; i++) {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * Goes through DisplayAccess to whatever displayable is current, because the board's own soft
     * keys are not this phone's -6/-7.
     */
    static void key(int code, String what, Phone.Condition until) throws Exception {
        display().keyPressed(code);
        display().keyReleased(code);
        Phone.waitFor(what, until);
    }

    /** Taps the board's bottom line: the left soft label or the right one (返回游戏). */
    static void tap(boolean left, String what, Phone.Condition until) throws Exception {
        // x 10 hits the left soft label and x 230 the right one, both at y 315 on the bottom line.
        display().pointerPressed(left ? 10 : 230, 315);
        display().pointerReleased(left ? 10 : 230, 315);
        Phone.waitFor(what, until);
    }

    @Test
    public void t1_boardShowsStageScoresTotalAndClampedPointsAndPagesWith4And6() throws Exception {
        // The score entry lies to the right of the title menu's current entry.
        Phone.moveTo("\u79ef\u5206\u67e5\u8be2", canvas.getKeyCode(Canvas.RIGHT)); // 积分查询
        Phone.fire("the score board", () -> display().getCurrent() instanceof ScoreCanvas);
        Phone.waitFor("the stage list", () -> mode() == 1);
        assertEquals("\u6700\u9ad8\u79ef\u5206\u5217\u8868", board("title")); // 最高积分列表
        int[] shown = new int[STAGES.length];
        // Only the first 14 scores are compared, because levelScores may be longer than STAGES.
        System.arraycopy((int[]) board("levelScores"), 0, shown, 0, STAGES.length);
        assertArrayEquals(STAGES, shown);
        // The total is 120+90+0+127+120+115+110+125+120+127+120+125+127+120 = 1546. 1546 / 14 =
        // 110, which is above 100, so the points must be capped at 100.
        int total = 0;
        for (int i = 0; i < STAGES.length; i++) {
            total += STAGES[i];
        }
        assertEquals(total, ((Integer) board("totalScore")).intValue());
        assertTrue(total / 14 > 100);
        assertEquals("QQ points are total/14, at most 100", 100, ((Integer) board("qqPoints")).intValue());

        // Key 6 steps through pages 1 → 2 → 3 → 1, and key 4 steps back from 1 to 3.
        key(Canvas.KEY_NUM6, "the PK page", () -> mode() == 2 && text().indexOf("QQ\u624b\u6e38PK\u53f0") >= 0);
        key(Canvas.KEY_NUM6, "the points page", () -> mode() == 3 && text().startsWith("\u60a8\u7684QQ\u6e38\u620f\u79ef\u5206\u4e3a\uff1a100\u5206"));
        key(Canvas.KEY_NUM6, "the stage list again", () -> mode() == 1);
        key(Canvas.KEY_NUM4, "back to the points page", () -> mode() == 3);
        tap(false, "the title menu", () -> display().getCurrent() == canvas && Phone.menuShows(Screen.getString(31)));
    }

    @Test
    public void t2_stageWinSavesItsBetterScoreAndTheUnpaidUploadFails() throws Exception {
        // t1 left the title menu on screen, so the new game starts from there and enterBattle
        // takes the camp's quest into battle 1.
        Phone.newGame();
        PurchaseTest.enterBattle();
        // the cheat ↑↓←→↑↓←→↓↑ removes the enemies: the stage is won on the first turn, score (1000 - 0) * 100 / 1000
        int[] cheat = {Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2,
                Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM2};
        BattleScreen game = MainCanvas.battleScreen;
        // The cheat is sent again on the player's turn, up to five times, until this enemy's hp
        // drops to 0.
        GameCanvas enemy = game.findUnitByKind((byte) 3);
        for (int tries = 0; enemy.hp > 0 && tries < 5; tries++) {
            Phone.waitFor("the player's map", () -> canvas.currentScene == game && !ScriptTask.hasTasks() && game.mode == 0
                    && Phone.number(game, "activeSide") == 0);
            for (int i = 0; i < cheat.length; i++) {
                canvas.keyPressed(cheat[i]);
                canvas.keyReleased(cheat[i]);
            }
        }
        // Clicks through the closing talk in 20 ms steps for up to 3000 steps, about 60 s, until
        // the board takes over the display.
        for (int i = 0; i < 3000 && !(display().getCurrent() instanceof ScoreCanvas); i++) { // the closing talk is clicked through
            Menu talk = Phone.menu();
            if (talk != null && talk.timer == -1) {
                Phone.fire("the next line", () -> Phone.menu() != talk);
            }
            Thread.sleep(20L);
        }
        Phone.waitFor("the upload page", () -> display().getCurrent() instanceof ScoreCanvas && mode() == 6
                && text().indexOf("\u672c\u6b21\u5f97\u5206") >= 0); // 本次得分
        // The new stage 2 score of 100 replaces the stored 90, so the total is 1546 - 90 + 100 =
        // 1556. 1556 / 14 = 111, which still caps the points at 100.
        int total = 100;
        for (int i = 0; i < STAGES.length; i++) {
            total += i == 1 ? 0 : STAGES[i];
        }
        String page = text();
        assertTrue(page, page.indexOf("\u672c\u6b21\u5f97\u5206\uff1a100\u5206") >= 0); // 本次得分：100分
        assertTrue(page, page.indexOf("\u672c\u5173\u6700\u9ad8\u5206\uff1a100\u5206") >= 0); // 本关最高分：100分 (90 before)
        assertTrue(page, page.indexOf("\u7d2f\u8ba1\u6700\u9ad8\u5206\uff1a" + total + "\u5206") >= 0); // 累计最高分
        assertTrue(page, page.indexOf("QQ\u6e38\u620f\u79ef\u5206\uff1a100\u5206") >= 0); // QQ游戏积分：100分
        // Byte 1 of the record holds stage 2's best, which is now 100.
        assertEquals(100, RecordStorage.loadRecord("qqscore")[1]);

        // The left label on the upload page opens the number box in mode 4. Its text is set
        // directly, and the soft OK sends it.
        tap(true, "the QQ number box", () -> display().getCurrent() instanceof LoadingCanvas);
        assertEquals(4, mode());
        TextBox box = (TextBox) display().getCurrent();
        box.setString("12345678");
        Phone.soft("\u786e\u5b9a", "sending", () -> mode() == 7 && display().getCurrent() instanceof ScoreCanvas);
        assertEquals("12345678", ScoreCanvas.label);
        // Mode 5 with text that no longer starts with 短信 means the sending notice has been
        // replaced by the answer. This class never sets a paid answer, so the upload fails.
        Phone.waitFor("the upload's answer", () -> mode() == 5 && !text().startsWith("\u77ed\u4fe1")); // 短信发送中...
        assertEquals("\u4e0a\u4f20\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5", text()); // 上传失败，请返回重试
    }

    @Test
    public void t3_pkBoardLinkOpensItsUrlAndEndsTheMidlet() throws Exception {
        final StringBuffer requested = new StringBuffer();
        // MicroEmulator reports the request to open the board's address through its Message
        // listeners, so the listener collects their texts.
        Message.addListener((level, title, text, e) -> requested.append(text));
        // The left tap on the failed upload page must both request the board's address and end the
        // running MIDlet, so that GameMIDlet.instance is no longer the active MIDlet.
        tap(true, "the PK board's URL and the MIDlet's end", () -> requested.toString().endsWith("http://games.example/")
                && MIDletBridge.getMIDletContext().getMIDlet() != GameMIDlet.instance);
    }
}
