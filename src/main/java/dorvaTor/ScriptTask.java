/*
 * Interprets one instruction of a battle script. read() decodes an opcode and its operand bytes
 * from a stream into a task owned by a Track, and execute() is called repeatedly to carry that
 * task out against the shared static BattleScreen. Instructions that span several ticks keep their
 * progress in phase and call advance() when done, which moves the owning track's index on.
 * Condition opcodes end in setResult(), which either falls through to the next task or jumps to
 * the target stored in shortArgs[0]. A separate static queue, filled by enqueue() and drained one
 * task at a time by runFirstTask(), runs walks outside any track.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Each instance is one decoded instruction; read() needs game assigned first, because opcode 11
 * builds a button on it while loading.
 */
public final class ScriptTask {
    /**
     * opcode stays -1 until read() sets it, and -99 marks a queued walk from enqueue(). Each
     * operand field belongs to the opcode in its name and stays null for the others. shortArgs
     * holds the jump target of jumps and conditions, or one target per choice for opcode 8.
     * savedBytes and counter are static, so a second opcode 17 task overwrites and restarts them.
     */
    byte opcode = -1; private short[] shortArgs; private byte[] argsOp1; private byte[] argsOp2; private byte[] argsOp3; private byte[] argsOp4; private byte[] argsOp5; private byte[] argsOp6; private String textOp6; private byte[] argsOp7; private String textOp7; private String[] textsOp8; private byte[] argsOp9; private byte[] argsOp10; private String textOp11; private byte[] argsOp12; private byte[] argsOp13; private byte[] argsOp13b; private byte[] argsOp14; private byte[] argsOp15; private byte[] argsOp16; private byte[] argsOp17; public static byte[] savedBytes; private static byte counter; private byte[] argsOp18; private byte[] argsOp19; private byte[] argsOp20; private byte[] argsOp21; private byte[] argsOp21b; private byte[] argsOp22; private byte[] argsOp23; private byte[] argsOp24; private short[] shortArgsOp25; private byte[] argsOp30a; private byte[] argsOp30b; private byte[] argsOp33; private byte[] argsOp34; private byte[] argsOp35; private byte[]
          argsOp36; private byte[] argsOp37; private byte[] argsOp38; private byte[] argsOp39; private byte[] argsOp40; private byte[] argsOp41; private byte[]
          argsOp45; private byte[] argsOp46; private byte[] argsOp48; private byte[] argsOp49; private byte[] argsOp50; private byte[] argsOp52; private byte[] argsOp53; private byte[] argsOp54; private byte[] argsOp56; private byte[] argsOp57; private byte[] argsOp58; private byte[] argsOp59; private byte[] argsOp60; private byte[] argsOp62; private byte[] argsOp63; private String textOp64;
    /**
     * Track this task belongs to; its index, limit and parts drive advance(), setResult() and the
     * parallel block of opcode 25.
     */
    private Track script;
    /**
     * Step within a multi-tick opcode: 0 starts it, 1 or 2 waits, and 3 marks it done inside a
     * parallel block; advance(true) writes 0 or 3.
     */
    private byte phase = 0;
    /**
     * Written only by opcode -99 and read by runFirstTask() to decide when to drop the task from
     * the queue.
     */
    private boolean finished = false;
    /**
     * Unit looked up in phase 0 and reused on later ticks, so the lookup by kind happens once per
     * run of the task.
     */
    private GameCanvas target;
    /**
     * Tasks run side by side by opcode 25, taken from the track's parts that follow this one.
     */
    private ScriptTask[] subTasks;
    /**
     * Walk, wait, attack or offset runner that finishSubAction() steps once per tick; opcode 25
     * pauses it, and advance() returns early for a paused runner.
     */
    ActionRunner subAction;
    /**
     * Shared battle state that every opcode reads and writes; it must be assigned before read() or
     * execute() is used.
     */
    public static BattleScreen game;

    /**
     * Walk tasks from enqueue(), independent of any track; only the first element is run per call
     * of runFirstTask().
     */
    public static Vector pendingTasks = new Vector();

