/*
 * Turns each text source in a directory into one binary resource pack. main hands each file's
 * lines to buildPack, which groups them into an "@" head and its body lines; add pads skipped
 * indices with empty entries and entry turns each group into bytes by kind. Sprite and font groups
 * go through SpriteSource, which gathers frames, parts, sequences, palettes and pixels line by
 * line and then writes them in one pass. Every multi-byte value is big-endian through
 * DataOutputStream. Parse errors surface as RuntimeException messages, prefixed first with the
 * entry index and then with the file name.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the resource packs: java src/build/PackBuilder.java <source dir> <output dir>.
 * Each source N.txt becomes the pack file N: u16 n, n+1 u32 offsets, then the entries (GameBase.openResource).
 *
 * Source format. '#' starts a comment. "@I KIND args" starts entry I (entries ascend; skipped
 * ones are empty); the indented lines after it belong to it. Values are decimal (0x hex allowed),
 * "K*v" repeats v K times, "a..b" is a range.
 *   @I empty
 *   @I raw [le|be] ..  tokens bV (u8), sV (16 bit), iV (32 bit), xHEX (bytes), | (spacer); default be
 *   @I byte[] | short[] | int[] ..   values
 *                      (raw and one-dimensional entries may start their values on the @ line)
 *   @I byte[][] W | short[][] W | int[][] W    one row of W values per line; "K* v.." = K rows
 *   @I text N          lines "id: tokens"; text id is its number, then the tokens; \n \\ \\uXXXX
 *   @I sound midi|wav  a silent clip (first byte 'M' or 'R')
 *   @I sprite | font CHARHEIGHT LINEGAP    in the layout Sprite2.load reads, from these lines:
 *     frames N WxH [parts K]              frames 0..N-1, K parts (default 1) covering the frame
 *     frame A[..B] WxH [at X Y] [parts K] overrides those frames
 *     part F[..G] P X Y W H [id I] [flags L]  sets part P of those frames (x, y from the anchor, as 'at')
 *     sequences N [len L]                 sequence s = L times frame min(s, frames-1); without
 *                                         this line a sprite has one sequence per frame
 *     seq S f[:dur[:dx:dy]] ...           sets sequence S
 *     palettes N C [colour..]             N palettes of C colours (rrggbb or aarrggbb); default: two
 *                                         palettes of two greys
 *     palette P colour..                  sets palette P from colour 0
 *     pixels BPP WxH                      raw pixels, then "rows N spec" lines: N rows of
 *                                         palette indices, spec = hex digits and K*d runs
 */
public class PackBuilder {
    /**
     * Opaque greys used for the default palettes and for any palette colour a "palettes" line
     * leaves out.
     */
    static final int GREY = 0xff808080;
    static final int LIGHT = 0xffc0c0c0;

