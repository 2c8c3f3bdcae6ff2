#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (Python 3 standard library only).

Run from the project root:  python3 tools/gen_data.py
Every file is rebuilt from the tables below; the layouts follow the loaders named in each section.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def b(*v):  # signed/unsigned bytes
    return bytes(x & 0xFF for x in v)


def h(v):  # big-endian short
    return struct.pack('>h', v)


def utf(s):  # DataInput.readUTF (no NULs or surrogates here, so plain UTF-8 is modified UTF-8)
    e = s.encode('utf-8')
    return struct.pack('>H', len(e)) + e


# ---- PNG: 8-bit indexed (ImageCache needs a PLTE chunk), one colour, optionally outline only or translucent
def png(name, w, h_, rgb, outline=False, alpha=255):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    rows = b''
    for y in range(h_):
        line = bytes(0 if outline and 0 < x < w - 1 and 0 < y < h_ - 1 else 1 for x in range(w))
        rows += b'\0' + line
    plte = bytes((0, 0, 0)) + bytes(rgb)
    trns = bytes((0 if outline else 255, alpha))
    put(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h_, 8, 3, 0, 0, 0))
        + chunk(b'PLTE', plte) + chunk(b'tRNS', trns) + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


# ---- Sprite2 set (Sprite2.load): n, cellW, cellH, n x (cell, transform), anchor, no sequences, offsets end 0xFF
def sprite_set(name, n, w, h_, rgb, outline=False):
    put(name + '.sp', b(n, w, h_) + b''.join(b(i, 0) for i in range(n)) + b(0, 0, 0xFF, 0xFF))
    png(name, n * w, h_, rgb, outline)  # one row of n cells, so cols x rows == n


# ---- t.bin (Screen.loadStrings): int n, n x UTF.  Indexes read from every getString/text/formatString call.
S = {0: '1.音乐', 1: '2.剧情对话', 2: '游戏暂停 按*键继续', 3: '确定', 4: '返回', 5: '跳过', 6: '菜单',
     7: '体力', 8: '力量', 9: '防御', 10: '移动', 11: '魔防', 12: '技巧', 13: '速度', 14: '幸运',
     15: '攻击力', 16: '命中', 17: '必杀', 18: '回避', 19: '射程', 20: '等级', 21: '阶级', 22: '（空）',
     23: '通关模式', 25: '开', 26: '关', 27: '载入中...', 28: '暂存退出', 29: '继续游戏', 30: '读取进度',
     31: '新游戏', 32: '游戏设置', 33: '关于', 34: '退出游戏', 35: '游戏帮助', 36: '按任意键开始',
     37: '示例工作室出品', 38: '%U栏', 39: '能力', 40: '物品栏', 41: '打开', 42: '攻击', 43: '法术',
     44: '状态', 45: '交换', 46: '物品', 47: '待机', 48: '使用', 49: '装备', 50: '丢弃', 51: '获得',
     52: '金', 53: '物品栏已满，', 54: '金钱不足！', 55: '已放入%U', 57: '金钱', 58: '商店', 59: '仓库',
     61: '购买', 62: '出售', 63: '部队', 65: '等级提升！', 66: '%U已满！', 67: '第%U回合',
     68: '确定%U%U吗？', 69: '双方都没有物品！', 70: '战斗胜利！', 71: '游戏结束', 72: '重新开始',
     73: '战斗目标', 74: '回到标题', 75: '我方回合', 76: '敌方回合', 77: '制作人员',
     78: '操作：方向键移动光标，OK键确认，右软键返回，左软键打开菜单。',
     79: '移动：选择我方单位显示移动范围，再选择目标格即可移动。移动后按返回键可以撤消。',
     80: '攻击：移动后选择攻击并选定目标。武器有耐久度，用尽后无法使用。',
     81: '物品：伤药可以恢复体力。物品栏最多六件，多余的物品放入仓库。',
     82: '法术：持有治疗杖的单位可以为相邻的友军恢复体力。',
     83: '宝箱与村庄：站在宝箱上选择打开，在村庄待机，可以获得物品或金钱。',
     84: '大地图：在地点上按OK键打开菜单，可以购物、合成、招募、接受任务和存档。',
     85: '胜负：消灭全部敌人即获胜；我方全灭则游戏结束。',
     86: '正在存档...', 89: '秘技', 90: '保存进度', 91: '记录', 92: '覆盖原有记录吗？', 93: '（%U金）',
     94: '取出', 95: '将%U放入仓库吗？', 97: '是', 98: '否', 99: '无法到达该位置！', 100: '详情',
     101: '招募', 102: '部队人数已满！', 103: '解雇', 104: '确定解雇%U吗？', 105: '请布置出战部队',
     106: '主角不能解雇！', 107: '没有可以出战的佣兵。', 108: '请先放下所选单位！',
     109: '至少需要一名出战单位！', 110: '部署完毕，开始战斗吗？', 111: '该位置已有单位！',
     112: '出战人数已达上限！', 113: '是否开启音乐？', 114: '战斗结果', 115: '任务', 116: '（新）',
     117: '任务记录', 119: '合成', 120: '材料', 121: '催化剂', 122: '成功率加成：%U', 123: '最低花费：%U',
     124: '没有可用的物品！', 125: '合成失败，催化剂消失了。', 126: '合成成功', 127: '暂存当前战斗并退出吗？',
     144: '道具商城', 146: '武器即将损坏！', 148: '暂存进度', 150: '游戏简介',
     151: '山贼袭击了边境的村庄。年轻的剑士艾伦和修女莉娜从营地出发，踏上了讨伐之路。'}
