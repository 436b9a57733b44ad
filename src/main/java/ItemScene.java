/*
 * Runs a four-unit battlefield stage in one of two modes, chosen by BattleScene.cellIndex. In the
 * race, units follow a looping waypoint path for four laps and are ranked. In siege mode
 * (cellIndex 3), units respawn, shoot arrows and score kills against a countdown. Assets arrive
 * one step per loadAssetStep call, and update then walks a state machine keyed on
 * GameScreen.currentState: build the stage, show the opening message, tick the battle until
 * stageDone, then hand over to the title, phase and purchase screens. Unit and arrow data live in
 * parallel static arrays indexed by unit slot (0 to 3) or arrow slot (0 to 99), with positions
 * stored as pixels shifted left by 8. Each battle tick handles input and unit updates, then
 * bounds, terrain and collision resolution, then race movement or siege arrows, and finally moves
 * the camera to follow the selected unit.
 */
import javax.microedition.lcdui.Graphics;

final class ItemScene extends BattleScene {

    /**
     * Starting value of BattleScene.elapsed in siege mode, where elapsed counts down one per tick;
     * drawSelection shows it divided by 20, so the timer first reads 60.
     */
    static final int initialTicks = 1219;

    public final void update() {
        updateStage();
    }

    public final void render(Graphics g) {
        renderStage(g);
    }

    public final void loadAssetStep() {
        loadStage();
    }

    public final void unload() {
        unloadStage();
    }

    // stage assets and per-stage configuration data

    static int selected;

    /**
     * Four sprites animated from the siege path layer: drawTerrain draws the first three beneath
     * the units, and drawUnits draws markers[3] on top of them.
     */
    static Sprite[] markers;
    /**
     * Created only in siege mode, from frameSets[6] at screen position 210,160.
     */
    static Sprite banner;

    /**
     * pathLayer frame pathFrame is the map picture, and its parts give the start cell and the
     * waypoints; terrainLayer holds the 2-bit terrain map read by sampleTerrain.
     */
    static Sprite2 pathLayer,   terrainLayer;

    /**
     * In the race both follow BattleScene.pendingIndex; siege uses path frame 0 and footer frame
     * 3.
     */
    static int pathFrame, footerFrame;

    /**
     * startCell is the top-left of part 0 of the path frame and is the reference point for the
     * rank ordering; viewportRect is part 0 of frame 4 + pendingIndex and is filled black by
     * drawTerrain in the race.
     */
    static int[] startCell,   viewportRect;
    /**
     * Rectangles from parts 1 onward of the same frame; placeUnits puts unit i at the centre of
     * startSpots[i].
     */
    static int[][] startSpots;

    /**
     * Set by setupCell: true only for cellIndex 3.
     */
    static boolean isSiegeMode;

    /**
     * Per-unit score: kills in siege mode (unit 0's count is the result), while in the race each
     * wall strike in resolveTerrain subtracts 20.
     */
    static int[] killCounts;
    /**
     * Unit indices in ranking order, best first; initStage starts it as the identity and
     * sortUnitsByRank reorders it in place.
     */
    static int[] sortOrder;

    /**
     * Read in resetLevelState and initUnit: 0 aggression, 1 to 4 friction percentages, 5 and 6
     * mass range, 7 and 8 turn delay, 9 to 12 speed ranges, 13 attack power, 14 danger threshold,
     * 15 launch boost, 16 recovery time, 17 and 18 lead and trail margins.
     */
    static int[] levelParams;
    /**
     * Each row has the same four-value layout as buffs[i] and is copied whole by setBuff; row 0
     * goes to units lagging the player and row 1 to units ahead of it.
     */
    static int[][] buffPresets;

    // general scene helpers

    final Sprite2 getFrame(int resId) {
        // Id 0 is the current path layer, and other ids go through spriteIndexMap, so id 2 returns
        // frameSets[5].
        switch (resId) {
        case 0: return pathLayer;
        default: return BattleScene.frameSets[spriteIndexMap[resId]];
        }
    }

    final void drawOverlay(Graphics g, int x, int y) {
        // The race draws this frame with palette 1 and switches back afterwards, so later draws
        // from frameSets[3] see palette 0 again.
        if (!isSiegeMode) BattleScene.frameSets[3].setPalette(1);

        BattleScene.frameSets[3].drawFrame(g, isSiegeMode ? 177 : 42, x, y, 0);

        if (!isSiegeMode) BattleScene.frameSets[3].setPalette(0);

        GameScreen.sprites[2].drawFrame(g, isSiegeMode ? 35 : 34, x, y, 0);
    }

    final void setupCell() {
        // pendingIndex receives the scale value only outside siege mode, and it then picks the
        // path frame, terrain sprite and start spots in loadStage and loadPathStart.
        switch (BattleScene.cellIndex) {
        case 3: isSiegeMode = true;  BattleScene.choices = null; break;
        default: BattleScene.pendingIndex = BattleScene.scale; isSiegeMode = false; BattleScene.choices = null;
        }
    }

    final boolean isOverlayReady() { return BattleScene.frameSets != null && BattleScene.frameSets[3] != null; }

    private static boolean isMessageFinished() {
        return BattleScene.updateMessage();
    }

    /**
     * messageTicks counts down once per battle tick, and a value below zero hides the message;
     * finishTimer is the race's short countdown from reaching the goal to stageDone.
     */
    static int messageTicks, finishTimer;

    static String messageText;

    static int messageColor;

    /**
     * drawMinimap places the footer at footerX, 320 - footerHeight, which puts it at the bottom of
     * the 240x320 screen.
     */
    static int footerHeight, footerX;

    // frame set index used by getFrame() for each id

    static final int[] spriteIndexMap = { 0, 3, 5 };

    // tuning values, overwritten from the level data in resetLevelState()

    static int turnDelay = 6, dangerThreshold, fastSpeed = 85, slowSpeed = 75;
    /**
     * resetLevelState overwrites all of these; both launch-boost bounds get levelParams[15], so
     * the random range in launchArrow collapses to that one value.
     */
    static int leadMargin = 1, trailMargin = 2, recoveryTime = 5, launchBoostMin = 1680, launchBoostMax = 1900;

    // arrays that hold per-unit state for all four warriors in a stage

    static int[] mass;

    /**
     * Set after a wall push or a collision so the next updateUnit skips one updatePhysics call and
     * the new bounce velocity is not immediately mixed with thrust.
     */
    static boolean[] knockedBack;
    /**
     * unitState is -1 for a free or removed slot, 0 while active and 1 once finished or dying;
     * routeIndex counts waypoints passed without wrapping, and checkpointIndex is the number of
     * full laps.
     */
    static int[] unitState, checkpointIndex, routeIndex;
    /**
     * Lets the wrong-way message fire once per waypoint; moveUnits clears it each time a new
     * waypoint is reached.
     */
    static boolean[] warned;
    /**
     * aggressionChance is a percentage: steerAlongPath does nothing on a call unless a roll of 0
     * to 100 falls below it.
     */
    static int[] aggressionChance, lastAttackerId;
    static int[] health, hitFlashFrames;
    /**
     * targetId is -1 when no unit is targeted; setTarget starts targetLockTimer at 60, and the
     * target is dropped when the timer reaches zero.
     */
    static int[] attackPower, targetLockTimer, targetId;
    /**
     * side equals the slot index after initUnit; prevX and prevY hold the position before the last
     * move, for undoing a wall entry; speedScale is a friction percentage set from the terrain.
     */
    static int[] side, unitKind, prevX, prevY, posX, posY, radius, speed, speedScale;
    /**
     * burstShots limits consecutive shots before refillTimer restores them to 5; while exhaustion
     * is above 40 thrust is tripled; dodgeTimer and dodgeDir drive the random turn in startDodge;
     * sightRange is 6 × radius.
     */
    static int[] burstShots, attackCooldown, refillTimer, exhaustion, dodgeTimer, dodgeDir, sightRange, trailCount;
    /**
     * Six-entry ring buffers of past positions per unit, written by recordTrail and drawn behind
     * the unit.
     */
    static int[][] trailX;
    static int[][] trailY;
    /**
     * velX and velY are added to the position each tick; dispX and dispY are this tick's thrust;
     * heading is in degrees; blockTimer freezes all motion while positive.
     */
    static int[] velX, velY, dispX, dispY, heading, turnCooldown, blockTimer;
    /**
     * Each row is {id, type, amount, remaining ticks}; type 0 adds speed, 1 arrow power, 2 damage
     * taken, 3 cooldown percentage, 4 arrow speed, and id -1 means no buff.
     */
    static int[][] buffs;
    static int[] damageTakenBonus, shotSpeed, chargeMin, chargeMax;
    /**
     * collisionSprites play the bump effect, and mountedBodies exist only in siege mode, where
     * mountSprites is not null.
     */
    static Sprite[] bodySprites, collisionSprites, mountedBodies;
    static Sprite2 unitSprites, trailSprites, mountSprites;

    /**
     * Value of elapsed when the unit finished the race, or -1 while still racing; sortUnitsByRank
     * orders finishers by it.
     */
    static int[] arrivalTick;

    // per-arrow state for the projectiles in flight

    static int bodyPadding = 20;

    /**
     * arrowState is -1 for a free slot, 0 while flying and 1 while the impact sprite plays;
     * tryFireArrow takes the first -1 slot.
     */
    static Sprite[] arrowSprites;
    /**
     * Height along the arc: starts at 1, gains arrowSpeed each tick while arrowSpeed drops by 1,
     * and the arrow lands when this reaches 0 or below.
     */
    static int[] arrowProgress;
    static int[] arrowX;
    static int[] arrowY, arrowStepY, arrowStepX, arrowSpeed;

    static int[] arrowDamage, arrowRadius, arrowState, arrowHitUnit;
    /**
     * Index of the firing unit, which lets hit tests skip it and lets kills be credited to its
     * side.
     */
    static int[] arrowShooter;

    // write position in the arrow trail buffer and the camera offset

    static int particleCursor;
    /**
     * Top-left of the visible 240x320 window in map pixels, set by updateCameraBounds.
     */
    static int cameraX;
    static int cameraY;

    static Sprite[] impactSprites;

    /**
     * mapWidth and mapHeight come from the path frame; halfWidth and halfHeight are the size of
     * the terrain module, one quarter of the field.
     */
    static int mapWidth, mapHeight, halfWidth, halfHeight;
    /**
     * One rectangle per route point in lap order; routeIndex addresses it modulo its length
     * through wrapWaypoint.
     */
    static int[][] waypoints;
    /**
     * Ring of 4-short records {alpha, frame, x, y} for arrow afterimages, written by
     * recordParticle and faded by fadeParticles.
     */
    static short[] particleBuffer;

