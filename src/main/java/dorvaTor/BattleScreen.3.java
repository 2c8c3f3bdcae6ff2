package dorvaTor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import records.Features;
import app.score.RecordStorage;
import app.score.ScoreCanvas;

public final class BattleScreen extends Screen {
    public Sprite equipSprite;
    public Sprite markerSprite;
    public Sprite2 missSet;
    private Sprite2 iconSet;
    public Sprite2 iconSet2;
    public Sprite2 sideArrowSet;
    public Sprite[] frames;
    private Sprite heroSprite;
    private Sprite overlaySprite;
    public Sprite2 hoverMarker;
    public Sprite2 dialogForm;
    public Vector units = new Vector<>();
    public MapObject activeUnit;
    public MapObject targetUnit;
    public MapObject hoverUnit;
    private MapObject savedUnit;
    public MapObject attackingUnit;
    public MapObject focusUnit;
    public MapObject targetedUnit;
    private MapObject lastHitUnit;
    public boolean attackPending = false;
    public int selectedIndex;
    public MapObject[] candidates;
    public static byte hudHeight = 38;
    public int viewHeight;
    private int focusY;
    private byte screenState;
    public byte mode;
    private byte previousMode;
    private byte stageId = -1;
    public byte phase;
    public byte round;
    public byte level;
    public boolean locked;
    public boolean busy;
    private boolean needsRedraw;
    public boolean confirmed;
    public boolean finished;
    public boolean victory;
    private boolean aborted;
    public boolean suspended;
    private byte endCount;
    public byte stageVariant;
    // 1 = the phase is controlled by the player, 0 = by the AI
    private byte[] phaseControl = {1, 0, 0};
    public long frameTick;
    private long phaseStartTick;
    private boolean loading;
    private boolean turnEnded;
    private boolean turnStarted;
    private byte blinkTick;
    public Item currentItem;
    private Sprite[] tileImages;
    public byte[][] markMap;
    private int cursorStep;
    private byte mapSize;
    private long tileMaskLow;
    private long tileMaskHigh;
    public static int tileSize = 24;
    private byte chapter;
    public byte pendingSlot = -1;
    private ActionRunner pendingDialog;
    private boolean pendingConfirm;
    private boolean pendingFlag;
    public Menu menu;
    private String levelName;
    public byte[][] fogMap;
    private byte[][] blockMap;
    private Sprite[] icons = new Sprite[40];
    private String[] names;
    private byte loadedSlot;
    private byte[][] cursorSequences;
    public static Vector eventQueue = new Vector<>();
    private int[] counters;
    private int minStep;
    private MapObject[][] unitGrid;
    private byte aiState;
    private MapObject primaryUnit;
    private MapObject secondaryUnit;
    private MapObject[] ownUnits;
    private MapObject[] enemyUnits;
    private int[][] pathCosts;
    private Vector queue;
    public Menu helpBox;
    private Menu commandMenu;
    private static int killCount = 0;
    private static int damageTaken = 0;
    public static int comboCount = 0;
    private static int bonusPercent = 0;
    private static int maxScoreB = 0;
    public static int score = 0;
    public static int bestScore = 0;
    private static int scoreSlot = -1;

    public final void selectUnit(MapObject unit) {
        if (this.activeUnit.side == 0) {
            this.showDamage(this.activeUnit, unit, false, true, false);
        }
        this.activeUnit.useItem(this.currentItem, true);
    }

    private void updateUnits() {
        if (MapObject.checkKey1()) {
            return;
        }
        UIUtil.releaseUnitSheet();
        for (int index = this.units.size() - 1; index >= 0; --index) {
            MapObject unit;
            Evict.evict(unit = (MapObject) this.units.elementAt(index));
            if (unit.side == 2) {
                unit.remove();
            } else if (unit.unitClass.kind == 1) {
                unit.remove();
            } else if (unit.unitClass.kind == 2 && unit.hp <= 0) {
                unit.remove();
            } else {
                MapObject.resetState(unit);
                if (unit.side == 1) {
                    unit.remove();
                }
                if (unit.side == 0) {
                    unit.setState((byte) 1);
                }
            }
        }
    }

