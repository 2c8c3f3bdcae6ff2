package dorvaTor;

import java.util.Vector;

public final class BattleScreen extends Screen
{
  public Vector units = new Vector();
  public GameCanvas targetUnit;
  public GameCanvas hoverUnit2;
  public GameCanvas pendingUnit2;
  public boolean cutsceneStarted = false;
  public Sprite fingerSprite;
  public GameCanvas[] candidates;
  public static byte BASE_ID = 38;
  public Sprite2 cornerSet;
  public Sprite2 sideArrowSet;
  public Sprite2 attackMarker;
  public Sprite2 hoverMarker;
  public Sprite frames[];
  public int cursorX;
  public int cursorY;
  public int selectedIndex;
  public byte activeSide;
  public long frameTick;
  public Sprite buttonImages[];
    public boolean inBattle;
    /** Per turn slot: 1 = cursor-driven side, 0 = AI-driven side, 2 = skipped. */
    private byte[] sides = {1, 0, 0};
    public static int buttonWidth = 24;
    private byte slotIndex;
    private byte sideCount = 3;
    public int screenWidth2;
    public int viewHeight;
    /** Alliance of each turn slot; slots with equal values are friendly. */
    public byte[] sideOfType = {0, 0, 1};
    public byte armorType;
    public byte[][] fogMap;
    public byte level;
    public boolean confirmed;
    public int mapHeight;
    public Menu confirmBox;
    public boolean autoSave = true;
    private Menu shopBox;
    private Menu itemBox;
    private Menu listScreen;
    private Menu equipList;
    private Menu equipInfo;
    private Menu equipSlot;
    private byte equipMode;
    private Menu mergeBox;
    private Menu mergeCursor;
    private Menu[] mergeSlots;
    private byte mergeMode;
    private Menu tradeBox;
    private Menu tradeTabs;
    private Menu tradeList;
    private Menu[] tradeCells;
    private Menu mainMenu;
    private Menu[] menuPanels;
    private Menu bagList;
    private String[] cellLabels;
    private String[] cellTexts;
    private Sprite[] cellIcons;
    private String[] commandLabels = {getString(61), getString(62)};
    private byte aiState;
    private int aiIndex;
    private byte savedX;
    private byte savedY;
    private Vector sortedUnits;
    public boolean shaking;
    private boolean noShakeX;
    private long startTime;
    private long timerValue;
    private boolean flashing;
    private int flashTicks;
    private int flashColor;
    public boolean tintOn;
    private int blinkTick;
    private int tintColor;

    /** Passes the turn to the next side, resetting its units and skipping sides that
     * have no unit left to act. */
    private void advanceTurn2()
    {
    GameCanvas unit;
    int i;
        if (activeSide == 0)
        {
            savedX = (byte) cursorX;
            savedY = (byte) cursorY;
        }
        activeSide = (byte)((activeSide + 1) % sideCount);
        if (activeSide == 0) armorType++;
        if (sides[activeSide] == 2)
        {
            advanceTurn2();
            return;
        }
        for (i = units.size() - 1; i >= 0; i--)
        {
            unit = (GameCanvas) units.elementAt(i);
            unit.state = 0;
            unit.counter = 0;
            unit.clearBusy((byte) 7);
            if (activeSide == 0)
            {
                unit.clearBusy((byte) 4);
                unit.clearBusy((byte) 6);
            }
        }
        if (sides[activeSide] == 1)
        {
            unit = findUnitByKind((byte) 0);
            if (unit != null && !unit.isBusy((byte) 1))
            {
                savedX = unit.tileX;
                savedY = unit.tileY;
            }
            setCursor(savedX, savedY);
        }
        if (sides[activeSide] == 0)
        {
            GameCanvas[] candidates2 = findUnits(-1, 0, activeSide);
            sortedUnits = new Vector(candidates2.length);
            i = 0;
            int j;
            // Order by race priority, then by missing hit points
            while (i < candidates2.length)
            {
                for (j = 0; j < i; j++)
                {
                byte a = TileInfo.getTableValue(((GameCanvas) sortedUnits.elementAt(j)).race.kind);
                byte b = TileInfo.getTableValue(candidates2[i].race.kind);
                    if (((GameCanvas) this.sortedUnits.elementAt(j)).type.kind ==
                            5) a = 100;
                    if (candidates2[i].type.kind == 5) b = 100;
                    if (b < a || (b == a && candidates2[i].stats[6] -
                            candidates2[i].hp < ((GameCanvas) this.sortedUnits.elementAt(j)
                            ).stats[6] -
                            ((GameCanvas) this.sortedUnits.elementAt(j)).hp))
                    {
                        sortedUnits.insertElementAt(candidates2[i], j);
                        break;
                    }
                }
                if (j == i) sortedUnits.addElement(candidates2[i]);
                i++;
            }
            aiIndex = 0;
            aiState = 0;
        }
        if (countUnits(-1, 0, activeSide) <= 0) advanceTurn2();
    }

