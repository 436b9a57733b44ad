/*
 * Runs one round of a drop-and-push minigame and renders it. Items dropped from a carrier swinging
 * left and right fall into zone 0 and ride a slider that moves up and down. The slider pushes
 * items into zone 1, and from there items drop into zone 2, where they are counted per type. All
 * state is held in static fields and parallel per-slot arrays, with positions in 8.8 fixed point.
 * updateState advances a state machine keyed by GameScreen.currentState, renderState draws the
 * matching view, and loadPhase must run through its steps before state 0 builds the layout from
 * the loaded sprites and level table.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The instance methods only delegate to the static code, so every instance shares one game state.
 */
final class Config extends BattleScene {
    static int[][] zones; // per area: x, y, width, height in 8.8 fixed point
    /**
     * 8.8 y of the top and bottom of layout rect 0. Zone-0 items are held below topEdge, and
     * zone-1 items past bottomEdge drop into zone 2.
     */
    static int topEdge, bottomEdge;
    /**
     * sliderMin and sliderMax bound sliderY in 8.8. sliderPad is the 8.8 height of the slider
     * part. clipTop stays in whole pixels because it goes straight to setClip. sliderStep of 256
     * moves the slider 1 px per tick.
     */
    static int sliderMin, sliderMax, sliderPad, clipTop, sliderStep;
    /**
     * sliderDelta is how far sliderY moved in the last tick; zone-0 items are shifted by it so
     * they ride along with the slider.
     */
    static int prevSliderPos, sliderY, sliderDir, sliderDelta;
    static int dropY, dropLimitY;
    /**
     * swingPos is the carrier's 8.8 x, bouncing between swingMin and swingMax at swingSpeed per
     * tick; 256 is 1 px per tick.
     */
    static int swingMin, swingMax, swingSpeed = 256, swingDir, swingPos;
    static int landingY;
    /**
     * Two 8.8 rects from background part 2; a resting zone-1 item whose centre falls inside either
     * one is sent to zone 2.
     */
    static int[][] hitZones;
    static int[] halfSizes;
    /**
     * Set to the full width of a type-0 item, so two type-0 items touch when their centres are
     * this far apart.
     */
    static int contactDist; // 8.8 distance at which two resting coins touch
    static boolean[] isHeld;
    /**
     * Parallel arrays indexed by item slot. itemState values used here are 0 free, 3 moving to a
     * target, 4 resting, 7 falling from the carrier, 9 collected and -1 removed.
     */
    static int[] posX, posY, depth, targetX, targetY;
    static int[] targetLane, age, velocity, pushOffset, itemSequence, itemType, itemState;
    /**
     * Zone index per slot: 0 and 1 are the play zones and 2 is the collection zone; each value
     * indexes zones.
     */
    static int[] lanes;
    /**
     * itemCount is fixed at 100 slots. The first spawnsLeft slots start free for launches, and
     * spawnsLeft also counts the drops the player still has.
     */
    static int itemCount, spawnsLeft;
    /**
     * A permutation of slot indices, re-sorted each frame by sortDrawOrder so that items are drawn
     * by zone and depth.
     */
    static int[] drawOrder;
    static Sprite2 background, carrier;
    static Sprite[] itemSprites;
    static int[][] layoutRects;
    /**
     * Number of items collected into zone 2, indexed by item type 0 to 2.
     */
    static int[] collected;
    /**
     * One row per round; columns 0 to 3 give baseChance and the zone chances for item types 0, 1
     * and 2.
     */
    static short[][] levelData;
    static boolean anyMoving = false;
    /**
     * -1 means the countdown is idle. Once every item is still and no drops are left it is set to
     * 50, and reaching 0 ends the round.
     */
    static int resultTimer;
    /**
     * Only one sound plays per tick; the last arrival in updateLane decides which one.
     */
    static int pendingSound = -1;
    static int baseChance, chanceA, chanceB, chanceC;
    static int coinCount, scoreTotal;
    /**
     * Indexed as mode * 5 + cellIndex, so the 25 entries cover mode 0 to 4 and cellIndex 0 to 4.
     */
    static final int[][] choiceTable = { null, { 30 }, { 30 }, { 30 }, null, null, null, null, null, null, null, { 51 }, { 51 }, { 51 }, null, null, null, null, null, null, null, null, null, null, null };
    static boolean bonusPending;

    public final void update() {
        updateState();
    }

    public final void render(Graphics g) {
        renderState(g);
    }

    public final void loadAssetStep() {
        loadPhase();
    }

    public final void unload() {
        releaseAll();
    }

    final void setupCell() {
        // For example, mode 2 with cellIndex 1 gives index 11, whose choice list is { 51 }, while
        // mode 0 with cellIndex 0 gives null.
        BattleScene.choices = choiceTable[BattleScene.mode * 5 + BattleScene.cellIndex];
    }

    final void drawOverlay(Graphics g, int x, int y) {
        // Draws three frames at the same point, so it needs carrier, frameSets[7] and
        // GameScreen.sprites[2] to be loaded; isOverlayReady tests the first two.
        carrier.drawFrame(g, 2, x, y, 0);
        BattleScene.frameSets[7].drawFrame(g, 22, x, y, 0);
        GameScreen.sprites[2].drawFrame(g, 45, x, y, 0);
    }

