package dorvaTor;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import app.score.PaymentForm;
import app.score.ScoreCanvas;
import app.score.UrlOpener;

public final class BattleScreen extends Screen {
    private PaymentForm loadTask = null;
    public Sprite fingerSprite;
    public Sprite markerSprite;
    public Animation effect;
    public Sprite[] frames;
    public Animation cameraView;
    public Vector units = new Vector<>();
    public GameCanvas currentPlayer;
    public GameCanvas activeUnit;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit;
    public GameCanvas companionUnit;
    public GameCanvas pendingUnit;
    public GameCanvas primaryUnit;
    public GameCanvas previousUnit;
    public boolean ready = false;
    public int selectedIndex;
    public GameCanvas[] candidates;
    public static byte BASE_ID = 38;
    public int listWidth;
    private byte sceneMode;
    public byte mode;
    private byte filterKind = -1;
    public static byte pageIndex = 0;
    public static byte pageCount = 0;
    public byte[] sideOfType = {0, 0, 1};
    public byte activeSide;
    public byte armorType;
    public byte level;
    public boolean inBattle;
    public boolean battleEnded;
    private boolean needsRedraw;
    public boolean targeting;
    public boolean paused;
    public boolean finished;
    private int touchX;
    private int touchY;
    private byte lastTab;
    public byte mapId;
    private static boolean restarted;
    public int cursorX;
    public int cursorY;
    private boolean loading;
    public Item currentItem;
    private byte actionKind;
    public byte[][] tileMap;
    public int mapHeight;
    private int mapPixelHeight;
    public Sprite[] unitSprites;
    public Sprite[] tileSprites;
    private byte slotIndex;
    public byte pendingSlot = -1;
    private byte lastEvent = -1;
    public byte[][] fogMap;
    public Menu confirmBox;
    private Menu[] choiceBoxes;
    private Menu itemPicker;
    private Menu listBox;
    private Menu listPrompt;
    private byte listMode;
    private Menu notice;
    private Menu overwriteBox;
    private Menu importBox;
    private Menu rebuildBox;
    private Menu loadBox;
    private Menu resetBox;
    private Menu sellBox;
    private Menu buyBox;
    public boolean autoSave = true;
    private String[] upgradeLabels = {
            Screen.getString(0x2C),
            Screen.getString(0x3B),
            "升级",
            Screen.getString(0x75),
            Screen.getString(0x2D),
            Screen.getString(0x67),
    };
    private String[] yesNoLabels = {
            Screen.getString(0x3A),
            Screen.getString(0x77),
    };
    private String[] detailLabels = {
            Screen.getString(0x64),
            Screen.getString(0x3D),
    };
    private String[] tabLabels;
    public byte[] loadedBytes;
    private String[] slotLabels;
    private static byte[] recordFlags;
    private byte currentSlot;
    private static byte[] cachedSave = null;
    private boolean hasSaved;
    private Menu saveSlotBox;
    private Menu slotInfo;
    private Menu loadSlotBox;
    private Menu slotList;
    private byte[][] savedStages;
    private byte savedScene;
    private boolean bossLocked;
    private boolean stageOpened;
    private int[] counters;
    private Menu shopBox;
    private Menu itemBox;
    private Menu itemDetail;
    private Menu sellConfirm;
    private Menu levelBox;
    private Menu exitBox;
    private Menu closeBox;
    private Menu listScreen;
    private Menu equipList;
    private Menu equipInfo;
    private Menu equipSlot;
    private byte equipMode;
    private Menu equipMenu;
    private Menu mergeBox;
    private Menu mergeCursor;
    private Menu[] mergeSlots;
    private byte mergeMode;
    private Menu tradeBox;
    private Menu tradeTabs;
    private Menu tradeList;
    private Menu[] tradeCells;
    private Menu mainMenu;
    private Menu sellPanel;
    private Menu bagList;
    public Menu helpBox;
    private Menu closeWarn;
    private Menu panel;
    private Menu infoBar;
    private Menu actionBar;
    private Menu[] carouselCells;
    private String[] cellLabels;
    private String[] cellTexts;
    private Sprite[] cellIcons;
    private Vector pendingList;
    private Vector pickCandidates;
    private Item[] slots;
    private short comboBonus;
    private int minCost;
    private Menu hudPanel;
    private Menu confirmPanel;
    private Menu infoPanel;
    private Menu labelPanel;
    private Menu pickPanel;
    private Menu pickList;
    private Menu craftBox;
    private Menu craftCursor;
    private Vector craftList;

