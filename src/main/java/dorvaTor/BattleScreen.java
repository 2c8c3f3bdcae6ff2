package dorvaTor;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.score.PaymentForm;

// Main game screen: resource loading, the world map and the battle map.
public final class BattleScreen extends GameBase {
    private PaymentForm loadTask = null;
    private Sprite alphaSprite;
    public Sprite fingerSprite;
    public Sprite dialogForm;
    public Sprite equipSprite;
    public Sprite2 cornerSet;
    public Sprite2 iconSet2;
    private Sprite2 iconSet;
    public Sprite2 buttonsSet;
    public Sprite2 sideArrowSet;
    public Sprite2 arrowSet;
    public Sprite2 attackMarker;
    public Sprite2 hoverMarker;
    public Sprite[] frames;
    private Sprite stageSprite;
    private Sprite stageOverlay;
    public Sprite2 cameraView;
    private Sprite2 style;
    public Sprite2 missSet;
    public Vector units = new Vector<>();
    public GameCanvas activeUnit;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit;
    public GameCanvas attackerUnit;
    public GameCanvas defenderUnit;
    private GameCanvas focusUnit;
    private boolean dialogOpen;
    private byte subKind;
    private GameCanvas pendingUnit2;
    public GameCanvas currentUnit;
    public GameCanvas leaderUnit;
    public GameCanvas supportUnit;
    public GameCanvas partnerUnit;
    public GameCanvas enemyUnit;
    private GameCanvas lastHitUnit;
    public boolean cutsceneStarted = false;
    public int selectedIndex;
    public GameCanvas[] candidates;

    // Height kept free below the world map view; taller screens get 45
    public static byte BASE_ID = 38;

    public int screenWidth2;
    public int viewHeight;
    private int focusX;
    private int focusY;
    private byte pendingMode;
    public byte mode;
    private byte previousMode;
    private byte filterKind = -1;
    public static byte pageIndex = 0;
    public static byte subPageIndex = 0;
    public byte[] optionFlags = {0, 0, 1};
    private byte cursorStep = 3;
    public byte activeSide;
    public byte turnPhase;
    public byte turnStep;
    public boolean locked;
    public boolean busy;
    private boolean needsRedraw;
    public boolean battleOver;
    public boolean playerWon;
    public boolean enemyTurn;
    private boolean menuVisible;
    public boolean animating;
    private int targetScrollX;
    private int targetScrollY;
    private byte scrollSpeed;
    public byte difficulty;
    private static boolean soundOn;
    private byte[] settingFlags = {1, 0, 0};
    private int mapOffsetX;
    private int mapOffsetY;
    public int turnCount;
    public int roundCount;
    private int progress;
    public long startTime;
    public long elapsedTime;
    private long startTick;
    private long frameTick;
    private long idleSince;
    private boolean showGrid;
    private boolean blinkOn;
    private int blinkTimer;
    private boolean scrolling;
    private int scrollTimer;
    private boolean keyHeld;
    private boolean keyRepeat;
    private int repeatTimer;
    private byte repeatKey;
    public Effect effect;
    private Effect pendingEffect;
    private byte effectStep;
    private Sprite[] tileImages;
    private byte[][] tileData;
    public byte[][] mapData;
    public int mapWidth;
    public int mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
    private byte cursorX;
    private byte cursorY;
    private byte lastCursorX;
    private byte lastCursorY;
    private long keyTime;
    private long lastKeyTime;
    private Sprite worldSprite;
    private Sprite[] worldTiles;
    private Sprite worldIcon;
    private AnimatedSprite stageAnim;
    public Sprite[] buttonImages;
    public Sprite[] iconImages;
    public static int buttonWidth = 24;
    private byte slotIndex;
    private byte messageId;
    public byte pendingSlot = -1;
    private byte pendingKey = -1;
    private byte lastEvent = -1;
    private byte[] extraData;

