#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources from the readable sources beside this file.

lang.txt -> lang.dat, amap.txt -> res_0.bin/amap, adata.txt -> res_0.bin/adata, and the blank
placeholder art (one flat colour per PNG, sized for the cells the code cuts) and placeholder sounds.
Run from anywhere: python3 data/make_data.py
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# name: (width, height, colour); the comment gives the cells the code cuts and indexes
IMAGES = {
    'res_1.bin/arrows1.png': (12, 6, 0xFFB100),    # split(6, 6): 2 arrows
    'res_1.bin/menu.png': (72, 8, 0x8CAEAD),       # split(8, 8): 9 corners, edges and scroll arrows
    'res_1.bin/tips.png': (24, 7, 0xFFFFFF),       # split(3): 3 soft-key tips
    'res_1.bin/logo1.png': (64, 24, 0x2277CC),
    'res_1.bin/logo2.png': (64, 24, 0xCC5533),
    'res_1.bin/splash1.png': (80, 30, 0x3C7C3C),
    'res_0.bin/ball.png': (176, 8, 0xF0F0F0),      # split(8, 8): 22 frames, 11 more for the power ball
    'res_0.bin/ballbig.png': (64, 16, 0xF0F0F0),   # split(16, 16): 4 launch frames
    'res_0.bin/font1.png': (40, 7, 0xFFB100),      # split(10): digits
    'res_0.bin/icons.png': (60, 5, 0xFFFF00),      # split(12): 6 away and 6 home markers
    'res_0.bin/launcher.png': (64, 16, 0x808080),  # split(16, 16): 4 launcher frames
    'res_0.bin/medic.png': (160, 16, 0xFFFFFF),    # split(16, 16): 10 medic frames
    'res_0.bin/player.png': (128, 112, 0x2244CC),  # split(16, 16): 56 player frames
    'res_0.bin/tiles.png': (256, 128, 0x303848),   # split(16, 16): 128 tiles
    'res_0.bin/tokens.png': (256, 8, 0x22CC44),    # split(8, 8): 12 tokens, stat items at 24-31
}
SOUNDS = ['res_1.bin/%d.ott' % i for i in range(9)]


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if not l.startswith('#')]


def png(width, height, colour):
    row = b'\0' + bytes([colour >> 16, (colour >> 8) & 0xFF, colour & 0xFF]) * width

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


texts = ['' if l == '-' else l.replace('\\n', '\n') for l in lines('lang.txt')]
write('lang.dat', struct.pack('>i', len(texts)) + b''.join(utf(t) for t in texts))

rows = [[int(v) for v in l.split()] for l in lines('amap.txt')]
write('res_0.bin/amap', struct.pack('>ii', len(rows[0]), len(rows))
      + bytes(rows[r][c] for c in range(len(rows[0])) for r in range(len(rows))))

adata = b''
for l in lines('adata.txt'):
    name, fmt, *values = l.split()
    fmt, values = int(fmt), [int(v) for v in values]
    adata += bytes([len(values), fmt]) + b''.join(
        struct.pack({0: '>B', 5: '>b', 10: '>h'}[fmt], v) for v in values)
write('res_0.bin/adata', adata)

for name, (w, h, c) in IMAGES.items():
    write(name, png(w, h, c))
for name in SOUNDS:
    write(name, b'\x02\x4a\x3a\x00')  # placeholder tune: the stand-in Sound plays nothing
