/*
 * Runs a ball-throwing round inside the shared battle framework. Assets load one step per call,
 * then updateState and renderState dispatch on GameScreen.currentState through the intro, play,
 * title, final phase and purchase screens. During play the player swings an arrow to pick an
 * angle, then a power mark to pick a height. The ball flies, may bounce, and falls along
 * predefined move paths until it lands in one of seven scoring path rects or drops past the floor
 * line. Positions are 8.8 fixed point in shared static fields, layout comes from frame set 0's
 * parts, and pixel colours decide landing and bounce spots. Each of the eight lives is spent by
 * one throw, and the stage ends when none remain.
 */
import javax.microedition.lcdui.Graphics;

final class GameScene extends BattleScene {
    // map colours of the six floor rows, by row index
    static final int[] zoneColors = {16711935, 65280, 16776960, 65535, 255, 16711680};
    /**
     * Pixel size of frame 0 of frame set 0. width is also the row stride getPixelColor uses for
     * the colour maps in frame sets 3 and 4.
     */
    static int width;
    static int height;
    // above this line the ball is pulled down by gravity (8.8 fixed point)
    static int gravityY;
    // a ball falling below this line is lost (8.8 fixed point)
    static int floorY;
    /**
     * Five rects read from frame 0's parts. Rect 0 gives the launch spot, rect 1 the gravity and
     * floor lines, and rect 2 the walls that bound aiming and bounce targets.
     */
    static int[][] areaRects;
    /**
     * Points per scoring path, indexed like pathRectTable. A landing adds the matching entry to
     * roundScores[0].
     */
    static final int[] pathScores = {100, 50, 100, 40, 30, 20, 10};
    static int PATHS = 7;
    static int[][] pathRectTable;
    /**
     * For each of the 66 moves, the index of its first point in frame set 0's flat part list. It
     * is read with moveStep added.
     */
    static int[] pathStartIndex;
    /**
     * Number of points in each move path, taken from the part count of frame 8 + move index.
     */
    static int[] moveLengths;
    /**
     * Trigger rect of each move. A falling ball inside it starts following that move's points.
     */
    static int[][] movesRectTable;
    /**
     * Bounds of area rect 2 in 8.8. calcTarget maps the aim angle between the side walls and the
     * power between the bottom and top walls.
     */
    static int leftWallX;
    static int rightWallX;
    static int upWallY;
    static int downWallY;
    static Sprite ballSprite;
    static Sprite livesSprite;
    /**
     * Balls left, starting at 8 and dropping by one per finished throw. showLifes is the count the
     * HUD shows; it is lowered at launch, before lifes itself.
     */
    static int lifes;
    static int showLifes;
    /**
     * Ball position, target and per-frame velocity, all 8.8 fixed point (256 units per pixel).
     * Gravity adds 768 to incY per frame.
     */
    static int ballPosX;
    static int ballPosY;
    static int ballDestX;
    static int ballDestY;
    static int incX;
    static int incY;
    /**
     * Phases: 2 aiming, 3 launch animation, 4 flight to target, 5 falling or following a move, 6
     * landing animation, 7 bounce.
     */
    static int ballPhase;
    /**
     * Floor row the ball is drawn with. The ball is drawn just before that row's frame, so this
     * row and all later rows cover it.
     */
    static int currentZone;
    static int currentColor;
    /**
     * Index of the scoring path the ball landed in, or -1.
     */
    static int hitPath;
    /**
     * Move being followed and how many of its points have been used. -1 means none.
     */
    static int currentMove;
    static int moveStep;
    /**
     * Set once the ball has bounced. A bounced ball landing on colour 16711680 gets a random end
     * animation.
     */
    static boolean bounced;
    /**
     * Midpoint and half-length of the current arc, used to size the shadow offset. They run along
     * y for a flight and along x for a bounce.
     */
    static int shadowBase;
    static int shadowRange;
    /**
     * Arrow length and top of the power range: the gauge part's height in 8.8.
     */
    static int maxPower;
    /**
     * 0 swings the angle, 1 swings the power, 2 means both are confirmed.
     */
    static int aimState;
    /**
     * Swings from -7680 to 7680 in steps of 768, i.e. -30 to 30 in whole units. Its sign picks the
     * side the arrow leans to.
     */
    static int aimAngle;
    static int aimDir;
    static int powerDir;
    static int powerMarkX;
    static int powerMarkY;
    static int power;
    /**
     * Arrow origin in 8.8. resetAim puts it at (120, 315) px, where drawAim draws the gauge frame.
     */
    static int arrowBaseX;
    static int arrowBaseY;
    /**
     * Tip and two head corners of the arrow, in 8.8 screen coordinates.
     */
    static int[][] arrowPoints;
    static Sprite powerSprite;
    /**
     * Camera offset subtracted from every scene draw. scrollX is kept at 0.
     */
    static int scrollX;
    static int scrollY;