    /**
     * args[0] is the source directory and args[1] the output directory, which is created if
     * needed. The output name drops the four characters of ".txt", so "3.txt" becomes "3". A
     * RuntimeException from parsing is rethrown as an IOException naming the file, which stops the
     * run; packs written before it stay.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : new File(args[0]).listFiles()) {
            String name = f.getName();
            if (!name.endsWith(".txt")) {
                continue;
            }
            try {
                byte[] pack = buildPack(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
                try (FileOutputStream o = new FileOutputStream(new File(out, name.substring(0, name.length() - 4)))) {
                    o.write(pack);
                }
            } catch (RuntimeException e) {
                throw new IOException(name + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Text from the first '#' on is dropped, even inside a text line. Only a line with '@' in its
     * first column starts an entry; an indented "@" line is a body line. Body lines that come
     * before the first head are discarded when that head replaces the body list.
     */
    static byte[] buildPack(List<String> lines) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        String head = null;
        List<String> body = new ArrayList<>();
        for (String line : lines) {
            int c = line.indexOf('#');
            String s = (c < 0 ? line : line.substring(0, c)).stripTrailing();
            if (s.isEmpty()) {
                continue;
            }
            if (s.startsWith("@")) {
                if (head != null) {
                    add(entries, head, body);
                }
                head = s.substring(1);
                body = new ArrayList<>();
            } else {
                body.add(s.trim());
            }
        }
        if (head != null) {
            add(entries, head, body);
        }
        // The table holds entries.size() + 1 cumulative offsets, starting at 0 and counted from
        // the start of the data. For entries of 3, 0 and 5 bytes the pack is count 3, offsets 0 3
        // 3 8, then the 8 data bytes. readEntry takes entry i as the bytes from offset i to offset
        // i + 1.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(entries.size());
        int off = 0;
        o.writeInt(0);
        for (byte[] e : entries) {
            off += e.length;
            o.writeInt(off);
        }
        for (byte[] e : entries) {
            o.write(e);
        }
        return b.toByteArray();
    }

    static void add(List<byte[]> entries, String head, List<String> body) throws IOException {
        String[] h = head.trim().split("\\s+");
        int index = Integer.parseInt(h[0]);
        if (index < entries.size()) {
            throw new RuntimeException("entry " + index + " out of order");
        }
        while (entries.size() < index) {
            entries.add(new byte[0]);
        }
        try {
            entries.add(entry(h, body));
        } catch (RuntimeException e) {
            throw new RuntimeException("entry " + index + ": " + e.getMessage(), e);
        }
    }

    /**
     * h[0] is the index and h[1] the kind. k is the position in the six array kinds: 0..2 are
     * one-dimensional and 3..5 two-dimensional. k is also the kind byte written first, matching
     * what readObject switches on.
     */
    static byte[] entry(String[] h, List<String> body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        String kind = h[1];
        int k = List.of("byte[]", "short[]", "int[]", "byte[][]", "short[][]", "int[][]").indexOf(kind);
        if (kind.equals("empty")) {
            return new byte[0];
        } else if (kind.equals("raw")) {
            // An "le" or "be" word moves the first value to h[3]; otherwise values start at h[2].
            boolean le = h.length > 2 && h[2].equals("le");
            for (String t : tokens(inline(h, le || h.length > 2 && h[2].equals("be") ? 3 : 2, body))) {
                if (t.equals("|")) {
                    continue;
                }
                // A token starting with x gives one byte per two hex digits. An odd final digit
                // makes substring throw.
                if (t.startsWith("x")) {
                    for (int i = 1; i < t.length(); i += 2) {
                        o.write(Integer.parseInt(t.substring(i, i + 2), 16));
                    }
                    continue;
                }
                // The prefix letter b, s or i picks size 0, 1 or 2, so 1, 2 or 4 bytes are written
                // and only the low bytes of v are kept. For "s0x1234", big-endian writes 12 34 and
                // le writes 34 12.
                long v = number(t.substring(1));
                int size = "bsi".indexOf(t.charAt(0));
                if (size < 0) {
                    throw new RuntimeException("bad raw token " + t);
                }
                for (int i = 0, n = 1 << size; i < n; i++) {
                    o.write((int) (v >> 8 * (le ? i : n - 1 - i)));
                }
            }
        } else if (k >= 0 && k < 3) {
            // The entry is the kind byte, a u16 count and the values. tokens has already expanded
            // "K*v", and values expands ranges, so "1..3 2*7" writes count 5: 1 2 3 7 7.
            List<Long> v = values(tokens(inline(h, 2, body)));
            o.writeByte(k);
            o.writeShort(v.size());
            writeValues(o, k, v);
        } else if (k >= 3) {
            // The width comes from h[2], and the head takes no values. A body line starting with
            // digits, '*' and whitespace repeats its row: "4* 0 0" at width 2 adds four rows.
            // "4*0" without the space is a single value token, which values expands to four zeros.
            // The entry is kind, u16 row count, u16 width, then the rows.
            int w = Integer.parseInt(h[2]);
            List<List<Long>> rows = new ArrayList<>();
            for (String line : body) {
                int times = 1;
                if (line.matches("\\d+\\*\\s.*")) {
                    times = Integer.parseInt(line.substring(0, line.indexOf('*')));
                    line = line.substring(line.indexOf('*') + 1);
                }
                List<Long> row = values(List.of(line.trim().split("\\s+")));
                if (row.size() != w) {
                    throw new RuntimeException("row of " + row.size() + " values, not " + w + ": " + line);
                }
                for (int i = 0; i < times; i++) {
                    rows.add(row);
                }
            }
            o.writeByte(k);
            o.writeShort(rows.size());
            o.writeShort(w);
            for (List<Long> row : rows) {
                writeValues(o, k - 3, row);
            }
        } else if (kind.equals("text")) {
            // N on the head sets the table size. An id with no line keeps its bare number. "5:
            // Hi\n" stores "5 Hi" followed by a newline. An id of N or more throws, and a repeated
            // id keeps its last line. The layout, u16 count then writeUTF strings, is what
            // loadTexts reads back.
            String[] texts = new String[Integer.parseInt(h[2])];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = String.valueOf(i);
            }
            for (String line : body) {
                int c = line.indexOf(':');
                int id = Integer.parseInt(line.substring(0, c).trim());
                texts[id] = id + " " + unescape(line.substring(c + 1).trim());
            }
            o.writeShort(texts.length);
            for (String t : texts) {
                o.writeUTF(t);
            }
        } else if (kind.equals("sound")) {
            // Any word other than "midi", not only "wav", selects the WAVE clip.
            if (h[2].equals("midi")) {
                // header chunk: format 0, one track, 96 ticks a beat; the track holds only its end
                o.write(hex("4d546864000000060000000100604d54726b0000000400ff2f00"));
            } else {
                // RIFF WAVE, PCM mono 8 bit 8000 Hz, 8 samples of silence
                o.write(hex("52494646" + "2c000000" + "57415645" + "666d7420" + "10000000" + "01000100"
                        + "401f0000" + "401f0000" + "01000800" + "64617461" + "08000000" + "8080808080808080"));
            }
        } else if (kind.equals("sprite") || kind.equals("font")) {
            // A font passes its head so write can append h[2] and h[3]. A sprite passes null,
            // which also enables the default one-per-frame sequences.
            new SpriteSource(kind.equals("font") ? h : null, body).write(o);
        } else {
            throw new RuntimeException("unknown kind " + kind);
        }
        return b.toByteArray();
    }

    /** The values written on the entry's own line, from h[from] on, then its body lines. */
    static List<String> inline(String[] h, int from, List<String> body) {
        // When the head ends before from, only the body lines remain. Otherwise the joined head
        // values come first and are split again by tokens.
        List<String> all = new ArrayList<>();
        if (from < h.length) {
            all.add(String.join(" ", List.of(h).subList(from, h.length)));
        }
        all.addAll(body);
        return all;
    }

    /**
     * k 0, 1 and 2 write 1, 2 and 4 bytes, keeping the low bits: 300 as a byte writes 0x2c, and
     * 0xffffffff as an int writes -1. Longs let unsigned 32-bit hex values pass through number.
     */
    static void writeValues(DataOutputStream o, int k, List<Long> v) throws IOException {
        for (long x : v) {
            if (k == 0) {
                o.writeByte((int) x);
            } else if (k == 1) {
                o.writeShort((int) x);
            } else {
                o.writeInt((int) x);
            }
        }
    }

    /**
     * Splits every line on whitespace and expands "K*v" into K copies of v; K must be decimal.
     * With no star, star is -1 and substring(0) keeps the whole token.
     */
    static List<String> tokens(List<String> body) {
        List<String> t = new ArrayList<>();
        for (String line : body) {
            for (String s : line.split("\\s+")) {
                int star = s.indexOf('*');
                for (int i = star < 0 ? 1 : Integer.parseInt(s.substring(0, star)); i > 0; i--) {
                    t.add(s.substring(star + 1));
                }
            }
        }
        return t;
    }

    /**
     * A star only counts after at least one character. "a..b" is inclusive and only ascends, so
     * "5..3" yields nothing. Negative bounds work: "-3..-1" gives -3 -2 -1.
     */
    static List<Long> values(List<String> tokens) {
        List<Long> v = new ArrayList<>();
        for (String t : tokens) {
            int star = t.indexOf('*');
            int r = t.indexOf("..");
            if (star > 0) {
                for (int i = Integer.parseInt(t.substring(0, star)); i > 0; i--) {
                    v.add(number(t.substring(star + 1)));
                }
            } else if (r > 0) {
                for (long i = number(t.substring(0, r)); i <= number(t.substring(r + 2)); i++) {
                    v.add(i);
                }
            } else {
                v.add(number(t));
            }
        }
        return v;
    }

    /**
     * An optional minus comes first, then "0x" hex or decimal: "-0x10" is -16.
     */
    static long number(String s) {
        boolean neg = s.startsWith("-");
        String a = neg ? s.substring(1) : s;
        long v = a.startsWith("0x") ? Long.parseLong(a.substring(2), 16) : Long.parseLong(a);
        return neg ? -v : v;
    }

    /**
     * Two digits per byte; since length / 2 rounds down, an odd last digit is ignored.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') {
                    c = '\n';
                } else if (n == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = n;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    static int colour(String s) {
        // Six digits get an opaque ff alpha; eight are read as aarrggbb. "808080" gives
        // 0xff808080, and parsing as long lets values with the top bit set fit before the cast.
        return (int) Long.parseLong(s.length() == 6 ? "ff" + s : s, 16);
    }

    /** One sprite set (or font) in the layout Sprite2.load reads. */
    static class SpriteSource {
        int[][] frames = new int[0][];      // x, y, w, h
        List<List<int[]>> parts = new ArrayList<>();    // id, x, y, w, h, flags
        List<List<int[]>> seqs = new ArrayList<>();     // frame, duration, dx, dy
        int[][] palettes = {{GREY, GREY}, {LIGHT, LIGHT}};   // the code flashes many sets in palette 1
        /**
         * Set by the "pixels" line. pixels holds the packed palette indices and rowsDone counts
         * the rows filled so far.
         */
        int bpp, imgW, imgH;
        byte[] pixels = new byte[0];
        int rowsDone;
        /**
         * Set by a "sequences" line; when false and the set is not a font, defaults are added
         * after parsing.
         */
        boolean hasSeqs;
        String[] font;

        /**
         * Lines apply in order, so each depends on earlier ones. "frame" and "part" index frames
         * and parts made by "frames", and "seq" replaces a sequence that "sequences" created.
         * Before the loop ends seqs holds only what "sequences" made, so a "seq" without one
         * throws. "palette" writes into the palettes array, and "rows" needs the size from
         * "pixels". A second "frames" line discards all frames and parts.
         */
        SpriteSource(String[] font, List<String> body) {
            this.font = font;
            for (String line : body) {
                String[] t = line.split("\\s+");
                switch (t[0]) {
                case "frames":
                    frames = new int[Integer.parseInt(t[1])][];
                    // One null per frame reserves the slot that setFrame fills through parts.set.
                    parts.clear();
                    for (int f = 0; f < frames.length; f++) {
                        parts.add(null);
                        setFrame(f, t, 2);
                    }
                    break;
                case "frame":
                    // setFrame replaces the frame's rectangle and its whole part list, so "part"
                    // lines written earlier for that frame are lost.
                    for (long f : values(List.of(t[1]))) {
                        setFrame((int) f, t, 2);
                    }
                    break;
                case "part":
                    for (long f : values(List.of(t[1]))) {
                        int p = i(t[2]);
                        // Missing parts before P are added as copies of the frame rectangle with
                        // id 0 and flags 0. On a one-part frame, "part 0 3 ..." adds parts 1 and 2
                        // this way, then sets part 3.
                        List<int[]> ps = parts.get((int) f);
                        while (ps.size() <= p) {
                            int[] fr = frames[(int) f];
                            ps.add(new int[] {0, fr[0], fr[1], fr[2], fr[3], 0});
                        }
                        ps.set(p, new int[] {opt(t, "id", 0), i(t[3]), i(t[4]), i(t[5]), i(t[6]), opt(t, "flags", 0)});
                    }
                    break;
                case "sequences": {
                    hasSeqs = true;
                    // With 3 frames, "sequences 5 len 2" makes sequence 4 two steps of frame 2,
                    // each with duration 1 and no offset.
                    int len = opt(t, "len", 1);
                    seqs.clear();
                    for (int s = 0, n = i(t[1]); s < n; s++) {
                        List<int[]> q = new ArrayList<>();
                        for (int j = 0; j < len; j++) {
                            q.add(new int[] {Math.min(s, frames.length - 1), 1, 0, 0});
                        }
                        seqs.add(q);
                    }
                    break;
                }
                case "seq": {
                    List<int[]> q = new ArrayList<>();
                    for (int j = 2; j < t.length; j++) {
                        String[] a = t[j].split(":");
                        for (long f : values(List.of(a[0]))) {
                            // A range in f adds one step per frame with the same timing: "0..2:3"
                            // gives frames 0, 1 and 2 at duration 3. dx and dy are only read when
                            // all four fields are present, so "2:4:5" keeps dx 0.
                            q.add(new int[] {(int) f, a.length > 1 ? i(a[1]) : 1, a.length > 3 ? i(a[2]) : 0,
                                    a.length > 3 ? i(a[3]) : 0});
                        }
                    }
                    seqs.set(i(t[1]), q);
                    break;
                }
                case "palettes":
                    // Each palette gets the same listed colours, and the rest are GREY. "palettes
                    // 2 4 ff0000" makes two palettes of red followed by three greys. Colours
                    // beyond C are ignored.
                    palettes = new int[i(t[1])][i(t[2])];
                    for (int[] p : palettes) {
                        for (int c = 0; c < p.length; c++) {
                            p[c] = 3 + c < t.length ? colour(t[3 + c]) : GREY;
                        }
                    }
                    break;
                case "palette":
                    for (int c = 2; c < t.length; c++) {
                        // More colours than the palette holds throw an index error; fewer leave
                        // the rest unchanged.
                        palettes[i(t[1])][c - 2] = colour(t[c]);
                    }
                    break;
                case "pixels":
                    bpp = i(t[1]);
                    imgW = size(t[2])[0];
                    imgH = size(t[2])[1];
                    // The size is rounded up to whole bytes: 4 bpp at 3x3 is 36 bits, so 5 bytes.
                    pixels = new byte[(imgW * imgH * bpp + 7) / 8];
                    break;
                case "rows":
                    addRows(i(t[1]), t);
                    break;
                default:
                    throw new RuntimeException("unknown sprite line " + line);
                }
            }
            // A font with no "sequences" line gets none.
            if (!hasSeqs && font == null) {
                for (int f = 0; f < frames.length; f++) {
                    seqs.add(new ArrayList<>(List.of(new int[] {f, 1, 0, 0})));
                }
            }
            // With no "pixels" line both counts are 0, so a set without pixels passes with empty
            // pixel data.
            if (rowsDone != imgH) {
                throw new RuntimeException(rowsDone + " pixel rows, not " + imgH);
            }
        }

        /**
         * "at X Y" anywhere on the line sets the frame's corner, defaulting to 0 0. "frames 2 16x8
         * at 4 2" gives frames of (4, 2, 16, 8), each with one part covering the frame.
         */
        void setFrame(int f, String[] t, int from) {
            int[] wh = size(t[from]);
            frames[f] = new int[] {opt(t, "at", 0), optSecond(t, "at"), wh[0], wh[1]};
            List<int[]> ps = new ArrayList<>();
            for (int p = opt(t, "parts", 1); p > 0; p--) {
                ps.add(new int[] {0, frames[f][0], frames[f][1], wh[0], wh[1], 0});
            }
            parts.set(f, ps);
        }

        /**
         * Tokens from t[2] are joined, and "K*d" repeats the whole group d K times: "2*1 ab"
         * becomes "11ab". The row must be exactly imgW digits and is used for all n rows. Pixel x
         * of row r starts at bit (r * imgW + x) * bpp, filled from the high end of each byte. At 4
         * bpp the first pixel takes the high nibble. With bpp 1, 2, 4 or 8 every pixel fits inside
         * one byte.
         */
        void addRows(int n, String[] t) {
            StringBuilder row = new StringBuilder();
            for (int j = 2; j < t.length; j++) {
                int star = t[j].indexOf('*');
                row.append(star < 0 ? t[j] : t[j].substring(star + 1).repeat(i(t[j].substring(0, star))));
            }
            if (row.length() != imgW) {
                throw new RuntimeException("pixel row of " + row.length() + ", not " + imgW);
            }
            for (int r = 0; r < n; r++, rowsDone++) {
                for (int x = 0; x < imgW; x++) {
                    int bit = (rowsDone * imgW + x) * bpp;
                    pixels[bit / 8] |= Character.digit(row.charAt(x), 16) << (8 - bpp - bit % 8);
                }
            }
        }

        /**
         * Writes the font flag, bpp, u16 image size, u8 colours per palette (taken from palette 0)
         * and u8 palette count, then the colours as ints. Next come the u16 frame count and, per
         * frame, four u16 fields, a u8 part count and per part five u16 fields and a u8 flags
         * byte. Then the u16 sequence count and, per sequence, a u8 step count and per step a u16
         * frame, u8 duration and u16 dx and dy. Last are the pixel bytes and, for a font, its two
         * head values as bytes.
         */
        void write(DataOutputStream o) throws IOException {
            o.writeByte(font == null ? 0 : 1);
            o.writeByte(bpp);
            o.writeShort(imgW);
            o.writeShort(imgH);
            o.writeByte(palettes[0].length);
            o.writeByte(palettes.length);
            for (int[] p : palettes) {
                for (int c : p) {
                    o.writeInt(c);
                }
            }
            o.writeShort(frames.length);
            for (int f = 0; f < frames.length; f++) {
                for (int j = 0; j < 4; j++) {
                    o.writeShort(frames[f][j]);
                }
                o.writeByte(parts.get(f).size());
                for (int[] p : parts.get(f)) {
                    for (int j = 0; j < 5; j++) {
                        o.writeShort(p[j]);
                    }
                    o.writeByte(p[5]);
                }
            }
            o.writeShort(seqs.size());
            for (List<int[]> q : seqs) {
                o.writeByte(q.size());
                for (int[] a : q) {
                    o.writeShort(a[0]);
                    o.writeByte(a[1]);
                    o.writeShort(a[2]);
                    o.writeShort(a[3]);
                }
            }
            o.write(pixels);
            if (font != null) {
                o.writeByte(i(font[2]));
                o.writeByte(i(font[3]));
            }
        }
    }

    static int i(String s) {
        // number cut to an int.
        return (int) number(s);
    }

    static int[] size(String s) {
        // Splits on 'x', so sizes must be decimal: "0x10x8" would not read as 16 by 8.
        String[] a = s.split("x");
        return new int[] {i(a[0]), i(a[1])};
    }

    /**
     * Returns the value after the first token equal to key, scanning from t[0]; def when the key
     * is missing or is the last token. On "frame 0 8x8 parts 3", "parts" gives 3.
     */
    static int opt(String[] t, String key, int def) {
        for (int j = 0; j + 1 < t.length; j++) {
            if (t[j].equals(key)) {
                return i(t[j + 1]);
            }
        }
        return def;
    }

    static int optSecond(String[] t, String key) {
        // The second value after key, the Y of "at X Y"; 0 when absent.
        for (int j = 0; j + 2 < t.length; j++) {
            if (t[j].equals(key)) {
                return i(t[j + 2]);
            }
        }
        return 0;
    }
}