    private String rank() {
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

    private void initGame() {
        MainCanvas.stopSound();
        this.loading = true;
        Screen.canvas.repaintNow();
        this.clearCaches();
        this.icons = null;
        this.tileImages = null;
        this.releaseBuffer();
        UIUtil.releaseSheets();
        this.loadImages();
        this.screenState = 4;
        this.onUpdate();
        this.viewHeight = this.screenHeight;
        this.focusY = this.viewHeight >> 1;
        this.locked = true;
        this.finished = false;
        this.victory = false;
        this.aborted = false;
        this.loading = false;
        MainCanvas.playSound(0, 0);
    }

    private void loadImages() {
        System.gc();
        if (this.heroSprite == null) {
            this.heroSprite = Sprite.tryLoad("splash");
        }
        if (this.overlaySprite == null) {
            this.overlaySprite = Sprite.tryLoad("title");
        }
    }

    public final void finishGame() {
        ++this.endCount;
        this.resetTurn();
        MainCanvas.playSound(6, 1);
        Screen.canvas.setScene(this.createMessage(null, Screen.getString(70), this.viewHeight, 3700));
        this.finished = true;
        score = (1000 - killCount * 10 - (damageTaken << 1) - (comboCount << 1)) * (100 + bonusPercent) / 1000;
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
        byte[] saved = RecordStorage.loadRecord("qqscore");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        saveScore: {
            try {
                for (int slot = 0; slot < saved.length; ++slot) {
                    if (slot == scoreSlot && saved[slot] < score) {
                        out.writeByte(score);
                        bestScore = score;
                        break;
                    }
                    if (slot == scoreSlot && saved[slot] >= score) {
                        bestScore = saved[slot];
                        break saveScore;
                    }
                }
                byte[] data = bytes.toByteArray();
                RecordStorage.saveRecord("qqscore", RecordStorage.patchRecord(scoreSlot, data, "qqscore", 99));
            } catch (Exception e) {
            }
            killCount = 0;
            damageTaken = 0;
            comboCount = 0;
            bonusPercent = 0;
            maxScoreB = 0;
        }
        ScoreCanvas.start2(GameMIDlet.instance, Screen.canvas, this, 6);
    }

    public final void markDefeat() {
        this.aborted = true;
        this.resetTurn();
    }

    public final void markVictory() {
        ++this.endCount;
        this.resetTurn();
        MainCanvas.stopSound();
        MainCanvas.playSound(7, 1);
        Screen.canvas.setScene(this.createMessage(null, Screen.getString(71), this.viewHeight, 2000));
        this.victory = true;
    }

    private void resetTurn() {
        this.phase = 0;
        this.locked = false;
        this.busy = false;
    }

    private void beginAction(MapObject unit) {
        this.targetUnit = null;
        this.clearMap(this.fogMap, 0);
        this.confirmed = false;
        if (this.phaseControl[this.phase] == 1) {
            this.minStep = 1;
            this.busy = true;
            this.hoverMarker.setSequence(this.cursorSequences[0]);
            this.mode = 3;
            // collect the commands available to the unit
            int count = 0;
            byte[] commands = new byte[this.names.length];
            if (Terrain.typeAt((int) this.activeUnit.tileX, (int) this.activeUnit.tileY, (byte) 0) == 1) {
                ++count;
                commands[0] = 0;
            }
            if (this.collectTargets(unit, (byte) 0).size() > 0) {
                commands[count++] = 1;
            }
            if ((unit.skills.mask & 8) != 0 && this.collectTargets(unit, (byte) 2).size() > 0) {
                commands[count++] = 2;
            }
            commands[count++] = 3;
            if (this.findRoute(this.activeUnit, 1, 1, (byte) 3, null).length > 0) {
                commands[count++] = 4;
            }
            if (unit.items.size() > 0) {
                commands[count++] = 5;
            }
            commands[count++] = 6;
            byte[] available = new byte[count];
            System.arraycopy(commands, 0, available, 0, count);
            this.commandMenu = this.createCommandMenu(available, this.names, unit.portrait, this);
            this.onUpdate();
            return;
        }
        if (this.phaseControl[this.phase] == 0) {
            this.aiState = 4;
            this.mode = 0;
        }
    }

    private void startMove(byte kind, int minRange, int maxRange, byte nextMode) {
        this.clearMap(this.fogMap, 0);
        this.previousMode = this.mode;
        this.mode = nextMode;
        this.needsRedraw = true;
        if (kind != 2 && kind != 3) {
            this.candidates = this.activeUnit.findInRange(this.activeUnit.tileX, this.activeUnit.tileY, kind);
        } else {
            this.candidates = this.findRoute(this.activeUnit, minRange, maxRange, kind, null);
        }
        this.selectedIndex = 0;
        this.confirmed = true;
        if (kind != 2 && kind != 3) {
            this.activeUnit.markReach(this.fogMap, this.activeUnit.tileX, this.activeUnit.tileY, -1, -1, null);
        } else if (maxRange != 99) {
            this.activeUnit.markReach(this.fogMap, this.activeUnit.tileX, this.activeUnit.tileY, minRange, maxRange, null);
        }
        this.hoverMarker.setSequence(this.cursorSequences[1]);
        this.setViewTarget(this.candidates[this.selectedIndex].tileX, this.candidates[this.selectedIndex].tileY);
        Screen.canvas.setScene(this);
    }

    public final void clearSelection() {
        this.selectedIndex = 0;
        this.activeUnit = null;
        this.candidates = new MapObject[0];
        this.clearMap(this.fogMap, 0);
        this.confirmed = false;
    }

    private void advanceTurn() {
        if (MapObject.checkKey0()) {
            return;
        }
        ++killCount;
        this.blinkTick = 0;
        this.setMainState((byte) 8);
    }

    private void selectTarget(MapObject attacker, MapObject target) {
        if (target.objectType == 4) {
            ScriptTask task;
            (task = new ScriptTask()).delay = -99;
            task.action = ScriptTask.createOffsetAction(target.tileX, target.tileY);
            ScriptTask.pendingTasks.addElement(task);
            this.activeUnit.finishAction();
            this.mode = 0;
            this.onUpdate();
            this.clearSelection();
            this.hoverMarker.setSequence(this.cursorSequences[0]);
            if (this.phaseControl[this.phase] == 0) {
                this.phaseStartTick = this.frameTick;
                this.aiState = 6;
                return;
            }
            return;
        }
        this.attackingUnit = attacker;
        this.targetedUnit = target;
        this.hoverUnit = null;
        this.attackPending = true;
    }

    private static void finishUnit(MapObject unit) {
        if (unit.side != 2 && unit.weapon != null && unit.weapon.uses == 3) {
            MainCanvas.showNotice(Screen.getString(146));
        }
        if (unit.items.size() <= 0) {
            return;
        }
        for (int index = unit.items.size() - 1; index >= 0; --index) {
            Item item;
            if ((item = (Item) unit.items.elementAt(index)).template.isExpendable() && item.uses <= 0) {
                unit.removeItem(item, false, unit.side == 0);
            }
        }
        unit.refreshStats();
        unit.clearStatus((byte) 4);
        unit.clearStatus((byte) 6);
    }

    public final void resolveClash(MapObject first, MapObject second) {
        finishUnit(first);
        finishUnit(second);
        this.clearSelection();
        if (first.hp <= 0) {
            this.lastHitUnit = first;
        }
        if (second.hp <= 0) {
            this.lastHitUnit = second;
        }
        MapObject survivor;
        if (this.lastHitUnit != null && this.lastHitUnit.side == 2
                && (survivor = this.lastHitUnit == first ? second : first) != null
                && this.lastHitUnit.droppedItem != null) {
            for (int index = 0; index < this.lastHitUnit.items.size(); ++index) {
                Item item = (Item) this.lastHitUnit.items.elementAt(index);
                if (this.lastHitUnit.droppedItem == item) {
                    this.giveItem(survivor, item);
                    break;
                }
            }
            this.lastHitUnit.droppedItem = null;
        }
        if (this.pendingConfirm) {
            if (this.attackingUnit.side != 2) {
                this.showDamage(this.attackingUnit, this.targetedUnit, this.pendingFlag, true, false);
            }
        } else {
            boolean gainExp = true;
            if (this.lastHitUnit != null && this.lastHitUnit.side != 2) {
                gainExp = false;
            }
            if (first.side == 2 && second.side == 2) {
                gainExp = false;
            }
            boolean killedEnemy = this.lastHitUnit != null && this.lastHitUnit.side == 2;
            if (gainExp) {
                MapObject actor = first;
                MapObject target = second;
                if (this.phase == 2) {
                    actor = second;
                    target = first;
                }
                this.showDamage(actor, target, killedEnemy, MapObject.playerHit, false);
            }
            this.lastHitUnit = null;
        }
        this.hoverMarker.setSequence(this.cursorSequences[0]);
        this.setMainState((byte) 0);
        first.finishAction();
        first.canStrike = true;
        second.canStrike = true;
        this.targetedUnit = null;
        this.attackingUnit = null;
        this.lastHitUnit = null;
        MapObject.playerHit = false;
        this.pendingConfirm = false;
        this.pendingFlag = false;
    }

    private void showDamage(MapObject actor, MapObject target, boolean killed, boolean hit, boolean flag) {
        if (actor.level == MapObject.maxLevel() - 1) {
            return;
        }
        boolean levelUp = false;
        int gained = actor.calcExperience(target, killed, hit, false);
        if (Features.isUnlocked(2) && actor.side != 2) {
            gained <<= 1;
        }
        if (actor.exp + gained >= 100) {
            levelUp = true;
        }
        byte oldExp = actor.exp;
        Menu expBar;
        (expBar = new Menu((byte) 30, 12, 15)).setPosition(this.centerX, this.focusY, 3);
        expBar.progressCur = oldExp;
        expBar.progressValue = oldExp;
        expBar.progressExtra = gained;
        expBar.owner = this;
        expBar.unit = actor;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        ScriptTask task;
        (task = new ScriptTask()).delay = -99;
        ActionRunner runner;
        (runner = new ActionRunner((byte) 2)).unit = actor;
        runner.menu = expBar;
        task.action = runner;
        ScriptTask.pendingTasks.addElement(task);
        actor.exp = (byte) ((actor.exp + gained) % 100);
        if (levelUp) {
            String text = Screen.getString(65);
            Menu notice = this.createMessage(actor.unitClass.name, text, this.viewHeight, 1500);
            Menu.textColor = MainCanvas.colorTitle;
            notice.unit = actor;
            Menu.fillColor = MainCanvas.colorAccentLow;
            Menu.shadowColor = MainCanvas.colorAccentLow;
            ScriptTask noticeTask;
            (noticeTask = new ScriptTask()).delay = -99;
            ActionRunner noticeRunner;
            (noticeRunner = new ActionRunner((byte) 2)).unit = actor;
            noticeRunner.menu = notice;
            noticeTask.action = noticeRunner;
            ScriptTask.pendingTasks.addElement(noticeTask);
            ++actor.level;
            Menu upgrade = this.createUpgradeMenu(MapObject.growthTable(actor.growthType()), actor, false);
            ScriptTask upgradeTask;
            (upgradeTask = new ScriptTask()).delay = -99;
            ActionRunner upgradeRunner;
            (upgradeRunner = new ActionRunner((byte) 2)).unit = actor;
            upgradeRunner.menu = upgrade;
            upgradeTask.action = upgradeRunner;
            ScriptTask.pendingTasks.addElement(upgradeTask);
        }
    }

    public final Menu createUpgradeMenu(byte[] growth, MapObject unit, boolean flag) {
        if (unit.level == MapObject.maxLevel() - 1) {
            MainCanvas.showNotice(unit.unitClass.name + "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u965025,\u6309'0'\u53ef\u63d0\u5347\u7b49\u7ea7\u4e0a\u9650\uff01");
        }
        Menu upgradeMenu = new Menu((byte) 31, 12, 3);
        int length;
        Sprite[] statIcons = new Sprite[length = growth.length];
        String[] before = new String[length];
        String[] gains = new String[length];
        String[] after = new String[length];
        for (int index = 0; index < length; ++index) {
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
            if (current >= MapObject.statCap((byte) index)) {
                gain = 0;
            }
            int total = current + gain;
            unit.stats[index] = (byte) total;
            before[index] = String.valueOf(current);
            gains[index] = String.valueOf(gain);
            after[index] = String.valueOf(total);
        }
        upgradeMenu.setRows(before, statIcons, gains, after, false);
        upgradeMenu.setPosition(this.centerX, this.focusY, 3);
        upgradeMenu.owner = this;
        upgradeMenu.unit = unit;
        Menu.fillColor = MainCanvas.colorAccentLow;
        Menu.shadowColor = MainCanvas.colorAccentLow;
        return upgradeMenu;
    }

    private void resolveInteraction(MapObject attacker, MapObject defender) {
        this.pendingConfirm = false;
        attacker.canStrike = true;
        defender.canStrike = true;
        int attackerStrikes = 1;
        int defenderStrikes = 1;
        if (attacker.weapon != null) {
            attackerStrikes = Item2.strikeCount(attacker.weapon.template);
        }
        if (defender.weapon != null) {
            defenderStrikes = Item2.strikeCount(defender.weapon.template);
        }
        boolean canCounter = defender.inRange(defender.weapon, attacker, attacker.tileX, attacker.tileY);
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
        // the faster unit gets a follow-up round
        if (MapObject.isFaster(attacker, defender)) {
            for (int strike = 0; strike < attackerStrikes; ++strike) {
                this.applyAttack(attacker, defender);
                if (defender.hp <= 0) {
                    return;
                }
            }
            return;
        }
        if (canCounter && MapObject.isFaster(defender, attacker) && defender.canStrike) {
            for (int strike = 0; strike < defenderStrikes; ++strike) {
                this.applyAttack(defender, attacker);
                if (attacker.hp <= 0) {
                    return;
                }
            }
        }
    }

    private int applyAttack(MapObject attacker, MapObject defender) {
        if (attacker.weapon == null) {
            return 0;
        }
        if (attacker.weapon.uses <= 0) {
            return 0;
        }
        boolean hit = MainCanvas.random(100) < MapObject.hitChance(attacker, attacker.weapon, defender);
        if (MapObject.itemStat(attacker.weapon, 7) == 5 && defender.unitClass.kind == 5) {
            hit = false;
        }
        boolean critical = false;
        if (MapObject.itemStat(attacker.weapon, 7) == 0) {
            if (hit) {
                int chance = MapObject.critChance(attacker, attacker.weapon, defender);
                if (attacker.side == 2 && chance <= 10) {
                    chance = 0;
                }
                critical = MainCanvas.random(100) < chance;
            }
        } else {
            critical = false;
        }
        int damage = 0;
        int drained = 0;
        if (hit) {
            if (attacker.weapon.template.hasFlag(13)) {
                defender.canStrike = false;
            }
            if (attacker.side != 2) {
                MapObject.playerHit = true;
            }
            if ((damage = MapObject.calcDamage(attacker, attacker.weapon, defender, critical)) > defender.hp) {
                damage = defender.hp;
            }
            if (Item2.findStatus(defender, (byte) 23) != null) {
                damage = 0;
            }
            if (defender.unitClass.kind == 5 && damage > 20) {
                damage = 20;
            }
            defender.hp -= damage;
            if (defender.hp <= 0) {
                defender.hp = 0;
            }
            if (attacker.weapon.template.hasFlag(1)) {
                drained = damage;
            } else if (attacker.weapon.template.hasFlag(4) && defender.hp <= 0) {
                drained = 20;
            }
            if (drained > 0) {
                if (attacker.hp + drained > attacker.stats[6]) {
                    drained = attacker.stats[6] - attacker.hp;
                }
                attacker.hp += drained;
            }
            if (MapObject.itemStat(attacker.weapon, 7) == 0) {
                attacker.useItem(attacker.weapon, attacker.side == 2);
            }
            Item2.applyEffects(attacker, defender);
        }
        int result;
        if (defender.hp <= 0) {
            result = 2;
        } else if (hit) {
            result = 0;
        } else {
            result = 1;
        }
        byte weaponEffect = MapObject.itemStat(attacker.weapon, 8);
        if (attacker.weapon.template.hasFlag(8)
                && Math.abs(attacker.tileX - defender.tileX) + Math.abs(attacker.tileY - defender.tileY) <= 1) {
            weaponEffect = 0;
        }
        if (this.pendingConfirm) {
            if (this.pendingDialog == null) {
                this.pendingDialog = new ActionRunner((byte) 3);
            }
            this.pendingDialog.source = attacker;
            this.pendingDialog.addUnit(defender, (byte) result, (byte) -damage, weaponEffect);
        } else {
            ScriptTask task;
            (task = new ScriptTask()).delay = -99;
            ActionRunner runner;
            (runner = new ActionRunner((byte) 3)).source = attacker;
            runner.critical = critical;
            runner.drain = (byte) drained;
            runner.sourceHp = attacker.hp;
            runner.addUnit(defender, (byte) result, (byte) -damage, weaponEffect);
            task.action = runner;
            ScriptTask.pendingTasks.addElement(task);
        }
        if (defender.side == 0) {
            damageTaken += damage;
        }
        return damage;
    }

    private void startStage(int stage, boolean keepUnits, boolean loadScript, boolean resume) {
        MainCanvas.stopSound();
        eventQueue = new Vector<>();
        this.busy = true;
        this.turnStarted = false;
        this.turnEnded = false;
        this.savedUnit = null;
        this.counters[2] = 0;
        this.counters[1] = 0;
        this.round = 1;
        this.phase = 0;
        if (!resume) {
            this.loadedSlot = -1;
        }
        this.prepareUnits(keepUnits);
        this.queue = null;
        this.ownUnits = null;
        this.enemyUnits = null;
        this.primaryUnit = null;
        this.secondaryUnit = null;
        this.pathCosts = null;
        this.unitGrid = null;
        this.markMap = null;
        this.fogMap = null;
        this.blockMap = null;
        this.needsRedraw = true;
        this.levelName = null;
        if (stage != 99) {
            this.levelName = this.buildStageName(this.chapter, false, this.stageVariant);
        }
        this.helpBox = null;
        loadStageData(stage);
        if (!resume) {
            this.loadMap(stage);
            if (loadScript) {
                try {
                    DataInputStream in = new DataInputStream(MainCanvas.openResource("p" + stage));
                    this.readScript(in);
                    in.close();
                } catch (Exception e) {
                }
            }
            StageEvents.clear();
            StageEvents.load(stage);
        }
        this.finished = false;
        this.victory = false;
        this.aborted = false;
        this.suspended = false;
    }

    private void setFlag(byte tile) {
        if (tile >= 64) {
            this.tileMaskHigh |= 1L << tile - 64;
            return;
        }
        this.tileMaskLow |= 1L << tile;
    }

    private void resetLevel() {
        this.heroSprite = null;
        this.overlaySprite = null;
        this.clearCaches();
        this.icons = null;
        System.gc();
        this.viewHeight = this.screenHeight - hudHeight;
        this.focusY = this.viewHeight >> 1;
        MainCanvas.stopSound();
        this.screenState = 11;
        this.mode = 0;
    }

    private void loadMapTiles() {
        this.tileImages = null;
        System.gc();
        try {
            int palette = -2;
            if (this.mapSize == 1) {
                palette = 0;
            } else if (this.mapSize == 2) {
                palette = 1;
            }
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
            if (this.stageId == 80) {
                UIUtil.loadSlot14();
            }
        } catch (Exception e) {
        }
    }
}
