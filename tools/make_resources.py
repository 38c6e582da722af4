#!/usr/bin/env python3
"""Makes the game's generated resources in src/main/resources:
- lang.dat from src/lang/lang.txt (an int count, then one writeUTF string each);
- the placeholder art: plain-coloured PNG images of the sizes the code needs, and the
  /m.pak, /t.pak and /r.pak files in the layout Resources' pak loaders read;
- the placeholder sounds: silent MIDI and AMR files.
Run it from the project's root after changing lang.txt."""
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")


def lang():
    texts = {}
    for line in open(os.path.join(ROOT, "src", "lang", "lang.txt"), encoding="utf-8"):
        m = re.match(r"^(-?\d+)\t(.*)$", line.rstrip("\n"))
        if m:
            texts[int(m.group(1))] = m.group(2).replace("\\n", "\n")
    count = 128 + max(texts) + 1
    data = struct.pack(">i", count)
    for i in range(count):
        s = texts.get(i - 128, "").encode("utf-8")
        data += struct.pack(">H", len(s)) + s
    open(os.path.join(OUT, "lang.dat"), "wb").write(data)


def png(w, h, colour, cells=()):
    """A w x h image of one colour, with cells (x, y, w, h, colour) of other plain colours."""
    px = [[colour] * w for _ in range(h)]
    for (cx, cy, cw, ch, c) in cells:
        for y in range(cy, cy + ch):
            for x in range(cx, cx + cw):
                px[y][x] = c
    raw = b"".join(b"\0" + b"".join(struct.pack(">I", c)[1:] for c in row) for row in px)

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def pak(images):
    """Entry i lists the chunks of image i: here one entry n + i, its PNG after the signature."""
    n = len(images)
    entries = [struct.pack(">bh", 1, n + i) for i in range(n)] + [p[8:] for p in images]
    offset = 3 + 5 * len(entries)
    header = struct.pack(">bh", 0, len(entries))
    for e in entries:
        offset += len(e)
        header += struct.pack(">ib", offset, 0)
    return header + b"".join(entries)


def save(name, data):
    open(os.path.join(OUT, name), "wb").write(data)


def art():
    save("cs.png", png(120, 60, 0xCC3300))
    save("out.png", png(160, 200, 0x202040))
    for i, c in enumerate((0xDD2222, 0x2255DD, 0xDDBB00, 0x22AA44)):
        save("a%d.png" % (i + 1), png(576, 24, c))
    save("ups.png", png(96, 32, 0x22AA44, [(32, 0, 32, 32, 0x2255DD), (64, 0, 32, 32, 0xDD2222)]))
    save("spr.png", png(88, 38, 0x000000, [(0, 0, 10, 10, 0x999999), (10, 0, 18, 6, 0x885533),
                                          (0, 10, 88, 8, 0xFF9900), (0, 18, 20, 20, 0x33CC33),
                                          (20, 18, 20, 20, 0x111111), (40, 18, 20, 20, 0x442255),
                                          (60, 18, 20, 20, 0xAACC00)]))
    save("ro.png", png(192, 8, 0xCC2222))
    save("za.png", png(96, 16, 0xBBBBBB))
    save("m.pak", pak([png(120, 60, 0xFF6600), png(176, 220, 0xB8C4D8)]))
    save("t.pak", pak([png(72, 24, 0x777777, [(24, 0, 24, 24, c), (48, 0, 24, 24, 0x553311)])
                       for c in (0x338833, 0x887744, 0x445566)]))
    save("r.pak", pak([png(42, 22, 0x113366), png(42, 22, 0x33CCFF), png(78, 8, 0xFFFFFF)]))


def sounds():
    midi = (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
    amr = b"#!AMR\n" + b"\x7c" * 10
    for name in ("ThemeMusic", "TehnoMusic_Cut_1", "TehnoMusic_Cut_2", "TehnoMusic_Cut_3", "EndGame_v1",
                 "EndGame_Cut_1", "EndGame_Cut_2", "EndGame_Cut_3"):
        save("CrashRally_-_%s.mid" % name, midi)
    for name in ("Bonus_Repair", "Bonus_Weapon", "Road_Acid", "Road_Beep_1", "Road_Beep_2", "Road_Hole",
                 "Road_Nitro", "Road_Oil", "Vehicle_Crash_1", "Vehicle_Crash_2", "Vehicle_Explosion"):
        save("SFX_%s.amr" % name, amr)
    for weapon in ("Boxer", "Jigsaw", "MorningStar", "Sling"):
        for what in ("Fire", "Hit", "Break"):
            save("SFX_Weapon_%s_%s.amr" % (what, weapon), amr)


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    art()
    sounds()
    lang()
