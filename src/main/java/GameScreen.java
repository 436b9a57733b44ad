import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase {
    static int currentIndex = -1;
    static boolean inputLocked = false;
    static String currentText;
    static boolean paused = false;
    static int frameCount = 0;
    static int counter = 0;
    static int lastKey = 0;
    static int originY = 0;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static boolean enabled = true;
    static int projectedX;
    static int projectedY;
    static int[] pointBuffer = new int[4];
    static boolean bannerHidden;
    static boolean finished;
    static byte[] saveBytes;
    static DataStream saveStream;
    static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr"};
    static final byte[] magicBytes = {82, 77, 35};
    static byte[] dataBuffer;
    static boolean initialized = true;
    static Player[] players = new Player[63];
    static Player[] channelPlayers = new Player[2];
    static int[] channelTrack = new int[2];
    static int[] channelLoops = new int[2];
    static int[] channelIds = new int[2];
    static int[] musicLengths = new int[2];
    static int currentMusic = -1;
    static int currentSound = -1;
    static long[] playTimes = new long[3];
    static Player[] effectPlayers = new Player[6];
    static int currentEffect = -1;
    static int effectCount = 0;
    static long lastTime;
    static boolean layerPaused;
    static int[] glyphWidths = new int[63];
    static Sprite2[] sprites = new Sprite2[10];
    static Sprite[] actors = new Sprite[10];
    static Sprite focusedButton;
    public static int itemHeight = 40;
    public static int cameraX2;
    public static int cameraY;
    public static int centerX;
    public static int cursorY2 = 0;
    static boolean atTarget;
    static int elapsed = 0;
    public static int animFrame;
    static int cachedFillColor = -1;
    static Image backgroundImage;
    static int animFrame2;
    static boolean blinking;
    static final int columnCount2;
    static CharByteMapper headerBox;
    static CharByteMapper bodyBox;
    static CharByteMapper dialogMenu;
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
    static int bottomMargin;
    static int hoverIndex;
    static int columnMode;
    public static final int[] decimalItems;
    public static final int[] armorTypes;
    public static final int[] optionMenuC;
    public static final int[] bootTypes;
    static int gridY;
    static int gridZ;
    static Image backBuffer;
    static Graphics gfx;
    static int[] presetIds;
    static int[] presetValues;
    static int levelCount;
    static int mapCol;
    static int menuCount;
    static int cursorX;
    static int cursorY;
    static int hpBar;
    static int pendingHp;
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
    static int[] counts;
    static int[] effectTimers;
    static int mapKind;
    static int currentState;
    static int queuedScreenId;
    static int queuedScreenArg;
    static int defenderId;
    static long lastSaveTime;
    static boolean backAllowed;
    private static int pendingMusicId;
    private static int pendingSoundId;
    private static int pendingEffectId;
    private static boolean hasCondition;
    public static boolean debugMode;
    public static final int[] colorPalette;
    public static final int colorCount;
    public static final int colorMask;
    static String pageKey;
    static String labelKey;
    static short[] mapData;
    static short[] labelGlyphs;
    static int animPhase;
    static long lastToggleTime;
    static int actionTimer;
    static boolean[] unlockFlags;
    static int[] settings;
    static final int[] itemCodes;
    static int[] activeItems;
    static int[] itemX;
    static int cursorDirection;
    static int lastKeyCode;
    static Sprite2[] items;
    static Sprite[] projectiles;
    static Image logoImage;
    static int itemClipX;
    static int buttonCount;
    static int mouseX;
    static int animCounter;
    static boolean dirty;
    static boolean isHeld;
    static int cursorSlot;
    static String[] menuLabels;
    static final int[][] keyMap;
    static String loadingText;
    static short[] lineOffsets;
    static int fadeLevel;
    static int fadeTarget;
    static int fadeDelay;
    static Sprite focusedActor;
    static Sprite mainSprite;
    static String emptyLabel;
    static int comboCount;
    static final int lastRowCount;
    static int bonusPoints;
    static boolean confirmed;
    static char[] charBuffer;
    static int menuIndex2;
    static int arrowOffset;
    static int rowOffset;
    static int inputLength;
    static int cursorCol;
    static int cursorRow;
    static int subPhase;
    static final int[] axisIndexes;
    static final char[][] keyboardLayout;
    static final int keyboardRows;
    static final int keyboardCols;
    static final int[][] gridOffsets;
    static final int[] gridSpacing;
    static byte[][] chunkData;
    static Sprite2[] particles;
    static Sprite2[] bullets;
    static Sprite2[] cachedBackdrops;
    static boolean confirmed2;
    static boolean isLoading;
    static MapView gameScene;
    static int pendingAction;
    static int currentLevel;
    static int cameraSpeed;
    static int fadeInTimer;
    static int choice;
    static int bestScore;
    static int ammoCount;
    static int lives;
    static int coins;
    static int energy;
    static int heatLevel;
    static int clearFlag;
    static int sceneState;
    static short[][] levelGrid;
    static int hoverIndex2;
    static int pressIndex;
    static boolean cancelAvailable;
    static boolean altChoice;
    static String dialogText2;
    static int pageIndex;
    static int pageCount;
    static int scrollOffset;
    static int scrollPos;
    static int maxRows;
    static int scrollTicks;
    static String footerText;
    static int lineCount;
    static int lineIndex;
    static boolean autoSave;
    static boolean firstEntry;
    static int comboTimer;
    static Sprite descSprite;
    static String descText;
    static int descTextX;
    static int descTextY;
    static int descPending;
    static Sprite backIcon;
    static boolean hasChosen;
    static final int[][] hotspots;
    static int hotspotIndex;
    static int hoverX;
    static int hoverY;
    static final int[][] levelSizes;
    static boolean musicLoop;
    static boolean hasSave;
    static int currentStage;
    static int difficulty;
    static int hintCode;
    static int damage;
    static int creditCount;
    static int mapFlag;
    static BattleScene scene;
    static boolean[][] cleared;
    static Sprite boss;
    static int difficulty2;
    static int exitFlag;
    static int cameraX;
    static int rowCounter;
    static int chapter;
    static int turnCounter;
    static int cameraShake;
    static int animOffset;
    static int animDelta;
    static int inventoryCount;
    static int cols;
    static int cellIndex;
    static int[][] cellRects;
    static int[][] cellItems;
    static Sprite[][] cellSprites;
    static int[] cardCounts;
    static int pathLength;
    static int mapWidthPx;
    static int mapHeightPx;
    static Sprite avatar;
    static Vector drops;
    static Sprite[] dropSprites;
    static int[] dropIds;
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
    static int gameSpeed;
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
    static int bulletLife;
    static int bulletDelay;
    static int bulletSpread;
    static int inputTimer;
    static boolean inputRepeat;
    static boolean isFlipped;
    static int flipTimer;
    static int hitboxH;
    static int bannerTimer;
    static int animMode;
    static int ammoType;
    static int ammoCapacity;
    static int animY;
    static int animSpeedY;
    static int cellHeight;
    static int[] boardCells;
    static int boardOffsetX;
    static int boardOffsetY;
    static int bossTimer;
    static int[] savedIndices;
    static int[] particleLife;
    static int[][] mapTiles;
    static int bonusIndex;
    static short[] pathNodes;
    static Sprite[] lootItems;
    static int bonusLevel;
    static int[][] inventory2;
    static Sprite2[] decorations;
    static String footerText2;
    static int selectionStart;
    static int selectionEnd;
    static final int[] columnCounts;
    static Image frameImage;
    static Graphics frameGraphics;
    static int drawMode;
    static int[][] boardData;
    static int[][] boardScores;
    static String labelText;
    static boolean isLocked;
    static boolean isUnlocked;
    static final int[][] cursorFrames;
    static int[] cursorFrameIndex;
    static final String[] menuLabels2;
    static int[] menuValues;
    static int menuSelection;
    static boolean isOptionsOpen;
    static int tileStepX;
    static int tileHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int bufferWidth;
    static int bufferHeight;
    static boolean needsRebuild;
    static boolean isMirrored;
    static Image overlayImage;
    static Graphics overlayGraphics;
    static int overlayX;
    static int overlayY;
    static int overlayWidth;
    static int overlayHeight;
    static int overlayOffsetX;
    static int overlayOffsetY;
    static boolean canExit;
    static boolean hasSpecialOption;
    static boolean inputReady;

    static {
        columnCount2 = 2;
        headerBox = null;
        bodyBox = null;
        dialogMenu = null;
        inventory = null;
        selectedIndex = -1;
        menuSelection2 = -1;
        playerNameText = "";
        hintHeight = 0;
        fadeSteps = 0;
        lineHeight = 0;
        level = 0;
        dialogWidth = 0;
        dialogText = "";
        choiceIndex = 1;
        actionCode = 1;
        bottomMargin = -1;
        hoverIndex = -1;
        columnMode = 0;
        decimalItems = new int[]{62, 63, 46, 65, 66, 67, 68};
        armorTypes = new int[]{62, 46, 65, 69, 67, 68};
        optionMenuC = new int[]{62, 46, 65, 67, 68};
        bootTypes = new int[]{62, 46, 65, 74, 67, 68};
        gridY = -1;
        gridZ = -1;
        backBuffer = null;
        gfx = null;
        fadeTarget2 = null;
        fadeStep = null;
        fadeCurrent = null;
        columnCount = 3;
        activeTab = 1;
        mapKind = -1;
        currentState = -1;
        queuedScreenId = -1;
        queuedScreenArg = -1;
        defenderId = -1;
        lastSaveTime = -1L;
        pendingMusicId = -1;
        pendingSoundId = -1;
        pendingEffectId = -1;
        hasCondition = false;
        debugMode = false;
        colorPalette = new int[]{0, 2162762, 3801216, 5963983, 7274751, 14599423};
        colorCount = colorPalette.length;
        // With the six palette entries this gives (6 << 1) - 1 = 11.
        colorMask = (colorCount << 1) - 1;
        unlockFlags = new boolean[6];
        settings = new int[7];
        itemCodes = new int[]{38, 41, 667, 45, 42, 43, 44};
        // One X position per item code, sized to match itemCodes.
        itemX = new int[itemCodes.length];
        cursorDirection = 1;
        lastKeyCode = -1;
        items = null;
        projectiles = null;
        keyMap = new int[][]{{0, 189}, {16, 190}, {1, 172}, {665, 185}, {666, 186}, {4, 175}, {6, 187}, {15, 188},
                {7, 178}, {14, 191}, {8, 179}, {9, 180}, {10, 181}, {11, 182}, {12, 183}};
        lastRowCount = 100;
        axisIndexes = new int[]{0, 1};
        keyboardLayout = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'},
                {'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R'}, {'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '.'},
                {'-', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '<'}};
        // The row and column counts come from the layout itself; every row must be as long as the
        // first for keyboardCols to stay valid.
        keyboardRows = keyboardLayout.length;
        keyboardCols = keyboardLayout[0].length;
        gridOffsets = new int[][]{{0, 3, 6}, {9, 12, 15}, {18, 21, 24}, {27, 30, 33}, {36, 39, 42}};
        gridSpacing = new int[]{17, 16, 15, 13, 11, 9};
        int[] reservedKeys = {53, 54};
        chunkData = (byte[][]) null;
        particles = null;
        bullets = null;
        cachedBackdrops = null;
        gameScene = null;
        sceneState = -1;
        levelGrid = new short[6][10];
        hoverIndex2 = -1;
        pressIndex = -1;
        autoSave = true;
        firstEntry = false;
        hasChosen = false;
        hotspots = new int[][]{{2, 11}, {2, 12}};
        hotspotIndex = -1;
        levelSizes = new int[][]{{45, 48, 51}, {54, 57, 60}, {63, 66, 69}, {72, 75, 78}, {81, 84, 87}, {90, 93, 96}};
        int[] reservedItems = {193, 194, 195, 44};
        musicLoop = true;
        currentStage = 5;
        hintCode = -1;
        creditCount = 0;
        mapFlag = 0;
        scene = null;
        cleared = new boolean[5][14];
        drops = new Vector();
        effects = new Sprite2[2];
        allies = new Sprite[2];
        colorSeed = -1627389952;
        fadeColor = 65544;
        lastHit = -1;
        bulletX = new short[250];
        bodyWidths = new short[250];
        isFlipped = true;
        savedIndices = new int[6];
        particleLife = new int[100];
        mapTiles = new int[8][8];
        bonusIndex = -1;
        bonusLevel = -1;
        inventory2 = new int[2][87];
        columnCounts = new int[]{300, 200};
        frameImage = null;
        frameGraphics = null;
        drawMode = -1;
        isLocked = false;
        cursorFrames = new int[][]{{16, 7, 15, 13, 9}};
        // One frame index per cursor animation, so the size follows cursorFrames.
        cursorFrameIndex = new int[cursorFrames.length];
        menuLabels2 = new String[]{"Player Gender", "Item", "Item Amount", "Quest", "Quest Status", "Current Quest",
                "Game Over Now", "Game Over Rank", "Draw debug info", "Ignore Locked", "Hard Mode Available"};
        // One value slot per label, so adding a label automatically gets a value slot.
        menuValues = new int[menuLabels2.length];
        menuSelection = 0;
        isOptionsOpen = false;
        tileStepX = 16;
        tileHeight = 16;
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 320;
        // buffer size rounded up to whole tiles plus one extra tile
        bufferWidth = (clipWidth + tileStepX + tileStepX - 1) / tileStepX * tileStepX;
        bufferHeight = (clipHeight + tileHeight + tileHeight - 1) / tileHeight * tileHeight;
        needsRebuild = true;
        canExit = false;
        hasSpecialOption = false;
        inputReady = false;
    }

    /**
     * Keys and columns are set up before the first screen is queued and applied, so that screen
     * starts with input mapping in place. currentIndex starts at -3, which is a value no real
     * screen index uses.
     */
    GameScreen(Object owner, Object context) {
        super(owner, context);
        registerKeys();
        initColumns();
        currentIndex = -3;
        queueScreen(0, -1);
        applyQueuedScreen();
    }

    @Override
    protected final void onShow() {
        // Input is cleared on show and on hide so a key still down during the switch does not
        // carry over into the next frame.
        updateInput();
        // The paused flag guards against a repeated show running the track hand-off twice. onHide
        // undoes it with the matching guard.
        if (!paused) {
            paused = true;
            saveQueuedTrack(0);
        }
        super.onShow();
    }

    @Override
    protected final void onHide() {
        updateInput();
        if (paused) {
            paused = false;
            queueTrack(0);
        }
        super.onHide();
    }

    // simple perspective projection onto the screen plane
    private static void projectPoint(int x, int y, int depth) {
        // Perspective divide with a focal distance of 250: a point at depth 250 lands at half its
        // offset, so x 100 projects to 50. Depth -250 divides by zero, and depths below -250 flip
        // the sign.
        projectedX = x * 250 / (250 + depth);
        projectedY = y * 250 / (250 + depth);
    }

    /**
     * Any load failure is ignored, so startup goes on without this resource.
     */
    private static void loadStartupResource() {
        try {
            GameBase.loadResource("/1", 0, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * The angle is normalized first so any multiple of a full turn maps into the table range;
     * scaleSin alone does not normalize.
     */
    static int addSin(int base, int angle, int length) {
        return base + scaleSin(length, GameBase.toTableIndex(angle));
    }

    static int addCos(int base, int angle, int length) {
        return base + scaleCos(length, GameBase.toTableIndex(angle));
    }

    /**
     * Coordinates are taken as long so the squared differences do not overflow before isqrt.
     */
    static int distance(long x1, long y1, long x2, long y2) {
        return GameBase.isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    static int scaleSin(int value, int angle) {
        // The multiply happens before the divide by trigScale to keep precision. That means value
        // * sin must fit in an int.
        return value * GameBase.sin(angle) / GameBase.trigScale;
    }

    static int scaleCos(int value, int angle) {
        return value * GameBase.cos(angle) / GameBase.trigScale;
    }

    /**
     * Returns the first match, or -1 when the value is absent or the array is empty.
     */
    static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    static int sign(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    static boolean intersects(int[] rect, int[] other) {
        return intersects(rect, other, false);
    }

    // rects are {x, y, w, h}, or {x1, y1, x2, y2} when corners is set
    static boolean intersects(int[] rect, int[] other, boolean corners) {
        if (!isEmptyRect(rect, corners) && !isEmptyRect(other, corners)) {
            if (corners) {
                if (rect[2] >= other[0] && rect[0] <= other[2] && rect[3] >= other[1] && rect[1] <= other[3]) {
                    return true;
                }
                return false;
            }
            if (rect[0] + rect[2] >= other[0] && rect[0] <= other[0] + other[2] && rect[1] + rect[3] >= other[1]
                    && rect[1] <= other[1] + other[3]) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isEmptyRect(int[] rect, boolean corners) {
        if (corners) {
            if (rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0) {
                return false;
            }
            return true;
        }
        if (rect[2] > 0 && rect[3] > 0) {
            return false;
        }
        return true;
    }

    static void clearRect(int[] rect) {
        for (int i = 0; i < 4; i++) {
            rect[i] = 0;
        }
    }

    /**
     * Inclusive on all four edges, so a point at x + w or y + h still counts as inside.
     */
    static boolean containsPoint(int[] rect, int x, int y) {
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    /**
     * Rotates (x, y) by angle using the scaled trig tables; reverse negates the sine terms and so
     * rotates the opposite way. A new two-element array is returned on every call.
     */
    static int[] rotate(int x, int y, int angle, boolean reverse) {
        int[] result = new int[2];
        int direction = reverse ? -1 : 1;
        result[0] = scaleCos(x, angle) - scaleSin(y, angle) * direction;
        result[1] = scaleCos(y, angle) + scaleSin(x, angle) * direction;
        return result;
    }

    // wraps value into the range [min, max)
    static int wrap(int value, int min, int max) {
        int range = max - min;
        int offset;
        // A remainder below zero is shifted up by one range so the result never falls below min.
        if ((offset = value % range) < 0) {
            offset += range;
        }
        return min + offset;
    }

    /**
     * Each direction action accepts either of two key codes, and actions 5 and 6 have a single key
     * each. Unknown action numbers report false rather than throwing.
     */
    static boolean isActionPressed(int action) {
        switch (action) {
            case 0:
                if (!GameBase.isKeyPressed(1) && !GameBase.isKeyPressed(8)) {
                    return false;
                }
                return true;
            case 1:
                if (!GameBase.isKeyPressed(2) && !GameBase.isKeyPressed(14)) {
                    return false;
                }
                return true;
            case 2:
                if (!GameBase.isKeyPressed(3) && !GameBase.isKeyPressed(10)) {
                    return false;
                }
                return true;
            case 3:
                if (!GameBase.isKeyPressed(4) && !GameBase.isKeyPressed(12)) {
                    return false;
                }
                return true;
            case 4:
                if (!GameBase.isKeyPressed(5) && !GameBase.isKeyPressed(11)) {
                    return false;
                }
                return true;
            case 5:
                return GameBase.isKeyPressed(18);
            case 6:
                return GameBase.isKeyPressed(19);
            default:
                return false;
        }
    }

    /**
     * Same action-to-key table as isActionPressed, but it asks about held keys. The two switches
     * have to be changed together.
     */
    static boolean isActionHeld(int action) {
        switch (action) {
            case 0:
                if (!GameBase.isKeyHeld(1) && !GameBase.isKeyHeld(8)) {
                    return false;
                }
                return true;
            case 1:
                if (!GameBase.isKeyHeld(2) && !GameBase.isKeyHeld(14)) {
                    return false;
                }
                return true;
            case 2:
                if (!GameBase.isKeyHeld(3) && !GameBase.isKeyHeld(10)) {
                    return false;
                }
                return true;
            case 3:
                if (!GameBase.isKeyHeld(4) && !GameBase.isKeyHeld(12)) {
                    return false;
                }
                return true;
            case 4:
                if (!GameBase.isKeyHeld(5) && !GameBase.isKeyHeld(11)) {
                    return false;
                }
                return true;
            case 5:
                return GameBase.isKeyHeld(18);
            case 6:
                return GameBase.isKeyHeld(19);
            default:
                return false;
        }
    }

    static void updateInput() {
        GameBase.clearInput();
    }

    private static void registerKeys() {
        GameBase.mapKey(false, 52, 10);
        GameBase.mapKey(false, 54, 12);
        GameBase.mapKey(false, 56, 14);
        GameBase.mapKey(false, 50, 8);
        GameBase.mapKey(false, 53, 11);
    }

    /**
     * Each positioned accessor moves the shared stream cursor, so consecutive accesses rely on
     * their own offsets rather than on the previous position.
     */
    private static byte readByteAt(int offset) {
        saveStream.position = offset;
        return (byte) saveStream.read();
    }

    private static short readShortAt(int offset) {
        saveStream.position = offset;
        return saveStream.readShort();
    }

    private static int readIntAt(int offset) {
        saveStream.position = offset;
        return saveStream.readInt();
    }

    private static void writeByteAt(int offset, byte value) {
        saveStream.position = offset;
        saveStream.writeByte(value);
    }

    private static void writeShortAt(int offset, short value) {
        saveStream.position = offset;
        saveStream.writeShort(value);
    }

    private static void writeIntAt(int offset, int value) {
        saveStream.position = offset;
        saveStream.writeInt(value);
    }

    /**
     * Writes the elements back to back from offset with no length prefix, so readArrayAt needs the
     * same kind and dimensions to read them back. A null or unsupported type writes nothing.
     */
    private static void writeArrayAt(int offset, Object data) {
        if (data == null) {
            return;
        }
        saveStream.position = offset;
        if (data instanceof byte[]) {
            byte[] bytes = (byte[]) data;
            for (int i = 0; i < bytes.length; i++) {
                saveStream.writeByte(bytes[i]);
            }
        } else if (data instanceof short[]) {
            short[] shorts = (short[]) data;
            for (int i = 0; i < shorts.length; i++) {
                saveStream.writeShort(shorts[i]);
            }
        } else if (data instanceof int[]) {
            int[] ints = (int[]) data;
            for (int i = 0; i < ints.length; i++) {
                saveStream.writeInt(ints[i]);
            }
        } else if (data instanceof byte[][]) {
            byte[][] bytes = (byte[][]) data;
            for (int i = 0; i < bytes.length; i++) {
                for (int j = 0; j < bytes[i].length; j++) {
                    saveStream.writeByte(bytes[i][j]);
                }
            }
        } else if (data instanceof short[][]) {
            short[][] shorts = (short[][]) data;
            for (int i = 0; i < shorts.length; i++) {
                for (int j = 0; j < shorts[i].length; j++) {
                    saveStream.writeShort(shorts[i][j]);
                }
            }
        } else if (data instanceof int[][]) {
            int[][] ints = (int[][]) data;
            for (int i = 0; i < ints.length; i++) {
                for (int j = 0; j < ints[i].length; j++) {
                    saveStream.writeInt(ints[i][j]);
                }
            }
        }
    }

    // kind: 0 byte[], 1 short[], 2 int[], 3 byte[][], 4 short[][], 5 int[][]
    private static Object readArrayAt(int offset, int kind, int length, int innerLength) {
        saveStream.position = offset;
        switch (kind) {
            case 0:
                {
                    byte[] bytes = new byte[length];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = (byte) saveStream.read();
                    }
                    return bytes;
                }
            case 1:
                {
                    short[] shorts = new short[length];
                    for (int i = 0; i < shorts.length; i++) {
                        shorts[i] = saveStream.readShort();
                    }
                    return shorts;
                }
            case 2:
                {
                    int[] ints = new int[length];
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = saveStream.readInt();
                    }
                    return ints;
                }
            case 3:
                {
                    byte[][] bytes = new byte[length][innerLength];
                    for (int i = 0; i < bytes.length; i++) {
                        for (int j = 0; j < bytes[i].length; j++) {
                            bytes[i][j] = (byte) saveStream.read();
                        }
                    }
                    return bytes;
                }
            case 4:
                {
                    short[][] shorts = new short[length][innerLength];
                    for (int i = 0; i < shorts.length; i++) {
                        for (int j = 0; j < shorts[i].length; j++) {
                            shorts[i][j] = saveStream.readShort();
                        }
                    }
                    return shorts;
                }
            case 5:
                {
                    int[][] ints = new int[length][innerLength];
                    for (int i = 0; i < ints.length; i++) {
                        for (int j = 0; j < ints[i].length; j++) {
                            ints[i][j] = saveStream.readInt();
                        }
                    }
                    return ints;
                }
            default:
                return null;
        }
    }

    private static void loadSave() {
        int valid = 0;
        try {
            saveBytes = GameBase.readRecord("CARL");
            // A record is accepted only when it is exactly 5029 bytes long. A missing, unreadable
            // or differently sized record is treated as absent and replaced by a fresh default
            // save.
            if (saveBytes != null && saveBytes.length == 5029) {
                valid = 1;
            }
        } catch (Exception e) {}
        // On an invalid record the defaults are built and written back straight away, so the next
        // start finds a record of the right size. The load steps below are skipped because the
        // reset already filled the state.
        if (valid == 0) {
            saveBytes = null;
            saveBytes = new byte[5029];
            resetSaveData();
            writeSave();
            return;
        }
        // Every read helper seeks through this shared stream, so it has to be rebuilt over
        // saveBytes before any field is read.
        saveStream = new DataStream(saveBytes);
        // Any positive stored byte counts as true; zero or a negative byte counts as false.
        bannerHidden = readByteAt(0) > 0;
        finished = readByteAt(1) > 0;
        // The load order here mirrors the save order in writeSave. Keep the two sequences in step
        // when a section is added or moved.
        loadSettings();
        loadPlayer();
        loadInventory();
        loadQuests();
        loadProgress();
        loadMapState();
        loadRecords();
        loadUnlocks();
        loadExtras();
    }

    private static void writeSave() {
        // The buffer is reused when present, so bytes not rewritten by the sections below keep
        // their earlier values.
        if (saveBytes == null) {
            saveBytes = new byte[5029];
        }
        saveStream = new DataStream(saveBytes);
        writeByteAt(0, (byte) (bannerHidden ? 1 : 0));
        writeByteAt(1, (byte) (finished ? 1 : 0));
        saveSettings();
        savePlayer();
        saveInventory();
        saveQuests();
        saveProgress();
        saveMapState();
        saveRecords();
        saveUnlocks();
        saveExtras();
        // A failed store is swallowed. The in-memory state stays as it is, and the record keeps
        // whatever it held before.
        try {
            GameBase.writeRecord("CARL", saveBytes);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void resetSaveData() {
        resetPlayer();
        resetInventory();
        resetQuests();
        resetProgress();
        resetMapState();
        resetRecords();
        resetUnlocks();
        resetSession();
        resetExtras();
    }
}