    // per-state update and render

    private static void updateStage() {
        // States 0, 2, 3 and 4 chain into one another through setScreen and queueScreen, then go
        // on to phase 5 and purchase 8; each returns right after queueing so the next state starts
        // on a new tick.
        switch (GameScreen.currentState) {
        // Stage build and level reset run only on entry to state 0; resetLevelState needs the
        // arrays that initStage allocates.
        case 0: initStage(); resetLevelState();
                GameScreen.setScreen(7, 2); BattleScene.playCellSound();       return;

        // When the opening message ends, the race shows the laps left, which is 4 at the start
        // since checkpointIndex is 0.
        case 2: if (isMessageFinished()) { if (!isSiegeMode) showMessage(GameScreen.replaceLocalized(149, "{N}", String.valueOf(4 - checkpointIndex[selected])), 1); GameScreen.queueScreen(7, 3); return; }        break;
        // The battle ticks until tickBattle reports stageDone; muted is cleared so that state 4
        // announces the rank exactly once.
        case 3: if (tickBattle()) { BattleScene.startTitle(605, chooseAction());                  BattleScene.muted = false; return; }         break;

        // muted acts as a one-shot flag, so announceRank runs on the first tick the intro is done
        // rather than every tick.
        case 4: if (BattleScene.updateIntro()) { if (!BattleScene.muted) { BattleScene.muted = true; BattleScene.announceRank(chooseAction()); }

                     if (BattleScene.isIdle()) { BattleScene.initPhase(); GameScreen.queueScreen(7, 5); return; } }                break;

        case 5: if (isTransitionDone()) { BattleScene.checkPurchase(); GameScreen.queueScreen(7, 8); return; } break;

        case 8: if (isInputReady()) BattleScene.setupTransition(); break;
        }
    }

    private static void renderStage(Graphics g) {
        // Each state draws its own layer, and the score panel and HUD are then drawn over whatever
        // the state drew.
        switch (GameScreen.currentState) {
        case 2: drawWorld(g); break;
        case 3: drawBackground(g); break;
        case 4: drawBackground(g); BattleScene.drawTitle(g); break;
        case 5: drawTopLayer(g); break;
        case 8: drawInterface(g); break;
        }

        drawSelection(g);

        BattleScene.drawHud(g);
    }

    // resource loading and disposal

    private static void loadStage() {
        // Each call loads one step chosen by currentIndex. cellIndex 3 selects the siege assets,
        // matching setupCell.
        switch (GameScreen.currentIndex) {
        case 0: BattleScene.allocate(12); break;

        // Siege mode loads unit frame set 4 from resource "/19", and the race loads 3.
        case 1: if ((BattleScene.cellIndex) == 3) BattleScene.frameSets[3] = GameScreen.loadSpriteDefault("/19", 4);
                else BattleScene.frameSets[3] = GameScreen.loadSpriteDefault("/19", 3); break;

        // Siege mode uses path frame set 2 with fixed frames and builds the markers, then breaks
        // before the race assignments below.
        case 2: if ((BattleScene.cellIndex) == 3) {
                pathLayer = GameScreen.loadSpriteDefault("/19", 2);

                pathFrame = 0; footerFrame = 3;

                markers = new Sprite[4]; // four markers animated from the same frame set
                // Marker i plays sequence i of the path layer.
                for (int i = 0; i < markers.length; i++) { markers[i] = new Sprite(pathLayer, 0, 0, 2); markers[i].setSequence(i, (0)); }
                break;
                }

                // The race path frame set is 0, and pendingIndex picks the frame used for both the
                // map and the footer.
                pathLayer = GameScreen.loadSpriteDefault("/19", 0);
                pathFrame = (0) + BattleScene.pendingIndex;        footerFrame = BattleScene.pendingIndex; break;

        // Terrain maps are sprite 11 for siege mode or 7 + pendingIndex for the race; unit
        // movement samples their pixel data.
        case 3: if ((BattleScene.cellIndex) == 3) terrainLayer = GameScreen.loadSprite("/19", 11, false);
                else terrainLayer = GameScreen.loadSprite("/19", 7 + BattleScene.pendingIndex, false); break;

        // frameSets[5] supplies the trail and collision-effect sprites; frameSets[6] is loaded
        // only in siege mode and becomes mountSprites in initStage.
        case 4: BattleScene.frameSets[5] = GameScreen.loadSprite("/19", 5, true);

                if ((BattleScene.cellIndex) == 3) {
                BattleScene.frameSets[6] = GameScreen.loadSprite("/19", 6, true); banner = new Sprite(BattleScene.frameSets[6], 0, 0, 2); banner.loopSequence(22); banner.setPosition(210, 160);
                }
                break;

        // The level tables sit at 13, 14 and 15 past tableOffset. The race uses the identity
        // offsets 0 to 3.
        case 5: GameBase.openResource("/19"); levelParams = (int[]) GameBase.readObject(15 + BattleScene.tableOffset);
                // Both reads happen between openResource and closeResource, so all three tables
                // come from the same open "/19" resource.
                buffPresets = (int[][]) GameBase.readObject(14 + BattleScene.tableOffset); if ((BattleScene.cellIndex) == 3) BattleScene.offsets = (int[]) GameBase.readObject(13 + BattleScene.tableOffset);
                else BattleScene.offsets = new int[] { 0, 1, 2, 3 };

                GameBase.closeResource(); break;

        // frameSets[1] holds the minimap footer, drawn with alpha 175 for frame 0.
        case 6: BattleScene.frameSets[1] = GameScreen.loadSprite("/19", 1, false); BattleScene.frameSets[1].setAlpha(0, 175); GameScreen.initSprite(BattleScene.frameSets[1]);
        }
    }

    private static void unloadStage() {
        // Releases shared scene resources and then every array this stage allocated, so the next
        // loadAssetStep sequence starts from nothing.
        BattleScene.releaseResources(); releaseUnitArrays(); releaseArrays();
        killCounts = null;
        viewportRect = null;
        startSpots = null; sortOrder = null;

        levelParams = null; startCell = null;

        banner = null;
        terrainLayer = null;
        pathLayer = null; markers = null;

        waypoints = null;
        particleBuffer = null;
        // The garbage collector runs only after every reference above is cleared.
        buffPresets = null; System.gc();
    }

    // main stage initialization and gameplay state reset

    private static void initStage() {
        // mapWidth and mapHeight must be set before loadPathStart and before the first
        // updateCameraBounds, which clamp against them.
        BattleScene.enterStage(1);
        mapWidth = pathLayer.getFrameWidth(pathFrame);
        mapHeight = pathLayer.getFrameHeight(pathFrame);
        halfWidth = terrainLayer.getModuleWidth(0);
        halfHeight = terrainLayer.getModuleHeight(0);

        if ((BattleScene.cellIndex) == 3) {
        banner.frameSet.getFrameHeight(59); banner.frameSet.getFrameWidth(59);
        }

        // Reads the start cell, waypoints and start spots from the path layer's parts, so
        // pathFrame must already be chosen by loadStage.
        loadPathStart();
        killCounts = new int[4];
        // Identity order means unit 0 is ranked first until the first sort.
        sortOrder = new int[4]; for (int i = 0; i < sortOrder.length; i++) { sortOrder[i] = i; }

        unitSprites = BattleScene.frameSets[3];
        // mountSprites is null in the race, so initUnitSprite gives every unit kind 0 there and
        // kind 1 in siege mode.
        trailSprites = BattleScene.frameSets[5]; mountSprites = isSiegeMode ? BattleScene.frameSets[6] : null;

        // The per-unit arrays must exist before initUnitSprite writes into them.
        allocateUnits(4);

        for (int i = 0; i < 4; i++) { initUnitSprite(i); }

        // 100 arrow slots; updateFooter sets footerHeight for the minimap, and clearMessage hides
        // any leftover text.
        new Sprite(BattleScene.frameSets[3], 0, 0, 2); allocateArrows(100); BattleScene.resetState(); updateFooter(); clearMessage();
        BattleScene.spawnEffectAt(0, 4);

        if (isSiegeMode) { BattleScene.spawnEffectAt(2, 1); } else BattleScene.spawnEffectAt(1, 6);
    }

    /**
     * Part 0 of the frame is the black viewport block, and the remaining parts are start spots,
     * hence the length of part count minus 1.
     */
    private static void loadStartSpots(Sprite2 s, int frame) {
        viewportRect = new int[4];
        s.getPartRect(frame, 0, viewportRect, 0);
        startSpots = new int[(s.getPartCount(frame)) - 1][(4)];

        for (int i = 0; i < startSpots.length; i++) { s.getPartRect(frame, i + 1, startSpots[i], 0); }
    }

    /**
     * Only the x and y of part 0 are kept as the start cell; its width and height are ignored.
     */
    private static void loadPathStart() {
        int[] r = new int[4]; startCell = new int[2];
        pathLayer.getPartRect(pathFrame, 0, r, 0);

        startCell[0] = r[0]; startCell[1] = r[1]; loadWaypoints(pathLayer, pathFrame); if (!isSiegeMode) loadStartSpots(pathLayer, (4) + BattleScene.pendingIndex);
    }

    private static void resetLevelState() {
        for (int i = 0; i < killCounts.length; i++) { killCounts[i] = 0; }

        // 3 × 10 × 4 = 120 shorts, which is 30 afterimage records.
        particleBuffer = new short[3 * 10 * 4];
        // Reset here so a restarted level gets a cleared afterimage ring.
        particleCursor = 0; dangerThreshold = levelParams[14];

        fastSpeed = levelParams[3];
        slowSpeed = levelParams[4]; turnDelay = levelParams[7];

        leadMargin = levelParams[17];
        trailMargin = levelParams[18];

        // Siege mode replaces the race friction and turn-delay values with its own entries.
        if (isSiegeMode) {
            fastSpeed = levelParams[1];
            slowSpeed = levelParams[2];
            turnDelay = levelParams[8]; }

        recoveryTime = levelParams[16];
        launchBoostMin = launchBoostMax = levelParams[15];
        // placeUnits needs levelParams and the arrays, and updateCameraBounds needs the placed
        // selected unit; siege mode then starts elapsed at 1219 counting down, while the race
        // sorts and starts at 0 counting up.
        placeUnits();       resetArrowStates(); updateCameraBounds();     BattleScene.resetState(); if (isSiegeMode) { BattleScene.elapsed = initialTicks; return; }

        sortUnitsByRank(); BattleScene.elapsed = 0;
    }

    private static void drawWorld(Graphics g) {
        drawBackground(g); BattleScene.drawMessage(g);
    }

