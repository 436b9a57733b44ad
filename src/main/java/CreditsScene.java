/*
 * Runs a throwing minigame inside BattleScene. Each turn the player first stops a filling power
 * gauge, then stops a ring that shrinks toward a center point while an angle advances, and these
 * two stops decide where a thrown sprite lands and how many points it scores. update and render
 * dispatch on GameScreen.currentState, and state 3 calls stepBattle. stepBattle drives three small
 * state machines linked through shared static fields: the shot (throwPhase), the ball and
 * side-sprite reactions (subPhase) and the banners (sequencePhase). When a turn's outcome banner
 * ends, lives drops and resetStage starts the next turn, until lives reaches zero and stageDone is
 * set. centerX, centerY, swingOffset, halfWidth, stepSize, the slider lengths and the projectile
 * fields are 8.8 fixed point, shifted right by 8 for drawing.
 */
import javax.microedition.lcdui.Graphics;

final class CreditsScene extends BattleScene
{

    /**
     * Advances one frame of the scene's screen states. State 0 builds and resets the stage, 2
     * waits for the intro message, and 3 runs the game until stageDone and then starts the title
     * with the current rank. States 4 and 5 run the shared intro and phase animations, and 8 waits
     * for the purchase confirmation before setupTransition. Any other state does nothing here.
     */
    private static void updateState()
    {
        switch(GameScreen.currentState)
        {
        case 0:
            // enterStage must come before resetStage, because the reset calls use the sprites that
            // enterStage creates.
            enterStage();
            resetStage();
            GameScreen.setScreen(7, 2);
            BattleScene.playCellSound();
            break;

        case 2:
            if(isIntroDone())
            {
                // tick restarts at zero so stepBattle counts from the start of play.
                BattleScene.tick = 0;
                GameScreen.queueScreen(7, 3);
            }
            break;

        case 3:
            // stepBattle returns true only once stageDone is set, after the last turn's outcome
            // banner.
            if(stepBattle())
                BattleScene.startTitle(607, currentRank());
            break;

        case 4:
            if(BattleScene.updateIntro())
            {
                BattleScene.initPhase();
                GameScreen.queueScreen(7, 5);
            }
            break;

        case 5:
            if(isAnimDone())
            {
                BattleScene.checkPurchase();
                GameScreen.queueScreen(7, 8);
            }
            break;

        case 8:
            if(canExit())
                BattleScene.setupTransition();
            break;
        }
    }

    final void setupCell()
    {
        switch(BattleScene.cellIndex)
        {
        default:
            BattleScene.choices = null;
            break;

        case 3:
            BattleScene.choices = null;
            break;
        }
    }

    /**
     * Checks the two frame sets that drawOverlay(g, x, y) draws from. Step 0 of loadStage must
     * have allocated frameSets first.
     */
    final boolean isOverlayReady()
    {
        return BattleScene.frameSets != null && BattleScene.frameSets[3] != null && BattleScene.frameSets[0] != null;
    }

    /**
     * The score and the HUD are drawn after each state's own drawing, so they sit on top in every
     * state.
     */
    private static void renderState(Graphics g)
    {
        switch(GameScreen.currentState)
        {
        case 2:
            drawScene(g);
            break;

        case 3:
            drawWorld(g);
            break;

        case 4:
            drawWorld(g);
            BattleScene.drawTitle(g);
            break;

        case 5:
            drawFrame(g);
            break;

        case 8:
            drawOverlay(g);
            break;
        }
        drawScore(g);
        BattleScene.drawHud(g);
    }

    final void drawOverlay(Graphics g, int x, int y)
    {
        BattleScene.frameSets[3].drawFrame(g, 8, x, y, 0);
        BattleScene.frameSets[0].drawFrame(g, 35, x, y, 0);
        GameScreen.sprites[2].drawFrame(g, 42, x, y, 0);
    }

    private static void drawOverlay(Graphics g)
    {
        BattleScene.drawPurchase(g);
    }

    public final void update()
    {
        updateState();
    }

    public final void render(Graphics g)
    {
        renderState(g);
    }

