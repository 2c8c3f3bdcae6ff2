package dorvaTor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen
{
    public Sprite fingerSprite;
    private Sprite heroSprite;
    private Sprite overlaySprite;
    public Sprite2 cameraView;
    public Vector units = new Vector();
    public GameCanvas activeUnit2;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit2;
    public GameCanvas selectedUnit2;
    public GameCanvas secondaryUnit;
    public GameCanvas primaryUnit;
    public GameCanvas opponentUnit;
    public GameCanvas[] candidates;
    public static byte BASE_ID = 38;
    public int screenWidth2;
    public int viewHeight;
    private int focusX;
    private int focusY;
    private byte mode2;
    public byte mode;
    private byte filterKind = -1;
    public byte[] sideOfType = {0, 0, 1};
    public byte activeSide;
    public boolean busy;
    private boolean needsRedraw;
    public boolean confirmed;
    public boolean paused;
    private int mapOffsetX;
    private int mapOffsetY;
    public int cursorX;
    public int cursorY;
    private int progress;
    public long frameTick;
    private boolean showGrid;
    private boolean busy2;
    private int turnCount;
    private boolean showingBanner;
    private int bannerStep;
    private boolean showingOverlay;
    private int overlayStep;
    private byte actionKind;
    private Sprite[] tileSprites;
    private byte[][] path;
    public byte[][] tileMap;
    public int map_idx;
    public int cols;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private byte rulesA;
    private byte rulesB;
    private byte rulesC;
    private byte maxTurns;
    private long startTick;
    private long endTick;
    public Sprite[] iconSprites;
    private byte messageId;
    private int stage = 0;
    public byte[][] fogMap;
    private byte[][] fogGrid;
    private byte[][] savedStages;
    public static Vector globalSprites = new Vector();
    private static byte[][] eventData;
    public boolean shaking;
    private boolean noShakeX;
    private boolean flashing;
    private int flashColor;
    public boolean tintOn;
    private int blinkTick;
    private int tintColor;
    private Menu aMenu;
    private Menu cMenu;

    public final int getMode()
    {
        if (this.filterKind == 99) {
            return 5;
        }
        if (
                this.activeSide == 2)
        {
            return 3;
        }
        if ((this.filterKind < 80) && (this.filterKind != 5)) {
            return 2;
        }
        return 1;
    }

    private void reset(boolean clearAll)
    {
        if (clearAll)
        {
            this.units = new Vector();
            Item.pool = new Vector();
            GameCanvas.gold = 5000;
        }


        this.candidates = null;
        this.targetUnit = (this.activeUnit2 = null);
    }

    private void loadMap(int mapId)
    {
        try {
            DataInputStream stream = new DataInputStream(MainCanvas.openResourceStream(new StringBuffer().append("m").append(mapId).toString()));
            this.tileMap = (this.fogMap = this.fogGrid = null);
            this.cols = stream.readByte();
            this.map_idx = stream.readByte();
            this.tileMap = new byte[this.map_idx][this.cols];
            this.fogMap = new byte[this.map_idx][this.cols];
            this.fogGrid = new byte[this.map_idx][this.cols];
            this.startTick = (this.endTick = 0L);
            int count = 0;
            byte[][] found = new byte[40][2];
            for (int row = 0; row < this.map_idx; row++) {
                for (int col = 0; col < this.cols; col++) {
                    this.tileMap[row][col] = stream.readByte();
                    if (mapId != -1) {
                        setFlag(this.tileMap[row][col]);
                        byte code;
                        if ((code = computeTileCode(col, row)) >= 0) {
                            setFlag(code);
                            found[count][0] = ((byte)col);
                            found[count][1] = ((byte)row);
                            count++;
                        }
                    }
                }
            }
            if (mapId != -1) {
                this.path = new byte[count][];
                for (short s = 0; s < count; s = (short)(s + 1)) {
                    this.path[s] = found[s];
                }
                int read;
                if ((read = stream.read()) > 0) {
                    eventData = new byte[read][7];
                    for (int row = 0; row < read; row++) {
                        int flag = 0;
                        int big = 0;
                        eventData[row][0] = stream.readByte();
                        eventData[row][1] = stream.readByte();
                        eventData[row][2] = stream.readByte();
                        // type 1: one byte, 2: packed int, 4: random int in range, 3: weighted random pick
                        switch (eventData[row][0]) {
                            case 1:
                                eventData[row][3] = stream.readByte();
                                break;
                            case 4:
                                flag = 1;
                                big = stream.readInt();
                            case 2:
                                int value = stream.readInt();
                                if (flag != 0) {
                                    value = MainCanvas.randomRange(big, value);
                                }
                                eventData[row][3] = ((byte)(value >>> 24));
                                eventData[row][4] = ((byte)(value >> 16));
                                eventData[row][5] = ((byte)(value >> 8));
                                eventData[row][6] = ((byte)value);
                                break;
                            case 3:
                                int roll = MainCanvas.randomBelow(100);
                                byte pick = -1;
                                byte count2;
                                byte[] choices = new byte[count2 = stream.readByte()];
                                byte[] weights = new byte[count2];
                                for (int k = 0; k < count2; k++) {
                                    choices[k] = stream.readByte();
                                    weights[k] = stream.readByte();
                                    if ((roll >= 0) && (roll < weights[k])) {
                                        pick = choices[k];
                                    }
                                    roll -= weights[k];
                                }
                                eventData[row][3] = pick;
                                break;
                        }
                    }
                }
                this.rulesA = stream.readByte();
                this.rulesB = stream.readByte();
                this.rulesC = stream.readByte();
                this.maxTurns = stream.readByte();
            }
            this.mapPixelWidth = (this.cols << 4);
            this.mapPixelHeight = (this.map_idx << 4);
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    private void readUnits(DataInputStream stream)
            throws IOException {
        byte[][] grid = new byte[this.map_idx][this.cols];
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            byte kind = stream.readByte();
            byte side = stream.readByte();
            byte[] stats = new byte[8];
            if (kind == 0) {
                stream.read(stats);
            }
            byte unitId = stream.readByte();
            byte level;
            if ((level = stream.readByte()) > 0) {
                level = (byte)(level - 1);
            }
            byte placement = stream.readByte();
            byte flags = stream.readByte();
            byte unitLevel = stream.readByte();
            byte extra = stream.readByte();
            byte[] slots = new byte[3];
            stream.read(slots);
            if (extra == 1) {
                int pickSlot = MainCanvas.randomIndex(2);
                for (int j = 0; j < slots.length; j++) {
                    if (j != pickSlot) {
                        slots[j] = -1;
                    }
                }
            }
            byte cardType = stream.readByte();
            byte zoneCount = stream.readByte();
            byte spotX = -1;
            byte spotY = -1;
            if (zoneCount == 0) {
                spotX = stream.readByte();
                spotY = stream.readByte();
            }
            else {
                // mark every free cell of the zones, then pick one of them at random
                int total = 0;
                for (int z = 0; z < zoneCount; z++) {
                    byte x1 = stream.readByte();
                    byte y1 = stream.readByte();
                    byte x2 = stream.readByte();
                    byte y2 = stream.readByte();
                    for (byte x = x1; x <= x2; x = (byte)(x + 1)) {
                        for (byte y = y1; y <= y2; y = (byte)(y + 1)) {
                            if ((grid[y][x] != 1) && (grid[y][x] != 2)) {
                                grid[y][x] = 2;
                                total++;
                            }
                        }
                    }
                }
                if (total != 0) {
                    int wanted = MainCanvas.randomBelow(total);
                    int seen = 0;
                    for (byte x = 0; x < this.cols; x = (byte)(x + 1))
                        for (byte y = 0; y < this.map_idx; y = (byte)(y + 1)) {
                            if (grid[y][x] == 2) {
                                if (seen == wanted) {
                                    spotX = x;
                                    spotY = y;
                                }
                                seen++;
                                grid[y][x] = 0;
                            }
                        }
                }
            }
            if ((spotX != -1) && (spotY != -1)) {
                grid[spotY][spotX] = 1;
                GameCanvas existing = null;
                if (placement != 2) {
                    existing = findUnitByKind(unitId);
                }
                if (existing != null) {
                    existing.flags = flags;
                    existing.setTile((int)spotX, (int)spotY);
                }
                else {
                    GameCanvas created;
                    (created = GameCanvas.create(unitId, side, placement, spotX, spotY)).turn = level;
                    created.stats = stats;
                    for (int j = 0; j < slots.length; j++) {
                        created.addCard(slots[j], (byte)-1);
                    }
                    created.pendingCard = Item.create(cardType);
                    created.addCardToHand(created.pendingCard);
                    created.flags = flags;
                    created.level = unitLevel;
                    if (kind == 1) {
                        created.updateStats();
                    }
                    GameCanvas.refresh(created);
                }
            }
        }
    }

    public final void clearGrid(byte[][] grid, int value)
    {
        for (int row = 0; row < this.map_idx; row++)
            for (int col = 0; col < this.cols; col++)
                grid[row][col] = 0;
    }

    private void beginMove(GameCanvas unit)
    {
        Object unused = null;
        if (GameCanvas.isGameOver())
        {
            return;
        }
        setSubState((byte)1);
        this.needsRedraw = true;
        clearGrid(this.fogMap, 0);
        unit.markReach(this.fogMap);
        this.confirmed = true;
        this.cameraView.setSequence(this.savedStages[2]);
    }

    private static Vector filterUnits(GameCanvas unit, Vector list, byte kind)
    {
        Vector result = new Vector();
        for (int i = 0; i < list.size(); i++) {
            Item item = (Item)list.elementAt(i);
            if (kind == 3)
            {
                if (GameCanvas.canPlay(unit, item, (byte)0)) result.addElement(item);
            } else if (kind == 4)
            {
                if (GameCanvas.canPlay(unit, item, (byte)2)) result.addElement(item);
            } else
            {
                if (kind != 5) continue; result.addElement(item);
            }
        }
        return result;
    }

    private Vector collectTargets(GameCanvas unit, byte kind)
    {
        Vector result = new Vector();
        for (int i = 0; i < unit.hand.size(); i++) {
            Item item = (Item)unit.hand.elementAt(i);
            if ((kind != 2) || (
                    GameCanvas.canPlay(unit, item, (byte)4)))
            {
                if ((kind == 2) && (item.template.hasFlag(26)))
                {
                    Object object = null;
                }
                else if ((kind != 0) ||
                        (GameCanvas.canPlay(unit, item, (byte)3)))
                {
                    byte value4 = GameCanvas.getCardValue(item, 4);
                    byte value5 = GameCanvas.getCardValue(item, 5);
                    if (kind == 2)
                    {
                        if (findUnitsInRange(unit, value4, value5, kind, null).length > 0) result.addElement(item);
                    }
                    else if (unit.collectTargets(item, unit.tileX, unit.tileY, value4, value5, kind).length > 0) result.addElement(item);
                }
            }
        }
        return result;
    }

    public final GameCanvas[] findUnitsInRange(GameCanvas origin, int minRange, int maxRange, byte side, Item item)
    {
        Vector result = new Vector();
        int count = this.units.size();
        for (int i = 0; i < count; i++) {
            GameCanvas other;
            if ((!(other = (GameCanvas)this.units.elementAt(i)).isBusy((byte)1)) && ((side != 0) ||
                    (this.sideOfType[other.side] != this.sideOfType[origin.side])) && ((side != 2) ||
                    (this.sideOfType[other.side] == this.sideOfType[origin.side])) && ((side != 3) ||
                    (other.side == origin.side)))
            {
                int dist = Math.abs(other.tileX - origin.tileX) + Math.abs(other.tileY - origin.tileY);
                if (item != null) {
                    byte range;
                    if ((range = GameCanvas.getCardValue(item, 7)) == 2) {
                        if ((Math.abs(other.tileX - origin.tileX) <= 1) && (Math.abs(other.tileY - origin.tileY) <= 1)) {
                            result.addElement(other);
                        }
                    } else if (range == 4) {
                        if ((Math.abs(other.tileX - origin.tileX) <= 2) && (Math.abs(other.tileY - origin.tileY) <= 2)) {
                            result.addElement(other);
                        }
                    } else if (range == 1) {
                        if ((dist >= 0) && (dist <= 1)) {
                            result.addElement(other);
                        }
                    } else if (range == 3) {
                        if ((dist >= 0) && (dist <= 2)) {
                            result.addElement(other);
                        }
                    } else {
                        result.addElement(other);
                    }
                } else if ((dist >= minRange) && (dist <= maxRange)) {
                    result.addElement(other);
                }
            }
        }
        GameCanvas[] array = new GameCanvas[result.size()];
        result.copyInto(array);
        return array;
    }

    private Menu createMenu(byte[] indexes, String[] names, AnimatedSprite event, Screen screen)
    {
        Object unused = null;
        if (GameCanvas.isGameOver()) {
            return null;
        }
        Object object = null;
        String[] labels;
        if (indexes != null) {
            labels = new String[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                labels[i] = names[indexes[i]];
            }
        } else
        {
            labels = names;
        }
        int x = 0;
        int height = 20;
        int width = 11;
        if (event.x + this.mapOffsetX > this.centerX) {
            x = this.screenWidth;
            height = 24;
            width = 7;
        }
        Menu menu;
        (menu = new Menu((byte)11, 12, width)).setOptions(labels, x, 14, -1, this.viewHeight - 14, height, 0, this.fingerSprite);
        menu.showHighlight = false;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        menu.secondaryId = 100;
        adjustMenuLayout(menu);
        menu.setParent(screen);
        canvas.push(menu);
        return menu;
    }

    private void showMenu(Vector list, byte kind, boolean flag, Screen screen)
    {
        if (list.size() <= 0) {
            return;
        }
        this.actionKind = kind;
        beginAction((Item)list.elementAt(0), BASE_ID, flag);

        int x = 0;
        int height = 20;
        int width = 11;
        if (this.activeUnit2.sprite.x + this.mapOffsetX > this.centerX) {
            x = this.screenWidth;
            height = 24;
            width = 7;
        }
        this.cMenu = buildCardMenu(this.activeUnit2, list, x, 14, -1, this.viewHeight - 14, false, this.fingerSprite, (byte)12, (byte)width, height);
        this.cMenu.showHighlight = false;
        this.aMenu.addChild(this.cMenu, this.cMenu.targetX, this.cMenu.targetY, 0);
        Menu.fillColor = MainCanvas.colorFrame;
        Menu.shadowColor = MainCanvas.colorAccentMid;
        this.aMenu.setParent(screen);
        adjustMenuLayout(this.cMenu);
        this.aMenu.setSoftKey((byte)0, true);
        canvas.push(this.aMenu);
    }

    public final void paint(Graphics graphics) {
        Object unused = null;
        if (GameCanvas.isSuspended()) {
            return;
        }
        if (this.mode2 == 34) {
            clearWithColor(graphics, MainCanvas.colorSand);
            graphics.setColor(MainCanvas.colorYellow);
            graphics.drawString(Screen.getString(113), this.centerX, this.centerY - 10, 17);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            return;
        }
        if (this.mode2 == 3) {
            clearBackground(graphics);
            graphics.setFont(MainCanvas.baseFont);
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            int y = this.centerY;
            graphics.setColor(MainCanvas.colorLime);
            if (this.progress > 0) {
                graphics.drawString(new StringBuffer().append(this.progress).append("%").toString(), this.centerX, y, 33);
            }
            Menu.fillBox(graphics, 2, y + 2, this.progress * (this.screenWidth - 6) / 100, 3);
            return;
        }
        if (this.mode2 == 36) {
            paint2(graphics);
            return;
        }
        if (this.mode2 == 35) {
            drawProgress(graphics);
            return;
        }
        if (this.mode2 == 8) {
            return;
        }
        if (this.mode2 == 4) {
            Graphics graphics1 = graphics;
            BattleScreen self = this;
            if (self.stage == 0) {
            } else if ((self.stage < 4) || (self.busy2)) {
                self.drawTitleBar(graphics1);
            } else {
                self.clearWithColor(graphics1, 273492);
                int unusedOffset = 0;
                int baseY = self.focusY;
                if (self.screenHeight <= 128) {
                    baseY -= 3;
                }
                self.heroSprite.draw(graphics1, self.focusX, baseY, 3);
                if ((self.overlaySprite != null) && (self.frameTick % 100L == 0L)) {
                    self.overlaySprite.draw(graphics1, self.focusX, baseY, 3);
                }
                int textY;
                if ((textY = self.focusY + (self.heroSprite.height >> 1) - 2) > self.viewHeight) {
                    textY = self.viewHeight - 2;
                }
                if (canvas.currentScene != self) {
                    self.frameTick += 50L;
                } else {
                    if (self.showGrid) {
                        String s = Screen.getString(36);
                        int n = self.focusX;
                        int bright = MainCanvas.colorWhite;
                        int dark = MainCanvas.colorOutline;
                        int textColor = bright;
                        int anchor = 33;
                        int y = textY;
                        int x = n;
                        String s1 = s;
                        Graphics graphics2 = graphics1;
                        graphics1.setFont(MainCanvas.baseFont);
                        graphics2.setColor(dark);
                        graphics2.drawString(s1, x - 1, y - 1, anchor);
                        graphics2.drawString(s1, x - 1, y + 1, anchor);
                        graphics2.drawString(s1, x + 1, y + 1, anchor);
                        graphics2.drawString(s1, x + 1, y - 1, anchor);
                        graphics2.setColor(textColor);
                        graphics2.drawString(s1, x, y, anchor);
                    }
                    if (textY + MainCanvas.baseLineHeight <= self.viewHeight) {
                        graphics1.setFont(MainCanvas.baseFont);
                        graphics1.setColor(MainCanvas.colorWhite);
                        graphics1.drawString(Screen.getString(37), self.focusX, self.viewHeight, 33);
                    }
                }
            }
            return;
        }
        if (this.mode2 == 17) {
            drawResults(graphics);
            return;
        }
        if (this.busy2) {
            drawTitleBar(graphics);
            return;
        }
        if (this.showingBanner) {
            if (this.bannerStep >= 6) {
                drawTitleBar(graphics);
                return;
            }
            drawSegmentedBar(graphics, MainCanvas.colorSand, this.bannerStep, 6, 0, 0, 0, this.screenWidth, this.screenHeight);

            return;
        }
        if (this.paused) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else if ((this.mode == 14) && (this.turnCount >= 1)) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else if ((this.mode == 10) && (this.turnCount >= 1)) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else
        {
            graphics.setClip(0, 0, this.screenWidth2, this.viewHeight);
            if ((this.mapPixelWidth < this.screenWidth2) || (this.mapPixelHeight < this.viewHeight)) {
                graphics.setColor(MainCanvas.colorSand);
                graphics.fillRect(0, 0, this.screenWidth2, this.viewHeight);
            }
            if (this.mode == 20) {
                paintWorld(graphics);
            } else {
                if (this.shaking) {
                    int shakeX = MainCanvas.nextRandom() % 10;
                    if (this.noShakeX) {
                        shakeX = 0;
                    }
                    int shakeY = MainCanvas.nextRandom() % 4;
                    graphics.translate(shakeX, shakeY);
                    paintMap(graphics);
                    graphics.translate(-shakeX, -shakeY);
                } else {
                    paintMap(graphics);
                }
                if (this.flashing) {
                    graphics.setColor(this.flashColor);
                    graphics.fillRect(0, 0, this.screenWidth2, this.viewHeight);
                }
                // the primary unit is drawn last when it shares a row with the opponent
                int drawPrimaryLast = 0;
                int size = this.units.size();
                for (int i = 0; i < size; i++) {
                    GameCanvas unit;
                    if (!(unit = (GameCanvas)this.units.elementAt(i)).isBusy((byte)1)) {
                        if ((unit == this.primaryUnit) && (this.opponentUnit != null) && (unit.tileY == this.opponentUnit.tileY)) {
                            drawPrimaryLast = 1;
                        } else {
                            unit.paintSprite(graphics, this.mapOffsetX, this.mapOffsetY);
                        }
                    }
                }
                if ((drawPrimaryLast != 0) && (this.primaryUnit != null)) {
                    this.primaryUnit.paintSprite(graphics, this.mapOffsetX, this.mapOffsetY);
                    if (this.secondaryUnit != null) {
                        this.secondaryUnit.paintSprite(graphics, this.mapOffsetX, this.mapOffsetY);
                    }
                }
                if (this.busy) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    this.cameraView.draw(graphics, this.mapOffsetX + 8, this.mapOffsetY + 8, 3);
                }
            }
            int size = globalSprites.size();
            for (int i = 0; i < size; i++) {
                Object sprite;
                if ((sprite = globalSprites.elementAt(i)) instanceof Sprite2) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    Sprite2 sprite2;
                    (sprite2 = (Sprite2)sprite).drawFrame(graphics, this.mapOffsetX, this.mapOffsetY + sprite2.position);
                } else {
                    AnimatedSprite animated;
                    (animated = (AnimatedSprite)sprite).draw(graphics, this.mapOffsetX, this.mapOffsetY);
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawStatusBar(graphics, 0);
        }

        if (this.tintOn && ((this.blinkTick & 1) == 0)) {
            graphics.setColor(this.tintColor);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.showingOverlay) {
            drawSegmentedBar(graphics, MainCanvas.colorSand, this.overlayStep, 6, 1, 0, 0, this.screenWidth, this.screenHeight);
        }
    }

    private void drawStatusBar(Graphics graphics, int top){
        graphics.setFont(MainCanvas.baseFont);
        int x=top;
        int y=this.viewHeight;
        int spacing=0;
        int shadow=MainCanvas.colorAccentLow;
        int face=MainCanvas.colorFrame;
        if ((this.hoverUnit2 != null)){
            if(this.hoverUnit2.side==2){
                shadow=MainCanvas.colorButton;
                face=MainCanvas.colorTitle;
            }

        }

        Menu.paintFrame(graphics, 0, y, this.screenWidth2, BASE_ID, 14, face, shadow, 0, 5, 1, 12, 3, true);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int rowY = y + 5;
        if(this.mode==20){
            int offset=this.screenHeight-rowY-MainCanvas.baseLineHeight>>1;
            MainCanvas.setColor(graphics, MainCanvas.colorWhite);
            graphics.drawString(Creature.getName(this.messageId), this.centerX, rowY + offset, 17);
            return;
        }

        if(this.hoverUnit2!=null){
            MainCanvas.setColor(graphics, MainCanvas.colorWhite);
            MainCanvas.drawText(graphics, this.hoverUnit2.type.name, x, rowY, 0);
            int nameX;
            if ((nameX = x + (MainCanvas.baseFont.stringWidth(this.hoverUnit2.type.name) + 5)) < 40) {
                nameX = 40;
            }
            int offY = this.screenHeight - rowY - 24 >> 1;
            this.hoverUnit2.drawInfo(graphics, nameX, rowY + offY, 0, this.hoverUnit2.hp, -1, true, true, true);

            int cx = top;
            int cy = this.screenHeight - 13 - 1;
            drawPanel(graphics, 13, cx, cy, 0);
            cx += 18;
            MainCanvas.drawBitmapText(graphics, String.valueOf(this.hoverUnit2.turn + 1), cx, cy + 6, 0, 6);
            return;
        }
        if (this.mode2 == 36) {
            int offset=this.screenHeight-rowY-MainCanvas.baseLineHeight>>1;
            MainCanvas.setColor(graphics, MainCanvas.colorYellow);
            graphics.drawString(Screen.getString(105), this.centerX, rowY + offset, 17);
        } else {
            int cx = top;
            int cy = rowY + (this.screenHeight - rowY - 16 >> 1);
            this.tileSprites[this.tileMap[this.cursorY][this.cursorX]].drawAt(graphics, cx, cy);
            cx += 16;
            cy += 16;
            drawPanel(graphics, 11, cx, cy - 13, 20);
            cx += 26;
            int value1;
            String text = String.valueOf(value1 = TileInfo.getSecondValue(this.cursorX, this.cursorY));
            if (value1 >= 0)
            {
                MainCanvas.drawBitmapText(graphics, "+", cx, cy - 6, 0, 6);
                cx += MainCanvas.textWidth((byte)0, "+");
            }
            MainCanvas.drawBitmapText(graphics, text, cx, cy - 6, 0, 6);
            int cx2 = cx + MainCanvas.textWidth((byte)0, text);
            drawPanel(graphics, 2, cx2, cy - 13, 20);
            cx2 += 26;
            int value2;
            String text2 = String.valueOf(value2 = TileInfo.getFirstValue(this.cursorX, this.cursorY));
            if (value2 >= 0)
            {
                MainCanvas.drawBitmapText(graphics, "+", cx2, cy - 6, 0, 6);
                cx2 += MainCanvas.textWidth((byte)0, "+");
            }
            MainCanvas.drawBitmapText(graphics, text2, cx2, cy - 6, 0, 6);
        }

    }

    private boolean canReach(GameCanvas unit, int x, int y)
    {
        if ((unit == null)) {
            return false;
        }
        if (unitAt(x, y) != null) {
            return false;
        }
        if(TileInfo.findIndex(unit, x, y)<=60){
            return true;
        }
        return false;

    }
}