    private void applyTurnHealing()
    {
        for (int i = 0; i < units.size(); i++)
        {
        GameCanvas unit = (GameCanvas) units.elementAt(i);
            if (unit.isBusy((byte) 1) || unit.hp <= 0) continue;
            if (sideOfType[activeSide] == sideOfType[unit.side] &&
                    Item2.findLink(unit, (byte) 14) != null)
            {
            int amount = unit.stats[6] * 10 / 100;
                if (unit.hp + amount > unit.stats[6]) amount =
                        unit.stats[6] - unit.hp;
                unit.hp += amount;
                if (amount != 0) ActionRunner.showValueText(unit, (byte) amount, unit.hp,
                        null, true);
            }
            else
            {
            int pct = TileInfo.getThirdValue(unit.tileX, unit.tileY);
            int amount = unit.stats[6] * pct / 100;
                if (amount != 0)
                {
                    if (sideOfType[activeSide] == sideOfType[unit.side])
                    {
                        if (amount > 0)
                        {
                            if (unit.hp + amount > unit.stats[6]) amount =
                                    unit.stats[6] - unit.hp;
                            unit.hp += amount;
                            if (amount != 0) ActionRunner.showValueText(unit, (byte) amount,
                                    unit.hp, null, true);
                        }
                    }
                    else if (amount < 0 && unit.hp > 1)
                    {
                        // Damage from the terrain never kills a unit
                        if (unit.hp + amount <= 1) amount = 1 - unit.hp;
                        unit.hp += amount;
                        ActionRunner.showValueText(unit, (byte) amount, unit.hp, null, true);
                    }
                }
            }
        }
    }

    /** Insertion sort by sprite row, then by sprite column. */
    public static Vector sortByInitiative(Vector units)
    {
    int n = units.size();
    Vector sorted = new Vector();
        for (int i = 0; i < n; i++)
        {
        GameCanvas unit = (GameCanvas) units.elementAt(i);
        int j;
            for (j = 0; j < sorted.size(); j++)
            {
            GameCanvas s = (GameCanvas) sorted.elementAt(j);
                if (unit.sprite.offsetY < s.sprite.offsetY)
                {
                    sorted.insertElementAt(unit, j);
                    break;
                }
                if (unit.sprite.offsetY == s.sprite.offsetY &&
                        unit.sprite.offsetX < s.sprite.offsetX)
                {
                    sorted.insertElementAt(unit, j);
                    break;
                }
            }
            if (j == sorted.size()) sorted.addElement(unit);
        }
        return sorted;
    }

    /** Starts a timed effect of the given length unless one is already running. */
    public final void startTimer(int time, boolean enabled)
    {
        if (shaking) return;
        shaking = true;
        noShakeX = false;
        startTime = frameTick;
        timerValue = time;
    }

    /** Starts a five-tick flash in the given color. */
    public final void showFlash(int t, int flags)
    {
        if (GameCanvas.checkKey1()) return;
        flashing = true;
        flashColor = flags;
        flashTicks = 5;
    }

