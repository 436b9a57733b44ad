/*
 * Runs a timed shooting stage as a state machine keyed on GameScreen.currentState: state 0
 * allocates and starts a level, state 2 moves the targets under a message, state 3 is the main
 * play loop, and state 6 starts the next round; states 4, 5 and 8 hand control to intro, phase and
 * purchase screens. During play, updateAimAngle moves an aim point around a swinging range and
 * updateShooter fires on action 4. Once the shot animation ends, updateShot samples a 2-bit colour
 * map at the shot point and tests the hit boxes of targets in the row that matches that colour.
 * Targets are held in shared static 2x4 arrays in 8.8 fixed point and are recycled behind the
 * trailing target of their row. allocate must run before startLevel, and releaseRefs drops every
 * reference.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shooting stage: two rows of targets drift across the screen while an aim
 * marker swings and circles; each shot is checked against a 2-bit colour map
 * and the hit boxes of the targets in the matching row.
 */
final class BattleScene2 extends BattleScene {

    // Target grid: 2 rows x 4 targets. Positions are 8.8 fixed point.
    static Sprite[][] cellSprites;             // [row][col]
    static int[][] cellTypes = null;           // target type (-1 = none)
    static int[][] cellHit = null;             // hit flag (0/1)
    /**
     * cellX and cellY are in 8.8 fixed point, so 30720 is 120 pixels; drawRows shifts them right
     * by 8 before drawing.
     */
    static int[][] cellX = null;
    static int[][] cellY = null;
    static int[][] cellDirs = null;            // vertical drift direction (-1/1)
    /**
     * rowMin and rowMax are whole pixels taken from a ground part rectangle, and they are shifted
     * left by 8 before being compared with cellY.
     */
    static int[] rowMin = null;
    static int[] rowMax = null;
    static int[] rowStepX = null;              // horizontal step
    static int[] rowStepY = null;              // vertical step
    static int[] rowDirection = null;          // row move direction (1/-1)
    static int[] rowCurrent = null;            // index of the trailing target (recycled targets are placed behind it)
    static int stepMinX = 0;                   // horizontal step min
    static int stepMaxX = 0;                   // horizontal step max
    static int stepMinY = 0;                   // vertical step min
    static int stepMaxY = 0;                   // vertical step max
    static int delayMin = 0;                   // re-randomise delay min
    static int delayMax = 0;                   // re-randomise delay max
    static int[] rowTimer = null;              // per-row countdown until the steps are re-randomised
    static int boostTimer = 0;                 // aim speed boost timer

    // Prize item pairs, indexed by mode * 5 + variant.
    static final int[][] prizeTable = {
        {10, 11}, {13, 12}, null, null, null,
        null, null, null, null, null,
        {31, 32}, {34, 33}, null, null, null,
        null, null, null, null, null,
        null, null, null, null, null
    };
    static int swingDir;                 // swing direction (1/-1)
    static int swingMin;                 // swing min
    static int swingMax;                 // swing max
    /**
     * swingPos is the centre of the active side's aim range and moves one pixel per frame between
     * swingMin and swingMax.
     */
    static int swingPos;                 // current swing X
    static int swingSpeed = 0;           // rotation speed
    static int activeSide = -1;          // active side (0/1), switched by the two action keys
    static int scrollOffset = 0;         // vertical offset of the targets, counts down to 0 after each level start
    /**
     * With angleDir 1 the angle counts up from 180 to 540, one full turn. With angleDir 0 it
     * counts down from 0 to -360.
     */
    static int angle = 0;                // aim angle (degrees)
    static int angleDir = -1;            // angle rotation direction (1/0)
    static int pauseCountdown = -1;      // frames left before the end of the level is checked
    static boolean paused = false;       // set when the time runs out; targets stop moving

    /**
     * Each entry is a quarter of side i's frame width. It serves as the aim circle's radius and as
     * half the width of the aim range.
     */
    static int[] halfWidths = null;      // half-widths (from frame bounds)
    static int[] rangeMin = null;
    static int[] rangeMax = null;
    static int[] centreY = null;         // Y centres
    static int targetX = 0;              // aim X
    static int targetY = 0;              // aim Y

    // Counter phase: 3 = firing allowed, 2 = animation after a shot, 0 = reload animation
    static int counterPhase = 3;

    // Images
    static Sprite2 colourMap;       // colour map used for hit tests
    static Sprite2 ground;
    static Sprite2 enemySheet;
    static Sprite2 wheelImage;
    static Sprite2 markerImage;
    static Sprite mapTriangle;

    // === Shot system ===
    static Sprite shotSprite = null;   // shot sprite
    static Sprite counterSprite;         // shot-count sprite
    static Sprite markerSprite = null;   // aim marker
    static int shotsLeft = 6;

    // Shot state: 0 = idle, 3 = shot animation running
    static int state = 0;
    static int hitColour = -1;           // colour-map value at the hit point
    static int hitIndex = -1;            // hit-box index on hit
    static int fireX = 0;                // shot X
    static int fireY = 0;                // shot Y
    /**
     * trailX/trailY is the moving start of the hit trail line, and trailEndX/trailEndY is its far
     * end, 60 pixels along trailAngle in degrees.
     */
    static int trailX = 0;
    static int trailY = 0;
    static int trailEndX = 0;
    static int trailEndY = 0;
    static int trailAngle = 0;
    /**
     * trailSide is 0 or 1, and 0 mirrors trailAngle to 180 minus the angle so the trail leaves
     * towards the other side.
     */
    static int trailSide = 0;
    static int shotPhase = 0;
    static final int[] rowDirs = {1, -1}; // row direction constants

