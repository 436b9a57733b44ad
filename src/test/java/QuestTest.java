import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A booth whose quest is lost offers a retry; one whose quest is won unlocks the place it names, and the save keeps it;
 *  its top-rank prize shows in the map's prizes view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest extends Host {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
    }

    @Test
    public void a_aLostQuestOffersARetryAndUnlocksNothing() throws Exception {
        // The start node's booth is a lane race: with the jet held low the player's racer stays behind both
        // rivals, which ranks under the quest's target.
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        // Read on the loading page: ammoCount and lives hold the level and node this quest
        // unlocks.
        int unlockLevel = GameScreen.ammoCount, unlockNode = GameScreen.lives;
        pressUntil("booth started", -5, () -> GameScreen.mapKind == 7);
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
        // The game clears held keys between its steps, so the key is pressed again as it is held.
        for (int i = 0; i < 240 && GameScreen.currentState == 3; i++) {
            display.keyPressed(-2);
            Thread.sleep(500);
        }
        display.keyReleased(-2);
        pressUntil("retry question", -5, () -> BattleScene.hasPrompt && GameScreen.dialogHasChoices);
        // sceneState 1 while the retry question is open.
        assertEquals(1, GameScreen.sceneState);
        assertTrue(BattleScene.shownRank < GameScreen.bestScore);
        // Last of three, the player ranks 0 while its own racer is under halfway, else 1.
        int lane = Settings.playerIndex;
        // This parses as (yFixed - yTop) > ((yStart - yTop) >> 1). For example, with yTop 0 and
        // yStart 100, any y past 50 counts as under halfway.
        boolean underHalfway = Settings.yFixed[lane] - Settings.yTop[lane] > Settings.yStart[lane] - Settings.yTop[lane] >> 1;
        assertEquals(underHalfway ? 0 : 1, BattleScene.shownRank);
        // -4 moves to no, so the retry is declined and the map reloads.
        pressUntil("no chosen", -4, () -> GameScreen.choiceIndex == 1);
        pressUntil("map loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 8);
        pressUntil("back on the map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        assertFalse(GameScreen.hasLevelEntry(unlockLevel, unlockNode));
    }

    @Test
    public void b_aWonQuestUnlocksItsPlaceAndIsSaved() throws Exception {
        // The debug menu's Game Over Rank stands in for a top-rank play of the start node's booth.
        debugMenu(7, 3);
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        int level = GameScreen.currentLevel;
        int unlockLevel = GameScreen.ammoCount, unlockNode = GameScreen.lives;
        // Not unlocked yet, so the check below proves the win did it.
        assertFalse(GameScreen.hasLevelEntry(unlockLevel, unlockNode));
        pressUntil("booth started", -5, () -> GameScreen.mapKind == 7);
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
        // No key is held: the debug rank decides the outcome. This waits up to 2 min for the round
        // to end.
        for (int i = 0; i < 240 && GameScreen.currentState == 3; i++) {
            Thread.sleep(500);
        }
        pressUntil("back on the map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        assertEquals(level, GameScreen.currentLevel);
        assertTrue(GameScreen.hasLevelEntry(unlockLevel, unlockNode));
        // The unlocks of each level are 10 shorts from byte 11.
        DataStream record = new DataStream(GameBase.readRecord("CARL"));
        // 20 bytes per level. The node may sit in any of the 10 slots.
        record.position = 11 + unlockLevel * 20;
        boolean saved = false;
        for (int i = 0; i < 10; i++) {
            saved |= record.readShort() == unlockNode;
        }
        assertTrue(saved);
        assertNoFrameError();
    }

    @Test
    public void c_theTopRankPrizeShowsInThePrizesView() throws Exception {
        int node = standingOn();
        int prize = GameScreen.energy;
        // energy holds the id of this booth's top-rank prize, counted once in inventory2[0].
        assertEquals(1, GameScreen.inventory2[0][prize]);
        // The map shows the unlock, then the won quest's message, which closes with fire; then the left soft key
        // offers the prizes.
        waitFor("won quest's message", () -> GameScreen.firstEntry && !GameScreen.autoSave && GameScreen.hasStateFlag());
        // Fire closes the message. The map must be interactive before -6 can reach it.
        pressUntil("map ready", -5, () -> GameScreen.gameScene.interactive && !GameScreen.hasStateFlag());
        press(-6);
        waitFor("prizes view", () -> GameScreen.mapKind == 8 && GameScreen.currentState == 1);
        // -7 leaves the prizes view, and the avatar is still on its node.
        press(-7);
        pressUntil("back on the map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        assertEquals(node, standingOn());
        assertNoFrameError();
    }
}
