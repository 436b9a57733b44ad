import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase {
    static int currentIndex = -1;
    static boolean paused = false;
    static int selectedIndex = 0;
    static int focusedItem;
    static int menuY;
    static boolean confirmed;
    static int currentTrack = -1;
    static long[] trackTimes = new long[3];
    static Player[] effectPlayers = new Player[6];
    static int queuedTrack = -1;
    static long lastTickTime;
    static int[] itemLevels = new int[63];
    static Sprite2[] sprites = new Sprite2[10];
    static Sprite[] uiSprites = new Sprite[10];
    public static int itemHeight = 40;
    public static int cameraY;
    static int viewState;
    static int columnCount;
    static CharByteMapper headerBox;
    static CharByteMapper bodyBox;
    static CharByteMapper dialogMenu;
    static int originX;
    static int originY;
    static int depth;
    static String statusText;
    static int tick;
    static int phase;
    static int stageIndex;
    static int scoreValue;
    static int[] stageData;
    static int[] stageFlags;
    static Image backgroundImage;
    static int[] scores;
    static int currentState;
    static boolean soundEnabled;
    static int iconVariant;
    static int[] iconFrames;
    static Sprite2[] bullets;
    static Sprite2[] cachedBackdrops;
    static boolean loaded;
    static int currentStage;
    static int hintCode;
    static int itemCount;
    static int rowCount;
    static int columnIndex;
    static int rowIndex;
    static int turnCount;
    static int moveCount;
    static int bonusPoints;
    static int targetScore;
    static int timeLeft;
    static int timeLimit;
    static int starCount;
    static int[] cardCounts;
    static int cardIndex;
    static int drawCount;
    static int dealCount;
    static Sprite avatar;
    static Vector drops;
    static Sprite[] dropSprites;
    static Sprite2[] effects;
    static Sprite[] allies;
    static Sprite cursorSprite;
    static Sprite cursorButton;
    static Sprite backSprite;
    static Sprite markerSprite;
    static CharByteMapper activeBox;
    static CharByteMapper activeTextBox;
    static int colorSeed;
    static int fadeColor;
    static int defaultChoice;
    static int pressedIndex;
    static int lastHit;
    static String titleText;
    static String bodyText;
    static int contentX;
    static int contentY;
    static int contentHeight;
    static int menuDepth;
    static int bodyHeight;
    static int contentBottom;
    static int contentAlign;
    static short[] bulletX;
    static short[] bodyWidths;
    static int bulletSpeed;
    static int iconFrame;
    static int iconOffset;
    static int confirmKey;
    static int autoCloseTimer;
    static boolean consumeConfirmKey;
    static boolean typewriterEnabled;
    static int typeTicks;
    static int typeSpeed;
    static int visibleChars;
    static int animMode;
    static int animHeight;
    static int animHeightStep;
    static int animWidth;
    static int animWidthStep;
    static int choiceIndex;
    static int[] choices;
    static int boardOffsetX;
    static int boardOffsetY;
    static int cameraShake;
    static int[] slotValues;
    static int[] marks;
    static int[][] board;
    static int boardState;
    static short[] boardCache;
    static int boardBonus;
    static int[][] inventory2;
    static Sprite2[] decorations;
    static String footerText2;
    static int ciValue;
    static int cjValue;
    static int[] columnCounts;

    private static int getItemHeight(int type) {
        int id = findDropIndex(type);
        return dropSprites[id].getHeight();
    }

    /**
     * Returns a card index: fixed indices from 52 up for special targets, otherwise a random one
     * in the 0..51 range that still has stock.
     */
    private static int randomIndex(int target) {
        switch (currentStage) {
            case 5:
                if (target < 5) {
                    return 52 + target;
                }
                break;
        }
        // Target 0 maps to 52 plus the stage number, so stage 3 yields 55; stage 5 maps every
        // target below 5 the same way, e.g. target 2 gives 54.
        if (target == 0) {
            return 52 + currentStage;
        }
        int index;
        // draw until a card that is still available comes up
        while (cardCounts[index = GameBase.randomRange(0, 52)] <= 0)
            ;
        return index;

    }

    private static void clearEntries() {
        drops.removeAllElements();
    }

    private static void paintMenu(Graphics g) {
        cachedBackdrops[1].drawFrame(g, 0, 0, 0, 0);
        avatar.setPosition(120, 103);
        avatar.paint(g);
        avatar.nextFrame();
        paintEntries(g);
    }

    private static void paintEntries(Graphics g) {
        for (int i = 0; i < drops.size(); i++) {
            short[] e = (short[]) drops.elementAt(i);
            int d = findDropIndex(e[0]);
            setScaledOffset(e[2], e[3], e[4]);
            dropSprites[d].setPosition(35 + focusedItem, 320 + menuY);
            dropSprites[d].paint(g);
            dropSprites[d].nextFrame();
        }
    }

    private static short[] makeEntry(int type, int power, int qty, int r, int b) {
        short[] e = new short[5];
        e[0] = (short) type;
        e[1] = (short) power;
        e[2] = (short) qty;
        e[3] = (short) r;
        e[4] = (short) b;
        return e;
    }

    private static void initSprites(int state) {
        switch (state) {
            case 0:
            case 1:

                break;
            case 2: {
                Sprite2 s = loadSprite("/11", 4, false);
                backSprite = new Sprite(s, 0, 0);
                backSprite.setAnimation(1, -1);

                break;
            }
            case 4: {
                Sprite2 s = loadSprite("/6", 1, false);
                cursorButton = new Sprite(s, 0, 0);
                cursorButton.setAnimation(0, -1);

                break;
            }
            case 5: {
                // create option sprites:
                loadOptionSprites(isSelectedFirst());
                // In state 7 both option sprite sets are loaded so either can be selected later.
                if (currentState == 7) {
                    loadOptionSprites(!isSelectedFirst());
                }
                selectOption(isSelectedFirst());

                break;
            }
        }
    }

    private static void loadOptionSprites(boolean selected) {
        int n = (selected ? 0 : 1);
        Sprite2 s = loadSprite("/11", selected ? 6 : 8, false);
        effects[n] = s;
        allies[n] = new Sprite(effects[n], 0, 0, 0);
    }

    private static void releaseTitleSprites() {
        backSprite = null;
        cursorButton = null;
        cursorSprite = null;
        for (int i = 0; i < 2; i++) {
            effects[i] = null;
            allies[i] = null;
        }
    }

    static void paintFrame(Graphics g, boolean underImage) {
        cursorButton.sheet.drawFrame(g, 41, 0, 0, 0);

        if (underImage) {
            drawEffects(g);
        }

        cursorButton.paint(g);
        cursorButton.nextFrame();

        backSprite.paint(g);
        backSprite.nextFrame();
        cursorSprite.paint(g);
        cursorSprite.nextFrame();
    }

    private static void selectOption(boolean selectedFirst) {
        cursorSprite = allies[selectedFirst ? 0 : 1];
        cursorSprite.setPosition(120, 260);
        cursorSprite.setAnimation(33, -1);
    }

    public static void resetFlags() {
        colorSeed = -1627389952;
    }

    private static void applyFonts() {
        // set fonts:
        setFonts(headerBox, bodyBox);
    }

    private static void setFonts(CharByteMapper headerBox, CharByteMapper bodyBox) {
        // The line pitch is recomputed only when the font pair actually changes; layout always
        // reruns.
        if (activeTextBox != headerBox || activeBox != bodyBox) {
            // new textboxes:
            activeTextBox = headerBox;
            activeBox = bodyBox;
            bulletSpeed = activeBox.charHeight + activeBox.lineGap;
        }

        layoutMessage();
    }

    private static void setStateFlags(int colors) {
        fadeColor = colors;
    }

    public static boolean hasStateFlag() {
        if (lastHit != -1 && (fadeColor & 0x10000) != 0)
            return true;
        return false;
    }

    private static void clearMenuMode() {
        lastHit = -1;
    }

    private static void showTextByCode(int title, int body, int x, int y, int anchor, int selectedIndex,int colorIndex) {
        // get strings:
        String titleString = formatMessage(title);
        String bodyString = formatMessage(body);
        showTitledMessage(titleString, bodyString, x, y, anchor, selectedIndex, colorIndex);
    }

    private static void showText(int body) {
        showTextAt(body, -1, -1, -1, 0, 3);
    }

    private static void showTextAt(int body, int x, int y, int anchor, int selectedIndex, int colorIndex) {
        showTextByCode(-1, body, x, y, anchor, selectedIndex, colorIndex);
    }

    public static void showMessage(String text)
    {
        showMessageAt(text,-1,-1,-1,0,3);
    }

    private static void showMessageAt(String text, int x, int y, int anchor, int selectedIndex,int colorIndex)
    {
    	 showTitledMessage(null, text, x, y, anchor, selectedIndex, colorIndex);
    }
    
    private static void showTitledMessage(String title, String body, int x, int y, int anchor, int selectedIndex,int colorIndex)
    {
    	setBounds(x, y, anchor, colorIndex);
    	setupMessage(title, body, selectedIndex);
    }

    private static void setupMessage(String title, String text, int selectedIndex)
    {
   	 // The parameters cross over here: the title argument lands in bodyText and the text argument
   	 // in titleText; every reader of these two fields uses the swapped meaning.
   	 titleText = text;
        lastHit = selectedIndex;
        bodyText = title;
        // Index 0 is the first of the two yes/no buttons, so a new dialog starts with the first
        // one highlighted.
        pressedIndex = 0; // no
        colorSeed = -1627389952;
        
        // Type 3 keeps the choices array set before this call; every other type drops it so a
        // stale list is not shown.
        if (selectedIndex != 3) {
            // choices can change:
            cancelSelection();
        }

        // Fonts are applied before layout because setFonts ends by calling layoutMessage, which
        // needs the text fields set above.
        applyFonts();
        // 65544 is 0x10008: bit 8 lets drawMessageBox draw the panel and bit 0x10000 makes
        // updateMessage call updateOverlay.
        setStateFlags(65544);

        // reset animation properties:
        resetConfirmKey();
        resetTypewriter();
        clearIcon();

        // depending on type, determine animation mode:
        setMenuDirection();
    }

    public static void showInfo(String text) {
        // Passes 3 as the width slot and -1 as the alignment slot, the reverse of showMessageAt's
        // order of these two values.
        setBounds(-1, -1, -1, 3);
        setupMessage(null, text, 1);
    }

    public static void showPrompt(String text) {
        showMessageAt(text, -1, -1, -1, 5, 3);
        setFonts(dialogMenu, headerBox);
    }

    /**
     * The third value is stored as the box width (contentHeight) and the fourth as the alignment
     * bits; callers pass them in that order.
     */
    private static void setBounds(int x, int y, int width, int anchor)
    {
    	 // -1 means centre and -2 means the far edge of the 240 by 320 area; any other value is
    	 // taken as an absolute coordinate.
    	 contentX = (x == -1) ? 120 : (x == -2) ? 240 : x;
         contentY = (y == -1) ? 160 : (y == -2) ? 320 : y;
         contentHeight = width;
         contentAlign = anchor;
    }
    
    private static void layoutMessage()
    {
    	 // With no text at all the dialog is closed at once, so paintMessage and updateMessage
    	 // skip it.
    	 if (titleText == null && bodyText == null)
         {
             lastHit = -1;
             return;
         }
    	 // A line pitch under 10 pixels is treated as unset and rebuilt from the current body
    	 // font.
    	 if (bulletSpeed < 10) {
             // text too small, use default:
             bulletSpeed = activeBox.charHeight + activeBox.lineGap;
         }

         // contentHeight holds the box width here: negative takes the full 220, zero fits the text
         // plus 20 border, capped at 220; e.g. text 90 wide gives 110.
         if (contentHeight < 0) {
             // no restriction:
             contentHeight = 220;
         } else if (contentHeight == 0) {
             // adjust automatically:
             if (titleText != null) {
                 activeBox.measure(titleText);
                 contentHeight = GameBase.min(Sprite2.measuredWidth + 20, 220);
             } else {
                 activeTextBox.measure(bodyText);
                 contentHeight = GameBase.min(Sprite2.measuredWidth + 20, 220);
             }
         } else if (lastHit == 1) {
             // at least 150 for yes/no:
             contentHeight = GameBase.max(contentHeight, 150);
         }

         // Wrapping width leaves 10 pixels of border on each side, e.g. 220 wide wraps at 200.
         int m = contentHeight - 20; // consider border

         // determine layout and dialog height:
         if (titleText == null ) {
             menuDepth = 0; // no option text
         } else {
             // wrap returns an array whose first element is the line count and whose later
             // elements are per-line data; only bodyWidths.length entries are copied, so bulletX
             // must be at least that long.
             System.arraycopy(activeBox.wrap(titleText, m), 0, bulletX, 0, bodyWidths.length);
             short optionsStartAt = bulletX[0]; // 1st element is size (number of lines)
             menuDepth = bulletSpeed * optionsStartAt;
         }

         // contentBottom holds the box height in pixels; each block adds its own height plus a
         // 20-pixel gap.
         contentBottom = menuDepth + 20; // room for option text

         if (bodyText != null) {
             System.arraycopy(activeTextBox.wrap(bodyText, m), 0, bodyWidths, 0, bodyWidths.length);
             bodyHeight = (activeTextBox.charHeight + activeTextBox.lineGap) * bodyWidths[0];

             contentBottom += bodyHeight + 20; // room for text
         }

         switch (lastHit) {
             case 1: { // yesno:
            	 
                 // The yes/no row adds one line pitch minus the glyph height plus a gap, so the
                 // buttons get one text line of space.
                 contentBottom += 20 + bulletSpeed - activeBox.charHeight;

                 break;
             }

             case 4: { // renew:
                 contentBottom += 20 + headerBox.lineGap;
                 contentBottom += 20 + bulletSpeed - activeBox.charHeight;

                 break;
             }

             case 3: { // multiple choice options:
                 // One line pitch per choice; the closing glyph height is subtracted because the
                 // last row needs no trailing line gap.
                 contentBottom += 20 + (choices.length * bulletSpeed) - activeBox.charHeight;

                 // determine offsets for options:
                 int maxw = 0;
                 for (int i = 0; i < choices.length; i++) {
                     activeBox.measure(getString(choices[i]));
                     if (Sprite2.measuredWidth > maxw) {
                         maxw = Sprite2.measuredWidth;
                     }
                 }
                 // The choice column is centred on the 240-pixel screen using the widest label,
                 // e.g. widest 100 gives x 70.
                 boardOffsetX = (240 - maxw) >> 1;

                 break;
             }

             case 5: { // hint:
                 if (hintCode == 12) {
                     // special case: help:
                     contentBottom += 10; // special spacing
                     cameraShake = 0;
                     boardOffsetY = 0;

                     int i = 0;
                     while (i < bulletX[0]) {
                         selectLine(bulletX, i);
                         String te;
                         int pos;
                         // A run of four euro signs in a help line marks where an inline image
                         // goes; only the first such line is used.
                         if ((pos = (te = titleText.substring(Sprite2.lineStart, Sprite2.lineEnd)).indexOf("\u20AC\u20AC\u20AC\u20AC")) == -1) {
                             i++;
                             continue;
                         }

                         // image part:
                         resetMusicState();

                         // A space right before the marker is excluded from the measured prefix so
                         // the image sits next to the preceding word.
                         if (pos > 0 && te.charAt(pos - 1) == ' ') {
                             pos--;
                         }

                         activeBox.measure(te.substring(0, pos));
                         boardOffsetY = Sprite2.getMeasuredWidth();
                         // Image y is the marker's line times the line pitch, plus 8 below the
                         // first line.
                         cameraShake = bulletSpeed * i;

                         if (i > 0) {
                             cameraShake += 8;
                         }

                         break;
                     }

                     resetMusicState();
                 }

                 break;
             }
         }
         // The closing marker is created on first layout only and then reused by every later
         // dialog.
         if (markerSprite == null) {
             markerSprite = new Sprite(sprites[5], 0, 0, 0);
             markerSprite.setFrame(9);
         }
    }

    private static void ensureMinHeight(int height) {
        if (contentBottom < height) {
            contentBottom = height;
        }
    }

    public static boolean isFirstChoice() {
        if (pressedIndex == 0) {
            return true;
        }
        return false;
    }

    public static void setDefaultChoice(boolean first) {
        if (first) {
            defaultChoice = 1;
        } else {
            defaultChoice = 0;
        }
        pressedIndex = defaultChoice;
    }

    // dialogs with choices open vertically, plain messages horizontally
    private static void setMenuDirection() {
        if (lastHit != 1 && lastHit != 3 && lastHit != 4) {
            setAnimationMode(1);
            return;
        }
        setAnimationMode(0);
    }

    private static void setAnimationMode(int mode) {
        animMode = mode;
        switch (animMode) {
            case 0:
                animHeight = 0;
                animHeightStep = 50;
                return;
            case 1:
                animWidth = 0;
                animWidthStep = 50;
                break;
            default:
                break;
        }
    }

    private static void stepAnimation() {
        switch (animMode) {
            case 0:
                // Each step moves by the step amount and snaps to the target instead of
                // overshooting, in either direction; reaching it sets mode -1, which ends the
                // opening animation.
                if (animHeight + animHeightStep >= contentBottom && animHeightStep >= 0
                        || animHeight + animHeightStep < contentBottom && animHeightStep < 0) {
                    animHeight = contentBottom;
                } else {
                    animHeight += animHeightStep;
                }
                if (animHeight == contentBottom) {
                    animMode = -1;
                    return;
                }
                break;
            case 1:
                if (animWidth + animWidthStep >= contentHeight && animWidthStep >= 0
                        || animWidth + animWidthStep < contentHeight && animWidthStep < 0) {
                    animWidth = contentHeight;
                } else {
                    animWidth += animWidthStep;
                }
                if (animWidth == contentHeight) {
                    animMode = -1;
                }
                break;
            default:
                break;
        }
    }

    private static void resetTypewriter() {
        visibleChars = -1;
    }

    private static void clearIcon() {
        iconFrame = -1;
    }

    private static void resetConfirmKey() {
        confirmKey = 5;
        autoCloseTimer = -1;
        consumeConfirmKey = true;
    }

    private static void setConfirmKey(int key, int timer, boolean consume) {
        confirmKey = key;
        autoCloseTimer = timer;
        consumeConfirmKey = consume;
    }

    private static void advanceTypewriter() {
        // Shows typeSpeed/20 characters per tick, e.g. speed 40 reveals 2 more per tick; past the
        // end the full text is shown.
        visibleChars = ++typeTicks * typeSpeed / 20;
        if (visibleChars > titleText.length()) {
            finishTypewriter();
        }
        // any key shows the whole text
        if (GameBase.lastKey() != -1) {
            finishTypewriter();
        }
    }

    private static void finishTypewriter() {
        visibleChars = -1;
    }

    private static boolean isTypewriterDone() {
        if (visibleChars == -1) {
            return true;
        }
        return false;
    }

    private static void cancelSelection() {
        choiceIndex = 0;
        choices = null;
    }

    private static void updateMessage() {
        if (lastHit == -1) {
            return;
        }
        if (animMode != -1) {
            stepAnimation();
        } else if (typewriterEnabled && !isTypewriterDone()) {
            advanceTypewriter();
        } else {
            switch (lastHit) {
                case 1:
                case 4:
                    if (GameBase.interrupted) {
                        pressedIndex = defaultChoice;
                        break;
                    }
                    if (!isKeyPressed(2) && !isKeyPressed(3)) {
                        break;
                    }
                    // Left or right toggles between the two buttons, 0 and 1.
                    pressedIndex = ++pressedIndex % 2;
                    playSound(51, 1);
                    break;
                case 3:
                    if (isKeyPressed(0)) {
                        choiceIndex--;
                        playSound(51, 1);
                    } else if (isKeyPressed(1)) {
                        choiceIndex++;
                        playSound(51, 1);
                    }
                    // Adding the length before the modulo wraps up from 0 to the last choice
                    // instead of giving a negative index.
                    choiceIndex = (choiceIndex + choices.length) % choices.length;
                    break;
                default:
                    break;
            }
            // confirmKey is the key that closes the dialog; autoCloseTimer counts down frames and
            // closes when it reaches zero, while -1 disables it.
            if (confirmKey >= 0 || autoCloseTimer >= 0) {
                if (GameBase.wasPressed(confirmKey, consumeConfirmKey)) {
                    clearMenuMode();
                    // Sound 45 plays when the first button is confirmed and sound 26 for the
                    // second.
                    if (lastHit == 1 || lastHit == 4) {
                        if (pressedIndex == 0) {
                            playSound(45, 1);
                        } else {
                            playSound(26, 1);
                        }
                    }
                }
                if (autoCloseTimer > 0 && --autoCloseTimer <= 0) {
                    clearMenuMode();
                }
            }
        }
        if ((fadeColor & 0x10000) != 0) {
            updateOverlay();
        }
    }

    private static void drawMessageBox(Graphics g, int x, int y, int width, int height) {
        if ((fadeColor & 8) != 0) {
            drawPanel(g, x, y, width, height, 0, colorSeed);
        }
    }

    private static void paintMessage(Graphics g) {
        if (lastHit == -1) {
            return;
        }
        short lineCount = bulletX[0];
        int x = contentX;
        int y = contentY;
        int height = contentBottom;
        int width = contentHeight;
        boolean animating = animMode != -1;
        switch (animMode) {
            case 0:
                height = animHeight;
                break;
            case 1:
                width = animWidth;
                break;
            default:
                break;
        }
        // Alignment bits: 8 anchors the right edge, 1 the horizontal centre, 0x20 the bottom and 2
        // the vertical centre; otherwise x and y are the top-left.
        if ((contentAlign & 8) != 0) {
            x -= width;
        } else if ((contentAlign & 1) != 0) {
            x -= width >> 1;
        }
        if ((contentAlign & 0x20) != 0) {
            y -= height;
        } else if ((contentAlign & 2) != 0) {
            y -= height >> 1;
        }
        drawMessageBox(g, x, y, width, height);
        // While opening, only the growing panel is drawn; text appears once the animation ends.
        if (animating) {
            return;
        }
        int top = y;
        y += 10;
        if (lastHit == 5 && hintCode == 12) {
            y += 10;
            BattleScene.icons[7].drawFrame(g, 20, x + 10 + boardOffsetY + 17, y + cameraShake, 0);
        }
        if (iconFrame != -1) {
            // Frame 0 with variant 1 is swapped once for that variant's frame from iconFrames.
            if (0 == iconFrame && iconVariant == 1) {
                iconFrame = iconFrames[iconVariant];
            }
            sprites[3].drawFrame(g, iconFrame, x + iconOffset, y - 10 - 3, 0);
        }
        if (bodyText != null) {
            activeTextBox.setColor(activeTextBox == dialogMenu ? 2 : 0);
            activeTextBox.drawWrapped(g, bodyText, bodyWidths, x + (width >> 1), y, 0, -1, 17, -1);
            y += bodyHeight + 20;
        }
        if (lastHit == 4) {
            headerBox.setColor(0);
            headerBox.drawText(g, getString(575), 50, y, 20);
            sprites[5].drawFrame(g, 109, 130, y, 0);
            headerBox.drawText(g, new StringBuffer().append("x").append(itemCount).toString(), 160, y, 20);
            y += headerBox.lineGap + 20;
        }
        if (titleText != null) {
            Sprite2 box = activeBox;
            box.setColor(0);
            activeBox.drawWrapped(g, titleText, bulletX, lastHit != 4 && lastHit != 3 ? x + 10 : 120, y, 0, lineCount,
                    0x10 | (lastHit != 4 && lastHit != 3 ? 4 : 1), visibleChars);
            activeBox.setColor(0);
        }
        switch (lastHit) {
            case 1:
            case 4: {
                // The two buttons sit one fifth of the box width either side of its centre, e.g.
                // 200 wide puts them 40 pixels off centre.
                int centerX = x + (contentHeight >> 1);
                int rowY = y + (menuDepth + 20);
                for (int i = 0; i < 2; i++) {
                    x = i == 0 ? centerX - contentHeight / 5 : centerX + contentHeight / 5;
                    activeBox.setColor(activeBox == headerBox ? i == pressedIndex ? 1 : 0 : i == pressedIndex ? 2 : 0);
                    activeBox.drawTextLimited(g, getString(i == 0 ? 57 : 58), x, rowY, 17, -1);
                    activeBox.setColor(0);
                    if (i == pressedIndex) {
                        uiSprites[5].setPosition(x - Sprite2.getMeasuredWidth() / 2 - 2,
                                rowY + (bulletSpeed - activeBox.charHeight >> 1));
                        uiSprites[5].paint(g);
                        uiSprites[5].nextFrame();
                    }
                }
                break;
            }
            case 3: {
                int rowY = y + (menuDepth + 20);
                for (int i = 0; i < choices.length; i++) {
                    activeBox.setColor(activeBox == headerBox ? i == choiceIndex ? 1 : 0 : i == choiceIndex ? 2 : 0);
                    activeBox.drawTextLimited(g, getString(choices[i]), boardOffsetX, rowY, 20, -1);
                    activeBox.setColor(0);
                    if (i == choiceIndex) {
                        uiSprites[5].setPosition(boardOffsetX - 15, rowY + (bulletSpeed - activeBox.charHeight >> 1));
                        uiSprites[5].paint(g);
                        uiSprites[5].nextFrame();
                    }
                    rowY += bulletSpeed;
                }
                break;
            }
            default:
                break;
        }
        // The closing marker at the lower right shows only while key 5 is the confirm key, which
        // is the default.
        if (confirmKey == 5) {
            markerSprite.setPosition(x + width, top + height);
            markerSprite.paint(g);
            markerSprite.nextFrame();
        }
    }

    private static void saveProgress() {
        saveMarks();
        saveBoard();
    }

    private static void loadProgress() {
        loadMarks();
        loadBoard();
    }

    private static void resetProgress() {
        resetMarks();
        resetBoard();
    }

    private static void resetMarks() {
        // Assumes marks holds at least 100 entries; entry 0 is then set to 0 and the rest mean
        // unset.
        for (int i = 0; i < 100; i++) {
            marks[i] = -1;
        }
        marks[0] = 0;
    }

    private static void saveMarks() {
        // Each mark is stored as one byte, so values outside -128..127 do not survive a save.
        byte[] data = new byte[marks.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) marks[i];
        }
        // Offsets are fixed: marks take 100 bytes at 4664, the board state short starts right
        // after at 4764.
        writeBytes(4664, data);
    }

    private static void loadMarks() {
        byte[] data = (byte[]) readRecord(4664, 0, 100, -1);
        for (int i = 0; i < data.length; i++) {
            marks[i] = data[i];
        }
    }

    /**
     * Layout: state short at 4764, six slot bytes at 4766..4771, 64 four-byte cells at 4772..5027,
     * bonus byte at 5028; loadBoard must read the same offsets.
     */
    private static void saveBoard() {
        writeShort(4764, (short) boardState);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            writeByte(offset, (byte) slotValues[i]);
            offset++;
        }
        int cellOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                writeInt(cellOffset, board[row][col]);
                cellOffset += 4;
            }
        }
        writeByte(5028, (byte) boardBonus);
    }

    private static void loadBoard() {
        boardState = readShort(4764);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            slotValues[i] = readByte(offset);
            offset++;
        }
        int cellOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                board[row][col] = readInt(cellOffset);
                cellOffset += 4;
            }
        }
        boardBonus = readByte(5028);
    }

    /**
     * -1 marks every board cell, slot and the bonus as empty.
     */
    private static void resetBoard() {
        boardState = -1;
        boardCache = null;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                board[row][col] = -1;
            }
        }
        for (int i = 0; i < 6; i++) {
            slotValues[i] = -1;
        }
        boardBonus = -1;
    }

    private static void resetInventory() {
        for (int record = 0; record < 2; record++) {
            for (int i = 0; i < 87; i++) {
                inventory2[record][i] = 0;
            }
        }
        // Record 1 starts with 100 in entry 0 and everything else 0.
        inventory2[1][0] = 100;
    }

    private static void saveInventory() {
        writeTable(3968, inventory2);
    }

    private static void loadInventory() {
        inventory2 = (int[][]) readRecord(3968, 5, 2, 87);
    }

    static void addScore(int resourceIndex,int amount, boolean playFx){
        addScoreTo(resourceIndex,amount,playFx,1);
    }

    static void addScoreTo(int resourceIndex,int amount, boolean playFx,int recordIndex) {
        // For record 1 resource 0, BattleScene.coins is set to the amount added, not to the new
        // balance.
        if(recordIndex==1&&resourceIndex==0){BattleScene.coins=amount;}
        // Resource -1 updates nothing; balances never go below zero, e.g. 30 plus -50 stores 0.
        if(resourceIndex!=-1)
        inventory2[recordIndex][resourceIndex] = (0 > inventory2[recordIndex][resourceIndex] + amount ? 0 : inventory2[recordIndex][resourceIndex] + amount);

        if (playFx && amount > 0) {
            playSound(39, 1);
            showReward(0, resourceIndex, amount);
        }
    }

    static int typeIndex(int id) {
        return (id == 4 ? 0 : 1);
    }

    private static void loadIcons() {
        // Reuses already loaded sheets when present so the same image is not loaded twice.
        if (decorations == null) {
            decorations = new Sprite2[2];
        }

        // levels:
        if (sprites != null && sprites[8] != null) {
            decorations[0] = (sprites[8]);
        } else {
            decorations[0] = loadSprite("/5", 8, false);
        }

        // hearts:
        if (bullets != null && bullets[13] != null) {
            decorations[1] = (bullets[13]);
            return;
        }
        decorations[1] = loadSprite("/11", 13, false);
    }

    static Sprite2 iconFor(int id) {
        // Ids below 63 use the level icons and the rest use the heart icons.
        return decorations[id < 63 ? 0 : 1];
    }

    static int toCharCode(int i) {
        // Ids from 63 map down by 15, e.g. 63 gives 48 and 65 gives 50.
        return (i < 63 ? i : (i - 63 + 48));
    }

    private static void releaseIcons() {
        decorations = null;
    }

    private static void clearMessageText(){
        footerText2 =null;
    }

    private static void showReward(int kind, int index, int amount) {
        playSoundKind(kind,index,amount,false);

    }
    private static void playSoundKind(int pos ,int index, int amount, boolean playFx){
        ciValue=index;
        cjValue=amount;
        footerText2 = soundPathFor(pos);

        if (playFx) {
            showInfo(footerText2);
        } else {
            showMessage(footerText2);
        }
    }

    /**
     * Banks other than 0, 4, 5 and 6 return null, which then makes showMessage close the dialog at
     * once.
     */
    private static String soundPathFor(int bank){
        String path = null;
        switch (bank) {
            case 0:
                path = formatMessage(238);
                break;
            case 4:
                path = formatMessage(242);
                break;
            case 5:
                path = formatMessage(243);
                break;
            case 6:
                path=formatMessage(557);
                break;

        }
        return path;
    }

    private static void initColumns() {
        // create columns:
        Sprite2.initColumnSets(2);

        for (int i = 0; i < 2; i++) {
            Sprite2.setColumnSet(i, columnCounts[i]);
        }
    }

}
