/*
 * Runs a timed gathering game in which each round clears the spots, and every tick counts the
 * clock down, moves a cursor between spots, collects the item under it on the action key, ages
 * items until they vanish and spawns new ones after random delays. Spots are the centres of the
 * part rectangles of field frame 2, and each round's score goes into roundScores, whose sum gives
 * the rank that is shown and announced. The static tables come from four loadAssets steps, and
 * initGame needs them before state 0 runs; releaseAll drops them again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Gathering stage: items show up on the spots of the field for a while, and the player moves
 * between the spots and gathers them before they go. Each round is timed; the rounds add up.
 */
final class GatherScene extends BattleScene {

    // Per round: seconds, spawn delay min, spawn delay max (ticks), item life (ticks), then the
    // percent weights of the item types; the last type takes the rest.
    static int[][] levelData;
    static int[] points;                 // points per item type
    static int[] spotX;                  // spot centres, from the parts of field frame 2
    static int[] spotY;
    static int[] itemType;               // item on each spot, -1 = none
    /**
     * Ticks left for the item on each spot, read only while that spot's itemType is not -1.
     */
    static int[] itemLife;
    static int cursorSpot;
    /**
     * Ticks until the next spawn attempt, drawn from the round's delay range.
     */
    static int spawnTimer;

    public final void update() {
        updateState();
    }

    public final void render(Graphics g) {
        renderState(g);
    }

    public final void loadAssetStep() {
        loadAssets();
    }

    public final void unload() {
        releaseAll();
    }

    final void drawOverlay(Graphics g, int x, int y) {
        // Frame 1 of the field set with sprite frame 30 of the shared set drawn on top at the same
        // point.
        frameSets[0].drawFrame(g, 1, x, y, 0);
        GameScreen.sprites[2].drawFrame(g, 30, x, y, 0);
    }

    final boolean isOverlayReady() {
        // Keeps the overlay from drawing before load step 1 has set the field frames.
        return frameSets != null && frameSets[0] != null;
    }

    private static void updateState() {
        // Each state repeats its own check until it reports done, then queues the next screen;
        // state 0 sets everything up in one tick and goes straight to the round message.
        switch (GameScreen.currentState) {
            case 0:
                initGame();
                startRound();
                GameScreen.setScreen(7, 2);
                playCellSound();
                break;
            case 2:
                if (updateMessage()) {
                    tick = 0;
                    GameScreen.queueScreen(7, 3);
                }
                break;
            case 3:
                if (updateRound()) {
                    startTitle(604, getRank());
                }
                break;
            case 4:
                if (updateIntro()) {
                    initPhase();
                    GameScreen.queueScreen(7, 5);
                }
                break;
            case 5:
                if (updatePhase()) {
                    checkPurchase();
                    GameScreen.queueScreen(7, 8);
                }
                break;
            case 8:
                if (confirmPurchase()) {
                    setupTransition();
                }
                break;
        }
    }

    private static void renderState(Graphics g) {
        switch (GameScreen.currentState) {
            case 2:
                drawField(g);
                drawMessage(g);
                break;
            case 3:
                drawField(g);
                drawPopups(g);
                break;
            case 4:
                drawField(g);
                drawTitle(g);
                break;
            case 5:
                drawPhase(g);
                break;
            case 8:
                drawPurchase(g);
                break;
        }
        // The seconds shown are elapsed / 20, held at 0 or above, beside the score summed over all
        // rounds.
        drawOption(g, 34, sumRoundScores(), 4, elapsed / 20 > 0 ? elapsed / 20 : 0, 3);
        drawHud(g);
    }

    private static void loadAssets() {
        // One step per call, chosen by currentIndex: slots, field art, item and cursor art, then
        // the tables.
        switch (GameScreen.currentIndex) {
            case 0:
                allocate(2);
                break;
            case 1:
                // Area 1 has its own field.
                frameSets[0] = GameScreen.loadSpriteDefault("/13", cellIndex == 1 ? 1 : 0);
                break;
            case 2:
                frameSets[1] = GameScreen.loadSpriteDefault("/13", 2);
                break;
            case 3:
                GameBase.openResource("/13");
                offsets = (int[]) GameBase.readObject(3 + tableOffset);
                levelData = (int[][]) GameBase.readObject(4 + tableOffset);
                points = (int[]) GameBase.readObject(5 + tableOffset);
                GameBase.closeResource();
                break;
        }
    }

    private static void releaseAll() {
        releaseResources();
        levelData = null;
        points = null;
        spotX = null;
        spotY = null;
        itemType = null;
        itemLife = null;
    }