    final boolean isOverlayReady() {
        return (BattleScene.frameSets != null && BattleScene.frameSets[7] != null) && carrier != null;
    }

    /**
     * Each state waits until its step reports completion and then queues the next one. The flow is
     * 0 set up, 2 opening message, 3 play, then either 6, which asks whether to retry, or the
     * title. State 7 is the bonus prompt, 5 the phase step and 8 the purchase step.
     */
    private static void updateState() {
        switch (GameScreen.currentState) {
        case 0:
            // initGame must come before resetRound, because populateItems needs the arrays and
            // zones that initGame builds.
            initGame();
            resetRound();
            GameScreen.setScreen(7, 2);
            BattleScene.playCellSound();
            break;
        case 2:
            if (isReady()) {
                BattleScene.tick = 0;
                GameScreen.queueScreen(7, 3);
            }
            break;
        case 3:
            if (tickRound()) {
                coinCount = getCoinCount();
                if (coinCount > 0) {
                    // Message 201 is used for two or more collected type-0 items and 200 for
                    // exactly one.
                    GameScreen.showInfo(GameScreen.formatMessage(coinCount > 1 ? 201 : 200));
                    GameScreen.queueScreen(7, 6);
                } else {
                    // With no type-0 items collected there is nothing to retry, so the round goes
                    // straight to the title with its reward.
                    BattleScene.startTitle(606, computeReward());
                }
            }
            break;
        case 4:
            if (BattleScene.updateIntro()) {
                scoreTotal = scoreOf(0) + scoreOf(1);
                BattleScene.initPhase();
                GameScreen.queueScreen(7, 5);
            }
            break;
        case 5:
            if (isDone()) {
                BattleScene.checkPurchase();
                GameScreen.queueScreen(7, 8);
            }
            break;
        case 6:
            // Nothing happens until hasStateFlag returns false; then the first choice retries the
            // round and any other choice ends it.
            if (!GameScreen.hasStateFlag()) {
                BattleScene.tick = 0;
                if (GameScreen.isFirstChoice()) {
                    retryRound();
                } else {
                    BattleScene.startTitle(606, computeReward());
                }
            }
            break;
        case 7:
            // stageDone stays true while the prompt is open. Choosing the second option clears it
            // and bonusPending and goes back to play state 3.
            BattleScene.stageDone = true;
            if (!GameScreen.hasStateFlag()) {
                if (GameScreen.isFirstChoice()) {
                    BattleScene.stageDone = true;
                    BattleScene.startTitle(605, computeReward());
                } else {
                    bonusPending = false;
                    BattleScene.stageDone = false;
                    GameScreen.queueScreen(7, 3);
                }
            }
            break;
        case 8:
            if (isFinished()) {
                BattleScene.setupTransition();
            }
            break;
        }
    }

    /**
     * States without a case, such as 0, draw only the score and HUD that follow the switch.
     */
    private static void renderState(Graphics g) {
        switch (GameScreen.currentState) {
        case 2:
            drawPlay(g);
            break;
        case 3:
            drawWorld(g);
            break;
        case 4:
            drawWorld(g);
            BattleScene.drawTitle(g);
            break;
        case 5:
            drawResult(g);
            break;
        case 6:
            drawWorld(g);
            break;
        case 7:
            drawWorld(g);
            break;
        case 8:
            drawEnding(g);
            break;
        }
        drawScore(g);
        BattleScene.drawHud(g);
    }

    /**
     * Performs one loading step per call, keyed by GameScreen.currentIndex from 0 to 6.
     * setupLayout later reads background (step 1), frameSets[7] (step 2), levelData (step 4) and
     * frameSets[6] (step 5), so every step must have run before state 0.
     */
    private static void loadPhase() {
        int spriteIdx = 0;
        switch (GameScreen.currentIndex) {
        case 0:
            BattleScene.allocate(9);
            break;
        case 1:
            int bgIdx = 0;
            int carrierIdx = 3;
            // cellIndex picks a background and carrier pair: 1 gives 2 and 5, 3 gives 1 and 4, and
            // any other value keeps 0 and 3.
            switch (BattleScene.cellIndex) {
            case 1:
                bgIdx = 2;
                carrierIdx = 5;
                break;
            case 2:
                bgIdx = 0;
                carrierIdx = 3;
                break;
            case 3:
                bgIdx = 1;
                carrierIdx = 4;
                break;
            }
            background = GameScreen.loadSpriteDefault("/25", bgIdx);
            carrier = GameScreen.loadSpriteDefault("/25", carrierIdx);
            break;
        case 2:
            BattleScene.frameSets[7] = GameScreen.loadSpriteDefault("/25", 7);
            break;
        case 3:
            // This set is loaded without the default settings, its images are built, and its raw
            // data is released because only the built images are drawn afterwards.
            BattleScene.frameSets[8] = GameScreen.loadSprite("/25", 8, false);
            BattleScene.frameSets[8].setAlpha(0, 1);
            BattleScene.frameSets[8].buildImages(0, 0, -1, -1);
            BattleScene.frameSets[8].releaseData();
            break;
        case 4:
            GameBase.openResource("/25");
            // The level table is record 10 + tableOffset; setupLayout reads its row for the
            // current round.
            levelData = (short[][]) GameBase.readObject(10 + BattleScene.tableOffset);
            GameBase.closeResource();
            break;
        case 5:
            BattleScene.frameSets[6] = GameScreen.loadSprite("/25", 6, false);
            spriteIdx = 0;
            switch (BattleScene.cellIndex) {
            case 1:
                spriteIdx = 2;
                break;
            case 2:
                spriteIdx = 0;
                break;
            case 3:
                spriteIdx = 1;
                break;
            }
            // The same cellIndex value picks both the image set built here and the palette:
            // cellIndex 1 gives 2, 3 gives 1, and any other value gives 0.
            BattleScene.frameSets[6].buildImages(spriteIdx, 0, -1, -1);
            BattleScene.frameSets[6].releaseData();
            BattleScene.frameSets[6].setPalette(spriteIdx);
            break;
        case 6:
            // computeReward maps the type-2 collected count through these offsets.
            BattleScene.offsets = new int[] { 0, 1, 2, 3 };
            break;
        }
    }

