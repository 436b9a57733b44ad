/*
 * Runs a three-round charge-and-launch minigame on top of BattleScene. The player holds a key to
 * fill a power gauge while a swinging needle sets accuracy, and their weighted sum becomes a
 * launch amount that pushes the puck up the track. updateRace and renderPhase dispatch on
 * GameScreen.currentState: 0 is setup, 1 and 2 are camera scrolls, 3 is play, 4 is title, 5 is
 * result and 8 is purchase. Within state 3, stepRound walks playPhase through 0 (charge), 1
 * (arrow), 2 (launch shake), 3 (applying power) and 5 (result animation). All state lives in
 * static fields shared by the update and render paths, and some render methods set values that
 * later ticks read, such as puckY. Assets are loaded one step at a time through loadAssetStep and
 * must be in place before state 0 builds sprites.
 */
import javax.microedition.lcdui.Graphics;

final class RaceScene extends BattleScene {
    /**
     * Weights per round as pairs of power weight and accuracy weight, indexed round * 2 and round
     * * 2 + 1. Each pair sums to 100, so power and accuracy both at 100 give 10000, equal to that
     * round's maxLaunchPowers entry.
     */
    static final int[] speedWeights = new int[] { 50, 50, 40, 60, 30, 70 };
    /**
     * Amount by which pendingPower drops on each applyPower tick, per round. sumSegments uses the
     * same step to build totalLength, so a full-strength launch adds exactly totalLength.
     */
    static final int[] launchPowerSteps = new int[] { 500, 400, 300 };
    static final int[] maxLaunchPowers = new int[] { 10000, 10000, 10000 };
    /**
     * Per-digit offsets passed to drawDigits for the three-digit progress meter.
     */
    static final int[] digitOffsets = new int[] { 0, 1, 2 };
    /**
     * Loaded in load step 5. setupLevel turns an entry into the countdown timeBonuses[level] * 20
     * + 19, so each unit is 20 ticks.
     */
    static int[] timeBonuses;
    /**
     * Per-round score cap, also loaded in step 5. applyPower scales workDone against it and clamps
     * roundScores to it.
     */
    static int[] maxRewards;
    /**
     * Sub-phase of play state 3; -1 until the camera slide into the round ends.
     */
    static int playPhase = -1;
    /**
     * Set once the rank has been announced for the current round; setupLevel clears it.
     */
    static boolean finished;
    /**
     * stepSize is ticks per +2 of power, decayRate the growing per-tick drop when not boosting,
     * boostTimer the ticks of growth left after a key press.
     */
    static int trackLength = 0, stepSize = 1, decayRate = 1, boostTimer = 0;
    static int power = 0;
    /**
     * Power seen by the last swingAim call; the needle speed is recomputed only when power differs
     * from it.
     */
    static int lastPower;
    /**
     * Set each tick by readInput: -1 nothing, 0 charge key held, 1 action pressed, 2 countdown ran
     * out.
     */
    static int inputState = -1;
    private static final int POWER_MAX = 100;
    private static final int AIM_X = 18;
    private static final int AIM_Y = 132;
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_HEIGHT = 320;
    /**
     * Camera offsets subtracted from every track-space draw position; scrollBg is the vertical
     * one.
     */
    static int scrollX = 0, scrollBg = 0;
    /**
     * maxScroll is the track height minus the view height, the largest valid vertical camera
     * offset.
     */
    static int viewHeight = 0, maxScroll = 0;
    /**
     * Ticks of holding the charge key left before the needle starts to swing.
     */
    static int aimTicks;
    static boolean charging;
    /**
     * Width of frame 0 of frameSets[2] and half of it, the horizontal center of the dial.
     */
    static int gaugeWidth, gaugeCenter;
    /**
     * aimX is the needle tip's horizontal offset, aimAngle its swing position, aimSpeed the signed
     * change per tick.
     */
    static int aimX, aimAngle, aimSpeed;
    /**
     * Needle offsets from the dial center and half the width of dial frame 26.
     */
    static int aimOffsetX, aimOffsetY, dialRadius;
    static int totalLength = 0;
    /**
     * workDone accumulates launch amounts; pendingPower is what the next applyPower tick adds.
     */
    static int workDone = 0, pendingPower = 0;
    static int puckX = 0, puckY = 0;
    static int targetY = 0;
    /**
     * Puck distance above targetY in pixels, kept in 0..maxProgress.
     */
    static int progressPx = 0;
    static int segmentLength = 0, maxProgress = 0;
    /**
     * Number of marker parts for the round and the marker cycled during the opening scroll.
     */
    static int segmentCount, markerIndex;
    static int scrollStep = 0;
    /**
     * shakeTicks counts down the launch shake, shakeDx and shakeDy offset the camera while it
     * runs, and shakeSign alternates each tick.
     */
    static int shakeTicks = 0, shakeDx = 0, shakeDy = 0, shakeAmplitude = 0;
    static int shakeSign = -1;
    /**
     * Goal and per-tick step of the camera slide run by isScrollDone.
     */
    static int scrollTarget, scrollDelta;
    /**
     * Bottom center of part 2 of the track frame, where the launcher is drawn.
     */
    static int startX, startY;
    /**
     * Indexed by mode * 5 + cellIndex in setupCell; only entries 3 and 13 hold choice lists, and
     * every other cell gets null.
     */
    static final int[][] choiceRows = new int[][] {
            null, null, null, new int[] { 18, 19 }, null,
            null, null, null, null, null,
            null, null, null, new int[] { 39, 40 }, null,
            null, null, null, null, null,
            null, null, null, null, null
    };