    private static void initGame() {
        enterStage(levelData.length);
        int count = frameSets[0].getPartCount(2);
        spotX = new int[count];
        spotY = new int[count];
        itemType = new int[count];
        itemLife = new int[count];
        int[] rect = new int[4];
        for (int i = 0; i < count; i++) {
            frameSets[0].getPartRect(2, i, rect, 0);
            // The centre is the part's left edge plus half its width, so x 10 and width 21 give 10
            // + 10 = 20.
            spotX[i] = rect[0] + (rect[2] >> 1);
            spotY[i] = rect[1] + (rect[3] >> 1);
        }
    }

    private static void startRound() {
        for (int i = 0; i < itemType.length; i++) {
            itemType[i] = -1;
        }
        cursorSpot = 0;
        resetState();
        // The first item of a round waits the round's shortest delay.
        spawnTimer = levelData[round][1];
        // 20 ticks a second; the +19 makes the display start on the full second count.
        elapsed = levelData[round][0] * 20 + 19;
    }

    // Play tick; returns true once the last round is over.
    private static boolean updateRound() {
        // Below 20 means the last second has run out: 30 seconds start at 619 and reach 19 after
        // 600 ticks.
        if (elapsed < 20) {
            // Time is up: the round ends once the rank dialog has gone.
            if (isIdle()) {
                if (round < levelData.length - 1) {
                    round++;
                    startRound();
                    GameScreen.setScreen(7, 2);
                    return false;
                }
                // stageDone stays set, so later calls keep returning true.
                stageDone = true;
            }
            return stageDone;
        }
        elapsed--;
        if (GameScreen.isActionPressed(2)) {
            // Actions 2 and 3 move the cursor one spot back or forward, wrapping across the spot
            // count.
            cursorSpot = GameScreen.wrap(cursorSpot - 1, 0, itemType.length);
        } else if (GameScreen.isActionPressed(3)) {
            cursorSpot = GameScreen.wrap(cursorSpot + 1, 0, itemType.length);
        }
        // Only an occupied spot scores, and it is cleared after the points and popup have read its
        // type.
        if (GameScreen.isActionPressed(4) && itemType[cursorSpot] != -1) {
            roundScores[round] += points[itemType[cursorSpot]];
            addPopup(points[itemType[cursorSpot]], spotX[cursorSpot], spotY[cursorSpot]);
            GameScreen.playSound(20, 1);
            itemType[cursorSpot] = -1;
        }
        // Only occupied spots age; a spot empties when its life reaches 0, and an item collected
        // this tick is not aged.
        for (int i = 0; i < itemType.length; i++) {
            if (itemType[i] != -1 && --itemLife[i] <= 0) {
                itemType[i] = -1;
            }
        }
        if (--spawnTimer <= 0) {
            // A spawn on an occupied spot is lost, yet the timer still resets.
            spawnItem(GameBase.randomRange(0, itemType.length));
            spawnTimer = GameBase.randomRange(levelData[round][1], levelData[round][2] + 1);
        }
        // The rank is passed on every tick of play, not only when the score changes.
        announceRank(getRank());
        tick++;
        return false;
    }

    // An occupied spot takes no new item.
    private static void spawnItem(int spot) {
        if (itemType[spot] != -1) {
            return;
        }
        int roll = GameBase.randomRange(0, 100);
        int type = 0;
        int weight = levelData[round][4];
        // The weights add up until the roll falls below the running sum, and the loop stops at the
        // last type. With weights 50 and 30 over three types, a roll of 65 passes 50 and stops
        // under 80, giving type 1, while a roll of 90 reaches type 2 and stops there.
        while (roll >= weight && type < points.length - 1) {
            type++;
            weight += levelData[round][4 + type];
        }
        itemType[spot] = type;
        // Each new item lives for the round's fixed item life, in ticks.
        itemLife[spot] = levelData[round][3];
    }

    private static void drawField(Graphics g) {
        frameSets[0].drawFrame(g, 0, 0, 0, 0);
        for (int i = 0; i < itemType.length; i++) {
            if (itemType[i] != -1) {
                frameSets[1].drawFrame(g, 1 + itemType[i], spotX[i], spotY[i], 0);
            }
        }
        // The cursor is drawn last so it sits above any item on its spot.
        frameSets[1].drawFrame(g, 0, spotX[cursorSpot], spotY[cursorSpot], 0);
    }

    private static int getRank() {
        // The rank comes from the total over all rounds, looked up in the offsets table loaded in
        // step 3.
        return findSegment(sumRoundScores(), offsets);
    }
}