    /**
     * Loads one asset per call, chosen by GameScreen.currentIndex. Step 0 allocates the frame-set
     * slots that steps 1 to 4 fill from resource /24, and step 6 reads the rank offsets and the
     * per-round levelTable; other steps load nothing. All of these steps must run before
     * enterStage, which reads frameSets and levelTable.
     */
    private static void loadStage()
    {
        switch(GameScreen.currentIndex)
        {
        case 0:
            BattleScene.allocate(4);
            break;

        case 1:
            BattleScene.frameSets[0] = GameScreen.loadSpriteDefault("/24", 0);
            break;

        case 2:
            BattleScene.frameSets[1] = GameScreen.loadSpriteDefault("/24", 1);
            break;

        case 3:
            BattleScene.frameSets[2] = GameScreen.loadSpriteDefault("/24", 2);
            break;

        case 4:
            BattleScene.frameSets[3] = GameScreen.loadSpriteDefault("/24", 3);
            break;

        case 6:
            GameBase.openResource("/24");
            // Resource slots are offset by tableOffset.
            BattleScene.offsets = (int[])GameBase.readObject(5 + BattleScene.tableOffset);
            levelTable = (short[][])GameBase.readObject(6 + BattleScene.tableOffset);
            GameBase.closeResource();
            break;
        }
    }

    /**
     * Drops the scene's sprites and levelTable before releasing the shared resources. enterStage
     * must run again before the scene is updated or drawn.
     */
    private static void unloadStage()
    {
        clearBounds();
        destroyShooter();
        destroyBalls();
        destroyBanner();
        levelTable = null;
        BattleScene.releaseResources();
    }

    public final void loadAssetStep()
    {
        loadStage();
    }

    public final void unload()
    {
        unloadStage();
    }

    /**
     * initLayout runs before the create calls because it sets sprites[0] and the swing geometry.
     * Effects 0 and 1, spawned here, are the ones that updateSlider and updateSwing later move and
     * fire.
     */
    private static void enterStage()
    {
        BattleScene.enterStage(4);
        // Four shots per stage; lives also picks the playBall block and the roundScores slot.
        throwsLeft = lives = 4;
        initLayout();
        createShooter();
        createBalls();
        createBanner();
        BattleScene.spawnEffectAt(0, 1);
        BattleScene.spawnEffectAt(1, 1);
    }

    /**
     * Starts one turn. It runs at stage entry and again from updateBanner after each turn that
     * leaves lives above zero. lives is not reset here, so each later turn moves on to the next
     * ball block and score slot.
     */
    private static void resetStage()
    {
        reactionDelay = 0;
        resetBackground();
        resetShooter();
        resetBalls();
        resetBanner();
        BattleScene.resetState();
        introShown = false;
        hintShown = false;
    }

    private static boolean isIntroDone()
    {
        return BattleScene.updateMessage();
    }

    private static void drawScene(Graphics g)
    {
        drawBackground(g);
        drawBalls(g);
        drawBanner(g);
        BattleScene.drawMessage(g);
    }

    /**
     * updateBanner runs every frame, even while a banner plays, so it can return sequencePhase to
     * 0 and hand control back to the shot and ball logic.
     */
    private static boolean stepBattle()
    {
        BattleScene.tick++;
        // Shot and ball logic run only while no banner plays. resetBanner sets sequencePhase 1, so
        // each turn waits for its opening banner.
        if(sequencePhase == 0)
        {
            updateShot();
            updateBalls();
            if(reactionDelay > 0)
                reactionDelay--;
        }
        updateBanner();
        BattleScene.announceRank(currentRank());
        return BattleScene.stageDone;
    }

    // Aim marker while swinging, power gauge while charging
    private static void drawAim(Graphics g)
    {
        if(throwPhase == 0)
            switch(aimMode)
            {
            case 0:
                // All three values are shifted from 8.8 fixed point to pixels. The radius is the
                // remaining swingOffset, so the ring shrinks each frame toward the center.
                drawAimRing(g, centerX >> 8, centerY >> 8, swingOffset >> 8);
                break;

            case 1:
                drawSlider(g);
                break;
            }
    }

