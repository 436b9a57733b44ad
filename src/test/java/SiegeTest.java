import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The siege booth (ItemScene on level 3), played from the map: a rider left idle ranks under the quest's target. */
public class SiegeTest extends Host {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
    }

    @Test
    public void anIdleSiegeRanksUnderItsTargetAndOffersARetry() throws Exception {
        // Ignore Locked opens the way to level 3; Game Over Rank -1 leaves the rank to the play.
        debugMenu(9, 1);
        debugMenu(7, -1);
        // Two steps right, the second onto the exit to level 3. standingOn waits for the first
        // walk to end.
        press(-4);
        standingOn();
        press(-4);
        waitFor("level loading page", () -> GameScreen.mapKind == 3);
        pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        // The siege booth stands above the arrival node.
        press(-1);
        standingOn();
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        pressUntil("booth started", -5, () -> GameScreen.mapKind == 7);
        assertTrue(ItemScene.isSiegeMode);
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
        // Left idle for up to 80 s, until the round ends.
        for (int i = 0; i < 160 && GameScreen.currentState == 3; i++) {
            Thread.sleep(500);
        }
        pressUntil("retry question", -5, () -> BattleScene.hasPrompt && GameScreen.dialogHasChoices);
        assertTrue(BattleScene.shownRank < GameScreen.bestScore);
        assertNoFrameError();
    }
}
