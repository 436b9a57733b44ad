/*
 * Runs a timed throwing round inside the battle-scene flow: updateState and renderState dispatch
 * on GameScreen.currentState, stepping from level setup through the message, play, title, result
 * and purchase screens. During play, updateSlot walks each throw through taking a free ball,
 * swinging the weight that sets target height, sweeping the aim point and releasing. updateBalls
 * then flies the ball, sorts it by landing area, counts or rejects it and bounces it back to the
 * rack. Three balls share parallel static arrays indexed by ball, and the gate sprites with
 * gateState show hits and misses. loadResources must finish before initLevel, which reads the
 * frame sets, layout rectangles and levelData it fills.
 */
import javax.microedition.lcdui.Graphics;

// throwing mini-game: swing, aim and throw the balls into the target areas
final class ResultScene extends BattleScene {

    // ball drawn between the two gate layers, or -1
    static int highlightIndex = -1;
    /**
     * Two gate layers sharing frame set 3 and the start point: drawBall puts layer 0 under a
     * highlighted ball and layer 1 over it, while drawBackdrop draws layer 0 alone when nothing is
     * highlighted.
     */
    static Sprite[] gateSprites;
    static int swingAngle;   // aim angle
    static int jitterMax;    // upper bound of the weight step
    static int jitterMin;    // lower bound of the weight step
    /**
     * Round length in ticks: resetRound loads it into elapsed, and advanceCycle divides it by
     * three ((919 + 3) / 3 = 307) to space the weight speed-ups.
     */
    public static final int cycleLength = 919;
    static final int[] stateRank = {5, 6, 4, 3, 2, 0, 1}; // state → draw priority
    /**
     * Floor contacts per falling ball; after two bounces the third contact sends the ball back to
     * the rack.
     */
    static int[] bounceCount;
    static int ticksLeft; // ticks until the weight step is picked again
    static int jitter; // current weight step
    // ball positions, targets and velocities, fixed point (<< 8)
    static int[] posX, posY, velX, velY;
    static int[] targetXFixed, targetYFixed;
    static int swingPolarity; // aim swing direction, ±15
    /**
     * Weight position along its track in fixed point; drawAimArrow offsets the weight by its
     * integer part and aimBall turns it into a target height.
     */
    static int sawToothVal;
    /**
     * Direction of the weight: positive moves toward sawToothMin, negative toward sawToothMax.
     */
    static int sawToothStep;
    static boolean fullSwing = true; // weight goes to the full limit instead of half
    static Sprite swingSprite;
    static Sprite aimArrowSprite;
    static Sprite armSprite;
    static Sprite weightSprite;
    static Sprite idleSprite;
    static Sprite[] ballSprites;
    /**
     * Per-ball state: 0 on the rack, 1 held on the swing, 2 in flight, 3 and 4 playing a landing
     * animation, 5 counted and falling, 6 missed and falling.
     */
    static int[] ballState;
    static boolean[] landed; // landing effect already triggered
    static int[] floorY; // bounce floor Y per ball
    /**
     * minX and maxX bound the bouncing balls horizontally, in fixed point, taken from layout area
     * 9 by setBallState.
     */
    static int minX;
    static int maxX;
    /**
     * Ball indices in drawing order, rebuilt each tick by sortBallsByState.
     */
    static int[] drawOrder;
    /**
     * Width of ball frame 0, used to space the rack and to centre shadows.
     */
    static int frameWidth;
    /**
     * sawToothMax and sawToothMin are the two ends of the weight's travel in fixed point, set by
     * createAimSprites.
     */
    static int sawToothMax;
    static int sawToothMin;
    /**
     * startX and startY are the top-left of layout area 8, where balls are placed for the landing
     * animations and where the gate sprites sit.
     */
    static int startX;
    static int startY;
    /**
     * aimX and aimY are the current aim point in screen pixels, moved by updateAimAngle and read
     * by aimBall; aimRadius is the sweep radius.
     */
    static int aimX;
    static int aimY;
    static int aimRadius;
    /**
     * Fixed screen position of the swing sprite, set by resetAim.
     */
    static int targetX;
    static int targetY;
    /**
     * throwStep is the stage of the current throw (0 take a ball, 1 set the weight, 2 aim, 3 and 4
     * wait on swing animations); slot is the held ball or -1.
     */
    static int throwStep, slot;
    /**
     * 0 gate idle, 1 miss animation playing until updateGate resets it, 2 hit shown until the
     * counted ball finishes bouncing.
     */
    static int gateState;
    /**
     * Indexed by mode * 5 + cellIndex in setupCell, so 25 entries for five modes of five cells;
     * only entries 2 and 12 hold choices.
     */
    static final int[][] prizeChoices = {
            null,
            null,
            {14, 15},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            {35, 36},
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
    };
    /**
     * Centre of layout area 1, the hub the aim point sweeps around.
     */
    static int originX;
    static int originY;
    /**
     * Per-round tuning rows: [0] upper and [1] lower bound of the weight step, [2] ticks between
     * re-picks of the step.
     */
    static short[][] levelData;
    /**
     * Ten layout rectangles used as x, y, width, height: areas 0 to 5 shape aiming and landing, 8
     * gives the start point, 9 the floor and side walls.
     */
    static int[][] frameRects;
    public final void update() {
        updateState();
    }

