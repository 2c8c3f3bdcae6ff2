package dorvaTor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The suspend save (s28 暂存退出, dorvator1) ends the MIDlet; the next start offers Continue (s29), which resumes the battle.
 * The first start runs in a JVM of its own (main below), both starts keep their records in files under one user.home.
 */
public class ContinueTest {

    /** The first start: battle 1, a unit waits, the suspend save; the state it saved goes to the file args[0]. */
    public static void main(String[] args) {
        try {
            // File records persist on disk, so the second start in the other JVM can read the
            // suspend save.
            Phone.rms = "file";
            SaveLoadTest.newGame();
            SaveLoadTest.startBattle();
            SaveLoadTest.waitUnit();
            // Taken before the save and quit. It is written out only after the MIDlet has stopped,
            // for the second start to compare with.
            String saved = SaveLoadTest.state();
            MainCanvas canvas = SaveLoadTest.canvas;
            Phone.soft(Screen.getString(6), "the battle menu", () -> Phone.menuShows(Screen.getString(28)));
            Phone.moveTo(Screen.getString(28), canvas.getKeyCode(Canvas.DOWN));
            Phone.fire("the question", () -> !Phone.menuShows(Screen.getString(28)));
            // The private running flag turning false means the MIDlet's loop has ended.
            final java.lang.reflect.Field running = MainCanvas.class.getDeclaredField("running");
            running.setAccessible(true);
            Phone.fire("the save and quit", () -> !running.getBoolean(canvas));
            Files.write(new File(args[0]).toPath(), saved.getBytes("UTF-8"));
            // The parent asserts exit code 0. Any throwable exits with 1 instead, so a failure in
            // this JVM fails the test.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    @Test
    public void continueResumesTheSuspendedBattleAtTheNextStart() throws Exception {
        File home = Files.createTempDirectory("dorvator-home").toFile();
        File saved = new File(home, "saved-state.txt");
        List<String> java = new ArrayList<String>();
        java.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // The child gets this JVM's arguments and class path, runs headless, and gets a user.home
        // in the temporary directory, where both starts keep their records.
        java.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        java.add("-Djava.awt.headless=true");
        java.add("-Duser.home=" + home);
        java.add("-cp");
        java.add(System.getProperty("java.class.path"));
        java.add(ContinueTest.class.getName());
        java.add(saved.getPath());
        assertEquals("the first start's exit code", 0, new ProcessBuilder(java).inheritIO().start().waitFor());

        // Set before the second start, so it reads the records the first one wrote.
        System.setProperty("user.home", home.getPath());
        Phone.rms = "file";
        MainCanvas canvas = Phone.startAtTitleMenu();
        BattleScreen bs = MainCanvas.battleScreen;
        // The SaveLoadTest helpers read these statics, so they must point at this start's canvas
        // and battle.
        SaveLoadTest.canvas = canvas;
        SaveLoadTest.bs = bs;
        Phone.moveTo(Screen.getString(29), canvas.getKeyCode(Canvas.DOWN));
        Phone.fire("the battle", () -> Stage.currentIndex == 1 && canvas.currentScene == bs && Phone.number(bs, "mode2") == 11);
        // An equal state proves Continue resumed exactly the suspended battle.
        assertEquals(new String(Files.readAllBytes(saved.toPath()), "UTF-8"), SaveLoadTest.state());
        SaveLoadTest.waitUnit();
    }
}