    /**
     * Dispatches menu events: eventType 0 confirms, 1 goes back, 2 and 3 move the selection.
     */
    public final void handleCommand(Menu m, int index, String cmd, byte eventType) {
        try {
            if (m == craftBox) {
                if (eventType == 0) {
                    currentItem = (Item) craftList.elementAt(craftCursor.cursor);
                    Screen.canvas.setScene(this);
                    loadTask.setOrder(9);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                }
                clearPanels();
                craftBox = null;
                craftCursor = null;
                craftList = null;
                return;
            }
            if (craftBox != null && m == craftCursor) {
                if (eventType == 2 || eventType == 3) {
                    Item w = (Item) craftList.elementAt(craftCursor.cursor);
                    BattleScreen self = this;
                    self.buildUnitMenu(w, -1, false);
                }
                return;
            }

            if (m == pickPanel) {
                if (eventType == 0) {
                    Item selectedCard = (Item) pickCandidates.elementAt(pickList.cursor);
                    slots[labelPanel.cursor] = selectedCard;
                    labelPanel.lines[labelPanel.cursor] = selectedCard.template.label;
                    if (labelPanel.cursor == 3) {
                        labelPanel.colors[labelPanel.cursor] = MainCanvas.colorCream;
                    } else {
                        labelPanel.colors[labelPanel.cursor] = MainCanvas.colorYellow;
                    }
                    computeTimeBonus();
                    computeComboBonus();
                    updateStatusText();
                    Screen.canvas.setScene(hudPanel);
                    hudPanel.onEnter();
                    hudPanel.repaintPending = false;
                }
                clearPanels();
                pickPanel = null;
                pickList = null;
                pickCandidates = null;
                return;
            }
            if (pickPanel != null && m == pickList) {
                if (eventType == 2 || eventType == 3) {
                    Item w = (Item) pickCandidates.elementAt(pickList.cursor);
                    BattleScreen self = this;
                    self.buildUnitMenu(w, -1, false);
                }
                return;
            }

            if (m == confirmPanel) {
                if (eventType == 0) {
                    rollEncounter();
                    if (currentSlot != -1) {
                        MainCanvas.writeRecord("dorvator", currentSlot + 2, serializeState(true));
                    }
                }
                confirmPanel = null;
                return;
            }

            if (m == hudPanel) {
                if (eventType == 0) {
                    switch (tierOf(labelPanel.cursor)) {
                        case 0:
                        case 1:
                            openPickScreen((Screen) hudPanel);
                            return;
                        case 2:
                            if (hasEnoughCards()) {
                                if (GameCanvas.gold < minCost) {
                                    showMessage(Screen.getString(0x36), hudPanel,
                                            hudPanel, 1000, -1);
                                    return;
                                }
                                String hint = "\n(完成后会自动记录到'存档" + currentSlot + "')";
                                confirmPanel = buildListItem(null,
                                        "确认要合成吗？" + (currentSlot != -1 ? hint : ""), hudPanel, hudPanel);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (eventType == 1) {
                    hudPanel = null;
                    infoPanel = null;
                    labelPanel = null;
                    pickCandidates = null;
                    slots = null;
                    comboBonus = 0;
                    minCost = 0;
                }
                return;
            }
            if (m == exitBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    restoreScene(savedScene);
                    stopAllTimers();
                    pendingList = null;
                    this.hoverUnit = null;
                }
                exitBox = null;
                return;
            }

            if (m == levelBox) {
                if (eventType == 0) {
                    if (currentPlayer.type.kind != 2) {
                        showMessage(Screen.getString(0x6A), levelBox.backScreen,
                                listScreen, 1500, -1);
                    } else {
                        Screen.canvas.setScene(levelBox.backScreen);
                        units.removeElement(currentPlayer);
                        openEquipList(equipMode);
                    }
                }
                currentPlayer = null;
                levelBox = null;
                return;
            }

            if (m == sellConfirm) {
                if (eventType == 0) {
                    Screen.canvas.setScene(sellConfirm.backScreen);
                    if (GameCanvas.gold < currentPlayer.race.delay) {
                        showMessage(Screen.getString(0x36), sellConfirm.backScreen,
                                shopBox, 1500, -1);
                    } else if (reserveUnits().size() >= 10) {
                        showMessage(Screen.getString(0x66), sellConfirm.backScreen,
                                shopBox, 1500, -1);
                    } else {
                        GameCanvas.spawn(currentPlayer, (byte) 2, (byte) 0);
                        String goldStr = Integer.toString(GameCanvas.gold -= currentPlayer.race.delay);
                        tradeCells[0].setTitled(null, goldStr, centerX, -1);
                    }
                }
                sellConfirm = null;
                return;
            }
            if (m == itemDetail) {
                if (eventType == 0) {
                    currentPlayer = (GameCanvas) Creature.pool.elementAt(itemBox.cursor);
                    if (cmd.equals(Screen.getString(0x64))) {
                        openUnitMenu(currentPlayer, m);
                        return;
                    }
                    if (cmd.equals(Screen.getString(0x3D))) {
                        sellConfirm = buildListItem(null,
                                currentPlayer.race.text
                                        + Screen.formatString(0x5D, "" + currentPlayer.race.delay),
                                shopBox, shopBox);
                        return;
                    }
                }
                return;
            }
            if (m == shopBox) {
                if (eventType == 0) {
                    itemDetail = null;
                    itemDetail = new Menu((byte) 11, 12, 15);
                    itemDetail.setOptions(detailLabels, centerX, centerY, -1, screenHeight, 3, 4, fingerSprite);
                    itemDetail.highlighted = false;
                    itemDetail.secondaryId = 100;
                    Menu.shadowColor = MainCanvas.colorSlate;
                    Menu.fillColor = MainCanvas.colorTeal;
                    itemDetail.parent = shopBox;
                    itemDetail.scrollToColumn(shopBox);
                    Screen.canvas.setScene(itemDetail);
                }
                if (eventType == 1) {
                    shopBox = null;
                    itemBox = null;
                    itemDetail = null;
                    tradeCells = null;
                    currentPlayer = null;
                    Creature.pool = null;
                }
                return;
            }
            if (m == closeBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    this.selectTarget(this.activeUnit, candidates[this.selectedIndex]);
                    targeting = false;
                    closeWarn = null;
                    clearPanels();
                    Screen.canvas.clearCommands();
                }
                closeBox = null;
                return;
            }
            if (m == equipList) {
                if (eventType == 0) {
                    if (equipList.lastIndex == -1) {
                        if (equipMode == 0) {
                            equipMenu = null;
                            openSubMenu((byte) 1, listScreen, equipList.cards[equipList.cursor]);
                            return;
                        }
                        equipMenu = new Menu((byte) 11, 12, 3);
                        int menuY = equipSlot.targetY + equipSlot.height / 2;
                        int menuHeight = equipSlot.height;
                        // Small screens center the menu instead of placing it beside the slot
                        if (screenHeight <= 160) {
                            menuY = centerY;
                            menuHeight = screenHeight - 4;
                        }
                        equipMenu.setOptions(
                                (equipMode == 1) ? upgradeLabels : yesNoLabels,
                                centerX, menuY,
                                -1,
                                menuHeight, 3, 4,
                                fingerSprite);
                        equipMenu.highlighted = false;
                        Menu.shadowColor = MainCanvas.colorSlate;
                        Menu.fillColor = MainCanvas.colorTeal;
                        equipMenu.parent = listScreen;
                        equipMenu.scrollToColumn(listScreen);
                        addChild(equipMenu);
                        Screen.canvas.setScene(equipMenu);
                        equipList.setSoftKey((byte) 1, true);
                        equipList.pageSize = equipList.scrollOffset;
                    } else if (equipList.cursor != equipList.lastIndex) {
                        showUnitComparison(
                                equipList.cards[equipList.lastIndex],
                                equipList.cards[equipList.cursor],
                                listScreen);
                    }
                } else if (eventType == 1) {
                    equipList.cursor = equipList.lastIndex;
                    equipList.scrollOffset = equipList.pageSize;
                    equipList.lastIndex = -1;
                    Screen.canvas.setScene(equipMenu);
                    equipList.setSoftKey((byte) 1, false);
                }
                refreshSelection();
                return;
            }

            if (m == equipMenu) {
                if (eventType == 0) {
                    GameCanvas unit = equipList.cards[equipList.cursor];
                    if (cmd.equals(Screen.getString(0x75))) {
                        Creature.queue = new Vector<>();
                        for (int i = 0; i < Message.messages.length; i++) {
                            if (Message.messages[i] != null && Message.messages[i].state != 0) {
                                Creature.queue.addElement(Message.messages[i]);
                            }
                        }
                        if (Creature.queue.size() > 0) {
                            buildPagedPopup(Screen.getString(0x75),
                                    ((Message) Creature.queue.elementAt(0)).describe(), (byte) 4, m);
                            return;
                        }
                    } else {
                        if (cmd.equals(Screen.getString(0x3B))) {
                            if (unit.hand.size() <= 0 && Item.pool.size() <= 0) {
                                return;
                            }
                            openSubMenu((byte) 2, equipMenu, unit);
                            return;
                        }
                        if (cmd.equals(Screen.getString(0x2D))) {
                            equipList.setSoftKey((byte) 1, true);
                            equipList.lastIndex = equipList.cursor;
                            listScreen.onEnter();
                            Screen.canvas.setScene(listScreen);
                            return;
                        }
                        if (cmd.equals(Screen.getString(0x2C))) {
                            openUnitMenu(unit, m);
                            return;
                        }
                        if (cmd.equals(Screen.getString(0x67))) {
                            String hint = Screen.formatString(0x68, unit.type.label + " " + unit.race.text);
                            equipList.setSoftKey((byte) 1, false);
                            equipMenu = null;
                            currentPlayer = unit;
                            levelBox = buildListItem(null, hint, listScreen, listScreen);
                            return;
                        }
                        if (cmd.equals("升级")) {
                            System.out.println("player.level : " + unit.turn);
                            if (unit.turn < GameCanvas.getMaxLevel() - 1) {
                                currentPlayer = unit;
                                loadTask.setOrder(11);
                                new Thread(loadTask).start();
                                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                                PaymentForm.pause(300L);
                                autoSave = true;
                                return;
                            }
                            showMessage("您已经达到最高级别!", m, null, 1500, 0);
                        }
                    }
                    return;
                }
                if (eventType == 1) {
                    equipList.setSoftKey((byte) 1, false);
                    equipMenu = null;
                }
                return;
            }

            if (tradeBox != null && m == tradeTabs) {
                if (eventType != 2 && eventType != 3) {
                    if (eventType == 0) {
                        if (tradeList.items == null || tradeList.items.size() <= 0) {
                            return;
                        }
                        if (mergeMode == 1) {
                            setTradeActive(true);
                        }
                        tradeTabs.lastIndex = tradeTabs.cursor;
                        tradeTabs.cursor = tradeTabs.lastIndex;
                        tradeTabs.focused = false;
                        tradeTabs.active = false;
                        tradeList.focused = true;
                        tradeList.active = true;
                        if (mainMenu != null) {
                            mainMenu.focused = true;
                        }
                    }
                } else {
                    if (tradeTabs.lastIndex >= 0) {
                        return;
                    }
                    Vector cards;
                    if ((cards = listCards(tradeTabs.cursor, tradeBox.currentCard)).size() <= 0) {
                        tradeTabs.cursor = (tradeTabs.cursor + 1) % 2;
                        return;
                    }
                    if (tradeTabs.cursor == 0) {
                        tradeList.showCaret = false;
                    } else {
                        tradeList.showCaret = true;
                    }
                    fillCardData(tradeBox.currentCard, cards, true, tradeList);
                    setTradeActive(false);
                }
                tradeList.setCards(cellLabels, cellIcons, cellTexts, true,
                        0, tradeList.targetY,
                        listWidth,
                        tradeList.height,
                        0, 0,
                        fingerSprite, true);
                mainMenu.focused = tradeList.highlighted = tradeList.focused;
                tradeBox.onEnter();
                tradeBox.repaintPending = false;
                return;
            }
            if (tradeBox != null && m == tradeList) {
                if (eventType != 2 && eventType != 3) {
                    if (eventType == 0 || eventType == 1) {
                        if (eventType == 0) {
                            Item item = (Item) tradeList.items.elementAt(tradeList.cursor);
                            String label = item.template.label;
                            if (mergeMode == 1) {
                                if (tradeTabs.cursor == 0) {
                                    short price = item.template.price;
                                    if (GameCanvas.gold < price) {
                                        showMessage(Screen.getString(0x36), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    if (Item.pool.size() >= 20
                                            && tradeBox.currentCard.hand.size() >= 6) {
                                        showMessage(Screen.formatString(0x42, Screen.getString(0x3B)), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    buyBox = buildListItem(null,
                                            label + Screen.formatString(0x5D, String.valueOf(price)),
                                            tradeBox, tradeBox);
                                } else {
                                    buyBox = buildListItem(null,
                                            Screen.formatStrings(0x44, new String[]{Screen.getString(0x3E), label}),
                                            tradeBox, tradeBox);
                                }
                            } else if (mergeMode == 2) {
                                if (tradeTabs.cursor == 0) {
                                    if (tradeBox.currentCard.hand.size() >= 6) {
                                        showMessage(Screen.getString(0x35), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    buyBox = buildListItem(null,
                                            Screen.formatStrings(0x44, new String[]{Screen.getString(0x5E), label}),
                                            tradeBox, tradeBox);
                                } else {
                                    if (Item.pool.size() >= 20) {
                                        showMessage(Screen.formatString(0x42, Screen.getString(0x3B)), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    buyBox = buildListItem(null, Screen.formatString(0x5F, label), tradeBox, tradeBox);
                                }
                            }
                        } else if (eventType == 1) {
                            focusTradeTabs();
                            return;
                        }
                    }
                } else {
                    setTradeActive(true);
                }
                tradeBox.onEnter();
                tradeBox.repaintPending = false;
                return;
            }
            if (m == buyBox) {
                boolean done = false;
                int keepCursor = -1;
                int keepScroll = 0;
                if (eventType == 0) {
                    Screen.canvas.setScene(buyBox.backScreen);
                    Item item = (Item) tradeList.items.elementAt(tradeList.cursor);
                    short price = item.template.price;
                    GameCanvas owner = tradeBox.currentCard;
                    if (mergeMode == 1) {
                        if (tradeTabs.cursor == 0) {
                            boolean added = owner.addCardToHand(item);
                            GameCanvas.gold -= price;
                            // A full hand sends the bought card to the shared pool
                            if (!added) {
                                Item.pool.addElement(item);
                                showMessage(
                                        Screen.getString(0x35) + "\n" + Screen.formatString(0x37, Screen.getString(0x3B)),
                                        tradeBox, tradeBox,
                                        800, 0);
                            }
                            keepCursor = tradeList.cursor;
                            keepScroll = tradeList.scrollOffset;
                        } else {
                            if ((GameCanvas.gold += Item.getSellValue(item)) >= 9999999) {
                                GameCanvas.gold = 9999999;
                            }
                            owner.hand.removeElement(item);
                            if (owner.hand.size() == 0) {
                                done = true;
                            }
                        }
                        tradeCells[0].setTitled(null, String.valueOf(GameCanvas.gold), centerX, -1);
                    } else if (mergeMode == 2) {
                        if (tradeTabs.cursor == 0) {
                            owner.hand.addElement(item);
                            Item.pool.removeElementAt(tradeList.cursor);
                            if (Item.pool.size() == 0) {
                                done = true;
                            }
                        } else {
                            Item.pool.addElement(item);
                            owner.hand.removeElement(item);
                            if (owner.hand.size() == 0) {
                                done = true;
                            }
                        }
                    }
                    owner.selectPlayableCard();
                    if (done) {
                        focusTradeTabs();
                        tradeTabs.cursor = (tradeTabs.cursor + 1) % 2;
                    }
                    fillCardData(tradeBox.currentCard, listCards(tradeTabs.cursor, owner), true, tradeList);
                    tradeList.setCards(cellLabels, cellIcons, cellTexts, true,
                            0, tradeList.targetY,
                            listWidth,
                            tradeList.height,
                            0, 0,
                            fingerSprite, true);
                    if (keepCursor != -1) {
                        tradeList.cursor = keepCursor;
                        tradeList.scrollOffset = keepScroll;
                    }
                    setTradeActive(!done);
                }
                buyBox = null;
                return;
            }
            if (m == tradeBox && eventType == 1) {
                if (tradeBox.currentCard != null) {
                    tradeBox.currentCard.selectPlayableCard();
                }
                if (equipList != null) {
                    refreshSelection();
                }
                if (equipMenu != null) {
                    equipMenu.onEnter();
                    equipMenu.repaintPending = false;
                }
                tradeTabs = null;
                tradeList = null;
                tradeCells = null;
                tradeBox = null;
                clearPanels();
                return;
            }
            if (m == listScreen && eventType == 1) {
                equipList = null;
                equipInfo = null;
                equipSlot = null;
                listScreen = null;
                clearPanels();
                return;
            }
            if (m == mergeBox && eventType == 1) {
                if (equipList != null) {
                    refreshSelection();
                }
                mergeBox.currentCard.selectPlayableCard();
                mergeBox.header.selectPlayableCard();
                mergeSlots = null;
                mergeCursor = null;
                mergeBox = null;
                if (mode != 20) {
                    showUnitActions(this.activeUnit);
                    if (closeWarn != null) {
                        closeWarn.finishOnBack = true;
                        return;
                    }
                }
                return;
            }
            if (m == mergeCursor) {
                if (eventType != 2 && eventType != 3) {
                    if (eventType == 0) {
                        if (!mergeSlots[0].selecting && !mergeSlots[1].selecting) {
                            int other = mergeSlots[0].highlighted ? 1 : 0;
                            int canScroll = 1;
                            if (mergeSlots[other].count >= 6) {
                                canScroll = 0;
                            }
                            for (int i = 0; i < mergeSlots.length; i++) {
                                mergeSlots[i].highlighted = !mergeSlots[i].highlighted;
                                mergeSlots[i].selecting = mergeSlots[i].highlighted;
                                if (mergeSlots[i].selecting) {
                                    if (canScroll != 0) {
                                        mergeSlots[i].recalcScroll();
                                    }
                                    mergeSlots[i].focused = true;
                                    mergeCursor.cursor = i;
                                } else {
                                    mergeSlots[i].focused = false;
                                }
                            }
                            mergeCursor.setSoftKey((byte) 1, true);
                        } else {
                            GameCanvas from;
                            GameCanvas to;
                            int fromIndex;
                            int toIndex;
                            if (mergeCursor.cursor == 0) {
                                from = mergeBox.header;
                                to = mergeBox.currentCard;
                                fromIndex = mergeSlots[1].cursor;
                                toIndex = mergeSlots[0].cursor;
                            } else {
                                from = mergeBox.currentCard;
                                to = mergeBox.header;
                                fromIndex = mergeSlots[0].cursor;
                                toIndex = mergeSlots[1].cursor;
                            }
                            // 0 = appended to the other hand, 1 = swapped, -1 = nothing moved
                            int relocated;
                            if (fromIndex >= 0 && fromIndex < from.hand.size()
                                    && toIndex >= 0 && toIndex <= to.hand.size()) {
                                if (toIndex >= to.hand.size()) {
                                    Item cardItem = (Item) from.hand.elementAt(fromIndex);
                                    to.hand.addElement(cardItem);
                                    from.hand.removeElementAt(fromIndex);
                                    relocated = 0;
                                } else {
                                    Item dragged = (Item) from.hand.elementAt(fromIndex);
                                    Item swapped = (Item) to.hand.elementAt(toIndex);
                                    from.hand.setElementAt(swapped, fromIndex);
                                    to.hand.setElementAt(dragged, toIndex);
                                    relocated = 1;
                                }
                            } else {
                                relocated = -1;
                            }

                            fillCardData(mergeBox.currentCard, mergeBox.currentCard.hand, true, mergeSlots[0]);
                            mergeSlots[0].setCards(cellLabels, cellIcons, cellTexts, true,
                                    0, mergeSlots[0].targetY,
                                    listWidth, mergeSlots[0].height,
                                    0, 0, fingerSprite, true);

                            fillCardData(mergeBox.header, mergeBox.header.hand, true, mergeSlots[1]);
                            mergeSlots[1].setCards(cellLabels, cellIcons, cellTexts, true,
                                    0, mergeSlots[1].targetY,
                                    listWidth, mergeSlots[1].height,
                                    0, 0, fingerSprite, true);

                            mergeSlots[0].highlighted = mergeSlots[1].highlighted = false;
                            mergeSlots[0].focused = mergeSlots[1].focused = false;

                            int oldCursor = mergeCursor.cursor;
                            if (mergeCursor.cursor == 0 && mergeSlots[1].count > 0) {
                                mergeCursor.cursor = 1;
                            } else if (mergeCursor.cursor == 1 && mergeSlots[0].count > 0) {
                                mergeCursor.cursor = 0;
                            }
                            if (oldCursor != mergeCursor.cursor) {
                                if (relocated == 1) {
                                    mergeSlots[mergeCursor.cursor].cursor = fromIndex;
                                }
                                int lenCur = mergeSlots[mergeCursor.cursor].count;
                                if (relocated == 0) {
                                    mergeSlots[mergeCursor.cursor].cursor = ((fromIndex - 1) + lenCur) % lenCur;
                                }
                            } else {
                                mergeSlots[mergeCursor.cursor].cursor = toIndex;
                            }
                            int side = mergeCursor.cursor;
                            if (mergeSlots[side].cursor >= mergeSlots[side].pageSize) {
                                mergeSlots[side].scrollOffset = (mergeSlots[side].cursor - mergeSlots[side].pageSize) + 1;
                            }
                            mergeSlots[side].focused = true;
                            mergeSlots[side].highlighted = true;
                            mergeSlots[0].selecting = mergeSlots[1].selecting = false;
                            mergeCursor.setSoftKey((byte) 1, false);
                        }
                    } else if (eventType == 1) {
                        if (mergeSlots[0].selecting || mergeSlots[1].selecting) {
                            Screen.canvas.setScene(mergeBox);
                            int side = mergeCursor.cursor;
                            mergeSlots[side].selecting = false;
                            mergeSlots[side].recalcScroll();
                            mergeSlots[0].highlighted = mergeSlots[1].highlighted = false;
                            mergeSlots[0].focused = mergeSlots[1].focused = false;
                            int next = mergeCursor.cursor = mergeCursor.cursor == 0 ? 1 : 0;
                            mergeSlots[next].highlighted = true;
                            mergeSlots[next].focused = true;
                        }
                        mergeCursor.setSoftKey((byte) 1, false);
                    }
                } else {
                    mergeCursor.cursor = mergeSlots[0].count != 0 && !mergeSlots[1].selecting ? mergeCursor.cursor : 1;
                    mergeCursor.cursor = mergeSlots[1].count != 0 && !mergeSlots[0].selecting ? mergeCursor.cursor : 0;
                    if (!mergeSlots[0].selecting && !mergeSlots[1].selecting
                            && mergeSlots[0].count > 0 && mergeSlots[1].count > 0) {
                        for (int i = 0; i < mergeSlots.length; i++) {
                            mergeSlots[i].focused = false;
                            mergeSlots[i].highlighted = false;
                        }
                        mergeSlots[mergeCursor.cursor].highlighted = true;
                        mergeSlots[mergeCursor.cursor].focused = true;
                    }
                }
                mergeBox.onEnter();
                mergeBox.repaintPending = false;
                return;
            }
            if (m == closeWarn && eventType == 1) {
                if (mode == 3) {
                    if (closeWarn.finishOnBack) {
                        setSubState((byte) 0);
                        this.activeUnit.setActive();
                        clearSelection();
                        clearPanels();
                        closeWarn = null;
                        return;
                    }
                    this.activeUnit.setTile(touchX, touchY);
                    units = sortUnits(units);
                    centerOn(this.activeUnit);
                    needsRedraw = true;
                }
                return;
            }

            if (m == bagList && eventType == 1) {
                bagList = null;
                return;
            }
            if (m == actionBar) {
                Screen.canvas.clearInput();
                int length = carouselCells.length;
                for (int i = 0; i < length; i++) {
                    carouselCells[i].sliding = false;
                    carouselCells[i].state = 3;
                    carouselCells[i].scrollOffset = 0;
                    carouselCells[i].cursor = 0;
                    carouselCells[i].scrollVelocity = 0;
                }
                if (eventType == 2) {
                    int next;
                    if ((next = index + 1) >= length) {
                        next = 0;
                    }
                    carouselCells[next].targetX = carouselCells[next].width;
                    carouselCells[next].drawX = carouselCells[next].targetX - carouselCells[next].width;
                    carouselCells[next].state = 0;
                    carouselCells[next].sliding = true;
                    carouselCells[index].targetX = 0;
                    carouselCells[index].drawX = carouselCells[index].targetX - carouselCells[next].width;
                    carouselCells[index].state = 0;
                    return;
                }
                if (eventType == 3) {
                    int next;
                    if ((next = index - 1) < 0) {
                        next = length - 1;
                    }
                    carouselCells[next].targetX = -carouselCells[next].width;
                    carouselCells[next].drawX = carouselCells[next].targetX + carouselCells[next].width;
                    carouselCells[next].state = 0;
                    carouselCells[next].sliding = true;
                    carouselCells[index].targetX = 0;
                    carouselCells[index].drawX = carouselCells[index].targetX + carouselCells[next].width;
                    carouselCells[index].state = 0;
                }
                return;
            }
            if (carouselCells != null && m == carouselCells[2]) {
                if (eventType == 0) {
                    Item item = (Item) m.items.elementAt(m.cursor);
                    BattleScreen self = this;
                    self.buildUnitMenu(item, -1, false);
                    mainMenu.parent = panel;
                    mainMenu.scrollToColumn(panel);
                    mainMenu.setSoftKey((byte) 0, false);
                    Screen.canvas.setScene(mainMenu);
                }
                return;
            }
            if (m == panel) {
                panel = null;
                infoBar = null;
                actionBar = null;
                carouselCells = null;
                return;
            }
            if (m == sellPanel) {
                if (eventType != 3 && eventType != 2) {
                    return;
                }
                refreshPopup(false, true);
                return;
            }
            if (m == mainMenu) {
                if (eventType == 0 && sellPanel != null) {
                    Item item = (Item) sellPanel.items.elementAt(sellPanel.cursor);
                    currentItem = item;
                    if (actionKind != 3 && actionKind != 4 && actionKind != 5) {
                        if (actionKind == 1) {
                            if (item.template.hasFlag(26)) {
                                clearGrid(fogMap, 0);
                                needsRedraw = true;
                                Screen.canvas.setScene(this);
                                this.activeUnit.setActive();
                                clearSelection();
                                setSubState((byte) 0);
                                cameraView.setSequence(savedStages[0]);
                                closeWarn = null;
                                clearPanels();
                                return;
                            }
                            startMove((byte) 2,
                                    GameCanvas.getCardValue(item, 4),
                                    GameCanvas.getCardValue(item, 5),
                                    (byte) 7);
                            return;
                        }
                        this.activeUnit.playCard(item);
                        sellPanel.items.removeElementAt(sellPanel.cursor);
                        sellPanel.items.insertElementAt(item, 0);
                        refreshPopup(true, false);
                        if (GameCanvas.getCardValue(item, 7) == 5) {
                            return;
                        }
                        startMove((byte) 0, -1, -1, (byte) 6);
                        return;
                    }
                    String actionWord = Screen.getString(0x32);
                    if (actionKind == 4) {
                        actionWord = Screen.getString(0x31);
                    } else if (actionKind == 3) {
                        actionWord = Screen.getString(0x30);
                    }
                    sellBox = buildListItem(null,
                            Screen.formatStrings(0x44, new String[]{actionWord, item.template.label}), null, m);
                    return;
                }
                clearPanels();
                return;
            }
            if (m == sellBox) {
                if (eventType == 0) {
                    if (actionKind == 3) {
                        GameCanvas.useCard(this.activeUnit, currentItem, true);
                        this.activeUnit.setActive();
                        Screen.canvas.setScene(this);
                        clearSelection();
                        mode = 0;
                        onUpdate();
                        sellBox = null;
                        bagList = null;
                        closeWarn = null;
                        clearPanels();
                        return;
                    }
                    if (actionKind == 4) {
                        this.activeUnit.playCard(currentItem);
                        this.activeUnit.refreshStats();
                        if (sellPanel != null) {
                            sellPanel.items.removeElementAt(sellPanel.cursor);
                            sellPanel.items.insertElementAt(currentItem, 0);
                        }
                    } else if (actionKind == 5) {
                        this.activeUnit.removeCard(currentItem, true, false);
                        sellPanel.items = this.activeUnit.hand;
                        if (this.activeUnit.hand.size() <= 0) {
                            sellBox = null;
                            bagList = null;
                            clearPanels();
                            showUnitActions(this.activeUnit);
                            return;
                        }
                    }
                    refreshPopup(true, true);
                    Screen.canvas.setScene(sellBox.backScreen);
                }
                sellBox = null;
                return;
            }

            if (m == helpBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                }
                return;
            }
            if (m == confirmBox) {
                if (eventType == 1) {
                    boolean oldSnd = MainCanvas.musicFlags[0];
                    boolean changed = false;
                    for (int i = 0; i < choiceBoxes.length; i++) {
                        boolean newVal = choiceBoxes[i].cursor == 0;
                        if (newVal != MainCanvas.musicFlags[i]) {
                            MainCanvas.musicFlags[i] = newVal;
                            changed = true;
                        }
                    }
                    if (changed) {
                        MainCanvas.writeRecord("dorvator", 0, encodeSettings());
                        if (oldSnd != MainCanvas.musicFlags[0]) {
                            if (!MainCanvas.musicFlags[0]) {
                                MainCanvas.stopMusic();
                                return;
                            }
                            if (sceneMode == 11) {
                                MainCanvas.playMusic(getMode(), 0);
                                return;
                            }
                            if (sceneMode == 4) {
                                MainCanvas.playMusic(0, 0);
                                return;
                            }
                        }
                    }
                    confirmBox = null;
                    choiceBoxes = null;
                }
                return;
            }
            if (m == overwriteBox) {
                if (eventType == 0) {
                    startNewGame(slotList.cursor, true);
                }
                overwriteBox = null;
                return;
            }
            if (m == saveSlotBox) {
                if (eventType == 0) {
                    int slot = slotList.cursor;
                    // An empty slot starts right away, a used one asks before overwriting
                    if (recordFlags[slot] == -1) {
                        startNewGame(slot, true);
                        return;
                    }
                    overwriteBox = buildListItem(null, Screen.getString(0x5C), m.parent, m);
                    return;
                }
                saveSlotBox = null;
                slotList = null;
                slotInfo = null;
                return;
            }
            if (m == loadSlotBox) {
                if (eventType == 0) {
                    int slot = slotList.cursor;
                    byte[] data = null;
                    try {
                        data = MainCanvas.readRecord("dorvator", slotList.cursor + 2);
                    } catch (Exception e) {
                    }
                    if (data != null) {
                        currentSlot = (byte) slot;
                        loadState(data, true);
                    }
                    return;
                }
                loadSlotBox = null;
                slotList = null;
                slotInfo = null;
                return;
            }

            if (m == slotList) {
                if (eventType != 2 && eventType != 3) {
                    return;
                }
                slotInfo.setTitled(null, slotLabels[index], listWidth,
                        (Menu.margin << 1) + MainCanvas.baseLineHeight * 3 + 2);
                slotInfo.onEnter();
                return;
            }

            if (m == rebuildBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    restarted = true;
                    hasSaved = true;
                    startNewGame(-1, false);
                    closeWarn = null;
                }
                rebuildBox = null;
                return;
            }
            if (m == loadBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    byte[] data = cachedSave;
                    if (data == null) {
                        data = MainCanvas.readRecord("dorvator", 1);
                    }
                    loadState(data, false);
                    closeWarn = null;
                }
                loadBox = null;
                return;
            }

            if (m == listBox) {
                if (eventType != 2 && eventType != 3) {
                    return;
                }
                if (listMode == 1) {
                    listPrompt.setTitled(null, Screen.getString(index + 78), listWidth, listPrompt.height);
                } else if (listMode == 4) {
                    String text = ((Message) Creature.queue.elementAt(index)).describe();
                    listPrompt.setLabeled(null, null, text, listWidth, listPrompt.height, (byte) 2);
                }
                listPrompt.onEnter();
                return;
            }
            if (m == itemPicker) {
                if (eventType == 0) {
                    Message message = (Message) Creature.queue.elementAt(listBox.cursor);
                    if (message != null) {
                        message.state = 1;
                        showNotice(Screen.getString(0x33) + Screen.getString(0x73), message.title);
                    }
                }
                Creature.queue = null;
                itemPicker = null;
                listBox = null;
                listPrompt = null;
                return;
            }

            if (m == resetBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    restartLevel();
                    closeWarn = null;
                }
                resetBox = null;
                return;
            }
            if (m == importBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    quitLevel();
                    closeWarn = null;
                }
                importBox = null;
                return;
            }
            if (m == notice) {
                if (eventType == 0) {
                    Screen.canvas.stopRunning((byte) 1);
                }
                notice = null;
                return;
            }

            if (m.type == 7) {
                Screen.canvas.setScene(this);
                Screen.canvas.clearInput();
                return;
            }
            if (cmd == null || eventType != 0) {
                return;
            }

            if (cmd.equals(Screen.getString(0x22))) {
                notice = buildListItem(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x20))) {
                confirmBox = buildChooser(m, (byte) 0);
                return;
            }
            if (cmd.equals(Screen.getString(0x21))) {
                Screen.getString(0x4D);
                buildPagedPopup(Screen.getString(0x21),
                        "示例工作室\n客服电话：\n000-00000000\n客服邮箱：\nservice@studio.example",
                        (byte) 3, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x96))) {
                buildPagedPopup(Screen.getString(0x96), Screen.getString(0x97), (byte) 2, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x23))) {
                buildPagedPopup(Screen.getString(0x23), Screen.getString(0x4E), (byte) 1, m);
                return;
            }
            if (cmd.equals("QQ游戏中心")) {
                UrlOpener opener = new UrlOpener(Screen.canvas, 0);
                new Thread(opener).start();
                PaymentForm.pause(300L);
                return;
            }
            if (cmd.equals("积分查询")) {
                ScoreCanvas.open(GameMIDlet.instance, Screen.canvas, this, 1);
            }
            if (cmd.equals(Screen.getString(0x1F))) {
                Screen.canvas.setScene(this);
                resetGame(true);
                this.currentSlot = -1;
                this.lastEvent = 0;
                this.slotIndex = 0;
                this.level = 0;
                this.filterKind = -1;
                this.lastTab = 0;
                this.counters[0] = 0;
                this.mapId = 0;
                Creature.resetReady();
                Message.clearStates();
                // Keeps the loading screen up while the world is rebuilt
                this.loading = true;
                Screen.canvas.repaintNow();
                this.loadWorld(true);
                this.pendingSlot = 0;
                this.loading = false;
                return;
            }
            if (cmd.equals(Screen.getString(0x65))) {
                Creature.pool = Creature.getSummons(this.slotIndex);
                this.openListPicker(m, Creature.pool);
            }
            if (cmd.equals(Screen.getString(0x73))) {
                Creature.queue = Creature.getEffects(this.slotIndex);
                buildPagedPopup(Screen.getString(0x73),
                        ((Message) Creature.queue.elementAt(0)).describe(),
                        (byte) 4,
                        m);
                itemPicker.setSoftKey((byte) 0, true);
                itemPicker.onUpdate();
            }
            if (cmd.equals(Screen.getString(0x48))) {
                resetBox = buildListItem(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x49))) {
                if (helpBox != null) {
                    helpBox.setSoftKey((byte) 0, false);
                    helpBox.scrollToColumn(m);
                    addChild(helpBox);
                    Screen.canvas.setScene(helpBox);
                }
                return;
            }
            if (cmd.equals(Screen.getString(0x5A))) {
                saveSlotBox = buildSaveMenu(cmd, (byte) 0);
                saveSlotBox.scrollToColumn(m);
                Screen.canvas.setScene(saveSlotBox);
                return;
            }
            if (cmd.equals(Screen.getString(0x1C))) {
                rebuildBox = buildListItem(null, Screen.getString(0x7F), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x1E))) {
                loadSlotBox = buildSaveMenu(cmd, (byte) 0);
                loadSlotBox.scrollToColumn(m);
                Screen.canvas.setScene(loadSlotBox);
                return;
            }
            if (cmd.equals(Screen.getString(0x1D))) {
                if (this.sceneMode == 4) {
                    Screen.canvas.setScene(this);
                    byte[] data = cachedSave;
                    if (data == null) {
                        data = MainCanvas.readRecord("dorvator", 1);
                    }
                    loadState(data, false);
                    return;
                }
                loadBox = buildListItem(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x3F))) {
                openEquipList((byte) 1);
                return;
            }
            if (cmd.equals(Screen.getString(0x3A))) {
                openEquipList((byte) 0);
                return;
            }
            if (cmd.equals(Screen.getString(0x77))) {
                this.resetSlots();
                this.hudPanel = new Menu((byte) 15, 15, 15);
                hudPanel.maxHeight = screenHeight;
                Menu titleBar = this.buildTitleBar(Screen.getString(0x77));
                this.hudPanel.addChild(titleBar, 0, 0, 0);
                int y = 0 + titleBar.height;

                this.infoPanel = new Menu((byte) 1, 14, 15);
                this.updateStatusText();
                this.infoPanel.focused = false;
                this.infoPanel.visible = false;
                Menu.textColor = MainCanvas.colorYellow;
                Menu.fillColor = MainCanvas.colorIndigo;
                Menu.shadowColor = MainCanvas.colorOchre;
                this.hudPanel.addChild(infoPanel, 0, y, 0);
                int listTop = y + infoPanel.height;

                this.labelPanel = new Menu((byte) 11, 12, 15);
                this.labelPanel.setCards(buildStatLabels(), null, null,
                        true, 0, listTop,
                        screenWidth, screenHeight - listTop,
                        0, 0,
                        null, true);
                labelPanel.visible = false;
                Menu.shadowColor = MainCanvas.colorDark;
                Menu.fillColor = MainCanvas.colorDark;
                this.hudPanel.addChild(labelPanel, 0, listTop, 0);

                this.hudPanel.locked = true;
                this.hudPanel.scrollToColumn(m);
                this.hudPanel.setSoftKey((byte) 1, true);
                this.hudPanel.setSoftKey((byte) 0, true);
                Screen.canvas.setScene(this.hudPanel);
                return;
            }
            if (cmd.equals(Screen.getString(0x4A))) {
                importBox = buildListItem(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2A))) {
                showMenu(collectTargets(this.activeUnit, (byte) 0), (byte) 2, true, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2B))) {
                showMenu(collectTargets(this.activeUnit, (byte) 2), (byte) 1, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x30))) {
                showMenu(filterUnits(this.activeUnit, this.activeUnit.hand, (byte) 3), (byte) 3, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x31))) {
                showMenu(filterUnits(this.activeUnit, this.activeUnit.hand, (byte) 4), (byte) 4, true, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x32))) {
                showMenu(filterUnits(this.activeUnit, this.activeUnit.hand, (byte) 5), (byte) 5, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2D))) {
                startMove((byte) 3, 1, 1, (byte) 9);
                return;
            }
            if (cmd.equals(Screen.getString(0x2C))) {
                openUnitMenu(this.activeUnit, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2E))) {
                GameCanvas unit = this.activeUnit;
                int count = 0;
                byte[] tabExists = new byte[tabLabels.length];
                if (filterUnits(unit, unit.hand, (byte) 3).size() > 0) {
                    count++;
                    tabExists[0] = 0;
                }
                if (filterUnits(unit, unit.hand, (byte) 4).size() > 0) {
                    tabExists[count++] = 1;
                }
                if (filterUnits(unit, unit.hand, (byte) 5).size() > 0) {
                    tabExists[count++] = 2;
                }
                byte[] tabs = new byte[count];
                System.arraycopy(tabExists, 0, tabs, 0, count);
                bagList = createMenu(tabs, tabLabels, this.activeUnit.sprite, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x29)) || cmd.equals(Screen.getString(0x2F))) {
                Screen.canvas.setScene(this);
                if (cmd.equals(Screen.getString(0x29))) {
                    bossLocked = true;
                    if (this.tileMap[cursorY][cursorX] == 111 && !PaymentForm.isBought(5)) {
                        showNotice("已锁", "无法打开，请先开启高级宝箱功能！");
                        bossLocked = false;
                    }
                }
                stageOpened = true;
                this.activeUnit.setActive();
                this.clearSelection();
                this.hoverUnit = this.unitAt(cursorX, cursorY);
                mode = 0;
                this.onUpdate();
                return;
            }
            if (cmd.equals("开放等级")) {
                if (!PaymentForm.isBought(1)) {
                    loadTask.setOrder(2);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                    return;
                }
                showNotice("开放等级", "不能重复购买!");
            }
            if (cmd.equals("双倍经验")) {
                if (!PaymentForm.isBought(2)) {
                    loadTask.setOrder(3);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                    return;
                }
                showNotice("双倍经验", "您已打开双倍经验");
            }
            if (cmd.equals("换取金币")) {
                loadTask.setOrder(4);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.pause(300L);
                return;
            }
            if (cmd.equals("耐久修复")) {
                loadTask.setOrder(5);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.pause(300L);
                return;
            }
            if (cmd.equals("全体复活")) {
                loadTask.setOrder(6);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.pause(300L);
                autoSave = true;
                return;
            }
            if (cmd.equals("完全成长")) {
                if (!PaymentForm.isBought(3)) {
                    loadTask.setOrder(7);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                    return;
                }
                showNotice("完全成长", "请不要重复购买!");
                return;
            }
            if (cmd.equals("提高合成率")) {
                if (!PaymentForm.isBought(4)) {
                    loadTask.setOrder(8);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                    return;
                }
                showNotice("提高合成率", "请不要重复购买!");
                return;
            }
            if (cmd.equals("高级武器")) {
                if (Item.pool.size() >= 20) {
                    showNotice((String) null, Screen.formatString(0x42, Screen.getString(0x3B)));
                    return;
                }
                openWeaponShop(m);
                return;
            }
            if (cmd.equals("宝箱钥匙")) {
                if (!PaymentForm.isBought(5)) {
                    loadTask.setOrder(10);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.pause(300L);
                    return;
                }
                showNotice("宝箱钥匙", "请不要重复购买!");
                return;
            }
            if (!cmd.equals(Screen.getString(0x90))) {
                return;
            }
            // Offers only the purchases that have not been bought yet
            Vector routeVector = new Vector<>();
            if (!PaymentForm.isBought(1)) {
                routeVector.addElement("开放等级");
            }
            if (!PaymentForm.isBought(2)) {
                routeVector.addElement("双倍经验");
            }
            if (!PaymentForm.isBought(3)) {
                routeVector.addElement("完全成长");
            }
            if (!PaymentForm.isBought(4)) {
                routeVector.addElement("提高合成率");
            }
            if (!PaymentForm.isBought(5)) {
                routeVector.addElement("宝箱钥匙");
            }
            routeVector.addElement("换取金币");
            routeVector.addElement("耐久修复");
            routeVector.addElement("全体复活");
            String[] all = new String[routeVector.size()];
            routeVector.copyInto(all);
            buildOptionMenu(this, all, null);
            return;
        } catch (Exception e) {
            return;
        }
    }
}
