import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameBase {

    static int loadStep = -1;
    static boolean pauseMenuOpen = false;
    static String infoText;
    static boolean screenFlag = false;
    static int counter = 0;
    static int timer;
    static boolean stateFlag;
    static byte[] dataBuffer;

    static int[] coords = new int[2];
    static int pendingId = -1;
    static int pendingParam = -1;
    static int pendingMode = -1;

    static Sprite2[] sprites = new Sprite2[10];

    static Sprite[] animations = new Sprite[10];
    static Sprite focusedButton;
    public static int spacing = 40;
    public static int viewX;
    public static int viewY;
    public static int viewMode = 0;
    static boolean atTarget;
    static int scrollPos = 0;

    static int variant;
    static boolean confirmFlag;
    static CharByteMapper font;
    static CharByteMapper bodyBox;
    static CharByteMapper titleFont;
    static int[] inventory;
    static int selectedIndex;
    static int menuSelection2;
    static String playerNameText;
    static int hintHeight;
    static int fadeSteps;
    static int lineHeight;
    static int level;
    static int dialogWidth;
    static String dialogText;
    static boolean dialogHasChoices;
    static int choiceIndex;

    static int actionCode;

    static boolean bossDefeated;

    static int leftSoftkey;
    static int rightSoftkey;
    static int columnMode;

    public static final int[] sceneMenu;
    public static final int[] sceneMenuAlt;
    public static final int[] optionMenuC;
    public static final int[] defaultMenu;
    static int gridY;
    static int gridZ;

    static Image backBuffer;
    static Graphics gfx;
    static int[] presetIds;
    static int[] presetValues;
    static int levelCount;
    static int sourceHeight;
    static int menuCount;
    static int cursorX;
    static int cursorY;
    static int hpBar;
    static int scaledArea;
    static int clippedWidth;
    static int clippedHeight;
    static int[] fadeTarget2;
    static int[] fadeStep;
    static int[] fadeCurrent;
    static int shakeX;
    static int pauseTimer;
    static Image backgroundImage2;
    static Graphics bufferGraphics;
    static int[] itemSlots;
    static int columnCount;
    static int menuIndex;
    static int activeTab;
    static Sprite[] effectSprites;
    static int[] effectPalettes;
    static int[] effectTimers;
    static int mapKind;
    static int currentState;
    static int queuedScreenId;
    static int attackerId;
    static int defenderId;
    static long loadStartTime;
    static boolean backAllowed;
    public static final int[] constTable;
    public static final int presetOffset;
    public static final int presetStep;
    static int phase;
    static int subPhase;
    static boolean scrollFlag;
    static String statusText;
    static final int frameLimit;
    static int waitTime;
    static int waitCount;
    static String titleText;
    static String subtitleText;
    static int sceneIndex;
    static Sprite softkeyIcon;
    static int difficulty;
    static int stageIndex;
    static Sprite cursorAnim;
    static int modeIndex;
    static String mapName;
    static int loadIndex;
    static int dialogIndex;
    static Sprite[] softkeyAnims;
    static int chapter;
    static boolean showIndicator;
    static boolean resourceReady;
    static boolean resourceBusy;

    private static void drawMenu(Graphics g, int[] menu) {
        drawTiled(g, 0, 160 - (level >> 1), 240, level);
        int y2 = (320 - level >> 1) + 20;
        if (menuSelection2 != -1) {
            int unused = 0;
            int titleY = (320 - level >> 1) + 20;
            titleFont.setStyle(0);
            titleFont.drawCentered(g, playerNameText, 120, titleY, 17);
            y2 += hintHeight + 20;
        }
        for (int i = 0; i < menu.length; i++) {
            int x = fadeSteps;
            int y = y2 + i * (lineHeight + 5);
            font.setStyle(i == selectedIndex ? 1 : 0);
            String text;
            if (columnMode == 1 && menu[i] == 46) {
                text = menuKeyN(menu[i]) + ": " + (isSoundOn() ? menuKeyN(47) : menuKeyN(48));
            } else {
                text = menuKeyN(menu[i]);
            }
            font.drawText(g, text, x, y, 20);
            if (i == selectedIndex) {
                int markY = y + (font.textHeight >> 1);
                int markX = x;
                animations[5].setFrame(48, -1);
                animations[5].setPosition(markX, markY);
                animations[5].draw(g);
                animations[5].update();
            }
        }
    }

    private static String localizeWrapped(int key) {
        return font.wrapText(menuKeyN(key), 200);
    }

    private static void showDialog(int key) {
        showDialogByKey(key, true, true);
    }

    static void showDialogByKey(int key, boolean hasChoices, boolean defaultToYes) {
        showDialogText(loadWrappedText(key), key, hasChoices, defaultToYes);
    }

    private static void showDialogText(String text, int key, boolean hasChoices, boolean defaultToYes) {
        bossDefeated = true;
        dialogHasChoices = hasChoices;
        // Index 1 is the default yes. actionCode keeps the default so an interrupt can restore it
        // in updateDialog.
        choiceIndex = defaultToYes ? 1 : 0;
        actionCode = defaultToYes ? 1 : 0;
        dialogText = text;
        font.setText(dialogText);
        int cw;
        if (dialogHasChoices) {
            // The dialog height is the text height plus padding, with extra room for the choice
            // row. It is clamped to 100..320 so the box fits the 320-pixel screen.
            cw = 60 + Sprite2.contentWidth + font.textHeight;
        } else {
            cw = 40 + Sprite2.contentWidth;
        }
        if (cw > 320) {
            cw = 320;
        } else if (cw < 100) {
            cw = 100;
        }
        dialogWidth = cw;
        // This starts the scroll-open animation toward dialogWidth. drawDialog paints text only
        // once atTarget is set.
        setRange(160, 0, dialogWidth);
    }

    static boolean updateDialog() {
        if (isAtTarget()) {
            if (dialogHasChoices) {
                // On an interrupt the choice reverts to the default, with no key handling.
                if (GameBase.interrupted) {
                    choiceIndex = actionCode;
                } else {
                    if (isActionPressed(2)) {
                        playSound(51, 1);
                        choiceIndex--;
                    } else if (isActionPressed(3)) {
                        playSound(51, 1);
                        choiceIndex++;
                    }
                    // Adding 2 before the modulo keeps the index in 0..1 after a decrement from 0.
                    choiceIndex = (choiceIndex + 2) % 2;
                }
            }

            // A confirm is reported only when the scroll is fully open. Input is consumed on both
            // paths.
            boolean flag = isActionPressed(4);

            if (flag) {
                bossDefeated = false;
                if (choiceIndex == 0) {
                    playSound(45, 1);
                } else {
                    playSound(26, 1);
                }
            }
            updateInput();
            return flag;
        }
        updateInput();
        return false;
    }

    static void drawDialog(Graphics g) {
        paintScroll(g);
        if (atTarget) {
            int textY = 160 - (dialogWidth >> 1) + 20;

            font.setStyle(0);
            font.drawCentered(g, dialogText, 120, textY, 17);
            if (dialogHasChoices) {
                int unused = 0;
                int choiceY = 160 + (dialogWidth >> 1) - 20;

                for (int l2 = 0; l2 < 2; l2++) {
                    font.setStyle(choiceIndex == l2 ? 1 : 0);
                    // The two choices sit at one third and two thirds of the 240 width, pushed
                    // apart by 15 pixels: x = 65 and x = 175.
                    int i3 = (240 * (l2 + 1) / 3) + (l2 % 2 == 0 ? -15 : 15);
                    if (choiceIndex == l2) {
                        drawScrollingText(g, font, menuKeyN(57 + l2), i3, choiceY, 1, 33);
                        font.setText(menuKeyN(57 + l2));
                        int markY = choiceY - (font.textHeight >> 1);
                        int markX = i3 - (Sprite2.contentHeight >> 1);
                        animations[5].setFrame(48, -1);
                        animations[5].setPosition(markX, markY);
                        animations[5].draw(g);
                        animations[5].update();
                    } else {
                        font.drawText(g, menuKeyN(57 + l2), i3, choiceY, 33);
                    }
                    font.setStyle(0);
                }
            }
        }
    }

    private static String loadWrappedText(int key) {
        Object unused = null;
        String text = getString(key);
        return font.wrapText(text, 200);
    }

    static void setScaledOffset(int i, int j) {
        leftSoftkey = i;
        rightSoftkey = j;
    }

    private static void drawSoftkeys(Graphics g) {
        int x1 = leftSoftkey;
        int x2 = rightSoftkey;
        if (font != null) {
            bodyBox.setStyle(1);
            // -1 shows nothing. The other special codes draw icons, and any other value is a menu
            // key drawn as text.
            switch (x1) {
                case -1:
                    break;
                case 23:
                    softkeyAnims[0].setPosition(3, 318);
                    softkeyAnims[0].draw(g);
                    softkeyAnims[0].update();
                    break;
                case 40:
                    softkeyIcon.setPosition(12, 323);
                    softkeyIcon.draw(g);
                    softkeyIcon.update();
                    break;
                default:
                    bodyBox.drawText(g, menuKeyN(x1), 3, 318, 36);
                    break;
            }
            switch (x2) {
                case -1:
                    break;
                case 26:
                case 61:
                    focusedButton.setPosition(237, 318);
                    focusedButton.draw(g);
                    focusedButton.update();
                    break;
                default:
                    bodyBox.drawText(g, menuKeyN(x2), 237, 318, 40);
                    break;
            }
        }
    }

    private static boolean tryOpenShop() {
        // The menu opens on key 6 or an interrupt, but only while no sub-screen is open, the right
        // softkey is 61 and the screen kind is not 3.
        if (!isActionPressed(6) && !GameBase.interrupted || defenderId != -1 || rightSoftkey != 61 || mapKind == 3) {
            return false;
        }
        // defenderId 0 routes updates to handleMenuPhase, and gridY 0 makes it build the option
        // list first.
        setPauseState(1);
        pauseMenuOpen = true;
        defenderId = 0;
        gridY = 0;
        updateInput();
        return true;
    }

    /**
     * When showReturn is true, a confirmation dialog runs first (phase 4) before the action in
     * phase 5. Otherwise the action runs at once.
     */
    private static void setMenuChoice(int index, boolean showReturn) {
        gridZ = index;
        if (showReturn) {
            showDialog(55);
            gridY = 4;
        } else {
            gridY = 5;
        }
    }

    private static void handleMenuPhase() {
        switch (gridY) {
        case 0:
            if (mapKind == 7) {
                if (difficulty == 1) {
                    setOptions(sceneMenuAlt);
                } else {
                    setOptions(sceneMenu);
                }
            } else if (difficulty == 4) {
                setOptions(optionMenuC);
            } else {
                initMenu(defaultMenu, -1, 5);
            }
            gridY = 1;
            break;
        case 1:
            if (isActionPressed(6)) {
                playSound(26, 1);
                gridZ = 0;
                gridY = 5;
                break;
            }
            if (handleInput2()) {
                switch (inventory[selectedIndex]) {
                case 74:
                    setMenuChoice(5, true);
                    break;
                case 46:
                    setSoundEnabled(!isSoundOn());
                    // The sound setting is saved here only before loading has reached step 9,
                    // which sets backAllowed.
                    if (!backAllowed) {
                        saveState();
                    }
                    break;
                case 63:
                    setMenuChoice(1, true);
                    break;
                case 66:
                    setMenuChoice(2, true);
                    break;
                case 67:
                    setMenuChoice(3, true);
                    break;
                case 68:
                    setMenuChoice(4, true);
                    break;
                case 69:
                    setMenuChoice(6, true);
                    break;
                case 62:
                    gridZ = 0;
                    gridY = 5;
                    break;
                case 65:
                    gridY = 3;
                    openItemView(0, getMapItemId());
                    break;
                }
            }
            break;
        case 2:
            updateOptions();
            break;
        case 3:
            updateItemView(false);
            break;
        case 4:
            if (updateDialog()) {
                if (choiceIndex == 0) {
                    gridY = 5;
                    break;
                }
                // Choosing yes here resets to phase 0, which rebuilds the menu. gridZ -1 matches
                // no action.
                gridZ = -1;
                gridY = 0;
            }
            break;
        case 5:
            // Phase 5 closes the menu and then runs the action chosen in gridZ.
            pauseMenuOpen = false;
            defenderId = -1;
            switch (gridZ) {
            case 0:
                queueTrack(1);
                break;
            case 1:
                queueScreen(7, 0);
                break;
            case 2:
                switch (difficulty) {
                case 0:
                case 2:
                case 3:
                    enterState(16, 6, 0, 1, true, true);
                    break;
                case 4:
                    enterState(16, 13, 0, 8, true, true);
                    break;
                }
                break;
            case 3:
                enterState(5, 5, 0, 0, false, true);
                break;
            case 4:
                resetSelection();
                break;
            }
            break;
        }
        updateInput();
    }

    private static void drawSubState(Graphics g) {
        if (gridY == 0) {
            return;
        }
        // pauseMenuOpen is false only while the menu is being drawn.
        pauseMenuOpen = false;
        switch (gridY) {
        case 1:
            drawPauseMenu(g);
            setScaledOffset(25, 24);
            break;
        case 2:
            drawOptions(g);
            setScaledOffset(25, 24);
            break;
        case 3:
            drawItemView(g);
            break;
        case 4:
            // Phase 4 falls through on purpose so the softkeys are hidden while the dialog shows.
            drawDialog(g);
        case 5:
            setScaledOffset(-1, -1);
            break;
        }
        pauseMenuOpen = true;
    }

    final void drawCameraDialog() {
        updateScreen();
        drawScreen(GameBase.screenGraphics);
    }

    private static void updateScreen() {
        // A queued screen change takes effect at the start of the next update. Doing it before
        // drawing means update and draw always see the same mapKind.
        applyQueuedScreen();
        updateQueue();
        updateMenu();
        // While a sub-screen is open, or a menu event was handled, the normal screen update for
        // this frame is skipped.
        if ((updateSubScreen()) || (tryMenuEvents())) {
            return;
        }
        switch (mapKind) {
            default:
                break;

            case 0:
                waitAndAdvance();
                break;

            case 1:
                runLoadingStep();
                break;

            case 2:
                updateState2();
                break;

            case 3:
                tick();
                break;

            case 4:
                checkSoundRequest();
                break;

            case 5:
                updateMenuState();
                break;

            case 11:
                handleAction();
                break;

            case 12:
                updateState();
                break;

            case 13:
                updateGame();
                break;

            case 7:
                updateScene();
                break;

            case 8:
                updateMap();
                break;
        }
    }

    private static void drawScreen(Graphics g) {
        switch (mapKind) {
            default:
                break;

            case 0:
                clearBackground();
                break;

            case 1:
                drawSplash(g);
                break;

            case 3:
                drawScene2(g);
                break;

            case 2:
                drawPhase(g);
                break;

            case 4:
                drawBlinkPrompt(g);
                break;

            case 5:
                drawState(g);
                break;

            case 11:
                paintInfo(g);
                break;

            case 12:
                drawCurrentState(g);
                break;

            case 13:
                drawGame(g);
                break;

            case 7:
                drawScene(g);
                break;

            case 8:
                drawMap(g);
                break;
        }
        paintMessage(g);
        drawSubScreen(g);

        // The softkeys are hidden while a dialog is open, since bossDefeated stays set until it is
        // confirmed.
        if (!hasStateFlag() && !bossDefeated) {
            drawSoftkeys(g);
        }
    }

    /* Destroying*/
    private static void releaseResources() {
        clearSourceImage();
        clearFadeArrays();
        clearTempImage();
        clearEffects();
        backBuffer = null;
        gfx = null;
    }

    /* Image*/
    static void loadSourceImage(Image image) {
        // The crop and scale state is zeroed, which forces the next scaleImage call to recompute
        // for the new source.
        presetIds = null;
        cursorX = 0;
        menuCount = 0;
        levelCount = image.getWidth();
        sourceHeight = image.getHeight();
        presetIds = new int[levelCount * sourceHeight];
        image.getRGB(presetIds, 0, levelCount, 0, 0, levelCount, sourceHeight);
        // magenta is the transparent colour key
        for (int i = 0; i < presetIds.length; i++) {
            if ((presetIds[i] & 0xffffff) == 0xff00ff) {
                presetIds[i] = 0;
            }
        }
    }

    private static void setScaleSize(int width, int height) {
        // The scaled buffer is rebuilt only when the requested size changes; it is reallocated
        // only when the new area is larger than the current buffer, so shrinking reuses the old
        // array.
        if (presetValues == null || width != menuCount || height != cursorX) {
            menuCount = width;
            cursorX = height;
            clippedWidth = GameBase.min(menuCount, 240);
            clippedHeight = GameBase.min(cursorX, 320);
            scaledArea = clippedWidth * clippedHeight;
            if (presetValues == null || scaledArea > presetValues.length) {
                presetValues = null;
                presetValues = new int[scaledArea];
            }
        }
        // source step per target pixel, 8.8 fixed point
        hpBar = (levelCount << 8) / menuCount;
        cursorY = (sourceHeight << 8) / cursorX;
    }

    private static int[] scaleImage(int width, int height, int anchor) {
        if (width == 0 || height == 0) {
            return null;
        }
        // This shortcut returns the previous result whenever the size matches, ignoring the anchor
        // and which source image is loaded. Loading a new source resets menuCount and cursorX to 0
        // so the next call rescales.
        if (width == menuCount && height == cursorX) {
            return presetValues;
        }
        setScaleSize(width, height);
        int x1 = 0;
        int y1 = 0;
        // Bit 8 anchors at the right and bit 1 at the horizontal centre. The offset is the part of
        // the requested width cut off by fitting to the screen.
        if ((anchor & 8) != 0) {
            x1 = width - clippedWidth;
        } else if ((anchor & 1) != 0) {
            x1 = (width - clippedWidth) >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y1 = height - clippedHeight;
        } else if ((anchor & 2) != 0) {
            y1 = (height - clippedHeight) >> 1;
        }
        // This converts the crop offset from target pixels into source pixels before sampling.
        x1 = (x1 * levelCount) / menuCount;
        y1 = (y1 * sourceHeight) / cursorX;
        int i1 = 0;
        int j1 = 0;
        for (int k1 = 0; k1 < clippedHeight; k1++) {
            // j1 and i2 are 8.8 fixed-point positions in the source. Shifting right by 8 gives the
            // whole source row or column to sample.
            int l1 = ((y1 + (j1 >> 8)) * levelCount) + x1;
            int i2 = 0;
            for (int j2 = 0; j2 < clippedWidth; j2++) {
                presetValues[i1 + j2] = presetIds[l1 + (i2 >> 8)];
                i2 += hpBar;
            }
            i1 += clippedWidth;
            j1 += cursorY;
        }
        return presetValues;
    }

    public static void drawScaledImage(Graphics g, int x, int y, int width, int height, int anchor) {
        int[] pixels;
        if ((pixels = scaleImage(width, height, anchor)) == null) {
            return;
        }
        // These are the same anchor bits as in scaleImage. Here they move the draw position so the
        // clipped block lands on the anchor point.
        if ((anchor & 8) != 0) {
            x -= clippedWidth;
        } else if ((anchor & 1) != 0) {
            x -= clippedWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= clippedHeight;
        } else if ((anchor & 2) != 0) {
            y -= clippedHeight >> 1;
        }
        GameBase.drawPixels(g, pixels, 0, clippedWidth, x, y, clippedWidth, clippedHeight, true);
    }

    public static void clearSourceImage() {
        presetIds = null;
        presetValues = null;
    }

    public static void createOffscreenImage(int width, int height) {
        backBuffer = null;
        backBuffer = Image.createImage(width, height);
        gfx = backBuffer.getGraphics();
        // The buffer starts filled with magenta so untouched areas count as the transparent key.
        gfx.setColor(0xff00ff);
        gfx.fillRect(0, 0, width, height);
    }

    /**
     * The four edges are left, top, right and bottom. They start at the full 240x320 screen and
     * move toward the target in about 10 steps. For example, a left target of 50 gives a step of
     * 5.
     */
    private static void initFade(int[] target) {
        fadeTarget2 = target;
        fadeStep = new int[4];
        fadeCurrent = new int[4];
        fadeCurrent[0] = 0;
        fadeCurrent[1] = 0;
        fadeCurrent[2] = 240;
        fadeCurrent[3] = 320;
        for (int i = 0; i < 4; i++) {
            fadeStep[i] = (fadeTarget2[i] - fadeCurrent[i]) / 10;
            // When the distance is under 10, integer division gives 0. The step is then forced to
            // ±1 so the edge still arrives; an equal target stays at 0.
            if (fadeStep[i] == 0) {
                fadeStep[i] = (fadeTarget2[i] - fadeCurrent[i]) > 0 ? 1 : ((fadeTarget2[i] - fadeCurrent[i]) == 0 ? 0 : -1);
            }
        }
    }

    private static boolean stepFade() {
        boolean flag = true;
        for (int i = 0; i < 4; i++) {
            // An overshoot in either direction snaps the edge to the target, so the loop always
            // ends exactly on it. The method returns true only when all four edges have arrived.
            if ((fadeCurrent[i] + fadeStep[i] >= fadeTarget2[i] && fadeStep[i] >= 0) || (fadeCurrent[i] + fadeStep[i] < fadeTarget2[i] && fadeStep[i] < 0)) {
                fadeCurrent[i] = fadeTarget2[i];
            } else {
                fadeCurrent[i] += fadeStep[i];
            }
            if (fadeCurrent[i] != fadeTarget2[i]) {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * This paints black outside the rectangle given by fadeCurrent. Edges 2 and 3 are the right
     * and bottom coordinates, not widths.
     */
    private static void drawFadeBars(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, fadeCurrent[0], 320);
        g.fillRect(0, 0, 240, fadeCurrent[1]);
        g.fillRect(0, fadeCurrent[3], 240, 320 - fadeCurrent[3]);
        g.fillRect(fadeCurrent[2], 0, 240 - fadeCurrent[2], 320);
    }

    private static void clearFadeArrays() {
        fadeTarget2 = null;
        fadeStep = null;
        fadeCurrent = null;
    }

    /**
     * Each call picks a new random offset and keeps it, so removeShake must follow with no
     * applyShake in between, or the translation drifts.
     */
    static void applyShake(Graphics g) {
        shakeX = GameBase.randomRange(-2, 3);
        pauseTimer = GameBase.randomRange(-2, 3);
        g.translate(shakeX, pauseTimer);
    }

    static void removeShake(Graphics g) {
        g.translate(-shakeX, -pauseTimer);
    }

    // draws a sprite frame with magenta keyed out and the given bits OR-ed into every other pixel
    static void drawRotatedSprite(Graphics g, Sprite2 sprite, int frame, int x, int y, int arg) {
        int width = sprite.getFrameWidth(frame);
        int height = sprite.getFrameHeight(frame);
        int area = width * height;
        int anchorX = sprite.getFrameOffsetX(frame);
        int anchorY = sprite.getFrameOffsetY(frame);
        // The scratch image and its pixel array only ever grow, so a smaller frame reuses the
        // larger buffer.
        if (backgroundImage2 == null || width > backgroundImage2.getWidth() || height > backgroundImage2.getHeight()) {
            backgroundImage2 = Image.createImage(width, height);
            bufferGraphics = backgroundImage2.getGraphics();
        }
        if (itemSlots == null || area > itemSlots.length) {
            itemSlots = new int[area];
        }
        // Only the top-left width x height area is cleared and drawn. The loop below still walks
        // the whole itemSlots array, which can be longer than area.
        bufferGraphics.setColor(0xff00ff);
        bufferGraphics.fillRect(0, 0, width, height);
        sprite.draw(bufferGraphics, frame, -anchorX, -anchorY, 0);
        backgroundImage2.getRGB(itemSlots, 0, width, 0, 0, width, height);
        for (int i = 0; i < itemSlots.length; i++) {
            // Alpha is dropped before the key test. Non-key pixels get arg OR-ed in; if arg holds
            // no alpha bits they come out transparent.
            itemSlots[i] &= 0xffffff;
            if (itemSlots[i] == 0xff00ff) {
                itemSlots[i] = 0;
            } else {
                itemSlots[i] |= arg;
            }
        }
        GameBase.drawPixels(g, itemSlots, 0, width, x + anchorX, y + anchorY, width, height, true);
    }

    private static void clearTempImage() {
        itemSlots = null;
        bufferGraphics = null;
        backgroundImage2 = null;
    }

    static void drawScrollingText(Graphics g, CharByteMapper label, String text, int x, int y, int step, int anchor) {
        // menuIndex and activeTab hold a shared bounce between -columnCount and columnCount that
        // moves once per call. The per-character wave below starts from its value before this
        // call's step.
        int waveOffset = menuIndex;
        int waveStep = activeTab;
        menuIndex += activeTab;
        if (Math.abs(menuIndex) >= columnCount) {
            activeTab = -activeTab;
        }
        label.setText(text);
        int charWidth = Sprite2.getCharWidth();
        int charHeight = Sprite2.getCharHeight();
        if ((anchor & 8) != 0) {
            x -= charWidth;
        } else if ((anchor & 1) != 0) {
            x -= charWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= charHeight;
        } else if ((anchor & 2) != 0) {
            y -= charHeight >> 1;
        }
        int j = 0;
        // Text of one character or none is drawn once with no highlight, so the loop below never
        // runs on it.
        if (text.length() <= 1) {
            label.drawText(g, text, x, y + waveOffset, 0);
        } else {
            // Each pass highlights characters from j to j+step, draws the whole string with that
            // highlight, and moves right by one character width. The final chunk is drawn inside
            // the loop once the next step would pass the end.
            while (j + step < text.length()) {
                Sprite2.setHighlight(j, j + step);
                label.drawText(g, text, x, y + waveOffset, 0);
                x += Sprite2.getCharWidth();
                waveOffset += waveStep;
                if (Math.abs(waveOffset) >= columnCount) {
                    waveStep = -waveStep;
                }
                j += step;
                if (j + step >= text.length()) {
                    Sprite2.setHighlight(j, j + step);
                    label.drawText(g, text, x, y + waveOffset, 0);
                }
            }
        }
        // The highlight is cleared so that later drawText calls render normally.
        Sprite2.setHighlight(-1, -1);
    }

    private static void resetSound() {
        decrementScroll();
    }

    private static void drawTransition(Graphics g) {
        changeDrawMode(0);
        paintBackground(g, true);
    }

    static void initEffects() {
        effectSprites = new Sprite[5];
        effectPalettes = new int[5];
        effectTimers = new int[5];
        for (int i = 0; i < effectSprites.length; i++) {
            effectSprites[i] = new Sprite(sprites[9], 0, 0, 0);
            effectPalettes[i] = 0;
            effectTimers[i] = GameBase.randomRange(10, 30);
        }
    }

    static void updateEffects() {
        for (int i = 0; i < effectSprites.length; i++) {
            if (effectSprites[i].isActive() && effectTimers[i]-- <= 0) {
                spawnEffect(i);
            }
        }
    }

    private static void spawnEffect(int i) {
        effectPalettes[i] = GameBase.randomRange(0, 4);
        effectSprites[i].setFrame(GameBase.randomRange(0, 100) < 50 ? 0 : 1, 1);
        effectSprites[i].setPosition(GameBase.randomRange(40, 200), GameBase.randomRange(200, 240));
        effectTimers[i] = GameBase.randomRange(10, 30);
    }

    private static void drawEffects(Graphics g) {
        g.setClip(0, 0, 240, 240);
        for (int i = 0; i < effectSprites.length; i++) {
            sprites[9].setPalette(effectPalettes[i]);
            effectSprites[i].draw(g);
            effectSprites[i].update();
            sprites[9].setPalette(0);
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void clearEffects() {
        effectSprites = null;
        effectPalettes = null;
        effectTimers = null;
    }

    /* System*/

    static void setScreen(int screenId, int flags) {
        mapKind = screenId;
        currentState = flags;
    }

    static void queueScreen(int queuedScreen, int queuedFlags) {
        queuedScreenId = queuedScreen;
        attackerId = queuedFlags;
    }

    private static void applyQueuedScreen() {
        // -1 means nothing is queued. The screen and flags are applied separately, so either one
        // can be queued alone.
        if (queuedScreenId != -1) {
            mapKind = queuedScreenId;
        }
        if (attackerId != -1) {
            currentState = attackerId;
        }
        queuedScreenId = -1;
        attackerId = -1;
    }

    private static void resetSelection() {
        saveState();
        stopAllChannels();
        GameBase.clearAll();
    }

    private static boolean tryMenuEvents() {
        if (tryOpenShop() || checkToggle()) {
            return true;
        }
        return false;
    }

    private static boolean updateSubScreen() {
        switch (defenderId) {
            case 0:
                handleMenuPhase();
                break;
            default:
                break;
            case 2:
                handleInput();
                break;
        }
        if (defenderId != -1) {
            return true;
        }
        return false;
    }

    private static void drawSubScreen(Graphics g) {
        switch (defenderId) {
            case 0:
                drawSubState(g);
                break;
            case 2:
                paintMenu2(g);
                break;
        }
        if (showIndicator) {
            if (font != null) {
                font.drawText(g, "\\1*\\0", 230, 10, 3);
            }
        }
    }

    static boolean isSubScreen(int screenId) {
        if (defenderId == screenId) {
            return true;
        }
        return false;
    }

    /* Static screens*/
    private static void waitAndAdvance() {
        // loadStep climbs from -1. The advance happens on the second update after entry, and
        // loadStep is set back to -1 for the loading screen.
        if (loadStep > 0) {
            showMainMenu();
            queueScreen(1, -1);
            loadStep = -1;
            return;
        }
        loadStep++;
    }

    private static void clearBackground() {
        GameBase.setColor(0);
        GameBase.fillRect(0, 0, 240, 320);
    }

    private static void runLoadingStep() {
        switch (loadStep) {
            default:
                // After the last step, the loading screen stays until 5 seconds have passed since
                // step -1, then moves to screen 2.
                if (System.currentTimeMillis() - loadStartTime <= 5000L) break;
                queueScreen(2, 0);
                updateInput();
                return;
            case 0:
                loadFonts();
                preloadResource();
                break;
            case 1:
                loadBackground();
                break;
            case 2:
                loadSprites(5, 5);
                animations[5] = new Sprite(sprites[5], 0, 0);
                break;
            case 5:
                break;
            // Step -1 runs first and starts the timer used by the default case.
            case -1:
                loadStartTime = System.currentTimeMillis();
                loadState();
                break;
            case 3:
                resetChannels();
                loadTracks();
                break;
            case 4:
                // This needs sprites[5], which step 2 loads.
                focusedButton = new Sprite(sprites[5], 0, 0);
                focusedButton.setFrame(3, -1);
                break;
            case 6:
                loadSprites(7, 7);
                break;
            case 7:
                initFrameBuffer();
                break;
            case 8:
                // A failed resource load is recorded as not ready instead of ending loading.
                try {
                    ResourceLoader.load(GloftCARN.instance, GloftCARN.display, 240, 320);
                    resourceReady = ResourceLoader.isReady();
                    resourceBusy = false;
                } catch (Exception exception) {
                    resourceReady = false;
                    resourceBusy = false;
                }
                break;
            case 9:
                backAllowed = true;
        }
        loadStep++;
    }

    private static void drawSplash(Graphics g) {
        showScreen(0xffffff);
        sprites[0].draw(g, 0, 120, 160, 0);
    }

    private static void showMainMenu() {
        loadSprite(0);
    }

}