    private static void releaseAll() {
        clearLayout();
        freeItems();
        collected = null;
        background = null;
        carrier = null;
        BattleScene.releaseResources();
    }

    /**
     * setupLayout reads levelData and the loaded frame sets, so it needs loadPhase to have
     * finished first.
     */
    private static void initGame() {
        BattleScene.enterStage(1);
        setupLayout();
        allocateItems();
        BattleScene.roundScores[BattleScene.round] = 0;
        // Counts for item types 0, 1 and 2, which start at zero each game; retryRound can lower
        // the type-0 count again.
        collected = new int[3];
        bonusPending = false;
        BattleScene.placeEffect(0, 1, 140, 45);
    }

    private static void resetRound() {
        resetSlider();
        populateItems();
        BattleScene.resetState();
        // Leaves the end-of-round countdown idle until updateItems finds everything still with no
        // drops left.
        resultTimer = -1;
        scoreTotal = 0;
    }

    private static boolean isReady() {
        return BattleScene.updateMessage();
    }

    private static void drawPlay(Graphics g) {
        drawBackground(g);
        drawItems(g);
        drawForeground(g);
        drawFrontLayer(g);
        BattleScene.drawMessage(g);
    }

    /**
     * moveSlider runs first so that updateItems sees this tick's sliderDelta. The result is
     * stageDone, which ends play state 3.
     */
    private static boolean tickRound() {
        moveSlider();
        updateItems();
        BattleScene.announceRank(computeReward());
        // Dialog 641 sets bonusPending on one tick; on a later tick, once BattleScene is idle,
        // prompt 652 opens and play moves to state 7.
        if (bonusPending && BattleScene.isIdle()) {
            GameScreen.showInfo(GameScreen.getString(652));
            GameScreen.setDefaultChoice(true);
            GameScreen.queueScreen(7, 7);
        } else if (BattleScene.dialogLines != null && BattleScene.textId == 641) {
            bonusPending = true;
        }
        // The countdown goes down only while BattleScene is idle; with 50 idle ticks it reaches 0,
        // and on the next tick stageDone is set.
        if (resultTimer == 0) {
            resultTimer = -1;
            BattleScene.stageDone = true;
        } else if (resultTimer > 0 && BattleScene.isIdle()) {
            resultTimer--;
        }
        BattleScene.tick++;
        return BattleScene.stageDone;
    }

    private static void drawWorld(Graphics g) {
        drawBackground(g);
        drawItems(g);
        drawForeground(g);
        drawFrontLayer(g);
        drawEffect(g);
    }

    private static boolean isDone() {
        return BattleScene.updatePhase();
    }

    private static void drawResult(Graphics g) {
        BattleScene.drawPhase(g);
    }

    private static boolean isFinished() {
        return BattleScene.confirmPurchase();
    }

    private static void drawEnding(Graphics g) {
        BattleScene.drawPurchase(g);
    }

    /**
     * Replaces layoutRects with every part rect in group id of the layer, in whole pixels as
     * returned.
     */
    private static void loadLayout(Sprite2 layer, int id) {
        layoutRects = new int[layer.getPartCount(id)][4];
        for (int i = 0; i < layoutRects.length; i++) {
            layer.getPartRect(id, i, layoutRects[i], 0);
        }
    }