    // Cheat codes matched against the typed digits (see onKey)
    private static String[] cheatCodes = {"1248124821", "18241824"};
    private StringBuffer keyBuffer = new StringBuffer();
    private int idleDelay = 1500;
    private int idleTime = 0;
    private ActionRunner actionRunner;
    private boolean saving;
    private boolean loading;
    public Menu mainMenu;
    private String levelName;
    public byte[][] fogMap;
    private byte[][] fogMask;
    private Sprite[] portraits = new Sprite[40];
    public Menu popupMenu;
    private Menu[] subMenus;
    private Menu itemMenu;
    private Menu equipMenu;
    private Menu shopMenu;
    private byte menuLevel;
    private Menu statusMenu;
    private Menu unitMenu;
    private Menu actionMenu;
    private Menu attackMenu;
    private Menu magicMenu;
    private Menu tradeMenu;
    private Menu infoMenu;
    private Menu confirmMenu;
    public boolean showHelp = true;
    public String[] tipTexts = {GameBase.getString(7), GameBase.getString(8), GameBase.getString(9),
            GameBase.getString(10), GameBase.getString(11), GameBase.getString(12), GameBase.getString(13),
            GameBase.getString(14), GameBase.getString(15), GameBase.getString(16),
            GameBase.getString(17), GameBase.getString(18), GameBase.getString(19), GameBase.getString(20),
            GameBase.getString(21)};
    private String[] commandLabels = {GameBase.getString(44), GameBase.getString(59), "\u5347\u7ea7",
            GameBase.getString(117), GameBase.getString(45), GameBase.getString(103)};
    private String[] confirmLabels = {GameBase.getString(58), GameBase.getString(119)};
    private String[] optionLabels = {GameBase.getString(100), GameBase.getString(61)};
    private String[] toggleLabels = {GameBase.getString(61), GameBase.getString(62)};
    private String[] rankLabels = {GameBase.decorate(38, GameBase.getString(15)),
            GameBase.decorate(38, GameBase.getString(39)), GameBase.getString(40)};
    private String[] sideLabels = {GameBase.getString(25), GameBase.getString(26)};
    private String[] titleLabels = {GameBase.getString(29), GameBase.getString(30), GameBase.getString(31),
            GameBase.getString(35), GameBase.getString(32), "QQ\u6e38\u620f\u4e2d\u5fc3",
            "\u79ef\u5206\u67e5\u8be2", GameBase.getString(33), GameBase.getString(150), GameBase.getString(34)};
    private String[] titleLabelsNoContinue = {GameBase.getString(30), GameBase.getString(31),
            GameBase.getString(35), GameBase.getString(32), "QQ\u6e38\u620f\u4e2d\u5fc3", "\u79ef\u5206\u67e5\u8be2",
            GameBase.getString(33), GameBase.getString(150), GameBase.getString(34)};
    private String[] pauseLabels = {GameBase.getString(72), GameBase.getString(73), GameBase.getString(28),
            GameBase.getString(144), GameBase.getString(35), GameBase.getString(32), GameBase.getString(74)};
    private String[] statusLabels;
    private String[] difficultyLabels;
    private String[] actionLabels;
    public byte[] statusOrder;
    private byte[] itemOrder;
    private byte[] equipOrder;
    private String[] slotLabels;
    private static byte[] recordFlags;
    private static byte[] slotSides;
    private static byte[] slotDifficulties;
    private byte selectedSlot;
    private static byte[] saveBuffer = null;
    private boolean saveDirty;
    private Menu saveMenu;
    private Menu loadMenu;
    private Menu slotMenu;
    private Menu deleteMenu;
    private byte[][] cursorSequences;
    private byte sequenceIndex;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private static boolean firstRun;
    private static short recordVersion;
    private String[] messageLines;
    private int messageIndex;
    private Sprite messageIcon;
    private GameCanvas messageUnit;
    public static Vector eventQueue = new Vector<>();
    public static Vector pendingEvents = new Vector<>();
    private boolean eventRunning;
    private boolean eventDone;
    private int[] battleStats;
    private static byte[][] growthTable;
    private int pageCount;
    private int pageSize;
    public boolean aiThinking;
    private GameCanvas[][] unitGrid;
    private byte gridState;
    private int pathLength;
    private int pathIndex;
    private int pathTimer;
    private GameCanvas pathUnit;
    private GameCanvas pathTarget;
    private GameCanvas[] attackTargets;
    private GameCanvas[] supportTargets;
    private GameCanvas bestTarget;
    private int[][] moveCosts;
    private int bestX;
    private int bestY;
    private int bestScore;
    private byte aiStep;
    private byte aiMode;
    public boolean replaying;
    private Vector moveHistory;
    public boolean fastMode;
    private boolean timerRunning;
    private long timerStart;
    private long timerNow;
    private boolean timerExpired;
    private int timeLimit;
    private int timeLeft;
    public boolean dragging;
    private int dragX;
    private int dragY;
    private Menu shopItemMenu;
    private Menu sellMenu;
    private Menu buyMenu;
    private Menu upgradeMenu;
    private Menu weaponMenu;
    private Menu armorMenu;
    private Menu skillMenu;
    private Menu storeMenu;
    private Menu exchangeMenu;
    private Menu rankMenu;
    private Menu helpMenu;
    private byte menuMode;
    private Menu listMenu;
    private Menu detailMenu;
    private Menu costMenu;
    private Menu[] listMenus;
    private byte listIndex;
    private Menu noticeMenu;
    private Menu rewardMenu;
    private Menu levelUpMenu;
    private Menu[] rewardMenus;
    private Menu resultMenu;
    private Menu[] resultMenus;
    private Menu victoryMenu;
    private Menu defeatMenu;
    public Menu infoPanel;
    private Menu titleMenu;
    private Menu optionMenu;
    private Menu aboutMenu;
    private Menu exitMenu;
    private Menu[] titleMenus;
    private String[] helpPages;
    private String[] aboutPages;
    private Sprite[] titleImages;
    private Image backBuffer;
    private Graphics backGraphics;
    private boolean[] tileDirty;
    private boolean[] tileVisible;
    private int bufferX;
    private int bufferY;
    private int bufferWidth;
    private int bufferHeight;
    private int bufferOffsetX;
    private int bufferOffsetY;
    private int bufferCols;
    private int bufferRows;
    private int bufferTileX;
    private int bufferTileY;
    private int[] lineBuffer;
    private Vector damageTexts;
    private boolean shaking;
    private boolean flashing;
    private byte shakeStep;
    private byte flashStep;
    private byte flashColor;
    private Vector effects;
    private Effect[] effectSlots;
    private short effectTimer;
    private int effectCount;
    private Menu rankListMenu;
    private Menu scoreMenu;
    private Menu pointsMenu;
    private Menu centerMenu;
    private Menu exchangeGoldMenu;
    private Menu premiumMenu;
    private Menu buyConfirmMenu;
    private Menu buyResultMenu;
    private Vector rankEntries;
    private static int killCount = 0;
    private static int lossCount = 0;
    public static int score = 0;
    private static int bonusScore = 0;
    private static int totalScore = 0;
    public static int goldCount = 0;
    public static int gemCount = 0;
    private static int rankPosition = -1;