    static Sprite needleSprite = null;
    static Sprite arrowSprite = null;
    static Sprite carSprite = null;
    static Sprite[] markerSprites = null;

    public final void update() {
        updateRace();
    }

    public final void render(Graphics g) {
        renderPhase(g);
    }

    public final void loadAssetStep() {
        loadAssets();
    }

    public final void unload() {
        releaseRace();
    }

    /**
     * Example: mode 2 with cellIndex 3 gives index 13 and the list {39, 40}.
     */
    final void setupCell() {
        choices = choiceRows[mode * 5 + cellIndex];
    }

    final void drawOverlay(Graphics g, int x, int y) {
        frameSets[3].drawFrame(g, 14, x, y, 0);
        GameScreen.sprites[2].drawFrame(g, 41, x, y, 0);
    }

    /**
     * Guards drawOverlay, which reads frameSets[3], until that set has been loaded.
     */
    final boolean isOverlayReady() {
        return null != frameSets && null != frameSets[3];
    }

    /**
     * Advances the scene one tick. Each case calls a step that returns true once its animation or
     * wait is over, and only then queues the next state, so a state repeats across ticks until its
     * step finishes. State 0 builds sprites, sets up the level for round and jumps straight to the
     * state 2 scroll.
     */
    private static void updateRace() {
        switch (GameScreen.currentState) {
            case 0:
                initStage();
                setupLevel(round);
                GameScreen.setScreen(7, 2);
                BattleScene.playCellSound();
                break;
            case 1:
                if (isScrollDone()) {
                    tick = 0;
                    playPhase = 0;
                    GameScreen.queueScreen(7, 3);
                }
                break;
            case 2:
                if (stepScroll()) {
                    // Sets up the slide that isScrollDone performs in state 1.
                    resetRound(false);
                    GameScreen.queueScreen(7, 1);
                }
                break;
            case 3:
                if (stepRound()) {
                    // When the last round finishes, passes the reward band of the summed scores to
                    // startTitle.
                    startTitle(605, currentReward());
                }
                break;
            case 4:
                if (updateIntro()) {
                    initPhase();
                    GameScreen.queueScreen(7, 5);
                }
                break;
            case 5:
                if (isResultReady()) {
                    checkPurchase();
                    GameScreen.queueScreen(7, 8);
                }
                break;
            case 8:
                if (isAssetsReady()) {
                    setupTransition();
                }
                break;
        }
    }

    /**
     * Draws the current state, then the score and timer line and the HUD on top, also in states
     * with no case here.
     */
    private static void renderPhase(final Graphics g) {
        switch (GameScreen.currentState) {
            case 1:
                renderRound(g);
                break;
            case 2:
                renderSequence(g);
                break;
            case 3:
                renderActive(g);
                break;
            case 4:
                renderActive(g);
                BattleScene.drawTitle(g);
                break;
            case 5:
                renderResult(g);
                break;
            case 8:
                renderOverlay(g);
                break;
        }
        renderScore(g);
        BattleScene.drawHud(g);
    }

    /**
     * Performs the one loading step picked by GameScreen.currentIndex; step 3 also builds the
     * marker sprites because it has just loaded frameSets[6], and step 7 loads nothing.
     */
    private static void loadAssets() {
        switch (GameScreen.currentIndex) {
            case 0:
                BattleScene.allocate(7);
                break;
            case 1:
                frameSets[1] = GameScreen.loadSpriteDefault("/22", 1);
                break;
            case 2:
                frameSets[2] = GameScreen.loadSpriteDefault("/22", 2);
                break;
            case 3:
                frameSets[3] = GameScreen.loadSpriteDefault("/22", 3);
                loadMarkers();
                break;
            case 4:
                frameSets[4] = GameScreen.loadSpriteDefault("/22", 4);
                break;
            case 5:
                // The three table reads must stay between openResource and closeResource, and each
                // slot is shifted by tableOffset.
                GameBase.openResource("/22");
                BattleScene.offsets = (int[]) GameBase.readObject(8 + BattleScene.tableOffset);
                timeBonuses = (int[]) GameBase.readObject(10 + BattleScene.tableOffset);
                maxRewards = (int[]) GameBase.readObject(9 + BattleScene.tableOffset);
                GameBase.closeResource();
                break;
            case 6:
                frameSets[0] = GameScreen.loadSpriteDefault("/22", 0);
                break;
            case 7:
                break;
            case 8:
                frameSets[5] = GameScreen.loadSpriteDefault("/22", 5);
                break;
        }
    }

    /**
     * Seven sprites share frameSets[6]; setupLevel starts each on its own sequence i, and
     * renderSegmentMarkers draws up to seven of them.
     */
    private static void loadMarkers() {
        frameSets[6] = GameScreen.loadSpriteDefault("/22", 6);
        markerSprites = new Sprite[7];
        for (int i = 0; i < markerSprites.length; i++) {
            markerSprites[i] = new Sprite(frameSets[6], 0, 0, 2);
        }
    }