    /**
     * Turns pixel rects into 8.8 by shifting left 8; for example, a rect y of 40 px becomes 10240.
     */
    private static void setupLayout() {
        baseChance = levelData[BattleScene.round][0];
        chanceA = levelData[BattleScene.round][1];
        chanceB = levelData[BattleScene.round][2];
        chanceC = levelData[BattleScene.round][3];
        loadLayout(background, 0);
        halfSizes = new int[3];
        // Half the frame width, in 8.8: a width of 20 gives 10 px, stored as 2560.
        halfSizes[0] = BattleScene.frameSets[7].getFrameWidth(4) >> 1 << 8;
        halfSizes[1] = BattleScene.frameSets[7].getFrameWidth(12) >> 1 << 8;
        halfSizes[2] = BattleScene.frameSets[7].getFrameWidth(20) >> 1 << 8;
        contactDist = halfSizes[0] << 1;
        zones = new int[3][4];
        int[] rect = new int[4];
        BattleScene.frameSets[6].getPartRect(1, 0, rect, 0);
        sliderPad = rect[3] << 8;
        int[] zone0 = layoutRects[0];
        topEdge = zone0[1] << 8;
        bottomEdge = (zone0[1] + zone0[3]) << 8;
        // Zones 0 and 1 share the x and width of layout rect 0; zone 2 takes its x and width from
        // rect 4 below.
        for (int row = 0; row < 3; row++) {
            if (row != 2) {
                zones[row][0] = zone0[0] << 8;
                zones[row][2] = zone0[2] << 8;
            }
        }
        int[] zone1 = layoutRects[1];
        sliderMin = zone1[1] << 8;
        sliderMax = (zone1[1] + zone1[3]) << 8;
        zones[0][1] = topEdge;
        // Zone 0 spans from topEdge down to sliderMin minus sliderPad. Zone 1 spans from sliderMax
        // to bottomEdge, so neither zone overlaps the slider's range of travel.
        zones[0][3] = sliderMin - topEdge - sliderPad;
        zones[1][1] = sliderMax;
        zones[1][3] = bottomEdge - sliderMax;
        sliderStep = 256;
        int[] laneRect = layoutRects[4];
        zones[2][0] = laneRect[0] << 8;
        zones[2][1] = laneRect[1] << 8;
        zones[2][2] = laneRect[2] << 8;
        zones[2][3] = laneRect[3] << 8;
        // landingY must be read before the loop below, because bar is layoutRects[5] itself
        // and is reused to receive the two hit rectangles.
        int[] bar = layoutRects[5];
        landingY = bar[1] << 8;
        hitZones = new int[2][4];
        GameScreen.clearRect(bar);
        for (int i = 0; i < 2; i++) {
            background.getPartRect(2, i, bar, 0);
            for (int j = 0; j < 4; j++) {
                hitZones[i][j] = bar[j] << 8;
            }
        }
        int[] clip = layoutRects[2];
        // Rows above clipTop are clipped out when the slider is drawn.
        clipTop = clip[1];
        int[] gate = layoutRects[3];
        // Rect 3 gives the carrier's swing range in x, plus the y where drops start (dropY) and
        // where falling items hand over to zone 0 (dropLimitY).
        swingMin = gate[0] << 8;
        swingMax = (gate[0] + gate[2]) << 8;
        dropY = gate[1] << 8;
        dropLimitY = (gate[1] + gate[3]) << 8;
    }

    private static void clearLayout() {
        halfSizes = null;
        zones = null;
        hitZones = null;
    }

    /**
     * Puts the slider at its top limit moving down and centres the carrier; with swingMin 2560 and
     * swingMax 12800, swingPos becomes 2560 + 5120 = 7680.
     */
    private static void resetSlider() {
        sliderY = sliderMin;
        prevSliderPos = sliderY;
        sliderDelta = 0;
        sliderDir = 1;
        swingPos = swingMin + (swingMax - swingMin >> 1);
        swingDir = 1;
    }

    /**
     * At an end, one tick only reverses direction without moving, so sliderDelta is 0 on that
     * tick. Otherwise a step that overshoots is clamped to the limit. The carrier instead reverses
     * on the same tick it reaches or passes a limit.
     */
    private static void moveSlider() {
        prevSliderPos = sliderY;
        if (sliderY == sliderMin && sliderDir < 0) {
            sliderDir = 1;
        } else if (sliderY == sliderMax && sliderDir > 0) {
            sliderDir = -1;
        } else {
            sliderY += sliderDir * sliderStep;
            if (sliderY > sliderMax) {
                sliderY = sliderMax;
            } else if (sliderY < sliderMin) {
                sliderY = sliderMin;
            }
        }
        sliderDelta = sliderY - prevSliderPos;
        swingPos += swingDir * swingSpeed;
        if (swingPos >= swingMax && swingDir > 0) {
            swingPos = swingMax;
            swingDir = -1;
        } else if (swingPos <= swingMin && swingDir < 0) {
            swingPos = swingMin;
            swingDir = 1;
        }
    }

    private static void drawBackground(Graphics g) {
        g.setColor(0);
        // Clears the whole 240 x 320 screen before the layers are drawn.
        g.fillRect(0, 0, 240, 320);
        background.drawFrame(g, 0, 0, 0, 0);
        BattleScene.frameSets[6].drawFrame(g, 0, 0, 0, 0);
        // The clip keeps the slider frame from being drawn above clipTop and is reset to the full
        // screen straight after.
        g.setClip(0, clipTop, 240, 320 - clipTop);
        BattleScene.frameSets[6].drawFrame(g, 1, 0, sliderY >> 8, 0);
        g.setClip(0, 0, 240, 320);
        // While effects run during play, the carrier uses palette 1 when tick % 8 is 5 to 7. Palette
        // 0 is restored after each draw.
        if (!BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
            carrier.setPalette(1);
        }
        carrier.drawFrame(g, 0, swingPos >> 8, dropY >> 8, 0);
        carrier.setPalette(0);
    }

    private static void drawForeground(Graphics g) {
        // The carrier's second frame uses the same palette rule as drawBackground, so both halves
        // flash together.
        if (!BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
            carrier.setPalette(1);
        }
        carrier.drawFrame(g, 1, swingPos >> 8, dropY >> 8, 0);
        carrier.setPalette(0);
        background.drawFrame(g, 1, 0, 0, 0);
    }