    /**
     * The draw order sets the layering: the aim marker goes under the balls, the shooter goes over
     * them and the banner is drawn last.
     */
    private static void drawWorld(Graphics g)
    {
        drawBackground(g);
        drawAim(g);
        drawBalls(g);
        drawShooter(g);
        drawBanner(g);
    }

    private static boolean isAnimDone()
    {
        return BattleScene.updatePhase();
    }

    private static void drawFrame(Graphics g)
    {
        BattleScene.drawPhase(g);
    }

    private static boolean canExit()
    {
        return BattleScene.confirmPurchase();
    }

    /**
     * centerX and centerY are the middle of the rectangle that getPartRect fills into bounds, with
     * bounds[2] used as its width, and halfWidth is half that width, all in 8.8 fixed point. For
     * example, bounds {60, 100, 96, 96} with segments 12 give centerX (60 + 48) << 8 = 27648,
     * halfWidth 48 << 8 = 12288 and stepSize 1024, which is four pixels per frame. The round's row
     * of levelTable replaces the field defaults, and its segments entry must be nonzero.
     */
    private static void initLayout()
    {
        BattleScene.sprites[0] = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
        bounds = new int[4];
        BattleScene.frameSets[0].getPartRect(1, 0, bounds, 0);
        centerX = (bounds[0] + (bounds[2] >> 1) << 8);
        centerY = (bounds[1] + (bounds[3] >> 1) << 8);
        scoreBase = levelTable[BattleScene.round][0];
        scoreScale = levelTable[BattleScene.round][1];
        spinSpeed = levelTable[BattleScene.round][2];
        segments = levelTable[BattleScene.round][3];
        halfWidth = bounds[2] >> 1 << 8;
        stepSize = halfWidth / segments;
    }

    private static void clearBounds()
    {
        bounds = null;
    }

    private static void resetBackground()
    {
        BattleScene.sprites[0].setSequence(0, -1);
    }

    /**
     * Each sprite is drawn and then advanced one tick, so drawing also drives the animation. The
     * side sprites are repositioned on every frame before they are drawn.
     */
    private static void drawBackground(Graphics g)
    {
        BattleScene.sprites[0].draw(g);
        BattleScene.sprites[0].update();
        BattleScene.frameSets[0].drawFrame(g, 34, 0, 0, 0);
        bottomSprite.draw(g);
        bottomSprite.update();
        gunSprite.draw(g);
        gunSprite.update();
        sideSpriteLeft.setPosition(55, 230);
        sideSpriteLeft.draw(g);
        sideSpriteLeft.update();
        sideSpriteRight.setPosition(185, 230);
        sideSpriteRight.draw(g);
        sideSpriteRight.update();
    }

    private static void createGun()
    {
        gunSprite = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
    }

    private static void destroyGun()
    {
        gunSprite = null;
    }

    /**
     * Each swing starts with the ring at its full half width and the angle at zero.
     */
    private static void resetSwing()
    {
        spinAngle = 0;
        swingOffset = halfWidth;
        gunSprite.setSequence(14, -1);
    }

    /**
     * Called once per frame in aiming mode 0, and returns true on the frame the action key is
     * pressed. The ring moves inward by stepSize each frame; the clamp holds it at exactly 0 for
     * one frame, and the next step wraps it back to halfWidth. With halfWidth 12288 and stepSize
     * 1024, it reaches 0 on the twelfth step and is full again on the thirteenth.
     */
    private static boolean updateSwing()
    {
        int prevOffset = swingOffset;
        swingOffset -= stepSize;
        if(prevOffset > 0 && swingOffset <= 0)
            swingOffset = 0;
        else
        if(prevOffset == 0 && swingOffset < 0)
            swingOffset = halfWidth;
        spinAngle += spinSpeed;
        // Keeps the angle within 0..359 for toTableIndex, as long as spinSpeed is not negative.
        spinAngle %= 360;
        if(GameScreen.isActionPressed(4))
        {
            BattleScene.spawnEffect(1);
            BattleScene.stopEffects();
            return true;
        } else
        {
            // Until the press, effect 1 is kept at a fixed spot below and left of the center.
            BattleScene.moveEffect(1, (centerX >> 8) - 50, (centerY >> 8) + 30);
            return false;
        }
    }

