import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The claw booth (DialogScene), played from the map: a claw dropped over a prize grips it. */
public class ClawTest extends Host {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
        enterBooth(8);
        // Waits until the claw's range is set, with maxX above minX.
        pressUntil("claw ready", -5, () -> GameScreen.currentState == 3 && DialogScene.maxX > DialogScene.minX);
    }

    /** Holds the key until the claw hovers over a prize or stops moving. */
    static void holdUntilHover(int code) throws Exception {
        display.keyPressed(code);
        // MIN_VALUE makes the first check pass, as the cursor is not there yet.
        int x = Integer.MIN_VALUE, y = 0;
        // Stops on a hover, or when the cursor has not moved in 150 ms, as at an edge of the
        // board.
        while (DialogScene.hoveredIndex == -1 && (DialogScene.cursorX != x || DialogScene.cursorY != y)) {
            x = DialogScene.cursorX;
            y = DialogScene.cursorY;
            Thread.sleep(150);
        }
        display.keyReleased(code);
        Thread.sleep(100);
    }

    @Test
    public void aClawDroppedOverAPrizeGripsIt() throws Exception {
        // Sweep the board row by row until the claw is over a prize.
        for (int row = 0; row < 40 && DialogScene.hoveredIndex == -1; row++) {
            // Direction alternates each row, -4 on even rows and -3 on odd, with a press of -1
            // between rows.
            holdUntilHover(row % 2 == 0 ? -4 : -3);
            if (DialogScene.hoveredIndex == -1) {
                display.keyPressed(-1);
                Thread.sleep(200);
                display.keyReleased(-1);
                Thread.sleep(100);
            }
        }
        int prize = DialogScene.hoveredIndex;
        assertNotEquals(-1, prize);
        press(-5);
        waitFor("the claw grips", () -> DialogScene.grabbedIndex != -1);
        // The gripped prize must be the one hovered when the claw was dropped.
        assertEquals(prize, DialogScene.grabbedIndex);
        assertNoFrameError();
    }
}