    private static boolean tickBattle() {
        // Units respawn when elapsed is a multiple of 50; counting down from 1219, the first check
        // that passes is at 1200.
        if (isSiegeMode && BattleScene.elapsed % 50 == 0) { spawnUnit(); }

        // Siege mode re-announces the current rank every tick, using the live kill count through
        // chooseAction.
        updateTimers();       updateCameraBounds(); if (isSiegeMode) BattleScene.announceRank(chooseAction());

        // The race counts elapsed upward as its finishing time and re-sorts ranks each tick; after
        // the player reaches the goal, finishTimer runs 8 ticks before stageDone is set.
        BattleScene.tick++; if (isSiegeMode) BattleScene.elapsed--; else {
            GameScreen.setLayer(2); GameScreen.updateLayer();       sortUnitsByRank(); BattleScene.elapsed++; if (finishTimer > 0) {
            if (--finishTimer == 0) { BattleScene.stageDone = true; } }
        }

        // The siege ends once the countdown drops below 20 and all units whose mounts are on
        // sequence 0 or 1 have finished them; ready also stops player input.
        if (isSiegeMode && BattleScene.elapsed < 20) { BattleScene.ready = true;   BattleScene.stageDone = allMountsReady() && BattleScene.isIdle(); }

        decrementMessageTimer(); return BattleScene.stageDone;
    }

    // battlefield rendering: terrain, units, arrows, minimap and messages

    private static void drawBackground(Graphics g) {
        boolean flash = false;

        // The screen shakes while the selected unit's hit flash counts down, and the shake is
        // removed after all layers are drawn.
        if (hitFlashFrames[selected] > 0) { --hitFlashFrames[selected]; flash = true; } if (flash) GameScreen.applyShake(g);

        // Draw order is terrain, units, arrows, minimap, message, then popups, so each layer
        // covers the ones before it.
        drawTerrain(g);       drawUnits(g);       drawArrows(g);       drawMinimapLayer(g);       drawBlinkingMessage(g);       BattleScene.drawPopups(g);

        if (flash) GameScreen.removeShake(g);
    }

    private static boolean isTransitionDone() { return BattleScene.updatePhase(); }

    private static void drawTopLayer(Graphics g) { BattleScene.drawPhase(g); }

    private static boolean isInputReady() { return BattleScene.confirmPurchase(); }

    private static void drawInterface(Graphics g) { BattleScene.drawPurchase(g); }

    private static void drawTerrain(Graphics g) {
        if ((BattleScene.cellIndex) == 3) {
            // Only the first three markers are drawn here; markers[3] goes over the units in
            // drawUnits.
            for (int i = 0; i < markers.length - 1; i++) { markers[i].drawAt(g, cameraX, cameraY);
            markers[i].update(); }
        }

        else pathLayer.drawFrame(g, pathFrame, -cameraX, -cameraY, 0); if (!isSiegeMode) { g.setColor(0);       g.fillRect(viewportRect[0] - cameraX, viewportRect[1] - cameraY, viewportRect[2], viewportRect[3]); }
    }

    private static void updateCameraBounds() {
        // Centres the selected unit on the 240x320 screen, converting from shifted position to
        // pixels: a unit at x 50 gives 50 - 120 = -70, which clamps to 0.
        cameraX = (posX[selected] >> 8) - (240 >> 1); cameraY = (posY[selected] >> 8) - (320 >> 1);

        // Keeps the window inside the map: with mapWidth 480, a unit at x 450 gives 330, which
        // clamps to 240.
        if ((cameraX > mapWidth - 240)) cameraX = mapWidth - 240; else if ((cameraX < 0)) cameraX = 0;
        if ((cameraY > mapHeight - 320)) cameraY = mapHeight - 320; else if ((cameraY < 0)) cameraY = 0;
    }

    // the terrain map stores one quarter of the field, mirrored on both axes, as 2-bit palette indices
    private static int sampleTerrain(int x, int y) {
        // Coordinates are in whole pixels. Anything off the map returns -1, which matches none of
        // the colours resolveTerrain looks for.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) { return -1; }

        // Mirrors coordinates in the far half back into the stored quarter: with halfWidth 120, x
        // 130 becomes 240 - 130 - 1 = 109.
        if (x >= halfWidth) { x = (halfWidth << 1) - x - 1; }
        if (y >= halfHeight) { y = (halfHeight << 1) - y - 1; }

        int idx, byteIdx, shift, packed;

        // Four 2-bit pixels per byte, leftmost in the high bits: pixel index 5 is in byte 1 at
        // shift 6 - 2 = 4.
        byteIdx = (idx = (y * halfWidth + x)) / 4; shift = 6 - ((idx % 4) << 1); packed = terrainLayer.pixelData[byteIdx];
        // The palette entry is returned as 0xRRGGBB; resolveTerrain treats 0 as slow ground,
        // 0xff0000 as wall and 0xff00ff as fast ground.
        packed = (packed >> shift) & 3; return terrainLayer.palettes[0][packed] & 0x00ffffff;
    }

    private static void clearMessage() { messageText = null; messageTicks = -1; }

    private static void showMessage(String message, int colour) {
        // 30 ticks of display, counted down by decrementMessageTimer in tickBattle.
        messageText = message; messageColor = colour; messageTicks = 30;
    }

    private static void decrementMessageTimer() { --messageTicks; }

    private static void drawBlinkingMessage(Graphics g) {
        if (messageTicks < 0) { return; }

        // Blinks with an 8-tick period, visible while the low three bits of messageTicks are under
        // 4, centred at 120,80.
        if (((messageTicks & 7)) < 4) { GameScreen.headerBox.setPalette(messageColor); GameScreen.headerBox.drawString(g, messageText, 120, 80, 3);
        GameScreen.headerBox.setPalette(0); }
    }

    private static int chooseAction() {
        int index;

        // In siege mode the player's kills are both the recorded score and the lookup value.
        if (isSiegeMode) { index = BattleScene.roundScores[0] = killCounts[0]; }

        else { BattleScene.roundScores[0] = BattleScene.elapsed; index = 3 - findSelfRank(); } return BattleScene.findSegment(index, BattleScene.offsets);
    }

    private static int findSelfRank() {
        // Position of the selected unit in sortOrder, 0 for the leader; 0 is also returned if it
        // is absent.
        for (int i = 0; i < 4; i++) { if (sortOrder[i] == selected) return i; }

        return 0;
    }

    // bubble sort: finished units by arrival tick, the rest by route progress and then by angle around the start point
    private static void sortUnitsByRank() {
        // The angle tie-break is measured around the start cell, converted to shifted units to
        // match posX and posY.
        int goalX = startCell[0]; int goalY = startCell[1];

        for (int i = 0; i < 4; i++) {
        boolean sorted = true;

        for (int j = 0; j < 3 - i; j++) {
        int idx1 = sortOrder[j], idx2 = sortOrder[j + 1];
        int angle1 = GameBase.angleOf(posX[idx1] - (goalX << 8), posY[idx1] - (goalY << 8));
        int angle2 = GameBase.angleOf(posX[idx2] - (goalX << 8), posY[idx2] - (goalY << 8));

        // Swap if the second unit has finished and the first has not, if both finished and the
        // second arrived earlier, or if both are running and the first has passed fewer waypoints.
        if (unitState[idx1] != 1 && unitState[idx2] == 1 || (unitState[idx1] == 1 && unitState[idx2] == 1 && arrivalTick[idx2] < arrivalTick[idx1]) ||

        (unitState[idx1] != 1 && unitState[idx2] != 1 && routeIndex[idx1] < routeIndex[idx2]) || (unitState[idx1] != 1 && unitState[idx2] != 1 && routeIndex[idx1] == routeIndex[idx2] &&

        GameScreen.scaleCos(100, (angle2 - angle1)) < 0)) { sortOrder[j] = idx2; sortOrder[j + 1] = idx1; sorted = false; }
        }

        // A pass with no swaps means the order is final, so the sort stops early.
        if (sorted) return;
        }
    }

    private static void drawUnits(Graphics g) {
        // isSiegeMode is passed as isPlayable, so health bars appear only in siege mode.
        for (int i = 0; i < side.length; i++) { drawUnit(g, i, cameraX, cameraY, isSiegeMode); } if ((BattleScene.cellIndex) == 3) { markers[3].drawAt(g, cameraX, cameraY); markers[3].update(); } }

    private static void releaseUnitArrays() { mass = null; knockedBack = null;       unitState = null; checkpointIndex = null;       routeIndex = null;

        warned = null; aggressionChance = null;       lastAttackerId = null;       health = null; hitFlashFrames = null;       attackPower = null;       targetLockTimer = null; targetId = null;       side = null; unitKind = null; prevX = null;       prevY = null; posX = null;

        posY = null; radius = null; speed = null;       speedScale = null;       burstShots = null; attackCooldown = null;       refillTimer = null;       exhaustion = null; dodgeTimer = null;       dodgeDir = null;       sightRange = null;       trailCount = null;       trailX = null;       trailY = null;

        velX = null; velY = null; dispX = null;       dispY = null; heading = null; turnCooldown = null;       blockTimer = null;       buffs = null;

        damageTakenBonus = null;       shotSpeed = null; chargeMax = null;       chargeMin = null; bodySprites = null; collisionSprites = null;       mountedBodies = null; unitSprites = trailSprites = mountSprites = null;       arrivalTick = null;
    }

    private static void placeUnits() {
        // Every slot is freed first, and each spawnUnit call then fills the lowest free slot;
        // spawnUnit leaves a slot empty if it finds no clear waypoint.
        if (isSiegeMode) { for (int i = 0; i < side.length; i++) { unitState[i] = -1;
        spawnUnit(); } }

        else {
            // Unit i goes to start spot i; index 0 runs last, and initUnit makes it the selected
            // unit.
            for (int i = 3; i >= 0; i--) {
                GameScreen.pointBuffer = startSpots[i]; placeUnitAt(i, GameScreen.pointBuffer);
            }
        }
    }

    /**
     * Converts a rectangle {x, y, w, h} to its centre, e.g. {100, 40, 20, 10} gives 110,45.
     */
    private static void placeUnitAt(int index, int[] r) { initUnit(index, r[0] + (r[2] >> 1), r[1] + (r[3] >> 1)); }