    private static void drawAimRing(Graphics g, int x, int y, int r)
    {
        // At a radius of three pixels or less, a bordered 5x5 square replaces the ring.
        if(r <= 3)
        {
            g.setColor(0xff0000);
            g.fillRect(x - 2, y - 2, 5, 5);
            g.setColor(0);
            g.drawRect(x - 2, y - 2, 4, 4);
        } else
        {
            g.setColor(0xffff);
            drawRing(g, x, y, r, 2);
        }
    }

    private static void drawRing(Graphics g, int cx, int cy, int r, int thickness)
    {
        // Draws one circle for each radius from r - thickness up to r - 1. With r 10 and thickness
        // 2, that gives radii 8 and 9, in boxes 15 and 17 pixels wide.
        for(int i = r - thickness; i < r; i++)
            g.drawArc(cx - i, cy - i, 2 * i - 1, 2 * i - 1, 0, 360);

    }

    /**
     * sliderBounds is gauge frame 7 placed at 20,220, the same spot drawSlider uses. Its vertical
     * span becomes sliderLength in 8.8 fixed point, and sliderStep is a tenth of that, so the
     * gauge fills in about ten frames.
     */
    private static void createSlider()
    {
        sliderSprite = new Sprite(BattleScene.frameSets[3], 0, 0, 2);
        sliderBounds = new int[4];
        BattleScene.frameSets[3].getFrameRect(sliderBounds, 7, 20, 220, 0);
        sliderLength = sliderBounds[3] - sliderBounds[1] << 8;
        sliderStep = sliderLength / 10;
    }

    private static void destroySlider()
    {
        sliderSprite = null;
        sliderBounds = null;
    }

    private static void resetSlider()
    {
        sliderLevel = 0;
        sliderSprite.setSequence(1, -1);
    }

    /**
     * Called once per frame in aiming mode 1, and returns true on the action press. After the
     * level first passes sliderLength, sliderCount runs 3, 2, 1, 0 over the following frames. The
     * gauge therefore shows full for four frames, and on the fifth the level drops to 0 and the
     * count returns to -1.
     */
    private static boolean updateSlider()
    {
        sliderLevel += sliderStep;
        // Hold at full power for a few frames, then restart from empty
        if(sliderLevel > sliderLength)
        {
            if(sliderCount < 0)
            {
                sliderCount = 3;
            } else
            if(sliderCount == 0)
            {
                sliderLevel = 0;
                sliderCount = -1;
            } else
            {
                sliderCount--;
            }
        }
        int tempPos = sliderLevel;
        // Caps the level at sliderLength, so the gauge never draws past full.
        if(sliderLevel > sliderLength)
            tempPos = sliderLength;
        else
        if(tempPos < (sliderLevel = tempPos))
            tempPos = sliderLevel;
        sliderLevel = tempPos;
        sliderLevel = tempPos;
        if(GameScreen.isActionPressed(4))
        {
            BattleScene.spawnEffect(0);
            return true;
        } else
        {
            // Until the press, effect 0 stays beside the gauge.
            BattleScene.moveEffect(0, 50, 250);
            return false;
        }
    }

    private static void drawSlider(Graphics g)
    {
        BattleScene.frameSets[3].drawFrame(g, 2, 20, 220, 0);
        // h is the level as pixels of gauge height. For a 100-pixel gauge (sliderLength 25600) at
        // sliderLevel 12800, h = 12800 * 100 / 25600 = 50. The clip shows only the bottom h rows
        // of the full frame, and the 240 by 320 clip is restored afterwards so later drawing is
        // not cut.
        int h = sliderLevel * (sliderLength >> 8) / sliderLength;
        g.setClip(0, sliderBounds[3] - h, 240, h);
        BattleScene.frameSets[3].drawFrame(g, 7, 20, 220, 0);
        g.setClip(0, 0, 240, 320);
        sliderSprite.setPosition(20, 220);
        sliderSprite.draw(g);
        sliderSprite.update();
    }