    /**
     * Drops the scene's sprite references after releasing shared resources so their images can be
     * collected; System.gc only requests a collection.
     */
    private static void releaseRace() {
        BattleScene.releaseResources();
        carSprite = null;
        needleSprite = null;
        arrowSprite = null;
        markerSprites = null;
        roundScores = null;
        System.gc();
    }

    /**
     * Builds the stage's sprites from frame sets 1 to 5, so those must be loaded first. The dial
     * radius is half the width of frame 26 of frameSets[2]; for example, a 100-pixel gauge frame
     * gives a gaugeCenter of 50.
     */
    private static void initStage() {
        BattleScene.enterStage(3);
        viewHeight = SCREEN_HEIGHT;
        BattleScene.sprites[1] = new Sprite(frameSets[1], 0, 0, 2);
        BattleScene.sprites[5] = new Sprite(frameSets[5], 0, 0, 2);
        BattleScene.sprites[2] = new Sprite(frameSets[2], 120, SCREEN_HEIGHT, 2);
        carSprite = new Sprite(frameSets[4], 0, 0, 2);
        needleSprite = new Sprite(frameSets[3], AIM_X, AIM_Y, 2);
        arrowSprite = new Sprite(frameSets[3], -1, -1, 2);
        gaugeWidth = frameSets[2].getFrameWidth(0);
        frameSets[2].getFrameHeight(0);
        gaugeCenter = gaugeWidth >> 1;
        dialRadius = frameSets[2].getFrameWidth(26) >> 1;
        tick = 0;
        spawnEffectAt(0, 2);
        spawnEffectAt(1, 1);
    }

    /**
     * Resets all per-round state for level, which indexes the per-round tables and picks frame
     * level of frameSets[0] and part set 3 + level. Part rects are read as x, y, width, height:
     * part 0's height is segmentLength and its bottom is targetY, where the puck starts.
     * maxProgress is the distance from that bottom up to part 1's bottom.
     */
    private static void setupLevel(final int level) {
        // Example: level 0 sums 10000, 9500, ..., 500, twenty terms giving 105000; level 1 gives
        // 130000 and level 2 gives 171700.
        totalLength = sumSegments(maxLaunchPowers[level], launchPowerSteps[level]);
        trackLength = frameSets[0].getFrameHeight(0 + level);
        maxScroll = trackLength - viewHeight;
        scrollX = 0;
        scrollBg = 0;
        // Spreads the opening scroll from 0 to maxScroll over about 2 * defaultPeriod ticks; with
        // integer division, a short track can give a step of 0.
        scrollStep = (maxScroll - scrollBg) / (BattleScene.defaultPeriod * 2);
        final int[] rect = new int[4];
        frameSets[0].getPartRect(0 + level, 0, rect, 0);
        puckX = 120;
        segmentLength = rect[3];
        targetY = rect[1] + segmentLength;
        frameSets[0].getPartRect(0 + level, 1, rect, 0);
        maxProgress = targetY - (rect[1] + rect[3]);
        puckY = targetY;
        progressPx = 0;
        workDone = 0;
        pendingPower = 0;
        frameSets[0].getPartRect(0 + level, 2, rect, 0);
        startX = rect[0] + (rect[2] >> 1);
        startY = rect[1] + rect[3];
        power = 0;
        aimOffsetX = 0;
        aimOffsetY = 0;
        aimX = 0;
        aimAngle = 180;
        aimSpeed = 3;
        boostTimer = 0;
        BattleScene.sprites[5].setSequence(2, -1);
        BattleScene.sprites[2].setSequence(0, -1);
        BattleScene.sprites[1].setSequence(2, -1);
        carSprite.setSequence(0, -1);
        needleSprite.setSequence(0, -1);
        arrowSprite.setSequence(-1, -1);
        segmentCount = frameSets[0].getPartCount(3 + level);
        markerIndex = 0;
        playPhase = -1;
        charging = false;
        // Five ticks of holding the charge key before swingAim starts.
        aimTicks = 5;
        BattleScene.resetState();
        if (null != markerSprites) {
            for (int i = 0; i < markerSprites.length; i++) {
                markerSprites[i].playSequence(i, 1, true);
            }
        }
        // Example: a bonus of 5 gives 119, which renderScore shows as 5 and which readInput counts
        // down once charging starts.
        BattleScene.elapsed = timeBonuses[level] * 20 + 19;
        finished = false;
    }

    /**
     * Moves scrollBg one scrollDelta toward scrollTarget, snapping to the target when the next
     * step would reach or pass it in the step's direction. The state ends only when both the slide
     * and sprite 1's sequence are done.
     */
    private static boolean isScrollDone() {
        if (scrollBg != scrollTarget) {
            if ((scrollBg + scrollDelta >= scrollTarget && scrollDelta >= 0)
                    || (scrollBg + scrollDelta < scrollTarget && scrollDelta < 0)) {
                scrollBg = scrollTarget;
            } else {
                scrollBg += scrollDelta;
            }
        }
        if (BattleScene.sprites[1].isSequenceDone() && scrollBg == scrollTarget) {
            BattleScene.sprites[1].setSequence(2, -1);
            BattleScene.sprites[2].setSequence(1, -1);
            return true;
        }
        return false;
    }

