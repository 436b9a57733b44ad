import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pusher booth (Config), played from the map: tokens dropped to land on the slider as it moves forward push
 *  coins and prizes into the tray. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PusherTest extends Host {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
        enterBooth(12);
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
    }

    /** Drops the tokens left, each as the slider moves forward, until none is left or the round stops. */
    static void dropTokens() throws Exception {
        // Fires only at one point of the slider's travel: 20 units past its minimum (8.8 fixed
        // point, 20 << 8) while moving forward (dir 1), so each token lands on the slider.
        while (GameScreen.currentState == 3 && Config.spawnsLeft > 0) {
            waitFor("slider moving forward", () -> GameScreen.currentState != 3
                || Config.sliderY == Config.sliderMin + (20 << 8) && Config.sliderDir == 1);
            // The round may end during the wait, and a press then would answer the next dialog.
            if (GameScreen.currentState == 3) {
                press(-5);
            }
        }
    }

    @Test
    public void a_theTargetRankAsksWhetherToStopWithStopFirst() throws Exception {
        dropTokens();
        waitFor("stop question", () -> GameScreen.currentState == 7);
        // The target rank is reached: the question opens with its first button, stop, selected.
        assertTrue(BattleScene.shownRank >= GameScreen.bestScore);
        assertTrue(GameScreen.isFirstChoice());
        // The second button plays on.
        pressUntil("second button", -4, () -> !GameScreen.isFirstChoice());
        pressUntil("playing on", -5, () -> GameScreen.currentState == 3);
    }

    @Test
    public void b_coinsTheRetryReturnsLeaveTheScore() throws Exception {
        dropTokens();
        waitFor("bonus coins question", () -> GameScreen.currentState == 6);
        // Coins were collected in collected[0] before the question opened.
        assertTrue(Config.collected[0] > 0);
        // Yes: the coins won go back to the carrier, to be dropped again.
        pressUntil("round again", -5, () -> GameScreen.currentState == 3);
        assertEquals(0, Config.collected[0]);
        // The score left is 10 per prize counted in collected[1], since the returned coins no
        // longer count.
        assertEquals(10 * Config.collected[1], BattleScene.roundScores[BattleScene.round]);
        assertNoFrameError();
    }
}
