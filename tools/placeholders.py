#!/usr/bin/env python3
"""Writes the game's placeholder data files into src/main/resources: blank flat-colour sheets and
logos, the frame table, the English strings, animations, scenes, tiny level maps, passability,
object tables and short MIDI tunes. Run from the repository root: python3 tools/placeholders.py

Layouts follow Engine's loaders: ints and shorts in files are stored low byte first (the
readInt32LE / readInt16LE swap), values inside animation buffers high byte first."""
import os
import struct
import zlib

OUT = 'src/main/resources'


def i32(v):
    return struct.pack('<i', v)


def i16(v):
    return struct.pack('<h', v)


def utf(s):
    b = s.encode('cp1251')
    return i32(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    write(name + '.png', b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# Sheets: every frame sits at 0,0 of a sheet of one flat colour. Frame number -> (w, h).
narezka = dict((k, (8, 8)) for k in range(83))
narezka.update({1: (4, 28), 4: (4, 4), 5: (6, 6), 6: (4, 4), 7: (4, 4), 8: (4, 4), 11: (8, 32), 12: (32, 32),
                13: (4, 8), 14: (4, 8), 21: (34, 36), 23: (30, 40), 27: (8, 4), 28: (8, 4), 31: (20, 20),
                63: (32, 32), 66: (16, 12), 67: (16, 12), 71: (4, 26), 72: (8, 32), 81: (16, 12), 82: (16, 12)})
narezka.update(dict((k, (24, 24)) for k in range(35, 48)))
narezka.update(dict((k, (16, 16)) for k in (17, 24, 33, 74, 75, 76)))
narezka.update(dict((k, (8, 12)) for k in range(77, 81)))
font = dict((k, (6, 9)) for k in list(range(32)) + list(range(40, 63)) + [65, 66, 76, 77] + list(range(78, 104)))
mini = dict((k, (30, 30)) for k in range(1, 15))
mini.update({22: (16, 16), 24: (24, 8), 26: (8, 24), 30: (8, 8), 31: (8, 8), 32: (8, 8), 33: (8, 16), 34: (16, 8),
             35: (8, 8), 48: (8, 8), 49: (8, 8), 50: (8, 8)})
geimboi = dict((k, (4, 16)) for k in range(3, 12))
geimboi.update({1: (6, 16), 2: (6, 16), 12: (8, 4), 13: (8, 4), 14: (8, 8), 15: (6, 6), 16: (6, 6)})
# Geroi-anim: 0 player, 1 drop, 2 marker, 3 marker on an enemy, 4 companion, 5 trap, 6 duel player, 7 scene
# figure, 8 a turning card, 9 the minigame cursor, 10 the timer's marker.
hero = {0: (16, 24), 1: (8, 8), 2: (20, 20), 3: (24, 24), 4: (12, 12), 5: (10, 10), 6: (24, 32), 7: (16, 24),
        8: (30, 30), 9: (10, 10), 10: (6, 6)}
enemies = {0: (16, 24), 1: (24, 32)}   # vragi: enemy, duel enemy
decor = {0: (16, 16), 1: (12, 12), 2: (10, 10)}   # dekor: decoration, prop, trigger and exit marker
tiles = {0: (16, 16)}   # set2: the one ground tile of every map
SHEETS = [('narezka', narezka, (74, 90, 138)), ('shrift_rus', font, (224, 224, 224)), ('mini', mini, (160, 96, 48)),
          ('geimboi', geimboi, (112, 112, 112)), ('Geroi-anim', hero, (208, 176, 64)), ('set2', tiles, (58, 106, 58)),
          ('vragi', enemies, (176, 48, 48)), ('dekor', decor, (128, 80, 160))]


def sheets():
    out = utf('gfx') + i32(len(SHEETS))
    for name, frames, rgb in SHEETS:
        out += utf(name + '.png') + i32(len(frames))
        for k in sorted(frames):
            out += i32(k) + i32(0) + i32(0) + i32(frames[k][0]) + i32(frames[k][1])
        png(name, max(w for w, h in frames.values()), max(h for w, h in frames.values()), rgb)
    write('gfx.obj', out)
    for name, rgb in (('logo_shamrock', (40, 140, 60)), ('logo_cp', (40, 80, 160)), ('logo_mts', (190, 40, 40))):
        png(name, 120, 60, rgb)
    png('cover', 240, 320, (90, 30, 30))


# Animation buffers. A slot: header length, then type, parameter, cursor count 3, the offset table's
# place (10), the name's place (16, for both readers), three cursors, offsets of the x, y and
# visibility tracks, the name; then the tracks.
def track(kind, keys, big, texts=None):
    out = bytes([kind, 0, len(keys)])
    for t, v in keys:
        out += struct.pack('>ii', t, v) if big else struct.pack('Bb', t, v)
    if texts is not None:
        out += bytes([len(texts)])
        for t, s in texts:
            out += struct.pack('>i', t) + bytes([len(s)]) + s.encode('ascii')
    return out


def slot(kind, param, name, tracks):
    nm = name.encode('ascii')
    offsets, body = [], b''
    for t in tracks:
        offsets.append(len(body))
        body += t
    header = bytes([kind]) + struct.pack('>h', param) + bytes([3, 10, 16, 16, 0, 0, 0])
    header += b''.join(struct.pack('>h', o) for o in offsets) + bytes([len(nm)]) + nm
    return bytes([len(header)]) + header + body


def sprite(frame, xs, ys, big=False, vis=((0, 1),), name='S'):
    return slot(1, frame, name, [track(0, xs, big), track(0, ys, big), track(1, vis, big)])


def table(buffers, kind):
    out = i32(len(buffers))
    for name, size, slots, marker in buffers:
        offsets, body = [], b''
        for s in slots:
            offsets.append(len(body))
            body += s
        out += utf(name) + bytes([kind]) + i16(size) + i32(len(offsets)) + b''.join(i16(o) for o in offsets)
        out += i32(len(body)) + body + i16(marker)
    return out


def anm2(file, sheet, buffers):
    write(file, i32(30) + bytes([50]) + utf('anim') + utf(sheet + '.png') + table(buffers, 0))


def still(name, frame, w, h, size, dx=0, dy=0):
    return (name, size, [sprite(frame, [(0, -w // 2 + dx)], [(0, -h + dy)])], -1)


def unit_file(file, sheet, frame, w, h, indexes):
    """Animations of a unit, named by index: 0-3 stand, 4-7 walk, 8-11 strike, 12-15 hit, 16 death,
    17 held, 18 placing, 19 stunned, 21-24 throwing (by direction 1 down, 2 up, 3 left, 4 right)."""
    buffers = []
    for i in indexes:
        if 4 <= i <= 7:
            buffers.append(('%d' % i, 4, [sprite(frame, [(0, -w // 2)], [(0, -h), (2, -h - 2), (4, -h)])], -1))
        elif 8 <= i <= 11 or 21 <= i <= 24:
            step = [(0, 4), (0, -4), (-4, 0), (4, 0)][(i - 8) % 4 if i < 12 else i - 21]
            buffers.append(('%d' % i, 7, [sprite(frame, [(0, -w // 2), (3, -w // 2 + step[0]), (7, -w // 2)],
                                                 [(0, -h), (3, -h + step[1]), (7, -h)])], -1))
        elif i == 16:
            buffers.append(still('16', frame, w, h, 10, 0, h // 2))
        else:
            buffers.append(still('%d' % i, frame, w, h, 6 if 12 <= i <= 19 else 1))
    anm2(file, sheet, buffers)


def duel_file(file, sheet, frame):
    buffers = []
    for i in range(14):
        forward = 1 if i % 2 else -1   # odd animations face right (direction 4)
        if 2 <= i <= 7:
            reach = forward * (4 + 4 * (i // 2))
            buffers.append(('%d' % i, 8, [sprite(frame, [(0, -12), (4, -12 + reach), (8, -12)], [(0, -32)])], -1))
        else:
            buffers.append(still('%d' % i, frame, 24, 32, [1, 1, 0, 0, 0, 0, 0, 0, 6, 6, 10, 10, 8, 8][i],
                                 0, 16 if i in (10, 11) else 0))
    anm2(file, sheet, buffers)


def animations():
    unit_file('player.anm2', 'Geroi-anim', 0, 16, 24, list(range(19)) + list(range(21, 25)))
    for kind in range(1, 6):
        unit_file('enemy%d.anm2' % kind, 'vragi', 0, 16, 24, list(range(20)))
    anm2('drop.anm2', 'Geroi-anim', [still('0', 1, 8, 8, 1)])
    anm2('marker.anm2', 'Geroi-anim', [still('0', 2, 20, 20, 1, 0, 10), still('1', 3, 24, 24, 1, 0, 12)])
    anm2('companion.anm2', 'Geroi-anim', [still('0', 4, 12, 12, 1)])
    anm2('trap.anm2', 'Geroi-anim', [still('0', 5, 10, 10, 1)])
    anm2('prop.anm2', 'dekor', [still('0', 1, 12, 12, 1)])
    for level in range(1, 14):
        anm2('decor%d.anm2' % level, 'dekor', [still('0', 0, 16, 16, 1)])
    duel_file('duel_player.anm2', 'Geroi-anim', 6)
    duel_file('duel_enemy.anm2', 'vragi', 1)
    anm2('vse.anm2', 'dekor', [('257', 10, [sprite(2, [(0, -5)], [(0, -5)], vis=((0, 1), (6, 0)))], -1)])
    # Menu arrows: "2" and "4" left of the popup, "1" and "3" right; the open popup's pair sways.
    anm2('strel.anm2', 'narezka', [('1', 10, [sprite(80, [(0, -8), (5, -5), (10, -8)], [(0, -6)])], -1),
                                   ('2', 10, [sprite(80, [(0, 0), (5, -3), (10, 0)], [(0, -6)])], -1),
                                   ('3', 1, [sprite(80, [(0, -8)], [(0, -6)])], -1),
                                   ('4', 1, [sprite(80, [(0, 0)], [(0, -6)])], -1)])
    # Minigame: 1 a card opening, 2 closing, 3 the timer's marker, 4 the cursor, 5 a matched card vanishing.
    anm2('mini.anm2', 'Geroi-anim', [('1', 5, [sprite(8, [(0, 0)], [(0, 0)])], -1),
                                     ('2', 5, [sprite(8, [(0, 0)], [(0, 0)])], -1),
                                     ('3', 1, [sprite(10, [(0, -3)], [(0, -6)])], -1),
                                     ('4', 10, [sprite(9, [(0, 0)], [(0, 0)], vis=((0, 1), (7, 0)))], -1),
                                     ('5', 6, [sprite(8, [(0, 0), (6, 15)], [(0, 0), (6, 15)])], -1)])


# Levels: 24 x 28 cells of 16 px; the outer ring and a wall across the middle with one gap are blocked
# (no tile, passability 3); a pond (passability 1) blocks walking but not sight.
COLS, ROWS = 24, 28


def cell(level, c, r):
    if c in (0, COLS - 1) or r in (0, ROWS - 1) or (r == 14 and c not in (11, 12)):
        return 3
    if 18 <= c <= 20 and 5 <= r <= 7:
        return 1
    return 0


def level_map(name):
    tiles_ = b''.join(bytes([c * 2, r * 2, 0]) for r in range(ROWS) for c in range(COLS) if cell(0, c, r) != 3)
    write(name + '.map', bytes([1]) + utf('map') + utf(name) + utf('set2.png') + i32(len(tiles_)) + tiles_
          + i32(0) + i32(0))


def passability(keys):
    out = i32(1) + i32(len(keys))
    for key in keys:
        bits = [cell(0, c, r) for r in range(ROWS) for c in range(COLS)]
        packed = bytes((bits[i] << 6) | (bits[i + 1] << 4) | (bits[i + 2] << 2) | bits[i + 3] for i in range(0, len(bits), 4))
        out += utf(key) + i32(COLS) + i32(ROWS) + i32(2) + i32(16) + i32(len(packed)) + packed
    write('prox.pass', out)


def row(kind, key, x, y, extra=b''):
    return i32(kind) + utf(key) + i32(x) + i32(y) + extra


def path_row(key, x, y, points):
    return row(4, key, x, y, i32(0) + i32(len(points)) + b''.join(i16(px) + i16(py) for px, py in points))


def objects(level):
    timed = level == 4
    rows = [row(1, '1 %d 0 %d' % (2 if timed else 1, 100 + level if level < 13 else 0), 48, 64),
            row(3, '2 %d %d' % (20 if timed else 0, 200 + level), 336, 400, i32(16) + i32(16)),
            row(3, '3 1 1 0 0 %d' % (300 + level), 192, 300, i32(12) + i32(12)),
            row(3, '3 2 0 2 0 %d' % (320 + level), 64, 400, i32(12) + i32(12)),
            row(1, '4 1 1 1 0', 192, 96),
            path_row('4 2 3 2 0', 80, 330, [(0, 0), (120, 0), (120, 60)]),
            row(1, '4 4 1 3 0', 300, 300),
            row(1, '4 3 1 4 20', 300, 150),
            row(1, '5 1 1', 120, 40), row(1, '5 1 2', 250, 420),
            row(1, '6 10 0 0', 150, 40)]
    return rows


def duel_table(index):
    return [row(1, '0 4 100 10 20 50 80 30 50 40', 150, 250),
            row(1, '1 3 %d 8 25 55 85 30 40 35' % (80 + 20 * index), 220, 250),
            row(1, '2 0 0', 185, 250)]


def geometry():
    tables = [('%d' % n, objects(level)) for level, n in zip(range(1, 14), (1, 91, 2, 3, 4, 5, 9, 6, 7, 92, 8, 10, 93))]
    tables += [(n, duel_table(i)) for i, n in enumerate(('11', '13', '12', '14', '15'))]
    out = i32(len(tables))
    for name, rows in tables:
        out += utf(name) + i32(len(rows)) + b''.join(rows)
    write('nachin.geo', out)


LEVEL_MAPS = ['level_1', 'level_91', 'level_2', 'level_3', 'level_4', 'level_5', 'level_5', 'level_6', 'level_6',
              'level_92', 'level_7', 'level_8', 'level_8']
# level -> (opening scene, closing scene), as GameScreen.levelScenes has them
OPENING = {1: 1, 2: 9, 5: 12, 11: 37}
CLOSING = {1: 8, 3: 4, 5: 15, 6: 18, 9: 35, 12: 32}
UNITS_ANIMATIONS = ['player.anm', 'enemy1.anm', 'enemy2.anm', 'enemy3.anm', 'enemy4.anm', 'enemy5.anm', 'drop.anm',
                    'marker.anm', 'companion.anm', 'trap.anm', 'prop.anm', 'duel_player.anm', 'duel_enemy.anm',
                    'vse.anm']


def scene(sid, frames, path, texts, labels=()):
    """A scene of `frames` 50 ms frames: the camera marker walks `path`, a figure walks beside it, the
    text frames open dialog boxes ("layout string-index"), "L " labels place units at the end."""
    marker = slot(2, 0, 'M', [track(0, [(t, x) for t, x, y in path], True), track(0, [(t, y) for t, x, y in path], True),
                              track(1, [(0, 1)], True)])
    figure = sprite(7, [(t, x + 20) for t, x, y in path], [(t, y - 24) for t, x, y in path], True)
    slots = [marker, figure]
    if texts:
        text = track(2, [(t, 0) for t, s in texts], True, texts)
        slots.append(slot(4, 0, 'T', [text, text, text]))
    for name, x, y in labels:
        slots.append(slot(2, 0, name, [track(0, [(0, x)], True), track(0, [(0, y)], True), track(1, [(0, 0)], True)]))
    return ('%d' % sid, frames * 50, slots, 0)


def scenes():
    buffers, names = [], {}
    buffers.append(scene(1, 60, [(0, 60, 120), (60, 200, 160)], [(5, '1 0'), (20, '2 1'), (35, '0 2')]))
    names['1'] = 'level_1.map'
    for level, sid in list(OPENING.items()) + list(CLOSING.items()):
        if sid != 1:
            buffers.append(scene(sid, 40, [(0, 100, 100), (40, 180, 200)], [(10, '1 %d' % (sid % 100))]))
        names['%d' % sid] = LEVEL_MAPS[level - 1] + '.map'
    for level in range(1, 13):
        buffers.append(scene(100 + level, 40, [(0, 48, 64), (40, 120, 120)], [(10, '1 %d' % (20 + level))],
                             [('L 0 0 4 0', 56, 72), ('L 1 1 2', 192, 110)]))
    for level in range(1, 14):
        buffers.append(scene(200 + level, 20, [(0, 336, 400), (20, 336, 380)], []))
        buffers.append(scene(300 + level, 30, [(0, 192, 300), (30, 200, 300)], [(5, '2 %d' % (40 + level))]))
        buffers.append(scene(320 + level, 30, [(0, 64, 400), (30, 80, 400)], [(5, '0 %d' % (60 + level))]))
    out = i32(31) + utf('scenes') + utf('Geroi-anim.png') + i32(len(names))
    for k in sorted(names):
        out += utf(k) + utf(names[k])
    out += bytes([len(UNITS_ANIMATIONS)]) + b''.join(utf(n) for n in UNITS_ANIMATIONS) + table(buffers, 50)
    write('Mylt.mov2', out)


STRINGS = {
    0: 'Wolfhound: the road is long.', 1: 'Stranger: the forest is not safe.', 2: 'They set off at dawn.',
    114: 'Hint: walk with 1-9, strike with 5.', 115: 'Hint: turn cards in pairs.', 116: 'Hint: survive until the gate opens.',
    117: 'Hint: the duel is near.', 118: 'Hint: use the trap.', 119: 'Hint: enemies come back.',
    120: 'Hint: hooks fly far.', 121: 'Hint: stay out of sight.', 122: 'Hint: find the trigger.',
    123: 'Hint: the last fight.', 124: 'Show hints?', 125: 'Hints are on.', 126: 'Two enemies are near: fight one at a time.',
    127: 'An enemy is near: face him and press 5.', 128: 'A marked place: walk in, or press 5 there.',
    129: 'No weapon to choose here.', 130: 'No ammo left.', 131: 'New game', 132: 'Help', 133: 'Options',
    134: 'About', 135: 'Exit', 136: 'Quit', 137: 'Select', 138: 'Yes', 139: 'No', 140: 'Back', 141: 'Next',
    142: 'Ok', 143: 'Menu', 144: 'Pause', 145: 'Skip', 146: 'Time', 147: 'Level', 148: 'Loading',
    149: 'Play with sound?', 150: 'Exit the game?', 151: 'Continue', 152: 'Restart', 153: 'Level hint', 154: 'Help',
    155: 'Options', 156: 'Menu', 157: 'Sound', 158: 'Vibration', 159: 'Score', 160: 'on', 161: 'off',
    162: 'Keys: 1-9 and the arrows walk in eight directions for as long as the key is held. Walls and water stop you, '
         'and the camera follows wherever you go. Marked places show where something is to be done: walk in, or '
         'stand there and press 5. When every required place is done the way out opens and its marker shows; some '
         'ways out stay shut until their time has run. Enemies stand guard or walk their rounds; they see you along '
         'open lines, chase you, strike when near and walk back when they lose you. A struck or fallen enemy leaves '
         'something behind, and some of them come back after a while. Between the lands wait a game of cards and '
         'duels with strong foes.', 163: 'Find the pairs: 2, 4, 6, 8 move, 5 turns a card. 0 gives up.',
    164: 'Duel: 5 strikes with the power of your bar. 0 gives up.', 165: 'You have lost.',
    166: '5 or fire strikes the way you face, once every half second. Face an enemy in reach to hurt him.',
    167: 'The left soft key pauses: continue, restart, the level hint, help, options or the main menu.',
    168: 'The right soft key chooses a weapon: 4 and 6 pick a slot, 5 takes aim, the keys steer the mark and 5 '
         'fires at the enemy under it. The trap stuns, the friend holds him, the hook kills.'}


def strings():
    count = 169
    out = struct.pack('>H', count)
    for i in range(count):
        out += STRINGS.get(i, 'Story line %d.' % i).encode('ascii') + b'\x00'
    write('en.str', out)


def midi():
    # eight notes of two seconds each (four beats at 120 beats a minute, 96 ticks a beat)
    events = b''.join(b'\x00\x90' + bytes([n, 64]) + b'\x83\x00\x80' + bytes([n, 0]) for n in (60, 62, 64, 65, 67, 65, 64, 62))
    events += b'\x00\xff\x2f\x00'
    data = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events
    for name in ('menu', 'mission', 'lose', 'miniwin', 'battle', 'win'):
        write(name + '.mid', data)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    sheets()
    animations()
    for name in sorted(set(LEVEL_MAPS)):
        level_map(name)
    passability(['1', '91', '2', '3', '4', '5', '6', '94', '92', '7', '8', '93'])
    geometry()
    scenes()
    strings()
    midi()
