/*
 * Checks Sprite2's loading, frame and sequence geometry and drawing, plus CharByteMapper's text
 * drawing, character limits and wrapping, on a sprite entry and a font built byte by byte.
 * Recorder subclasses Graphics and logs each filled rectangle with its colour, so whole draws are
 * compared as one string. Frames draw as plain rectangles in the palette's first colour. The
 * static Sprite2.width and Sprite2.height hold what the last text operation measured and are read
 * right after it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class SpriteTest {

    /** Records the rectangles drawn, as "colour x y w h;". */
    static class Recorder extends Graphics {
        /**
         * Only setColor and fillRect are overridden; the colour set last is the one logged with
         * the next rectangle.
         */
        StringBuffer log = new StringBuffer();
        int colour;

        public void setColor(int c) {
            colour = c;
        }

        public void fillRect(int x, int y, int w, int h) {
            log.append(Integer.toHexString(colour)).append(' ').append(x).append(' ').append(y).append(' ')
                    .append(w).append(' ').append(h).append(';');
        }
    }

    /**
     * A set in the pack entry layout, behind 3 bytes of padding: 2 palettes of 4 colours (colour c of
     * palette p is 0xFF0000p0 + c); 2x4 pixels at 2 bpp. Frame 0 at (-8,-16), 16x16, parts (id 0,
     * -8,-16, 8x16) and (id 3, 0,-16, 8x8, flags 1); frame 1 at (0,0), 4x6, part (0, 1,2, 3x4).
     * Sequence 0: frame 0; sequence 1: frame 1 for 3 ticks at (5,-2), then frame 0.
     */
    static byte[] spriteEntry() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The padding makes the tests load at offset 3, which checks that the loader starts
        // reading at the given offset.
        o.write(new byte[3]);
        o.writeByte(0);
        o.writeByte(2);
        o.writeShort(4);
        o.writeShort(2);
        o.writeByte(4);
        o.writeByte(2);
        for (int i = 0; i < 8; i++) {
            // Colour i belongs to palette i >> 2 at index i & 3: i = 7 gives 0xFF000000 | 1 << 4 |
            // 3 = 0xFF000013, the value asserted for palettes[1][3].
            o.writeInt(0xFF000000 | (i >> 2) << 4 | i & 3);
        }
        o.writeShort(2);
        short[][] frames = {{-8, -16, 16, 16, 2, 0, -8, -16, 8, 16, 0, 3, 0, -16, 8, 8, 1}, {0, 0, 4, 6, 1, 0, 1, 2, 3, 4, 0}};
        for (short[] f : frames) {
            for (int i = 0; i < f.length; i++) {
                // The part count and each part's flags are single bytes.
                if (i == 4 || i > 4 && (i - 4) % 6 == 0) {
                    o.writeByte(f[i]);
                } else {
                    o.writeShort(f[i]);
                }
            }
        }
        o.writeShort(2);
        o.writeByte(1);
        o.writeShort(0);
        o.writeByte(1);
        o.writeInt(0);
        o.writeByte(2);
        o.writeShort(1);
        o.writeByte(3);
        o.writeShort(5);
        o.writeShort(-2);
        o.writeShort(0);
        o.writeByte(1);
        o.writeInt(0);
        // Raw pixel bytes, expected back unchanged in pixelData.
        o.write(new byte[] {0x1B, (byte) 0xE4});
        return b.toByteArray();
    }

    /** A font: 256 glyphs 6x10 with no parts, no sequences, 2 palettes of 2 colours, lines 10 + 2. */
    static CharByteMapper font() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(1);
        o.writeByte(0);
        o.writeInt(0);
        o.writeByte(2);
        o.writeByte(2);
        o.writeInt(0xFF000010);
        o.writeInt(0xFF000011);
        o.writeInt(0xFF000020);
        o.writeInt(0xFF000021);
        o.writeShort(256);
        for (int i = 0; i < 256; i++) {
            o.writeInt(0);
            o.writeShort(6);
            o.writeShort(10);
            o.writeByte(0);
        }
        o.writeShort(0);
        // Line height 10 plus spacing 2: two lines measure 10 + 2 + 10 = 22, the height the later
        // tests assert.
        o.writeByte(10);
        o.writeByte(2);
        CharByteMapper f = new CharByteMapper();
        f.load(b.toByteArray(), 0);
        // An identity table sends each character code to the glyph of the same number, so every
        // character draws as one 6x10 glyph.
        byte[] table = new byte[256];
        for (int i = 0; i < 256; i++) {
            table[i] = (byte) i;
        }
        f.setTable(table);
        return f;
    }

    @Test
    public void entryGivesFramesPartsAndRawPixels() throws Exception {
        Sprite2 s = new Sprite2();
        s.load(spriteEntry(), 3);
        int[] o = new int[4];
        // Frame 0 spans -8..8 and -16..0, so at (100, 50) it covers 92..108 and 34..50; the last
        // argument 1 mirrors across x, so frame 1's 0..4 becomes 96..100.
        s.getFrameRect(o, 0, 100, 50, 0);
        assertArrayEquals(new int[] {92, 34, 108, 50}, o);
        s.getFrameRect(o, 1, 100, 50, 1);
        assertArrayEquals(new int[] {96, 50, 100, 56}, o);
        assertEquals(2, s.getPartCount(0));
        s.getPartRect(0, 1, o, 1);
        // Part 1 of frame 0 spans x 0..8; mirrored, its x becomes -(0 + 8) = -8, while y and the
        // size stay.
        assertArrayEquals(new int[] {-8, -16, 8, 8}, o);
        assertEquals(3, s.getPartIdAt(0, 1));
        assertEquals(1, s.getFlagAt(0, 1));
        // Parts are numbered across frames: part 2 is frame 1's first.
        assertEquals(2, s.getPartY(2));
        assertEquals(2, s.paletteCount);
        assertEquals(0xFF000013, s.palettes[1][3]);
        assertEquals(4, s.getModuleWidth(0));
        // The width read for module 0 is 4.
        assertArrayEquals(new byte[] {0x1B, (byte) 0xE4}, s.pixelData);
    }

    @Test
    public void sequencesGiveFramesDurationsAndOffsets() throws Exception {
        Sprite2 s = new Sprite2();
        s.load(spriteEntry(), 3);
        assertEquals(2, s.getSequenceCount());
        assertEquals(2, s.getFrameCount(1));
        assertEquals(1, s.getFrameId(1, 0));
        assertEquals(3, s.getFrameDuration(1, 0));
        int[] o = new int[4];
        s.getFrameRect(o, 1, 0, 100, 50, 0);
        // Sequence 1 step 0 is frame 1 moved by (5, -2): at (100, 50) that gives 105..109 and
        // 48..54.
        assertArrayEquals(new int[] {105, 48, 109, 54}, o);
        s.getPartRect(1, 0, 0, o, 0);
        // A part's rectangle in a sequence step is the part's own (1, 2, 3, 4), without the step's
        // (5, -2) offset.
        assertArrayEquals(new int[] {1, 2, 3, 4}, o);
    }

    @Test
    public void frameDrawsAsRectangleInFirstColourOfPalette() throws Exception {
        Sprite2 s = new Sprite2();
        s.load(spriteEntry(), 3);
        Recorder g = new Recorder();
        s.setPalette(1);
        s.drawFrame(g, 0, 100, 50, 1);
        s.draw(g, 1, 0, 100, 50, 0);
        // Palette 1's first colour fills both frames; frame 0 is symmetric about x 0, so mirroring
        // leaves it at 92.
        assertEquals("ff000010 92 34 16 16;ff000010 105 48 4 6;", g.log.toString());
    }

    @Test
    public void escapeSwitchesPaletteWhileDrawing() throws Exception {
        CharByteMapper f = font();
        Recorder g = new Recorder();
        f.setPalette(0);
        f.drawString(g, "a\\1b\nc", 100, 50, Graphics.BOTTOM | Graphics.HCENTER);
        // "\\1" switches to palette 1 from "b" on, and "\n" starts a second line; the block is 12
        // wide and 22 high, so BOTTOM|HCENTER at (100, 50) puts line one at x 94, y 28 and the
        // centred "c" at x 97, y 40. The palette is back to 0 after the draw.
        assertEquals("ff000010 94 28 6 10;ff000020 100 28 6 10;ff000020 97 40 6 10;", g.log.toString());
        assertEquals(12, Sprite2.width);
        assertEquals(22, Sprite2.height);
        assertEquals(0, f.currentPalette);
    }

    @Test
    public void rangeAndMaxCharsLimitTheDraw() throws Exception {
        CharByteMapper f = font();
        Recorder g = new Recorder();
        Sprite2.setCharRange(1, 3);
        f.drawString(g, "abcd", 0, 0, 0);
        Sprite2.setCharRange(-1, -1);
        assertEquals(12, Sprite2.width);
        f.drawString(g, "abcd", 0, 0, 0, 1);
        // The range (1, 3) draws two glyphs starting at the given x and measures 12 wide; -1, -1
        // lifts the limit, and the last argument 1 then lets only one glyph draw.
        assertEquals("ff000010 0 0 6 10;ff000010 6 0 6 10;ff000010 0 0 6 10;", g.log.toString());
    }

    @Test
    public void wrapBreaksAfterSpacesAndAtNewlines() throws Exception {
        CharByteMapper f = font();
        short[] t = f.wrap("aa bb cc\nd", 30);
        assertTrue(t.length >= 250);
        // Read as a line count 3, then each line's end index and pixel width: "aa bb " ends at 6
        // and is 30 wide, "cc\n" ends at 9 at 12, "d" ends at 10 at 6.
        assertArrayEquals(new short[] {3, 6, 30, 9, 12, 10, 6}, copy(t, 7));
        assertEquals("aa bb\ncc\nd", f.wrapLines("aa bb cc\nd", 30));
        Recorder g = new Recorder();
        f.drawWrapped(g, "aa bb cc\nd", t, 0, 100, 1, -1, Graphics.VCENTER | Graphics.LEFT, -1);
        assertEquals("ff000010 0 89 6 10;ff000010 6 89 6 10;ff000010 0 101 6 10;", g.log.toString());
        assertEquals(22, Sprite2.height);
    }

    /**
     * Takes the first n shorts, since wrap returns a longer array than the values it fills.
     */
    static short[] copy(short[] t, int n) {
        short[] c = new short[n];
        System.arraycopy(t, 0, c, 0, n);
        return c;
    }
}