    public final void setTint(int t, int level)
    {
        tintOn = true;
        tintColor = level;
        blinkTick = t;
    }

    public final boolean spriteHit(AnimatedSprite e, int x, int y)
    {
        if (e == null) return false;
        return AnimatedSprite.overlaps(e.offsetX + x + 8 - 12, e.offsetY + y + 16 - 24,
                24, 24, 0, 0, screenWidth2, viewHeight);
    }


    private Menu createHeader(String text)
    {
    Menu m = new Menu((byte) 10, 15, 15);
        m.setLabeled(null, null, text, screenWidth2, -1, (byte) 3);
        m.interactive = false;
        Menu.textColor = MainCanvas.colorRed;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        return m;
    }

    private void openItemList(Menu backMenu, Vector units)
    {
        if (GameCanvas.checkKey0()) return;
        shopBox = new Menu((byte) 15, 15, 15);
        shopBox.maxHeight = screenHeight;
        int y = 0;
        Menu header = createHeader(getString(101));
        shopBox.addChild(header, 0, 0, 0);
        y += header.height;
        tradeCells = new Menu[2];
        for (int i = 0; i < tradeCells.length; i++)
        {
            tradeCells[i] = new Menu((byte) 1, 14, 15);
            String text;
            if (i == 0) text = Integer.toString(GameCanvas.gold);
            else text = "";
            tradeCells[i].setTitled(null, text, centerX, -1);
            if (i == 0) shopBox.addChild(tradeCells[i], 0, y, 0);
            else shopBox.addChild(tradeCells[i], centerX, y, 0);
            tradeCells[i].interactive = false;
            tradeCells[i].twoLine = true;
            tradeCells[i].visible = false;
            Menu.fillColor = MainCanvas.colorIndigo;
            Menu.shadowColor = MainCanvas.colorOchre;
        }
        y += tradeCells[0].height;
        itemBox = new Menu((byte) 11, 12, 15);
        itemBox.iconSize = buttonWidth;
        itemBox.minHeight = buttonWidth;
        int count = units.size();
        Vector labels = new Vector(count);
        Vector icons = new Vector(count);
        Vector texts = new Vector(count);
        for (int i = 0; i < count; i++)
        {
            GameCanvas unit = (GameCanvas) units.elementAt(i);
            labels.addElement(unit.race.name);
            byte icon = unit.race.iconIndex;
            if (unit.race.iconIndex >= buttonImages.length) icon = 0;
            icons.addElement(buttonImages[icon]);
            texts.addElement(String.valueOf(unit.race.level));
        }
        cellLabels = null;
        cellIcons = null;
        cellTexts = null;
        cellLabels = new String[labels.size()];
        cellIcons = new Sprite[icons.size()];
        cellTexts = new String[texts.size()];
        labels.copyInto(cellLabels);
        icons.copyInto(cellIcons);
        texts.copyInto(cellTexts);
        // Small screens show the list without icons
        if (screenHeight < 170) cellIcons = null;
        itemBox.setCards(cellLabels, cellIcons, cellTexts, true, 0, y, screenWidth,
                screenHeight - y, 0, 0, fingerSprite, true);
        itemBox.showHighlight = false;
        itemBox.visible = false;
        Menu.fillColor = MainCanvas.colorBorder;
        Menu.shadowColor = MainCanvas.colorBorder;
        itemBox.secondaryId = 100;
        shopBox.addChild(itemBox, 0, y, 0);
        shopBox.locked = true;
        shopBox.setParent(backMenu);
        shopBox.setSoftKey((byte) 1, true);
        shopBox.setSoftKey((byte) 0, true);
        canvas.showOverlay(shopBox);
    }

    public final Menu makeButton(String text, String icon, int y, int textColor)
    {
    return makeButtonFull(text, icon, y, -1, textColor, 12, 15, true);
    }

