/*
 * Checks GameBase's pack reading, text table, random range and integer trigonometry on data built
 * inside the tests. writePack writes a pack file into the test class path; openResource or
 * loadTexts then read it by the returned name, while the other tests call GameBase's static
 * helpers directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class GameBaseTest {

    /** Writes a pack in the project's format to the test class path and returns its name. */
    static String writePack(byte[][] entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(entries.length);
        int offset = 0;
        // Writes entries.length + 1 offsets, so the last one marks the end of the last entry and
        // entry i spans offset i to offset i + 1; for entry lengths 3 and 0 the offsets start 0,
        // 3, 3.
        for (int i = 0; i <= entries.length; i++) {
            d.writeInt(offset);
            if (i < entries.length) {
                offset += entries[i].length;
            }
        }
        for (byte[] e : entries) {
            d.write(e);
        }
        // The file name never changes, so each call truncates and replaces the pack written before
        // it.
        File file = new File(GameBaseTest.class.getResource("/").toURI().getPath(), "testpack");
        FileOutputStream f = new FileOutputStream(file);
        f.write(out.toByteArray());
        f.close();
        return "/testpack";
    }

    @Test
    public void packGivesRawAndTypedEntries() throws Exception {
        ByteArrayOutputStream typed = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(typed);
        // The test expects this entry, a byte 4 followed by 2 and 3 and six shorts, to read back
        // as a two-row, three-column short table.
        d.writeByte(4);
        d.writeShort(2);
        d.writeShort(3);
        for (int v : new int[] {1, -2, 300, 4, 5, -32768}) {
            d.writeShort(v);
        }
        // Entry 1 is empty, to check that a zero-length entry gives an empty array; entry 3 is
        // expected to read as the int array {-3}.
        String pack = writePack(new byte[][] {{7, 8, 9}, {}, typed.toByteArray(), {2, 0, 1, -1, -1, -1, -3}});
        GameBase.openResource(pack);
        assertArrayEquals(new byte[] {7, 8, 9}, GameBase.readEntry(0));
        assertEquals(0, GameBase.readEntry(1).length);
        short[][] table = (short[][]) GameBase.readObject(2);
        assertArrayEquals(new short[] {1, -2, 300}, table[0]);
        assertArrayEquals(new short[] {4, 5, -32768}, table[1]);
        assertArrayEquals(new int[] {-3}, (int[]) GameBase.readObject(3));
        GameBase.closeResource();
    }

    @Test
    public void textTableIsReadFromItsEntry() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeShort(2);
        // loadTexts reads a short count, then that many UTF strings, and getText returns the {V}
        // placeholder without filling it in.
        d.writeUTF("0");
        d.writeUTF("1 {V}");
        GameBase.loadTexts(writePack(new byte[][] {out.toByteArray()}), 0);
        // The pack is closed before getText, so the texts must already be held in memory.
        GameBase.closeResource();
        assertEquals("1 {V}", GameBase.getText(1));
    }

    @Test
    public void randomStaysInItsBounds() {
        boolean sawLow = false, sawHigh = false;
        for (int i = 0; i < 2000; i++) {
            // The range is from -2 up to but not including 3; with 2000 draws both ends show up.
            int v = GameBase.randomRange(-2, 3);
            assertTrue(v >= -2 && v <= 2);
            sawLow |= v == -2;
            sawHigh |= v == 2;
        }
        assertTrue(sawLow && sawHigh);
        // When the upper bound does not exceed the lower, the first argument comes back: (5, 5)
        // and (5, 1) both give 5.
        assertEquals(5, GameBase.randomRange(5, 5));
        assertEquals(5, GameBase.randomRange(5, 1));
    }

    @Test
    public void anglesFollowTheAxes() {
        // angleOf(x, y) is in degrees, clockwise from +y: (0, 10) gives 0, (10, 0) gives 90, and
        // the zero vector gives 0.
        assertEquals(0, GameBase.angleOf(0, 10));
        assertEquals(90, GameBase.angleOf(10, 0));
        assertEquals(180, GameBase.angleOf(0, -10));
        assertEquals(270, GameBase.angleOf(-10, 0));
        assertEquals(45, GameBase.angleOf(7, 7));
        assertEquals(0, GameBase.angleOf(0, 0));
        assertEquals(0, GameBase.sin(0));
        // sin and cos are fixed point scaled by trigScale, and they accept negative angles and
        // angles past 360.
        assertEquals(GameBase.trigScale, GameBase.sin(90));
        assertEquals(-GameBase.trigScale, GameBase.cos(180));
        assertEquals(-GameBase.trigScale, GameBase.sin(-90));
        assertEquals(GameBase.trigScale, GameBase.cos(720));
        // isqrt rounds down, so 35 gives 5; hypot ignores sign, so (30, -40) gives 50.
        assertEquals(5, GameBase.isqrt(35));
        assertEquals(50, GameBase.hypot(30, -40));
    }
}
