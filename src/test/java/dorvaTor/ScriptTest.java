package dorvaTor;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest {

    static String dump() {
        BattleScreen b = MainCanvas.battleScreen;
        StringBuffer s = new StringBuffer();
        s.append("scene=").append(Phone.canvas().currentScene == null ? "null" : Phone.canvas().currentScene.getClass().getSimpleName());
        if (Phone.menu() != null) s.append(" menuType=").append(Phone.menu().type).append(java.util.Arrays.toString(Phone.menu().lines));
        try { java.lang.reflect.Field f2 = BattleScreen.class.getDeclaredField("mode2"); f2.setAccessible(true); s.append(" mode2=").append(f2.get(b)); } catch (Exception e) {}
        s.append(" mode=").append(b.mode).append(" locked=").append(b.locked).append(" centered=").append(b.centered);
        s.append(" side=").append(b.activeSide).append(" turn=").append(b.armorType).append(" gold=").append(GameCanvas.gold).append(" pool=").append(Item.pool.size()).append(" flags=").append(Stage.flags == null ? "-" : java.util.Arrays.toString(Stage.flags)).append(" stage=").append(Stage.currentIndex);
        if (Stage.stages != null && Stage.currentIndex < Stage.stages.length && Stage.stages[Stage.currentIndex] != null) {
            try {
                java.lang.reflect.Field f = Stage.class.getDeclaredField("slots");
                f.setAccessible(true);
                Track[] t = (Track[]) f.get(Stage.stages[Stage.currentIndex]);
                for (int i = 0; i < t.length; i++) {
                    s.append(" T").append(i).append('=');
                    if (t[i] == null) s.append('-'); else s.append(t[i].index).append('/').append(t[i].parts[t[i].index].opcode);
                }
            } catch (Exception e) { s.append(e); }
        }
        return s.toString();
    }

    @Test
    public void probe() throws Exception {
        MainCanvas canvas = Phone.start();
        Phone.press(canvas.getKeyCode(Canvas.FIRE), "the title menu", () -> Phone.menuShows(Screen.getString(31)));
        Phone.moveTo(Screen.getString(31), canvas.getKeyCode(Canvas.RIGHT));
        BattleScreen bs = MainCanvas.battleScreen;
        Phone.fire("the world map", () -> bs.mode == 20 && canvas.currentScene == bs);
        Phone.waitFor("the camp", () -> bs.locked && Creature.creatures[0].ready == 2);
        Phone.fire("the camp menu", () -> Phone.menuShows(Screen.getString(115)));
        Phone.moveTo(Screen.getString(115), canvas.getKeyCode(Canvas.DOWN));
        Phone.fire("the quest list", () -> !Phone.menuShows(Screen.getString(115)));
        Phone.fire("battle 1", () -> bs.mode != 20);
        String last = "";
        for (int i = 0; i < 600; i++) {
            if (i == 150) {
                for (Object button : org.microemu.device.DeviceFactory.getDevice().getSoftButtons()) {
                    javax.microedition.lcdui.Command c = ((org.microemu.device.impl.SoftButton) button).getCommand();
                    System.err.println("soft " + (c == null ? null : c.getLabel()));
                }
                Phone.soft(Screen.getString(4), "deploy done?", () -> Phone.menu() != null);
                System.err.println("after RS " + dump());
                Phone.fire("confirm", () -> Phone.menu() == null);
            }
            if (i == 170) {
                for (int k = 0; k < 2; k++) {
                    Phone.press(Canvas.KEY_STAR, "a unit", () -> { GameCanvas u = bs.unitAt(bs.cursorX, bs.cursorY); return u != null && u.side == 0 && u.state == 0; });
                    Phone.fire("move range", () -> bs.mode != 0);
                    Phone.fire("action menu", () -> Phone.menu() != null);
                    Phone.moveTo(Screen.getString(47), canvas.getKeyCode(Canvas.DOWN));
                    Phone.fire("wait", () -> Phone.menu() == null);
                    System.err.println("waited " + dump());
                }
            }
            String d = dump();
            if (!d.equals(last)) System.err.println(i + " " + d);
            last = d;
            if (Phone.menu() != null && (Phone.menu().type == 7 || Phone.menu().type == 10 && Phone.menu().lines[0].startsWith("第一章"))) {
                System.err.println("  lines=" + java.util.Arrays.toString(Phone.menu().lines));
                final Menu m = Phone.menu();
                Phone.fire("dialogue close", () -> Phone.menu() != m);
            }
            Thread.sleep(50);
        }
    }
}