    public final void render(final Graphics graphics) {
        renderState(graphics);
    }

    public final void loadAssetStep() {
        loadResources();
    }

    public final void unload() {
        releaseScene();
    }

    /**
     * Picks the prize choice list for the current mode and cell; for example mode 2, cell 2 reads
     * entry 12, {35, 36}, while most cells get null.
     */
    final void setupCell() {
        BattleScene.choices = prizeChoices[BattleScene.mode * 5 + BattleScene.cellIndex];
    }

    /**
     * Draws frame 23 of frame set 3 with frame 44 of GameScreen.sprites[2] on top at the same
     * point.
     */
    final void drawOverlay(final Graphics graphics, final int x, final int y) {
        BattleScene.frameSets[3].drawFrame(graphics, 23, x, y, 0);
        GameScreen.sprites[2].drawFrame(graphics, 44, x, y, 0);
    }

    /**
     * Frame sets load one per step, so the overlay is usable only once frame set 3 has been read.
     */
    final boolean isOverlayReady() {
        return BattleScene.frameSets != null && BattleScene.frameSets[3] != null;
    }

    /**
     * Advances one tick of the screen flow: 0 builds the level and opens screen 2; 2 waits for the
     * message; 3 plays until stepRound reports the stage done, then starts the title with the
     * rank; 4 runs the intro before result phase 5; 5 and then 8 handle the purchase before the
     * transition.
     */
    private static void updateState() {
        switch (GameScreen.currentState) {
            case 0: {
                initLevel();
                resetRound();
                GameScreen.setScreen(7, 2);
                BattleScene.playCellSound();
                break;
            }
            case 2: {
                if (isReady()) {
                    GameScreen.queueScreen(7, 3);
                    break;
                }
                break;
            }
            case 3: {
                if (stepRound()) {
                    BattleScene.startTitle(604, getRank());
                    break;

                }
                break;
            }
            case 4: {
                if (BattleScene.updateIntro()) {
                    BattleScene.initPhase();
                    GameScreen.queueScreen(7, 5);
                    break;
                }
                break;
            }
            case 5: {
                if (isResultDone()) {
                    BattleScene.checkPurchase();
                    GameScreen.queueScreen(7, 8);
                    break;
                }
                break;
            }
            case 8: {
                if (isLevelDone()) {
                    BattleScene.setupTransition();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws the layers for the current state; score, timer and HUD go over every state, including
     * 0, where nothing else is drawn.
     */
    private static void renderState(final Graphics graphics) {
        switch (GameScreen.currentState) {
            case 2:
                drawScene(graphics);
                break;
            case 3:
                drawPlay(graphics);
                break;
            case 4:
                drawPlay(graphics);
                BattleScene.drawTitle(graphics);
                break;
            case 5:
                drawResults(graphics);
                break;
            case 8:
                drawOutro(graphics);
                break;
        }
        drawScoreAndTime(graphics);
        BattleScene.drawHud(graphics);
    }

    private static void loadResources() {
        // One resource per call, stepped by GameScreen.currentIndex; case 7 reads entries offset by
        // tableOffset.
        switch (GameScreen.currentIndex) {
            case 0: {
                BattleScene.allocate(4);
                break;
            }
            // Steps 1 to 4 fill frame sets 0 to 3 from parts of /17: 0 layout and backgrounds, 1
            // balls, 2 the HUD sprite, 3 swing, weight gauge, aim arrow and gate.
            case 1: {
                BattleScene.frameSets[0] = GameScreen.loadSpriteDefault("/17", 0);
                break;
            }
            case 2: {
                BattleScene.frameSets[1] = GameScreen.loadSpriteDefault("/17", 1);
                break;
            }
            case 3: {
                BattleScene.frameSets[2] = GameScreen.loadSpriteDefault("/17", 2);
                break;
            }
            case 4: {
                BattleScene.frameSets[3] = GameScreen.loadSpriteDefault("/17", 3);
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                break;
            }
            case 7: {
                GameBase.openResource("/17");
                // Both tables come from /17 at positions shifted by tableOffset: the offsets table
                // that getRank passes to findSegment, and the per-round levelData.
                BattleScene.offsets = (int[]) GameBase.readObject(6 + BattleScene.tableOffset);
                levelData = (short[][]) GameBase.readObject(5 + BattleScene.tableOffset);
                GameBase.closeResource();
                break;
            }
        }
    }

    /**
     * Drops the scene's arrays and sprites before BattleScene frees its shared resources.
     */
    private static void releaseScene() {
        clearFrames();
        clearAimSprites();
        clearBalls();
        clearGate();
        BattleScene.roundScores = null;
        levelData = null;
        BattleScene.releaseResources();
    }

    /**
     * Runs once in state 0 after loading: the layout rectangles come first because the aim origin,
     * floors and gate start point read them, and the aim sprites must exist before resetRound's
     * resetSwing sets their sequences.
     */
    private static void initLevel() {
        BattleScene.enterStage(1);
        loadFrameRects();
        createAimSprites();
        initBalls();
        initGate();
        BattleScene.spawnEffectAt(0, 1);
        BattleScene.spawnEffectAt(1, 1);
    }

    /**
     * Starts a round: resetSwing reads levelData for BattleScene.round, every ball returns to the
     * rack, the round's score is zeroed and the timer is set to 919 ticks.
     */
    private static void resetRound() {
        resetHud();
        resetAim();
        resetBalls();
        resetGate();
        BattleScene.roundScores[BattleScene.round] = 0;
        BattleScene.resetState();
        BattleScene.elapsed = cycleLength;
    }

    private static boolean isReady() {
        return BattleScene.updateMessage();
    }

    private static void drawScene(final Graphics graphics) {
        drawBackgroundLayer(graphics);
        drawBackdrop(graphics);
        drawForeground(graphics);
        BattleScene.drawMessage(graphics);
    }

    /**
     * One play tick. In the last 20 ticks ready blocks new throws, and the stage ends once no
     * throw is under way, every ball is on the rack or held, and BattleScene reports idle. The
     * throw updates before the balls, so a ball released this tick already moves; advanceCycle
     * sees elapsed before it is decremented.
     */
    private static boolean stepRound() {
        if (BattleScene.elapsed < 20) {
            BattleScene.ready = true;
            BattleScene.stageDone = (allIdle() && BattleScene.isIdle());
        }
        updateSlot();
        updateBalls();
        updateGate();
        advanceCycle();
        BattleScene.announceRank(getRank());
        ++BattleScene.tick;
        --BattleScene.elapsed;
        return BattleScene.stageDone;
    }

    /**
     * Rack balls are drawn before the foreground frame so it covers them; balls in play, the swing
     * and popups go over it.
     */
    private static void drawPlay(final Graphics graphics) {
        drawBackgroundLayer(graphics);
        drawBackdrop(graphics);
        drawBalls(graphics, true);
        drawForeground(graphics);
        drawBalls(graphics, false);
        drawSwing(graphics);
        BattleScene.drawPopups(graphics);
    }

    private static boolean isResultDone() {
        return BattleScene.updatePhase();
    }

    private static void drawResults(final Graphics graphics) {
        BattleScene.drawPhase(graphics);
    }

    /**
     * Feeds the summed round scores and the offsets table to findSegment; stepRound announces the
     * result each tick and state 3 passes it to startTitle.
     */
    private static int getRank() {
        return BattleScene.findSegment(BattleScene.sumRoundScores(), BattleScene.offsets);
    }

    private static boolean isLevelDone() {
        return BattleScene.confirmPurchase();
    }

    private static void drawOutro(final Graphics graphics) {
        BattleScene.drawPurchase(graphics);
    }

    // reads the ten layout rectangles of the first frame set
    private static void loadFrameRects() {
        frameRects = new int[10][];
        for (int i = 0; i < 10; ++i) {
            frameRects[i] = new int[4];
            // One rectangle per area index, read from part 1 of frame set 0.
            BattleScene.frameSets[0].getPartRect(1, i, frameRects[i], 0);
        }
        // The HUD sprite uses frame set 2; a counted ball plays its sequence 0 once.
        BattleScene.sprites[2] = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
    }

    private static void resetHud() {
        BattleScene.sprites[2].setSequence(-1, -1);
    }

    private static void clearFrames() {
        frameRects = null;
    }

    private static void createAimSprites() {
        swingSprite = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        aimArrowSprite = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        armSprite = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        weightSprite = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        final int[] trackRect = new int[4];
        final int[] weightRect = new int[4];
        BattleScene.frameSets[3].getFrameRect(trackRect, 22, 0, 0, 0);
        BattleScene.frameSets[3].getFrameRect(weightRect, 21, 0, 0, 0);
        // Weight travel range in fixed point: frame 22's trackRect[1] plus, and trackRect[3] minus,
        // half of frame 21's weightRect[3] - weightRect[1] extent. sawToothMin is the end
        // approached while sawToothStep is positive.
        sawToothMax = (trackRect[1] + (weightRect[3] - weightRect[1] >> 1) << 8);
        // For example trackRect[1] = -40, trackRect[3] = 40 and a weight 10 high give sawToothMax
        // = -35 << 8 = -8960 and sawToothMin = 35 << 8 = 8960.
        sawToothMin = (trackRect[3] - (weightRect[3] - weightRect[1] >> 1) << 8);
    }

    private static void clearAimSprites() {
        swingSprite = null;
        aimArrowSprite = null;
        armSprite = null;
        weightSprite = null;
    }

    /**
     * Prepares the next throw: new weight motion, aim back on the centre of area 1, swing at rest
     * at (120, 285), and throwStep 0 so updateSlot takes another ball. swingAngle and
     * swingPolarity carry over, so the sweep resumes where it stopped.
     */
    private static void resetAim() {
        resetSwing();
        computeAimOrigin();
        targetX = 120;
        targetY = 285;
        swingSprite.setSequence(1, -1);
        swingSprite.setPosition(targetX, targetY);
        aimArrowSprite.setSequence(0, -1);
        throwStep = 0;
    }

    /**
     * Steps the current throw once per tick; each press of action 4 advances it, and ready at the
     * end of the round drops steps 1 and 2 back to 0, leaving the held ball in state 1.
     */
    private static void updateSlot() {
        switch (throwStep) {
            case 0:
                if (!BattleScene.ready) {
                    // Takes the first rack ball; with all three in play the step waits.
                    slot = findFreeSlot();
                    if (slot >= 0) {
                        BattleScene.moveEffect(0, 150, 160);
                        throwStep = 1;
                        ballState[slot] = 1;
                    }
                }
                break;
            case 1:
                pickSwing();
                if (GameScreen.isActionPressed(4)) {
                    BattleScene.spawnEffect(0);
                    BattleScene.moveEffect(1, 40, 70);
                    weightSprite.setSequence(8, -1);
                    throwStep = 2;
                    return;
                }
                if (BattleScene.ready) {
                    throwStep = 0;
                    return;
                }
                break;
            case 2:
                updateAimAngle();
                if (GameScreen.isActionPressed(4)) {
                    BattleScene.spawnEffect(1);
                    BattleScene.stopEffects();
                    swingSprite.setSequence(2, 1);
                    GameScreen.playSound(22, 1);
                    throwStep = 3;
                    return;
                }
                if (BattleScene.ready) {
                    throwStep = 0;
                    return;
                }
                break;
            case 3:
                // Once the wind-up sequence ends, the ball is launched toward the aim point and
                // the slot is freed; step 4 waits for the follow-through before resetAim.
                if (swingSprite.isSequenceDone()) {
                    swingSprite.setSequence(3, 1);
                    throwStep = 4;
                    aimBall(slot);
                    ballState[slot] = 2;
                    ballSprites[slot].setSequence(3, -1);
                    slot = -1;
                    return;
                }
                break;
            case 4:
                if (swingSprite.isSequenceDone()) {
                    resetAim();
                    return;
                }
                break;
        }
    }

    /**
     * The swing sprite is drawn and advanced every frame; the weight gauge overlays it during step
     * 1 and the aim arrow during step 2.
     */
    private static void drawSwing(final Graphics graphics) {
        swingSprite.draw(graphics);
        swingSprite.update();
        if (throwStep == 1) {
            drawAimArrow(graphics);
            return;
        }
        if (throwStep == 2) {
            drawSwingAim(graphics);
        }
    }

    /**
     * Returns the lowest index of a ball in state 0, or -1 when all three are out.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < 3; ++i) {
            if (ballState[i] == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks one of four starts for the weight: sawToothMax or half of it moving toward
     * sawToothMin, or the mirror of those. The round's row of levelData then sets the step range,
     * a first step and the re-pick interval, and fullSwing is chosen at random.
     */
    private static void resetSwing() {
        int i = GameBase.randomRange(0, 4);
        switch (i) {
            case 0:
                sawToothVal = sawToothMax;
                sawToothStep = 1;
                break;
            case 1:
                sawToothVal = sawToothMax >> 1;
                sawToothStep = 1;
                break;
            case 2:
                sawToothVal = sawToothMin;
                sawToothStep = -1;
                break;
            case 3:
                sawToothVal = sawToothMin >> 1;
                sawToothStep = -1;
                break;
        }
        jitterMax = levelData[BattleScene.round][0];
        jitterMin = levelData[BattleScene.round][1];
        jitter = GameBase.randomRange(jitterMin, jitterMax);
        ticksLeft = levelData[BattleScene.round][2];

        fullSwing = (GameBase.randomRange(0, 2) == 0);
        armSprite.setSequence(11, -1);
        weightSprite.setSequence(9, -1);
    }

    private static void pickSwing() {
        // Counted by post-decrement, so a stored value of N gives a new step from the range every
        // N + 1 ticks.
        if (ticksLeft-- <= 0) {
            jitter = GameBase.randomRange(jitterMin, jitterMax);
            ticksLeft = levelData[BattleScene.round][2];
        }
        // the weight moves up and down between half or full limits, turning at each end
        if (sawToothStep > 0) {
            // Example: sawToothVal 8000 with jitter 1000 and fullSwing against sawToothMin 8960
            // gives 9000, which is clamped to 8960 and turns the weight round.
            sawToothVal += jitter;

            if (!fullSwing && sawToothVal >= sawToothMin >> 1
                    || fullSwing && sawToothVal >= sawToothMin) {
                sawToothVal = fullSwing ? sawToothMin : sawToothMin >> 1;
                sawToothStep = -1;
                weightSprite.setSequence(10, -1);
                // Each turn re-draws whether the next leg runs to the full or the half limit.
                fullSwing = GameBase.randomRange(0, 100) < 50;
            }
        } else {
            sawToothVal -= jitter;
            if (!fullSwing && sawToothVal <= (sawToothMax >> 1)
                    || fullSwing && sawToothVal <= sawToothMax) {
                sawToothVal = fullSwing ? sawToothMax : (sawToothMax >> 1);
                sawToothStep = 1;
                weightSprite.setSequence(9, -1);
                fullSwing = GameBase.randomRange(0, 100) < 50;
            }
        }
    }


    /**
     * Draws the arm gauge at (180, 160) with the weight shifted vertically by the integer part of
     * sawToothVal, so its travel mirrors pickSwing.
     */
    private static void drawAimArrow(final Graphics graphics) {
        armSprite.setPosition(180, 160);
        armSprite.draw(graphics);
        weightSprite.setPosition(180, 160 + (sawToothVal >> 8));
        weightSprite.draw(graphics);
        armSprite.update();
        weightSprite.update();
    }

    private static void computeAimOrigin() {
        // aim circles around the centre of area 1, radius from the width of area 0
        aimX = originX = frameRects[1][0] + (frameRects[1][2] >> 1);
        aimY = originY = frameRects[1][1] + (frameRects[1][3] >> 1);
        // Example: area 0 that is 160 wide gives aimRadius 40.
        aimRadius = frameRects[0][2] >> 2;
    }

    /**
     * Moves the aim 15 degrees a tick: with positive polarity the angle runs 180 up to 540, with
     * negative polarity 0 down to -360, one full turn each. At each end the angle is reflected
     * onto the start of the other turn and polarity flips. The centre shifts right by aimRadius
     * for positive polarity and left for negative. Starting from angle 0 and polarity 0, polarity
     * becomes -15 and the sweep first runs downward.
     */
    private static void updateAimAngle() {
        swingPolarity = (swingPolarity > 0) ? 15 : -15;
        swingAngle += swingPolarity;

        if (swingAngle >= 540) {
            swingPolarity = -swingPolarity;
            swingAngle = 0 + (540 - swingAngle);
            // Snaps a reflected angle within 4 degrees of the new start exactly onto it.
            if (GameBase.abs(swingAngle - 0) < 4) {
                swingAngle = 0;
            }
        } else if (swingAngle <= -360) {
            swingPolarity = -swingPolarity;
            swingAngle = 180 + (-360 - swingAngle);
            if (GameBase.abs(swingAngle - 180) < 4) {
                swingAngle = 180;
            }
        }
        aimX = GameScreen.addCos(originX, swingAngle, aimRadius);
        aimY = GameScreen.addSin(originY, swingAngle, aimRadius);
        aimX += (swingPolarity > 0) ? aimRadius : (-aimRadius);
    }

    private static void drawSwingAim(final Graphics graphics) {
        aimArrowSprite.setPosition(aimX, aimY);
        aimArrowSprite.draw(graphics);
        aimArrowSprite.update();
    }

    /**
     * Builds the three ball sprites, the idle sprite and the per-ball arrays; drawOrder starts as
     * 0, 1, 2.
     */
    private static void initBalls() {
        frameWidth = BattleScene.frameSets[1].getFrameWidth(0);
        ballSprites = new Sprite[3];
        for (int i = 0; i < 3; ++i) {
            ballSprites[i] = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
        }
        idleSprite = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
        idleSprite.setSequence(12, -1);
        posX = new int[3];
        bounceCount = new int[3];
        posY = new int[3];
        targetXFixed = new int[3];
        targetYFixed = new int[3];
        velX = new int[3];
        velY = new int[3];
        ballState = new int[3];
        landed = new boolean[3];
        floorY = new int[3];
        drawOrder = new int[3];
        for (int i = 0; i < drawOrder.length; ++i) {
            drawOrder[i] = i;
        }
    }

    private static void clearBalls() {
        ballSprites = null;
        posX = null;
        posY = null;
        targetXFixed = null;
        targetYFixed = null;
        velX = null;
        velY = null;
        ballState = null;
        landed = null;
        drawOrder = null;
        bounceCount = null;
        idleSprite = null;
        floorY = null;
    }

    private static void resetBalls() {
        for (int i = 0; i < 3; ++i) {
            resetBall(i);
        }
    }

    /**
     * Puts a ball back on the rack: y 74240 is 290 << 8 and x is (200 - index * frameWidth) << 8,
     * so with frameWidth 20 the balls sit at x 200, 180 and 160. floorY 81920 (320 << 8) marks the
     * floor as not yet chosen for setBallState.
     */
    private static void resetBall(final int index) {
        ballSprites[index].setSequence(0, -1);
        posY[index] = 74240;
        posX[index] = 200 - index * frameWidth << 8;
        targetXFixed[index] = 0;
        targetYFixed[index] = 0;
        velX[index] = 0;
        velY[index] = 0;
        setBallState(index, 0);
        landed[index] = false;
        bounceCount[index] = 0;
        floorY[index] = 81920;
    }

    /**
     * Counts a ball that scored after a landing animation, showing the same gate hit sequences as
     * a direct hit.
     */
    private static void countBall(final int index) {
        setBallState(index, 5);
        gateState = 2;
        gateSprites[0].playSequence(6, 1, true);
        gateSprites[1].playSequence(7, 1, true);
    }

    /**
     * Advances each ball by its state, then re-sorts the drawing order; positions and velocities
     * are fixed point, with gravity of 768 (3 pixels) per tick.
     */
    private static void updateBalls() {
        for (int i = 0; i < 3; ++i) {
            switch (ballState[i]) {
                case 0:
                    break;
                case 1: {
                    final int[] rect = new int[4];
                    swingSprite.getBounds(rect, 0);
                    // A held ball follows the top-left of the swing sprite's bounds.
                    posX[i] = rect[0] << 8;
                    posY[i] = rect[1] << 8;
                    break;
                }
                case 2: {
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    velY[i] += 768;
                    // x stops at the target once it has passed it in the direction of travel.
                    if ((velX[i] >= 0 && posX[i] >= targetXFixed[i])
                            || (velX[i] < 0 && posX[i] <= targetXFixed[i])) {
                        posX[i] = targetXFixed[i];
                    }
                    // The flight ends at the top of the arc or on rising past the target height;
                    // either way the ball snaps onto the target, so the check below then calls
                    // resolveLanding.
                    if ((velY[i] < 0 && posY[i] <= targetYFixed[i])
                            || velY[i] >= 0) {
                        posX[i] = targetXFixed[i];
                        posY[i] = targetYFixed[i];
                        velY[i] = 0;
                    }
                    if (posX[i] == targetXFixed[i] && posY[i] == targetYFixed[i]) {
                        resolveLanding(i);
                        break;
                    }
                    break;
                }
                case 3: {
                    if (ballSprites[i].isSequenceDone()) {
                        velX[i] = 0;
                        // Drops at 4096 (16 pixels) per tick; sequence 11 counts the ball, while
                        // the other choice, 10, misses.
                        velY[i] = 4096;
                        if (ballSprites[i].sequence == 11) {
                            countBall(i);
                            break;
                        }
                        setBallState(i, 6);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (ballSprites[i].isSequenceDone()) {
                        // Sequence 4 is followed by a random 7 or 9; when that one ends, 7 misses
                        // and 9 counts the ball.
                        if (ballSprites[i].sequence == 4) {
                            final int seq = (GameBase.randomRange(0, 100) < 50) ? 7 : 9;
                            ballSprites[i].playSequence(seq, 1, true);
                            break;
                        }
                        velX[i] = 0;
                        velY[i] = 0;
                        if (ballSprites[i].sequence == 7) {
                            setBallState(i, 6);
                            break;
                        }
                        countBall(i);
                        break;
                    }
                    break;
                }
                case 5:
                case 6: {
                    // Scoring, or the reset of BattleScene.counter for a miss, happens on the
                    // first falling tick only.
                    if (!landed[i]) {
                        if (ballState[i] == 5) {
                            GameScreen.playSound(20, 1);
                            ++BattleScene.roundScores[BattleScene.round];
                            ++BattleScene.counter;
                            BattleScene.addPopup(1, 120, 80);
                            BattleScene.sprites[2].playSequence(0, 1, true);
                        } else if (ballState[i] == 6) {
                            BattleScene.counter = 0;
                        }
                        landed[i] = true;
                    }
                    velY[i] += 768;
                    posX[i] += velX[i];
                    posY[i] += velY[i];
                    // Side walls from area 9 reflect velX.
                    if (posX[i] < minX) {
                        posX[i] = minX;
                        velX[i] = -velX[i];
                    } else if (posX[i] > maxX) {
                        posX[i] = maxX;
                        velX[i] = -velX[i];
                    }
                    if (posY[i] >= floorY[i]) {
                        // Up to two bounces, keeping 4/7 of the speed for counted balls and 5/7
                        // for missed ones: a counted ball hitting at 4096 rebounds at -4096 * 4 /
                        // 7 = -2340. The third floor contact returns the ball to the rack, and a
                        // counted ball also resets the gate.
                        if (bounceCount[i] < 2) {
                            final int keep = (ballState[i] == 5) ? 4 : 5;
                            velY[i] = -velY[i] * keep / 7;
                            posY[i] = floorY[i];
                            ++bounceCount[i];
                            GameScreen.playSound(21, 1);
                            break;
                        }
                        if (ballState[i] == 5) {
                            resetGate();
                        }
                        resetBall(i);
                        break;
                    }
                    break;
                }
            }
        }
        sortBallsByState();
    }

    /**
     * On first entering a falling state, the ball's floor is set to the bottom of area 9 moved at
     * random by up to 10 pixels (2560) either way, and 20 pixels (5120) higher for counted balls;
     * minX and maxX are taken from area 9.
     */
    private static void setBallState(final int index, final int state) {
        ballState[index] = state;
        if ((state == 5 || state == 6) && floorY[index] == 81920) {
            final int[] floorRect = frameRects[9];
            floorY[index] = floorRect[1] + floorRect[3] << 8;
            minX = floorRect[0] << 8;
            maxX = floorRect[0] + floorRect[2] << 8;
            floorY[index] = floorY[index] + 2560 - GameBase.randomRange(0, 5120);
            if (state == 5) {
                floorY[index] -= 5120;
            }
        }
    }

    /**
     * Draws one ball at the integer part of its position; with withGate, the highlighted counted
     * ball sits between gate layers 0 and 1. The palette goes back to 0 after drawing, so the
     * flash affects only this ball.
     */
    private static void drawBall(final Graphics graphics, final int index, final boolean withGate) {
        final int heldState = 1;
        final int gate = 0;
        if (withGate) {
            gateSprites[gate].draw(graphics);
            gateSprites[gate].update();
        }
        // The ball held on the swing flashes in palette 1 on ticks 5 to 7 of every 8 while play
        // runs and the key hints still show.
        if (ballState[index] == heldState && !BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
            ballSprites[index].setPalette(1);
        }
        ballSprites[index].setPosition(posX[index] >> 8, posY[index] >> 8);
        ballSprites[index].draw(graphics);
        ballSprites[index].update();
        ballSprites[index].setPalette(0);
        if (withGate) {
            gateSprites[gate + 1].draw(graphics);
            gateSprites[gate + 1].update();
        }
    }

    /**
     * Draws shadows for falling balls, then either the rack balls (waiting) or all the others in
     * drawOrder, so later entries cover earlier ones.
     */
    private static void drawBalls(final Graphics graphics, final boolean waiting) {
        for (int i = 0; i < 3; ++i) {
            drawShadow(graphics, i);
        }
        for (int j = 0; j < drawOrder.length; ++j) {
            final int ball = drawOrder[j];
            if (waiting ? (ballState[ball] == 0) : (ballState[ball] != 0)) {
                drawBall(graphics, ball, highlightIndex == ball);
            }
        }
    }

    private static void drawShadow(final Graphics graphics, final int index) {
        if (ballState[index] == 6 || ballState[index] == 5) {
            // Shadow width is 22% of the ball's screen y; for example, y 250 gives a 55 by 27
            // ellipse on the ball's floor.
            final int shadowWidth = (posY[index] >> 8) * 22 / 100;
            final int x = posX[index] >> 8;
            final int y = floorY[index] >> 8;
            graphics.setColor(-10066330);
            graphics.fillArc(x - (frameWidth >> 1), y, shadowWidth, shadowWidth >> 1, 0, 360);
        }
    }

    /**
     * Aims a held ball: x goes straight to aimX, while y is aimY moved by up to 25 pixels by the
     * weight, scaled by sawToothMin when sawToothVal is non-negative and by sawToothMax otherwise,
     * then clamped to area 0's vertical span. A weight at half of sawToothMin gives 12 pixels.
     */
    private static void aimBall(final int index) {
        targetXFixed[index] = aimX << 8;
        int y = 0;
        if (sawToothVal >= 0) {
            y = aimY + GameBase.abs(sawToothVal * 25 / sawToothMin);
        } else {
            y = aimY - GameBase.abs(sawToothVal * 25 / sawToothMax);
        }
        if (y > frameRects[0][1] + frameRects[0][3]) {
            y = frameRects[0][1] + frameRects[0][3];
        } else if (y < frameRects[0][1]) {
            y = frameRects[0][1];
        }
        targetYFixed[index] = y << 8;
        // An initial upward speed of sqrt(2 * 768 * dy) makes the arc peak at the target height:
        // dy of 100 pixels (25600) gives isqrt(39321600) = 6270, so velY is -6270, which takes
        // 6270 / 768 = 8 ticks; dx of 80 pixels (20480) then gives velX 2560.
        velY[index] = -1 * GameBase.isqrt(GameBase.abs(targetYFixed[index] - posY[index]) * 2 * 768);
        final int ticks = GameBase.abs(velY[index] / 768);
        velX[index] = (targetXFixed[index] - posX[index]) / ticks;
    }

    /**
     * Tests the ball's pixel position against areas 1, 4, 5 and 2 in that order, so the first
     * match wins: area 1 is a direct hit, 4, 5 and 2 lead to landing animations, and area 3 or no
     * area gives -1.
     */
    private static int findLandingZone(final int index) {
        if (GameScreen.containsPoint(frameRects[1], posX[index] >> 8, posY[index] >> 8)) {
            return 0;
        }
        if (GameScreen.containsPoint(frameRects[4], posX[index] >> 8, posY[index] >> 8)) {
            return 1;
        }
        if (GameScreen.containsPoint(frameRects[5], posX[index] >> 8, posY[index] >> 8)) {
            return 2;
        }
        if (GameScreen.containsPoint(frameRects[2], posX[index] >> 8, posY[index] >> 8)) {
            return 3;
        }
        if (GameScreen.containsPoint(frameRects[3], posX[index] >> 8, posY[index] >> 8)) {
            return -1;
        }
        return -1;
    }

    private static void placeBallAtOrigin(final int index) {
        posX[index] = startX << 8;
        posY[index] = startY << 8;
    }

    /**
     * Turns a landing zone into an outcome: -1 misses with gate sequence 5 and gateState 1; 0
     * counts at once; 1 and 2 move the ball to the start point and play 11 or 10 at even odds; 3
     * plays sequence 4. State 3 is set directly, so the floor is picked later, when the ball
     * falls.
     */
    private static void resolveLanding(final int index) {
        switch (findLandingZone(index)) {
            case -1: {
                velY[index] = 0;
                velX[index] *= 1;
                gateSprites[0].playSequence(5, 1, true);
                gateSprites[1].setSequence(-1, -1);
                setBallState(index, 6);
                gateState = 1;
                break;
            }
            case 0: {
                velY[index] = 0;
                velX[index] = 0;
                gateSprites[0].playSequence(6, 1, true);
                gateSprites[1].playSequence(7, 1, true);
                setBallState(index, 5);
                gateState = 2;
                break;
            }
            case 1: {
                placeBallAtOrigin(index);
                final int seq = (GameBase.randomRange(0, 100) < 50) ? 11 : 10;
                ballSprites[index].playSequence(seq, 1, true);
                ballState[index] = 3;
                break;
            }
            case 2: {
                placeBallAtOrigin(index);
                final int seq = (GameBase.randomRange(0, 100) < 50) ? 11 : 10;
                ballSprites[index].playSequence(seq, 1, true);
                ballState[index] = 3;
                break;
            }
            case 3: {
                placeBallAtOrigin(index);
                ballSprites[index].playSequence(4, 1, true);
                setBallState(index, 4);
                break;
            }
        }
    }

    /**
     * Bubble-sorts drawOrder by stateRank, giving the state order 5, 6, 4, 3, 2, 0, 1, so the held
     * ball is drawn last. The sorted flag is set only once, so it stops early only when the first
     * pass swaps nothing. highlightIndex then takes the last counted ball in that order.
     */
    private static void sortBallsByState() {
        boolean sorted = true;
        for (int j = 0; j < drawOrder.length; ++j) {
            for (int k = 0; k < drawOrder.length - j - 1; ++k) {
                final int first = drawOrder[k];
                final int second = drawOrder[k + 1];
                if (stateRank[ballState[second]] < stateRank[ballState[first]]) {
                    drawOrder[k] = second;
                    drawOrder[k + 1] = first;
                    sorted = false;
                }
            }
            if (sorted) {
                break;
            }
        }
        highlightIndex = -1;
        for (int i = 0; i < drawOrder.length; ++i) {
            if (ballState[drawOrder[i]] == 5) {
                highlightIndex = drawOrder[i];
            }
        }
    }

    /**
     * Places both gate layers at the start point, the top-left of area 8.
     */
    private static void initGate() {
        startX = frameRects[8][0];
        startY = frameRects[8][1];
        gateSprites = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            gateSprites[i] = new Sprite(BattleScene.frameSets[3], startX, startY, 2);
        }
    }

    private static void clearGate() {
        gateSprites = null;
    }

    /**
     * Idle gate: layer 0 on sequence 4 and layer 1 cleared.
     */
    private static void resetGate() {
        gateState = 0;
        gateSprites[0].setSequence(4, -1);
        gateSprites[1].setSequence(-1, -1);
    }

    /**
     * Only the miss animation ends by itself; the hit state lasts until the counted ball finishes
     * bouncing.
     */
    private static void updateGate() {
        switch (gateState) {
            case 1:
                if (gateSprites[0].isSequenceDone()) {
                    resetGate();
                    return;
                }
                break;
        }
    }

    /**
     * While a counted ball is highlighted, drawBall draws the gate around it; otherwise layer 0 is
     * drawn here unless the gate shows a hit.
     */
    private static void drawBackdrop(final Graphics graphics) {
        if (highlightIndex == -1) {
            switch (gateState) {
                case 0:
                case 1:
                    gateSprites[0].draw(graphics);
                    gateSprites[0].update();
                    break;
            }
        }
    }

    /**
     * Doubles the weight step range when elapsed, before its decrement, is a multiple of 307: at
     * 614, 307 and 0 from a start of 919. resetSwing reloads the range from levelData, so each
     * doubling lasts until the next throw begins.
     */
    private static void advanceCycle() {
        if (BattleScene.elapsed % ((cycleLength + 3) / 3) == 0) {
            jitterMax <<= 1;
            jitterMin <<= 1;
        }
    }

    /**
     * Draws background frame 1 of set 0, then frame 0 of set 2, then the HUD sprite.
     */
    private static void drawBackgroundLayer(final Graphics graphics) {
        BattleScene.frameSets[0].drawFrame(graphics, 1, 0, 0, 0);
        BattleScene.frameSets[2].drawFrame(graphics, 0, 0, 0, 0);
        BattleScene.sprites[2].draw(graphics);
        BattleScene.sprites[2].update();
    }

    private static void drawForeground(final Graphics graphics) {
        BattleScene.frameSets[0].drawFrame(graphics, 0, 0, 0, 0);
    }

    /**
     * True when no throw is under way and each ball is on the rack or held.
     */
    private static boolean allIdle() {
        if (throwStep != 0) {
            return false;
        }
        for (int i = 0; i < 3; ++i) {
            if (ballState[i] != 0 && ballState[i] != 1) {
                return false;
            }
        }
        return true;
    }

    // HUD：得分计数 + 倒计时
    private static void drawScoreAndTime(final Graphics graphics) {
        // The timer shows elapsed in units of 20 ticks, so it starts at 45 for 919 and never goes
        // below 0.
        BattleScene.drawOption(graphics, 30, BattleScene.sumRoundScores(), 4, (BattleScene.elapsed / 20 > 0) ? (BattleScene.elapsed / 20) : 0, 3);
    }
}