    private static void createShooter()
    {
        shooterSprite = new Sprite(BattleScene.frameSets[2], 0, 0, 2);
        createGun();
        createSlider();
    }

    private static void destroyShooter()
    {
        shooterSprite = null;
        destroyGun();
        destroySlider();
    }

    /**
     * Each turn begins in aimMode 1, the power gauge, with no shot type and no hold pending. The
     * shooter is hidden through sequence -1 until a throw.
     */
    private static void resetShooter()
    {
        shooterSprite.setSequence(-1, -1);
        throwPhase = 0;
        shotType = -1;
        aimMode = 1;
        sliderCount = -1;
        resetSwing();
        resetSlider();
    }

    /**
     * Drives throwPhase. Phase 0 aims until stepPhase reports the second press, and 1 waits for
     * the throw animation. Phase 2 moves the shot to its target and scores it, and 3 waits for the
     * landing animation and starts the reactions. Phase 4 stays set until updateBanner ends the
     * turn.
     */
    private static void updateShot()
    {
        switch(throwPhase)
        {
        case 0:
            if(stepPhase())
            {
                // Picks the start side and the throw animation at even odds. aimAtTarget must run
                // before launchShot, because launchShot aims at targetPX and targetPY.
                useAltShot = GameBase.randomRange(0, 100) < 50;
                aimAtTarget();
                launchShot();
                shooterSprite.playSequence(useAltShot ? 2 : 3, 1, true);
                throwPhase = 1;
                // throwsLeft, which drawScore shows, drops on the throw itself, while lives drops
                // only after the outcome banner.
                throwsLeft = lives - 1;
                GameScreen.playSound(22, 1);
            }
            break;

        case 1:
            if(shooterSprite.isSequenceDone())
            {
                throwPhase = 2;
                shooterSprite.playSequence(1, 1, true);
            }
            break;

        case 2:
            // Scoring waits for both the arrival and the end of the flight animation.
            if(projX == targetPX && projY == targetPY)
            {
                if(shooterSprite.isSequenceDone())
                {
                    int score = computeShot();
                    // The slot grows by one per shot as lives falls from 4, so roundScores needs at
                    // least four entries.
                    BattleScene.roundScores[BattleScene.roundScores.length - lives] = score;
                    BattleScene.addPopup(score, projX >> 8, projY >> 8);
                    shooterSprite.playSequence(4, 1, true);
                    throwPhase = 3;
                }
            } else
            {
                // Each step adds a sixth of the start-to-target distance. Integer division can
                // leave the shot short or past the target, so the clamps snap it onto the target
                // exactly, as the arrival test needs. The X clamp follows the direction of travel;
                // the Y clamp snaps once projY is at or above targetPY on screen.
                projX += projDX;
                projY += projDY;
                if(projX <= targetPX && projDX < 0 || projX >= targetPX && projDX >= 0)
                    projX = targetPX;
                if(projY <= targetPY)
                    projY = targetPY;
            }
            break;

        case 3:
            if(shooterSprite.isSequenceDone())
            {
                // shotType, set by computeShot, picks the reaction: ball offsets 4, 5 and 6 for
                // types 0, 1 and 2. Types 1 and 2 also change leftSprite and sprites[0].
                switch(shotType)
                {
                case 0:
                    gunSprite.playSequence(15, -1, true);
                    playBall(4, 1, true);
                    GameScreen.playSound(49, 1);
                    break;

                case 1:
                    leftSprite.playSequence(6, 1, true);
                    gunSprite.playSequence(16, -1, true);
                    BattleScene.sprites[0].playSequence(1, -1, true);
                    playBall(5, 1, true);
                    break;

                case 2:
                    leftSprite.playSequence(7, 1, true);
                    gunSprite.playSequence(17, -1, true);
                    BattleScene.sprites[0].playSequence(2, -1, true);
                    playBall(6, 1, true);
                    break;
                }
                bottomSprite.playSequence(4, 1, true);
                // reactionDelay counts down only in stepBattle frames without a banner.
                // updateBalls starts the side reactions once it reaches 0.
                reactionDelay = 20;
                subPhase = 1;
                shooterSprite.setSequence(-1, -1);
                throwPhase = 4;
            }
            break;
        }
    }

