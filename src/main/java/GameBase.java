import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine base: a Canvas with its own frame thread at 20 frames a second, drawing into a
 * 240x320 buffer. Each frame counts frameCount, runs runFrame(), shows the buffer and
 * then clears the keys pressed in that frame. It also holds the static helpers every screen and
 * booth uses: input, random, integer maths and trigonometry in degrees, the resource packs, the
 * text table and the record store.
 */
abstract class GameBase extends Canvas implements Runnable {
    static MIDlet midlet;
    static Display display;
    static Image screenBuffer;
    static Graphics screenGraphics;
    static int frameCount = 0;
    static boolean interrupted = false;
    static boolean quitting = false;
    static boolean hidden = false;

    // Key numbers: 1-5 up, down, left, right, fire; 6-15 the digits 0-9; 16 '*', 17 '#';
    // 18 and 19 the left and right soft keys.
    static final int KEY_COUNT = 20;
    /**
     * keyLatched is filled by the event thread and copied into keyPressed at the start of a frame.
     * A press made between frames is therefore seen in exactly one frame.
     */
    static boolean[] keyHeld = new boolean[KEY_COUNT];
    static boolean[] keyPressed = new boolean[KEY_COUNT];
    static boolean[] keyLatched = new boolean[KEY_COUNT];
    static int pressedKey = -1;
    static int latchedKey = -1;
    static int[] mappedCodes = new int[0];
    static int[] mappedKeys = new int[0];
    static boolean[] mappedActions = new boolean[0];

    static final Random rand = new Random();

    static final int trigScale = 4096;
    static final int[] sinTable = new int[360];

    static byte[] packData;
    static int[] packOffsets;
    static String[] texts = new String[0];

    GameBase(Object owner, Object context) {
        midlet = (MIDlet) owner;
        display = (Display) context;
    }

    void initialize() {
        setFullScreenMode(true);
        // The buffer is a fixed 240x320 whatever the screen size. The thread starts only after the
        // buffer exists.
        screenBuffer = Image.createImage(240, 320);
        screenGraphics = screenBuffer.getGraphics();
        display.setCurrent(this);
        new Thread(this).start();
    }

    abstract void runFrame();