    // Missed shots (circular history, 5 entries)
    static int historyHead = 0;
    static int[] historyColours = null;
    static int[] historyX = null;
    static int[] historyY = null;

    /**
     * levelData has one row per round. Columns 0-3 hold type weights, 4-7 the step ranges, 8
     * onward the points per type and hit box, 33-34 the re-randomise delay and 35 the swing speed.
     */
    static int[][] levelData;

    // Values per type in the level table
    static int cellStride = 6;

    // Level count
    static int levelCount = 3;

    // State timers
    public static final int timerReset = 30 * 20 + 19;
    /**
     * This is the number of frames after time runs out before updateCountdown starts asking isIdle
     * whether the level can end.
     */
    static final int pauseFrames = 60;


    /**
     * Each frame all update work goes through the state machine in updateState.
     */
    public final void update() {
        updateState();
    }

    public final void render(javax.microedition.lcdui.Graphics g) {
        renderState(g);
    }

    /**
     * This is called once per loading step, and GameScreen.currentIndex selects which asset loads.
     */
    public final void loadAssetStep() {
        loadPhaseImages();
    }

    public final void unload() {
        releaseRefs();
    }

    // Selects the prize pair for the current mode and variant.
    final void setupCell() {
        // The index is mode * 5 + cellIndex, so mode 2 with variant 1 selects {34, 33}. Any
        // other combination gives null.
        choices = prizeTable[mode * 5 + cellIndex];
    }

    /**
     * Draws three overlay frames at (dx, dy), with two of the frame numbers chosen by cellIndex (0
     * or not 0).
     */
    final void drawOverlay(javax.microedition.lcdui.Graphics g, int dx, int dy) {
        enemySheet.drawFrame(g, cellIndex == 0 ? 34 : 30, dx, dy, 0);
        markerImage.drawFrame(g, cellIndex == 0 ? 35 : 12, dx, dy, 0);
        GameScreen.sprites[2].drawFrame(g, 37, dx, dy, 0);
    }

    /**
     * Both sheets are loaded in loadPhaseImages steps 3 and 4, so this is true only once both
     * steps have run.
     */
    final boolean isOverlayReady() {
        return (enemySheet != null && markerImage != null);
    }

    // ---- Scene state machine ----

    private static void updateState() {
        // State 0 must call allocate before startLevel, because startLevel writes rowTimer, the
        // history arrays and the sprites that allocate creates.
        switch (GameScreen.currentState) {
            case 0: {
                allocate();
                startLevel(round);
                GameScreen.setScreen(7, 2);
                playCellSound();
                break;
            }

            case 2: {
                // In state 2 the targets keep moving behind the message until updateMessage
                // reports it is done, and then state 3 is queued.
                if (updateAndCheck()) {
                    GameScreen.queueScreen(7, 3);
                }
                break;
            }

            case 3: {
                // When the level ends, the stage ends once round reaches levelCount or retries
                // reaches levelCount; otherwise a message is shown and state 6 starts the next
                // round.
                if (updateCountdown()) {
                    tick = 0;
                    if (hasMoreLevels()) {
                        retries++;
                        if (retries < levelCount) {
                            GameScreen.showMessage(GameScreen.formatMessage(129));
                            GameScreen.queueScreen(7, 6);
                        } else {
                            stageDone = true;
                        }
                    } else {
                        stageDone = true;
                    }
                    if (stageDone) {
                        // The return skips the break, and updateCountdown also checks stageDone,
                        // so the title starts only from one place per frame.
                        startTitle(604, computeRank());
                        return;
                    }
                }
                break;
            }

            case 4: {
                if (updateIntro()) {
                    initPhase();
                    GameScreen.queueScreen(7, 5);
                }
                break;
            }

            case 5: {
                if (checkEnd()) {
                    checkPurchase();
                    GameScreen.queueScreen(7, 8);
                }
                break;
            }

            case 6: {
                // State 6 reuses the arrays made by allocate, so only startLevel runs again, after
                // round has been incremented.
                if (shouldResume()) {
                    tick = 0;
                    round++;
                    startLevel(round);
                    GameScreen.setScreen(7, 2);
                    playCellSound();
                }
                break;
            }

            case 8: {
                if (isFinished()) {
                    setupTransition();
                }
                break;
            }
        }
    }

    private static void renderState(javax.microedition.lcdui.Graphics g) {
        // The timer and HUD are drawn after every state's own drawing, so they always sit on top.
        switch (GameScreen.currentState) {
            case 2: {
                drawPlaying(g);
                break;
            }
            case 3: {
                drawBoard(g);
                break;
            }
            case 4: {
                drawBoard(g);
                drawTitle(g);
                break;
            }
            case 5: {
                drawPhaseView(g);
                break;
            }
            case 6: {
                drawBoard(g);
                break;
            }
            case 8: {
                drawResult(g);
                break;
            }
        }

        drawTimer(g);
        drawHud(g);
    }

