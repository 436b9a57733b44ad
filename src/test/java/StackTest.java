import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stack booth (MenuScene), played from the map: throws into a corner rank nothing, throws at the stack rank. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StackTest extends Host {
    /**
     * The game is started once for the whole class, so both tests share its state. They run in
     * name order because b plays the booth that a's retry has already restarted.
     */
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
        enterBooth(1);
    }

    /**
     * Keeps the key down until the condition holds, then lets it go.
     */
    static void hold(int code, Condition until) throws Exception {
        display.keyPressed(code);
        waitFor("aim moved", until);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /** Five throws, each into the aim area's top left corner or straight away at the stack, then the rank. */
    static int play(boolean corner) throws Exception {
        pressUntil("booth played", -5, () -> GameScreen.currentState == 3);
        for (int round = 0; round < 5; round++) {
            // Each round starts only once the booth is aiming again.
            waitFor("aiming", () -> MenuScene.subPhase == 1);
            if (corner) {
                hold(-3, () -> MenuScene.targetX == MenuScene.minX);
                hold(-1, () -> MenuScene.targetY == MenuScene.minY);
            }
            press(-5);
            // Without this wait, the next round could see the same aiming phase and throw twice
            // into it.
            waitFor("throw", () -> MenuScene.subPhase != 1);
        }
        // Waits at most 60 × 500 ms = 30 s for the stage to end.
        for (int i = 0; i < 60 && !BattleScene.stageDone; i++) {
            Thread.sleep(500);
        }
        assertTrue(BattleScene.stageDone);
        return BattleScene.shownRank;
    }

    @Test
    public void a_throwsIntoACornerRankNothing() throws Exception {
        assertEquals(0, play(true));
        // The quest is lost: yes on the retry question plays the same booth again from its first round.
        pressUntil("retry question", -5, () -> BattleScene.hasPrompt && GameScreen.dialogHasChoices);
        BattleScene booth = GameScreen.scene;
        press(-5);
        pressUntil("booth played again", -5, () -> GameScreen.mapKind == 7 && GameScreen.currentState == 3);
        // The retry reuses the same scene object rather than building a new one.
        assertSame(booth, GameScreen.scene);
        assertEquals(0, BattleScene.round);
    }

    @Test
    public void b_throwsAtTheStackRank() throws Exception {
        assertTrue(play(false) > 0);
        assertNoFrameError();
    }
}