    public void run() {
        while (!quitting) {
            long start = System.currentTimeMillis();
            // While hidden, no frames run and latched presses wait until the canvas is shown
            // again.
            if (!hidden) {
                frameCount++;
                // The same lock guards keyPressed and clearInput against the event thread.
                synchronized (keyLatched) {
                    for (int i = 0; i < KEY_COUNT; i++) {
                        keyPressed[i] = keyLatched[i];
                        keyLatched[i] = false;
                    }
                    pressedKey = latchedKey;
                    latchedKey = -1;
                }
                try {
                    runFrame();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // interrupted is cleared after a frame has run, so runFrame sees it set once after
                // a pause.
                interrupted = false;
                repaint();
                // Waiting for paint keeps the next frame from drawing into the buffer while it is
                // being shown.
                serviceRepaints();
                for (int i = 0; i < KEY_COUNT; i++) {
                    keyPressed[i] = false;
                }
                pressedKey = -1;
            }
            // 50 ms per frame gives 20 frames a second. An overrun frame still sleeps 1 ms.
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait < 1 ? 1 : wait);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The buffer is centred, and a smaller screen crops it equally on both sides.
        g.drawImage(screenBuffer, (getWidth() - 240) / 2, (getHeight() - 320) / 2, Graphics.TOP | Graphics.LEFT);
    }

    // onPause runs when the game goes to the background, onResume when it comes back
    // (GameScreen's overrides pause and resume the music).
    protected void hideNotify() {
        onPause();
    }

    protected void showNotify() {
        onResume();
    }

    protected void onPause() {
        interrupted = true;
        hidden = true;
    }

    protected void onResume() {
        hidden = false;
    }

    // ---- input ----

    static int toKey(Canvas canvas, int code) {
        for (int i = 0; i < mappedCodes.length; i++) {
            // Mappings are checked first, in the order added, so they override the defaults below.
            if (mappedActions[i] ? canvas.getGameAction(code) == mappedCodes[i] : code == mappedCodes[i]) {
                return mappedKeys[i];
            }
        }
        // Codes 48-57 are '0'-'9', mapped to keys 6-15.
        if (code >= 48 && code <= 57) {
            return 6 + code - 48;
        }
        switch (code) {
            case 42: return 16;
            case 35: return 17;
            case -6: return 18;
            case -7: return 19;
        }
        int action = 0;
        try {
            // getGameAction throws IllegalArgumentException for an invalid code. The action then
            // stays 0 and the key is -1.
            action = canvas.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
        }
        return -1;
    }

    protected void keyPressed(int code) {
        int k = toKey(this, code);
        if (k >= 0) {
            synchronized (keyLatched) {
                keyLatched[k] = true;
                keyHeld[k] = true;
                // latchedKey holds only the last key pressed before the frame starts.
                latchedKey = k;
            }
        }
    }

    protected void keyReleased(int code) {
        int k = toKey(this, code);
        if (k >= 0) {
            keyHeld[k] = false;
        }
    }

    /** Adds a key code (a game action when byAction is true) that stands for the given key. */
    static void mapKey(boolean byAction, int code, int key) {
        // Each call appends one mapping, so the first mapping of a code wins in toKey.
        int n = mappedCodes.length;
        int[] codes = new int[n + 1];
        int[] keys = new int[n + 1];
        boolean[] actions = new boolean[n + 1];
        System.arraycopy(mappedCodes, 0, codes, 0, n);
        System.arraycopy(mappedKeys, 0, keys, 0, n);
        System.arraycopy(mappedActions, 0, actions, 0, n);
        codes[n] = code;
        keys[n] = key;
        actions[n] = byAction;
        mappedCodes = codes;
        mappedKeys = keys;
        mappedActions = actions;
    }

    /** The key went down in this frame. */
    static boolean isKeyPressed(int key) {
        return keyPressed[key];
    }

    /** The key is down now. */
    static boolean isKeyHeld(int key) {
        return keyHeld[key];
    }

    /** isKeyPressed, and when consume is set the press is not seen again in this frame; key -1 is no key. */
    static boolean wasPressed(int key, boolean consume) {
        if (key < 0) {
            return false;
        }
        boolean pressed = keyPressed[key];
        if (consume) {
            keyPressed[key] = false;
        }
        return pressed;
    }

    /** The key pressed in this frame, or -1. */
    static int lastKey() {
        return pressedKey;
    }

    static void clearInput() {
        synchronized (keyLatched) {
            for (int i = 0; i < KEY_COUNT; i++) {
                keyHeld[i] = false;
                keyPressed[i] = false;
                keyLatched[i] = false;
            }
            pressedKey = -1;
            latchedKey = -1;
        }
    }

    // ---- random and integer helpers ----

    /** A value from lo to hi - 1; lo when hi <= lo. */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // >>> 1 makes the value non-negative before %, keeping the result within lo..hi-1.
        return lo + (rand.nextInt() >>> 1) % (hi - lo);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int negate(int v) {
        return -v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * This is the floor of the square root, found bit by bit: isqrt(10) is 3. bit starts at the
     * highest power of four not above v.
     */
    static int isqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = 0;
        long bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    static int hypot(int dx, int dy) {
        // Squaring in long avoids int overflow. hypot(3, 4) is 5.
        return isqrt((long) dx * dx + (long) dy * dy);
    }

    // ---- trigonometry: angles in degrees, values scaled by trigScale ----

    static {
        for (int i = 0; i < 360; i++) {
            // Rounded to the nearest integer: sin(30) is 2048 and sin(90) is 4096.
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * trigScale + 0.5);
        }
    }

    /** Any number of degrees to an angle of the table, 0..359. */
    static int toTableIndex(int deg) {
        // The second modulo brings negative angles into range: -90 gives 270 and 450 gives 90.
        return (deg % 360 + 360) % 360;
    }

    /** An angle of the table to degrees. */
    static int wrapAngle(int t) {
        return t;
    }

    static int sin(int t) {
        return sinTable[toTableIndex(t)];
    }

    static int cos(int t) {
        return sinTable[toTableIndex(t + 90)];
    }

    /** The angle whose sin goes with dx and whose cos goes with dy, 0..359. */
    static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        long ax = abs(dx), ay = abs(dy);
        // Binary search for the smallest angle 0..90 with sin*|dy| >= cos*|dx|. angleOf(1, 1) is
        // 45, angleOf(1, 0) is 90 and angleOf(0, 1) is 0.
        int lo = 0, hi = 90;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if ((long) sinTable[mid] * ay < (long) sinTable[90 - mid] * ax) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        // Mirroring by quadrant: (-1, -1) goes from 45 to 135 to 225. A result of 360 becomes 0.
        if (dy < 0) {
            lo = 180 - lo;
        }
        if (dx < 0) {
            lo = 360 - lo;
        }
        return toTableIndex(lo);
    }

    // ---- resource packs: u16 n, n+1 u32 offsets, then the data ----