    private static void initUnit(int index, int cx, int cy) {
        // side is the slot index, and the position is stored shifted left by 8.
        side[index] = index; aggressionChance[index] = levelParams[0]; resetUnit(index); setPosition(index, cx << 8, cy << 8);
        attackPower[index] = levelParams[13]; int minSpeed = levelParams[9];
        int maxSpeed = levelParams[10]; if (isSiegeMode) { minSpeed = levelParams[11]; maxSpeed = levelParams[12]; }

        // The player gets the top mass levelParams[5] and a fixed speed; other units get a random
        // mass from levelParams[6] to [5] and, in siege mode, a random speed.
        if (isPlayerUnit(index)) { selected = index; mass[index] = levelParams[5]; speed[index] = isSiegeMode ? maxSpeed : minSpeed; } else { mass[index] = GameBase.randomRange(levelParams[6], levelParams[5]); speed[index] = isSiegeMode ? GameBase.randomRange(minSpeed, maxSpeed) : minSpeed;
        }

        arrivalTick[index] = -1;
    }

    private static void resetUnit(int index) {
        routeIndex[index] = 0; checkpointIndex[index] = 0; dispY[index] = dispX[index] = velY[index] = velX[index] = 0;

        // Heading 270 is the facing every unit starts or respawns with; burstShots starts full at
        // 5.
        heading[index] = 270; blockTimer[index] = turnCooldown[index] = 0; burstShots[index] = 5; hitFlashFrames[index] = targetLockTimer[index] = exhaustion[index] = refillTimer[index] = attackCooldown[index] = dodgeTimer[index] = 0;

        unitState[index] = 0; warned[index] = false; lastAttackerId[index] = -1;
        // buffs[index][0] = -1 marks no active buff, and a zero amount makes any leftover type
        // harmless.
        targetId[index] = -1; buffs[index][0] = -1; buffs[index][2] = 0;

        setCombatStats(index);       updateSpriteFrame(index);
    }

    private static void setCombatStats(int index) {
        // Default stats: arrow speed 6, a 5 percent bonus to damage taken, charge 10 to 20 and
        // full health 100.
        shotSpeed[index] = 6; damageTakenBonus[index] = 5; chargeMin[index] = 10; chargeMax[index] = 20;
        health[index] = 100;
    }

    // unit lifecycle: drawing, physics, movement, collision, spawning, and combat

    private static void allocateUnits(int count) {
        mass = new int[count];       knockedBack = new boolean[count];       checkpointIndex = new int[count]; unitState = new int[count]; routeIndex = new int[count];

        warned = new boolean[count];       aggressionChance = new int[count]; lastAttackerId = new int[count];       health = new int[count];       hitFlashFrames = new int[count];       attackPower = new int[count];

        targetLockTimer = new int[count]; targetId = new int[count];       side = new int[count]; unitKind = new int[count]; prevX = new int[count]; prevY = new int[count]; posX = new int[count]; posY = new int[count];

        radius = new int[count]; speed = new int[count]; speedScale = new int[count];       burstShots = new int[count]; attackCooldown = new int[count]; refillTimer = new int[count]; exhaustion = new int[count]; dodgeTimer = new int[count]; dodgeDir = new int[count]; sightRange = new int[count]; trailCount = new int[count];

        trailX = new int[count][]; trailY = new int[count][]; velX = new int[count]; velY = new int[count]; dispX = new int[count]; dispY = new int[count]; heading = new int[count];

        turnCooldown = new int[count]; blockTimer = new int[count]; buffs = new int[count][];       damageTakenBonus = new int[count]; shotSpeed = new int[count];

        chargeMin = new int[count]; chargeMax = new int[count]; bodySprites = new Sprite[count]; collisionSprites = new Sprite[count]; mountedBodies = new Sprite[count];

        // Slots start free, so siege spawns can claim them and draw and update loops skip them.
        for (int i = 0; i < unitState.length; i++) { unitState[i] = -1; } arrivalTick = new int[count];
    }

    private static void killUnit(int index, int killerIndex) {
        // The state check stops a second kill of a dying unit from awarding another kill; the body
        // is hidden and the mount plays death sequence 1.
        if (unitState[index] == 1) return; bodySprites[index].setSequence(-1, -1);       mountedBodies[index].playSequence(1, 1, true); unitState[index] = 1;

        // Kills are credited to the killer's slot, and the player gets a score popup at the
        // victim's screen position.
        if (killerIndex >= 0) killCounts[killerIndex]++; if (killerIndex == selected) BattleScene.addPopup(1, (posX[index] >> 8) - cameraX, (posY[index] >> 8) - cameraY);

        GameScreen.playSound(57, 1);
    }

    private static void updateSpriteFrame(int index) {
        // Only active units change facing, so a dying unit keeps its last frame.
        if (unitState[index] != 0) return;

        // Maps the 30-degree sector to one of 12 sequences: heading 100 is sector 90, giving 3.
        int headingIndex = headingSector(index) * 12 / 360;

        int mountedOffset = 0;
        // Enemy riders use the second set of 12 body sequences, and the mount uses sequences 7
        // onward.
        if (unitKind[index] == 1 && !isPlayerUnit(index)) mountedOffset += 12;

        bodySprites[index].loopSequence(mountedOffset + headingIndex);
        if (unitKind[index] == 1) mountedBodies[index].loopSequence(7 + headingIndex);
    }

    private static void updatePhysics(int index) {
        // While blocked, all motion is zeroed and no thrust is applied.
        if (blockTimer[index] > 0) { dispY[index] = dispX[index] = 0; velY[index] = velX[index] = 0; return; }
        int sinIndex = GameBase.toTableIndex(heading[index]); int newSpeed = speed[index];
        // A type-0 buff adds its amount to this tick's thrust.
        if (buffs[index][1] == 0) { newSpeed += buffs[index][2]; }

        // Thrust is split along the heading with the sine and cosine tables.
        if (exhaustion[index] > 40) newSpeed *= 3; dispX[index] = GameScreen.scaleSin(newSpeed, sinIndex); dispY[index] = GameScreen.scaleCos(newSpeed, sinIndex);

        // Velocity gains thrust, then keeps speedScale percent: with thrust 200 and scale 85 it
        // goes 170, 314 and settles near 200 × 85 / 15 ≈ 1133.
        velX[index] += dispX[index]; velY[index] += dispY[index]; velX[index] = (velX[index] * (speedScale[index])) / 100; velY[index] = (velY[index] * (speedScale[index])) / 100;
    }

    private static void updateUnit(int index) {
        boolean stateDone = false;

        switch (unitState[index]) {
        // A knocked-back unit skips thrust for exactly one tick, and the flag is cleared.
        case 0: if (knockedBack[index]) knockedBack[index] = false;
                else updatePhysics(index); switch (unitKind[index]) {

        // The player's unit steers by input, so only the others follow the route; every third
        // tick, when searchTimer is 0, a still-active rider scans for targets.
        case 1: if (index != selected) updateRoute(index);

                if (unitState[index] == 0 && searchTimer == 0) { handleEvent(5, index, -1); } break;
        } break;

        case 1: switch (unitKind[index]) {
        // A dying rider's slot is freed only after its mount's death sequence finishes, which lets
        // spawnUnit reuse it; units of kind 0 stay in state 1.
        case 1: stateDone = mountedBodies[index].isSequenceDone(); break;
        } if (stateDone) { bodySprites[index].setSequence(-1, -1); unitState[index] = -1; } break;
        }

        // Every unit that is not free moves, finished or dying ones included, and the old position
        // is kept for resolveTerrain.
        prevX[index] = posX[index]; prevY[index] = posY[index]; posX[index] += velX[index]; posY[index] += velY[index];

        if (turnCooldown[index] > 0) turnCooldown[index]--; if (blockTimer[index] > 0) blockTimer[index]--; if (hitFlashFrames[index] > 0) --hitFlashFrames[index]; if (attackCooldown[index] > 0) attackCooldown[index]--;

        // The dodge turns only while dodgeTimer is above 60, but the timer keeps counting down to
        // zero after that.
        if (exhaustion[index] > 0) exhaustion[index]--; if (dodgeTimer[index] > 0) { if (dodgeTimer[index] > 60) turnUnit(index, dodgeDir[index]); dodgeTimer[index]--; }

        // Refills five shots on the tick the refill timer reaches zero.
        if (refillTimer[index] > 0 && --refillTimer[index] == 0) {
        burstShots[index] = 5; }

        // When the target lock runs out the unit can reacquire, and when the buff runs out its id
        // and amount are cleared.
        if (targetLockTimer[index] > 0 && --targetLockTimer[index] == 0) { targetId[index] = -1; } if (buffs[index][3] > 0 && --buffs[index][3] == 0) { buffs[index][0] = -1; buffs[index][2] = 0; } }

    /**
     * Length of the velocity vector, used as the base arrow launch speed.
     */
    private static int speedMagnitude(int i) { return GameScreen.distance(0L, 0L, velX[i], velY[i]); }

    private static void setTarget(int i, int targetIndex) {
        // Ignores -1 and the current target, so repeated sightings do not restart the 60-tick
        // lock.
        if (targetIndex == -1 || targetIndex == targetId[i]) return; targetId[i] = targetIndex; targetLockTimer[i] = 60;
    }

    /**
     * True when a unit has no target and is not dodging; it then looks for targets.
     */
    private static boolean isUnengaged(int index) { return targetId[index] == -1 && dodgeTimer[index] == 0; }

    /**
     * Unit 0 is the player's: initUnit makes it selected, and its kills are the siege score.
     */
    private static boolean isPlayerUnit(int index) { return index == 0; }