    // ---- Loading ----

    private static void loadPhaseImages() {
        // Each image entry in "/20" is chosen by cellIndex. For example, cellIndex 1 loads ground
        // 1, map 3, targets 5, markers 7 and wheel 9, while any other cellIndex leaves the entry
        // at its initial value. Step 5 depends on step 1, because mapTriangle is built from
        // ground.
        switch (GameScreen.currentIndex) {
            case 0:
                allocate(10);
                break;
            case 1:
                int groundEntry = 0;
                switch (cellIndex) {
                    case 0:
                        groundEntry = 0;
                        break;
                    case 1:
                        groundEntry = 1;
                        break;
                }
                ground = GameScreen.loadSprite("/20", groundEntry, true);
                break;
            case 2:
                int mapEntry = 0;
                switch (cellIndex) {
                    case 0:
                        mapEntry = 2;
                        break;
                    case 1:
                        mapEntry = 3;
                        break;
                }
                colourMap = GameScreen.loadSprite("/20", mapEntry, false);
                break;
            case 3:
                int targetEntry = 0;
                switch (cellIndex) {
                    case 0:
                        targetEntry = 4;
                        break;
                    case 1:
                        targetEntry = 5;
                        break;
                }
                enemySheet = GameScreen.loadSprite("/20", targetEntry, true);
                break;
            case 4:
                int markerEntry = 0;
                switch (cellIndex) {
                    case 0:
                        markerEntry = 6;
                        break;
                    case 1:
                        markerEntry = 7;
                        break;
                }
                markerImage = GameScreen.loadSprite("/20", markerEntry, true);
                break;
            case 5:
                switch (cellIndex) {
                    case 1:
                        // mapTriangle exists only for cellIndex 1, which matches drawLayer drawing
                        // it only in that case.
                        mapTriangle = new Sprite(ground, 0, 0, 2);
                        mapTriangle.loopSequence(1);
                        break;
                }
                break;
            case 6:
                // Level table and score offsets
                GameBase.openResource("/20");
                // Both tables are selected by tableOffset rather than cellIndex.
                levelData = (int[][]) GameBase.readObject(11 + tableOffset);
                offsets = (int[]) GameBase.readObject(12 + tableOffset);
                GameBase.closeResource();
                break;
            case 7:
                int wheelEntry = 0;
                switch (cellIndex) {
                    case 0:
                        wheelEntry = 8;
                        break;
                    case 1:
                        wheelEntry = 9;
                        break;
                }
                wheelImage = GameScreen.loadSprite("/20", wheelEntry, true);
                break;
        }
    }

    private static void releaseRefs() {
        // Every static reference is cleared so the next scene starts from null. System.gc then
        // asks the VM to reclaim the images.
        releaseResources();
        // Images
        colourMap = null;
        enemySheet = null;
        ground = null;
        wheelImage = null;
        markerImage = null;
        mapTriangle = null;

        // Sprites
        counterSprite = null;
        shotSprite = null;
        cellSprites = null;
        markerSprite = null;

        // Arrays
        cellTypes = null;
        cellHit = null;
        cellX = null;
        cellY = null;
        cellDirs = null;
        rowMin = null;
        rowMax = null;
        rowStepX = null;
        rowStepY = null;
        rowDirection = null;
        rowCurrent = null;
        rowTimer = null;
        historyColours = null;
        historyX = null;
        historyY = null;
        levelData = null;
        roundScores = null;
        halfWidths = null;
        rangeMin = null;
        rangeMax = null;
        centreY = null;

        System.gc();
    }

    private static void allocate() {
        // Array sizes are fixed at 2 rows by 4 targets and 5 history slots, and every loop in the
        // scene relies on these sizes.
        enterStage(levelCount);

        cellSprites = new Sprite[2][4];

        // Grid state arrays (2 rows x 4 columns)
        cellTypes = new int[2][4];
        cellHit = new int[2][4];
        cellX = new int[2][4];
        cellY = new int[2][4];
        cellDirs = new int[2][4];
        rowMin = new int[2];
        rowMax = new int[2];
        rowStepX = new int[2];
        rowStepY = new int[2];
        rowDirection = new int[2];
        rowCurrent = new int[2];
        rowTimer = new int[2];

        // Miss history (circular, 5 entries)
        historyColours = new int[5];
        historyX = new int[5];
        historyY = new int[5];
        historyHead = 0;

        createShotSprite();
        createCounter();
        // initSprites reads ground part rectangles and createCells needs enemySheet, so the
        // loading steps must have run first.
        initSprites();
        createCells();

        resetState();
        // Effects 0 and 1 are the ones updateAimAngle later moves to the aim point and to 40
        // pixels to its right.
        spawnEffectAt(0, 5);
        spawnEffectAt(1, 1);
    }

    // Per-level reset
    private static void startLevel(int round) {
        // loadLevelParams runs first because initRows draws its steps from the ranges it sets, and
        // resetAimState reads levelData for the current round.
        loadLevelParams(round);

        resetShot();
        clearHistory();
        resetCounter();
        resetAimState();

        initRows(round);

        resetState();

        elapsed = timerReset;
        paused = false;
    }