STRINGS = [S.get(i, '备用%d' % i) for i in range(152)]  # unused indexes get distinct fillers
assert len(set(STRINGS)) == 152


def t_bin():
    return struct.pack('>i', len(STRINGS)) + b''.join(utf(s) for s in STRINGS)


# ---- fe (MainCanvas.loadLevelData); section order and record layouts as read there
SWORD, STAFF, AXE, POTION, ELIXIR, STEEL, SILVER, STONE = range(8)
F_HEAL = 1 << 28  # staff (Item2.hasFlag(28), with category 2)


def race(id_, price, group, move, item, stats, name):  # Record.readRecord; group = weapon-kind mask
    return b(id_, 0) + h(price) + b(group, move, item) + b(*stats) + utf(name)


def weapon(id_, cat, name, desc, uses, tier, price, stats, flags=0):  # Item2.read, k == 0: links + 9 stat bytes
    return b(id_, cat) + utf(name) + utf(desc) + b(uses, tier) + h(price) + b(0, 0, 0, 0) + b(0, 0) + b(*stats) + b(1) + struct.pack('>i', flags)


def goods(id_, cat, name, desc, uses, tier, price, aux):  # Item2.read, k != 0: 6 aux bytes
    return b(id_, cat) + utf(name) + utf(desc) + b(uses, tier) + h(price) + b(0, 0, 0, 0) + b(1) + b(*aux) + b(1) + struct.pack('>i', 0)


def lst(id_, items):  # item lists, recruit lists, message lists, terrain tables
    return b(id_, len(items)) + b(*items)


def section(records):
    return b(len(records)) + b''.join(records)


