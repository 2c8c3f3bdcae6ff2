package dorvaTor;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends Screen {
    public Sprite equipSprite;
    public Sprite2 cornerSet;
    public Sprite2 iconSet2;
    public Sprite2 attackMarker;
    public Sprite2 hoverMarker;
    public Sprite2 cameraView;
    public Vector units = new Vector();
    public GameCanvas activeUnit2;
    public GameCanvas targetUnit;
    public GameCanvas hoverUnit2;
    public GameCanvas targetUnit2;
    public GameCanvas pendingUnit2;
    public int selectedIndex;
    public GameCanvas[] candidates;
    public int screenWidth2;
    public int viewHeight;
    private int focusX;
    private int focusY;
    public byte mode;
    public byte[] sideOfType = {0, 0, 1};
    public byte activeSide;
    public boolean busy;
    public boolean confirmed;
    private int mapOffsetX;
    private int mapOffsetY;
    public int cursorX;
    public int cursorY;
    public Item currentItem;
    private Item chosenCommand;
    public byte[][] tileMap;
    public int mapHeight;
    public int cols;
    private int mapPixelWidth;
    private int mapPixelHeight;
    public byte[][] fogMap;
    private byte[][] fogGrid;
    private int columns;
    private int scrollIndex;
    private int lineHeight;
    private static short fadeLevel;
    private String[] lines;
    private int pauseTicks;
    private Sprite pendingMenu;
    private GameCanvas pendingUnit;
    public static Vector pendingSprites = new Vector();
    private int[] counters;
    private int minStep;
    private int maxStep;
    public boolean centered;
    private GameCanvas[][] unitGrid;
    private byte aiState;
    private int bestX;
    private int bestY;
    private GameCanvas bestAttackTarget;
    private GameCanvas bestSupportTarget;
    private GameCanvas[] ownUnits;
    private GameCanvas[] enemyUnits;
    private GameCanvas focusUnit;
    private int[][] scores;
    private int maxScore;
    private int targetX;
    private int targetY;
    private boolean[] dirtyColumns;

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
            if (pendingMenu != null) {
                pendingMenu.drawWithAnchor(graphics, 0, screenHeight, 36);
            }
        }
        if (pauseTicks > 0) {
            return;
        }
        if (fadeLevel >= 108) {
            return;
        }
        int rows = lines.length - scrollIndex;
        int y = 0;
        if (rows < columns) {
            y = (columns - rows) * lineHeight >> 1;
        }
        for (int row = 0; row < columns; row++) {
            int color = MainCanvas.colorWhite;
            if (fadeLevel < 24) {
                color = blendColor(MainCanvas.mode, color, fadeLevel, 24);
            }
            if (fadeLevel >= 84 && fadeLevel < 108) {
                color = blendColor(color, MainCanvas.mode, fadeLevel - 84, 24);
            }
            graphics.setColor(color);
            if (row + scrollIndex < lines.length) {
                graphics.drawString(lines[row + scrollIndex], centerX, y, 17);
            }
            y += lineHeight;
        }
    }

    public static Sprite2 createSprite(Sprite2 originSprite, int centerX, int centerY, int duration, int option, int phase, int counterIndex, byte flags) {
        int state = 6;
        int duration2 = 0;
        int phase2 = -1;
        int unusedCount = 0;
        int anchorY = 0;
        int anchorX = 0;
        Sprite2 copy = originSprite;
        Object placeholder = null;
        Sprite2 sprite;
        if (copy != null) {
            sprite = new Sprite2(copy);
        } else {
            sprite = new Sprite2(0, 0);
        }
        sprite.state = (byte) state;
        sprite.phase = phase2;
        sprite.duration = (short) duration2;
        sprite.anchorX = (byte) anchorX;
        sprite.anchorY = (byte) anchorY;
        sprite.counter = 0;
        sprite.stopAtEnd = true;
        Sprite2 created = sprite;
        sprite.setOffset(centerX, centerY);
        pendingSprites.addElement(created);
        return created;
    }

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

    private static byte computeTileCode(int x, int y) {
        if (TileInfo.getValueAt(x, y, (byte) 0) == 0) {
            return -1;
        }
        byte value;
        return value = TileInfo.getValueAt(x, y, (byte) 1);
    }

    public final boolean canUseCommand(GameCanvas unit, Item item) {
        if (unit != null && item != null) {
            if (unit.addCardToHand(item)) {
                showPopup(Screen.getString(51), item.template.name, unit,
                        iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
                return true;
            }
            if (Item.needsTarget(item)) {
                showPopup(Screen.getString(51),
                        new StringBuffer().append(item.template.name).append("\n").append(Screen.getString(53)).append(Screen.formatString(55, Screen.getString(59)))
                        .toString(), unit, iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
                return true;
            }
            showPopup(null, Screen.formatString(66, Screen.getString(59)), unit,
                    iconSet2.frames[GameCanvas.getCardType(item)], MainCanvas.colorYellow, -1);
            return false;
        }
        return false;
    }

    private void setFlag(int counter, int mask) {
        counters[2] |= 1 << mask;
    }

    public final void centerOnTile(int x, int y) {
        setCursor(x, y);
        setViewTarget((x << 4) + 8, (y << 4) + 8);
    }

    private void setViewTarget(int scanlineOffset, int rangeWidth) {
        mapOffsetX = clampScrollX(scanlineOffset);
        mapOffsetY = clampScrollY(rangeWidth);
    }

    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        cameraView.setOffset(x << 4, y << 4);
        hoverUnit2 = unitAt(cursorX, cursorY);
    }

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

    private int clampScrollX(int frame) {
        int offset;
        if (mapPixelWidth > screenWidth2) {
            if ((offset = focusX - frame) > 0) {
                offset = 0;
            } else if (offset < screenWidth2 - mapPixelWidth) {
                offset = screenWidth2 - mapPixelWidth;
            }
        } else {
            offset = (screenWidth2 - mapPixelWidth) / 2;
        }
        return offset;
    }

    private int clampScrollY(int anchor) {
        int offset;
        if (mapPixelHeight > viewHeight) {
            if ((offset = focusY - anchor) > 0) {
                offset = 0;
            } else if (offset < viewHeight - mapPixelHeight) {
                offset = viewHeight - mapPixelHeight;
            }
        } else {
            offset = (viewHeight - mapPixelHeight) / 2;
        }
        return offset;
    }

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
        BattleScreen self = this;
        unitGrid = null;
        self.unitGrid = new GameCanvas[self.cols][self.mapHeight];
        int size = self.units.size();
        for (int index = 0; index < size; index++) {
            GameCanvas other;
            if (!(other = (GameCanvas) self.units.elementAt(index)).isBusy((byte) 1)) {
                byte unitX;
                byte unitY;
                if (other.state == 1) {
                    unitX = other.targetX;
                    unitY = other.targetY;
                } else {
                    unitX = other.tileX;
                    unitY = other.tileY;
                }
                self.unitGrid[unitX][unitY] = other;
            }
        }
        ownUnits = findUnitsOfSide(-1, -1, activeSide);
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
                if (sideOfType[target.side] == sideOfType[activeSide]) {
                    GameCanvas[] neighbors = findUnitsInRange(target, 1, 3, (byte) 0, null);
                    for (int k = 0; k < neighbors.length; k++) {
                        if (neighbors[k].state != 4) {
                            scores[scoreRow][2] += GameCanvas.getAttackScore(neighbors[k], neighbors[k].tileX, neighbors[k].tileY, target);
                        }
                    }
                }
                if (scores[scoreRow][2] > 0) {
                    scores[scoreRow][4] += GameCanvas.getAttackScore(target, target.tileX, target.tileY, null);
                    scores[scoreRow][4] += target.counter;
                    if (scores[scoreRow][2] > maxScore) {
                        maxScore = scores[scoreRow][2];
                    }
                    scores[scoreRow][3] = Math.abs(target.tileX - unit.tileX) + Math.abs(target.tileY - unit.tileY);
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
            if (bestIndex < ownUnits.length) {
                ownUnits[bestIndex].counter += bonus;
            } else {
                enemyUnits[bestIndex - ownUnits.length].counter += bonus;
            }
            targetX = scores[bestIndex][0];
            targetY = scores[bestIndex][1];
            clearGrid(fogGrid, 0);
            GameCanvas.floodFill(fogGrid, targetX, targetY, 10, -1, unit.race.moveTable, activeSide, false, unit.race.moveType);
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
            if (GameCanvas.canPlay(unit, card, (byte) 0)) {
                buffCard = card;
            }
            if (!GameCanvas.canPlay(unit, card, (byte) 3)) {
                targetedCard = null;
            }
            if (card.getTier() == 2 && unit.addGold(card.getTier()) && card.template.hasAbility(28) && !card.template.hasAbility(25)) {
                healCard = card;
            }
            int rowCount = fogMap.length;
            for (int y = 0; y < rowCount; y++) {
                int colCount = fogMap[y].length;
                for (int x = 0; x < colCount; x++) {
                    GameCanvas occupant;
                    if (fogMap[y][x] > 0 && ((occupant = unitAt(x, y)) == null || occupant == unit) && (unit.level != 2 || occupant == unit)) {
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
        if (unit.level == 1) {
            if (bestAttackTarget == null && bestSupportTarget == null) {
                bestX = unit.tileX;
                bestY = unit.tileY;
            } else {
                unit.level = 0;
            }
        }
        if (bestCardIndex != -1) {
            unit.playCard((Item) unit.hand.elementAt(bestCardIndex));
        }
        focusUnit = null;
        GameCanvas occupant;
        if ((occupant = unitAt(bestX, bestY)) != null && occupant != unit) {
            focusUnit = occupant;
            aiState = 0;
            return;
        }
        int dx = Math.abs(unit.tileX - cursorX);
        int dy = Math.abs(unit.tileY - cursorY);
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
        if (targetX != -1) {
            if (fogGrid[y][x] > 0) {
                score = 0 + (100 + 100 * fogGrid[y][x] / 10);
            } else {
                int before = Math.abs(targetX - unit.tileX) + Math.abs(targetY - unit.tileY);
                int after = Math.abs(targetX - x) + Math.abs(targetY - y);
                if (unit.stats[7] > 0) {
                    score = 0 + 100 * (before - after) / unit.stats[7];
                }
                if (TileInfo.lookupValue(unit.race.moveTable, x, y) <= 1) {
                    score += 20;
                }
            }
        }
        if (target != null) {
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
                if (!target.canAttack(card, unit, x, y)) {
                    score += GameCanvas.getAttackScore(unit, x, y, target) * 5;
                } else {
                    score += GameCanvas.getAttackScore(unit, x, y, target) * 9 / 2 - GameCanvas.getAttackScore(target, x, y, unit);
                }
                if (card != null) {
                    int temp;
                    score = (temp = score + GameCanvas.getCardValue(card, 0) * 10) + GameCanvas.getCardValue(card, 1);
                }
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
        if (card != null && (auxValue = GameCanvas.getCardAux(card, 2)) > 0) {
            int missing;
            if ((missing = unit.stats[6] - unit.hp) >= auxValue) {
                score += 5000;
            }
            score += 40 + missing * 150;
        }
        int base;
        int total = (base = score + (TileInfo.getFirstValue(x, y) << 3)) + TileInfo.getSecondValue(x, y);
        if (unit.hp < unit.stats[6] && TileInfo.getThirdValue(x, y) > 0) {
            total += unit.stats[6] - unit.hp;
        }
        if (fogGrid[y][x] > 0) {
            int fog = fogGrid[y][x];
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
            total += 20 * (Math.abs(x - unit.tileX) + Math.abs(y - unit.tileY)) / unit.stats[7];
        }
        return total;
    }
}
