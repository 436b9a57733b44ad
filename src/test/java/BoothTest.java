import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each booth class, entered from the world map as the map starts a booth, played to its first round,
 * then left through the pause menu back to the map.
 */
public class BoothTest extends Host {
    /**
     * Paired by index with CLASSES: booth type TYPES[i] must open class CLASSES[i].
     */
    static final int[] TYPES = {0, 1, 3, 4, 6, 7, 8, 9, 10, 11, 12};
    static final String[] CLASSES = {"GatherScene", "MenuScene", "Settings", "ResultScene", "ItemScene",
        "BattleScene2", "DialogScene", "RaceScene", "GameScene", "CreditsScene", "Config"};

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
    }

    @Test
    public void everyBoothOpensPlaysAndLeadsBackToTheMap() throws Exception {
        for (int i = 0; i < TYPES.length; i++) {
            placeBooth(TYPES[i]);
            pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
            assertEquals(CLASSES[i], GameScreen.scene.getClass().getName());
            pressUntil(CLASSES[i] + " started", -5, () -> GameScreen.mapKind == 7);
            pressUntil(CLASSES[i] + " played", -5, () -> GameScreen.currentState == 3);
            pauseMenuTo(66);
            press(-3);
            // The map loading page has to show before the world map.
            pressUntil("map loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 8);
            pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        }
        // Frame errors are checked once, after all booths have run.
        assertNoFrameError();
    }
}
