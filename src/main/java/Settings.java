/*
 * Runs a two-mode mini-game scene, with all state held in static fields. setupCell picks the mode
 * and an asset slot offset from cellIndex, loadStage loads one asset per step, and tickState then
 * steps through GameScreen states 0, 2, 3, 4, 5 and 8, queuing each next one. Mode 0 has one lane:
 * the player steers sideways under a target that moves back and forth, and hits on it drive a
 * progress percentage. Mode 1 has three lanes, with the player in lane 1 and two rivals whose
 * level and vertical position change each tick. Both modes stream 100 particles per lane in fixed
 * point, where 256 units make one pixel.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every field and helper is static, so the instance overrides only forward to static methods and
 * only one scene's state exists at a time.
 */
final class Settings
extends BattleScene {
    /**
     * 0 selects the single-lane game and 1 the three-lane game. setupCell sets it, and almost
     * every method branches on it.
     */
    static int playMode;
    static Sprite startLayer;
    static Sprite endLayer;
    /**
     * Set by setPlayerIndex to 0 in mode 0 and to 1 in mode 1.
     */
    static int playerIndex;
    /**
     * Mode 1 speeds from levelData columns 16, 17 and 15, set in startRound. speedStart is how far
     * yFixed rises per stunned tick, and speedMin and speedMax are the two ends of
     * interpolateSpeed.
     */
    static int speedMin;
    static int speedMax;
    static int speedStart;
    static Sprite[] shadows;
    static Sprite[] tagSprites;
    static Sprite[] bodySprites;
    static Sprite[] frontSprites;
    static Sprite[] laneSprites;
    /**
     * Per-lane countdown, set to 5 when a lane's particle hits its target in mode 1. While it is
     * positive, updateItems lifts that lane's yFixed.
     */
    static int[] stunTimers;
    /**
     * markLane sets this to 200 when a rival holds the smallest yFixed and no countdown is already
     * pending, and sets it back to 0 when the player leads.
     */
    static int pendingTimer;
    /**
     * Front sprite position per lane, in 1/256 px. yFixed moves from yStart toward yTop and never
     * goes above yTop.
     */
    static int[] xFixed;
    static int[] yFixed;
    static int[] xFixedBase;
    /**
     * Body sprite y per lane, in 1/256 px, kept within yTopLimit..yBottom by updateItems.
     */
    static int[] yTarget;
    static int[] yStart;
    static int[] yTop;
    static int[] yBottom;
    static int[] yTopLimit;
    static int[] lanePalettes = new int[]{1, 0, 1};
    static int[] laneX;
    static int[] laneY;
    /**
     * Used as defaults until allocArrays overwrites these from levelData columns 18 to 20.
     */
    static int minHold = 10;
    static int maxHold = 30;
    static int pauseLength;
    /**
     * Mode 1 movement state per lane. dirs is -1 or +1, bounces counts the edge reversals left in
     * the opening phase, and pauseTimers holds a lane still after it reaches a limit.
     */
    static int[] holdTimers;
    static int[] dirs;
    static int[] bounces;
    static int[] pauseTimers;
    /**
     * Mode 0 countdown length in ticks. resetCounters replaces it with levelData[round][0] * 20
     * before startPlaying copies it into elapsed.
     */
    static int timeLimit = 1219;
    static int scoreGoal = 0;
    static int groundY = 0;
    /**
     * A negative height from createLayers. clampScroll scales it by goal progress to get
     * scrollOffset, so the background moves up as progress grows.
     */
    static int scrollRange = 0;
    static int scrollOffset = 0;
    static int goalProgress = 0;
    /**
     * Pixel tip of the tallest scored particle in each lane, where drawLane puts frame 16.
     * resetItems sets x to -20.
     */
    static int[] hitX;
    static int[] hitY;
    /**
     * Nine rects read from mapLayer part row 0. initItems reads them in groups of three: 0 to 2
     * for front sprites, 3 to 5 for bodies and 6 to 8 for lane anchors.
     */
    static int[][] layoutData;
    static int stepUp;
    static int stepDown;
    static int trackHeight = 0;
    static int trackX = 0;
    static int trackY = 0;
    /**
     * Per-lane level on a 0..25600 scale. updateItem keeps it within 2560..25600, and it becomes a
     * particle reach of 150 * level / 25600 px.
     */
    static int[] levels;
    /**
     * Percent chance per tick that a rival lane adjusts its level. loadReactions fills only lanes
     * 0 and 2.
     */
    static int[] reactChance;
    static Sprite trackSprite = null;
    static int[] states;
    static int[] lastState;
    static int leftBound = 0;
    static int rightBound = 0;
    static int bottomY = 0;
    /**
     * -1 means no steering, 0 means left (action 2) and 1 means right (action 3).
     */
    static int swipeDir = -1;
    /**
     * Horizontal speed in 1/256 px per tick, kept within -768..768 by applySwipe.
     */
    static int swipeSpeed = 0;
    static int playerX = 0;
    /**
     * Per-lane rect {x, y, w, h}. Index 1 is the lane top that particle heights are measured from.
     */
    static int[][] bounds = null;
    static Sprite playerSprite = null;
    /**
     * playerX before this tick's steering. updateLane moves the emitter from here to the new
     * playerX over its 19 substeps.
     */
    static int startX = 0;
    /**
     * 1024 units is 4 px. A particle is recycled once it has risen this far beyond its own height.
     */
    static int despawnOffset = 1024;
    /**
     * 768 units is 3 px on each side of a particle's x, used in the target hit test.
     */
    static int hitMargin = 768;
    /**
     * A particle whose ys is at or above this is still queued. It follows the emitter and has not
     * started to rise into view yet.
     */
    static int spawnThreshold = despawnOffset;
    /**
     * Per-lane particle arrays of size [lanes][100], in 1/256 px. heights holds the reach at which
     * a particle is scored and clipped.
     */
    static int[][] vel = null;
    static int[][] xs = null;
    static int[][] ys = null;
    static int[][] heights = null;
    static Sprite[][] particleSprites = null;
    static Sprite[] hitSprites = null;
    static int scrollTicks = 0;
    /**
     * Set once any particle in the lane has left the queue. While it is set, a marker is drawn
     * under the lane rect.
     */
    static boolean[] missed;
    /**
     * True for a lane when, on that tick, one of its particles hit the target rect in updateLane.
     */
    static boolean[] catchFlags;
    /**
     * Per-round table read in loadStage step 5. Each method reads its own columns from the row at
     * index round.
     */
    static short[][] levelData = null;
    /**
     * Target start x in 1/256 px. updateBoss reverses the target once it drifts more than
     * halfWidth px from here.
     */
    static int startXFixed;
    static int bossY;
    static int halfWidth;
    static int minWait;
    static int maxWait;
    static int minRest;
    static int maxRest;
    /**
     * -1 means idle. Exactly one of waitTimer and restTimer runs at a time once progress passes
     * 60%.
     */
    static int waitTimer = -1;
    static int restTimer = -1;
    static Sprite bossSprite;
    static Sprite markerSprite;
    static int bossXFixed;
    static int bossSpeed;
    static int baseSpeed;
    /**
     * Divisor of every progress percentage, so it must be nonzero once resetBoss has read it.
     * Otherwise the divisions throw ArithmeticException.
     */
    static int maxHits = 0;
    /**
     * Always clamped to 0..maxHits, so the percentage stays within 0..100.
     */
    static int hitCount = 0;
    static Sprite2 mapLayer;
    static Sprite2 spriteLayer;
    /**
     * In mode 1, effect 1 is spawned on every tick once elapsed exceeds this.
     */
    static final int tickLimit = 100;

    @Override
    public final void update() {
        Settings.tickState();
    }

    @Override
    public final void render(Graphics graphics) {
        Settings.renderState(graphics);
    }

    @Override
    public final void loadAssetStep() {
        Settings.loadStage();
    }

    @Override
    public final void unload() {
        Settings.freeResources();
    }

    /**
     * Example: cellIndex 1 gives cooldown 3 and mode 0, so loadStage fills frameSets slot 3 for
     * mapLayer and slot 8 for spriteLayer.
     */
    @Override
    final void setupCell() {
        BattleScene.choices = null;
        switch (BattleScene.cellIndex) {
            case 0: {
                BattleScene.cooldown = 1;
                playMode = 1;
                break;
            }
            case 1: {
                BattleScene.cooldown = 3;
                playMode = 0;
                break;
            }
            case 2: {
                BattleScene.cooldown = 2;
                playMode = 1;
                break;
            }
            default: {
                BattleScene.cooldown = 0;
                playMode = 0;
            }
        }
    }

    @Override
    final void drawOverlay(Graphics graphics, int posX, int posY) {
        // Frames 17/18 and 32/33 choose the mode 0 or mode 1 artwork.
        BattleScene.frameSets[9].drawFrame(graphics, playMode == 0 ? 17 : 18, posX, posY, 0);
        GameScreen.sprites[2].drawFrame(graphics, playMode == 0 ? 32 : 33, posX, posY, 0);
    }

    @Override
    final boolean isOverlayReady() {
        // frameSets[9] is filled only by loadStage step 2, so callers check this before
        // drawOverlay.
        return BattleScene.frameSets != null && BattleScene.frameSets[9] != null;
    }

    /**
     * State 0 builds and starts the level and then waits in 2 for the intro message. State 3 plays
     * until stageDone, 4 shows the title and rank, and 5 and 8 run the result and purchase phases.
     * After state 8 the scene hands off to setupTransition.
     */
    private static void tickState() {
        switch (GameScreen.currentState) {
            case 0: {
                Settings.setupLevel();
                Settings.startLevel();
                // setScreen switches at once, while later states use queueScreen.
                GameScreen.setScreen(7, 2);
                BattleScene.playCellSound();
                break;
            }
            case 2: {
                if (!Settings.checkReady()) break;
                BattleScene.tick = 0;
                GameScreen.queueScreen(7, 3);
                break;
            }
            case 3: {
                if (!Settings.advanceTick()) break;
                BattleScene.startTitle(605, Settings.computeChoice());
                // Clearing muted lets state 4 announce the rank exactly once, the first time
                // updateIntro reports true.
                BattleScene.muted = false;
                break;
            }
            case 4: {
                if (!BattleScene.updateIntro()) break;
                if (!BattleScene.muted) {
                    BattleScene.muted = true;
                    BattleScene.announceRank(Settings.computeChoice());
                }
                // Waits for the announcement to finish before moving on.
                if (!BattleScene.isIdle()) break;
                BattleScene.initPhase();
                GameScreen.queueScreen(7, 5);
                break;
            }
            case 5: {
                if (!Settings.isDone()) break;
                BattleScene.checkPurchase();
                GameScreen.queueScreen(7, 8);
                break;
            }
            case 8: {
                if (!Settings.isFinished()) break;
                BattleScene.setupTransition();
            }
        }
    }

    /**
     * Each state draws its own layer, then the score and HUD are drawn in every state, including
     * state 0.
     */
    private static void renderState(Graphics graphics) {
        switch (GameScreen.currentState) {
            case 2: {
                Settings.renderGame(graphics);
                break;
            }
            case 3: {
                Settings.renderPlay(graphics);
                break;
            }
            case 4: {
                Settings.renderPlay(graphics);
                BattleScene.drawTitle(graphics);
                break;
            }
            case 5: {
                Settings.renderFade(graphics);
                break;
            }
            case 8: {
                Settings.renderOverlay(graphics);
            }
        }
        Settings.drawScore(graphics);
        BattleScene.drawHud(graphics);
    }

    /**
     * Loads one asset per call, chosen by GameScreen.currentIndex, and step 7 loads nothing. Steps
     * 1 and 3 add cooldown to their slot, so setupCell must run first. setupLevel later needs
     * mapLayer, spriteLayer, levelData and frameSets 4, 9 and 10 from here.
     */
    private static void loadStage() {
        int slot;
        switch (GameScreen.currentIndex) {
            case 0: {
                BattleScene.allocate(11);
                break;
            }
            case 1: {
                slot = 0 + BattleScene.cooldown;
                // frameSets is inherited from BattleScene, so mapLayer and frameSets[slot] share
                // one object.
                mapLayer = Settings.frameSets[slot] = GameScreen.loadSpriteDefault("/16", slot);
                break;
            }
            case 2: {
                BattleScene.frameSets[9] = GameScreen.loadSprite("/16", 9, true);
                break;
            }
            case 3: {
                slot = 5 + BattleScene.cooldown;
                spriteLayer = BattleScene.frameSets[slot] = GameScreen.loadSpriteDefault("/16", slot);
                break;
            }
            case 4: {
                // Particle and hit sprites are built on this set. Its images are built once and
                // the raw data released right after.
                BattleScene.frameSets[10] = GameScreen.loadSprite("/16", 10, false);
                BattleScene.frameSets[10].setAlpha(0, 1);
                BattleScene.frameSets[10].buildImages(0, 0, -1, -1);
                BattleScene.frameSets[10].releaseData();
                break;
            }
            case 5: {
                GameBase.openResource("/16");
                // The table index is shifted by tableOffset.
                levelData = (short[][])GameBase.readObject(12 + BattleScene.tableOffset);
                GameBase.closeResource();
                break;
            }
            case 6: {
                BattleScene.frameSets[4] = GameScreen.loadSprite("/16", 4, true);
                break;
            }
            case 8: {
                if (playMode == 0) {
                    GameBase.openResource("/16");
                    BattleScene.offsets = (int[])GameBase.readObject(15 + BattleScene.tableOffset);
                    GameBase.closeResource();
                    break;
                }
                // In mode 1, computeChoice segments pickSide's 0..3 result with these identity
                // offsets.
                BattleScene.offsets = new int[]{0, 1, 2, 3};
            }
        }
    }

    private static void freeResources() {
        // Each mode frees only what its own setup allocated, then the shared layers and table are
        // dropped before collection.
        if (playMode == 0) {
            Settings.unloadLevel();
        } else {
            Settings.releaseAll();
        }
        mapLayer = null;
        spriteLayer = null;
        levelData = null;
        BattleScene.releaseResources();
        System.gc();
    }

    private static void setupLevel() {
        BattleScene.enterStage(1);
        // playerIndex must be set before initLevel, because allocArrays uses it to pick the rival
        // front sequence.
        Settings.setPlayerIndex();
        if (playMode == 0) {
            Settings.loadLevel();
        } else {
            // cellIndex 0 passes true, which shows the tag and shadow sprites and gives every
            // front sprite sequence 5.
            Settings.initLevel(BattleScene.cellIndex == 0);
        }
        int[] rect = new int[4];
        GameScreen.sprites[1].getPartRect(24, 0, rect, 0);
    }

    private static void startLevel() {
        BattleScene.resetState();
        if (playMode == 0) {
            Settings.startPlaying();
        } else {
            Settings.startRound();
        }
        Settings.setPlayerIndex();
    }

    /**
     * Once tick reaches defaultPeriod * 3 - 1, particles begin flowing in every lane while the
     * intro message is still up. Example: a period of 10 starts them at tick 29.
     */
    private static boolean checkReady() {
        int laneCount;
        if (BattleScene.tick >= BattleScene.defaultPeriod * 3 - 1) {
            int lane = 0;
            laneCount = playMode == 0 ? 1 : 3;
            // Mode 0 has one lane and mode 1 has three.
            for (lane = 0; lane < laneCount; ++lane) {
                Settings.updateLane(lane);
            }
        }
        return BattleScene.updateMessage();
    }

    private static void renderGame(Graphics graphics) {
        Settings.renderPlay(graphics);
        BattleScene.drawMessage(graphics);
    }

    /**
     * Moves play forward one tick and returns true once stageDone is set. That flag comes from
     * updateBoss, updateItems or the mode 0 time-out branch.
     */
    private static boolean advanceTick() {
        BattleScene.tick++;
        GameScreen.updateLayer();
        if (playMode == 0) {
            BattleScene.elapsed--;
            // In the last 20 ticks, ready blocks steering in steerPlayer, and the stage may end
            // once canEnd and isIdle both hold.
            if (BattleScene.elapsed < 20) {
                BattleScene.ready = true;
                BattleScene.stageDone = Settings.canEnd() && BattleScene.isIdle();
            }
            Settings.updatePlaying();
        } else {
            // Mode 1 counts time up and mirrors it in roundScores[0]. When the stage ends with the
            // player not leading, the weight is replaced by -1.
            ++BattleScene.elapsed;
            Settings.updateItems();
            BattleScene.roundScores[0] = BattleScene.elapsed;
        }
        if (playMode == 0) {
            // Mode 0 updates the rank display every tick from the current progress.
            BattleScene.announceRank(Settings.computeChoice());
        } else if (BattleScene.stageDone && Settings.countLeading() != 0) {
            BattleScene.roundScores[0] = -1;
        }
        return BattleScene.stageDone;
    }

    private static void renderPlay(Graphics graphics) {
        if (playMode == 0) {
            Settings.renderPlaying(graphics);
        } else {
            Settings.renderScene(graphics);
        }
    }

    private static boolean isDone() {
        return BattleScene.updatePhase();
    }

    private static void renderFade(Graphics graphics) {
        BattleScene.drawPhase(graphics);
    }

    private static boolean isFinished() {
        return BattleScene.confirmPurchase();
    }

    private static void renderOverlay(Graphics graphics) {
        BattleScene.drawPurchase(graphics);
    }

    /**
     * Mode 0 passes progress 0..100 and mode 1 passes pickSide's 0..3. findSegment turns either
     * into an index through offsets.
     */
    private static int computeChoice() {
        return BattleScene.findSegment(playMode == 0 ? Settings.getProgressPercent() : Settings.pickSide(), BattleScene.offsets);
    }

    private static void setStepSizes() {
        if (playMode == 0) {
            trackSprite.setSequence(2, -1);
        }
        // Columns 13 and 14 are how much one tick of input, or one rival reaction, raises or
        // lowers a level.
        stepUp = levelData[BattleScene.round][13];
        stepDown = levelData[BattleScene.round][14];
    }

    private static void clearTrack() {
        trackSprite = null;
    }

    /**
     * In mode 0 the single level stays at full, 25600. In mode 1 the player raises or lowers its
     * level with actions 0 and 1. A rival, on the ticks its reaction roll succeeds, moves its
     * reach toward the distance from the lane top to its body's vertical centre.
     */
    private static void updateItem(int lane) {
        int[] rect;
        boolean isPlayer = false;
        int centerY = 0;
        if (playMode == 0) {
            trackSprite.setSequence(2, -1);
            levels[0] = 25600;
        } else {
            Sprite body = bodySprites[lane];
            rect = new int[4];
            body.getBounds(rect, 0);
            isPlayer = lane == playerIndex;
            // Rivals only, since the short-circuit skips the roll for the player. randomRange(0,
            // 100) below reactChance succeeds on that percent of ticks.
            boolean reacts = !isPlayer && GameBase.randomRange(0, 100) < reactChance[lane];
            centerY = rect[1] + (rect[3] >> 1);
            switch (states[lane]) {
                case 0: {
                    if (isPlayer) {
                        if (GameScreen.isActionHeld(0)) {
                            levels[lane] += stepUp;
                            BattleScene.spawnEffect(0);
                        } else if (GameScreen.isActionHeld(1)) {
                            levels[lane] -= stepDown;
                            BattleScene.spawnEffect(0);
                        }
                        break;
                    }
                    if (!reacts) break;
                    int distance = bounds[lane][1] - centerY;
                    // Example: level 12800 gives a reach of 150 * 12800 / 25600 = 75 px. A
                    // distance of 60 then lowers the level and a distance of 90 raises it.
                    int reach = 150 * levels[lane] / 25600;
                    if (reach > distance) {
                        levels[lane] -= stepDown;
                        break;
                    }
                    // An exact match leaves the level unchanged.
                    if (reach >= distance) break;
                    levels[lane] += stepUp;
                }
            }
        }
        // keep the level within 10%..100% of its 25600 range
        levels[lane] = levels[lane] > 25600 ? (levels[lane] = 25600) : (levels[lane] < 2560 ? (levels[lane] = 2560) : levels[lane]);
    }

    private static void clearPlayer() {
        playerSprite = null;
        bounds = null;
    }

    private static void allocItems(int laneCount) {
        int lane;
        // Each lane gets one hit sprite and 100 particles, with per-particle arrays sized laneCount
        // by 100.
        hitSprites = new Sprite[laneCount];
        // Hit sprites start on frameSets[10] frame sequence 0. resetItems sets the real sequence
        // later.
        for (lane = 0; lane < laneCount; ++lane) {
            hitSprites[lane] = new Sprite(BattleScene.frameSets[10], 0, 0, 2);
        }
        xs = new int[laneCount][100];
        ys = new int[laneCount][100];
        vel = new int[laneCount][100];
        heights = new int[laneCount][100];
        particleSprites = new Sprite[laneCount][100];
        for (lane = 0; lane < laneCount; ++lane) {
            for (int i = 0; i < 100; ++i) {
                Settings.particleSprites[lane][i] = new Sprite(BattleScene.frameSets[10], 0, 0, 2);
            }
        }
        // Per-lane state. reactChance stays 0 for lanes loadReactions does not set.
        levels = new int[laneCount];
        reactChance = new int[laneCount];
        lastState = new int[laneCount];
        states = new int[laneCount];
        missed = new boolean[laneCount];
        hitX = new int[laneCount];
        hitY = new int[laneCount];
        catchFlags = new boolean[laneCount];
    }

    /**
     * Needs bounds filled first. startPlaying runs initPlayer first and startRound runs initItems
     * first for that reason.
     */
    private static void resetItems() {
        int laneCount = hitSprites.length;
        for (int i = 0; i < laneCount; ++i) {
            for (int j = 0; j < 100; ++j) {
                Settings.xs[i][j] = bounds[i][0] << 8;
                // Stacks the queue 2 px apart: particle 0 starts at 1024, particle 1 at 1536 and
                // particle 99 at 51712, so they leave one after another.
                Settings.ys[i][j] = spawnThreshold + j * 512;
                Settings.vel[i][j] = 0;
                Settings.heights[i][j] = 0;
                Settings.particleSprites[i][j].setSequence(GameBase.randomRange(4, 10), -1);
            }
            Settings.hitSprites[i].setSequence(-1, -1);
            // 8533 is about a third of 25600 and 20480 is 80%. In mode 0, updateItem resets it to
            // 25600 on the first update anyway.
            Settings.levels[i] = playMode == 1 ? 8533 : 20480;
            Settings.lastState[i] = 0;
            Settings.states[i] = 0;
            missed[i] = false;
            Settings.hitX[i] = -20;
        }
    }

    private static void releaseItems() {
        hitSprites = null;
        xs = null;
        ys = null;
        vel = null;
        heights = null;
        particleSprites = null;
        bossSprite = null;
        markerSprite = null;
        levels = null;
        reactChance = null;
        lastState = null;
        states = null;
        missed = null;
        hitY = null;
        hitX = null;
        catchFlags = null;
    }

    /**
     * Runs 19 substeps per tick. Each substep lifts every particle 1 px, and queued particles take
     * the emitter's x, speed and reach. A second pass recycles spent particles and scores those
     * that reached their height. A hit on the target rect adds to hitCount, and otherwise
     * goalProgress gets column 3 or column 2.
     */
    private static void updateLane(int lane) {
        int reach;
        int[] targetRect = new int[4];
        if (playMode == 1) {
            // Mode 1 aims at the lane's own body sprite, with a reach taken from its level.
            bodySprites[lane].getBounds(targetRect, 0);
            reach = 150 * levels[lane] / 25600;
        } else {
            // Mode 0 aims at the moving target sprites[5], and the reach is the distance from the
            // lane top to the target's vertical centre.
            sprites[5].getBounds(targetRect, 0);
            reach = bounds[lane][1] - (targetRect[1] + (targetRect[3] >> 1));
        }
        int emitterX = playMode == 1 ? laneSprites[lane].x << 8 : startX;
        for (int i = 0; i < 19; ++i) {
            if (playMode == 0) {
                // Each substep moves the emitter swipeSpeed / 19 and clamps it to the player
                // bounds. After 19 substeps it lands about where steerPlayer moved playerX.
                emitterX = (emitterX += swipeSpeed / 19) > rightBound ? rightBound : (emitterX < leftBound ? leftBound : emitterX);
            }
            for (int j = 0; j < 100; ++j) {
                if (ys[lane][j] >= spawnThreshold) {
                    Settings.vel[lane][j] = swipeSpeed;
                    Settings.xs[lane][j] = emitterX;
                    Settings.heights[lane][j] = reach << 8;
                } else {
                    missed[lane] = true;
                    if (Settings.vel[lane][j] != 0) {
                        // Decay is 128 per substep toward zero, so a particle leaving at 768 stops
                        // drifting after 6 substeps.
                        if (Settings.vel[lane][j] > 0) {
                            Settings.vel[lane][j] -= 128;
                            if (Settings.vel[lane][j] <= 0) {
                                Settings.vel[lane][j] = 0;
                            }
                        } else if (Settings.vel[lane][j] < 0) {
                            Settings.vel[lane][j] += 128;
                            if (Settings.vel[lane][j] >= 0) {
                                Settings.vel[lane][j] = 0;
                            }
                        }
                    }
                    // Drift is vel / 19 per substep. A particle at 768 moves 40 units, about 1/6
                    // px.
                    Settings.xs[lane][j] = Settings.xs[lane][j] + Settings.vel[lane][j] / 19;
                }
                // This runs for queued and free particles alike: 256 units (1 px) per substep, or
                // 19 px per tick.
                Settings.ys[lane][j] = Settings.ys[lane][j] + -256;
            }
        }
        catchFlags[lane] = false;
        int tallest = 0;
        for (int j = 0; j < 100; ++j) {
            // A spent particle goes back to the queue 2 px behind its current tail, from findMaxY,
            // with no drift.
            if (ys[lane][j] <= -(heights[lane][j] + despawnOffset)) {
                Settings.xs[lane][j] = bounds[lane][0] << 8;
                Settings.ys[lane][j] = Settings.findMaxY(lane) + 512;
                Settings.vel[lane][j] = 0;
                Settings.particleSprites[lane][j].playSequence(GameBase.randomRange(4, 10), -1, true);
                continue;
            }
            // Only particles that have risen to their own height or beyond are scored this tick.
            if (ys[lane][j] > -heights[lane][j]) continue;
            // The tip y, lane top minus height in px, must lie strictly inside the target's
            // vertical span. The x minus and plus 3 px must lie strictly inside its horizontal
            // span. The shifts apply to the sums, so this compares whole pixels.
            if (bounds[lane][1] - (heights[lane][j] >> 8) < targetRect[1] + targetRect[3] && bounds[lane][1] - (heights[lane][j] >> 8) > targetRect[1] && xs[lane][j] - hitMargin >> 8 > targetRect[0] && xs[lane][j] + hitMargin >> 8 < targetRect[0] + targetRect[2]) {
                hitSprites[lane].setSequence(2, -1);
                // Column 5 is the hit value. The result is clamped to 0..maxHits right after.
                hitCount += Settings.levelData[round][5];
                hitCount = hitCount > maxHits ? (hitCount = maxHits) : (hitCount < 0 ? (hitCount = 0) : hitCount);
                if (playMode == 1) {
                    stunTimers[lane] = 5;
                }
                Settings.markLane(lane);
                catchFlags[lane] = true;
            } else if (bounds[lane][1] - reach >= groundY + scrollOffset) {
                hitSprites[lane].setSequence(0, -1);
                goalProgress += Settings.levelData[round][3];
            } else {
                hitSprites[lane].setSequence(1, -1);
                goalProgress += Settings.levelData[round][2];
            }
            // Only a taller particle moves the hit sprite, so its position marks the highest
            // scored tip of the tick.
            if (heights[lane][j] <= tallest) continue;
            tallest = heights[lane][j];
            int pointX = xs[lane][j] >> 8;
            int pointY = bounds[lane][1] - (tallest >> 8);
            hitSprites[lane].setPosition(pointX, pointY);
            Settings.hitX[lane] = pointX;
            Settings.hitY[lane] = pointY;
            if (playMode != 1 || lane != playerIndex) continue;
            BattleScene.moveEffect(0, pointX, pointY);
        }
        // For the player's lane, mode 0 at 100% progress clears the layers. Otherwise layer 0
        // shows a hit tick and layer 1 any other.
        if (lane == playerIndex) {
            if (playMode == 0 && BattleScene.roundScores[0] > 99) {
                GameScreen.resetLayers();
            } else {
                GameScreen.setLayer(catchFlags[lane] ? 0 : 1);
            }
        }
    }

    /**
     * Each live particle is clipped to the band between the lane top and its own height, so it
     * shows only while it rises through that band. The full 240x320 clip is then restored for the
     * hit sprite and the tip frame.
     */
    private static void drawLane(Graphics graphics, int lane) {
        int laneTop = bounds[lane][1];
        for (int i = 0; i < 100; ++i) {
            if (ys[lane][i] <= -(heights[lane][i] + despawnOffset) || ys[lane][i] >= spawnThreshold) continue;
            graphics.setClip(0, laneTop - (heights[lane][i] >> 8), 240, heights[lane][i] >> 8);
            particleSprites[lane][i].setPosition(xs[lane][i] >> 8, laneTop + (ys[lane][i] >> 8));
            particleSprites[lane][i].draw(graphics);
            particleSprites[lane][i].update();
        }
        graphics.setClip(0, 0, 240, 320);
        hitSprites[lane].draw(graphics);
        hitSprites[lane].update();
        BattleScene.frameSets[9].drawFrame(graphics, 16, hitX[lane], hitY[lane], 0);
    }

    /**
     * Returns the largest ys in the lane, or spawnThreshold if every particle is lower. Recycled
     * particles join 512 beyond it.
     */
    private static int findMaxY(int lane) {
        int maxY = spawnThreshold;
        for (int i = 0; i < 100; ++i) {
            if (ys[lane][i] <= maxY) continue;
            maxY = ys[lane][i];
        }
        return maxY;
    }

    /**
     * drawBoss passes the hit percentage, so the image grows with progress and has zero size at
     * 0%.
     */
    private static void drawScaled(Graphics graphics, int posX, int posY, int percent, int anchor) {
        // Both dimensions are scaled by percent: 50 halves them.
        GameScreen.drawScaledImage(graphics, posX, posY, GameScreen.sourceWidth * percent / 100, GameScreen.sourceHeight * percent / 100, anchor);
    }

    private static void setPlayerIndex() {
        if (playMode == 0) {
            playerIndex = 0;
        } else {
            playerIndex = 1;
        }
    }

    private static void unloadLevel() {
        Settings.clearLayers();
        Settings.clearTrack();
        Settings.clearPlayer();
        Settings.releaseItems();
        Settings.clearBoss();
    }

    /**
     * createLayers must run before the others because layer rects set groundY, which updateLane
     * compares against.
     */
    private static void loadLevel() {
        Settings.createLayers();
        Settings.createTrack();
        Settings.createPlayer();
        Settings.allocItems(1);
        Settings.createBoss();
        BattleScene.spawnEffectAt(0, 4);
    }

    /**
     * initPlayer fills bounds[0] before resetItems needs it, and resetCounters sets timeLimit
     * before elapsed copies it. Example: column 0 = 60 gives 1200 ticks, shown as 60 by drawScore.
     */
    private static void startPlaying() {
        Settings.initPlayer();
        Settings.resetCounters();
        Settings.setStepSizes();
        Settings.resetItems();
        Settings.resetBoss();
        BattleScene.elapsed = timeLimit;
    }

    /**
     * The order matters. Scroll and the target move first, then steering sets startX and playerX,
     * so updateLane sees this tick's positions.
     */
    private static void updatePlaying() {
        Settings.clampScroll();
        Settings.updateBoss();
        Settings.updatePlayer();
        for (int i = 0; i < 1; ++i) {
            Settings.updateItem(i);
            Settings.updateLane(i);
        }
    }

    /**
     * Painted back to front: background, level track, player, target, then particles and hit
     * marks.
     */
    private static void renderPlaying(Graphics graphics) {
        Settings.drawBackground(graphics);
        Settings.drawTrack(graphics);
        Settings.drawPlayer(graphics);
        Settings.drawBoss(graphics);
        Settings.drawLane(graphics, 0);
    }

    /**
     * Returns 0..100 because hitCount is clamped to maxHits. Example: 15 of 20 hits gives 75.
     */
    private static int getProgressPercent() {
        return hitCount * 100 / maxHits;
    }

    private static void createLayers() {
        startLayer = new Sprite(mapLayer, 0, 0, 2);
        startLayer.setSequence(1, -1);
        endLayer = new Sprite(mapLayer, 0, 0, 2);
        endLayer.setSequence(8, -1);
        int[] rect = new int[4];
        Settings.startLayer.getRect(rect);
        // groundY is the top of the start layer's rect. updateLane shifts it by scrollOffset.
        groundY = rect[1];
        GameScreen.clearRect(rect);
        mapLayer.getPartRect(0, 0, rect, 0);
        // Negative, so a growing progress moves frame 1 and startLayer upward.
        scrollRange = -rect[3];
    }

    private static void clearLayers() {
        startLayer = null;
        endLayer = null;
    }

    private static void resetCounters() {
        scoreGoal = Settings.levelData[round][1];
        timeLimit = Settings.levelData[round][0] * 20;
        scrollOffset = 0;
        goalProgress = 0;
    }

    /**
     * Example: scrollRange -200, column 1 = 1000 and goalProgress 500 give scrollOffset -100.
     * Column 1 is scoreGoal, so it must be nonzero.
     */
    private static void clampScroll() {
        if (goalProgress >= scoreGoal) {
            goalProgress = scoreGoal;
        }
        scrollOffset = scrollRange * goalProgress / Settings.levelData[round][1];
    }

    private static void drawBackground(Graphics graphics) {
        mapLayer.drawFrame(graphics, 0, 0, 0, 0);
        Settings.endLayer.draw(graphics);
        Settings.endLayer.update();
        // Frame 1 and startLayer scroll, while frames 0 and 2 stay fixed.
        mapLayer.drawFrame(graphics, 1, 0, 0 + scrollOffset, 0);
        Settings.startLayer.setPosition(0, 0 + scrollOffset);
        Settings.startLayer.draw(graphics);
        Settings.startLayer.update();
        mapLayer.drawFrame(graphics, 2, 0, 0, 0);
    }

    private static void createTrack() {
        trackSprite = new Sprite(mapLayer, 0, 0, 2);
        int[] rect = new int[4];
        mapLayer.getFrameRect(rect, 3, 0, 0, 0);
        trackX = rect[0];
        trackY = rect[1];
        // Stored as rect[3] - rect[1], exactly as the frame rect returns them.
        trackHeight = rect[3] - rect[1];
    }

    private static void drawTrack(Graphics graphics) {
        // Example: trackHeight 100 and level 12800 fill 50 px. In mode 0 the level is always
        // 25600, so the track is full.
        int fillHeight = trackHeight * levels[0] / 25600;
        // The clip shows only the bottom fillHeight rows of frame 3, and frame 4 marks the top of
        // the fill.
        graphics.setClip(0, trackY + trackHeight - fillHeight, 240, fillHeight);
        mapLayer.drawFrame(graphics, 3, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        mapLayer.drawFrame(graphics, 4, trackX, trackY + trackHeight - fillHeight, 0);
        trackSprite.draw(graphics);
        trackSprite.update();
    }

    private static void createPlayer() {
        playerSprite = new Sprite(BattleScene.frameSets[9], 0, 0, 2);
        int[] rect = new int[4];
        mapLayer.getPartRect(2, 0, rect, 0);
        // Horizontal bounds of map part 2 in 1/256 px. The shift applies to rect[0] + rect[2], the
        // right edge.
        leftBound = rect[0] << 8;
        rightBound = rect[0] + rect[2] << 8;
        bottomY = rect[1] + rect[3];
        bounds = new int[1][4];
    }

    private static void initPlayer() {
        playerSprite.setSequence(0, -1);
        // 30720 is 120 px, the start x in whole pixels.
        playerX = 30720;
        startX = playerX;
        playerSprite.setPosition(playerX >> 8, bottomY);
        playerSprite.getBounds(bounds[0], 0);
    }

    private static void updatePlayer() {
        Settings.steerPlayer();
        playerSprite.setPosition(playerX >> 8, bottomY);
        playerSprite.getBounds(bounds[0], 0);
    }

    private static void drawPlayer(Graphics graphics) {
        if (missed[0]) {
            int[] rect = bounds[0];
            BattleScene.frameSets[10].drawFrame(graphics, 4, rect[0], rect[1] + rect[3], 0);
        }
        // During play, while effects are still running, the player flashes palette 2 for 3 of
        // every 8 ticks.
        if (!BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
            playerSprite.setPalette(2);
        }
        playerSprite.draw(graphics);
        playerSprite.update();
        playerSprite.setPalette(0);
    }

    /**
     * Saves startX first, then accelerates toward the held direction. Releasing both actions stops
     * at once, and the new x is clamped to the bounds.
     */
    private static void steerPlayer() {
        startX = playerX;
        if (GameScreen.isActionHeld(2) && !BattleScene.ready) {
            Settings.setDragDir(0);
            Settings.applySwipe(0);
            playerX += swipeSpeed;
            BattleScene.stopEffects();
        } else if (GameScreen.isActionHeld(3) && !BattleScene.ready) {
            Settings.setDragDir(1);
            Settings.applySwipe(1);
            playerX += swipeSpeed;
            BattleScene.stopEffects();
        } else {
            swipeDir = -1;
            swipeSpeed = 0;
            scrollTicks += 256;
        }
        playerX = playerX > rightBound ? (playerX = rightBound) : (playerX < leftBound ? (playerX = leftBound) : playerX);
        // Effect 0 follows the player 80 px above its bottom line.
        BattleScene.moveEffect(0, playerX >> 8, bottomY - 80);
    }

    /**
     * Speed grows by 128 per tick up to 768, which takes 6 ticks. It drops to 0 when the player is
     * already at the bound in that direction.
     */
    private static void applySwipe(int dir) {
        if (dir == 1) {
            if (playerX >= rightBound) {
                swipeSpeed = 0;
            } else if (swipeSpeed < 768) {
                swipeSpeed += 128;
            }
            swipeSpeed = swipeSpeed > 768 ? (swipeSpeed = 768) : (swipeSpeed < 0 ? (swipeSpeed = 0) : swipeSpeed);
        } else if (dir == 0) {
            if (playerX <= leftBound) {
                swipeSpeed = 0;
            } else if (swipeSpeed > -768) {
                swipeSpeed -= 128;
            }
            swipeSpeed = swipeSpeed > 0 ? (swipeSpeed = 0) : (swipeSpeed < -768 ? (swipeSpeed = -768) : swipeSpeed);
        }
    }

    /**
     * Changing direction restarts from zero speed instead of reversing the existing speed.
     */
    private static void setDragDir(int dir) {
        if (swipeDir == dir) {
            return;
        }
        swipeDir = dir;
        swipeSpeed = 0;
    }

    private static void createBoss() {
        int[] rect = new int[4];
        mapLayer.getPartRect(0, 1, rect, 0);
        // This is (x + w/2) << 8 in 1/256 px, while bossY and halfWidth stay in whole
        // pixels.
        startXFixed = rect[0] + (rect[2] >> 1) << 8;
        bossY = rect[1] + (rect[3] >> 1);
        halfWidth = rect[2] >> 1;
        bossSprite = new Sprite(BattleScene.frameSets[4], 0, 0, 2);
        // sprites[5] is the target that mode 0 particles are tested against and that updateBoss
        // moves.
        BattleScene.sprites[5] = new Sprite(spriteLayer, 0, 0, 2);
        int width = BattleScene.frameSets[4].getFrameWidth(0);
        int height = BattleScene.frameSets[4].getFrameHeight(0);
        // Frame 0 of frameSets[4] is rendered offscreen, anchored at its bottom centre. The result
        // goes to loadSourceImage for drawScaled, and the back buffer reference is dropped.
        GameScreen.createOffscreenImage(width, height);
        BattleScene.frameSets[4].drawFrame(GameScreen.gfx, 0, width >> 1, height, 0);
        GameScreen.loadSourceImage(GameScreen.backBuffer);
        GameScreen.backBuffer = null;
    }

    private static void clearBoss() {
        bossSprite = null;
    }

    /**
     * Reads columns 4 (maxHits), 6 (base speed) and 8 to 11 (wait and rest ranges). A wait phase
     * starts timing and no rest is pending.
     */
    private static void resetBoss() {
        maxHits = Settings.levelData[round][4];
        baseSpeed = Settings.levelData[round][6];
        minWait = Settings.levelData[round][8];
        maxWait = Settings.levelData[round][9];
        waitTimer = GameBase.randomRange(minWait, maxWait);
        minRest = Settings.levelData[round][10];
        maxRest = Settings.levelData[round][11];
        restTimer = -1;
        bossSpeed = baseSpeed;
        hitCount = 0;
        bossXFixed = startXFixed;
        bossSprite.setSequence(-1, -1);
        BattleScene.sprites[5].setSequence(1, -1);
        BattleScene.sprites[5].setPosition(bossXFixed >> 8, bossY);
    }

    /**
     * Speed magnitude grows from base toward 3 x base as hits rise, keeping the current sign.
     * Example: base 256 with half the hits gives 256 + 512 / 2 = 512 units, or 2 px per tick.
     */
    private static void updateBoss() {
        bossSpeed = (bossSpeed < 0 ? -1 : 1) * (baseSpeed + (baseSpeed << 1) * hitCount / maxHits);
        int n = 100 * hitCount / maxHits;
        // At 100% the finish sequence starts once, with a score of 100 plus half the remaining
        // ticks. Later ticks only wait for it to end before setting stageDone.
        if (n > 99) {
            if (bossSprite.sequence == -1) {
                GameScreen.resetLayers();
                GameScreen.stopSound(1);
                GameScreen.playSound(23, 1);
                BattleScene.roundScores[0] = 100 + (BattleScene.elapsed >> 1);
                bossSprite.playSequence(1, 1, true);
            } else if (bossSprite.sequence == 1 && bossSprite.isSequenceDone()) {
                BattleScene.stageDone = true;
            }
            return;
        }
        BattleScene.roundScores[0] = n;
        boolean moving = true;
        // past 60% the boss alternates between moving and resting
        if (n > 60) {
            // waitTimer runs while the target moves. When it reaches zero a rest starts, the
            // target holds still until restTimer runs out, and then a new wait is drawn.
            if (waitTimer > 0) {
                if (--waitTimer == 0) {
                    waitTimer = -1;
                    restTimer = GameBase.randomRange(minRest, maxRest);
                }
            } else {
                moving = false;
                if (restTimer > 0 && --restTimer == 0) {
                    restTimer = -1;
                    waitTimer = GameBase.randomRange(minWait, maxWait);
                }
            }
        }
        if (moving) {
            bossXFixed += bossSpeed;
            // Reverses once the target is more than halfWidth px from its start. The move has
            // already happened, so it can pass that edge by less than one step.
            if (GameBase.abs(bossXFixed - startXFixed >> 8) > halfWidth) {
                bossSpeed = -bossSpeed;
            }
        }
        n = bossXFixed >> 8;
        int posY = bossY;
        BattleScene.sprites[5].setPosition(n, posY);
    }

    private static void drawBoss(Graphics graphics) {
        int posX = bossXFixed >> 8;
        spriteLayer.drawFrame(graphics, 0, posX, bossY, 0);
        // Sequence 3 shows a hit on this tick and sequence 1 shows none.
        if (catchFlags[0]) {
            BattleScene.sprites[5].setSequence(3, -1);
        } else {
            BattleScene.sprites[5].setSequence(1, -1);
        }
        BattleScene.sprites[5].draw(graphics);
        int percent = 100 * hitCount / maxHits;
        int[] rect = new int[4];
        BattleScene.sprites[5].getRect(rect);
        int posY = rect[1];
        if (bossSprite.sequence == 1) {
            bossSprite.setPosition(posX, posY);
            bossSprite.draw(graphics);
            bossSprite.update();
        } else {
            // 33 is the value of Graphics.HCENTER | Graphics.BOTTOM. The image is drawn at the top
            // of sprites[5]'s rect.
            Settings.drawScaled(graphics, posX, posY, percent, 33);
        }
        BattleScene.sprites[5].update();
    }

    /**
     * Frees the mode 1 sprites and per-lane arrays, plus the shared player bounds.
     */
    private static void releaseAll() {
        Settings.clearPlayer();
        endLayer = null;
        shadows = null;
        tagSprites = null;
        bodySprites = null;
        frontSprites = null;
        yFixed = null;
        xFixed = null;
        yTarget = null;
        xFixedBase = null;
        laneY = null;
        laneX = null;
        yBottom = null;
        yTopLimit = null;
        yStart = null;
        yTop = null;
        stunTimers = null;
        laneSprites = null;
        bounces = null;
        holdTimers = null;
        dirs = null;
        pauseTimers = null;
    }

    /**
     * loadReactions must follow allocItems, which creates reactChance. trackSprite gets no frame
     * set here.
     */
    private static void initLevel(boolean bl) {
        Settings.loadLayout();
        Settings.allocBounds();
        Settings.allocArrays(bl);
        Settings.allocItems(3);
        Settings.loadReactions();
        trackSprite = new Sprite(null, 0, 0, 2);
        BattleScene.spawnEffectAt(0, 5);
        BattleScene.spawnEffectAt(1, 7);
        markerSprite = new Sprite(spriteLayer, 0, 0, 2);
        markerSprite.setSequence(9, -1);
    }

    private static void allocArrays(boolean bl) {
        laneX = new int[3];
        laneY = new int[3];
        xFixed = new int[3];
        yFixed = new int[3];
        xFixedBase = new int[3];
        yTarget = new int[3];
        bounces = new int[3];
        yTop = new int[3];
        yStart = new int[3];
        yTopLimit = new int[3];
        yBottom = new int[3];
        stunTimers = new int[3];
        holdTimers = new int[3];
        dirs = new int[3];
        pauseTimers = new int[3];
        frontSprites = new Sprite[3];
        shadows = new Sprite[3];
        tagSprites = new Sprite[3];
        bodySprites = new Sprite[3];
        laneSprites = new Sprite[3];
        endLayer = new Sprite(spriteLayer, 0, 0, 2);
        endLayer.setSequence(4, -1);
        // Replaces the bounds array from allocBounds. initItems fills it from each lane sprite.
        bounds = new int[3][4];
        for (int i = 0; i < 3; ++i) {
            int frontSequence;
            Settings.bodySprites[i] = new Sprite(spriteLayer, 0, 0, 2);
            Settings.bodySprites[i].setSequence(3, -1);
            Settings.tagSprites[i] = new Sprite(spriteLayer, 0, 0, 2);
            Settings.tagSprites[i].setSequence(bl ? 2 : -1, -1);
            Settings.shadows[i] = new Sprite(spriteLayer, 0, 0, 2);
            Settings.shadows[i].setSequence(bl ? 0 : -1, -1);
            Settings.frontSprites[i] = new Sprite(spriteLayer, 0, 0, 2);
            frontSequence = 5;
            // Without the flag, rival lanes show front sequence 6 while the player keeps sequence
            // 5.
            if (!bl && i != playerIndex) {
                frontSequence = 6;
            }
            Settings.frontSprites[i].setSequence(frontSequence, -1);
            Settings.laneSprites[i] = new Sprite(BattleScene.frameSets[9], 0, 0, 2);
            Settings.laneSprites[i].setSequence(10, -1);
        }
        // Columns 18 to 20 give the random hold range and the pause length at a limit.
        minHold = Settings.levelData[round][18];
        maxHold = Settings.levelData[round][19];
        pauseLength = Settings.levelData[round][20];
    }

    private static void loadLayout() {
        Sprite2 layer = mapLayer;
        Settings.layoutData = new int[9][4];
        for (int i = 0; i < Settings.layoutData.length; ++i) {
            layer.getPartRect(0, i, Settings.layoutData[i], 0);
        }
    }

    /**
     * Mode 1 counts elapsed up from 0. initItems must run before resetItems, which reads the
     * bounds it fills.
     */
    private static void startRound() {
        BattleScene.elapsed = 0;
        speedStart = Settings.levelData[round][15];
        speedMin = Settings.levelData[round][16];
        speedMax = Settings.levelData[round][17];
        Settings.initItems();
        Settings.setStepSizes();
        Settings.resetItems();
    }

    private static void initItems() {
        for (int i = 0; i < 3; ++i) {
            // Body rect: yTopLimit is its top, and yBottom and yTarget start at its bottom, all in
            // 1/256 px.
            int[] rect = Settings.layoutData[3 + i];
            int bodyX = rect[0];
            int bodyY = rect[1] + rect[3];
            Settings.tagSprites[i].setPosition(bodyX, bodyY);
            Settings.yTopLimit[i] = rect[1] << 8;
            Settings.xFixedBase[i] = bodyX << 8;
            Settings.yBottom[i] = Settings.yTarget[i] = bodyY << 8;
            // Lane sprites sit at y = 320, the bottom of the 240x320 clip used elsewhere.
            Settings.laneSprites[i].setPosition(bodyX, 320);
            Settings.laneSprites[i].getBounds(bounds[i], 0);
            // Front rect: yTop is its top, the furthest yFixed can rise, and yStart is its bottom.
            rect = Settings.layoutData[0 + i];
            int frontX = rect[0];
            int frontY = rect[1] + rect[3];
            Settings.shadows[i].setPosition(frontX, frontY);
            Settings.yTop[i] = rect[1] << 8;
            Settings.xFixed[i] = frontX << 8;
            Settings.yFixed[i] = Settings.yStart[i] = frontY << 8;
            Settings.yFixed[i] = Settings.yStart[i];
            rect = Settings.layoutData[6 + i];
            Settings.laneX[i] = rect[0];
            Settings.laneY[i] = rect[1];
            Settings.stunTimers[i] = 0;
            Settings.holdTimers[i] = GameBase.randomRange(minHold, maxHold);
            // Each lane starts moving up, with 2 edge reversals to spend before the random-hold
            // phase.
            Settings.dirs[i] = -1;
            Settings.bounces[i] = 2;
            Settings.pauseTimers[i] = pauseLength;
        }
    }

    /**
     * Updates levels and particles for all three lanes first, then moves each body. A lane is
     * paused, or bouncing between limits while bounces remain, or roaming with a random hold that
     * flips direction. A stunned lane's front rises, and reaching yTop ends the stage.
     */
    private static void updateItems() {
        if (BattleScene.elapsed > tickLimit) {
            BattleScene.spawnEffect(1);
        }
        for (int i = 0; i < 3; ++i) {
            Settings.updateItem(i);
            Settings.updateLane(i);
        }
        for (int i = 0; i < 3; ++i) {
            if (pauseTimers[i] > 0) {
                Settings.pauseTimers[i] = Settings.pauseTimers[i] - 1;
            } else if (bounces[i] > 0) {
                // The step size depends on how far the front has risen, through interpolateSpeed.
                Settings.yTarget[i] = Settings.yTarget[i] + dirs[i] * Settings.interpolateSpeed(i);
                Settings.yTarget[i] = Settings.yTarget[i] > yBottom[i] ? (Settings.yTarget[i] = Settings.yBottom[i]) : (Settings.yTarget[i] < yTopLimit[i] ? (Settings.yTarget[i] = Settings.yTopLimit[i]) : Settings.yTarget[i]);
                if (Settings.yTarget[i] == Settings.yTopLimit[i] && Settings.dirs[i] < 0 || Settings.yTarget[i] == Settings.yBottom[i] && Settings.dirs[i] > 0) {
                    Settings.bounces[i] = Settings.bounces[i] - 1;
                    Settings.dirs[i] = Settings.dirs[i] * -1;
                }
            } else {
                Settings.yTarget[i] = Settings.yTarget[i] + dirs[i] * Settings.interpolateSpeed(i);
                Settings.yTarget[i] = Settings.yTarget[i] > yBottom[i] ? (Settings.yTarget[i] = Settings.yBottom[i]) : (Settings.yTarget[i] < yTopLimit[i] ? (Settings.yTarget[i] = Settings.yTopLimit[i]) : Settings.yTarget[i]);
                Settings.holdTimers[i] = Settings.holdTimers[i] - 1;
                if (holdTimers[i] <= 0) {
                    Settings.dirs[i] = Settings.dirs[i] * -1;
                    Settings.holdTimers[i] = GameBase.randomRange(minHold, maxHold);
                } else if (Settings.yTarget[i] == Settings.yTopLimit[i] && Settings.dirs[i] < 0 || Settings.yTarget[i] == Settings.yBottom[i] && Settings.dirs[i] > 0) {
                    Settings.dirs[i] = Settings.dirs[i] * -1;
                    Settings.pauseTimers[i] = Settings.pauseLength;
                }
            }
            if (stunTimers[i] > 0) {
                Settings.stunTimers[i] = Settings.stunTimers[i] - 1;
                // Rises by speedStart per stunned tick and stops at yTop.
                Settings.yFixed[i] = GameBase.max(Settings.yTop[i], Settings.yFixed[i] - speedStart);
                if (Settings.playerIndex == i) {
                    BattleScene.moveEffect(1, Settings.xFixed[i] >> 8, (Settings.yFixed[i] >> 8) - 50);
                }
                if (Settings.yFixed[i] == Settings.yTop[i]) {
                    BattleScene.stageDone = true;
                }
            }
        }
    }

    private static void renderScene(Graphics graphics) {
        Settings.drawLayers(graphics);
        Settings.drawItems(graphics);
        Settings.drawHits(graphics);
    }

    private static void drawLayers(Graphics graphics) {
        mapLayer.drawFrame(graphics, 0, 0, 0, 0);
        mapLayer.drawFrame(graphics, 1, 0, 0, 0);
    }

    /**
     * Per lane: tag, body (sequence 8 on a hit tick), shadow, front, the player's marker, then the
     * lane sprite. Sprite animations advance only while the lane is stunned.
     */
    private static void drawItems(Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            Settings.tagSprites[i].draw(graphics);
            Settings.bodySprites[i].setPalette(0);
            if (catchFlags[i]) {
                Settings.bodySprites[i].setSequence(8, -1);
                // The player's body blinks palette 1 on 7 of every 15 frames while it shows a hit.
                if (i == playerIndex && GameBase.frameCount % 15 > 7) {
                    Settings.bodySprites[i].setPalette(1);
                }
            } else {
                Settings.bodySprites[i].setSequence(3, -1);
            }
            Settings.bodySprites[i].setPosition(Settings.xFixedBase[i] >> 8, yTarget[i] >> 8);
            Settings.bodySprites[i].draw(graphics);
            Settings.bodySprites[i].setPalette(0);
            Settings.shadows[i].draw(graphics);
            Settings.frontSprites[i].setPosition(Settings.xFixed[i] >> 8, yFixed[i] >> 8);
            Settings.frontSprites[i].draw(graphics);
            if (playerIndex == i && catchFlags[i]) {
                Settings.markerSprite.setPosition(Settings.xFixed[i] >> 8, yFixed[i] >> 8);
                Settings.markerSprite.draw(graphics);
                Settings.markerSprite.update();
            }
            if (Settings.stunTimers[i] > 0) {
                Settings.tagSprites[i].update();
                Settings.shadows[i].update();
                Settings.bodySprites[i].update();
                Settings.frontSprites[i].update();
            }
            if (missed[i]) {
                int[] rect = bounds[i];
                BattleScene.frameSets[10].drawFrame(graphics, 4, rect[0], rect[1] + rect[3], 0);
            }
            if (playerIndex == i && !BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
                // The lane palette comes from lanePalettes {1,0,1}, plus 2 while blinking.
                Settings.laneSprites[i].setPalette(2 + lanePalettes[i]);
            } else {
                Settings.laneSprites[i].setPalette(lanePalettes[i]);
            }
            Settings.laneSprites[i].draw(graphics);
            Settings.laneSprites[i].update();
            Settings.laneSprites[i].setPalette(0);
        }
        Settings.endLayer.draw(graphics);
        Settings.endLayer.update();
    }

    private static void drawHits(Graphics graphics) {
        for (int i = 0; i < 3; ++i) {
            Settings.drawLane(graphics, i);
        }
    }

    /**
     * Example: yTop 0, yStart 200 px and the player at 150 px compare 150 > 100, which gives 0.
     * The shift applies to the difference.
     */
    private static int pickSide() {
        int ahead = Settings.countLeading();
        // No rival ahead gives 3, one ahead gives 2. With two ahead, the result depends on the
        // player's lane: 0 while it is more than halfway from yTop, else 1.
        return ahead == 0 ? 3 : (ahead == 1 ? 2 : (yFixed[playerIndex] - Settings.yTop[playerIndex] > Settings.yStart[playerIndex] - Settings.yTop[playerIndex] >> 1 ? 0 : 1));
    }

    /**
     * Counts rivals strictly higher on screen, meaning a smaller yFixed. Ties do not count.
     */
    private static int countLeading() {
        int count = 0;
        int playerY = Settings.yFixed[playerIndex];
        for (int i = 0; i < 3; ++i) {
            if (playerIndex == i || Settings.yFixed[i] >= playerY) continue;
            ++count;
        }
        return count;
    }

    private static void allocBounds() {
        bounds = new int[3][4];
    }

    private static void loadReactions() {
        // Only rival lanes 0 and 2 get a chance, from columns 21 and 22.
        reactChance[0] = Settings.levelData[round][21];
        reactChance[2] = Settings.levelData[round][22];
    }

    /**
     * Mode 0 changes nothing. In mode 1 the leader is the first lane with the smallest yFixed.
     */
    private static void markLane(int lane) {
        if (playMode == 0) {
            if (playerIndex == lane) {
                return;
            }
        } else {
            int leader = 0;
            int leaderY = Integer.MAX_VALUE;
            for (int i = 0; i < 3; ++i) {
                if (yFixed[i] >= leaderY) continue;
                leader = i;
                leaderY = yFixed[i];
            }
            if (leader == playerIndex) {
                pendingTimer = 0;
                return;
            }
            if (pendingTimer == 0) {
                pendingTimer = 200;
            }
        }
    }

    /**
     * Linear from speedMin at yStart to speedMax at yTop. Example: min 100, max 300 and a front
     * halfway up give 200. yStart must differ from yTop or the division throws.
     */
    private static int interpolateSpeed(int lane) {
        return speedMin + (yStart[lane] - yFixed[lane]) * (speedMax - speedMin) / (yStart[lane] - yTop[lane]);
    }

    /**
     * Mode 0 blocks the end only while the finish sequence is still playing.
     */
    private static boolean canEnd() {
        if (playMode == 0) {
            return bossSprite.sequence == 1 ? bossSprite.isSequenceDone() : true;
        }
        return true;
    }

    private static void drawScore(Graphics graphics) {
        if (playMode == 0) {
            // Mode 0 passes the progress score and the remaining ticks divided by 20, floored at
            // 0.
            BattleScene.drawOption(graphics, 30, BattleScene.roundScores[0], 4, BattleScene.elapsed / 20 > 0 ? BattleScene.elapsed / 20 : 0, 3);
        } else {
            // Mode 1 passes the player's place, where 1 means no rival is ahead, and the elapsed
            // ticks divided by 20.
            BattleScene.drawOption(graphics, 33, Settings.countLeading() + 1, 2, BattleScene.elapsed / 20, 3);
        }
    }

    static {
        int[] nArray = new int[]{0, 1, 5, 6, 9, 10};
    }
}
