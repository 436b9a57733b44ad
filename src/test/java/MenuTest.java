import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's Options, Help and About, and the options' data reset once a profile is saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Host {
    /**
     * Given by the build. If it is unset, the descriptor would carry the text "null".
     */
    static final String VERSION = System.getProperty("midlet.version");

    @BeforeClass
    public static void start() throws Exception {
        // Started by class name, the MIDlet reads its suite's attributes from this descriptor.
        File jad = File.createTempFile("GloftCARN", ".jad");
        try (FileWriter w = new FileWriter(jad)) {
            w.write("MIDlet-Version: " + VERSION + "\n");
        }
        // --propertiesjad supplies the suite's attributes, so About can show MIDlet-Version.
        startGame("--usesystemclassloader", "--rms", "memory", "GloftCARN", "--propertiesjad", jad.getPath());
        toMainMenu();
    }

    /** Moves the main menu's cursor to the entry with this text id. */
    static void select(int entry) throws Exception {
        int index = 0;
        // Throws if no active item has this text id.
        while (GameScreen.activeItems[index] != entry) {
            index++;
        }
        while (GameScreen.selectedIndex != index) {
            // -2 moves the cursor down an entry, -1 moves it up.
            press(GameScreen.selectedIndex < index ? -2 : -1);
        }
    }

    /** Opens the main menu's entry with this text id: its screen state follows. */
    static void open(int entry, int state) throws Exception {
        select(entry);
        pressUntil("menu entry " + entry, -5, () -> GameScreen.currentState == state);
    }

    static void backToMenu() throws Exception {
        pressUntil("main menu", -7, () -> GameScreen.currentState == 1);
    }

    @Test
    public void a_optionsSoundRowTogglesTheFlagAndItsText() throws Exception {
        open(45, 2);
        // Two toggles bring sound back to where it started. After each one, the label ends with
        // text 47 once sound is on and 48 once it is off.
        for (int i = 0; i < 2; i++) {
            boolean on = GameScreen.soundEnabled;
            press(-5);
            assertEquals(!on, GameScreen.soundEnabled);
            assertTrue(GameScreen.menuLabels[0].endsWith(GameScreen.getString(on ? 48 : 47)));
        }
        // Without a profile the reset row is off.
        press(-2);
        press(-5);
        // Fire on the disabled row opens no dialog.
        assertFalse(GameScreen.resetOptionEnabled);
        assertFalse(GameScreen.optionsDialogOpen);
        backToMenu();
    }

    @Test
    public void b_helpPagesMoveAndWrap() throws Exception {
        open(42, 3);
        assertEquals(0, GameScreen.selectedIndex);
        // Left from page 0 wraps to the last page, 14. Two rights then go to 0 and 1.
        press(-3);
        assertEquals(14, GameScreen.selectedIndex);
        press(-4);
        press(-4);
        assertEquals(1, GameScreen.selectedIndex);
        backToMenu();
    }

    @Test
    public void c_aboutShowsTheVersionAndDownScrollsFaster() throws Exception {
        open(43, 4);
        // {V} in text 75 is replaced by the descriptor's version.
        assertTrue(GameScreen.aboutText.startsWith(GameScreen.getString(75).replace("{V}", VERSION)));
        int speed = GameScreen.aboutScrollSpeed;
        press(-2);
        // A lower aboutScrollSpeed scrolls faster.
        assertTrue(GameScreen.aboutScrollSpeed < speed);
        backToMenu();
    }

    @Test
    public void d_optionsResetClearsASavedProfile() throws Exception {
        // The new game saves a profile, which turns on the reset row.
        select(38);
        newGameToMap();
        mapToMainMenu();
        open(45, 2);
        press(-2);
        assertTrue(GameScreen.resetOptionEnabled);
        press(-5);
        // The confirmation, answered yes.
        press(-3);
        press(-5);
        // Gender -1 marks no profile, both in memory and at byte 153 of the record.
        assertEquals(-1, GameScreen.playerGender);
        assertEquals(-1, new DataStream(GameBase.readRecord("CARL")).data[153]);
        backToMenu();
        // Play now begins with a new figure choice.
        pressUntil("figure choice of a new profile", -5, () -> GameScreen.mapKind == 12);
        assertNoFrameError();
    }
}
