package dorvaTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {

    private IconFrames iconSet;

    public Vector units = new Vector();

    public GameCanvas selectedUnit;
    public GameCanvas targetUnit;
    public GameCanvas cursorUnit;

    public int screenWidth2;
    public int screenHeight2;

    private byte mode2;

    public byte mode;

    private byte filterKind = -1;

    public byte currentSide;
    public byte armorType;
    public byte level;
    public boolean locked;
    public boolean isIntro;
    public byte difficulty;

    private static boolean hasSaved;

    private byte[] sides = {1, 0, 0};

    public int cursorX;
    public int cursorY;

    private int progress;
    private boolean isBusy;
    private byte[][] path;
    public byte[][] tileMap;
    private int bufHeight;

    private byte lastEvent;

    private byte lastStage = -1;
    private byte[] extraData;

    private Sprite[] icons = new Sprite[40];

    private String[] slotLabels;

    private static byte[] recordFlags;
    private static byte[] slotSides;
    private static byte[] slotDifficulties;

    private static byte[] confirmDialog = null;

    private Menu resumeItem;
    private Menu popupMenu;
    private Menu slots;

    private byte previousMode;

    private int helpPanelHeight;
    private int helpPanelY;
    private int helpScrollOffset;
    private int linesPerPage;

    private static boolean animStopped;
    private static short animFrame;

    private String[] lines;

    private int pendingTimer;

    private Sprite sprite;

    private GameCanvas creature;

    private int[] counters;

    // ── Константы записи ────────────────────────────────────────
    private static final String RECORD_NAME = "dorvator";

    private void setMainState(byte s) {
        setStates(mode2, s);
    }

    // Рамка с иконкой frame в точке (x, y)
    public final void paintPanel(Graphics g, int frame, int x, int y, int anchor) {
        this.iconSet.drawFrame(g, frame, x, y, anchor);
    }

    private void clearBackground(Graphics g) {
        g.setColor(MainCanvas.mode);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void clearWithColor(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public final void showUnitInfo(GameCanvas c, String body) {
        pendingTimer = 5;
        previousMode = mode2;
        if (c != null) {
            String name = c.type.name;
            StringBuffer sb = new StringBuffer();
            sb.append(Screen.getString(20)).append(c.turn + 1).append('\n');
            sb.append(Screen.getString(39)).append(GameCanvas.getThreat(c)).append('\n');

            Menu popup = htmlText(name, sb.toString(), screenHeight, 2000);
            Menu.borderColor = MainCanvas.colorYellow;
            Screen.canvas.setScene(popup);
            creature = c;
            creature.sprite.frame = 1;
            creature.sprite.loadSprite(creature, (byte) 4, true);
            creature.sprite.dir = 3;
            creature.sprite.state = 1;
            creature.sprite.health = 0;
            creature.sprite.action = 0;
            creature.sprite.speed = 8;
            sprite = getIcon((int) c.getIconIndex());
        }
        linesPerPage = MainCanvas.smallLineHeight;
        if (c != null) {
            helpPanelHeight = sprite != null ? sprite.height : 24;
        } else {
            helpPanelHeight = 0;
        }
        helpPanelY = (screenHeight - helpPanelHeight) / linesPerPage;
        lines = Screen.wrapText(body, screenWidth, MainCanvas.defaultFont);
        helpScrollOffset = 0;
        animFrame = 0;
        animStopped = false;
        Screen.canvas.clearInput();
        setScreenMode((byte) 35);
    }

    private void setStates(byte s2, byte s) {
        mode2 = s2;
        mode = s;
        onUpdate();
    }

    private void drawTitleBar(Graphics g) {
        g.setFont(MainCanvas.baseFont);
        clearBackground(g);
        g.setColor(MainCanvas.colorWhite);
        MainCanvas.drawText(g, Screen.getString(27), 0, screenHeight - 6, 36);
        int ay = screenHeight - 6;
        g.setColor(MainCanvas.colorOlive);
        g.fillRect(0, ay, screenWidth + 4, 5);
        g.setColor(MainCanvas.colorNavy);
        g.fillRect(0, ay + 1, screenWidth + 4, 3);
        g.setColor(MainCanvas.colorSand);
        g.fillRect(0, ay + 2, screenWidth + 4, 1);
    }

    // Полоса из 10 ячеек; заполнение каждой пропорционально value из 6
    private static void drawSegmentedBar(Graphics g,
            int color, int value, int maxValue, int direction, int segmentWidth, int gap, int totalWidth, int barHeight) {
        int cellW = totalWidth / 10 + 1;
        int max = 6;
        int v = value;
        int barY = 0;
        int barX = 0;
        int mode = direction;
        int cells = 10;
        int col = color;
        Graphics gg = g;
        int w = cellW;
        int h = barHeight;
        int limit = cells;
        for (int i = 0; i < limit; i++) {
            int iv2 = v;
            int segW;
            int segXOff;
            if (v >= max) {
                segXOff = 0;
                segW = w;
            } else {
                segW = w * iv2 / max;
                segXOff = 0;
            }
            if (mode == 1) {
                segXOff = segW + i * w;
                segW = w - segW;
            } else {
                segXOff = i * w;
            }
            MainCanvas.setColor(gg, col);
            gg.fillRect(barX + segXOff, barY, segW, h);
        }
    }

    public final void drawStatRow(Graphics g, String[] texts, int left, int y) {
        int segW = screenWidth2 / 3;
        paintPanel(g, 8, 0, y, 20);
        MainCanvas.drawBitmapText(g, texts[0], 26, y + 6, 0, 6);
        int x = segW + 0;
        paintPanel(g, 10, x, y, 20);
        x += 26;
        MainCanvas.drawBitmapText(g, texts[1], x, y + 6, 0, 6);
        int x2 = 0 + (segW << 1);
        paintPanel(g, 9, x2, y, 20);
        x2 += 26;
        MainCanvas.drawBitmapText(g, texts[2], x2, y + 6, 0, 6);
    }

    public static void drawHealthBar(Graphics g,
            GameCanvas unit, byte currentHp, int ox, int oy, int barWidth) {
        int barHeight = 6;
        int innerWidth = barWidth - 2;
        MainCanvas.setColor(g, MainCanvas.colorBackground);
        Menu.fillBox(g, ox, oy, barWidth, barHeight);
        MainCanvas.setColor(g, MainCanvas.colorPanel);
        Menu.fillBox(g, ox + 1, oy + 1, innerWidth, barHeight - 2);
        MainCanvas.setColor(g, MainCanvas.colorHighlight);
        if (unit.stats[6] == 0) return;
        int fillWidth = innerWidth * currentHp / unit.stats[6];
        if (currentHp > 0 && fillWidth == 0) fillWidth = 1;
        Menu.fillBox(g, ox + 1, oy + 1, fillWidth, barHeight - 2);
    }

    public static void drawFrame(Graphics g,
            int x, int y, int w, int h) {
        g.setColor(MainCanvas.mode);
        g.fillRect(-5, y, w, h);
        g.setColor(MainCanvas.colorWhite);
        g.fillRect(-4, y + 1, w - 2, h - 2);
        g.setColor(9410465);
        g.fillRect(-3, y + 2, w - 4, h - 4);
        g.setColor(13094614);
        g.fillRect(-2, y + 3, w - 6, h - 6);
        g.setColor(MainCanvas.mode);
        g.fillRect(-1, y + 4, w - 8, h - 8);
    }

    public static int blendColor(int ca, int cb, int p, int pm) {
        if (p == 0) return ca;
        if (p == pm) return cb;
        int ra = ca & 16711680;
        int ga = ca & 65280;
        int ba = ca & 255;
        int rb = cb & 16711680;
        int gb = cb & 65280;
        int bb = cb & 255;
        int rr = ra + ((rb - ra) * p / pm & 16711680);
        int rg = ga + ((gb - ga) * p / pm & 65280);
        int rb2 = ba + (bb - ba) * p / pm;
        return rr | rg | rb2;
    }

    public static final int approach(int cur, int target, boolean fast) {
        if (cur == target) return cur;
        int old = cur;
        cur = (cur * 3 + target) >> 2;
        if (old == cur) cur = target;
        return cur;
    }

    private void setProgress(int p) {
        progress = p;
        Screen.canvas.repaintNow();
    }

    private static byte[] encodeSettings() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte packed = 0;
        for (int i = 0; i < MainCanvas.musicFlags.length; i++) {
            if (MainCanvas.musicFlags[i]) packed = (byte) (packed | (1 << i));
        }
        dos.writeByte(packed);
        for (int i = 0; i < 2; i++) {
            dos.writeByte((int) recordFlags[i]);
            dos.writeByte((int) slotSides[i]);
            dos.writeByte((int) slotDifficulties[i]);
        }
        dos.writeBoolean(hasSaved);
        byte[] result = baos.toByteArray();
        dos.close();
        return result;
    }

    private static void decodeSettings(byte[] data) throws IOException {
        if (data == null) return;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        byte packed = (byte) dis.readByte();
        for (int i = 0; i < MainCanvas.musicFlags.length; i++) {
            MainCanvas.musicFlags[i] = (packed & (1 << i)) != 0;
        }
        for (int i = 0; i < 2; i++) {
            recordFlags[i] = (byte) dis.readByte();
            slotSides[i] = (byte) dis.readByte();
            slotDifficulties[i] = (byte) dis.readByte();
        }
        hasSaved = dis.readBoolean();
        dis.close();
    }

    private static String buildLabel(int kind, boolean needSplit, int flags) {
        String name = Creature.getName((byte) kind);
        String prefix = "";
        if ((flags & 16) != 0 && needSplit) {
            prefix = Screen.getString(23) + "\n";
        }
        return prefix + name;
    }

    private byte[] serializeState(boolean fullSave) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte((int) filterKind);
        if (!fullSave) {
            dos.writeByte((int) cursorX);
            dos.writeByte((int) cursorY);
        }
        dos.writeByte(2);
        dos.writeByte((int) difficulty);
        dos.writeByte((int) level);
        dos.writeByte((int) lastEvent);
        for (int i = 0; i < Creature.creatures.length; i++) {
            if (Creature.creatures[i] == null) dos.writeByte(0);
            else dos.writeByte((int) Creature.creatures[i].ready);
        }
        for (int i = 0; i < Message.messages.length; i++) {
            if (Message.messages[i] == null) dos.writeByte(0);
            else dos.writeByte((int) Message.messages[i].state);
        }
        if (!fullSave) {
            for (int i = 0; i < path.length; i++) {
                dos.writeByte((int) tileMap[path[i][1]][path[i][0]]);
            }
            dos.writeByte((int) armorType);
            dos.writeInt(counters[1]);
            dos.writeInt(counters[2]);
        }
        dos.writeInt(GameCanvas.gold);
        dos.writeByte(Item.pool.size());
        for (int i = 0, sz = Item.pool.size(); i < sz; i++) {
            Item it = (Item) Item.pool.elementAt(i);
            dos.writeByte((int) it.template.code);
            dos.writeByte((int) it.level);
        }
        dos.writeByte(units.size());
        for (int i = 0, sz = units.size(); i < sz; i++) {
            GameCanvas u = (GameCanvas) units.elementAt(i);
            dos.writeByte((int) u.type.code);
            dos.writeByte((int) u.race.id);
            dos.writeByte((int) u.turn);
            dos.writeByte((int) u.initiative);
            dos.writeByte((int) u.side);
            dos.writeByte((int) u.hp);
            dos.write(u.stats);
            if (u.pendingCard == null) dos.writeByte(255);
            else dos.writeByte((int) u.pendingCard.template.code);
            if (u.sprite == null) dos.writeByte(255);
            else dos.writeByte((int) u.sprite.frame);
            dos.writeByte((int) u.flags);
            dos.writeByte((int) u.state);
            dos.writeByte((int) u.tileX);
            dos.writeByte((int) u.tileY);
            dos.writeByte((int) u.level);
            dos.writeShort((int) u.ticks);
            dos.writeByte(u.hand.size());
            for (int j = 0; j < u.hand.size(); j++) {
                Item ci = (Item) u.hand.elementAt(j);
                dos.writeByte((int) ci.template.code);
                dos.writeByte((int) ci.level);
            }
        }
        dos.writeByte(Stage.currentIndex);
        if (Stage.flags == null) dos.writeByte(255);
        else {
            dos.writeByte(Stage.flags.length);
            dos.write(Stage.flags);
        }
        dos.writeByte((int) lastStage);
        if (extraData == null) dos.writeByte(255);
        else {
            dos.writeByte(extraData.length);
            dos.write(extraData);
        }
        byte[] result = baos.toByteArray();
        dos.close();
        return result;
    }

    private void deserializeState(byte[] src, boolean rawStream) throws IOException {
        if (GameCanvas.checkKey0()) return;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
        filterKind = (byte) dis.readByte();
        loadLevel(filterKind, true, false, rawStream);
        if (!rawStream) {
            cursorX = (byte) dis.readByte();
            cursorY = (byte) dis.readByte();
        }
        byte readVersion = (byte) dis.readByte();
        difficulty = (byte) dis.readByte();
        if (readVersion >= 1) level = (byte) dis.readByte();
        lastEvent = (byte) dis.readByte();
        for (int i = 0; i < Creature.creatures.length; i++) {
            byte rdy = (byte) dis.readByte();
            if (Creature.creatures[i] != null) Creature.creatures[i].ready = rdy;
        }
        if (readVersion >= 2) {
            for (int i = 0; i < Message.messages.length; i++) {
                byte st = (byte) dis.readByte();
                if (Message.messages[i] != null) Message.messages[i].state = st;
            }
        }
        if (!rawStream) {
            for (int i = 0; i < path.length; i++) {
                tileMap[path[i][1]][path[i][0]] = (byte) dis.readByte();
            }
            armorType = (byte) dis.readByte();
            counters[1] = dis.readInt();
            counters[2] = dis.readInt();
        }
        GameCanvas.gold = dis.readInt();
        int poolCount = (byte) dis.readByte();
        for (int i = 0; i < poolCount; i++) {
            Item it = Item.create((byte) dis.readByte(), (byte) dis.readByte());
            Item.pool.addElement(it);
        }
        int unitCount = (byte) dis.readByte();
        for (int i = 0; i < unitCount; i++) {
            byte typeCode = (byte) dis.readByte();
            byte raceCode = (byte) dis.readByte();
            byte turn = (byte) dis.readByte();
            byte init2 = (byte) dis.readByte();
            byte side = (byte) dis.readByte();
            byte hp = (byte) dis.readByte();
            byte[] stats = new byte[8];
            dis.read(stats);
            byte pendCode = (byte) dis.readByte();
            byte frameIndex = (byte) dis.readByte();
            byte flags = (byte) dis.readByte();
            byte state = (byte) dis.readByte();
            byte tx = (byte) dis.readByte();
            byte ty = (byte) dis.readByte();
            byte lvl = (byte) dis.readByte();
            short ticks = dis.readShort();
            GameCanvas uu = GameCanvas.create(typeCode, raceCode, side, tx, ty);
            uu.turn = turn;
            uu.initiative = init2;
            uu.hp = hp;
            uu.stats = stats;
            uu.flags = flags;
            uu.state = state;
            uu.level = lvl;
            uu.ticks = ticks;
            if (frameIndex != -1 && uu.sprite != null) uu.sprite.frame = frameIndex;
            int handCount = (byte) dis.readByte();
            for (int j = 0; j < handCount; j++) {
                byte cardCode = (byte) dis.readByte();
                int cardLevel = (byte) dis.readByte();
                Item cardItem = Item.create(cardCode, (byte) cardLevel);
                uu.hand.addElement(cardItem);
                if (pendCode >= 0 && pendCode == cardCode) uu.pendingCard = cardItem;
            }
            uu.selectPlayableCard();
        }
        byte h = (byte) dis.readByte();
        if (rawStream) Stage.loadScene(-1, h, true);
        for (int i = 0; i < h; i++) Stage.stages[i] = null;
        Stage.currentIndex = h;
        byte flagCount = (byte) dis.readByte();
        if (flagCount > 0) {
            byte[] fb = new byte[flagCount];
            dis.read(fb);
            for (int i = 0; i < fb.length; i++) Stage.setFlag(i, fb[i]);
        }
        lastStage = (byte) dis.readByte();
        byte extraLen = (byte) dis.readByte();
        if (extraLen > 0) {
            extraData = new byte[extraLen];
            dis.read(extraData);
        }
        dis.close();
        if (rawStream) return;
        centerOnTile(cursorX, cursorY);
        units = sortByInitiative(units);
        MainCanvas.playMusic(getMode(), 0);
    }

    private void loadState(byte[] data, boolean rawStream) throws IOException {
        if (data == null) return;
        popupMenu = null;
        slots = null;
        resumeItem = null;
        Screen.canvas.setScene(this);
        isBusy = true;
        Screen.canvas.repaintNow();
        if (rawStream) {
            Stage.reset();
            deserializeState(data, true);
            loadWorld(false);
            locked = true;
            isIntro = true;
        } else {
            boolean wasPaused = mode2 == 4;
            int saveFilter = filterKind;
            resetLevel();
            deserializeState(data, false);
            boolean changedLevel = wasPaused || saveFilter != filterKind;
            if (changedLevel) loadMapTiles();
            rebuildBuffer();
            locked = true;
        }
        isBusy = false;
        if (!rawStream) mode = 0;
        onUpdate();
    }

    private void saveSlot(int slotIndex, boolean toSlot) {
        try {
            if (!toSlot) {
                confirmDialog = serializeState(toSlot);
                MainCanvas.writeRecord(RECORD_NAME, 1, confirmDialog);
                confirmDialog = null;
            } else {
                MainCanvas.writeRecord(RECORD_NAME, slotIndex + 2, serializeState(toSlot));
                slotLabels[slotIndex] = buildLabel(lastEvent, true, difficulty);
                recordFlags[slotIndex] = lastEvent;
                slotSides[slotIndex] = lastEvent;
                slotDifficulties[slotIndex] = difficulty;
                resumeItem.setTitled(null, slotLabels[slotIndex], screenWidth2,
                        (Menu.margin << 1) +
                                MainCanvas.baseLineHeight * 3 + 2);
                resumeItem.onEnter();
                Menu.styleId = 4;
            }
            MainCanvas.writeRecord(RECORD_NAME, 0, encodeSettings());
            Screen.canvas.setScene(this);
            previousMode = mode2;
            progress = 0;
            mode2 = (byte) 17;
            onUpdate();
        } catch (Exception e) {}
    }

    private void drawProgress(Graphics g) {
        clearBackground(g);
        g.setFont(MainCanvas.baseFont);
        String progMsg = Screen.getString(27);
        if (mode2 == 17) progMsg = Screen.getString(86);
        int barX = (screenWidth - 100) >> 1;
        int barY = centerY + 10;
        g.setColor(MainCanvas.colorWhite);
        Sprite iconSprite = null;
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) iconSprite = icons[i];
            }
        }
        if (iconSprite != null) {
            iconSprite.drawWithAnchor(g, barX, barY, 36);
            g.drawString(progMsg, barX + iconSprite.width + 3, barY, 36);
        } else {
            g.drawString(progMsg, centerX, barY, 33);
        }
        barY += 2;
        g.setColor(MainCanvas.colorAmber);
        g.fillRect(barX - 2, barY, 104, 8);
        g.setColor(MainCanvas.colorIvory);
        g.fillRect(barX - 1, barY + 1, 102, 6);
        g.setColor(MainCanvas.colorDusk);
        g.fillRect(barX, barY + 2, progress, 4);
    }

    private Menu buildSaveMenu(String title, byte parentStyle) {
        String[] slotItems = new String[2];
        boolean useFull = false;
        // на маленьком экране заголовок уходит в названия слотов
        if (screenHeight < 128) useFull = true;
        for (int i = 0; i < 2; i++) {
            String label = Screen.getString(91);
            if (useFull) label = title;
            slotItems[i] = label + (i + 1) + "/" + 2;
        }
        slots = new Menu((byte) 14, 15, 15);
        Menu.secondaryColor = MainCanvas.colorBorder;
        Menu.primaryColor = MainCanvas.colorBorder;
        slots.setTextPanel(slotItems, screenWidth2, -1);
        resumeItem = new Menu((byte) 10, 0, 15);
        resumeItem.setTitled(null, slotLabels[0], screenWidth2,
                (Menu.margin << 1) +
                        MainCanvas.baseLineHeight * 3 + 2);
        Menu.primaryColor = MainCanvas.colorFrame;
        Menu.secondaryColor = MainCanvas.colorAccentLow;
        resumeItem.alignMode = 1;
        resumeItem.padding = 12;
        Menu rootContainer = new Menu((byte) 15, 15, 15);
        rootContainer.maxHeight = screenHeight;
        Menu box = new Menu((byte) 10, 15, 15);
        box.setTitled(null, null, screenWidth2, screenHeight);
        Menu.secondaryColor = MainCanvas.colorBorder;
        Menu.primaryColor = MainCanvas.colorBorder;
        rootContainer.backMenu = box;
        int spacer = (screenHeight - slots.height - resumeItem.height) / 2;
        Menu titleBox = new Menu((byte) 10, 0, 15);
        titleBox.setTitled(null, title, screenWidth2, -1);
        Menu.primaryColor = MainCanvas.colorIndigo;
        Menu.secondaryColor = MainCanvas.colorOchre;
        titleBox.bordered = false;
        if (!useFull) {
            rootContainer.addChild(titleBox, 0, 0, 0);
            spacer += titleBox.height / 2;
        }
        rootContainer.addChild(slots, 0, spacer, 0);
        spacer += slots.height;
        rootContainer.addChild(resumeItem, 0, spacer, 20);
        rootContainer.locked = true;
        rootContainer.setSoftKey((byte) 0, true);
        return rootContainer;
    }

    private void setScreenMode(byte s2) {
        setStates(s2, mode);
    }

    public final void onUpdate() {
        if (Screen.canvas.currentScene != this) return;
        Screen.canvas.clearCommands();
        switch (mode2) {
            case 8:
                Screen.canvas.setCommands(Screen.getString(5), null);
                break;
            case 11:
                if (sides[currentSide] != 1) break;
                switch (mode) {
                    case 0:
                        Screen.canvas.setCommands(Screen.getString(6), null);
                        break;
                    case 1:
                    case 6:
                    case 7:
                    case 9:
                    case 21:
                    case 22:
                        Screen.canvas.setCommands(Screen.getString(3), Screen.getString(4));
                        break;
                    case 20:
                        Screen.canvas.setCommands(Screen.getString(3), null);
                        break;
                    default:
                        break;
                }
                break;
            case 29:
            case 32:
            case 36:
                Screen.canvas.setCommands(null, Screen.getString(4));
                break;
            case 34:
                Screen.canvas.setCommands(Screen.getString(97), Screen.getString(98));
                break;
            default:
                break;
        }
    }

    public static String[] buildCombatStats(GameCanvas attacker, GameCanvas target, boolean validate) {
        Vector parts = new Vector(3);
        for (int i = 0; i < 3; i++) {
            String val = "--";
            if (validate) {
                if (i == 0) val = String.valueOf(GameCanvas.evaluateCard(attacker, attacker.activeCard, target, false));
                if (i == 1) val = String.valueOf(GameCanvas.scoreAttack(attacker, attacker.activeCard, target));
                if (i == 2) val = String.valueOf(GameCanvas.scoreCard(attacker, attacker.activeCard, target));
            }
            parts.addElement(val);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

}