    private final Menu makeButtonFull(String title, String icon, int y, int
            interChar, int timer, int fillColor, int shadowColor, boolean positionCenter)
    {
    Menu m = new Menu((byte) 10, 12, 15);
      m.setTitled(title, icon, screenWidth, -1);
      m.setPosition(centerX, y / 2, 3);
      m.parent = this;
      m.timer = timer;
      Menu.fillColor = MainCanvas.colorIndigo;
      Menu.shadowColor = MainCanvas.colorOchre;
      if (positionCenter) adjustMenuLayout(m);
      return m;
    }

    private Menu makeTextButton(String text, Screen backMenu, Menu menu, int txtColor,
            int shadowColor)
    {
    Menu m = new Menu((byte) 10, 12, 15);
        m.setTitled(null, text, screenWidth, -1);
        m.setPosition(centerX, centerY, 3);
        m.timer = txtColor;
        Menu.textColor = MainCanvas.colorYellow;
        if (shadowColor != -1) Menu.shadowColor =
                MainCanvas.colorAccent;
        Menu.fillColor = MainCanvas.colorAccent;
        m.backMenu = menu;
        m.setParent(backMenu);
        canvas.showOverlay(m);
        adjustMenuLayout(m);
    return m;
    }

    public final void showMessage(String text, String icon)
    {
                Menu m = makeButton(text, icon, viewHeight, 1200);
                Menu.textColor = MainCanvas.colorYellow;
                canvas.showOverlay(m);
    }

    /** Queues a popup for the given unit; it is shown when the script task runs. */
    public final void showPopup(String text, String icon, GameCanvas pending,
            Sprite source, int interChar, int shadowColor)
    {
    Menu m = makeButton(text, icon, viewHeight, 1200);
        m.headIcon = source;
        m.currentCard = pending;
        if (interChar != -1) Menu.textColor = interChar;
    ScriptTask task = new ScriptTask();
        task.opcode = -99;
    ActionRunner act = new ActionRunner((byte) 2);
        act.pending = pending;
        act.hook = m;
        task.subAction = act;
        ScriptTask.pendingTasks.addElement(task);
    }

    private void buildDetail(byte kind)
    {
        equipMode = kind;
        listScreen = new Menu((byte) 15, 15, 15);
        listScreen.maxHeight = screenHeight;
        equipList = new Menu((byte) 3, 15, 15);
        Menu.fillColor = MainCanvas.colorSilver;
        Menu.shadowColor = MainCanvas.colorPewter;
        int y = 0;
        equipInfo = new Menu((byte) 10, 13, 15);
        equipInfo.setLabeled(equipList.cards[0].getRaceBase(false), null, equipList.cards[0]
                        .type.label, screenWidth2, -1,
                (byte) 3);
        Menu.textColor = MainCanvas.colorRed;
        Menu.fillColor = MainCanvas.colorSlateBlue;
        Menu.shadowColor = MainCanvas.colorForest;
        listScreen.addChild(equipInfo, 0, y, 0);
        equipInfo.interactive = false;
        y += equipInfo.height;
        listScreen.addChild(equipList, 0, y, 20);
        y = equipInfo.height + equipList.height;
        equipSlot = buildCardMenu(equipList.cards[0], equipList.cards[0].hand, 0, y,
                screenWidth2, screenHeight - y, true, null,
                (byte) 2, (byte) 15, 20);
        listScreen.addChild(equipSlot, 0, y, 20);
        equipSlot.showHighlight = false;
        equipSlot.visible = false;
        Menu.fillColor = MainCanvas.colorBorder;
        Menu.shadowColor = MainCanvas.colorBorder;
        listScreen.locked = true;
        listScreen.setParent(this);
        listScreen.setSoftKey((byte) 0, false);
        equipList.setSoftKey((byte) 0, true);
        canvas.showOverlay(listScreen);
    }