    public BattleScreen() {
        String[] altPauseLabels = {GameBase.getString(72), GameBase.getString(73), GameBase.getString(148),
                GameBase.getString(144), GameBase.getString(35), GameBase.getString(32), GameBase.getString(74)};
        statusLabels = new String[]{GameBase.getString(41), GameBase.getString(42), GameBase.getString(43),
                GameBase.getString(44), GameBase.getString(45), GameBase.getString(46), GameBase.getString(47)};
        difficultyLabels = new String[]{GameBase.getString(48), GameBase.getString(49), GameBase.getString(50)};
        actionLabels = new String[]{GameBase.getString(58), GameBase.getString(119), GameBase.getString(63),
                GameBase.getString(101), GameBase.getString(115), GameBase.getString(90), GameBase.getString(30),
                "\u6362\u53d6\u91d1\u5e01", "\u9ad8\u7ea7\u6b66\u5668", GameBase.getString(74)};
        statusOrder = new byte[]{1, 5, 6, 4, 2, 7, 3};
        itemOrder = new byte[]{8, 9, 10, 11, 12};
        equipOrder = new byte[]{8, 10, 9, 12, 14, 13};
        selectedSlot = -1;
        saveDirty = false;
        cursorSequences = new byte[][]{{0, 1}, {2, 3}, {0, 1}, {2}};
        battleStats = new int[3];
        pageCount = 1;
        pageSize = 8;
        replaying = false;
        backBuffer = null;
        backGraphics = null;
        tileDirty = null;
        tileVisible = null;
        bufferX = 0;
        bufferY = 0;
        bufferWidth = 0;
        bufferHeight = 0;
        bufferOffsetX = 0;
        bufferOffsetY = 0;
        lineBuffer = new int[32];
        screenWidth2 = screenWidth;
        viewHeight = screenHeight;
        focusX = screenWidth2 >> 1;
        focusY = viewHeight >> 1;
        if (viewHeight >= 260) {
            BASE_ID = 45;
        }
        pendingMode = 3;
        loadTask = new PaymentForm(GameBase.canvas, this);
    }