    /**
     * Runs one tick of this instruction. Opcodes that finish within the call invoke advance(true)
     * themselves. Waiting opcodes return and rely on being called again. Condition opcodes end
     * with setResult(). An opcode without a case falls through with no effect.
     */
    public final void execute() {
        switch (opcode) {
            case -99:
                // queued walk created by enqueue()
                this.finished = this.subAction.update();
                return;
            case 0:
                // Unconditional jump: the board is locked first when this is the track's last
                // task, then the index moves to the target and the track is deactivated.
                if (this.script.isLast()) {
                    game.locked = true;
                }
                this.script.setPosition(shortArgs[0]);
                this.script.deactivate();
                return;
            case 1:
                switch (this.phase) {
                    case 0:
                        // Operand 0 chooses centring on the tile (0) or moving the cursor there;
                        // either way the next tick waits for game.centered.
                        if (argsOp1[0] == 0) {
                            game.centerOnTile(argsOp1[1], argsOp1[2]);
                        } else {
                            game.setCursor(argsOp1[1], argsOp1[2]);
                        }
                        this.phase = 2;
                        return;
                    case 2:
                        if (game.centered) {
                            advance(true);
                        }
                        return;
                }
                return;
            case 2:
                // Plays an animation on a unit only if its sprite has it; a missing unit or an
                // index below zero skips straight to advancing.
                this.target = game.findUnitByKind(argsOp2[0]);
                byte anim;
                if (this.target != null && (
                        anim = this.target.sprite.indexOfAnimation(argsOp2[1])) >= 0) {
                    this.target.sprite.setAnimation(anim);
                    this.target.sprite.endAction = 8;
                    this.target.sprite.phase = 1;
                }

                advance(true);
                return;

            case 3:
                // Scripted attack: phase 0 finds the attacker, phase 1 builds the combat runner,
                // and phase 2 steps it until update() reports done.
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(argsOp3[0]);
                    this.phase = 1;
                }
                else if (this.phase == 1) {
                    // The attack is built only when no runner is left over or the left-over runner
                    // reports done.
                    if (this.subAction == null || this.subAction.update()) {
                        byte weaponEffect = 0;

                        GameCanvas defender = game.findUnitByKind(argsOp3[1]);
                        ActionRunner sub;

                        (sub = new ActionRunner((byte) 3)).leader = this.target;
                        boolean critical;
                        // Operand 2 equal to 1 forces a critical hit; any other value gives a
                        // normal one.
                        if (argsOp3[2] == 1) {
                            critical = true;
                        } else {
                            critical = false;
                        }

                        sub.critical = critical;
                        // The weapon effect stays 0 when the attacker has no active card;
                        // otherwise it is value 8 of that card.
                        if (this.target.activeCard != null) {
                            weaponEffect = GameCanvas.getCardValue(this.target.activeCard, 8);
                        }

                        sub.addUnit(defender, argsOp3[3], argsOp3[4], weaponEffect);
                        sub.verbose = false;
                        this.subAction = sub;
                        this.phase = 2;
                        return;
                    }

                } else {

                    // Phase 2 steps the combat runner and advances once it reports done.
                    finishSubAction();
                    return;
                }
                return;

            case 4:
                switch (this.phase) {
                    case 0:
                        // Starts a tint from the operand and the background colour, then waits
                        // until tintOn clears.
                        game.setTint(argsOp4[0], MainCanvas.colorBackground);
                        this.phase = 2;
                        return;
                    case 2:
                        if (!game.tintOn) {
                            advance(true);
                        }
                        return;
                }
                return;
            case 5:
                switch (this.phase) {
                    case 0:
                        // Shake length is the operand times 50, so operand 3 gives 150; phase 2
                        // waits until shaking stops.
                        game.startShake(argsOp5[0] * 50, false);
                        this.phase = 2;
                        return;
                    case 2:
                        if (!game.shaking) {
                            advance(true);
                        }
                        return;
                }
                return;
            case 6:
                // When operand 1 is 0, the message is skipped unless music flag 1 is set.
                if (argsOp6[1] == 0 && !MainCanvas.musicFlags[1]) {
                    advance(true);
                    return;
                }
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(argsOp6[0]);

                    // The cursor moves only when the game is not in mode 20, and hoverUnit2 is
                    // cleared at the same time.
                    if (this.target != null &&
                            game.mode != 20) {
                        game.setCursor(this.target.tileX, this.target.tileY);
                        game.hoverUnit2 = null;
                    }

                    this.phase = 2;
                    return;
                }
                // The message is shown only after centring ends. Without a unit, operand 0 is
                // looked up as a tile and its portrait is used, with kind 1 for tiles of kind 5
                // and 0 for others, or portrait and kind -1 when no tile matches.
                if (game.centered) {
                    if (this.target != null) {
                        game.showUnitMessage(this.textOp6, this.target);
                        advance(true);
                        return;
                    }
                    Tile tile;
                    if ((tile = Tile.getTile(argsOp6[0])) != null) {
                        int kind = 0;
                        if (tile.kind == 5) {
                            kind = 1;
                        }
                        game.showMessage(this.textOp6, tile.portraitId, kind);
                    } else {
                        game.showMessage(this.textOp6, (byte) -1, -1);
                    }

                    advance(true);
                    return;
                }
                return;

            case 7:
                this.target = game.findUnitByKind(argsOp7[0]);
                game.showUnitInfo(this.target, this.textOp7);
                advance(true);
                return;

            case 8:
                // Does nothing and does not advance; the track stays on this task until something
                // else moves it.
                return;
            case 9:
                // Sets a stage flag; opcode 30 later tests these flags for 1 and 0.
                Stage.setFlag(argsOp9[0], argsOp9[1]);
                advance(true);
                return;

            case 10:
                switch (this.phase) {
                    case 0:
                        // Waits through a mode 1 runner whose maxTicks is the operand, then
                        // advances when it reports done.
                        this.subAction = new ActionRunner((byte) 1);
                        this.subAction.maxTicks = argsOp10[0];
                        this.phase = 2;
                        return;
                    case 2:
                        finishSubAction();
                        return;
                }

                return;

            case 11:
                // Starts deployment: shows the help box built in read() if there is one, locks and
                // busies the board and plays battle music. Later ticks wait until the battle
                // screen is the current scene again, then call beginDeployment().
                if (this.phase == 0) {
                    game.closeWarn = null;
                    if (game.helpBox != null) {
                        Screen.canvas.setScene(game.helpBox);
                    }
                    game.busy = true;
                    game.locked = true;
                    MainCanvas.playMusic(game.getBattleMusic(), 0);
                    this.phase = 2;
                    return;
                }
                if (Screen.canvas.currentScene == game) {
                    game.beginDeployment();
                    advance(true);
                    return;
                }
                return;
            // Same as opcode 8: no effect and no advance.
            case 12:
                return;
            case 13:
                // Sets aiMode either for one unit found by kind (operand 0 is 0) or for every unit
                // matching the side mask inside the inclusive rectangle startX..endX,
                // startY..endY.
                byte newBehavior = this.argsOp13[1];

                if (this.argsOp13[0] == 0) {
                    GameCanvas player;
                    (player = game.findUnitByKind(this.argsOp13b[0])).aiMode = newBehavior;
                } else {
                    int startX = this.argsOp13b[0];
                    int startY = this.argsOp13b[1];
                    int endX = this.argsOp13b[2];
                    int endY = this.argsOp13b[3];
                    int sideFlag = this.argsOp13b[4];

                    // findObjects is asked for the side filter only; the rectangle is checked in
                    // the loop below, and busy units are not excluded.
                    Vector targets = findObjects((byte)sideFlag, (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, false);
                    for (int i = 0; i < targets.size(); i++) {
                        GameCanvas player;
                        if ((player = (GameCanvas)targets.elementAt(i)).tileX >= startX && player.tileX <= endX && player.tileY >= startY && player.tileY <= endY) {
                            player.aiMode = newBehavior;
                        }
                    }
                }

                advance(true);
                return;

            case 14:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp14[0]);