    /**
     * Points the camera slide from maxScroll to the view that frames targetY, in about 20 steps.
     * If the distance is under 20 pixels the integer step is 0, so it jumps there directly and a
     * zero step cannot leave the slide short of its target. Passing true also skips the slide and
     * the wait, as between rounds.
     */
    private static void resetRound(final boolean skipScroll) {
        tick = 0;
        scrollBg = maxScroll;
        scrollTarget = computeScrollTarget(0);
        scrollDelta = (scrollTarget - scrollBg) / 20;
        if (0 == scrollDelta) {
            scrollBg = scrollTarget;
        }
        if (skipScroll) {
            scrollBg = scrollTarget;
            BattleScene.sprites[1].setSequence(2, -1);
            BattleScene.sprites[2].setSequence(1, -1);
            playPhase = 0;
        }
    }

    private static void renderRound(final Graphics g) {
        renderScene(g);
    }

    /**
     * Advances scrollBg by scrollStep, clamped to 0..maxScroll. Past the halfway point it starts
     * sprite 1's sequence 0 once, with a sound. The state ends when the shared message finishes,
     * not when the scroll does.
     */
    private static boolean stepScroll() {
        int clamped;
        scrollBg += scrollStep;
        if (scrollBg > maxScroll) {
            clamped = maxScroll;
        } else if (scrollBg < 0) {
            clamped = 0;
        } else {
            clamped = scrollBg;
        }
        scrollBg = clamped;
        if (scrollBg >= maxScroll >> 1) {
            if (BattleScene.sprites[1].sequence != 0) {
                GameScreen.playSound(62, 1);
                BattleScene.sprites[1].setSequence(0, 1);
            }
        }
        return BattleScene.updateMessage();
    }

    private static void renderSequence(final Graphics g) {
        renderScene(g);
        BattleScene.drawMessage(g);
    }

    /**
     * Runs one tick of the current play phase, then updates the barrier, camera and tick counter.
     * Phase 5 either sets up the next round and returns early, leaving barrier, camera and tick
     * untouched that tick, or after round 2 marks the stage done, which the return value reports.
     */
    private static boolean stepRound() {
        switch (playPhase) {
            case 0:
                readInput();
                if (updateCharge()) {
                    arrowSprite.setSequence(1, 6);
                    playPhase = 1;
                }
                break;
            case 1:
                if (isNeedleReady()) {
                    // Picks launch animation 2..6 by power: power 0 gives 2, 50 gives 4 and 100
                    // gives 6.
                    final int frameId = 2 + (power * 4 / POWER_MAX);
                    BattleScene.sprites[2].setSequence(frameId, 1);
                    playPhase = 2;
                    GameScreen.playSound(45, 1);
                }
                break;
            case 2:
                if (updateFlight()) {
                    BattleScene.sprites[2].setSequence(0, -1);
                    BattleScene.sprites[1].setSequence(1, -1);
                    playPhase = 3;
                }
                break;
            case 3:
                if (applyPower()) {
                    // Result animation by round score: 800 or more plays sequence 5, 500 to 799
                    // plays sequence 3, and below 500 plays sequence 4.
                    if (roundScores[round] >= 800) {
                        BattleScene.sprites[1].setSequence(5, 1);
                    } else if (roundScores[round] >= 500) {
                        BattleScene.sprites[1].setSequence(3, 1);
                    } else {
                        BattleScene.sprites[1].setSequence(4, 1);
                    }
                    BattleScene.addPopup(roundScores[round], 120, 160);
                    playPhase = 5;
                }
                break;
            case 5:
                if (updateResult()) {
                    GameScreen.updateInput();
                    if (round < 2) {
                        round++;
                        setupLevel(round);
                        // The next round starts with the camera already framed and playPhase at 0,
                        // skipping states 1 and 2.
                        resetRound(true);
                        GameScreen.setScreen(7, 3);
                        return false;
                    } else {
                        BattleScene.stageDone = true;
                    }
                }
                break;
        }
        updateBarrier();
        updateCamera();
        tick++;
        return BattleScene.stageDone;
    }

    /**
     * Draws the play view back to front; the gauge and dial appear only in phases 0 and 1.
     * renderMarkers runs before renderPuck, so it compares against puckY from the previous frame.
     */
    private static void renderActive(final Graphics g) {
        renderTrack(g);
        renderMarkers(g);
        renderSegmentMarkers(g);
        renderPuck(g);
        renderTarget(g);
        renderTargetSprite(g);
        switch (playPhase) {
            case 0:
            case 1:
                renderGauge(g);
                renderDial(g);
                break;
        }
        BattleScene.drawEffects(g);
    }

    private static boolean isResultReady() {
        return BattleScene.updatePhase();
    }

    private static void renderResult(final Graphics g) {
        BattleScene.drawPhase(g);
    }

    private static boolean isAssetsReady() {
        return BattleScene.confirmPurchase();
    }

