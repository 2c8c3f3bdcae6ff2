package dorvaTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.score.PaymentForm;
import app.score.RecordStorage;
import app.score.ScoreCanvas;
import app.score.UrlOpener;

/*
 * Battle screen: per-frame update of the map cursor, unit placement,
 * the enemy turn, the player's commands and the menus opened from them.
 */
// Main game screen: resource loading, the world map and the battle map.
public final class BattleScreen extends Screen {
    private PaymentForm loadTask = null;
    private Sprite alphaSprite;
    public Sprite fingerSprite;
    public Sprite expIcon;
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
    public Sprite2 cursorSprite;
    private Sprite2 style;
    public Sprite2 missSet;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit;
    private boolean dialogOpen;
    private byte subKind;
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
    public static byte bottomPanelHeight = 38;
    public int viewWidth;
    public int viewHeight;
    private int focusX;
    private int focusY;
    public byte mode;
    private byte previousMode;
    private byte battleStage = -1;
    public static byte pageIndex = 0;
    private int maxStep = 3;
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
    private int mapOffsetX;
    private int mapOffsetY;
    public int endStep;
    public int roundCount;
    private int progress;
    public long startTime;
    public long elapsedTime;
    public long credits;
    private long startTick;
    private long idleSince;
    private boolean blinkVisible;
    private boolean blinkOn;
    private int blinkTimer;
    private boolean scrolling;
    private int scrollTimer;
    private boolean keyHeld;
    private boolean keyRepeat;
    private int repeatTimer;
    private byte repeatKey;
    private byte effectStep;
    private byte[][] tileData;
    public byte[][] mapData;
    public int mapWidth;
    public int mapHeight;
    private int mapPixelWidth;
    private int mapPixelHeight;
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
    private byte cursorSlot;
    public byte pendingSlot = -1;
    private byte pendingStage = -1;
    private byte lastEvent = -1;
    private byte[] extraData;
    // Cheat codes matched against the typed digits (see onKey)
    private static String[] cheatCodes = {"1248124821", "18241824"};
    private StringBuffer keyBuffer = new StringBuffer();
    private int idleDelay = 1500;
    private int idleTime = 0;
    private ActionRunner actionRunner;
    private boolean saving;
    public Menu mainMenu;
    private String levelName;
    public byte[][] fogMap;
    private byte[][] fogMask;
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
    private String[] buttonLabels = {Screen.getString(25), Screen.getString(26)};
    private String[] menuItemsFull = {Screen.getString(29), Screen.getString(30), Screen.getString(31),
            Screen.getString(35), Screen.getString(32), "QQ\u6e38\u620f\u4e2d\u5fc3",
            "\u79ef\u5206\u67e5\u8be2", Screen.getString(33), Screen.getString(150), Screen.getString(34)};
    private String[] menuItemsShort = {Screen.getString(30), Screen.getString(31),
            Screen.getString(35), Screen.getString(32), "QQ\u6e38\u620f\u4e2d\u5fc3", "\u79ef\u5206\u67e5\u8be2",
            Screen.getString(33), Screen.getString(150), Screen.getString(34)};
    private String[] menuItemsBasic = {Screen.getString(72), Screen.getString(73), Screen.getString(28),
            Screen.getString(144), Screen.getString(35), Screen.getString(32), Screen.getString(74)};
    private String[] actionLabels;
    private String[] slotLabels;
    private static byte[] recordFlags;
    private static byte[] slotSides;
    private static byte[] slotDifficulties;
    private byte selectedSlot;
    private boolean saveDirty;
    private Menu saveMenu;
    private Menu loadMenu;
    private Menu slotMenu;
    private Menu deleteMenu;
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
    public static Vector eventQueue = new Vector();
    public static Vector pendingEvents = new Vector();
    private boolean eventRunning;
    private boolean eventDone;
    private static byte[][] growthTable;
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
    private Vector damageTexts;
    private boolean flashing;
    private byte shakeStep;
    private byte flashStep;
    private Vector effects;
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
    private static int turnsTaken = 0;
    private static int lossCount = 0;
    public static int score = 0;
    private static int bonusScore = 0;
    private static int totalScore = 0;
    public static int goldCount = 0;
    public static int gemCount = 0;
    private static int rankPosition = -1;
	private Sprite splashSprite;
    public Vector units = new Vector(); 
	public GameCanvas currentPlayer;       
	public GameCanvas activeUnit2;
	public GameCanvas hoverUnit2;        
	private GameCanvas lastUnit;           
	private boolean pendingAttack;           
	private byte animStep;                 
	private GameCanvas activeUnit;        
	public GameCanvas attackerUnit;       
	public GameCanvas primaryUnit;    
	public GameCanvas defenderUnit;   
 	private byte mode2; 
	private byte returnMode; 
	public static byte pageCount = 0; 
	public byte turnNumber; 
	public boolean confirmed; 
    public boolean inBattle;
	private boolean pendingRetreat; 
	public boolean paused;                      
	private int touchX, touchY;
	public byte statusFlags;  
    private static boolean hasSaved; 
    public int cursorX, cursorY;   
	public long frameTick;
	private long lastRefreshTick;
	private long lastBlinkTick;
	private long lastStepTick;         
	private boolean showingLoadScreen;
	private boolean showingBanner;
	private int bannerStep; 
	private boolean showingOverlay;
	private boolean overlayEnabled;
	private int overlayStep;          
	private byte dialogStep;     
	public Item currentItem;             
	private Item chosenCommand;           
	private byte maxDeployed;                      
	private int noticeTicks = 1500; 
	private int titleStep = 0;
	private ActionRunner pendingDialog;
	public Menu pendingPopup; 
	public boolean autoSave = true;
    public byte[] loadedBytes; 
	private boolean pendingSave;
	private byte[][] cursorSequences;
	private int visibleLines; 
	private int scrollIndex; 
	private static boolean wrapped;
	private static short fadeLevel; 
	private String[] lines; 
	private int pauseTicks; 
	private Sprite portraitSprite; 
	public static Vector globalSprites = new Vector(); 
	public static Vector pendingSprites = new Vector(); 
	private boolean bossLocked; 
	private boolean stageOpened;
	private int[] counters;
	private static byte[][] eventData; 	
    public boolean centered; 
	private byte aiState;
	private int aiPhase;
	private GameCanvas bestAttackTarget;
	private GameCanvas bestSupportTarget;
	private GameCanvas[] ownUnits;
	private GameCanvas[] enemyUnits;
	private int[][] scores;
	public boolean turnDone;
	public boolean shaking;
	private long shakeDuration; 
    private int flashTicks;
	public boolean tintOn; 
	private int blinkTick;
	private Menu exitBox; 
	private Menu closeBox; 
	private Menu bagList; 
	public Menu closeWarn; 
	private Vector pendingList; 
	private boolean placementPhase; 
	private byte deployLeft, deployRight; 
	private byte deployedCount; 
	private static int bonusPercent = 0;
    private static int maxScoreB = 0; 
    public Sprite markerSprite;
    private Sprite titleSprite;
    private GameCanvas savedUnit;
    public GameCanvas focusUnit;
    private byte stageId = -1;
    public byte level;
    public boolean suspended;
    private byte endCount;
    private long phaseStartTick;
    public boolean turnEnded;
    public boolean turnStarted;
    private long tileMaskLow;
    private long tileMaskHigh;
    public static int tileSize = 24;
    private boolean areaAttack;
    private boolean areaKilled;
    public Menu menu;
    private Sprite[] icons = new Sprite[40];
    private String[] names;
    private byte loadedSlot;
    private int minStep = 1;
    public Menu helpBox;
    private static int damageTaken = 0;
    public static int comboCount = 0;
    public static int bestScore = 0;
    private static int scoreSlot = -1;
    public GameCanvas selectedUnit2;
    public GameCanvas secondaryUnit;
    public byte[] sideOfType = {0, 0, 1};
    private byte actionKind;
    private byte[][] path;
    public byte[][] tileMap;
    public int cols;
    private byte deployX;
    private byte deployY;
    private byte mapPalette;
    private long endTick;
    public Sprite[] iconSprites;
    private byte[][] fogGrid;
    private boolean noShakeX;
    private int flashColor;
    private int tintColor;
    private byte listMode;
    public GameCanvas companionUnit;
    public GameCanvas pendingUnit;
    public GameCanvas previousUnit;
    public boolean ready = false;
    public boolean battleEnded;
    private byte lastTab;
    public byte mapId;
    public Sprite[] tileImages;
    public Menu confirmBox;
    private Menu[] choiceBoxes;
    private Menu itemPicker;
    private Menu listBox;
    private Menu listPrompt;
    private Menu notice;
    private Menu overwriteBox;
    private Menu importBox;
    private Menu rebuildBox;
    private Menu loadBox;
    private Menu resetBox;
    private Menu sellBox;
    private Menu buyBox;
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
    private byte currentSlot;
    private static byte[] cachedSave = null;
    private Menu saveSlotBox;
    private Menu slotInfo;
    private Menu loadSlotBox;
    private Menu slotList;
    private Menu shopBox;
    private Menu itemBox;
    private Menu itemDetail;
    private Menu sellConfirm;
    private Menu levelBox;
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
    private Menu panel;
    private Menu infoBar;
    private Menu actionBar;
    private Menu[] carouselCells;
    private String[] cellLabels;
    private String[] cellTexts;
    private Sprite[] cellIcons;
    private Vector pickCandidates;
    private Item[] slots;
    private short comboBonus;
    private int minCost;
    private Menu hudPanel;
    private Menu confirmPanel;
    private Menu labelPanel;
    private Menu pickPanel;
    private Menu pickList;
    private Menu craftBox;
    private Menu craftCursor;
    private Vector craftList;
    public GameCanvas selectedUnit;
    public GameCanvas cursorUnit;
    public int screenHeight2;
    public boolean isIntro;
    private byte[] sides = {1, 0, 0};
    private int bufHeight;
    private byte lastStage = -1;
    private int portraitHeight;
    // ── Константы записи ────────────────────────────────────────
    private static final String RECORD_NAME = "dorvator";
    private int lineHeight;
    private int maxScore;
    private int targetX;
    private int targetY;
    private boolean[] dirtyColumns;
    private byte sideCount = 3;
    private String[] commandLabels = {getString(61), getString(62)};
    private int aiIndex;
    private byte savedX;
    private byte savedY;
    private Vector sortedUnits;
    public Sprite[] numberSprites;
    public Sprite2 effectSprites;
    public Sprite2 mapSprites;
    private int tileTypeCount;
    public boolean autoCenter = true;
    public String[] labels = {Screen.getString(7), Screen.getString(8), Screen.getString(9), Screen.getString(10),
            Screen.getString(11), Screen.getString(12), Screen.getString(13), Screen.getString(14),
            Screen.getString(15), Screen.getString(16), Screen.getString(17), Screen.getString(18),
            Screen.getString(19), Screen.getString(20), Screen.getString(21)};
    private String[] unitTabLabels = {Screen.formatString(38, Screen.getString(15)),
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
    private Image mapBuffer;
    private Graphics mapBufferGraphics;
    private boolean[] dirtyRows;
    private int bufferColumns;
    private int bufferViewWidth;
    private int bufferViewHeight;
    private int[] columnTiles;
    public static byte sharedState = 0;
    public static byte sharedSubState = 0;
    private boolean flipped;

    public BattleScreen() {
        names = new String[]{Screen.getString(41), Screen.getString(42), Screen.getString(43),
                Screen.getString(44), Screen.getString(45), Screen.getString(46), Screen.getString(47)};
        tabLabels = new String[]{Screen.getString(48), Screen.getString(49), Screen.getString(50)};
        actionLabels = new String[]{Screen.getString(58), Screen.getString(119), Screen.getString(63),
                Screen.getString(101), Screen.getString(115), Screen.getString(90), Screen.getString(30),
                "\u6362\u53d6\u91d1\u5e01", "\u9ad8\u7ea7\u6b66\u5668", Screen.getString(74)};
        // Stat keys index both labels and the iconSet frames.
        personalStatKeys = new byte[]{1, 5, 6, 4, 2, 7, 3};
        combatStatKeys = new byte[]{8, 9, 10, 11, 12};
        itemStatKeys = new byte[]{8, 10, 9, 12, 14, 13};
        selectedSlot = -1;
        saveDirty = false;
        // Cursor sequences: 0 for plain pointing, 1 for choosing a target, 2 for moving, 3 for
        // style.
        cursorSequences = new byte[][]{{0, 1}, {2, 3}, {0, 1}, {2}};
        counters = new int[3];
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
        columnTiles = new int[32];
        // The view starts at full screen. The battle and world screens shrink it by
        // bottomPanelHeight.
        viewWidth = screenWidth;
        viewHeight = screenHeight;
        focusX = viewWidth >> 1;
        focusY = viewHeight >> 1;
        if (viewHeight >= 260) {
            bottomPanelHeight = 45;
        }
        mode2 = 3;
        loadTask = new PaymentForm(Screen.canvas, this);
    }

    // Loads all shared resources, reporting progress as it goes
    public final void loadResources() {
        try {
            setProgress(0);
            MainCanvas.initPacks();
            int si = 0;
            // Packs 0..4, reported as progress 2..6.
            while (si < 5) {
                MainCanvas.loadPack(false, si);
                setProgress(si + 2);
                si++;
            }
            setProgress(18);
            MainCanvas.initMusicFlags();
            setProgress(28);
            Menu.battleScreen = this;
            GameCanvas.world = this;
            ScriptTask.game = this;
            TileInfo.world = this;
            ActionRunner.screen = this;
            MainCanvas.battleScreen = this;
            MainCanvas.loadLevelData("/fe");
            setProgress(30);
            MainCanvas.loadCharSets();
            setProgress(32);
            iconSet2 = new Sprite2("item");
            setProgress(34);
            iconSet = new Sprite2("letter");
            setProgress(36);
            cursorSprite = new Sprite2("cursor");
            cursorSprite.setSequence(cursorSequences[0]);
            // Shares the cursor frames but plays another sequence
            style = new Sprite2(cursorSprite);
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
            // The empty slots become transformed copies of 0, 1 and 3, so those three must load
            // first.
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
            expIcon = Sprite.tryLoad("exp");
            equipSprite = Sprite.tryLoad("equip");
            setProgress(48);
            alphaSprite = Sprite.tryLoad("alpha");
            setProgress(50);
            // Corners 1..3 are transformed copies of corner 0
            Sprite[] corners = new Sprite[4];
            int ci = 0;
            while (ci < corners.length) {
                corners[ci] = Sprite.tryLoad("corner_0" + ci);
                // On the second pass, slots 1..3 are replaced by transformed copies of corner 0
                // and the loop ends.
                if (ci > 0) {
                    Sprite corner = corners[0];
                    corners[1] = new Sprite(corner, 1);
                    corners[2] = new Sprite(corner, 2);
                    corners[3] = new Sprite(corner, 8);
                    break;
                }
                ci++;
            }
            cornerSet = new Sprite2(corners);
            ImageCache.data = MainCanvas.readResourceBytes("all.fr");
            setProgress(60);
            ImageCache.loadAll(2);
            setProgress(68);
            // Built only for their side effects; the objects are not kept.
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
            // A missing or short settings record keeps the -1 tags, so both slots show as empty.
            try {
                byte[] data = MainCanvas.readRecord(RECORD_NAME, 0);
                decodeSettings(data);
            } catch (Exception ex) {
            }
            int si3 = 0;
            while (si3 < 2) {
                byte tag = recordFlags[si3];
                if (tag == -1) {
                    slotLabels[si3] = Screen.getString(22);
                } else {
                    slotLabels[si3] = buildLabel(slotSides[si3], true, slotDifficulties[si3]);
                }

                si3++;
            }
            Screen.canvas.clearInput();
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

    // For stage 80, drops the cached AnimatedSprite entries 100..122
    private static void clearCachedKeys(int stage) {
        if (stage != 80) {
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

    public final void setPendingStage(byte stage) {
        Object keyEvent = null;
        if (GameCanvas.checkKey0()) {
            return;
        }
        locked = false;
        pendingStage = stage;
    }

    // On the world map: clears the stages up to lastEvent and reapplies the saved flags
    private void startLevel() {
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
            stageAnim.setOffset(Creature.getPosition(slotIndex, (byte) 0), Creature.getPosition(slotIndex, (byte) 1));
            cursorSprite.setOffset(Creature.getPosition(slotIndex, (byte) 0), Creature.getPosition(slotIndex, (byte) 1));
        }
    }

    // Switches to the world map and loads its images
    private void loadWorld(boolean buildUnits) {
        stageSprite = null;
        stageOverlay = null;
        icons = null;
        eventQueue = new Vector();
        hoverUnit = null;
        defenderUnit = null;
        lastHitUnit = null;
        activeSide = 0;
        // The world map leaves bottomPanelHeight free for the status bar.
        viewHeight = screenHeight - bottomPanelHeight;
        focusY = viewHeight >> 1;
        mode2 = 11;
        mode = 20;
        clearLevel();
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
            stageAnim.setAnimation(0);
        }
        if (buttonImages == null) {
            Sprite2 emSet = new Sprite2("em");
            buttonWidth = emSet.cellHeight;
            buttonImages = emSet.frames;
        }
        mapPixelWidth = screenWidth;
        mapPixelHeight = screenHeight;
        if (worldSprite != null) {
            mapPixelWidth = worldSprite.width;
            // The quarters sit as 0 and 1 side by side, with 2 below 0.
            mapPixelHeight = worldSprite.height;
        } else if (worldTiles != null) {
            mapPixelWidth = worldTiles[0].width + worldTiles[1].width;
            mapPixelHeight = worldTiles[0].height + worldTiles[2].height;
        }
        setViewTarget(Creature.getPosition(slotIndex, (byte) 0),
                Creature.getPosition(slotIndex, (byte) 1));
        refreshCursor();
        // Special stages lock input and show the finger.
        if (Creature.isSpecialId(battleStage)) {
            locked = true;
            busy = true;
        }
        // buildUnits is false when a slot load has already rebuilt the scene.
        if (buildUnits) {
            Stage.loadScene(-1, lastEvent, true);
        }
        pendingSlot = -1;
        cursorSlot = slotIndex;
        onUpdate();
        Screen.canvas.clearInput();
        MainCanvas.playMusic(5, 0);
    }

    // World map input: pointer taps, moving between slots, and confirming a slot
    private void handleInput() {
        // A tap within 20 px of a ready slot's icon centre selects that slot and fakes key 16 to
        // confirm it.
        if (MainCanvas.pointerPending) {
            int i = 0;
            while (i < Creature.creatures.length) {
                // Slot 0 cannot be tapped.
                if ((Creature.creatures[i] != null) && (i != 0)) {
                    int gx = Creature.getPosition(i, (byte) 0);
                    int gy = Creature.getPosition(i, (byte) 1);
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
                                    cursorSlot = (byte) i;
                                    cursorSprite.setOffset(
                                            Creature.getPosition(cursorSlot, (byte) 0),
                                            Creature.getPosition(cursorSlot, (byte) 1));
                                    Screen.canvas.onKeyDown(16);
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
        // Keys 4 or 1 go to the previous slot, keys 8 or 2 to the next, and key 16 confirms.
        if (!Screen.canvas.consumeTapped(4) && !Screen.canvas.consumeTapped(1)) {
            if (!Screen.canvas.consumeTapped(8) && !Screen.canvas.consumeTapped(2)) {
                if (Screen.canvas.consumeTapped(16)) {
                    // Confirming another slot travels there through pendingSlot. Confirming the
                    // current slot opens its actions.
                    if (cursorSlot != slotIndex) {
                        if (loadTask == null) {
                            loadTask = new PaymentForm(Screen.canvas, this);
                        }
                        if (!(loadTask.hasEnoughSms())) {
                            loadTask.startPayment(1);
                            new Thread(loadTask).start();
                            Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                            PaymentForm.sleep(300L);
                            return;
                        }
                        pendingSlot = cursorSlot;
                        slotIndex = cursorSlot;
                        if (stageAnim != null) {
                            stageAnim.setOffset(Creature.getPosition(slotIndex, (byte) 0),
                                    Creature.getPosition(slotIndex, (byte) 1));
                        }
                    } else {
                        // Builds the action menu for the current slot
                        int actionCount = 0;
                        byte[] actionIds = new byte[actionLabels.length];
                        boolean hasOption = false;
                        Creature place = Creature.find(slotIndex);
                        if ((place != null)
                                && (place.itemIds != null)) {
                            hasOption = true;
                        }
                        // Slots with items offer only actions 0 and 1. The others offer 2, then 3
                        // and 4 when available, then 5..9.
                        if (hasOption) {
                            actionIds[actionCount++] = 0;
                            actionIds[actionCount++] = 1;
                        } else {
                            actionIds[actionCount++] = 2;
                            if ((place != null)
                                    && (place.recruitIds != null)) {
                                hasOption = true;
                            } else {
                                hasOption = false;
                            }
                            if (hasOption) {
                                actionIds[actionCount++] = 3;
                            }
                            if ((place != null)
                                    && (place.questIds != null)) {
                                hasOption = true;
                            } else {
                                hasOption = false;
                            }
                            // Quests count only when the slot has some right now.
                            if (Creature.getQuests(slotIndex).size() > 0) {
                            } else {
                                hasOption = false;
                            }
                            if (hasOption) {
                                actionIds[actionCount++] = 4;
                            }
                            actionIds[actionCount++] = 5;
                            actionIds[actionCount++] = 6;
                            actionIds[actionCount++] = 7;
                            actionIds[actionCount++] = 8;
                            actionIds[actionCount++] = 9;
                        }
                        String[] menuLabels = new String[actionCount];
                        int i = 0;
                        while (i < menuLabels.length) {
                            menuLabels[i] = actionLabels[actionIds[i]];
                            i++;
                        }
                        createMenu(null, menuLabels, stageAnim, this);
                        return;
                    }
                }
                return;
            }
            cursorSlot = (byte) Creature.nextSlot(1, cursorSlot);
            cursorSprite.setOffset(Creature.getPosition(cursorSlot, (byte) 0),
                    Creature.getPosition(cursorSlot, (byte) 1));
            return;
        }
        cursorSlot = (byte) Creature.nextSlot(-1, cursorSlot);
        cursorSprite.setOffset(Creature.getPosition(cursorSlot, (byte) 0),
                Creature.getPosition(cursorSlot, (byte) 1));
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
                int gx = Creature.getPosition(i, (byte) 0);
                int gy = Creature.getPosition(i, (byte) 1);
                if ((gx == -1) && (gy == -1)) {
                } else {
                    // Slots with ready not 0 show an icon. Ready 1 also shows the marker, lowered
                    // 2 px while the blink is on.
                    if (Creature.creatures[i].ready != 0) {
                        if (worldIcon != null) {
                            worldIcon.drawWithAnchor(g, mapOffsetX + gx, mapOffsetY + gy, 0);
                        }
                    }
                    if (Creature.creatures[i].ready == 1) {
                        int shadowOff = 0;
                        if (blinkVisible) {
                            shadowOff = 2;
                        }
                        attackMarker.drawFrame(g, 0, mapOffsetX + gx + (worldIcon.width >> 1) - 1,
                                mapOffsetY + gy + (worldIcon.height >> 1) + shadowOff, Graphics.TOP | Graphics.HCENTER);
                    }
                }
            }
            i++;
        }
        if (stageAnim != null) {
            stageAnim.draw(g, mapOffsetX + (worldIcon.width >> 1),
                    mapOffsetY + (worldIcon.height >> 1) + 2);
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        if ((busy) && (fingerSprite != null)) {
            int pointY = cursorSprite.offsetY + mapOffsetY + (worldIcon.height >> 1);
            // The finger sits 10 px higher over the current slot.
            if (slotIndex == cursorSlot) {
                pointY -= 10;
            }
            fingerSprite.drawWithAnchor(g, cursorSprite.offsetX + mapOffsetX + (worldIcon.width >> 1),
                    pointY, Graphics.VCENTER | Graphics.RIGHT);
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
                    if ((mode2 == 11) && (activeSide == 0) && (mode == 0)) {
                        showMessage(Screen.getString(89), Screen.getString(23));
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
                } else if ((ci == 1) && (mode2 == 11) && (mode == 0)) {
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

	/**
	 * Runs once per frame and advances frameTick by 50, so the 300-tick blink flips every sixth
	 * call. mode2 picks the screen: 34 music prompt, 36 deployment, 35 unit text, 8 idle, 17 save
	 * bar, 4 title, anything else the maps.
	 */
	public final void onTick() 		{
			frameTick += 50L; 
			if (frameTick - lastBlinkTick >= 300L) {
				blinkVisible = !blinkVisible;
				lastBlinkTick = frameTick;
			}
			if (mode2 == 34) {
				// Confirm turns music on and starts the title track. Key 2048 turns music off.
				// Both go on to the title.
				if (canvas.consumeConfirm()) { 
					setMainState((byte) 4);                           
					MainCanvas.musicFlags[0]=true;
                    MainCanvas.playMusic(0, 0); 
					return;
				} else if (canvas.consumeTapped(2048)) { 
					setMainState((byte) 4);                           
					MainCanvas.musicFlags[0]=false;
				}
				return;
			}
			if (mode2 == 36) {
				boolean cursorMoved = false;
                // The left soft key acts as confirm.
                if (canvas.hasLeftCommand && canvas.consumeTapped(1024)) {
					canvas.onKeyDown(16);
					canvas.onKeyUp(1024);
				}
				// Key 2048 asks to finish deployment. It is refused while a unit is carried, and
				// on special stages until something is placed.
				if (canvas.consumeTapped(2048)) { 
					if (!placementPhase) {
						showMessage(null, Screen.getString(108)); 
						return;
					}
					if (Creature.isSpecialId(battleStage) && deployedCount <= 0) {
						showMessage(null, Screen.getString(109)); 
					    return;
					}
					exitBox = buildConfirmBox(null, Screen.getString(110), null, this);
					return;
				} else if (canvas.consumeTapped(16) || MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) {
					
					// With placementPhase true, tapping a waiting unit picks it up. With it false,
					// the carried unit is set down if no other unit is on the tile and the zone
					// count stays within maxDeployed.
					hoverUnit2 = findUnitAt(cursorX, cursorY, false);
					if (hoverUnit2 != null) { 
						if (!placementPhase) {
							GameCanvas occupant=findUnitAt(cursorX, cursorY, true);
							
							if (occupant != null) {
								//同一位置只能放置一个单位
								showMessage(null, Screen.getString(111)); 
								return;
							}
							pendingList = sortByPosition(pendingList);
						}
						// Counts units inside the 5x5 zone at deployX, deployY. The carried unit
						// already stands on the cursor tile.
						int inZone = 0;
						for (int i = 0; i < pendingList.size(); i++) { 
							GameCanvas unit = (GameCanvas) pendingList.elementAt(i);
							if (unit.tileX >= deployX && unit.tileX < deployX + 5 && unit.tileY >= deployY && unit.tileY < deployY + 5) {
						       inZone++;
							}
						}
						deployedCount = (byte) inZone;
						// Over the limit the unit stays carried.
						if (deployedCount > maxDeployed) {
							showMessage(null, Screen.getString(112)); 
							return;
						}
						placementPhase = !placementPhase; 
					}
				} else if (canvas.consumeTapped(1)) { 
                    // The cursor stays within rows deployY..deployY + 4 and columns
                    // deployLeft..deployRight - 1. These include the waiting units laid out beside
                    // the zone.
                    if (cursorY > deployY) {
						cursorY--; 
					}
					cursorMoved = true; 
				} else if (canvas.consumeTapped(2)) {
					if (cursorY < deployY + 5 - 1) {
						cursorY++; 
					}
					cursorMoved = true; 
				} else if (canvas.consumeTapped(4)) {
                    if (cursorX > deployLeft) {
						cursorX--; 
					}
					cursorMoved = true; 
				} else if (canvas.consumeTapped(8)) {
                    if (cursorX < deployRight - 1) {
						cursorX++; 
					}
					cursorMoved = true; 
				} else if (canvas.consumeTapped(524288)) { 
					if (hoverUnit2 != null) { 
						openUnitMenu(hoverUnit2, this); 
					}
				}
				
				// A pointer inside the view moves the cursor to its tile when that tile is within
				// the same bounds.
				if (cursorX != (MainCanvas.pointerX - mapOffsetX) / 16 || cursorY != (MainCanvas.pointerY - mapOffsetY) / 16) {
					if (MainCanvas.isPointerIn(0, 0, viewWidth, viewHeight)) {
						int cx=(MainCanvas.pointerX - mapOffsetX) / 16, cy=(MainCanvas.pointerY - mapOffsetY) / 16;
						if (cx >= deployLeft  && cx <= deployRight - 1) {
							if (cy >= deployY && cy <= deployY + 5 - 1) {
								cursorX = cx;
								cursorY = cy;
								cursorMoved = true; 
							}
						}
					}
				}
				
				
				if (cursorMoved) {
					cursorSprite.setOffset(cursorX << 4, cursorY << 4);
					// While nothing is carried, the unit under the cursor is tracked. While
					// carrying, the carried unit moves with the cursor.
					if (placementPhase) {
						hoverUnit2 = findUnitAt(cursorX, cursorY, false);
					} else {
						if (hoverUnit2 != null) {
							hoverUnit2.setTile(cursorX,cursorY);
						}
					}
				}
				// The view follows the centre of the cursor tile.
				mapOffsetX = clampScrollX(cursorSprite.offsetX + (16 >> 1)); 
				mapOffsetY = clampScrollY(cursorSprite.offsetY + (16 >> 1)); 
				return; 
			} else if (mode2 == 35) { 
				// Set once the last page has passed. Restores the previous screen and releases the
				// sprite that showUnitInfo held.
				if (wrapped) {
					setMainState(previousMode);
					if (pendingUnit != null) pendingUnit.sprite.state = 0; // its sprite animates again (showUnitInfo held it)
					pendingUnit = null;
					portraitSprite = null;
					lines = null;
					return; 
				}
				boolean waitForAnim = false; 
				if (pendingUnit != null) {
					// Text timing waits while the unit's sprite animation runs.
					pendingUnit.sprite.update();
					if (pendingUnit.sprite.phase != -1) {
						waitForAnim = true; 
					}
				}
				if (!waitForAnim) {
					if (pauseTicks > 0) { 
						pauseTicks--;
					}
					// Each page lasts 118 ticks: fading in until 24, shown until 84, fading out
					// until 108 and blank until 118 (see drawMessageLog).
					fadeLevel++;
					if (fadeLevel == (118)) {
						fadeLevel = 0; 
						scrollIndex += visibleLines; 
						if (scrollIndex >= lines.length) { 
							wrapped = true; 
						}
					}
				}
				return; 
			} else if (mode2 == 8) {
				return;
			} else if (mode2 == 17) { 
				// Progress rises 10 per tick. At 100 the previous screen comes back, and a pending
				// save ends the run.
				if (progress == 100) { 
					mode2 = previousMode; 
					if (mode == 20) {
						canvas.setScene(this.saveSlotBox);
					} else {
						canvas.setScene(this);
					}
					progress = 0; 
					if (pendingSave) {
						canvas.stopRunning((byte) -1);
					}
				} else {
					progress += 10; 
					if (progress >= 100) {
						progress = 100; 
					}
				}
				return;
			} else if (mode2 == 4) { 
				// Title steps: 1 and 2 show the load screen for a frame each, 3 loads the images,
				// and 4 waits for a key or tap to open the main menu.
				switch (titleStep) {
				case 0:
					titleStep++; 
					break;
				case 1:
					showingLoadScreen = true; 
					canvas.clearInput();
					titleStep++; 
					break;
				case 2:
					showingLoadScreen = true; 
					canvas.clearInput();
					titleStep++; 
					break;
				case 3: 
					loadImages(); 
					showingLoadScreen = false; 
					MainCanvas.hudVisible = true; 
					titleStep++;
					break;
				case 4:
					if (MainCanvas.consumePointer() || canvas.hasHeldKey()) {
						// The menu sits under the splash image. It goes to the bottom instead when
						// it would pass the view or the splash is 128 px wide or less.
						int menuY = focusY + (splashSprite.height >> 1) + MainCanvas.baseLineHeight - 2; 
						if (menuY > viewHeight || splashSprite.width <= 128) {
							menuY = viewHeight - 2; 
						}
						Menu softKeyMenu = new Menu((byte) 14, 15, 15);
						// With hasSaved the longer list is used; it has one more entry at the top.
						if (hasSaved) {
							softKeyMenu.setTextPanel(menuItemsFull, focusX, MainCanvas.baseLineHeight); 
						} else {
							softKeyMenu.setTextPanel(menuItemsShort, focusX, MainCanvas.baseLineHeight);  
						}
						softKeyMenu.setPosition(focusX, menuY, Graphics.BOTTOM | Graphics.HCENTER); 
						softKeyMenu.drawFrame = false;
						softKeyMenu.forceRedraw = true; 
						softKeyMenu.setParent(this); 
						softKeyMenu.setSoftKey((byte) 0, true);                   
						canvas.setScene(softKeyMenu);
					}
					break;
				default:
					break;
				}
				return;
			}
			// From here on, only while this screen is the current scene.
			if (canvas.currentScene != this) {
				return; 
			}
			if (shaking) { 
				if (frameTick - startTime >= shakeDuration) {
					shaking = false; 
				}
			}
			if (tintOn) { 
				blinkTick--; 
				if (blinkTick <= 0) {
					tintOn = false; 
				}
			}
			if (flashing) {
				flashTicks--; 
				if (flashTicks <= 0) {
					flashing = false; 
				}
			}
			// The banner lasts 7 ticks. Then the end of the stage starts, or in mode 11 the title.
			if (showingBanner) { 
				bannerStep++; 
				if (bannerStep > 6) {
					if (mode == 10 || mode == 14) {
						endStep = 1; 
					} else if (mode == 11) {
						initGame();
					}
					showingBanner = false; 
				}
				return; 
			}
			if (overlayEnabled && showingOverlay) { 
				if (overlayStep < 6) {
					overlayStep++; 
				}
			}
			if (busy) { 
				if (frameTick - lastRefreshTick >= 200L) 
				{
					cursorSprite.nextFrame();
					lastRefreshTick = frameTick; 
				}
			}
			// Stage load order: clear the old stage, reset the views, load the stage, then its
			// tiles, then the ring buffer. loadMapTiles needs the tile masks filled by startStage,
			// and rebuildBuffer needs the tiles.
			if (pendingStage != -1) { 
				//关卡介绍，点击进入地图后读取资源
				try {
					locked = false;
					pendingSlot = -1; 
					battleStage = pendingStage; 
					showingLoadScreen = true;
					canvas.repaintNow(); 
					clearLevel(); 
					if (mode == 20) {
						// Entering from the world map keeps its progress so that startLevel can
						// restore it afterwards.
						lastEvent = Stage.currentIndex;  
						extraData = Stage.flags; 
					}
					resetLevel(); 
					
					startStage(battleStage, false, true, false);					
					loadMapTiles(); 
					
					rebuildBuffer(); 
					showingLoadScreen = false; 
					if (levelName != null) { 
						pendingPopup = makeButtonFull(null, levelName, screenHeight, -1, 2000, 12, 15, false); 
						
						pendingPopup.setPosition(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER); 
						canvas.setScene(pendingPopup); 
					    Menu.textColor = MainCanvas.colorAzure;
					    Menu.shadowColor = MainCanvas.colorRose;	
					}
					overlayEnabled = true; 
					showingOverlay = true; 
					overlayStep = 0;
					// The view starts at the top-left corner.
					centerOnTile(0, 0); 
					locked = false; 
					busy = false; 
					units = sortByPosition(units); 
					MainCanvas.playMusic(getBattleMusic(), 0); 
				} catch (Exception e) {
				}
				// Cleared even when loading threw, so a failed load is not retried every tick.
				pendingStage = -1;
				return;
			}
			// A defeat goes straight to mode 14 without a banner.
			if (pendingRetreat) { 
				Stage.reset(); 
				endStep = 1; 
				statusFlags |= 0x10;                 
				setSubState((byte) 14); 
				pendingRetreat = false; 
			}
			// After finishGame, mode 10 shows the banner and returns to the world map.
			if (inBattle) { 
				Stage.reset(); 
				endStep = 0; 
				setSubState((byte) 10); 
				inBattle = false; 
				return;
			}
			// After markVictory the banner leads to the title through initGame.
			if (ready) { 
				Stage.reset(); 
				showingBanner = true;
				bannerStep = 0;
				setSubState((byte) 11);
				ready = false; 
				return; 
			}
			// Stage scripts run only while no script task is waiting.
			if (ScriptTask.hasTasks() && !Stage.slotActive) { 
				ScriptTask.runFirstTask();
			} else {
				Stage.update(); 
			}
			pendingSlot = -1; 
			turnDone = false; 
			// hoverUnit is set for one tick after a side-0 unit finishes with the open or visit
			// command. The tile events under it fire here.
			if (this.hoverUnit != null && this.hoverUnit.side == 0) { 
				if (this.stageOpened) {
					boolean triggers = true; 
					// Tiles with value 1 fire only when the open command set bossLocked.
					if (TileInfo.getValueAt(this.hoverUnit.tileX, this.hoverUnit.tileY, (byte) 0) == 1 && !this.bossLocked) { 
						triggers = false;
					}
					if (triggers) {
						GameCanvas visitor = this.hoverUnit;
						if (eventData != null) {
							for (int i = 0; i < eventData.length; i++) {
								byte kind = eventData[i][0];
								byte eventX = eventData[i][1];
								byte eventY = eventData[i][2];
								if (visitor.tileX == eventX && visitor.tileY == eventY) {
									// bit i of counters[2] marks an event that has already fired
									if ((counters[2] & 1 << i) == 0) {
										// Kinds 1 and 3 give the item in byte 3. A negative id
										// shows the empty message and still marks the event as
										// fired.
										if (kind != 2 && kind != 4) {
											if (kind != 1 && kind != 3) {
												break;
											}
											byte itemId = eventData[i][3];
											if (itemId < 0) {
												showPopup(null, Screen.getString(22), visitor, null, MainCanvas.colorYellow, -1);
												setFlag(2, i);
												break;
											}
											// When the item fits nowhere the event stays unmarked
											// and fires again on the next visit.
											if (giveItem(visitor, Item.create(itemId))) {
												setFlag(2, i);
											}
											break;
										}
										// kinds 2 and 4 carry a big-endian 32-bit amount in bytes 3..6
										int amount = (eventData[i][3] & 0xff) << 24 | (eventData[i][4] & 0xff) << 16
												| (eventData[i][5] & 0xff) << 8 | eventData[i][6] & 0xff;
										GameCanvas.addGold(amount);
										showPopup(Screen.getString(51), new StringBuffer().append(amount).append(Screen.getString(52)).toString(), visitor, null,
												MainCanvas.colorYellow, -1);
										setFlag(2, i);
									}
									break;
								}
							}
						}
						// paintTile swaps in the tile's changed image.
						paintTile(this.hoverUnit.tileX, this.hoverUnit.tileY);
					}
				}
				// Once no side-0 unit on the map is left to act, the turn ends.
				boolean allUnitsSelected = true;
				int unitCount = this.units.size(); 
				for (int i = 0; i < unitCount; i++) { 
					GameCanvas unit = (GameCanvas) this.units.elementAt(i);
					if (unit != null && !unit.isBusy((byte) 1) && unit.side == 0 && unit.state != 2) { 
						allUnitsSelected = false; 
						break;
					}
				}
				if (allUnitsSelected) { 
					advanceTurn();
				}
			}
			// These one-tick triggers are cleared every tick.
			bossLocked = false;
			stageOpened = false;
			hoverUnit = null; 
			if (stageAnim != null) {
				stageAnim.update(); 
			}
			// Area card (value 7 not 0): every unit around the defender is hit. The hits are
			// collected in pendingDialog, which is queued before the clash runner.
			if (cutsceneStarted) { 
				if (GameCanvas.getCardValue(attackerUnit.activeCard, 7) != 0) { 
					candidates = findUnitsInRange(defenderUnit, -1, -1, (byte) 2, attackerUnit.activeCard);
					areaAttack = true; 
					int attackCount = candidates.length; 
					for (int i = 0; i < attackCount; i++) { 
						applyAttack(attackerUnit, candidates[i]);
					}
					for (int i = 0;i < candidates.length; i++) {
						if (candidates[i].hp <= 0) { 
							areaKilled = true;
						}
					}
					ScriptTask areaTask = new ScriptTask(); 
					areaTask.opcode = -99;
					areaTask.subAction = pendingDialog;
					ScriptTask.pendingTasks.addElement(areaTask);
					pendingDialog = null; 
					// The card is used once for the whole area.
					attackerUnit.useItem(attackerUnit.activeCard, attackerUnit.side == 2);
				} else { 
					resolveInteraction(attackerUnit, defenderUnit); 
				}
				ScriptTask clashTask = new ScriptTask(); 
				clashTask.opcode = -99;
				ActionRunner clashRunner = new ActionRunner((byte) 6);
				clashRunner.leader = attackerUnit;
				clashRunner.defender = defenderUnit;
				clashTask.subAction = clashRunner; 
				ScriptTask.pendingTasks.addElement(clashTask);
				cursorSprite.setSequence(cursorSequences[0]);
				cutsceneStarted = false;
			} else if (pendingAttack && lastUnit != null) {
				// Tick 0 moves the unit and spawns the effect, ticks 1..9 wait, and tick 10
				// finishes the unit.
				if (animStep == 0) { 
					lastUnit.setTile(cursorX,cursorY); 
					AnimatedSprite animMove = AnimatedSprite.createEffect(lastUnit.sprite.offsetX, lastUnit.sprite.offsetY, (byte) 39);
					pendingSprites.addElement(animMove);
					animStep = 1; 
				} else {
					if (++animStep == 10) { 
						animStep = 0;
						finishUnit(lastUnit); 
						activeUnit2.setDone(); 
						clearSelection(); 
						cursorSprite.setSequence(cursorSequences[0]); 
						closeWarn = null;
						clearPanels(); 
						busy = true; 
						lastUnit = null; 
						pendingAttack = false; 
					}
				}
			} else if (mode == 8) {
				// Mode 8 changes the turn in three steps: once the script queue is empty, pass the
				// turn and show its banner, then apply healing, then wait until the effects are
				// gone.
				if (0 > bonusPercent) {
					bonusPercent = 0; 
				}
				maxScoreB = 0; 
				if (dialogStep == 0) { 
					if (ScriptTask.pendingTasks.size() == 0) { 
						if (locked) {
							passTurnToNextSide();
							Menu resultPopup = null; 
							if (activeSide == 2) {
								MainCanvas.stopMusic();
								resultPopup = makeButton(null, Screen.getString(76), viewHeight, 1500); 
								Menu.textColor = MainCanvas.colorTitle; 
								Menu.shadowColor = MainCanvas.colorIcon; 
								MainCanvas.playMusic(3, 0); 
								canvas.setScene(resultPopup); 
							} else if (activeSide == 0) {
								MainCanvas.stopMusic();
								resultPopup = makeButton(Screen.getString(75), Screen.formatString(
										67, String.valueOf(turnNumber)), viewHeight, 1500); 
								MainCanvas.playMusic(getBattleMusic(), 0); 
								canvas.setScene(resultPopup);    
							}
							dialogStep = 1; 
						}
					}
				} else if (dialogStep == 1) {
					applyTurnHealing();
					dialogStep = 2; 
				} else if (dialogStep == 2) {
					if (globalSprites.size() <= 0) { 
						mode = 0; 
						// Only the human side needs its soft keys refreshed here.
						if (sides[activeSide] == 1) {
							onUpdate();
						}
						dialogStep = 0; 
					}
				}
			} else if (mode == 10 || mode == 14) {
				// End of stage: banner, clear, result popup for mode 14, then back to the world
				// map.
				if (endStep == 0) {
					showingBanner = true; 
					bannerStep = 0; 
				} else if (endStep == 1) {
					clearLevel(); 
					endStep++; 
				} else if (endStep == 2) {
					endStep++; 
					if (mode == 14) { 
						Menu popup = makeButton(Screen.getString(114), summaryText(),
								screenHeight, 4000); 
						Menu.textColor = MainCanvas.colorYellow; 
						canvas.setScene(popup);
					}
				} else {
					paused = false; 
					showingLoadScreen = true; 
					canvas.repaintNow(); 
					loadWorld(true); 
					startLevel(); 
					showingLoadScreen = false; 
				}
			} else if (inBattle) {

			} else if (mode == 2) {
				// Mode 2 waits for the move to end and the view to settle, then opens the unit's
				// commands. The computer gets aiState 4 from showUnitActions.
				if (activeUnit2.state == 1) { 

				} else if (centered) { 
					showUnitActions(activeUnit2); 
				}
			} else if (sides[activeSide] == 0) {
				// Computer turn, driven by aiState: 0 plans the next unit, 3 moves it, 2 waits for
				// the move, 4 decides the action, 5 strikes after 500 ticks, 8 first redraws an
				// area range, and 6 and 7 wait for the queued tasks.
				try {
					if (mode != 20) {
						if (aiState == 4) { 
							// With no target, the chosen buff card is used if there is one.
							// Otherwise the unit just ends.
							if (bestAttackTarget == null && bestSupportTarget == null) { 
								if (chosenCommand != null) {
									GameCanvas.useCard(activeUnit2, chosenCommand, false);
									chosenCommand = null; 
									activeUnit2.setDone();
									lastStepTick = frameTick;
									aiState = 6; 
								} else {
									aiState = 0; 
								}
								activeUnit2.setDone(); 
								activeUnit2 = null; 
							} else {
								aiState = 5; 
								if (bestSupportTarget != null) {
									byte commandType = GameCanvas.getCardValue(currentItem, 4);
									byte targetIndex = GameCanvas.getCardValue(currentItem, 5);
									// 99 means there is no range to draw.
									if (targetIndex != 99) {
										activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, commandType, targetIndex, null); 
									}
								} else { 
									// Area cards first show the plain range, then state 8 reshapes
									// it around the target.
									if (GameCanvas.getCardValue(activeUnit2.activeCard, 7) != 0) { 
										aiState = 8; 
									}
	                                activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, -1, -1, null); 
								}
								cursorSprite.setSequence(cursorSequences[1]); 
								if (bestAttackTarget != null) {
	                                setCursor(bestAttackTarget.tileX, bestAttackTarget.tileY); 
								} else {
									setCursor(bestSupportTarget.tileX, bestSupportTarget.tileY); 
								}
								confirmed = true; 
								busy = true; 
								lastStepTick = frameTick; 
							}
						} else if (aiState == 5) { 
							if (frameTick - lastStepTick >= 500L) {
								if (bestAttackTarget != null) {
									performAttack(activeUnit2, bestAttackTarget); 
									lastStepTick = frameTick; 
									aiState = 6; 
								} else if (bestSupportTarget != null) {
									activeUnit = null;
									aiState = 7; 
									ScriptTask supportAction = new ScriptTask(); 
									supportAction.opcode = -99;
									ActionRunner runnerSupport = new ActionRunner((byte) 7); 
									runnerSupport.source = activeUnit2; 
									runnerSupport.target = bestSupportTarget; 
									runnerSupport.card = currentItem; 
									supportAction.subAction = runnerSupport; 
									ScriptTask.pendingTasks.addElement(supportAction); // 添加到脚本任务队列
									bestSupportTarget = null; 
									cursorSprite.setSequence(cursorSequences[0]); 
								}
								confirmed = false; 
							}
						} else if (aiState == 8) {
							if (frameTick - lastStepTick >= 500L) {
								clearGrid(fogMap, 0); 
								activeUnit2.markRange(fogMap, bestAttackTarget.tileX, bestAttackTarget.tileY, -1, -1, activeUnit2.activeCard);                 
								lastStepTick = frameTick; 
								aiState = 5; 
							}
						} else if (aiState == 7) {
							if (!ScriptTask.hasTasks()) {
								aiState = 0;
								mode = 0; 
							}
						} else if (aiState == 6) { 
							// Waits 300 ticks after the last task ends.
							if (ScriptTask.hasTasks()) {
								lastStepTick = frameTick; 
							} else if (frameTick - lastStepTick >= 300L) {
								bestAttackTarget = null;
								aiState = 0;
								mode = 0; 
							}
						} else if (aiState == 2) {

						} else if (aiState == 3) { 
							// Phase 0 waits for the scroll to reach the unit, 1 decides whether to
							// move, 2 puts the cursor on the goal, and 3 sends the path.
							if (aiPhase == 0) {                               
								int unitPixelY = (activeUnit2.tileY << 4) + 8, unitPixelX = (activeUnit2.tileX << 4) + 8;
								if (mapOffsetX == clampScrollX(unitPixelX) && mapOffsetY == clampScrollY(unitPixelY)) {
									aiPhase = 1;
									lastStepTick = frameTick; 
								}
							} else if (aiPhase == 1) { 
								if (frameTick - lastStepTick >= 100L) { 
									if (bestX != activeUnit2.tileX || bestY != activeUnit2.tileY) { 
										confirmed = true;
										aiPhase = 2; 
									} else {
										aiPhase = 3;
									}
									lastStepTick = frameTick;
								}
							} else if (aiPhase == 2) {
								if (frameTick - lastStepTick >= 200L) { 
									cursorX = bestX; 
									cursorY = bestY;
									cursorSprite.setOffset(bestX << 4, bestY << 4);
									aiPhase = 3; 
									lastStepTick = frameTick;
								}
							} else if (aiPhase == 3) { 
								if (frameTick - lastStepTick >= 200L) {
									Vector pathResult = activeUnit2.findPath(cursorX, cursorY, true);
									ScriptTask.enqueue(activeUnit2, pathResult, (byte) 0); // 排队
									confirmed = false; 
									aiState = 2; 
									aiPhase = 0;
									mode = 2; 
								}
							}
						} else if (sortedUnits.size() == 0) { 
							ownUnits = null; 
							enemyUnits = null; 
							sortedUnits = null; 
							bestAttackTarget = null; 
							bestSupportTarget = null; 
							scores = null; 
							unitGrid = null; 
							turnDone = true;
							advanceTurn(); 
						} else {
							GameCanvas planUnit = focusUnit;                     
							if (planUnit == null) {
								planUnit = (GameCanvas) sortedUnits.elementAt(0); 
							}
							// Errors while planning are swallowed so the turn keeps going.
							try {
								planAiTurn(planUnit); 
							} catch (Exception e) {
							}
							if (focusUnit == null) {
								sortedUnits.removeElement(planUnit); 
							}
						}
					}
				} catch (Exception e) {
				}
			} else if (ScriptTask.pendingTasks.size() == 0
					&& locked
					&& canvas.currentScene == this) {
				if (mode != 0) {
					if (canvas.hasLeftCommand && canvas.consumeTapped(1024)) {
						canvas.onKeyDown(16); 
						canvas.onKeyUp(1024); 
					}
				}
				if (mode == 20) {
					handleInput(); 
				} else if (mode == 22) {
					// The area centre is confirmed by key 16 or by any tap.
					boolean select = false;
					if (canvas.consumeTapped(16)) {
						select = true; 
					} else {
						if (MainCanvas.consumePointer()) {
							select = true; 
						}
					}
					if (select) { 
						performAttack(activeUnit2, candidates[selectedIndex]); 
						confirmed = false; 
						closeWarn = null;
						clearPanels(); 
					}
				} else if (mode == 6 || mode == 7 || mode == 9) {
					// Target choice wraps at both ends. A tap on another candidate selects that
					// one.
					if (canvas.consumeTapped(4) || canvas.consumeTapped(1)) {
						selectedIndex--; 
						if (selectedIndex < 0) {
							selectedIndex = candidates.length - 1; 
						}
						needsRedraw = true; 
					} else if (canvas.consumeTapped(8) || canvas.consumeTapped(2)) {
						selectedIndex++; 
						if (selectedIndex >= candidates.length) {
							selectedIndex = 0; 
						}
						needsRedraw = true; 
					}
					selectCellAtCursor(); 
					setCursor(candidates[selectedIndex].tileX, candidates[selectedIndex].tileY); 
					if (needsRedraw) {
						hoverUnit2 = unitAt(cursorX, cursorY); 
					}
					boolean pointerOnCandidate = false;
					if (canvas.consumeTapped(16)) {
						pointerOnCandidate = true; 
					} else {
						if (MainCanvas.isPointerIn(
								(candidates[selectedIndex].tileX << 4) + mapOffsetX,                               
								(candidates[selectedIndex].tileY << 4) + mapOffsetY, 16, 16)) {
							pointerOnCandidate = true; 
						}
					}
					if (pointerOnCandidate) {
						if (mode == 7 || mode == 9) { 
							if (mode == 7) {
								if (currentItem != null) { 
									// Flag 25 cards go on to pick a tile in mode 21.
									if (currentItem.template.hasFlag(25)) { 
										lastUnit = candidates[selectedIndex]; 
										setSubState((byte) 21); 
										busy = false; 
										return;
									} else {
										ScriptTask attackAction = new ScriptTask(); 
										attackAction.opcode = -99;
										ActionRunner runnerAttack = new ActionRunner((byte) 7); 
										runnerAttack.source = activeUnit2; 
										runnerAttack.target = candidates[selectedIndex]; 
										runnerAttack.card = currentItem; 
										attackAction.subAction = runnerAttack; 
										ScriptTask.pendingTasks.addElement(attackAction);
									}
								}
							} else { 
								// Trading needs at least one card between the two units.
								if (activeUnit2.hand.size() <= 0 && candidates[selectedIndex].hand.size() <= 0) {
									showMessage(Screen.getString(69), this, null, 1000, -1);
									return;
								}
								buildCompare(activeUnit2, candidates[selectedIndex], this);
								centerOnTile(activeUnit2.tileX, activeUnit2.tileY); 
							}
							mode = 0;
							onUpdate(); 
							cursorSprite.setSequence(cursorSequences[0]); 
							closeWarn = null;
							clearPanels(); 
						} else if (candidates[selectedIndex].state == 4) {
							performAttack(activeUnit2, candidates[selectedIndex]);
							confirmed = false; 
							closeWarn = null;
							clearPanels();

						} else {
							// Area cards first pick their centre in mode 22. Other cards ask for
							// confirmation in closeBox.
							if (GameCanvas.getCardValue(activeUnit2.activeCard, 7) != 0) { 
								mode = 22; 
								clearGrid(fogMap, 0); 
								activeUnit2.markRange(fogMap, candidates[selectedIndex].tileX, candidates[selectedIndex].tileY, -1, -1, activeUnit2.activeCard); 
							} else {
								closeBox = new Menu((byte) 12, 15, 15);
								closeBox.setParent(this); 
								canvas.setScene(closeBox);                     
							}
						}
					}
					needsRedraw = false; 
				} else {
					// The cursor moves only once its sprite has reached a tile, so held keys step
					// one tile at a time.
					if (cursorSprite.offsetX % 16 == 0 && cursorSprite.offsetY % 16 == 0) { 
						if (canvas.consumeTapped(4) || canvas.isLongPressed(4)) {
							if (cursorX > 0) {
								cursorX--; 
							}
							needsRedraw = true; 
						} else if (canvas.consumeTapped(8) || canvas.isLongPressed(8)) {
							if (cursorX < cols - 1) {
								cursorX++;                     
							}
							needsRedraw = true; 
						}
						if (canvas.consumeTapped(1) || canvas.isLongPressed(1)) {
							if (cursorY > 0) {
								cursorY--; 
							}
							needsRedraw = true; 
						} else if (canvas.consumeTapped(2) || canvas.isLongPressed(2)) {
							if (cursorY < mapHeight - 1) {
								cursorY++; 
							}
							needsRedraw = true; 
						}
						if (cursorX != (MainCanvas.pointerX - mapOffsetX) / 16
								|| cursorY != (MainCanvas.pointerY - mapOffsetY) / 16) {
							if (MainCanvas.isPointerIn(0, 0, viewWidth, viewHeight)) {
								cursorX = (MainCanvas.pointerX - mapOffsetX) / 16;
								cursorY = (MainCanvas.pointerY - mapOffsetY) / 16;
								needsRedraw = true; 
							}
						}
						// In mode 1 the hover stays on the moving unit.
						if (needsRedraw && mode != 1) {
							hoverUnit2 = unitAt(cursorX, cursorY); 
						}
						needsRedraw = false; 
					}
					if (mode == 0 || mode == 1) {
						if (canvas.consumeTapped(524288)) {
							GameCanvas foundUnit = unitAt(cursorX, cursorY);
							if (foundUnit != null) {
								openUnitMenu(foundUnit, this); 
							}
							canvas.onKeyUp(524288); 
						}
					}
					if (mode == 0 && canvas.consumeTapped(32) && !PaymentForm.isPurchased(1)) {
						loadTask.startPayment(2);
						Thread thread = new Thread(loadTask);
						thread.start();
						Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
						PaymentForm.sleep(300L);
						return;
					} 
					if (mode == 21) {
						boolean tileChosen = false;                      
						if (canvas.consumeTapped(16)) {
							tileChosen = true; 
						} else {
							if (MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4),
									mapOffsetY + (cursorY << 4), 16, 16)) { 
								tileChosen = true; 
							}
						}
						if (tileChosen) {                                
							// canReach refuses occupied tiles and terrain costing more than 60.
							if (canReach(lastUnit, cursorX, cursorY)) {
								pendingAttack = true; 
								confirmed = false; 
								setSubState((byte) 0); 
							} else {
								showMessage(Screen.getString(99), this, null, 1000, 0); 
							}
							canvas.clearInput(); 
						}
					} else if (mode == 1) {
						boolean tileChosen = false; 
						if (canvas.consumeTapped(16)) {
							tileChosen = true; 
						} else {
							if (MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) { 
								tileChosen = true; 
							}
						}
						if (tileChosen) {
							if (activeUnit2 != null) {
								GameCanvas foundUnit = unitAt(cursorX, cursorY);
								// Selecting with a unit whose side is not human acts as cancel.
								if (sides[activeUnit2.side] != 1) {
									canvas.onKeyDown(2048); 	
								} else {
									// Only reached tiles (fogMap > 0) without another unit accept
									// the move. touchX/Y remember the start so that back can put
									// the unit there again.
									if (fogMap[cursorY][cursorX] > 0) {
										if (foundUnit != null && foundUnit != activeUnit2) { 

										} else {
											touchX = activeUnit2.tileX; 
											touchY = activeUnit2.tileY;
											Vector pathResult = activeUnit2.findPath(cursorX, cursorY, true);
											ScriptTask.enqueue(activeUnit2, pathResult, (byte) 0); 
											busy = false; 
											confirmed = false; 
											closeWarn = null;
											clearPanels(); 
											setSubState((byte) 2); 
										}
									}
								}
								canvas.onKeyUp(16); 
							}
						}
					} else if (mode == 0) {
						if (canvas.consumeTapped(262144)) {
							// Key 262144 jumps to the next unit still able to act, counting from
							// the one with the hovered unit's type.
							Vector selectable = new Vector(); 					
							for (int i = 0; i < units.size(); i++) {
								GameCanvas unit = (GameCanvas) this.units.elementAt(i);
								if (unit != null) { 
								    if (unit.state == 0) { 
										if (!unit.isBusy((byte) 1)) { 
											if (unit.side == 0) { 
												selectable.addElement(unit); 
											}
										}
									}
								}
							}
							int startCycle = 0;                       
							int selSize = selectable.size(); 
							for (int i = 0; i < selSize; i++) {
								GameCanvas unit = (GameCanvas) selectable.elementAt(i);
								if (hoverUnit2 != null && hoverUnit2.side == 0) { 
									if (unit.type.typeId == hoverUnit2.type.typeId) {
										startCycle = i; 	
										break;
									}
								}
							}
							for (int i = 0; i < selSize; i++) {
								startCycle++; 
								startCycle %= selSize; 
								GameCanvas unit = (GameCanvas) selectable.elementAt(startCycle);
								if (unit != null) {
									centerOnTile(unit.tileX, unit.tileY); 
									break;
								}
							}					
						} else if (canvas.consumeTapped(16) || MainCanvas.isPointerIn(mapOffsetX + (cursorX << 4), mapOffsetY + (cursorY << 4), 16, 16)) {
							// Tapping the cursor tile acts like key 16. An empty tile opens the
							// main menu by faking key 1024.
							activeUnit2 = unitAt(cursorX, cursorY);
							if (activeUnit2 != null) {
								if (activeUnit2.state == 0) {
									beginMove(activeUnit2); // 开始移动
								}
								canvas.clearInput();                                   
							} else {
								canvas.clearInput(); 
								canvas.onKeyDown(1024); 
							}
						} else if (canvas.hasLeftCommand && canvas.consumeTapped(1024)) { 
							activeUnit2 = null; 
							closeWarn = showListMenu(this, menuItemsBasic, null); 
							canvas.clearInput(); 
						}
					}
				}
			}			
			int mL = 0;
			if (mode != 20) {
				for (int max = units.size(); mL < max; mL++) {
					((GameCanvas) units.elementAt(mL)).update();
				}
			}
			// The cursor sprite slides 8 px per tick toward its tile, so a tile takes two ticks.
			int targetCX = cursorX << 4, targetCY = cursorY << 4; 
			int curCX = cursorSprite.offsetX, curCY = cursorSprite.offsetY;
			int cursorStep = 8; 
			if (targetCX > curCX) {
				curCX += cursorStep;
			} else {
				if (targetCX < curCX) {
					curCX -= cursorStep; 
				}
			}
			if (targetCY > curCY) {
				curCY += cursorStep; 
			} else {
				if (targetCY < curCY) {
					curCY -= cursorStep; 
				}
			}
			if (mode != 20) {
				cursorSprite.setOffset(curCX, curCY); 
			}
			// The view follows the computer's targetUnit while one is set, otherwise the cursor.
			if (targetUnit == null) {
				smoothScrollTo(cursorSprite.offsetX + 8, cursorSprite.offsetY + 8); 
			} else {
				smoothScrollTo(targetUnit.sprite.offsetX + 8, targetUnit.sprite.offsetY + 8); 
			}
			// The right soft key steps back one level: move choice to free cursor, area centre to
			// target list, target list to the menu, tile choice to target list.
			if (canvas.hasRightCommand && canvas.consumeTapped(2048)) {
				if (mode == 1) { 
					mode = 0; 
					clearGrid(fogMap, 0); 
					cursorSprite.setSequence(cursorSequences[0]); 
					if (activeUnit2.side == 0) {
						setCursor(activeUnit2.tileX, activeUnit2.tileY); 
					} else {
						hoverUnit2 = null; 
					}
					activeUnit2 = null; 
					confirmed = false; 
				} else if (mode == 22) {
					mode = 6; 
					clearGrid(fogMap, 0); 
					activeUnit2.markRange(fogMap, activeUnit2.tileX, activeUnit2.tileY, -1, -1, null);
				} else if (mode == 6 || mode == 7 || mode == 9) {
					mode = returnMode; 
					clearGrid(fogMap, 0); 
					cursorSprite.setSequence(cursorSequences[0]); 
					setCursor(activeUnit2.tileX, activeUnit2.tileY); 
					if (mainMenu != null && bagList != null) {
						canvas.setScene(mainMenu); 
					} else {
						canvas.setScene(closeWarn); 
					}
					confirmed = false; 
				} else if (mode == 21) {
					mode = 7;                  
					setCursor(lastUnit.tileX, lastUnit.tileY);
					lastUnit = null;
					busy = true; 
				}
				canvas.onKeyUp(2048);                 
				onUpdate(); 
			}
			// Walks backwards because finished effects are removed in place.
			int i = globalSprites.size() - 1;
			while (i >= 0) {
				Object entry = globalSprites.elementAt(i);
				if (entry instanceof Sprite2) {
					Sprite2 vfx = (Sprite2) entry;
					vfx.update();
					if (!vfx.playing) { 
						globalSprites.removeElement(vfx);
					}
				} else {
					AnimatedSprite effect = (AnimatedSprite) entry;
					effect.update(); 
					if (!effect.playing) { 
						globalSprites.removeElement(effect);
					}
				}
				i--;
			}
			// Sprites created during this tick join only now, so they start updating on the next
			// tick.
			for (int pendingCount = pendingSprites.size(), pi = 0;pi < pendingCount; pi++) {
				globalSprites.addElement(pendingSprites.elementAt(pi));
			}
			pendingSprites.removeAllElements();
            // Mirrors the states into the statics.
            pageIndex = mode;
            pageCount = mode2; 
			// The notice repeats every 1500 ticks.
			if (noticeTicks <= 0) {
				MainCanvas.addMessage("过关后可查看QQ游戏积分，并免费上传最高积分(不含通讯费)!");
				noticeTicks = 1500; 
			}
			noticeTicks--; 
	}

    public final void finishItemUse(GameCanvas unit) {
        if (this.activeUnit2.side == 0) {
            this.gainExperience(this.activeUnit2, unit, false, true, false);
        }
        this.activeUnit2.useItem(this.currentItem, true);
    }

    /**
     * Keeps the party for the next stage. Side-2 units, kind-1 units, fallen kind-2 units and
     * side-1 units are removed, and side-0 units are set busy with flag 1. Walks backwards because
     * removals may shrink the list.
     */
    private void clearLevel() {
        if (GameCanvas.checkKey1()) {
            return;
        }
        ImageCache.releaseSlot14();
        for (int index = this.units.size() - 1; index >= 0; --index) {
            GameCanvas unit;
            AnimatedSprite.evict(unit = (GameCanvas) this.units.elementAt(index));
            if (unit.side == 2) {
                unit.remove();
            } else if (unit.type.kind == 1) {
                unit.remove();
            } else if (unit.type.kind == 2 && unit.hp <= 0) {
                unit.remove();
            } else {
                GameCanvas.refresh(unit);
                if (unit.side == 1) {
                    unit.remove();
                }
                if (unit.side == 0) {
                    unit.setBusy((byte) 1);
                }
            }
        }
    }

    /**
     * Grade S needs a level below 6 and no open message. A needs a level below 16 and at most 2
     * open messages. Otherwise the grade is B.
     */
    private String summaryText() {
        int count = 0;
        for (int index = 0; index < Message.messages.length; ++index) {
            if (Message.messages[index] != null && Message.messages[index].state != 2) {
                ++count;
            }
        }
        if (this.level < 6 && count <= 0) {
            return "S";
        }
        if (this.level < 16 && count <= 2) {
            return "A";
        }
        return "B";
    }

    /**
     * Returns to the title: frees the battle images, then mode2 4 starts the title steps.
     */
    private void initGame() {
        MainCanvas.stopMusic();
        this.showingLoadScreen = true;
        Screen.canvas.repaintNow();
        this.clearCaches();
        this.icons = null;
        this.tileImages = null;
        this.releaseMapBuffer();
        ImageCache.releaseKinds();
        this.loadImages();
        this.mode2 = 4;
        this.onUpdate();
        this.viewHeight = this.screenHeight;
        this.focusY = this.viewHeight >> 1;
        this.locked = true;
        this.inBattle = false;
        this.ready = false;
        this.pendingRetreat = false;
        this.showingLoadScreen = false;
        MainCanvas.playMusic(0, 0);
    }

    private void loadImages() {
        System.gc();
        if (this.splashSprite == null) {
            this.splashSprite = Sprite.tryLoad("splash");
        }
        if (this.titleSprite == null) {
            this.titleSprite = Sprite.tryLoad("title");
        }
    }

    public final void finishGame() {
        ++this.endCount;
        this.resetTurn();
        MainCanvas.playMusic(6, 1);
        Screen.canvas.setScene(this.makeButton(null, Screen.getString(70), this.viewHeight, 3700));
        this.inBattle = true;
        // Example: 30 turns, 100 damage taken and combo count 10 with no bonus give (1000 - 300 -
        // 200 - 20) * 100 / 1000 = 48.
        score = (1000 - turnsTaken * 10 - (damageTaken << 1) - (comboCount << 1)) * (100 + bonusPercent) / 1000;
        System.out.println("\u7b2c" + this.stageId + "\u5173\u5f97\u5206 \uff1a" + score);
        // each stage has its own slot in the score record
        switch (this.stageId) {
            case 0:
                scoreSlot = 0;
                break;
            case 1:
            case 2:
            case 51:
            case 52:
                scoreSlot = 1;
                break;
            case 3:
            case 53:
                scoreSlot = 2;
                break;
            case 4:
            case 54:
                scoreSlot = 3;
                break;
            case 5:
            case 55:
                scoreSlot = 4;
                break;
            case 6:
            case 56:
                scoreSlot = 5;
                break;
            case 7:
            case 57:
                scoreSlot = 6;
                break;
            case 61:
                scoreSlot = 7;
                break;
            case 62:
                scoreSlot = 8;
                break;
            case 63:
                scoreSlot = 9;
                break;
            case 64:
                scoreSlot = 10;
                break;
            case 65:
                scoreSlot = 11;
                break;
            case 66:
                scoreSlot = 12;
                break;
            default:
                scoreSlot = 13;
                break;
        }
        // The score record holds one byte per slot. The new score is written only when it beats
        // the stored one.
        byte[] saved = RecordStorage.loadRecord("qqscore");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        saveScore: {
            try {
                for (int slot = 0; slot < saved.length; ++slot) {
                    if (slot == scoreSlot && saved[slot] < score) {
                        // writeByte keeps only the low 8 bits and saved[] is read back signed, so
                        // the comparison holds for scores 0..127.
                        out.writeByte(score);
                        bestScore = score;
                        break;
                    }
                    if (slot == scoreSlot && saved[slot] >= score) {
                        bestScore = saved[slot];
                        // Leaving saveScore here skips the write when the stored score is not
                        // lower.
                        break saveScore;
                    }
                }
                byte[] data = bytes.toByteArray();
                RecordStorage.saveRecord("qqscore", RecordStorage.patchRecord(scoreSlot, data, "qqscore", 99));
            } catch (Exception e) {
            }
        }
        // The per-stage score counters restart for the next stage.
        turnsTaken = 0;
        damageTaken = 0;
        comboCount = 0;
        bonusPercent = 0;
        maxScoreB = 0;
        ScoreCanvas.start(GameMIDlet.instance, Screen.canvas, this, 6);
    }

    public final void markDefeat() {
        this.pendingRetreat = true;
        this.resetTurn();
    }

    public final void markVictory() {
        ++this.endCount;
        this.resetTurn();
        MainCanvas.stopMusic();
        MainCanvas.playMusic(7, 1);
        Screen.canvas.setScene(this.makeButton(null, Screen.getString(71), this.viewHeight, 2000));
        this.ready = true;
    }

    private void resetTurn() {
        this.activeSide = 0;
        this.locked = false;
        this.busy = false;
    }

    /**
     * The human side gets the command menu. The computer side goes to aiState 4.
     */
    private void showUnitActions(GameCanvas unit) {
        this.targetUnit = null;
        this.clearGrid(this.fogMap, 0);
        this.confirmed = false;
        if (this.sides[this.activeSide] == 1) {
            this.minStep = 1;
            this.busy = true;
            this.cursorSprite.setSequence(this.cursorSequences[0]);
            this.mode = 3;
            // collect the commands available to the unit
            int count = 0;
            byte[] commands = new byte[this.names.length];
            // Command 0 is offered only on tiles with value 1.
            if (TileInfo.getValueAt(this.activeUnit2.tileX, this.activeUnit2.tileY, (byte) 0) == 1) {
                ++count;
                commands[0] = 0;
            }
            if (this.collectUsableCards(unit, (byte) 0).size() > 0) {
                commands[count++] = 1;
            }
            // Command 2 needs bit 8 in the race group and a usable support card.
            if ((unit.race.group & 8) != 0 && this.collectUsableCards(unit, (byte) 2).size() > 0) {
                commands[count++] = 2;
            }
            commands[count++] = 3;
            if (this.findUnitsInRange(this.activeUnit2, 1, 1, (byte) 3, null).length > 0) {
                commands[count++] = 4;
            }
            if (unit.hand.size() > 0) {
                commands[count++] = 5;
            }
            commands[count++] = 6;
            byte[] available = new byte[count];
            System.arraycopy(commands, 0, available, 0, count);
            this.closeWarn = this.createMenu(available, this.names, unit.sprite, this);
            this.onUpdate();
            return;
        }
        if (this.sides[this.activeSide] == 0) {
            this.aiState = 4;
            this.mode = 0;
        }
    }

    /**
     * Callers must offer only commands that have a target, because the cursor goes straight to
     * candidates[0].
     */
    private void startMove(byte kind, int minRange, int maxRange, byte nextMode) {
        this.clearGrid(this.fogMap, 0);
        this.returnMode = this.mode;
        this.mode = nextMode;
        this.needsRedraw = true;
        if (kind != 2 && kind != 3) {
            this.candidates = this.activeUnit2.collectTargets(this.activeUnit2.activeCard, this.activeUnit2.tileX, this.activeUnit2.tileY, GameCanvas.getCardValue(this.activeUnit2.activeCard, 4), GameCanvas.getCardValue(this.activeUnit2.activeCard, 5), kind);
        } else {
            this.candidates = this.findUnitsInRange(this.activeUnit2, minRange, maxRange, kind, null);
        }
        this.selectedIndex = 0;
        this.confirmed = true;
        if (kind != 2 && kind != 3) {
            this.activeUnit2.markRange(this.fogMap, this.activeUnit2.tileX, this.activeUnit2.tileY, -1, -1, null);
        } else if (maxRange != 99) {
            this.activeUnit2.markRange(this.fogMap, this.activeUnit2.tileX, this.activeUnit2.tileY, minRange, maxRange, null);
        }
        this.cursorSprite.setSequence(this.cursorSequences[1]);
        this.setCursor(this.candidates[this.selectedIndex].tileX, this.candidates[this.selectedIndex].tileY);
        Screen.canvas.setScene(this);
    }

    public final void clearSelection() {
        this.selectedIndex = 0;
        this.activeUnit2 = null;
        this.candidates = new GameCanvas[0];
        this.clearGrid(this.fogMap, 0);
        this.confirmed = false;
    }

    /**
     * Each call counts against the stage score through turnsTaken. Mode 8 then passes the turn.
     */
    private void advanceTurn() {
        if (GameCanvas.checkKey0()) {
            return;
        }
        ++turnsTaken;
        this.blinkTick = 0;
        this.setSubState((byte) 8);
    }

    /**
     * Targets in state 4 get an offset action that ends the unit's move, with no fight. Otherwise
     * onTick resolves the fight on the next tick through cutsceneStarted.
     */
    private void performAttack(GameCanvas attacker, GameCanvas target) {
        if (target.state == 4) {
            ScriptTask task;
            (task = new ScriptTask()).opcode = -99;
            task.subAction = ScriptTask.createOffsetAction(target.tileX, target.tileY);
            ScriptTask.pendingTasks.addElement(task);
            this.activeUnit2.setDone();
            this.mode = 0;
            this.onUpdate();
            this.clearSelection();
            this.cursorSprite.setSequence(this.cursorSequences[0]);
            // On the computer's turn, aiState 6 waits for the queued task to finish.
            if (this.sides[this.activeSide] == 0) {
                this.phaseStartTick = this.frameTick;
                this.aiState = 6;
                return;
            }
            return;
        }
        this.attackerUnit = attacker;
        this.defenderUnit = target;
        this.hoverUnit = null;
        this.cutsceneStarted = true;
    }

    private static void finishUnit(GameCanvas unit) {
        if (unit.side != 2 && unit.activeCard != null && unit.activeCard.level == 3) {
            MainCanvas.addMessage(Screen.getString(146));
        }
        if (unit.hand.size() <= 0) {
            return;
        }
        // Walks backwards because removeCard shrinks the hand. Expendables at level 0 or below are
        // dropped.
        for (int index = unit.hand.size() - 1; index >= 0; --index) {
            Item item;
            if ((item = (Item) unit.hand.elementAt(index)).template.isExpendable() && item.level <= 0) {
                unit.removeCard(item, false, unit.side == 0);
            }
        }
        unit.refreshStats();
        unit.clearBusy((byte) 4);
        unit.clearBusy((byte) 6);
    }

    public final void resolveClash(GameCanvas first, GameCanvas second) {
        finishUnit(first);
        finishUnit(second);
        this.clearSelection();
        if (first.hp <= 0) {
            this.lastHitUnit = first;
        }
        if (second.hp <= 0) {
            this.lastHitUnit = second;
        }
        GameCanvas survivor;
        // When a side-2 unit falls, its pending card goes to the survivor, if it is still in that
        // unit's hand.
        if (this.lastHitUnit != null && this.lastHitUnit.side == 2
                && (survivor = this.lastHitUnit == first ? second : first) != null
                && this.lastHitUnit.pendingCard != null) {
            for (int index = 0; index < this.lastHitUnit.hand.size(); ++index) {
                Item item = (Item) this.lastHitUnit.hand.elementAt(index);
                if (this.lastHitUnit.pendingCard == item) {
                    this.giveItem(survivor, item);
                    break;
                }
            }
            this.lastHitUnit.pendingCard = null;
        }
        // In an area attack only attackers not on side 2 gain experience. The kill flag comes from
        // any of the targets.
        if (this.areaAttack) {
            if (this.attackerUnit.side != 2) {
                this.gainExperience(this.attackerUnit, this.defenderUnit, this.areaKilled, true, false);
            }
        } else {
            // No experience when a non-enemy fell, or when both units are on side 2. On side 2's
            // turn the second unit is the one that earns it.
            boolean gainExp = true;
            if (this.lastHitUnit != null && this.lastHitUnit.side != 2) {
                gainExp = false;
            }
            if (first.side == 2 && second.side == 2) {
                gainExp = false;
            }
            boolean killedEnemy = this.lastHitUnit != null && this.lastHitUnit.side == 2;
            if (gainExp) {
                GameCanvas actor = first;
                GameCanvas target = second;
                if (this.activeSide == 2) {
                    actor = second;
                    target = first;
                }
                this.gainExperience(actor, target, killedEnemy, GameCanvas.playerHit, false);
            }
            this.lastHitUnit = null;
        }
        this.cursorSprite.setSequence(this.cursorSequences[0]);
        this.setSubState((byte) 0);
        first.setDone();
        first.canStrike = true;
        second.canStrike = true;
        this.defenderUnit = null;
        this.attackerUnit = null;
        this.lastHitUnit = null;
        GameCanvas.playerHit = false;
        this.areaAttack = false;
        this.areaKilled = false;
    }

    private void gainExperience(GameCanvas actor, GameCanvas target, boolean killed, boolean hit, boolean flag) {
        // Units at the last level gain no experience.
        if (actor.turn == GameCanvas.maxLevel() - 1) {
            return;
        }
        boolean levelUp = false;
        int gained = actor.calcExperience(target, killed, hit, false);
        if (PaymentForm.isPurchased(2) && actor.side != 2) {
            // Gains are doubled for units not on side 2 while purchase 2 is held.
            gained <<= 1;
        }
        if (actor.exp + gained >= 100) {
            levelUp = true;
        }
        // The bar animates from the old value by gained. It is queued as a script task, so it
        // plays after the blows.
        byte oldExp = actor.exp;
        Menu expBar;
        (expBar = new Menu((byte) 30, 12, 15)).setPosition(this.centerX, this.focusY, Graphics.VCENTER | Graphics.HCENTER);
        expBar.progressCur = oldExp;
        expBar.progressValue = oldExp;
        expBar.progressExtra = gained;
        expBar.parent = this;
        expBar.currentCard = actor;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        ScriptTask task;
        (task = new ScriptTask()).opcode = -99;
        ActionRunner runner;
        (runner = new ActionRunner((byte) 2)).pending = actor;
        runner.menu = expBar;
        task.subAction = runner;
        ScriptTask.pendingTasks.addElement(task);
        // Example: 80 exp plus 35 gained gives a level up and leaves 15.
        actor.exp = (byte) ((actor.exp + gained) % 100);
        if (levelUp) {
            String text = Screen.getString(65);
            Menu notice = this.makeButton(actor.type.label, text, this.viewHeight, 1500);
            Menu.textColor = MainCanvas.colorTitle;
            notice.currentCard = actor;
            Menu.fillColor = MainCanvas.colorAccentLow;
            Menu.shadowColor = MainCanvas.colorAccentLow;
            ScriptTask noticeTask;
            (noticeTask = new ScriptTask()).opcode = -99;
            ActionRunner noticeRunner;
            (noticeRunner = new ActionRunner((byte) 2)).pending = actor;
            noticeRunner.menu = notice;
            noticeTask.subAction = noticeRunner;
            ScriptTask.pendingTasks.addElement(noticeTask);
            // turn holds the 0-based level and is shown as turn + 1.
            ++actor.turn;
            Menu upgrade = this.createUpgradeMenu(GameCanvas.growthTable(actor.growthType()), actor, false);
            ScriptTask upgradeTask;
            (upgradeTask = new ScriptTask()).opcode = -99;
            ActionRunner upgradeRunner;
            (upgradeRunner = new ActionRunner((byte) 2)).pending = actor;
            upgradeRunner.menu = upgrade;
            upgradeTask.subAction = upgradeRunner;
            ScriptTask.pendingTasks.addElement(upgradeTask);
        }
    }

    public final Menu createUpgradeMenu(byte[] growth, GameCanvas unit, boolean flag) {
        if (unit.turn == GameCanvas.maxLevel() - 1) {
            MainCanvas.addMessage(unit.type.label + "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u965025,\u6309'0'\u53ef\u63d0\u5347\u7b49\u7ea7\u4e0a\u9650\uff01");
        }
        Menu upgradeMenu = new Menu((byte) 31, 12, 3);
        int length;
        Sprite[] statIcons = new Sprite[length = growth.length];
        String[] before = new String[length];
        String[] gains = new String[length];
        String[] after = new String[length];
        for (int index = 0; index < length; ++index) {
            // Maps each stat index to its icon frame in iconSet.
            switch (index) {
                case 0:
                    statIcons[index] = this.iconSet.frames[1];
                    break;
                case 1:
                    statIcons[index] = this.iconSet.frames[5];
                    break;
                case 2:
                    statIcons[index] = this.iconSet.frames[6];
                    break;
                case 3:
                    statIcons[index] = this.iconSet.frames[2];
                    break;
                case 4:
                    statIcons[index] = this.iconSet.frames[4];
                    break;
                case 5:
                    statIcons[index] = this.iconSet.frames[7];
                    break;
                case 6:
                    statIcons[index] = this.iconSet.frames[0];
                    break;
                case 7:
                    statIcons[index] = this.iconSet.frames[3];
                    break;
                default:
                    break;
            }
            byte current = unit.stats[index];
            byte gain = growth[index];
            // A stat already at its cap gains nothing. The gains go into unit.stats here, so
            // building the menu commits the level-up.
            if (current >= GameCanvas.statCap((byte) index)) {
                gain = 0;
            }
            int total = current + gain;
            unit.stats[index] = (byte) total;
            before[index] = String.valueOf(current);
            gains[index] = String.valueOf(gain);
            after[index] = String.valueOf(total);
        }
        upgradeMenu.setChoices(before, statIcons, gains, after, false);
        upgradeMenu.setPosition(this.centerX, this.focusY, Graphics.VCENTER | Graphics.HCENTER);
        upgradeMenu.parent = this;
        upgradeMenu.currentCard = unit;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        return upgradeMenu;
    }

    /**
     * Strike order: all of the attacker's strikes, then the counter if the defender could reach
     * the attacker's tile, then one more round for whichever unit is faster. Any strike that drops
     * hp to 0 ends the exchange.
     */
    private void resolveInteraction(GameCanvas attacker, GameCanvas defender) {
        this.areaAttack = false;
        attacker.canStrike = true;
        defender.canStrike = true;
        int attackerStrikes = 1;
        int defenderStrikes = 1;
        if (attacker.activeCard != null) {
            attackerStrikes = Item2.strikeCount(attacker.activeCard.template);
        }
        if (defender.activeCard != null) {
            defenderStrikes = Item2.strikeCount(defender.activeCard.template);
        }
        // Decided before any strike lands.
        boolean canCounter = defender.canAttack(defender.activeCard, attacker, attacker.tileX, attacker.tileY);
        for (int strike = 0; strike < attackerStrikes; ++strike) {
            this.applyAttack(attacker, defender);
            if (defender.hp <= 0) {
                return;
            }
        }
        if (canCounter && defender.canStrike) {
            for (int strike = 0; strike < defenderStrikes; ++strike) {
                this.applyAttack(defender, attacker);
                if (attacker.hp <= 0) {
                    return;
                }
            }
        }
        // the faster unit gets a follow-up strike
        if (GameCanvas.isFaster(attacker, defender)) {
            for (int strike = 0; strike < attackerStrikes; ++strike) {
                this.applyAttack(attacker, defender);
                if (defender.hp <= 0) {
                    return;
                }
            }
            return;
        }
        if (canCounter && GameCanvas.isFaster(defender, attacker) && defender.canStrike) {
            for (int strike = 0; strike < defenderStrikes; ++strike) {
                this.applyAttack(defender, attacker);
                if (attacker.hp <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the damage dealt. A missing card, or one at level 0 or below, deals nothing.
     */
    private int applyAttack(GameCanvas attacker, GameCanvas defender) {
        if (attacker.activeCard == null) {
            return 0;
        }
        if (attacker.activeCard.level <= 0) {
            return 0;
        }
        boolean hit = MainCanvas.randomBelow(100) < GameCanvas.computeHit(attacker, attacker.activeCard, defender);
        // Cards with value 7 equal to 5 always miss kind-5 defenders.
        if (GameCanvas.getCardValue(attacker.activeCard, 7) == 5 && defender.type.kind == 5) {
            hit = false;
        }
        boolean critical = false;
        // Only cards with value 7 equal to 0 can critical. Side 2 gets no critical at 10 percent
        // or less.
        if (GameCanvas.getCardValue(attacker.activeCard, 7) == 0) {
            if (hit) {
                int chance = GameCanvas.computeCritical(attacker, attacker.activeCard, defender);
                if (attacker.side == 2 && chance <= 10) {
                    chance = 0;
                }
                critical = MainCanvas.randomBelow(100) < chance;
            }
        } else {
            critical = false;
        }
        int damage = 0;
        int drained = 0;
        if (hit) {
            if (attacker.activeCard.template.hasFlag(13)) {
                // Flag 13 stops the defender from striking back.
                defender.canStrike = false;
            }
            if (attacker.side != 2) {
                GameCanvas.playerHit = true;
            }
            // Damage never exceeds the remaining hp. Flag 23 on the defender cancels it, and kind
            // 5 takes at most 20.
            if ((damage = GameCanvas.computeAttack(attacker, attacker.activeCard, defender, critical)) > defender.hp) {
                damage = defender.hp;
            }
            if (Item2.findCardByFlag(defender, (byte) 23) != null) {
                damage = 0;
            }
            if (defender.type.kind == 5 && damage > 20) {
                damage = 20;
            }
            defender.hp -= damage;
            if (defender.hp <= 0) {
                defender.hp = 0;
            }
            // Flag 1 drains all the damage dealt and flag 4 heals 20 on a kill. The healing stops
            // at max hp (stats[6]).
            if (attacker.activeCard.template.hasFlag(1)) {
                drained = damage;
            } else if (attacker.activeCard.template.hasFlag(4) && defender.hp <= 0) {
                drained = 20;
            }
            if (drained > 0) {
                if (attacker.hp + drained > attacker.stats[6]) {
                    drained = attacker.stats[6] - attacker.hp;
                }
                attacker.hp += drained;
            }
            // Cards with value 7 equal to 0 wear down with each hit.
            if (GameCanvas.getCardValue(attacker.activeCard, 7) == 0) {
                attacker.useItem(attacker.activeCard, attacker.side == 2);
            }
            Item2.applyActiveCard(attacker, defender);
        }
        // Result codes: 0 hit, 1 miss, 2 defeated.
        int result;
        if (defender.hp <= 0) {
            result = 2;
        } else if (hit) {
            result = 0;
        } else {
            result = 1;
        }
        byte weaponEffect = GameCanvas.getCardValue(attacker.activeCard, 8);
        // Flag 8 weapons lose their effect at distance 1.
        if (attacker.activeCard.template.hasFlag(8)
                && Math.abs(attacker.tileX - defender.tileX) + Math.abs(attacker.tileY - defender.tileY) <= 1) {
            weaponEffect = 0;
        }
        // Area attacks gather every hit into one pendingDialog runner, which onTick queues after
        // all targets. Single attacks queue one runner each.
        if (this.areaAttack) {
            if (this.pendingDialog == null) {
                this.pendingDialog = new ActionRunner((byte) 3);
            }
            this.pendingDialog.source = attacker;
            this.pendingDialog.leader = attacker;
            this.pendingDialog.addUnit(defender, (byte) result, (byte) -damage, weaponEffect);
        } else {
            ScriptTask task;
            (task = new ScriptTask()).opcode = -99;
            ActionRunner runner;
            (runner = new ActionRunner((byte) 3)).source = attacker;
            runner.leader = attacker;
            runner.critical = critical;
            runner.drained = (byte) drained;
            runner.leaderHp = attacker.hp;
            runner.addUnit(defender, (byte) result, (byte) -damage, weaponEffect);
            task.subAction = runner;
            ScriptTask.pendingTasks.addElement(task);
        }
        // Only damage to side 0 counts against the stage score.
        if (defender.side == 0) {
            damageTaken += damage;
        }
        return damage;
    }

    private void startStage(int stage, boolean keepUnits, boolean loadScript, boolean resume) {
        MainCanvas.stopMusic();
        eventQueue = new Vector();
        this.busy = true;
        this.turnStarted = false;
        this.turnEnded = false;
        this.savedUnit = null;
        this.counters[2] = 0;
        this.counters[1] = 0;
        this.turnNumber = 1;
        this.activeSide = 0;
        if (!resume) {
            this.loadedSlot = -1;
        }
        // reset(true) starts with no units, an empty pool and 5000 gold.
        this.reset(keepUnits);
        this.sortedUnits = null;
        this.ownUnits = null;
        this.enemyUnits = null;
        this.bestAttackTarget = null;
        this.bestSupportTarget = null;
        this.scores = null;
        this.unitGrid = null;
        this.tileMap = null;
        this.fogMap = null;
        this.fogGrid = null;
        this.needsRedraw = true;
        this.levelName = null;
        if (stage != 99) {
            this.levelName = this.buildLabel(this.lastEvent, false, this.difficulty);
        }
        this.helpBox = null;
        // loadMap must run before readUnits, which sizes its grid from cols and mapHeight.
        loadStageData(stage);
        // resume is set for slot loads heading to the world map, which need no battle map.
        if (!resume) {
            this.loadMap(stage);
            if (loadScript) {
                try {
                    DataInputStream in = new DataInputStream(MainCanvas.openResourceStream("p" + stage));
                    this.readUnits(in);
                    in.close();
                } catch (Exception e) {
                }
            }
            Stage.reset();
            Stage.loadLevel(stage);
        }
        this.inBattle = false;
        this.ready = false;
        this.pendingRetreat = false;
        this.suspended = false;
    }

    // Remembers the stage and frees the cached effects that stage 80 needs the room of
    private void loadStageData(int stage) {
        stageId = (byte) stage;
        clearCachedKeys(stage);
    }

    /**
     * Tile ids 0..63 go in tileMaskLow and 64..127 in tileMaskHigh, one bit each. Tile 70 sets bit
     * 6 of the high mask.
     */
    private void markTileUsed(byte tile) {
        if (tile >= 64) {
            this.tileMaskHigh |= 1L << tile - 64;
            return;
        }
        this.tileMaskLow |= 1L << tile;
    }

    private void resetLevel() {
        this.splashSprite = null;
        this.titleSprite = null;
        this.clearCaches();
        this.icons = null;
        System.gc();
        this.viewHeight = this.screenHeight - bottomPanelHeight;
        this.focusY = this.viewHeight >> 1;
        MainCanvas.stopMusic();
        this.mode2 = 11;
        this.mode = 0;
    }

    private void loadMapTiles() {
        this.tileImages = null;
        System.gc();
        try {
            // mapPalette 1 and 2 select recolour 0 and 1. Any other value passes -2.
            int palette = -2;
            if (this.mapPalette == 1) {
                palette = 0;
            } else if (this.mapPalette == 2) {
                palette = 1;
            }
            // Ids 0..126 can load. Drawing treats 252 and up as blank.
            this.tileImages = new Sprite[127];
            // only the tiles flagged as used by the map are loaded
            for (int tile = 0; tile < 127; ++tile) {
                boolean used;
                if (tile >= 64) {
                    used = (this.tileMaskHigh & 1L << tile - 64) != 0L;
                } else {
                    used = (this.tileMaskLow & 1L << tile) != 0L;
                }
                if (used) {
                    if (tile < 10) {
                        this.tileImages[tile] = Sprite.tryLoadRecolored("map_0" + tile, palette);
                    } else {
                        this.tileImages[tile] = Sprite.tryLoadRecolored("map_" + tile, palette);
                    }
                }
            }
            // Stage 80 reloads slot 14, which clearLevel released.
            if (this.stageId == 80) {
                ImageCache.loadSlot14();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Track 5 for stage 99, 3 during side 2's turn, 2 for stages below 80 other than 5, otherwise
     * 1.
     */
    public final int getBattleMusic()
    {
        if (this.battleStage == 99) {
            return 5;
        }
        if (
                this.activeSide == 2)
        {
            return 3;
        }
        if ((this.battleStage < 80) && (this.battleStage != 5)) {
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

    /**
     * Map format: cols, rows and rows x cols tile bytes. Real maps add an event count, the events,
     * deploy x and y, the palette and the deployment limit. Map -1 reads only the tiles.
     */
    private void loadMap(int mapId)
    {
        try {
            DataInputStream stream = new DataInputStream(MainCanvas.openResourceStream(new StringBuffer().append("m").append(mapId).toString()));
            this.tileMap = (this.fogMap = this.fogGrid = null);
            this.cols = stream.readByte();
            this.mapHeight = stream.readByte();
            this.tileMap = new byte[this.mapHeight][this.cols];
            this.fogMap = new byte[this.mapHeight][this.cols];
            this.fogGrid = new byte[this.mapHeight][this.cols];
            this.startTick = (this.endTick = 0L);
            int count = 0;
            // Room for 40 changeable tiles.
            byte[][] found = new byte[40][2];
            for (int row = 0; row < this.mapHeight; row++) {
                for (int col = 0; col < this.cols; col++) {
                    this.tileMap[row][col] = stream.readByte();
                    if (mapId != -1) {
                        markTileUsed(this.tileMap[row][col]);
                        byte code;
                        // Tiles with a computed code can change. Both images are marked for
                        // loading and the tile is listed in path.
                        if ((code = computeTileCode(col, row)) >= 0) {
                            markTileUsed(code);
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
                int eventCount;
                // read() returns 0..255, so up to 255 events.
                if ((eventCount = stream.read()) > 0) {
                    eventData = new byte[eventCount][7];
                    for (int row = 0; row < eventCount; row++) {
                        int ranged = 0;
                        int rangeMin = 0;
                        eventData[row][0] = stream.readByte();
                        eventData[row][1] = stream.readByte();
                        eventData[row][2] = stream.readByte();
                        // type 1: one byte, 2: packed int, 4: random int in range, 3: weighted random pick
                        switch (eventData[row][0]) {
                            case 1:
                                eventData[row][3] = stream.readByte();
                                break;
                            // Kind 4 reads a minimum, then falls through to read the maximum and
                            // rolls between the two. Kind 2 stores its value as read.
                            case 4:
                                ranged = 1;
                                rangeMin = stream.readInt();
                            case 2:
                                int value = stream.readInt();
                                if (ranged != 0) {
                                    value = MainCanvas.randomRange(rangeMin, value);
                                }
                                // Packed big-endian, the order onTick unpacks.
                                eventData[row][3] = ((byte)(value >>> 24));
                                eventData[row][4] = ((byte)(value >> 16));
                                eventData[row][5] = ((byte)(value >> 8));
                                eventData[row][6] = ((byte)value);
                                break;
                            case 3:
                                // Weighted pick: weights 30, 50, 20 with roll 65 skip the first
                                // (65 - 30 = 35) and pick the second.
                                int roll = MainCanvas.randomBelow(100);
                                byte pick = -1;
                                byte choiceCount;
                                byte[] choices = new byte[choiceCount = stream.readByte()];
                                byte[] weights = new byte[choiceCount];
                                for (int k = 0; k < choiceCount; k++) {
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
                this.deployX = stream.readByte();
                this.deployY = stream.readByte();
                this.mapPalette = stream.readByte();
                this.maxDeployed = stream.readByte();
            }
            // Assumes 16 px tiles.
            this.mapPixelWidth = (this.cols << 4);
            this.mapPixelHeight = (this.mapHeight << 4);
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    private void readUnits(DataInputStream stream)
            throws IOException {
        byte[][] grid = new byte[this.mapHeight][this.cols];
        byte count = stream.readByte();
        for (int i = 0; i < count; i++) {
            byte kind = stream.readByte();
            byte side = stream.readByte();
            byte[] stats = new byte[8];
            // Only kind 0 carries eight stat bytes. The other kinds start with zeros.
            if (kind == 0) {
                stream.read(stats);
            }
            byte unitId = stream.readByte();
            byte level;
            // The level is stored 1-based. A stored 0 stays 0.
            if ((level = stream.readByte()) > 0) {
                level = (byte)(level - 1);
            }
            byte placement = stream.readByte();
            byte flags = stream.readByte();
            byte unitAiMode = stream.readByte();
            byte extra = stream.readByte();
            byte[] slots = new byte[3];
            stream.read(slots);
            // With extra 1 only the card in slot pickSlot is kept.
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
            // A zone count of 0 means a fixed tile follows. Otherwise each zone is a rectangle
            // x1,y1..x2,y2, both ends included.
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
                            // In grid, 1 marks a cell taken by an earlier unit and 2 a free cell
                            // offered to this one.
                            if ((grid[y][x] != 1) && (grid[y][x] != 2)) {
                                grid[y][x] = 2;
                                total++;
                            }
                        }
                    }
                }
                // Example: with 6 free cells, wanted 4 picks the fifth in column-major order.
                // Every 2 goes back to 0 so the next unit starts fresh.
                if (total != 0) {
                    int wanted = MainCanvas.randomBelow(total);
                    int seen = 0;
                    for (byte x = 0; x < this.cols; x = (byte)(x + 1))
                        for (byte y = 0; y < this.mapHeight; y = (byte)(y + 1)) {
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
            // A unit that finds no free cell is skipped.
            if ((spotX != -1) && (spotY != -1)) {
                grid[spotY][spotX] = 1;
                GameCanvas existing = null;
                // Placement 2 always creates a new unit. Other placements reuse an existing unit
                // of that kind and only move it.
                if (placement != 2) {
                    existing = findUnitByKind(unitId);
                }
                if (existing != null) {
                    existing.flags = flags;
                    existing.setTile(spotX, spotY);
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
                    created.aiMode = unitAiMode;
                    if (kind == 1) {
                        created.updateStats();
                    }
                    GameCanvas.refresh(created);
                }
            }
        }
    }

    /**
     * value is not used; every cell becomes 0.
     */
    public final void clearGrid(byte[][] grid, int value)
    {
        for (int row = 0; row < this.mapHeight; row++)
            for (int col = 0; col < this.cols; col++)
                grid[row][col] = 0;
    }

    /**
     * Fills fogMap with the tiles reachable in mode 1.
     */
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
        this.cursorSprite.setSequence(this.cursorSequences[2]);
    }

    /**
     * Kinds 3 and 4 keep the cards playable with kind 0 and kind 2. Kind 5 keeps all cards. Any
     * other kind returns an empty list.
     */
    private static Vector filterCards(GameCanvas unit, Vector list, byte kind)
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

    /**
     * Kind 2 needs canPlay kind 4 and no flag 26, plus an ally within the card's range. Kind 0
     * needs canPlay kind 3 and a target from collectTargets.
     */
    private Vector collectUsableCards(GameCanvas unit, byte kind)
    {
        Vector result = new Vector();
        for (int i = 0; i < unit.hand.size(); i++) {
            Item item = (Item)unit.hand.elementAt(i);
            if ((kind != 2) || (
                    GameCanvas.canPlay(unit, item, (byte)4)))
            {
                if ((kind == 2) && (item.template.hasFlag(26)))
                {
                }
                else if ((kind != 0) ||
                        (GameCanvas.canPlay(unit, item, (byte)3)))
                {
                    byte minRange = GameCanvas.getCardValue(item, 4);
                    byte maxRange = GameCanvas.getCardValue(item, 5);
                    if (kind == 2)
                    {
                        if (findUnitsInRange(unit, minRange, maxRange, kind, null).length > 0) result.addElement(item);
                    }
                    else if (unit.collectTargets(item, unit.tileX, unit.tileY, minRange, maxRange, kind).length > 0) result.addElement(item);
                }
            }
        }
        return result;
    }

    /**
     * Kind 0 matches the opposing sideOfType, kind 2 the same sideOfType, kind 3 exactly the same
     * side. Units busy with flag 1 never count, and the origin itself can match at distance 0.
     * With an item, its value 7 sets the shape: 2 a 3x3 square, 4 a 5x5 square, 1 and 3 diamonds
     * of radius 1 and 2, anything else every unit.
     */
    public final GameCanvas[] findUnitsInRange(GameCanvas origin, int minRange, int maxRange, byte kind, Item item)
    {
        Vector result = new Vector();
        int count = this.units.size();
        for (int i = 0; i < count; i++) {
            GameCanvas other;
            if ((!(other = (GameCanvas)this.units.elementAt(i)).isBusy((byte)1)) && ((kind != 0) ||
                    (this.sideOfType[other.side] != this.sideOfType[origin.side])) && ((kind != 2) ||
                    (this.sideOfType[other.side] == this.sideOfType[origin.side])) && ((kind != 3) ||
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

    /**
     * Opens at the screen edge opposite the anchor sprite so that it stays visible. A null indexes
     * uses names as given.
     */
    private Menu createMenu(byte[] indexes, String[] names, AnimatedSprite anchorSprite, Screen screen)
    {
        Object unused = null;
        if (GameCanvas.isGameOver()) {
            return null;
        }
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
        int anchor = Graphics.TOP | Graphics.LEFT;
        int cornerFlags = 11;
        if (anchorSprite.offsetX + this.mapOffsetX > this.centerX) {
            x = this.screenWidth;
            anchor = Graphics.TOP | Graphics.RIGHT;
            cornerFlags = 7;
        }
        Menu menu;
        (menu = new Menu((byte)11, 12, cornerFlags)).setOptions(labels, x, 14, -1, this.viewHeight - 14, anchor, 0, this.fingerSprite);
        menu.showHighlight = false;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        menu.gradientDivisor = 100;
        adjustMenuLayout(menu);
        menu.setParent(screen);
        canvas.setScene(menu);
        return menu;
    }

    private void showMenu(Vector list, byte kind, boolean flag, Screen screen)
    {
        // An empty list opens nothing.
        if (list.size() <= 0) {
            return;
        }
        this.actionKind = kind;
        buildItemInfoMenu((Item)list.elementAt(0), bottomPanelHeight, flag);
        this.mainMenu = this.itemInfoMenu;
        this.itemInfoMenu.interactive = true;

        int x = 0;
        int anchor = Graphics.TOP | Graphics.LEFT;
        int cornerFlags = 11;
        if (this.activeUnit2.sprite.offsetX + this.mapOffsetX > this.centerX) {
            x = this.screenWidth;
            anchor = Graphics.TOP | Graphics.RIGHT;
            cornerFlags = 7;
        }
        this.inventoryMenu = buildCardMenu(this.activeUnit2, list, x, 14, -1, this.viewHeight - 14, false, this.fingerSprite, (byte)12, (byte)cornerFlags, anchor);
        this.inventoryMenu.showHighlight = false;
        this.itemInfoMenu.addChild(this.inventoryMenu, this.inventoryMenu.targetX, this.inventoryMenu.targetY, 0);
        Menu.fillColor = MainCanvas.colorFrame;
        Menu.shadowColor = MainCanvas.colorAccentMid;
        this.itemInfoMenu.setParent(screen);
        adjustMenuLayout(this.inventoryMenu);
        this.itemInfoMenu.setSoftKey((byte)0, true);
        canvas.setScene(this.itemInfoMenu);
    }

    public final void paint(Graphics graphics) {
        Object unused = null;
        if (GameCanvas.isSuspended()) {
            return;
        }
        if (this.mode2 == 34) {
            clearWithColor(graphics, MainCanvas.colorSand);
            graphics.setColor(MainCanvas.colorYellow);
            graphics.drawString(Screen.getString(113), this.centerX, this.centerY - 10, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            return;
        }
        if (this.mode2 == 3) {
            clearBackground(graphics);
            graphics.setFont(MainCanvas.baseFont);
            int y = this.centerY;
            graphics.setColor(MainCanvas.colorLime);
            if (this.progress > 0) {
                graphics.drawString(new StringBuffer().append(this.progress).append("%").toString(), this.centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
            }
            Menu.fillBox(graphics, 2, y + 2, this.progress * (this.screenWidth - 6) / 100, 3);
            return;
        }
        if (this.mode2 == 36) {
            paintDeployment(graphics);
            return;
        }
        if (this.mode2 == 35) {
            drawMessageLog(graphics);
            return;
        }
        if (this.mode2 == 8) {
            return;
        }
        if (this.mode2 == 4) {
            if (this.titleStep == 0) {
            } else if ((this.titleStep < 4) || (this.showingLoadScreen)) {
                this.drawLoadingScreen(graphics);
            } else {
                this.clearWithColor(graphics, 273492);
                int baseY = this.focusY;
                // Screens 128 px high or less lift the splash by 3 px.
                if (this.screenHeight <= 128) {
                    baseY -= 3;
                }
                this.splashSprite.drawWithAnchor(graphics, this.focusX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                // The title overlay is drawn only on frames where frameTick is a multiple of 100.
                if ((this.titleSprite != null) && (this.frameTick % 100L == 0L)) {
                    this.titleSprite.drawWithAnchor(graphics, this.focusX, baseY, Graphics.VCENTER | Graphics.HCENTER);
                }
                int textY;
                if ((textY = this.focusY + (this.splashSprite.height >> 1) - 2) > this.viewHeight) {
                    textY = this.viewHeight - 2;
                }
                // frameTick also advances here while another scene is on top.
                if (canvas.currentScene != this) {
                    this.frameTick += 50L;
                } else {
                    if (this.blinkVisible) {
                        String s = Screen.getString(36);
                        int anchor = Graphics.BOTTOM | Graphics.HCENTER;
                        int y = textY;
                        int x = this.focusX;
                        graphics.setFont(MainCanvas.baseFont);
                        graphics.setColor(MainCanvas.colorOutline);
                        graphics.drawString(s, x - 1, y - 1, anchor);
                        graphics.drawString(s, x - 1, y + 1, anchor);
                        graphics.drawString(s, x + 1, y + 1, anchor);
                        graphics.drawString(s, x + 1, y - 1, anchor);
                        graphics.setColor(MainCanvas.colorWhite);
                        graphics.drawString(s, x, y, anchor);
                    }
                    if (textY + MainCanvas.baseLineHeight <= this.viewHeight) {
                        graphics.setFont(MainCanvas.baseFont);
                        graphics.setColor(MainCanvas.colorWhite);
                        graphics.drawString(Screen.getString(37), this.focusX, this.viewHeight, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }
            return;
        }
        if (this.mode2 == 17) {
            drawProgress(graphics);
            return;
        }
        if (this.showingLoadScreen) {
            drawLoadingScreen(graphics);
            return;
        }
        if (this.showingBanner) {
            if (this.bannerStep >= 6) {
                drawLoadingScreen(graphics);
                return;
            }
            drawSegmentedBar(graphics, MainCanvas.colorSand, this.bannerStep, 6, 0, 0, 0, this.screenWidth, this.screenHeight);

            return;
        }
        if (this.paused) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else if ((this.mode == 14) && (this.endStep >= 1)) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else if ((this.mode == 10) && (this.endStep >= 1)) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            clearBackground(graphics);
        } else
        {
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            // A map smaller than the view sits on a plain background.
            if ((this.mapPixelWidth < this.viewWidth) || (this.mapPixelHeight < this.viewHeight)) {
                graphics.setColor(MainCanvas.colorSand);
                graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
            }
            if (this.mode == 20) {
                paintWorld(graphics);
            } else {
                if (this.shaking) {
                    // Shake offsets are below 10 px across and below 4 px down.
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
                    graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
                }
                // the primary unit is drawn last when it shares a row with the opponent
                int drawPrimaryLast = 0;
                int size = this.units.size();
                for (int i = 0; i < size; i++) {
                    GameCanvas unit;
                    if (!(unit = (GameCanvas)this.units.elementAt(i)).isBusy((byte)1)) {
                        if ((unit == this.primaryUnit) && (this.companionUnit != null) && (unit.tileY == this.companionUnit.tileY)) {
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
                    this.cursorSprite.drawSequence(graphics, this.mapOffsetX + 8, this.mapOffsetY + 8, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            int size = globalSprites.size();
            for (int i = 0; i < size; i++) {
                Object sprite;
                if ((sprite = globalSprites.elementAt(i)) instanceof Sprite2) {
                    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    Sprite2 sprite2;
                    (sprite2 = (Sprite2)sprite).draw(graphics, this.mapOffsetX, this.mapOffsetY + sprite2.position);
                } else {
                    AnimatedSprite animated;
                    (animated = (AnimatedSprite)sprite).draw(graphics, this.mapOffsetX, this.mapOffsetY);
                }
            }
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawStatusBar(graphics, 0);
        }

        // The tint shows on even ticks only, so it blinks.
        if (this.tintOn && ((this.blinkTick & 1) == 0)) {
            graphics.setColor(this.tintColor);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }
        if (this.showingOverlay) {
            drawSegmentedBar(graphics, MainCanvas.colorSand, this.overlayStep, 6, 1, 0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Bottom panel: the slot name on the world map, the hovered unit, the deployment hint, or the
     * terrain under the cursor with its avoid and defence bonus.
     */
    private void drawStatusBar(Graphics graphics, int left){
        graphics.setFont(MainCanvas.baseFont);
        int x=left;
        int y=this.viewHeight;
        int shadow=MainCanvas.colorAccentLow;
        int face=MainCanvas.colorFrame;
        if ((this.hoverUnit2 != null)){
            if(this.hoverUnit2.side==2){
                shadow=MainCanvas.colorButton;
                face=MainCanvas.colorTitle;
            }

        }

        Menu.paintFrame(graphics, 0, y, this.viewWidth, bottomPanelHeight, 14, face, shadow, 0, 5, 1, 12, 3, true);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        int rowY = y + 5;
        if(this.mode==20){
            int offset=this.screenHeight-rowY-MainCanvas.baseLineHeight>>1;
            MainCanvas.setColor(graphics, MainCanvas.colorWhite);
            graphics.drawString(Creature.getName(this.cursorSlot), this.centerX, rowY + offset, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        if(this.hoverUnit2!=null){
            MainCanvas.setColor(graphics, MainCanvas.colorWhite);
            MainCanvas.drawText(graphics, this.hoverUnit2.type.label, x, rowY, 0);
            int nameX;
            // Unit values start at least 40 px in.
            if ((nameX = x + (MainCanvas.baseFont.stringWidth(this.hoverUnit2.type.label) + 5)) < 40) {
                nameX = 40;
            }
            int offY = this.screenHeight - rowY - 24 >> 1;
            this.hoverUnit2.drawInfo(graphics, nameX, rowY + offY, 0, this.hoverUnit2.hp, -1, true, true, true);

            int cx = left;
            int cy = this.screenHeight - 13 - 1;
            paintPanel(graphics, 13, cx, cy, 0);
            cx += 18;
            MainCanvas.drawBitmapText(graphics, String.valueOf(this.hoverUnit2.turn + 1), cx, cy + 6, 0, 6);
            return;
        }
        if (this.mode2 == 36) {
            int offset=this.screenHeight-rowY-MainCanvas.baseLineHeight>>1;
            MainCanvas.setColor(graphics, MainCanvas.colorYellow);
            graphics.drawString(Screen.getString(105), this.centerX, rowY + offset, Graphics.TOP | Graphics.HCENTER);
        } else {
            int cx = left;
            int cy = rowY + (this.screenHeight - rowY - 16 >> 1);
            this.tileImages[this.tileMap[this.cursorY][this.cursorX]].draw(graphics, cx, cy);
            cx += 16;
            cy += 16;
            paintPanel(graphics, 11, cx, cy - 13, Graphics.TOP | Graphics.LEFT);
            cx += 26;
            int avoidBonus;
            String avoidText = String.valueOf(avoidBonus = TileInfo.getAvoid(this.cursorX, this.cursorY));
            // A "+" goes before non-negative bonuses only.
            if (avoidBonus >= 0)
            {
                MainCanvas.drawBitmapText(graphics, "+", cx, cy - 6, 0, 6);
                cx += MainCanvas.textWidth((byte)0, "+");
            }
            MainCanvas.drawBitmapText(graphics, avoidText, cx, cy - 6, 0, 6);
            int cx2 = cx + MainCanvas.textWidth((byte)0, avoidText);
            paintPanel(graphics, 2, cx2, cy - 13, Graphics.TOP | Graphics.LEFT);
            cx2 += 26;
            int defenseBonus;
            String defenseText = String.valueOf(defenseBonus = TileInfo.getDefence(this.cursorX, this.cursorY));
            if (defenseBonus >= 0)
            {
                MainCanvas.drawBitmapText(graphics, "+", cx2, cy - 6, 0, 6);
                cx2 += MainCanvas.textWidth((byte)0, "+");
            }
            MainCanvas.drawBitmapText(graphics, defenseText, cx2, cy - 6, 0, 6);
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
        if(TileInfo.lookupValueFor(unit, x, y)<=60){
            return true;
        }
        return false;

    }

    /**
     * Loads a portrait sprite for the given creature ID. The whole pool is
     * cleared first, so only one portrait is held at a time.
     *
     * @param id creature ID
     * @return the loaded Sprite, or null if loading failed
     */
    public final Sprite getIcon(int id) {
        if (icons == null) {
            icons = new Sprite[40];
        }

        for (int i = 0; i < 40; i++) {
            icons[i] = null;
        }
        System.gc();

        // Ids out of range return null, after the pool has already been cleared.
        if (id < 0 || id >= icons.length) {
            return null;
        }

        try {
            if (icons[id] == null) {
                String name = "portraits_" + (id < 10 ? "0" + id : String.valueOf(id));
                icons[id] = Sprite.tryLoad(name);
            }
            return icons[id];
        } catch (Exception e) {
            return null;
        }
    }

    /** Builds the settings panel with one on/off toggle per row as a chained screen. */
    private Menu buildSettingsPanel(Screen owner, byte mode) {
        Menu panel = new Menu((byte) 15, 15, 15);
        panel.maxHeight = screenHeight;

        Menu titleBar = new Menu((byte) 10, 0, 15);
        Menu.fillColor = MainCanvas.colorSlateBlue;
        Menu.shadowColor = MainCanvas.colorForest;
        titleBar.setTitled(null, Screen.getString(32), viewWidth, -1);
        panel.addChild(titleBar, 0, 0, Graphics.TOP | Graphics.LEFT);

        int y = titleBar.height;
        String[] menuItems = MainCanvas.menuItems;
        int rowHeight = (screenHeight - y) / menuItems.length;

        Menu[] rowLabels = new Menu[menuItems.length];
        choiceBoxes = new Menu[menuItems.length];

        for (int i = 0; i < menuItems.length; i++) {
            int attrs = 8;
            if (i != 0) {
                attrs = 9;
            }
            if (i != 2) {
                attrs |= 2;
            }

            rowLabels[i] = new Menu((byte) 10, attrs, 15);
            if (viewWidth <= 128) {
                // Small screen: strip the two-character prefix from the label
                rowLabels[i].setTitled(null, menuItems[i].substring(2), focusX, rowHeight);
            } else {
                rowLabels[i].setTitled(null, menuItems[i], focusX, rowHeight);
            }
            panel.addChild(rowLabels[i], 0, y, Graphics.TOP | Graphics.LEFT);

            Menu.shadowColor = Menu.fillColor = MainCanvas.colorBorder;
            int toggleAttrs = 4;
            if (i != 0) {
                toggleAttrs = 5;
            }
            if (i != 2) {
                toggleAttrs |= 2;
            }

            choiceBoxes[i] = new Menu((byte) 14, toggleAttrs, 15);
            choiceBoxes[i].setTextPanel(buttonLabels, focusX, rowLabels[i].height);
            // Choice 0 means on.
            choiceBoxes[i].cursor = MainCanvas.musicFlags[i] ? 0 : 1;

            Menu.shadowColor = Menu.fillColor = MainCanvas.colorBorder;
            panel.addChild(choiceBoxes[i], centerX, y, Graphics.TOP | Graphics.LEFT);

            y += rowLabels[i].height;
        }

        panel.selectedChild = 2;
        panel.setParent(owner);
        Screen.canvas.setScene(panel);
        return panel;
    }

    /**
     * Builds a paged item popup (skill picker or creature switch) as a chained
     * screen.
     */
    private void buildPagedPopup(String itemLabel, String promptText, byte mode, Menu returnScreen) {
        listMode = mode;

        itemPicker = new Menu((byte) 15, 15, 15);
        itemPicker.maxHeight = screenHeight;

        int pageCount = 1;
        // listMode 1 has 8 pages, listMode 4 one page per queued message, and any other mode one
        // page.
        if (listMode == 1) {
            pageCount = 8;
        } else if (listMode == 4) {
            pageCount = Creature.queue.size();
        }

        String[] pageLabels = new String[pageCount];
        for (int i = 1; i <= pageCount; i++) {
            pageLabels[i - 1] = itemLabel + " " + i + "/" + pageCount;
        }

        listBox = new Menu((byte) 14, 12, 15);
        listBox.setTextPanel(pageLabels, viewWidth, -1);

        Menu.fillColor   = MainCanvas.colorIndigo;
        Menu.shadowColor = MainCanvas.colorOchre;
        listPrompt = new Menu((byte) 10, 12, 15);
        byte alignment = 3;
        if (listMode == 4) {
            listPrompt.labelX = 1;
            alignment = 2;
        }
        listPrompt.setLabeled(null, null, promptText, viewWidth, screenHeight - listBox.height, alignment);

        Menu.shadowColor = Menu.fillColor = MainCanvas.colorBorder;

        int assembleY = 0;
        itemPicker.addChild(listBox, focusX, assembleY, Graphics.TOP | Graphics.HCENTER);
        assembleY += listBox.height;
        itemPicker.addChild(listPrompt, focusX, assembleY, Graphics.TOP | Graphics.HCENTER);

        itemPicker.setParent(returnScreen);
        itemPicker.locked = true;
        Screen.canvas.setScene(itemPicker);
    }

    /**
     * Builds a detail panel as a chained screen.
     *
     * @param title   ignored
     * @param content detail text
     * @param returnScreen widget to return to
     * @param owner   parent screen of the panel
     * @return the new detail panel
     */
    private Menu buildConfirmBox(String title, String content, Menu returnScreen, Screen owner) {
        Menu detailPanel = makeButton(null, content, viewHeight, -1);
        detailPanel.setSoftKey((byte) 0, true);
        detailPanel.setParent(owner);
        Menu.fillColor = MainCanvas.colorCyanDeep;
        detailPanel.backMenu = returnScreen;
        Screen.canvas.setScene(detailPanel);
        return detailPanel;
    }

    /**
     * Dispatches menu events: eventType 0 confirms, 1 goes back, 2 and 3 move the selection.
     */
    public final void handleCommand(Menu m, int index, String cmd, byte eventType) {
        try {
            // eventType 0 starts purchase 9 for the chosen item. Any other event just closes.
            if (m == craftBox) {
                if (eventType == 0) {
                    currentItem = (Item) craftList.elementAt(craftCursor.cursor);
                    Screen.canvas.setScene(this);
                    loadTask.startPayment(9);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                }
                clearPanels();
                craftBox = null;
                craftCursor = null;
                craftList = null;
                return;
            }
            // Moving through the list refreshes the info pages for the highlighted item.
            if (craftBox != null && m == craftCursor) {
                if (eventType == 2 || eventType == 3) {
                    Item item = (Item) craftList.elementAt(craftCursor.cursor);
                    buildItemInfoMenu(item, -1, false);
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
                    // Cost and chance are recomputed after each pick.
                    computeCost();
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
                    Item item = (Item) pickCandidates.elementAt(pickList.cursor);
                    buildItemInfoMenu(item, -1, false);
                }
                return;
            }

            if (m == confirmPanel) {
                if (eventType == 0) {
                    rollCombine();
                    // After a combine, the slot save is updated at once while a slot is in use.
                    if (currentSlot != -1) {
                        MainCanvas.writeRecord(RECORD_NAME, currentSlot + 2, serializeState(true));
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
                            openPickScreen(hudPanel);
                            return;
                        case 2:
                            if (hasEnoughCards()) {
                                if (GameCanvas.gold < minCost) {
                                    showMessage(Screen.getString(0x36), hudPanel,
                                            hudPanel, 1000, -1);
                                    return;
                                }
                                String hint = "\n(完成后会自动记录到'存档" + (currentSlot + 1) + "')";
                                confirmPanel = buildConfirmBox(null,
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
                    setMainState(previousMode);
                    dismissOutsideArea();
                    pendingList = null;
                    this.hoverUnit = null;
                }
                exitBox = null;
                return;
            }

            if (m == levelBox) {
                if (eventType == 0) {
                    // Only kind-2 units can be removed from the party.
                    if (currentPlayer.type.kind != 2) {
                        showMessage(Screen.getString(0x6A), levelBox.parent,
                                listScreen, 1500, -1);
                    } else {
                        Screen.canvas.setScene(levelBox.parent);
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
                    Screen.canvas.setScene(sellConfirm.parent);
                    // Hiring needs the price in gold and fewer than 10 kind-2 units.
                    if (GameCanvas.gold < currentPlayer.race.price) {
                        showMessage(Screen.getString(0x36), sellConfirm.parent,
                                shopBox, 1500, -1);
                    } else if (collectPlayerUnits().size() >= 10) {
                        showMessage(Screen.getString(0x66), sellConfirm.parent,
                                shopBox, 1500, -1);
                    } else {
                        GameCanvas.spawn(currentPlayer, (byte) 2, (byte) 0);
                        String goldStr = Integer.toString(GameCanvas.gold -= currentPlayer.race.price);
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
                        sellConfirm = buildConfirmBox(null,
                                currentPlayer.race.text
                                        + Screen.formatString(0x5D, "" + currentPlayer.race.price),
                                shopBox, shopBox);
                        return;
                    }
                }
                return;
            }
            if (m == shopBox) {
                if (eventType == 0) {
                    itemDetail = new Menu((byte) 11, 12, 15);
                    itemDetail.setOptions(detailLabels, centerX, centerY, -1, screenHeight, Graphics.VCENTER | Graphics.HCENTER, 4, fingerSprite);
                    itemDetail.showHighlight = false;
                    itemDetail.gradientDivisor = 100;
                    Menu.shadowColor = MainCanvas.colorSlate;
                    Menu.fillColor = MainCanvas.colorTeal;
                    itemDetail.parent = shopBox;
                    itemDetail.setParent(shopBox);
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
                    this.performAttack(this.activeUnit2, candidates[this.selectedIndex]);
                    confirmed = false;
                    closeWarn = null;
                    clearPanels();
                    Screen.canvas.clearCommands();
                }
                closeBox = null;
                return;
            }
            if (m == equipList) {
                if (eventType == 0) {
                    // markedIndex -1 is normal selection. Otherwise the second pick compares two
                    // units.
                    if (equipList.markedIndex == -1) {
                        if (equipMode == 0) {
                            equipMenu = null;
                            openTradePage((byte) 1, listScreen, equipList.cards[equipList.cursor]);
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
                                menuHeight, Graphics.VCENTER | Graphics.HCENTER, 4,
                                fingerSprite);
                        equipMenu.showHighlight = false;
                        Menu.shadowColor = MainCanvas.colorSlate;
                        Menu.fillColor = MainCanvas.colorTeal;
                        equipMenu.parent = listScreen;
                        equipMenu.setParent(listScreen);
                        adjustMenuLayout(equipMenu);
                        Screen.canvas.setScene(equipMenu);
                        equipList.setSoftKey((byte) 1, true);
                        // pageSize holds the scroll offset while comparing; the back branch
                        // restores it.
                        equipList.pageSize = equipList.scrollOffset;
                    } else if (equipList.cursor != equipList.markedIndex) {
                        buildCompare(
                                equipList.cards[equipList.markedIndex],
                                equipList.cards[equipList.cursor],
                                listScreen);
                    }
                } else if (eventType == 1) {
                    equipList.cursor = equipList.markedIndex;
                    equipList.scrollOffset = equipList.pageSize;
                    equipList.markedIndex = -1;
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
                        Creature.queue = new Vector();
                        // Lists the messages whose state is not 0.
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
                            openTradePage((byte) 2, equipMenu, unit);
                            return;
                        }
                        if (cmd.equals(Screen.getString(0x2D))) {
                            equipList.setSoftKey((byte) 1, true);
                            equipList.markedIndex = equipList.cursor;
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
                            levelBox = buildConfirmBox(null, hint, listScreen, listScreen);
                            return;
                        }
                        if (cmd.equals("升级")) {
                            System.out.println("player.level : " + unit.turn);
                            if (unit.turn < GameCanvas.maxLevel() - 1) {
                                currentPlayer = unit;
                                loadTask.startPayment(11);
                                new Thread(loadTask).start();
                                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                                PaymentForm.sleep(300L);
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
                    // Confirming a tab hands focus to its list. Moving to an empty tab bounces to
                    // the other one.
                    if (eventType == 0) {
                        if (tradeList.items == null || tradeList.items.size() <= 0) {
                            return;
                        }
                        if (mergeMode == 1) {
                            setTradeActive(true);
                        }
                        tradeTabs.markedIndex = tradeTabs.cursor;
                        tradeTabs.cursor = tradeTabs.markedIndex;
                        tradeTabs.interactive = false;
                        tradeTabs.showSelector = false;
                        tradeList.interactive = true;
                        tradeList.showSelector = true;
                        if (mainMenu != null) {
                            mainMenu.interactive = true;
                        }
                    }
                } else {
                    if (tradeTabs.markedIndex >= 0) {
                        return;
                    }
                    Vector cards;
                    if ((cards = tradeSource(tradeTabs.cursor, tradeBox.currentCard)).size() <= 0) {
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
                        viewWidth,
                        tradeList.height,
                        0, 0,
                        fingerSprite, true);
                mainMenu.interactive = tradeList.showHighlight = tradeList.interactive;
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
                                    // Buying needs the gold, and room in the hand (6) or in the
                                    // pool (20).
                                    if (Item.pool.size() >= 20
                                            && tradeBox.currentCard.hand.size() >= 6) {
                                        showMessage(Screen.formatString(0x42, Screen.getString(0x3B)), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    buyBox = buildConfirmBox(null,
                                            label + Screen.formatString(0x5D, String.valueOf(price)),
                                            tradeBox, tradeBox);
                                } else {
                                    buyBox = buildConfirmBox(null,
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
                                    buyBox = buildConfirmBox(null,
                                            Screen.formatStrings(0x44, new String[]{Screen.getString(0x5E), label}),
                                            tradeBox, tradeBox);
                                } else {
                                    if (Item.pool.size() >= 20) {
                                        showMessage(Screen.formatString(0x42, Screen.getString(0x3B)), tradeBox,
                                                tradeBox, 1500, -1);
                                        return;
                                    }
                                    buyBox = buildConfirmBox(null, Screen.formatString(0x5F, label), tradeBox, tradeBox);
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
                    Screen.canvas.setScene(buyBox.parent);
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
                            // Selling adds the item's value, capped at 9999999.
                            if ((GameCanvas.gold += Item.getValue(item)) >= 9999999) {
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
                    // An emptied list sends focus back to the tabs and switches to the other tab.
                    if (done) {
                        focusTradeTabs();
                        tradeTabs.cursor = (tradeTabs.cursor + 1) % 2;
                    }
                    fillCardData(tradeBox.currentCard, tradeSource(tradeTabs.cursor, owner), true, tradeList);
                    tradeList.setCards(cellLabels, cellIcons, cellTexts, true,
                            0, tradeList.targetY,
                            viewWidth,
                            tradeList.height,
                            0, 0,
                            fingerSprite, true);
                    // Buying keeps the list position.
                    if (keepCursor != -1) {
                        tradeList.cursor = keepCursor;
                        tradeList.scrollOffset = keepScroll;
                    }
                    setTradeActive(!done);
                    tradeBox.onEnter();
                    tradeBox.repaintPending = false;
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
                    showUnitActions(this.activeUnit2);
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
                        // The first confirm marks a card and highlights both lists. The second
                        // confirm moves or swaps it.
                        if (!mergeSlots[0].cyclic && !mergeSlots[1].cyclic) {
                            int other = mergeSlots[0].showHighlight ? 1 : 0;
                            int canScroll = 1;
                            if (mergeSlots[other].count >= 6) {
                                canScroll = 0;
                            }
                            for (int i = 0; i < mergeSlots.length; i++) {
                                mergeSlots[i].showHighlight = !mergeSlots[i].showHighlight;
                                mergeSlots[i].cyclic = mergeSlots[i].showHighlight;
                                if (mergeSlots[i].cyclic) {
                                    if (canScroll != 0) {
                                        mergeSlots[i].recalcScroll();
                                    }
                                    mergeSlots[i].interactive = true;
                                    mergeCursor.cursor = i;
                                } else {
                                    mergeSlots[i].interactive = false;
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
                            // A toIndex equal to the hand size is the free spot after the last
                            // card.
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
                                    viewWidth, mergeSlots[0].height,
                                    0, 0, fingerSprite, true);

                            fillCardData(mergeBox.header, mergeBox.header.hand, true, mergeSlots[1]);
                            mergeSlots[1].setCards(cellLabels, cellIcons, cellTexts, true,
                                    0, mergeSlots[1].targetY,
                                    viewWidth, mergeSlots[1].height,
                                    0, 0, fingerSprite, true);

                            mergeSlots[0].showHighlight = mergeSlots[1].showHighlight = false;
                            mergeSlots[0].interactive = mergeSlots[1].interactive = false;

                            int oldCursor = mergeCursor.cursor;
                            // After a move, focus goes to the other list unless it is empty.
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
                                    // Example: a card appended from index 0 of a 3-card list
                                    // leaves the cursor on index 2.
                                    mergeSlots[mergeCursor.cursor].cursor = ((fromIndex - 1) + lenCur) % lenCur;
                                }
                            } else {
                                mergeSlots[mergeCursor.cursor].cursor = toIndex;
                            }
                            int side = mergeCursor.cursor;
                            // Scrolls so the cursor row is the last one visible.
                            if (mergeSlots[side].cursor >= mergeSlots[side].pageSize) {
                                mergeSlots[side].scrollOffset = (mergeSlots[side].cursor - mergeSlots[side].pageSize) + 1;
                            }
                            mergeSlots[side].interactive = true;
                            mergeSlots[side].showHighlight = true;
                            mergeSlots[0].cyclic = mergeSlots[1].cyclic = false;
                            mergeCursor.setSoftKey((byte) 1, false);
                        }
                    } else if (eventType == 1) {
                        if (mergeSlots[0].cyclic || mergeSlots[1].cyclic) {
                            Screen.canvas.setScene(mergeBox);
                            int side = mergeCursor.cursor;
                            mergeSlots[side].cyclic = false;
                            mergeSlots[side].recalcScroll();
                            mergeSlots[0].showHighlight = mergeSlots[1].showHighlight = false;
                            mergeSlots[0].interactive = mergeSlots[1].interactive = false;
                            int next = mergeCursor.cursor = mergeCursor.cursor == 0 ? 1 : 0;
                            mergeSlots[next].showHighlight = true;
                            mergeSlots[next].interactive = true;
                        }
                        mergeCursor.setSoftKey((byte) 1, false);
                    }
                } else {
                    // Moving focus skips an empty list and the list that is being marked from.
                    mergeCursor.cursor = mergeSlots[0].count != 0 && !mergeSlots[1].cyclic ? mergeCursor.cursor : 1;
                    mergeCursor.cursor = mergeSlots[1].count != 0 && !mergeSlots[0].cyclic ? mergeCursor.cursor : 0;
                    if (!mergeSlots[0].cyclic && !mergeSlots[1].cyclic
                            && mergeSlots[0].count > 0 && mergeSlots[1].count > 0) {
                        for (int i = 0; i < mergeSlots.length; i++) {
                            mergeSlots[i].interactive = false;
                            mergeSlots[i].showHighlight = false;
                        }
                        mergeSlots[mergeCursor.cursor].showHighlight = true;
                        mergeSlots[mergeCursor.cursor].interactive = true;
                    }
                }
                mergeBox.onEnter();
                mergeBox.repaintPending = false;
                return;
            }
            if (m == closeWarn && eventType == 1) {
                if (mode == 3) {
                    // With finishOnBack, back ends the unit's turn. Otherwise back puts the unit
                    // on its start tile and reopens the move.
                    if (closeWarn.finishOnBack) {
                        setSubState((byte) 0);
                        this.activeUnit2.setDone();
                        clearSelection();
                        clearPanels();
                        closeWarn = null;
                        return;
                    }
                    this.activeUnit2.setTile(touchX, touchY);
                    units = sortByPosition(units);
                    beginMove(this.activeUnit2);
                    needsRedraw = true;
                }
                return;
            }

            if (m == bagList && eventType == 1) {
                bagList = null;
                return;
            }
            if (m == unitTabsMenu) {
                Screen.canvas.clearInput();
                int length = unitTabPages.length;
                for (int i = 0; i < length; i++) {
                    unitTabPages[i].sliding = false;
                    unitTabPages[i].state = 3;
                    unitTabPages[i].scrollOffset = 0;
                    unitTabPages[i].cursor = 0;
                    unitTabPages[i].scrollVelocity = 0;
                }
                if (eventType == 2) {
                    int next;
                    if ((next = index + 1) >= length) {
                        next = 0;
                    }
                    // eventType 2 slides the next page in from the right, 3 the previous page from
                    // the left. Indices wrap.
                    unitTabPages[next].targetX = unitTabPages[next].width;
                    unitTabPages[next].drawX = unitTabPages[next].targetX - unitTabPages[next].width;
                    unitTabPages[next].state = 0;
                    unitTabPages[next].sliding = true;
                    unitTabPages[index].targetX = 0;
                    unitTabPages[index].drawX = unitTabPages[index].targetX - unitTabPages[next].width;
                    unitTabPages[index].state = 0;
                    return;
                }
                if (eventType == 3) {
                    int next;
                    if ((next = index - 1) < 0) {
                        next = length - 1;
                    }
                    unitTabPages[next].targetX = -unitTabPages[next].width;
                    unitTabPages[next].drawX = unitTabPages[next].targetX + unitTabPages[next].width;
                    unitTabPages[next].state = 0;
                    unitTabPages[next].sliding = true;
                    unitTabPages[index].targetX = 0;
                    unitTabPages[index].drawX = unitTabPages[index].targetX + unitTabPages[next].width;
                    unitTabPages[index].state = 0;
                }
                return;
            }
            if (unitTabPages != null && m == unitTabPages[2]) {
                if (eventType == 0) {
                    Item item = (Item) m.items.elementAt(m.cursor);
                    mainMenu = buildItemInfoMenu(item, -1, false);
                    mainMenu.parent = unitInfoMenu;
                    mainMenu.interactive = true;
                    mainMenu.setParent(unitInfoMenu);
                    mainMenu.setSoftKey((byte) 0, false);
                    Screen.canvas.setScene(mainMenu);
                }
                return;
            }
            if (m == unitInfoMenu) {
                unitInfoMenu = null;
                unitHeaderMenu = null;
                unitTabsMenu = null;
                unitTabPages = null;
                return;
            }
            if (m == inventoryMenu) {
                if (eventType != 3 && eventType != 2) {
                    return;
                }
                refreshPopup(false, true);
                return;
            }
            if (m == mainMenu) {
                if (eventType == 0 && inventoryMenu != null) {
                    Item item = (Item) inventoryMenu.items.elementAt(inventoryMenu.cursor);
                    currentItem = item;
                    // actionKind 1 (support): flag 26 cards end the turn at once, others pick a
                    // target. Kinds 3..5 ask for confirmation first. Kind 2 equips the card, moves
                    // it to the top and picks a target unless value 7 is 5.
                    if (actionKind != 3 && actionKind != 4 && actionKind != 5) {
                        if (actionKind == 1) {
                            if (item.template.hasFlag(26)) {
                                clearGrid(fogMap, 0);
                                needsRedraw = true;
                                Screen.canvas.setScene(this);
                                this.activeUnit2.setDone();
                                clearSelection();
                                setSubState((byte) 0);
                                cursorSprite.setSequence(cursorSequences[0]);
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
                        this.activeUnit2.playCard(item);
                        inventoryMenu.items.removeElementAt(inventoryMenu.cursor);
                        inventoryMenu.items.insertElementAt(item, 0);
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
                    sellBox = buildConfirmBox(null,
                            Screen.formatStrings(0x44, new String[]{actionWord, item.template.label}), null, m);
                    return;
                }
                clearPanels();
                return;
            }
            if (m == sellBox) {
                if (eventType == 0) {
                    // Kind 3 uses the card and ends the turn. Kind 4 equips it and moves it to the
                    // top. Kind 5 removes it, and an empty hand goes back to the command menu.
                    if (actionKind == 3) {
                        GameCanvas.useCard(this.activeUnit2, currentItem, true);
                        this.activeUnit2.setDone();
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
                        this.activeUnit2.playCard(currentItem);
                        this.activeUnit2.refreshStats();
                        if (inventoryMenu != null) {
                            inventoryMenu.items.removeElementAt(inventoryMenu.cursor);
                            inventoryMenu.items.insertElementAt(currentItem, 0);
                        }
                    } else if (actionKind == 5) {
                        this.activeUnit2.removeCard(currentItem, true, false);
                        inventoryMenu.items = this.activeUnit2.hand;
                        if (this.activeUnit2.hand.size() <= 0) {
                            sellBox = null;
                            bagList = null;
                            clearPanels();
                            showUnitActions(this.activeUnit2);
                            return;
                        }
                    }
                    refreshPopup(true, true);
                    Screen.canvas.setScene(sellBox.parent);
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
                    // Settings are written only when a toggle changed. Turning sound back on
                    // restarts the track for the current screen.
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
                        MainCanvas.writeRecord(RECORD_NAME, 0, encodeSettings());
                        if (oldSnd != MainCanvas.musicFlags[0]) {
                            if (!MainCanvas.musicFlags[0]) {
                                MainCanvas.stopMusic();
                                return;
                            }
                            if (mode2 == 11) {
                                MainCanvas.playMusic(getBattleMusic(), 0);
                                return;
                            }
                            if (mode2 == 4) {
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
                    saveGame(slotList.cursor, true);
                }
                overwriteBox = null;
                return;
            }
            if (m == saveSlotBox) {
                if (eventType == 0) {
                    int slot = slotList.cursor;
                    // An empty slot starts right away, a used one asks before overwriting
                    if (recordFlags[slot] == -1) {
                        saveGame(slot, true);
                        return;
                    }
                    overwriteBox = buildConfirmBox(null, Screen.getString(0x5C), (Menu) m.parent, m);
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
                        // Slot records start at 2.
                        data = MainCanvas.readRecord(RECORD_NAME, slotList.cursor + 2);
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
                slotInfo.setTitled(null, slotLabels[index], viewWidth,
                        (Menu.margin << 1) + MainCanvas.baseLineHeight * 3 + 2);
                slotInfo.onEnter();
                return;
            }

            if (m == rebuildBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    pendingSave = true;
                    hasSaved = true;
                    saveGame(-1, false);
                    closeWarn = null;
                }
                rebuildBox = null;
                return;
            }
            if (m == loadBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    // cachedSave is used when present, otherwise record 1.
                    byte[] data = cachedSave;
                    if (data == null) {
                        data = MainCanvas.readRecord(RECORD_NAME, 1);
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
                // listMode 1 pages show strings 78 and up.
                if (listMode == 1) {
                    listPrompt.setTitled(null, Screen.getString(index + 78), viewWidth, listPrompt.height);
                } else if (listMode == 4) {
                    String text = ((Message) Creature.queue.elementAt(index)).describe();
                    listPrompt.setLabeled(null, null, text, viewWidth, listPrompt.height, (byte) 2);
                }
                listPrompt.onEnter();
                return;
            }
            if (m == itemPicker) {
                if (eventType == 0) {
                    Message message = (Message) Creature.queue.elementAt(listBox.cursor);
                    if (message != null) {
                        message.state = 1;
                        showMessage(Screen.getString(0x33) + Screen.getString(0x73), message.title);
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
                    setPendingStage(battleStage);
                    closeWarn = null;
                }
                resetBox = null;
                return;
            }
            if (m == importBox) {
                if (eventType == 0) {
                    Screen.canvas.setScene(this);
                    initGame();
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

            // Type 7 menus return to the map.
            if (m.type == 7) {
                Screen.canvas.setScene(this);
                Screen.canvas.clearInput();
                return;
            }
            if (cmd == null || eventType != 0) {
                return;
            }

            if (cmd.equals(Screen.getString(0x22))) {
                notice = buildConfirmBox(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x20))) {
                confirmBox = buildSettingsPanel(m, (byte) 0);
                return;
            }
            if (cmd.equals(Screen.getString(0x21))) {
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
                PaymentForm.sleep(300L);
                return;
            }
            if (cmd.equals("积分查询")) {
                ScoreCanvas.start(GameMIDlet.instance, Screen.canvas, this, 1);
            }
            // New game: fresh party and pool, progress counters reset, then the world map is built
            // behind the loading screen.
            if (cmd.equals(Screen.getString(0x1F))) {
                Screen.canvas.setScene(this);
                reset(true);
                this.currentSlot = -1;
                this.lastEvent = 0;
                this.slotIndex = 0;
                this.level = 0;
                this.battleStage = -1;
                this.lastTab = 0;
                this.counters[0] = 0;
                this.mapId = 0;
                Creature.resetReady();
                Message.clearStates();
                // Keeps the loading screen up while the world is rebuilt
                this.showingLoadScreen = true;
                Screen.canvas.repaintNow();
                this.loadWorld(true);
                this.pendingSlot = 0;
                this.showingLoadScreen = false;
                return;
            }
            if (cmd.equals(Screen.getString(0x65))) {
                Creature.pool = Creature.getRecruits(this.slotIndex);
                this.openItemList(m, Creature.pool);
            }
            if (cmd.equals(Screen.getString(0x73))) {
                Creature.queue = Creature.getQuests(this.slotIndex);
                buildPagedPopup(Screen.getString(0x73),
                        ((Message) Creature.queue.elementAt(0)).describe(),
                        (byte) 4,
                        m);
                itemPicker.setSoftKey((byte) 0, true);
                itemPicker.onUpdate();
            }
            if (cmd.equals(Screen.getString(0x48))) {
                resetBox = buildConfirmBox(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x49))) {
                if (helpBox != null) {
                    helpBox.setSoftKey((byte) 0, false);
                    helpBox.setParent(m);
                    adjustMenuLayout(helpBox);
                    Screen.canvas.setScene(helpBox);
                }
                return;
            }
            if (cmd.equals(Screen.getString(0x5A))) {
                saveSlotBox = buildSaveMenu(cmd, (byte) 0);
                saveSlotBox.setParent(m);
                Screen.canvas.setScene(saveSlotBox);
                return;
            }
            if (cmd.equals(Screen.getString(0x1C))) {
                rebuildBox = buildConfirmBox(null, Screen.getString(0x7F), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x1E))) {
                loadSlotBox = buildSaveMenu(cmd, (byte) 0);
                loadSlotBox.setParent(m);
                Screen.canvas.setScene(loadSlotBox);
                return;
            }
            if (cmd.equals(Screen.getString(0x1D))) {
                if (this.mode2 == 4) {
                    Screen.canvas.setScene(this);
                    byte[] data = cachedSave;
                    if (data == null) {
                        data = MainCanvas.readRecord(RECORD_NAME, 1);
                    }
                    loadState(data, false);
                    return;
                }
                loadBox = buildConfirmBox(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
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
                Menu titleBar = this.createHeader(Screen.getString(0x77));
                this.hudPanel.addChild(titleBar, 0, 0, 0);
                int y = 0 + titleBar.height;

                this.infoPanel = new Menu((byte) 1, 14, 15);
                this.updateStatusText();
                this.infoPanel.interactive = false;
                this.infoPanel.showEdgeMarks = false;
                Menu.textColor = MainCanvas.colorYellow;
                Menu.fillColor = MainCanvas.colorIndigo;
                Menu.shadowColor = MainCanvas.colorOchre;
                this.hudPanel.addChild(infoPanel, 0, y, 0);
                int listTop = y + infoPanel.height;

                this.labelPanel = new Menu((byte) 11, 12, 15);
                this.labelPanel.setCards(buildSlotLabels(), null, null,
                        true, 0, listTop,
                        screenWidth, screenHeight - listTop,
                        0, 0,
                        null, true);
                labelPanel.showEdgeMarks = false;
                Menu.shadowColor = MainCanvas.colorDark;
                Menu.fillColor = MainCanvas.colorDark;
                this.hudPanel.addChild(labelPanel, 0, listTop, 0);

                this.hudPanel.locked = true;
                this.hudPanel.setParent(m);
                this.hudPanel.setSoftKey((byte) 1, true);
                this.hudPanel.setSoftKey((byte) 0, true);
                Screen.canvas.setScene(this.hudPanel);
                return;
            }
            if (cmd.equals(Screen.getString(0x4A))) {
                importBox = buildConfirmBox(null, Screen.formatStrings(0x44, new String[]{cmd, ""}), null, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2A))) {
                showMenu(collectUsableCards(this.activeUnit2, (byte) 0), (byte) 2, true, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2B))) {
                showMenu(collectUsableCards(this.activeUnit2, (byte) 2), (byte) 1, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x30))) {
                showMenu(filterCards(this.activeUnit2, this.activeUnit2.hand, (byte) 3), (byte) 3, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x31))) {
                showMenu(filterCards(this.activeUnit2, this.activeUnit2.hand, (byte) 4), (byte) 4, true, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x32))) {
                showMenu(filterCards(this.activeUnit2, this.activeUnit2.hand, (byte) 5), (byte) 5, false, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2D))) {
                startMove((byte) 3, 1, 1, (byte) 9);
                return;
            }
            if (cmd.equals(Screen.getString(0x2C))) {
                openUnitMenu(this.activeUnit2, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x2E))) {
                GameCanvas unit = this.activeUnit2;
                int count = 0;
                // Tabs appear only for actions the hand can do.
                byte[] tabExists = new byte[tabLabels.length];
                if (filterCards(unit, unit.hand, (byte) 3).size() > 0) {
                    count++;
                    tabExists[0] = 0;
                }
                if (filterCards(unit, unit.hand, (byte) 4).size() > 0) {
                    tabExists[count++] = 1;
                }
                if (filterCards(unit, unit.hand, (byte) 5).size() > 0) {
                    tabExists[count++] = 2;
                }
                byte[] tabs = new byte[count];
                System.arraycopy(tabExists, 0, tabs, 0, count);
                bagList = createMenu(tabs, tabLabels, this.activeUnit2.sprite, m);
                return;
            }
            if (cmd.equals(Screen.getString(0x29)) || cmd.equals(Screen.getString(0x2F))) {
                Screen.canvas.setScene(this);
                if (cmd.equals(Screen.getString(0x29))) {
                    bossLocked = true;
                    // Tile 111 stays shut without purchase 5.
                    if (this.tileMap[cursorY][cursorX] == 111 && !PaymentForm.isPurchased(5)) {
                        showMessage("已锁", "无法打开，请先开启高级宝箱功能！");
                        bossLocked = false;
                    }
                }
                // stageOpened and hoverUnit make onTick fire the tile events under the unit on the
                // next tick.
                stageOpened = true;
                this.activeUnit2.setDone();
                this.clearSelection();
                this.hoverUnit = this.unitAt(cursorX, cursorY);
                mode = 0;
                this.onUpdate();
                return;
            }
            if (cmd.equals("开放等级")) {
                if (!PaymentForm.isPurchased(1)) {
                    loadTask.startPayment(2);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                    return;
                }
                showMessage("开放等级", "不能重复购买!");
            }
            if (cmd.equals("双倍经验")) {
                if (!PaymentForm.isPurchased(2)) {
                    loadTask.startPayment(3);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                    return;
                }
                showMessage("双倍经验", "您已打开双倍经验");
            }
            if (cmd.equals("换取金币")) {
                loadTask.startPayment(4);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.sleep(300L);
                return;
            }
            if (cmd.equals("耐久修复")) {
                loadTask.startPayment(5);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.sleep(300L);
                return;
            }
            if (cmd.equals("全体复活")) {
                loadTask.startPayment(6);
                new Thread(loadTask).start();
                Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                PaymentForm.sleep(300L);
                autoSave = true;
                return;
            }
            if (cmd.equals("完全成长")) {
                if (!PaymentForm.isPurchased(3)) {
                    loadTask.startPayment(7);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                    return;
                }
                showMessage("完全成长", "请不要重复购买!");
                return;
            }
            if (cmd.equals("提高合成率")) {
                if (!PaymentForm.isPurchased(4)) {
                    loadTask.startPayment(8);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                    return;
                }
                showMessage("提高合成率", "请不要重复购买!");
                return;
            }
            if (cmd.equals("高级武器")) {
                if (Item.pool.size() >= 20) {
                    showMessage((String) null, Screen.formatString(0x42, Screen.getString(0x3B)));
                    return;
                }
                openLibraryScreen(m);
                return;
            }
            if (cmd.equals("宝箱钥匙")) {
                if (!PaymentForm.isPurchased(5)) {
                    loadTask.startPayment(10);
                    new Thread(loadTask).start();
                    Display.getDisplay(GameMIDlet.instance).setCurrent(loadTask);
                    PaymentForm.sleep(300L);
                    return;
                }
                showMessage("宝箱钥匙", "请不要重复购买!");
                return;
            }
            if (!cmd.equals(Screen.getString(0x90))) {
                return;
            }
            // Offers only the purchases that have not been bought yet
            Vector routeVector = new Vector();
            if (!PaymentForm.isPurchased(1)) {
                routeVector.addElement("开放等级");
            }
            if (!PaymentForm.isPurchased(2)) {
                routeVector.addElement("双倍经验");
            }
            if (!PaymentForm.isPurchased(3)) {
                routeVector.addElement("完全成长");
            }
            if (!PaymentForm.isPurchased(4)) {
                routeVector.addElement("提高合成率");
            }
            if (!PaymentForm.isPurchased(5)) {
                routeVector.addElement("宝箱钥匙");
            }
            routeVector.addElement("换取金币");
            routeVector.addElement("耐久修复");
            routeVector.addElement("全体复活");
            String[] all = new String[routeVector.size()];
            routeVector.copyInto(all);
            showListMenu(this, all, null);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void setSubState(byte subState) {
        setStates(mode2, subState);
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

    /**
     * Holds the unit's sprite in a fixed pose while the text plays; onTick releases it.
     * visibleLines fit under the portrait, using 24 px when the portrait failed to load.
     */
    public final void showUnitInfo(GameCanvas c, String body) {
        pauseTicks = 5;
        previousMode = mode2;
        if (c != null) {
            String name = c.type.label;
            StringBuffer sb = new StringBuffer();
            sb.append(Screen.getString(20)).append(c.turn + 1).append('\n');
            sb.append(Screen.getString(39)).append(GameCanvas.getThreat(c)).append('\n');

            Menu popup = makeButton(name, sb.toString(), screenHeight, 2000);
            Menu.shadowColor = MainCanvas.colorYellow;
            Screen.canvas.setScene(popup);
            pendingUnit = c;
            pendingUnit.sprite.frame = 1;
            pendingUnit.sprite.playAt(pendingUnit, (byte) 4, true);
            pendingUnit.sprite.dir = 3;
            pendingUnit.sprite.state = 1;
            pendingUnit.sprite.health = 0;
            pendingUnit.sprite.action = 0;
            pendingUnit.sprite.duration = 8;
            portraitSprite = getIcon(c.getIconIndex());
        }
        lineHeight = MainCanvas.smallLineHeight;
        if (c != null) {
            portraitHeight = portraitSprite != null ? portraitSprite.height : 24;
        } else {
            portraitHeight = 0;
        }
        visibleLines = (screenHeight - portraitHeight) / lineHeight;
        lines = Screen.wrapText(body, screenWidth, MainCanvas.defaultFont);
        scrollIndex = 0;
        fadeLevel = 0;
        wrapped = false;
        Screen.canvas.clearInput();
        setMainState((byte) 35);
    }

    /**
     * Every state change refreshes the soft keys.
     */
    private void setStates(byte screenState, byte subState) {
        mode2 = screenState;
        mode = subState;
        onUpdate();
    }

    private void drawLoadingScreen(Graphics g) {
        g.setFont(MainCanvas.baseFont);
        clearBackground(g);
        g.setColor(MainCanvas.colorWhite);
        MainCanvas.drawText(g, Screen.getString(27), 0, screenHeight - 6, Graphics.BOTTOM | Graphics.LEFT);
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
        // Example: width 240 gives 25 px cells. Value 3 fills 12 px of each cell. Direction 1
        // draws the other 13 px, so that bar empties as value grows. maxValue, segmentWidth and
        // gap are not used.
        int cellW = totalWidth / 10 + 1;
        int max = 6;
        int barY = 0;
        int barX = 0;
        int cells = 10;
        for (int i = 0; i < cells; i++) {
            int segW;
            int segXOff;
            if (value >= max) {
                segW = cellW;
            } else {
                segW = cellW * value / max;
            }
            if (direction == 1) {
                segXOff = segW + i * cellW;
                segW = cellW - segW;
            } else {
                segXOff = i * cellW;
            }
            MainCanvas.setColor(g, color);
            g.fillRect(barX + segXOff, barY, segW, barHeight);
        }
    }

    public final void drawStatRow(Graphics g, String[] texts, int left, int y) {
        int segW = viewWidth / 3;
        paintPanel(g, 8, 0, y, Graphics.TOP | Graphics.LEFT);
        MainCanvas.drawBitmapText(g, texts[0], 26, y + 6, 0, 6);
        int x = segW + 0;
        paintPanel(g, 10, x, y, Graphics.TOP | Graphics.LEFT);
        x += 26;
        MainCanvas.drawBitmapText(g, texts[1], x, y + 6, 0, 6);
        int x2 = 0 + (segW << 1);
        paintPanel(g, 9, x2, y, Graphics.TOP | Graphics.LEFT);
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
        // Keeps a sliver for living units: inner width 30 at 1 of 40 hp computes 0 and is drawn as
        // 1.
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

    /**
     * Blends each channel separately. Black to white at step 12 of 24 gives 0x7F7F7F.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        if (step == 0) return from;
        if (step == steps) return to;
        int ra = from & 16711680;
        int ga = from & 65280;
        int ba = from & 255;
        int rb = to & 16711680;
        int gb = to & 65280;
        int bb = to & 255;
        int red = ra + ((rb - ra) * step / steps & 16711680);
        int green = ga + ((gb - ga) * step / steps & 65280);
        int blue = ba + (bb - ba) * step / steps;
        return red | green | blue;
    }

    /**
     * Moves a quarter of the way per call and snaps when the step rounds to nothing: 9 toward 10
     * becomes 10. fast is not used.
     */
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

    /**
     * Record 0 layout: one byte with a bit per music flag (so at most 8 flags), then tag, side and
     * difficulty for each of the two slots, then hasSaved. decodeSettings reads the same order.
     */
    private static byte[] encodeSettings() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte packed = 0;
        for (int i = 0; i < MainCanvas.musicFlags.length; i++) {
            if (MainCanvas.musicFlags[i]) packed = (byte) (packed | (1 << i));
        }
        dos.writeByte(packed);
        for (int i = 0; i < 2; i++) {
            dos.writeByte(recordFlags[i]);
            dos.writeByte(slotSides[i]);
            dos.writeByte(slotDifficulties[i]);
        }
        dos.writeBoolean(hasSaved);
        byte[] result = baos.toByteArray();
        dos.close();
        return result;
    }

    /**
     * Null data, as on a first run, leaves every field at its default.
     */
    private static void decodeSettings(byte[] data) throws IOException {
        if (data == null) return;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        byte packed = dis.readByte();
        for (int i = 0; i < MainCanvas.musicFlags.length; i++) {
            MainCanvas.musicFlags[i] = (packed & (1 << i)) != 0;
        }
        for (int i = 0; i < 2; i++) {
            recordFlags[i] = dis.readByte();
            slotSides[i] = dis.readByte();
            slotDifficulties[i] = dis.readByte();
        }
        hasSaved = dis.readBoolean();
        dis.close();
    }

    /**
     * Bit 16 of flags, together with needSplit, puts string 23 on its own line above the name.
     */
    private static String buildLabel(int kind, boolean needSplit, int flags) {
        String name = Creature.getName((byte) kind);
        String prefix = "";
        if ((flags & 16) != 0 && needSplit) {
            prefix = Screen.getString(23) + "\n";
        }
        return prefix + name;
    }

    /**
     * Writes the save format that deserializeState reads back field by field, so the two must
     * change together. fullSave true is the slot save: it leaves out the cursor, the chest tiles,
     * the turn number and counters 1 and 2.
     */
    private byte[] serializeState(boolean fullSave) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeByte(battleStage);
        if (!fullSave) {
            dos.writeByte(cursorX);
            dos.writeByte(cursorY);
        }
        // Format version. deserializeState reads level only from version 1 on and the message
        // states only from version 2 on.
        dos.writeByte(2);
        dos.writeByte(difficulty);
        dos.writeByte(level);
        dos.writeByte(lastEvent);
        for (int i = 0; i < Creature.creatures.length; i++) {
            if (Creature.creatures[i] == null) dos.writeByte(0);
            else dos.writeByte(Creature.creatures[i].ready);
        }
        for (int i = 0; i < Message.messages.length; i++) {
            if (Message.messages[i] == null) dos.writeByte(0);
            else dos.writeByte(Message.messages[i].state);
        }
        if (!fullSave) {
            // One byte per changeable tile listed in path, so each tile's current state can be
            // laid over a freshly loaded map.
            for (int i = 0; i < path.length; i++) {
                dos.writeByte(tileMap[path[i][1]][path[i][0]]);
            }
            dos.writeByte(turnNumber);
            dos.writeInt(counters[1]);
            dos.writeInt(counters[2]);
        }
        dos.writeInt(GameCanvas.gold);
        // Counts go out as one byte and come back through readByte, so they must stay below 128 to
        // read back as the same number.
        dos.writeByte(Item.pool.size());
        for (int i = 0, sz = Item.pool.size(); i < sz; i++) {
            Item it = (Item) Item.pool.elementAt(i);
            dos.writeByte(it.template.id);
            dos.writeByte(it.level);
        }
        dos.writeByte(units.size());
        for (int i = 0, sz = units.size(); i < sz; i++) {
            GameCanvas u = (GameCanvas) units.elementAt(i);
            dos.writeByte(u.type.typeId);
            dos.writeByte(u.race.id);
            dos.writeByte(u.turn);
            dos.writeByte(u.exp);
            dos.writeByte(u.side);
            dos.writeByte(u.hp);
            dos.write(u.stats);
            // 255 stands for "no card" or "no sprite" and reads back as -1.
            if (u.pendingCard == null) dos.writeByte(255);
            else dos.writeByte(u.pendingCard.template.id);
            if (u.sprite == null) dos.writeByte(255);
            else dos.writeByte(u.sprite.frame);
            dos.writeByte(u.flags);
            dos.writeByte(u.state);
            dos.writeByte(u.tileX);
            dos.writeByte(u.tileY);
            dos.writeByte(u.aiMode);
            dos.writeShort(u.ticks);
            dos.writeByte(u.hand.size());
            for (int j = 0; j < u.hand.size(); j++) {
                Item ci = (Item) u.hand.elementAt(j);
                dos.writeByte(ci.template.id);
                dos.writeByte(ci.level);
            }
        }
        dos.writeByte(Stage.currentIndex);
        // 255 stands for a null array. It reads back as -1, which the loader treats as "no flags".
        if (Stage.flags == null) dos.writeByte(255);
        else {
            dos.writeByte(Stage.flags.length);
            dos.write(Stage.flags);
        }
        dos.writeByte(lastStage);
        if (extraData == null) dos.writeByte(255);
        else {
            dos.writeByte(extraData.length);
            dos.write(extraData);
        }
        byte[] result = baos.toByteArray();
        dos.close();
        return result;
    }

    /**
     * rawStream true reads the slot format (written with fullSave true) and resumes, so startStage
     * loads no map. false reads the quick-save format, with cursor and battle state.
     */
    private void deserializeState(byte[] src, boolean rawStream) throws IOException {
        if (GameCanvas.checkKey0()) return;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(src));
        battleStage = dis.readByte();
        // reset(true) inside startStage empties units and the item pool and sets gold to 5000, so
        // the lists read below start empty.
        startStage(battleStage, true, false, rawStream);
        if (!rawStream) {
            cursorX = dis.readByte();
            cursorY = dis.readByte();
        }
        byte readVersion = dis.readByte();
        difficulty = dis.readByte();
        if (readVersion >= 1) level = dis.readByte();
        lastEvent = dis.readByte();
        for (int i = 0; i < Creature.creatures.length; i++) {
            byte rdy = dis.readByte();
            if (Creature.creatures[i] != null) Creature.creatures[i].ready = rdy;
        }
        if (readVersion >= 2) {
            for (int i = 0; i < Message.messages.length; i++) {
                byte st = dis.readByte();
                if (Message.messages[i] != null) Message.messages[i].state = st;
            }
        }
        if (!rawStream) {
            for (int i = 0; i < path.length; i++) {
                // Overwrites the tiles loadMap just loaded with their saved state. This needs path
                // from that same load.
                tileMap[path[i][1]][path[i][0]] = dis.readByte();
            }
            turnNumber = dis.readByte();
            counters[1] = dis.readInt();
            counters[2] = dis.readInt();
        }
        GameCanvas.gold = dis.readInt();
        int poolCount = dis.readByte();
        for (int i = 0; i < poolCount; i++) {
            Item it = Item.create(dis.readByte(), dis.readByte());
            Item.pool.addElement(it);
        }
        int unitCount = dis.readByte();
        for (int i = 0; i < unitCount; i++) {
            byte typeCode = dis.readByte();
            byte raceCode = dis.readByte();
            byte turn = dis.readByte();
            byte exp = dis.readByte();
            byte side = dis.readByte();
            byte hp = dis.readByte();
            byte[] stats = new byte[8];
            dis.read(stats);
            byte pendCode = dis.readByte();
            byte frameIndex = dis.readByte();
            byte flags = dis.readByte();
            byte state = dis.readByte();
            byte tx = dis.readByte();
            byte ty = dis.readByte();
            byte unitAiMode = dis.readByte();
            short ticks = dis.readShort();
            // The create arguments come in a different order than the fields were written.
            GameCanvas unit = GameCanvas.create(typeCode, raceCode, side, tx, ty);
            unit.turn = turn;
            unit.exp = exp;
            unit.hp = hp;
            unit.stats = stats;
            unit.flags = flags;
            unit.state = state;
            unit.aiMode = unitAiMode;
            unit.ticks = ticks;
            if (frameIndex != -1 && unit.sprite != null) unit.sprite.frame = frameIndex;
            int handCount = dis.readByte();
            for (int j = 0; j < handCount; j++) {
                byte cardCode = dis.readByte();
                int cardLevel = dis.readByte();
                Item cardItem = Item.create(cardCode, (byte) cardLevel);
                unit.hand.addElement(cardItem);
                // The pending card is matched by template id, so with duplicates the last matching
                // card in the hand wins.
                if (pendCode >= 0 && pendCode == cardCode) unit.pendingCard = cardItem;
            }
            unit.selectPlayableCard();
        }
        byte stageIndex = dis.readByte();
        // A slot load rebuilds the world scene before the stages already passed are dropped.
        if (rawStream) Stage.loadScene(-1, stageIndex, true);
        for (int i = 0; i < stageIndex; i++) Stage.stages[i] = null;
        Stage.currentIndex = stageIndex;
        byte flagCount = dis.readByte();
        if (flagCount > 0) {
            byte[] flagBytes = new byte[flagCount];
            dis.read(flagBytes);
            for (int i = 0; i < flagBytes.length; i++) Stage.setFlag(i, flagBytes[i]);
        }
        lastStage = dis.readByte();
        // A length of -1 (written as 255 for null) skips the read and leaves extraData as it was.
        byte extraLen = dis.readByte();
        if (extraLen > 0) {
            extraData = new byte[extraLen];
            dis.read(extraData);
        }
        dis.close();
        if (rawStream) return;
        centerOnTile(cursorX, cursorY);
        units = sortByPosition(units);
        MainCanvas.playMusic(getBattleMusic(), 0);
    }

    /**
     * rawStream true loads a slot save onto the world map. false restores a battle in place.
     */
    private void loadState(byte[] data, boolean rawStream) throws IOException {
        if (data == null) return;
        loadSlotBox = null;
        slotList = null;
        slotInfo = null;
        Screen.canvas.setScene(this);
        showingLoadScreen = true;
        Screen.canvas.repaintNow();
        if (rawStream) {
            Stage.reset();
            deserializeState(data, true);
            loadWorld(false);
            locked = true;
            isIntro = true;
        } else {
            boolean wasPaused = mode2 == 4;
            // Remembers the stage so that tiles are reloaded only when the stage changes or when
            // coming from the title screen (mode2 4).
            int saveFilter = battleStage;
            resetLevel();
            deserializeState(data, false);
            boolean changedLevel = wasPaused || saveFilter != battleStage;
            if (changedLevel) loadMapTiles();
            rebuildBuffer();
            locked = true;
        }
        showingLoadScreen = false;
        if (!rawStream) mode = 0;
        onUpdate();
    }

    /**
     * toSlot false writes the quick save to record 1. true writes slot slotIndex to record
     * slotIndex + 2. Record 0 is rewritten with the settings afterwards, and these carry the slot
     * labels.
     */
    private void saveGame(int slotIndex, boolean toSlot) {
        try {
            if (!toSlot) {
                // cachedSave holds the bytes only while they are written. The load paths fall back
                // to record 1 when it is null.
                cachedSave = serializeState(toSlot);
                MainCanvas.writeRecord(RECORD_NAME, 1, cachedSave);
                cachedSave = null;
            } else {
                MainCanvas.writeRecord(RECORD_NAME, slotIndex + 2, serializeState(toSlot));
                slotLabels[slotIndex] = buildLabel(lastEvent, true, difficulty);
                recordFlags[slotIndex] = lastEvent;
                // slotSides stores lastEvent too; at startup buildLabel turns it back into the
                // slot's stage name.
                slotSides[slotIndex] = lastEvent;
                slotDifficulties[slotIndex] = difficulty;
                slotInfo.setTitled(null, slotLabels[slotIndex], viewWidth,
                        (Menu.margin << 1) +
                                MainCanvas.baseLineHeight * 3 + 2);
                slotInfo.onEnter();
                Menu.shade = 4;
            }
            MainCanvas.writeRecord(RECORD_NAME, 0, encodeSettings());
            Screen.canvas.setScene(this);
            previousMode = mode2;
            progress = 0;
            // Mode 17 shows the save bar. onTick raises it by 10 per tick and then returns to
            // previousMode.
            mode2 = 17;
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
        // Uses the last loaded portrait in icons.
        if (icons != null) {
            for (int i = 0; i < icons.length; i++) {
                if (icons[i] != null) iconSprite = icons[i];
            }
        }
        if (iconSprite != null) {
            iconSprite.drawWithAnchor(g, barX, barY, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(progMsg, barX + iconSprite.width + 3, barY, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawString(progMsg, centerX, barY, Graphics.BOTTOM | Graphics.HCENTER);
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
        slotList = new Menu((byte) 14, 15, 15);
        Menu.shadowColor = MainCanvas.colorBorder;
        Menu.fillColor = MainCanvas.colorBorder;
        slotList.setTextPanel(slotItems, viewWidth, -1);
        slotInfo = new Menu((byte) 10, 0, 15);
        slotInfo.setTitled(null, slotLabels[0], viewWidth,
                (Menu.margin << 1) +
                        MainCanvas.baseLineHeight * 3 + 2);
        Menu.fillColor = MainCanvas.colorFrame;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        slotInfo.alignMode = 1;
        slotInfo.padding = 12;
        Menu rootContainer = new Menu((byte) 15, 15, 15);
        rootContainer.maxHeight = screenHeight;
        Menu box = new Menu((byte) 10, 15, 15);
        box.setTitled(null, null, viewWidth, screenHeight);
        Menu.shadowColor = MainCanvas.colorBorder;
        Menu.fillColor = MainCanvas.colorBorder;
        rootContainer.backMenu = box;
        int spacer = (screenHeight - slotList.height - slotInfo.height) / 2;
        Menu titleBox = new Menu((byte) 10, 0, 15);
        titleBox.setTitled(null, title, viewWidth, -1);
        Menu.fillColor = MainCanvas.colorIndigo;
        Menu.shadowColor = MainCanvas.colorOchre;
        titleBox.drawFrame = false;
        if (!useFull) {
            rootContainer.addChild(titleBox, 0, 0, 0);
            spacer += titleBox.height / 2;
        }
        rootContainer.addChild(slotList, 0, spacer, 0);
        spacer += slotList.height;
        rootContainer.addChild(slotInfo, 0, spacer, Graphics.TOP | Graphics.LEFT);
        rootContainer.locked = true;
        rootContainer.setSoftKey((byte) 0, true);
        return rootContainer;
    }

    private void setMainState(byte state) {
        setStates(state, mode);
    }

    /**
     * Sets the soft keys for the current state, and only while this screen is the current scene.
     */
    public final void onUpdate() {
        if (Screen.canvas.currentScene != this) return;
        Screen.canvas.clearCommands();
        switch (mode2) {
            case 8:
                Screen.canvas.setCommands(Screen.getString(5), null);
                break;
            case 11:
                if (sides[activeSide] != 1) break;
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
                if (i == 0) val = String.valueOf(GameCanvas.computeAttack(attacker, attacker.activeCard, target, false));
                if (i == 1) val = String.valueOf(GameCanvas.computeHit(attacker, attacker.activeCard, target));
                if (i == 2) val = String.valueOf(GameCanvas.computeCritical(attacker, attacker.activeCard, target));
            }
            parts.addElement(val);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    private void drawMessageLog(Graphics graphics) {
        Object placeholder = null;
        if (GameCanvas.checkKey0()) {
            return;
        }
        clearBackground(graphics);
        if (Screen.canvas.currentScene != this) {
            return;
        }
        graphics.setFont(MainCanvas.defaultFont);
        if (pendingUnit != null) {
            pendingUnit.sprite.draw(graphics, screenWidth - 12 - 5, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (portraitSprite != null) {
                portraitSprite.drawWithAnchor(graphics, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (pauseTicks > 0) {
            return;
        }
        // Blank from 108. Colours fade in during 0..23 and out during 84..107.
        if (fadeLevel >= 108) {
            return;
        }
        int rows = lines.length - scrollIndex;
        int y = 0;
        if (rows < visibleLines) {
            // Short pages are centred: 4 rows in 10 visible lines of 12 px start at y 36.
            y = (visibleLines - rows) * lineHeight >> 1;
        }
        for (int row = 0; row < visibleLines; row++) {
            int color = MainCanvas.colorWhite;
            if (fadeLevel < 24) {
                color = blendColor(MainCanvas.mode, color, fadeLevel, 24);
            }
            if (fadeLevel >= 84 && fadeLevel < 108) {
                color = blendColor(color, MainCanvas.mode, fadeLevel - 84, 24);
            }
            graphics.setColor(color);
            if (row + scrollIndex < lines.length) {
                graphics.drawString(lines[row + scrollIndex], centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeight;
        }
    }

    /**
     * Only originSprite and the position are used. The other arguments are not read.
     */
    public static Sprite2 createSprite(Sprite2 originSprite, int centerX, int centerY, int duration, int option, int phase, int counterIndex, byte flags) {
        int state = 6;
        int duration2 = 0;
        int phase2 = -1;
        int velocityY = 0;
        int velocityX = 0;
        Sprite2 sprite;
        if (originSprite != null) {
            sprite = new Sprite2(originSprite);
        } else {
            sprite = new Sprite2(0, 0);
        }
        sprite.state = (byte) state;
        sprite.phase = phase2;
        sprite.duration = (short) duration2;
        sprite.velocityX = (byte) velocityX;
        sprite.velocityY = (byte) velocityY;
        sprite.counter = 0;
        sprite.stopAtEnd = true;
        sprite.setOffset(centerX, centerY);
        pendingSprites.addElement(sprite);
        return sprite;
    }

    /**
     * Only changeable tiles are repainted. Every buffer column is marked, so paintMap redraws them
     * all.
     */
    public final void paintTile(int x, int y) {
        byte code;
        if ((code = computeTileCode(x, y)) < 0) {
            return;
        }
        tileMap[y][x] = code;
        for (int i = 0; i < dirtyColumns.length; i++) {
            dirtyColumns[i] = true;
        }
    }

    /**
     * Returns -1 for tiles that never change.
     */
    private static byte computeTileCode(int x, int y) {
        if (TileInfo.getValueAt(x, y, (byte) 0) == 0) {
            return -1;
        }
        return TileInfo.getValueAt(x, y, (byte) 1);
    }

    /**
     * Tries the hand first, then the shared pool. Returns false when both are full.
     */
    public final boolean giveItem(GameCanvas unit, Item item) {
        if (unit != null && item != null) {
            if (unit.addCardToHand(item)) {
                showPopup(Screen.getString(51), item.template.label, unit,
                        iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
                return true;
            }
            if (Item.addToPool(item)) {
                showPopup(Screen.getString(51),
                        new StringBuffer().append(item.template.label).append("\n").append(Screen.getString(53)).append(Screen.formatString(55, Screen.getString(59)))
                        .toString(), unit, iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
                return true;
            }
            showPopup(null, Screen.formatString(66, Screen.getString(59)), unit,
                    iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
            return false;
        }
        return false;
    }

    /**
     * Only mask is used, as a bit of counters[2]. Java takes the shift count modulo 32, so event
     * indices must stay below 32 to keep distinct bits.
     */
    private void setFlag(int counter, int mask) {
        counters[2] |= 1 << mask;
    }

    public final void centerOnTile(int x, int y) {
        setCursor(x, y);
        setViewTarget((x << 4) + 8, (y << 4) + 8);
    }

    private void setViewTarget(int x, int y) {
        mapOffsetX = clampScrollX(x);
        mapOffsetY = clampScrollY(y);
    }

    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        cursorSprite.setOffset(x << 4, y << 4);
        hoverUnit2 = unitAt(cursorX, cursorY);
    }

    /**
     * Each axis moves half the remaining distance, kept between minStep and maxStep px. 20 px away
     * with the defaults 1 and 3 moves 3. centered stays true only when both axes were already in
     * place.
     */
    private void smoothScrollTo(int x, int y) {
        centered = true;
        int targetOffsetX = clampScrollX(x);
        int targetOffsetY = clampScrollY(y);
        int dx = targetOffsetX - mapOffsetX;
        int dy = targetOffsetY - mapOffsetY;
        if (dx != 0) {
            int step = dx / 2;
            if (dx < 0) {
                if (step > -minStep) {
                    step = -minStep;
                } else if (step < -maxStep) {
                    step = -maxStep;
                }
            } else if (step < minStep) {
                step = minStep;
            } else if (step > maxStep) {
                step = maxStep;
            }
            mapOffsetX += step;
            centered = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -minStep) {
                    step = -minStep;
                } else if (step < -maxStep) {
                    step = -maxStep;
                }
            } else if (step < minStep) {
                step = minStep;
            } else if (step > maxStep) {
                step = maxStep;
            }
            mapOffsetY += step;
            centered = false;
        }
    }

    /**
     * Keeps point x at focusX without showing past the map edges. A map narrower than the view is
     * centred. With view 240, map 480 and x 400, the offset -280 is held at -240.
     */
    private int clampScrollX(int x) {
        int offset;
        if (mapPixelWidth > viewWidth) {
            if ((offset = focusX - x) > 0) {
                offset = 0;
            } else if (offset < viewWidth - mapPixelWidth) {
                offset = viewWidth - mapPixelWidth;
            }
        } else {
            offset = (viewWidth - mapPixelWidth) / 2;
        }
        return offset;
    }

    private int clampScrollY(int y) {
        int offset;
        if (mapPixelHeight > viewHeight) {
            if ((offset = focusY - y) > 0) {
                offset = 0;
            } else if (offset < viewHeight - mapPixelHeight) {
                offset = viewHeight - mapPixelHeight;
            }
        } else {
            offset = (viewHeight - mapPixelHeight) / 2;
        }
        return offset;
    }

    /**
     * unitGrid, present while the computer plans, is indexed [x][y]. Otherwise a moving unit
     * (state 1) counts at its target tile.
     */
    public final GameCanvas unitAt(int x, int y) {
        if (unitGrid != null) {
            if (x >= 0 && x < cols) {
                if (y >= 0 && y < mapHeight) {
                    return unitGrid[x][y];
                }
                return null;
            }
            return null;
        }
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit;
            byte unitX;
            byte unitY;
            if ((unit = (GameCanvas) units.elementAt(index)).state == 1) {
                unitX = unit.targetX;
                unitY = unit.targetY;
            } else {
                unitX = unit.tileX;
                unitY = unit.tileY;
            }
            if (x == unitX && y == unitY && !unit.isBusy((byte) 1)) {
                return unit;
            }
        }
        return null;
    }

    public final GameCanvas findUnitByKind(byte kind) {
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit;
            if ((unit = (GameCanvas) units.elementAt(index)).getKind() == kind) {
                return unit;
            }
        }
        return null;
    }

    private Vector collectPlayerUnits() {
        Vector result = new Vector();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit;
            if ((unit = (GameCanvas) units.elementAt(index)).type.kind == 2) {
                result.addElement(unit);
            }
        }
        return result;
    }

    /**
     * entityType and kind are not used. Counts units on the map in state 0 for the side, or for
     * any side with -1.
     */
    private int countUnits(int entityType, int kind, byte side) {
        int count = 0;
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit;
            if (!(unit = (GameCanvas) units.elementAt(index)).isBusy((byte) 1) && 0 == unit.state && (side == -1 || unit.side == side)) {
                count++;
            }
        }
        return count;
    }

    /**
     * On the world map, units busy with flag 1 are listed too. kind matches the unit's state.
     */
    public final GameCanvas[] findUnits(int entityType, int kind, byte side) {
        Vector result = new Vector();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit = (GameCanvas) units.elementAt(index);
            if ((mode == 20 || !unit.isBusy((byte) 1)) && (kind == -1 || kind == unit.state) && (side == -1 || unit.side == side)) {
                result.addElement(unit);
            }
        }
        GameCanvas[] found = new GameCanvas[result.size()];
        result.copyInto(found);
        return found;
    }

    /**
     * The first two parameters are not used.
     */
    private GameCanvas[] findUnitsOfSide(int side, int entityType, byte targetSide) {
        Vector result = new Vector();
        int size = units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas unit;
            if (!(unit = (GameCanvas) units.elementAt(index)).isBusy((byte) 1) && (targetSide == -1 || sideOfType[unit.side] == sideOfType[targetSide])) {
                result.addElement(unit);
            }
        }
        GameCanvas[] found = new GameCanvas[result.size()];
        result.copyInto(found);
        return found;
    }

    // Picks a goal unit, then the best tile and card for the given computer-controlled unit.
    private void planAiTurn(GameCanvas unit) {
        this.activeUnit2 = unit;
        busy = true;
        clearGrid(fogMap, 0);
        this.activeUnit2.markReach(fogMap);
        confirmed = false;
        unitGrid = null;
        // unitGrid is indexed [x][y], unlike tileMap. It snapshots where units stand, or will
        // stand when moving, and unitAt answers from it while planning.
        this.unitGrid = new GameCanvas[this.cols][this.mapHeight];
        int size = this.units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas other;
            if (!(other = (GameCanvas) this.units.elementAt(index)).isBusy((byte) 1)) {
                byte unitX;
                byte unitY;
                if (other.state == 1) {
                    unitX = other.targetX;
                    unitY = other.targetY;
                } else {
                    unitX = other.tileX;
                    unitY = other.tileY;
                }
                this.unitGrid[unitX][unitY] = other;
            }
        }
        ownUnits = findUnitsOfSide(-1, -1, activeSide);
        // Side 2 plans against side 0. Every other side plans against side 2.
        enemyUnits = findUnitsOfSide(-1, -1, activeSide == 2 ? (byte) 0 : (byte) 2);
        int scoreRow = 0;
        // columns: x, y, value, distance, cost
        scores = new int[enemyUnits.length + ownUnits.length][5];
        maxScore = 0;
        int minFoe = 10000;
        int minAlly = 10000;
        int minAny = 10000;
        targetX = -1;
        targetY = -1;
        // The first ownUnits.length rows are own units and the rest are enemies. An enemy row
        // starts with twice its attack score, but only when the planning unit holds a card.
        for (int entry = 0; entry < ownUnits.length + enemyUnits.length; entry++) {
            GameCanvas target = null;
            if (entry >= ownUnits.length) {
                if (unit.activeCard != null && (target = enemyUnits[entry - ownUnits.length]) != null) {
                    scores[scoreRow][2] += GameCanvas.getAttackScore(target, target.tileX, target.tileY, null) << 1;
                }
            } else {
                target = ownUnits[entry];
            }
            if (target != null) {
                scores[scoreRow][0] = target.tileX;
                scores[scoreRow][1] = target.tileY;
                // An allied goal is worth the threat of the opposing units within 1..3 tiles of
                // it, not counting those in state 4.
                if (sideOfType[target.side] == sideOfType[activeSide]) {
                    GameCanvas[] neighbors = findUnitsInRange(target, 1, 3, (byte) 0, null);
                    for (int k = 0; k < neighbors.length; k++) {
                        if (neighbors[k].state != 4) {
                            scores[scoreRow][2] += GameCanvas.getAttackScore(neighbors[k], neighbors[k].tileX, neighbors[k].tileY, target);
                        }
                    }
                }
                // Only rows with a positive value get a distance and a cost. The others get -6666,
                // which the selection skips while the unit holds a card.
                if (scores[scoreRow][2] > 0) {
                    scores[scoreRow][4] += GameCanvas.getAttackScore(target, target.tileX, target.tileY, null);
                    scores[scoreRow][4] += target.counter;
                    if (scores[scoreRow][2] > maxScore) {
                        maxScore = scores[scoreRow][2];
                    }
                    scores[scoreRow][3] = Math.abs(target.tileX - unit.tileX) + Math.abs(target.tileY - unit.tileY);
                    // The distance is at least 1, so the divisions below never divide by 0.
                    if (scores[scoreRow][3] < 1) {
                        scores[scoreRow][3] = 1;
                    }
                    if (scores[scoreRow][3] < minAny) {
                        minAny = scores[scoreRow][3];
                    }
                    if (sideOfType[target.side] == sideOfType[unit.side]) {
                        if (scores[scoreRow][3] < minAlly) {
                            minAlly = scores[scoreRow][3];
                        }
                    } else if (scores[scoreRow][3] < minFoe) {
                        minFoe = scores[scoreRow][3];
                    }
                } else {
                    scores[scoreRow][2] = -6666;
                }
            } else {
                scores[scoreRow][2] = -6666;
            }
            scoreRow++;
        }
        int bestIndex = -1;
        int bestValue = -6666;
        int bestCost = 10000;
        for (int row = 0; row < scoreRow; row++) {
            // With a card, the value is scaled by minAny / distance so nearer goals keep more of
            // it: value 300 at distance 6 with minAny 2 becomes 100. Without a card the scale is
            // (distance - minAny) / distance and the lowest result wins. The cost is subtracted in
            // both cases.
            if (scores[row][2] > -6666 || unit.activeCard == null) {
                if (scores[row][2] > 0) {
                    if (unit.activeCard == null) {
                        scores[row][2] = scores[row][2] * (scores[row][3] - minAny) / scores[row][3];
                    } else {
                        scores[row][2] = scores[row][2] * minAny / scores[row][3];
                    }
                }
                scores[row][2] -= scores[row][4];
                if (unit.activeCard != null) {
                    if (scores[row][2] > bestValue) {
                        bestValue = scores[row][2];
                        bestIndex = row;
                    }
                } else if (scores[row][2] < bestCost) {
                    bestCost = scores[row][2];
                    bestIndex = row;
                }
            }
        }
        if (bestIndex != -1) {
            int bonus = GameCanvas.getAttackScore(unit, unit.tileX, unit.tileY, null);
            // The chosen goal's counter grows by this unit's attack score. Later units this turn
            // add the counter to that goal's cost, which spreads them over different goals.
            // passTurnToNextSide resets the counters.
            if (bestIndex < ownUnits.length) {
                ownUnits[bestIndex].counter += bonus;
            } else {
                enemyUnits[bestIndex - ownUnits.length].counter += bonus;
            }
            targetX = scores[bestIndex][0];
            targetY = scores[bestIndex][1];
            clearGrid(fogGrid, 0);
            // fogGrid is flood-filled 10 steps out from the goal, and scoreMove rewards the tiles
            // it reaches.
            GameCanvas.floodFill(fogGrid, targetX, targetY, 10, unit.race.moveType, activeSide, false);
        }
        int bestMoveScore = -10000;
        int cardIndex = 0;
        int bestCardIndex = -1;
        bestX = unit.tileX;
        bestY = unit.tileY;
        // only the first four cards in hand are considered
        while (cardIndex < unit.hand.size() && cardIndex < 4) {
            Item card = (Item) unit.hand.elementAt(cardIndex);
            int cardSlot = cardIndex;
            cardIndex++;
            Item targetedCard = card;
            Item healCard = null;
            Item buffCard = null;
            // buffCard must be playable with kind 0 (its aux value 2 is checked below).
            // targetedCard must be playable with kind 3. healCard must be category 2 with flag 28
            // and without flag 25.
            if (GameCanvas.canPlay(unit, card, (byte) 0)) {
                buffCard = card;
            }
            if (!GameCanvas.canPlay(unit, card, (byte) 3)) {
                targetedCard = null;
            }
            if (card.getCategory() == 2 && unit.canWield(card.getCategory()) && card.template.hasFlag(28) && !card.template.hasFlag(25)) {
                healCard = card;
            }
            int rowCount = fogMap.length;
            for (int y = 0; y < rowCount; y++) {
                int colCount = fogMap[y].length;
                for (int x = 0; x < colCount; x++) {
                    GameCanvas occupant;
                    // Candidate tiles are reachable (fogMap > 0) and either free or holding the
                    // unit itself. aiMode 2 considers only its own tile.
                    if (fogMap[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == unit) && (unit.aiMode != 2 || occupant == unit)) {
                        if (targetedCard != null) {
                            GameCanvas[] targets = unit.collectTargets(unit.activeCard, x, y,
                                    GameCanvas.getCardValue(targetedCard, 4), GameCanvas.getCardValue(targetedCard, 5), (byte) 0);
                            for (int k = 0; k < targets.length; k++) {
                                int score;
                                if ((score = scoreMove(unit, targetedCard, x, y, targets[k], null, null)) > bestMoveScore) {
                                    bestSupportTarget = null;
                                    bestAttackTarget = targets[k];
                                    bestMoveScore = score;
                                    bestCardIndex = cardSlot;
                                    bestX = x;
                                    bestY = y;
                                }
                            }
                        }
                        if (targetedCard == null && healCard != null) {
                            byte minValue = GameCanvas.getCardValue(healCard, 4);
                            byte maxValue = GameCanvas.getCardValue(healCard, 5);
                            byte amount;
                            if ((amount = GameCanvas.getCardValue(healCard, 0)) > 0) {
                                if (maxValue == 99) {
                                    candidates = ownUnits;
                                } else {
                                    candidates = unit.collectTargets(unit.activeCard, x, y, minValue, maxValue, (byte) 2);
                                }
                            } else {
                                candidates = null;
                            }
                            if (candidates != null) {
                                for (int k = 0; k < candidates.length; k++) {
                                    int score;
                                    if (candidates[k] != unit && candidates[k].hp != candidates[k].stats[6]
                                            && (score = scoreMove(unit, healCard, x, y, null, candidates[k], null)) > bestMoveScore) {
                                        bestAttackTarget = null;
                                        bestSupportTarget = candidates[k];
                                        currentItem = healCard;
                                        bestMoveScore = score;
                                        bestX = x;
                                        bestY = y;
                                    }
                                }
                            }
                        }
                        byte auxValue;
                        int buffScore;
                        if (buffCard != null && (auxValue = GameCanvas.getCardAux(buffCard, 2)) > 0 && unit.hp != unit.stats[6]
                                && (buffScore = scoreMove(unit, buffCard, x, y, null, null, null)) > bestMoveScore) {
                            bestAttackTarget = null;
                            bestSupportTarget = null;
                            chosenCommand = buffCard;
                            bestMoveScore = buffScore;
                            bestX = x;
                            bestY = y;
                        }
                        int moveScore;
                        if ((moveScore = scoreMove(unit, targetedCard, x, y, null, null, null)) > bestMoveScore) {
                            bestAttackTarget = null;
                            bestSupportTarget = null;
                            bestMoveScore = moveScore;
                            bestX = x;
                            bestY = y;
                        }
                    }
                }
            }
        }
        // aiMode 1 stays in place until it finds a target, then switches to aiMode 0 for good.
        if (unit.aiMode == 1) {
            if (bestAttackTarget == null && bestSupportTarget == null) {
                bestX = unit.tileX;
                bestY = unit.tileY;
            } else {
                unit.aiMode = 0;
            }
        }
        if (bestCardIndex != -1) {
            unit.playCard((Item) unit.hand.elementAt(bestCardIndex));
        }
        focusUnit = null;
        GameCanvas occupant;
        // When the best tile is held by another unit, that unit is planned first through
        // focusUnit, and this unit stays in sortedUnits.
        if ((occupant = unitAt(bestX, bestY)) != null && occupant != unit) {
            focusUnit = occupant;
            aiState = 0;
            return;
        }
        int dx = Math.abs(unit.tileX - cursorX);
        int dy = Math.abs(unit.tileY - cursorY);
        // Within 8 tiles of the cursor the cursor jumps to the unit. Farther away the view
        // recentres on it.
        if (dx < 8 && dy < 8) {
            setCursor(unit.tileX, unit.tileY);
        } else {
            centerOnTile(unit.tileX, unit.tileY);
        }
        targetUnit = unit;
        aiState = 3;
    }

    // Rates moving the unit to (x, y) and optionally using the card on a target or an ally there.
    private int scoreMove(GameCanvas unit, Item card, int x, int y, GameCanvas target, GameCanvas ally, GameCanvas support) {
        Object placeholder = null;
        if (GameCanvas.checkKey0()) {
            return 0;
        }
        int score = 0;
        // Tiles reached by the goal's flood fill score 100 plus 10 per fill step. Other tiles
        // score how much closer they bring the unit to the goal, per point of movement, plus 20 on
        // cheap terrain (lookupValue 1 or less).
        if (targetX != -1) {
            if (fogGrid[y][x] > 0) {
                score = 0 + (100 + 100 * fogGrid[y][x] / 10);
            } else {
                int before = Math.abs(targetX - unit.tileX) + Math.abs(targetY - unit.tileY);
                int after = Math.abs(targetX - x) + Math.abs(targetY - y);
                if (unit.stats[7] > 0) {
                    score = 0 + 100 * (before - after) / unit.stats[7];
                }
                if (TileInfo.lookupValue(unit.race.moveType, x, y) <= 1) {
                    score += 20;
                }
            }
        }
        if (target != null) {
            // Targets in state 4 give side 2 its defence plus 15 and cost every other side 250.
            if (target.state == 4) {
                int flag = 0;
                if (unit.side == 2) {
                    flag = 1;
                }
                if (flag != 0) {
                    score += GameCanvas.getDefense(unit) + 15;
                } else {
                    score -= 250;
                }
            } else {
                // A target that cannot strike back from there is worth 5 times the attack score.
                // Otherwise it is worth 4.5 times, minus the counterattack score.
                if (!target.canAttack(card, unit, x, y)) {
                    score += GameCanvas.getAttackScore(unit, x, y, target) * 5;
                } else {
                    score += GameCanvas.getAttackScore(unit, x, y, target) * 9 / 2 - GameCanvas.getAttackScore(target, x, y, unit);
                }
                if (card != null) {
                    score = score + GameCanvas.getCardValue(card, 0) * 10 + GameCanvas.getCardValue(card, 1);
                }
                // Area cards add 150 for each unit caught around the target.
                if (GameCanvas.getCardValue(card, 7) != 0) {
                    score += 150 * findUnitsInRange(target, -1, -1, (byte) 0, card).length;
                }
            }
        }
        if (ally != null) {
            if (ally.type.kind == 5) {
                score += 500;
            }
            score += 200 + (ally.stats[6] - ally.hp) * 15;
        }
        byte auxValue;
        // Cards with a positive aux value 2 add 40 plus 150 per missing hit point, and 5000 more
        // once the missing hit points reach that value.
        if (card != null && (auxValue = GameCanvas.getCardAux(card, 2)) > 0) {
            int missing;
            if ((missing = unit.stats[6] - unit.hp) >= auxValue) {
                score += 5000;
            }
            score += 40 + missing * 150;
        }
        int total = score + (TileInfo.getDefence(x, y) << 3) + TileInfo.getAvoid(x, y);
        if (unit.hp < unit.stats[6] && TileInfo.getHealPercent(x, y) > 0) {
            total += unit.stats[6] - unit.hp;
        }
        if (fogGrid[y][x] > 0) {
            int fog = fogGrid[y][x];
            // Example: movement 5 gives cap 7. Fog 9 is cut to 7 and adds 50 + 100 = 150.
            int cap = 10 - (unit.stats[7] + 1) / 2;
            if (fog > cap) {
                fog = cap;
            }
            total += 50 + fog * 100 / cap;
        } else if (targetX != -1) {
            int before = Math.abs(targetX - unit.tileX) + Math.abs(targetY - unit.tileY);
            int after = Math.abs(targetX - x) + Math.abs(targetY - y);
            if (unit.stats[7] > 0) {
                total += 50 * (before - after) / unit.stats[7];
            }
        }
        if (unit.stats[7] > 0) {
            // Adds a small bonus for covering more ground, per point of movement.
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / unit.stats[7];
        }
        return total;
    }

    /** Passes the turn to the next side, resetting its units and skipping sides that
     * have no unit left to act. */
    private void passTurnToNextSide()
    {
    GameCanvas unit;
    int i;
        // Remembers side 0's cursor so the human side can get it back later.
        if (activeSide == 0)
        {
            savedX = (byte) cursorX;
            savedY = (byte) cursorY;
        }
        // Cycles through sideCount sides. A new round, and a higher turnNumber, starts each time
        // side 0 comes up.
        activeSide = (byte)((activeSide + 1) % sideCount);
        if (activeSide == 0) turnNumber++;
        // Sides marked 2 in sides take no turn.
        if (sides[activeSide] == 2)
        {
            passTurnToNextSide();
            return;
        }
        for (i = units.size() - 1; i >= 0; i--)
        {
            unit = (GameCanvas) units.elementAt(i);
            unit.state = 0;
            unit.counter = 0;
            unit.clearBusy((byte) 7);
            // Flags 4 and 6 are cleared only when side 0 starts, so they last a full round.
            if (activeSide == 0)
            {
                unit.clearBusy((byte) 4);
                unit.clearBusy((byte) 6);
            }
        }
        if (sides[activeSide] == 1)
        {
            // On the human side the cursor goes to the kind-0 unit when it is on the map,
            // otherwise to where it was left.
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
            GameCanvas[] readyUnits = findUnits(-1, 0, activeSide);
            sortedUnits = new Vector(readyUnits.length);
            i = 0;
            int j;
            // Order by race priority, then by missing hit points
            while (i < readyUnits.length)
            {
                for (j = 0; j < i; j++)
                {
                byte a = TileInfo.getTableValue(((GameCanvas) sortedUnits.elementAt(j)).race.moveType);
                byte b = TileInfo.getTableValue(readyUnits[i].race.moveType);
                    if (((GameCanvas) this.sortedUnits.elementAt(j)).type.kind ==
                            5) a = 100;
                    if (readyUnits[i].type.kind == 5) b = 100;
                    // Units with equal priority are ordered by fewest missing hit points first.
                    // Kind 5 always gets priority 100 and so comes last.
                    if (b < a || (b == a && readyUnits[i].stats[6] -
                            readyUnits[i].hp < ((GameCanvas) this.sortedUnits.elementAt(j)
                            ).stats[6] -
                            ((GameCanvas) this.sortedUnits.elementAt(j)).hp))
                    {
                        sortedUnits.insertElementAt(readyUnits[i], j);
                        break;
                    }
                }
                if (j == i) sortedUnits.addElement(readyUnits[i]);
                i++;
            }
            aiIndex = 0;
            aiState = 0;
        }
        // A side with no unit ready in state 0 is passed over at once.
        if (countUnits(-1, 0, activeSide) <= 0) passTurnToNextSide();
    }

    private void applyTurnHealing()
    {
        for (int i = 0; i < units.size(); i++)
        {
        GameCanvas unit = (GameCanvas) units.elementAt(i);
            if (unit.isBusy((byte) 1) || unit.hp <= 0) continue;
            // Flag 14 heals 10 percent of max hp to units of the side starting its turn. Max 45
            // gives 4.
            if (sideOfType[activeSide] == sideOfType[unit.side] &&
                    Item2.findCardByFlag(unit, (byte) 14) != null)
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
            // Terrain heal percent: positive values heal the starting side's units, negative
            // values hurt units of the other sides.
            int pct = TileInfo.getHealPercent(unit.tileX, unit.tileY);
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
                        // Example: max 40 at -20 percent gives -8. At 5 hp it is cut to -4,
                        // leaving 1.
                        unit.hp += amount;
                        ActionRunner.showValueText(unit, (byte) amount, unit.hp, null, true);
                    }
                }
            }
        }
    }

    /** Insertion sort by sprite row, then by sprite column. */
    public static Vector sortByPosition(Vector units)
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
                // Equal positions keep their input order. Drawing follows this order, so lower
                // sprites cover higher ones.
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

    /** Starts shaking the map for the given length unless it is already shaking. */
    public final void startShake(int time, boolean enabled)
    {
        // enabled is not used. The shake ends once frameTick - startTime reaches the length.
        if (shaking) return;
        shaking = true;
        noShakeX = false;
        startTime = frameTick;
        shakeDuration = time;
    }

    /** Starts a five-tick flash in the given color. */
    public final void showFlash(int t, int color)
    {
        // t is not used; the flash always lasts 5 ticks.
        if (GameCanvas.checkKey1()) return;
        flashing = true;
        flashColor = color;
        flashTicks = 5;
    }

    public final void setTint(int ticks, int color)
    {
        tintOn = true;
        tintColor = color;
        blinkTick = ticks;
    }

    /**
     * Tests a 24x24 box around the sprite's anchor against the view.
     */
    public final boolean spriteHit(AnimatedSprite e, int x, int y)
    {
        if (e == null) return false;
        return AnimatedSprite.overlaps(e.offsetX + x + 8 - 12, e.offsetY + y + 16 - 24,
                24, 24, 0, 0, viewWidth, viewHeight);
    }

    private Menu createHeader(String text)
    {
    Menu m = new Menu((byte) 10, 15, 15);
        m.setLabeled(null, null, text, viewWidth, -1, (byte) 3);
        m.interactive = false;
        Menu.textColor = MainCanvas.colorRed;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        return m;
    }

    private void openItemList(Menu backMenu, Vector pool)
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
            tradeCells[i].showEdgeMarks = false;
            Menu.fillColor = MainCanvas.colorIndigo;
            Menu.shadowColor = MainCanvas.colorOchre;
        }
        y += tradeCells[0].height;
        itemBox = new Menu((byte) 11, 12, 15);
        itemBox.iconWidth = buttonWidth;
        itemBox.iconHeight = buttonWidth;
        int count = pool.size();
        Vector labelList = new Vector(count);
        Vector iconList = new Vector(count);
        Vector textList = new Vector(count);
        for (int i = 0; i < count; i++)
        {
            GameCanvas unit = (GameCanvas) pool.elementAt(i);
            labelList.addElement(unit.race.text);
            byte icon = unit.race.id;
            if (unit.race.id >= buttonImages.length) icon = 0;
            iconList.addElement(buttonImages[icon]);
            textList.addElement(String.valueOf(unit.race.price));
        }
        cellLabels = null;
        cellIcons = null;
        cellTexts = null;
        cellLabels = new String[labelList.size()];
        cellIcons = new Sprite[iconList.size()];
        cellTexts = new String[textList.size()];
        labelList.copyInto(cellLabels);
        iconList.copyInto(cellIcons);
        textList.copyInto(cellTexts);
        // Small screens show the list without icons
        if (screenHeight < 170) cellIcons = null;
        itemBox.setCards(cellLabels, cellIcons, cellTexts, true, 0, y, screenWidth,
                screenHeight - y, 0, 0, fingerSprite, true);
        itemBox.showHighlight = false;
        itemBox.showEdgeMarks = false;
        Menu.fillColor = MainCanvas.colorBorder;
        Menu.shadowColor = MainCanvas.colorBorder;
        itemBox.gradientDivisor = 100;
        shopBox.addChild(itemBox, 0, y, 0);
        shopBox.locked = true;
        shopBox.setParent(backMenu);
        shopBox.setSoftKey((byte) 1, true);
        shopBox.setSoftKey((byte) 0, true);
        canvas.setScene(shopBox);
    }

    public final Menu makeButton(String title, String text, int y, int timer)
    {
    return makeButtonFull(title, text, y, -1, timer, 12, 15, true);
    }

    /**
     * interChar and the two colour arguments are not used. The menu is centred on y / 2.
     */
    private final Menu makeButtonFull(String title, String text, int y, int
            interChar, int timer, int fillColor, int shadowColor, boolean positionCenter)
    {
    Menu m = new Menu((byte) 10, 12, 15);
      m.setTitled(title, text, screenWidth, -1);
      m.setPosition(centerX, y / 2, Graphics.VCENTER | Graphics.HCENTER);
      m.parent = this;
      m.timer = timer;
      Menu.fillColor = MainCanvas.colorIndigo;
      Menu.shadowColor = MainCanvas.colorOchre;
      if (positionCenter) adjustMenuLayout(m);
      return m;
    }

    private Menu showMessage(String text, Screen backMenu, Menu menu, int timer,
            int shadowColor)
    {
    Menu m = new Menu((byte) 10, 12, 15);
        m.setTitled(null, text, screenWidth, -1);
        m.setPosition(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        m.timer = timer;
        Menu.textColor = MainCanvas.colorYellow;
        // Passing -1 as shadowColor keeps the current shadow.
        if (shadowColor != -1) Menu.shadowColor =
                MainCanvas.colorAccent;
        Menu.fillColor = MainCanvas.colorAccent;
        m.backMenu = menu;
        m.setParent(backMenu);
        canvas.setScene(m);
        adjustMenuLayout(m);
    return m;
    }

    public final void showMessage(String title, String text)
    {
                Menu m = makeButton(title, text, viewHeight, 1200);
                Menu.textColor = MainCanvas.colorYellow;
                canvas.setScene(m);
    }

    /** Queues a popup for the given unit; it is shown when the script task runs. */
    public final void showPopup(String title, String text, GameCanvas unit,
            Sprite icon, int textColor, int shadowColor)
    {
    Menu m = makeButton(title, text, viewHeight, 1200);
        m.headIcon = icon;
        m.currentCard = unit;
        if (textColor != -1) Menu.textColor = textColor;
    ScriptTask task = new ScriptTask();
        task.opcode = -99;
    ActionRunner act = new ActionRunner((byte) 2);
        act.pending = unit;
        act.menu = m;
        task.subAction = act;
        ScriptTask.pendingTasks.addElement(task);
    }

    private void openEquipList(byte kind)
    {
        equipMode = kind;
        listScreen = new Menu((byte) 15, 15, 15);
        listScreen.maxHeight = screenHeight;
        equipList = new Menu((byte) 3, 15, 15);
        Menu.fillColor = MainCanvas.colorSilver;
        Menu.shadowColor = MainCanvas.colorPewter;
        int y = 0;
        equipInfo = new Menu((byte) 10, 13, 15);
        // Reads cards[0], so the list must hold at least one unit.
        equipInfo.setLabeled(equipList.cards[0].getClassIcon(false), null, equipList.cards[0]
                        .type.label, viewWidth, -1,
                (byte) 3);
        Menu.textColor = MainCanvas.colorRed;
        Menu.fillColor = MainCanvas.colorSlateBlue;
        Menu.shadowColor = MainCanvas.colorForest;
        listScreen.addChild(equipInfo, 0, y, 0);
        equipInfo.interactive = false;
        y += equipInfo.height;
        listScreen.addChild(equipList, 0, y, Graphics.TOP | Graphics.LEFT);
        y = equipInfo.height + equipList.height;
        equipSlot = buildCardMenu(equipList.cards[0], equipList.cards[0].hand, 0, y,
                viewWidth, screenHeight - y, true, null,
                (byte) 2, (byte) 15, 20);
        listScreen.addChild(equipSlot, 0, y, Graphics.TOP | Graphics.LEFT);
        equipSlot.showHighlight = false;
        equipSlot.showEdgeMarks = false;
        Menu.fillColor = MainCanvas.colorBorder;
        Menu.shadowColor = MainCanvas.colorBorder;
        listScreen.locked = true;
        listScreen.setParent(this);
        listScreen.setSoftKey((byte) 0, false);
        equipList.setSoftKey((byte) 0, true);
        canvas.setScene(listScreen);
    }

    private void refreshSelection()
    {
    GameCanvas picked = equipList.cards[equipList.cursor];
        equipInfo.scrollOffset = 0;
        equipInfo.setLabeled(picked.getClassIcon(false),
                null, picked.type.label, equipInfo.width, -1,
                (byte) 3);
        fillCardData(picked, picked.hand, true, equipSlot);
        equipSlot.setCards(cellLabels, cellIcons, cellTexts, true, 0, equipSlot.targetY,
                viewWidth, equipSlot.height, 0, 0, null, true);
        equipInfo.onEnter();
        equipSlot.onEnter();
    }

    private void setTradeActive(boolean markTag)
    {
        try
        {
            Item item = (Item) tradeList.items.elementAt(tradeList.cursor);
            buildItemInfoMenu(item, -1, false);
            if (markTag && mergeMode == 1)
            {
                int value = item.template.price;
                if (tradeTabs != null && tradeTabs.cursor == 1)
                {
                    value = Item.getValue(item);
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
            mergeSlots[i] = buildCardMenu(unit, unit.hand, 0, y, viewWidth, height,
                    true, fingerSprite, (byte) 14, (byte) 15, 20);
            Menu.fillColor = MainCanvas.colorBorder;
            Menu.shadowColor = MainCanvas.colorBorder;
            mergeBox.addChild(mergeSlots[i], 0, y, 0);
            y += mergeSlots[i].height;
            mergeSlots[i].showEdgeMarks = false;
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
        canvas.setScene(mergeBox);
    }

    /**
     * Tab 1 is the unit's hand. Tab 0 is the item pool in mode 2, or the slot's items in mode 1.
     */
    private Vector tradeSource(int tab, GameCanvas unit)
    {
    Vector source = null;
        if (tab == 1) source = unit.hand;
        else if (mergeMode == 2) source = Item.pool;
        else if (mergeMode == 1) source = Creature.getItems(slotIndex);
        return source;
    }

    private void focusTradeTabs()
    {
        try
        {
            if (mergeMode == 1) tradeCells[1].setTitled(null, "", centerX,
                    -1);
            tradeTabs.markedIndex = -1;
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
    private void openTradePage(byte mode, Screen backMenu, GameCanvas unit)
    {
        if (GameCanvas.checkKey0()) return;
        mergeMode = mode;
    Vector source = tradeSource(0, unit);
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
        tradeTabs.markedIndex = -1;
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
                tradeCells[i].showEdgeMarks = false;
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
            // An empty source falls back to the hand on tab 1, which then needs a card.
            firstItem = (Item) unit.hand.elementAt(0);
            tradeTabs.cursor = 1;
            tradeList.showCaret = true;
        }
            mainMenu = buildItemInfoMenu(firstItem, -1, false);
            mainMenu.interactive = false;
            tradeList.setCards(cellLabels, cellIcons, cellTexts, true, 0, y,
                    viewWidth, screenHeight - y - itemInfoPages[0].height, 0, 0, fingerSprite, true);
            tradeList.interactive = tradeList.showHighlight = tradeList.showSelector =
                    false;
            tradeList.showEdgeMarks = false;
            Menu.shadowColor = MainCanvas.colorBorder;
            Menu.fillColor = MainCanvas.colorBorder;
            if (mode == 2)
            {
                Menu.fillColor = MainCanvas.colorMint;
                Menu.shadowColor = MainCanvas.colorRose;
                tradeList.gradientDivisor = 100;
            }
            tradeBox.addChild(tradeList, 0, y, 0);
            tradeBox.addChild(mainMenu, 0, 0, Graphics.TOP | Graphics.LEFT);
            tradeBox.locked = true;
            tradeBox.setSoftKey((byte) 0, false);
            tradeTabs.setSoftKey((byte) 0, true);
            tradeList.setSoftKey((byte) 0, true);
            tradeList.setSoftKey((byte) 1, true);
            tradeBox.setParent(backMenu);
            canvas.setScene(tradeBox);
    }

    /** Drops the references to the trade page's side panels. */
    private void clearPanels()
    {
        mainMenu = null;
        itemInfoPages = null;
        bagList = null;
    }

    /**
     * Builds the paged item information menu: the first page holds the stat list,
     * the following pages hold the rest of the description two lines at a time.
     */
    private Menu buildItemInfoMenu(Item item, int style, boolean compare) {
        itemInfoPages = null;
        String[] descLines = Screen.wrapText(item.template.description, screenWidth - 4 - (Menu.margin << 1), MainCanvas.defaultFont);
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
            if (item.template.isWeapon() || key == 14 || key == 13) {
                labelList.addElement(labels[key]);
                iconList.addElement(iconSet.frames[key]);
                String value = "-";
                switch (key) {
                    case 8:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeAttack(activeUnit2, item, null, false));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getCardValue(item, 0));
                        break;
                    case 9:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeHit(activeUnit2, item, null));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getCardValue(item, 2));
                        break;
                    case 10:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeCritical(activeUnit2, item, null));
                            break;
                        }
                        value = String.valueOf(GameCanvas.getCardValue(item, 1));
                        break;
                    case 11:
                        if (compare) {
                            value = String.valueOf(GameCanvas.computeAttackSpeed(activeUnit2, item));
                        }
                        break;
                    case 12:
                        {
                            byte minRange = GameCanvas.getCardValue(item, 4);
                            byte maxRange;
                            if ((maxRange = GameCanvas.getCardValue(item, 5)) != 99) {
                                if (minRange == maxRange) {
                                    value = String.valueOf(minRange);
                                    break;
                                }
                                value = new StringBuffer().append(minRange).append(".").append(maxRange).toString();
                            }
                            break;
                        }
                    case 13:
                        value = String.valueOf(item.template.level);
                        break;
                    case 14:
                        {
                            byte rank;
                            if ((rank = item.template.tier) > 0) {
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
        // Example: 5 description lines with many stats give 4 pages. Page 0 holds the stats only,
        // then 2, 2 and 1 lines. With fewer than 3 stats, page 0 also takes one line.
        int pageCount = 1 + pagedLines / 2;
        if (pagedLines % 2 != 0) {
            pageCount++;
        }
        // An empty first line keeps a single page with no description.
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
                pages[page].setItemsWithSub(statLabels, statIcons, statValues, true, pageLines, style);
                if (compare) {
                    pages[page].currentCard = activeUnit2;
                }
            } else {
                pages[page].setTextLines(pageLines, style);
            }
            if (page != 0) {
                pages[page].state = 3;
            }
            pages[page].enabled = true;
            Menu.shadowColor = MainCanvas.statBorderColor;
            Menu.fillColor = MainCanvas.statFillColor;
        }
        itemInfoPages = pages;
        if (itemInfoMenu == null) {
            itemInfoMenu = new Menu((byte) 16, 15, 15);
            itemInfoMenu.maxHeight = screenHeight;
        } else {
            itemInfoMenu.subs.removeAllElements();
        }
        for (int i = 0; i < itemInfoPages.length; i++) {
            itemInfoMenu.addChild(itemInfoPages[i], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        itemInfoMenu.columns = itemInfoPages.length;
        itemInfoMenu.selectedChild = 0;
        return itemInfoMenu;
    }

    private Menu showListMenu(Screen parent, String[] entries, byte[] keys) {
        if (entries != null && entries.length != 0) {
            Menu menu = new Menu((byte) 11, 12, 3);
            if (screenHeight <= 128) {
                menu.setOptions(entries, focusX, centerY, -1, screenHeight - 14, 3, 0, fingerSprite);
            } else {
                menu.setOptions(entries, focusX, focusY, -1, viewHeight - 14, 3, 0, fingerSprite);
            }
            menu.showHighlight = false;
            Menu.shadowColor = MainCanvas.popupBorderColor;
            menu.gradientDivisor = 100;
            menu.setParent(parent);
            adjustMenuLayout(menu);
            Screen.canvas.setScene(menu);
            return menu;
        }
        return null;
    }

    /** Lets a tall menu grow open from a small strip around its middle. */
    private static void adjustMenuLayout(Menu menu) {
        // Menus taller than 30 px start as a 20 px strip around their middle and grow back to
        // restoreHeight.
        if (menu == null) {
            return;
        }
        if (menu.height > 30) {
            menu.drawY = menu.targetY + (menu.height >> 1) - 10;
            menu.restoreHeight = menu.height;
            menu.height = 20;
            menu.state = 0;
        }
    }

    private void openUnitMenu(GameCanvas unit, Screen parent) {
        unitInfoMenu = new Menu((byte) 15, 15, 15);
        unitInfoMenu.maxHeight = screenHeight;
        Menu.fillColor = MainCanvas.unitHeaderFillColor;
        unitHeaderMenu = new Menu((byte) 5, 13, 15);
        unitHeaderMenu.currentCard = unit;
        unitHeaderMenu.setCard(unit);
        unitHeaderMenu.headIcon = getIcon(unit.getPortraitId());
        Menu.fillColor = MainCanvas.unitInfoFillColor;
        Menu.shadowColor = MainCanvas.unitInfoBorderColor;
        unitInfoMenu.addChild(unitHeaderMenu, focusX, 0, Graphics.TOP | Graphics.HCENTER);
        int top = 0 + unitHeaderMenu.height;
        unitTabsMenu = new Menu((byte) 14, 15, 15);
        unitTabsMenu.setTextPanel(unitTabLabels, viewWidth, -1);
        Menu.textColor = MainCanvas.tabTextColor;
        Menu.fillColor = MainCanvas.tabFillColor;
        Menu.shadowColor = MainCanvas.tabBorderColor;
        unitInfoMenu.addChild(unitTabsMenu, focusX, top, Graphics.TOP | Graphics.HCENTER);
        int pageTop = top + unitTabsMenu.height;
        unitTabPages = new Menu[3];
        for (int i = 0; i < unitTabPages.length; i++) {
            if (i == 0) {
                unitTabPages[i] = buildStatGrid(combatStatKeys, unit, 0, pageTop, viewWidth, screenHeight - pageTop, 0);
            } else if (i == 1) {
                unitTabPages[i] = buildStatGrid(personalStatKeys, unit, 0, pageTop, viewWidth, screenHeight - pageTop, 0);
            } else if (i == 2) {
                unitTabPages[i] = buildCardMenu(unit, unit.hand, 0, pageTop, viewWidth, screenHeight - pageTop, true, null, (byte) 2, (byte) 15, 20);
            }
            if (i != 0) {
                unitTabPages[i].state = 3;
            }
            Menu.fillColor = Menu.shadowColor = MainCanvas.listColor;
            unitInfoMenu.addChild(unitTabPages[i], 0, pageTop, Graphics.TOP | Graphics.LEFT);
        }
        unitTabPages[2].setSoftKey((byte) 0, true);
        unitInfoMenu.setParent(parent);
        unitInfoMenu.setSoftKey((byte) 0, false);
        unitInfoMenu.locked = true;
        Screen.canvas.setScene(unitInfoMenu);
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
                    if (unit.activeCard != null) {
                        value = String.valueOf(GameCanvas.computeAttack(unit, unit.activeCard, null, false));
                    }
                    break;
                case 9:
                    if (unit.activeCard != null) {
                        value = String.valueOf(GameCanvas.computeHit(unit, unit.activeCard, null));
                    }
                    break;
                case 10:
                    if (unit.activeCard != null) {
                        value = String.valueOf(GameCanvas.computeCritical(unit, unit.activeCard, null));
                    }
                    break;
                case 11:
                    if (unit.activeCard != null) {
                        value = String.valueOf(GameCanvas.computeAttackSpeed(unit, unit.activeCard));
                    }
                    break;
                case 12:
                    if (unit.activeCard != null) {
                        byte minRange = GameCanvas.getCardValue(unit.activeCard, 4);
                        byte maxRange;
                        if ((maxRange = GameCanvas.getCardValue(unit.activeCard, 5)) != 99) {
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
        menu.setItems(statLabels, statIcons, statValues, true, width, height);
        menu.setPosition(0, y, 0);
        return menu;
    }

    private Menu buildCardMenu(GameCanvas unit, Vector items, int x, int y, int width, int height, boolean showCursor, Sprite cursor, byte type, byte border, int anchor) {
        Menu menu = new Menu((byte) 11, type, border);
        fillCardData(unit, items, true, menu);
        menu.setCards(cellLabels, cellIcons, cellTexts, true, x, y, width, height, anchor, 0, cursor, showCursor);
        menu.items = items;
        return menu;
    }

    private void fillCardData(GameCanvas unit, Vector items, boolean colorize, Menu menu) {
        int size = items.size();
        Vector nameList = new Vector(size);
        Vector iconList = new Vector(size);
        Vector countList = new Vector(size);
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.elementAt(i);
            nameList.addElement(item.template.label);
            byte weaponType;
            if ((weaponType = GameCanvas.getCardType(item)) != -1) {
                iconList.addElement(iconSet2.frames[weaponType]);
            } else {
                iconList.addElement(null);
            }
            // Level 0 is shown as "-".
            if (item.level == 0) {
                countList.addElement("-");
            } else {
                countList.addElement(String.valueOf(item.level));
            }
        }
        cellLabels = null;
        cellIcons = null;
        cellTexts = null;
        cellLabels = new String[nameList.size()];
        cellIcons = new Sprite[iconList.size()];
        cellTexts = new String[countList.size()];
        nameList.copyInto(cellLabels);
        iconList.copyInto(cellIcons);
        countList.copyInto(cellTexts);
        menu.items = items;
        // unit may be null when colorize is false.
        if (!colorize) {
            return;
        }
        menu.equippedIndex = -1;
        if (items.size() > 0 && colorize) {
            menu.colors = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                Item item = (Item) items.elementAt(i);
                menu.colors[i] = Menu.textColor;
                // A side-2 unit's pending card is highlighted and unplayable cards are dimmed.
                // equippedIndex is set only while showCaret is on.
                if (unit.side == 2 && unit.pendingCard == item) {
                    menu.colors[i] = MainCanvas.activeItemColor;
                } else {
                    if (!GameCanvas.canPlay(unit, item, (byte) 1)) {
                        menu.colors[i] = MainCanvas.disabledItemColor;
                    }
                    if (menu.showCaret && item == unit.activeCard) {
                        menu.equippedIndex = (byte) i;
                    }
                }
            }
        }
    }

    public final Menu showMessage(String text, byte portraitId, int kind) {
        // Blank text shows nothing. Kind 1 is the enemy style, kind 0 the own style, any other
        // kind neutral.
        if (text.trim().equals("")) {
            return null;
        }
        Menu menu = new Menu((byte) 7, 14, 15);
        int height;
        // The box is at least bottomPanelHeight tall.
        if ((height = (MainCanvas.baseLineHeight << 1) + (Menu.padding << 1)) < bottomPanelHeight) {
            height = bottomPanelHeight;
        }
        menu.setMessage(text, screenWidth, height, portraitId, kind == 0);
        menu.setPosition(0, screenHeight - height, 0);
        if (kind == 1) {
            Menu.fillColor = MainCanvas.enemyMessageFillColor;
            Menu.shadowColor = MainCanvas.enemyMessageBorderColor;
        } else if (kind == 0) {
            Menu.fillColor = MainCanvas.popupFillColor;
            Menu.shadowColor = MainCanvas.popupBorderColor;
        } else {
            Menu.fillColor = MainCanvas.neutralMessageFillColor;
            Menu.shadowColor = MainCanvas.neutralMessageBorderColor;
            Menu.textColor = MainCanvas.neutralMessageTextColor;
        }
        adjustMenuLayout(menu);
        Screen.canvas.setScene(menu);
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
            text = new StringBuffer().append(speaker.type.label).append("\uff1a\n").append(text).toString();
        }
        return showMessage(text, portraitId, kind);
    }

    private void refreshPopup(boolean refreshList, boolean refreshInfo) {
        try {
            if (refreshList) {
                fillCardData(null, inventoryMenu.items, false, inventoryMenu);
                inventoryMenu.setCards(cellLabels, cellIcons, cellTexts, true, inventoryMenu.drawX, inventoryMenu.drawY, inventoryMenu.width, inventoryMenu.height, 0, 0, fingerSprite, false);
            }
            if (refreshInfo) {
                buildItemInfoMenu((Item) inventoryMenu.items.elementAt(inventoryMenu.cursor), bottomPanelHeight, actionKind == 2 || actionKind == 4);
                itemInfoMenu.addChild(inventoryMenu, inventoryMenu.drawX, inventoryMenu.drawY, 0);
            }
        } catch (Exception e) {
            // a stale cursor leaves the menus as they are
        }
    }

    /** Recreates the 16x16 tile buffer for the view if its size changed and redraws every column. */
    private void rebuildBuffer() {
        bufferTileX = -mapOffsetX / 16;
        bufferTileY = -mapOffsetY / 16;
        bufferOffsetY = 0;
        bufferOffsetX = 0;
        bufferViewWidth = viewWidth;
        bufferViewHeight = viewHeight;
        // One tile more than the view, rounded up, so a partly scrolled view is always covered. A
        // 240x282 view gives 16 x 19 tiles.
        bufferColumns = (viewWidth + 15) / 16 + 1;
        bufferRows = (viewHeight + 15) / 16 + 1;
        bufferWidth = bufferColumns << 4;
        bufferHeight = bufferRows << 4;
        // Reallocates only when the size changed. The dirty flags are sized together with the
        // buffer.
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
        // tiles[] is filled from the last index down, so the top map tile sits in tiles[bufferRows
        // - 1] and is the first one drawn, at startRow.
        for (int i = bufferRows - 1; i >= 0; i--) {
            tiles[i] = tileX >= 0 && tileX < cols && tileY >= 0 && tileY < mapHeight ? (int) tileMap[tileY][tileX] : 255;
            tileY++;
        }
        int row = startRow;
        // Clips to this column's 16 px strip.
        mapBufferGraphics.setClip(column << 4, 0, 16, bufferHeight);
        for (int i = bufferRows - 1; i >= 0; i--) {
            if (tiles[i] < 252) {
                tileImages[tiles[i]].draw(mapBufferGraphics, column << 4, row << 4);
            }
            row++;
            // Rows wrap inside the ring.
            if (row >= bufferRows) {
                row = 0;
            }
        }
    }

    /**
     * mapBuffer is a ring of bufferColumns x bufferRows tiles. bufferOffsetX/Y is the ring cell
     * that holds tile (bufferTileX, bufferTileY). Scrolling by one tile moves that origin and
     * marks one column or row for redraw, instead of redrawing the whole buffer.
     */
    private void paintMap(Graphics graphics) {
        int offX = this.mapOffsetX;
        int offY = this.mapOffsetY;

        // The off-screen mapBuffer is a wrap-around ring of tiles: shift it by whole tiles
        // and mark the columns and rows that came into view for redrawing.
        int drawX = -offX - this.bufferTileX * 16;
        int drawY = -offY - this.bufferTileY * 16;

        // The view moved left past the buffer's first tile: step the origin back and mark the cell
        // that now holds the new first column.
        for (; drawX < 0; drawX += 16) {
            bufferTileX--;
            bufferOffsetX--;
            if (bufferOffsetX < 0) bufferOffsetX = bufferColumns - 1;
            dirtyColumns[bufferOffsetX] = true;
        }
        // The view moved right by a whole tile: the cell that held the first column now holds the
        // new last column and is marked.
        for (; drawX >= 16; drawX -= 16) {
            bufferTileX++;
            bufferOffsetX++;
            if (bufferOffsetX >= bufferColumns) {
                bufferOffsetX = 0;
                dirtyColumns[bufferColumns - 1] = true;
            } else {
                dirtyColumns[bufferOffsetX - 1] = true;
            }
        }

        // Columns are walked in ring order. col is the tile offset from bufferTileX and idx is the
        // buffer cell.
        int col = 0;
        for (int idx = bufferOffsetX; col < bufferColumns; idx++) {
            if (idx >= bufferColumns) idx -= bufferColumns;
            if (dirtyColumns[idx]) {
                drawBufferColumn(bufferTileX + col, bufferTileY, idx, bufferOffsetY);
            }
            col++;
        }

        for (; drawY < 0; drawY += 16) {
            bufferTileY--;
            bufferOffsetY--;
            if (bufferOffsetY < 0) bufferOffsetY = bufferRows - 1;
            dirtyRows[bufferOffsetY] = true;
        }
        for (; drawY >= 16; drawY -= 16) {
            bufferTileY++;
            bufferOffsetY++;
            if (bufferOffsetY >= bufferRows) {
                bufferOffsetY = 0;
                dirtyRows[bufferRows - 1] = true;
            } else {
                dirtyRows[bufferOffsetY - 1] = true;
            }
        }

        int row = 0;
        for (int idx = bufferOffsetY; row < bufferRows; idx++) {
            if (idx >= bufferRows) idx -= bufferRows;
            if (dirtyRows[idx]) {
                int scrollC = bufferTileX;
                int tileRow = bufferTileY + row;
                int startCol = bufferOffsetX;
                int targetRow = idx;
                this.dirtyRows[targetRow] = false;

                int[] tiles = this.columnTiles;
                int drawCol = startCol;

                for (int k = this.bufferColumns - 1; k >= 0; k--) {
                    int code = 255;
                    if (scrollC >= 0 && scrollC < this.cols && tileRow >= 0 && tileRow < this.mapHeight) {
                        code = this.tileMap[tileRow][scrollC];
                    }
                    tiles[k] = code;
                    scrollC++;
                }

                this.mapBufferGraphics.setClip(0, targetRow << 4, this.bufferWidth, 16);
                for (int k = this.bufferColumns - 1; k >= 0; k--) {
                    if (tiles[k] < 252) {
                        this.tileImages[tiles[k]].draw(this.mapBufferGraphics, drawCol << 4, targetRow << 4);
                    }
                    drawCol++;
                    if (drawCol >= this.bufferColumns) drawCol = 0;
                }
            }
            row++;
        }

        // Sub-tile part of the scroll. For example, mapOffsetX -37 gives 5.
        int offsetXMod = -this.mapOffsetX % 16;
        int offsetYMod = -this.mapOffsetY % 16;
        int srcX = this.bufferOffsetX << 4;
        int srcY = this.bufferOffsetY << 4;
        // A map smaller than the view is not scrolled through the ring, so the buffer is drawn
        // from its origin.
        if (this.bufferViewWidth > this.mapPixelWidth) srcX = 0;
        if (this.bufferViewHeight > this.mapPixelHeight) srcY = 0;

        int drawX2 = srcX + offsetXMod;
        int drawY2 = srcY + offsetYMod;

        graphics.setClip(0, 0, this.bufferViewWidth, this.bufferViewHeight);
        // Four copies cover the seams where the ring wraps, horizontally and vertically.
        graphics.drawImage(this.mapBuffer, -drawX2, -drawY2, 0);
        graphics.drawImage(this.mapBuffer, -drawX2, this.bufferHeight - drawY2, 0);
        graphics.drawImage(this.mapBuffer, this.bufferWidth - drawX2, -drawY2, 0);
        graphics.drawImage(this.mapBuffer, this.bufferWidth - drawX2, this.bufferHeight - drawY2, 0);

        // Tints every visible cell marked in fogMap. The range is clamped to the map, so cells
        // outside it are skipped.
        if (this.confirmed) {
            int firstCol = -this.mapOffsetX / 16;
            if (firstCol < 0) firstCol = 0;
            int lastCol = (this.viewWidth - this.mapOffsetX - 1) / 16;
            if (lastCol >= this.cols) lastCol = this.cols - 1;
            int firstRow = -this.mapOffsetY / 16;
            if (firstRow < 0) firstRow = 0;
            int lastRow = (this.viewHeight - this.mapOffsetY - 1) / 16;
            if (lastRow >= this.mapHeight) lastRow = this.mapHeight - 1;
            // Pixel position of the first visible cell: the sub-tile remainder when scrolled, or
            // the centring offset when the map is smaller than the view.
            int fillX = this.mapOffsetX < 0 ? this.mapOffsetX % 16 : this.mapOffsetX;
            int fillY = this.mapOffsetY < 0 ? this.mapOffsetY % 16 : this.mapOffsetY;
            for (int fr = firstRow; fr <= lastRow; fr++) {
                int px = fillX;
                for (int fc = firstCol; fc <= lastCol; fc++) {
                    if (this.confirmed && this.fogMap[fr][fc] > 0) {
                        this.alphaSprite.draw(graphics, px, fillY);
                    }
                    px += 16;
                }
                fillY += 16;
            }
        }

        // In mode 21 the cursor tile is filled with one colour when canReach allows the tile and
        // another colour when it does not.
        if (this.mode == 21) {
            if (this.canReach(this.lastUnit, this.cursorX, this.cursorY)) {
                graphics.setColor(1868533);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(this.cursorSprite.offsetX + this.mapOffsetX, this.cursorSprite.offsetY + this.mapOffsetY, 16, 16);
        }

        // Blinks the rectangle from (savedBytes[0], savedBytes[1]) to (savedBytes[2],
        // savedBytes[3]), both ends included.
        if (ScriptTask.savedBytes != null && this.blinkVisible) {
            graphics.setColor(1868533);
            for (int col2 = ScriptTask.savedBytes[0]; col2 <= ScriptTask.savedBytes[2]; col2++) {
                for (int row2 = ScriptTask.savedBytes[1]; row2 <= ScriptTask.savedBytes[3]; row2++) {
                    graphics.fillRect((col2 << 4) + this.mapOffsetX + 1, (row2 << 4) + this.mapOffsetY + 1, 14, 14);
                }
            }
        }
    }

    public final void beginDeployment() {
        if (deployX == -1 || deployY == -1) return;

        // Zones in the right half flip the layout: with 20 columns, deployX 9 gives 11 >= 10.
        if (deployX + 2 >= cols / 2) {
            flipped = true;
        } else {
            flipped = false;
        }
        hoverUnit2 = null;
        deployedCount = 0;
        placementPhase = true;
        pendingList = collectPlayerUnits();

        if (Creature.isSpecialId(battleStage)) {
            for (int idx = 0; idx < units.size(); idx++) {
                GameCanvas unit;
                if ((unit = (GameCanvas) units.elementAt(idx)).type.kind == 0) {
                    pendingList.addElement(unit);
                }
            }
        }
        if (pendingList.size() <= 0) {
            showMessage((String) null, getString(107));
            return;
        }

        // One column per five waiting units, rounded up, so 7 units take 2 columns.
        int columnCount = pendingList.size() / 5;
        if (pendingList.size() % 5 != 0) columnCount++;

        deployLeft = deployX;
        if (flipped) {
            deployLeft -= columnCount;
        }
        deployRight = (byte) (deployLeft + 5 + columnCount);

        int col0 = deployLeft;
        if (!flipped) {
            col0 = deployLeft + 5;
        }

        // Units waiting for placement are laid out beside the 5x5 deployment area, five per column
        int row = 0;
        int col = 0;
        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit;
            (unit = (GameCanvas) pendingList.elementAt(k)).clearBusy((byte) 1);
            unit.setTile(col0 + col, deployY + row);
            if (flipped) {
                unit.sprite.drawMode = 1;
            } else {
                unit.sprite.drawMode = 0;
            }

            if (++row == 5) {
                row = 0;
                col++;
            }
        }

        cursorX = deployX;
        cursorY = deployY;
        cursorSprite.setOffset(cursorX << 4, cursorY << 4);
        previousMode = mode2;
        canvas.clearInput();
        setMainState((byte) 36);
    }

    /**
     * Units left outside the 5x5 zone are taken off the map.
     */
    private void dismissOutsideArea() {
        int k = 0;
        while (k < pendingList.size()) {
            GameCanvas unit;
            if ((unit = (GameCanvas) pendingList.elementAt(k)).tileX < deployX || unit.tileX >= deployX + 5
                    || unit.tileY < deployY || unit.tileY >= deployY + 5) {
                unit.setBusy((byte) 1);
            }
            k++;
        }
        units = sortByPosition(units);
    }

    private GameCanvas findUnitAt(int x, int y, boolean excludeSelected) {
        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit = (GameCanvas) pendingList.elementAt(k);
            // excludeSelected skips the carried unit.
            if (excludeSelected && unit == hoverUnit2) continue;
            if (unit.tileX == x && unit.tileY == y) {
                return unit;
            }
        }
        return null;
    }

    private void paintDeployment(Graphics graphics) {
        clearBackground(graphics);
        paintMap(graphics);

        for (int dx = 0; dx < 5; dx++) {
            for (int dy = 0; dy < 5; dy++) {
                alphaSprite.draw(graphics, mapOffsetX + (dx + deployX << 4), mapOffsetY + (dy + deployY << 4));
            }
        }

        for (int k = 0; k < pendingList.size(); k++) {
            GameCanvas unit;
            if ((unit = (GameCanvas) pendingList.elementAt(k)) != hoverUnit2) {
                unit.paintSprite(graphics, mapOffsetX, mapOffsetY);
            }
        }

        if (hoverUnit2 != null) {
            if (!placementPhase) {
                hoverUnit2.update();
            }
            hoverUnit2.paintSprite(graphics, mapOffsetX, mapOffsetY);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The cursor animates on frames where frameTick is a multiple of 200.
        if (frameTick % 200L == 0L) {
            cursorSprite.nextFrame();
        }
        cursorSprite.drawSequence(graphics, mapOffsetX + 8, mapOffsetY + 8, Graphics.VCENTER | Graphics.HCENTER);

        int textX = screenWidth - 30;
        // The counter sits on the side away from the waiting units.
        if (flipped) textX = 0;
        MainCanvas.drawBitmapText(graphics, deployedCount + "/" + maxDeployed, textX, 2, 1, Graphics.TOP | Graphics.LEFT);
        drawStatusBar(graphics, 10);
    }

    /**
     * Rows of labelPanel: 0..2 are weapon slots, 3 is the category-13 slot, 4 is the confirm row.
     */
    private static byte tierOf(int value) {
        if (value < 3) return 0;
        if (value < 4) return 1;
        return 2;
    }

    private void rollCombine() {
        // Gold is taken before the roll, so a failed combine still costs minCost.
        GameCanvas.gold -= minCost;
        int roll;
        // comboBonus is the success chance in percent, capped at 100.
        if ((roll = MainCanvas.randomBelow(100)) < comboBonus) {
            int slotKind = getSlotKind();
            int wanted = -1;
            // Each tier leads to the next one up: 1, 3, 7, 11, 16, 22, 30. Any other tier leaves
            // wanted at -1, and no type matches it.
            switch (slotKind) {
                case 1: wanted = 3; break;
                case 3: wanted = 7; break;
                case 7: wanted = 11; break;
                case 11: wanted = 16; break;
                case 16: wanted = 22; break;
                case 22: wanted = 30; break;
                default: break;
            }
            // Stays 1 only when every filled slot is category 13 or 5. Category 5 types can then
            // come out instead of categories 0..4.
            int allSpecial = 1;
            for (int k = 0; k < slots.length; k++) {
                byte tier;
                if (slots[k] != null && (tier = slots[k].getCategory()) != 13 && tier != 5) {
                    allSpecial = 0;
                }
            }
            Vector candidates = new Vector();
            for (int k = 0; k < Item2.types.length; k++) {
                Item2 type;
                if ((type = Item2.types[k]) != null && type.tier == wanted) {
                    // Category 12 types of the wanted tier are candidates in every case.
                    if (type.category == 12) {
                        candidates.addElement(type);
                    } else if (allSpecial != 0) {
                        if (type.category == 5) {
                            if (type.weaponStats != null && type.weaponStats[8] != 4) {
                                candidates.addElement(type);
                            }
                        }
                    } else if (type.category < 5) {
                        candidates.addElement(type);
                    }
                }
            }
            // With no candidate nothing is consumed and no message appears, but the gold has
            // already been taken.
            if (candidates.size() > 0) {
                Item pick = Item.create(((Item2) candidates.elementAt(MainCanvas.randomBelow(candidates.size()))).id);
                for (int k = 0; k < slots.length; k++) {
                    if (slots[k] != null) Item.pool.removeElement(slots[k]);
                }
                Item.pool.addElement(pick);
                Menu menu;
                (menu = makeButton(getString(126), pick.template.label, screenHeight, 1200)).setParent(hudPanel);
                menu.backMenu = hudPanel;
                Menu.textColor = MainCanvas.colorYellow;
                canvas.setScene(menu);
                resetSlots();
                updateStatusText();
                labelPanel.lines = buildSlotLabels();
            }
        } else {
            // On failure only the last slot, the category-13 one, is lost from the pool.
            if (slots[slots.length - 1] != null) {
                Item.pool.removeElement(slots[slots.length - 1]);
                slots[slots.length - 1] = null;
                labelPanel.lines[slots.length - 1] = getString(121);
                labelPanel.colors[slots.length - 1] = MainCanvas.colorWhite;
                computeComboBonus();
                updateStatusText();
            }
            showMessage(getString(125), hudPanel, hudPanel, 1000, -1);
        }
    }

    private final void updateStatusText() {
        String comboText = new StringBuffer().append("").append(formatString(122, comboBonus <= 0 ? "-" : new StringBuffer().append("").append(comboBonus).append("%").toString())).toString();
        String withSpace = new StringBuffer().append(comboText).append(" ").toString();
        String text = new StringBuffer().append(withSpace).append(formatString(123, minCost <= 0 ? "-" : new StringBuffer().append("").append(minCost).toString())).toString();
        infoPanel.setTitled(null, text, screenWidth, -1);
    }

    /**
     * The category-13 slot does not count, so at least two weapons are needed.
     */
    private final boolean hasEnoughCards() {
        int count = 0;
        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null && slots[k].getCategory() != 13) {
                count++;
            }
        }
        if (count >= 2) return true;
        return false;
    }

    /**
     * Example: with purchase 4 the base is 40. Two tier-3 weapons add 25 each for 90, and a
     * category-13 item adds its aux value 5, giving 95. The result is capped at 100.
     */
    private final void computeComboBonus() {
        comboBonus = 0;
        if (!hasEnoughCards()) return;
        if (PaymentForm.isPurchased(4)) comboBonus = 40;

        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null) {
                if (slots[k].getCategory() == 13) {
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

    /**
     * The cost follows the tier of the last filled weapon slot. openPickScreen keeps all weapon
     * slots on one tier, so any slot would give the same cost.
     */
    private final void computeCost() {
        minCost = 0;
        if (!hasEnoughCards()) return;

        for (int k = 0; k < slots.length; k++) {
            if (slots[k] != null && slots[k].getCategory() != 13) {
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

    /**
     * Four slots: 0..2 hold weapons, 3 holds the category-13 item.
     */
    private final void resetSlots() {
        this.slots = new Item[4];
        computeCost();
        computeComboBonus();
    }

    private final String[] buildSlotLabels() {
        Object placeholder = null;
        if (GameCanvas.checkKey0()) return null;
        // Five rows, matching tierOf: three weapon slots, the extra slot and the confirm row.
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

    /**
     * Returns -1 while no weapon is placed.
     */
    private final int getSlotKind() {
        byte kind = -1;
        for (int k = 0; k < slots.length; k++) {
            Item slot;
            if ((slot = slots[k]) != null && slot.getCategory() != 13) {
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

            // Row 3 lists only category-13 items. Weapon rows list weapons of the tier already
            // chosen, or of any tier while none is chosen.
            if (filter == 1 ? pick.getCategory() == 13 : pick.template.isWeapon() && (kind == -1 || pick.template.tier == kind)) {
                pickCandidates.addElement(pick);
            }
        }
        if (pickCandidates.size() <= 0) {
            showMessage(getString(124), screen, (Menu) screen, 1000, -1);
            return;
        }

        pickPanel = new Menu((byte) 15, 15, 15);
        this.pickPanel.maxHeight = screenHeight;

        pickList = new Menu((byte) 11, 14, 15);
        fillCardData(null, pickCandidates, false, pickList);

        Item first = (Item) pickCandidates.elementAt(0);
        this.mainMenu = buildItemInfoMenu(first, -1, false);

        pickList.setCards(cellLabels, cellIcons, cellTexts, true, 0, 0, viewWidth, screenHeight - itemInfoPages[0].height, 0, 0, fingerSprite, true);
        pickList.showEdgeMarks = false;
        pickPanel.addChild(pickList, 0, 0, 0);
        pickPanel.addChild(this.mainMenu, 0, 0, Graphics.TOP | Graphics.LEFT);

        pickPanel.locked = true;
        pickPanel.setSoftKey((byte) 0, true);
        pickPanel.setSoftKey((byte) 1, true);
        pickPanel.setParent(screen);
        canvas.setScene(this.pickPanel);
    }

    private void openLibraryScreen(Screen screen) {
        craftList = new Vector();
        // The last blob lists item ids. Ids that create nothing are skipped, but at least one must
        // remain.
        byte[] data = Item2.getBlob((byte) (Item2.blobCount - 1));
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
        this.mainMenu = buildItemInfoMenu(first, -1, false);

        craftCursor.setCards(cellLabels, cellIcons, cellTexts, true, 0, 0, viewWidth, screenHeight - itemInfoPages[0].height, 0, 0, fingerSprite, true);
        craftCursor.showEdgeMarks = false;
        craftBox.addChild(craftCursor, 0, 0, 0);
        craftBox.addChild(this.mainMenu, 0, 0, Graphics.TOP | Graphics.LEFT);

        craftBox.locked = true;
        craftBox.setSoftKey((byte) 0, true);
        craftBox.setSoftKey((byte) 1, true);
        craftBox.setParent(screen);
        canvas.setScene(craftBox);
    }

}