    static void openResource(String path) {
        try {
            DataInputStream in = new DataInputStream(GameBase.class.getResourceAsStream(path));
            // The n+1 offsets are measured from the end of the table. The last one is the data
            // length.
            packOffsets = new int[in.readUnsignedShort() + 1];
            for (int i = 0; i < packOffsets.length; i++) {
                packOffsets[i] = in.readInt();
            }
            packData = new byte[packOffsets[packOffsets.length - 1]];
            in.readFully(packData);
            in.close();
        } catch (Exception e) {
            // On any failure no pack is left open, and a following readEntry fails.
            closeResource();
        }
    }

    /** The raw bytes of entry i of the open pack. */
    static byte[] readEntry(int i) {
        byte[] out = new byte[packOffsets[i + 1] - packOffsets[i]];
        // A copy is returned, so it stays valid after closeResource.
        System.arraycopy(packData, packOffsets[i], out, 0, out.length);
        return out;
    }

    /** Entry i of the open pack as the array it holds: u8 kind, u16 length, u16 inner length. */
    static Object readObject(int i) {
        // The default byte order is big-endian, matching the DataOutputStream the builder writes
        // with.
        DataStream in = new DataStream(readEntry(i));
        int kind = in.read();
        int n = in.readShort() & 0xffff;
        if (kind < 3) {
            return readValues(in, kind, n);
        }
        int inner = in.readShort() & 0xffff;
        // Kinds 3, 4 and 5 give rows of bytes, shorts and ints.
        Object[] rows = kind == 3 ? (Object[]) new byte[n][] : kind == 4 ? (Object[]) new short[n][] : new int[n][];
        for (int r = 0; r < n; r++) {
            rows[r] = readValues(in, kind - 3, inner);
        }
        return rows;
    }

    static Object readValues(DataStream in, int kind, int n) {
        if (kind == 0) {
            byte[] out = new byte[n];
            for (int i = 0; i < n; i++) {
                out[i] = in.readByte();
            }
            return out;
        }
        if (kind == 1) {
            short[] out = new short[n];
            for (int i = 0; i < n; i++) {
                out[i] = in.readShort();
            }
            return out;
        }
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = in.readInt();
        }
        return out;
    }

    static void closeResource() {
        packData = null;
        packOffsets = null;
    }

    /** Opens the pack and takes its entry i as the text table: u16 count, then the strings. */
    static void loadTexts(String path, int i) {
        openResource(path);
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(readEntry(i)));
            // On failure the previous table is kept. The pack stays open afterwards.
            String[] table = new String[in.readUnsignedShort()];
            for (int k = 0; k < table.length; k++) {
                table[k] = in.readUTF();
            }
            texts = table;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the entries first..last - 1 of a pack ahead of their use. */
    static void loadResource(String path, int first, int last) throws Exception {
        openResource(path);
        for (int i = first; i < last; i++) {
            readEntry(i);
        }
        closeResource();
    }

    static String getText(int id) {
        return texts[id];
    }

    static String mimeType(int type) {
        // Type 0 is wav, 1 midi and 2 amr. Any other type throws.
        return new String[] {"audio/x-wav", "audio/midi", "audio/amr"}[type];
    }

    static void onPlayerReleased() {
    }

    // ---- record store ----

    static byte[] readRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The save is always record 1, the first record added to a new store, and null when
            // there is none yet.
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first write adds the record, and later writes replace it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    // ---- screen ----

    static void fillBuffer(int rgb) {
        screenGraphics.setColor(rgb);
        screenGraphics.fillRect(0, 0, 240, 320);
    }

    static void setClipRect(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
    }

    static void setColor(int rgb) {
        screenGraphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        screenGraphics.fillRect(x, y, w, h);
    }

    /** g.drawRGB, clipped to the clip of g (the host draws nothing outside its image). */
    static void drawPixels(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        int x0 = max(x, g.getClipX()), y0 = max(y, g.getClipY());
        int x1 = min(x + w, g.getClipX() + g.getClipWidth()), y1 = min(y + h, g.getClipY() + g.getClipHeight());
        if (x1 > x0 && y1 > y0) {
            // The offset skips the clipped rows and columns: x of -5 with a clip at 0 skips 5
            // columns.
            g.drawRGB(rgb, offset + (y0 - y) * scan + x0 - x, scan, x0, y0, x1 - x0, y1 - y0, alpha);
        }
    }

    /** Quits the game. */
    static void quit() {
        // The frame loop ends after its current frame.
        quitting = true;
        midlet.notifyDestroyed();
    }
}