                    // With no unit of that kind, the task finishes at once without waiting for
                    // centring.
                    if (this.target == null) {
                        advance(true);
                        return;
                    }
                    // Operand 6 equal to 0 moves the cursor to the unit first; otherwise the
                    // cursor stays where it is.
                    if (this.argsOp14[6] == 0)
                        game.setCursor(this.target.tileX, this.target.tileY);
                    this.phase = 2;
                    return;
                }
                if (game.centered) {
                    int x = this.argsOp14[1], y = this.argsOp14[2];
                    // Coordinates -1,-1 keep the unit on its current tile.
                    boolean keepTile = (x == -1 && y == -1);
                    if (!keepTile) {
                        this.target.setTile(this.argsOp14[1], this.argsOp14[2]);
                    }
                    // Operand 5 of 0 sets busy bit 1 on the unit; any other value clears it.
                    if (this.argsOp14[5] == 0) {
                        this.target.setBusy((byte) 1);
                    } else
                        this.target.clearBusy((byte) 1);

                    this.target.aiMode = this.argsOp14[4];
                    setDirection(this.target, this.argsOp14[3]);
                    advance(true);
                    return;
                }
                return;

            case 15:
                // Condition: passes when the unit is in state 2 and inside the inclusive rectangle
                // from operands 1,2 to 3,4. For example, bounds 2,3 to 5,6 accept tile 5,3 but not
                // 6,3.
                boolean pass = false;
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp15[0]);
                    this.phase = 2;
                    return;
                }
                // Evaluated only while game.mode is 0; in other modes the task just waits.
                if (game.mode == 0) {
                    if (this.target != null && this.target.state == 2 && this.target.tileX >= this.argsOp15[1] && this.target.tileX <= this.argsOp15[3] && this.target.tileY >= this.argsOp15[2] && this.target.tileY <= this.argsOp15[4]) {
                        pass = true;
                    }

                    setResult(pass);
                }
                return;

            case 16:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp16[0]);
                    this.phase = 2;
                    return;
                }
                if (game.mode == 0) {
                    pass = false;
                    // Requires an exact match on tile operands 1 and 2, again only for a unit in
                    // state 2.
                    if (this.target != null && this.target.state == 2 && this.target.tileX == this.argsOp16[1] && this.target.tileY == this.argsOp16[2]) {
                        pass = true;
                    }
                    setResult(pass);
                }

                return;

            case 17:
                if (this.phase == 0) {
                    // Publishes the four operand bytes in the public static savedBytes, then
                    // clears them after 40 further ticks.
                    counter = 0;
                    savedBytes = new byte[4];
                    savedBytes[0] = this.argsOp17[0];
                    savedBytes[1] = this.argsOp17[1];
                    savedBytes[2] = this.argsOp17[2];
                    savedBytes[3] = this.argsOp17[3];
                    this.phase = 1;
                    return;
                }
                // counter is static, so starting another opcode 17 restarts this count.
                if (++counter >= 40) {
                    savedBytes = null;
                    advance(true);
                    return;
                }
                return;

            case 18:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp18[0]);
                    // Walks the unit along a path from findPath to operands 1,2, or to its own
                    // tile if both are -1. Operand 5 divides 8 to give stepSize, so 2 gives 4, and
                    // the operand must be non-zero.
                    this.subAction = createAction(this, this.target, this.argsOp18[1], this.argsOp18[2], this.argsOp18[4]);
                    if (this.subAction != null) {
                        this.subAction.stepSize = (short)(8 / this.argsOp18[5]);
                    }
                    // Facing is set right after the runner is created, before any step has run.
                    setDirection(this.target, this.argsOp18[3]);
                    this.phase = 2;
                    return;
                }
                finishSubAction();
                return;

            case 19:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp19[0]);
                    // Operand 6 of 0 spawns a new unit from the found one before walking it in;
                    // other values walk the existing unit.
                    if (this.argsOp19[6] == 0) {
                        this.target = GameCanvas.spawn(this.target, (byte) 6, (byte) 2);
                    }
                    setDirection(this.target, this.argsOp19[3]);
                    ActionRunner walk;
                    if ((walk = createAction(this, this.target, this.argsOp19[1], this.argsOp19[2], this.argsOp19[4])) != null) {
                        walk.stepSize = (short)(8 / this.argsOp19[5]);
                    }

                    // If the unit's target already equals the destination and some unit occupies
                    // that tile, the entry is abandoned. Its state becomes 0, a freshly spawned
                    // unit is removed again, and the task finishes without walking.
                    if (this.target.targetX == this.argsOp19[1] && this.target.targetY == this.argsOp19[2]) {
                        GameCanvas occupant;
                        if ((occupant = game.unitAt(this.argsOp19[1], this.argsOp19[2])) != null)
                        {
                            this.target.state = 0;
                            if (this.argsOp19[6] == 0) {
                                this.target.remove();
                            }
                            advance(true);
                            return;
                        }
                    }

                    // Otherwise an effect of kind 39 is queued at the unit's sprite offset and the
                    // walk starts.
                    AnimatedSprite poof = AnimatedSprite.createEffect(this.target.sprite.offsetX, this.target.sprite.offsetY, (byte) 39);
                    BattleScreen.pendingSprites.addElement(poof);                    this.subAction = walk;
                    this.phase = 2;
                    return;
                }
                finishSubAction();
                return;

            case 20:
                this.target = game.findUnitByKind(this.argsOp20[0]);
                // Restores hp to stats[6] and sets facing; the unit must exist.
                this.target.hp = this.target.stats[6];
                setDirection(this.target, this.argsOp20[3]);
                advance(true);
                return;

            case 21:
                Vector stunned = new Vector();
                // Operand 0 of 0 stuns one unit by kind. Otherwise b0..b3 give a rectangle and b4
                // a side mask, and only units not already busy are taken.
                if (this.argsOp21[0] == 0) {
                    stunned.addElement(game.findUnitByKind(this.argsOp21b[0]));
                } else {
                    stunned = findObjects(this.argsOp21b[4], this.argsOp21b[0], this.argsOp21b[1], this.argsOp21b[2], this.argsOp21b[3], true, true);
                }

                for (int i = 0; i < stunned.size(); i++) {
                    GameCanvas unit;
                    (unit = (GameCanvas)stunned.elementAt(i)).setBusy((byte) 1);

                    AnimatedSprite stars = AnimatedSprite.createEffect(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 38);
                    BattleScreen.pendingSprites.addElement(stars);
                }

                advance(true);
                return;

            case 22:
                switch (this.phase) {
                    case 0:
                        this.target = game.findUnitByKind(this.argsOp22[0]);
                        // A missing unit finishes the task at once; otherwise it waits for the
                        // cursor to centre on the unit.
                        if (this.target == null) {
                            advance(true);
                            return;
                        }
                        game.setCursor(this.target.tileX, this.target.tileY);
                        this.phase = 2;
                        return;
                    case 2:
                        if (game.centered) {
                            advance(true);
                        }
                        return;
                }

                return;

            case 23:
                GameCanvas awardee = game.findUnitByKind(this.argsOp23[0]);
                Item prize = Item.create(this.argsOp23[1]);
                // With no recipient, the item goes to the shared pool and a popup using string 51
                // announces it; otherwise giveItem hands it to the unit.
                if (awardee == null) {
                    Item.addToPool(prize);
                    game.showPopup(Screen.getString(51), prize.template.label, awardee, game.iconSet2.frames[GameCanvas.getCardType(prize)], MainCanvas.colorYellow, -1);
                } else {
                    game.giveItem(awardee, prize);
                }
                advance(true);
                return;

            case 24:
                Item prize1 = Item.create(this.argsOp24[0]);
                Item prize2 = Item.create(this.argsOp24[1]);
                Item prize3 = Item.create(this.argsOp24[2]);
                // Gold is a 16-bit value read at operand offset 3 and added before the items.
                int gold = MainCanvas.readInt16(this.argsOp24, 3);
                GameCanvas.addGold(gold);

                boolean added1 = Item.addToPool(prize1);
                boolean added2 = Item.addToPool(prize2);
                boolean added3 = Item.addToPool(prize3);

                // The popup text starts with the gold line and lists only items that addToPool
                // accepted. For example, 100 gold with the second item rejected gives the gold
                // line, item one, then item three.
                String msg = gold + Screen.getString(52) + "\n";

                if (added1)
                    msg = msg + prize1.template.label + "\n";
                if (added2) {
                    msg = msg + prize2.template.label + "\n";
                }
                if (added3) {
                    msg = msg + prize3.template.label;
                }

                game.showPopup(Screen.getString(51), msg, null, null, MainCanvas.colorYellow, -1);
                advance(true);
                return;

            case 25:
                // Parallel block: the operand is the index where the block ends. Every part
                // between this task and that index becomes a subtask, and the track's limit is set
                // to that index, which advance() checks through isBelowLimit().
                if (this.phase == 0) {

                    this.script.limit = this.shortArgsOp25[0];

                    Vector v = new Vector();
                    // For example, index 4 and end 8 take parts 5, 6 and 7.
                    for (int i = this.script.index + 1; i < this.shortArgsOp25[0]; i++) {
                        v.addElement(this.script.parts[i]);
                    }

                    this.subTasks = new ScriptTask[v.size()];
                    for (int i = 0; i < v.size(); i++) {
                        this.subTasks[i] = (ScriptTask)v.elementAt(i);
                    }
                    this.phase = 2;
                    return;
                }

                boolean allDone = true;
                boolean anyWalking = false;
                for (int i = 0; i < this.subTasks.length; i++) {

                    // Subtask runners are paused and told not to centre first, so advance() inside
                    // a subtask returns before touching the track index. A runner in mode 0 marks
                    // this tick as having movement.
                    if (this.subTasks[i].subAction != null) {
                        this.subTasks[i].subAction.centerFirst = false;
                        this.subTasks[i].subAction.paused = true;

                        if (this.subTasks[i].subAction.mode == 0)
                        {
                            anyWalking = true;
                        }
                    }
                    // Subtasks not yet at phase 3 run once per tick. Any subtask that ran keeps
                    // allDone false, so completion is seen one tick after the last subtask
                    // finishes.
                    if (this.subTasks[i].phase != 3) {
                        this.subTasks[i].execute();
                        allDone = false;
                    }
                }

                // While anything walks, units are re-sorted by position every tick.
                if (anyWalking) {
                    game.units = BattleScreen.sortByPosition(game.units);
                }
                // Once all subtasks are done, their phases are reset to 0, ready for a later run,
                // and the track jumps to the end index.
                if (allDone) {
                    for (int i = 0; i < this.subTasks.length; i++) {
                        this.subTasks[i].phase = 0;
                    }
                    this.script.setPosition(this.shortArgsOp25[0]);
                    return;
                }
                return;

            case 30:
                // Condition on stage flags: every flag in the first list must be 1 and every flag
                // in the second must be 0, and empty lists pass. On failure the track is also
                // deactivated before the jump.
                boolean req1 = true;
                for (int i = 0; i < this.argsOp30a.length; i++) {
                    if (Stage.flags[this.argsOp30a[i]] != 1) {
                        req1 = false;
                        break;
                    }
                }

                boolean req0 = true;
                for (int i = 0; i < this.argsOp30b.length; i++) {
                    if (Stage.flags[this.argsOp30b[i]] != 0) {
                        req0 = false;
                        break;
                    }
                }

                if (!req1 || !req0) {
                    this.script.deactivate();
                }
                setResult((req1 && req0));
                return;

            case 31:
                // Passes while turnStarted is set; otherwise the track jumps to shortArgs[0].
                setResult(game.turnStarted);
                return;

            case 32:
                setResult(game.turnEnded);
                return;

            case 33:
                // Stat condition, evaluated only while mode is 0. Operand 1 picks the stat (8
                // means hp), operand 2 the comparison (0 equal, 2 less, 5 at least), and operands
                // 3,4 the 16-bit value; any other comparison code fails.
                pass = false;
                if (game.mode == 0) {
                    if (this.phase == 0) {
                        this.target = game.findUnitByKind(this.argsOp33[0]);

                        this.phase = 2;
                        return;
                    }
                    int val = MainCanvas.readInt16(this.argsOp33, 3);
                    byte stat = this.argsOp33[1];

                    if (this.target != null) {
                        switch (this.argsOp33[2]) {

                            case 0:
                                if (stat == 8) {
                                    if (this.target.hp == val) {
                                        // hp equal to 0 counts only when the unit also has busy
                                        // bit 1 set, so hp 0 on a non-busy unit fails.
                                        if (val == 0) {
                                            if (this.target.isBusy((byte) 1)) {
                                                pass = true;
                                            }

                                        } else {
                                            pass = true;
                                        }
                                    }
                                } else if (this.target.stats[stat] == val) {
                                    pass = true;
                                }
                                break;

                            case 2:
                                if (stat == 8) {
                                    if (this.target.hp < val) {
                                        // The same rule holds for hp below 0: the unit must also
                                        // carry busy bit 1.
                                        if (val == 0) {
                                            if (this.target.isBusy((byte) 1)) {
                                                pass = true;
                                            }
                                        } else {
                                            pass = true;
                                        }
                                    }
                                } else if (this.target.stats[stat] < val) {
                                    pass = true;
                                }
                                break;

                            case 5:
                                if (stat == 8) {
                                    if (this.target.hp >= val) {
                                        pass = true;
                                    }
                                } else if (this.target.stats[stat] >= val) {
                                    pass = true;
                                }
                                break;
                        }
                    }

                    setResult(pass);
                }

                return;

            // Same as opcode 8: no effect and no advance.
            case 34:
                return;

            case 35:
                // Turn condition, checked only once turnDone is set. Operand 0 selects equal (0),
                // below (2) or at least (5) against the 16-bit value at offset 1.
                if (game.turnDone) {
                    pass = false;
                    int val = MainCanvas.readInt16(this.argsOp35, 1);
                    switch (this.argsOp35[0]) {

                        case 0:
                            // a negative value means "every n turns"
                            if (val < 0) {
                                // For example, -3 passes on turns 3, 6 and 9, and also on turn 0,
                                // since 0 % 3 is 0.
                                if (game.turnNumber % -val == 0) {
                                    pass = true;
                                }
                            } else if (game.turnNumber == val) {
                                pass = true;
                            }
                            break;

                        case 2:
                            if (game.turnNumber < val) {
                                pass = true;
                            }
                            break;

                        case 5:
                            if (game.turnNumber >= val) {
                                pass = true;
                            }
                            break;
                    }

                    setResult(pass);
                }

                return;

            case 36:
                if (game.mode == 0) {
                    pass = false;
                    // Passes when the side whose turn it is equals operand 0.
                    if (game.activeSide == this.argsOp36[0]) {
                        pass = true;
                    }
                    setResult(pass);
                }

                return;

            case 37:
                if (game.mode == 0) {
                    pass = false;
                    int val = MainCanvas.readInt16(this.argsOp37, 2);
                    // Counts non-busy units of the side mask in operand 0 across the whole map.
                    // The count is compared to the 16-bit value at offset 2 using operand 1 (0
                    // equal, 2 less, 5 at least).
                    int count = countObjects(this.argsOp37[0], (byte)-1, (byte)-1, (byte)-1, (byte)-1, false, true);

                    switch (this.argsOp37[1]) {

                        case 0:
                            if (count == val) {
                                pass = true;
                            }
                            break;

                        case 2:
                            if (count < val) {
                                pass = true;
                            }
                            break;

                        case 5:
                            if (count >= val) {
                                pass = true;
                            }
                            break;
                    }

                    setResult(pass);
                }

                return;

            case 38:
                this.target = game.findUnitByKind(this.argsOp38[0]);
                int n = MainCanvas.readInt16(this.argsOp38, 3);
                byte stat = this.argsOp38[1];

                // Changes a stat of the unit: operand 2 selects set (0), add (6) or subtract (7),
                // and stat 8 means hp. Results are cast to byte, so hp 120 plus 10 wraps to -126
                // before setHp receives it.
                if (this.target != null) {
                    switch (this.argsOp38[2]) {

                        case 0:
                            if (stat == 8) {
                                GameCanvas.setHp(this.target, (byte)n);
                            } else {
                                GameCanvas.setStat(this.target, stat, (byte)n);
                            }
                            break;

                        case 6:
                            if (stat == 8) {
                                int total = this.target.hp + n;
                                GameCanvas.setHp(this.target, (byte)total);
                            } else {
                                int total = this.target.stats[stat] + n;
                                GameCanvas.setStat(this.target, stat, (byte)total);
                            }
                            break;

                        case 7:
                            if (stat == 8) {
                                int total = this.target.hp - n;
                                GameCanvas.setHp(this.target, (byte)total);
                            } else {
                                int total = this.target.stats[stat] - n;
                                GameCanvas.setStat(this.target, stat, (byte)total);
                            }
                            break;
                    }
                }

                advance(true);
                return;

            case 39:
                // Gold change, applied only when operand 0 is 0: set, add or subtract the 16-bit
                // value at offset 2. Adding and subtracting also show a popup using string 57.
                byte filter = this.argsOp39[0];
                n = MainCanvas.readInt16(this.argsOp39, 2);

                switch (this.argsOp39[1]) {

                    case 0:
                        if (filter == 0) {
                            GameCanvas.gold = n;
                            GameCanvas.addGold(0);
                        }
                        break;

                    case 6:
                        if (filter == 0) {
                            GameCanvas.addGold(n);
                            game.showPopup(Screen.getString(57), new StringBuffer().append("+").append(n).toString(), null, null, MainCanvas.colorYellow, -1);
                        }
                        break;

                    case 7:
                        if (filter == 0) {
                            GameCanvas.addGold(-n);
                            // The popup text is built from -n, so 25 shows as -25, matching the +
                            // prefix used when adding.
                            game.showPopup(Screen.getString(57), new StringBuffer().append("").append(-n).toString(), null, null, MainCanvas.colorYellow, -1);
                        }
                        break;
                }

                advance(true);
                return;

            // Same as opcode 8: no effect and no advance.
            case 40:
                return;

            case 41:
                // Operand 0 of 0 locks the board, marks it busy and clears the selection; any
                // other value only unlocks.
                if (this.argsOp41[0] == 0) {
                    game.locked = true;
                    game.busy = true;
                    game.clearSelection();
                } else {
                    game.locked = false;
                }
                advance(true);
                return;

            case 42:
                // Turns off looping on the track's owner, locks the board and deactivates the
                // track before advancing.
                this.script.owner.looping = false;
                game.locked = true;
                this.script.deactivate();
                advance(true);
                return;

            case 43:
                // Marks the track as no longer alive, then locks the board and deactivates the
                // track as opcode 42 does.
                this.script.alive = false;
                game.locked = true;
                this.script.deactivate();
                advance(true);
                return;

            case 44:
                game.markVictory();
                advance(true);
                return;

            // Same as opcode 8: no effect and no advance.
            case 45:
                return;

            case 46:
                if (this.phase == 0) {
                    // Builds a straight path of operand 1 entries, each a one-byte array holding
                    // operand 2; operands 3 and 1 give three entries of {1}. Operand 3 is the
                    // instant flag, and operand 4 divides 8 for stepSize.
                    Vector path = new Vector();
                    for (byte i = 0; i < this.argsOp46[1]; i++) {
                        path.addElement(new byte[] { this.argsOp46[2] });
                    }

                    this.subAction = createSubAction(game.findUnitByKind(this.argsOp46[0]), path, this.argsOp46[3]);
                    if (this.subAction != null) {
                        this.subAction.stepSize = (short)(8 / this.argsOp46[4]);
                    }
                    this.phase = 2;
                    return;
                }
                finishSubAction();
                return;

            case 47:
                game.finishGame();
                advance(true);
                return;

            case 48:
                GameCanvas mover;
                // Moves the unit directly to tile operands 1,2; a missing unit is ignored, and the
                // task still advances.
                if ((mover = game.findUnitByKind(this.argsOp48[0])) != null) {
                    mover.setTile(this.argsOp48[1], this.argsOp48[2]);
                }
                advance(true);
                return;

            case 49:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp49[0]);

                    this.phase = 2;
                    return;
                }
                pass = false;
                // Passes only during a battle when the unit is not busy and is the attacker or
                // defender; on a pass the track is activated before setResult moves on.
                if (game.inBattle && this.target != null) {
                    if (!this.target.isBusy((byte) 1)) {
                        if (this.target == game.attackerUnit || this.target == game.defenderUnit) {
                            this.script.activate();
                            pass = true;
                        }
                    }
                }
                setResult(pass);
                return;

            case 50:
                if (this.phase == 0) {
                    this.subAction = createOffsetAction(this.argsOp50[0], this.argsOp50[1]);
                    this.phase = 2;
                    return;
                }
                finishSubAction();
                return;

            case 51:
                if (this.phase == 0) {
                    // Opcode 51 uses the argsOp49 array, because read() fills that same field for
                    // both opcodes.
                    this.target = game.findUnitByKind(this.argsOp49[0]);

                    this.phase = 2;
                    return;
                }
                pass = false;
                // Passes when the unit is not busy and has a partner, and activates the track as
                // well.
                if (this.target != null &&
                        !this.target.isBusy((byte) 1) &&
                        this.target.partner != null) {
                    this.script.activate();
                    pass = true;
                }
                setResult(pass);
                return;

            case 52:
                if (this.phase == 0) {
                    this.target = game.findUnitByKind(this.argsOp52[0]);
                    // Operand 2 of 0 moves the cursor to the unit first; facing is applied only
                    // once centring has ended, and the unit must exist.
                    if (this.argsOp52[2] == 0) {
                        game.setCursor(this.target.tileX, this.target.tileY);
                    }
                    this.phase = 2;
                    return;
                }
                if (game.centered) {
                    setDirection(this.target, this.argsOp52[1]);
                    advance(true);
                    return;
                }
                return;

            case 53:
                Creature creep;
                // Sets the ready value of the creature found by operand 0; an unknown creature is
                // skipped, but the task still advances.
                if ((creep = Creature.find(this.argsOp53[0])) != null) {
                    creep.ready = this.argsOp53[1];
                }
                advance(true);
                return;

            case 54:
                game.setPendingStage(this.argsOp54[0]);
                advance(true);
                return;

            case 55:
                game.markDefeat();
                advance(true);
                return;

            case 56:
                pass = false;
                Creature gobbo;
                // Mirrors opcode 53: passes when the creature exists and its ready value equals
                // operand 1.
                if ((gobbo = Creature.find(this.argsOp56[0])) != null &&
                        gobbo.ready == this.argsOp56[1]) {
                    pass = true;
                }
                setResult(pass);
                return;

            case 57:
                pass = false;
                if (game.pendingSlot == this.argsOp57[0]) {
                    pass = true;
                }
                setResult(pass);
                return;

            case 58:
                if (this.phase == 0) {
                    // Places the cursor sprite at the creature's position components 0 and 1, then
                    // waits for centring.
                    game.cursorSprite.setOffset(Creature.getPosition(this.argsOp58[0], (byte) 0), Creature.getPosition(this.argsOp58[0], (byte) 1));

                    this.phase = 2;
                    return;
                }
                if (game.centered) {
                    advance(true);
                    return;
                }
                return;

            case 59:
                // Fills the inclusive tile rectangle from operands 0..3 with effect operand 4,
                // loading its image slot first. Tile coordinates are shifted left by 4, so column
                // 3 is placed at 48.
                for (int col = this.argsOp59[0]; col <= this.argsOp59[2]; col++) {

                    for (int row = this.argsOp59[1]; row <= this.argsOp59[3]; row++) {
                        byte effect = this.argsOp59[4];
                        ImageCache.loadByKind((byte) AnimatedSprite.slotOf(effect));
                        AnimatedSprite fire = AnimatedSprite.createEffect(col << 4, row << 4, effect);
                        BattleScreen.pendingSprites.addElement(fire);
                    }
                }
                advance(true);
                return;
            case 60:
                // Operand 0 of 0 pauses the game; any other value resumes it.
                if (this.argsOp60[0] == 0) {
                    game.paused = true;
                } else {
                    game.paused = false;
                }
                advance(true);
                return;

            case 61:
                // Passes while bit 0x10 of statusFlags is set.
                setResult((game.statusFlags & 0x10) != 0);
                return;
            case 62:
                Message memo;
                // Writes a message state that opcode 63 can later compare; an unknown message is
                // skipped.
                if ((memo = Message.get(this.argsOp62[0])) != null) {
                    memo.state = this.argsOp62[1];
                }
                advance(true);
                return;
            case 63:
                pass = false;
                Message message;
                if ((message = Message.get(this.argsOp63[0])) != null &&
                        message.state == this.argsOp63[1]) {
                    pass = true;
                }
                setResult(pass);
                return;
            case 64:
                // Shows the text from read() with a null first argument, then advances at once.
                game.showMessage(null, this.textOp64);
                advance(true);
        }
    }

    /**
     * Finishes this task and moves the track on. With fresh set, phase becomes 3 while
     * isBelowLimit() holds, or 0 otherwise, so the task can run again on a later pass. A paused
     * runner stops here, which keeps parallel subtasks from moving the index. Otherwise, outside a
     * limit, the board is locked if this was the last task, and the index steps by one.
     */
    private final void advance(boolean fresh) {
        if (fresh) {
            if (this.script.isBelowLimit()) {
                this.phase = 3;
            } else {
                this.phase = 0;
            }
        }
        if (this.subAction != null &&
                this.subAction.paused) {
            return;
        }
        if (!this.script.isBelowLimit()) {
            if (this.script.isLast()) {
                game.locked = true;
            }
            this.script.index++;

            // For example, limit 7 and index 6 step to index 7, which clears the limit to -1.
            if (this.script.index >= this.script.limit) {
                this.script.limit = -1;
            }
        }
    }

    /**
     * Steps the runner once; only when update() reports done does the task advance and drop the
     * runner, and with a null runner nothing happens.
     */
    private final void finishSubAction() {
        if (this.subAction != null &&
                this.subAction.update()) {
            advance(true);
            this.subAction = null;
        }
    }

    /**
     * Collects units matching a side mask: bit 1 accepts every side, bit 2 side 0, bit 4 side 1
     * and bit 8 side 2, and side 2 units of type kind 6 match regardless of the mask. Null entries
     * are skipped, idleFilter drops units with busy bit 1, and regionCheck keeps only tiles inside
     * x1..x2, y1..y2 inclusive. Mask 4 returns only side 1 units.
     */
    private final Vector findObjects(byte sideMask, byte x1, byte y1, byte x2, byte y2, boolean regionCheck, boolean idleFilter) {
        Vector found = new Vector();

        for (int i = 0; i < game.units.size(); i++) {
            GameCanvas candidate;
            if ((candidate = (GameCanvas)game.units.elementAt(i)) == null) continue;
            if (idleFilter && candidate.isBusy((byte) 1)) continue;
            if (regionCheck && (
                    candidate.tileX < x1 ||
                    candidate.tileX > x2 ||
                    candidate.tileY < y1 ||
                    candidate.tileY > y2)) {
                continue;
            }

            if (candidate.side == 0) {
                if (hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 2)) {
                    found.addElement(candidate);
                }
                continue;
            }  if (candidate.side == 2) {
                if (hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 8) |
                        candidate.type.kind == 6) {
                    found.addElement(candidate);
                }
                continue;
            }  if (candidate.side == 1 &&
                    hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 4)) {
                found.addElement(candidate);
            }
        }
        return found;
    }

    /**
     * Counts with the same side and idle rules as findObjects over the whole unit list, without a
     * rectangle test.
     */
    private final int countObjects(byte sideMask, byte x1, byte y1, byte x2, byte y2, boolean regionCheck, boolean idleFilter) {
        int count = 0;

        for (int i = 0; i < game.units.size(); i++) {
            GameCanvas candidate;
            if ((candidate = (GameCanvas)game.units.elementAt(i)) == null) continue;
            if (idleFilter && candidate.isBusy((byte) 1)) continue;
            if (candidate.side == 0) {
                if (hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 2)) {
                    count++;
                }
                continue;
            }  if (candidate.side == 2) {
                if (hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 8) | (
                        candidate.type.kind == 6)) {
                    count++;
                }
                continue;
            }  if (candidate.side == 1 &&
                    hasBits(sideMask, (byte) 1) | hasBits(sideMask, (byte) 4)) {
                count++;
            }
        }
        return count;
    }

    /**
     * True when input and mask share any set bit; input 6 with mask 2 is true, but with mask 1 it
     * is false.
     */
    private static boolean hasBits(byte input, byte mask) {
        if ((input & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Wraps a walk along the given path in an opcode -99 task and appends it to pendingTasks; the
     * runner is created with instant 0, plays audio and does not centre first.
     */
    public static void enqueue(GameCanvas walker, Vector path, byte instant) {
        ScriptTask task;
        (task = new ScriptTask()).opcode = -99;
        task.subAction = createSubAction(walker, path, (byte)0);
        task.subAction.playAudio = true;
        task.subAction.centerFirst = false;
        pendingTasks.addElement(task);
    }

    /**
     * Runner of mode 4 carrying the offset as its start coordinates; opcode 50 steps it until
     * done.
     */
    public static ActionRunner createOffsetAction(byte ox, byte oy) {
        ActionRunner action;
        (action = new ActionRunner((byte)4)).startX = ox;
        action.startY = oy;
        return action;
    }

    /**
     * Runner of mode 0 that moves the walker along the given steps; the path Vector reference is
     * stored, not copied.
     */
    private static ActionRunner createSubAction(GameCanvas walker, Vector steps, byte instant) {
        ActionRunner action;
        (action = new ActionRunner((byte)0)).steps = steps;
        action.walker = walker;
        action.instant = instant;
        return action;
    }

    private static ActionRunner createAction(ScriptTask task, GameCanvas walker, byte x, byte y, byte instant) {
        // Both -1 means the walker's own tile, so the path is requested to where it already
        // stands.
        if (x == -1 && y == -1) {
            x = walker.tileX;
            y = walker.tileY;
        }
        Vector path = walker.findPath(x, y, false, true);

        return createSubAction(walker, path, instant);
    }

    /**
     * Applies a condition's outcome. On a pass it advances without resetting phase, then looks at
     * the task now at the track's index. If that is another task with exactly one short operand,
     * the track handles event -1 at once; otherwise the board is unlocked. On failure the track
     * jumps to shortArgs[0], so every condition opcode reads that operand in read().
     */
    private void setResult(boolean pass) {
        Track track;
        if (pass) {
            advance(false);
            ScriptTask t;
            if ((t = (track = this.script).parts[track.index]) != null &&
                    t != this) {
                if (t.shortArgs != null &&
                        t.shortArgs.length == 1) {
                    this.script.handleEvent((byte) -1);
                } else {
                    game.locked = false;
                }
            }
        } else {
            this.script.setPosition(this.shortArgs[0]);
        }
    }

    /**
     * Applies facing to the sprite: 1 sets drawMode 0 and 3 sets drawMode 1, while 0, any other
     * value or a null unit leave it unchanged.
     */
    private static final void setDirection(GameCanvas player, byte direction) {
        if (player == null) {
            return;
        }
        if (direction != 0) {
            if (direction == 1) {
                player.sprite.drawMode = 0;
            }
            if (direction == 3) {
                player.sprite.drawMode = 1;
            }
        }
    }


    /**
     * Decodes one task: an opcode byte, then operands whose layout depends on it, and opcodes
     * without a case read nothing further. Any exception, such as the stream ending, yields null
     * instead of a task.
     */
    public static ScriptTask read(DataInputStream stream, Track owner) {
        try {
            ScriptTask task;
            (task = new ScriptTask()).script = owner;
            task.opcode = stream.readByte();
            switch (task.opcode) {
                case 0:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    break;
                case 1:
                    task.argsOp1 = new byte[3];
                    stream.read(task.argsOp1);
                    break;
                case 2:
                    task.argsOp2 = new byte[2];
                    stream.read(task.argsOp2);
                    break;
                case 3:
                    task.argsOp3 = new byte[5];
                    stream.read(task.argsOp3);
                    break;
                case 4:
                    task.argsOp4 = new byte[1];
                    stream.read(task.argsOp4);
                    break;
                case 5:
                    task.argsOp5 = new byte[2];
                    stream.read(task.argsOp5);
                    break;
                case 6:
                    task.argsOp6 = new byte[2];
                    stream.read(task.argsOp6);
                    task.textOp6 = stream.readUTF();
                    break;
                case 7:
                    task.argsOp7 = new byte[1];
                    stream.read(task.argsOp7);
                    task.textOp7 = stream.readUTF();
                    break;
                case 8:
                    // Choice list: a count byte, then for each choice a jump target short and a
                    // UTF label, kept in parallel arrays.
                    byte choices = stream.readByte();
                    task.shortArgs = new short[choices];
                    task.textsOp8 = new String[choices];
                    for (int i = 0; i < choices; i++) {
                        task.shortArgs[i] = stream.readShort();
                        task.textsOp8[i] = stream.readUTF();
                    }
                    break;
                case 9:
                    task.argsOp9 = new byte[2];
                    stream.read(task.argsOp9);
                    break;
                case 10:
                    task.argsOp10 = new byte[1];
                    stream.read(task.argsOp10);
                    break;
                case 11:
                    task.textOp11 = stream.readUTF();
                    // Builds the help box on the shared game while loading, with soft key 0 set to
                    // true and 1 to false; opcode 11 later shows it.
                    game.helpBox = game.makeButton(null, task.textOp11, game.viewHeight, -1);
                    game.helpBox.setSoftKey((byte) 0, true);
                    game.helpBox.setSoftKey((byte) 1, false);
                    break;
                case 12:
                    task.argsOp12 = new byte[4];
                    stream.read(task.argsOp12);
                    break;
                case 13:
                    task.argsOp13 = new byte[2];
                    stream.read(task.argsOp13);
                    // Operand 0 chooses the length of the second array: 1 byte for a single unit,
                    // or 5 for a rectangle plus side mask.
                    if (task.argsOp13[0] == 0) {
                        task.argsOp13b = new byte[1];
                    } else {
                        task.argsOp13b = new byte[5];
                    }
                    stream.read(task.argsOp13b);
                    break;
                case 14:
                    task.argsOp14 = new byte[7];
                    stream.read(task.argsOp14);
                    break;
                case 15:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp15 = new byte[5];
                    stream.read(task.argsOp15);
                    break;
                case 16:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp16 = new byte[3];
                    stream.read(task.argsOp16);
                    break;
                case 17:
                    task.argsOp17 = new byte[4];
                    stream.read(task.argsOp17);
                    break;
                case 18:
                    task.argsOp18 = new byte[6];
                    stream.read(task.argsOp18);
                    break;
                case 19:
                    task.argsOp19 = new byte[7];
                    stream.read(task.argsOp19);
                    break;
                case 20:
                    task.argsOp20 = new byte[4];
                    stream.read(task.argsOp20);
                    break;
                case 21:
                    task.argsOp21 = new byte[1];
                    stream.read(task.argsOp21);
                    // Same length rule as opcode 13: 1 byte for a single unit, or 5 for a
                    // rectangle plus side mask.
                    if (task.argsOp21[0] == 0) {
                        task.argsOp21b = new byte[1];
                    } else {
                        task.argsOp21b = new byte[5];
                    }
                    stream.read(task.argsOp21b);
                    break;
                case 22:
                    task.argsOp22 = new byte[1];
                    stream.read(task.argsOp22);
                    break;
                case 23:
                    task.argsOp23 = new byte[2];
                    stream.read(task.argsOp23);
                    break;
                case 24:
                    task.argsOp24 = new byte[5];
                    stream.read(task.argsOp24);
                    break;
                case 25:
                    task.shortArgsOp25 = new short[1];
                    task.shortArgsOp25[0] = stream.readShort();
                    break;
                case 30:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    // Two length-prefixed flag lists; a zero length gives an empty list, which
                    // passes in execute.
                    task.argsOp30a = new byte[stream.readByte()];
                    stream.read(task.argsOp30a);
                    task.argsOp30b = new byte[stream.readByte()];
                    stream.read(task.argsOp30b);
                    break;
                case 31:
                // These conditions carry only their jump target.
                case 32:
                case 61:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    break;
                case 33:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp33 = new byte[5];
                    stream.read(task.argsOp33);
                    break;
                case 34:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp34 = new byte[4];
                    stream.read(task.argsOp34);
                    break;
                case 35:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp35 = new byte[3];
                    stream.read(task.argsOp35);
                    break;
                case 36:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp36 = new byte[1];
                    stream.read(task.argsOp36);
                    break;
                case 37:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp37 = new byte[4];
                    stream.read(task.argsOp37);
                    break;
                case 38:
                    task.argsOp38 = new byte[5];
                    stream.read(task.argsOp38);
                    break;
                case 39:
                    task.argsOp39 = new byte[4];
                    stream.read(task.argsOp39);
                    break;
                case 40:
                    task.argsOp40 = new byte[3];
                    stream.read(task.argsOp40);
                    break;
                case 41:
                    task.argsOp41 = new byte[1];
                    stream.read(task.argsOp41);
                    break;
                case 45:
                    task.argsOp45 = new byte[2];
                    stream.read(task.argsOp45);
                    break;
                case 46:
                    task.argsOp46 = new byte[5];
                    stream.read(task.argsOp46);
                    break;
                case 48:
                    task.argsOp48 = new byte[3];
                    stream.read(task.argsOp48);
                    break;
                case 49:
                // Opcodes 49 and 51 share one layout and one field.
                case 51:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp49 = new byte[1];
                    stream.read(task.argsOp49);
                    break;
                case 50:
                    task.argsOp50 = new byte[2];
                    stream.read(task.argsOp50);
                    break;
                case 52:
                    task.argsOp52 = new byte[3];
                    stream.read(task.argsOp52);
                    break;
                case 53:
                    task.argsOp53 = new byte[2];
                    stream.read(task.argsOp53);
                    break;
                case 54:
                    task.argsOp54 = new byte[1];
                    stream.read(task.argsOp54);
                    break;
                case 56:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp56 = new byte[2];
                    stream.read(task.argsOp56);
                    break;
                case 57:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp57 = new byte[1];
                    stream.read(task.argsOp57);
                    break;
                case 58:
                    task.argsOp58 = new byte[1];
                    stream.read(task.argsOp58);
                    break;
                case 59:
                    task.argsOp59 = new byte[5];
                    stream.read(task.argsOp59);
                    break;
                case 60:
                    task.argsOp60 = new byte[1];
                    stream.read(task.argsOp60);
                    break;
                case 62:
                    task.argsOp62 = new byte[2];
                    stream.read(task.argsOp62);
                    break;
                case 63:
                    task.shortArgs = new short[1];
                    task.shortArgs[0] = stream.readShort();
                    task.argsOp63 = new byte[2];
                    stream.read(task.argsOp63);
                    break;
                case 64:
                    task.textOp64 = stream.readUTF();
                    break;
            }
            return task;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True while the walk queue is non-empty.
     */
    public static boolean hasTasks() {
        if (pendingTasks.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs one tick of the oldest queued task. It stays at the head until finished is set, so
     * later tasks wait their turn. After the last task is removed, game.busy is set.
     */
    public static void runFirstTask() {
        if (!hasTasks()) {
            return;
        }
        ScriptTask task;
        (task = (ScriptTask)pendingTasks.firstElement()).execute();

        if (task.finished) {

            pendingTasks.removeElement(task);
            if (pendingTasks.size() == 0)
                game.busy = true;
        }
    }
}