    private void refreshDetail()
    {
    GameCanvas picked = equipList.cards[equipList.cursor];
        equipInfo.scrollY = 0;
        equipInfo.setLabeled(picked.getRaceBase(false),
                null, picked.type.label, equipInfo.width, -1,
                (byte) 3);
        fillCardData(picked, picked.hand, true, equipSlot);
        equipSlot.setCards(cellLabels, cellIcons, cellTexts, true, 0, equipSlot.targetY,
                screenWidth2, equipSlot.height, 0, 0, null, true);
        equipInfo.onEnter();
        equipSlot.onEnter();
    }


    private void refreshCellInfo(boolean markTag)
    {
        try
        {
            Item item = (Item) tradeList.items.elementAt(tradeList.cursor);
            buildUnitMenu(item, -1, false);
            if (markTag && mergeMode == 1)
            {
                int value = item.template.price;
                if (tradeTabs != null && tradeTabs.cursor == 1)
                {
                    value = Item.getLevelOf(item);
                }
                tradeCells[1].setTitled(null, String.valueOf(value),
                        centerX, -1);
            }
        }
        catch (Exception e)
        {
        }
    }

    /** Builds the menu comparing the hands of two units, one list per unit. */
    private void buildCompare(GameCanvas card, GameCanvas opponent, Screen backMenu)
    {
        if (card.hand.size() <= 0 && opponent.hand.size() <= 0) return;
        mergeBox = new Menu((byte) 15, 15, 15);
        mergeBox.maxHeight = screenHeight;
        mergeBox.currentCard = card;
        mergeBox.header = opponent;
        int y = 0;
        String[] items = {card.type.label, opponent.type.label};
        mergeCursor = new Menu((byte) 14, 15, 15);
        mergeCursor.setTextArea(items, screenWidth, -1, fingerSprite,
                (byte) 1);
        mergeCursor.animating = false;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        Menu.fillColor = MainCanvas.colorAccentLow;
        mergeBox.addChild(mergeCursor, 0, y, 0);
        y += mergeCursor.height;
        int height = (screenHeight - y) / 2;
        mergeSlots = new Menu[2];
        for (int i = 0; i < mergeSlots.length; i++)
        {
            GameCanvas unit = i == 0 ? card : opponent;
            mergeSlots[i] = buildCardMenu(unit, unit.hand, 0, y, screenWidth2, height,
                    true, fingerSprite, (byte) 14, (byte) 15, 20);
            Menu.fillColor = MainCanvas.colorBorder;
            Menu.shadowColor = MainCanvas.colorBorder;
            mergeBox.addChild(mergeSlots[i], 0, y, 0);
            y += mergeSlots[i].height;
            mergeSlots[i].visible = false;
        }
        if (mergeSlots[0].count > 0)
        {
            mergeSlots[1].showHighlight = false;
            mergeSlots[1].interactive = false;
        }
        else
        {// the first list is empty, so start on the second tab
            mergeSlots[0].showHighlight = false;
            mergeSlots[0].interactive = false;
            mergeCursor.cursor = 1;
        }
        mergeBox.locked = true;
        mergeBox.setSoftKey((byte) 0, false);
        mergeCursor.setSoftKey((byte) 0, true);
        mergeBox.setParent(backMenu);
        canvas.showOverlay(mergeBox);
    }

    private Vector pickList(int cell, GameCanvas unit)
    {
    Vector source = null;
        if (cell == 1) source = unit.hand;
        else if (mergeMode == 2) source = Item.pool;
        else if (mergeMode == 1) source = Creature.getItems(slotIndex);
        return source;
    }

    private void resetTrade()
    {
        try
        {
            if (mergeMode == 1) tradeCells[1].setTitled(null, "", centerX,
                    -1);
            tradeTabs.lastIndex = -1;
            tradeTabs.state = 2;
            tradeTabs.showSelector = true;
            tradeList.cursor = 0;
            tradeList.scrollOffset = 0;
            tradeList.interactive = tradeList.showHighlight = tradeList.showSelector =
                    false;
            if (mainMenu != null) mainMenu.interactive = false;
            tradeTabs.interactive = true;
            tradeBox.onEnter();
            tradeBox.repaintPending = false;
        }
        catch (Exception x)
        {
        }
    }