    private static void drawFrontLayer(Graphics g) {
        BattleScene.frameSets[8].drawFrame(g, 0, 0, 0, 0);
    }

    /**
     * Allocates 20 launch slots plus 80 pre-filled slots, which gives 100 slots. All item sprites
     * and the shared effect sprite use frameSets[7].
     */
    private static void allocateItems() {
        spawnsLeft = 20;
        itemCount = 80 + spawnsLeft;
        posX = new int[itemCount];
        posY = new int[itemCount];
        depth = new int[itemCount];
        isHeld = new boolean[itemCount];
        targetX = new int[itemCount];
        targetY = new int[itemCount];
        targetLane = new int[itemCount];
        age = new int[itemCount];
        velocity = new int[itemCount];
        pushOffset = new int[itemCount];
        itemType = new int[itemCount];
        itemSequence = new int[itemCount];
        itemState = new int[itemCount];
        lanes = new int[itemCount];
        drawOrder = new int[itemCount];
        BattleScene.sprites[7] = new Sprite(BattleScene.frameSets[8 - 1], 0, 0, 2);
        BattleScene.sprites[7].setPosition(0, 0);
        itemSprites = new Sprite[itemCount];
        for (int i = 0; i < itemSprites.length; i++) {
            itemSprites[i] = new Sprite(BattleScene.frameSets[8 - 1], 0, 0, 2);
        }
    }

    /**
     * Returns type 1 when the roll exceeds 100 - baseChance; for example, with baseChance 10 the
     * roll must be above 90, and otherwise type 0 is returned.
     */
    private static int rollBonus() {
        return GameBase.randomRange(0, 100) > 100 - baseChance ? 1 : 0;
    }

    /**
     * The value picked here is passed to loopSequence as the animation sequence in states 4, 7
     * and 9.
     */
    private static int pickSequence(int type) {
        switch (type) {
        case 1:
            return 12 + GameBase.randomRange(0, 8);
        case 2:
            return 20 + GameBase.randomRange(0, 1);
        default:
            return 4 + GameBase.randomRange(0, 8);
        }
    }

    /**
     * Places an item at a random spot in zone 0 or 1, inset by its half size in x and at the top
     * in y, and starts it resting with a depth computed from the items it overlaps.
     */
    private static void spawnItem(int type, int item) {
        itemType[item] = type;
        itemSequence[item] = pickSequence(itemType[item]);
        int size = halfSizes[itemType[item]];
        int lane = 0;
        switch (type) {
        case 0:
            lane = GameBase.randomRange(0, 100) < chanceA ? 1 : 0;
            break;
        case 1:
            lane = GameBase.randomRange(0, 100) < chanceB ? 1 : 0;
            break;
        case 2:
            lane = GameBase.randomRange(0, 100) < chanceC ? 1 : 0;
            break;
        }
        // A roll below the type's chance gives lane 1 from the switch, which is inverted here to
        // zone 0; for example, with chanceA 30, rolls 0 to 29 put a type-0 item in zone 0.
        lanes[item] = lane != 0 ? 0 : 1;
        posX[item] = GameBase.randomRange(zones[lanes[item]][0] + size, zones[lanes[item]][0] + zones[lanes[item]][2] - size);
        posY[item] = GameBase.randomRange(zones[lanes[item]][1] + size, zones[lanes[item]][1] + zones[lanes[item]][3]);
        depth[item] = computeDepth(item);
        setItemState(item, 4);
    }

    /**
     * Maps state to an animation sequence: 0 uses 4, 3 uses 1 + itemType, 4, 7 and 9 use
     * itemSequence, and any other state uses 4. Entering state 7 also starts sequence 0 on the
     * shared effect sprite.
     */
    private static void setItemState(int item, int state) {
        itemState[item] = state;
        int sequence = 4;
        switch (state) {
        case 0:
            sequence = 4;
            break;
        case 3:
            sequence = 1 + itemType[item];
            break;
        case 4:
        case 7:
        case 9:
            sequence = itemSequence[item];
            break;
        }
        itemSprites[item].loopSequence(sequence);
        if (state == 7) {
            BattleScene.sprites[7].playSequence(0, 1, true);
        }
    }

    private static void freeItems() {
        posX = null;
        posY = null;
        depth = null;
        isHeld = null;
        targetX = null;
        targetY = null;
        targetLane = null;
        age = null;
        velocity = null;
        pushOffset = null;
        itemType = null;
        itemSequence = null;
        itemState = null;
        itemSprites = null;
        lanes = null;
        drawOrder = null;
    }

    /**
     * Frees every slot, fills the slots from spawnsLeft upward with rolled types 0 or 1, then
     * turns three distinct slots from that range into type 2.
     */
    private static void populateItems() {
        for (int i = 0; i < itemCount; i++) {
            itemType[i] = 0;
            itemSequence[i] = 0;
            setItemState(i, 0);
            drawOrder[i] = i;
            if (i >= spawnsLeft) {
                spawnItem(rollBonus(), i);
            }
        }
        int placed = 0;
        while (placed < 3) {
            int slot = GameBase.randomRange(spawnsLeft, itemCount);
            // Slots already of type 2 are skipped so that exactly three different slots become
            // type 2; the range therefore needs at least three slots.
            if (itemType[slot] == 2) {
                continue;
            }
            spawnItem(2, slot);
            placed++;
        }
    }

