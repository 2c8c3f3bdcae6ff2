package dorvaTor;

import java.util.Vector;

public final class ActionRunner {
    // the battle screen all runners act on
    public static BattleScreen screen;
    private byte step = 0;
    private byte tick;

    byte maxTicks;
    Item card;

    GameCanvas source;
    GameCanvas target;

    private GameCanvas[] targets;
    byte mode = -1;
    private boolean finished = false;

    byte startX;
    byte startY;

    Vector steps;
    private byte[] path;

    GameCanvas walker;
    GameCanvas pending;
    Menu menu;
    GameCanvas defender;
    private byte pathIndex;
    byte instant;
    short stepSize = 4;
    boolean paused = false;
    boolean playAudio = false;
    boolean centerFirst = true;
    GameCanvas leader;
    private Vector units;
    private Vector results;
    private Vector effects;
    private Vector deltas;
    private Vector newHps;
    byte drained;
    byte leaderHp;
    boolean critical;
    private long timer;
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
        switch (this.mode) {
            case 0:
            {
                // walk the walker along the queued path
                ActionRunner r = this;
                if (r.finished) break;
                // step 0: build the path and move the cursor to the walker
                if (r.step == 0) {
                    r.path = new byte[r.steps.size()];
                    for (int i = 0; i < r.path.length; ++i) {
                        byte[] entry = (byte[]) r.steps.elementAt(i);
                        r.path[i] = entry[0];
                    }
                    r.steps = null;
                    r.walker.clearBusy((byte) 1);
                    if (r.playAudio) {
                        screen.busy = false;
                    }
                    if (!r.centerFirst) {
                        r.finish();
                        break;
                    }
                    if (r.instant == 0) {
                        screen.setCursor(r.walker.tileX, r.walker.tileY);
                    }
                    r.step = 1;
                    break;
                }
                // step 1: wait until the view is centered
                if (r.step == 1) {
                    if (screen.centered) {
                        r.finish();
                    }
                    break;
                }
                // step 2: move pixel by pixel towards the next tile of the path
                if (r.pathIndex < r.path.length) {
                    byte nx = r.walker.tileX;
                    byte ny = r.walker.tileY;
                    byte dir = r.path[r.pathIndex];
                    byte nextDir = dir;
                    for (int s = r.pathIndex; s < r.path.length; ++s) {
                        if (r.path[s] == dir) continue;
                        nextDir = r.path[s];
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
                    short tx = (short) (nx << 4);
                    short ty = (short) (ny << 4);
                    if (tx < r.walker.sprite.offsetX) {
                        r.walker.sprite.drawMode = 1;
                        r.walker.sprite.offsetX -= r.stepSize;
                        if (r.walker.sprite.offsetX <= tx) {
                            r.walker.sprite.offsetX = tx;
                        }
                    } else if (tx > r.walker.sprite.offsetX) {
                        r.walker.sprite.drawMode = 0;
                        r.walker.sprite.offsetX += r.stepSize;
                        if (r.walker.sprite.offsetX >= tx) {
                            r.walker.sprite.offsetX = tx;
                        }
                    } else if (ty < r.walker.sprite.offsetY) {
                        if (nextDir == 3) {
                            r.walker.sprite.drawMode = 1;
                        } else if (nextDir == 1) {
                            r.walker.sprite.drawMode = 0;
                        }
                        r.walker.sprite.offsetY -= r.stepSize;
                        if (r.walker.sprite.offsetY <= ty) {
                            r.walker.sprite.offsetY = ty;
                        }
                    } else if (ty > r.walker.sprite.offsetY) {
                        if (nextDir == 3) {
                            r.walker.sprite.drawMode = 1;
                        } else if (nextDir == 1) {
                            r.walker.sprite.drawMode = 0;
                        }
                        r.walker.sprite.offsetY += r.stepSize;
                        if (r.walker.sprite.offsetY >= ty) {
                            r.walker.sprite.offsetY = ty;
                        }
                    }
                    if (r.walker.sprite.offsetX == tx && r.walker.sprite.offsetY == ty) {
                        r.walker.tileX = nx;
                        r.walker.tileY = ny;
                        ++r.pathIndex;
                    }
                } else {
                    r.walker.state = 0;
                    r.walker.sprite.playAt(r.walker, (byte) 0, true);
                    r.pathIndex = 0;
                    if (r.playAudio) {
                        screen.busy = true;
                    }
                    if (r.playAudio || screen.targetUnit == r.walker) {
                        screen.cursorX = r.walker.tileX;
                        screen.cursorY = r.walker.tileY;
                        screen.cursorSprite.setOffset(r.walker.tileX << 4, r.walker.tileY << 4);
                    }
                    if (screen.targetUnit == r.walker) {
                        screen.targetUnit = null;
                    }
                    r.finished = true;
                }
                r.walker.sprite.setOffset(r.walker.sprite.offsetX, r.walker.sprite.offsetY);
                if (!r.paused) {
                    screen.units = BattleScreen.sortByPosition(screen.units);
                }
            }
            break;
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
                    if (this.pending != null && screen.mode != 20) {
                        screen.setCursor(this.pending.tileX, this.pending.tileY);
                    }
                    this.step = 1;
                    break;
                }
                if (this.step == 1) {
                    if (screen.centered) {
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
                ActionRunner r = this;
                if (r.finished) break;
                if (r.pendingSpawn) {
                    if (r.critical) {
                        screen.startShake(300, false);
                    }
                    for (int i = 0; i < r.units.size(); ++i) {
                        GameCanvas u = (GameCanvas) r.units.elementAt(i);
                        if (u.tileX != r.leader.tileX) {
                            if (r.leader.sprite.drawMode == 0) u.sprite.drawMode = 1;
                            else u.sprite.drawMode = 0;
                        }
                        byte result = ((Byte) r.results.elementAt(i)).byteValue();
                        byte delta = ((Byte) r.deltas.elementAt(i)).byteValue();
                        byte newHp = ((Byte) r.newHps.elementAt(i)).byteValue();
                        if (result != 1) {
                            ActionRunner.showValueText(u, delta, newHp, r, false);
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
                        int ex = u.sprite.offsetX + 8 - (screen.missSet.cellWidth >> 1);
                        int ey = u.sprite.offsetY - 12 - screen.missSet.cellHeight;
                        Sprite2 msg = BattleScreen.createSprite(screen.missSet, ex, ey, 0, 0, -1, 0, (byte) 6);
                        msg.position = -2;
                    }
                    if (r.drained > 0) {
                        ActionRunner.showValueText(r.leader, r.drained, r.leaderHp, r, true);
                    }
                    r.pendingSpawn = false;
                }
                switch (r.step) {
                    case 0:
                    {
                        // mark the acting units and move the cursor to the first target
                        screen.primaryUnit = r.leader;
                        screen.secondaryUnit = screen.unitAt(r.leader.tileX, r.leader.tileY + 1);
                        r.leader.state = 0;
                        for (int i = 0; i < r.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) r.units.elementAt(i);
                            u.state = 0;
                            if (i != 0) continue;
                            screen.companionUnit = u;
                            screen.setCursor(u.tileX, u.tileY);
                        }
                        screen.hoverUnit2 = null;
                        r.timer = screen.frameTick;
                        r.step = 1;
                        break;
                    }
                    case 1:
                    {
                        // once centered, play the leader's action facing the targets
                        if (!screen.centered) break;
                        screen.busy = false;
                        int anim = r.critical ? 4 : 3;
                        r.leader.sprite.playAt(r.leader, (byte) anim, true);
                        r.leader.sprite.phase = 1;
                        for (int i = 0; i < r.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) r.units.elementAt(i);
                            if (u.tileX == r.leader.tileX) continue;
                            if (u.tileX < r.leader.tileX) {
                                r.leader.sprite.drawMode = 1;
                                continue;
                            }
                            r.leader.sprite.drawMode = 0;
                        }
                        if (r.critical) {
                            screen.showFlash(5, MainCanvas.colorBackground);
                        }
                        r.timer = screen.frameTick;
                        r.step = 3;
                        break;
                    }
                    case 3:
                    {
                        // when the leader's animation ends, spawn the effects on each unit
                        boolean done;
                        check: {
                            done = false;
                            int flag = r.leader.sprite.getFlag();
                            if (flag >= 0) {
                                if (r.leader.sprite.frameCount() - 1 == flag) {
                                    done = true;
                                    break check;
                                }
                                if (r.leader.sprite.phase == 0) {
                                    done = true;
                                }
                                break check;
                            }
                            if (r.leader.sprite.phase == 0) {
                                done = true;
                            }
                        }
                        if (!done) break;
                        if (r.effects.size() == 0) {
                            if (!r.pendingSpawn) {
                                r.pendingSpawn = true;
                            }
                            r.step = 4;
                            break;
                        }
                        for (int i = 0; i < r.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) r.units.elementAt(i);
                            byte effectKind = ((Byte) r.effects.elementAt(i)).byteValue();
                            ImageCache.loadByKind(effectKind);
                            AnimatedSprite fx = AnimatedSprite.createEffect(u.sprite.offsetX, u.sprite.offsetY, (byte) 0);
                            int frame = fx.findAnimation(effectKind, r.critical);
                            fx.playing = true;
                            fx.setAnimation(frame);
                            fx.phase = 1;
                            fx.setOffset(u.sprite.offsetX + 8, u.sprite.offsetY + 16);
                            fx.stopAtEnd = true;
                            u.effectSprite = fx;
                        }
                        r.step = 6;
                        break;
                    }
                    case 4:
                    {
                        // wait for the sprites and a short delay, then reset the leader
                        if (r.critical && BattleScreen.globalSprites.size() != 0 || r.leader.sprite.phase > 0 || !r.critical && screen.frameTick - r.timer < 650L)
                            break;
                        r.timer = screen.frameTick;
                        r.leader.sprite.playAt(r.leader, (byte) 0, true);
                        r.leader.sprite.phase = -1;
                        r.step = 5;
                        r.timer = screen.frameTick;
                        break;
                    }
                    case 5:
                    {
                        // wait again, then clear the marked units and finish
                        if (BattleScreen.globalSprites.size() != 0 || screen.frameTick - r.timer < 150L) break;
                        Screen.canvas.clearInput();
                        screen.primaryUnit = null;
                        screen.companionUnit = null;
                        screen.secondaryUnit = null;
                        r.finished = true;
                        break;
                    }
                    case 6:
                    {
                        // wait until an effect is gone or has ended, then go to step 4
                        boolean done = false;
                        for (int i = 0; i < r.units.size(); ++i) {
                            GameCanvas u = (GameCanvas) r.units.elementAt(i);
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
                        if (!r.pendingSpawn) {
                            r.pendingSpawn = true;
                        }
                        r.step = 4;
                    }
                }
                break;
            }
            case 4:
            {
                if (++this.tick < 1) break;
                screen.paintTile(this.startX, this.startY);
                AnimatedSprite bubble = AnimatedSprite.createEffect(this.startX << 4, this.startY << 4, (byte) 40);
                BattleScreen.pendingSprites.addElement(bubble);
                this.finished = true;
                break;
            }
            case 6:
            {
                screen.resolveClash(this.leader, this.defender);
                this.finished = true;
                break;
            }
            case 7:
            {
                // source uses a card on the target (or on every unit in its range)
                ActionRunner r = this;
                switch (r.step) {
                    case 0:
                    {
                        r.source.state = 0;
                        screen.hoverUnit2 = null;
                        screen.activeUnit2 = r.source;
                        screen.setCursor(r.target.tileX, r.target.tileY);
                        if (GameCanvas.getCardValue(r.card, 7) != 0) {
                            r.targets = screen.findUnitsInRange(r.target, -1, -1, (byte) 2, r.card);
                            screen.clearGrid(screen.fogMap, 0);
                            r.source.markRange(screen.fogMap, r.target.tileX, r.target.tileY, -1, -1, r.card);
                        } else {
                            r.critical = MainCanvas.randomBelow(100) < r.source.stats[5];
                            r.targets = new GameCanvas[1];
                            r.targets[0] = r.target;
                        }
                        r.timer = screen.frameTick;
                        r.step = 1;
                        break;
                    }
                    case 1:
                    {
                        if (!screen.centered) {
                            r.timer = screen.frameTick;
                            break;
                        }
                        if (screen.frameTick - r.timer < 300L) break;
                        screen.confirmed = false;
                        r.step = 2;
                        break;
                    }
                    case 2:
                    {
                        screen.busy = false;
                        int frameId = r.critical ? 24 : 23;
                        r.source.sprite.setAnimation(r.source.sprite.indexOfAnimation(frameId));
                        r.source.sprite.phase = 1;
                        r.source.sprite.endAction = 8;
                        if (r.critical) {
                            screen.showFlash(5, MainCanvas.colorBackground);
                        }
                        r.step = 3;
                        break;
                    }
                    case 3:
                    {
                        boolean done = false;
                        int flag = r.source.sprite.getFlag();
                        if (flag >= 0) {
                            if (r.source.sprite.frameCount() - 1 == flag) {
                                done = true;
                            } else if (r.source.sprite.phase == 0) {
                                done = true;
                            }
                        } else if (r.source.sprite.phase == 0) {
                            done = true;
                        }
                        if (!done) break;
                        // apply the value to each target, capped at its maximum hp
                        for (int i = 0; i < r.targets.length; ++i) {
                            int delta = GameCanvas.computeAttack(r.source, r.card, null, r.critical);
                            if (r.targets[i].hp + delta > r.targets[i].stats[6]) {
                                delta = r.targets[i].stats[6] - r.targets[i].hp;
                            }
                            r.targets[i].hp += delta;
                            ActionRunner.showValueText(r.targets[i], (byte) delta, r.targets[i].hp, null, true);
                        }
                        r.step = 4;
                        break;
                    }
                    case 4:
                    {
                        if (BattleScreen.globalSprites.size() != 0) break;
                        r.source.sprite.playAt(r.source, (byte) 0, true);
                        r.source.sprite.phase = -1;
                        r.step = 5;
                        break;
                    }
                    case 5:
                    {
                        screen.finishItemUse(r.target);
                        r.source.setDone();
                        screen.clearSelection();
                        r.finished = true;
                        break;
                    }
                }
            }
        }
        return this.finished;
    }

    private final void finish() {
        if (this.instant == 0) {
            screen.targetUnit = this.walker;
        }
        this.step = 2;
        if (this.path.length > 0) {
            this.walker.sprite.playAt(this.walker, (byte) 1, true);
        }
    }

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
        if (effectKind == 0) {
            return;
        }
        effects.addElement(new Byte(effectKind));
    }

    /* Shows a floating "+n"/"-n" label above the unit, optionally with a hit effect. */
    public static Sprite2 showValueText(GameCanvas unit, byte delta, byte newHp, ActionRunner runner, boolean withEffect) {
        String text = String.valueOf(delta);
        int color = 1;
        if (delta > 0) {
            text = new StringBuffer().append("+").append(text).toString();
            color = 2;
        }
        Sprite2 label = Sprite2.createText(text, -3, (byte) color);
        label.setOffset(unit.sprite.offsetX + 8, unit.sprite.offsetY - 12);
        byte oldHp = (byte) (newHp - delta);
        if (runner == null || runner.verbose) {
            label.bar = new int[3];
            label.bar[0] = oldHp;
            label.bar[1] = newHp;
            label.bar[2] = unit.stats[6];
        }
        BattleScreen.pendingSprites.addElement(label);
        if (withEffect) {
            AnimatedSprite fx = AnimatedSprite.createEffect(unit.sprite.offsetX, unit.sprite.offsetY, (byte) 37);
            BattleScreen.pendingSprites.addElement(fx);
        }
        return label;
    }
}
