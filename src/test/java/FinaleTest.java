import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The finale: the won quest that unlocks level 5 shows the final message and leads to the main menu; Play then
 * offers the mode choice, and hard mode's yes clears the progress and starts the booths one tier harder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinaleTest extends Host {
    /**
     * Kept across the ordered tests: test b checks that hard mode returns to the level and node
     * the new game began on, and reads the save at the unlocked level.
     */
    static int startLevel, startNode, unlockLevel;

    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
        startLevel = GameScreen.currentLevel;
        startNode = standingOn();
    }

    @Test
    public void a_theQuestThatUnlocksLevel5ShowsTheFinalMessageThenTheMainMenu() throws Exception {
        // With Ignore Locked the avatar walks right, level by level, to the booth whose quest unlocks level 5.
        debugMenu(9, 1);
        Sprite booth = null;
        // At most 12 steps. booth is looked up anew before each step from the current node's
        // extra[9], and the loop stops once its extra[13] is 5, leaving booth set.
        for (int i = 0; i < 12 && (booth = actor(actor(standingOn()).extra[9])).extra[13] != 5; i++) {
            // Read before the press: when the next node's level (extra[8]) is not the current one,
            // the step loads another level, and its map must be waited for.
            boolean exit = actor(actor(standingOn()).extra[13]).extra[8] != GameScreen.currentLevel;
            press(-4);
            if (exit) {
                waitFor("level loading page", () -> GameScreen.mapKind == 3);
                pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
            }
        }
        unlockLevel = booth.extra[13];
        assertEquals(5, unlockLevel);
        // Game Over Rank stands in for the booth's target rank; the booth's own three timed rounds are long, so it
        // plays as the throw booth, which fire presses end in seconds.
        debugMenu(7, booth.extra[12]);
        enterBooth(11);
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
        pressUntil("booth over", -5, () -> GameScreen.currentState != 3);
        // After the booth ends, the map is in state 3 while it shows the final message.
        pressUntil("final message", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 3);
        assertEquals(GameScreen.formatMessage(599), GameScreen.titleText);
        // The won quest has also unlocked its place.
        assertTrue(GameScreen.hasLevelEntry(unlockLevel, booth.extra[14]));
        pressUntil("main menu", -5, () -> GameScreen.mapKind == 5 && GameScreen.currentState == 1);
    }

    @Test
    public void b_hardModesYesClearsTheProgressAndBoothsStartOneTierHarder() throws Exception {
        // Test a left the cursor on text 38, the entry a new game starts from, so fire opens the
        // mode choice.
        assertEquals(38, GameScreen.activeItems[GameScreen.selectedIndex]);
        pressUntil("mode choice", -5, () -> GameScreen.currentState == 7);
        assertArrayEquals(new int[] {658, 663}, GameScreen.menuOptions);
        // -2 moves to the second option, 663, which leads to the hard mode question.
        press(-2);
        pressUntil("hard mode question", -5, () -> GameScreen.currentState == 8);
        // Its first button is yes; the dialog takes keys once it is open.
        pressUntil("yes", -3, () -> GameScreen.choiceIndex == 0);
        press(-5);
        waitFor("map loading page", () -> GameScreen.mapKind == 3 && GameScreen.currentState == 8);
        assertTrue(GameScreen.altChoice);
        // Every unlock slot of every level reads -1 after the reset.
        for (short[] level : GameScreen.levelGrid) {
            for (short unlock : level) {
                assertEquals(-1, unlock);
            }
        }
        // The save holds the hard flag at byte 7 and the unlocks of each level as 10 shorts from byte 11.
        DataStream record = new DataStream(GameBase.readRecord("CARL"));
        assertEquals(1, record.data[7]);
        // 20 bytes per level, its 10 shorts; level 5 starts at byte 111.
        record.position = 11 + unlockLevel * 20;
        assertEquals(-1, record.readShort());
        pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        assertEquals(startLevel, GameScreen.currentLevel);
        assertEquals(startNode, standingOn());
        // The start booth, under the top tier, has a hard-mode target rank apart from its normal one.
        Sprite booth = actor(actor(startNode).extra[9]);
        assertNotEquals(booth.extra[12], booth.extra[11]);
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        // One tier harder: the scale is the booth's tier, extra[10], plus one, and the target is
        // the hard-mode rank, extra[11].
        assertEquals(booth.extra[10] + 1, BattleScene.scale);
        assertEquals(booth.extra[11], GameScreen.bestScore);
        assertNoFrameError();
    }
}
