import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu, then a second start on the record store the first one left: Play continues
 * on the world map where the profile was saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitContinueTest extends Host {
    static int savedLevel, savedNode;

    @BeforeClass
    public static void start() throws Exception {
        // The record store is kept in files under user.home, so that the second start finds it.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("rms").toString());
        // With the system class loader this class reads GameScreen directly; the second start in
        // c_ has a loader of its own, hence field().
        startGame("--usesystemclassloader", "--rms", "file", "GloftCARN");
        toMainMenu();
        newGameToMap();
        // Walk right to the next node, then back to the main menu.
        int start = standingOn();
        press(-4);
        savedNode = standingOn();
        assertNotEquals(start, savedNode);
        savedLevel = GameScreen.currentLevel;
        mapToMainMenu();
        // Four presses of -2 move the selection to item 44, checked below.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        assertEquals(44, GameScreen.activeItems[GameScreen.selectedIndex]);
    }

    /**
     * Methods run in name order, each from where the one before left the game.
     */
    @Test
    public void a_declinedExitReturnsToTheMenu() throws Exception {
        pressUntil("exit question", -5, () -> GameScreen.currentState == 6);
        // A second -5 takes the question's default answer and returns to the menu.
        pressUntil("main menu", -5, () -> GameScreen.currentState == 1);
        assertEquals(5, GameScreen.mapKind);
        assertFalse(GameBase.quitting);
    }

    @Test
    public void b_confirmedExitSavesAndEndsTheMidlet() throws Exception {
        // The selection is moved to item 44 again.
        for (int i = 0; i < 4; i++) {
            press(-2);
        }
        pressUntil("exit question", -5, () -> GameScreen.currentState == 6);
        // Deleted first, so the record read below can only come from the save on exit.
        javax.microedition.rms.RecordStore.deleteRecordStore("CARL");
        press(-3);
        press(-5);
        // The context is gone once the MIDlet has ended.
        waitFor("MIDlet ended", () -> MIDletBridge.getMIDletContext(GloftCARN.instance) == null);
        assertTrue(GameBase.quitting);
        DataStream record = new DataStream(GameBase.readRecord("CARL"));
        // The node the player stood on is a short at byte 9 of the record.
        record.position = 9;
        assertEquals(savedNode, record.readShort());
        assertNoFrameError();
    }

    /** A field of the game as the second start's own class loader holds it. */
    static Object field(String name) throws Exception {
        Field f = MIDletBridge.getMIDletAccess().midlet.getClass().getClassLoader().loadClass("GameScreen")
            .getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Condition screen(int mapKind, int state) {
        // field gives boxed Integers, so equals compares the values.
        return () -> field("mapKind").equals(mapKind) && field("currentState").equals(state);
    }

    @Test
    public void c_aSecondStartContinuesOnTheSavedNode() throws Exception {
        // Same user.home and file record store as the first start.
        startGame("--appclasspath", "target/classes", "--rms", "file", "GloftCARN");
        waitFor("sound question", screen(2, 1));
        pressUntil("title", -5, () -> field("mapKind").equals(4));
        pressUntil("main menu", -5, screen(5, 1));
        pressUntil("map loading page", -5, screen(3, 8));
        pressUntil("world map", -5, screen(13, 1));
        // The name comes back without the record's padding.
        assertEquals("AA", field("playerName"));
        assertEquals(savedLevel, field("currentLevel"));
        Object map = field("gameScene");
        Field target = map.getClass().getDeclaredField("targetActor");
        target.setAccessible(true);
        Object node = target.get(map);
        Field extra = node.getClass().getDeclaredField("extra");
        extra.setAccessible(true);
        // Element 1 of the target node's extra must match the node saved in the record.
        assertEquals(savedNode, ((int[]) extra.get(node))[1]);
        assertNoFrameError();
    }
}