    // ---- Playing states ----

    private static boolean updateAndCheck() {
        updateRows();
        return updateMessage();
    }

    private static void drawPlaying(Graphics g) {
        drawRows(g);
        drawWheel(g);
        drawMessage(g);
    }

    // Main loop of a level; returns true once the level is over.
    private static boolean updateCountdown() {
        // Once the stage is finished, each call restarts the title and reports false so state 3
        // takes no further action.
        if (stageDone) {
            startTitle(604, computeRank());
            return false;
        }
        boolean ret = false;

        // The comparison uses elapsed before the decrement. Starting from 619, the 601st frame
        // sees 19 and stops play.
        if (!paused && elapsed-- < 20) {
            // Time is up: flash all targets and wait before finishing
            flashCells();
            pauseCountdown = pauseFrames;
            paused = true;
        } else if (paused && pauseCountdown-- <= 0) {
            ret = isIdle();
        }

        if (!paused) {
            // updateShooter runs before updateShot, so the aim point a fired shot copies and the
            // aim point a resolved hit's trail starts from are both this frame's values.
            updateShooter();
            updateCounter();
            updateShot();
            updateRows();
            announceRank(computeRank());
        }

        tick++;

        return ret;
    }

    private static void drawBoard(Graphics g) {
        drawRows(g);
        // While paused, only the targets and background layers are drawn; the trail, counter,
        // wheel and cursor are hidden.
        if (!paused) {
            drawTrail(g);
            drawCounter(g);
            drawWheel(g);
        }
    }

    private static boolean shouldResume() {
        // Play resumes only when the screen has no state flag set and isIdle reports true.
        if (!GameScreen.hasStateFlag() && isIdle()) {
            return true;
        }
        return false;
    }

    private static boolean checkEnd() {
        return updatePhase();
    }

    private static void drawPhaseView(Graphics g) {
        drawPhase(g);
    }

    private static boolean isFinished() {
        return confirmPurchase();
    }

    private static void drawResult(Graphics g) {
        drawPurchase(g);
    }

    // ---- Aiming ----

    private static void initSprites() {
        // The wheel and marker sprites are created only if missing, but the range arrays are
        // rebuilt on every call.
        if (sprites[8] == null) {
            sprites[8] = new Sprite(wheelImage, 120, 320, 2);
        }
        if (markerSprite == null) {
            markerSprite = new Sprite(markerImage, 0, 0, 2);
        }

        halfWidths = new int[2];
        rangeMin = new int[2];
        rangeMax = new int[2];
        centreY = new int[2];
        int[] rect = new int[4];
        for (int i = 0; i < 2; i++) {
            // Part 7 of ground gives one frame per side, and its vertical centre becomes that
            // side's aim centre line.
            ground.getPartRect(7, i, rect, 0);
            centreY[i] = rect[1] + (rect[3] >> 1);
            halfWidths[i] = rect[2] >> 2;  // 1/4 width
        }
        // Swing range
        swingMin = halfWidths[1];
        swingMax = 240 - halfWidths[1];
        // After the loop rect still holds side 1's frame bounds, so the swing starts at that frame's
        // horizontal centre.
        swingPos = rect[0] + (rect[2] >> 1);
        swingDir = 1;
    }

    private static void resetAimState() {
        // The wheel starts on its looping sequence 1, and the aim starts at angle 180, counting up
        // around rangeMax.
        sprites[8].setSequence(1, -1);
        shotPhase = 0;
        activeSide = 0;
        angleDir = 1;
        swingSpeed = levelData[round][35];
        angle = 180;
        markerSprite.setSequence(0, -1);
    }

    private static void updateShooter() {
        updateAimAngle();

        // A shot needs the counter ready (phase 3) and no shot in flight (state 0), so a shot
        // cannot be fired during the animation or the reload.
        if (counterPhase == 3 && state == 0 && GameScreen.isActionPressed(4)) {
            // Fire at the current aim point
            spawnEffect(1);
            // The sequence uses the count before the decrement, so firing with 6 shots left plays
            // sequence 9.
            counterSprite.playSequence(4 + shotsLeft - 1, 1, true);
            sprites[8].playSequence(0, 1, true);
            fireX = targetX;
            fireY = targetY;
            shotSprite.playSequence(1, 1, true);
            shotSprite.setPosition(fireX, fireY);
            counterPhase = 2;
            state = 3;
            shotPhase = 1;
            shotsLeft--;
            // For 30 frames after a shot, updateAimAngle turns the aim at double speed.
            boostTimer = 30;
            switch (cellIndex) {
                case 0:
                    GameScreen.playSound(42, 1);
                    break;
                case 1:
                    GameScreen.playSound(47, 1);
                    break;
            }
        }

        switch (shotPhase) {
            case 0:
                break;

            case 1:
                // After a shot, the wheel returns to its looping sequence once the one-shot firing
                // sequence finishes.
                if (sprites[8].isSequenceDone()) {
                    sprites[8].setSequence(1, -1);
                    shotPhase = 0;
                }
                break;
        }
    }