    private static void renderOverlay(final Graphics g) {
        BattleScene.drawPurchase(g);
    }

    /**
     * Multiplier for the needle speed: 2 above power 80, otherwise 1.
     */
    private static int powerTier() {
        return power > 80 ? 2 : 1;
    }

    /**
     * Moves the needle each tick by aimSpeed. Its size is recomputed only when power changes, as
     * (3 + power / 10) times the tier, keeping the current direction; power 90 gives (3 + 9) * 2 =
     * 24 and power 50 gives 8. At 540 the speed reverses and 550 becomes -10; at -360 it reverses
     * and -370 becomes 190. Results within 4 of 0 or 180 snap to those values.
     */
    private static void swingAim() {
        if (lastPower != power) {
            final int step = (3 + power / 10) * powerTier();
            aimSpeed = aimSpeed > 0 ? step : -step;
            lastPower = power;
        }
        aimAngle += aimSpeed;
        // bounce the needle between the two ends of the swing range
        if (aimAngle >= 540) {
            aimSpeed = -aimSpeed;
            aimAngle = 0 + (540 - aimAngle);
            if (GameBase.abs(aimAngle - 0) < 4) {
                aimAngle = 0;
            }
        } else if (aimAngle <= -360) {
            aimSpeed = -aimSpeed;
            aimAngle = 180 + (-360 - aimAngle);
            if (GameBase.abs(aimAngle - 180) < 4) {
                aimAngle = 180;
            }
        }
        // Offsets come from addSin and addCos of the angle with half the dial radius. aimX then
        // shifts half a radius toward the swing direction, and (-dialRadius) >> 1 rounds toward
        // negative infinity for odd radii.
        aimOffsetX = GameScreen.addSin(0, aimAngle, dialRadius >> 1);
        aimOffsetY = GameScreen.addCos(0, aimAngle, dialRadius >> 1);
        aimX = aimOffsetX + (aimSpeed > 0 ? dialRadius >> 1 : -dialRadius >> 1);
    }

    /**
     * Accuracy 0..100 falls as the tip's distance from the dial center, isqrt(aimX² +
     * aimOffsetY²), grows toward dialRadius. Example: radius 40 and distance 20 give (40 - 20) *
     * 100 / 40 = 50; a distance past the radius clamps to 0.
     */
    private static int computeAccuracy() {
        final int accuracy = ((dialRadius
                - GameBase.isqrt(aimX * aimX + aimOffsetY * aimOffsetY)) * 100) / dialRadius;
        return accuracy > 100 ? 100 : (accuracy < 0 ? 0 : accuracy);
    }

    private static void renderDial(final Graphics g) {
        frameSets[2].drawFrame(g, 0, gaugeCenter, 270, 0);
        renderNeedleAt(g);
    }

    /**
     * Draws the needle base at the dial center (gaugeCenter, 270) and the tip offset by (aimX,
     * aimOffsetY); in phase 1 the arrow animation follows the tip.
     */
    private static void renderNeedleAt(final Graphics g) {
        final int posX = gaugeCenter + aimX;
        final int posY = 270 + aimOffsetY;
        frameSets[3].drawFrame(g, 5, gaugeCenter, 270, 0);
        frameSets[3].drawFrame(g, 4, posX, posY, 0);
        if (playPhase == 1) {
            arrowSprite.setPosition(posX, posY);
            arrowSprite.draw(g);
            arrowSprite.update();
        }
    }

    /**
     * Recomputes the camera each tick from the puck's progress, then adds the shake offsets.
     * Clamping to 0..maxScroll is skipped while a shake runs, so the shake can move the view past
     * the track edges.
     */
    private static void updateCamera() {
        scrollX = 0;
        scrollBg = computeScrollTarget(progressPx);
        scrollX += shakeDx;
        scrollBg += shakeDy;
        if (shakeTicks <= 0) {
            int clamped;
            if (scrollBg > maxScroll) {
                clamped = maxScroll;
            } else if (scrollBg < 0) {
                clamped = 0;
            } else {
                clamped = scrollBg;
            }
            scrollBg = clamped;
        }
    }

    /**
     * Returns maxScroll unless the point targetY - offset lies outside the band from one half to
     * three fifths of the view below that scroll; then it places the point at the nearer edge.
     * Example: viewHeight 320, maxScroll 680 and a point at 700, which is under 680 + 160, give
     * 540, so the point is 160 pixels down. The result is not clamped here.
     */
    private static int computeScrollTarget(final int offset) {
        int target = maxScroll;
        final int pos = targetY - offset;
        if (pos < target + viewHeight / 2) {
            target = pos - viewHeight / 2;
        } else if (pos > target + viewHeight * 3 / 5) {
            target = pos - viewHeight * 3 / 5;
        }
        return target;
    }

