import javax.microedition.lcdui.Graphics;

/**
 * A sprite set read from one pack entry: palettes, frames made of parts, sequences of frames,
 * optional raw pixels for the sets read as colour maps and, for a font, the line metrics. The art
 * is missing, so a frame draws as a plain rectangle of its size in the first colour of the current
 * palette. It also holds the text engine of the fonts (CharByteMapper), where glyph i is frame i.
 */
class Sprite2 {
    // Size of the last measured or drawn text.
    static int width;
    static int height;
    // Char range [lineStart, lineEnd) of the next draw or measure; -1 means the whole string.
    static int lineStart = -1;
    static int lineEnd = -1;
    static int[] columnSets;

    int paletteCount;
    int[][] palettes;
    byte[] pixelData;
    int flags;
    int mode;
    int alphaColour;
    int alpha;
    // The current palette.
    int currentPalette;
    int charHeight;
    int lineGap;
    private int imageWidth;
    private int imageHeight;
    // Six ints per frame: x, y, w, h, first part, part count. Six per part, all parts in frame
    // order: id, x, y, w, h, flags. Four per frame of a sequence: frame, duration, dx, dy.
    private int[] frames;
    private int[] parts;
    private int[][] sequences;
    // Palette of the text being drawn; the escapes change it.
    private int ink;