    private static void drawWheel(Graphics g) {
        // The cursor is drawn first, so the wheel covers it where they overlap.
        drawCursor(g);

        // In state 3, while effects are still running, the wheel switches to palette 1 on frames
        // where tick % 8 is 5, 6 or 7. The reset below keeps that switch from lasting.
        if (!allEffectsDone() && GameScreen.currentState == 3 && tick % 8 > 4) {
            sprites[8].setPalette(1);
        }

        sprites[8].draw(g);
        sprites[8].update();
        sprites[8].setPalette(0);
    }

    private static void updateAimAngle() {
        int sp = swingSpeed;
        if (boostTimer > 0) {
            boostTimer--;
            sp *= 2;  // double rotation speed right after a shot
        }
        // === Swing (left <-> right) ===
        if (swingDir > 0) {
            // The swing reverses on passing a limit and is clamped to it. With swingMax 220, a
            // position of 221 becomes 220 and the direction becomes -1.
            swingPos++;
            if (swingPos > swingMax) {
                swingPos = swingMax;
                swingDir = -1;
            }
        } else if (swingDir < 0) {
            swingPos--;
            if (swingPos < swingMin) {
                swingPos = swingMin;
                swingDir = 1;
            }
        }

        // Only the active side's range follows the swing, and the other side keeps its last range.
        rangeMin[activeSide] = swingPos - halfWidths[activeSide];
        rangeMax[activeSide] = swingPos + halfWidths[activeSide];

        // === Angle rotate ===
        if (angleDir == 1) {
            angle += sp;
            // With speed 6, the angle goes from 180 to 540 in 60 frames. Then it jumps to 0 and
            // turns the other way around rangeMin, tracing loops at both ends of the range.
            if (angle >= 540) {
                angleDir = 0;
                angle = 0;
            }
        } else if (angleDir == 0) {
            angle -= sp;
            if (angle <= -360) {
                angleDir = 1;
                angle = 180;
            }
        }

        // === Aim point ===
        if (angleDir == 1) {
            targetX = GameScreen.addCos(rangeMax[activeSide], angle, halfWidths[activeSide]);
        } else if (angleDir == 0) {
            targetX = GameScreen.addCos(rangeMin[activeSide], angle, halfWidths[activeSide]);
        }
        // The sine term is scaled by the radius, divided by trigScale and then halved, so the aim
        // point's vertical excursion is half of halfWidths.
        targetY = centreY[activeSide] + ((GameBase.sin(GameBase.toTableIndex(angle)) * halfWidths[activeSide] / GameBase.trigScale) >> 1);

        // Switch sides
        if (GameScreen.isActionHeld(0) && activeSide == 1) {
            activeSide = 0;
            spawnEffect(0);
        } else if (GameScreen.isActionHeld(1) && activeSide == 0) {
            activeSide = 1;
            spawnEffect(0);
        }

        // Effect 0 follows the aim point, and effect 1 follows 40 pixels to its right.
        moveEffect(0, targetX, targetY);
        moveEffect(1, targetX + 40, targetY);
    }

    private static void drawCursor(Graphics g) {
        // The marker is drawn only in the main play state.
        if (GameScreen.currentState != 3) {
            return;
        }
        markerSprite.setPosition(targetX, targetY);
        markerSprite.draw(g);
        markerSprite.update();
    }

    // ---- Shots ----

    private static void createShotSprite() {
        if (shotSprite == null) {
            shotSprite = new Sprite(markerImage, 0, 0, 2);
        }
    }

    private static void resetShot() {
        // Sequence -1 sets the shot sprite to no sequence, and state 0 allows the next shot.
        shotSprite.setSequence(-1, -1);
        state = 0;
    }