    private static void drawUnit(Graphics g, int index, int rx, int ry, boolean isPlayable) {
        // flashing is true on one frame in three of the hit-flash countdown.
        int screenX = (posX[index] >> 8) - rx; int screenY = (posY[index] >> 8) - ry; boolean flashing = hitFlashFrames[index] % 3 > 1; boolean visible = true;

        // During a hit flash, non-player units disappear on every third frame, while the player
        // stays visible.
        if (flashing && !isPlayerUnit(index)) visible = false;

        if (visible) {
        if (unitKind[index] == 1) {
        // During the battle, while effects are still running, the player's rider flashes palette 1
        // on ticks where tick % 8 is above 4.
        if (isPlayerUnit(index) && !BattleScene.allEffectsDone() && GameScreen.currentState == 3) {
        if ((BattleScene.tick % 8) > 4) { bodySprites[index].setPalette(1); } }

        mountedBodies[index].setPosition(screenX, screenY); mountedBodies[index].draw(g); mountedBodies[index].update();       mountedBodies[index].setPalette(0); } else {
        // Foot units use palette 1 for the player and 0 for the others, and the player also
        // flashes palette 2 under the same timing.
        bodySprites[index].frameSet.setPalette(isPlayerUnit(index) ? 1 : 0); if (!BattleScene.allEffectsDone() && (GameScreen.currentState == 3) && (BattleScene.tick % 8) > 4 && isPlayerUnit(index)) {
        bodySprites[index].setPalette(2); } }

        // The frame set palette is restored after drawing because all units share one frame set.
        bodySprites[index].setPosition(screenX, screenY);       bodySprites[index].draw(g);       bodySprites[index].update(); bodySprites[index].frameSet.setPalette(unitKind[index] == 1 ? 0 : isPlayerUnit(index) ? 1 : 0);

        }

        // A free slot gets no health bar, trail or effect.
        if (unitState[index] == -1) { return; }

        boolean drawBar = isPlayable && health[index] > 0;

        if (drawBar) { Sprite2 sf = bodySprites[index].frameSet; int w = sf.getFrameWidth(161); int h = sf.getFrameHeight(161);
        // The bar is drawn h × 4 above the top of the body, and its filled width scales with
        // health: health 50 on a 30-pixel bar fills 15.
        int x = screenX - (w >> 1); int y0 = screenY - radius[index] - (h * 4); int d = (health[index] * w) / 100;

        // The player's bar uses frames 161 and 162, and other units use 163 and 164.
        int bgFrame = 163, fgFrame = 164; if (isPlayerUnit(index)) {
        bgFrame = 161; fgFrame = 162; }

        sf.drawFrame(g, bgFrame, x, y0, 0); g.setClip(x, y0, d, h);
        // The clip limits the foreground frame to the health width and is then reset to the full
        // screen; riders draw no trail.
        sf.drawFrame(g, fgFrame, x, y0, 0); g.setClip(0, 0, 240, 320); } if (unitKind[index] == 1) return; int n = sideSpriteOffset((index));

        // the trail ring buffer holds the last six recorded positions
        trailSprites.setPalette(side[index] / 2 % 2); for (int state = 0, count = (trailCount[index]); ++state < 6 && --count > 0;) {
        // The loop draws up to five slots, starting one before the newest (trailCount % 6) and
        // moving backwards, e.g. trailCount 3 draws slots 2 and 1.
        int si = count % 6;
        int tx = (trailX[index][si] >> 8) - rx, ty = (trailY[index][si] >> 8) - ry; trailSprites.drawFrame(g, n + si, tx, ty, 0); }

        // The bump effect plays on top of the trail only while its sequence is running.
        trailSprites.setPalette(0); if (!collisionSprites[index].isSequenceDone()) { collisionSprites[index].update(); collisionSprites[index].drawAt(g, rx, ry); }
    }

    private static int sideSpriteOffset(int i) {
        // Odd sides use trail frames 6 to 11, and even sides use 0 to 5.
        return 0 + (side[i] % 2) * 6;
    }

    private static boolean canAttack(int i) {
        // A unit can fire only when active, with shots left and no cooldown remaining.
        if (unitState[i] != 0) return false; if (burstShots[i] <= 0) return false; return attackCooldown[i] <= 0;
    }

    private static void tryAttack(int actorIndex, int arrowIndex) {
        // Reaction to a near miss: the player never reacts, and others react half the time.
        if (isPlayerUnit(actorIndex) || GameBase.randomRange((0), 100) >= 50) { return; }
        // A wounded unit below 33 health dodges half the time instead of locking onto the shooter.
        if (health[actorIndex] < 33 && GameBase.randomRange((0), (0) + 100) < 50) { startDodge(actorIndex);
        return; }

        setTarget(actorIndex, arrowShooter[arrowIndex]);
    }

    private static void applyHit(int index, int arrowIndex) {
        // The hit flash runs 20 ticks whatever the damage.
        hitFlashFrames[index] = (20); reduceHealth(index, arrowDamage[arrowIndex]);

        if (health[index] < 0) { health[index] = (0); } else {
        // A surviving non-player unit dodges half the time after being hit.
        if (isPlayerUnit(index) || GameBase.randomRange((0), (0) + 100) >= 50) return; startDodge(index);
        }
    }

    private static void takeHit(int index, int attackerIndex) {
        // Collision damage is random between 0 and 33 before the damage-taken scaling in
        // reduceHealth.
        reduceHealth(index, GameBase.randomRange((0), (33)));

        // The attacker's lastAttackerId is set to the side of the unit it struck, provided the
        // attacker is still active.
        hitFlashFrames[index] = (20); if (health[index] < 0) { health[index] = (0); } else if (unitState[attackerIndex] == 0) lastAttackerId[attackerIndex] = side[index];

        GameScreen.playSound(56, 1);
    }

    /**
     * Damage is scaled by the victim's damageTakenBonus plus any type-2 buff, as a percentage on top of
     * 100. For example, 20 damage with bonus 5 gives 21. Health never goes below 0.
     */
    private static void reduceHealth(int index, int damage) {
        int power = damageTakenBonus[index]; if (buffs[index][1] == 2) power += buffs[index][2];
        health[index] = Math.max(0, health[index] - damage * (power + 100) / 100);
    }

    private static boolean isInFiringArc(int angle) {
        // True when scaleSin of the relative angle exceeds 75, a narrow cone around the direction
        // that gives the sine table's peak.
        return GameScreen.scaleSin(100, angle) > 75;
    }

    private static void setBuff(int index, int[] effect) {
        // Copies the whole preset, including its duration in index 3, which updateUnit counts
        // down.
        buffs[index][0] = effect[0]; buffs[index][1] = effect[1]; buffs[index][2] = effect[2]; buffs[index][3] = effect[3];
    }

    /**
     * Turns are applied only while dodgeTimer is above 60, so at most three ticks of 30-degree
     * turns, further limited by turnDelay.
     */
    private static void startDodge(int index) {
        dodgeTimer[index] = 63; dodgeDir[index] = GameBase.randomRange((0), 100) < 50 ? 30 : -30;
    }

    /**
     * markDead zeroes health, so the check in handleEvent case 2 always leads to killUnit.
     */
    private static void markDead(int i) { health[i] = 0; hitFlashFrames[i] = 20; }

    private static void updateRoute(int index) {
        // An idle unit first looks for a target in sight, then steers toward the waypoint after
        // the one it last passed.
        if (isUnengaged(index)) { reacquireTarget((index)); } int[] nextPt = wrapWaypoint(routeIndex[index] + 1);

        steerAlongPath(nextPt, index, posX[index] >> 8, posY[index] >> 8);
    }

    private static void reacquireTarget(int i) {
        // Every other unit within sightRange is passed to setTarget, so the last match in slot
        // order is the one kept.
        int px = posX[i] >> 8, py = posY[i] >> 8; for (int j = 0; j < side.length; j++) { if (j == i) continue;

        int cx = posX[j] >> 8, cy = posY[j] >> 8;
        int d = GameScreen.distance(px, py, cx, cy);

        if (sightRange[i] > d) { setTarget(i, j); }
        }
    }

    private static void handleEvent(int eventType, int first, int second) {
        switch (eventType) {
        // Event 2, a rider striking a wall, kills the rider with no killer credited.
        case 2: { /* unit hit a wall: first = unit */ markDead(first);

                GameScreen.playSound(57, 1); if (health[first] <= 0) { killUnit(first, -1); } break; }

        case 3: { /* unit killed by an arrow: first = arrow, second = unit */
                // The kill is credited to the side of the arrow's shooter.
                int attackerIndex = side[arrowShooter[first]]; killUnit(second, attackerIndex); GameScreen.playSound(57, 1);       return; }

        case 1: { /* two units collided: first, second = units */
                // Both units damage each other, and each kill is credited to the other unit.
                takeHit(first, second); takeHit(second, first); if (health[second] <= 0) { killUnit(second, first); }

        if (health[first] <= 0) { killUnit(first, second); } break; }

        case 4: { /* arrow passed near a unit: first = arrow, second = unit */
                int d = GameScreen.distance(posX[second] >> 8, posY[second] >> 8, arrowX[first] >> 8, arrowY[first] >> 8);

        // Counts as a near miss only within the unit's sightRange; the player also gets a warning
        // message.
        if (d < sightRange[second]) {

        if (second == selected) showMessage(GameScreen.getString(232), 1);
        tryAttack(second, first); return;
        } break; }

        case 5: { /* unit looks for nearby targets: first = unit */
                for (int i = 0; i < side.length; i++) {
        // Both units must be active for the scan to consider the pair.
        if (first != i && unitState[first] == 0 && unitState[i] == 0) {
                int d;

        // Range is the scanner's radius plus the other unit's sight: 19 + 114 = 133 pixels with
        // the defaults.
        if ((d = GameScreen.distance(posX[first] >> 8, posY[first] >> 8, posX[i] >> 8, posY[i] >> 8)) < radius[first] + sightRange[i]) {

        // Warns the player when a nearby unit is below 33 health.
        if (first == selected && health[i] < 33) showMessage(GameScreen.getString(231), 1);
        int currentHeading = GameBase.toTableIndex(heading[first]);

        // The bearing to the other unit is taken relative to the scanner's heading, so only units
        // roughly ahead are fired at.
        if (isInFiringArc((GameBase.angleOf((posX[i] >> 8) - (posX[first] >> 8), (posY[i] >> 8) - (posY[first] >> 8)) - currentHeading))) {

        if (i == selected) { showMessage(GameScreen.getString(230), 1); }

        // AI units fire, and take the unit as their target if idle; they always retarget when the
        // unit is the player.
        if (first != selected) { tryFireArrow(first); if (isUnengaged(first) || i == selected) { setTarget(first, i); }
        } } } }
        } break; }

        case 6: { /* arrow checks for hits: first = arrow */
                for (int i = 0; i < side.length; i++) { int d;

        // Active units other than the shooter are tested, and the first hit ends the scan.
        if (unitState[i] == 0 && arrowShooter[first] != i) {
        if ((d = GameScreen.distance(arrowX[first] >> 8, arrowY[first] >> 8, posX[i] >> 8, posY[i] >> 8)) < radius[i] + arrowRadius[first]) {
        handleEvent(0, first, i); return;
        } }
                } break; }

        // arrow hit a unit: first = arrow, second = unit
        case 0: { arrowHitUnit[first] = second; applyHit(second, first); startImpact(first, true); if (health[second] <= 0) { handleEvent((3), first, arrowHitUnit[first]); }

                GameScreen.playSound(56, 1); return; }
        }
    }