    /**
     * Runs one tick of item physics: it clears push records, lets resting items settle to a lower
     * depth, launches a drop on action 4, moves zones 0 to 2 in order, and drives the end-of-round
     * countdown.
     */
    private static void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            pushOffset[i] = 0;
            if (itemState[i] == 4) {
                clampDepth(i);
            }
        }
        if (spawnsLeft > 0 && GameScreen.isActionPressed(4)) {
            BattleScene.spawnEffect(0);
            BattleScene.stopEffects();
            int free;
            // The first free slot (state 0) becomes the launched item; a drop is used up only when
            // such a slot exists.
            if ((free = GameScreen.indexOf(itemState, 0)) != -1) {
                launchItem(free);
                spawnsLeft--;
            }
        }
        anyMoving = false;
        pendingSound = -1;
        for (int lane = 0; lane < 3; lane++) {
            updateLane(lane);
        }
        // Any motion cancels the countdown. It starts at 50 only once no drops are left, and only
        // while it is idle at -1.
        if (anyMoving) {
            resultTimer = -1;
        } else if (spawnsLeft == 0 && !anyMoving && resultTimer == -1) {
            resultTimer = 50;
        }
        if (pendingSound != -1) {
            GameScreen.playSound(pendingSound, 1);
        }
    }

    /**
     * Works in two passes over the zone: the first advances each item by its state, and the second
     * clamps resting items into the zone in x and pushes on overlapping neighbours.
     */
    private static void updateLane(int lane) {
        for (int item = 0; item < itemCount; item++) {
            if (lanes[item] == lane && itemState[item] != -1) {
                int size = halfSizes[itemType[item]];
                switch (itemState[item]) {
                case 3:
                    // An item keeps anyMoving true even on the tick it arrives, so the countdown
                    // cannot start that tick.
                    if (hasArrived(item)) {
                        // The last argument of moveItem and startMove is the destination lane. It is
                        // stored in targetLane and copied into lanes here on arrival; 2 means
                        // collected.
                        lanes[item] = targetLane[item];
                        depth[item] = computeDepth(item);
                        if (lanes[item] == 2) {
                            collected[itemType[item]]++;
                            // Type 0 adds 1 point and type 1 adds 10; type 2 adds nothing to
                            // roundScores.
                            if (itemType[item] == 0) {
                                BattleScene.roundScores[BattleScene.round]++;
                            } else if (itemType[item] == 1) {
                                BattleScene.roundScores[BattleScene.round] += 10;
                            }
                            pendingSound = 33;
                            setItemState(item, 9);
                        } else {
                            pendingSound = 32;
                            setItemState(item, 4);
                        }
                    }
                    anyMoving = true;
                    break;
                case 4:
                    if (lanes[item] == 0) {
                        // Resting zone-0 items move with the slider; once an item lies past
                        // sliderY - sliderPad it is clamped into the zone in x and sent to zone 1
                        // just below the slider.
                        posY[item] += sliderDelta;
                        if (posY[item] > sliderY - sliderPad) {
                            int oldX;
                            posX[item] = (oldX = posX[item]) > zones[lanes[item]][0] + zones[lanes[item]][2] - halfSizes[itemType[item]] ? zones[lanes[item]][0] + zones[lanes[item]][2]
                                    - halfSizes[itemType[item]]
                                    : (oldX < zones[lanes[item]][0] + halfSizes[itemType[item]] ? zones[lanes[item]][0] + halfSizes[itemType[item]] : posX[item]);
                            moveItem(item, posX[item], sliderY + size, 1);
                            anyMoving = true;
                            break;
                        }
                        // The top edge stops items; pushOffset records how far the item was pushed
                        // back so that the second pass can pass the push on to its neighbours.
                        if (posY[item] < topEdge + size) {
                            pushOffset[item] = topEdge + size - posY[item];
                            posY[item] = topEdge + size;
                            anyMoving = true;
                        }
                        break;
                    }
                    if (lanes[item] == 1) {
                        if (posY[item] > bottomEdge) {
                            // The x position is mapped in proportion to zone 2; for example, with
                            // zone 1 at x 0 and width 200 and zone 2 at x 50 and width 100, x 150
                            // maps to 50 + 50 + 50 * 100 / 200 = 125.
                            int midX = zones[1][0] + (zones[1][2] >> 1);
                            moveItem(item, zones[2][0] + (zones[2][2] >> 1) + (posX[item] - midX) * zones[2][2] / zones[1][2],
                                    GameBase.randomRange(zones[2][1] + size, zones[2][1] + zones[2][3] - size), 2);
                            anyMoving = true;
                            break;
                        }
                        if (isInBasket(item)) {
                            int midX = zones[1][0] + (zones[1][2] >> 1);
                            int targetXc = zones[2][0] + (zones[2][2] >> 1) + (posX[item] - midX) * zones[2][2] / zones[1][2];
                            int randY = GameBase.randomRange(zones[2][1] + size, zones[2][1] + zones[2][3] - size);
                            // Uses the same mapping as above, but the item is marked held so it is
                            // hidden until hasArrived takes it past landingY.
                            isHeld[item] = true;
                            moveItem(item, targetXc, randY, 2);
                            anyMoving = true;
                            break;
                        }
                        // The slider's lower edge pushes zone-1 items down, and the push is
                        // recorded for the second pass.
                        if (posY[item] < sliderY + size) {
                            pushOffset[item] = sliderY + size - posY[item];
                            posY[item] = sliderY + size;
                            anyMoving = true;
                        }
                        break;
                    }
                    break;
                case 7:
                    // A falling item follows the carrier in x and speeds up by 768 per tick,
                    // moving 0, 768, 2304 and so on. At dropLimitY it starts a move to the top of
                    // zone 0, keeping its speed.
                    posX[item] = swingPos;
                    posY[item] += velocity[item];
                    velocity[item] += 768;
                    if (posY[item] >= dropLimitY) {
                        startMove(item, swingPos, zones[0][1] + size, 0, velocity[item]);
                    }
                    anyMoving = true;
                    break;
                }
            }
        }
        for (int item = 0; item < itemCount; item++) {
            if (lanes[item] == lane && itemState[item] == 4) {
                int oldX;
                posX[item] = (oldX = posX[item]) > zones[lanes[item]][0] + zones[lanes[item]][2] - halfSizes[itemType[item]]
                        ? zones[lanes[item]][0] + zones[lanes[item]][2] - halfSizes[itemType[item]]
                        : (oldX < zones[lanes[item]][0] + halfSizes[itemType[item]] ? zones[lanes[item]][0] + halfSizes[itemType[item]] : posX[item]);
                if (pushOffset[item] > 0) {
                    pushNeighbors(item);
                }
            }
        }
    }

    /**
     * Zone 2 is drawn first, so items in zones 1 and 0 appear over it.
     */
    private static void drawItems(Graphics g) {
        sortDrawOrder();
        for (int lane = 2; lane >= 0; lane--) {
            drawLane(g, lane);
        }
    }

    private static void drawLane(Graphics g, int lane) {
        int[] pos = new int[2];
        for (int slot = 0; slot < itemCount; slot++) {
            int item = drawOrder[slot];
            // Free, removed and held slots are not drawn; each drawn sprite advances its animation
            // after drawing.
            if (lanes[item] == lane && itemState[item] != 0 && itemState[item] != -1 && !isHeld[item]) {
                toPixels(posX[item], posY[item], pos);
                itemSprites[item].setPosition(pos[0], pos[1]);
                itemSprites[item].draw(g);
                itemSprites[item].update();
            }
        }
    }

    /**
     * A launched item is always type 0 and starts with its bottom edge at dropY under the carrier.
     */
    private static void launchItem(int item) {
        lanes[item] = 0;
        itemType[item] = 0;
        itemSequence[item] = pickSequence(itemType[item]);
        int size = halfSizes[itemType[item]];
        posX[item] = swingPos;
        posY[item] = dropY - size;
        age[item] = 0;
        velocity[item] = 0;
        setItemState(item, 7);
    }

    private static void moveItem(int item, int x, int y, int lane) {
        startMove(item, x, y, lane, 0);
    }

    private static void startMove(int item, int x, int y, int lane, int vel) {
        age[item] = 0;
        velocity[item] = vel;
        targetX[item] = x;
        targetY[item] = y;
        targetLane[item] = lane;
        // While moving, an item sorts after any resting item whose depth is below 25600.
        depth[item] = 25600;
        setItemState(item, 3);
    }

    /**
     * Only posY advances here. Moves to zones 0 and 1 start with targetX equal to the current
     * posX, while moves to zone 2 set posX once past landingY. The item counts as arrived on the
     * tick after it matches the target in both x and y.
     */
    private static boolean hasArrived(int item) {
        if (posX[item] == targetX[item] && posY[item] == targetY[item]) {
            return true;
        }
        posY[item] += velocity[item];
        // Past landingY plus the half size, speed is held at 768. The item, hidden while
        // isHeld, is drawn again at its final x.
        if (targetLane[item] == 2 && posY[item] >= landingY + halfSizes[itemType[item]]) {
            velocity[item] = 768;
            posX[item] = targetX[item];
            isHeld[item] = false;
        } else {
            velocity[item] += 768;
        }
        // Any overshoot snaps to targetY, including a target above the start, which is reached in
        // one tick.
        if (posY[item] >= targetY[item]) {
            posY[item] = targetY[item];
        }
        return false;
    }

    /**
     * Returns 0 when no resting or collected item in the same zone overlaps; otherwise it returns
     * the highest overlapping depth plus 512, for example 0 and 512 give 1024.
     */
    private static int computeDepth(int item) {
        int result = -1;
        for (int k = 0; k < itemCount; k++) {
            if (k != item && lanes[k] == lanes[item] && (itemState[k] == 4 || itemState[k] == 9)) {
                int depthK = depth[k];
                if (isColliding(posX[item], posY[item], halfSizes[itemType[item]], posX[k], posY[k], halfSizes[itemType[k]]) && depthK > result) {
                    result = depthK;
                }
            }
        }
        if (result == -1) {
            return 0;
        }
        return result + 512;
    }

    /**
     * Uses long values because squared 8.8 distances overflow int; a gap of 51200 squared is about
     * 2.6 billion. Items that exactly touch do not count as colliding.
     */
    private static boolean isColliding(long x1, long y1, long r1, long x2, long y2, long r2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) < (r2 + r1) * (r2 + r1);
    }

    /**
     * A bubble sort that swaps neighbours when the first has a higher lane or a higher depth, and
     * stops early after a pass with no swaps.
     */
    private static void sortDrawOrder() {
        for (int pass = 0; pass < itemCount - 1; pass++) {
            int sorted = 1;
            for (int k = 0; k < itemCount - 1 - pass; k++) {
                int itemA = drawOrder[k];
                int itemB = drawOrder[k + 1];
                if (lanes[itemA] > lanes[itemB] || depth[itemA] > depth[itemB]) {
                    drawOrder[k] = itemB;
                    drawOrder[k + 1] = itemA;
                    sorted = 0;
                }
            }
            if (sorted != 0) {
                break;
            }
        }
    }

    /**
     * Passes a push on through a chain of items. Each neighbour pushed gets a nonzero, negative
     * pushOffset before the recursion, and only items whose pushOffset is 0 are eligible, so each
     * item is pushed at most once per tick.
     */
    private static void pushNeighbors(int item) {
        int dx, lane = lanes[item];
        for (int other = 0; other < itemCount; other++) {
            if (other != item && lanes[other] == lane && itemState[other] == 4 && pushOffset[other] == 0) {
                // Items at a lower depth are never pushed, and at the same depth only items at or
                // below the pushing item are.
                if (!(depth[item] == depth[other] && posY[item] > posY[other])) {
                    if (depth[item] <= depth[other]) {
                        if (isColliding(posX[item], posY[item], halfSizes[itemType[item]], posX[other], posY[other], halfSizes[itemType[other]])) {
                            pushOffset[other] = GameBase.abs(pushOffset[item]) * -1;
                            posY[other] += GameBase.abs(pushOffset[other]);
                            if (depth[item] == depth[other]) {
                                int dist = GameBase.hypot(posX[other] - posX[item], posY[other] - posY[item]);
                                // The side nudge applies only when the centre distance differs
                                // from contactDist by more than 20 (less than 0.1 px), and its
                                // sign follows dx.
                                if (GameBase.abs(dx = contactDist - dist) > 20) {
                                    posX[other] +=
                                            GameScreen.scaleCos(GameBase.abs(pushOffset[item]), 10) * (dx > 0 ? 1 : -1);
                                    posY[other] -=
                                            GameBase.abs(pushOffset[item]) - GameScreen.scaleSin(GameBase.abs(pushOffset[item]), 10);
                                }
                            }
                            anyMoving = true;
                            pushNeighbors(other);
                        }
                    }
                }
            }
        }
    }

    private static boolean isInBasket(int item) {
        for (int k = 0; k < 2; k++) {
            if (GameScreen.containsPoint(hitZones[k], posX[item], posY[item])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth can only go down here; items that are moving get 25600 and settle once they are
     * resting again.
     */
    private static void clampDepth(int item) {
        int newDepth;
        if ((newDepth = computeDepth(item)) < depth[item]) {
            depth[item] = newDepth;
        }
    }

    /**
     * Arithmetic shift floors toward negative values, so -1 in 8.8 becomes -1 px.
     */
    private static void toPixels(int x, int y, int[] out) {
        out[0] = x >> 8;
        out[1] = y >> 8;
    }

    /**
     * Only type-0 items count toward the retry prompt and its message.
     */
    private static int getCoinCount() {
        return collected[0];
    }

    private static void drawEffect(Graphics g) {
        BattleScene.sprites[7].draw(g);
        BattleScene.sprites[7].update();
    }

    /**
     * Type 0 scores 1 and type 1 scores 10, matching what collection adds to roundScores. Type 2 only
     * feeds computeReward.
     */
    private static int scoreOf(int kind) {
        switch (kind) {
        case 0:
            return collected[kind];
        case 1:
            return collected[kind] * 10;
        }
        return 0;
    }

    /**
     * Collected type-0 items are turned back into drops: each one returns a spawn, one point and
     * its count, and frees its slot. Other collected items are removed for good and keep their
     * counts.
     */
    private static void retryRound() {
        for (int k = 0; k < itemState.length; k++) {
            if (9 == itemState[k]) {
                if (itemType[k] == 0) {
                    spawnsLeft++;
                    collected[0]--;
                    BattleScene.roundScores[BattleScene.round]--;
                    itemState[k] = 0;
                } else {
                    itemType[k] = -1;
                    itemState[k] = -1;
                }
            }
        }
        BattleScene.stageDone = false;
        GameScreen.queueScreen(7, 3);
    }

    /**
     * The reward segment comes from how many type-2 items were collected.
     */
    private static int computeReward() {
        return BattleScene.findSegment(collected[2], BattleScene.offsets);
    }

    private static void drawScore(Graphics g) {
        // Shows the round score together with the drops that are left.
        BattleScene.drawOption(g, 32, BattleScene.roundScores[BattleScene.round], 4, spawnsLeft, 3);
    }
}
