/*
 * Plays the game through MicroEmulator's display with real key codes, from boot to the world map,
 * then checks held keys and the return from the background. The tests run in name order because
 * each one starts on the screen the previous one left, sharing Host's static display and the
 * game's static state.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game started in MicroEmulator and played through its keys, from the boot screen to the world map. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameHostTest extends Host {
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
        // Holding the key 600 ms moves the selection exactly one step, so a held key does not
        // repeat in the menu.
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
        assertEquals("AA", GameScreen.playerName);
        // The profile record is 5029 bytes, and the name is stored from byte 137 as one short per
        // character, ending with 0.
        DataStream record = new DataStream(GameBase.readRecord("CARL"));
        assertEquals(5029, record.data.length);
        record.position = 137;
        assertEquals('A', record.readShort());
        assertEquals('A', record.readShort());
        assertEquals(0, record.readShort());
        assertNoFrameError();
    }

    @Test
    public void d_aKeyIsHeldUntilReleased() throws Exception {
        display.keyPressed(-4);
        Thread.sleep(300);
        // isKeyHeld takes the game's own key number 4, not the device code -4, and stays true only
        // until the release.
        assertTrue(GameBase.isKeyHeld(4));
        display.keyReleased(-4);
        Thread.sleep(100);
        assertFalse(GameBase.isKeyHeld(4));
    }

    @Test
    public void e_goingToTheBackgroundOpensThePauseMenuOnReturn() throws Exception {
        // hideNotify then showNotify sends the game to the background and back; it answers by
        // opening the pause menu, defenderId 0, and Back closes it and clears interrupted.
        GloftCARN.engine.hideNotify();
        Thread.sleep(200);
        GloftCARN.engine.showNotify();
        waitFor("pause menu", () -> GameScreen.defenderId == 0);
        pressUntil("pause menu closed", -7, () -> GameScreen.defenderId == -1);
        assertFalse(GameBase.interrupted);
        assertNoFrameError();
    }
}