    private static void tryFireArrow(int actorIndex) {
        // Fires only when a free arrow slot exists and canAttack allows it.
        int arrowIndex; if ((arrowIndex = (GameScreen.indexOf(arrowState, -1))) == -1 || !canAttack(actorIndex)) return;

        tickAttackCooldown(actorIndex);

        // Power is random from chargeMin to chargeMax, and a type-1 buff adds to it.
        int power = GameBase.randomRange((chargeMin[actorIndex]), ((chargeMax[actorIndex]) + 1));
        if (buffs[actorIndex][1] == 1) { power += buffs[actorIndex][2]; }

        // speedVal becomes the arrow's arc speed, with shotSpeed 6 unless a type-4 buff adds to
        // it.
        int speedVal = shotSpeed[actorIndex]; if (buffs[actorIndex][1] == 4) { speedVal += buffs[actorIndex][2]; }

        launchArrow((arrowIndex), (actorIndex), power, speedVal);
        GameScreen.playSound(28, 1);
    }

    /**
     * The selected unit never runs out of shots or waits. Other units pause after burstShots shots:
     * refillTimer is set to 1, and updateUnit refills burstShots to 5 on the next tick.
     */
    private static void tickAttackCooldown(int i) {
        if (!canAttack(i)) return;
        // The player's shots are reset to 100 each time, with no cooldown or refill pause.
        if (i == selected) { burstShots[i] = 100; attackCooldown[i] = 0; refillTimer[i] = 0; return; }

        if (--burstShots[i] == 0) refillTimer[i] = 1;

        // The cooldown is recoveryTime scaled by a type-3 buff percentage: recovery 5 with buff 40
        // gives 5 × 140 / 100 = 7.
        int cooldown = recoveryTime; if (buffs[i][1] == 3) { cooldown = (cooldown * (100 + buffs[i][2])) / 100; } attackCooldown[i] = cooldown;
    }

    /**
     * The arrow starts radius + bodyPadding pixels ahead of the shooter, 19 + 20 = 39 px with the
     * radius set in initUnitSprite. arrowShooter records the shooter, so hit tests skip it and
     * kills are credited to its side.
     */
    private static void launchArrow(int arrowIndex, int sourceIndex, int damage, int speedVal) {
        // The initial sequence is 78 for the player and 81 for others; updateArrow then keeps
        // setting the frame from side and height.
        arrowSprites[arrowIndex] = new Sprite(unitSprites, 0, 0, 2); int markerFrame = isPlayerUnit(sourceIndex) ? 78 : 81; arrowSprites[arrowIndex].loopSequence(markerFrame);

        // The impact sprite is made from mountSprites.
        impactSprites[arrowIndex] = new Sprite(mountSprites, 0, 0, 2);

        // The launch direction is the heading snapped to its 30-degree sector.
        int currentHeading = GameBase.toTableIndex(headingSector(sourceIndex));
        int d = radius[sourceIndex] + bodyPadding;

        arrowX[arrowIndex] = posX[sourceIndex] + (GameScreen.scaleSin(d, currentHeading) << 8); arrowY[arrowIndex] = posY[sourceIndex] + (GameScreen.scaleCos(d, currentHeading) << 8);
        // The arrow's hit radius copies the shooter's radius; its ground speed is the shooter's
        // current speed plus the launch boost.
        arrowProgress[arrowIndex] = 1;       arrowRadius[arrowIndex] = radius[sourceIndex]; int s = speedMagnitude(sourceIndex) + GameBase.randomRange(launchBoostMin, launchBoostMax);

        arrowStepX[arrowIndex] = GameScreen.scaleSin(s, currentHeading);
        arrowStepY[arrowIndex] = GameScreen.scaleCos(s, currentHeading); arrowSpeed[arrowIndex] = speedVal;       arrowDamage[arrowIndex] = damage; arrowShooter[arrowIndex] = sourceIndex; arrowState[arrowIndex] = 0;
    }

    private static void updateArrow(int arrowIndex) {
        switch (arrowState[arrowIndex]) {
        case 0: {
                // The arc speed drops by 1 before it is added: with speed 6, the height goes 1, 6,
                // 10, 13, 15, 16, 16, 15, ... and lands after 12 ticks.
                arrowSpeed[arrowIndex]--;
                arrowX[arrowIndex] += arrowStepX[arrowIndex];
                arrowY[arrowIndex] += arrowStepY[arrowIndex];
                arrowProgress[arrowIndex] += arrowSpeed[arrowIndex];

                int sideColour = side[arrowShooter[arrowIndex]] % 2;
                // The frame rises with height, capped at 2: height 13 gives 78 + 2 = 80, and odd
                // sides add 3.
                int baseFrame = 78 + GameBase.min(2, arrowProgress[arrowIndex] / 6);
                int frame = baseFrame + sideColour * 3; if (arrowSprites[arrowIndex].sequence != frame) {
                arrowSprites[arrowIndex].loopSequence(frame); }

                // The hit check only runs on ticks where hitCheckTimer has just reached zero.
                if (hitCheckTimer == 0) { handleEvent(6, arrowIndex, -1); return; }

        break; }

        // When the impact sequence finishes, the slot is freed for reuse.
        case 1: if (impactSprites[arrowIndex].isSequenceDone()) { arrowState[arrowIndex] = -1; } break;
        }
    }

    private static void drawArrows(Graphics g) {
        // Afterimages are drawn before the arrows so the arrows stay on top.
        drawProjectiles(g, cameraX, cameraY);

        for (int i = 0; i < arrowState.length; i++) {
        switch (arrowState[i]) {
        // An afterimage is recorded each drawn frame while the arrow flies.
        case 0: recordParticle(i);

                arrowSprites[i].setPosition(arrowX[i] >> 8, arrowY[i] >> 8); arrowSprites[i].drawAt(g, cameraX, cameraY); arrowSprites[i].update();

        break;

        case 1: impactSprites[i].setPosition(arrowX[i] >> 8, arrowY[i] >> 8); impactSprites[i].drawAt(g, cameraX, cameraY); impactSprites[i].update();
        break;
        }
        }
    }

    private static void recordParticle(int arrowIndex) {
        // A new afterimage starts at full alpha 255 with the arrow's current frame and pixel
        // position.
        particleBuffer[(particleCursor + 0)] = 255; particleBuffer[(particleCursor + 1)] = (short) arrowSprites[arrowIndex].getFrameId();

        particleBuffer[(particleCursor + 2)] = (short) (arrowX[arrowIndex] >> 8);
        particleBuffer[(particleCursor + 3)] = (short) (arrowY[arrowIndex] >> 8); particleCursor += 4;

        // Wraps at the 120-short end, overwriting the oldest record.
        if ((particleCursor >= particleBuffer.length)) particleCursor = 0;
    }

    private static void fadeParticles() {
        for (int i = 0; i < particleBuffer.length; i += 4) {
        // Halves alpha on each arrow update, so 255 fades out after eight updates: 127, 63, 31,
        // 15, 7, 3, 1, 0.
        if (particleBuffer[(i + 0)] > 0) { particleBuffer[(i + 0)] >>= 1; }
        }
    }

    private static void updateArrows() {
        for (int i = 0; i < arrowState.length; i++) {
        if (arrowState[i] == -1) { continue; }

        boolean hit = false; updateArrow(i); int arrowTileX = arrowX[i] >> 8, arrowTileY = arrowY[i] >> 8;

        // The landing tests run only for an arrow still flying whose height has reached 0 or
        // below.
        if (arrowState[i] == 0 && arrowProgress[i] <= 0) {

        for (int j = 0; j < side.length; j++) {
        if (unitState[j] == 0 && arrowShooter[i] != j) {
        int d;
        // A landing inside the combined radii is a hit; otherwise landing within a unit's
        // sightRange is a near miss for that unit.
        if ((d = GameScreen.distance(arrowTileX, arrowTileY, posX[j] >> 8, posY[j] >> 8)) < ((0) + (radius[j]) + (arrowRadius[i]))) {
        handleEvent(0, i, j); hit = true;
        } else if (d < (sightRange[j])) { handleEvent(4, i, j); }
        } }

        // With no hit, the arrow lands on magenta fast ground with impact sequence 3, and anywhere
        // else with sticky sequence 2.
        if (!hit) { int terrain = sampleTerrain(arrowTileX, arrowTileY); startImpact(i, terrain != 0x00ff00ff); }
        } }

        fadeParticles();
    }

    private static void startImpact(int arrowIndex, boolean sticky) {
        // Sequence 2 is used for sticky hits and 3 otherwise; both play once, and updateArrow
        // frees the slot afterwards.
        int sequence = sticky ? 2 : 3; impactSprites[arrowIndex].playSequence(sequence, (1), true);

        arrowState[arrowIndex] = 1;
    }

    private static void resetArrowStates() { for (int i = 0; i < arrowState.length; i++) { arrowState[i] = -1; } }

    private static void allocateArrows(int count) {
        arrowSprites = new Sprite[count];       impactSprites = new Sprite[count];       arrowX = new int[count];       arrowY = new int[count]; arrowProgress = new int[count];

        arrowStepX = new int[count]; arrowStepY = new int[count];       arrowSpeed = new int[count]; arrowDamage = new int[count];       arrowRadius = new int[count];       arrowState = new int[count]; arrowShooter = new int[count];       arrowHitUnit = new int[count];
    }

    private static void releaseArrays() {
        arrowSprites = null;       impactSprites = null;       arrowProgress = null;       arrowY = null;
        arrowX = null;       arrowSpeed = null; arrowStepY = null;       arrowStepX = null;       arrowDamage = null;       arrowRadius = null;       arrowState = null;       arrowHitUnit = null;       arrowShooter = null;
    }

    // countdowns that pace the unit target checks and the arrow hit checks

    static int searchTimer, hitCheckTimer;

    private static void updateTimers() {
        // Counters drop first, so the units and arrows below see 0 on the check tick; arrows move
        // only in siege mode.
        if (searchTimer > 0) --searchTimer; if (hitCheckTimer > 0) --hitCheckTimer; if (isSiegeMode) updateArrows();       tickUnits();

        // The counters reset after the checks; in the race, steering and lap progress in moveUnits
        // follow the terrain and collision pass.
        if (searchTimer <= 0) searchTimer = 3; if (hitCheckTimer <= 0) hitCheckTimer = 3; applySteering(); if (!isSiegeMode) moveUnits();

        // The effects follow unit 0's screen position, above it in siege mode and below it in the
        // race.
        int px = (posX[0] >> 8) - cameraX; int py = (posY[0] >> 8) - cameraY; BattleScene.moveEffect(0, px, py);

        if (isSiegeMode) BattleScene.moveEffect(2, px, py - 60); else BattleScene.moveEffect(1, px, py + 30);
    }

    // steering, path-following, spawning, collision resolution, physics movement, and event handling

