import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started in MicroEmulator and played through its keys, from the boot screen to the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameHostTest {
    static DisplayAccess display;

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws Exception {
        for (int i = 0; i < 400 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what + " (mapKind " + GameScreen.mapKind + ", state " + GameScreen.currentState + ")", c.holds());
    }

    static void press(int code) throws Exception {
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Presses the key until the condition holds: a screen may still be opening when it shows. */
    static void pressUntil(String what, int code, Condition c) throws Exception {
        for (int i = 0; i < 20 && !c.holds(); i++) {
            press(code);
            for (int k = 0; k < 10 && !c.holds(); k++) {
                Thread.sleep(50);
            }
        }
        waitFor(what, c);
    }

    static void startGame() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--rms", "memory", "GloftCARN"});
        waitFor("MIDlet started", () -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().getDisplayAccess() != null);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Boot, the sound question, the title, and the main menu. */
    static void toMainMenu() throws Exception {
        waitFor("sound question", () -> GameScreen.mapKind == 2 && GameScreen.currentState == 1);
        pressUntil("title", -5, () -> GameScreen.mapKind == 4);
        pressUntil("main menu", -5, () -> GameScreen.mapKind == 5 && GameScreen.currentState == 1);
    }

    /** Play on a new profile: the first figure, the name "AA", then the world map. */
    static void newGameToMap() throws Exception {
        pressUntil("figure choice", -5, () -> GameScreen.mapKind == 12 && GameScreen.currentState == 1);
        pressUntil("name keyboard", -5, () -> GameScreen.currentState == 2);
        press(-5);
        press(53);
        press(-6);
        waitFor("map loading page", () -> GameScreen.mapKind == 3 && GameScreen.currentState == 8);
        pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
    }

    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void a_bootLeadsToTheMainMenu() throws Exception {
        toMainMenu();
        assertEquals(0, GameScreen.selectedIndex);
    }

    @Test
    public void b_aHeldKeyMovesTheMenuOnce() throws Exception {
        display.keyPressed(-2);
        Thread.sleep(600);
        display.keyReleased(-2);
        Thread.sleep(300);
        assertEquals(1, GameScreen.selectedIndex);
        // '2' is mapped to key 8 by the game's own key table, and moves up like the arrow.
        press(50);
        Thread.sleep(300);
        assertEquals(0, GameScreen.selectedIndex);
    }

    @Test
    public void c_aNewProfileIsSavedAndOpensTheWorldMap() throws Exception {
        newGameToMap();
        assertEquals("AA", GameScreen.emptyLabel);
        DataStream record = new DataStream(GameBase.readRecord("CARL"));
        assertEquals(5029, record.data.length);
        record.position = 137;
        assertEquals('A', record.readShort());
        assertEquals('A', record.readShort());
        assertEquals(0, record.readShort());
    }

    @Test
    public void d_aKeyIsHeldUntilReleased() throws Exception {
        display.keyPressed(-4);
        Thread.sleep(300);
        assertTrue(GameBase.isKeyHeld(4));
        display.keyReleased(-4);
        Thread.sleep(100);
        assertFalse(GameBase.isKeyHeld(4));
    }
}