    private static void updateShot() {
        switch (state) {
            case 0:
                // Move the trail line until it leaves the screen
                if ((trailX > 0 && trailX < 240) || (trailY > 0 && trailY < 320)) {
                    trailX += 40 * GameBase.cos(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                    trailY += 40 * GameBase.sin(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                    trailEndX = trailX + 60 * GameBase.cos(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                    trailEndY = trailY + 60 * GameBase.sin(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                }
                break;

            case 3:
                // Hit detection once the shot animation is done
                if (shotSprite.isSequenceDone()) {
                    // The colour under the shot decides which row can be hit, and isCellHit reads
                    // hitColour.
                    hitColour = getPixelColour(fireX, fireY);
                    boolean hit = false;

                    rows:
                    for (int row = 0; row < 2; row++) {
                        for (int col = 0; col < 4; col++) {
                            // isCellHit is evaluated before getLevelValue and sets hitIndex, which
                            // getLevelValue needs. Targets already hit or empty are skipped, and
                            // the labelled break stops at the first hit in row-major order.
                            if (cellHit[row][col] == 0 && cellTypes[row][col] != -1 && isCellHit(row, col)) {
                                int points = getLevelValue(cellTypes[row][col], hitIndex);
                                roundScores[0] += points;
                                // The round score never goes below 0, and any negative hit also
                                // resets the combo counter.
                                if (roundScores[0] < 0) {
                                    roundScores[0] = 0;
                                }

                                if(points<0)
                                    counter = 0;
                                addPopup(points, fireX, fireY);
                                // Sequence 5 + type plays the hit animation once, and cellHit
                                // stops the target scoring again until it is respawned.
                                cellSprites[row][col].setSequence(5 + cellTypes[row][col], 1);
                                cellHit[row][col] = 1;
                                hit = true;
                                break rows;
                            }
                        }
                    }
                    // A miss resets the combo and records the shot for drawHistory.
                    if(!hit)
                    {
                        counter = 0;
                        pushHistory();
                    }else
                    {
                        counter++;
                        GameScreen.playSound(24, 1);

                        // randomRange is used here and elsewhere with an exclusive upper bound, so
                        // the side is 0 or 1 and the angle runs from -45 to 45. Side 0 maps 30 to
                        // 150.
                        trailSide = GameBase.randomRange(0, 2);
                        trailAngle = GameBase.randomRange(-45, 46);
                        trailAngle = (trailSide==0)?180 - trailAngle:trailAngle;

                        // The trail starts at this frame's aim point, and updateShot's state 0
                        // branch then moves it each frame.
                        trailX = targetX;
                        trailY = targetY;

                        trailEndX = trailX + 60 * GameBase.cos(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                        trailEndY = trailY + 60 * GameBase.sin(GameBase.toTableIndex(trailAngle)) / GameBase.trigScale;
                    }

                    shotSprite.setSequence(-1, -1);
                    state = 0;
                }
                break;
        }
    }

    private static void drawTrail(Graphics g) {
        // The shot sprite is updated after drawing, so it advances one animation step per drawn
        // frame.
        shotSprite.draw(g);
        shotSprite.update();

        switch (cellIndex) {
            case 1:
                // For cellIndex 1, a centre line in 0x00FFFF is drawn over two 0x0000FF lines one
                // pixel to each side; other cells draw a single black line.
                g.setColor(255);
                g.drawLine(trailX-1, trailY, trailEndX-1, trailEndY);
                g.drawLine(trailX+1, trailY, trailEndX+1, trailEndY);

                g.setColor(65535);
                g.drawLine(trailX, trailY, trailEndX, trailEndY);
                break;
            default:
                g.setColor(0);
                g.drawLine(trailX, trailY, trailEndX, trailEndY);
                break;
        }
    }

    // ---- Miss history ----

    private static void clearHistory() {
        for (int j = 0; j < 5; j++) {
            // -1 matches none of the colours drawHistory tests, so cleared slots are never drawn.
            historyColours[j] = -1;
            historyX[j] = 0;
            historyY[j] = 0;
        }

        historyHead = 0;
    }

    private static void pushHistory() {
        // historyHead always points at the slot to write next, so a sixth miss overwrites slot 0,
        // the oldest.
        historyColours[historyHead] = hitColour;
        historyX[historyHead] = fireX;
        historyY[historyHead] = fireY;
        historyHead++;
        if (historyHead >= 5) {
            historyHead = 0;
        }
    }

    // Draws the misses that landed on the given layer colour
    private static void drawHistory(Graphics g, int side) {
        for (int j = 0; j < 5; j++) {
            // Side 0 draws misses on the row 0 colour and side 1 draws misses on the row 1 colour,
            // so each sits under its row's foreground layer. Black misses draw last, and misses on
            // any other colour are never shown.
            if (side == 0 && historyColours[j] == 0xFF0000 ||
                    side == 1 && historyColours[j] == 0xFF00FF ||
                    side == 2 && historyColours[j] == 0x000000) {
                markerImage.drawFrame(g, 0, historyX[j], historyY[j], 0);
            }
        }
    }

    // ---- Shot counter ----

    private static void createCounter() {
        if (counterSprite == null) {
            counterSprite = new Sprite(markerImage, 0, 0, 2);
        }
    }

    private static void resetCounter() {
        shotsLeft = 6;
        // The idle counter sequence is 10 + shots left, so a full load of 6 shows sequence 16.
        counterSprite.setSequence(10 + shotsLeft, -1);

        counterPhase = 3;
    }

    private static void updateCounter() {
        // After each shot the phase goes 3 → 2. When the shot animation ends, it returns to 3 if
        // shots remain, or goes 2 → 0 → 3 through the reload.
        switch (counterPhase) {
            case 0:
                // Reload finished
                if (counterSprite.isSequenceDone()) {
                    shotsLeft = 6;
                    counterSprite.setSequence(10 + shotsLeft, -1);
                    counterPhase = 3;
                }
                break;

            case 2:
                if (counterSprite.isSequenceDone()) {
                    if (shotsLeft <= 0) {
                        // Out of shots: play the reload animation
                        counterSprite.setSequence(3, 1);
                        counterPhase = 0;
                        switch (cellIndex) {
                            case 0:
                                GameScreen.playSound(43, 1);
                                break;
                            case 1:
                                GameScreen.playSound(48, 1);
                                break;
                        }
                    } else {
                        counterSprite.setSequence(10 + shotsLeft, -1);
                        counterPhase = 3;
                    }
                }
                break;

            case 3:
                break;
        }
    }

    private static void drawCounter(Graphics g) {
        // The counter is repositioned to (20, 240) on every draw.
        counterSprite.setPosition(20, 240);
        counterSprite.draw(g);
        counterSprite.update();
    }

    // ---- Targets ----

    // Picks a type from the level's percentage weights
    private static int pickWeightedType() {
        // r runs from 0 to 99 against cumulative weights. With weights 40, 30, 20 and 10, r = 55
        // passes 40 but not 70, giving type 1. If the weights total less than 100, a high r yields
        // -1, which is an empty cell.
        int r = GameBase.randomRange(0, 100);
        int cum = 0;
        for (int t = 0; t <= 3; t++) {
            cum += levelData[round][t];
            if (r < cum) return t;
        }
        return -1;
    }

    private static void createCells() {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                // Only missing sprites are created, so existing ones are reused.
                if (cellSprites[row][col] == null) {
                    cellSprites[row][col] = new Sprite(enemySheet, 0, 0, 2);
                }
            }
        }
    }

    private static void initRows(int round) {
        for (int row = 0; row < 2; row++) {
            // Vertical range of the row
            int[] rect = new int[4];
            // Each row's vertical range comes from ground part 4 + round, so every round has its
            // own band per row.
            ground.getPartRect(4 + round, row, rect, 0);
            rowMin[row] = rect[1];
            rowMax[row] = rect[1] + rect[3];

            rowDirection[row] = rowDirs[row];
            rowStepX[row] = GameBase.randomRange(stepMinX, stepMaxX + 1);
            rowStepY[row] = GameBase.randomRange(stepMinY, stepMaxY + 1);

            for (int col = 0; col < 4; col++) {
                // Targets are spaced 100 pixels apart (8.8 fixed point)
                if (rowDirection[row] == 1) {
                    // A rightward row puts column 0 at 120 pixels and the others 100 pixels
                    // further left (20, -80, -180). A leftward row mirrors this to 120, 220, 320
                    // and 420, so column 3 is always the trailing one.
                    cellX[row][col] = (30720) - (col * 25600);
                } else if (rowDirection[row] == -1) {
                    cellX[row][col] = (30720) + (col * 25600);
                }
                // cellY is stored in 8.8 fixed point, so the pixel range is multiplied by 256.
                cellY[row][col] = GameBase.randomRange(rowMin[row], rowMax[row] + 1) * 256;

                cellDirs[row][col] = (GameBase.randomRange(0, 100) < 50) ? -1 : 1;
                cellTypes[row][col] = pickWeightedType();
                cellHit[row][col] = 0;
                // Looping sequence 1 + type is the target's idle animation, and an empty cell (-1)
                // gets sequence 0.
                cellSprites[row][col].loopSequence(1 + cellTypes[row][col]);
                if (rowDirection[row] == -1) {
                    cellSprites[row][col].setFlags(1);
                } else {
                    cellSprites[row][col].clearFlags(1);
                }
            }

            rowCurrent[row] = 3;
        }

        // This is 17920, which is 70 pixels. updateRows removes one pixel per frame, so targets
        // slide into place over 70 frames with vertical drift frozen.
        scrollOffset = 25600 * 70 / 100;
    }

    private static void respawnCell(int row, int col) {
        // Place the target one spacing behind the trailing one, which it then becomes
        cellX[row][col] = cellX[row][rowCurrent[row]] - (25600 * rowDirection[row]);
        rowCurrent[row] = col;

        // Unlike initRows, the upper bound here has no +1, so rowMax itself is not drawn.
        cellY[row][col] = GameBase.randomRange(rowMin[row], rowMax[row]) * 256;
        cellDirs[row][col] = (GameBase.randomRange(0, 100) < 50) ? -1 : 1;
        cellTypes[row][col] = pickWeightedType();
        cellHit[row][col] = 0;
        cellSprites[row][col].loopSequence(1 + cellTypes[row][col]);
    }

    private static void updateRows() {
        // The offset is clamped at 0, and moveCell uses 0 as the signal to start vertical drift.
        scrollOffset -= 256;
        if (scrollOffset <= 0) {
            scrollOffset = 0;
        }

        for (int row = 0; row < 2; row++) {
            // Re-randomise the row steps after a random delay
            if (rowTimer[row]-- <= 0) {
                rowStepX[row] = GameBase.randomRange(stepMinX, stepMaxX + 1);
                rowStepY[row] = GameBase.randomRange(stepMinY, stepMaxY + 1);
                rowTimer[row] = GameBase.randomRange(delayMin, delayMax + 1);
            }

            for (int col = 0; col < 4; col++) {
                moveCell(row, col);
            }
        }
    }

    private static void drawRows(Graphics g) {
        // Layers 0 to 3 interleave with the rows, so row 0's targets sit behind layer 1 and row
        // 1's targets sit behind layer 2.
        drawLayer(g, 0);

        // Each row is drawn between its own background layers
        for (int row = 0; row < 2; row++) {
            drawHistory(g, row);

            for (int col = 0; col < 4; col++) {
                // scrollOffset is added in fixed point before the shift, so targets appear lower
                // by up to 70 pixels.
                cellSprites[row][col].setPosition(cellX[row][col] >> 8, (cellY[row][col] + scrollOffset) >> 8);
                cellSprites[row][col].draw(g);
                cellSprites[row][col].update();
            }

            drawLayer(g, 1 + row);
        }

        drawLayer(g, 3);

        drawHistory(g, 2);

        drawPopups(g);
    }

    private static void flashCells() {
        // Every cell is marked as hit so that nothing scores after time is up, and non-empty cells
        // play sequence 9 + type once.
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 4; col++) {
                if (cellTypes[row][col] != -1) {
                    cellSprites[row][col].setSequence(9 + cellTypes[row][col], 1);
                }
                cellHit[row][col] = 1;
            }
        }
    }

    private static void moveCell(int row, int col) {
        // Horizontal motion never stops, so the targets cycle even while scrollOffset holds
        // vertical drift at 0.
        cellX[row][col] += (rowStepX[row] * rowDirection[row]);
        if (scrollOffset == 0) {
            cellY[row][col] += (rowStepY[row] * cellDirs[row][col]);
        }

        // Bounce inside the row's vertical range
        if (cellY[row][col] <= (rowMin[row] << 8)) {
            cellY[row][col] = (rowMin[row] << 8);
            cellDirs[row][col] = 1;
        } else if (cellY[row][col] >= (rowMax[row] << 8)) {
            cellY[row][col] = (rowMax[row] << 8);
            cellDirs[row][col] = -1;
        }

        // The out-of-bounds test reads the sprite's rectangle, which was positioned by the last
        // drawRows, not by the cellX just updated.
        if (isCellOutOfBounds(row, col)) {
            respawnCell(row, col);
        }
    }

    // Only targets of the row matching the colour under the shot can be hit
    private static boolean isCellHit(int row, int col) {
        // Row 0 can only be hit on map colour 0xFF0000 and row 1 only on 0xFF00FF. Any other
        // colour means a miss for every target.
        if ((row == 0 && hitColour == 0xFF0000) || (row == 1 && hitColour == 0xFF00FF)) {
            int[][] rects = cellSprites[row][col].getAllBounds();
            for (int i = 0; i < rects.length; i++) {
                if (pointInRect(fireX, fireY, rects[i])) {
                    // hitIndex becomes the first bounding box that contains the shot, and it
                    // selects the point column in getLevelValue.
                    hitIndex = i;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isCellOutOfBounds(int row, int col) {
        int[] rect = new int[4];
        cellSprites[row][col].getRect(rect);

        // A leftward row recycles a target once rect[2] drops below 0, and a rightward row once
        // rect[0] passes 240, the screen width used throughout.
        if ((rect[2] < 0 && rowDirection[row] == -1) ||
                (rect[0] > 240 && rowDirection[row] == 1)) {
            return true;
        }

        return false;
    }

    private static void drawLayer(Graphics g, int frame) {
        // Every background layer is a ground frame drawn at the origin.
        ground.drawFrame(g, frame, 0, 0, 0);
        if (cellIndex == 1 && frame == 3) {
            mapTriangle.draw(g);
            mapTriangle.update();
        }
    }

    // === Utilities ===

    // Colour-map lookup: four 2-bit pixels per byte, 240 pixels per line
    private static int getPixelColour(int x, int y) {
        // Each byte holds four pixels, and the highest two bits are the leftmost pixel. For x =
        // 10, y = 1, the linear index is 250, which is byte 62 with a shift of 6 - 4 = 2. x must
        // be 0 to 239 and the map must cover y.
        int idx = (y * 240 + x) / 4;
        int code = (colourMap.pixelData[idx] >> (6 - ((y * 240 + x) % 4 << 1))) & 3;

        // The 2-bit code selects palette 0's entry, and the mask drops the alpha byte so the value
        // can be compared with the plain RGB constants.
        return (colourMap.palettes[0][code]) & 0xFFFFFF;
    }

    private static boolean pointInRect(int x, int y, int[] rect) {
        // Both edges are inclusive, so a rectangle of width w covers w + 1 columns.
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    private static void loadLevelParams(int round) {
        // These columns of levelData set the ranges for the per-frame X and Y steps and for the
        // delay between re-randomisations.
        stepMinX = levelData[round][4];
        stepMaxX = levelData[round][5];
        stepMinY = levelData[round][6];
        stepMaxY = levelData[round][7];
        delayMin = levelData[round][33];
        delayMax = levelData[round][34];

        for (int i = 0; i < 2; i++) {
            // Each row gets its own first delay, so the two rows change speed at different times.
            rowTimer[i] = GameBase.randomRange(delayMin, delayMax + 1);
        }
    }

    // Points for a hit box of a type, from the level table
    private static int getLevelValue(int type, int hitIndex) {
        // For type 2 and hit box 1, the column is 8 + 12 + 1 = 21.
        int base = 8 + (type * cellStride);
        return levelData[round][base + hitIndex];
    }

    private static int computeRank() {
        // The rank comes from the summed round scores measured against the offsets table loaded in
        // loading step 6.
        return findSegment(sumRoundScores(), offsets);
    }

    private static boolean hasMoreLevels() {
        if (round < levelCount) {
            return true;
        } else {
            return false;
        }
    }

    private static void drawTimer(Graphics g) {
        boolean show = true;
        // While the level is ending in state 3, the score blinks. It shows when tick % 20 is 11 to
        // 19 and is passed as -1 otherwise.
        if (paused && GameScreen.currentState == 3) {
            show = (tick % 20) > 10;
        }

        // The displayed time is elapsed / 20, clamped at 0.
        drawOption(g, 30, show ? sumRoundScores() : -1, 4, elapsed / 20 > 0 ? elapsed / 20 : 0, 3);
    }

}