    // Loads all shared resources, reporting progress as it goes
    public final void loadResources() {
        try {
            setProgress(0);
            MainCanvas.initPacks();
            int si = 0;
            while (si < 5) {
                MainCanvas.loadPack(false, si);
                setProgress(si + 2);
                si++;
            }
            setProgress(18);
            MainCanvas.initMusicFlags();
            setProgress(28);
            Menu.theme = this;
            GameCanvas.world = this;
            Algorithm.game = this;
            TileInfo.world = this;
            ActionRunner.screen = this;
            MainCanvas.hud = this;
            MainCanvas.loadLevelData("/fe");
            setProgress(30);
            MainCanvas.loadCharSets();
            setProgress(32);
            iconSet2 = new Sprite2("item");
            setProgress(34);
            iconSet = new Sprite2("letter");
            setProgress(36);
            cameraView = new Sprite2("cursor");
            cameraView.setSequence(cursorSequences[0]);
            // Shares the cursor frames but plays another sequence
            style = new Sprite2(cameraView);
            style.setSequence(cursorSequences[3]);
            Sprite missFrame = Sprite.tryLoad("miss");
            missSet = new Sprite2(new Sprite[]{missFrame});
            setProgress(38);
            buttonsSet = new Sprite2("buttons");
            setProgress(40);
            arrowSet = new Sprite2("arrow");
            setProgress(42);
            sideArrowSet = new Sprite2("side_arrow");
            attackMarker = new Sprite2("effud");
            Sprite[] hoverFrames = new Sprite[8];
            int hf = 0;
            while (hf < hoverFrames.length) {
                // Only slots 0, 1 and 3 are loaded; the others are transformed copies
                if ((hf == 0) || (hf == 1) || (hf == 3)) {
                    hoverFrames[hf] = Sprite.tryLoad("menu_0" + hf);
                }
                hf++;
            }
            hoverFrames[2] = new Sprite(hoverFrames[0], 1);
            hoverFrames[5] = new Sprite(hoverFrames[0], 2);
            hoverFrames[7] = new Sprite(hoverFrames[0], 8);
            hoverFrames[6] = new Sprite(hoverFrames[1], 2);
            hoverFrames[4] = new Sprite(hoverFrames[3], 1);
            hoverMarker = new Sprite2(hoverFrames);
            frames = new Sprite[8];
            int ff = 0;
            while (ff < frames.length) {
                if (ff == 4) {
                    // Slot 4 is a transformed copy of slot 3
                    frames[4] = new Sprite(frames[3], 1);
                } else {
                    frames[ff] = Sprite.tryLoad("menubar_0" + ff);
                }
                ff++;
            }
            setProgress(46);
            fingerSprite = Sprite.tryLoad("finger");
            dialogForm = Sprite.tryLoad("exp");
            equipSprite = Sprite.tryLoad("equip");
            setProgress(48);
            alphaSprite = Sprite.tryLoad("alpha");
            setProgress(50);
            // Corners 1..3 are transformed copies of corner 0
            Sprite[] cornerByte = new Sprite[4];
            int ci = 0;
            while (ci < cornerByte.length) {
                cornerByte[ci] = Sprite.tryLoad("corner_0" + ci);
                if (ci > 0) {
                    Sprite tmp = cornerByte[0];
                    cornerByte[1] = new Sprite(tmp, 1);
                    cornerByte[2] = new Sprite(tmp, 2);
                    cornerByte[3] = new Sprite(tmp, 8);
                    break;
                }
                ci++;
            }
            cornerSet = new Sprite2(cornerByte);
            ImageCache.data = MainCanvas.readResourceBytes("all.fr");
            setProgress(60);
            ImageCache.loadAll(2);
            setProgress(68);
            new AnimatedSprite(String.valueOf(99), (byte) 0);
            new AnimatedSprite(String.valueOf(104), (byte) 0);
            new AnimatedSprite(String.valueOf(105), (byte) 0);
            new AnimatedSprite(String.valueOf(107), (byte) 0);
            new AnimatedSprite(String.valueOf(108), (byte) 0);
            new AnimatedSprite(String.valueOf(110), (byte) 0);
            new AnimatedSprite(String.valueOf(111), (byte) 0);
            new AnimatedSprite(String.valueOf(113), (byte) 0);
            new AnimatedSprite(String.valueOf(114), (byte) 0);
            new AnimatedSprite(String.valueOf(115), (byte) 0);
            new AnimatedSprite(String.valueOf(116), (byte) 0);
            new AnimatedSprite(String.valueOf(117), (byte) 0);
            new AnimatedSprite(String.valueOf(118), (byte) 0);
            new AnimatedSprite(String.valueOf(207), (byte) 0);
            new AnimatedSprite(String.valueOf(208), (byte) 0);
            new AnimatedSprite(String.valueOf(209), (byte) 0);
            new AnimatedSprite(String.valueOf(210), (byte) 0);
            setProgress(75);
            slotLabels = new String[2];
            recordFlags = new byte[2];
            int si2 = 0;
            while (si2 < 2) {
                recordFlags[si2] = -1;
                si2++;
            }
            slotDifficulties = new byte[2];
            slotSides = new byte[2];
            try {
                byte[] data = MainCanvas.readRecord("dorvator", 0);
                decodeSettings(data);
            } catch (Exception ex) {
            }
            int si3 = 0;
            while (si3 < 2) {
                byte tag = recordFlags[si3];
                if (tag == -1) {
                    slotLabels[si3] = GameBase.getString(22);
                } else {
                    slotLabels[si3] = slotLabel(slotSides[si3], true, slotDifficulties[si3]);
                }

                si3++;
            }
            GameBase.canvas.clearInput();
            setProgress(100);
            MainCanvas.playMusic(0, 0);
            setMainState((byte) 4);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // Drops the world map sprites and images to free memory
    private void clearCaches() {
        Object keyEvent = null;
        if (GameCanvas.checkKey0()) {
            return;
        }
        worldSprite = null;
        worldTiles = null;
        worldIcon = null;
        stageAnim = null;
        buttonImages = null;
        iconImages = null;
        System.gc();
        System.gc();
    }

    // For state 80, drops the cached AnimatedSprite entries 100..122
    private static void clearCachedKeys(int state2) {
        if (state2 != 80) {
            return;
        }
        int i = 100;
        do {
            String key = String.valueOf(i);
            AnimatedSprite.frameCache.remove(key);
            AnimatedSprite.dataCache.remove(key);
            i++;
        } while (i <= 122);
        System.gc();
    }

    public final void setPendingKey(byte key) {
        Object keyEvent = null;
        if (GameCanvas.checkKey0()) {
            return;
        }
        locked = false;
        pendingKey = key;
    }

    // On the world map: clears the stages up to lastEvent and reapplies the saved flags
    private void restoreMarkers() {
        if (mode == 20) {
            int idx = 0;
            do {
                if (idx < lastEvent) {
                    Stage.stages[idx] = null;
                    idx++;
                    continue;
                }
                break;
            } while (true);

            Stage.currentIndex = lastEvent;
            if (extraData != null) {
                int id = 0;
                do {
                    if (id < extraData.length) {
                        Stage.setFlag(id, extraData[id]);
                        id++;
                        continue;
                    } else return;
                } while (true);
            }
        }
    }

    // Moves the stage marker and the cursor to the current world map slot
    public final void refreshCursor() {
        if (mode == 20) {
            stageAnim.setPosition(Creature.getStat(slotIndex, (byte) 0), Creature.getStat(slotIndex, (byte) 1));
            cameraView.setOffset(Creature.getStat(slotIndex, (byte) 0), Creature.getStat(slotIndex, (byte) 1));
        }
    }

    // Switches to the world map and loads its images
    private void loadWorld(boolean buildUnits) {
        stageSprite = null;
        stageOverlay = null;
        portraits = null;
        eventQueue = new Vector<>();
        hoverUnit = null;
        defenderUnit = null;
        lastHitUnit = null;
        activeSide = 0;
        viewHeight = screenHeight - BASE_ID;
        focusY = viewHeight >> 1;
        pendingMode = 11;
        mode = 20;
        resetBattle();
        ImageCache.releaseKinds();
        tileImages = null;
        System.gc();
        // Without a single world image, four quarter images are used
        if (worldSprite == null) {
            worldSprite = Sprite.tryLoad("world");
        }
        if (worldSprite == null) {
            worldTiles = new Sprite[4];
            int wi = 0;
            while (wi < 4) {
                System.gc();
                Thread.yield();
                worldTiles[wi] = Sprite.tryLoad("world" + wi);
                wi++;
            }
        }
        System.gc();
        if (worldIcon == null) {
            worldIcon = Sprite.tryLoad("worldicon");
        }
        if (stageAnim == null) {
            stageAnim = new AnimatedSprite(String.valueOf(207), (byte) 0);
            stageAnim.setFrame(0);
        }
        if (buttonImages == null) {
            Sprite2 emActor = new Sprite2("em");
            buttonWidth = emActor.cellHeight;
            buttonImages = emActor.frames;
        }
        mapPixelWidth = screenWidth;
        mapPixelHeight = screenHeight;
        if (worldSprite != null) {
            mapPixelWidth = worldSprite.width;
            mapPixelHeight = worldSprite.height;
        } else if (worldTiles != null) {
            mapPixelWidth = worldTiles[0].width + worldTiles[1].width;
            mapPixelHeight = worldTiles[0].height + worldTiles[2].height;
        }
        setViewTarget(Creature.getStat(slotIndex, (byte) 0),
                Creature.getStat(slotIndex, (byte) 1));
        refreshCursor();
        if (Creature.isSpecialId(filterKind)) {
            locked = true;
            busy = true;
        }
        if (buildUnits) {
            Stage.loadScene(-1, lastEvent, true);
        }
        pendingSlot = -1;
        messageId = slotIndex;
        onUpdate();
        GameBase.canvas.clearInput();
        MainCanvas.playMusic(5, 0);
    }

    // World map input: pointer taps, moving between slots, and confirming a slot
    private void handleInput() {
        if (MainCanvas.pointerPending) {
            int i = 0;
            while (i < Creature.creatures.length) {
                if ((Creature.creatures[i] != null) && (i != 0)) {
                    int gx = Creature.getStat(i, (byte) 0);
                    int gy = Creature.getStat(i, (byte) 1);
                    if ((gx == -1) && (gy == -1)) {
                        // skip invisible slots
                    } else {
                        if (worldIcon != null) {
                            gx += worldIcon.width >> 1;
                            gy += worldIcon.height >> 1;
                        }
                        if (Creature.creatures[i].ready != 0) {
                            int tx = MainCanvas.pointerX - mapOffsetX;
                            int ty = MainCanvas.pointerY - mapOffsetY;
                            if (Math.abs(gx - tx) < 20) {
                                if (Math.abs(gy - ty) < 20) {
                                    messageId = (byte) i;
                                    cameraView.setOffset(
                                            Creature.getStat(messageId, (byte) 0),
                                            Creature.getStat(messageId, (byte) 1));
                                    GameBase.canvas.onKeyDown(16);
                                    break;
                                }
                            }
                        }
                    }
                }
                i++;
            }
            MainCanvas.pointerPending = false;
        }
        if (!GameBase.canvas.isPressed(4) && !GameBase.canvas.isPressed(1)) {
            if (!GameBase.canvas.isPressed(8) && !GameBase.canvas.isPressed(2)) {
                if (GameBase.canvas.isPressed(16)) {
                    if (messageId != slotIndex) {
                        if (loadTask == null) {
                            loadTask = new PaymentForm(GameBase.canvas, this);
                        }
                        if (!(loadTask.isReady())) {
                            loadTask.setStep(1);
                            new Thread(loadTask).start();
                            Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                            PaymentForm.pause(300L);
                            return;
                        }
                        pendingSlot = messageId;
                        slotIndex = messageId;
                        if (stageAnim != null) {
                            stageAnim.setPosition(Creature.getStat(slotIndex, (byte) 0),
                                    Creature.getStat(slotIndex, (byte) 1));
                        }
                    } else {
                        // Builds the action menu for the current slot
                        byte[] pendingBool;
                        int pendingFrame = 0;
                        byte[] hist = new byte[actionLabels.length];
                        boolean hadOperator = false;
                        Creature currentOperator = Creature.find(slotIndex);
                        if ((currentOperator != null)
                                && (currentOperator.itemIds != null)) {
                            hadOperator = true;
                        }
                        if (hadOperator) {
                            pendingBool = hist;
                            int hi = pendingFrame;
                            pendingFrame++;
                            pendingBool[hi] = (byte) 0;
                            byte[] pendingBool2 = hist;
                            int hi2 = pendingFrame;
                            pendingFrame++;
                            pendingBool2[hi2] = (byte) 1;
                        } else {
                            byte[] pendingBool3 = hist;
                            int hi3 = pendingFrame;
                            pendingFrame++;
                            pendingBool3[hi3] = (byte) 2;
                            if ((currentOperator != null)
                                    && (currentOperator.spellIds != null)) {
                                hadOperator = true;
                            } else {
                                hadOperator = false;
                            }
                            if (hadOperator) {
                                byte[] pendingBool4 = hist;
                                int hi4 = pendingFrame;
                                pendingFrame++;
                                pendingBool4[hi4] = (byte) 3;
                            }
                            if ((currentOperator != null)
                                    && (currentOperator.effectIds != null)) {
                                hadOperator = true;
                            } else {
                                hadOperator = false;
                            }
                            if (Creature.getEffects(slotIndex).size() > 0) {
                            } else {
                                hadOperator = false;
                            }
                            if (hadOperator) {
                                byte[] pendingBool5 = hist;
                                int hi5 = pendingFrame;
                                pendingFrame++;
                                pendingBool5[hi5] = (byte) 4;
                            }
                            byte[] pendingBool6 = hist;
                            int hi6 = pendingFrame;
                            pendingFrame++;
                            pendingBool6[hi6] = (byte) 5;
                            byte[] pendingBool7 = hist;
                            int hi7 = pendingFrame;
                            pendingFrame++;
                            pendingBool7[hi7] = (byte) 6;
                            byte[] pendingBool8 = hist;
                            int hi8 = pendingFrame;
                            pendingFrame++;
                            pendingBool8[hi8] = (byte) 7;
                            byte[] pendingBool9 = hist;
                            int hi9 = pendingFrame;
                            pendingFrame++;
                            pendingBool9[hi9] = (byte) 8;
                            byte[] pendingBool10 = hist;
                            int hi10 = pendingFrame;
                            pendingFrame++;
                            pendingBool10[hi10] = (byte) 9;
                        }
                        String[] nodeAux = new String[pendingFrame];
                        int ni = 0;
                        while (ni < nodeAux.length) {
                            nodeAux[ni] = actionLabels[hist[ni]];
                            ni++;
                        }
                        createMenu(null, nodeAux, stageAnim, this);
                        return;
                    }
                }
                return;
            }
            messageId = (byte) Creature.nextSlot(1, (int) messageId);
            cameraView.setOffset(Creature.getStat(messageId, (byte) 0),
                    Creature.getStat(messageId, (byte) 1));
            return;
        }
        messageId = (byte) Creature.nextSlot(-1, (int) messageId);
        cameraView.setOffset(Creature.getStat(messageId, (byte) 0),
                Creature.getStat(messageId, (byte) 1));
    }

    private void paintWorld(Graphics g) {
        if (worldSprite != null) {
            worldSprite.draw(g, mapOffsetX, mapOffsetY);
        } else if (worldTiles != null) {
            worldTiles[0].draw(g, mapOffsetX, mapOffsetY);
            worldTiles[1].draw(g, mapOffsetX + worldTiles[0].width, mapOffsetY);
            worldTiles[2].draw(g, mapOffsetX, mapOffsetY + worldTiles[0].height);
            worldTiles[3].draw(g, mapOffsetX + worldTiles[0].width, mapOffsetY + worldTiles[0].height);
        }
        int i = 0;
        while (i < Creature.creatures.length) {
            if (Creature.creatures[i] != null) {
                int gx = Creature.getStat(i, (byte) 0);
                int gy = Creature.getStat(i, (byte) 1);
                if ((gx == -1) && (gy == -1)) {
                } else {
                    if (Creature.creatures[i].ready != 0) {
                        if (worldIcon != null) {
                            worldIcon.drawWithAnchor(g, mapOffsetX + gx, mapOffsetY + gy, 0);
                        }
                    }
                    if (Creature.creatures[i].ready == 1) {
                        int shadowOff = 0;
                        if (showGrid) {
                            shadowOff = 2;
                        }
                        attackMarker.drawFrame(g, 0, mapOffsetX + gx + (worldIcon.width >> 1) - 1,
                                mapOffsetY + gy + (worldIcon.height >> 1) + shadowOff, 17);
                    }
                }
            }
            i++;
        }
        if (stageAnim != null) {
            stageAnim.draw(g, mapOffsetX + (worldIcon.width >> 1),
                    mapOffsetY + (worldIcon.height >> 1) + 2);
        }
        g.setClip(0, 0, screenWidth2, viewHeight);
        if ((busy) && (fingerSprite != null)) {
            int pointY = cameraView.offsetY + mapOffsetY + (worldIcon.height >> 1);
            if (slotIndex == messageId) {
                pointY -= 10;
            }
            fingerSprite.drawWithAnchor(g, cameraView.offsetX + mapOffsetX + (worldIcon.width >> 1),
                    pointY, 10);
        }
    }

    // Collects typed digits and matches them against the cheat codes: the first
    // defeats every side-2 unit, the second resets the state of every side-0 unit.
    public final void onKey(int key) {
        boolean stillValid = false;
        keyBuffer.append(key);
        String typed = keyBuffer.toString();
        int ci = 0;
        while (ci < cheatCodes.length) {
            if (typed.equals(cheatCodes[ci])) {
                if (ci == 0) {
                    if ((pendingMode == 11) && (activeSide == 0) && (mode == 0)) {
                        showPopup(GameBase.getString(89), GameBase.getString(23));
                        int k = 0;
                        while (k < units.size()) {
                            GameCanvas enemy = (GameCanvas) units.elementAt(k);
                            if (enemy.side == 2) {
                                enemy.hp = 0;
                                enemy.setBusy((byte) 1);
                            }
                            k++;
                        }
                    }
                } else if ((ci == 1) && (pendingMode == 11) && (mode == 0)) {
                    int k = 0;
                    while (k < units.size()) {
                        GameCanvas unit = (GameCanvas) units.elementAt(k);
                        if (unit.side == 0) {
                            unit.state = 0;
                        }
                        k++;
                    }
                }
            } else if (cheatCodes[ci].startsWith(typed)) {
                stillValid = true;
            }
            ci++;
        }
        if (!(stillValid)) {
            keyBuffer = new StringBuffer();
        }
    }

    // Selects the candidate whose 16x16 tile lies under the pointer
    private void selectCellAtCursor() {
        int length = candidates.length;
        int i = 0;
        while (i < length) {
            GameCanvas cand = candidates[i];
            if (i != selectedIndex) {
                int cx = mapOffsetX + (cand.tileX << 4);
                int cy = mapOffsetY + (cand.tileY << 4);
                if (MainCanvas.isPointerIn(cx, cy, 16, 16)) {
                    selectedIndex = i;
                    needsRedraw = true;
                    return;
                }
            }
            i++;
        }
    }
}