    /**
     * Nothing is drawn in phases 0 and 4. In flight and landing the sprite follows the projectile,
     * converted from 8.8 to pixels, together with the score popups.
     */
    private static void drawShooter(Graphics g)
    {
        switch(throwPhase)
        {
        case 1:
            shooterSprite.setPosition(120, 300);
            shooterSprite.draw(g);
            shooterSprite.update();
            break;

        case 2:
        case 3:
            shooterSprite.setPosition(projX >> 8, projY >> 8);
            shooterSprite.draw(g);
            shooterSprite.update();
            BattleScene.drawPopups(g);
            break;
        }
    }

    /**
     * Needs two presses. The first stops the gauge and switches to the swing without firing, and
     * the second stops the swing and returns true. sliderCount is cleared both times, so a later
     * gauge does not resume a half-finished hold.
     */
    private static boolean stepPhase()
    {
        boolean result = false;
        switch(aimMode)
        {
        case 0:
            if(updateSwing())
            {
                sliderCount = -1;
                result = true;
            }
            break;

        case 1:
            if(updateSlider())
            {
                sliderCount = -1;
                aimMode = 0;
            }
            break;
        }
        return result;
    }

    private static void aimAtTarget()
    {
        // The target is the center plus what GameScreen.scaleSin and scaleCos return for
        // swingOffset at spinAngle's table index, so it depends on where both were stopped.
        targetPX = centerX + GameScreen.scaleSin(swingOffset, GameBase.toTableIndex(spinAngle));
        targetPY = centerY + GameScreen.scaleCos(swingOffset, GameBase.toTableIndex(spinAngle));
    }

    private static void launchShot()
    {
        // The shift binds after the addition, so this is (160 + random) << 8. 0xf000 is 240 << 8,
        // the clip width that drawSlider restores, so the alternate shot starts at x 240 and the
        // other at x 0.
        int startY = 160 + GameBase.randomRange(-20, 20) << 8;
        int startX = useAltShot ? 0xf000 : 0;
        projX = startX;
        projY = startY;
        // Dividing by 6 makes the flight take about six steps of phase 2.
        projDY = (targetPY - startY) / 6;
        projDX = (targetPX - startX) / 6;
    }

    /**
     * ballX is the middle between r[0] and r[2] of frame 11's rectangle from getFrameRect, and
     * ballY is its r[3]. sprites[1] is placed there once and keeps that position.
     */
    private static void createBalls()
    {
        int r[] = new int[4];
        BattleScene.frameSets[0].getFrameRect(r, 11, 0, 0, 0);
        ballX = r[0] + (r[2] - r[0] >> 1);
        ballY = r[3];
        BattleScene.sprites[1] = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
        BattleScene.sprites[1].setPosition(ballX, ballY);
        leftSprite = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
        sideSpriteLeft = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
        sideSpriteRight = new Sprite(BattleScene.frameSets[1], 0, 0, 2);
        bottomSprite = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
    }

    private static void destroyBalls()
    {
        leftSprite = null;
        sideSpriteLeft = null;
        sideSpriteRight = null;
        bottomSprite = null;
    }

    /**
     * Plays a random ball animation and sets both side sprites to loop sequence 29 forever (repeat
     * -1).
     */
    private static void resetBalls()
    {
        leftSprite.setSequence(5, -1);
        bottomSprite.playSequence(3, 1, true);
        spawnBall();
        subPhase = 0;
        sideSpriteLeft.playSequence(29, -1, true);
        sideSpriteRight.playSequence(29, -1, true);
        // Shifts sideSpriteRight six frames so the two side sprites don't animate in step.
        sideSpriteRight.advanceFrames(6);
    }

