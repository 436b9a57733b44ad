/*
 * Runs a grab round. A two-part mover, steered by the cursor over a projected board, reaches for
 * one of 40 randomly placed enemies, lifts it, carries it to the board center and releases it
 * there, for slotCount attempts. tickState and renderState dispatch on GameScreen.currentState.
 * updateRound calls updatePlayerMove, then updateEnemies, then updateCatchEffect, so cursor deltas
 * computed first are applied to carried enemies in the same frame. All positions are static 8-bit
 * fixed-point world coordinates shared by the update and draw code and turned into pixels by
 * toScreen. State 0 builds sprites from the frame sets that loadAssetStep loads, and createSprites
 * must run before computeBounds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 本类提供当前场景的调度或阶段管理逻辑
final class DialogScene extends BattleScene {

    /**
     * Each frame's logic goes through tickState, which picks its work from
     * GameScreen.currentState.
     */
    public final void update() {
        tickState();
    }

    public final void render(Graphics graphics) {
        renderState(graphics);
    }

    /**
     * Loads one asset per call, chosen by GameScreen.currentIndex, so several calls with different
     * indices are needed before gameplay can start.
     */
    public final void loadAssetStep() {
        loadStateAssets();
    }

    /**
     * Drops every array, sprite and buffer this scene built, then lets BattleScene release its own
     * resources.
     */
    public final void unload() {
        releaseGameplay();
    }

    /**
     * Clears choices so a new round starts without leftover picks; initGameplay builds a fresh
     * array of slotCount entries.
     */
    final void setupCell() {
        unusedFlag = 0;
        BattleScene.choices = null;
    }

    /**
     * Draws frame 33 of frame set 3 and frame 31 of the screen sprite set 2 at the same point, the
     * second over the first.
     */
    final void drawOverlay(Graphics graphics, int x, int y) {
        BattleScene.frameSets[3].drawFrame(graphics, 33, x, y, 0);
        GameScreen.sprites[2].drawFrame(graphics, 31, x, y, 0);
    }

    /**
     * The overlay can be drawn only once frame set 3 exists, which loadStateAssets loads at
     * currentIndex 4.
     */
    final boolean isOverlayReady() {
        if (BattleScene.frameSets != null && BattleScene.frameSets[3] != null) {
            return true;
        }
        return false;
    }

    /**
     * The row is picked by mode * 5 + cellIndex in assignSlot, and the column by enemyType % 2.
     * For example, mode 2 with cellIndex 0 gives row 10, {48, 47}, and a type 3 enemy takes 47. A
     * null row means a caught enemy writes no choice.
     */
    static final int[][] slotTable = new int[][]{
            {27, 26},
            {28, 29},
            null,
            null,
            {45, 25},
            null,
            null,
            null,
            null,
            null,
            {48, 47},
            {49, 50},
            null,
            null,
            {45, 46},
            null,
            null,
            null,
            null,
            null,
            {27, 26},
            {28, 29},
            null,
            null,
            {24, 25}
    };
    /**
     * Board origin in pixels, copied from part 0 of sequence 0 of frame set 0; toScreen shifts it
     * left by 8 to match the fixed-point world values.
     */
    static int originX;
    static int originY;
    /**
     * Edges of the drop zone in world units. isInDropZone tests only leftBound and topBound, so
     * the zone runs from there up to the maximum coordinates.
     */
    static int leftBound;
    static int rightBound;
    static int topBound;
    static int bottomBound;
    /**
     * Midpoint of the drop zone, where phase 5 carries the grabbed enemy and phase 6 drops it.
     */
    static int centerX;
    static int centerY;
    static Sprite cursorSprite = null;
    static Sprite pointerSprite = null;
    /**
     * Angles derived from part rectangle sizes in createSprites. Every world-to-pixel conversion
     * in toScreen and every pixel-to-world conversion in createSprites and computeBounds uses
     * them.
     */
    static int axisAngleX;
    static int axisAngleY;
    /**
     * Part rectangles of one sequence, four ints each; this code reads only entry 0, first as the
     * board origin and then as scratch space in computeBounds.
     */
    static int[][] spriteRects;
    /**
     * World height of the board surface at the cursor line; updateScreenPos lifts cursorZ from it
     * by the selector's animation offset.
     */
    static int baseY;
    /**
     * Cursor clamp range in handleKeys and the range for random enemy placement in placeEnemy.
     */
    static int minX;
    static int maxX;
    static int minY;
    static int maxY;
    static int homeX;
    static int homeY;
    /**
     * Two halves of the grabbing mover. Index 0 is drawn with the selector before the target
     * enemy, and index 1 after it, so the enemy appears between them.
     */
    static Sprite[] moverSprites = null;
    static Sprite markerSprite = null;
    static Sprite selectorSprite = null;
    static Sprite hintSprite = null;
    /**
     * Screen bounds of moverSprites[1], refreshed while an enemy is hovered or being selected and
     * used for the overlap test and for effect placement.
     */
    static int[] cursorRect = null;
    /**
     * An index into the enemy arrays, or -1 for none. grabbedIndex stays set until the enemy ends
     * in state 0 or 7, and phase 7 waits for that.
     */
    static int hoveredIndex = -1;
    static int grabbedIndex = -1;
    static int selectedStep = -1;
    /**
     * Cursor position in 8-bit fixed point; handleKeys and stepTowardTarget move it in steps of
     * 512.
     */
    static int cursorX;
    static int cursorY;
    static int cursorZ;
    static int prevCursorX;
    static int prevCursorY;
    static int prevCursorZ;
    /**
     * Per-frame cursor movement from updateDeltas. updateEnemies adds it to enemies in states 2
     * and 3, so they move with the mover.
     */
    static int deltaX;
    static int deltaY;
    static int deltaZ;
    /**
     * Pixel position of the movers, used to place effect 0 and to clip the hint.
     */
    static int screenX;
    static int screenY;
    static int targetX;
    static int targetY;
    /**
     * Sign of the remaining distance on each axis, -1, 0 or 1, fixed by setTarget and reused by
     * stepTowardTarget and countStepsToTarget.
     */
    static int stepX;
    static int stepY;
    static int catchPhase;
    static boolean moversDrawn;
    /**
     * Frame count of sequence 2 of frame set 2, the selector's reach sequence, used in phase 2 to
     * start the return sequence at a mirrored frame.
     */
    static int turnLength;
    /**
     * Selector frame index at the moment the reach stopped; it also bounds the stage-0 drop delay.
     */
    static int savedTimer;
    /**
     * Number of entries spawned so far. computeEnemyLayer looks only at indices below it, so
     * during spawning each enemy stacks only on earlier ones.
     */
    static int spawnCount;
    /**
     * Parallel arrays of 41 entries. Entries 0 to 39 are enemies, and entry 40 has type -1 and
     * follows the cursor.
     */
    static Sprite[] enemySprites = null;
    static int[] enemyX = null;
    static int[] enemyY = null;
    static int[] enemyZ = null;
    static int[] enemyType = null;
    static int[] enemyVariant = null;
    /**
     * 0 idle, 2 grabbed, 3 carried, 4 falling back to a layer, 5 falling to the center, 6 waiting
     * for the catch effect, 7 collected and skipped by update, hover and draw.
     */
    static int[] enemyState = null;
    /**
     * Draw order of entries, re-sorted by depth every time drawEnemies runs and kept between
     * frames.
     */
    static int[] enemyOrder = null;
    /**
     * Target and per-frame step of the current fall. They are shared statics, so every enemy in
     * state 4 or 5 steps with the same values.
     */
    static int moveTargetX;
    static int moveTargetY;
    static int moveTargetZ;
    static int moveStepX;
    static int moveStepY;
    static int moveStepZ;
    /**
     * Random jitter of up to 512 each way, added only to the drawn position of the grabbed enemy
     * while it is in state 3.
     */
    static int shakeX;
    static int shakeY;
    /**
     * Which rollHit stage may succeed on this attempt; -1 makes every later roll fail. resetCursor
     * draws it anew for each attempt.
     */
    static int dropStage;
    /**
     * The stage-0 or stage-2 slip waits until dropTicks, counted in updateEnemies, reaches
     * dropDelay.
     */
    static int dropDelay;
    static int dropTicks;
    /**
     * 0 idle, 1 effect playing over the grabbed enemy, 2 finished for one frame before
     * resetCatchEffect returns it to 0.
     */
    static int catchEffectPhase;
    static int slotCount = 5;
    /**
     * Attempts left, lowered in phase 7. The round ends when it reaches 0 while catchPhase is 0.
     */
    static int remaining;
    /**
     * Type of the enemy collected on each attempt, or -1 for an attempt that caught nothing.
     */
    static int[] slotOwners;
    static int collectedCount;
    /**
     * Count shown by drawCollected. It drops to remaining - 1 as soon as an attempt is confirmed,
     * before remaining itself changes.
     */
    static int displayCount;
    static int unusedFlag;
    /**
     * Scratch image and pixel arrays for drawEnemyImage. They grow when a larger sprite needs them
     * and are kept between frames.
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static int[] pixelBufferA;
    static int[] pixelBufferB;
    /**
     * Success chances in percent, read as [stage][type * 3 + step] by rollHit.
     */
    static short[][] hitChances;