def fe():
    races = [race(0, 0, 1, 0, SWORD, (6, 5, 6, 4, 2, 5, 22, 5), '剑士'),
             race(1, 800, 1, 0, SWORD, (5, 4, 5, 4, 1, 3, 20, 5), '佣兵'),
             race(2, 1000, 12, 0, STAFF, (1, 3, 4, 1, 6, 4, 16, 5), '修女'),
             race(3, 0, 2, 0, AXE, (17, 8, 3, 3, 0, 1, 22, 5), '山贼')]
    msgs = [b(0) + utf('领取军饷') + utf('到营地的军需官那里领取五百金的军饷。'),
            b(1) + utf('补充伤药') + utf('为下一场战斗准备三瓶伤药。'),
            b(2) + utf('讨伐山贼') + utf('消灭盘踞在边境的山贼。')]
    # categories: 0 sword, 1 axe, 2 staff (BS.8 heal: tier 2 + flag 28), 6 consumable, 13 catalyst
    # weapon stats: 0 might (staff: heal), 1 crit, 2 hit, 3 weight, 4/5 min/max range, 6 -, 7 area (0 single), 8 effect (0 none)
    items = [weapon(SWORD, 0, '铁剑', '普通的铁制长剑。', 40, 1, 300, (5, 0, 90, 5, 1, 1, 0, 0, 0)),
             weapon(STAFF, 2, '治疗杖', '为相邻的友军恢复十点体力。', 20, 1, 500, (10, 0, 100, 2, 1, 1, 0, 0, 0), F_HEAL),
             weapon(AXE, 1, '铁斧', '沉重的铁斧，威力大但不易命中。', 40, 1, 400, (8, 0, 75, 10, 1, 1, 0, 0, 0)),
             goods(POTION, 6, '伤药', '恢复十点体力。', 3, 1, 100, (0, 0, 10, 0, 0, 0)),
             goods(ELIXIR, 6, '灵药', '恢复三十点体力。', 3, 3, 600, (0, 0, 30, 0, 0, 0)),
             weapon(STEEL, 0, '钢剑', '坚固的钢制长剑。', 30, 3, 900, (8, 0, 80, 8, 1, 1, 0, 0, 0)),
             weapon(SILVER, 0, '银剑', '锋利的银剑，高级武器。', 20, 7, 3000, (13, 5, 85, 7, 1, 1, 0, 0, 0)),
             goods(STONE, 13, '合成石', '合成时放入，提高二十的成功率。', 1, 1, 200, (0, 0, 0, 0, 0, 20))]
    # map tiles: id, terrain table, has alternate; chest {1, opened}, village {2, visited}
    tiles = [b(0, 0, 0), b(1, 1, 0), b(2, 2, 0), b(3, 0, 1, 1, 4), b(4, 0, 0), b(5, 3, 1, 2, 6), b(6, 3, 0)]
    shop = [lst(0, [SWORD, AXE, STAFF, POTION, STONE]), lst(1, [STEEL, SILVER])]  # last list = premium weapons
    recruits = [lst(0, [1, 2])]
    quests = [lst(0, [2, 0, 1])]
    names = b(5) + b''.join(utf(n) for n in ('艾伦', '佣兵', '山贼', '山贼头目', '莉娜'))
    # unit types: typeId, name, portrait, kind (0 hero + two 8-byte patterns, 1 temporary, 2 mercenary, 5 boss)
    # hero patterns: A = personal stat bonus added to the race stats (GameCanvas.updateStats), B unused
    types = [b(0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 2, 0) + b(0) * 8, b(1, 1, 1, 2), b(2, 2, 2, 1), b(3, 3, 2, 5),
             b(4, 4, 3, 0, 0, 1, 1, 0, 1, 1, 0, 0) + b(0) * 8]
    growth = [b(i) + b(*g) for i, g in enumerate([(50, 40, 45, 30, 20, 40, 80, 0), (45, 40, 40, 30, 15, 30, 80, 0),
                                                  (20, 40, 40, 15, 50, 50, 60, 0), (55, 20, 20, 25, 5, 20, 90, 0)])]
    # terrain tables: [A (defence), B (avoid), heal %, move cost per move type 0..1]; the last one is the AI priority row
    terrain = [lst(0, [0, 0, 0, 1, 1]), lst(1, [1, 20, 0, 2, 2]), lst(2, [2, 30, 0, 3, 3]), lst(3, [0, 10, 10, 1, 1]),
               lst(4, [0, 0, 0] + [1] * 16)]
    # world locations: id, item list, recruit list, message list (-1 = none), name; map positions are in Creature.positions
    # location 1 (same spot as 0, never shown) only names battle 1 in case the stage title is Creature.getName(stage id)
    locs = [b(0, -1, 0, 0) + utf('边境营地'), b(1, -1, -1, -1) + utf('山贼据点'), b(2, 0, -1, -1) + utf('河畔小镇')]
    return (section(races) + section(msgs) + section(items) + section(tiles) + section(shop) + section(recruits)
            + section(quests) + names + section(types) + section(growth) + section(terrain) + section(locs))


# ---- all.fr (5-byte layer records: srcX, srcY, w, h, image) and .spr animation sets (AnimatedSprite)
ALL_FR = b(0, 0, 16, 16, 0) + b(0, 0, 16, 16, 1) + b(0, 0, 16, 16, 2)


def spr(layer, anim_ids, frames=1):
    data = b(frames) + b''.join(b(1) + h(layer) + b(-8, -16) for _ in range(frames))
    # the staff casts 23/24 flag frame 0: ActionRunner mode 7 heals once the cast has passed it (endAction 8 never sets phase 0)
    anims = b''.join(b(frames, a, 0 if a in (23, 24) else -1) + b''.join(b(f, 3) for f in range(frames)) for a in anim_ids)
    return data + b(len(anim_ids)) + anims


