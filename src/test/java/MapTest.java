import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world map: an exit node leads to another level, and the debug menu's Ignore Locked opens locked places. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends Host {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
        toMainMenu();
        newGameToMap();
    }

    @Test
    public void a_anExitNodeLoadsItsLevelOnItsArrivalNode() throws Exception {
        // The left neighbour of the start node is an exit, opened once the place it names is won.
        Sprite exit = actor(actor(standingOn()).extra[12]);
        // The exit names its level in extra[8], the unlocked node it needs in extra[9], and its
        // arrival node in extra[10].
        int level = exit.extra[8], arrival = exit.extra[10];
        assertNotEquals(level, GameScreen.currentLevel);
        // Unlocks the named place so the step onto the exit is allowed.
        GameScreen.addLevelEntry(level, exit.extra[9]);
        press(-3);
        waitFor("level loading page", () -> GameScreen.mapKind == 3);
        pressUntil("world map", -5, () -> GameScreen.mapKind == 13 && GameScreen.currentState == 1);
        assertEquals(level, GameScreen.currentLevel);
        assertEquals(arrival, standingOn());
        assertNoFrameError();
    }

    @Test
    public void b_ignoreLockedFromTheDebugMenuLetsALockedBoothStart() throws Exception {
        int here = standingOn();
        // The left neighbour is a booth whose place is not won yet: the avatar stays.
        Sprite booth = actor(actor(here).extra[12]);
        assertFalse(GameScreen.hasLevelEntry(booth.extra[8], booth.extra[9]));
        press(-3);
        // The locked booth leaves the avatar where it was.
        assertEquals(here, standingOn());
        // Row 9 is Ignore Locked, and one step turns it on.
        debugMenu(9, 1);
        assertTrue(GameScreen.isOptionsOpen);
        press(-3);
        assertEquals(booth.extra[1], standingOn());
        pressUntil("booth loading page", -5, () -> GameScreen.mapKind == 3 && GameScreen.currentState == 2);
        assertNotNull(GameScreen.scene);
        assertNoFrameError();
    }
}