    /** Creates the page to trade items between the unit's hand and a shared list.
     * @param mode 1 lists the slot's items with prices, 2 lists the item pool.
     * @param backMenu screen to return to.
     * @param unit unit whose hand is shown. */
    private void buildTradeMenu(byte mode, Screen backMenu, GameCanvas unit)
    {
        if (GameCanvas.checkKey0()) return;
        mergeMode = mode;
    Vector source = pickList(0, unit);
    String[] modes = {""};
        if (mode == 1 || mode == 2)
        {
            tradeBox = new Menu((byte) 15, 15, 15);
            tradeTabs = new Menu((byte) 14, 15, 15);
            tradeList = new Menu((byte) 11, 14, 15);
            if (mode == 1) modes = commandLabels;
            else modes = new String[]{getString(59), unit.type.label};
        }
        tradeBox.maxHeight = screenHeight;
        tradeBox.currentCard = unit;
        int y = 0;
        tradeTabs.setTextArea(modes, screenWidth, -1, fingerSprite,
                (byte) 1);
        tradeTabs.lastIndex = -1;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        tradeBox.addChild(tradeTabs, 0, y, 0);
        y += tradeTabs.height;
        Item firstItem;
        if (mergeMode == 1)
        {
            tradeCells = new Menu[2];
            for (int i = 0; i < tradeCells.length; i++)
            {
                tradeCells[i] = new Menu((byte) 1, 14, 15);
                String text;
                if (i == 0) text = Integer.toString(GameCanvas.gold);
                else text = "";
                tradeCells[i].setTitled(null, text, centerX, -1);
                if (i == 0) tradeBox.addChild(tradeCells[i], 0, y, 0);
                else tradeBox.addChild(tradeCells[i], centerX, y, 0);
                tradeCells[i].interactive = false;
                tradeCells[i].twoLine = true;
                tradeCells[i].visible = false;
                Menu.fillColor = MainCanvas.colorIndigo;
                Menu.shadowColor = MainCanvas.colorOchre;
            }
            y += tradeCells[0].height;
        }
        if (source.size() > 0)
        {
            fillCardData(unit, source, true, tradeList);
            firstItem = (Item) source.elementAt(0);
            tradeList.showCaret = false;
        }
        else
        {
            fillCardData(unit, unit.hand, true, tradeList);
            firstItem = (Item) unit.hand.elementAt(0);
            tradeTabs.cursor = 1;
            tradeList.showCaret = true;
        }
            mainMenu = buildUnitMenu(firstItem, -1, false);
            mainMenu.interactive = false;
            tradeList.setCards(cellLabels, cellIcons, cellTexts, true, 0, y,
                    screenWidth2, screenHeight - y - menuPanels[0].height, 0, 0, fingerSprite, true);
            tradeList.interactive = tradeList.showHighlight = tradeList.showSelector =
                    false;
            tradeList.visible = false;
            Menu.shadowColor = MainCanvas.colorBorder;
            Menu.fillColor = MainCanvas.colorBorder;
            if (mode == 2)
            {
                Menu.fillColor = MainCanvas.colorMint;
                Menu.shadowColor = MainCanvas.colorRose;
                tradeList.secondaryId = 100;
            }
            tradeBox.addChild(tradeList, 0, y, 0);
            tradeBox.addChild(mainMenu, 0, 0, 20);
            tradeBox.locked = true;
            tradeBox.setSoftKey((byte) 0, false);
            tradeTabs.setSoftKey((byte) 0, true);
            tradeList.setSoftKey((byte) 0, true);
            tradeList.setSoftKey((byte) 1, true);
            tradeBox.setParent(backMenu);
            canvas.showOverlay(tradeBox);
    }

    /** Drops the references to the trade page's side panels. */
    private void clearTrade()
    {
        mainMenu = null;
        menuPanels = null;
        bagList = null;
    }
}
