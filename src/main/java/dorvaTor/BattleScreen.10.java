package dorvaTor;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends Screen {
    public Sprite fingerSprite;
    public Sprite2 iconSet2;
    private Sprite2 iconSet;
    public Sprite2 unitSprites;
    public Sprite[] numberSprites;
    public Sprite2 effectSprites;
    public Sprite2 mapSprites;
    public GameCanvas currentPlayer;
    public GameCanvas activeUnit2;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit2;
    public GameCanvas primaryUnit;
    public static byte BASE_ID = 38;
    public int screenWidth2;
    public int viewHeight;
    private int focusX;
    private int focusY;
    public byte mode;
    public byte activeSide;
    public byte armorType;
    private int mapScrollX;
    private int mapScrollY;
    public long frameTick;
    public Item currentItem;
    private byte actionKind;
    private Sprite[] tileImages;
    public byte[][] tileMap;
    public int rowCount;
    public int cols;
    private int tileTypeCount;
    public Sprite[] frames;
    public boolean autoCenter = true;
    public String[] labels = {Screen.getString(7), Screen.getString(8), Screen.getString(9), Screen.getString(10),
            Screen.getString(11), Screen.getString(12), Screen.getString(13), Screen.getString(14),
            Screen.getString(15), Screen.getString(16), Screen.getString(17), Screen.getString(18),
            Screen.getString(19), Screen.getString(20), Screen.getString(21)};
    private String[] labels2 = {Screen.formatString(38, Screen.getString(15)),
            Screen.formatString(38, Screen.getString(39)), Screen.getString(40)};
    public byte[] personalStatKeys;
    private byte[] combatStatKeys;
    private byte[] itemStatKeys;
    private Menu itemInfoMenu;
    private Menu[] itemInfoPages;
    private Menu inventoryMenu;
    private Menu unitInfoMenu;
    private Menu unitHeaderMenu;
    private Menu unitTabsMenu;
    private Menu[] unitTabPages;
    private String[] itemNames;
    private String[] itemCounts;
    private Sprite[] itemIcons;
    private Image mapBuffer;
    private Graphics mapBufferGraphics;
    private boolean[] dirtyColumns;
    private boolean[] dirtyRows;
    private int bufferColumns;
    private int bufferRows;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferViewWidth;
    private int bufferViewHeight;
    private int bufferTileX;
    private int bufferTileY;
    private int bufferOffsetX;
    private int bufferOffsetY;
    private int[] columnTiles;

    /**
     * Builds the paged item information menu: the first page holds the stat list,
     * the following pages hold the rest of the description two lines at a time.
     */
    private Menu buildItemInfo(Item item, int style, boolean compare) {
        itemInfoPages = null;
        String[] descLines = Screen.wrapText(item.data.description, screenWidth - 4 - (Menu.margin << 1), MainCanvas.textFont);
        int length = itemStatKeys.length;
        if (compare) {
            length = combatStatKeys.length;
        }
        Vector labelList = new Vector(length);
        Vector iconList = new Vector(length);
        Vector valueList = new Vector(length);
        for (int i = 0; i < length; i++) {
            byte key = itemStatKeys[i];
            if (compare) {
                key = combatStatKeys[i];
            }
            // items that are not weapons only show keys 13 and 14
            if (item.data.isWeapon() || key == 14 || key == 13) {
                labelList.addElement(labels[key]);
                iconList.addElement(iconSet.frames[key]);
                String value = "-";
                switch (key) {
                    case 8:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeAttack(activeUnit2, item, null, false));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getItemStat(item, 0));
                        break;
                    case 9:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeHit(activeUnit2, item, null));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getItemStat(item, 2));
                        break;
                    case 10:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeCritical(activeUnit2, item, null));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getItemStat(item, 1));
                        break;
                    case 11:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeAttackSpeed(activeUnit2, item));
                        }
                        break;
                    case 12:
                        {
                            byte minRange = GameCanvas.getItemStat(item, 4);
                            byte maxRange;
                            if ((maxRange = GameCanvas.getItemStat(item, 5)) != 99) {
                                if (minRange == maxRange) {
                                    value = String.valueOf(minRange);
                                    break;
                                }
                                value = new StringBuffer().append(minRange).append(".").append(maxRange).toString();
                            }
                            break;
                        }
                    case 13:
                        value = String.valueOf(item.data.weight);
                        break;
                    case 14:
                        {
                            byte rank;
                            if ((rank = item.data.rank) > 0) {
                                value = String.valueOf(rank);
                            }
                            break;
                        }
                    default:
                        break;
                }
                valueList.addElement(value);
            }
        }
        String[] statLabels = new String[labelList.size()];
        Sprite[] statIcons = new Sprite[iconList.size()];
        String[] statValues = new String[valueList.size()];
        labelList.copyInto(statLabels);
        iconList.copyInto(statIcons);
        valueList.copyInto(statValues);
        int fewStats = 0;
        if (statLabels.length < 3) {
            fewStats = 1;
        }
        int lineCount;
        int pagedLines = lineCount = descLines.length;
        // with few stats the first description line fits on the first page
        if (fewStats != 0) {
            pagedLines--;
        }
        int pageCount = 1 + pagedLines / 2;
        if (pagedLines % 2 != 0) {
            pageCount++;
        }
        if (descLines[0].equals("")) {
            pageCount = 1;
            pagedLines = lineCount;
        }
        Menu[] pages = new Menu[pageCount];
        int lineIndex = 0;
        for (int page = 0; page < pageCount; page++) {
            pages[page] = new Menu((byte) 17, 14, 15);
            int take = page == 0 ? lineCount - pagedLines : 2;
            String[] pageLines = null;
            if (take != 0) {
                if (lineIndex + take > descLines.length) {
                    take = descLines.length - lineIndex;
                }
                pageLines = new String[take];
                System.arraycopy(descLines, lineIndex, pageLines, 0, take);
                lineIndex += take;
            }
            if (page == 0) {
                pages[page].setStatList(statLabels, statIcons, statValues, true, pageLines, style);
                if (compare) {
                    pages[page].unit = activeUnit2;
                }
            } else {
                pages[page].setText(pageLines, style);
            }
            if (page != 0) {
                pages[page].frameStyle = 3;
            }
            pages[page].autoSize = true;
            pages[page].focusable = false;
            Menu.borderColor = MainCanvas.statBorderColor;
            Menu.fillColor = MainCanvas.statFillColor;
        }
        itemInfoPages = pages;
        if (itemInfoMenu == null) {
            itemInfoMenu = new Menu((byte) 16, 15, 15);
            itemInfoMenu.maxHeight = screenHeight;
        } else {
            itemInfoMenu.children.removeAllElements();
        }
        for (int i = 0; i < itemInfoPages.length; i++) {
            itemInfoMenu.addChild(itemInfoPages[i], 0, screenHeight, 36);
        }
        itemInfoMenu.pageCount = itemInfoPages.length;
        itemInfoMenu.page = 0;
        return itemInfoMenu;
    }

    private Menu showListMenu(Screen parent, String[] entries, byte[] keys) {
        if (entries != null && entries.length != 0) {
            Menu menu = new Menu((byte) 11, 12, 3);
            if (screenHeight <= 128) {
                menu.setList(entries, focusX, contentTop, -1, screenHeight - 14, 3, 0, fingerSprite);
            } else {
                menu.setList(entries, focusX, focusY, -1, viewHeight - 14, 3, 0, fingerSprite);
            }
            menu.cancelable = false;
            Menu.borderColor = MainCanvas.popupBorderColor;
            menu.delay = 100;
            menu.setParent(parent);
            startOpenAnimation(menu);
            Screen.display.showMenu(menu);
            return menu;
        }
        return null;
    }

    /** Lets a tall menu grow open from a small strip around its middle. */
    private static void startOpenAnimation(Menu menu) {
        if (menu == null) {
            return;
        }
        if (menu.height > 30) {
            menu.animY = menu.y + (menu.height >> 1) - 10;
            menu.targetHeight = menu.height;
            menu.height = 20;
            menu.frameStyle = 0;
        }
    }

    private void showUnitInfo(GameCanvas unit, Screen parent) {
        unitInfoMenu = new Menu((byte) 15, 15, 15);
        unitInfoMenu.maxHeight = screenHeight;
        Menu.fillColor = MainCanvas.unitHeaderFillColor;
        unitHeaderMenu = new Menu((byte) 5, 13, 15);
        unitHeaderMenu.unit = unit;
        unitHeaderMenu.setUnit(unit);
        unitHeaderMenu.icon = getPortrait((int) unit.getPortraitId());
        Menu.fillColor = MainCanvas.unitInfoFillColor;
        Menu.borderColor = MainCanvas.unitInfoBorderColor;
        unitInfoMenu.addChild(unitHeaderMenu, focusX, 0, 17);
        int top = 0 + unitHeaderMenu.height;
        unitTabsMenu = new Menu((byte) 14, 15, 15);
        unitTabsMenu.setTabs(labels2, screenWidth2, -1);
        Menu.textColor = MainCanvas.tabTextColor;
        Menu.fillColor = MainCanvas.tabFillColor;
        Menu.borderColor = MainCanvas.tabBorderColor;
        unitInfoMenu.addChild(unitTabsMenu, focusX, top, 17);
        int pageTop = top + unitTabsMenu.height;
        unitTabPages = new Menu[3];
        for (int i = 0; i < unitTabPages.length; i++) {
            if (i == 0) {
                unitTabPages[i] = buildStatGrid(combatStatKeys, unit, 0, pageTop, screenWidth2, screenHeight - pageTop, 0);
            } else if (i == 1) {
                unitTabPages[i] = buildStatGrid(personalStatKeys, unit, 0, pageTop, screenWidth2, screenHeight - pageTop, 0);
            } else if (i == 2) {
                unitTabPages[i] = buildInventoryList(unit, unit.inventory, 0, pageTop, screenWidth2, screenHeight - pageTop, true, null, (byte) 2, (byte) 15, 20);
            }
            if (i != 0) {
                unitTabPages[i].frameStyle = 3;
            }
            Menu.fillColor = Menu.borderColor = MainCanvas.listColor;
            unitInfoMenu.addChild(unitTabPages[i], 0, pageTop, 20);
            unitTabPages[i].focusable = false;
        }
        unitTabPages[2].setSelection((byte) 0, true);
        unitInfoMenu.setParent(parent);
        unitInfoMenu.setSelection((byte) 0, false);
        unitInfoMenu.modal = true;
        Screen.display.showMenu(unitInfoMenu);
    }

    private Menu buildStatGrid(byte[] keys, GameCanvas unit, int x, int y, int width, int height, int style) {
        Menu menu = new Menu((byte) 1, 2, 15);
        int length = keys.length;
        Vector labelList = new Vector(length);
        Vector iconList = new Vector(length);
        Vector valueList = new Vector(length);
        for (int i = 0; i < length; i++) {
            byte key = keys[i];
            labelList.addElement(labels[key]);
            iconList.addElement(iconSet.frames[key]);
            String value = "--";
            switch (key) {
                case 1:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 0));
                    break;
                case 2:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 3));
                    break;
                case 3:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 7));
                    break;
                case 4:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 4));
                    break;
                case 5:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 1));
                    break;
                case 6:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 2));
                    break;
                case 7:
                    value = String.valueOf(GameCanvas.getStat(unit, (byte) 5));
                    break;
                case 8:
                    if (unit.equipped != null) {
                        value = String.valueOf(GameCanvas.computeAttack(unit, unit.equipped, null, false));
                    }
                    break;
                case 9:
                    if (unit.equipped != null) {
                        value = String.valueOf(GameCanvas.computeHit(unit, unit.equipped, null));
                    }
                    break;
                case 10:
                    if (unit.equipped != null) {
                        value = String.valueOf(GameCanvas.computeCritical(unit, unit.equipped, null));
                    }
                    break;
                case 11:
                    if (unit.equipped != null) {
                        value = String.valueOf(GameCanvas.computeAttackSpeed(unit, unit.equipped));
                    }
                    break;
                case 12:
                    if (unit.equipped != null) {
                        byte minRange = GameCanvas.getItemStat(unit.equipped, 4);
                        byte maxRange;
                        if ((maxRange = GameCanvas.getItemStat(unit.equipped, 5)) != 99) {
                            if (minRange == maxRange) {
                                value = String.valueOf(minRange);
                                break;
                            }
                            value = new StringBuffer().append(minRange).append(".").append(maxRange).toString();
                        }
                    }
                    break;
                default:
                    break;
            }
            valueList.addElement(value);
        }
        String[] statLabels = new String[labelList.size()];
        Sprite[] statIcons = new Sprite[iconList.size()];
        String[] statValues = new String[valueList.size()];
        labelList.copyInto(statLabels);
        iconList.copyInto(statIcons);
        valueList.copyInto(statValues);
        menu.setStatGrid(statLabels, statIcons, statValues, true, width, height);
        menu.setPosition(0, y, 0);
        return menu;
    }

    private Menu buildInventoryList(GameCanvas unit, Vector items, int x, int y, int width, int height, boolean showCursor, Sprite cursor, byte type, byte border, int anchor) {
        Menu menu = new Menu((byte) 11, type, border);
        fillInventoryList(unit, items, true, menu);
        menu.setItemList(itemNames, itemIcons, itemCounts, true, x, y, width, height, anchor, 0, cursor, showCursor);
        menu.items = items;
        return menu;
    }

    private void fillInventoryList(GameCanvas unit, Vector items, boolean colorize, Menu menu) {
        int size = items.size();
        Vector nameList = new Vector(size);
        Vector iconList = new Vector(size);
        Vector countList = new Vector(size);
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.elementAt(i);
            nameList.addElement(item.data.name);
            byte weaponType;
            if ((weaponType = GameCanvas.getWeaponType(item)) != -1) {
                iconList.addElement(iconSet2.frames[weaponType]);
            } else {
                iconList.addElement(null);
            }
            if (item.uses == 0) {
                countList.addElement("-");
            } else {
                countList.addElement(String.valueOf(item.uses));
            }
        }
        itemNames = null;
        itemIcons = null;
        itemCounts = null;
        itemNames = new String[nameList.size()];
        itemIcons = new Sprite[iconList.size()];
        itemCounts = new String[countList.size()];
        nameList.copyInto(itemNames);
        iconList.copyInto(itemIcons);
        countList.copyInto(itemCounts);
        menu.items = items;
        if (!colorize) {
            return;
        }
        menu.selectedIndex = -1;
        if (items.size() > 0 && colorize) {
            menu.itemColors = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                menu.itemColors[i] = Menu.textColor;
                if (unit.side == 2 && unit.dropItem == item) {
                    menu.itemColors[i] = MainCanvas.activeItemColor;
                } else {
                    if (!GameCanvas.canUse(unit, item, (byte) 1)) {
                        menu.itemColors[i] = MainCanvas.disabledItemColor;
                    }
                    if (menu.markEquipped && item == unit.equipped) {
                        menu.selectedIndex = (byte) i;
                    }
                }
            }
        }
    }

    public final Menu showMessage(String text, byte portraitId, int kind) {
        if (text.trim().equals("")) {
            return null;
        }
        Menu menu = new Menu((byte) 7, 14, 15);
        int height;
        if ((height = (MainCanvas.fontHeight << 1) + (Menu.padding << 1)) < BASE_ID) {
            height = BASE_ID;
        }
        menu.setMessage(text, screenWidth, height, portraitId, kind == 0);
        menu.setPosition(0, screenHeight - height, 0);
        if (kind == 1) {
            Menu.fillColor = MainCanvas.enemyMessageFillColor;
            Menu.borderColor = MainCanvas.enemyMessageBorderColor;
        } else if (kind == 0) {
            Menu.fillColor = MainCanvas.popupFillColor;
            Menu.borderColor = MainCanvas.popupBorderColor;
        } else {
            Menu.fillColor = MainCanvas.neutralMessageFillColor;
            Menu.borderColor = MainCanvas.neutralMessageBorderColor;
            Menu.textColor = MainCanvas.neutralMessageTextColor;
        }
        startOpenAnimation(menu);
        Screen.display.showMenu(menu);
        return menu;
    }

    public final Menu showUnitMessage(String text, GameCanvas speaker) {
        byte portraitId = -1;
        int kind = -1;
        if (speaker != null) {
            portraitId = speaker.getPortraitId();
            kind = speaker.side == 2 ? 1 : 0;
        }
        // without a portrait the speaker's name heads the text
        if (speaker != null && portraitId == -1) {
            text = new StringBuffer().append(speaker.profile.name).append("\uff1a\n").append(text).toString();
        }
        return showMessage(text, portraitId, kind);
    }

    private void refreshInventory(boolean refreshList, boolean refreshInfo) {
        try {
            if (refreshList) {
                fillInventoryList(null, inventoryMenu.items, false, inventoryMenu);
                inventoryMenu.setItemList(itemNames, itemIcons, itemCounts, true, inventoryMenu.x, inventoryMenu.y, inventoryMenu.width, inventoryMenu.height, 0, 0, fingerSprite, false);
            }
            if (refreshInfo) {
                buildItemInfo((Item) inventoryMenu.items.elementAt(inventoryMenu.cursor), BASE_ID, actionKind == 2 || actionKind == 4);
                itemInfoMenu.addChild(inventoryMenu, inventoryMenu.x, inventoryMenu.y, 0);
            }
        } catch (Exception e) {
            // a stale cursor leaves the menus as they are
        }
    }

    /** Recreates the 16x16 tile buffer for the view if its size changed and redraws every column. */
    private void resetMapBuffer() {
        bufferTileX = -mapScrollX / 16;
        bufferTileY = -mapScrollY / 16;
        bufferOffsetY = 0;
        bufferOffsetX = 0;
        bufferViewWidth = screenWidth2;
        bufferViewHeight = viewHeight;
        bufferColumns = (screenWidth2 + 15) / 16 + 1;
        bufferRows = (viewHeight + 15) / 16 + 1;
        bufferWidth = bufferColumns << 4;
        bufferHeight = bufferRows << 4;
        if (mapBuffer == null || bufferWidth != mapBuffer.getWidth() || bufferHeight != mapBuffer.getHeight()) {
            dirtyColumns = new boolean[bufferColumns];
            dirtyRows = new boolean[bufferRows];
            releaseMapBuffer();
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
            mapBufferGraphics.setColor(MainCanvas.mapBackgroundColor);
            mapBufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }
        for (int i = bufferColumns - 1; i >= 0; i--) {
            drawBufferColumn(i + bufferTileX, bufferTileY, i, 0);
        }
        for (int i = bufferRows - 1; i >= 0; i--) {
            dirtyRows[i] = false;
        }
    }

    private void releaseMapBuffer() {
        mapBuffer = null;
        mapBufferGraphics = null;
        System.gc();
    }

    /** Draws one map column into the buffer; tiles outside the map or numbered 252 and up stay blank. */
    private final void drawBufferColumn(int tileX, int tileY, int column, int startRow) {
        int[] tiles = this.columnTiles;
        dirtyColumns[column] = false;
        for (int i = bufferRows - 1; i >= 0; i--) {
            tiles[i] = tileX >= 0 && tileX < cols && tileY >= 0 && tileY < rowCount ? (int) tileMap[tileY][tileX] : 255;
            tileY++;
        }
        int row = startRow;
        mapBufferGraphics.setClip(column << 4, 0, 16, bufferHeight);
        for (int i = bufferRows - 1; i >= 0; i--) {
            if (tiles[i] < 252) {
                tileImages[tiles[i]].draw(mapBufferGraphics, column << 4, row << 4);
            }
            row++;
            if (row >= bufferRows) {
                row = 0;
            }
        }
    }
}
