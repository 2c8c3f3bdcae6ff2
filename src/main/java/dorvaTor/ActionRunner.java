/*
 * Runs one queued battle action a frame at a time: the caller sets mode and fills the package
 * fields (path steps, walker, menu, leader and addUnit entries, card, source and target), then
 * calls update() each frame until it returns true. update() switches on mode, and inside a mode
 * the private step field works as a sub-state that each branch moves forward once its wait
 * condition (screen centered, an animation's flag frame or end, a frameTick delay, empty sprite
 * lists) holds. Every runner shares the static screen, and it changes that screen's cursor, marked
 * units and busy flag on the way. Floating value labels and effect sprites are not drawn directly;
 * they are queued in BattleScreen.pendingSprites.
 */
package dorvaTor;

import java.util.Vector;

public final class ActionRunner {
    // the battle screen all runners act on
    public static BattleScreen screen;
    /**
     * Sub-state within the current mode; each branch checks it and moves it forward, so it must
     * start at 0 for each new action.
     */
    private byte step = 0;
    /**
     * Frame counter for modes 1 and 4; a byte, so a mode 1 wait can last at most 127 frames.
     */
    private byte tick;

    byte maxTicks;
    Item card;

    GameCanvas source;
    GameCanvas target;

    private GameCanvas[] targets;
    /**
     * Chooses the branch of update(); -1, the default, matches no branch, so update() then only
     * returns the current finished flag.
     */
    byte mode = -1;
    private boolean finished = false;

    byte startX;
    byte startY;

    /**
     * Queued path entries; only byte 0 of each byte[] is read, as a direction from 1 to 4 (+x, +y,
     * -x, -y in tiles). The vector is released once copied into path.
     */
    Vector steps;
    private byte[] path;

    GameCanvas walker;
    GameCanvas pending;
    Menu menu;
    GameCanvas defender;
    private byte pathIndex;
    /**
     * When 0, the walk moves the screen cursor to the walker at its start and marks the walker as
     * the screen's target unit.
     */
    byte instant;
    /**
     * Pixels moved a frame; with tiles of 16 pixels and the default 4, one tile takes 4 frames.
     */
    short stepSize = 4;
    /**
     * When set, the walk does not re-sort screen.units by position each frame.
     */
    boolean paused = false;
    /**
     * When set, screen.busy is cleared while the walk runs and set again on arrival, and the
     * cursor snaps to where the walker ends.
     */
    boolean playAudio = false;
    /**
     * When false, the walk starts at once instead of first waiting for the view to center on the
     * walker.
     */
    boolean centerFirst = true;
    GameCanvas leader;
    /**
     * units, results, deltas and newHps are parallel lists filled by addUnit, so index i of each
     * describes the same unit; effects holds only the non-zero kinds.
     */
    private Vector units;
    private Vector results;
    private Vector effects;
    private Vector deltas;
    private Vector newHps;
    byte drained;
    byte leaderHp;
    boolean critical;
    /**
     * Holds screen.frameTick at the start of a wait, so the delays are measured in frameTick
     * units.
     */
    private long timer;
    /**
     * Set once the leader's action has landed; the next update() then shows every unit's result
     * once at its start and clears it.
     */
    private boolean pendingSpawn;
    // whether value labels carry the old/new/max hp values
    public boolean verbose = true;

    public ActionRunner(byte mode) {
        this.mode = mode;
    }

    public ActionRunner() {
        this((byte) -1);
    }