    public final void update() {
        updateState();
    }

    public final void render(Graphics graphics) {
        renderState(graphics);
    }

    public final void loadAssetStep() {
        loadAssets();
    }

    public final void unload() {
        freeAssets();
    }

    final void drawOverlay(Graphics graphics, int x, int y) {
        BattleScene.frameSets[1].drawFrame(graphics, 12, x, y, 0);
        BattleScene.frameSets[2].drawFrame(graphics, 27, x, y, 0);
        GameScreen.sprites[2].drawFrame(graphics, 43, x, y, 0);
    }

    /**
     * True only when the frame set array and its entries 1 and 2 exist, the two frame sets
     * drawOverlay uses.
     */
    final boolean isOverlayReady() {
        if (BattleScene.frameSets != null && BattleScene.frameSets[2] != null
                && BattleScene.frameSets[1] != null) {
            return true;
        }
        return false;
    }

    /**
     * State machine advanced once per frame. State 0 sets up and jumps straight to the intro (2).
     * A finished intro queues play (3), and when play ends the title with the rank starts. State 4
     * runs that title and then queues the final phase (5). State 5 goes to purchase (8), and 8
     * ends with the transition.
     */
    private static void updateState() {
        switch (GameScreen.currentState) {
            case 0:
                initGame();
                // nextBall needs the sprites and lifes that initObjects creates, so it must follow
                // initGame.
                nextBall();
                GameScreen.setScreen(7, 2);
                BattleScene.playCellSound();
                return;
            case 2:
                if (updateStateIntro()) {
                    // tick restarts so it counts frames of play only.
                    BattleScene.tick = 0;
                    GameScreen.queueScreen(7, 3);
                    return;
                }
                break;
            case 3:
                if (updateStateRun()) {
                    BattleScene.startTitle(607, calcRank());
                    return;
                }
                break;
            case 4:
                if (BattleScene.updateIntro()) {
                    BattleScene.initPhase();
                    GameScreen.queueScreen(7, 5);
                    return;
                }
                break;
            case 5:
                if (updateStateFinal()) {
                    BattleScene.checkPurchase();
                    GameScreen.queueScreen(7, 8);
                    return;
                }
                break;
            case 8:
                if (updateStateGameOver()) {
                    BattleScene.setupTransition();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the state's own content, then the score and HUD on top in every state, even where
     * nothing else is drawn.
     */
    private static void renderState(Graphics graphics) {
        switch (GameScreen.currentState) {
            case 2:
                drawIntro(graphics);
                break;
            case 3:
                drawRun(graphics);
                break;
            case 4:
                // The title in state 4 is drawn over the frozen play field.
                drawRun(graphics);
                BattleScene.drawTitle(graphics);
                break;
            case 5:
                drawFinal(graphics);
                break;
            case 8:
                drawGameOver(graphics);
                break;
            default:
                break;
        }
        drawScore(graphics);
        BattleScene.drawHud(graphics);
    }

    /**
     * Loads one step per call, keyed on GameScreen.currentIndex. Step 0 makes room for five frame
     * sets, 1 to 3 load frame sets 0 to 2, 5 loads sets 3 and 4, and 6 reads the rank table. Step
     * 4 does nothing.
     */
    private static void loadAssets() {
        switch (GameScreen.currentIndex) {
            case 0:
                BattleScene.allocate(5);
                return;
            case 1:
                BattleScene.frameSets[0] = GameScreen.loadSpriteDefault("/23", 0);
                return;
            case 2:
                BattleScene.frameSets[1] = GameScreen.loadSpriteDefault("/23", 1);
                return;
            case 3:
                BattleScene.frameSets[2] = GameScreen.loadSpriteDefault("/23", 2);
                return;
            case 4:
                return;
            case 5:
                BattleScene.frameSets[3] = GameScreen.loadSprite("/23", 3, false);
                BattleScene.frameSets[4] = GameScreen.loadSprite("/23", 4, false);
                return;
            case 6:
                GameBase.openResource("/23");
                // Rank thresholds used by calcRank. The entry read is shifted by
                // BattleScene.tableOffset.
                BattleScene.offsets = (int[]) GameBase.readObject(6 + BattleScene.tableOffset);
                GameBase.closeResource();
                break;
            default:
                break;
        }
    }

    private static void freeAssets() {
        BattleScene.releaseResources();
        freeCellMap();
        freeObjects();
    }

    /**
     * initCellMap must run before initObjects, which reads the wall rects from areaRects.
     */
    private static void initGame() {
        BattleScene.enterStage(1);
        initCellMap();
        initObjects();
        BattleScene.spawnEffectAt(0, 1);
        BattleScene.spawnEffectAt(1, 1);
    }

    private static void nextBall() {
        // With no lives left the ball is not reset, and updateStateRun then ends the stage.
        if (lifes <= 0) {
            return;
        }
        resetBall();
        BattleScene.resetState();
    }

    private static boolean updateStateIntro() {
        return BattleScene.updateMessage();
    }

    private static void drawIntro(Graphics graphics) {
        drawBackground(graphics, true);
        BattleScene.drawMessage(graphics);
    }

    /**
     * Each frame moves the ball, scrolls to it, then reports the rank for the current score.
     * Losing the last life forces stageDone so the state machine moves on.
     */
    private static boolean updateStateRun() {
        updateBall();
        verifyScroll();
        BattleScene.announceRank(calcRank());
        BattleScene.tick++;
        if (lifes <= 0) {
            BattleScene.stageDone = true;
        }
        return BattleScene.stageDone;
    }

    private static void drawRun(Graphics graphics) {
        drawBackground(graphics, false);
        drawBalls(graphics);
        BattleScene.drawPopups(graphics);
    }

    private static boolean updateStateFinal() {
        return BattleScene.updatePhase();
    }

    private static void drawFinal(Graphics graphics) {
        BattleScene.drawPhase(graphics);
    }

    private static boolean updateStateGameOver() {
        return BattleScene.confirmPurchase();
    }

    private static void drawGameOver(Graphics graphics) {
        BattleScene.drawPurchase(graphics);
    }

    /**
     * Finds which segment of the offsets table the summed round scores fall in.
     */
    private static int calcRank() {
        return BattleScene.findSegment(BattleScene.sumRoundScores(), BattleScene.offsets);
    }

    /**
     * Reads all layout from frame set 0's part data, so frame set 0 must already be loaded. Every
     * rect, and both fixed-point lines, come from here.
     */
    private static void initCellMap() {
        areaRects = new int[5][];
        for (int i = 0; i < 5; i++) {
            areaRects[i] = new int[4];
            BattleScene.frameSets[0].getPartRect(0, i, areaRects[i], 0);
        }
        width = BattleScene.frameSets[0].getFrameWidth(0);
        height = BattleScene.frameSets[0].getFrameHeight(0);
        // Both lines are 8.8 fixed point, pixel value shifted left by 8. gravityY is the bottom
        // edge of area rect 1 and floorY is its top edge, so floorY sits above gravityY on
        // screen.
        gravityY = areaRects[1][1] + areaRects[1][3] << 8;
        floorY = areaRects[1][1] << 8;
        pathRectTable = new int[PATHS][];
        for (int i = 0; i < PATHS; i++) {
            pathRectTable[i] = new int[4];
            // Scoring rects are the parts of frame 7, one per path.
            BattleScene.frameSets[0].getPartRect(7, i, pathRectTable[i], 0);
        }
        movesRectTable = new int[66][];
        moveLengths = new int[66];
        pathStartIndex = new int[66];
        int partOffset = 0;
        // points of the move paths follow the parts of the first eight frames
        for (int frame = 0; frame < 8; frame++) {
            partOffset += BattleScene.frameSets[0].getPartCount(frame);
        }
        int start = partOffset;
        // Each of the 66 move rects gets its own slice of that list: pathStartIndex holds where
        // the slice starts and moveLengths holds its length. For example, lengths 3 and 5 give starts s
        // and s+3.
        for (int i = 0; i < 66; i++) {
            movesRectTable[i] = new int[4];
            // Part 0 of frame 8 + i is the trigger rect, and that frame's part count gives the
            // path length.
            BattleScene.frameSets[0].getPartRect(8 + i, 0, movesRectTable[i], 0);
            moveLengths[i] = BattleScene.frameSets[0].getPartCount(8 + i);
            pathStartIndex[i] = start;
            start += moveLengths[i];
        }
    }

    private static void freeCellMap() {
        areaRects = null;
        pathRectTable = null;
        movesRectTable = null;
        moveLengths = null;
        pathStartIndex = null;
    }

    /**
     * Frame 0 is the full map. The row frames 1 to 6 are drawn over it only when drawRows is set
     * (the intro). During play, drawBalls draws them itself to layer the ball between rows.
     */
    private static void drawBackground(Graphics graphics, boolean drawRows) {
        BattleScene.frameSets[0].drawFrame(graphics, 0, 0 - scrollX, 0 - scrollY, 0);
        if (drawRows) {
            for (int i = 0; i < 6; i++) {
                drawRow(graphics, i);
            }
        }
    }

    private static void drawRow(Graphics graphics, int row) {
        // Row n uses frame n + 1, drawn at the map origin like the base frame.
        BattleScene.frameSets[0].drawFrame(graphics, 1 + row, 0 - scrollX, 0 - scrollY, 0);
    }

    private static void initObjects() {
        // Both sprites use frame set 2. livesSprite shows a life-count frame and ballSprite the
        // ball animations.
        ballSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        livesSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        // Walls in 8.8. For example, a rect with x=20 and w=200 gives 5120 and 56320.
        leftWallX = areaRects[2][0] << 8;
        rightWallX = areaRects[2][0] + areaRects[2][2] << 8;
        upWallY = areaRects[2][1] << 8;
        downWallY = areaRects[2][1] + areaRects[2][3] << 8;
        initAim();
        lifes = 8;
        showLifes = lifes;
    }

    private static void freeObjects() {
        ballSprite = null;
        arrowPoints = null;
    }

    private static void resetBall() {
        // The ball starts at the bottom-centre of area rect 0. For example, a rect of x=40, w=20
        // gives x = (40+10)<<8 = 12800.
        ballPosX = areaRects[0][0] + (areaRects[0][2] >> 1) << 8;
        // Bottom edge of rect 0, the same launch start y that calcLaunchSpeed simulates from.
        ballPosY = areaRects[0][1] + areaRects[0][3] << 8;
        scrollY = 0;
        ballPhase = 2;
        // Sequence 0 loops (-1) while aiming. The lives display plays once to the frame for the
        // current count.
        ballSprite.setSequence(0, -1);
        livesSprite.playSequence(getLifeFrame(), 1, true);
        hitPath = -1;
        currentMove = -1;
        bounced = false;
        resetAim();
        // With ballPhase already 2, this pins the camera to the top.
        verifyScroll();
    }

    /**
     * The target must be chosen before the speed, because calcBounceSpeed reads ballDestX and
     * ballDestY.
     */
    private static void startBounce() {
        GameScreen.playSound(21, 1);
        bounced = true;
        pickBounceTarget();
        calcBounceSpeed();
        ballPhase = 7;
    }

    /**
     * Advances the ball one frame for its phase, then picks the colour and floor row used for
     * drawing.
     */
    private static void updateBall() {
        switch (ballPhase) {
            case 2:
                if (updateAim()) {
                    // The HUD drops one life at launch, while lifes itself drops when the throw
                    // ends.
                    showLifes = lifes - 1;
                    GameScreen.playSound(22, 1);
                    // calcTarget sets the destination that calcLaunchSpeed then aims at.
                    calcTarget();
                    calcLaunchSpeed();
                    ballSprite.setSequence(1, 1);
                    ballPhase = 3;
                }
                break;
            case 3:
                // Waits for the one-shot launch animation before the ball moves.
                if (ballSprite.isSequenceDone()) {
                    ballSprite.setSequence(2, -1);
                    ballPhase = 4;
                }
                break;
            case 4:
                // At the target, if no scoring path is there and the colour under the ball is not
                // 255, the ball bounces. Otherwise it falls straight down at 3 px per frame, and
                // updateFall catches a path hit at once.
                if (ballPosX == ballDestX && ballPosY == ballDestY) {
                    int landing = -1;
                    if (findHitPath() == -1 && getColorAt(ballPosX >> 8, ballPosY >> 8) != 255) {
                        landing = 0;
                    }
                    if (landing == 0) {
                        startBounce();
                        break;
                    }
                    incX = 0;
                    incY = 768;
                    ballPhase = 5;
                    break;
                }
                ballPosX += incX;
                ballPosY += incY;
                // Gravity adds 768 only at or above gravityY (smaller y). Below that line the ball
                // keeps its launch speed.
                if (ballPosY <= gravityY) {
                    incY += 768;
                }
                // Once x reaches or passes the target it is pinned there, so rounding in incX
                // cannot carry it past.
                if (incX < 0 && ballPosX <= ballDestX || incX >= 0 && ballPosX >= ballDestX) {
                    ballPosX = ballDestX;
                }
                // As soon as vertical speed stops being negative, or the rise reaches target
                // height, the ball snaps to the target. The flight therefore ends at the apex at
                // the latest.
                if (incY < 0 && ballPosY <= ballDestY || incY >= 0) {
                    ballPosX = ballDestX;
                    ballPosY = ballDestY;
                }
                break;
            case 5:
                updateFall();
                break;
            case 6:
                // The life is taken only once the landing animation ends and BattleScene reports
                // idle.
                if (ballSprite.isSequenceDone() && BattleScene.isIdle()) {
                    lifes--;
                    nextBall();
                }
                break;
            case 7:
                // Arrival ends the bounce only on the way down (incY > 0). The ball then falls as
                // in phase 5.
                if (ballPosX == ballDestX && ballPosY == ballDestY && incY > 0) {
                    incX = 0;
                    incY = 768;
                    ballPhase = 5;
                    break;
                }
                ballPosX += incX;
                ballPosY += incY;
                // Unlike the flight, bounce gravity applies at every height.
                incY += 768;
                if (incX < 0 && ballPosX <= ballDestX || incX >= 0 && ballPosX >= ballDestX) {
                    ballPosX = ballDestX;
                }
                if (incY > 0 && ballPosY >= ballDestY) {
                    ballPosX = ballDestX;
                    ballPosY = ballDestY;
                }
                break;
            default:
                break;
        }
        // Coming down from a bounce, the row is taken from the landing spot, so the ball is
        // layered where it will land.
        if (ballPhase == 7 && incY > 0) {
            currentColor = getColorAt(ballDestX >> 8, ballDestY >> 8);
        } else {
            currentColor = getColorAt(ballPosX >> 8, ballPosY >> 8);
        }
        currentZone = getZone(currentColor);
    }

    private static void drawBalls(Graphics graphics) {
        // Rows are drawn in order, with the ball just before its own row, so later rows cover it.
        // While aiming, the ball is hidden and the aim is drawn after all rows.
        for (int i = 0; i < 6; i++) {
            if (ballPhase != 2) {
                drawBallInRow(graphics, i);
            }
            drawRow(graphics, i);
        }
        if (ballPhase == 2) {
            drawAim(graphics);
        }
        livesSprite.setPosition(0 - scrollX, 0 - scrollY);
        livesSprite.draw(graphics);
        livesSprite.update();
    }

    private static void drawBallInRow(Graphics graphics, int row) {
        // The shadow offset is 10 at the arc's middle and 0 at both ends. Example for phase 7:
        // with ballPosX at shadowBase + range/2, 10*(range/2)/range is 5, giving offset 5 px. A
        // zero range is treated as 1 so the division stays defined.
        if (currentZone == row) {
            if (ballPhase == 4 || ballPhase == 5 || ballPhase == 7) {
                int shadowOffset = 0;
                int range = shadowRange == 0 ? 1 : shadowRange;
                if (ballPhase == 4 && ballPosY <= floorY) {
                    // In flight the offset tracks y against shadowBase, which calcTarget puts
                    // halfway between floorY and the target height. Below floorY the offset stays
                    // 0.
                    shadowOffset = 10 - GameBase.abs(10 * (ballPosY - shadowBase) / range);
                } else if (ballPhase == 7) {
                    shadowOffset = 10 - GameBase.abs(10 * (ballPosX - shadowBase) / range);
                }
                // The shadow is a 20 by 10 ellipse centred under the ball. It is drawn before the
                // sprite so the ball covers it.
                int shadowX = (ballPosX >> 8) - 10;
                int shadowY = (ballPosY >> 8) + shadowOffset + 3;
                graphics.setColor(-10066330);
                graphics.fillArc(shadowX - scrollX, shadowY - scrollY, 20, 10, 0, 360);
            }
            ballSprite.setPosition((ballPosX >> 8) - scrollX, (ballPosY >> 8) - scrollY);
            ballSprite.draw(graphics);
            ballSprite.update();
        }
    }

    /**
     * Returns the first path rect holding the ball's pixel, in index order, or -1.
     */
    private static int findHitPath() {
        for (int i = 0; i < PATHS; i++) {
            if (GameScreen.containsPoint(pathRectTable[i], ballPosX >> 8, ballPosY >> 8)) {
                return i;
            }
        }
        return -1;
    }

    private static void updateFall() {
        // A hit snaps the ball to the centre of the path rect, adds that path's score and plays
        // the end animation. The life is taken once that animation and the dialog finish (state
        // 6).
        if ((hitPath = findHitPath()) != -1) {
            GameScreen.playSound(20, 1);
            ballPosX = pathRectTable[hitPath][0] + (pathRectTable[hitPath][2] >> 1) << 8;
            ballPosY = pathRectTable[hitPath][1] + (pathRectTable[hitPath][3] >> 1) << 8;
            int anim;
            // Only a ball that has bounced and whose path centre has colour 16711680 picks
            // animation 3, 4 or 5, at roughly equal odds. Every other landing uses 5.
            if (bounced && getColorAt(ballPosX >> 8, ballPosY >> 8) == 16711680) {
                int roll;
                if ((roll = GameBase.randomRange(0, 100)) < 33) {
                    anim = 3;
                } else if (roll < 66) {
                    anim = 4;
                } else {
                    anim = 5;
                }
            } else {
                anim = 5;
            }
            ballSprite.setSequence(anim, 1);
            ballPhase = 6;
            // Score and popup use the snapped centre position.
            BattleScene.roundScores[0] += pathScores[hitPath];
            BattleScene.addPopup(pathScores[hitPath], (ballPosX >> 8) - scrollX, (ballPosY >> 8) - scrollY);
            return;
        }
        // With no path hit and the ball past floorY, the life is lost at once, with no landing
        // animation.
        if (ballPosY > floorY) {
            lifes--;
            nextBall();
            return;
        }
        // Looks for a move only when none is running, taking the first trigger rect in index
        // order.
        if (currentMove == -1) {
            for (int i = 0; i < 66; i++) {
                if (GameScreen.containsPoint(movesRectTable[i], ballPosX >> 8, ballPosY >> 8)) {
                    currentMove = i;
                    moveStep = 0;
                    break;
                }
            }
        }
        if (currentMove != -1) {
            // follow the points of the predefined move path
            ballPosX = BattleScene.frameSets[0].getPartX(pathStartIndex[currentMove] + moveStep) << 8;
            ballPosY = BattleScene.frameSets[0].getPartY(pathStartIndex[currentMove] + moveStep) << 8;
            moveStep++;
            if (moveStep >= moveLengths[currentMove]) {
                currentMove = -1;
                return;
            }
        } else {
            // Free fall is a fixed 3 px per frame, without acceleration.
            ballPosY += 768;
        }
    }

    /**
     * 8 down to 4 lives give frame 7, 3 gives 8, 2 gives 9, and 1 or fewer give 10.
     */
    private static int getLifeFrame() {
        if (lifes >= 4) {
            return 7;
        }
        if (lifes >= 3) {
            return 8;
        }
        if (lifes >= 2) {
            return 9;
        }
        return 10;
    }

    /**
     * The height of part 0 of frame 11 in frame set 1, the gauge drawAim draws, becomes maxPower.
     */
    private static void initAim() {
        int[] rect = new int[4];
        BattleScene.frameSets[1].getPartRect(11, 0, rect, 0);
        maxPower = rect[3] << 8;
        arrowPoints = new int[3][2];
        powerSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
    }

    private static void resetAim() {
        // The angle starts at 0 and swings toward positive. Power starts full and swings down.
        BattleScene.moveEffect(0, 80, 205);
        aimState = 0;
        aimAngle = 0;
        aimDir = 1;
        power = maxPower;
        powerDir = -1;
        // 30720 and 80640 are 120 and 315 px in 8.8, the point where drawAim draws frame 11.
        arrowBaseX = 30720;
        arrowBaseY = 80640;
        updateArrow();
        powerSprite.setSequence(2, -1);
    }

    private static void updateArrow() {
        // The tip sits maxPower from the base along the aim. The head corners sit 4608 (18 px)
        // closer, 3 table steps to either side.
        int[] tip = polarToScreen(maxPower, toAngle(aimAngle));
        arrowPoints[0][0] = tip[0];
        arrowPoints[0][1] = tip[1];
        int headRadius = maxPower - 4608;
        int[] left = polarToScreen(headRadius, toAngle(aimAngle) - 3);
        arrowPoints[1][0] = left[0];
        arrowPoints[1][1] = left[1];
        int[] right = polarToScreen(headRadius, toAngle(aimAngle) + 3);
        arrowPoints[2][0] = right[0];
        arrowPoints[2][1] = right[1];
    }

    /**
     * Called once per frame while aiming. The second press sets state 2, and the next call spawns
     * effect 1, stops the effects and returns true.
     */
    private static boolean updateAim() {
        boolean done = false;
        switch (aimState) {
            case 0:
                // Example: from 6912 the next step reaches 7680, which is clamped and reverses the
                // swing. The angle then walks back to -7680.
                aimAngle += aimDir * 768;
                if (aimDir > 0 && aimAngle >= 7680) {
                    aimAngle = 7680;
                    aimDir = -1;
                } else if (aimDir < 0 && aimAngle <= -7680) {
                    aimAngle = -7680;
                    aimDir = 1;
                }
                updateArrow();
                if (GameScreen.isActionPressed(4)) {
                    startPowerSelect();
                }
                break;
            case 1:
                {
                    // Power moves 1280 (5 px) per frame, bouncing between 0 and maxPower. The mark
                    // is placed along the arrow at that radius.
                    power += powerDir * 1280;
                    if (powerDir < 0 && power <= 0) {
                        power = 0;
                        powerDir = 1;
                    } else if (powerDir > 0 && power >= maxPower) {
                        power = maxPower;
                        powerDir = -1;
                    }
                    int[] mark = polarToScreen(power, toAngle(aimAngle));
                    powerMarkX = mark[0];
                    powerMarkY = mark[1];
                    if (GameScreen.isActionPressed(4)) {
                        aimState = 2;
                    }
                    break;
                }
            default:
                BattleScene.spawnEffect(1);
                BattleScene.stopEffects();
                done = true;
                break;
        }
        return done;
    }

    private static void startPowerSelect() {
        BattleScene.spawnEffect(0);
        BattleScene.moveEffect(1, 55, 265);
        aimState = 1;
        int[] mark = polarToScreen(power, toAngle(aimAngle));
        powerMarkX = mark[0];
        powerMarkY = mark[1];
    }

    /**
     * Drops the sign and the fraction of the 8.8 angle before the table lookup. polarToScreen
     * restores the sign on x.
     */
    private static int toAngle(int angle) {
        return GameBase.toTableIndex(GameBase.abs(angle) >> 8);
    }

    /**
     * x is mirrored by the sign of aimAngle, because toAngle uses its absolute value. y subtracts,
     * so the cos part goes up the screen.
     */
    private static int[] polarToScreen(int radius, int angle) {
        int[] point = new int[2];
        point[0] = arrowBaseX + (aimAngle >= 0 ? 1 : -1) * GameScreen.scaleSin(radius, angle);
        point[1] = arrowBaseY - GameScreen.scaleCos(radius, angle);
        return point;
    }

    /**
     * The gauge frame, arrow line and head are always drawn. The power mark is drawn only while
     * picking power.
     */
    private static void drawAim(Graphics graphics) {
        BattleScene.frameSets[1].drawFrame(graphics, 11, 120, 315, 0);
        graphics.setColor(0);
        graphics.drawLine(arrowBaseX >> 8, arrowBaseY >> 8, arrowPoints[0][0] >> 8, arrowPoints[0][1] >> 8);
        graphics.fillTriangle(arrowPoints[0][0] >> 8, arrowPoints[0][1] >> 8, arrowPoints[1][0] >> 8,
                arrowPoints[1][1] >> 8, arrowPoints[2][0] >> 8, arrowPoints[2][1] >> 8);
        if (aimState == 1) {
            powerSprite.setPosition(powerMarkX >> 8, powerMarkY >> 8);
            powerSprite.draw(graphics);
            powerSprite.update();
        }
    }

    /**
     * Example: walls at 0 and 51200 give halfWidth 25600, and aimAngle 3840 gives ballDestX 38400
     * (150 px). Full power aims at upWallY and zero power at downWallY.
     */
    private static void calcTarget() {
        int halfWidth = rightWallX - leftWallX >> 1;
        ballDestX = leftWallX + halfWidth + halfWidth * aimAngle / 7680;
        ballDestY = downWallY - (downWallY - upWallY) * power / maxPower;
        // The shadow range is half the drop from the target to floorY, at least 1, and shadowBase
        // is its midpoint.
        shadowRange = Math.max(1, floorY - ballDestY >> 1);
        shadowBase = floorY - shadowRange;
    }

    /**
     * The vertical launch speed comes from GameBase.isqrt of twice the height above gravityY times
     * the step 768. The rise is then simulated from the launch point to count its frames.
     */
    private static void calcLaunchSpeed() {
        incY = -1 * GameBase.isqrt(GameBase.abs(ballDestY - gravityY) * 2 * 768);
        int y = areaRects[0][1] + areaRects[0][3] << 8;
        int speed = incY;
        int steps = 0;
        // count the frames the rise to the target takes
        while (y > ballDestY && speed < 0) {
            if ((y += speed) <= gravityY) {
                speed += 768;
            }
            steps++;
        }
        // The horizontal distance from the launch x that resetBall uses is split evenly across the
        // counted steps.
        incX = (ballDestX - (areaRects[0][0] + (areaRects[0][2] >> 1) << 8)) / steps;
    }

    private static void pickBounceTarget() {
        ballDestX = -1;
        ballDestY = -1;
        // Random offsets of 1–10 px on each axis are retried until the point lies inside area
        // rect 2 and on a non-zero pixel of frame 4. If no such point is near, this never ends.
        while (!GameScreen.containsPoint(areaRects[2], ballDestX >> 8, ballDestY >> 8)
                || 0 == getPixelColor(BattleScene.frameSets[4], ballDestX >> 8, ballDestY >> 8)) {
            ballDestX = ballPosX + (GameBase.randomRange(0, 100) < 50 ? 1 : -1) * (GameBase.randomRange(1, 11) << 8);
            ballDestY = ballPosY + (GameBase.randomRange(0, 100) < 50 ? 1 : -1) * (GameBase.randomRange(1, 11) << 8);
        }
        // If the bounce spot lies inside a move trigger, the target moves to that move's first
        // point, so the fall continues along the move.
        for (int i = 0; i < 66; i++) {
            if (GameScreen.containsPoint(movesRectTable[i], ballDestX >> 8, ballDestY >> 8)) {
                ballDestX = BattleScene.frameSets[0].getPartX(pathStartIndex[i] + 0) << 8;
                ballDestY = BattleScene.frameSets[0].getPartY(pathStartIndex[i] + 0) << 8;
                break;
            }
        }
        // Half the horizontal span and its midpoint, for the phase 7 shadow. The range may be
        // negative, which abs in drawBallInRow absorbs.
        shadowRange = ballDestX - ballPosX >> 1;
        shadowBase = ballPosX + shadowRange;
    }

    /**
     * Simulates the fixed bounce arc frame by frame until it is falling and at or below the
     * target. Example: with the target at the same height, y goes -2560, -4352, -5376, -5632,
     * -5120, -3840, -1792, then 1024, so 8 steps. A 2048 (8 px) shift then gives incX 256.
     */
    private static void calcBounceSpeed() {
        incY = -2560;
        int steps = 0;
        int y = ballPosY;
        int speed = incY;
        while (y < ballDestY || speed <= 0) {
            y += speed;
            speed += 768;
            steps++;
        }
        incX = (ballDestX - ballPosX) / steps;
    }

    /**
     * Except while falling, landing or coming down from a bounce, the ball is put in row 5. An
     * unmatched colour also gives 5.
     */
    private static int getZone(int color) {
        if (ballPhase != 5 && ballPhase != 6 && (ballPhase != 7 || incY <= 0)) {
            return 5;
        }
        for (int i = 0; i < zoneColors.length; i++) {
            if (color == zoneColors[i]) {
                return i;
            }
        }
        return 5;
    }

    /**
     * Keeps the ball 240 px below the top of the view, clamped to the range 0 to height - 320.
     * Example: a ball at y 400 on a 600 px map gives 160, while y 560 gives 320, clamped to 280.
     */
    private static void verifyScroll() {
        scrollX = 0;
        if (ballPhase == 2) {
            scrollY = 0;
        } else if (ballPhase != 1) {
            scrollY = (ballPosY >> 8) - 240;
        }
        if (scrollY > height - 320) {
            scrollY = height - 320;
        } else if (scrollY < 0) {
            scrollY = 0;
        }
    }

    /**
     * Reads frame set 3, which decides bounces and floor rows.
     */
    private static int getColorAt(int x, int y) {
        return getPixelColor(BattleScene.frameSets[3], x, y);
    }

    // pixels are packed two per byte, high nibble first
    private static int getPixelColor(Sprite2 sprite, int x, int y) {
        // Example: x 3, y 0 gives pixel 3, byte 1, low nibble. The palette entry is masked to 24
        // bits so it compares with the values in zoneColors.
        int pixel = y * width + x;
        int index = pixel / 2;
        int shift = pixel % 2 == 0 ? 4 : 0;
        int paletteIndex = sprite.pixelData[index] >> shift & 0xf;
        return sprite.palettes[0][paletteIndex] & 0xffffff;
    }

    private static void drawScore(Graphics graphics) {
        // Shows the summed round scores, with the life count clamped so it never shows below 0.
        BattleScene.drawOption(graphics, 31, BattleScene.sumRoundScores(), 4, showLifes > 0 ? showLifes : 0, 2);
    }
}