    private static void handlePlayerInput() {
        // Input stops once the siege has set ready near its end.
        if (BattleScene.ready) return; int turnInput = 0;

        // Only riders, which exist in siege mode, can fire with action 4.
        switch (unitKind[selected]) { case 1: if (GameScreen.isActionPressed(4)) { tryFireArrow(selected); BattleScene.spawnEffect(2); } break; }

        // Holding action 3 turns +30 degrees and action 2 turns -30; turnUnit's cooldown limits
        // how often either applies.
        if (GameScreen.isActionHeld(3)) turnInput = 30; else if (GameScreen.isActionHeld(2)) { turnInput = -30;
        } if (turnInput != 0) {
        turnUnit(selected, turnInput);
        BattleScene.spawnEffect(0); BattleScene.spawnEffect(1); }
    }

    private static void moveUnits() {
        // Trails record every third tick of elapsed.
        boolean doRecordTrail = (BattleScene.elapsed % 3) == 0;

        for (int index = (0); index < side.length; index++) {
        if (unitState[index] == -1) { continue; }

        int posXTile = posX[index] >> 8, posYTile = posY[index] >> 8;

        // Both neighbours are checked, so moving backwards through the previous waypoint undoes
        // progress.
        int[] nextPt = wrapWaypoint(routeIndex[index] + 1), prevPt = wrapWaypoint(routeIndex[index] - 1);

        steerAlongPath(nextPt, index, posXTile, posYTile);

        if (reachedPoint((nextPt), posXTile, posYTile)) {
        int segmentIdx;

        routeIndex[index]++;       warned[index] = false;

        // Laps are routeIndex / waypoints.length: with 8 waypoints, routeIndex 32 gives 4, the
        // finish, and the first arrival tick is recorded.
        if ((segmentIdx = routeIndex[index] / waypoints.length) == 4) {
        unitState[index] = 1;       if (arrivalTick[index] < 0) arrivalTick[index] = BattleScene.elapsed;
        if (index == selected && !isSiegeMode) markReachedGoal();
        } else if (segmentIdx > checkpointIndex[index]) {
        // At each new lap the player sees the laps left, using string 149 when more than one
        // remains and 148 for the last.
        checkpointIndex[index] = segmentIdx; if (index == selected) { showMessage(GameScreen.replaceLocalized((4 - checkpointIndex[selected]) > 1 ? 149 : 148, "{N}", String.valueOf(4 - checkpointIndex[selected])), 1); }
        }

        } else if (reachedPoint((prevPt), posXTile, posYTile)) {
        // Stepping back into the previous waypoint lowers routeIndex, so reversing earns no
        // progress.
        routeIndex[index]--;
        }

        if (doRecordTrail) { recordTrail(index); }
        }
    }

    private static void markReachedGoal() {
        finishTimer = 8;
    }

    private static void tickUnits() {
        // Player input is read before any unit updates, so turns and shots apply this tick.
        handlePlayerInput();
        for (int i = 0; i < side.length; i++) {         if (unitState[i] == -1) { continue; }
        updateUnit(i); }
    }

    private static void applySteering() { for (int i = 0; i < side.length; i++) {         if (unitState[i] == -1) { continue; }
        updateSteering(i); } }

    /**
     * Bounds come first, then terrain, then unit collisions, each correcting the position left by
     * the step before.
     */
    private static void updateSteering(int index) { clampToBounds(index);       resolveTerrain(index);       resolveCollisions((index)); }

    private static void clampToBounds(int index) {
        int px = posX[index] >> 8, py = posY[index] >> 8;
        int d = radius[index];

        // A unit past a side edge while moving outward is placed radius pixels inside, and its x
        // velocity is reversed.
        if (velX[index] < 0 && px < d) { posX[index] = d << 8; aimUnit(index, -velX[index], velY[index], false);       } else if (velX[index] > 0 && px + d > mapWidth) { posX[index] = (mapWidth - d) << 8; aimUnit(index, -velX[index], velY[index], false); }

        // The same is done on y; the top-edge case returns straight after its correction.
        if (velY[index] < 0 && py < d) { posY[index] = d << 8; aimUnit(index, velX[index], -velY[index], false); return; } else if (velY[index] > 0 && py + d > mapHeight) { posY[index] = (mapHeight - d) << 8; aimUnit(index, velX[index], -velY[index], false); }
    }

    private static void aimUnit(int index, int targetVelX, int targetVelY, boolean turn) {
        // The turn direction toward the new velocity is computed, but a turn happens only when
        // turn is true.
        int angle = GameBase.angleOf(targetVelX, targetVelY); int d = turnDirection((velocityAngle(index)), angle);

        velX[index] = targetVelX; velY[index] = targetVelY; if (turn) { turnUnit(index, d); }
    }

    private static int turnDirection(int source, int newAngle) {
        // The angle difference is wrapped into 0 to 360; over 180 turns -30, otherwise +30.
        int d = newAngle - source; d = GameScreen.wrap(GameBase.wrapAngle(d), (0), 360); return d > 180 ? -30 : 30;
    }

    /**
     * After a turn, turnCooldown makes the next one wait turnDelay ticks.
     * Each turn also cuts speed to two thirds, e.g. 300 becomes 200.
     */
    private static void turnUnit(int index, int amount) {
        // A turn in cooldown is dropped rather than queued.
        if (turnCooldown[index] > 0) return; heading[index] = heading[index] + amount;

        turnCooldown[index] = turnDelay;
        // Turning keeps two thirds of the velocity, e.g. 300 becomes 200.
        velX[index] = (velX[index] << 1) / 3;
        velY[index] = (velY[index] << 1) / 3; updateSpriteFrame(index);
    }

    private static void resolveTerrain(int index) {
        // nx and ny are the pixel position before this tick's velocity was applied.
        int px = posX[index] >> 8, py = posY[index] >> 8, nx = (posX[index] - velX[index]) >> 8, ny = (posY[index] - velY[index]) >> 8;

        switch (sampleTerrain(px, py)) {
        // Black ground sets slow friction, magenta sets fast friction, and any other colour leaves
        // speedScale as it was.
        case 0: speedScale[index] = slowSpeed;       return;

        case 0x00ff0000: {
        // order the old and new position so that nx <= px and ny <= py
        if (nx > px) { int t = nx; nx = px; px = t; } if (ny > py) { int t = ny; ny = py; py = t; }

        // find where the terrain colour changes along the edges of the box around the move
        int[][] rp = new int[2][2]; int idx = 0;

        // Scans the top row (ny - 5) and bottom row (py + 5) across the box, recording each colour
        // change until two points are found.
        for (int k = (0); k < 2; k++) { int y = k == 0 ? ny - 5 : py + 5; int prevPixel = sampleTerrain(nx - 5, y);
        for (int x = nx - 5; x <= px + 5 && idx < rp.length; x++) { int pixel = sampleTerrain(x, y);

        if (pixel != prevPixel) { rp[idx][0] = x; rp[idx][1] = y; idx++; }       prevPixel = pixel; } } for (int k = (0); k < 2; k++) { int x = k == 0 ? nx - 5 : px + 5; int prevPixel = sampleTerrain((x), ny - 5);

        // The box's left and right columns are scanned the same way if fewer than two points were
        // found; unfound points stay at 0,0.
        for (int y = ny - 5; y <= py + 5 && idx < rp.length; y++) { int pixel = sampleTerrain(x, y);

        if (pixel != prevPixel) { rp[idx][0] = x;
        rp[idx][1] = y; idx++; }  prevPixel = pixel; }
        }

        // The unit is pushed off the line through the two points; if it still stands on red, it
        // goes back to its previous position.
        pushOutOfWall(index, rp);
        int pixel = sampleTerrain(posX[index] >> 8, posY[index] >> 8); if (pixel == 0x00ff0000) { setPosition(index, prevX[index], prevY[index]); }

        // Riders die on a wall, while race units lose 20 score and play a bump sound.
        if (unitKind[index] == 1) { handleEvent((2), (index), -1); return; } GameScreen.playSound(58, 1); killCounts[index] -= 20; break; }

        case 0x00ff00ff: speedScale[index] = fastSpeed;       return;
        }
    }

    private static void pushOutOfWall(int index, int[][] rp) {
        // The midpoint of the two edge points serves as the origin on the wall line.
        int cx = (rp[1][0] + rp[0][0]) >> 1;       int cy = (rp[1][1] + rp[0][1]) >> 1;

        // Position and velocity are rotated into a frame where the wall lies along the x axis.
        int angle = GameBase.angleOf((rp[1][0]) - (rp[0][0]), (rp[1][1]) - (rp[0][1])); int[] centre = { cx << 8, cy << 8}; int[] relPos = GameScreen.rotate(posX[index] - centre[0], posY[index] - centre[1], angle, true);

        int[] vel = GameScreen.rotate(velX[index], velY[index], angle, true);

        // place the unit a fixed distance off the wall line and mirror its velocity across it
        relPos[1] = -GameScreen.sign(relPos[1]) * 1280;

        // The velocity's normal component is flipped to bounce, then both are rotated back to map
        // axes.
        vel[1] = -vel[1]; relPos = GameScreen.rotate(relPos[0], relPos[1], angle, false); setPosition(index, centre[0] + relPos[0], centre[1] + relPos[1]);

        vel = GameScreen.rotate(vel[0], vel[1], angle, false); aimUnit(index, vel[0], vel[1], false);

        // The next updateUnit skips thrust so the bounce is kept.
        knockedBack[index] = true;
    }

    private static void steerAlongPath(int[] waypoint, int index, int px, int py) {
        // The whole steering step runs only with probability aggressionChance percent per call.
        if (GameBase.randomRange((0), (0) + 100) >= aggressionChance[index]) { return; }

        // The default aim is the waypoint centre.
        int tx = waypoint[0] + (waypoint[2] >> 1), ty = waypoint[1] + (waypoint[3] >> 1);
        int targetIdx = targetId[index];       boolean engaged = targetIdx != -1;

        boolean lowHealth = health[index] < dangerThreshold;

        // Below dangerThreshold health, a unit drops its target 30 percent of the time.
        if (lowHealth && GameBase.randomRange((0), (0) + 100) < 30) engaged = false;

        // In siege mode an engaged AI unit chases its target instead of the route.
        if (isSiegeMode && !isPlayerUnit(index) && engaged) {
        tx = posX[targetId[index]] >> 8; ty = posY[targetId[index]] >> 8; }

        int currentHeading = GameBase.toTableIndex(heading[index]);
        int angle = GameBase.angleOf(tx - px, ty - py); int turnAmount = turnDirection(currentHeading, angle);

        int alignment = GameScreen.scaleSin((0) + 100, angle - currentHeading);

        if (!isPlayerUnit(index)) {
        // An AI unit turns whenever scaleSin of its angle off the aim point is below 90, i.e. when
        // not nearly aligned.
        if (alignment < 90) turnUnit(index, turnAmount);

        // Preset 0 goes to units more than leadMargin waypoints behind the player, preset 1 to
        // units more than trailMargin ahead: with the player at 10 and margins 1 and 2, units at 8
        // and 13 qualify.
        int presetIndex = -1; if (routeIndex[index] < (routeIndex[selected]) - leadMargin) { presetIndex = 0; } else if (routeIndex[index] > (routeIndex[selected] + trailMargin)) { presetIndex = 1;

        }

        if (presetIndex != -1 && GameBase.randomRange((0), (0) + 100) < aggressionChance[index]) setBuff(index, buffPresets[presetIndex]);
        }

        // The player only gets the wrong-way warning, and only in the race.
        if (isSiegeMode) return;

        // Shown once per waypoint when the player faces away from the next waypoint.
        if (alignment < -10 && isPlayerUnit(index) && !warned[index]) { warned[index] = true; showMessage((GameScreen.getString(147)), (3));
        }
    }

