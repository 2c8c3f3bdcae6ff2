package dorvaTor;
import app.score.PaymentForm;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends Screen {
    private Sprite alphaSprite;
    public Sprite fingerSprite;

    public Sprite2 hoverMarker;
    public Sprite2 cameraView;
    public Vector units = new Vector();
    public GameCanvas currentPlayer;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit2;
    private GameCanvas lastUnit;
    public GameCanvas pendingUnit2;
    public int screenWidth2;
    public int viewHeight;
    private byte mode2;
    public byte mode;
    private byte filterKind = -1;
    public static byte sharedState = 0;
    public static byte sharedSubState = 0;
    public byte[] sideOfType = {0, 0, 1};
    public byte activeSide;

    public byte armorType;
    public byte level;
    public boolean locked;
    public boolean busy;


    public boolean confirmed;

    private int mapOffsetX;
    private int mapOffsetY;
    public int cursorX;
    public int cursorY;
    public long frameTick;
    private boolean showGrid;

    private Sprite[] tileImages;
    public byte[][] tileMap;
    public int mapHeight;
    public int cols;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private byte rulesA;
    private byte rulesB;
    private byte maxTurns;
    public Sprite[] buttonImages;
    public byte[][] fogMap;

    public boolean autoSave = true;
    private byte lastStage;
    private Menu mainMenu;
    private Menu[] menuPanels;

    private String[] cellLabels;
    private String[] cellTexts;
    private Sprite[] cellIcons;

    private Image buffer;
    private Graphics bufferGraphics;
    private boolean[] dirtyColumns;
    private boolean[] colDirty;
    private int columnCount;
    private int rowCount;
    private int bufferWidth;
    private int bufferHeight;
    private int lastWidth;
    private int lastHeight;
    private int scrollCol;
    private int scrollRow;
    private int columnOffset;
    private int rowOffset;
    private int[] columnTiles;
    private Vector pendingList;
    private boolean placementPhase;
    private boolean flipped;
    private byte startRow;
    private byte endRow;
    private byte turnCount2;
    private Vector pickCandidates;
    private Item[] slots;
    private short comboBonus;
    private int minCost;
    private Menu hudPanel;
    private Menu infoPanel;
    private Menu labelPanel;
    private Menu pickPanel;
    private Menu pickList;
    private Menu craftBox;
    private Menu craftCursor;
    private Vector craftList;


    private void paintMap(Graphics graphics) {
        int offX = this.mapOffsetX;
        int offY = this.mapOffsetY;

        // The off-screen buffer is a wrap-around ring of tiles: shift it by whole tiles
        // and mark the columns and rows that came into view for redrawing.
        int drawX = -offX - this.scrollCol * 16;
        int drawY = -offY - this.scrollRow * 16;

        for (; drawX < 0; drawX += 16) {
            scrollCol--;
            rowOffset--;
            if (rowOffset < 0) rowOffset = columnCount - 1;
            dirtyColumns[rowOffset] = true;
        }
        for (; drawX >= 16; drawX -= 16) {
            scrollCol++;
            rowOffset++;
            if (rowOffset >= columnCount) {
                rowOffset = 0;
                dirtyColumns[columnCount - 1] = true;
            } else {
                dirtyColumns[rowOffset - 1] = true;
            }
        }

        int col = 0;
        for (int idx = rowOffset; col < columnCount; idx++) {
            if (idx >= columnCount) idx -= columnCount;
            if (dirtyColumns[idx]) {
                drawColumn(scrollCol + col, scrollRow, idx, columnOffset);
            }
            col++;
        }

        for (; drawY < 0; drawY += 16) {
            scrollRow--;
            columnOffset--;
            if (columnOffset < 0) columnOffset = rowCount - 1;
            colDirty[columnOffset] = true;
        }
        for (; drawY >= 16; drawY -= 16) {
            scrollRow++;
            columnOffset++;
            if (columnOffset >= rowCount) {
                columnOffset = 0;
                colDirty[rowCount - 1] = true;
            } else {
                colDirty[columnOffset - 1] = true;
            }
        }

        int row = 0;
        for (int idx = columnOffset; row < rowCount; idx++) {
            if (idx >= rowCount) idx -= rowCount;
            if (colDirty[idx]) {
                int scrollC = scrollCol;
                int tileRow = scrollRow + row;
                int startCol = rowOffset;
                int targetRow = idx;
                BattleScreen ref = this;
                ref.colDirty[targetRow] = false;

                int[] tiles = ref.columnTiles;
                int drawCol = startCol;

                for (int k = ref.columnCount - 1; k >= 0; k--) {
                    int code = 255;
                    if (scrollC >= 0 && scrollC < ref.cols && tileRow >= 0 && tileRow < ref.mapHeight) {
                        code = ref.tileMap[tileRow][scrollC];
                    }
                    tiles[k] = code;
                    scrollC++;
                }

                ref.bufferGraphics.setClip(0, targetRow << 4, ref.bufferWidth, 16);
                for (int k = ref.columnCount - 1; k >= 0; k--) {
                    if (tiles[k] < 252) {
                        ref.tileImages[tiles[k]].draw(ref.bufferGraphics, drawCol << 4, targetRow << 4);
                    }
                    drawCol++;
                    if (drawCol >= ref.columnCount) drawCol = 0;
                }
            }
            row++;
        }

        int offsetXMod = -this.mapOffsetX % 16;
        int offsetYMod = -this.mapOffsetY % 16;
        int srcX = this.rowOffset << 4;
        int srcY = this.columnOffset << 4;
        if (this.lastWidth > this.mapPixelWidth) srcX = 0;
        if (this.lastHeight > this.mapPixelHeight) srcY = 0;

        int drawX2 = srcX + offsetXMod;
        int drawY2 = srcY + offsetYMod;

        graphics.setClip(0, 0, this.lastWidth, this.lastHeight);
        graphics.drawImage(this.buffer, -drawX2, -drawY2, 0);
        graphics.drawImage(this.buffer, -drawX2, this.bufferHeight - drawY2, 0);
        graphics.drawImage(this.buffer, this.bufferWidth - drawX2, -drawY2, 0);
        graphics.drawImage(this.buffer, this.bufferWidth - drawX2, this.bufferHeight - drawY2, 0);

        BattleScreen gfx = this;
        if (gfx.confirmed) {
            int firstCol = -gfx.mapOffsetX / 16;
            if (firstCol < 0) firstCol = 0;
            int lastCol = (gfx.screenWidth2 - gfx.mapOffsetX - 1) / 16;
            if (lastCol >= gfx.cols) lastCol = gfx.cols - 1;
            int firstRow = -gfx.mapOffsetY / 16;
            if (firstRow < 0) firstRow = 0;
            int lastRow = (gfx.viewHeight - gfx.mapOffsetY - 1) / 16;
            if (lastRow >= gfx.mapHeight) lastRow = gfx.mapHeight - 1;
            int fillX = gfx.mapOffsetX < 0 ? gfx.mapOffsetX % 16 : gfx.mapOffsetX;
            int fillY = gfx.mapOffsetY < 0 ? gfx.mapOffsetY % 16 : gfx.mapOffsetY;
            for (int fr = firstRow; fr <= lastRow; fr++) {
                int px = fillX;
                for (int fc = firstCol; fc <= lastCol; fc++) {
                    if (gfx.confirmed && gfx.fogMap[fr][fc] > 0) {
                        gfx.alphaSprite.draw(graphics, px, fillY);
                    }
                    px += 16;
                }
                fillY += 16;
            }
        }

        if (gfx.mode == 21) {
            if (gfx.canReach(gfx.lastUnit, gfx.cursorX, gfx.cursorY)) {
                graphics.setColor(1868533);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(gfx.cameraView.offsetX + gfx.mapOffsetX, gfx.cameraView.offsetY + gfx.mapOffsetY, 16, 16);
        }

        if (ScriptTask.savedBytes != null && gfx.showGrid) {
            graphics.setColor(1868533);
            for (int col2 = ScriptTask.savedBytes[0]; col2 <= ScriptTask.savedBytes[2]; col2++) {
                for (int row2 = ScriptTask.savedBytes[1]; row2 <= ScriptTask.savedBytes[3]; row2++) {
                    graphics.fillRect((col2 << 4) + gfx.mapOffsetX + 1, (row2 << 4) + gfx.mapOffsetY + 1, 14, 14);
                }
            }
        }
    }


    public final void beginDeployment() {
        if (rulesA == -1 || rulesB == -1) return;

        if (rulesA + 2 >= cols / 2) {
            flipped = true;
        } else {
            flipped = false;
        }
        hoverUnit2 = null;
        turnCount2 = 0;
        placementPhase = true;
        pendingList = collectPlayerUnits();

        if (Creature.isSpecialId(filterKind)) {
            for (int idx = 0; idx < units.size(); idx++) {
                GameCanvas unit;
                if ((unit = (GameCanvas) units.elementAt(idx)).type.team == 0) {
                    pendingList.addElement(unit);
                }
            }
        }
        if (pendingList.size() <= 0) {
            showMessage((String) null, getString(107));
            return;
        }

        int rows = pendingList.size() / 5;
        if (pendingList.size() % 5 != 0) rows++;

        startRow = rulesA;
        if (flipped) {
            startRow -= rows;
        }
        endRow = (byte) (startRow + 5 + rows);

        int col0 = startRow;
        if (!flipped) {
            col0 = startRow + 5;
        }

        // Units waiting for placement are laid out beside the 5x5 deployment area, five per column
        int row = 0;
        int col = 0;
        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit;
            (unit = (GameCanvas) pendingList.elementAt(k)).clearBusy((byte) 1);
            unit.setTile(col0 + col, rulesB + row);
            if (flipped) {
                unit.sprite.mirrored = 1;
            } else {
                unit.sprite.mirrored = 0;
            }

            if (++row == 5) {
                row = 0;
                col++;
            }
        }

        cursorX = rulesA;
        cursorY = rulesB;
        cameraView.setOffset(cursorX << 4, cursorY << 4);
        lastStage = mode2;
        canvas.clearInput();
        setMainState((byte) 36);
    }

    private void dismissOutsideArea() {
        int k = 0;
        while (k < pendingList.size()) {
            GameCanvas unit;
            if ((unit = (GameCanvas) pendingList.elementAt(k)).tileX < rulesA || unit.tileX >= rulesA + 5
                    || unit.tileY < rulesB || unit.tileY >= rulesB + 5) {
                unit.setBusy((byte) 1);
            }
            k++;
        }
        units = sortByInitiative(units);
    }

    private GameCanvas findUnitAt(int x, int y, boolean excludeSelected) {
        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit = (GameCanvas) pendingList.elementAt(k);
            if (excludeSelected && unit == hoverUnit2) continue;
            if (unit.tileX == x && unit.tileY == y) {
                return unit;
            }
        }
        return null;
    }

    private void paint2(Graphics graphics) {
        clearBackground(graphics);
        paintMap(graphics);

        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                alphaSprite.draw(graphics, mapOffsetX + (dx + rulesA << 4), mapOffsetY + (dy + rulesB << 4));
            }
        }

        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit;
            if ((unit = (GameCanvas) pendingList.elementAt(k)) != hoverUnit2) {
                unit.drawSprite(graphics, mapOffsetX, mapOffsetY, false);
            }
        }

        if (hoverUnit2 != null) {
            if (!placementPhase) {
                hoverUnit2.update();
            }
            hoverUnit2.drawSprite(graphics, mapOffsetX, mapOffsetY, false);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (frameTick % 200L == 0L) {
            cameraView.nextFrame();
        }
        cameraView.drawSequence(graphics, mapOffsetX + 8, mapOffsetY + 8, 3);

        int textX = screenWidth - 30;
        if (flipped) textX = 0;
        MainCanvas.drawBitmapText(graphics, turnCount2 + "/" + maxTurns, textX, 2, 1, 20);
        paintStatusBar(graphics, 10);
    }


    private static byte tierOf(int value) {
        if (value < 3) return 0;
        if (value < 4) return 1;
        return 2;
    }

    private void rollEncounter() {
        GameCanvas.gold -= minCost;
        int roll;
        if ((roll = MainCanvas.randomBelow(100)) < comboBonus) {
            int slotKind = getSlotKind();
            int wanted = -1;
            switch (slotKind) {
                case 1: wanted = 3; break;
                case 3: wanted = 7; break;
                case 7: wanted = 11; break;
                case 11: wanted = 16; break;
                case 16: wanted = 22; break;
                case 22: wanted = 30; break;
                default: break;
            }
            int allSpecial = 1;
            for (int k = 0; k < slots.length; k++) {
                byte tier;
                if (slots[k] != null && (tier = slots[k].getTier()) != 13 && tier != 5) {
                    allSpecial = 0;
                }
            }
            Vector candidates = new Vector();
            for (int k = 0; k < Item2.types.length; k++) {
                Item2 type;
                if ((type = Item2.types[k]) != null && type.tier == wanted) {
                    if (type.category == 12) {
                        candidates.addElement(type);
                    } else if (allSpecial != 0) {
                        if (type.category == 5) {
                            if (type.spriteData != null && type.spriteData[8] != 4) {
                                candidates.addElement(type);
                            }
                        }
                    } else if (type.category < 5) {
                        candidates.addElement(type);
                    }
                }
            }
            if (candidates.size() > 0) {
                Item pick = Item.create(((Item2) candidates.elementAt(MainCanvas.randomBelow(candidates.size()))).id);
                for (int k = 0; k < slots.length; k++) {
                    if (slots[k] != null) Item.pool.removeElement(slots[k]);
                }
                Item.pool.addElement(pick);
                Menu menu;
                (menu = createPopup(getString(126), pick.template.label, screenHeight, 1200)).scrollToColumn(hudPanel);
                menu.backMenu = hudPanel;
                Menu.textColor = MainCanvas.colorYellow;
                canvas.setScene(menu);
                resetSlots();
                updateStatusText();
                labelPanel.lines = buildStatLabels();
            }
        } else {
            if (slots[slots.length - 1] != null) {
                Item.pool.removeElement(slots[slots.length - 1]);
            }
            showDialog(getString(125), hudPanel, hudPanel, 1000, -1);
        }
    }

    private final void updateStatusText() {
        String comboText = new StringBuffer().append("").append(formatString(122, comboBonus <= 0 ? "-" : new StringBuffer().append("").append(comboBonus).append("%").toString())).toString();
        String withSpace = new StringBuffer().append(comboText).append(" ").toString();
        String text = new StringBuffer().append(withSpace).append(formatString(123, minCost <= 0 ? "-" : new StringBuffer().append("").append(minCost).toString())).toString();
        infoPanel.setTitled(null, text, screenWidth, -1);
    }

    private final boolean hasEnoughCards() {
        int count = 0;
        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null && slots[k].getTier() != 13) {
                count++;
            }
        }
        if (count >= 2) return true;
        return false;
    }

    private final void computeComboBonus() {
        comboBonus = 0;
        if (!hasEnoughCards()) return;
        if (PaymentForm.isPurchased(4)) comboBonus = 40;

        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null) {
                if (slots[k].getTier() == 13) {
                    comboBonus += GameCanvas.getCardAux(slots[k], 5);
                } else {
                    switch (slots[k].template.tier) {
                        case 1: comboBonus += 30; break;
                        case 3: comboBonus += 25; break;
                        case 7: comboBonus += 20; break;
                        case 11: comboBonus += 15; break;
                        case 16: comboBonus += 10; break;
                        default: comboBonus += 5; break;
                    }
                }
            }
        }
        if (comboBonus >= 100) comboBonus = 100;
    }

    private final void computeTimeBonus() {
        minCost = 0;
        if (!hasEnoughCards()) return;

        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null && slots[k].getTier() != 13) {
                switch (slots[k].template.tier) {
                    case 1: minCost = 400; break;
                    case 3: minCost = 1000; break;
                    case 7: minCost = 2500; break;
                    case 11: minCost = 6000; break;
                    case 16: minCost = 15000; break;
                    default: minCost = 40000; break;
                }
            }
        }
    }

    private final void resetSlots() {
        this.slots = new Item[4];
        computeTimeBonus();
        computeComboBonus();
    }

    private final String[] buildStatLabels() {
        Object placeholder = null;
        if (GameCanvas.checkKey0()) return null;
        String[] labels = {getString(120), getString(120), getString(120), getString(121), getString(119)};
        labelPanel.colors = new int[labels.length];
        for (int k = 0; k < labels.length; k++) {
            labelPanel.colors[k] = MainCanvas.colorWhite;
        }
        return labels;
    }

    private final boolean isInSlots(Item pick) {
        int length = slots.length;
        for (int k = 0; k < length; k++) {
            Item slot;
            if ((slot = slots[k]) != null && slot == pick) {
                return true;
            }
        }
        return false;
    }

    private final int getSlotKind() {
        byte kind = -1;
        for (int k = 0; k < slots.length; k++) {
            Item slot;
            if ((slot = slots[k]) != null && slot.getTier() != 13) {
                kind = slot.template.tier;
            }
        }
        return kind;
    }

    private void openPickScreen(Screen screen) {
        int kind = getSlotKind();
        byte filter = tierOf(labelPanel.cursor);
        pickCandidates = new Vector();
        for (int k = 0; k < Item.pool.size(); k++) {
            Item pick = (Item) Item.pool.elementAt(k);
            if (isInSlots(pick)) continue;

            if (filter == 1 ? pick.getTier() == 13 : pick.template.hasSprite() && (kind == -1 || pick.template.tier == kind)) {
                pickCandidates.addElement(pick);
            }
        }
        if (pickCandidates.size() <= 0) {
            showDialog(getString(124), screen, (Menu) screen, 1000, -1);
            return;
        }

        pickPanel = new Menu((byte) 15, 15, 15);
        this.pickPanel.maxHeight = screenHeight;

        pickList = new Menu((byte) 11, 14, 15);
        fillCardData(null, pickCandidates, false, pickList);

        Item first = (Item) pickCandidates.elementAt(0);
        BattleScreen defaultScreen = this;
        this.mainMenu = buildUnitMenu(first, -1, false);

        pickList.setCards(cellLabels, cellIcons, cellTexts, true, 0, 0, screenWidth2, screenHeight - menuPanels[0].height, 0, 0, fingerSprite, true);
        pickList.visible = false;
        pickPanel.addChild(pickList, 0, 0, 0);
        pickPanel.addChild(this.mainMenu, 0, 0, 20);

        pickPanel.locked = true;
        pickPanel.setSoftKey((byte) 0, true);
        pickPanel.setSoftKey((byte) 1, true);
        pickPanel.setParent(screen);
        canvas.setScene(this.pickPanel);
    }

    private void openLibraryScreen(Screen screen) {
        craftList = new Vector();
        byte[] data = Item2.getBlob((byte) (Item2.cursor - 1));
        for (int k = 0; k < data.length; k++) {
            Item item;
            if ((item = Item.create(data[k])) != null) {
                craftList.addElement(item);
            }
        }

        craftBox = new Menu((byte) 15, 15, 15);
        this.craftBox.maxHeight = screenHeight;

        craftCursor = new Menu((byte) 11, 14, 15);
        fillCardData(null, craftList, false, craftCursor);

        Item first = (Item) craftList.elementAt(0);
        BattleScreen defaultScreen = this;
        this.mainMenu = buildUnitMenu(first, -1, false);

        craftCursor.setCards(cellLabels, cellIcons, cellTexts, true, 0, 0, screenWidth2, screenHeight - menuPanels[0].height, 0, 0, fingerSprite, true);
        craftCursor.visible = false;
        craftBox.addChild(craftCursor, 0, 0, 0);
        craftBox.addChild(this.mainMenu, 0, 0, 20);

        craftBox.locked = true;
        craftBox.setSoftKey((byte) 0, true);
        craftBox.setSoftKey((byte) 1, true);
        craftBox.setParent(screen);
        canvas.setScene(craftBox);
    }
}