    /**
     * In subPhase 0 a random ball animation is replayed whenever one ends, and the intro sound
     * plays once per turn. In subPhase 1, which updateShot sets, the reactions run until the ball
     * and both side sprites finish, and then subPhase becomes 2, which updateBanner waits for.
     */
    private static void updateBalls()
    {
        switch(subPhase)
        {
        case 0:
            if(!introShown)
            {
                GameScreen.playSound(62, 1);
                introShown = true;
            }
            if(BattleScene.sprites[1].isSequenceDone())
                spawnBall();
            break;

        case 1:
            // isAnySideIdle stays true until both side sprites have left sequence 29, so
            // startSideReaction is called every frame until then.
            if(reactionDelay == 0 && isAnySideIdle())
            {
                startSideReaction(sideSpriteLeft);
                startSideReaction(sideSpriteRight);
            }
            if(BattleScene.sprites[1].isSequenceDone() && areSidesDone())
                subPhase = 2;
            else
            if(BattleScene.sprites[1].sequence % 7 == 6 && BattleScene.sprites[1].frameIndex == 10 && !hintShown)
            {
                GameScreen.playSound(55, 1);
                hintShown = true;
            }
            break;
        }
    }

    private static boolean isAnySideIdle()
    {
        return sideSpriteLeft.sequence == 29 || sideSpriteRight.sequence == 29;
    }

    private static boolean areSidesDone()
    {
        return sideSpriteLeft.isSequenceDone() && sideSpriteRight.isSequenceDone();
    }

    /**
     * The idle loop has a repeatCount below zero, which keeps isSequenceDone false. setRepeat(1)
     * sets repeatCount to 0, so the loop stops at its own end, and only then does the reaction
     * start, so the idle is never cut in mid-loop. Types 0 and 1 share sequence 31.
     */
    private static void startSideReaction(Sprite s)
    {
        s.setRepeat(1);
        if(s.sequence == 29 && s.isSequenceDone())
        {
            switch(shotType)
            {
            case 0:
            case 1:
                s.playSequence(31, 1, true);
                break;

            case 2:
                s.playSequence(30, 1, true);
                break;
            }
        }
    }

    /**
     * Frame 34 of frameSets[0] is drawn after the ball, so it covers it.
     */
    private static void drawBalls(Graphics g)
    {
        leftSprite.draw(g);
        leftSprite.update();
        BattleScene.sprites[1].draw(g);
        BattleScene.sprites[1].update();
        BattleScene.frameSets[0].drawFrame(g, 34, 0, 0, 0);
    }

    /**
     * Plays offset 1 plus randomRange(0, 3) within the current lives block, once.
     */
    private static void spawnBall()
    {
        spawnBallAt(1 + GameBase.randomRange(0, 3), 1);
    }

    private static void spawnBallAt(int offset, int repeat)
    {
        playBall(offset, repeat, true);
    }

    private static void playBall(int offset, int repeat, boolean reset)
    {
        // Each turn gets a block of seven ball sequences: lives 4 uses 0 to 6 and lives 1 uses 21
        // to 27. For example, offset 4 at lives 2 plays 4 + 2 * 7 = 18.
        BattleScene.sprites[1].playSequence(offset + (4 - lives) * 7, repeat, reset);
    }

    private static void createBanner()
    {
        bannerSprite = new Sprite(BattleScene.frameSets[0], 0, 0, 2);
    }

    private static void destroyBanner()
    {
        bannerSprite = null;
    }

    private static void resetBanner()
    {
        // The opening banner is sequence 10 or 11 at even odds, played once.
        bannerSprite.setSequence(GameBase.randomRange(0, 100) >= 50 ? 11 : 10, 1);
        sequencePhase = 1;
    }