    private static boolean reachedPoint(int[] waypoint, int px, int py) {
        // True when the pixel position lies inside the waypoint rectangle.
        return GameScreen.containsPoint(waypoint, px, py);
    }

    private static void spawnUnit() {
        // The lowest free slot is used; if none is free, nothing spawns.
        int index = -1; for (int i = 0; i < side.length; i++) {     if (unitState[i] == -1) { index = i; break; } }

        if (index > -1) {
        // The number of tries is the number of waypoints, each at the centre of a random waypoint.
        int nx = 0, ny = 0, px, py, count = (waypoints.length); boolean found = false;

        while (!found && count-- > 0) { int idx; int[] waypoint; nx = (waypoint = wrapWaypoint(idx = GameBase.randomRange((0), waypoints.length)))[0] + (waypoint[2] >> 1);

        ny = waypoint[1] + (waypoint[3] >> 1);       found = true; for (int i = 0; i < side.length; i++) {         if (index == i || unitState[i] == -1) continue;

        // A spot is rejected if it lies within any other active unit's sightRange; if every try
        // fails, no unit spawns this call.
        px = posX[i] >> 8; py = posY[i] >> 8; if (GameScreen.distance(nx, ny, px, py) < sightRange[i]) { found = false; }
        }
        }

        if (found) { initUnit(index, nx, ny); }
        }
    }

    private static void recordTrail(int index) {
        // The count is incremented before writing, so the newest entry sits at trailCount % 6.
        trailCount[index]++;
        trailX[index][trailCount[index] % 6] = posX[index];
        trailY[index][trailCount[index] % 6] = posY[index];
    }

    // elastic collision along the line between the two centres, weighted by mass
    private static void resolveCollisions(int index) {
        // Starting after side[index], which equals index, handles each pair once per tick.
        for (int other = (side[index]) + 1; other < side.length; other++)     {
        if (unitState[other] == -1) continue; int dx = posX[other] - posX[index];         int dy = posY[other] - posY[index];

        int distance = GameScreen.distance(0L, 0L, dx, dy);
        // The units overlap when their centres are closer than the summed radii, 38 pixels with
        // the defaults, in shifted units.
        int minimumDistance = ((radius[index]) + (radius[other])) << 8;

        if (distance >= minimumDistance) { continue; }

        int angle = GameBase.angleOf(dx, dy);
        int[] relPos1 = new int[2];
        // Rotated so the line between the centres is the x axis; relPos1 is the first unit at the
        // origin and relPos2 the second.
        int[] relPos2 = GameScreen.rotate(dx, dy, angle, true); int[] vel1 = GameScreen.rotate(velX[index], velY[index], angle, true);       int[] vel2 = GameScreen.rotate(velX[other], velY[other], angle, true);

        // Units already moving apart along that line are left alone.
        if ((vel2[0] - vel1[0]) * relPos2[0] > 0) continue;

        int velDiff = vel1[0] - vel2[0];
        // One-dimensional elastic exchange: with equal masses, velocities 300 and 0 become 0 and
        // 300.
        vel1[0] = ((mass[index] - mass[other]) * vel1[0]       + 2 * mass[other] * vel2[0]) / (mass[index] + mass[other]);

        vel2[0] = velDiff + vel1[0]; long mag = (Math.abs(vel1[0])) + Math.abs(vel2[0]);

        // With no speed along the line there is nothing to split the overlap by, so the pair is
        // skipped.
        if (mag == 0) {         continue; }

        // The overlap is shared between the units in proportion to their new speeds along the
        // line.
        long overlap = minimumDistance - (GameBase.abs(relPos1[0] - relPos2[0]));       relPos1[0] += (int)(vel1[0] * overlap / mag);       relPos2[0] += (int)(vel2[0] * overlap / mag);

        // The other unit is placed first because its position is measured from index's position
        // before index moves.
        relPos1 = GameScreen.rotate(relPos1[0], relPos1[1], angle, false);       relPos2 = GameScreen.rotate(relPos2[0], relPos2[1], angle, false); setPosition(other, posX[index] + relPos2[0], posY[index] + relPos2[1]);

        setPosition(index, posX[index] + relPos1[0], posY[index] + relPos1[1]);       vel1 = GameScreen.rotate(vel1[0], vel1[1], angle, false);       vel2 = GameScreen.rotate(vel2[0], vel2[1], angle, false); aimUnit(index, vel1[0], vel1[1], false);

        // Both units skip thrust on their next update so the bounce is kept.
        aimUnit(other, vel2[0], vel2[1], false);       knockedBack[other] = knockedBack[index] = true;

        // Collisions hurt both units only in siege mode; the effect plays at the midpoint on
        // index's collision sprite.
        if (isSiegeMode) { handleEvent(1, index, other); } else GameScreen.playSound(29, 1); playEffect(index, (posX[other] + posX[index]) >> 8 >> 1, (posY[other] + posY[index]) >> 8 >> 1);       }
    }

    private static void setPosition(int index, int x, int y) {
        posX[index] = x; posY[index] = y;
    }

    private static void playEffect(int i, int sx, int sy) {
        collisionSprites[i].playSequence((0), (1), true);
        collisionSprites[i].setPosition(sx, sy);
    }

    private static int velocityAngle(int i) { return GameBase.angleOf(velX[i], velY[i]); }

    private static int headingSector(int i) {
        // The heading is wrapped into 0 to 360 and floored to 30 degrees: 100 gives 90.
        int wrapped = GameScreen.wrap(heading[i], (0), 360);
        return wrapped / 30 * 30;
    }

    // waypoint lookup and drawing helpers

    private static int[] wrapWaypoint(int desiredIndex) {
        // Java's % keeps the sign, so negative indices are shifted up: -1 with 8 waypoints gives
        // 7.
        int idx; if ((idx = desiredIndex % waypoints.length) < 0) idx += waypoints.length;

        return waypoints[idx];
    }

    private static void drawProjectiles(Graphics g, int cx, int cy) {
        // Records with alpha 0 are skipped; the alpha goes into the top byte of the colour key.
        for (int i = 0; i < particleBuffer.length; i += 4) {     if ((particleBuffer[(i + 0)]) <= 0) continue;
        GameScreen.drawKeyedFrame(g, unitSprites, particleBuffer[(i + 1)], particleBuffer[(i + 2)] - cx,
                    particleBuffer[(i + 3)] - cy, particleBuffer[(i + 0)] << 24); }
    }

    private static void drawMinimap(Graphics g) {
        // The footer is anchored to the bottom of the 320-pixel screen.
        int ox = footerX; int oy = 320 - footerHeight;

        BattleScene.frameSets[1].drawFrame(g, footerFrame, ox, oy, 0);

        // Unit 0 is drawn blue (0x0000ff) and others yellow, at 1/12 map scale: map x 240 lands 20
        // pixels in.
        for (int i = 0; i < side.length; i++) {     g.setColor(i == (0) ? (255) : (0xffff00)); int x = ((posX[i] >> 8)) / 12;

        int y = ((posY[i] >> 8)) / 12; g.fillRect(ox + x, oy + y, (2), (2)); }
    }

    private static void drawMinimapLayer(Graphics g) {
        drawMinimap(g);
    }

    private static void drawSelection(Graphics g) {
        if (selected == -1) { return; }

        // Siege mode shows the selected unit's kills and the countdown as elapsed / 20, floored at
        // 0.
        if (isSiegeMode) { BattleScene.drawOption(g, 30, killCounts[selected], 4, BattleScene.elapsed / 20 > 0 ? BattleScene.elapsed / 20 : 0, 3); return; }

        // The race shows the 1-based rank and the elapsed time as elapsed / 20.
        BattleScene.drawOption(g, 33, findSelfRank() + 1, 2, BattleScene.elapsed / 20, 3);
    }

    private static void updateFooter() {
        pathLayer.getFrameWidth(pathFrame);
        pathLayer.getFrameHeight(pathFrame);

        // Only the footer height is kept; drawMinimap uses it to bottom-align the footer.
        BattleScene.frameSets[1].getFrameWidth(footerFrame); footerHeight = BattleScene.frameSets[1].getFrameHeight(footerFrame);
    }

    private static boolean allMountsReady() {
        if (!isSiegeMode) return true; int seq;

        // Only mounts playing sequence 0 or 1 are checked, and any of these not yet finished holds
        // the siege open.
        for (int i = 0; i < (4); i++) { if ((seq = mountedBodies[i].sequence) != 0 && seq != 1) continue;
        if (!mountedBodies[i].isSequenceDone()) return false; } return true;
    }

    private static void initUnitSprite(int i) {
        // Kind 1, a rider, exists only when mount sprites are loaded, i.e. in siege mode.
        bodySprites[i] = new Sprite(unitSprites, 0, 0, 2); unitKind[i] = mountSprites == null ? 0 : 1; trailCount[i] = 0;

        // A radius of 19 gives sightRange 114 pixels.
        trailX[i] = new int[6]; trailY[i] = new int[6]; radius[i] = (0) + (19); sightRange[i] = radius[i] * 6;

        buffs[i] = new int[4];

        collisionSprites[i] = new Sprite(trailSprites, 0, 0, 2); if (mountSprites != null) { mountedBodies[i] = new Sprite(mountSprites, 0, 0, 2); }

    }

    private static void loadWaypoints(Sprite2 s, int frameIdx) {
        // Part 0 is the start cell, so the waypoints are parts 1 to count - 1.
        waypoints = new int[(s.getPartCount(frameIdx)) - 1][(4)];

        for (int i = 0; i < waypoints.length; i++) { s.getPartRect(frameIdx, i + 1, waypoints[i], 0); }
    }

}