    /**
     * Reads the charge key (6) and action (4) into inputState and fires effect 0 or 1. The first
     * charge-key press starts the countdown; after that every call decrements elapsed, and a
     * timeout sets inputState to 2, overriding that tick's key read.
     */
    private static void readInput() {
        if (GameBase.isKeyPressed(6)) {
            if (aimTicks > 0) {
                aimTicks--;
            }
            charging = true;
            inputState = 0;
            BattleScene.spawnEffect(0);
        } else if (GameScreen.isActionPressed(4)) {
            inputState = 1;
            BattleScene.spawnEffect(1);
            BattleScene.stopEffects();
        } else {
            inputState = -1;
        }
        if (charging) {
            // The old value is compared: starting from 119, the first 100 calls see 119 down to
            // 20, and the 101st sees 19 and times out.
            if ((BattleScene.elapsed--) < 20) {
                charging = false;
                inputState = 2;
            }
        }
        GameScreen.updateInput();
    }

    /**
     * One tick of the charge phase. Holding the key sets a boost window: power grows by 2 every
     * stepSize ticks while boostTimer lasts, and otherwise drops by decayRate, which climbs by 1 a
     * tick up to 5. Releasing or timing out converts power and accuracy into pendingPower and ends
     * the phase.
     */
    private static boolean updateCharge() {
        BattleScene.moveEffect(0, 48, 132);
        if (BattleScene.isEffectDone(0)) {
            if (0 == power) {
                BattleScene.moveEffect(1, -240, -320);
            } else {
                BattleScene.moveEffect(1, gaugeCenter, 200);
            }
        }
        switch (inputState) {
            case 0:
                if (power == POWER_MAX) {
                    boostTimer = 30;
                } else if (power >= 80) {
                    boostTimer = 4;
                } else if (power >= 40) {
                    boostTimer = 4;
                } else {
                    boostTimer = 5;
                }
                // Power 0 to 39 gives 1, 40 to 79 gives 2, and 80 or more gives 3, so growth slows
                // as the gauge fills.
                stepSize = power / 40 + 1;
                if (stepSize > 3) {
                    stepSize = 3;
                }
                decayRate = 1;
                break;
            case 1:
            case 2:
                // Example for round 0: power 80 and accuracy 50 give 80 * 50 + 50 * 50 = 6500, and
                // both at 100 give 10000, the round's maximum.
                if (power == 0) {
                    pendingPower = 0;
                } else {
                    pendingPower = power * speedWeights[round * 2 + 0]
                            + computeAccuracy() * speedWeights[round * 2 + 1];
                }
                // A release at zero power falls through to the decay code and stays in phase 0,
                // while a timeout ends the phase even with nothing to launch.
                if (0 == pendingPower && 2 != inputState) {
                    break;
                }
                workDone = 0;
                progressPx = 0;
                return true;
        }
        // boostTimer is post-decremented, so it keeps dropping below zero until the next key press
        // resets it.
        if ((boostTimer--) > 0) {
            if (tick % stepSize == 0) {
                power += 2;
            }
            if (power >= POWER_MAX) {
                power = POWER_MAX;
            }
        } else {
            power -= decayRate;
            decayRate++;
            if (decayRate > 5) {
                decayRate = 5;
            }
            // An empty gauge also recenters the needle offsets.
            if (power <= 0) {
                power = 0;
                aimOffsetX = 0;
                aimOffsetY = 0;
            }
        }
        if (aimTicks <= 0) {
            swingAim();
        }
        return false;
    }

    private static boolean isNeedleReady() {
        return arrowSprite.isSequenceDone();
    }