    /**
     * sequencePhase 1 is the opening banner, 0 is play and 2 is the outcome banner.
     */
    private static void updateBanner()
    {
        switch(sequencePhase)
        {
        case 0:
            // The outcome banner starts only after the shot finished (throwPhase 4) and the
            // reactions ended (subPhase 2).
            if(throwPhase == 4 && subPhase == 2)
            {
                bannerSprite.setSequence(GameBase.randomRange(0, 100) < 50 ? 12 : 13, 1);
                sequencePhase = 2;
            }
            break;

        case 1:
            if(bannerSprite.isSequenceDone())
                sequencePhase = 0;
            break;

        case 2:
            // lives drops only here, after the outcome banner. The last turn sets stageDone
            // instead of starting a new turn.
            if(bannerSprite.isSequenceDone())
                if(--lives <= 0)
                    BattleScene.stageDone = true;
                else
                    resetStage();
            break;
        }
    }

    // Score from gauge power and how close the swing was to the center
    private static int computeShot()
    {
        // sliderRatio runs 0..3 and centerRatio 0..2, because sliderLevel never exceeds
        // sliderLength and swingOffset stays within 0..halfWidth. The +1 keeps both divisors
        // nonzero and keeps the top values from reaching 4 and 3.
        int sliderRatio = sliderLevel * 4 / (sliderLength + 1);
        int centerRatio = 2 - swingOffset * 3 / (halfWidth + 1);
        int product = sliderRatio * centerRatio;
        // For example, a gauge ratio of 3 with a center ratio of 2 gives 6 and type 2, and ratios
        // 2 and 1 give 2 and type 1. Ratios 1 and 2 also give 2, but that is type 0, since the
        // gauge ratio is below 2.
        if(product >= 6)
            shotType = 2;
        else
        if(product >= 2 && sliderRatio >= 2)
            shotType = 1;
        else
            shotType = 0;
        // With scoreBase 20 and scoreScale 80, a product of 6 scores 20 + 6*80/6 = 100, a product
        // of 3 scores 60, and a product of 0 scores 20.
        return scoreBase + product * scoreScale / 6;
    }

    /**
     * Passes the summed round scores and the offsets table that loadStage read to
     * BattleScene.findSegment.
     */
    private static int currentRank()
    {
        return BattleScene.findSegment(BattleScene.sumRoundScores(), BattleScene.offsets);
    }

    private static void drawBanner(Graphics g)
    {
        bannerSprite.draw(g);
        bannerSprite.update();
    }

    private static void drawScore(Graphics g)
    {
        // A negative throwsLeft is shown as 0.
        BattleScene.drawOption(g, 31, BattleScene.sumRoundScores(), 4, throwsLeft > 0 ? throwsLeft : 0, 2);
    }

    /**
     * These are defaults only; initLayout overwrites spinSpeed, segments, scoreBase and scoreScale
     * from levelTable.
     */
    static int spinSpeed = 10;
    static int segments = 12;
    static int scoreBase = 20;
    static int scoreScale = 80;
    /**
     * -1, set by resetShooter, means no shot has been scored this turn.
     */
    static int shotType;
    static int aimMode;
    static int lives;
    static int throwsLeft;
    static Sprite gunSprite;
    static Sprite shooterSprite;
    static Sprite bannerSprite;
    static Sprite sliderSprite;
    static Sprite leftSprite;
    static Sprite sideSpriteLeft;
    static Sprite sideSpriteRight;
    static Sprite bottomSprite;
    /**
     * The 8.8 fixed-point center of the aim area.
     */
    static int centerX;
    static int centerY;
    static int swingOffset;
    static int spinAngle;
    static int halfWidth;
    static int stepSize;
    static int sliderLength;
    static int sliderLevel;
    static int sliderStep;
    /**
     * -1 means no hold at full gauge; 3 down to 0 count the hold frames.
     */
    static int sliderCount = -1;
    /**
     * 0 aim, 1 throw animation, 2 flight, 3 landing, 4 shot finished for this turn.
     */
    static int throwPhase;
    static int targetPX;
    static int targetPY;
    static int projX;
    static int projY;
    static int projDX;
    static int projDY;
    static int ballX;
    static int ballY;
    /**
     * 0 idle ball, 1 reactions running, 2 reactions done.
     */
    static int subPhase;
    static int reactionDelay;
    static int sequencePhase;
    static boolean useAltShot;
    static int bounds[];
    static int sliderBounds[];
    static short levelTable[][];
    static boolean introShown;
    static boolean hintShown;
}