# ---- scripts (Stage/Track/ScriptTask.read): nFlags, nStages, per stage short size + body; body nTracks, tracks
def op(code, *args):
    out = b(code)
    for a in args:
        out += a if isinstance(a, bytes) else b(a)
    return out


def jump(to): return op(0, h(to))
def cond(code, els, *args): return op(code, h(els), *args)
def say(k, text, optional=False): return op(6, k, 0 if optional else 1, utf(text))


def script(nflags, stages):
    out = b(nflags, len(stages))
    for tracks in stages:
        body = b(len(tracks)) + b''.join(h(len(t)) + b''.join(t) for t in tracks)
        out += h(len(body)) + body
    return out


WORLD_E = script(2, [[
    # fresh game (camp hidden): show the camp and the town (battle 1 starts from the camp's quest 2, track 3)
    [cond(56, 3, 0, 0), op(53, 0, 2), op(53, 2, 1), jump(3)],
    # quests taken in the camp menu (state 1) pay out once (state 2)
    [cond(63, 3, 0, 1), op(39, 0, 6, h(500)), op(62, 0, 2), cond(63, 6, 1, 1), op(24, POTION, POTION, POTION, h(0)),
     op(62, 1, 2), jump(0)],
    # first arrival in the town (op 57): mark it visited and give travel money
    [cond(57, 0, 2), cond(56, 0, 2, 1), op(53, 2, 2), op(39, 0, 6, h(300)), jump(0)],
    # the camp's first quest 讨伐山贼 (taken: state 1) starts battle 1
    [cond(63, 0, 2, 1), op(62, 2, 2), op(54, 1), jump(0)]]])

EV1 = script(4, [[
    # stage 0: walk, dialogue (one optional line), intro + deployment, hand over control, then stage 1 (op 42)
    [op(18, 0, 3, 5, 1, 0, 1), say(0, '山贼就在前面，大家小心！'), say(3, '哼，又来送死的家伙。', True),
     op(11, utf('第一章 边境的山贼\n目标：两回合内消灭全部敌人')), op(41, 0), op(42), op(43)]], [
    # stage 1 (op 42 above): what a suspend save resumes; win when no enemy is left
    [cond(37, 0, 8, 0, h(0)), say(0, '山贼被击退了！'), op(39, 0, 6, h(300)), op(47), op(43)],
    # lose when no own unit is left
    [cond(37, 0, 2, 0, h(0)), op(44), op(43)],
    # retreat (op 55) once turn 2 has ended
    [cond(35, 0, 0, h(2)), op(55), op(43)],
    # turn 2: narration, a gift for Allen, set flag 0 (op 35 sees the turn that just ended: 1)
    [cond(35, 0, 0, h(1)), op(7, 0, utf('艾伦握紧了手中的剑，山贼头目就在眼前。')), op(23, 0, POTION), op(9, 0, 1), op(43)],
    # flag 0 set: supplies arrive in the warehouse
    [cond(30, 0, 1, 0, 0), op(24, POTION, ELIXIR, STONE, h(200)), op(43)]]])

# ---- map m1 (BattleScreen.loadMap): cols, rows, tiles, events, deployX, deployY, rulesC, maxDeploy
MAP = ['000000011000000',
       '000100010022000',
       '000003000002200',
       '000000000000000',
       '001000000000100',
       '000000011000000',
       '000000011000000',
       '000000000000200',
       '000050000000000',
       '000000000001100',
       # rows 10-15: the map fills the battle view (16 rows x 16 px > 300 - 45), as BattleScreen.paintMap expects
       '000100000000000',
       '000000000010000',
       '010000001000000',
       '000000000000010',
       '000001000000000',
       '000000000100000']


def m1():
    cells = b(*[int(c) for row in MAP for c in row])
    events = b(2) + b(1, 5, 2, ELIXIR) + b(2, 4, 8) + struct.pack('>i', 500)  # chest item, village gold
    return b(len(MAP[0]), len(MAP)) + cells + events + b(1, 0, 0, 3)  # the 5x5 deployment zone (1,0)-(5,4)


# ---- units p1 (BattleScreen.readUnits): statMode 1 = stats from the race
def unit(race_id, type_id, side, x, y, items, drop, level=1, ai=0):
    return b(1, race_id, type_id, level, side, 0, ai, 0) + b(*(items + [-1] * (3 - len(items)))) + b(drop, 0, x, y)