    /**
     * Whenever no shake is running, starts one sized from sprite 2's bounds, with the width as its
     * length in ticks and the height as its amplitude. Finishes once a call both ends the shake
     * and finds sprite 2's sequence done.
     */
    private static boolean updateFlight() {
        final int[] rect = new int[4];
        BattleScene.sprites[2].getBounds(rect, 0);
        if (rect[2] > 0 && rect[3] > 0 && shakeTicks <= 0) {
            startShake(rect[2], 0, rect[3]);
        }
        if (updateShake() && BattleScene.sprites[2].isSequenceDone()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true on the first call with nothing left to add, one tick after the last addition,
     * and leaves pendingPower at 0.
     */
    private static boolean applyPower() {
        int clamped;
        if (pendingPower > 0) {
            // pendingPower starts no higher than maxLaunchPowers and falls by the same step
            // sumSegments uses, so workDone cannot exceed totalLength.
            workDone += pendingPower;
            // Each call adds the current pendingPower and then lowers it by
            // launchPowerSteps[round], so the amounts added shrink the way sumSegments counts them.
            // The loop ends on the first call that finds pendingPower at zero or below.
            pendingPower -= launchPowerSteps[round];
            // Example: round 0 starting at 6500 adds 6500, 6000, ..., 500, thirteen terms
            // totalling 45500, so the score is 45500 * maxRewards[0] / 105000, about 43 percent of
            // the cap.
            roundScores[round] = workDone * maxRewards[round] / totalLength;
            // Converts work into pixels along the track: at workDone equal to totalLength,
            // progressPx equals segmentLength. It is then capped at maxProgress, which comes from
            // the frame's second rect.
            progressPx = (workDone * segmentLength) / totalLength;
            if (progressPx > maxProgress) {
                clamped = maxProgress;
            } else if (progressPx < 0) {
                clamped = 0;
            } else {
                clamped = progressPx;
            }
            progressPx = clamped;
            if (roundScores[round] > maxRewards[round]) {
                roundScores[round] = maxRewards[round];
            } else if (roundScores[round] < 0) {
                roundScores[round] = 0;
            }
            return false;
        } else {
            pendingPower = 0;
            return true;
        }
    }

    /**
     * Plays a sound on one fixed frame of each result animation and reports done only when sprite
     * 1's sequence has ended and BattleScene is idle.
     */
    private static boolean updateResult() {
        switch (BattleScene.sprites[1].sequence) {
            case 3:
                if (BattleScene.sprites[1].frameIndex == 0x10) {
                    GameScreen.playSound(0x37, 1);
                }
                break;
            case 4:
                if (BattleScene.sprites[1].frameIndex == 0x11) {
                    GameScreen.playSound(0x31, 1);
                }
                break;
            case 5:
                if (BattleScene.sprites[1].frameIndex == 0x0e) {
                    GameScreen.playSound(0x37, 1);
                }
                break;
        }
        if (!finished && BattleScene.sprites[1].isSequenceDone()) {
            BattleScene.announceRank(currentReward());
            // The rank is announced only once, when sprite 1's sequence first ends.
            finished = true;
        }
        if (BattleScene.sprites[1].isSequenceDone() && BattleScene.isIdle()) {
            return true;
        }
        return false;
    }

    /**
     * Draws the car sprite at the track origin shifted by the camera, so it scrolls with the
     * track.
     */
    private static void renderTarget(final Graphics g) {
        carSprite.setPosition(-scrollX, -scrollBg);
        carSprite.draw(g);
        carSprite.update();
    }

    private static void renderTrack(final Graphics g) {
        frameSets[0].drawFrame(g, 0 + round, -scrollX, -scrollBg, 0);
        renderBarrier(g);
    }

    /**
     * Draws the gauge frame, then its fill clipped to the lower share that matches power; at power
     * 50 the clip starts half of fillH above rect[3]. The clip is reset to the full 240 by 320
     * screen afterwards. At full power the animated needleSprite replaces frame 2.
     */
    private static void renderGauge(final Graphics g) {
        frameSets[3].drawFrame(g, 0, AIM_X, AIM_Y, 0);
        final int[] rect = new int[4];
        frameSets[3].getFrameRect(rect, 1, AIM_X, AIM_Y, 0);
        final int fillH = rect[3] - rect[1];
        g.setClip(rect[0], rect[3] - fillH * power / POWER_MAX, rect[2], rect[3]);
        frameSets[3].drawFrame(g, 1, AIM_X, AIM_Y, 0);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (power >= POWER_MAX) {
            needleSprite.draw(g);
            needleSprite.update();
        } else {
            frameSets[3].drawFrame(g, 2, AIM_X, AIM_Y, 0);
        }
    }

    /**
     * Draws marker part index of part set 3 + round as two frames, at its left and right edges,
     * shifted by the camera; a minY of -1 turns the skip off.
     */
    private static void renderMarker(final Graphics g, final int index, final int minY) {
        final int[] rect = new int[4];
        frameSets[0].getPartRect(3 + round, index, rect, 0);
        // In the active state, markers above puckY are skipped, so only those the puck has
        // passed are drawn.
        if (minY != -1 && rect[1] < minY) {
            return;
        }
        frameSets[4].drawFrame(g, 0, rect[0] - scrollX, rect[1] - scrollBg, 0);
        frameSets[4].drawFrame(g, 0, rect[0] + rect[2] - scrollX, rect[1] - scrollBg, 0);
    }

    /**
     * In states 1 and 2, one marker is drawn at a time, moving on every second tick and wrapping
     * after segmentCount - 1; in state 3 all markers are drawn from last to first.
     */
    private static void renderMarkers(final Graphics g) {
        int i;
        switch (GameScreen.currentState) {
            case 1:
            case 2:
                for (i = 0; i < 1; i++) {
                    renderMarker(g, markerIndex + 0, -1);
                }
                if (tick % 2 == 0) {
                    markerIndex++;
                    if (markerIndex > segmentCount - 1) {
                        markerIndex = 0;
                    }
                }
                return;
            case 3:
                for (i = segmentCount - 1; i >= 0; i--) {
                    renderMarker(g, i, puckY);
                }
                break;
        }
    }

    /**
     * Draws the launcher at part 2's anchor. In phases 0 and 1 it shows frame 2 + power * 16 /
     * 100, so power 50 gives 10 and 100 gives 18; later phases draw the animated sprite 2. Palette
     * 1 flashes when tick % 8 is 5 to 7 while effects run in state 3, and palette 0 is restored
     * after drawing.
     */
    private static void renderTargetSprite(final Graphics g) {
        final int frameId = 2 + power * 16 / POWER_MAX;
        if (!BattleScene.allEffectsDone() && GameScreen.currentState == 3
                && tick % 8 > 4) {
            frameSets[2].setPalette(1);
        }
        switch (playPhase) {
            case 0:
            case 1:
                frameSets[2].drawFrame(g, frameId, startX - scrollX, startY - scrollBg, 0);
                break;
            default:
                BattleScene.sprites[2].setPosition(startX - scrollX, startY - scrollBg);
                BattleScene.sprites[2].draw(g);
                BattleScene.sprites[2].update();
                break;
        }
        frameSets[2].setPalette(0);
    }

    /**
     * puckY is set here during drawing and read by renderMarkers on the next frame; the progress
     * meter is hidden in state 1.
     */
    private static void renderPuck(final Graphics g) {
        puckY = targetY - progressPx;
        BattleScene.sprites[1].setPosition(puckX, puckY - scrollBg);
        BattleScene.sprites[1].draw(g);
        BattleScene.sprites[1].update();
        if (GameScreen.currentState != 1) {
            renderMeter(g);
        }
    }

    /**
     * Shows progress as a percentage of maxProgress times round + 1; in round 1 a puck at
     * maxProgress reads 200.
     */
    private static void renderMeter(final Graphics g) {
        final int[] rect = new int[4];
        BattleScene.sprites[1].getBounds(rect, 0);
        int percent = progressPx * 100 * (round + 1) / maxProgress;
        GameScreen.setSpacing(1);
        GameScreen.drawDigits(g, percent, 3, digitOffsets, rect[0], rect[1],
                10, true, false);
    }

    /**
     * Sprite 5 holds sequence 2 until the puck reaches maxProgress, plays sequence 0 once with a
     * sound, then switches to sequence 1, during which renderBarrier draws the first four markers.
     */
    private static void updateBarrier() {
        if (BattleScene.sprites[5].sequence == 2
                && progressPx >= maxProgress) {
            BattleScene.sprites[5].setSequence(0, 1);
            GameScreen.playSound(25, 1);
        } else if (BattleScene.sprites[5].sequence == 0
                && BattleScene.sprites[5].isSequenceDone()) {
            BattleScene.sprites[5].setSequence(1, -1);
        }
    }

    private static void renderBarrier(final Graphics g) {
        BattleScene.sprites[5].setPosition(scrollX, -scrollBg);
        BattleScene.sprites[5].draw(g);
        BattleScene.sprites[5].update();
        if (BattleScene.sprites[5].sequence == 1) {
            for (int i = 0; i < 4; i++) {
                renderMarker(g, i, -1);
            }
        }
    }

    /**
     * The scene without gauge, dial, segment markers or effects, used by the opening scroll
     * states.
     */
    private static void renderScene(final Graphics g) {
        renderTrack(g);
        renderMarkers(g);
        renderPuck(g);
        renderTarget(g);
        renderTargetSprite(g);
    }

    /**
     * Maps the total of the round scores onto the offsets table through findSegment.
     */
    private static int currentReward() {
        return BattleScene.findSegment(BattleScene.sumRoundScores(), offsets);
    }

    /**
     * Adds length, length - segment, and so on while the remainder stays positive; segment must be
     * positive or the loop never ends.
     */
    private static int sumSegments(final int length, final int segment) {
        int sum = 0;
        for (int rem = length; rem > 0; rem -= segment) {
            sum += rem;
        }
        return sum;
    }

    /**
     * Which of seven equal bands of totalLength workDone has reached: -1 before any work and 6 at
     * totalLength, for example (105000 - 1) * 7 / 105000 = 6, which fits the seven marker sprites.
     */
    private static int currentSegment() {
        final int progress = workDone - 1;
        if (progress < 0) {
            return -1;
        }
        return progress * 7 / totalLength;
    }

    /**
     * Draws markers 0 to current stacked upward from targetY, one seventh of segmentLength apart,
     * so the stack grows as work accumulates.
     */
    private static void renderSegmentMarkers(final Graphics g) {
        final int current = currentSegment();
        if (current < 0) {
            return;
        }
        final int step = segmentLength / 7;
        int y = targetY - scrollBg;
        for (int i = 0; i <= current; i++) {
            markerSprites[i].setPosition(120, y);
            markerSprites[i].draw(g);
            markerSprites[i].update();
            y -= step;
        }
    }

    /**
     * Sets the shake length in ticks and its amplitude, and resets the alternating sign to -1.
     */
    private static void startShake(final int frames, final int extra, final int amplitude) {
        shakeAmplitude = amplitude;
        shakeTicks = frames;
        shakeSign = -1;
    }

    /**
     * While shakeTicks was positive, each call picks a vertical offset around -(amplitude / 2),
     * pushed by a random amount in the alternating direction, and returns false. Afterwards it
     * zeroes the offsets and returns true, and shakeTicks keeps dropping below zero.
     */
    private static boolean updateShake() {
        if (shakeTicks-- > 0) {
            shakeDx = 0;
            shakeDy = -(shakeAmplitude >> 1)
                    + shakeSign * GameBase.randomRange(1, (shakeAmplitude >> 1) + 1);
            shakeSign *= -1;
            return false;
        } else {
            shakeDx = 0;
            shakeDy = 0;
            return true;
        }
    }

    /**
     * Draws the summed round scores and the remaining time in whole units of 20 ticks, floored at
     * 0.
     */
    private static void renderScore(final Graphics g) {
        BattleScene.drawOption(g, 30, BattleScene.sumRoundScores(),
                4, BattleScene.elapsed / 20 > 0
                        ? BattleScene.elapsed / 20 : 0,
                3);
    }
}
