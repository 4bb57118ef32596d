#!/usr/bin/env python3
"""Writes the binary resources of the app: plain solid PNG placeholders, the color_pan
bitmap (colour blocks read pixel by pixel by ui/ColorPicker) and the `tutorial` asset (a ZIP of
one .sne notebook in the formats ImportTask / NotePage read). No PIL: PNGs via zlib + struct."""
import io, os, struct, sys, zipfile, zlib

ROOT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main")
RES = os.path.join(ROOT, "res")
ASSETS = os.path.join(ROOT, "assets")


def png(path, w, h, pixel):
    """pixel(x, y) -> 0xAARRGGBB; written as 8-bit RGBA."""
    raw = bytearray()
    for y in range(h):
        raw.append(0)
        for x in range(w):
            c = pixel(x, y)
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def solid(name, w, h, color, border=0xFF404040, folder="drawable"):
    png(os.path.join(RES, folder, name + ".png"), w, h,
        lambda x, y: border if x in (0, w - 1) or y in (0, h - 1) else color)


# Icons that need an intrinsic size or are bitmaps (one plain solid shape each).
solid("erease", 32, 32, 0xFFF4A6C0)                 # eraser preview (SizePreviewView), eraser item group3_img0
solid("video", 24, 24, 0xFF8E44AD)                  # MediaIconSpan type 11
solid("audio", 24, 24, 0xFF16A085)                  # MediaIconSpan type 12
solid("exclamation_r", 16, 16, 0xFFE02020)          # invalid page mark (PageRecord)
solid("book_lock", 24, 15, 0xFFC8A000)              # locked notebook mark (NotePage)
solid("alert", 32, 32, 0xFFFF9800)                  # ConfirmDialog left icon
solid("paused", 32, 32, 0xFFFFC107, 0xFFFFFFFF)     # menu_sync while paused
solid("ic_menu_refresh_holo_dark", 32, 32, 0xFF4FC3F7, 0xFFFFFFFF)  # menu_sync idle
solid("btn_check_on", 24, 24, 0xFF2E9E3E)
solid("btn_check_off", 24, 24, 0xFFE8E8E8, 0xFF808080)
solid("asus_ep_filemanage_folder", 32, 32, 0xFFE0B040)
solid("asus_ep_icon_others", 32, 32, 0xFFB0B0B0)
solid("asus_ep_icon_video_cover", 32, 32, 0xFF8E44AD)
solid("asus_ep_icon_music_cover", 32, 32, 0xFF16A085)
solid("asus_ep_icon_photo_cover", 32, 32, 0xFF43A047)
solid("asus_ep_icon_zip_cover", 32, 32, 0xFF8D6E63)

# Tool-bar art: each brush of group3 (note.xml group3_img1..10, brush types 1..10) its own colour.
for name, color in (("pen", 0xFF1E88E5), ("line", 0xFF43A047), ("rect", 0xFFE53935), ("circle", 0xFF8E24AA),
                    ("highlighter", 0xFFFFEB3B), ("sketch", 0xFF6D4C41), ("emboss", 0xFF00ACC1),
                    ("blur", 0xFF3949AB), ("marker", 0xFF212121), ("blur2", 0xFFD81B60)):
    solid("brush_" + name, 24, 24, color)
# Handwriting pens (group2, group4): a dot in the pen's colour (AppSettings.pageColors), as wide as its width.
for name, color in (("black", 0xFF000000), ("blue", 0xFF0030FF), ("red", 0xFFCA2C2C), ("green", 0xFF22B14C)):
    for width, r in ((1, 4), (2, 7), (3, 10)):
        png(os.path.join(RES, "drawable", "pen_%s_%d.png" % (name, width)), 24, 24,
            lambda x, y, r=r, c=color: c if (x - 11.5) ** 2 + (y - 11.5) ** 2 <= r * r else 0)

# color_pan: 240x80 px, 6x2 blocks of 40x40. Top row starts with color6..color10 (values/colors.xml)
# so that dimens pos_x_N/pos_y_N (values/dimens.xml: x = 40*(N-6)+14, y = 20) land on colour N.
PAN = [[0xFFFF8000, 0xFF8000C0, 0xFF00A0A0, 0xFF804000, 0xFFFF60A0, 0xFFFFFFFF],
       [0xFF000080, 0xFF808080, 0xFF80FF80, 0xFFFFFF80, 0xFF80C0FF, 0xFF400000]]
png(os.path.join(RES, "drawable-nodpi", "color_pan.png"), 240, 80, lambda x, y: PAN[y // 40][x // 40])


# ---- tutorial asset -------------------------------------------------------------------------
def be_int(v):
    return struct.pack(">i", v)


def be_long(v):
    return struct.pack(">q", v)


PAGE_ID = 1000000000001
TIME = 1700000000000
TEXT = ("Welcome to SuperNote!\n"
        "Tap the text button to type, or the pen button to draw.\n"
        "Use the menu to add pages, back up your notes and sync them.").encode("utf-8")

# mf.fn: [0] format 2, int@1 line height 35, int@5 colour -1 (white), [9] flags 0 (lines).
mf = bytes([2]) + be_int(35) + be_int(-1) + bytes([0])
assert len(mf) == 10

# idx.fn: version 2, short page count, PageRecord v4, short count of removed pages (0).
rec = bytes([4]) + be_long(PAGE_ID) + be_long(TIME) + be_long(TIME) + be_int(35) \
    + be_long(TIME) + be_long(-1) + be_long(-1) + bytes([0x2]) + bytes(8) + bytes([0])
idx = bytes([2]) + struct.pack(">h", 1) + rec + struct.pack(">h", 0)

# <pageId>/00: version 2, u16 byte length, UTF-8 text, no span records.
page = bytes([2]) + struct.pack(">H", len(TEXT)) + TEXT


def zip_bytes(entries):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in entries:
            info = zipfile.ZipInfo(name, date_time=(2023, 11, 14, 12, 0, 0))
            info.compress_type = zipfile.ZIP_DEFLATED
            z.writestr(info, data)
    return buf.getvalue()


sne = zip_bytes([("mf.fn", mf), ("idx.fn", idx), ("%d/00" % PAGE_ID, page)])
os.makedirs(ASSETS, exist_ok=True)
with open(os.path.join(ASSETS, "tutorial"), "wb") as f:
    f.write(zip_bytes([("Tutorial.sne", sne)]))
print("ok")
