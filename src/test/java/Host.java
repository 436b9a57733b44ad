import static org.junit.Assert.*;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator and plays it through its keys, for the tests. */
class Host {
    static DisplayAccess display;
    /**
     * Everything written to System.err since startGame, shared by all tests of the JVM and read by
     * assertNoFrameError.
     */
    static final java.io.ByteArrayOutputStream errors = new java.io.ByteArrayOutputStream();

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c) throws Exception {
        // Polls for up to 400 x 50 ms = 20 s. On timeout, the assert message carries mapKind and
        // state.
        for (int i = 0; i < 400 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what + " (mapKind " + GameScreen.mapKind + ", state " + GameScreen.currentState + ")", c.holds());
    }

    static void press(int code) throws Exception {
        display.keyPressed(code);
        // Both pauses give the game time to see the key down and then up.
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Presses the key until the condition holds: a screen may still be opening when it shows. */
    static void pressUntil(String what, int code, Condition c) throws Exception {
        // Up to 20 presses, each followed by up to 500 ms of polling. Nothing is pressed if the
        // condition already holds.
        for (int i = 0; i < 20 && !c.holds(); i++) {
            press(code);
            for (int k = 0; k < 10 && !c.holds(); k++) {
                Thread.sleep(50);
            }
        }
        waitFor(what, c);
    }

    static void startGame() throws Exception {
        startGame("--usesystemclassloader", "--rms", "memory", "GloftCARN");
    }

    /** Starts MicroEmulator's headless host with these options and the MIDlet. */
    static void startGame(String... options) throws Exception {
        final java.io.PrintStream err = System.err;
        // Copies stderr into errors while still passing it on to the console. Autoflush is on.
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (errors) {
                    errors.write(b);
                }
            }
        }, true));
        // The 240x320 resizable device comes first, then the caller's options.
        String[] args = new String[options.length + 3];
        args[0] = "--resizableDevice";
        args[1] = "240";
        args[2] = "320";
        System.arraycopy(options, 0, args, 3, options.length);
        Headless.main(args);
        // Headless.main can return before the MIDlet has a display, so this waits for it.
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
        // These keys enter the name "AA" and confirm it.
        press(-5);
        press(53);
        press(-6);
        waitFor("map loading page", () -> GameScreen.mapKind == 3 && GameScreen.currentState == 8);
        pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
    }

    /** The id of the map node the avatar stands on, once it stands still. */
    static int standingOn() throws Exception {
        MapView map = GameScreen.gameScene;
        // The avatar has arrived once its offsets match the target's. Before that, the id is the
        // node it is walking to.
        waitFor("avatar standing", () -> map.focusActor.offsetX == map.targetActor.offsetX
            && map.focusActor.offsetY == map.targetActor.offsetY);
        return map.targetActor.extra[1];
    }

    /** The map actor with this id: the avatar, a node, a booth or a marker. */
    static Sprite actor(int id) {
        Sprite[] actors = GameScreen.gameScene.actors;
        int i = 0;
        // An id that no actor carries runs into a null slot or past the end and throws.
        while (actors[i].extra[1] != id) {
            i++;
        }
        return actors[i];
    }

    /** Every booth of the level holds this game type, as the map data would give it. */
    static void placeBooth(int type) {
        Sprite[] actors = GameScreen.gameScene.actors;
        // The list ends at its first null slot. extra[0] 11 marks a booth.
        for (int i = 0; actors[i] != null; i++) {
            if (actors[i].extra[0] == 11) {
                actors[i].extra[9] = type;
            }
        }
    }

    /** Starts a booth of this game type from the avatar's node, past its loading page. */
    static void enterBooth(int type) throws Exception {
        placeBooth(type);
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        pressUntil("booth started", -5, () -> GameScreen.mapKind == 7);
    }

    /** Opens the debug menu from the world map, steps the value of the row at this index by these steps and closes it. */
    static void debugMenu(int row, int steps) throws Exception {
        // The key sequence that opens the debug menu, shown by defenderId 2.
        for (int key : new int[] {42, 49, 57, 55, 51}) {
            press(key);
        }
        waitFor("debug menu", () -> GameScreen.defenderId == 2);
        // At most 20 steps: -2 moves the selection down a row, -1 moves it up.
        for (int i = 0; i < 20 && GameScreen.debugSelection != row; i++) {
            press(GameScreen.debugSelection < row ? -2 : -1);
        }
        assertEquals(row, GameScreen.debugSelection);
        for (int i = 0; i < Math.abs(steps); i++) {
            // -4 raises the row's value, -3 lowers it.
            press(steps < 0 ? -3 : -4);
        }
        pressUntil("debug menu closed", -7, () -> GameScreen.defenderId == -1);
    }

    /** Opens the pause menu and chooses the entry with this text id. */
    static void pauseMenuTo(int entry) throws Exception {
        pressUntil("pause menu", -7, () -> GameScreen.defenderId == 0 && GameScreen.pauseMenuPhase == 1);
        // At most 8 steps. The assert catches an entry that was not reached.
        for (int i = 0; i < 8 && GameScreen.menuOptions[GameScreen.selectedIndex] != entry; i++) {
            press(-2);
        }
        assertEquals(entry, GameScreen.menuOptions[GameScreen.selectedIndex]);
        press(-5);
    }

    /** From the world map through the pause menu's main menu entry and its confirmation. */
    static void mapToMainMenu() throws Exception {
        pauseMenuTo(67);
        // -3 moves the confirmation to yes, and fire answers it.
        press(-3);
        pressUntil("main menu", -5, () -> GameScreen.mapKind == 5 && GameScreen.currentState == 1);
    }

    /** No frame has thrown: the engine prints what a frame throws. (A machine without a sound device makes
     *  MicroEmulator print why it cannot open a MIDI line; that is no fault of the game.) */
    static void assertNoFrameError() {
        String log;
        synchronized (errors) {
            log = errors.toString();
        }
        // A block starts at each line that does not begin with whitespace, so a stack trace stays
        // together with its message.
        for (String block : log.split("\n(?=\\S)")) {
            assertFalse(block, block.contains("at GameBase.run") && !block.contains("MidiUnavailableException"));
        }
    }

}