    /**
     * Reads one entry, big-endian: u8 kind (1 = font), u8 bpp (0, 2 or 4), u16 image width and
     * height, u8 colours, u8 palettes, the colours as s32 ARGB; u16 frames, each s16 x, s16 y,
     * u16 w, u16 h, u8 parts, each part u16 id, s16 x, s16 y, u16 w, u16 h, u8 flags; u16
     * sequences, each u8 frames, each u16 frame, u8 duration, s16 dx, s16 dy; with bpp > 0 the
     * pixels, row-major and MSB first; for a font u8 charHeight and s8 lineGap.
     */
    void load(byte[] d, int off) {
        DataStream in = new DataStream(d);
        in.position = off;
        int kind = in.read(), bpp = in.read();
        // The masks read these shorts as u16, 0 to 65535.
        imageWidth = in.readShort() & 0xFFFF;
        imageHeight = in.readShort() & 0xFFFF;
        int colours = in.read();
        paletteCount = in.read();
        palettes = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = in.readInt();
            }
        }
        int n = in.readShort() & 0xFFFF, start = in.position, count = 0;
        // A first pass counts the parts of all frames.
        for (int f = 0; f < n; f++) {
            // Skips x, y, w and h, 8 bytes, to the part count; each part is 11 bytes, five 2-byte
            // fields and a u8.
            in.position += 8;
            int k = in.read();
            count += k;
            in.position += k * 11;
        }
        in.position = start;
        frames = new int[n * 6];
        parts = new int[count * 6];
        // frames[f + 4] is the index in parts of the frame's first part, already times six, which
        // part() relies on.
        for (int f = 0, p = 0; f < frames.length; f += 6) {
            frames[f] = in.readShort();
            frames[f + 1] = in.readShort();
            frames[f + 2] = in.readShort() & 0xFFFF;
            frames[f + 3] = in.readShort() & 0xFFFF;
            frames[f + 4] = p;
            frames[f + 5] = in.read();
            // end is fixed from the count before p moves.
            for (int end = p + frames[f + 5] * 6; p < end; p += 6) {
                parts[p] = in.readShort() & 0xFFFF;
                parts[p + 1] = in.readShort();
                parts[p + 2] = in.readShort();
                parts[p + 3] = in.readShort() & 0xFFFF;
                parts[p + 4] = in.readShort() & 0xFFFF;
                parts[p + 5] = in.read();
            }
        }
        sequences = new int[in.readShort() & 0xFFFF][];
        for (int s = 0; s < sequences.length; s++) {
            int[] a = sequences[s] = new int[in.read() * 4];
            for (int i = 0; i < a.length; i += 4) {
                a[i] = in.readShort() & 0xFFFF;
                a[i + 1] = in.read();
                a[i + 2] = in.readShort();
                a[i + 3] = in.readShort();
            }
        }
        if (bpp > 0) {
            // Bits rounded up to whole bytes: 5 by 3 at 2 bpp is 30 bits, so 4 bytes.
            pixelData = new byte[(imageWidth * imageHeight * bpp + 7) / 8];
            System.arraycopy(d, in.position, pixelData, 0, pixelData.length);
            in.position += pixelData.length;
        }
        if (kind == 1) {
            charHeight = in.read();
            // Signed, so a negative gap makes lines overlap.
            lineGap = in.readByte();
        }
    }

    void setMode(int m) {
        mode = m;
    }

    void setAlpha(int colour, int a) {
        alphaColour = colour;
        alpha = a;
    }

    // The art is blank, so there are no images to build.
    void buildImages(int pal, int a, int b, int c) {
    }

    void releaseData() {
        pixelData = null;
    }

    void setPalette(int p) {
        currentPalette = p;
    }

    void drawFrame(Graphics g, int f, int x, int y, int fl) {
        fill(g, f, x, y, fl, currentPalette);
    }

    private void fill(Graphics g, int f, int x, int y, int fl, int pal) {
        g.setColor(palettes[pal][0]);
        // Any frame or glyph fills with colour 0 of the palette given.
        g.fillRect(left(f, x, fl), y + frames[f * 6 + 1], frames[f * 6 + 2], frames[f * 6 + 3]);
    }

    // Left edge of frame f anchored at x; flag bit 0 mirrors the frame about x.
    private int left(int f, int x, int fl) {
        // With offset 2 and width 10 at x 100: 102 plain, 88 mirrored, so 88..98 mirrors 102..112
        // about x.
        return (fl & 1) != 0 ? x - frames[f * 6] - frames[f * 6 + 2] : x + frames[f * 6];
    }

    int getFrameWidth(int f) {
        return frames[f * 6 + 2];
    }

    int getFrameHeight(int f) {
        return frames[f * 6 + 3];
    }

    int getFrameOffsetX(int f) {
        return frames[f * 6];
    }

    int getFrameOffsetY(int f) {
        return frames[f * 6 + 1];
    }

    // [x1, y1, x2, y2] of frame f anchored at x, y.
    void getFrameRect(int[] o, int f, int x, int y, int fl) {
        o[0] = left(f, x, fl);
        o[1] = y + frames[f * 6 + 1];
        o[2] = o[0] + frames[f * 6 + 2];
        o[3] = o[1] + frames[f * 6 + 3];
    }

    int getModuleWidth(int m) {
        return imageWidth;
    }

    int getModuleHeight(int m) {
        return imageHeight;
    }

    int getPartCount(int f) {
        return frames[f * 6 + 5];
    }

    // Index in parts of part p of frame f.
    private int part(int f, int p) {
        return frames[f * 6 + 4] + p * 6;
    }

    // [x, y, w, h] of part p of frame f, relative to the anchor.
    void getPartRect(int f, int p, int[] o, int fl) {
        int k = part(f, p);
        // Mirrored, a part at 3 and 5 wide runs from -8 to -3.
        o[0] = (fl & 1) != 0 ? -parts[k + 1] - parts[k + 3] : parts[k + 1];
        o[1] = parts[k + 2];
        o[2] = parts[k + 3];
        o[3] = parts[k + 4];
    }

    int getPartIdAt(int f, int p) {
        return parts[part(f, p)];
    }

    int getPartXAt(int f, int p) {
        return parts[part(f, p) + 1];
    }

    int getPartYAt(int f, int p) {
        return parts[part(f, p) + 2];
    }

    int getPartWidthAt(int f, int p) {
        return parts[part(f, p) + 3];
    }

    int getPartHeightAt(int f, int p) {
        return parts[part(f, p) + 4];
    }

    int getFlagAt(int f, int p) {
        return parts[part(f, p) + 5];
    }

    // i counts all parts, frame after frame.
    int getPartX(int i) {
        return parts[i * 6 + 1];
    }

    int getPartY(int i) {
        return parts[i * 6 + 2];
    }

    int getSequenceCount() {
        return sequences.length;
    }

    int getFrameCount(int s) {
        return sequences[s].length >> 2;
    }

    int getFrameId(int s, int i) {
        return sequences[s][i * 4];
    }

    int getFrameDuration(int s, int i) {
        return sequences[s][i * 4 + 1];
    }

    int getOffsetX(int s, int i) {
        return sequences[s][i * 4 + 2];
    }

    int getOffsetY(int s, int i) {
        return sequences[s][i * 4 + 3];
    }

    void draw(Graphics g, int s, int i, int x, int y, int fl) {
        drawFrame(g, getFrameId(s, i), x + getOffsetX(s, i), y + getOffsetY(s, i), fl);
    }

    void getPartRect(int s, int i, int p, int[] o, int fl) {
        getPartRect(getFrameId(s, i), p, o, fl);
    }

    void getFrameRect(int[] o, int s, int i, int x, int y, int fl) {
        getFrameRect(o, getFrameId(s, i), x + getOffsetX(s, i), y + getOffsetY(s, i), fl);
    }

    // Every frame is a set of its own.
    int getFrameSetLength(int f) {
        return 1;
    }

    int getFrameSetId(int f) {
        return f;
    }

    static void initColumnSets(int n) {
        columnSets = new int[n];
    }

    static void setColumnSet(int i, int size) {
        columnSets[i] = size;
    }

    /* text */

    int encode(int c) {
        // The glyph is the low byte, so chars from 256 up reuse glyphs 0 to 255.
        return c & 0xFF;
    }

    // Glyph widths are read from the frames at each use, so nothing is cached.
    void refresh() {
    }

    static void setCharRange(int start, int end) {
        lineStart = start;
        lineEnd = end;
    }

    void measure(String s) {
        drawString(null, s, 0, 0, 0, -1);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor, -1);
    }

    // Draws the chars of the range set by setCharRange, and none from index maxChars on (-1: all).
    void drawString(Graphics g, String s, int x, int y, int anchor, int maxChars) {
        if (s == null) {
            return;
        }
        int from = 0, to = s.length();
        // The range is static: it holds for every sprite until set back to -1. to is clamped to
        // the length; from is not.
        if (lineStart >= 0) {
            from = lineStart;
            to = Math.min(lineEnd, to);
        }
        // maxChars counts from the start of the string, not from the range start.
        if (maxChars >= 0 && maxChars < to) {
            to = maxChars;
        }
        // Palette escapes of an earlier string do not carry over.
        ink = currentPalette;
        text(g, s, from, to, x, y, anchor);
    }

    // Draws nLines lines (-1: all) of table t from firstLine on, as one block placed by anchor.
    void drawWrapped(Graphics g, String s, short[] t, int x, int y, int firstLine, int nLines, int anchor,
            int maxChars) {
        // t[0] is the line count; too many lines are cut to those left.
        if (nLines < 0 || firstLine + nLines > t[0]) {
            nLines = t[0] - firstLine;
        }
        // Block height: 3 lines of charHeight 10 and lineGap 2 give 34.
        int h = nLines * (charHeight + lineGap) - lineGap, w = 0;
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        ink = currentPalette;
        for (int k = firstLine; k < firstLine + nLines; k++, y += charHeight + lineGap) {
            int to = t[2 * k + 1];
            if (maxChars >= 0 && maxChars < to) {
                to = maxChars;
            }
            // Line k starts where line k-1 ended, at t[2 * k - 1].
            text(g, s, k == 0 ? 0 : t[2 * k - 1], to, x, y,
                    anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER));
            // text leaves only this line's width; the block keeps the widest.
            w = Math.max(w, width);
        }
        width = w;
        height = h;
    }

    /**
     * Sets width and height to the size of chars from..to of s and, given a Graphics, draws them
     * at x, y placed by the Graphics anchor. '\n' starts a line, each line placed on its own; a
     * backslash and a digit switch to that palette and are neither drawn nor measured.
     */
    private void text(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int lines = 1;
        // Widest line of the range, each line measured from after its '\n'.
        width = lineWidth(s, from, to);
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
                width = Math.max(width, lineWidth(s, i + 1, to));
            }
        }
        // Lines times the line step, less the last gap.
        height = lines * (charHeight + lineGap) - lineGap;
        if (g == null) {
            return;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        }
        int cx = lineX(s, from, to, x, anchor);
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                y += charHeight + lineGap;
                cx = lineX(s, i + 1, to, x, anchor);
            } else if (isEscape(s, i)) {
                // The digit is the palette index; it is skipped together with the backslash.
                ink = s.charAt(++i) - '0';
            } else {
                fill(g, encode(c), cx, y, 0, ink);
                cx += getFrameWidth(encode(c));
            }
        }
    }

    private int lineX(String s, int from, int to, int x, int anchor) {
        int w = lineWidth(s, from, to);
        return (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - (w >> 1) : x;
    }

    // Width of the line of s that starts at i, up to '\n' or to.
    private int lineWidth(String s, int i, int to) {
        int w = 0;
        for (; i < to && s.charAt(i) != '\n'; i++) {
            if (isEscape(s, i)) {
                i++;
            } else {
                w += getFrameWidth(encode(s.charAt(i)));
            }
        }
        return w;
    }

    private static boolean isEscape(String s, int i) {
        // A backslash that is last or not followed by a digit is drawn as a glyph.
        return s.charAt(i) == '\\' && i + 1 < s.length() && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    /**
     * Breaks s into lines no wider than maxW, after a space or at '\n' (a word wider than maxW
     * stays whole). Returns [count, end0, width0, end1, width1, ...], at least 250 long: line k
     * runs from the end of line k-1 (0 for the first) to end k, which is past its space or '\n';
     * its width leaves that char out.
     */
    short[] wrap(String s, int maxW) {
        int len = s.length(), n = 0, w = 0, cut = -1, cutW = 0;
        // At most len + 1 lines, two shorts each plus the count: 2 * len + 3.
        short[] t = new short[Math.max(250, 2 * len + 3)];
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == '\n') {
                // The end is past the '\n'; for the last line it is len.
                t[2 * n + 1] = (short) Math.min(i + 1, len);
                t[2 * n + 2] = (short) w;
                n++;
                w = 0;
                cut = -1;
            } else if (isEscape(s, i)) {
                // The digit is skipped too, so escapes add no width.
                i++;
            } else {
                int cw = getFrameWidth(encode(s.charAt(i)));
                if (s.charAt(i) == ' ') {
                    // The space counts in w but not in the width of a line cut at it.
                    cut = i + 1;
                    cutW = w;
                } else if (w + cw > maxW && cut >= 0) {
                    t[2 * n + 1] = (short) cut;
                    t[2 * n + 2] = (short) cutW;
                    n++;
                    w = 0;
                    i = cut - 1;
                    cut = -1;
                    continue;
                }
                w += cw;
            }
        }
        t[0] = (short) n;
        return t;
    }

    // s with the spaces that wrap breaks at turned into '\n'.
    String wrapLines(String s, int maxW) {
        short[] t = wrap(s, maxW);
        StringBuffer b = new StringBuffer(s);
        // The last line ends at len and is skipped; ends after a '\n' stay as they are.
        for (int k = 0; k < t[0] - 1; k++) {
            if (s.charAt(t[2 * k + 1] - 1) == ' ') {
                b.setCharAt(t[2 * k + 1] - 1, '\n');
            }
        }
        return b.toString();
    }
}