    /* Advances the runner by one frame; returns true once it has finished. */
    public final boolean update() {
        // Branches whose step or wait condition is not yet met simply break, so the same step runs
        // again on the next frame.
        switch (this.mode) {
            case 0:
            {
                // walk the walker along the queued path
                if (this.finished) break;
                // step 0: build the path and move the cursor to the walker
                if (this.step == 0) {
                    // Copies the directions into a plain array so the walk can index them by
                    // pathIndex.
                    this.path = new byte[this.steps.size()];
                    for (int i = 0; i < this.path.length; ++i) {
                        byte[] entry = (byte[]) this.steps.elementAt(i);
                        this.path[i] = entry[0];
                    }
                    this.steps = null;
                    this.walker.clearBusy((byte) 1);
                    if (this.playAudio) {
                        screen.busy = false;
                    }
                    // Skipping the centering wait calls finish() directly, which sets step 2 so
                    // that walking begins on the next frame.
                    if (!this.centerFirst) {
                        this.finish();
                        break;
                    }
                    if (this.instant == 0) {
                        screen.setCursor(this.walker.tileX, this.walker.tileY);
                    }
                    this.step = 1;
                    break;
                }
                // step 1: wait until the view is centered
                if (this.step == 1) {
                    if (screen.centered) {
                        this.finish();
                    }
                    break;
                }
                // step 2: move pixel by pixel towards the next tile of the path
                if (this.pathIndex < this.path.length) {
                    // The next tile is the walker's current tile shifted one step in the path's
                    // current direction; tileX and tileY are changed only after the sprite has
                    // fully reached that tile.
                    byte nx = this.walker.tileX;
                    byte ny = this.walker.tileY;
                    byte dir = this.path[this.pathIndex];
                    byte nextDir = dir;
                    // Looks ahead for the first direction that differs from the current one, so a
                    // vertical move already faces the way the path turns next: for path 2,2,3 the
                    // walker faces mirrored (left) while still moving down. If no turn follows,
                    // facing is kept.
                    for (int s = this.pathIndex; s < this.path.length; ++s) {
                        if (this.path[s] == dir) continue;
                        nextDir = this.path[s];
                        break;
                    }
                    switch (dir) {
                        case 1: {
                            ++nx;
                            break;
                        }
                        case 2: {
                            ++ny;
                            break;
                        }
                        case 3: {
                            --nx;
                            break;
                        }
                        case 4: {
                            --ny;
                            break;
                        }
                    }
                    // Pixel target of the next tile (tile × 16); the sprite's offsets approach it
                    // by stepSize and are clamped so they never overshoot when 16 is not a
                    // multiple of stepSize.
                    short tx = (short) (nx << 4);
                    short ty = (short) (ny << 4);
                    // Horizontal distance is closed before vertical, and moving left sets drawMode
                    // 1 (mirrored).
                    if (tx < this.walker.sprite.offsetX) {
                        this.walker.sprite.drawMode = 1;
                        this.walker.sprite.offsetX -= this.stepSize;
                        if (this.walker.sprite.offsetX <= tx) {
                            this.walker.sprite.offsetX = tx;
                        }
                    } else if (tx > this.walker.sprite.offsetX) {
                        this.walker.sprite.drawMode = 0;
                        this.walker.sprite.offsetX += this.stepSize;
                        if (this.walker.sprite.offsetX >= tx) {
                            this.walker.sprite.offsetX = tx;
                        }
                    } else if (ty < this.walker.sprite.offsetY) {
                        if (nextDir == 3) {
                            this.walker.sprite.drawMode = 1;
                        } else if (nextDir == 1) {
                            this.walker.sprite.drawMode = 0;
                        }
                        this.walker.sprite.offsetY -= this.stepSize;
                        if (this.walker.sprite.offsetY <= ty) {
                            this.walker.sprite.offsetY = ty;
                        }
                    } else if (ty > this.walker.sprite.offsetY) {
                        if (nextDir == 3) {
                            this.walker.sprite.drawMode = 1;
                        } else if (nextDir == 1) {
                            this.walker.sprite.drawMode = 0;
                        }
                        this.walker.sprite.offsetY += this.stepSize;
                        if (this.walker.sprite.offsetY >= ty) {
                            this.walker.sprite.offsetY = ty;
                        }
                    }
                    // Only when both offsets equal the target is the tile committed and the next
                    // path entry taken.
                    if (this.walker.sprite.offsetX == tx && this.walker.sprite.offsetY == ty) {
                        this.walker.tileX = nx;
                        this.walker.tileY = ny;
                        ++this.pathIndex;
                    }
                } else {
                    // Path done: idle animation, pathIndex reset for reuse, and the screen's
                    // target unit released if it was this walker.
                    this.walker.state = 0;
                    this.walker.sprite.playAt(this.walker, (byte) 0, true);
                    this.pathIndex = 0;
                    if (this.playAudio) {
                        screen.busy = true;
                    }
                    if (this.playAudio || screen.targetUnit == this.walker) {
                        screen.cursorX = this.walker.tileX;
                        screen.cursorY = this.walker.tileY;
                        screen.cursorSprite.setOffset(this.walker.tileX << 4, this.walker.tileY << 4);
                    }
                    if (screen.targetUnit == this.walker) {
                        screen.targetUnit = null;
                    }
                    this.finished = true;
                }
                // Re-applies the offset each frame; the re-sort keeps screen.units ordered by
                // position while the walker moves.
                this.walker.sprite.setOffset(this.walker.sprite.offsetX, this.walker.sprite.offsetY);
                if (!this.paused) {
                    screen.units = BattleScreen.sortByPosition(screen.units);
                }
            }
            break;
            // Wait mode: with maxTicks 3 it finishes on the third update; with 0 it finishes on
            // the first.
            case 1:
            // plain wait for maxTicks frames
            if (++this.tick >= this.maxTicks) {
                this.finished = true;
            }
            break;
            case 2:
            {
                // move the cursor to the pending unit, then open the menu
                if (this.step == 0) {
                    // The cursor is not moved when there is no pending unit or while screen.mode
                    // is 20, but the centering wait still follows.
                    if (this.pending != null && screen.mode != 20) {
                        screen.setCursor(this.pending.tileX, this.pending.tileY);
                    }
                    this.step = 1;
                    break;
                }
                if (this.step == 1) {
                    if (screen.centered) {
                        // Opens the menu only after centering; finishing then waits until the
                        // canvas is showing the battle screen again, that is, after the menu has
                        // been left.
                        Screen.canvas.setScene(this.menu);
                        this.step = 2;
                    }
                    break;
                }
                if (Screen.canvas.currentScene != screen) break;
                this.finished = true;
            }
            break;
            case 3:
            {
                // leader acts on the collected units, showing effects and value changes
                if (this.finished) break;
                // Runs at the start of the frame after pendingSpawn was set, before the step
                // switch, so the results appear once the leader's action has landed.
                if (this.pendingSpawn) {
                    if (this.critical) {
                        screen.startShake(300, false);
                    }
                    for (int i = 0; i < this.units.size(); ++i) {
                        GameCanvas u = (GameCanvas) this.units.elementAt(i);
                        // A unit in another column turns to face the leader, taking the opposite
                        // of the leader's facing.
                        if (u.tileX != this.leader.tileX) {
                            if (this.leader.sprite.drawMode == 0) u.sprite.drawMode = 1;
                            else u.sprite.drawMode = 0;
                        }
                        // result 1 shows only a miss sprite; any other result shows the value
                        // label and a hit reaction that plays once with 5 shake ticks, then either
                        // holds the last frame (endAction 8) or, for result 2, also spawns the
                        // death effect (endAction 2).
                        byte result = ((Byte) this.results.elementAt(i)).byteValue();
                        byte delta = ((Byte) this.deltas.elementAt(i)).byteValue();
                        byte newHp = ((Byte) this.newHps.elementAt(i)).byteValue();
                        if (result != 1) {
                            ActionRunner.showValueText(u, delta, newHp, this, false);
                            u.sprite.playAt(u, (byte) 2, true);
                            if (result == 2) {
                                u.sprite.endAction = 2;
                            } else {
                                u.sprite.endAction = 8;
                            }
                            u.sprite.phase = 1;
                            u.sprite.shakeTicks = 5;
                            continue;
                        }
                        // Centers the miss sprite horizontally on the 16-pixel unit and places it
                        // above the head: with offsetX 32 and a cell width of 20, x is 32 + 8 - 10
                        // = 30.
                        int ex = u.sprite.offsetX + 8 - (screen.missSet.cellWidth >> 1);
                        int ey = u.sprite.offsetY - 12 - screen.missSet.cellHeight;
                        Sprite2 msg = BattleScreen.createSprite(screen.missSet, ex, ey, 0, 0, -1, 0, (byte) 6);
                        msg.position = -2;
                    }
                    // drained > 0 shows a label on the leader, with leaderHp as its new value.
                    if (this.drained > 0) {
                        ActionRunner.showValueText(this.leader, this.drained, this.leaderHp, this, true);
                    }
                    this.pendingSpawn = false;
                }
                switch (this.step) {
                    case 0:
                    {
                        // mark the acting units and move the cursor to the first target
                        screen.primaryUnit = this.leader;
                        // The secondary unit is whatever stands one tile below the leader; the
                        // companion is the first added unit, which is also where the cursor goes.
                        screen.secondaryUnit = screen.unitAt(this.leader.tileX, this.leader.tileY + 1);
                        this.leader.state = 0;
                        for (int i = 0; i < this.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) this.units.elementAt(i);
                            u.state = 0;
                            if (i != 0) continue;
                            screen.companionUnit = u;
                            screen.setCursor(u.tileX, u.tileY);
                        }
                        screen.hoverUnit2 = null;
                        this.timer = screen.frameTick;
                        this.step = 1;
                        break;
                    }
                    case 1:
                    {
                        // once centered, play the leader's action facing the targets
                        if (!screen.centered) break;
                        screen.busy = false;
                        // phase 1 makes the animation play once. The leader's facing is set by
                        // each target in another column in turn, so the last such unit decides it.
                        int anim = this.critical ? 4 : 3;
                        this.leader.sprite.playAt(this.leader, (byte) anim, true);
                        this.leader.sprite.phase = 1;
                        for (int i = 0; i < this.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) this.units.elementAt(i);
                            if (u.tileX == this.leader.tileX) continue;
                            if (u.tileX < this.leader.tileX) {
                                this.leader.sprite.drawMode = 1;
                                continue;
                            }
                            this.leader.sprite.drawMode = 0;
                        }
                        if (this.critical) {
                            screen.showFlash(5, MainCanvas.colorBackground);
                        }
                        this.timer = screen.frameTick;
                        this.step = 3;
                        break;
                    }
                    case 3:
                    {
                        // when the leader's animation ends, spawn the effects on each unit
                        boolean done;
                        // The action counts as landed when the sprite has just shown its flag
                        // frame (frameCount() - 1 equals the flag) or, failing that, when its
                        // animation has ended (phase 0).
                        check: {
                            done = false;
                            int flag = this.leader.sprite.getFlag();
                            if (flag >= 0) {
                                if (this.leader.sprite.frameCount() - 1 == flag) {
                                    done = true;
                                    break check;
                                }
                                if (this.leader.sprite.phase == 0) {
                                    done = true;
                                }
                                break check;
                            }
                            if (this.leader.sprite.phase == 0) {
                                done = true;
                            }
                        }
                        if (!done) break;
                        // Without any effect kinds the results are shown at once; otherwise one
                        // effect sprite per unit is created and step 6 waits for them. The effect
                        // kind at index i is taken to belong to units[i].
                        if (this.effects.size() == 0) {
                            if (!this.pendingSpawn) {
                                this.pendingSpawn = true;
                            }
                            this.step = 4;
                            break;
                        }
                        for (int i = 0; i < this.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) this.units.elementAt(i);
                            byte effectKind = ((Byte) this.effects.elementAt(i)).byteValue();
                            ImageCache.loadByKind(effectKind);
                            AnimatedSprite fx = AnimatedSprite.createEffect(u.sprite.offsetX, u.sprite.offsetY, (byte) 0);
                            int frame = fx.findAnimation(effectKind, this.critical);
                            fx.playing = true;
                            fx.setAnimation(frame);
                            fx.phase = 1;
                            fx.setOffset(u.sprite.offsetX + 8, u.sprite.offsetY + 16);
                            fx.stopAtEnd = true;
                            u.effectSprite = fx;
                        }
                        this.step = 6;
                        break;
                    }
                    case 4:
                    {
                        // wait for the sprites and a short delay, then reset the leader
                        if (this.critical && BattleScreen.globalSprites.size() != 0 || this.leader.sprite.phase > 0 || !this.critical && screen.frameTick - this.timer < 650L)
                            break;
                        // Leaves step 4 only after the leader's animation has ended and then, for
                        // a critical hit, once no global sprites remain, or otherwise once 650
                        // frameTick units have passed since the timer was last set. phase -1 keeps
                        // the idle animation looping.
                        this.timer = screen.frameTick;
                        this.leader.sprite.playAt(this.leader, (byte) 0, true);
                        this.leader.sprite.phase = -1;
                        this.step = 5;
                        this.timer = screen.frameTick;
                        break;
                    }
                    case 5:
                    {
                        // wait again, then clear the marked units and finish
                        if (BattleScreen.globalSprites.size() != 0 || screen.frameTick - this.timer < 150L) break;
                        // Final wait of 150 frameTick units with no global sprites left, then
                        // input is cleared so keys pressed during the animation are not acted on.
                        Screen.canvas.clearInput();
                        screen.primaryUnit = null;
                        screen.companionUnit = null;
                        screen.secondaryUnit = null;
                        this.finished = true;
                        break;
                    }
                    case 6:
                    {
                        // wait until an effect is gone or has ended, then go to step 4
                        boolean done = false;
                        // Moves on as soon as any one unit's effect is missing, has reached its
                        // flag frame or has ended; it does not wait for all of them.
                        for (int i = 0; i < this.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) this.units.elementAt(i);
                            if (u.effectSprite == null) {
                                done = true;
                                break;
                            }
                            int flag = u.effectSprite.getFlag();
                            if (flag >= 0) {
                                if (u.effectSprite.frameCount() - 1 == flag) {
                                    done = true;
                                    continue;
                                }
                                if (u.effectSprite.phase != 0) continue;
                                done = true;
                                continue;
                            }
                            if (u.effectSprite.phase != 0) continue;
                            done = true;
                        }
                        if (!done) break;
                        if (!this.pendingSpawn) {
                            this.pendingSpawn = true;
                        }
                        this.step = 4;
                    }
                }
                break;
            }
            case 4:
            {
                // tick starts at 0, so this runs on the first update: it repaints the start tile
                // and queues an effect sprite there.
                if (++this.tick < 1) break;
                screen.paintTile(this.startX, this.startY);
                AnimatedSprite bubble = AnimatedSprite.createEffect(this.startX << 4, this.startY << 4, (byte) 40);
                BattleScreen.pendingSprites.addElement(bubble);
                this.finished = true;
                break;
            }
            case 6:
            {
                // Hands the whole clash between leader and defender to the screen and finishes in
                // the same frame.
                screen.resolveClash(this.leader, this.defender);
                this.finished = true;
                break;
            }
            case 7:
            {
                // source uses a card on the target (or on every unit in its range)
                switch (this.step) {
                    case 0:
                    {
                        this.source.state = 0;
                        screen.hoverUnit2 = null;
                        screen.activeUnit2 = this.source;
                        screen.setCursor(this.target.tileX, this.target.tileY);
                        // A non-zero card value 7 makes the use hit every unit findUnitsInRange
                        // returns and marks that range on the fog map; otherwise only the target
                        // is hit, and a critical is rolled when MainCanvas.randomBelow(100) is
                        // below source.stats[5]. The range case keeps critical as it was.
                        if (GameCanvas.getCardValue(this.card, 7) != 0) {
                            this.targets = screen.findUnitsInRange(this.target, -1, -1, (byte) 2, this.card);
                            screen.clearGrid(screen.fogMap, 0);
                            this.source.markRange(screen.fogMap, this.target.tileX, this.target.tileY, -1, -1, this.card);
                        } else {
                            this.critical = MainCanvas.randomBelow(100) < this.source.stats[5];
                            this.targets = new GameCanvas[1];
                            this.targets[0] = this.target;
                        }
                        this.timer = screen.frameTick;
                        this.step = 1;
                        break;
                    }
                    case 1:
                    {
                        // The 300-unit delay counts from the frame on which the view became
                        // centered, since the timer is restarted while it is not.
                        if (!screen.centered) {
                            this.timer = screen.frameTick;
                            break;
                        }
                        if (screen.frameTick - this.timer < 300L) break;
                        screen.confirmed = false;
                        this.step = 2;
                        break;
                    }
                    case 2:
                    {
                        screen.busy = false;
                        // Plays animation id 24 for a critical use or 23 otherwise, once, holding
                        // the last frame at its end.
                        int frameId = this.critical ? 24 : 23;
                        this.source.sprite.setAnimation(this.source.sprite.indexOfAnimation(frameId));
                        this.source.sprite.phase = 1;
                        this.source.sprite.endAction = 8;
                        if (this.critical) {
                            screen.showFlash(5, MainCanvas.colorBackground);
                        }
                        this.step = 3;
                        break;
                    }
                    case 3:
                    {
                        boolean done = false;
                        // Same landing test as in mode 3: flag frame just shown, or animation
                        // ended.
                        int flag = this.source.sprite.getFlag();
                        if (flag >= 0) {
                            if (this.source.sprite.frameCount() - 1 == flag) {
                                done = true;
                            } else if (this.source.sprite.phase == 0) {
                                done = true;
                            }
                        } else if (this.source.sprite.phase == 0) {
                            done = true;
                        }
                        if (!done) break;
                        // apply the value to each target, capped at its maximum hp
                        for (int i = 0; i < this.targets.length; ++i) {
                            // The value is computed afresh for each target and capped so hp does
                            // not rise above stats[6]: hp 30, maximum 40 and value 15 give delta
                            // 10 and hp 40. The label is passed no runner, so it always carries
                            // the hp values.
                            int delta = GameCanvas.computeAttack(this.source, this.card, null, this.critical);
                            if (this.targets[i].hp + delta > this.targets[i].stats[6]) {
                                delta = this.targets[i].stats[6] - this.targets[i].hp;
                            }
                            this.targets[i].hp += delta;
                            ActionRunner.showValueText(this.targets[i], (byte) delta, this.targets[i].hp, null, true);
                        }
                        this.step = 4;
                        break;
                    }
                    case 4:
                    {
                        // Waits for queued global sprites such as the labels to clear before the
                        // source goes back to idle.
                        if (BattleScreen.globalSprites.size() != 0) break;
                        this.source.sprite.playAt(this.source, (byte) 0, true);
                        this.source.sprite.phase = -1;
                        this.step = 5;
                        break;
                    }
                    case 5:
                    {
                        // The screen ends the item use, the source is marked done and the
                        // selection is cleared, all in a single frame.
                        screen.finishItemUse(this.target);
                        this.source.setDone();
                        screen.clearSelection();
                        this.finished = true;
                        break;
                    }
                }
            }
        }
        return this.finished;
    }

    /**
     * Starts walking: step 2 is the pixel movement, and the walk animation is started only for a
     * non-empty path, since an empty one ends on the next frame.
     */
    private final void finish() {
        if (this.instant == 0) {
            screen.targetUnit = this.walker;
        }
        this.step = 2;
        if (this.path.length > 0) {
            this.walker.sprite.playAt(this.walker, (byte) 1, true);
        }
    }

    /**
     * Records one target of a mode 3 action. Its hp is read now as the value to display, so the
     * caller must already have applied the change before adding the unit.
     */
    public final void addUnit(GameCanvas unit, byte result, byte delta, byte effectKind) {
        if (units == null) {
            units = new Vector();
        }
        units.addElement(unit);
        if (results == null) {
            results = new Vector();
        }
        results.addElement(new Byte(result));
        if (deltas == null) {
            deltas = new Vector();
        }
        if (newHps == null) {
            newHps = new Vector();
        }
        deltas.addElement(new Byte(delta));
        newHps.addElement(new Byte(unit.hp));
        if (effects == null) {
            effects = new Vector();
        }
        // Kind 0 adds no effect entry, which is why effects can be shorter than units.
        if (effectKind == 0) {
            return;
        }
        effects.addElement(new Byte(effectKind));
    }

    /* Shows a floating "+n"/"-n" label above the unit, optionally with a hit effect. */
    public static Sprite2 showValueText(GameCanvas unit, byte delta, byte newHp, ActionRunner runner, boolean withEffect) {
        // The sign picks the colour: a positive value gets a leading "+" and colour 2; zero and
        // negative values get colour 1.
        String text = String.valueOf(delta);
        int color = 1;
        if (delta > 0) {
            text = new StringBuffer().append("+").append(text).toString();
            color = 2;
        }
        Sprite2 label = Sprite2.createText(text, -3, (byte) color);
        label.setOffset(unit.sprite.offsetX + 8, unit.sprite.offsetY - 12);
        // The old hp is derived from the new one: newHp 12 with delta -5 gives 17. The byte cast
        // wraps results outside -128..127.
        byte oldHp = (byte) (newHp - delta);
        // The bar values are attached unless a runner is given and its verbose flag is off.
        if (runner == null || runner.verbose) {
            label.bar = new int[3];
            label.bar[0] = oldHp;
            label.bar[1] = newHp;
            label.bar[2] = unit.stats[6];
        }
        BattleScreen.pendingSprites.addElement(label);
        // The optional extra effect sprite is queued at the unit as well.
        if (withEffect) {
            AnimatedSprite fx = AnimatedSprite.createEffect(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 37);
            BattleScreen.pendingSprites.addElement(fx);
        }
        return label;
    }
}