P1 = b(11) + b''.join([unit(0, 0, 0, 2, 5, [SWORD], POTION), unit(2, 4, 0, 1, 6, [STAFF], POTION),
                      unit(1, 1, 0, 3, 4, [SWORD], POTION),
                      # six bandits 12+ tiles from the start tiles and the deployment zone, more than two enemy phases
                      # reach (move 5, then a blow): a party that holds back sees the retreat (op 55); one that walks in can fall
                      unit(3, 2, 2, 14, 7, [AXE], POTION), unit(3, 2, 2, 13, 8, [AXE], POTION),
                      unit(3, 2, 2, 14, 9, [AXE], POTION), unit(3, 2, 2, 12, 10, [AXE], POTION),
                      unit(3, 2, 2, 13, 11, [AXE], POTION), unit(3, 2, 2, 11, 11, [AXE], POTION),
                      unit(3, 3, 2, 13, 5, [AXE], STEEL, 3, 2), unit(2, 2, 2, 13, 6, [STAFF], POTION, 1, 2)])  # ai 2: holds its tile


def main():
    os.makedirs(OUT, exist_ok=True)
    put('t.bin', t_bin())
    put('fe', fe())
    put('all.fr', ALL_FR)
    put('world.e', WORLD_E)
    put('ev1', EV1)
    put('m1', m1())
    put('p1', P1)
    put('99.spr', spr(0, [0] + list(range(29, 41)), 2))  # effects: 0, weapon hits 29-36, 37-40
    for i in list(range(100, 120)) + list(range(200, 220)):  # unit sets (and 207, the world marker, anim 0)
        put('%d.spr' % i, spr(1 if i < 200 else 2, range(29), 2))  # 2 frames: showUnitInfo (op 7) sets frame 1
    # Sprite2 sets: name, frames, cell size, colour
    for name, n, w, h_, rgb in [('lchars', 16, 6, 8, (255, 255, 255)), ('chars', 14, 6, 8, (255, 255, 255)),
                                ('mchars', 14, 6, 8, (255, 240, 0)), ('item', 16, 12, 12, (200, 160, 60)),
                                ('letter', 15, 12, 12, (120, 200, 255)), ('buttons', 2, 24, 16, (90, 90, 160)),
                                ('arrow', 2, 12, 12, (255, 255, 255)), ('side_arrow', 2, 12, 12, (255, 255, 255)),
                                ('effud', 2, 8, 8, (255, 80, 0)), ('em', 4, 16, 16, (60, 120, 220))]:
        sprite_set(name, n, w, h_, rgb)
    sprite_set('cursor', 4, 16, 16, (255, 255, 0), outline=True)
    # plain images: name, size, colour
    for name, w, h_, rgb in [('miss', 16, 8, (200, 200, 200)), ('finger', 12, 12, (255, 220, 180)),
                             ('exp', 16, 8, (80, 200, 80)), ('equip', 8, 8, (255, 200, 0)),
                             ('corner_00', 8, 8, (40, 60, 120)), ('splash', 160, 100, (40, 80, 140)),
                             ('title', 160, 40, (200, 60, 40)), ('logo0', 120, 60, (30, 30, 30)),
                             ('world', 240, 272, (70, 130, 60)), ('worldicon', 16, 16, (160, 40, 40)),
                             ('0', 16, 16, (255, 240, 120)), ('1', 16, 16, (40, 90, 220)), ('2', 16, 16, (210, 40, 40)),
                             ('401', 16, 16, (210, 40, 40)), ('402', 16, 16, (170, 30, 30))] + \
                            [('menu_0%d' % i, 8, 8, (60, 90, 160)) for i in (0, 1, 3)] + \
                            [('menubar_0%d' % i, 8, 8, (30, 50, 110)) for i in (0, 1, 2, 3, 5, 6, 7)] + \
                            [('portraits_0%d' % i, 24, 24, c) for i, c in enumerate(
                                [(60, 110, 220), (110, 110, 110), (180, 60, 40), (220, 140, 180)])]:
        png(name, w, h_, rgb)
    png('alpha', 16, 16, (80, 140, 255), alpha=110)  # move range overlay
    for t, rgb in enumerate([(90, 170, 70), (30, 110, 40), (130, 100, 70), (200, 150, 40), (120, 90, 50),
                             (190, 80, 60), (120, 70, 60)]):
        png('map_%02d' % t, 16, 16, rgb)


if __name__ == '__main__':
    main()