// 按当前状态推进关卡流程
    private static void tickState() {
        // State 0 runs once. It builds and resets everything, then switches straight to state 2,
        // so the message shows first. States 2, 3, 4, 5 and 8 move on through queueScreen when
        // their step reports done.
        switch (GameScreen.currentState) {
            case 0:
                initGameplay();
                startRound();
                GameScreen.setScreen(7, 2);
                BattleScene.playCellSound();
                return;
            case 2:
                if (isMessageFinished()) {
                    BattleScene.tick = 0;
                    GameScreen.queueScreen(7, 3);
                }
                break;
            case 3:
                if (updateRound()) {
                    // The rank from countCollected is computed from the filled slots at the moment
                    // the round ends.
                    BattleScene.startTitle(605, countCollected());
                }
                break;
            case 4:
                if (BattleScene.updateIntro()) {
                    BattleScene.initPhase();
                    GameScreen.queueScreen(7, 5);
                }
                break;
            case 5:
                if (isWaitDone()) {
                    BattleScene.checkPurchase();
                    GameScreen.queueScreen(7, 8);
                }
                break;
            case 8:
                if (isOutroDone()) {
                    BattleScene.setupTransition();
                }
        }

    }

// 按当前状态绘制关卡界面及相关动画
    private static void renderState(Graphics graphics) {

        // State 0 has no case, because tickState leaves it in the same frame.
        switch (GameScreen.currentState) {
            case 2:
                renderMessageState(graphics);
                break;
            case 3:
                renderRoundState(graphics);
                break;
            case 4:
                renderRoundState(graphics);
                BattleScene.drawTitle(graphics);
                break;
            case 5:
                renderEnd(graphics);
                break;
            case 8:
                renderOutro(graphics);
        }

        // The collected count and HUD are drawn after the state's content in every state, so they
        // always sit on top.
        drawCollected(graphics);

        BattleScene.drawHud(graphics);

    }

    private static void loadStateAssets() {
        switch (GameScreen.currentIndex) {
            case 0:
                // Frame sets 0 to 8 are filled by the later indices, so 9 entries are allocated
                // first.
                BattleScene.allocate(9);
                return;
            case 1:
                int boardFrame = 0;
                // cellIndex 1 uses board frame 5; cell 0 and any other cell use frame 0.
                switch (BattleScene.cellIndex)

                {
                    case 0:
                        boardFrame = 0;
                        break;
                    case 1:
                        boardFrame = 5;
                        break;
                    default:
                        boardFrame = 0;
                }
                BattleScene.frameSets[0] = GameScreen.loadSpriteDefault("/21", boardFrame);
                break;
            case 2:
                int enemyFrame = 0;

                switch (BattleScene.cellIndex) {
                    case 0:
                        enemyFrame = 6;
                        break;
                    case 1:
                        enemyFrame = 7;
                        break;
                    default:
                        enemyFrame = 1;
                }

                BattleScene.frameSets[1] = GameScreen.loadSpriteDefault("/21", enemyFrame);
                break;
            case 3:
                BattleScene.frameSets[2] = GameScreen.loadSpriteDefault("/21", 2);
                break;
            case 4:
                BattleScene.frameSets[3] = GameScreen.loadSpriteDefault("/21", 3);
                break;
            case 5:
                BattleScene.frameSets[4] = GameScreen.loadSpriteDefault("/21", 4);
                break;
            case 6:
                // Frame set 8 holds the marker drawn on the cursor entry and composited onto
                // hovered enemies. It is loaded with the false flag and given an alpha value
                // before initSprite.
                BattleScene.frameSets[8] = GameScreen.loadSprite("/21", 8, false);
                BattleScene.frameSets[8].setAlpha(0, 127);
                GameScreen.initSprite(BattleScene.frameSets[8]);
                break;
            case 7:
                GameBase.openResource("/21");
                // Both tables come from the same pack, at entries offset by tableOffset, and must
                // be read before it is closed.
                hitChances = (short[][]) GameBase.readObject(11 + BattleScene.tableOffset);
                BattleScene.offsets = (int[]) GameBase.readObject(10 + BattleScene.tableOffset);
                GameBase.closeResource();
        }

    }

    private static void releaseGameplay() {
        // Releases everything initGameplay and drawEnemyImage created, so a later state 0 must
        // rebuild it all.
        releaseCursorSprites();
        clearEnemyArrays();
        clearBuffers();
        slotOwners = null;
        hitChances = null;
        BattleScene.releaseResources();
    }

    /**
     * The call order matters. createSprites sets the origin and axis angles that computeBounds
     * divides by; computeBounds also creates board sprite 0; createEnemies needs frame sets 1 and
     * 8.
     */
    private static void initGameplay() {
        BattleScene.enterStage(1);
        remaining = slotCount;
        displayCount = remaining;
        slotOwners = new int[slotCount];
        createSprites();
        computeBounds();
        createEnemies();
        createCatchEffect();
        BattleScene.choices = new int[slotCount];

        // choices starts all -1 so assignSlot can fill the first free entry after each catch.
        for (int i = 0; i < slotCount; ++i) {
            BattleScene.choices[i] = -1;
        }

        BattleScene.spawnEffectAt(0, 3);
        BattleScene.spawnEffectAt(1, 1);
    }

    private static void startRound() {
        // Every slot starts empty; slots the player never fills stay -1 and are not counted.
        for (int i = 0; i < slotCount; ++i) {
            slotOwners[i] = -1;
        }

        collectedCount = 0;
        resetBoardSprite();
        // resetCursor runs before spawnEnemies because entry 40 copies cursorX, cursorY and
        // cursorZ, which resetCursor and its updateScreenPos call set.
        resetCursor();
        spawnEnemies();
        resetCatchEffect();
        BattleScene.resetState();
    }

    private static boolean isMessageFinished() {
        return BattleScene.updateMessage();
    }

    private static void renderMessageState(Graphics graphics) {
        drawBoard(graphics, false);
        drawEnemies(graphics);
        drawMarker(graphics);
        drawCursors(graphics);
        BattleScene.drawMessage(graphics);
    }

    private static boolean updateRound() {
        // Cursor deltas are computed inside updatePlayerMove, so updateEnemies must come after it
        // for carried enemies to follow the mover in the same frame.
        updatePlayerMove();
        updateEnemies();
        updateCatchEffect();
        BattleScene.announceRank(countCollected());
        ++BattleScene.elapsed;
        ++BattleScene.tick;

        // catchPhase returns to 0 only through resetCursor after --remaining, so with slotCount 5
        // the stage ends on the frame the fifth attempt finishes.
        if (remaining <= 0 && catchPhase == 0) {
            BattleScene.stageDone = true;
        }

        return BattleScene.stageDone;
    }

    private static void renderRoundState(Graphics graphics) {
        drawBoard(graphics, false);
        drawEnemies(graphics);
        drawMarker(graphics);
        drawCursors(graphics);
        drawCatchEffect(graphics);
    }

    private static boolean isWaitDone() {
        return BattleScene.updatePhase();
    }

    private static void renderEnd(Graphics graphics) {
        BattleScene.drawPhase(graphics);
    }

    private static boolean isOutroDone() {
        return BattleScene.confirmPurchase();
    }

    private static void renderOutro(Graphics graphics) {
        BattleScene.drawPurchase(graphics);
    }

    private static int countCollected() {
        int count = 0;

        // Counts slots that received an enemy type, then maps that count through
        // BattleScene.findSegment against the offsets table loaded at asset step 7.
        for (int i = 0; i < slotCount; ++i) {
            if (slotOwners[i] != -1) {
                ++count;
            }
        }

        return BattleScene.findSegment(count, BattleScene.offsets);
    }

    private static void loadSpriteRects(Sprite2 frames, int sequence) {
        int count;
        // Each entry receives x, y, width and height from getPartRect; computeBounds reads index 2
        // as width.
        spriteRects = new int[count = frames.getPartCount(sequence)][4];

        for (int i = 0; i < count; ++i) {
            frames.getPartRect(sequence, i, spriteRects[i], 0);
        }

    }

    private static void computeBounds() {
        Object unused = null;
        // spriteRects[0] is reused as scratch here. originX and originY were already copied out of
        // it in createSprites.
        int[] rect = spriteRects[0];
        GameScreen.clearRect(rect);
        BattleScene.frameSets[0].getPartRect(1, 0, rect, 0);
        // Pixel offsets from the origin are shifted into 8-bit fixed point and divided by the axis
        // sine, turning a screen distance along the x axis into world units.
        leftBound = (rect[0] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleX);
        rightBound = (rect[0] + rect[2] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleX);
        GameScreen.clearRect(rect);
        BattleScene.frameSets[0].getPartRect(1, 1, rect, 0);
        // The y axis runs the other way on screen, so the offset is negated, and the far pixel
        // edge gives the lower bound. For example, with rect x 40, width 60 and originX 100,
        // topBound uses 0 and bottomBound uses 60 pixels before negation.
        topBound = GameBase.negate(rect[0] + rect[2] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleY);
        bottomBound = GameBase.negate(rect[0] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleY);
        // Midpoints of the zone. For example, leftBound 1000 and rightBound 3000 give centerX 1000
        // + (2000 >> 1) = 2000.
        centerX = leftBound + (rightBound - leftBound >> 1);
        centerY = topBound + (bottomBound - topBound >> 1);
        // Sequence 2 of frame set 2 is the reach sequence the selector plays in phase 1. Its
        // length lets phase 2 start the return sequence at the mirrored frame.
        turnLength = BattleScene.frameSets[2].getFrameCount(2);
        BattleScene.sprites[0] = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
    }

    private static void resetBoardSprite() {
        BattleScene.sprites[0].setSequence(0, -1);
    }

    /**
     * Every call shown passes false, so the cover frames come from drawEnemies instead.
     */
    private static void drawBoard(Graphics graphics, boolean withCover) {
        BattleScene.frameSets[0].drawFrame(graphics, 0, 0, 0, 0);
        if (withCover) {
            BattleScene.frameSets[0].drawFrame(graphics, 1, 0, 0, 0);
            BattleScene.frameSets[0].drawFrame(graphics, 2, 0, 0, 0);
            drawCursors(graphics);
        }

        // On cell 1, frame 8 is added while elapsed % 20 is 0 to 5, six frames of every twenty.
        if (BattleScene.cellIndex == 1 && BattleScene.elapsed % 20 <= 5) {
            BattleScene.frameSets[0].drawFrame(graphics, 8, 0, 0, 0);
        }

    }

    private static void drawCursors(Graphics graphics) {
        // Each sprite is drawn and then advanced, so animation follows the number of draws rather
        // than the update calls.
        BattleScene.sprites[0].draw(graphics);
        BattleScene.sprites[0].update();
        pointerSprite.draw(graphics);
        pointerSprite.update();
        cursorSprite.draw(graphics);
        cursorSprite.update();
    }

    private static void createSprites() {
        // The board origin and the axis angles are read here, before computeBounds divides by them.
        loadSpriteRects(BattleScene.frameSets[0], 0);
        originX = spriteRects[0][0];
        originY = spriteRects[0][1];
        markerSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        selectorSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        cursorSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        pointerSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        // Both movers share frame set 3, and their sequence numbers come in pairs, even for index
        // 0 and odd for index 1.
        moverSprites = new Sprite[2];

        for (int i = 0; i < 2; ++i) {
            moverSprites[i] = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        }

        hintSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        cursorRect = new int[4];
        int[] rect;
        // Part 0 of board sequence 5 defines the x axis. Its width and height give axisAngleX, and
        // its horizontal extent gives the cursor's minX and maxX.
        BattleScene.frameSets[0].getPartRect(5, 0, rect = new int[4], 0);
        axisAngleX = GameBase.angleOf(rect[2], rect[3]);
        minX = (rect[0] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleX);
        maxX = (rect[0] + rect[2] - originX << 8) * GameBase.trigScale / GameBase.sin(axisAngleX);
        // baseY combines the negated vertical offset of the part's top-left corner with the height
        // the slope rect[3] / rect[2] would add over the horizontal offset, both in 8-bit fixed
        // point.
        baseY = GameBase.negate(rect[1] - originY << 8) + GameBase.negate((rect[0] - originX << 8) * rect[3] / rect[2]);
        GameScreen.clearRect(rect);
        BattleScene.frameSets[2].getPartRect(1, 0, rect, 0);
        // The y axis angle and cursor y range come from part 0 of sequence 1 of frame set 2,
        // measured from pixel 0 rather than from the origin.
        axisAngleY = GameBase.angleOf(rect[2], rect[3]);
        minY = GameBase.negate(rect[0] + rect[2] << 8) * GameBase.trigScale / GameBase.sin(axisAngleY);
        maxY = GameBase.negate(rect[0] << 8) * GameBase.trigScale / GameBase.sin(axisAngleY);
        if (unusedFlag != 0) {
            ;
        }

        // The resting cursor sits near the far corner of the range. For example, maxX 9000 gives
        // homeX 8000, and maxY 5000 gives homeY 4000.
        homeX = maxX * 8 / 9;
        homeY = maxY * 4 / 5;
    }

    private static void releaseCursorSprites() {
        markerSprite = null;
        selectorSprite = null;
        cursorSprite = null;
        pointerSprite = null;
        moverSprites = null;
        cursorRect = null;
    }

    private static void resetCursor() {
        // Restores every cursor sprite to its idle sequence and sends the cursor home before the
        // next attempt. It also clears the grab and draws a new dropStage, so each attempt rolls
        // independently.
        markerSprite.setSequence(0, -1);
        selectorSprite.setSequence(4, -1);
        cursorSprite.setSequence(7, -1);
        pointerSprite.setSequence(6, -1);
        moverSprites[0].loopSequence(0);
        moverSprites[1].loopSequence(1);
        hintSprite.setSequence(34, -1);
        cursorX = homeX;
        cursorY = homeY;
        updateScreenPos();
        catchPhase = 0;
        hoveredIndex = -1;
        grabbedIndex = -1;
        selectedStep = -1;
        shakeX = 0;
        shakeY = 0;
        // A fresh dropStage per attempt selects the only rollHit stage that can succeed on this
        // attempt.
        dropStage = GameBase.randomRange(0, 3);
        dropDelay = 0;
        dropTicks = 0;
    }

    /**
     * catchPhase steps through one catch: 0 aim, 1 reach, 2 grab, 3 return reach, 4 lift, 5 carry to
     * the center, 6 release, 7 return home.
     */
    private static void updatePlayerMove() {
        boolean arrived = false;
        switch (catchPhase) {
            case 0:
                // Phase 0: handleKeys moves and clamps the cursor and reports true only on the
                // confirm press, which starts the reach.
                if (handleKeys()) {
                    displayCount = remaining - 1;
                    moverSprites[0].setSequence(0, -1);
                    moverSprites[1].setSequence(1, -1);
                    selectorSprite.setSequence(2, 1);
                    catchPhase = 1;
                }
                break;
            case 1:
                // Phase 1 ends either when the reach sequence runs out without a hit or when
                // trySelectEnemy finds an overlap. savedTimer records how far the selector
                // reached.
                if ((selectorSprite.isSequenceDone() || trySelectEnemy())) {
                    selectorSprite.setFlags(536870912);
                    savedTimer = selectorSprite.frameIndex;
                    moverSprites[0].setSequence(2, 1);
                    moverSprites[1].setSequence(3, 1);
                    catchPhase = 2;
                }
                break;
            case 2:
                // Phase 2 waits for both mover close animations, then starts the return. For
                // example, turnLength 10 with savedTimer 3 starts sequence 3 at frame 6.
                if ((moverSprites[0].isSequenceDone() && moverSprites[1].isSequenceDone())) {
                    moverSprites[0].setSequence(6, -1);
                    moverSprites[1].setSequence(7, -1);
                    selectorSprite.clearFlags(536870912);
                    selectorSprite.setSequence(3, 1);
                    selectorSprite.frameIndex = turnLength - savedTimer - 1;
                    catchPhase = 3;
                    if (grabbedIndex != -1 && enemyState[grabbedIndex] == 0) {
                        // Stage 0 success means the enemy will slip during the return, after a
                        // random delay between half and all of savedTimer. A miss while dropStage
                        // is 0 sets it to -1, so no later stage can succeed.
                        if (rollHit(0, enemyType[grabbedIndex], selectedStep)) {
                            dropDelay = GameBase.randomRange(savedTimer >> 1, savedTimer);
                            dropTicks = 0;
                        } else if (dropStage == 0) {
                            dropStage = -1;
                        }

                        enemyState[grabbedIndex] = 2;
                        // The grabbed frame depends on the grab step: setEnemyFrame adds 1 +
                        // selectedStep to the base sequence.
                        setEnemyFrame(grabbedIndex, 1 + selectedStep);
                    }
                }
                break;
            case 3:
                if (selectorSprite.isSequenceDone()) {
                    moverSprites[0].setSequence(8, 1);
                    moverSprites[1].setSequence(9, 1);
                    catchPhase = 4;
                }
                break;
            case 4:
                // Phase 4 waits for the lift animations, then aims at the center. A stage 1 hit
                // drops the enemy at once onto whatever lies below it. A stage 2 hit schedules a
                // slip somewhere in the first half of the trip. Any other outcome keeps the enemy
                // held.
                if ((moverSprites[0].isSequenceDone() && moverSprites[1].isSequenceDone())) {
                    setTarget(centerX, centerY);
                    moverSprites[0].setSequence(10, -1);
                    moverSprites[1].setSequence(11, -1);
                    catchPhase = 5;
                    if (grabbedIndex != -1 && enemyState[grabbedIndex] == 2) {
                        if (rollHit(1, enemyType[grabbedIndex], selectedStep)) {
                            int layer;
                            // When no lower layer exists, the enemy is only marked carried. It can
                            // then only fall at the center in phase 6.
                            if ((layer = computeEnemyLayer(grabbedIndex)) < enemyZ[grabbedIndex]) {
                                startEnemyMove(grabbedIndex, enemyX[grabbedIndex], enemyY[grabbedIndex], layer);
                                enemyState[grabbedIndex] = 4;
                            } else {
                                enemyState[grabbedIndex] = 3;
                            }
                        } else if (rollHit(2, enemyType[grabbedIndex], selectedStep)) {
                            // The delay is picked from 0 to half the frames stepTowardTarget needs
                            // to reach the center, so a stage-2 slip can happen only in the first
                            // half of the carry.
                            dropDelay = GameBase.randomRange(0, countStepsToTarget() * 1 / 2);
                            dropTicks = 0;
                            enemyState[grabbedIndex] = 3;
                        } else {
                            dropStage = -1;
                            enemyState[grabbedIndex] = 3;
                        }
                    }
                }
                break;
            case 5:
                // Phase 5 moves 512 per frame toward the center. Each frame that is still moving
                // draws new shake offsets, and arrival zeroes them before the release animation.
                if (stepTowardTarget()) {
                    shakeX = 0;
                    shakeY = 0;
                    moverSprites[0].setSequence(4, 1);
                    moverSprites[1].setSequence(5, 1);
                    catchPhase = 6;
                } else {
                    shakeX = GameBase.randomRange(-512, 512);
                    shakeY = GameBase.randomRange(-512, 512);
                }
                break;
            case 6:
                // Phase 6 releases a still-carried enemy below the board at the center with state
                // 5, and sends the movers home.
                if ((moverSprites[0].isSequenceDone() && moverSprites[1].isSequenceDone())) {
                    moverSprites[0].setSequence(14, -1);
                    moverSprites[1].setSequence(15, -1);
                    setTarget(homeX, homeY);
                    catchPhase = 7;
                    if (grabbedIndex != -1 && enemyState[grabbedIndex] == 3) {
                        startEnemyMove(grabbedIndex, centerX, centerY, -17920);
                        enemyState[grabbedIndex] = 5;
                    }
                }
                break;
            case 7:
                // Phase 7 returns home; arrived is true only on the frame stepTowardTarget finds
                // both axes already equal.
                if (arrived = stepTowardTarget()) {
                    moverSprites[0].setSequence(0, -1);
                    moverSprites[1].setSequence(1, -1);
                }

                // The movers may already be home while the picked enemy is still moving. The round
                // is only used up, and the cursor reset, once state 4 or state 6 has cleared
                // grabbedIndex.
                if (arrived && grabbedIndex == -1) {
                    --remaining;
                    resetCursor();
                }
        }

        // These run in every phase, so sprite positions and the deltas used by updateEnemies
        // always reflect this frame's cursor.
        updateScreenPos();
        updateDeltas();
    }

    private static void drawMarker(Graphics graphics) {
        markerSprite.draw(graphics);
        markerSprite.update();
    }

    private static void drawMovers(Graphics graphics, boolean front) {
        // While effects are pending in state 3, mover 0 uses palette 1 when tick % 8 is 5 to 7,
        // three of every eight frames; palette 0 is restored after drawing.
        if (!BattleScene.allEffectsDone() && GameScreen.currentState == 3 && BattleScene.tick % 8 > 4) {
            moverSprites[0].setPalette(1);
        }

        // true draws the selector and moverSprites[0], which drawEnemy places before the target
        // enemy; false draws moverSprites[1] after it.
        if (front) {
            selectorSprite.draw(graphics);
            selectorSprite.update();
            moverSprites[0].draw(graphics);
            moverSprites[0].update();
        } else {
            moverSprites[1].draw(graphics);
            moverSprites[1].update();
        }

        moverSprites[0].setPalette(0);
    }

    private static void drawHint(Graphics graphics, int x, int y) {
        // The hint shows only while aiming outside the message state. The clip hides whatever lies
        // above 20 pixels below the movers, and the full 240 by 320 clip is restored after.
        if (GameScreen.currentState != 2) {
            if (catchPhase == 0) {
                graphics.setClip(0, screenY + 20, 240, 320 - (screenY + 20));
                hintSprite.setPosition(x, y);
                hintSprite.draw(graphics);
                hintSprite.update();
                graphics.setClip(0, 0, 240, 320);
            }

        }
    }

    private static void updateScreenPos() {
        int[] rect = new int[4];
        int[] bounds = new int[4];
        // cursorZ rises by the difference between the selector's bounds top and its rect top,
        // scaled to fixed point, so the movers' height follows the reach animation.
        selectorSprite.getBounds(bounds, 0);
        selectorSprite.getRect(rect);
        cursorZ = baseY - (bounds[1] - rect[1] << 8);
        int[] pos = new int[2];
        // The marker is projected at world y 0 and the selector at the cursor's y, both at board
        // height. The movers then use the lifted cursorZ, whose pixel position becomes screenX and
        // screenY.
        toScreen(cursorX, 0, baseY, pos);
        markerSprite.setPosition(pos[0] >> 8, pos[1] >> 8);
        toScreen(cursorX, cursorY, baseY, pos);
        selectorSprite.setPosition(pos[0] >> 8, pos[1] >> 8);
        toScreen(cursorX, cursorY, cursorZ, pos);

        for (int i = 0; i < 2; ++i) {
            moverSprites[i].setPosition(pos[0] >> 8, pos[1] >> 8);
        }

        screenX = pos[0] >> 8;
        screenY = pos[1] >> 8;
        // Effect 0 is kept 10 pixels below the movers.
        moveEffect(0, screenX, screenY + 10);
    }

    private static void updateDeltas() {
        // Deltas are the change since the last call, and the prev values are updated for the next
        // frame.
        deltaX = cursorX - prevCursorX;
        deltaY = cursorY - prevCursorY;
        deltaZ = cursorZ - prevCursorZ;
        prevCursorX = cursorX;
        prevCursorY = cursorY;
        prevCursorZ = cursorZ;
    }

    private static boolean handleKeys() {
        boolean confirmed = false;
        int frontSequence = 14;
        int backSequence = 15;
        // Only one direction is read per frame, in the order up, down, left, right, so diagonal
        // moves take separate frames. Each move is 512, two whole world units.
        if (GameScreen.isActionHeld(0)) {
            GameScreen.playSound(52, 1);
            cursorY -= 512;
            markerSprite.setSequence(0, -1);
            cursorSprite.setSequence(8, 1);
            BattleScene.spawnEffect(0);
        } else if (GameScreen.isActionHeld(1)) {
            GameScreen.playSound(52, 1);
            cursorY += 512;
            markerSprite.setSequence(0, -1);
            cursorSprite.setSequence(9, 1);
            BattleScene.spawnEffect(0);
        } else if (GameScreen.isActionHeld(2)) {
            GameScreen.playSound(52, 1);
            cursorX -= 512;
            markerSprite.setSequence(1, -1);
            cursorSprite.setSequence(11, 1);
            BattleScene.spawnEffect(0);
        } else if (GameScreen.isActionHeld(3)) {
            GameScreen.playSound(52, 1);
            cursorX += 512;
            markerSprite.setSequence(1, -1);
            cursorSprite.setSequence(10, 1);
            BattleScene.spawnEffect(0);
        } else if (GameScreen.isActionPressed(4)) {
            cursorSprite.setSequence(7, -1);
            markerSprite.setSequence(0, -1);
            pointerSprite.setSequence(5, -1);
            confirmed = true;
            BattleScene.spawnEffect(1);
            BattleScene.stopEffects();
        } else {
            cursorSprite.setSequence(7, -1);
            markerSprite.setSequence(0, -1);
            frontSequence = 0;
            backSequence = 1;
        }

        int clamped;
        // The cursor is clamped to the placement range after each move. For example, cursorX =
        // maxX - 100 moved by 512 becomes maxX.
        if (cursorX > maxX) {
            clamped = maxX;
            cursorX = clamped;
        } else if (cursorX < minX) {
            clamped = minX;
            cursorX = clamped;
        } else {
            clamped = cursorX;
        }

        cursorX = clamped;
        if (cursorY > maxY) {
            clamped = maxY;
            cursorY = clamped;
        } else if (cursorY < minY) {
            clamped = minY;
            cursorY = clamped;
        } else {
            clamped = cursorY;
        }

        cursorY = clamped;
        // The hover target is found after clamping, so it matches the final cursor position for
        // this frame.
        hoveredIndex = findHoveredEnemy();
        if (hoveredIndex != -1) {
            moverSprites[1].getBounds(cursorRect, 0);
        }

        moverSprites[0].setSequence(frontSequence, -1);
        moverSprites[1].setSequence(backSequence, -1);
        return confirmed;
    }

    private static void setTarget(int x, int y) {
        // Starting a trip drops any hover, so no enemy is composited while the mover travels.
        hoveredIndex = -1;
        targetX = x;
        targetY = y;
        if (targetX > cursorX) {
            stepX = 1;
        } else if (targetX < cursorX) {
            stepX = -1;
        } else {
            stepX = 0;
        }

        if (targetY > cursorY) {
            stepY = 1;
        } else if (targetY < cursorY) {
            stepY = -1;
        } else {
            stepY = 0;
        }

    }

    private static boolean stepTowardTarget() {
        // X is finished before y starts, and an overshoot snaps to the target. For example, 1000
        // toward 2200 goes 1512, 2024, then 2200. The method returns true only on the call after
        // both axes match.
        if (cursorX != targetX) {
            cursorX += stepX * 512;
            if (cursorX >= targetX && stepX > 0 || cursorX <= targetX && stepX < 0) {
                cursorX = targetX;
            }

            markerSprite.setSequence(1, -1);
            GameScreen.playSound(53, 1);
            return false;
        } else if (cursorY != targetY) {
            cursorY += stepY * 512;
            if (cursorY >= targetY && stepY > 0 || cursorY <= targetY && stepY < 0) {
                cursorY = targetY;
            }

            markerSprite.setSequence(0, -1);
            GameScreen.playSound(53, 1);
            return false;
        } else {
            markerSprite.setSequence(0, -1);
            return true;
        }
    }

    /**
     * Repeats stepTowardTarget's moves on copies without touching state, so the result equals the
     * number of calls that will return false.
     */
    private static int countStepsToTarget() {
        int steps = 0;
        int x = cursorX;
        int y = cursorY;
        int goalX = targetX;
        int goalY = targetY;

        while (true) {
            if (x != goalX) {
                x += stepX * 512;
                if (x >= goalX && stepX > 0 || x <= goalX && stepX < 0) {
                    x = goalX;
                }
            } else {
                if (y == goalY) {
                    return steps;
                }

                y += stepY * 512;
                if (y >= goalY && stepY > 0 || y <= goalY && stepY < 0) {
                    y = goalY;
                }
            }

            ++steps;
        }
    }

    private static int findHoveredEnemy() {
        int found = -1;

        // Walks the draw order from the end, so the entry drawn last, the one in front, wins when
        // several are within 3200 of the cursor. Collected entries and the cursor entry are
        // skipped.
        for (int i = 0; i < 41; ++i) {
            int index = enemyOrder[enemyOrder.length - 1 - i];
            if (enemyState[index] != 7 && enemyType[index] != -1) {
                if (isCursorOver(cursorX, cursorY, index)) {
                    found = index;
                    break;
                }
            }
        }

        return found;
    }

    private static boolean trySelectEnemy() {
        // With nothing hovered, phase 1 can end only when the reach sequence finishes.
        if (hoveredIndex == -1) {
            return false;
        } else {
            // Positions are refreshed first so cursorRect and the enemy bounds describe this
            // frame's animation.
            updateScreenPos();
            moverSprites[1].getBounds(cursorRect, 0);
            int[] bounds = new int[4];
            updateEnemySprite(hoveredIndex);

            // The loop index becomes selectedStep, which picks the grabbed frame in setEnemyFrame
            // and the hitChances column in rollHit.
            for (int step = 0; step < 3; ++step) {
                enemySprites[hoveredIndex].getBounds(bounds, 0);
                if (GameScreen.intersects(cursorRect, bounds, false)) {
                    grabbedIndex = hoveredIndex;
                    selectedStep = step;
                    hoveredIndex = -1;
                    return true;
                }
            }

            return false;
        }
    }

    private static void createEnemies() {
        // Sprite 8 is the looping marker drawn under the cursor entry and over hovered enemies.
        BattleScene.sprites[8] = new Sprite(BattleScene.frameSets[8], 0, 0, 2);
        BattleScene.sprites[8].loopSequence(0);
        enemySprites = new Sprite[41];
        enemyX = new int[41];
        enemyY = new int[41];
        enemyZ = new int[41];
        enemyType = new int[41];
        enemyVariant = new int[41];
        enemyState = new int[41];
        enemyOrder = new int[41];

        // enemyOrder starts as the identity; sortEnemiesByDepth then reorders it in place.
        for (int i = 0; i < 41; ++i) {
            enemySprites[i] = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
            enemyOrder[i] = i;
        }

    }

    private static void clearEnemyArrays() {
        enemySprites = null;
        enemyX = null;
        enemyY = null;
        enemyZ = null;
        enemyType = null;
        enemyVariant = null;
        enemyState = null;
        enemyOrder = null;
    }

    private static void spawnEnemies() {
        spawnCount = 0;

        // spawnCount grows after each spawn, so placeEnemy for entry i sees only entries 0 to i-1
        // when stacking, and the first enemy always gets layer 0.
        for (int i = 0; i < 41; ++i) {
            spawnEnemy(i);
            ++spawnCount;
        }

    }

    private static void spawnEnemy(int index) {
        // Entry 40 has no type and no sprite setup; it only stands for the cursor in depth sorting
        // and drawing.
        if (index == 40) {
            enemyType[index] = -1;
            enemyX[index] = cursorX;
            enemyY[index] = cursorY;
            enemyZ[index] = cursorZ;
            enemyState[index] = 0;
        } else {
            enemyType[index] = GameBase.randomRange(0, 4);
            enemyVariant[index] = GameBase.randomRange(0, 3);
            setEnemyFrame(index, 0);
            enemyState[index] = 0;
            // Entries are mirrored with flag 1 on a roll below 50.
            if (GameBase.randomRange(0, 100) < 50) {
                enemySprites[index].setFlags(1);
            }

            placeEnemy(index);
            updateEnemySprite(index);
        }
    }

    private static void updateEnemies() {
        for (int i = 0; i < 41; ++i) {
            if (enemyState[i] != 7) {
                switch (enemyState[i]) {
                    case 0:
                        // The cursor entry copies the cursor each frame so depth sorting places
                        // the movers among the enemies.
                        if (enemyType[i] == -1) {
                            enemyX[i] = cursorX;
                            enemyY[i] = cursorY;
                            enemyZ[i] = cursorZ;
                        }
                        break;
                    default:
                        break;
                    case 2:
                    case 3:
                        int layer;
                        // dropTicks++ runs every frame this case is reached, before the rest of
                        // the test. dropDelay set in updatePlayerMove therefore acts as a
                        // frame delay before the carried enemy can drop.
                        if (dropTicks++ >= dropDelay
                                && (dropStage == 0 && enemyState[i] == 2 || dropStage == 2 && enemyState[i] == 3 && !isInDropZone(i))) {
                            // A slipping enemy falls only when something lower lies under it;
                            // otherwise it keeps following the cursor deltas and can be tested
                            // again on a later frame.
                            if ((layer = computeEnemyLayer(i)) < enemyZ[i]) {
                                startEnemyMove(i, enemyX[i], enemyY[i], layer);
                                enemyState[i] = 4;
                                break;
                            }

                            enemyX[i] += deltaX;
                            enemyY[i] += deltaY;
                            enemyZ[i] += deltaZ;
                        } else {
                            enemyX[i] += deltaX;
                            enemyY[i] += deltaY;
                            enemyZ[i] += deltaZ;
                        }
                        break;
                    case 4:
                        // The fall back onto the pile ends the grab. Clearing grabbedIndex is what
                        // lets phase 7 count the attempt and reset the cursor.
                        if (stepEnemyMove(i)) {
                            setEnemyFrame(i, 0);
                            enemyState[i] = 0;
                            grabbedIndex = -1;
                            selectedStep = -1;
                        }
                        break;
                    case 5:
                        // After landing below the center, the enemy is shifted by 2560 in x, the
                        // effect starts playing over it, and a choice is filled from slotTable.
                        if (stepEnemyMove(i)) {
                            enemyX[i] += 2560;
                            setEnemyFrame(i, 0);
                            BattleScene.sprites[4].playSequence(0, 1, true);
                            catchEffectPhase = 1;
                            enemyState[i] = 6;
                            assignSlot(i);
                        }
                        break;
                    case 6:
                        // catchEffectPhase becomes 2 in updateCatchEffect, which runs after updateEnemies in
                        // updateRound. The enemy is therefore counted one frame after the effect
                        // sequence ends, before resetCatchEffect clears the phase.
                        if (catchEffectPhase == 2) {
                            // The slot index is the current attempt, because remaining drops only
                            // later in phase 7. For example, with remaining 5 the first catch
                            // fills slot 0.
                            ++collectedCount;
                            slotOwners[slotCount - remaining] = enemyType[i];
                            BattleScene.roundScores[0]++;
                            enemyState[i] = 7;
                            grabbedIndex = -1;
                            selectedStep = -1;
                        }
                        break;
                }

                // Every entry not yet collected is re-projected each frame, including ones that
                // did not move.
                updateEnemySprite(i);
            }
        }

    }

    private static void drawEnemy(Graphics graphics, int index) {
        int[] pos;
        // moversDrawn keeps the movers from being drawn twice when several entries qualify in the
        // same frame.
        if (!moversDrawn && enemyType[index] == -1 && hoveredIndex == -1 && grabbedIndex == -1) {
            // The movers surround the cursor entry here, and sprite 8 is drawn on the ground below
            // the cursor at z 0. Effect 1 is moved 20 pixels above it once effect 0 is done.
            drawMovers(graphics, true);
            drawMovers(graphics, false);
            moversDrawn = true;
            pos = new int[2];
            toScreen(enemyX[index], enemyY[index], 0, pos);
            BattleScene.sprites[8].setPosition(pos[0] >> 8, pos[1] >> 8);
            BattleScene.sprites[8].draw(graphics);
            BattleScene.sprites[8].update();
            if (BattleScene.isEffectDone(0)) {
                BattleScene.moveEffect(1, (pos[0] >> 8) - 0, (pos[1] >> 8) - 20);
            }

            drawHint(graphics, pos[0] >> 8, pos[1] >> 8);
        } else {
            // A hovered or grabbed enemy sits between the two mover halves: the front half is
            // drawn before it, and the back half after it.
            if (!moversDrawn && (hoveredIndex == index || grabbedIndex == index)) {
                drawMovers(graphics, true);
            }

            if (hoveredIndex == index) {
                enemySprites[index].getRect(GameScreen.pointBuffer);
                // The hovered enemy is composited with the marker so the marker shows only over
                // the enemy's own pixels.
                drawEnemyImage(graphics, GameScreen.pointBuffer, index);
                if (BattleScene.isEffectDone(0)) {
                    BattleScene.moveEffect(1, cursorRect[0] + (cursorRect[2] >> 1) - 0,
                            GameScreen.pointBuffer[1] - 20);
                }

                drawHint(graphics, screenX,
                        GameScreen.pointBuffer[1] + (GameScreen.pointBuffer[3] - GameScreen.pointBuffer[1] >> 2));
            } else {
                // Types above 1 use palette 1 of the shared frame set, and the palette is restored
                // to 0 so other draws are unaffected.
                BattleScene.frameSets[1].setPalette(enemyType[index] > 1 ? 1 : 0);
                enemySprites[index].draw(graphics);
                enemySprites[index].update();
                BattleScene.frameSets[1].setPalette(0);
            }

            if (!moversDrawn && (hoveredIndex == index || grabbedIndex == index)) {
                drawMovers(graphics, false);
                moversDrawn = true;
            }

        }
    }

    private static void drawEnemyImage(Graphics graphics, int[] rect, int index) {
        // rect holds left, top, right and bottom here, so width and height are differences.
        // markerX is the claw center relative to the sprite's left edge.
        int left = rect[0];
        int top = rect[1];
        int width = rect[2] - rect[0];
        int height = rect[3] - rect[1];
        int size = width * height;
        int markerX = cursorRect[0] + (cursorRect[2] >> 1) - left;
        // The scratch image and buffers are reallocated only when this sprite exceeds their size,
        // so they are reused across frames.
        if (offscreenImage == null || width > offscreenImage.getWidth() || height > offscreenImage.getHeight()) {
            offscreenImage = Image.createImage(width, height);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        if (pixelBufferA == null || size > pixelBufferA.length) {
            pixelBufferA = new int[size];
            pixelBufferB = new int[size];
        }

        // 用品红色作为透明色键：先画敌人，再叠加标记，最后把原本透明的像素清零
        offscreenGraphics.setColor(16711935);
        offscreenGraphics.fillRect(0, 0, width, height);
        BattleScene.frameSets[1].setPalette(enemyType[index] > 1 ? 1 : 0);
        enemySprites[index].drawAt(offscreenGraphics, left, top);
        enemySprites[index].update();
        BattleScene.frameSets[1].setPalette(0);
        // pixelBufferA records the enemy alone over the key color. pixelBufferB then records the
        // same area after the marker is drawn a quarter of the height down.
        offscreenImage.getRGB(pixelBufferA, 0, width, 0, 0, width, height);
        BattleScene.sprites[8].setPosition(markerX, height >> 2);
        BattleScene.sprites[8].draw(offscreenGraphics);
        offscreenImage.getRGB(pixelBufferB, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixelBufferA.length; ++i) {
            // The alpha byte is masked off before the comparison. Pixels that showed the key color
            // in the enemy-only pass become 0, a fully transparent ARGB value, hiding marker parts
            // outside the enemy.
            if ((pixelBufferA[i] & 16777215) == 16711935) {
                pixelBufferB[i] = 0;
            }
        }

        GameBase.drawPixels(graphics, pixelBufferB, 0, width, left, top, width, height, true);
    }

    private static void clearBuffers() {
        pixelBufferB = null;
        pixelBufferA = null;
        offscreenGraphics = null;
        offscreenImage = null;
    }

    private static void drawEnemies(Graphics graphics) {
        // moversDrawn is cleared once per frame so exactly the first qualifying drawEnemy call
        // draws the movers.
        moversDrawn = false;
        sortEnemiesByDepth();
        int front = -1;

        for (int i = 0; i < 41; ++i) {
            int index = enemyOrder[i];
            if (enemyState[index] != 7) {
                // The selected enemy, or the player's entry when nothing is hovered or selected,
                // is drawn after cover frames 1 and 2 so it stays above them. It is only held back
                // while it passes isInDropZone.
                if (isInDropZone(index) && (grabbedIndex == index
                        || enemyType[index] == -1 && hoveredIndex == -1 && grabbedIndex == -1)) {
                    front = index;
                } else {
                    drawEnemy(graphics, index);
                }
            }
        }

        // Cover frames 1 and 2 go over everything drawn so far; only the held-back entry is drawn
        // above them.
        BattleScene.frameSets[0].drawFrame(graphics, 1, 0, 0, 0);
        BattleScene.frameSets[0].drawFrame(graphics, 2, 0, 0, 0);
        if (front != -1) {
            drawEnemy(graphics, front);
        }

        // If no entry drew the movers this frame, they are drawn last so they never vanish.
        if (!moversDrawn) {
            drawMovers(graphics, true);
            drawMovers(graphics, false);
            moversDrawn = true;
        }

    }

    private static void sortEnemiesByDepth() {
        // Bubble sort by y, then x, ascending, so farther entries are drawn first. Because the
        // order persists between frames, a pass with no swaps ends it early.
        for (int pass = 0; pass < 40; ++pass) {
            boolean sorted = true;

            for (int i = 0; i < 40 - pass; ++i) {
                int first = enemyOrder[i];
                int second = enemyOrder[i + 1];
                if (enemyY[first] > enemyY[second]
                        || enemyY[first] == enemyY[second] && enemyX[first] > enemyX[second]) {
                    enemyOrder[i] = second;
                    enemyOrder[i + 1] = first;
                    sorted = false;
                }
            }

            if (sorted) {
                return;
            }
        }

    }

    private static void updateEnemySprite(int index) {
        int[] pos = new int[2];
        // Only a carried enemy in state 3 gets the shake, and only in its drawn position; the
        // stored coordinates stay unchanged.
        if (index == grabbedIndex && enemyState[grabbedIndex] == 3) {
            toScreen(enemyX[index] + shakeX, enemyY[index] + shakeY, enemyZ[index], pos);
        } else {
            toScreen(enemyX[index], enemyY[index], enemyZ[index], pos);
        }

        enemySprites[index].setPosition(pos[0] >> 8, pos[1] >> 8);
    }

    private static void placeEnemy(int index) {
        enemyX[index] = centerX;

        // Enemies start at the center and keep getting new random positions until the point fails
        // isInDropZone. Every spawned enemy therefore starts outside that area.
        for (enemyY[index] = centerY; isInDropZone(index); enemyY[index] = GameBase.randomRange(minY, maxY)) {
            enemyX[index] = GameBase.randomRange(minX, maxX);
        }

        // The start height is one layer above the highest nearby earlier enemy, or 0 when none is
        // near.
        enemyZ[index] = computeEnemyLayer(index);
    }

    private static boolean isInDropZone(int index) {
        if (enemyX[index] >= leftBound && enemyY[index] >= topBound) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean inRect(int x, int y, int left, int right, int top, int bottom) {
        // All four edges are inclusive.
        if (x >= left && x <= right && y >= top && y <= bottom) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isNearEnemy(int x, int y, int index) {
        // Neighbour test for stacking uses a box of 2560 each way, smaller than the 3200 hover box
        // in isCursorOver.
        return inRect(x, y, enemyX[index] - 2560, enemyX[index] + 2560, enemyY[index] - 2560,
                enemyY[index] + 2560);
    }

    private static boolean isCursorOver(int x, int y, int index) {
        return inRect(x, y, enemyX[index] - 3200, enemyX[index] + 3200, enemyY[index] - 3200,
                enemyY[index] + 3200);
    }

    private static void setEnemyFrame(int index, int offset) {
        // For example, type 3, variant 2 and offset 1 give 1 * 12 + 2 * 4 + 1 = 21. Offset 0 is
        // the resting sequence, and 1 + step is the grabbed one.
        int sequence = 0 + enemyType[index] % 2 * 12 + enemyVariant[index] * 4 + offset;
        enemySprites[index].playSequence(sequence, -1, true);
    }

    private static void startEnemyMove(int index, int destX, int destY, int destZ) {
        moveStepZ = 0;
        int steps = 0;
        int startX = enemyX[index];
        int startY = enemyY[index];

        int prevZ;
        // Simulates the fall first: the z speed starts at 0 and grows by 512 downward each frame.
        // For example, from 0 to -3072 the heights go 0, -512, -1536, -3072, which is 4 steps.
        for (int z = enemyZ[index]; z > destZ; ++steps) {
            prevZ = z;
            z = z + moveStepZ;
            moveStepZ += prevZ - (prevZ + 512);
        }

        // x and y are spread evenly over the counted steps; integer division leaves a remainder
        // that stepEnemyMove removes by snapping at the end.
        moveStepX = (destX - startX) / steps;
        moveStepY = (destY - startY) / steps;
        moveStepZ = 0;
        moveTargetX = destX;
        moveTargetY = destY;
        moveTargetZ = destZ;
    }

    private static boolean stepEnemyMove(int index) {
        // Uses the same speed arithmetic as startEnemyMove. The call that reaches the target
        // height clamps and still returns false; the next one snaps x, y and z to the target and
        // returns true.
        if (enemyZ[index] > moveTargetZ) {
            int prevZ = enemyZ[index];
            enemyZ[index] += moveStepZ;
            enemyX[index] += moveStepX;
            enemyY[index] += moveStepY;
            moveStepZ += prevZ - (prevZ + 512);
            if (enemyZ[index] <= moveTargetZ) {
                enemyZ[index] = moveTargetZ;
            }

            return false;
        } else {
            enemyX[index] = moveTargetX;
            enemyY[index] = moveTargetY;
            enemyZ[index] = moveTargetZ;
            return true;
        }
    }

    private static int computeEnemyLayer(int index) {
        int x = enemyX[index];
        int y = enemyY[index];
        int top = -1;

        // Entries with z at or below -1, such as those dropped below the board at the center,
        // never raise the layer. For example, neighbours at 0 and 3072 give 3072 + 3072 = 6144.
        for (int i = 0; i < spawnCount; ++i) {
            if (i != index && i != 40 && isNearEnemy(x, y, i) && enemyZ[i] > top) {
                top = enemyZ[i];
            }
        }

        if (top == -1) {
            return 0;
        } else {
            return top + 3072;
        }
    }

    private static boolean rollHit(int stage, int type, int step) {
        // A roll can only succeed at the stage equal to dropStage, and dropStage -1 blocks every
        // stage.
        if (stage != -1 && dropStage != -1 && dropStage == stage) {
            // When both lock flags are set, every roll fails.
            if (GameScreen.isLocked && GameScreen.isUnlocked) {
                return false;
            } else {
                // For example, stage 1, type 2 and step 1 read hitChances[1][7]; a roll at or
                // below that value succeeds.
                if (GameBase.randomRange(0, 100) <= hitChances[stage][type * 3 + step]) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    private static void createCatchEffect() {
        BattleScene.sprites[4] = new Sprite(BattleScene.frameSets[4], 0, 0, 2);
    }

    private static void resetCatchEffect() {
        // Sequence -1 leaves the effect sprite idle until state 5 plays sequence 0 at a landing.
        BattleScene.sprites[4].setSequence(-1, -1);
        catchEffectPhase = 0;
    }

    private static void updateCatchEffect() {
        switch (catchEffectPhase) {
            case 0:
            default:
                break;
            case 1:
                // grabbedIndex is still valid here, because updateEnemies clears it only after
                // this method sets phase 2.
                BattleScene.sprites[4].setPosition(enemySprites[grabbedIndex].x, enemySprites[grabbedIndex].y);
                if (BattleScene.sprites[4].isSequenceDone()) {
                    catchEffectPhase = 2;
                }
                break;
            case 2:
                // Phase 2 lasts one frame: updateEnemies sees it at the start of the next frame,
                // and then this call returns it to 0.
                resetCatchEffect();
        }

    }

    private static void drawCatchEffect(Graphics graphics) {
        BattleScene.sprites[4].draw(graphics);
        BattleScene.sprites[4].update();
    }

    // 将 8 位定点的世界坐标 (x, y, z) 投影为屏幕坐标
    private static void toScreen(int x, int y, int z, int[] out) {
        // Both axes contribute to horizontal and vertical offsets through their own angles. z adds
        // straight height, and screen y decreases as height grows.
        int offsetX = GameScreen.scaleSin(x, axisAngleX) - GameScreen.scaleSin(y, axisAngleY);
        int height = z - GameScreen.scaleCos(x, axisAngleX) - GameScreen.scaleCos(y, axisAngleY);
        // The origin is put into fixed point so that callers can shift the results right by 8 to
        // get pixels.
        out[0] = (originX << 8) + offsetX;
        out[1] = (originY << 8) - height;
    }

    private static void assignSlot(int index) {
        // Cells whose slotTable row is null record nothing. Otherwise the first free choice is
        // set, and when all slotCount choices are taken the catch adds nothing.
        if (slotTable[BattleScene.mode * 5 + BattleScene.cellIndex] == null) {
            return;
        } else {
            for (int i = 0; i < slotCount; ++i) {
                if (BattleScene.choices[i] == -1) {
                    BattleScene.choices[i] = slotTable[BattleScene.mode * 5 + BattleScene.cellIndex][enemyType[index] % 2];
                    return;
                }
            }

        }
    }

    private static void drawCollected(Graphics graphics) {
        int count = 0;

        for (int i = 0; i < slotCount; ++i) {
            if (slotOwners[i] != -1) ++count;
        }

        // displayCount can drop below 0 after the last confirm, so it is clamped to 0 for display.
        BattleScene.drawOption(graphics, 31, count, 4, displayCount > 0 ? displayCount : 0, 2);
    }
}
