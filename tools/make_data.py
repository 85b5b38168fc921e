#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/bin: map.bin (TileMap.loadMap's layout),
fs<i>.bin (FrameSet.load's layout, one per frame set), scenes.bin (GameCanvas.loadScene's layout)
and back<n>.png. The art is placeholder: each sheet is one plain colour.
Run from the repository root: python3 tools/make_data.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "bin")


def png(w, h, rgb, shape=None):
    """A PNG of one colour; shape(x, y) False leaves a pixel transparent."""
    rows = b"".join(b"\0" + b"".join(bytes(rgb) + (b"\xff" if shape is None or shape(x, y) else b"\0")
                                     for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def sheet(w, h, rgb, shape=None):
    """SpriteSheet.read's layout: frame width and height, PNG length, PNG data."""
    data = png(w, h, rgb, shape)
    return struct.pack(">hhi", w, h, len(data)) + data


def table(items):
    """A count byte, count + 1 offsets from the end of the offset table, then the items."""
    out, offsets = b"", [0]
    for item in items:
        out += item
        offsets.append(len(out))
    return struct.pack(">b", len(items)) + b"".join(struct.pack(">i", o) for o in offsets) + out


# Layer 0 tiles, and the flag codes TileMap.loadMap turns into tile types 1, 2, 8, 13 and 4.
GROUND, PLATFORM, SPIKES, SLOPE_UP, SLOPE_DOWN = 0, 1, 2, 3, 4
CODES = {GROUND: 2, PLATFORM: 3, SLOPE_UP: 4, SLOPE_DOWN: 5, SPIKES: 6}


def build_map(cols, slope, platform, pit, walls):
    rows = 16
    cells = [[-1] * cols for _ in range(rows)]
    for c in range(cols):
        for r in range(10, rows):
            cells[r][c] = -1 if c in (pit, pit + 1) else GROUND
    for r in range(rows):
        cells[r][0] = GROUND
    cells[rows - 1][pit] = cells[rows - 1][pit + 1] = SPIKES
    cells[9][slope], cells[9][slope + 1], cells[9][slope + 2] = SLOPE_UP, GROUND, SLOPE_DOWN
    for c in range(platform, platform + 3):
        cells[8][c] = PLATFORM
    for c in walls:
        cells[9][c] = GROUND
    layer0 = bytes((t & 255) for row in cells for t in row)
    layer1 = bytes([255] * (cols * rows))
    flags = bytes(CODES.get(t, 0) for row in cells for t in row)
    return struct.pack(">BBbbbb", cols, rows, 16, 16, 0, 0) + layer0 + layer1 + flags


def map_bin():
    maps = [build_map(60, 10, 14, 20, (30, 40)), build_map(50, 8, 12, 17, (24, 34))]
    sheets = [sheet(16, 16, (140, 90, 40)), sheet(16, 16, (60, 90, 200)), sheet(16, 16, (220, 30, 30)),
              sheet(16, 16, (140, 90, 40), lambda x, y: x + y >= 15)]
    index = bytes([0, 0, 1, 0, 2, 0, 3, 0])                 # entry -> sheet, frame
    params = bytes([0, 0, 1, 0, 2, 0, 3, 0, 3, 4])          # tile -> entry, transform (4 mirror)
    sprite_set = (struct.pack(">b", len(sheets)) + b"".join(sheets) + struct.pack(">B", 4) + index
                  + struct.pack(">B", 5) + params)
    object_set = struct.pack(">bbB", 0, 0, 0)
    return struct.pack(">bi", 0, 0) + table(maps) + table([sprite_set]) + table([object_set])


def frame_set(sheets, frames, anims, boxes, points):
    """sheets: sheet data; frames: (parts [(sheet, dx, dy)], body box, fire point) with indexes
    into boxes and points; anims: (loops, [(frame, ticks, motion)]) where motion is (mask, velX,
    velY, accelX, accelY) in eighths of a pixel, mask bits 1, 2, 4, 8 naming the ones set."""
    out = struct.pack(">b", len(sheets)) + b"".join(sheets)
    out += struct.pack(">h", len(sheets)) + b"".join(struct.pack(">h", s << 13) for s in range(len(sheets)))
    out += struct.pack(">h", len(frames))
    out += bytes(b for f in frames for b in (f[1], f[2])) + bytes(len(f[0]) for f in frames)
    offsets, packed = [0], []
    for parts, _, _ in frames:
        packed += [(s << 18) | ((dx & 511) << 9) | (dy & 511) for s, dx, dy in parts]
        offsets.append(len(packed))
    out += b"".join(struct.pack(">h", o) for o in offsets)
    out += struct.pack(">h", len(packed)) + b"".join(struct.pack(">i", p) for p in packed)
    out += struct.pack(">h", len(anims)) + bytes(1 if loops else 0 for loops, _ in anims) + bytes(len(anims))
    starts, entries = [0], []
    for _, seq in anims:
        entries += seq
        starts.append(2 * len(entries))
    out += b"".join(struct.pack(">h", s) for s in starts)
    out += struct.pack(">h", len(entries)) + b"".join(struct.pack(">hh", f, t) for f, t, _ in entries)
    out += struct.pack(">hh", len(boxes), len(points))
    out += b"".join(struct.pack(">hhhh", *b) for b in boxes + points)
    out += struct.pack(">h", len(entries)) + b"".join(struct.pack(">Bbbbb", *m) for _, _, m in entries)
    return out


STILL, NONE = (1, 0, 0, 0, 0), (0, 0, 0, 0, 0)
EMPTY = (0, 0, 0, 0)


def actor(w, h, rgb, points, anims, body=None):
    """An actor drawn from its feet: frame i has fire point i (index 0 is the empty point)."""
    box = body or (-(w // 2) + 1, -h + 2, w // 2 - 1, 0)
    frames = [([(0, -(w // 2), -h)], 0, i) for i in range(len(points))]
    return frame_set([sheet(w, h, rgb)], frames, anims, [box], points)


def shots(rgb, count):
    return frame_set([sheet(4, 4, rgb)], [([(0, -2, -2)], 0, 0)], [(True, [(0, 4, NONE)])] * count,
                     [EMPTY], [EMPTY])


def frame_sets():
    loop = lambda frame=0, motion=NONE: (True, [(frame, 4, motion)])
    fire = lambda point: (False, [(0, 3, STILL), (point, 1, NONE), (0, 3, NONE)])
    walk = (1, 16, 0, 0, 0)
    player = actor(16, 24, (40, 170, 40),
                   [EMPTY, (8, -14, 9, -13), (2, -26, 3, -25), (8, -20, 9, -19), (8, -8, 9, -7)],
                   [loop(1), loop(2, STILL), loop(1, STILL), loop(4, STILL),
                    (True, [(1, 4, walk), (1, 4, walk)]), loop(3, walk), loop(4, walk), loop(1),
                    (False, [(1, 2, (10, 0, -96, 0, 16))]), loop(1, (8, 0, 0, 0, 16)), loop(), loop(),
                    (False, [(0, 12, STILL)]), loop(), loop(0, (11, 0, 0, 0, 0))])
    walker = actor(16, 16, (230, 120, 20), [EMPTY],
                   [loop(0, (11, 8, 0, 0, 0)), (False, [(0, 3, (8, 0, 0, 0, 16))]), loop(), loop(),
                    (False, [(0, 10, STILL)])])
    spawner = actor(8, 8, (128, 128, 128), [EMPTY], [loop()], EMPTY)
    aims = [EMPTY, (0, -18, 1, -17), (8, -14, 9, -13), (8, -8, 9, -7), (8, -2, 9, -1), (0, 0, 1, 1)]
    turret = actor(16, 16, (150, 40, 180), aims,
                   [loop()] * 5 + [loop(), fire(1), loop(), fire(2), loop(), fire(3), loop(), fire(4),
                                   loop(), fire(5), (False, [(0, 5, NONE)])])
    patroller = actor(24, 12, (40, 200, 200), [EMPTY],
                      [loop(0, (1, 12, 0, 0, 0)), loop(), loop(0, (8, 0, 0, 0, 8))])
    gunner = lambda rgb: actor(16, 20, rgb, [EMPTY, (8, -12, 9, -11)],
                               [loop(0, (1, 8, 0, 0, 0)), (False, [(0, 5, STILL)]), loop(), fire(1)])
    shooter = actor(16, 16, (200, 200, 230), [EMPTY, (8, -10, 9, -9)],
                    [loop(), loop(), loop(), fire(1), (False, [(0, 5, NONE)])])
    effects = frame_set([sheet(16, 16, (250, 200, 40)), sheet(6, 6, (250, 120, 200))],
                        [([(0, -8, -8)], 0, 0), ([(1, -3, -3)], 0, 0)],
                        [loop(1)] * 3 + [(False, [(0, 3, NONE)] * 3)] + [loop(1)] * 10, [EMPTY], [EMPTY])
    return [shots((255, 255, 255), 8), shots((255, 60, 60), 19), effects, player, walker, spawner,
            turret, patroller, gunner((230, 220, 40)), gunner((240, 130, 170)), shooter]


# Record fields: 0 type, 1 layer, 2 flag word, 7 first state, 8 x, 9 y, 10..13 rectangle,
# 14 hit points, 15 linked record, 16 and 17 parameters. Type -> frame set as GameEngine.frameSetIds.
FRAME_SET_IDS = [0, 3, 4, 5, 0, 6, 7, 0, 8, 9, 10]


def record(kind, x, y, state=0, hp=20, link=-1, p16=0, p17=0, layer=1, flags=0, rect=None):
    rect = rect or (x - 16, y - 24, x + 16, y)
    return [kind, layer, flags, 0, 0, 0, 0, state, x, y] + list(rect) + [hp, link, p16, p17]


def scenes():
    player = lambda x: record(1, x, 160, state=2, hp=50, p16=1, layer=2, flags=0x0004)
    scene0 = [player(40), record(2, 528, 160), record(5, 704, 160, state=9, hp=40),
              record(10, 768, 160, state=2, link=2), record(8, 440, 160), record(6, 320, 80, hp=30, link=5,
              rect=(304, 48, 480, 112)), record(9, 832, 160),
              record(3, 880, 160, hp=1, link=1, p16=60, p17=10, layer=-1, rect=(864, 0, 944, 256)),
              record(2, 100, 160)]
    scene1 = [player(40), record(2, 448, 160), record(5, 640, 160, state=9, hp=40),
              record(6, 480, 80, hp=30, link=3, rect=(464, 48, 720, 112))]
    out = struct.pack(">bb", 2, len(FRAME_SET_IDS))
    bodies = b""
    for recs, width in ((scene0, 960), (scene1, 800)):
        used = {0, 1, 2} | {FRAME_SET_IDS[r[0]] for r in recs}
        out += struct.pack(">qq", sum(1 << (63 - i) for i in range(64) if i not in used) - (1 << 64 if 0 not in used else 0), -1)
        data = [v for r in recs for v in r]
        bodies += struct.pack(">4h", 0, 0, width, 256) + struct.pack(">hh", len(recs), len(data))
        bodies += b"".join(struct.pack(">h", 18 * i) for i in range(len(recs)))
        bodies += b"".join(struct.pack(">h", v) for v in data)
    return out + bodies


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {"map.bin": map_bin(), "scenes.bin": scenes(),
             "back0.png": png(128, 160, (150, 200, 240)), "back1.png": png(128, 160, (190, 210, 170))}
    for i, data in enumerate(frame_sets()):
        files["fs%d.bin" % i] = data
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
