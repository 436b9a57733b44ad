/*
 * Runs the game's screens on a fixed frame loop: runFrame updates and then draws the screen picked
 * by mapKind and its sub-state currentState, and changes requested through queueScreen take effect
 * at the start of the next update. All fields are static and are shared by the screen handlers,
 * the message box, the pause and debug overlays and the loaders. Slow work runs as loading screens
 * that perform one numbered step per update through currentIndex and then queue their target
 * screen. The class also keeps the save record as a 5029-byte buffer read and written at fixed
 * offsets, and plays sound on two channels with priorities, a delayed resume and looping layers.
 * Startup goes from screen 0 through the loading screen and the sound question to the menus.
 */
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameBase {
    /**
     * Step counter shared by the screens that do one step per update. waitAndAdvance counts it up
     * to leave screen 0, runLoadingStep and tick use it as the index of the loading step to run,
     * and drawProgressBar turns it into the bar width.
     */
    static int currentIndex = -1;
    /**
     * Set while the pause menu owns the screen. drawSubState clears it only for the span of its
     * own drawing and sets it again afterwards.
     */
    static boolean inputLocked = false;
    /**
     * Text pasted in for the {X} placeholder by formatMessage.
     */
    static String currentText;
    /**
     * True between onPause and the matching onResume.
     */
    static boolean paused = false;
    static int frameCount = 0;
    static int counter = 0;
    static int lastKey = 0;
    static int originY = 0;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static boolean enabled = true;
    /**
     * Results of projectPoint; paintEntries reads them right after each call.
     */
    static int projectedX;
    static int projectedY;
    /**
     * Scratch rectangle that getPartRect fills in initGenderChoice; only its fourth value is read
     * there.
     */
    static int[] pointBuffer = new int[4];
    /**
     * Stored in save byte 0. While it is false, drawItemList blinks logoImage beside main menu row
     * 41.
     */
    static boolean bannerHidden;
    /**
     * Stored in save byte 1 and read back on load.
     */
    static boolean finished;
    /**
     * The whole save record, 5029 bytes. loadSave treats a stored record of any other length as
     * absent and starts from defaults.
     */
    static byte[] saveBytes;
    /**
     * Cursor over saveBytes. Each readXAt and writeXAt helper moves its position first, so the
     * save sections can be read and written in any order.
     */
    static DataStream saveStream;
    /**
     * Indexed by the format number from detectFormat, so these three entries must stay in the same
     * order as magicBytes.
     */
    static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/amr"};
    /**
     * Compared with a track's first byte; the index of the match becomes the track's format and
     * picks its entry in mimeTypes.
     */
    static final byte[] magicBytes = {82, 77, 35};
    /**
     * One priority per track, read from resource /4 entry 64. A lower number wins when playSound
     * finds a channel busy.
     */
    static byte[] trackPriorities;
    static boolean soundEnabled = true;
    /**
     * One realized and prefetched player per sound track, indexed by track id 0 to 62; a slot
     * stays null when its track failed to load.
     */
    static Player[] players = new Player[63];
    /**
     * Player assigned to each of the two channels. getChannel puts tracks 0 to 19 on channel 0 and
     * all other ids on channel 1.
     */
    static Player[] channelPlayers = new Player[2];
    /**
     * Track now on each channel, or -1 when the channel is idle or was stopped.
     */
    static int[] channelTrack = new int[2];
    /**
     * Loop count each channel was started with; 1 is the idle default.
     */
    static int[] channelLoops = new int[2];
    /**
     * Two slots of tracks kept for a later resume with their loop counts. Slot 0 is used by
     * onPause and onResume, slot 1 by the pause menu.
     */
    static int[] savedTracks = new int[2];
    static int[] savedLoops = new int[2];
    /**
     * Number of updateQueue calls left before the track saved in resumeSlot restarts; both are -1
     * when nothing is queued.
     */
    static int resumeCountdown = -1;
    static int resumeSlot = -1;
    /**
     * Length in milliseconds of the sound looped on each of the three layers, taken from the
     * player's duration in microseconds; -1 when the layer has no player.
     */
    static long[] layerDurations = new long[3];
    /**
     * Two players per layer: layer n uses indexes 2n and 2n+1, and updateLayer alternates between
     * them so a new copy can start before the old one ends.
     */
    static Player[] effectPlayers = new Player[6];
    /**
     * Layer now playing, or -1 for none.
     */
    static int currentLayer = -1;
    /**
     * Which of the current layer's two players was started last.
     */
    static int layerPlayerIndex = 0;
    /**
     * Time the last copy of the current layer started; updateLayer measures the 60% point from it.
     */
    static long layerStartTime;
    /**
     * Set by pauseLayers so updateLayer stops restarting copies until resumeLayers clears it.
     */
    static boolean layerPaused;
    /**
     * Format index of each track from detectFormat. playSound reads 1 as a MIDI track for its
     * channel rules.
     */
    static int[] trackFormats = new int[63];
    /**
     * Shared sprite data slots 0 to 9 loaded from resource /5. loadSprites skips slot 6, so it
     * stays empty unless set elsewhere.
     */
    static Sprite2[] sprites = new Sprite2[10];
    /**
     * Animated Sprite wrappers over the matching sprites entries. actors[5] is reused as the
     * selection marker in menus, options and dialogs.
     */
    static Sprite[] actors = new Sprite[10];
    /**
     * Icon drawn in the right soft key spot when rightSoftkey is 26 or 61.
     */
    static Sprite focusedButton;
    /**
     * Opening and closing box used by dialogs: scrollHeight moves scrollSpeed pixels per frame
     * toward scrollTargetHeight, around the vertical centre scrollCenterY.
     */
    public static int scrollSpeed = 40;
    public static int scrollTargetHeight;
    /**
     * Current height of the scroll box drawn by drawScrollStep; a negative value hides it.
     */
    public static int scrollHeight;
    public static int scrollCenterY;
    public static int scrollDirection = 0;
    /**
     * Cached result of isAtTarget. drawDialog reads it to decide whether the box is open far
     * enough to draw its text.
     */
    static boolean atTarget;
    /**
     * Extra pixels added between digits by drawDigits.
     */
    static int digitSpacing = 0;
    /**
     * Width of frame 0 of sprites[1], set when that sprite loads; drawDigits uses it as the pitch
     * from one digit to the next.
     */
    public static int digitWidth;
    /**
     * Color of the cached fillTile. drawFramedBox rebuilds the tile only when asked for a
     * different color.
     */
    static int fillTileColor = -1;
    static Image fillTile;
    /**
     * Frames left for the active digit row to blink; drawDigits counts it down by one per call.
     */
    static int digitBlinkTimer;
    static boolean blinking;
    /**
     * Entries per line in the line tables that selectLine reads.
     */
    static final int lineTableStride;
    /**
     * The three fonts from resource /2: headerBox draws menu rows and dialogs, bodyBox smaller
     * text and dialogMenu titles. All three share the character table from entry 3.
     */
    static CharByteMapper headerBox;
    static CharByteMapper bodyBox;
    static CharByteMapper dialogMenu;
    /**
     * Text ids of the rows in the current menu, set by initMenu.
     */
    static int[] menuOptions;
    /**
     * Row under the cursor in whichever list is active. The main menu, the pause menu, the options
     * rows and the help pages all share this one field.
     */
    static int selectedIndex;
    static int menuTitleId;
    static String menuTitleText;
    /**
     * Pixel height of the wrapped menu title, or 0 when the menu has none.
     */
    static int menuTitleHeight;
    /**
     * Left x of the menu rows, which centres the widest row on screen.
     */
    static int menuX;
    /**
     * Row height of headerBox; menu rows are spaced lineHeight + 5 apart.
     */
    static int lineHeight;
    static int menuHeight;
    /**
     * Full height the dialog box opens to, kept between 100 and 320.
     */
    static int dialogHeight;
    static String dialogText;
    static boolean dialogHasChoices;
    static int choiceIndex;
    /**
     * Choice that an interruption resets the dialog to.
     */
    static int dialogDefaultChoice;
    /**
     * True from showDialogText until the dialog is confirmed. drawScreen hides the soft keys while
     * it is set.
     */
    static boolean dialogOpen;
    /**
     * Text id of each soft key label, or -1 for none. A few ids draw a sprite instead of text; see
     * drawSoftkeys.
     */
    static int leftSoftkey;
    static int rightSoftkey;
    /**
     * 1 when the current menu is one of the four pause menus, whose entry 46 shows the sound state
     * after its label.
     */
    static int columnMode;
    /**
     * Pause menu lists. initMenu tells them apart from other menus by identity, not by content.
     */
    public static final int[] decimalItems;
    public static final int[] armorTypes;
    public static final int[] optionMenuC;
    public static final int[] bootTypes;
    /**
     * Step of the pause menu run by handleMenuPhase: 0 build, 1 list, 2 options, 3 help page, 4
     * confirm dialog, 5 close and act.
     */
    static int pauseMenuPhase;
    /**
     * Action that phase 5 runs: 0 resume, 1 to 4 the menu commands, -1 none.
     */
    static int pauseMenuAction;
    static Image backBuffer;
    static Graphics gfx;
    /**
     * ARGB pixels of the source image for drawScaledImage, with magenta pixels replaced by
     * transparent 0.
     */
    static int[] sourcePixels;
    /**
     * Scaled output buffer, reused between calls and at most one 240x320 screen in size.
     */
    static int[] scaledPixels;
    static int sourceWidth;
    static int sourceHeight;
    static int scaledWidth;
    static int scaledHeight;
    /**
     * Source pixels per target pixel, in 8.8 fixed point.
     */
    static int sourceStepY;
    static int sourceStepX;
    /**
     * Size of the scaled image after cropping to the screen: its width, height and their product.
     */
    static int clippedArea;
    static int clippedWidth;
    static int clippedHeight;
    /**
     * Target rectangle of the fade as left, top, right, bottom.
     */
    static int[] fadeTargetEdges;
    /**
     * Change applied to each edge per stepFade call.
     */
    static int[] fadeStep;
    /**
     * Current edges of the fade; drawFadeBars paints everything outside them black.
     */
    static int[] fadeCurrent;
    /**
     * Random offset applied by applyShake and undone by removeShake.
     */
    static int shakeX;
    static int shakeOffsetY;
    /**
     * Scratch image, its graphics and its pixel array for drawKeyedFrame; they are replaced only
     * when too small.
     */
    static Image keyedImage;
    static Graphics keyedGraphics;
    static int[] keyedPixels;
    /**
     * Largest vertical offset, in pixels, of the wave in drawScrollingText.
     */
    static int waveAmplitude;
    static int waveBaseOffset;
    static int waveBaseStep;
    /**
     * Five animated sprites over sprites[9], each with its own palette and respawn delay;
     * drawMainScene draws them once the gender choice is confirmed.
     */
    static Sprite[] effectSprites;
    static int[] effectPalettes;
    static int[] effectTimers;
    /**
     * Screen now running. updateScreen and drawScreen switch on it.
     */
    static int mapKind;
    /**
     * Sub-state inside the current screen.
     */
    static int currentState;
    /**
     * Screen and sub-state to switch to at the start of the next update; -1 leaves that part
     * unchanged.
     */
    static int queuedScreenId;
    static int queuedScreenArg;
    /**
     * Overlay that takes over updates: 0 is the pause menu, 2 the debug menu and -1 none.
     */
    static int defenderId;
    /**
     * Time when loading step -1 ran; the startup loading screen stays until 5000 ms after it.
     */
    static long loadStartTime;
    /**
     * Set by the last startup loading step. updateSoundQuestion asks about sound only when it is
     * set, and the sound toggles write the save only when it is not.
     */
    static boolean backAllowed;
    /**
     * Loading plan kept by enterState: the last step index, the screen and sub-state to queue when
     * done, and whether action 4 must be pressed first.
     */
    private static int lastLoadStep;
    private static int targetScreen;
    private static int targetState;
    private static boolean waitForConfirm;
    /**
     * When set, the next screen that checks it plays track 18 once and clears it.
     */
    public static boolean startSoundPending;
    /**
     * Colors of the loading bar's rows, from its outer edges toward the middle.
     */
    public static final int[] colorPalette;
    public static final int colorCount;
    /**
     * Rows in the loading bar. Each color is drawn twice except the last, which the two mirrored
     * passes share, so 6 colors give 11 rows.
     */
    public static final int barHeight;
    static String pageTitle;
    static String pageLabel;
    static short[] pageTitleLines;
    static short[] pageLabelLines;
    /**
     * 0 shows the loading page's label text, 1 the scene overlay.
     */
    static int animPhase;
    static long lastToggleTime;
    static int pageBoxHeight;
    /**
     * Six flags saved one byte each at offset 3850.
     */
    static boolean[] unlockFlags;
    /**
     * Seven values saved as ints at offset 3940; resetSettings sets them to -1 except index 4.
     */
    static int[] settings;
    /**
     * Text ids of the main menu rows. buildItemList drops 39, 41 and 667 when the flags that allow
     * them are off.
     */
    static final int[] itemCodes;
    static int[] activeItems;
    /**
     * Current x of each main menu row; the selected row bounces up to 5 px to either side of its
     * start.
     */
    static int[] itemX;
    /**
     * Direction of that bounce, +1 or -1.
     */
    static int cursorDirection;
    /**
     * Action for updateSubState to run once the main menu has queued state 6.
     */
    static int menuAction;
    static Sprite2[] items;
    static Sprite[] projectiles;
    static Image logoImage;
    /**
     * Left edge of the 100 px clip around row 41; scrollLabelX and scrollLabelWidth hold the
     * scrolling position and measured width of its label.
     */
    static int itemClipX;
    static int scrollLabelX;
    static int scrollLabelWidth;
    static int animCounter;
    static boolean optionsDialogOpen;
    static boolean resetOptionEnabled;
    static int cursorSlot;
    static String[] menuLabels;
    /**
     * Help pages as pairs of title and body text ids. updateNavigation pages through them and
     * describeRow matches the first value of each pair.
     */
    static final int[][] keyMap;
    static String aboutText;
    /**
     * Line table of aboutText from bodyBox.wrap; entry 0 is the line count.
     */
    static short[] aboutLines;
    static int aboutLineHeight;
    /**
     * Y of the about text's first line; the scroll speed is added to it every frame.
     */
    static int aboutScrollY;
    static int aboutScrollSpeed;
    /**
     * Selection cursor and main character sprite of the name entry screen.
     */
    static Sprite genderCursor;
    static Sprite mainSprite;
    /**
     * Player name, up to 8 characters.
     */
    static String playerName;
    /**
     * 0 or 1 once chosen, -1 when no profile exists.
     */
    static int playerGender;
    /**
     * Frames between confirming the gender choice and moving on to the name keyboard.
     */
    static final int confirmDelay;
    static int confirmTimer;
    static boolean confirmed;
    /**
     * Name edit buffer of 8 chars; inputLength counts how many are in use.
     */
    static char[] charBuffer;
    /**
     * Gender cursor position (0 or 1) on the name screen, and also the left x of the options rows;
     * whichever screen ran last has set it.
     */
    static int menuIndex2;
    /**
     * Heights taken from the main sprite's parts, used to place the gender arrow and the name
     * field above the character.
     */
    static int arrowOffset;
    static int rowOffset;
    static int inputLength;
    static int cursorCol;
    static int cursorRow;
    /**
     * Which load updateState starts when it leaves name entry: 0 the main menu, 1 the map, 2
     * screen 6.
     */
    static int subPhase;
    /**
     * Frame of sprites[3] drawn for each gender.
     */
    static final int[] axisIndexes;
    /**
     * Name keyboard of 4 rows by 9 keys. Spaces are gaps the cursor skips, and '<' deletes the
     * last character.
     */
    static final char[][] keyboardLayout;
    static final int keyboardRows;
    static final int keyboardCols;
    /**
     * Grid data handed to MapView for each currentLevel on load kind 8.
     */
    static final int[][] gridOffsets;
    /**
     * Music track played for each currentLevel.
     */
    static final int[] levelMusic;
    /**
     * Raw map data from resource /10, three entries per stage at indexes stage*3 to stage*3+2.
     */
    static byte[][] chunkData;
    static Sprite2[] particles;
    static Sprite2[] bullets;
    static Sprite2[] cachedBackdrops;
    /**
     * Requests read by updateStage: sceneRequested starts a scene, isLoading reloads the map.
     */
    static boolean sceneRequested;
    static boolean isLoading;
    static MapView gameScene;
    /**
     * What updateFadeOut loads once the fade ends: 0 the scene, 1 the map again, 2 the main menu.
     */
    static int pendingAction;
    /**
     * Level chosen on the map; currentStage is set from it before most loads.
     */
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
    /**
     * Six rows of ten entries, -1 meaning empty, saved as shorts at offsets 11 to 130.
     */
    static short[][] levelGrid;
    /**
     * Entry last added by setSelection, or -1. An unlockedLevel of 5 makes updateStage run the
     * ending.
     */
    static int unlockedLevel;
    static int unlockedNode;
    static boolean cancelAvailable;
    /**
     * Mode flipped by the reset dialog in main menu state 8. It picks the pair of start options
     * and the ending text.
     */
    static boolean altChoice;
    /**
     * Text of the map title bar and its framed size.
     */
    static String mapTitleText;
    static int mapTitleWidth;
    static int mapTitleHeight;
    /**
     * Ticker panel at the bottom of the map: panelHeight moves by panelStep toward
     * panelTargetHeight.
     */
    static int panelStep;
    static int panelHeight;
    static int panelTargetHeight;
    static int scrollTicks;
    /**
     * Title and scrolling text of that panel; tickerX moves left 3 px per tick.
     */
    static String tickerTitle;
    static int tickerWidth;
    static int tickerX;
    /**
     * Cleared once the save notice, text 642, has been shown.
     */
    static boolean autoSave;
    static boolean firstEntry;
    /**
     * Description index now on screen, or -1 for none.
     */
    static int currentDesc;
    static Sprite descSprite;
    static String descText;
    static int descTextX;
    static int descTextY;
    static int descAnchor;
    static Sprite backIcon;
    static boolean hasChosen;
    /**
     * Two map positions. findHotspot maps a match on one of them to the index of the other.
     */
    static final int[][] hotspots;
    static int hotspotIndex;
    static int hoverX;
    static int hoverY;
    /**
     * MapView data for each stage on load kind 1.
     */
    static final int[][] levelSizes;
    static boolean musicLoop;
    static boolean hasSave;
    static int currentStage;
    static int difficulty;
    static int hintCode;
    static int damage;
    static int creditCount;
    static int mapFlag;
    /**
     * Scene object of the mini-game screen, built by startScene.
     */
    static BattleScene scene;
    /**
     * Five rows of fourteen flags saved as 70 bytes at offset 3856.
     */
    static boolean[][] cleared;
    static Sprite boss;
    static int difficulty2;
    static int exitFlag;
    /**
     * Shop view offset with its velocity and target, eased toward the selected cell each update.
     */
    static int shopScrollX;
    static int shopScrollY;
    static int shopVelocityX;
    static int shopVelocityY;
    static int shopTargetX;
    static int shopTargetY;
    /**
     * Shop grid: rows come from the layout's parts, columns are 50 px wide, and each cell holds an
     * item id (-1 empty) and its icon.
     */
    static int shopCellCount;
    static int shopRows;
    static int cols;
    static int cellIndex;
    static int[][] cellRects;
    static int[][] cellItems;
    static Sprite[][] cellSprites;
    /**
     * Price per item id, read from resource /12 entry 4.
     */
    static int[] cardCounts;
    /**
     * Shop step: 0 browsing, 1 waiting for the purchase dialog.
     */
    static int pathLength;
    /**
     * Pixel size of the shop layout frame; the view is clamped inside it.
     */
    static int mapWidthPx;
    static int mapHeightPx;
    static Sprite avatar;
    /**
     * Entries made by makeEntry, kept in descending order of their last value.
     */
    static Vector drops;
    /**
     * Icon sprite and item id per item id slot; a slot stays null or 0 when the player holds none
     * of that item.
     */
    static Sprite[] dropSprites;
    static int[] dropIds;
    static Sprite2[] effects;
    static Sprite[] allies;
    static Sprite cursorSprite;
    static Sprite cursorButton;
    static Sprite backSprite;
    static Sprite markerSprite;
    /**
     * Fonts of the message box: activeBox draws its main text and choices, activeTextBox its
     * heading.
     */
    static CharByteMapper activeBox;
    static CharByteMapper activeTextBox;
    /**
     * ARGB fill color of the message box.
     */
    static int messageBoxColor;
    /**
     * Bit 8 draws the box frame; bit 0x10000 makes the box modal for hasStateFlag and clears input
     * after each message update.
     */
    static int messageFlags;
    static int messageDefaultChoice;
    static int messageChoice;
    /**
     * Kind of message on screen, -1 for none: 1 yes/no, 3 a list of choices, 4 a yes/no with a
     * cost line, 5 a hint, other values plain.
     */
    static int messageType;
    /**
     * titleText holds the main text and bodyText the heading, as setupMessage assigns them.
     */
    static String titleText;
    static String bodyText;
    /**
     * Anchor point of the message box before alignment.
     */
    static int contentX;
    static int contentY;
    /**
     * Box width; layoutMessage turns -1 or 0 into a real width.
     */
    static int messageBoxWidth;
    static int messageTextHeight;
    static int bodyHeight;
    static int messageBoxHeight;
    static int contentAlign;
    /**
     * Line tables of the main text and the heading from wrap; entry 0 is the line count.
     */
    static short[] messageTextLines;
    static short[] messageTitleLines;
    static int messageLinePitch;
    /**
     * Frame of sprites[3] drawn at the top of the box, or -1 for none.
     */
    static int messageIcon;
    static int messageIconX;
    /**
     * Key that closes the box, its close timer in frames (-1 off), and whether the closing press
     * is consumed.
     */
    static int messageCloseKey;
    static int messageCloseTimer;
    static boolean messageConsumeKey;
    /**
     * Typewriter reveal: typewriterChars is the number of characters shown, and -1 shows them all.
     */
    static boolean typewriterEnabled;
    static int typewriterTicks;
    static int typewriterSpeed;
    static int typewriterChars;
    /**
     * Opening animation: 0 grows the height, 1 grows the width, -1 means done.
     */
    static int animMode;
    static int openHeight;
    static int openHeightStep;
    static int openWidth;
    static int openWidthStep;
    static int messageChoiceIndex;
    static int[] messageChoiceIds;
    static int messageChoiceX;
    static int messageImageX;
    static int messageImageY;
    static int[] savedIndices;
    /**
     * Marks saved one signed byte each at offset 4664.
     */
    static int[] particleLife;
    /**
     * 8 by 8 ints saved from offset 4772.
     */
    static int[][] mapTiles;
    static int bonusIndex;
    static short[] pathNodes;
    static Sprite[] lootItems;
    static int bonusLevel;
    /**
     * Two records of 87 counts; typeIndex picks the record. Slot 0 of record 1 is the money tryBuy
     * spends and starts at 100.
     */
    static int[][] inventory2;
    static Sprite2[] decorations;
    static String rewardMessage;
    /**
     * Index and amount of the last reward shown.
     */
    static int selectionStart;
    static int selectionEnd;
    /**
     * Column sizes passed to Sprite2.setColumnSet for sets 0 and 1.
     */
    static final int[] columnCounts;
    /**
     * Tile buffer shared by paintView and paintBackground; drawMode tells which of them last
     * filled it.
     */
    static Image frameImage;
    static Graphics frameGraphics;
    static int drawMode;
    static int[][] boardData;
    static int[][] boardScores;
    static String tickerText;
    static boolean isLocked;
    static boolean isUnlocked;
    /**
     * Key sequence that opens the debug menu; debugKeyProgress counts how much of it has been
     * typed.
     */
    static final int[][] debugKeySequence;
    static int[] debugKeyProgress;
    static final String[] debugLabels;
    /**
     * Value per debug row; rows 0, 9 and 10 also set the field their label names.
     */
    static int[] debugValues;
    static int debugSelection;
    static boolean isOptionsOpen;
    /**
     * Tile size, clip rectangle and tile buffer size for paintView and paintBackground.
     */
    static int tileStepX;
    static int tileHeight;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int bufferWidth;
    static int bufferHeight;
    /**
     * Set when the tile buffer must be drawn again before use.
     */
    static boolean needsRebuild;
    static boolean isMirrored;
    static Image overlayImage;
    static Graphics overlayGraphics;
    static int overlayX;
    static int overlayY;
    static int overlayWidth;
    static int overlayHeight;
    /**
     * Background scroll offset within one tile, moved by decrementScroll.
     */
    static int overlayOffsetX;
    static int overlayOffsetY;
    /**
     * Flags that buildItemList reads to show menu rows 41 and 667; canExit also makes row 41
     * scroll and lets updateBlocked reach the ending screen.
     */
    static boolean canExit;
    static boolean hasSpecialOption;
    static boolean inputReady;

    static {
        // Defaults for the shared state; loadSave later overwrites the fields kept in the save
        // record.
        lineTableStride = 2;
        headerBox = null;
        bodyBox = null;
        dialogMenu = null;
        menuOptions = null;
        selectedIndex = -1;
        menuTitleId = -1;
        menuTitleText = "";
        menuTitleHeight = 0;
        menuX = 0;
        lineHeight = 0;
        menuHeight = 0;
        dialogHeight = 0;
        dialogText = "";
        choiceIndex = 1;
        dialogDefaultChoice = 1;
        leftSoftkey = -1;
        rightSoftkey = -1;
        columnMode = 0;
        decimalItems = new int[]{62, 63, 46, 65, 66, 67, 68};
        armorTypes = new int[]{62, 46, 65, 69, 67, 68};
        optionMenuC = new int[]{62, 46, 65, 67, 68};
        bootTypes = new int[]{62, 46, 65, 74, 67, 68};
        pauseMenuPhase = -1;
        pauseMenuAction = -1;
        backBuffer = null;
        gfx = null;
        fadeTargetEdges = null;
        fadeStep = null;
        fadeCurrent = null;
        waveAmplitude = 3;
        waveBaseStep = 1;
        mapKind = -1;
        currentState = -1;
        queuedScreenId = -1;
        queuedScreenArg = -1;
        defenderId = -1;
        loadStartTime = -1L;
        lastLoadStep = -1;
        targetScreen = -1;
        targetState = -1;
        waitForConfirm = false;
        startSoundPending = false;
        colorPalette = new int[]{0, 2162762, 3801216, 5963983, 7274751, 14599423};
        colorCount = colorPalette.length;
        // Two rows per color, minus the one middle row both passes share: (6 << 1) - 1 = 11.
        barHeight = (colorCount << 1) - 1;
        unlockFlags = new boolean[6];
        settings = new int[7];
        itemCodes = new int[]{38, 41, 667, 45, 42, 43, 44};
        itemX = new int[itemCodes.length];
        cursorDirection = 1;
        menuAction = -1;
        items = null;
        projectiles = null;
        keyMap = new int[][]{{0, 189}, {16, 190}, {1, 172}, {665, 185}, {666, 186}, {4, 175}, {6, 187}, {15, 188},
                {7, 178}, {14, 191}, {8, 179}, {9, 180}, {10, 181}, {11, 182}, {12, 183}};
        confirmDelay = 100;
        axisIndexes = new int[]{0, 1};
        keyboardLayout = new char[][]{{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'},
                {'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R'}, {'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '.'},
                {'-', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '<'}};
        keyboardRows = keyboardLayout.length;
        keyboardCols = keyboardLayout[0].length;
        gridOffsets = new int[][]{{0, 3, 6}, {9, 12, 15}, {18, 21, 24}, {27, 30, 33}, {36, 39, 42}};
        levelMusic = new int[]{17, 16, 15, 13, 11, 9};
        int[] reservedKeys = {53, 54};
        chunkData = null;
        particles = null;
        bullets = null;
        cachedBackdrops = null;
        gameScene = null;
        sceneState = -1;
        // Row i holds up to ten entries of level i.
        levelGrid = new short[6][10];
        unlockedLevel = -1;
        unlockedNode = -1;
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
        messageBoxColor = -1627389952;
        messageFlags = 65544;
        messageType = -1;
        messageTextLines = new short[250];
        messageTitleLines = new short[250];
        typewriterEnabled = true;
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
        debugKeySequence = new int[][]{{16, 7, 15, 13, 9}};
        // One frame index per cursor animation, so the size follows debugKeySequence.
        debugKeyProgress = new int[debugKeySequence.length];
        debugLabels = new String[]{"Player Gender", "Item", "Item Amount", "Quest", "Quest Status", "Current Quest",
                "Game Over Now", "Game Over Rank", "Draw debug info", "Ignore Locked", "Hard Mode Available"};
        debugValues = new int[debugLabels.length];
        debugSelection = 0;
        isOptionsOpen = false;
        tileStepX = 16;
        tileHeight = 16;
        clipX = 0;
        clipY = 0;
        clipWidth = 240;
        clipHeight = 320;
        // buffer size rounded up to whole tiles plus one extra tile
        bufferWidth = (clipWidth + tileStepX + tileStepX - 1) / tileStepX * tileStepX;
        // With clipHeight 320 and 16 px tiles this is (320 + 31) / 16 * 16 = 336, one tile more
        // than the screen.
        bufferHeight = (clipHeight + tileHeight + tileHeight - 1) / tileHeight * tileHeight;
        needsRebuild = true;
        canExit = false;
        hasSpecialOption = false;
        inputReady = false;
    }

    /**
     * Maps keys and sets up the column sets, then enters screen 0 at once. currentIndex starts at
     * -3, so waitAndAdvance counts -3, -2, -1, 0, 1 and moves on to the loading screen on the
     * fifth update.
     */
    GameScreen(Object owner, Object context) {
        super(owner, context);
        registerKeys();
        initColumns();
        currentIndex = -3;
        queueScreen(0, -1);
        applyQueuedScreen();
    }

    /**
     * Clears pending input, keeps the background track in slot 0 and stops all sound before
     * GameBase pauses.
     */
    @Override
    protected final void onPause() {
        updateInput();
        // The paused flag guards against a repeated pause running the track hand-off twice. onResume
        // undoes it with the matching guard.
        if (!paused) {
            paused = true;
            saveQueuedTrack(0);
        }
        super.onPause();
    }

    /**
     * Queues the track kept in slot 0; it restarts on the eleventh updateQueue call after this.
     */
    @Override
    protected final void onResume() {
        updateInput();
        if (paused) {
            paused = false;
            queueTrack(0);
        }
        super.onResume();
    }

    // simple perspective projection onto the screen plane
    private static void projectPoint(int x, int y, int depth) {
        // Divides by 250 + depth, so depth must stay above -250. Example: x 100 at depth 250 gives
        // 100 * 250 / 500 = 50, while depth 0 leaves x unchanged.
        projectedX = x * 250 / (250 + depth);
        projectedY = y * 250 / (250 + depth);
    }

    private static void loadStartupResource() {
        // Any failure while loading resource /1 is ignored and startup carries on.
        try {
            GameBase.loadResource("/1", 0, 1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Offsets base by length times the sine of angle; the angle is converted by
     * GameBase.toTableIndex into the table index that scaleSin expects.
     */
    static int addSin(int base, int angle, int length) {
        return base + scaleSin(length, GameBase.toTableIndex(angle));
    }

    static int addCos(int base, int angle, int length) {
        return base + scaleCos(length, GameBase.toTableIndex(angle));
    }

    /**
     * The squares are summed in long arithmetic, so large coordinate differences do not overflow
     * before GameBase.isqrt takes the root.
     */
    static int distance(long x1, long y1, long x2, long y2) {
        return GameBase.isqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * Scales value by a table sine divided by GameBase.trigScale; angle is already a table index
     * here, unlike in addSin.
     */
    static int scaleSin(int value, int angle) {
        return value * GameBase.sin(angle) / GameBase.trigScale;
    }

    static int scaleCos(int value, int angle) {
        return value * GameBase.cos(angle) / GameBase.trigScale;
    }

    /**
     * Linear search that returns the first index holding value, or -1 when none does.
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
        // Edges that only touch count as intersecting, since the tests are inclusive: {0,0,10,10}
        // and {10,0,5,5} meet because 0 + 10 >= 10. A rectangle with no area never intersects
        // anything.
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
        // A rectangle is empty when its width or height is zero or negative, measured between
        // corners or taken directly.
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

    static boolean containsPoint(int[] rect, int x, int y) {
        // Includes the right and bottom edges: {0,0,10,10} contains (10,10).
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    static int[] rotate(int x, int y, int angle, boolean reverse) {
        // Rotates (x, y) by angle and returns a new two-element array; reverse negates the sine
        // terms, which turns the other way.
        int[] result = new int[2];
        int direction = reverse ? -1 : 1;
        result[0] = scaleCos(x, angle) - scaleSin(y, angle) * direction;
        result[1] = scaleCos(y, angle) + scaleSin(x, angle) * direction;
        return result;
    }

    // wraps value into the range [min, max)
    static int wrap(int value, int min, int max) {
        // Example: wrap(-1, 0, 4) gives -1 % 4 = -1, plus 4 is 3. max must be above min, or the
        // remainder divides by zero.
        int range = max - min;
        int offset;
        if ((offset = value % range) < 0) {
            offset += range;
        }
        return min + offset;
    }

    /**
     * Each direction and fire action accepts either of two logical keys, the second being a keypad
     * key set up in registerKeys: action 0 with 8, 1 with 14, 2 with 10, 3 with 12 and 4 with 11.
     * Actions 5 and 6 have one key each and are read beside the left and right soft key labels.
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
     * Same mapping as isActionPressed, but for keys held down rather than newly pressed.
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

    /**
     * Clears GameBase's key state. Handlers run it after reading input so a press is not seen
     * again by the next handler or frame.
     */
    static void updateInput() {
        GameBase.clearInput();
    }

    /**
     * Maps the MIDP keypad codes 52, 54, 56, 50 and 53 (keys 4, 6, 8, 2 and 5) to logical keys 10,
     * 12, 14, 8 and 11, which isActionPressed accepts beside the main keys.
     */
    private static void registerKeys() {
        GameBase.mapKey(false, 52, 10);
        GameBase.mapKey(false, 54, 12);
        GameBase.mapKey(false, 56, 14);
        GameBase.mapKey(false, 50, 8);
        GameBase.mapKey(false, 53, 11);
    }

    private static byte readByteAt(int offset) {
        // Each accessor seeks to an absolute offset first, so no call depends on where the last
        // one left the stream.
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

    private static void writeArrayAt(int offset, Object data) {
        // Arrays are written row by row with no length prefix, so readArrayAt must be given the
        // same sizes. A null array writes nothing and leaves those bytes as they were.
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
        // innerLength is read only for the two-dimensional kinds, so one-dimensional callers pass
        // -1. An unknown kind returns null.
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

    /**
     * Save layout by offset: 0 banner, 1 finished, 2 sound, 3 hoverX, 4 hoverY, 6 and 7 flags, 8
     * level, 9 fadeInTimer, 11 levelGrid, 131 and 133 unlocked entry, 135 autoSave, 136 hasSave,
     * 137 name, 153 gender, 3850 unlockFlags, 3856 cleared, 3940 settings, 3968 inventory, 4664
     * marks, and the board from 4764 up to byte 5028.
     */
    private static void loadSave() {
        int valid = 0;
        try {
            saveBytes = GameBase.readRecord("CARL");
            // A record of another length, a missing record and a read error all count as invalid.
            if (saveBytes != null && saveBytes.length == 5029) {
                valid = 1;
            }
        } catch (Exception e) {}
        // With no valid record, the fields are reset to defaults and a fresh record is written at
        // once.
        if (valid == 0) {
            saveBytes = null;
            saveBytes = new byte[5029];
            resetSaveData();
            writeSave();
            return;
        }
        // The loaders read fixed offsets, so their order does not matter.
        saveStream = new DataStream(saveBytes);
        bannerHidden = readByteAt(0) > 0;
        finished = readByteAt(1) > 0;
        loadSettings();
        restoreInputState();
        loadInventory();
        loadQuests();
        loadProgress();
        loadGameState();
        loadCells();
        loadFlags();
        loadSoundSetting();
    }

    /**
     * Every section is written into the same buffer before it is stored; a failed store is ignored
     * and the in-memory state stays as it was.
     */
    private static void writeSave() {
        if (saveBytes == null) {
            saveBytes = new byte[5029];
        }
        saveStream = new DataStream(saveBytes);
        writeByteAt(0, (byte) (bannerHidden ? 1 : 0));
        writeByteAt(1, (byte) (finished ? 1 : 0));
        saveSettings();
        saveInputState();
        saveInventory();
        saveQuests();
        saveProgress();
        saveGameState();
        saveCells();
        saveFlags();
        saveSoundSetting();
        try {
            GameBase.writeRecord("CARL", saveBytes);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Resets the in-memory fields only; nothing is stored until writeSave runs. bannerHidden and
     * finished are not touched here.
     */
    private static void resetSaveData() {
        resetPlayer();
        resetInventory();
        resetQuests();
        resetProgress();
        resetGameState();
        clearCells();
        clearFlags();
        resetSettings();
        resetSoundSetting();
    }

    // No field is kept in the quest section of the record (bytes 154-3849), so it has nothing to
    // write, read or reset.
    private static void saveQuests() {}

    private static void loadQuests() {}

    private static void resetQuests() {}

    // The sound flag goes back to its starting value.
    private static void resetSoundSetting() {
        soundEnabled = true;
    }

  /**
   * 重置声音通道
   */
  private static void resetChannels()
  {
    // Marks both channels idle and both resume slots empty; a loop count of 1 is the idle default.
    for (int i = 0; i < 2; i++)
    {
      channelPlayers[i] = null;
      channelTrack[i] = -1;
      channelLoops[i] = 1;
    }
    
    for (int i = 0; i < 2; i++)
    {
      savedTracks[i] = -1;
      savedLoops[i] = 1;
    }
  }

  /**
   * 加载音乐资源
   */
  private static void loadTracks()
  {
    // Entries 0 to 62 of resource /4 each get their own player. Failures are caught per entry, so
    // a bad entry leaves only its own player null.
    openResource("/4");
    for (int i = 0; i < 63; i++)
    {
      try
      {
        byte[] data = readEntry(i);
        int type = detectFormat(data);
        trackFormats[i] = type;
        players[i] = createPlayer(data, type);
        // Tracks 30, 59 and 60 also feed layers 2, 0 and 1; each gets two more players of its own
        // so updateLayer can overlap copies.
        int layerSlot = -1;
        switch (i)
        {
        case 30: 
          layerSlot = 2;
          break;
        case 59: 
          layerSlot = 0;
          break;
        case 60: 
          layerSlot = 1;
        }
        if (layerSlot != -1)
        {
          for (int e = 0; e < 2; e++) {
            effectPlayers[(layerSlot * 2 + e)] = createPlayer(data, type);
          }
          if (effectPlayers[(layerSlot * 2)] == null) {
            layerDurations[layerSlot] = -1L;
          } else {
            // getDuration reports microseconds, so dividing by 1000 stores milliseconds.
            layerDurations[layerSlot] = effectPlayers[(layerSlot * 2)].getDuration() / 1000L;
          }
        }
      }
      catch (Exception e) {}
    }
    // Entry 64 holds the priority table that playSound reads.
    trackPriorities = (byte[])readObject(64);
    closeResource();
  }

  /**
   * 检测音频格式
   */
  private static int detectFormat(byte[] data)
  {
    // Data under four bytes is treated as unknown (-1); only the first byte is compared.
    if ((data == null) || (data.length < 4)) {
      return -1;
    }
    byte first = data[0];
    int idx = -1;
    for (int i = 0; i < magicBytes.length; i++) {
      if (first == magicBytes[i])
      {
        idx = i;
        break;
      }
    }
    return idx;
  }

  /**
   * 根据索引获取通道
   */
  private static int getChannel(int index)
  {
    // Track ids 0 to 19 play on channel 0; every other id, negatives included, uses channel 1.
    return (index >= 0) && (index < 20) ? 0 : 1;
  }

  /**
   * 创建音频播放器
   */
  private static Player createPlayer(byte[] data, int format)
  {
    // An unknown format gives no player.
    if (format ==- 1) {
      return null;
    }
    try
    {
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[format]);
      
      if (p == null) {
        return null;
      }
      // realize and prefetch load the media now, so start() later has less work; any failure
      // returns null.
      p.realize();
      p.prefetch();
      return p;
    }
    catch (Exception e) {}
    return null;
  }

  /**
   * 分配通道给播放器
   */
  private static void assignChannel(int index)
  {
    // Assigns the channel only; playSound starts the player.
    int ch = getChannel(index);
    channelPlayers[ch] = players[index];
  }

  /**
   * 停止指定通道
   */
  private static void stopChannel(int ch)
  {
    if (channelPlayers[ch] == null) {
      return;
    }
    try
    {
      // Rewinds so the next start plays from the beginning. Errors are ignored, and the channel is
      // marked idle either way.
      channelPlayers[ch].stop();
      channelPlayers[ch].setMediaTime(0L);
    }
    catch (Exception e) {}
    channelTrack[ch] = -1;
    channelLoops[ch] = 1;
    channelPlayers[ch] = null;
  }

  /**
   * 播放指定音轨
   */
  static void playSound(int track, int loops)
  {
    // Ids out of range, muted sound and tracks whose player failed to load are all ignored.
    if ((track < 0) || (track >= 63) || (!soundEnabled)) {
      return;
    }
    if (players[track] == null) {
      return;
    }
    int ch = getChannel(track);
    // While the channel is busy, a new track must have a lower priority number to cut in: priority
    // 2 replaces a playing 5, but 5 does not replace 2.
    if ((channelTrack[ch] != -1) && (isChannelPlaying(ch)))
    {
      // Asking for the track already playing leaves it running rather than restarting it.
      if (track == channelTrack[ch]) {
        return;
      }
      // A lower trackPriorities value means higher priority, so a track of equal or lower priority
      // never interrupts the one already playing on this channel.
      if (trackPriorities[track] >= trackPriorities[channelTrack[ch]]) {
        return;
      }
    }
    if (ch == 0)
    {
      // trackFormats holds each track's format index into mimeTypes, so 1 marks a MIDI track. A
      // MIDI sound on channel 1 is stopped so the channel 0 track can start.
      if ((channelTrack[1] != -1) && (trackFormats[channelTrack[1]] == 1) && (isChannelPlaying(1)))
      {
        stopSound(1);
      }
    }
    else if ((ch == 1) && (trackFormats[track] == 1) && (channelTrack[0] != -1) && (isChannelPlaying(0)))
    {
      // A MIDI track meant for channel 1 is dropped while channel 0 plays; with the rule above,
      // this keeps a channel 1 MIDI track from playing beside a channel 0 track.
      return;
    }
    stopSound(ch);
    assignChannel(track);
    // A loop count of 0 from the caller becomes -1, which MMAPI treats as looping without end.
    if (loops == 0) {
      loops = -1;
    }
    try
    {
      channelPlayers[ch].setLoopCount(loops);
      channelPlayers[ch].start();
      channelTrack[ch] = track;
      channelLoops[ch] = loops;
    }
    catch (Exception e)
    {
      // If setup or start fails, the channel is left marked idle.
      channelTrack[ch] = -1;
      channelLoops[ch] = 1;
    }
    // Starting a channel 0 track drops any queued resume, so an older track cannot replace it a
    // few updates later.
    if (ch == 0) {
      clearQueue();
    }
  }

  /**
   * 停止指定通道
   */
  static void stopSound(int ch)
  {
    // Stopping channel 0 also cancels a queued resume.
    stopChannel(ch);
    if (ch == 0) {
      clearQueue();
    }
  }

  /**
   * 停止 所有通道
   */
  private static void stopAllChannels()
  {
    for (int i = 0; i < 2; i++) {
      stopSound(i);
    }
  }

  /**
   * 保存当前背景音轨以便稍后恢复，并停止所有声音
   */
  private static void saveQueuedTrack(int ch)
  {
    // The track to keep is, in order: the one playing on channel 0; otherwise one still waiting to
    // resume, moved into slot ch; otherwise none.
    if (isChannelPlaying(0))
    {
      savedTracks[ch] = channelTrack[0];
      savedLoops[ch] = channelLoops[0];
    }
    else if ((resumeSlot != -1) && (resumeCountdown >= 0))
    {
      savedTracks[ch] = savedTracks[resumeSlot];
      savedLoops[ch] = savedLoops[resumeSlot];
      if (ch != resumeSlot)
      {
        savedTracks[resumeSlot] = -1;
        savedLoops[resumeSlot] = 1;
      }
    }
    else
    {
      savedTracks[ch] = -1;
      savedLoops[ch] = 1;
    }
    // Both channels stop without clearing the slots, and the layers pause. The pending resume is
    // then cancelled, since its track now sits in slot ch.
    for (int i = 0; i < 2; i++) {
      stopChannel(i);
    }
    pauseLayers();
    resumeCountdown = -1;
    resumeSlot = -1;
  }

  /**
   * 安排延迟恢复已保存的音轨
   */
  private static void queueTrack(int slot)
  {
    // The restart is delayed through updateQueue; an empty slot cancels any pending resume
    // instead.
    if (savedTracks[slot] != -1)
    {
      resumeSlot = slot;
      resumeCountdown = 10;
    }
    else
    {
      resumeSlot = -1;
      resumeCountdown = -1;
    }
    resumeLayers();
  }

  /**
   * 更新音频队列
   */
  private static void updateQueue()
  {
    // The countdown is tested before it drops, so from 10 the track plays on the eleventh call.
    if ((resumeSlot != -1) && (resumeCountdown >= 0))
    {
      if (resumeCountdown-- <= 0)
      {
        playSound(savedTracks[resumeSlot], savedLoops[resumeSlot]);
        // Clears the queue even when the track went to channel 1, where playSound itself does not
        // clear it.
        clearQueue();
      }
    }
  }

  /**
   * 检查通道是否在播放（400 为 STARTED 状态）
   */
  private static boolean isChannelPlaying(int ch)
  {
    if (channelPlayers[ch] != null) {
      try
      {
        // Any state other than STARTED, or an exception, counts as not playing.
        if (channelPlayers[ch].getState() != Player.STARTED) {
          return false;
        }
        return true;
      }
      catch (Exception e) {}
    }
    return false;
  }

  /**
   * 设置音频开关状态
   */
  private static void setSoundEnabled(boolean enable)
  {
    soundEnabled = enable;
    if (!soundEnabled)
    {
      stopAllChannels();
      // Turning sound off also stops the effect layers and clears currentLayer. startLayerPlayer
      // and updateLayer refuse to run while soundEnabled is false.
      resetLayers();
    }
    else
    {
      // Turning sound back on plays track 45 once.
      playSound(45, 1);
    }
  }

  /**
   * 检查音频是否启用
   */
  private static boolean isSoundEnabled()
  {
    return soundEnabled;
  }

  /**
   * 清空队列中的音轨
   */
  private static void clearQueue()
  {
    // Empties both resume slots and cancels the countdown.
    for (int i = 0; i < 2; i++)
    {
      savedTracks[i] = -1;
      savedLoops[i] = 1;
    }
    resumeSlot = -1;
    resumeCountdown = -1;
  }

  /**
   * 设置音频层
   */
  static void setLayer(int layer)
  {
    // Asking for the layer already set does nothing, so calling again with the same layer does not
    // restart its sound.
    if (layer != currentLayer)
    {
      // stopLayer returns at once for -1, the value when no layer is set.
      stopLayer(currentLayer);
      currentLayer = layer;
      layerPlayerIndex = 0;
      startLayerPlayer(currentLayer, layerPlayerIndex);
      layerStartTime = System.currentTimeMillis();
      layerPaused = false;
    }
  }

  /**
   * 更新音频层状态
   */
  static void updateLayer()
  {
    if ((!soundEnabled) || (currentLayer == -1) || (layerPaused)) {
      return;
    }
    // The next copy starts once 60% of the sound's length has passed, e.g. 3000 ms into a 5000 ms
    // sound, so consecutive copies overlap.
    long nextLoopTime = 60L * layerDurations[currentLayer] / 100L;
    if (System.currentTimeMillis() - layerStartTime > nextLoopTime)
    {
      layerPlayerIndex = (layerPlayerIndex + 1) % 2;
      // The other player of the pair may still be playing its earlier copy, so it is stopped and
      // rewound before starting again.
      if (isLayerPlayerPlaying(currentLayer, layerPlayerIndex)) {
        stopLayerPlayer(currentLayer, layerPlayerIndex);
      }
      startLayerPlayer(currentLayer, layerPlayerIndex);
      layerStartTime = System.currentTimeMillis();
    }
  }

  /**
   * 启动指定音频层的播放器
   */
  private static void startLayerPlayer(int layer, int idx)
  {
    if ((!soundEnabled) || (effectPlayers[(layer * 2 + idx)] == null)) {
      return;
    }
    try
    {
      effectPlayers[(layer * 2 + idx)].start();
    }
    catch (Exception e) {}
  }

  /**
   * 停止指定层
   */
  private static void stopLayer(int layer)
  {
    if (layer ==- 1) {
      return;
    }
    for (int i = 0; i < 2; i++) {
      stopLayerPlayer(layer, i);
    }
  }

  /**
   * 层播放器是否正在播放
   */
  private static boolean isLayerPlayerPlaying(int layer, int index)
  {
    if (effectPlayers[(layer * 2 + index)] == null) {
      return false;
    }
    try
    {
      if (effectPlayers[(layer * 2 + index)].getState() == Player.STARTED) {
        return true;
      }
      return false;
    }
    catch (Exception e) {}
    return false;
  }

  /**
   * 停止指定层播放器
   */
  private static void stopLayerPlayer(int layer, int index)
  {
    if (effectPlayers[(layer * 2 + index)] == null) {
      return;
    }
    try
    {
      effectPlayers[(layer * 2 + index)].stop();
      effectPlayers[(layer * 2 + index)].setMediaTime(0L);
    }
    catch (Exception e) {}
  }

  /**
   * 停止所有层
   */
  private static void stopAllLayers()
  {
    // Stops both players of layers 0, 1 and 2.
    for (int i = 0; i < 3; i++) {
      stopLayer(i);
    }
  }

  /**
   * 暂停所有层
   */
  private static void pauseLayers()
  {
    stopAllLayers();
    // Stops every layer but keeps currentLayer, so resumeLayers only needs to clear the flag.
    // updateLayer restarts the layer on its next overdue tick.
    layerPaused = true;
  }

  /**
   * 恢复所有层
   */
  private static void resumeLayers()
  {
    layerPaused = false;
  }

  /**
   * 重置所有层
   */
  static void resetLayers()
  {
    // Unlike pauseLayers, this forgets the layer, so updateLayer stays idle until setLayer runs
    // again.
    stopAllLayers();
    currentLayer = -1;
  }

  /**
   * 加载指定精灵资源
   */
  private static void loadSprite(int index)
  {
    // Loads one slot through the range loader.
    loadSprites(index, index);
  }

  /**
   * 加载指定范围内的精灵资源
   */
  private static void loadSprites(int minIndex, int maxIndex)
  {
    // alreadyLoaded marks sprites that were already loaded, so they are neither reloaded nor
    // given a new Sprite wrapper.
    boolean[] alreadyLoaded = new boolean[10];
    
    // The first pass reads raw data while resource /5 is open. The second pass, after closing it,
    // prepares only the newly loaded sprites and wraps each in a fresh Sprite.
    openResource("/5");
    for (int i = minIndex; i <= maxIndex; i++)
    {
      if (i != 6)
      {
        if (sprites[i] != null)
        {
          alreadyLoaded[i] = true;
        }
        else
        {
          sprites[i] = new Sprite2();
          sprites[i].load(readEntry(i), 0);
          // drawDigits draws digits from sprites[1], so frame 0's width becomes the digit pitch.
          if (1 == i) {
            digitWidth = sprites[1].getFrameWidth(0);
          }
        }
      }
    }
    closeResource();
    for (int i = minIndex; i <= maxIndex; i++) {
      if ((i != 6) && (!alreadyLoaded[i]))
      {
        prepareSprite(sprites[i], true);
        actors[i] = new Sprite(sprites[i], 0, 0, 0);
      }
    }
  }

  /**
   * 初始化 精灵状态
   */
  static void initSprite(Sprite2 sprite)
  {
    // Builds the images for each palette of the sprite, then drops its raw data.
    for (int i = 0; i < sprite.paletteCount; i++) {
      sprite.buildImages(i, 0, -1, -1);
    }
    sprite.releaseData();
  }

  /**
   * 准备精灵绘制状态
   */
  private static void prepareSprite(Sprite2 sprite, boolean enable)
  {
    // enable false builds the images at once. true only picks a draw mode, 0 for fonts and 1 for
    // other sprites, so a caller can still change the sprite before building it.
    if (!enable)
    {
      initSprite(sprite);
    }
    else if ((sprite instanceof CharByteMapper))
    {
      sprite.setMode(0);
    }
    else
    {
      sprite.setMode(1);
    }
  }

  /**
   * 显示指定 屏幕
   */
  private static void fillScreen(int rgb)
  {
    // Fills the buffer with rgb and resets the clip to the whole 240x320 screen.
    GameBase.fillBuffer(rgb);
    GameBase.setClipRect(0, 0, 240, 320);
  }

  /**
   * 生成指定颜色的 32x32 填充图像
   */
  private static void fillImage(int color)
  {
    // 1024 pixels make the 32x32 tile. processAlpha is true, so the color's alpha byte is kept in
    // the tile.
    int[] rgb = new int[1024];
    for (int i = 0; i < 1024; i++) {
      rgb[i] = color;
    }
    fillTile = Image.createRGBImage(rgb, 32, 32, true);
    fillTileColor = color;
  }

  /**
   * 设置范围（默认速度）
   */
  static void setRange(int center, int start, int end)
  {
    // 40 px per frame.
    setRangeWithSpeed(center, start, end, 40);
  }

  /**
   * 设置范围（带速度）
   */
  static void setRangeWithSpeed(int center, int start, int end, int speed)
  {
    scrollCenterY = center;
    scrollHeight = start;
    scrollTargetHeight = end;
    // scrollDirection is the sign of each step: +1 grows toward end, -1 shrinks. scrollSpeed is the pixels
    // moved per frame.
    scrollDirection = start < end ? 1 : -1;
    scrollSpeed = speed;
    atTarget = start == end;
  }

  /**
   * 检查是否 到达目标
   */
  static boolean isAtTarget()
  {
    // Recomputed here rather than trusting setRangeWithSpeed's value, since drawScrollStep changes
    // scrollHeight every frame.
    atTarget = (scrollHeight == scrollTargetHeight);
    return atTarget;
  }

  /**
   * 清空范围
   */
  static void clearRange()
  {
    // A negative height makes drawScrollStep draw nothing.
    scrollHeight = (scrollTargetHeight = -1);
  }

  /**
   * 绘制展开/收起过渡效果
   */
  static void drawScrollBox(Graphics g)
  {
    // Draws with style 0, the bordered frame.
    drawScrollStep(g, 0);
  }

  /**
   * 绘制过渡的一步并推进高度
   */
  private static void drawScrollStep(Graphics g, int style)
  {
    if (scrollHeight < 0) {
      return;
    }
    // The box grows or shrinks around the vertical center scrollCenterY, with scrollHeight as its current
    // height. A negative scrollHeight, as set by clearRange, disables it.
    drawFramedBox(g, 0, scrollCenterY - (scrollHeight >> 1), 240, scrollHeight, style, -1627389952);
    // Worked run: setRange(160, 0, 140) with speed 40 draws heights 0, 40, 80 and 120, then the
    // clamp below stops it at 140. Closing from 140 to 0 mirrors this.
    scrollHeight += scrollSpeed * scrollDirection;
    
    // For an opening box the clamp caps the height at the target; for a closing box it floors it
    // at the target. The other comparisons in each branch test scrollHeight against itself and do
    // not fire.
    int temp = scrollDirection > 0 ? scrollTargetHeight : scrollHeight;
    if (scrollHeight > temp)
    {
      scrollHeight = (scrollDirection > 0 ? scrollTargetHeight : scrollHeight);
    }
    else
    {
      temp = scrollDirection > 0 ? scrollHeight : scrollTargetHeight;
      if (scrollHeight < temp) {
        scrollHeight = (scrollDirection > 0 ? scrollHeight : scrollTargetHeight);
      }
    }
  }

  /**
   * 绘制区域蒙版
   */
  static void drawTiled(Graphics g, int x, int y, int w, int h)
  {
    drawTiledPlain(g, x, y, w, h);
  }

  /**
   * 绘制区域蒙版
   */
  private static void drawTiledPlain(Graphics g, int x, int y, int w, int h)
  {
    // Style 0 adds the border, using the same translucent fill as the message box.
    drawFramedBox(g, x, y, w, h, 0, -1627389952);
  }

  /**
   * 绘制半透明底板，样式 0 时加边框
   */
  private static void drawFramedBox(Graphics g, int x, int y, int w, int h, int style, int color)
  {
    // Negative sizes draw nothing; a zero size still draws the four corner frames in style 0.
    if ((w < 0) || (h < 0)) {
      return;
    }
    if (color != fillTileColor) {
      fillImage(color);
    }
    g.setClip(x, y, w, h);
    
    // One extra tile per axis covers the remainder: w 100 gives 4 tiles (128 px), clipped to 100.
    int cols = w / 32 + 1;
    int rows = h / 32 + 1;
    int startY = y;
    for (int r = 0; r < rows; r++)
    {
      int startX = x;
      for (int c = 0; c < cols; c++)
      {
        g.drawImage(fillTile, startX, startY, 20);
        startX += 32;
      }
      startY += 32;
    }
    g.setClip(0, 0, 240, 320);
    
    switch (style)
    {
    case 0: 
      {
        // Border pieces come from sprites[5]: frames 4 and 5 along the top and bottom, 6 and 7
        // down the sides, 0 to 3 at the corners. Each edge run is clipped so its last piece stops
        // at the box.
        Sprite2 decSprite = sprites[5];
        int edgeWidth = decSprite.getFrameWidth(4);
        int edgeHeight = decSprite.getFrameHeight(6);
        
        g.setClip(x, 0, w, 320);
        for (int i = x; i < x + w; i += edgeWidth)
        {
          decSprite.drawFrame(g, 4, i, y, 0);
          decSprite.drawFrame(g, 5, i, y + h, 0);
        }
        g.setClip(0, y, 240, h);
        for (int i = y; i < y + h; i += edgeHeight)
        {
          decSprite.drawFrame(g, 6, x, i, 0);
          decSprite.drawFrame(g, 7, x + w, i, 0);
        }
        g.setClip(0, 0, 240, 320);
        decSprite.drawFrame(g, 0, x, y, 0);
        decSprite.drawFrame(g, 1, x + w, y, 0);
        decSprite.drawFrame(g, 2, x, y + h, 0);
        decSprite.drawFrame(g, 3, x + w, y + h, 0);
        break;
      }
    default: 
      break;
    }
  }

  /**
   * 设置间距
   */
  static void setSpacing(int spacing)
  {
    digitSpacing = spacing;
  }

  /**
   * 绘制数字
   */
  static void drawTextRow(Graphics g, int value, int digits, int x, int y, boolean drawLeadingZeros, boolean isActive)
  {
    // A plain number with no per-digit offsets and no trailing frame.
    drawDigits(g, value, digits, null, x, y, -1, drawLeadingZeros, isActive);
  }

  /**
   * 绘制数字
   */
  static void drawDigits(Graphics g, int value, int digits, int[] offsets, int x, int y, int specialFrame, boolean drawLeadingZeros, boolean isActive)
  {
    // 闪烁时按帧计数交替高亮
    if (((blinking) || ((isActive) && (digitBlinkTimer > 0))) && (GameBase.frameCount % 5 > 2)) {
      sprites[1].setPalette(1);
    }
    // The blink timer runs down one step per call.
    if (digitBlinkTimer > 0) {
      digitBlinkTimer -= 1;
    }
    
    // div starts at 10^(digits-1): 4 digits give 1000.
    int div = 1;
    for (int idx = 0; idx < digits - 1; idx++) {
      div *= 10;
    }
    int digitSum = 0;
    // Example: 42 with 4 digits yields 0, 0, 4, 2. Without drawLeadingZeros the two zeros are
    // skipped but x still advances, so numbers stay right-aligned; the last digit is always drawn,
    // so 0 shows as '0'.
    for (int i = 0; i < digits; i++)
    {
      int digit = div > 0 ? value / div : value;
      value -= digit * div;
      div /= 10;
      digitSum += digit;
      if ((drawLeadingZeros) || (digitSum > 0) || (i == digits - 1))
      {
        // Digit frames start at frame 0 of sprites[1]; offsets, when given, shift each digit's x.
        sprites[1].drawFrame(g, 0 + digit, x + (offsets == null ? 0 : offsets[i]), y, 0);
      }
      x += digitWidth + digitSpacing;
    }
    if (specialFrame > -1)
    {
      sprites[1].drawFrame(g, specialFrame, x, y, 0);
    }
    // The palette is reset so the blink does not carry into later draws of sprites[1].
    sprites[1].setPalette(0);
  }

  /**
   * 载入字体资源
   */
  private static void loadFonts()
  {
    // Entries 0, 1 and 2 go to headerBox, bodyBox and dialogMenu; all three share the table in
    // entry 3.
    openResource("/2");
    bodyBox = new CharByteMapper();
    headerBox = new CharByteMapper();
    dialogMenu = new CharByteMapper();
    bodyBox.load(readEntry(1), 0);
    headerBox.load(readEntry(0), 0);
    dialogMenu.load(readEntry(2), 0);
    
    byte[] table = (byte[])readObject(3);
    headerBox.setTable(table);
    bodyBox.setTable(table);
    dialogMenu.setTable(table);
    closeResource();
    // Fonts only get draw mode 0 here; their images are not prebuilt.
    prepareSprite(headerBox, true);
    prepareSprite(bodyBox, true);
    prepareSprite(dialogMenu, true);
  }

  /**
   * 载入背景资源
   */
  private static void loadTextTable()
  {
    // Loads the texts in resource /3 and closes the resource.
    loadTexts("/3", 0);
    closeResource();
  }

  /**
   * 时间格式化
   */
  private static String formatTime(int frames)
  {
    // Assumes 20 frames per second. Example: 1250 frames is 62 s, shown as 01:02.
    int seconds = frames / 20;
    int minutes = seconds / 60;
    seconds -= minutes * 60;
    return (minutes > 9 ? "" : "0") + minutes + ":" + (
      seconds > 9 ? "" : "0") + seconds;
  }

  /**
   * 获取字符串
   */
  static String getString(int index)
  {
    return GameBase.getText(index);
  }

  /**
   * 替换字符串
   */
  static String replaceLocalized(int index, String search, String newText)
  {
    // Fetches text index and replaces each occurrence of search with newText.
    return replaceText(GameBase.getText(index), search, newText);
  }

  /**
   * 替换字符串
   */
  private static String replaceText(String data, String search, String newText)
  {
    if (data == null) {
      return null;
    }
    if ((search == null) || (newText == null)) {
      return data;
    }
    // Scans left to right without overlap: replacing 'aa' in 'aaa' with 'b' gives 'ba'. A null
    // search or replacement returns the text unchanged.
    StringBuffer sb = new StringBuffer(256);
    int pos = 0;
    int lastPos = 0;
    while ((pos = data.indexOf(search, pos)) >
      -1)
    {
      sb.append(data.substring(lastPos, pos));
      sb.append(newText);
      lastPos = pos + search.length();
      pos = lastPos;
    }
    sb.append(data.substring(lastPos));
    return sb.toString();
  }

  /**
   * 按宽度换行文本
   */
  static String wrapText(CharByteMapper sprite, String data, int maxWidth)
  {
    return sprite.wrapLines(data, maxWidth);
  }

  /**
   * 格式化正文并替换占位符
   */
  static String formatMessage(int msgId)
  {
    // A negative id returns null, which layoutMessage treats as no text.
    if (msgId < 0) {
      return null;
    }
    String baseStr = getString(msgId);
    StringBuffer sb = new StringBuffer(256);
    
    char bra;
    char ket;
    char cur;
    // Two forms can sit in brackets, and the player's gender picks one. With gender 0, '[he|she]'
    // drops '[', keeps 'he', skips from '|' to ']' and gives 'he'; otherwise '[' starts the skip,
    // '|' ends it, 'she' is kept and ']' dropped.
    if (isSelectedFirst())
    {
      bra = '|';
      ket = ']';
      cur = '[';
    }
    else
    {
      bra = '[';
      ket = '|';
      cur = ']';
    }
    int nestedLevel = 0;
    int i = 0;
    while (i < baseStr.length())
    {
      char c = baseStr.charAt(i);
      if (c == bra)
      {
        nestedLevel++;
      }
      else
      {
        if (nestedLevel > 0)
        {
          if (baseStr.charAt(i) == ket)
            nestedLevel--;
        }
        else if (c != cur) {
          // Placeholders are exactly three characters, a letter in braces. i jumps past the letter
          // and the closing brace, and the loop's i++ moves beyond; an unknown letter is dropped.
          if ((c == '{') && (i < baseStr.length() - 2) && (baseStr.charAt(i + 2) == '}'))
          {
            switch (baseStr.charAt(i + 1))
            {
            case 'M': 
              sb.append(getString(0 + hintCode));
              break;
            case 'Q': 
              sb.append(getString(difficulty2));
              break;
            case 'L': 
              sb.append(getString(17 + currentLevel));
              break;
            case 'I': 
              sb.append(getString(500 + mapFlag));
              break;
            case 'P': 
              sb.append(String.valueOf(difficulty2));
              break;
            case 'X': 
              sb.append(currentText);
              break;
            case 'U': 
              sb.append(String.valueOf(BattleScene.round + 1));
              break;
            case 'C': 
              sb.append(String.valueOf(creditCount));
              break;
            case 'G': 
              sb.append(String.valueOf(Config.coinCount));
              break;
            case 'A': 
              sb.append(String.valueOf(difficulty2));
              break;
            case 'N': 
              sb.append(playerName);
              break;
            case 'm': 
              sb.append(getString(0 + coins));
              break;
            case 't': 
              sb.append(getString(492 + ammoCount));
              break;
            case 'T': 
              sb.append(String.valueOf(BattleScene.coins));
            }
            i += 2;
          }
          else {
            sb.append(c);
          }
        }
      }
      i++;
    }
    return sb.toString();
  }

  /**
   * 格式化千位符
   */
  static String formatThousands(int value)
  {
    // For non-negative values: 1234567 has length 7, so commaCount is 2 and the 9-char result,
    // filled from the right with a comma before every third digit from the end, is '1,234,567'.
    String s = String.valueOf(value);
    int len = s.length();
    if (len <= 3) {
      return s;
    }
    int commaCount = (len - 1) / 3;
    int resultLen = len + commaCount;
    char[] output = new char[resultLen];
    int pos = 0;
    for (int i = len - 1; i > -1; i--)
    {
      int relIdx = len - 1 - i;
      if ((relIdx > 0) && (relIdx % 3 == 0)) {
        output[(i + commaCount - pos)] = ',';
        pos++;
      }
      output[(i + commaCount - pos)] = s.charAt(i);
    }
    return new String(output);
  }

  /**
   * 根据坐标表设置精灵绘制位置
   */
  private static void selectLine(short[] lineTable, int line)
  {
    // lineTable holds lineTableStride entries per line after one leading entry. Line 0 keeps its start
    // at 0 but still reads its end from the table.
    int idx = (line - 1) * lineTableStride + 1;
    
    int start = line > 0 ? lineTable[idx] : 0;
    int end = lineTable[(idx + lineTableStride)];
    Sprite2.setCharRange(start, end);
  }

  /**
   * 重置精灵绘制位置
   */
  private static void clearLineRange()
  {
    // (-1,-1) clears the character range that selectLine set.
    Sprite2.setCharRange(-1, -1);
  }

  /**
   * 设置选项
   */
  private static void setOptions(int[] options)
  {
    // A menu with no title and no horizontal offset.
    initMenu(options, -1, 0);
  }

  /**
   * 初始化菜单
   */
  private static void initMenu(int[] options, int labelId, int centerOffset)
  {
    menuTitleId = labelId;
    // A title is wrapped to 200 px, and its measured height is kept for the layout.
    if (labelId != -1)
    {
      menuTitleText = localizeWrapped(labelId);
      headerBox.measure(menuTitleText);
      menuTitleHeight = Sprite2.height;
    }
    else
    {
      menuTitleHeight = 0;
    }
    selectedIndex = 0;
    menuOptions = options;
    lineHeight = headerBox.charHeight;
    menuX = 0;
    // Compared by reference, so a copy of one of these arrays would not get the sound state after
    // entry 46.
    if ((options == decimalItems) || (options == armorTypes) || (options == optionMenuC) || (options == bootTypes)) {
      columnMode = 1;
    } else {
      columnMode = 0;
    }
    // menuX first collects the widest row, measured with the same sound suffix the rows are drawn
    // with.
    for (int i = 0; i < options.length; i++)
    {
      String s;
      if ((columnMode == 1) && (options[i] == 46)) {
        s = getString(options[i]) + ": " + (isSoundEnabled() ? getString(47) : 
          getString(48));
      } else {
        s = getString(options[i]);
      }
      headerBox.measure(s);
      int w = Sprite2.width;
      if (w > menuX) {
        menuX = w;
      }
    }
    // Centres the widest row, then adds the offset: width 120 and offset 5 give 65. menuHeight is
    // rows of lineHeight + 5 plus 35, so six rows of 15 px give 155; a title adds its height plus
    // 20.
    menuX = (240 - menuX >> 1) + centerOffset;
    menuHeight = (lineHeight + 5) * options.length + 40 - 5;
    if (labelId != -1) {
      menuHeight += menuTitleHeight + 20;
    }
  }

  /**
   * 处理输入
   */
  private static boolean updateCurrentMenu()
  {
    return updateMenu(menuOptions);
  }

  /**
   * 处理菜单
   */
  private static boolean updateMenu(int[] options)
  {
    // A modal message takes the input, so the menu ignores it.
    if (GameScreen.hasStateFlag()) {
      return false;
    }
    // Down (action 1) and up (action 0) move the cursor and wrap past either end; confirm is
    // action 4 or 5 and plays track 45.
    if (GameScreen.isActionPressed(1))
    {
      playSound(51, 1);
      selectedIndex += 1;
    }
    else if (GameScreen.isActionPressed(0))
    {
      playSound(51, 1);
      selectedIndex -= 1;
    }
    if (selectedIndex < 0) {
      selectedIndex = (options.length - 1);
    } else if (selectedIndex > options.length - 1) {
      selectedIndex = 0;
    }
    boolean flag = false;
    if ((GameScreen.isActionPressed(4)) || (GameScreen.isActionPressed(5)))
    {
      playSound(45, 1);
      flag = true;
    }
    GameScreen.updateInput();
    return flag;
  }

  /**
   * 绘制菜单
   */
  private static void drawMenu(Graphics g)
  {
    drawMenu(g, menuOptions);
  }

    private static void drawMenu(Graphics g, int[] menu) {
        // The box is centred on y 160. The first row starts 20 px below its top, or below the
        // title plus 20 when there is one.
        drawTiled(g, 0, 160 - (menuHeight >> 1), 240, menuHeight);
        int firstRowY = (320 - menuHeight >> 1) + 20;
        if (menuTitleId != -1) {
            int titleY = (320 - menuHeight >> 1) + 20;
            dialogMenu.setPalette(0);
            dialogMenu.drawString(g, menuTitleText, 120, titleY, 17);
            firstRowY += menuTitleHeight + 20;
        }
        for (int i = 0; i < menu.length; i++) {
            int x = menuX;
            int y = firstRowY + i * (lineHeight + 5);
            headerBox.setPalette(i == selectedIndex ? 1 : 0);
            String text;
            if (columnMode == 1 && menu[i] == 46) {
                text = getString(menu[i]) + ": " + (isSoundEnabled() ? getString(47) : getString(48));
            } else {
                text = getString(menu[i]);
            }
            headerBox.drawString(g, text, x, y, 20);
            if (i == selectedIndex) {
                // The marker from actors[5] is placed at the selected row's vertical centre.
                int markY = y + (headerBox.charHeight >> 1);
                int markX = x;
                actors[5].setSequence(48, -1);
                actors[5].setPosition(markX, markY);
                actors[5].draw(g);
                actors[5].update();
            }
        }
    }

    private static String localizeWrapped(int key) {
        // Wraps text key to 200 px with the header font.
        return headerBox.wrapLines(getString(key), 200);
    }

    private static void showDialog(int key) {
        // A dialog with two choices, starting on index 1.
        showDialogByKey(key, true, true);
    }

    static void showDialogByKey(int key, boolean hasChoices, boolean defaultToYes) {
        showDialogText(loadWrappedText(key), key, hasChoices, defaultToYes);
    }

    private static void showDialogText(String text, int key, boolean hasChoices, boolean defaultToYes) {
        dialogOpen = true;
        dialogHasChoices = hasChoices;
        // Index 1 is the default yes. dialogDefaultChoice keeps the default so an interrupt can restore it
        // in updateDialog.
        choiceIndex = defaultToYes ? 1 : 0;
        dialogDefaultChoice = defaultToYes ? 1 : 0;
        dialogText = text;
        headerBox.measure(dialogText);
        int boxHeight;
        if (dialogHasChoices) {
            // Height fits the text plus margins: 60 plus a row for the choices, or 40 without
            // them. Text 30 px high with a 15 px font gives 105; results are clamped to 100..320.
            boxHeight = 60 + Sprite2.height + headerBox.charHeight;
        } else {
            boxHeight = 40 + Sprite2.height;
        }
        if (boxHeight > 320) {
            boxHeight = 320;
        } else if (boxHeight < 100) {
            boxHeight = 100;
        }
        dialogHeight = boxHeight;
        // This starts the scroll-open animation toward dialogHeight. drawDialog paints text only
        // once atTarget is set.
        setRange(160, 0, dialogHeight);
    }

    static boolean updateDialog() {
        // Input is ignored until the box is fully open; isAtTarget also refreshes atTarget for
        // drawDialog.
        if (isAtTarget()) {
            if (dialogHasChoices) {
                // When the app was interrupted, the choice snaps back to the default.
                if (GameBase.interrupted) {
                    choiceIndex = dialogDefaultChoice;
                } else {
                    if (isActionPressed(2)) {
                        playSound(51, 1);
                        choiceIndex--;
                    } else if (isActionPressed(3)) {
                        playSound(51, 1);
                        choiceIndex++;
                    }
                    // Adding 2 keeps the value non-negative before the modulo, so 0 and 1 swap in
                    // both directions.
                    choiceIndex = (choiceIndex + 2) % 2;
                }
            }

            // Action 4 confirms and closes; index 0 plays track 45 and index 1 track 26. Callers
            // then read choiceIndex.
            boolean flag = isActionPressed(4);

            if (flag) {
                dialogOpen = false;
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
        drawScrollBox(g);
        if (atTarget) {
            // Text starts 20 px below the box top, and the choices sit 20 px above its bottom.
            int textY = 160 - (dialogHeight >> 1) + 20;

            headerBox.setPalette(0);
            headerBox.drawString(g, dialogText, 120, textY, 17);
            if (dialogHasChoices) {
                int choiceY = 160 + (dialogHeight >> 1) - 20;

                for (int i = 0; i < 2; i++) {
                    headerBox.setPalette(choiceIndex == i ? 1 : 0);
                    // Choices sit at one and two thirds of the screen width, pushed 15 px apart: x
                    // 65 and 175. Index 0 shows text 57, index 1 text 58.
                    int choiceX = (240 * (i + 1) / 3) + (i % 2 == 0 ? -15 : 15);
                    if (choiceIndex == i) {
                        // The selected choice is drawn with the wave effect and marked by
                        // actors[5] at its left edge.
                        drawScrollingText(g, headerBox, getString(57 + i), choiceX, choiceY, 1, 33);
                        headerBox.measure(getString(57 + i));
                        int markY = choiceY - (headerBox.charHeight >> 1);
                        int markX = choiceX - (Sprite2.width >> 1);
                        actors[5].setSequence(48, -1);
                        actors[5].setPosition(markX, markY);
                        actors[5].draw(g);
                        actors[5].update();
                    } else {
                        headerBox.drawString(g, getString(57 + i), choiceX, choiceY, 33);
                    }
                    headerBox.setPalette(0);
                }
            }
        }
    }

    private static String loadWrappedText(int key) {
        String text = getString(key);
        return headerBox.wrapLines(text, 200);
    }

    static void setSoftkeys(int leftKey, int rightKey) {
        leftSoftkey = leftKey;
        rightSoftkey = rightKey;
    }

    private static void drawSoftkeys(Graphics g) {
        int leftKey = leftSoftkey;
        int rightKey = rightSoftkey;
        // Nothing is drawn before the fonts are loaded, since the labels need them.
        if (headerBox != null) {
            bodyBox.setPalette(1);
            switch (leftKey) {
                case -1:
                    break;
                // Ids 23 and 40 on the left, and 26 or 61 on the right, draw an icon instead of
                // text. Text labels use anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) at y 318.
                case 23:
                    lootItems[0].setPosition(3, 318);
                    lootItems[0].draw(g);
                    lootItems[0].update();
                    break;
                case 40:
                    backIcon.setPosition(12, 323);
                    backIcon.draw(g);
                    backIcon.update();
                    break;
                default:
                    bodyBox.drawString(g, getString(leftKey), 3, 318, 36);
                    break;
            }
            switch (rightKey) {
                case -1:
                    break;
                case 26:
                case 61:
                    focusedButton.setPosition(237, 318);
                    focusedButton.draw(g);
                    focusedButton.update();
                    break;
                default:
                    bodyBox.drawString(g, getString(rightKey), 237, 318, 40);
                    break;
            }
        }
    }

    private static boolean tryOpenPauseMenu() {
        // The menu opens on action 6 or an interruption, but only with no overlay open, the right
        // soft key showing 61, and not during a loading screen (mapKind 3).
        if (!isActionPressed(6) && !GameBase.interrupted || defenderId != -1 || rightSoftkey != 61 || mapKind == 3) {
            return false;
        }
        // defenderId 0 routes updates to handleMenuPhase, and pauseMenuPhase 0 makes it build the option
        // list first.
        saveQueuedTrack(1);
        // The background track waits in slot 1, so closing with action 0 can queue it again.
        inputLocked = true;
        defenderId = 0;
        pauseMenuPhase = 0;
        updateInput();
        return true;
    }

    /**
     * When confirmFirst is true, a confirmation dialog runs first (phase 4) before the action in
     * phase 5. Otherwise the action runs at once.
     */
    private static void setMenuChoice(int action, boolean confirmFirst) {
        pauseMenuAction = action;
        if (confirmFirst) {
            showDialog(55);
            pauseMenuPhase = 4;
        } else {
            pauseMenuPhase = 5;
        }
    }

    private static void handleMenuPhase() {
        switch (pauseMenuPhase) {
        case 0:
            // The menu depends on the screen: on mapKind 7, difficulty 1 gets armorTypes and the
            // rest decimalItems; elsewhere difficulty 4 gets optionMenuC and the rest bootTypes,
            // shifted 5 px right.
            if (mapKind == 7) {
                if (difficulty == 1) {
                    setOptions(armorTypes);
                } else {
                    setOptions(decimalItems);
                }
            } else if (difficulty == 4) {
                setOptions(optionMenuC);
            } else {
                initMenu(bootTypes, -1, 5);
            }
            pauseMenuPhase = 1;
            break;
        case 1:
            // Action 6 closes the menu at once and resumes the saved track.
            if (isActionPressed(6)) {
                playSound(26, 1);
                pauseMenuAction = 0;
                pauseMenuPhase = 5;
                break;
            }
            if (updateCurrentMenu()) {
                // Entries 63, 66, 67, 68, 69 and 74 ask for confirmation first; 62 closes the
                // menu, 46 toggles sound and 65 opens the help text for the current background id.
                switch (menuOptions[selectedIndex]) {
                case 74:
                    setMenuChoice(5, true);
                    break;
                case 46:
                    setSoundEnabled(!isSoundEnabled());
                    if (!backAllowed) {
                        // The save is written here only while backAllowed is false.
                        writeSave();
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
                    pauseMenuAction = 0;
                    pauseMenuPhase = 5;
                    break;
                case 65:
                    pauseMenuPhase = 3;
                    showMessage(0, getBackgroundId());
                    break;
                }
            }
            break;
        case 2:
            updateOptions();
            break;
        case 3:
            updateNavigation(false);
            break;
        case 4:
            if (updateDialog()) {
                // Choice 0 carries out the stored action; choice 1 returns to the list.
                if (choiceIndex == 0) {
                    pauseMenuPhase = 5;
                    break;
                }
                // Choosing yes here resets to phase 0, which rebuilds the menu. pauseMenuAction -1 matches
                // no action.
                pauseMenuAction = -1;
                pauseMenuPhase = 0;
            }
            break;
        case 5:
            // Phase 5 closes the menu and then runs the action chosen in pauseMenuAction.
            inputLocked = false;
            defenderId = -1;
            // Actions: 0 resumes the saved track, 1 queues screen 7, 2 loads a screen picked by
            // difficulty, 3 loads the main menu and 4 saves and quits. Actions 5 and 6 match no
            // case and only close the menu.
            switch (pauseMenuAction) {
            case 0:
                queueTrack(1);
                break;
            case 1:
                queueScreen(7, 0);
                break;
            case 2:
                // Difficulty 1 has no case, so the menu just closes.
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
                saveAndExit();
                break;
            }
            break;
        }
        // Input is cleared after every phase so one press acts once.
        updateInput();
    }

    private static void drawSubState(Graphics g) {
        // Phase 0 has built nothing to draw yet.
        if (pauseMenuPhase == 0) {
            return;
        }
        // inputLocked is false only while the menu is being drawn.
        inputLocked = false;
        switch (pauseMenuPhase) {
        case 1:
            drawMenu(g);
            setSoftkeys(25, 24);
            break;
        case 2:
            drawOptions(g);
            setSoftkeys(25, 24);
            break;
        case 3:
            drawPageCounter(g);
            break;
        // Phase 4 falls through, so the dialog is drawn with no soft keys.
        case 4:
            drawDialog(g);
        case 5:
            setSoftkeys(-1, -1);
            break;
        }
        inputLocked = true;
    }

    final void runFrame() {
        // Update comes before draw, so each frame shows the state it has just computed.
        updateScreen();
        drawScreen(GameBase.screenGraphics);
    }

    private static void updateScreen() {
        // Queued changes apply first, then the delayed track resume and the message box. An open
        // overlay, or one opened now, takes the rest of the update.
        applyQueuedScreen();
        updateQueue();
        updateMessage();
        if ((updateSubScreen()) || (tryMenuEvents())) {
            return;
        }
        // Each screen id runs its own update; ids without a case do nothing.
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
                updateSoundQuestion();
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
                updateShopState();
                break;
        }
    }

    private static void drawScreen(Graphics g) {
        // Draws the screen, then the message box and any overlay on top, and the soft keys last.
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
                drawLoadingScreen(g);
                break;

            case 2:
                drawSoundQuestion(g);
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
                drawShop(g);
                break;
        }
        paintMessage(g);
        drawSubScreen(g);

        // The softkeys are hidden while a dialog is open, since dialogOpen stays set until it is
        // confirmed.
        if (!hasStateFlag() && !dialogOpen) {
            drawSoftkeys(g);
        }
    }

    /* Destroying*/
    private static void releaseResources() {
        // Drops the image, fade, scratch and effect data together with the offscreen image.
        clearSourceImage();
        clearFadeArrays();
        clearTempImage();
        clearEffects();
        backBuffer = null;
        gfx = null;
    }

    /* Image*/
    static void loadSourceImage(Image image) {
        // Loads the image's ARGB pixels into a fresh array sized to the image.
        sourcePixels = null;
        scaledHeight = 0;
        scaledWidth = 0;
        sourceWidth = image.getWidth();
        sourceHeight = image.getHeight();
        sourcePixels = new int[sourceWidth * sourceHeight];
        image.getRGB(sourcePixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        // magenta is the transparent colour key
        for (int i = 0; i < sourcePixels.length; i++) {
            if ((sourcePixels[i] & 0xffffff) == 0xff00ff) {
                sourcePixels[i] = 0;
            }
        }
    }

    private static void setScaleSize(int width, int height) {
        if (scaledPixels == null || width != scaledWidth || height != scaledHeight) {
            scaledWidth = width;
            scaledHeight = height;
            // The output never exceeds one screen, so a 480x640 target keeps a 240x320 buffer.
            clippedWidth = GameBase.min(scaledWidth, 240);
            clippedHeight = GameBase.min(scaledHeight, 320);
            clippedArea = clippedWidth * clippedHeight;
            // The buffer only grows; a smaller size reuses the existing array.
            if (scaledPixels == null || clippedArea > scaledPixels.length) {
                scaledPixels = null;
                scaledPixels = new int[clippedArea];
            }
        }
        // source step per target pixel, 8.8 fixed point
        sourceStepX = (sourceWidth << 8) / scaledWidth;
        // Example: a 120 px source scaled to 240 gives (120 << 8) / 240 = 128, half a source pixel
        // per target pixel.
        sourceStepY = (sourceHeight << 8) / scaledHeight;
    }

    private static int[] scaleImage(int width, int height, int anchor) {
        if (width == 0 || height == 0) {
            return null;
        }
        // This shortcut returns the previous result whenever the size matches, ignoring the anchor
        // and which source image is loaded. Loading a new source resets scaledWidth and scaledHeight to 0
        // so the next call rescales.
        if (width == scaledWidth && height == scaledHeight) {
            return scaledPixels;
        }
        setScaleSize(width, height);
        int x1 = 0;
        int y1 = 0;
        // Anchor bits follow the MIDP Graphics constants: 8 RIGHT, 1 HCENTER, 0x20 BOTTOM, 2
        // VCENTER. The crop keeps the anchored part, so a centred 480 px target drops 120 px on
        // each side.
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
        // The crop offset is turned from target pixels into source pixels.
        x1 = (x1 * sourceWidth) / scaledWidth;
        y1 = (y1 * sourceHeight) / scaledHeight;
        int dst = 0;
        int srcY = 0;
        for (int row = 0; row < clippedHeight; row++) {
            // srcY and srcX are 8.8 fixed-point positions in the source. Shifting right by 8 gives
            // the whole source row or column to sample.
            int srcRow = ((y1 + (srcY >> 8)) * sourceWidth) + x1;
            int srcX = 0;
            for (int col = 0; col < clippedWidth; col++) {
                scaledPixels[dst + col] = sourcePixels[srcRow + (srcX >> 8)];
                srcX += sourceStepX;
            }
            dst += clippedWidth;
            srcY += sourceStepY;
        }
        return scaledPixels;
    }

    public static void drawScaledImage(Graphics g, int x, int y, int width, int height, int anchor) {
        int[] pixels;
        if ((pixels = scaleImage(width, height, anchor)) == null) {
            return;
        }
        // Moves the draw point so the anchor applies to the cropped size.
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
        sourcePixels = null;
        scaledPixels = null;
    }

    public static void createOffscreenImage(int width, int height) {
        backBuffer = null;
        // The image starts filled with the magenta key color.
        backBuffer = Image.createImage(width, height);
        gfx = backBuffer.getGraphics();
        gfx.setColor(0xff00ff);
        gfx.fillRect(0, 0, width, height);
    }

    private static void initFade(int[] target) {
        fadeTargetEdges = target;
        fadeStep = new int[4];
        fadeCurrent = new int[4];
        // Edges start at the full screen (left 0, top 0, right 240, bottom 320) and move a tenth
        // of the gap per step: a target left edge of 120 gives steps of 12.
        fadeCurrent[0] = 0;
        fadeCurrent[1] = 0;
        fadeCurrent[2] = 240;
        fadeCurrent[3] = 320;
        for (int i = 0; i < 4; i++) {
            fadeStep[i] = (fadeTargetEdges[i] - fadeCurrent[i]) / 10;
            // A gap under 10 px would give a step of 0, so the step becomes the gap's sign and the
            // fade still finishes.
            if (fadeStep[i] == 0) {
                fadeStep[i] = (fadeTargetEdges[i] - fadeCurrent[i]) > 0 ? 1 : ((fadeTargetEdges[i] - fadeCurrent[i]) == 0 ? 0 : -1);
            }
        }
    }

    private static boolean stepFade() {
        boolean flag = true;
        for (int i = 0; i < 4; i++) {
            // An edge that would reach or pass its target is set to it; the result is true once
            // all four edges are on their targets.
            if ((fadeCurrent[i] + fadeStep[i] >= fadeTargetEdges[i] && fadeStep[i] >= 0) || (fadeCurrent[i] + fadeStep[i] < fadeTargetEdges[i] && fadeStep[i] < 0)) {
                fadeCurrent[i] = fadeTargetEdges[i];
            } else {
                fadeCurrent[i] += fadeStep[i];
            }
            if (fadeCurrent[i] != fadeTargetEdges[i]) {
                flag = false;
            }
        }
        return flag;
    }

    private static void drawFadeBars(Graphics g) {
        // Black bars cover the left, top, bottom and right of the area outside the current edges.
        g.setColor(0);
        g.fillRect(0, 0, fadeCurrent[0], 320);
        g.fillRect(0, 0, 240, fadeCurrent[1]);
        g.fillRect(0, fadeCurrent[3], 240, 320 - fadeCurrent[3]);
        g.fillRect(fadeCurrent[2], 0, 240 - fadeCurrent[2], 320);
    }

    private static void clearFadeArrays() {
        fadeTargetEdges = null;
        fadeStep = null;
        fadeCurrent = null;
    }

    static void applyShake(Graphics g) {
        // Each call must be paired with removeShake on the same Graphics, or the translation
        // stays.
        shakeX = GameBase.randomRange(-2, 3);
        shakeOffsetY = GameBase.randomRange(-2, 3);
        g.translate(shakeX, shakeOffsetY);
    }

    static void removeShake(Graphics g) {
        g.translate(-shakeX, -shakeOffsetY);
    }

    // draws a sprite frame with magenta keyed out and the given bits OR-ed into every other pixel
    static void drawKeyedFrame(Graphics g, Sprite2 sprite, int frame, int x, int y, int orBits) {
        // The frame is drawn into a scratch image shifted by its offsets so its whole rectangle
        // lands inside, then drawn back at the same offsets.
        int width = sprite.getFrameWidth(frame);
        int height = sprite.getFrameHeight(frame);
        int area = width * height;
        int anchorX = sprite.getFrameOffsetX(frame);
        int anchorY = sprite.getFrameOffsetY(frame);
        // Image and buffer are replaced only when too small.
        if (keyedImage == null || width > keyedImage.getWidth() || height > keyedImage.getHeight()) {
            keyedImage = Image.createImage(width, height);
            keyedGraphics = keyedImage.getGraphics();
        }
        if (keyedPixels == null || area > keyedPixels.length) {
            keyedPixels = new int[area];
        }
        // Only the top-left width x height area is cleared and drawn. The loop below still walks
        // the whole keyedPixels array, which can be longer than area.
        keyedGraphics.setColor(0xff00ff);
        keyedGraphics.fillRect(0, 0, width, height);
        sprite.drawFrame(keyedGraphics, frame, -anchorX, -anchorY, 0);
        keyedImage.getRGB(keyedPixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < keyedPixels.length; i++) {
            // Alpha is dropped before the key test. Non-key pixels get orBits OR-ed in; if orBits
            // holds no alpha bits they come out transparent.
            keyedPixels[i] &= 0xffffff;
            if (keyedPixels[i] == 0xff00ff) {
                keyedPixels[i] = 0;
            } else {
                keyedPixels[i] |= orBits;
            }
        }
        GameBase.drawPixels(g, keyedPixels, 0, width, x + anchorX, y + anchorY, width, height, true);
    }

    private static void clearTempImage() {
        keyedPixels = null;
        keyedGraphics = null;
        keyedImage = null;
    }

    static void drawScrollingText(Graphics g, CharByteMapper label, String text, int x, int y, int step, int anchor) {
        // waveBaseOffset and waveBaseStep hold a shared bounce between -waveAmplitude and waveAmplitude that
        // moves once per call. The per-character wave below starts from its value before this
        // call's step.
        int waveOffset = waveBaseOffset;
        int waveStep = waveBaseStep;
        waveBaseOffset += waveBaseStep;
        if (Math.abs(waveBaseOffset) >= waveAmplitude) {
            waveBaseStep = -waveBaseStep;
        }
        label.measure(text);
        int textWidth = Sprite2.width;
        int textHeight = Sprite2.height;
        // Same anchor bits as scaleImage, applied to the measured text.
        if ((anchor & 8) != 0) {
            x -= textWidth;
        } else if ((anchor & 1) != 0) {
            x -= textWidth >> 1;
        }
        if ((anchor & 0x20) != 0) {
            y -= textHeight;
        } else if ((anchor & 2) != 0) {
            y -= textHeight >> 1;
        }
        int j = 0;
        // Single characters are drawn in one piece. Longer text goes step characters at a time,
        // each piece raised or lowered by the wave: with step 1, 'ABC' is drawn as A, B, then C,
        // where the inner check draws the last piece.
        if (text.length() <= 1) {
            label.drawString(g, text, x, y + waveOffset, 0);
        } else {
            while (j + step < text.length()) {
                Sprite2.setCharRange(j, j + step);
                label.drawString(g, text, x, y + waveOffset, 0);
                x += Sprite2.width;
                waveOffset += waveStep;
                if (Math.abs(waveOffset) >= waveAmplitude) {
                    waveStep = -waveStep;
                }
                j += step;
                if (j + step >= text.length()) {
                    Sprite2.setCharRange(j, j + step);
                    label.drawString(g, text, x, y + waveOffset, 0);
                }
            }
        }
        // The highlight is cleared so that later drawString calls render normally.
        Sprite2.setCharRange(-1, -1);
    }

    private static void scrollBackground() {
        // One pixel of background scroll per call.
        decrementScroll();
    }

    private static void drawTransition(Graphics g) {
        // Puts the shared tile buffer in background mode, then draws it scrolled.
        changeDrawMode(0);
        paintBackground(g, true);
    }

    static void initEffects() {
        // Each sprite gets a random delay from randomRange(10, 30) before it first plays.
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
            // A sprite respawns only after its sequence has ended and its delay has run out; the
            // delay counts down only while the sequence is done.
            if (effectSprites[i].isSequenceDone() && effectTimers[i]-- <= 0) {
                spawnEffect(i);
            }
        }
    }

    private static void spawnEffect(int i) {
        // Each spawn picks a palette, one of two sequences played once, a spot in the lower area
        // and a new delay.
        effectPalettes[i] = GameBase.randomRange(0, 4);
        effectSprites[i].setSequence(GameBase.randomRange(0, 100) < 50 ? 0 : 1, 1);
        effectSprites[i].setPosition(GameBase.randomRange(40, 200), GameBase.randomRange(200, 240));
        effectTimers[i] = GameBase.randomRange(10, 30);
    }

    private static void drawEffects(Graphics g) {
        // Clipped to the top 240 rows; the palette is reset after each sprite because sprites[9]
        // is shared.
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
        // Switches at once, unlike queueScreen, which waits for the next update.
        mapKind = screenId;
        currentState = flags;
    }

    static void queueScreen(int queuedScreen, int queuedFlags) {
        // -1 in either argument keeps that part as it is.
        queuedScreenId = queuedScreen;
        queuedScreenArg = queuedFlags;
    }

    private static void applyQueuedScreen() {
        if (queuedScreenId != -1) {
            mapKind = queuedScreenId;
        }
        if (queuedScreenArg != -1) {
            currentState = queuedScreenArg;
        }
        queuedScreenId = -1;
        queuedScreenArg = -1;
    }

    private static void saveAndExit() {
        // Saves first, then stops sound and asks GameBase to quit.
        writeSave();
        stopAllChannels();
        GameBase.quit();
    }

    private static boolean tryMenuEvents() {
        // The pause menu is tried before the debug key sequence.
        if (tryOpenPauseMenu() || checkToggle()) {
            return true;
        }
        return false;
    }

    private static boolean updateSubScreen() {
        // Runs the overlay's update and reports whether one is still open, so updateScreen skips
        // the screen below. An overlay closed during this call gives false, and the screen runs in
        // the same update.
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
                paintDebugMenu(g);
                break;
        }
        // While isLocked is set, a marker string is drawn near the top right corner.
        if (isLocked) {
            if (headerBox != null) {
                headerBox.drawString(g, "\\1*\\0", 230, 10, 3);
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
        // currentIndex climbs from -1. The advance happens on the second update after entry, and
        // currentIndex is set back to -1 for the loading screen.
        if (currentIndex > 0) {
            loadSplashSprite();
            queueScreen(1, -1);
            currentIndex = -1;
            return;
        }
        currentIndex++;
    }

    private static void clearBackground() {
        GameBase.setColor(0);
        GameBase.fillRect(0, 0, 240, 320);
    }

    private static void runLoadingStep() {
        // One step per update: -1 start time and save, 0 fonts, 1 texts, 2 sprite 5, 3 sound, 4
        // soft key icon, 6 background sprite, 7 tile buffer, 8 the external loader, 9 backAllowed.
        // Later steps wait until 5000 ms after step -1, then queue the sound question.
        switch (currentIndex) {
            default:
                // The default case covers 10 and above; before the time is up it breaks to the
                // increment below, so currentIndex keeps rising.
                if (System.currentTimeMillis() - loadStartTime <= 5000L) break;
                queueScreen(2, 0);
                updateInput();
                return;
            case 0:
                loadFonts();
                loadStartupResource();
                break;
            case 1:
                loadTextTable();
                break;
            case 2:
                loadSprites(5, 5);
                // Replaces the wrapper that loadSprites has just made.
                actors[5] = new Sprite(sprites[5], 0, 0);
                break;
            case 5:
                break;
            case -1:
                loadStartTime = System.currentTimeMillis();
                loadSave();
                break;
            case 3:
                resetChannels();
                loadTracks();
                break;
            case 4:
                focusedButton = new Sprite(sprites[5], 0, 0);
                focusedButton.setSequence(3, -1);
                break;
            case 6:
                loadSprites(7, 7);
                break;
            case 7:
                initFrameBuffer();
                break;
            case 8:
                try {
                    // Any failure leaves isUnlocked and isOptionsOpen false.
                    ResourceLoader.load(GloftCARN.instance, GloftCARN.display, 240, 320);
                    isUnlocked = ResourceLoader.isReady();
                    isOptionsOpen = false;
                } catch (Exception exception) {
                    isUnlocked = false;
                    isOptionsOpen = false;
                }
                break;
            case 9:
                // No break: it falls to the increment like the other steps.
                backAllowed = true;
        }
        currentIndex++;
    }

    private static void drawSplash(Graphics g) {
        // White screen with frame 0 of sprites[0] at the centre.
        fillScreen(0xffffff);
        sprites[0].drawFrame(g, 0, 120, 160, 0);
    }

    private static void loadSplashSprite() {
        loadSprite(0);
    }

  private static void updateSoundQuestion()
  {
    scrollBackground();
    switch(currentState)
		{
      case 0:
        // Sound is muted while the question shows, and the answer then sets it: choice 0 turns
        // sound on and plays track 45, choice 1 stops everything.
        if(backAllowed)
          {
            soundEnabled = false;
            showDialog(27);
            setScreen(2,1);
          }
        else
          setScreen(2,2);
      break;
      case 1:
        if(updateDialog())
          {
            setSoundEnabled(choiceIndex == 0);
            queueScreen(2,2);
          }
      break;
      case 2:
        // Loads steps up to 5 of kind 0, then shows screen 4 with the start sound; -1 leaves the
        // sub-state as it is.
        enterState(5,4,-1,0,false,true);
      break;
    }
  }

  private static void drawSoundQuestion(Graphics g)
  {
    // States 1 and 2 keep the dialog on screen over the scrolling background.
    drawTransition(g);
    switch(currentState)
		{
		case 1:
		case 2:
		  drawDialog(g);
		break;
		}
  }

  private static void tick()
  {
  	scrollBackground();
    // Step 0 resets the font palettes, prepares this load's texts and then frees the previous
    // screen's data, before the switch below runs step 0's loader.
    if(currentIndex == 0)
      {
        dialogMenu.setPalette(0);
        headerBox.setPalette(0);
        bodyBox.setPalette(0);
        loadStateAssets();
        releaseAll();
      }
    // The load kind in currentState picks the step function: 0 menu images, 1 and 8 map resources,
    // 2 the scene, 6 the shop, 7 name entry sprites.
    switch(currentState)
  		{
      case 0:
        loadStateImages();
      break;
      case 8:
      case 1:
        loadResources();
      break;
      case 2:
        tickScene();
      break;
      case 6:
        loadStep();
      break;
      case 7:
        initTitleSprite();
      break;
  		}
    // Once currentIndex passes lastLoadStep, every loading step has run. If waitForConfirm is
    // set, the target screen waits for action 4; otherwise it is queued on the next tick.
    if(currentIndex > lastLoadStep)
      {
        boolean flag = true;
        if(waitForConfirm)
        flag = isActionPressed(4);
        if(flag)
        queueScreen(targetScreen,targetState);
      }
    // Counted up after the check, so the target is queued on the tick after step lastLoadStep has
    // run.
    currentIndex++;
  }

  private static void loadStateAssets()
  {
    int textId;
 	  switch(currentState)
  		{
      // Kind 2 prepares a title from mapResultCode and a label from the background id; kind 8
      // prepares text 645 and the level's text from id 646 on.
      case 2:
        pageLabelLines = new short[250];
        pageTitleLines = new short[250];
        // A result of -1 means this stage has no page text, so pageTitle stays null and the layout
        // copy is skipped.
        textId = BattleScene.mapResultCode(currentStage,hintCode);
        if(textId == -1)
          pageTitle = null;
        else
          pageTitle = getString(textId);
        // Only 250 entries of each wrap result are copied into the fixed tables.
        if(pageTitle != null)
          System.arraycopy(dialogMenu.wrap(pageTitle,220),0,pageTitleLines,0,pageTitleLines.length);
        //wrap message text
        pageLabel = getString(getBackgroundId());
        if(pageLabel != null)
          System.arraycopy(bodyBox.wrap(pageLabel,220),0,pageLabelLines,0,pageLabelLines.length);
        pageBoxHeight = 120;
      break;
  		case 8:
      pageLabelLines = new short[250];
      pageTitleLines = new short[250];
      pageTitle = formatMessage(645);
      if(pageTitle != null)
        System.arraycopy(dialogMenu.wrap(pageTitle,220),0,pageTitleLines,0,pageTitleLines.length);
      pageLabel = getString(646 + currentLevel);
      if(pageLabel != null)
        System.arraycopy(bodyBox.wrap(pageLabel,200),0,pageLabelLines,0,pageLabelLines.length);
      pageBoxHeight = 120;
      break;
    }
  }

  private static void drawPagePanel(Graphics g)
	{
    dialogMenu.setPalette(2);
    dialogMenu.drawWrapped(g,pageTitle,pageTitleLines,120,27,0,-1,3,-1);
		// The box is pageBoxHeight px tall and ends at y=182; with 120 it spans 62..182.
		drawTiled(g,10,182 - pageBoxHeight,220,pageBoxHeight);
		// The panel also shows a frame of sprites[5] and, at the bottom, the scene's backdrop with
		// the cell's icon.
		sprites[5].drawFrame(g,152,60,182,0);
    BattleScene.backdrop.drawFrame(g,1,45,270,0);
		sprites[8].drawFrame(g,128 + BattleScene.cellIndex,45,270,0);
    //switch between the label text and the scene overlay every 2 seconds
    long time = System.currentTimeMillis();
    // The switch to the overlay waits for scene.isOverlayReady; the switch back to the label needs
    // only the 2000 ms.
    if(time - lastToggleTime >= 2000 && (animPhase == 1 || (animPhase == 0 && scene.isOverlayReady())))
      {
        animPhase = (animPhase + 1) % 2;
        lastToggleTime = time;
      }
    switch(animPhase)
  		{
  		case 0:
        bodyBox.setPalette(0);
    		// pageBoxHeight>>1 centres the text in that box: 182-60=122.
    		bodyBox.drawWrapped(g,pageLabel,pageLabelLines,120,182 - (pageBoxHeight >> 1),0,-1,3,-1);
      break;
  		case 1:
        scene.drawOverlay(g,120,182 - (pageBoxHeight >> 1));
      break;
      }
	}

  private static void drawPagePanelAlt(Graphics g)
	{
    dialogMenu.setPalette(2);
    dialogMenu.drawWrapped(g,pageTitle,pageTitleLines,120,27,0,-1,3,-1);
		drawTiled(g,10,182 - pageBoxHeight,220,pageBoxHeight);
		sprites[5].drawFrame(g,152,60,182,0);
		// The same panel with fixed text, bullets[12] and the level's icon instead of the scene's.
		bullets[12].drawFrame(g,1,45,270,0);
		sprites[8].drawFrame(g,128 + currentLevel,45,270,0);
    bodyBox.setPalette(0);
		bodyBox.drawWrapped(g,pageLabel,pageLabelLines,120,182 - (pageBoxHeight >> 1),0,-1,3,-1);
	}

  private static void drawLoadingScreen(Graphics g)
	{
		drawTransition(g);
  	switch(currentState)
  		{
  		case 2:
  		  drawPagePanel(g);
  		break;
      case 8:
        drawPagePanelAlt(g);
      break;
	  	}
    // currentIndex and lastLoadStep give the bar length.
    drawProgressBar(g,currentIndex,lastLoadStep);
    setSoftkeys(-1,-1);
  }

  /**
   * Starts a loading screen: the steps of loadKind run from 0 to lastStep, then screen and state
   * are queued, after a press of action 4 when waitForKey is set. Channel 0 and the layers stop,
   * and the save is written first while enabled is true.
   */
  static void enterState(int lastStep,int screen,int state,int loadKind,boolean waitForKey,boolean playStartSound)
	{
    lastLoadStep = lastStep;
    targetScreen = screen;
    targetState = state;
    waitForConfirm = waitForKey;
    startSoundPending = playStartSound;
    currentIndex = 0;
    queueScreen(3,loadKind);
    stopSound(0);
    resetLayers();
    if(enabled)
      writeSave();
    // Load kind 2 restarts the label/overlay alternation from the label side with a fresh 2 s
    // timer.
    if(loadKind == 2)
      {
        animPhase = 0;
        lastToggleTime = System.currentTimeMillis();
      }
  }

  private static void drawProgressBar(Graphics g,int step,int maxVal)
  {
    // Width scales 240 px by finished steps, where the first step does not count: step=9 with
    // maxVal=16 gives 240*8/16=120 px. maxVal must not be zero; the shown callers pass 5, 10 or
    // 16.
    int barWidth = (240 * ((step - 1 > 0)?(step - 1):0) / maxVal);
    // Each color is drawn as one row from the top and one mirrored from the bottom, so they meet
    // at row 285, where the last color is drawn twice.
    for(int i = 0; i < colorCount; i++)
      {
        g.setColor(colorPalette[i]);
        g.fillRect(0,280 + i,barWidth,1);
        g.fillRect(0,280 + barHeight - 1 - i,barWidth,1);
      }
    bodyBox.setPalette(1);
    // Once loading has finished and a key is awaited, blinking text 29 replaces the waving text
    // 36.
    if(waitForConfirm && currentIndex > lastLoadStep)
      {
        //blink the prompt
        if((GameBase.frameCount % 15) > 7)
          bodyBox.drawString(g,getString(29),120,280 - headerBox.charHeight,3);
      }
    else
      drawScrollingText(g,bodyBox,getString(36),120,280 - headerBox.charHeight,1,3);
    bodyBox.setPalette(0);
  }

	static Sprite2 loadSpriteDefault(String path,int index)
	{
	  return loadSprite(path,index,true);
	}

	/**
	 * With resize false the sprite only gets a draw mode, so a caller such as loadExtraButton can
	 * set alpha before calling initSprite; with true its images are built and its raw data
	 * released at once.
	 */
	static Sprite2 loadSprite(String path,int index,boolean resize)
	{
		openResource(path);
    Sprite2 sprite = new Sprite2();
		sprite.load(readEntry(index),0);
		closeResource();
		prepareSprite(sprite,!resize);
		return sprite;
	}

	private static void releaseAll()
	{
	  // Drops the data of every screen before the new load, then hints the collector.
	  freeImages();
    releaseLevelData();
	  endScene();
    releaseBuffer();
		unloadResources();
		releaseTitleSprites();
		releaseSprites();
		releaseIcons();
		resetLayers();
    releaseResources();
		clearMessageText();
		System.gc();
	}

  private static void checkSoundRequest()
  {
    // The title screen's pending start sound plays once; action 4 then opens the main menu.
    if(startSoundPending)
      {
        playSound(18,1);
        startSoundPending = false;
      }
    if(isActionPressed(4))
      queueScreen(5,0);
  }

  private static void drawBlinkPrompt(Graphics g)
  {
    // Frame 0 of items[0], which loads only when the load targets screen 4.
    items[0].drawFrame(g,0,0,0,0);
    //blink the prompt
    if((GameBase.frameCount % 15) > 7)
      {
        bodyBox.setPalette(1);
        bodyBox.drawString(g,getString(29),120,295,33);
        bodyBox.setPalette(0);
      }
  }

	static String getLabel(int j)
	{
	  // Label texts start at id 17.
	  return getString(17 + j);
	}

	private static void clearFlags()
	{
	  for(int i = 0; i < (unlockFlags.length);i++)
      unlockFlags[i] = false;
	}

	private static void saveFlags()
	{
		// One byte per flag at offset 3850, 1 for set.
		byte buffer[] = new byte[6];
		for(int i = 0; i < buffer.length;i++)
		  buffer[i] = (byte)(unlockFlags[i]?1:0);
		writeArrayAt(3850,buffer);
	}

	private static void loadFlags()
	{
		// Any positive byte reads back as set.
		byte stored[] = (byte[])readArrayAt(3850,0,6,-1);
		for(int i = 0; i < stored.length;i++)
		  unlockFlags[i] = stored[i] > 0;
	}

  private static void handleMenuSelection()
	{
		// Acts on the text id of the chosen main menu row.
		switch(activeItems[selectedIndex])
		{
		case 38:
		  difficulty = 4;
		  // With cancelAvailable set the pair of start options shows; otherwise a profile missing
		  // its gender or name loads name entry (action 4), and a full one loads the map (action
		  // 6).
		  if(cancelAvailable)
		    {
			   setOptions(buildPairOptions());
  			   setScreen(5,7);
		    }
		  else
		    {
      			if(isInputEmpty())
      			{
      			   menuAction = 4;
      			   queueScreen(5,6);
      			}
				else
      			{
      			   menuAction = 6;
      			   queueScreen(5,6);
      			}
		    }
		break;
		case 41:
		   menuAction = 2;
		   queueScreen(5,6);
		break;
		case 42:
		   // The help pages start from the first pair of keyMap.
		   selectedIndex = 0;
		   showCodeMessage(keyMap[selectedIndex]);
		   queueScreen(5,3);
		break;
		case 43:
		   loadAboutText();
		   queueScreen(5,4);
		break;
		case 44:
		  menuAction = 1;
		  showDialogByKey(55,true,true);
		  queueScreen(5,6);
		  break;
		case 45:
      		initOptions();
      		queueScreen(5,2);
		break;
		case 667:
		  menuAction = 9;
		  queueScreen(5,6);
		break;
		}
	}

	private static void updateMenuState()
	{
		switch(currentState)
		{
  		// State 0 builds the list and its two selection animations, then moves to state 1.
  		case 0:
    		  setOptions(activeItems = buildItemList());
    		  projectiles[1] = new Sprite(items[1],0,0);
    		  projectiles[1].setSequence(1,1);
    		  projectiles[2] = new Sprite(items[2],0,0);
    		  projectiles[2].setSequence(1,1);
    		  if(startSoundPending)
    		  {
    		    playSound(18,1);
                startSoundPending = false;
              }
    		  setScreen(5,1);
  		break;
  		case 1:
  		  if(updateSelection(menuOptions))
  		    handleMenuSelection();
  		break;
  		case 6:
  		  updateSubState();
  		break;
  		case 7:
        scrollBackground();
        if(isActionPressed(6))
          queueScreen(5,0);
        else if(updateCurrentMenu())
        {
          // Text 658 starts the map; the other option asks with dialog 572 before flipping
          // altChoice and resetting.
          if(menuOptions[selectedIndex] == 658)
          {
            menuAction = 8;
            queueScreen(5,6);
          }
          else
          {
            showDialog(572);
            queueScreen(5,8);
          }
        }
      break;
      case 8:
        scrollBackground();
        if(updateDialog())
          {
            if(choiceIndex == 0)
              {
                // switch the mode and reset, keeping these flags
                altChoice = !altChoice;
                boolean passedFlag = cancelAvailable;
                boolean keptChoice = altChoice;
                boolean keptAutoSave = autoSave;
                resetGameState();
                resetProgress();
                // These restores must follow resetGameState and resetProgress, which run in between
                // and could otherwise leave different values.
                cancelAvailable = passedFlag;
                altChoice = keptChoice;
                autoSave = keptAutoSave;
                writeSave();
                menuAction = 8;
                queueScreen(5,6);
              }
            else if(choiceIndex == 1)
              {
                // Choice 1 goes back to the pair of options.
                queueScreen(5,7);
              }
          }
      break;
  		case 2:
        scrollBackground();
      		updateOptions();
  		break;
  		case 3:
        scrollBackground();
      		updateNavigation(true);
  		break;
      case 4:
        scrollBackground();
      		handleScrollInput();
  		break;
		}
	}

    private static void drawState(Graphics g)
	{
    // Counted on each draw of the main menu screen.
    animCounter++;
		switch(currentState)
		{
   		case 1:
		{
  		   items[1].drawFrame(g,36,0,0,0);
  		   items[1].drawFrame(g,37,0,0,0);
  		   drawItemList(g);
    		  if(currentState == 6)
    		  {
        		if(menuAction == 1)
        		  drawDialog(g);
    		  }
  		   setSoftkeys(25,-1);
		}
		break;
		case 6:
        // With menuAction 8 only the background shows; other actions keep the list in view, with
        // the exit dialog for action 1.
        if(menuAction == 8)
        {
    	      drawTransition(g);
        }
        else
        {
      		   items[1].drawFrame(g,36,0,0,0);
      		   items[1].drawFrame(g,37,0,0,0);
      		   drawItemList(g);
      		  if(menuAction == 1)
      		    drawDialog(g);
        }
		case 8:
        if(currentState == 8)
        { 
            drawTransition(g);
      		  drawDialog(g);  
        }
		  // Reached from case 6 as well as 8, so both states show no soft keys.
		  setSoftkeys(-1,-1);
		break;
  	case 3:
  		{
    	      drawTransition(g);
    		  drawPageCounter(g);
    		  setSoftkeys(-1,24);
  		}
  	break;
  	case 4:
  		{
    	      drawTransition(g);
    	      drawScrollText(g);
    		  setSoftkeys(-1,24);
  		}
  	break;
    case 7:
      {
        drawTransition(g);
        dialogMenu.setPalette(0);
        dialogMenu.drawString(g,wrapText(dialogMenu,getString(51),230),120,10,17);
        drawMenu(g);
        setSoftkeys(25,24);
        return;
      }
		case 2:
		{
		   drawTransition(g);
		   drawOptions(g);
		}
    case 0:
		return;
		}
	}

	private static void loadStateImages()
	{
  		// Menu image steps: 0 drops the splash sprite, 1 loads sprites 1 to 9, 2 and 4 the menu
  		// graphics, 3 the title picture when the target is screen 4, 5 the optional logo.
  		switch(currentIndex)
  		{
		case 0:
		  sprites[0] = null;
		  actors[0] = null;
		break;
		case 1:
		  loadSprites(1,9);
		break;
		case 2:
		  items = new Sprite2[3];
		  projectiles = new Sprite[3];
		  items[1] = loadSprite("/6",1,true);
		break;
	  	case 3:
		  if(targetScreen == 4)
		    items[0] = loadSprite("/6",0,true);
		break;
		case 4:
		  items[2] = loadSprite("/6",2,false);
		  // Alpha is set between loading and building the images, which is why this sprite loads
		  // with resize false.
		  items[2].setAlpha(0,1);
		  items[2].buildImages(0,0,-1,-1);
		  items[2].releaseData();
		break;
		case 5:
      		try
		    {
      		  logoImage = Image.createImage("/new.png");
      		}
      		catch(Exception e)
      		{
      		  // the image is optional
      		}
		break;
  		}
	}

	private static void freeImages()
	{
	  // Each slot is cleared before the array itself is dropped.
	  if(items != null)
	  {
	    for(int i = 0;i < items.length;i++)
	      items[i] = null;
	    items = null;
	  }
	  if(projectiles != null)
	  {
	    for(int i = 0;i < projectiles.length;i++)
	      projectiles[i] = null;
	    projectiles = null;
	  }
	  logoImage = null;
	}

	private static void updateSubState()
	{
		// Runs the main menu's action: 1 the exit dialog, 4 the name entry load, 5 the screen 6
		// load, 6 and 8 the map at the current level, 2 and 9 back to the list.
		switch(menuAction)
		{
		case 1:
		  if(updateDialog())
		    {
        		  if(choiceIndex == 0)
        		    saveAndExit();
        		  else
        		    queueScreen(5,0);
		    }
		break;
		case 4:
		  enterState(10,12,0,7,false,false);
		break;
		case 5:
		  enterState(16,6,0,1,true,false);
		break;
		case 6:
		case 8:
		  currentStage = currentLevel;
		  enterState(16,13,0,8,true,false);
		break;
		case 2:
		  startGame2();
		break;
		case 9:
		  endGame();
		break;
		}
	}

	private static boolean updateSelection(int options[])
	{
		boolean flag = false;
		updateMenuInput();
		//scroll the clipped entry
		if(canExit)
  		  {
    		    // Row 41's label moves 3 px left per update and restarts 100 px right of its clip
    		    // once its full width has left it.
    		    scrollLabelX -= 3;
    		    if(scrollLabelX < itemClipX - scrollLabelWidth)
    		      scrollLabelX = itemClipX + 100;
    		  }
		// The list does not wrap. Moving down plays sequence 1 + index and moving up 9 + index on
		// both selection sprites.
		if(isActionPressed(1))
		  {
		    if(selectedIndex >= options.length - 1)
		      return flag;
		    selectedIndex++;
		    projectiles[1].setSequence(1 + selectedIndex,1);
		    projectiles[2].setSequence(1 + selectedIndex,1);
		    playSound(51,1);
		  }
		else if(isActionPressed(0))
		  {
		    if(selectedIndex <= 0)
		      return flag;
		    selectedIndex--;
		    projectiles[1].setSequence(9 + selectedIndex,1);
		    projectiles[2].setSequence(9 + selectedIndex,1);
		    playSound(51,1);
		  }
		// Confirm is accepted only once both selection animations have finished.
		if(projectiles[1].isSequenceDone() && projectiles[2].isSequenceDone())
		{
		  flag = isActionPressed(4) || isActionPressed(5);
		  updateInput();
		  if(flag)
		    playSound(45,1);
		  return flag;
		}
		updateInput();
		return flag;
	}

	private static void drawItemList(Graphics g)
	{
		projectiles[2].draw(g);
		projectiles[1].draw(g);
		int borderCoords[] = new int[4];
		// Each row is placed from frame 8 + 3i of items[2]: 18 px right of its left edge and
		// centred vertically, 2 px up.
		for(int i = 0; i < menuOptions.length; i++)
	    {
	        items[2].getFrameRect(borderCoords,8 + (i * 3),0,0,0);
	        int startX = borderCoords[0] + 18;
	        int startY = borderCoords[1] + ((borderCoords[3] - borderCoords[1]) >> 1) - 2;
	        // A row's x is taken from the layout once and kept afterwards.
	        if(itemX[i] == 0)
	          itemX[i] = startX;
	        //clip the scrolling entry
	        if(menuOptions[i] == 41)
	          g.setClip(itemClipX,0,100,320);
	        if(i == selectedIndex)
			{
	          // The selected row bounces between startX - 5 and startX + 5, reversing at either
	          // end.
	          if(itemX[i] == startX + 5)
	            cursorDirection = -1;
	          if(itemX[i] == startX - 5)
	            cursorDirection = 1;
	          itemX[i] += cursorDirection;
	          boolean collideFlag = projectiles[2].isSequenceDone();
    		  // Rows 41 and 667 use palette 3; the selected row switches to the highlight palette
    		  // once its animation has ended.
    		  headerBox.setPalette(menuOptions[i] == 41 || menuOptions[i] == 667 ? 3 : collideFlag ? 1 : 0);
    		  headerBox.drawString(g,getString(menuOptions[i]),menuOptions[i] == 41 ? scrollLabelX : collideFlag ? itemX[i] : startX,startY,6);
			}
	        else
	        {
	          headerBox.setPalette(menuOptions[i] == 41 || menuOptions[i] == 667 ? 3 : 0);
			  headerBox.drawString(g,getString(menuOptions[i]),menuOptions[i] == 41 ? scrollLabelX : startX,startY,6);
	        }
	        //restore the full clip
	        g.setClip(0,0,240,320);
	        // The logo blinks beside row 41 while bannerHidden is false.
	        if(logoImage != null && menuOptions[i] == 41 && !bannerHidden && (GameBase.frameCount % 15) > 7)
	          g.drawImage(logoImage,240,startY + 2,Graphics.RIGHT | Graphics.VCENTER);
	    }
		projectiles[1].update();
		projectiles[2].update();
	}

	private static int[] buildItemList()
	{
		// The count drops by one for each hidden code, so 39, 41 and 667 must each appear in
		// itemCodes exactly once for list to fit.
		int count = itemCodes.length;
		if(!musicLoop)
		  count--;
	    if(!canExit)
		  count--;
	    if(!hasSpecialOption)
		  count--;
  		int list[] = new int[count];
		for(int i = 0, p = 0;i < itemCodes.length;i++)
		{
		   if(!musicLoop && itemCodes[i] == 39)
		     continue;
		   if(!canExit && itemCodes[i] == 41)
		     continue;
		   if(!hasSpecialOption && itemCodes[i] == 667)
		     continue;
		   list[p] = itemCodes[i];
		   if(list[p] == 41)
		   {
			  int coords[] = new int[4];
			  items[2].getFrameRect(coords,8 + (p * 3),0,0,0);
			  itemClipX = coords[0] + 18;
			  // The scrolling label starts at the right edge of its 100 px clip; scrollLabelWidth keeps its
			  // measured width.
			  scrollLabelX = itemClipX + 100;
			  headerBox.measure(getString(list[p]));
			  scrollLabelWidth = Sprite2.width;
		   }
		   p++;
		}
		return list;
	}

	private static int[] buildPairOptions()
	{
		int list[] = new int[2];
		// altChoice false gives {658, 663} and true gives {662, 658}, so 658 is offered in both
		// modes.
		list[0] = !altChoice ? 658 : 662;
		list[1] = altChoice ? 658 : 663;
		return list;
	}

	private static void saveSoundSetting()
	{
		writeByteAt(2,(byte)(soundEnabled ? 1 : 0));
	}

	private static void loadSoundSetting()
	{
		soundEnabled = readByteAt(2) > 0;
	}

  private static void updateOptions()
	{
	    // The second option is active only on the main menu (mapKind 5) with a profile (playerGender is not -1).
	    // Otherwise it is drawn in style 2 and ignores confirm.
	    resetOptionEnabled = mapKind == 5 && playerGender != -1;
		// With the reset dialog open it takes the input; choice 0 on row 1 resets and saves.
		if(optionsDialogOpen)
		{
		    if(updateDialog())
		    {
			  switch(selectedIndex)
			  {
			  case 1:
			    if(choiceIndex == 0)
				  {
    				  resetSaveData();
    				  writeSave();
				  }
			  break;
			  }
			  optionsDialogOpen = false;
			  return;
		    }
		}
		else if(isActionPressed(6))
		  backOut();
		else if(isActionPressed(0))
		  {
	  	// There are two rows, or one when pauseMenuPhase is 2; the selection wraps around.
	  	int rowCount = 2;
	  	if(pauseMenuPhase == 2)
	  	  rowCount--;
			selectedIndex--;
			if(selectedIndex < 0)
			  {
        		  selectedIndex = (rowCount - 1);
        		  return;
			  }
		  }
		else if(isActionPressed(1))
		  {
  		  int rowCount = 2;
  		  if(pauseMenuPhase == 2)
  		    rowCount--;
		    selectedIndex++;
  		  if(selectedIndex > (rowCount - 1))
		    {
		      selectedIndex = 0;
              return;
		    }
		  }
        else if(isActionPressed(4) || isActionPressed(5))
          switch(selectedIndex)
            {
            case 0:
              // Option 0 flips sound and rebuilds its label so the new state shows.
              setSoundEnabled(!isSoundEnabled());
              menuLabels[selectedIndex] = buildLabel(selectedIndex);
              if(!backAllowed)
                writeSave();
            break;
            case 1:
              if(resetOptionEnabled)
                {
                  showDialog(572);
                  optionsDialogOpen = true;
                }
            break;
            }
	}

	private static void backOut()
	{
		// From the pause menu's options it rebuilds the pause menu; from the main menu it returns
		// to the list.
		if(pauseMenuPhase == 2)
		{
		  pauseMenuPhase = 0;
		}
		else
		  currentState = 0;
		menuLabels = null;
	}

	private static String buildLabel(int i)
	{
		StringBuffer sb = new StringBuffer(50);
		switch(i)
		  {
		  case 0:
		    sb.append(getString(46)).append(": ").append(isSoundEnabled() ? getString(47) : getString(48));
		  break;
		  case 1:
		    sb.append(getString(50));
		  break;
		  }
		return sb.toString();
	}

	private static void drawOptions(Graphics g)
	{
		if(optionsDialogOpen)
		{
		  drawDialog(g);
		  setSoftkeys(-1,-1);
		  return;
		}
		// Two rows, of which the pause menu shows only the first.
		int optionsCount = 2;
		int firstOptionY = 80;
		drawFramedBox(g,0,80,240,160,0,-1627389952);
    //header text
    if(pauseMenuPhase != 2)
      dialogMenu.drawString(g,getString(45),120,10,17);
    else
      {
        // In the pauseMenuPhase 2 layout the header sits in the box, so the options shift down 20 px.
        firstOptionY += 20;
        headerBox.drawString(g,getString(45),120,100,17);
      }
		// Rows start 50 px below firstOptionY and are lineHeight + 5 apart.
		int menuTexty = firstOptionY + 50;
		for(int i = 0; i < optionsCount;i++)
		{
  	  if(pauseMenuPhase == 2 && i == 1)
        continue;
  	  // Row 1 is dimmed with palette 2 while reset is not available.
  	  if(i == 1 && !resetOptionEnabled)
		  headerBox.setPalette(2);
		else
  	    headerBox.setPalette(i == selectedIndex ? 1 : 0);
		headerBox.drawString(g,menuLabels[i],menuIndex2,menuTexty,20);
		headerBox.setPalette(0);
		if(i == selectedIndex)
		{
		    int selector_y = menuTexty + (headerBox.charHeight >> 1);
		    actors[5].setSequence(48,-1);
            actors[5].setPosition(menuIndex2,selector_y);
      	  	actors[5].draw(g);
			actors[5].update();
		}
	    menuTexty += (lineHeight + 5);
		}
		// The left soft key is hidden while the dimmed row is selected.
		if(selectedIndex == 1 && !resetOptionEnabled)
  		  setSoftkeys(-1,24);
  		else
  		  setSoftkeys(25,24);
	}

  	private static void initOptions()
  	{
  		selectedIndex = 0;
  		optionsDialogOpen = false;
  		menuLabels = new String[2];
  		int widest = 0;
  		for (int width,i = 0; i < menuLabels.length; i++)
        {
      		menuLabels[i] = buildLabel(i);
      		headerBox.measure(menuLabels[i]);
      		widest = (width = Sprite2.width) > widest ? width : widest;
      	}
  		// Centres the widest label: (240-widest)>>1, so a width of 100 gives x=70.
  		menuIndex2 = 240 - widest >> 1;
  	}

  private static void updateNavigation(boolean add)
	{
		// Action 6 leaves. With add set, left and right page through the help and wrap from the
		// last page to the first and back.
		if(isActionPressed(6))
  		exitSubMenu();
		else if(add)
		  {
			if(isActionPressed(2))
			  {
			  selectedIndex--;
			  if(selectedIndex < 0)
			    selectedIndex = keyMap.length - 1;
			  showCodeMessage(keyMap[selectedIndex]);
			  }
			if(isActionPressed(3))
			  {
  			  selectedIndex++;
  			  if(selectedIndex > (keyMap.length - 1))
  			    selectedIndex = 0;
  			  showCodeMessage(keyMap[selectedIndex]);
			  }
		  }
	}

  	private static void exitSubMenu()
  	{
  		// From pauseMenuPhase 3 this only leaves the sub-view; otherwise it returns to menu state 0.
  		if(pauseMenuPhase == 3)
  		{
  		  pauseMenuPhase = 0;
  		}
  		else {
		  setScreen(5,0);
  		}
  		// Also closes the help message box opened by showCodeMessage or showMessage.
  		closeMessage();
  	}

  	private static void drawPageCounter(Graphics g)
  	{
		//number bar
		if(pauseMenuPhase != 3)
		{
		// Outside the pause menu a title, a frame and the page number such as '1/15' are drawn.
		dialogMenu.drawString(g,getString(42),120,10,17);
		  sprites[5].drawFrame(g,150,120,285,0);
		  sprites[5].drawFrame(g,151,120,285,0);
		  bodyBox.drawString(g,((selectedIndex + 1) + "/" + keyMap.length),120,285,3);
		}
		setSoftkeys(-1,24);
		return;
  	}

	private static void showMessage(int aId, int aLevelId)
	{
		// Help box with text 42 as heading and the page text. It is at least 200 px tall, opens
		// without animation, draws its frame without being modal, and has no close key.
		showTitledMessage(getString(42), getString(aId + aLevelId),
			-1, -1, -1, 0, 3);
		setAnimationMode(-1);
		ensureMinHeight(200);
		setStateFlags(8);
		resetMessageColor();
		setConfirmKey(-1, 0, false);
	}

	private static void showCodeMessage(int[] aIds)
	{
		// Same box as showMessage, with heading and text taken from one keyMap pair.
		showTitledMessage(getString(aIds[0]), getString(aIds[1]),
			-1, -1, -1, 0, 3);
		setAnimationMode(-1);
		ensureMinHeight(200);
		setStateFlags(8);
		resetMessageColor();
		setConfirmKey(-1, 0, false);
	}

	private static void handleScrollInput()
	{

		if (isActionPressed(6))
		{
			clearMenuText();
		}
		else
		{
			if (isActionPressed(1))
			{
				// Holding action 1 makes the text scroll faster upward. The magnitude is capped so
				// aboutScrollSpeed never goes below -14.
				if (GameBase.abs(aboutScrollSpeed - 1) < 15)
				{
					aboutScrollSpeed--;
				}
			}
			else if (isActionPressed(0))
			{
				// Action 0 slows the scroll but never lets aboutScrollSpeed reach 0 or turn positive,
				// so the text keeps moving upward.
				if (aboutScrollSpeed + 1 < 0)
					aboutScrollSpeed++;
			}
		}
	}

	private static void clearMenuText()
	{
		aboutText = null;
		aboutLines = null;
		setScreen(5, 0);
	}

	private static void drawScrollText(Graphics aGraphics)
	{
		final int textYA = GameBase.max(53, aboutScrollY);
		// Lines hidden above the top edge at y 53 are skipped: the first drawn line is how many
		// whole line heights the scroll position sits above that edge. Once aboutScrollY is at or below
		// 53 this is 0.
		final int startLine = (textYA - aboutScrollY) / aboutLineHeight;
		// The last line index is taken from the bottom of the clip area at y 260, so only lines
		// that can reach the visible band are passed to drawWrapped.
		final int endLine = (260 - aboutScrollY) / aboutLineHeight;
		// When the text starts below the top edge the first line is drawn one line height under
		// aboutScrollY. Otherwise it is aligned to the next line boundary under the edge, e.g.
		// aboutLineHeight 20 and aboutScrollY 13 give 53 + (20 - 40 % 20) = 73.
		final int firstLineY = textYA > 53 ? aboutScrollY + aboutLineHeight :
			textYA
				+ (aboutLineHeight - (53 - aboutScrollY) % aboutLineHeight);

		dialogMenu.drawString(aGraphics, getString(43),
			120, 10,
			Graphics.TOP | Graphics.HCENTER);

		drawFramedBox(aGraphics, 0, 53, 240, 232, 0, -1627389952);
		// Text is clipped to y 63..265, inside the frame drawn from 53.
		aGraphics.setClip(0, 63, 240, 202);

		// aboutScrollSpeed is zero or negative, so adding it moves the text upward or holds it still.
		aboutScrollY += aboutScrollSpeed;
		// restart the scroll once the text has left the view
		if (startLine > aboutLines[0])
		{
			aboutScrollY = 260;
		}
		bodyBox.setPalette(0);
		bodyBox.drawWrapped(aGraphics, aboutText,
			aboutLines, 120,
			firstLineY,
			startLine, endLine - startLine, Graphics.TOP | Graphics.HCENTER,
			-1);
		aGraphics.setClip(0, 0, 240, 320);

	}

	private static void loadAboutText()
	{
		// {V} in text 75 is replaced by the MIDlet-Version application property.
		final String aVersion = GameBase.midlet.getAppProperty("MIDlet-Version");

		String text = getString(75);
		final int index = text.indexOf("{V}");
		StringBuffer buffer = new StringBuffer(5000).append(text.substring(0, index))
			.append(aVersion).append(text.substring(index + 3, text.length()));

		// Texts 76 to 109 follow, each on its own line after a blank one.
		buffer.append('\n');
		for (int i = 76; i < 110; i++)
		{
			buffer.append('\n').append(getString(i));
		}
		aboutText = buffer.toString();
		// Wrapped to the full 240 px; the scroll starts at y 260 and moves up 1 px per frame.
		aboutLines = bodyBox.wrap(aboutText, 240);
		aboutScrollY = 260;
		aboutScrollSpeed = -1;
		aboutLineHeight = bodyBox.lineGap + bodyBox.charHeight;
		setSoftkeys(-1, 24);
	}

	private static boolean isInputEmpty()
	{
		// A profile needs both a gender and a non-empty name.
		if (playerGender == -1 || playerName == null || playerName.length() == 0)
		{
			return true;
		}
		return false;
	}

	private static void resetPlayer()
	{
		// Clears the gender and, through resetInput, the name.
		playerGender = -1;
		resetInput();
	}

	private static void saveInputState()
	{
		// The name is stored as eight 16-bit chars padded with zeros at offsets 137 to 152,
		// followed by the gender byte at 153.
		charBuffer = new char[8];
		playerName.getChars(0, playerName.length(), charBuffer, 0);
		//Saving the char array
		final short[] array = new short[8];
		for (int i = 0; i < 8; i++)
		{
			array[i] = (short) charBuffer[i];
		}
		writeArrayAt(137, array);
		writeByteAt(153, (byte) playerGender);
	}

	private static void restoreInputState()
	{
		//Restoring the char array
		final short[] array = (short[]) (readArrayAt(137, 1, 8, -1));
		charBuffer = new char[8];
		for (int i = 0; i < 8; i++)
		{
			charBuffer[i] = (char) array[i];
		}
		// The trailing '\0' padding is dropped, so playerName keeps the saved name's length.
		playerName = new String(charBuffer).trim();
		// The byte is signed, so -1 for no gender reads back as -1.
		playerGender = readByteAt(153);
	}

	private static void initTitleSprite()
	{
		// The name screen loads in steps: initSprites handles steps 2, 4 and 5, and this switch
		// steps 1 and 3.
		initSprites(currentIndex);
		switch (currentIndex)
		{
			case 1:
				{
					Sprite2 select = loadSprite("/8", 0, true);
					mainSprite = new Sprite(select, 120, 175);
				}
				break;
			case 2:
				break;
			case 3:
				{
					genderCursor = new Sprite(sprites[5], 0, 0, 0);
				}
				break;
			default:
				break;
		}
	}

	private static void initGenderChoice()
	{
		initEffects();

		// Part heights of the main sprite place the gender arrow and the name field.
		mainSprite.frameSet.getPartRect(0, 0, pointBuffer, 0);
		mainSprite.loopSequence(0);

		genderCursor.setSequence(10, -1);

		arrowOffset = pointBuffer[3];
		mainSprite.frameSet.getPartRect(0, 1, pointBuffer, 0);
		rowOffset = pointBuffer[3];

		menuIndex2 = 0;
		playerGender = 0;
		cursorRow = 0;
		cursorCol = 0;
		bodyBox.measure("M");
		confirmed = false;
		// The two characters stand at one and two thirds of the width, x 80 and 160.
		for (int i = 0; i < 2; i++)
		{
			allies[i].setPosition(240 * (i + 1) / 3, 290);
		}
	}

	private static void releaseSprites()
	{
		mainSprite = null;
		genderCursor = null;
	}

	private static void resetInput()
	{
		// A cancelled selection (playerGender -1) clears the name before the buffer is refilled from
		// it.
		switch (playerGender)
		{
			// Only when there is no gender; otherwise the current name is copied into the edit
			// buffer.
			case -1:
				playerName = "";
				break;
		}

		charBuffer = new char[8];
		playerName.getChars(0, playerName.length(), charBuffer, 0);
		inputLength = playerName.length();
	}

	private static boolean hasInputChars()
	{
		if (inputLength > 0)
			return true;

		return false;
	}

	private static boolean updateMenuSelection()
	{
		if (!confirmed)
		{
			// Left and right move between the two choices and wrap; confirm starts the countdown
			// and plays track 19.
			if (isActionPressed(2))
			{
				menuIndex2--;
			}
			else if (isActionPressed(3))
			{
				menuIndex2++;
			}
			else if (isActionPressed(4)
				|| isActionPressed(5))
			{
				confirmed = true;
				confirmTimer = confirmDelay;
				playSound(19, 1);
			}

			menuIndex2 = (menuIndex2 + 2) % 2;
			playerGender = menuIndex2;

			// The chosen character loops sequence 33 after confirmation; the other loops 5.
			allies[0].loopSequence(menuIndex2 == 0 && confirmed ? 33 : 5);
			allies[1].loopSequence(menuIndex2 == 1 && confirmed ? 33 : 5);

			// The cursor sits above the chosen character at y 220.
			genderCursor.setPosition(240 * (menuIndex2 + 1) / 3, 220);
		}
		else
		{
			// After confirmation, confirmTimer counts down one frame at a time. The method reports
			// true only once it reaches zero, which lets the confirm animation play first.
			confirmTimer--;
		}

		if (confirmed && confirmTimer <= 0)
		{
			return true;
		}
		return false;
	}

	private static boolean updateKeyboard()
	{
		boolean done = false;
		// moving the cursor wraps around and skips blank keys
		if (isActionPressed(2))
		{
			cursorCol--;
			// The modulo wraps the column before the gap test. On row 3, right from '-' passes the
			// seven blank keys and lands on '<'; left from column 0 goes to column 8.
			while (keyboardLayout[cursorRow][cursorCol = (cursorCol + keyboardCols) % keyboardCols] == ' ')
			{
				cursorCol--;
			}
		}
		else if (isActionPressed(3))
		{
			cursorCol++;
			while (keyboardLayout[cursorRow][cursorCol = (cursorCol + keyboardCols) % keyboardCols] == ' ')
			{
				cursorCol++;
			}
		}
		else if (isActionPressed(0))
		{
			cursorRow--;
			// Rows wrap the same way: down from 'W' in row 2 meets a blank in row 3 and goes on to
			// 'E' in row 0.
			while (keyboardLayout[cursorRow = (cursorRow + keyboardRows) % keyboardRows][cursorCol] == ' ')
			{
				cursorRow--;
			}
		}
		else if (isActionPressed(1))
		{
			cursorRow++;
			while (keyboardLayout[cursorRow = (cursorRow + keyboardRows) % keyboardRows][cursorCol] == ' ')
			{
				cursorRow++;
			}
		}
		else if (isActionPressed(5))
		{
			// Action 5 finishes only with at least one character typed.
			if (hasInputChars())
			{
				done = true;
				playerName = new String(charBuffer, 0, inputLength);
			}
		}
		else if (isActionPressed(4))
		{
			final char key = keyboardLayout[cursorRow][cursorCol];
			switch (key)
			{
				case '<':
					// '<' deletes by shortening the count; the clamp below keeps it from going
					// under 0.
					inputLength--;
					break;
				case '>':
					inputLength++;
					break;
				default:
					// A full buffer ignores new letters.
					if (inputLength >= charBuffer.length)
					{
						return false;
					}
					charBuffer[inputLength++] = key;
					break;
			}
		}
		if (inputLength < 0)
		{
			inputLength = 0;
		}
		else if (inputLength >= charBuffer.length)
		{
			inputLength = charBuffer.length;
		}
		return done;
	}

	private static void updateState()
	{
		switch (currentState)
		{
			case 0:
				{
					// State 0 prepares the gender choice; 1 picks the gender, 2 types the name and
					// 3 starts the next load.
					initGenderChoice();
					currentState = 1;
				}
				break;
			case 1:
				updateEffects();
				if (isActionPressed(6))
				{
					resetPlayer();
					currentState = 3;
					subPhase = 0;
				}
				else if (updateMenuSelection())
				{
					inputLength = 0;
					currentState = 2;
				}
				break;
			case 2:
				updateEffects();
				if (isActionPressed(6))
				{
					// Backing out of name entry restores the saved name and returns to the gender
					// choice.
					restoreInputState();
					resetInput();
					confirmed = false;
					currentState = 1;
				}
				else if (updateKeyboard()) //done editing name
				{
					currentState = 3;
					// Difficulty 4 goes on to the map; other values load screen 6.
					if (difficulty != 4)
					{
						subPhase = 2;
					}
					else
					{
						subPhase = 1;
					}
				}
				break;

			case 3:
				switch (subPhase)
				{
					case 0:
						enterState(5, 5, 0, 0, false, true);
						break;
					case 2:
						enterState(16, 6, 0, 1, true, false);
						break;

					case 1:
						currentStage = currentLevel;
						enterState(16, 13, 0, 8, true, false);
						break;
				}
				break;
		}
	}

	private static void drawTitle(Graphics aGraphics)
	{
		if (!confirmed)
		{
			genderCursor.draw(aGraphics);
			genderCursor.update();
		}

		headerBox.setPalette(0);
		headerBox.drawString(aGraphics, getString(602), 120, 5,
			Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawKeyboard(Graphics aGraphics, int aRowX, int aRowY)
	{
		// Keys are 25 px apart; the frame behind the keyboard starts 10 px above its first row.
		drawTiled(aGraphics, 0, aRowY - 10, 240, 110);
		headerBox.setPalette(1);
		for (int i = 0; i < keyboardLayout.length; i++, aRowY += 25)
		{
			int aKeyX = aRowX;
			for (int j = 0; j < keyboardLayout[i].length; j++, aKeyX += 25)
			{
				if (i == cursorRow && j == cursorCol)
				{
					// The cursor frame is 25 px square, 6 px left of and 2 px above the key's
					// text.
					aGraphics.setColor(0x8C9E70);
					aGraphics.drawRect(aKeyX - 6, aRowY - 2, 25, 25);
				}

				switch (keyboardLayout[i][j])
				{
					case '>':
						sprites[5].drawFrame(aGraphics, 157, aKeyX,
							aRowY + headerBox.charHeight, 0);
						break;
					case '<':
						sprites[5].drawFrame(aGraphics, 158, aKeyX,
							aRowY + headerBox.charHeight, 0);
						break;
					default:
						char keyChar = keyboardLayout[i][j];
						headerBox.drawString(aGraphics,
							String.valueOf(keyChar), aKeyX, aRowY, 0);
						break;
				}
			}
		}
	}

	private static void drawInputField(Graphics aGraphics, int aPosX, int aPosY)
	{
		// The cursor blinks and shows only while fewer than 8 characters are typed; with no text
		// it is centred on the field, otherwise it follows the text's right edge.
		final boolean hasCursor = (GameBase.frameCount % 15 > 7);
		final String aLabelText = new String(charBuffer, 0, inputLength);
		bodyBox.measure(aLabelText);
		final int aLabelWidth = Sprite2.width;
		bodyBox.setPalette(2);
		bodyBox.drawString(aGraphics,
			aLabelText,
			aPosX, aPosY, Graphics.TOP | Graphics.HCENTER);
		//to draw the cursor after the typed text
		if (hasCursor && inputLength < 8)
		{
			bodyBox.drawString(aGraphics, "-",
				aPosX + (aLabelWidth >> 1), aPosY,
				(aLabelWidth == 0 ? Graphics.HCENTER
					: Graphics.LEFT)
					| Graphics.TOP);
		}
	}

	private static void drawInputScreen(Graphics aGraphics)
	{
		//Drawing keyboard
		drawKeyboard(aGraphics, 10, 200);
		// The field sits above the character by rowOffset.
		drawInputField(aGraphics,
			120, 175 - rowOffset);
		headerBox.setPalette(0);
		headerBox.drawString(aGraphics, getString(603)
			, 120, 5,
			Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawMainScene(Graphics aGraphics)
	{
		// Background frame 41, the effects once confirmed, then the frame, the characters and the
		// gender arrow.
		cursorButton.frameSet.drawFrame(aGraphics,
			41, 0,
			0, 0);

		if (confirmed)
		{
			drawEffects(aGraphics);
		}

		cursorButton.draw(aGraphics);
		cursorButton.update();

		backSprite.draw(aGraphics);
		backSprite.update();

		mainSprite.draw(aGraphics);
		mainSprite.update();
		// axisIndexes picks the arrow frame for the gender under the cursor.
		sprites[3].drawFrame(aGraphics, axisIndexes[menuIndex2],
			120,
			175 - arrowOffset,
			0);
		for (int i = 0; i < 2; i++)
		{
			allies[i].draw(aGraphics);
			allies[i].update();
		}
	}

	private static void drawCurrentState(Graphics aGraphics)
	{
		drawMainScene(aGraphics);
		switch (currentState)
		{
			case 1:
				drawTitle(aGraphics);
				if (confirmed)
				{
					setSoftkeys(-1, 24);
				}
				else
				{
					setSoftkeys(25, 24);
				}
				break;
			case 2:
				drawInputScreen(aGraphics);
				// Text 651 on the left appears once a character has been typed.
				if (hasInputChars())
				{
					setSoftkeys(651, 24);
				}
				else
				{
					setSoftkeys(-1, 24);
				}
				break;
		}
	}

	static boolean isSelectedFirst()
	{
		if (playerGender == 0)
		{
			return true;
		}
		else
			return false;
	}

	private static void updateGame()
	{
		switch (currentState)
		{
			// State 0 sets up the map and falls into state 1, so the first tick also updates the
			// stage.
			case 0:
				startGame();
			case 1:
				updateStage();
				break;
			case 2:
				updateFadeOut();
				break;
			case 3:
				updateBlocked();
				break;
			case 4:
				updateEnding();
				break;
		}
	}

	private static void drawGame(Graphics aGraphics)
	{
		if (currentState != 4)
		{
			gameScene.paint(aGraphics);
			drawTitleBar(aGraphics);
		}

		switch (currentState)
		{
			case 1:
				drawDescription(aGraphics);
				drawScroll(aGraphics);
				break;
			case 2:
				drawFadeBars(aGraphics);
				break;
			case 4:
				drawTransition(aGraphics);
				bodyBox.setPalette(0);
				bodyBox.drawString(aGraphics, wrapText(bodyBox, getString(601),
					220),
					120, 160,
					Graphics.VCENTER | Graphics.HCENTER);
				if (GameBase.frameCount % 15 > 7)
				{
					bodyBox.setPalette(1);
					bodyBox.drawString(aGraphics, getString(29),
						120, 295,
						Graphics.BOTTOM | Graphics.HCENTER);
				}
				bodyBox.setPalette(0);
				break;
		}

		// Left soft key 40 shows only when record 0 holds any item; the right one is 61, which
		// lets the pause menu open.
		if (currentState == 1 && gameScene.interactive)
		{
			setSoftkeys(hasAnyItems()
				? 40 : -1, 61);
		}
		else
		{
			setSoftkeys(-1, -1);
		}
	}

	private static void loadResources()
	{
		// Map load steps for kinds 1 and 8: 0 arrays and the extra button, 1 tiles, 2 blocks, 4 to
		// 7 stage sprites, 9 the map view, 10 its start position, 11 its layout.
		switch (currentIndex)
		{
			case 0:
				allocateLevelArrays();
				loadExtraButton();
				break;

			case 1:
				loadTileSprites();
				break;

			case 2:
				loadBlockSprites();
				break;

			case 3:
				break;
			case 4:
				if (currentState == 1)
				{
					// Stage 5 uses the graphics of stage 4.
					bullets[(currentStage == 5 ? 4 : currentStage)] =
						loadSprite("/11",
							(currentStage == 5 ? 4 : currentStage),
							false);
					bullets[5] = loadSprite("/11",
						5, false);
				}
				break;

			case 5:
				bullets[10] = loadSprite("/11",
					10, false);
				break;

			case 6:
				bullets[11] = loadSprite("/11",
					11, false);
				break;

			case 7:
				switch (currentState)
				{
					case 1:
						if (currentStage == 5)
						{
							cachedBackdrops[0] = loadSprite("/12", 0, true);
						}
						break;

					case 8:
						bullets[13] = loadSprite("/11",
							13, false);
						bullets[14] =
							loadSprite("/11", 14, false);
						break;
					default:
						break;
				}
				break;

			case 8:
				break;

			case 9:
				switch (currentState)
				{
					case 1:
						gameScene = new MapView(levelSizes[currentStage],
							5 + currentStage,
							5 + currentStage
						);
						break;
					case 8:
						gameScene = new MapView(gridOffsets[currentLevel],
							currentLevel, currentLevel);
						break;
				}
				break;

			case 10:
				gameScene.setView(MapView.startX(currentStage),
					MapView.startY(currentStage));
				break;
			case 11:
				gameScene.initLayout();
				break;
		}
	}

	private static void startGame()
	{
		// Difficulty 4, stage currentLevel and no hint; then the transition flags reset and the
		// title is measured.
		setupLevel(4, currentLevel, -1, 0, 0, 0);
		resetTransition();
		prepareTitle();
		setScreen(13, 1);
		playSound(levelMusic[currentLevel], 1);
		// firstEntry is true when nothing has been unlocked since the last reset.
		firstEntry = unlockedLevel == -1 && unlockedNode == -1;

		tickerTitle = null;
		panelHeight = 0;
		panelTargetHeight = 0;
		currentDesc = -1;

		descSprite = new Sprite(sprites[5], 0, 0, 0);

		backIcon = new Sprite(sprites[8], 0, 0, 0);

		backIcon.setSequence(81, -1);
	}

	private static void updateStage()
	{
		gameScene.update();
		updateScroll();

		if (gameScene.interactive)
		{
			// Unlocked row 5 starts the ending: its text depends on altChoice, the focused actor
			// plays sequence 33, and later starts offer the pair of options.
			if (unlockedLevel == 5)
			{
				showText(altChoice ? 600 : 599);
				queueScreen(13, 3);
				Sprite sprite = gameScene.focusActor;
				if (isSelectedFirst())
				{
				}
				sprite.setSequence(33, -1);
				unlockedLevel = -1;
				unlockedNode = -1;
				cancelAvailable = true;
			}
			else if (autoSave && hasChosen)
			{
				// The save notice shows once, after the first choice with autoSave on.
				showText(642);
				autoSave = false;
				hasChosen = false;
				backIcon.setSequence(82, -1);
			}
			// The unlocked entry is read once per interactive tick and then forgotten.
			unlockedLevel = -1;
			unlockedNode = -1;
		}

		// Left soft key 40 (action 5) opens the shop in browse mode, exitFlag 1, through load kind
		// 6.
		if (isActionPressed(5)
			&& leftSoftkey == 40)
		{
			exitFlag = 1;
			enterState(10, 8, 0,
				6, false, false);
			return;
		}
		else if (sceneRequested)
		{
			// BattleScene.skipIntro is set before startScene, and pendingAction 0 leads to the state
			// entered by updateFadeOut.
			BattleScene.skipIntro = !isChoice(-1);
			startScene(difficulty, currentStage, hintCode, creditCount,
				damage, mapFlag);
			pendingAction = 0;
			// The fade closes toward the focused actor's centre before the next load.
			initFade(computeSelection());
			queueScreen(13, 2);
		}
		else if (isLoading)
		{

			pendingAction = 1;
			initFade(computeSelection());
			queueScreen(13, 2);
		}
	}

	private static void updateFadeOut()
	{
		// The next load starts once the fade is complete.
		if (stepFade())
		{
			switch (pendingAction)
			{
				case 0:
					enterState(10, 7, 0, 2, true, false);
					break;

				case 2:
					enterState(5, 5, 0, 0, false, true);
					break;

				case 1:
					enterState(16, 13, 0, 8, true, false);
					break;

			}
		}
	}

	private static void updateBlocked()
	{
		gameScene.update();
		// Waits for the modal ending text to close; with altChoice and canExit set it goes to the
		// ending screen, otherwise it fades back to the main menu.
		if (!hasStateFlag())
		{
			if (altChoice && canExit)
			{
				queueScreen(13, 4);
				return;
			}
			pendingAction = 2;
			initFade(computeSelection());
			queueScreen(13, 2);
			return;
		}
	}

	private static void updateEnding()
	{
		stepFade();
		if (isActionPressed(4))
		{
			handleSelect();
		}
	}

	static void releaseLevelData()
	{
		// Clears each array slot before dropping the arrays, together with the map and its
		// buffers.
		if (bullets != null)
		{
			for (int i = 0; i < bullets.length; i++)
			{
				bullets[i] = null;
			}
			bullets = null;
		}

		if (cachedBackdrops != null)
		{
			for (int i = 0; i < cachedBackdrops.length; i++)
				cachedBackdrops[i] = null;

			cachedBackdrops = null;
		}

		if (particles != null)
		{
			for (int i = 0; i < particles.length; i++)
				particles[i] = null;

			particles = null;
		}

		chunkData = null;
		gameScene = null;
		backBuffer = null;
		gfx = null;
	}

	private static int[] computeSelection()
	{
		// The target collapses to the actor's centre on screen: rect {100,200,120,240} with view
		// offset (50,100) gives the point (60,120).
		int[] rect = new int[4];
		gameScene.focusActor.getRect(rect);
		rect[0] += (rect[2] - rect[0] >> 1) - gameScene.offsetX;
		rect[1] += (rect[3] - rect[1] >> 1) - gameScene.offsetY;
		rect[2] = rect[0];
		rect[3] = rect[1];
		return rect;
	}

	private static void allocateLevelArrays()
	{
		// 15 sprite slots, 3 backdrops, and three particle sprites and map chunks for each of 6
		// stages.
		bullets = new Sprite2[15];
		cachedBackdrops = new Sprite2[3];
		particles = new Sprite2[18];
		chunkData = new byte[18][];
	}

	private static void loadTileSprites()
	{
		// Stage data lives at stage*3 in the arrays, while stage 5 reads stage 4's files.
		final int base = currentStage * 3;
		final int offset = (currentStage == 5 ? 4 : currentStage) * 3;
		for (int i = 0; i < 3; i++)
		{
			particles[base + i] = loadSprite("/9",
				offset + i, i != 1);
			// The middle sprite loads unbuilt, gets its alpha, then is built.
			if (i == 1)
			{
				particles[base + i].setAlpha(0, 102);
				initSprite(particles[base + i]);
			}
		}

		final int chunkOffset = (currentStage == 5 ? 4 : currentStage) * 3;
		// Map chunks come from resource /10 at the same offsets.
		GameBase.openResource("/10");
		for (int i = 0; i < 3; i++)
		{
			chunkData[base + i] = GameBase.readEntry(chunkOffset + i);
		}
		GameBase.closeResource();
	}

	private static void loadBlockSprites()
	{
		bullets[6] = loadSprite("/11",
			6, false);

		bullets[8] = loadSprite("/11", 8, false);
	}

	private static void loadExtraButton()
	{
		bullets[12] = loadSprite("/11", 12,
			false);
		bullets[12].setAlpha(0, 102);
		initSprite(bullets[12]);
	}

	private static void resetTransition()
	{
		sceneRequested = false;
		isLoading = false;
		choice = -1;
		hotspotIndex = -1;
	}

	private static void resetGameState()
	{
		// Empties all six rows and makes level 2 the starting level.
		for (int i = 0; i < 6; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				levelGrid[i][j] = -1;
			}
		}
		autoSave = true;
		currentLevel = 2;
		fadeInTimer = 3;
		currentStage = currentLevel;
		unlockedLevel = -1;
		unlockedNode = -1;
		cancelAvailable = false;
		altChoice = false;
		hasChosen = false;
		hoverX = -1;
		hoverY = -1;
	}

	private static void saveGameState()
	{
		// Offsets match the layout at loadSave; fadeInTimer and the unlocked entry take two bytes
		// each.
		writeByteAt(135, (byte) (autoSave ? 1 : 0));
		writeByteAt(8, (byte) currentLevel);
		writeShortAt(9, (short) fadeInTimer);
		writeArrayAt(11, levelGrid);
		writeShortAt(131, (short) unlockedLevel);
		writeShortAt(133, (short) unlockedNode);
		writeByteAt(6, (byte) (cancelAvailable ? 1 : 0));
		writeByteAt(7, (byte) (altChoice ? 1 : 0));
		// hoverX is saved as a byte, so values outside the byte range do not round-trip. readByteAt
		// then returns the truncated value.
		writeByteAt(3, (byte) hoverX);
		writeShortAt(4, (short) hoverY);
	}

	private static void loadGameState()
	{
		autoSave = readByteAt(135) > 0;

		// currentStage follows the loaded level.
		currentLevel = readByteAt(8);

		fadeInTimer = readShortAt(9);
		levelGrid = (short[][]) (readArrayAt(11,
			4,
			6, 10));

		currentStage = currentLevel;
		unlockedLevel = (readShortAt(131));
		unlockedNode = (readShortAt(133));
		cancelAvailable = readByteAt(6) > 0;
		altChoice = readByteAt(7) > 0;
		hoverX = readByteAt(3);
		hoverY = readShortAt(4);
	}

	static void updateLevelState(int arg)
	{
		// Result for the scene: 2 when choice is -1, 0 when arg reaches bestScore, else 1.
		if (isChoice(-1))
		{
			sceneState = 2;
		}
		else if (arg >= bestScore)
		{
			sceneState = 0;
		}
		else
		{
			sceneState = 1;
		}
	}

	static void setSelection(int id, int value)
	{
		addLevelEntry(id, value);
		unlockedLevel = id;
		unlockedNode = value;
	}

	static void addLevelEntry(int id, int value)
	{
		//store the value in the first free slot
		for (int i = 0; i < 10; i++)
		{
			// With all ten slots used, nothing is stored.
			if (levelGrid[id][i] == -1)
			{
				levelGrid[id][i] = (short) value;
				break;
			}
		}
	}

	static boolean hasLevelEntry(int id, int value)
	{
		for (int i = 0; i < 10; i++)
		{
			// The value is compared after the same short cast used when storing.
			if (levelGrid[id][i] == (short) value)
			{
				return true;
			}
		}
		return false;
	}

	private static void prepareTitle()
	{
		// The title is the text whose id equals the level number.
		mapTitleText = loadWrappedText(currentLevel);
		bodyBox.measure(mapTitleText);
		// 10 px of padding on each axis.
		mapTitleWidth = Sprite2.width + 10;
		mapTitleHeight = bodyBox.height + 10;
	}

	private static void drawTitleBar(Graphics aGraphics)
	{
		// The box is centred horizontally and around y 13.
		drawTiled(aGraphics, 240 - mapTitleWidth >> 1,
			13 - (mapTitleHeight >> 1), mapTitleWidth, mapTitleHeight);

		bodyBox.setPalette(2);
		bodyBox.drawString(aGraphics, mapTitleText,
			120,
			13,
			Graphics.VCENTER | Graphics.HCENTER);
	}

	static void setMessages(String text, String message)
	{
		bodyBox.measure(text);
		tickerText = message;
		tickerTitle = text;
		scrollTicks = 0;
		if (tickerText != null)
		{
			bodyBox.measure(tickerText);
			tickerWidth = Sprite2.width;
		}

		// The ticker starts just off the right edge.
		tickerX = 240;

		panelTargetHeight = 40;
		// The scroll step is 5 pixels per tick in the direction of panelTargetHeight, or 0 when already
		// there.
		panelStep = (panelTargetHeight - panelHeight > 0 ? 1
			: (panelTargetHeight - panelHeight == 0 ? 0 : -1)) * 5;
	}

	static void clearMessages()
	{
		tickerText = null;
		tickerTitle = null;
		panelTargetHeight = 0;
		panelStep = (panelTargetHeight - panelHeight > 0 ? 1
			: (panelTargetHeight - panelHeight == 0 ? 0 : -1)) * 5;
	}

	private static void updateScroll()
	{
		if ( !hasStateFlag() )
		{
            scrollTicks++;

            // A positive step caps panelHeight at panelTargetHeight from below. A negative step is not allowed
            // to go past panelTargetHeight either, so panelTargetHeight acts as the end point in both directions.
            if ( ( panelHeight + panelStep >= panelTargetHeight && panelStep >= 0 ) ||
                 ( panelHeight + panelStep < panelTargetHeight && panelStep < 0 ) )
            { panelHeight = panelTargetHeight; }
            else
            {
                panelHeight += panelStep;
            }

            // The ticker scrolls only while the panel is fully open (40 px) and restarts at the
            // right once fully off the left: a 200 px text restarts after x passes -200.
            if ( panelHeight == 40 && ( tickerX -= 3 ) < -tickerWidth )
            { tickerX = 240; }
		}
	}

	private static void drawScroll( Graphics gr )
	{
		if ( !hasStateFlag() )
		{
            // The panel is centred on y 280; title and ticker show only once it is fully open.
            if ( panelHeight != 0 )
            {
				drawTiled( gr, 0, 280 - ( panelHeight >> 1 ), 240, panelHeight );

				if ( tickerTitle != null && panelHeight == 40 )
				{
					bodyBox.setPalette( 2 );
					bodyBox.drawString( gr, tickerTitle, 120, 265, 17 );
					bodyBox.setPalette( 0 );
					bodyBox.drawString( gr, tickerText, tickerX, 283, 20 );
				}
            }
		}
	}

	static boolean hasNoTitle() { return tickerTitle == null; }

	// side: 0 top, 1 bottom, 2 left, 3 right
	static void showDescription( int side, int descIndex )
	{
		// Only one description shows at a time, and a new one is ignored until clearDescription
		// resets currentDesc to -1.
		if ( currentDesc != -1 ) return;

		currentDesc = descIndex;
        descText = getLabel( descIndex );

        int pId = 0, pX = 0, pY = 0;

        // Each side puts the arrow sequence and the text at fixed spots: side 2 shows sequence 29
        // at (20, 160) with text from x 50.
        switch ( side )
        {
            case 0:
                pId = 33;
                pX = 120;
                pY = 40;
                descAnchor = Graphics.HCENTER | Graphics.TOP;
                descTextX = 120;
                descTextY = 70;
                break;

            case 1:
                pId = 31;
                pX = 120;
                pY = 280;
                descAnchor = Graphics.HCENTER | Graphics.BOTTOM;
                descTextX = 120;
                descTextY = 250;
                break;

            case 2:
                pId = 29;
                pX = 20;
                pY = 160;
                descAnchor = Graphics.LEFT | Graphics.VCENTER;
                descTextX = 50;
                descTextY = 160;
                break;

            case 3:
                pId = 27;
                pX = 220;
                pY = 160;
                descAnchor = Graphics.RIGHT | Graphics.VCENTER;
                descTextX = 190;
                descTextY = 160;
                break;

            default:
                break;
        }

        descSprite.setPosition( pX, pY );
        descSprite.setSequence( pId, -1 );
    }

	private static void drawDescription( Graphics gr )
	{
		if ( currentDesc == -1 ) return;
		descSprite.draw( gr );
        descSprite.update();
        headerBox.setPalette( 1 );
        headerBox.drawString( gr, descText, descTextX, descTextY, descAnchor );
        headerBox.setPalette( 0 );
	}

    static void clearDescription() { currentDesc = -1; }

	private static boolean hasAnyItems()
	{
		// Scans all 87 counts of record 0.
		for ( int i = 0; i < 87; i++ )
			if ( inventory2[ 0 ][ i ] > 0 ) return true;

		return false;
	}

	static void setChoice( int val ) { choice = val; }

    static boolean isChoice(int rhs)
	{ return choice == rhs ? true : false; }

	static void findHotspot( int x, int y )
	{
		for ( int i = 0; i < hotspots.length; i++ )
			if ( x == hotspots[ i ][ 0 ] &&
				 y == hotspots[ i ][ 1 ] )
			{
				// A match on hotspot 0 stores index 1 and the reverse, so updateHover moves to the
				// other spot.
				hotspotIndex = 0 == i ? 1 : 0;
				return;
			}

		hotspotIndex = -1;
	}

	static boolean isHover( int x, int y )
	{
		if ( x == hoverX && y == hoverY ) return true;
		else return false;
	}

	static void updateHover()
	{
        // After choice 0 with state 0, a found hotspot becomes the hover point; choice 1 with
        // state 0 clears it.
        if ( choice == 0 && sceneState == 0 )
        {
            if ( hotspotIndex != -1 )
            {
                hoverX = hotspots[ hotspotIndex ][ 0 ];
                hoverY = hotspots[ hotspotIndex ][ 1 ];
                hotspotIndex = -1;
            }
        }
		else if ( choice == 1 && sceneState == 0 )
		{
			hoverX = -1;
			hoverY = -1;
		}
	}

	private static void resetSettings()
	{
		// Index 4 starts at 78 and the others at -1.
		hasSave = true;

		for ( int i = 0; i < settings.length; i++ ) settings[ i ] = -1;

		settings[ 4 ] = 78;
	}

	private static void saveSettings()
	{
		writeByteAt( 136, (byte)( hasSave ? 1 : 0 ) );
		// Seven ints at 3940.
		writeArrayAt( 3940, settings );
	}

	private static void loadSettings()
	{
		hasSave = readByteAt( 136 ) > 0;

		System.arraycopy( (int[])readArrayAt( 3940, 2, 7, -1 ),
						  0, settings, 0, 7 );
	}

	private static void updateScene()
	{
		// While skipIntro is set, the scene waits until no modal message is open, then clears the
		// flag; state 0 runs without waiting.
		if ( BattleScene.skipIntro && currentState != 0 )
		{
			if ( !hasStateFlag() ) BattleScene.skipIntro = false;
			return;
		}

        if ( scene != null )
        {
            scene.update();
            BattleScene.updateDialog();
        }
	}

	private static void drawScene( Graphics gr )
	{
        if ( scene != null )
        {
            scene.render( gr );
            BattleScene.drawDialog( gr );
            BattleScene.drawEffects( gr );
        }
	}

	private static void tickScene()
	{
		if ( scene != null )
        {
            scene.loadAssetStep();

            // Step 2 also loads the shared icons.
            if ( currentIndex == 2 ) loadIcons();

            initSprites( currentIndex );
        }
	}

	private static void endScene()
	{ if ( scene != null ) scene.unload(); }

	private static void startScene( int characterId, int targetId, int sceneType,
	                                int cost, int reward, int unused )
	{
		scene = null;
		BattleScene.mode = characterId;
		BattleScene.cellIndex = targetId;
		BattleScene.stageId = sceneType;
		BattleScene.cost = cost;
		BattleScene.scale = reward;
		// The cost is taken from slot 0 of the record typeIndex picks.
		inventory2[ typeIndex( characterId ) ][ 0 ] -= cost;

		// sceneType picks the scene class; 2, 5 and values above 12 leave scene null.
		switch ( sceneType )
		{
			case 0:
				scene = new GatherScene();
				return;

			case 1:
				scene = new MenuScene();
				return;

			case 3:
				scene = new Settings();
				return;

			case 4:
				scene = new ResultScene();
				return;

			case 6:
				scene = new ItemScene();
				return;

			case 7:
				scene = new BattleScene2();
				return;

			case 8:
				scene = new DialogScene();
				return;

			case 9:
				scene = new RaceScene();
				return;

			case 10:
				scene = new GameScene();
				return;

			case 11:
				scene = new CreditsScene();
				return;

			case 12:
				scene = new Config();
				break;

			default:
				break;
		}
	}

	private static void clearCells()
	{
		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				cleared[ i ][ j ] = false;
	}

	private static void saveCells()
	{
		// 70 bytes, row-major, 14 per row.
		byte[] data = new byte[ 70 ];

		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				data[ i * 14 + j ] = (byte)(cleared[ i ][ j ] ? 1 : 0);

		writeArrayAt( 3856, data );
	}

	private static void loadCells()
	{
		byte[] data = (byte[])readArrayAt( 3856, 0, 70, -1 );

		for ( int i = 0; i < 5; i++ )
			for ( int j = 0; j < 14; j++ )
				cleared[ i ][ j ] = data[ i * 14 + j ] > 0;
	}

	private static void setupLevel( int difficultyValue, int variant, int type,
	                                int goal, int limit, int bonus )
	{
		difficulty = difficultyValue;
		currentStage = variant;
		hintCode = type;
		creditCount = goal;
		damage = limit;
		mapFlag = bonus;
	}

	private static int getBackgroundId()
	{
		// Screens 13 and 6 have fixed ids; otherwise hint and stage pick an offset added to 171:
		// hint 0 on stage 1 gives 190, hint 3 on stage 0 gives 186.
		if ( mapKind == 13 ) return 170;
		if ( mapKind == 6 ) return 169;

		int offset = hintCode;

		switch ( hintCode )
		{
			case 0:
				offset = currentStage == 1 ? 19 : 18;
				break;

			case 3:
				switch ( currentStage )
				{
					case 0: case 2:
						offset = 15;
						break;

					default:
						offset = 14;
						break;
				}
				break;

			case 6:
				offset = currentStage == 3 ? 17 : 16;
				break;

			case 7:
				offset = currentStage == 1 ? 20 : 7;
				break;

			default:
				break;
		}

		return 171 + offset;
	}

	static String buildObjectiveText( int type, int mode, int index, int level )
	{
		String line;

		// Mode 0 opens with text 582 for the current level, 584 for level 5 and 583 otherwise;
		// other modes use the bare {OT} line.
		if ( mode == 0 )
		{
			if ( level == currentLevel ) line = getText( 582 );
			else if ( level == 5 ) line = getText( 584 );
			else line = getText( 583 );
		}
		else line = "{OT}.";

		String objective = "";

		// The objective text is picked by type; types 3, 6 and 8 also depend on the state of their
		// scene.
		switch ( type )
		{
			case 0:
				objective = new StringBuffer().append( objective ).append( getText( 615 ) ).toString();
				break;

			case 1:
				objective = new StringBuffer().append( objective ).append( getText( 616 ) ).toString();
				break;

			case 2:
				objective = new StringBuffer().append( objective ).append( getText( 617 ) ).toString();
				break;

			case 3:
				if ( Settings.playMode == 0 )
				{
					objective = new StringBuffer().append( objective ).append( getText( 618 ) ).toString();
					break;
				}

				if ( Settings.playMode == 1 )
					objective = new StringBuffer().append( objective ).append( getText( 619 ) ).toString();

				break;

			case 4:
				objective = new StringBuffer().append( objective ).append( getText( 620 ) ).toString();
				break;

			case 5:
				objective = new StringBuffer().append( objective ).append( getText( 621 ) ).toString();
				break;

			case 6:
				if ( !ItemScene.isSiegeMode )
				{
					objective = new StringBuffer().append( objective ).append( getText( 622 ) ).toString();
					break;
				}

				objective = new StringBuffer().append( objective ).append( getText( 623 ) ).toString();
				break;

			case 7:
				objective = new StringBuffer().append( objective ).append( getText( 624 ) ).toString();
				break;

			case 8:
				objective = new StringBuffer().append( objective )
					.append( getText( BattleScene.offsets[ index ] > 1 ? 626 : 625 ) ).toString();
				break;

			case 9:
				objective = new StringBuffer().append( objective ).append( getText( 627 ) ).toString();
				break;

			case 10:
				objective = new StringBuffer().append( objective ).append( getText( 628 ) ).toString();
				break;

			case 11:
				objective = new StringBuffer().append( objective ).append( getText( 629 ) ).toString();
				break;

			case 12:
				objective = new StringBuffer().append( objective ).append( getText( 630 ) ).toString();
				break;

			case 13:
				// With a null objective, {OT} in line stays as it is, since replaceText leaves
				// text alone when the replacement is null.
				objective = null;
				break;

			default:
				break;
		}

		String filled;

		// These types take {OBJ} as text 633 plus the value, type 12 takes the raw number, and all
		// others take the target value with thousands separators.
		if ( ( type == 3 && Settings.playMode == 1 ) || ( type == 6 && !ItemScene.isSiegeMode ) )
			filled = replaceText( objective, "{OBJ}", getText( 633 + BattleScene.offsets[ index ] ) );
		else if ( type == 12 )
		{
			// Type 12 swaps {W} for the four-character marker that layoutMessage searches for to
			// place its image.
			String withCurrency = replaceText( objective, "{W}", "\u20ac\u20ac\u20ac\u20ac" );
			filled = replaceText( withCurrency, "{OBJ}", String.valueOf( BattleScene.offsets[ index ] ) );
		}
		else filled = replaceText( objective, "{OBJ}", formatThousands( BattleScene.offsets[ index ] ) );

		return replaceText( line, "{OT}", filled );
	}

	private static void loadStep()
	{
		// Shop load steps: 0 arrays, 1 the grid layout, 3 the browse backdrop, 4 the avatar by
		// gender, 6 prices, 7 the cursor, 8 icons, 9 the list of owned items.
		switch ( currentIndex )
		{
			case 0:
				cachedBackdrops = new Sprite2[ 3 ];
				return;

			case 1:
				cachedBackdrops[ 2 ] = loadSprite( "/12", 2, true );
				return;

			case 2:
				return;

			case 3:
				cachedBackdrops[ 1 ] = loadSprite( "/12", 1, true );
				return;

			case 4:
			{
				// Gender 0 uses sprite 6 of /11 and the other gender sprite 8.
				Sprite2 data = loadSprite( "/11", isSelectedFirst() ? 6 : 8, false );
				avatar = new Sprite( data, 0, 0, 0 );
				Sprite menu = avatar;
				if ( isSelectedFirst() ) { }
				menu.setSequence( 5, -1 );
				return;
			}

			case 6:
				GameBase.openResource( "/12" );
				cardCounts = (int[])GameBase.readObject( 4 );
				GameBase.closeResource();
				return;

			case 7:
				boss = new Sprite( sprites[ 5 ], 0, 0, 0 );
				boss.playSequence( 10, -1, true );
				return;

			case 8:
				loadIcons();
				return;

			case 9:
				buildDrops();
				break;

			default:
				break;
		}
	}

	private static void unloadResources()
	{
		cellSprites = null;
		cellItems = null;
		cellRects = null;

		if ( cachedBackdrops != null )
			for ( int i = 0; i < cachedBackdrops.length; i++ )
				cachedBackdrops[ i ] = null;

		cachedBackdrops = null;
		boss = null;
		avatar = null;
		dropSprites = null;
		dropIds = null;
	}

	private static void initShop()
	{
		// exitFlag 0 (buying) uses layout frame 0 and 1 (browsing) frame 5; each part of that
		// frame is one row.
		difficulty2 = exitFlag == 0 ? 0 : 5;

		Sprite2 layout;

		shopRows = ( layout = cachedBackdrops[ 2 ] ).getPartCount( difficulty2 );
		mapWidthPx = layout.getFrameWidth( difficulty2 );
		mapHeightPx = layout.getFrameHeight( difficulty2 );
		cellRects = new int[ shopRows ][ 4 ];

		for ( int i = 0; i < shopRows; i++ )
			layout.getPartRect( difficulty2, i, cellRects[ i ], 0 );

		// Columns are 50 px wide: a 200 px row gives 4.
		cols = cellRects[ 0 ][ 2 ] / 50;
		cellItems = new int[ shopRows ][ cols ];
		cellSprites = new Sprite[ shopRows ][ cols ];

		int next = 0;

		for ( int row = 0; row < shopRows; row++ )
			for ( int column = 0; column < cols; column++ )
			{
				cellItems[ row ][ column ] = -1;

				if ( exitFlag == 1 )
				{
					int itemId = -1;

					// skip to the next owned item
					for ( ; itemId == -1 && next < 56; next++ )
					{
						if ( next < 56 )
						{
							// Slots 0 to 20 stand for item ids 10 to 30 and slots 21 to 55 for ids
							// 52 to 86; ids the player lacks are skipped.
							if ( next < 21 ) itemId = next + 10;
							else if ( next < 56 ) itemId = next - 21 + 52;

							if ( inventory2[ typeIndex( difficulty ) ][ itemId ] <= 0 ) itemId = -1;
						}
					}

					// Once all 56 slots are used up, the remaining cells get -1.
					cellItems[ row ][ column ] = itemId;
				}
				else cellItems[ row ][ column ] = randomIndex( next++ );

				cellSprites[ row ][ column ] = new Sprite( iconFor( cellItems[ row ][ column ] ), 0, 0 );
				cellSprites[ row ][ column ].loopSequence( toCharCode( cellItems[ row ][ column ] ) );
			}

		cellIndex = 0;
		shopCellCount = shopRows * cols;
		pathLength = 0;
		// cellIndex is 0 here, so the target is -120 and the clamp below brings it to 0.
		shopScrollX = shopTargetX = cellIndex % cols * 50 - 120;
		shopTargetY = 0;
		shopScrollY = 0;
		shopVelocityY = 0;
		shopVelocityX = 0;

		// The view is clamped inside the layout, one 240x320 screen at a time.
		if ( shopScrollX < 0 ) shopScrollX = 0;
		else if ( shopScrollX + 240 > mapWidthPx ) shopScrollX = mapWidthPx - 240;

		if ( shopScrollY < 0 ) shopScrollY = 0;
		else if ( shopScrollY + 320 > mapHeightPx ) shopScrollY = mapHeightPx - 320;

		if ( exitFlag == 0 ) showText( 481 );
	}

	private static void updateCursor()
	{
		// Moves stop at the grid edges; a move plays track 51.
		int previous = cellIndex;
		int row = cellIndex / cols;
		int column = cellIndex % cols;

		if ( isActionPressed( 0 ) && row > 0 ) cellIndex -= cols;
		if ( isActionPressed( 2 ) && column > 0 ) cellIndex--;
		if ( isActionPressed( 1 ) && row < shopRows - 1 ) cellIndex += cols;
		if ( isActionPressed( 3 ) && column < cols - 1 ) cellIndex++;

		if ( previous != cellIndex ) playSound( 51, 1 );

		// Up and left are already stopped at the grid edges, so this wrap only runs if
		// cellIndex somehow falls outside 0..shopCellCount-1.
		if ( cellIndex < 0 ) cellIndex += shopCellCount;
		else if ( cellIndex >= shopCellCount ) cellIndex -= shopCellCount;

		// eased scrolling towards the selected slot
		shopTargetX = column * 50 - 120;
		// Each update adds a tenth of the remaining gap to the velocity and keeps 80% of it: from
		// rest toward a target 100 px away, the first step is 8 px.
		shopVelocityX = ( shopVelocityX + ( shopTargetX - shopScrollX ) * 10 / 100 ) * 80 / 100;
		shopScrollX += shopVelocityX;

		if ( shopScrollX < 0 ) shopScrollX = 0;
		else if ( shopScrollX + 240 > mapWidthPx ) shopScrollX = mapWidthPx - 240;

		// The selected row is kept near y 160 on screen.
		shopTargetY = cellRects[ row ][ 1 ] - 160;
		shopVelocityY = ( shopVelocityY + ( shopTargetY - shopScrollY ) * 10 / 100 ) * 80 / 100;
		shopScrollY += shopVelocityY;

		if ( shopScrollY < 0 ) shopScrollY = 0;
		else if ( shopScrollY + 320 > mapHeightPx ) shopScrollY = mapHeightPx - 320;
	}

	private static boolean tryBuy( int itemId, boolean commit )
	{
		// Negative ids are not for sale.
		if ( itemId < 0 ) return false;

		int price = cardCounts[ itemId ];

		boolean affordable;

		// Money is slot 0 of record 1; with commit the price is paid and one of the item is added
		// to that record.
		if ( ( affordable = inventory2[ 1 ][ 0 ] >= price ) && commit )
		{
			inventory2[ 1 ][ 0 ] -= price;
			addScore( itemId, 1, false );
		}

		return affordable;
	}

	private static void useItem( int itemId )
	{
		switch ( itemId )
		{
			case 10: case 16: case 17: case 19:
				return;

			case 11: case 12:
				return;

			case 13: case 14: case 21: case 23:
				return;

			case 15: case 18:
				return;

			case 20: case 24: case 25: case 26: case 27: case 28: case 29:
			{
				int roll;

				if ( ( roll = GameBase.randomRange( 0, 100 ) ) < 30 ) return;
				if ( roll < 60 ) return;
				return;
			}

			case 22:
				return;

			case 52: case 53: case 54: case 55: case 56: case 57:
			case 58: case 59: case 60: case 61: case 62:
				GameBase.randomRange( 0, 100 );
				break;

			default:
				break;
		}
	}

	private static void updateShop()
	{
		int row = cellIndex / cols;
		int column = cellIndex % cols;

		// pathLength 0 browses; 1 waits for the purchase dialog to close.
		switch ( pathLength )
		{
			case 0:
				updateCursor();

				if ( isActionPressed( 6 ) )
				{
					if ( exitFlag == 1 )
					{
						// Leaving the shop goes to a different screen depending on exitFlag.
						enterState( 16, 13, 0, 8, true, false );
						return;
					}

					// Leaving the buying shop loads screen 6 with the start sound.
					enterState( 16, 6, 0, 1, true, true );
					return;
				}

				if ( isActionPressed( 4 ) )
				{
					int itemId = cellItems[ row ][ column ];

					if ( exitFlag == 0 )
					{
						// Affordable items ask for confirmation with the price in text 482; others
						// show text 483 with the price.
						if ( tryBuy( itemId, false ) )
						{
							// The price is shown and a yes/no dialog opens. The purchase itself
							// waits for pathLength 1.
							showInfo( replaceLocalized( 482, "{C}", String.valueOf( cardCounts[ itemId ] ) ) );
							setDefaultChoice( true );
							pathLength = 1;
							return;
						}

						if ( itemId >= 0 )
						{
							showMessage( replaceLocalized( 483, "{C}", String.valueOf( cardCounts[ itemId ] ) ) );
							return;
						}

						break;
					}

					// In browse mode, a filled cell uses its item.
					if ( itemId != -1 )
					{
						useItem( itemId );
						return;
					}
				}

				break;

			case 1:
				if ( !hasStateFlag() )
				{
					// Yes buys the item, shows text 484 and empties the cell.
					if ( isFirstChoice() )
					{
						showText( 484 );
						int itemId;
						tryBuy( itemId = cellItems[ row ][ column ], true );
						cellItems[ row ][ column ] = -1;
					}

					pathLength = 0;
				}

				break;

			default:
				break;
		}
	}

	private static void updateShopState()
	{
		switch ( currentState )
		{
			case 0:
				// State 0 builds the grid once; state 1 runs it.
				initShop();
				currentState = 1;
				return;

			case 1:
				updateShop();
				break;

			default:
				break;
		}
	}

	private static void drawShop( Graphics gr )
	{
		switch ( currentState )
		{
			case 0: case 1:
				// The grid is drawn in layout coordinates by translating by the view offset,
				// undone afterwards.
				gr.translate( -shopScrollX, -shopScrollY );
				drawShopGrid( gr );
				gr.translate( shopScrollX, shopScrollY );
				break;

			case 2:
				paintMenu( gr );
				break;

			default:
				break;
		}

		setSoftkeys( -1, 24 );
	}

	private static void drawShopGrid( Graphics gr )
	{
		cachedBackdrops[ 2 ].drawFrame( gr, difficulty2, 0, 0, 0 );

		int slot = 0;
		boolean buying = exitFlag == 0;

		for ( int row = 0; row < shopRows; row++ )
		{
			int y = cellRects[ row ][ 1 ];
			int x = cellRects[ row ][ 0 ];

			for ( int column = 0; column < cols; column++ )
			{
				int itemId = cellItems[ row ][ column ];
				Sprite icon = cellSprites[ row ][ column ];
				// Empty cells have no icon height, so the cursor sits on the cell itself.
				int iconHeight = itemId >= 0 ? icon.getHeight() : 0;
				int offsetY = 0;
				int offsetX = 0;

				// The selected cell's icon is shifted 3 px right and 3 px up.
				if ( slot == cellIndex )
				{
					offsetX = 3;
					offsetY = -3;
				}

				if ( itemId >= 0 )
				{
					icon.setPosition( x + offsetX, y + offsetY );
					icon.draw( gr );
					icon.update();

					if ( buying ) cachedBackdrops[ 2 ].drawFrame( gr, 1, x, y, 0 );
				}

				if ( slot == cellIndex )
				{
					boss.setPosition( x, y - iconHeight );
					boss.draw( gr );
					boss.update();
				}

				if ( itemId >= 0 )
				{
					// Buying labels a cell with its price and frames 1 or 3; browsing labels it
					// with the count held, ' x n', and frames 2 or 4.
					if ( buying )
						cachedBackdrops[ 2 ].drawFrame( gr, slot == cellIndex ? 3 : 1, x, y, 0 );
					else
						cachedBackdrops[ 2 ].drawFrame( gr, slot == cellIndex ? 4 : 2, x, y, 0 );

					bodyBox.setPalette( slot == cellIndex ? 2 : 0 );
					bodyBox.drawString( gr,
						buying ? String.valueOf( cardCounts[ itemId ] )
							: new StringBuffer().append( " x " ).append( inventory2[ 0 ][ itemId ] ).toString(),
						x + ( buying ? -8 : 0 ), y + 8, 17 );
				}

				x += 50;
				slot++;
			}
		}
	}

	private static void buildDrops()
	{
		// Rebuilds the list from scratch for each owned item whose price is 0 or more.
		clearEntries();
		dropSprites = new Sprite[ 87 ];
		dropIds = new int[ 87 ];

		for ( int i = 0, itemId = 0; i < 87; i++ )
		{
			itemId = i;

			if ( cardCounts[ itemId ] >= 0 &&
				 inventory2[ typeIndex( difficulty ) ][ itemId ] > 0 )
			{
				dropIds[ i ]   = itemId;
				dropSprites[ i ] = new Sprite( iconFor( itemId ), 0, 0 );
				dropSprites[ i ].loopSequence( toCharCode( itemId ) );

				addDrop( itemId );
			}
		}
	}

	private static int findDropIndex( int itemId )
	{
		for ( int i = 0; i < dropIds.length; i++ )
			if ( dropIds[ i ] == itemId ) return i;

		return -1;
	}

	private static void addDrop( int itemId )
	{
		// At most 150 entries.
		if ( drops.size() >= 150 ) return;

		// Each entry gets a random spot, a random value in slot 1 and its stack height from
		// maxDropValue.
		int dropX = GameBase.randomRange( 0, 200 ),

			dropY = GameBase.randomRange( 0, 150 );

		short[] drop;

		( drop = makeEntry( itemId, GameBase.randomRange( 0, 2 ),
			dropX, 0, dropY ) )[ 3 ] = (short)maxDropValue( dropX, dropY );

		// keep the list ordered by descending y
		int i;

		// Stops at the first entry with a smaller last value, so the list stays in descending
		// order and equal values go after existing ones.
		for ( i = 0; i < drops.size() && dropY <= ( (short[])drops.elementAt( i ) )[ 4 ]; i++ ) { }

		drops.insertElementAt( drop, i );
	}

	private static int maxDropValue( int dropX, int dropY )
	{
		// Checks entries whose footprint holds the point; for one whose height is not above the
		// running value, the result becomes its height minus its icon height, placing the new
		// entry on top. 0 means nothing is below.
		int value = 0, base = 0;

		int[] dropInfo = new int[ 4 ];

		short[] drop;

		for ( int i = 0; i < drops.size(); i++ )
		{
			fillDropInfo( drop = (short[])drops.elementAt( i ), dropInfo );

			if ( !containsPoint( dropInfo, dropX, dropY ) ) continue;

			if ( drop[ 3 ] > value ) continue;

			base = drop[ 3 ];
			value = base - getItemHeight( drop[ 0 ] );
		}

		return value;
	}

	private static void fillDropInfo( short[] drop, int[] dropInfo )
	{
		// Footprint: x from slot 2, y from slot 4, with the icon's width and height.
		int index = findDropIndex( drop[ 0 ] );

		dropInfo[ 0 ] = drop[ 2 ];
		dropInfo[ 1 ] = drop[ 4 ];
		dropInfo[ 2 ] = dropSprites[ index ].getWidth();
		dropInfo[ 3 ] = getItemHeight( drop[ 0 ] );
	}

    private static int getItemHeight(int type) {
        int id = findDropIndex(type);
        return dropSprites[id].getHeight();
    }

    private static int randomIndex(int target) {
        // Stage 5's first five cells hold ids 52 to 56; cell 0 of other stages holds 52 + stage;
        // other cells draw random ids until one with a positive price comes up.
        switch (currentStage) {
            case 5:
                if (target < 5) {
                    return 52 + target;
                }
                break;
        }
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
        avatar.draw(g);
        avatar.update();
        paintEntries(g);
    }

    private static void paintEntries(Graphics g) {
        // Entries are projected with their stored height as y and their last value as depth, then
        // placed from (35, 320).
        for (int i = 0; i < drops.size(); i++) {
            short[] e = (short[]) drops.elementAt(i);
            int d = findDropIndex(e[0]);
            projectPoint(e[2], e[3], e[4]);
            dropSprites[d].setPosition(35 + projectedX, 320 + projectedY);
            dropSprites[d].draw(g);
            dropSprites[d].update();
        }
    }

    private static short[] makeEntry(int type, int power, int x, int y, int depth) {
        short[] e = new short[5];
        e[0] = (short) type;
        e[1] = (short) power;
        e[2] = (short) x;
        e[3] = (short) y;
        e[4] = (short) depth;
        return e;
    }

    private static void initSprites(int state) {
        // Name screen steps: 2 the background, 4 the frame sprite, 5 the character of the chosen
        // gender, plus the other one in state 7.
        switch (state) {
            case 0:
            case 1:

                break;
            case 2: {
                Sprite2 s = loadSprite("/11", 4, false);
                backSprite = new Sprite(s, 0, 0);
                backSprite.setSequence(1, -1);

                break;
            }
            case 4: {
                Sprite2 s = loadSprite("/6", 1, false);
                cursorButton = new Sprite(s, 0, 0);
                cursorButton.setSequence(0, -1);

                break;
            }
            case 5: {
                // create option sprites:
                loadOptionSprites(isSelectedFirst());
                if (currentState == 7) {
                    loadOptionSprites(!isSelectedFirst());
                }
                selectOption(isSelectedFirst());

                break;
            }
        }
    }

    private static void loadOptionSprites(boolean selected) {
        // Slot 0 holds the gender-0 character and slot 1 the other.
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
        // Same layers as drawMainScene, with cursorSprite in place of the two characters.
        cursorButton.frameSet.drawFrame(g, 41, 0, 0, 0);

        if (underImage) {
            drawEffects(g);
        }

        cursorButton.draw(g);
        cursorButton.update();

        backSprite.draw(g);
        backSprite.update();
        cursorSprite.draw(g);
        cursorSprite.update();
    }

    private static void selectOption(boolean selectedFirst) {
        // Shows the chosen character at (120, 260) looping sequence 33.
        cursorSprite = allies[selectedFirst ? 0 : 1];
        cursorSprite.setPosition(120, 260);
        cursorSprite.setSequence(33, -1);
    }

    public static void resetMessageColor() {
        messageBoxColor = -1627389952;
    }

    private static void applyFonts() {
        // set fonts:
        setFonts(headerBox, bodyBox);
    }

    private static void setFonts(CharByteMapper titleFont, CharByteMapper textFont) {
        // The line pitch is recomputed only when the fonts change; the layout is redone on every
        // call.
        if (activeTextBox != titleFont || activeBox != textFont) {
            // new textboxes:
            activeTextBox = titleFont;
            activeBox = textFont;
            messageLinePitch = activeBox.charHeight + activeBox.lineGap;
        }

        layoutMessage();
    }

    private static void setStateFlags(int flags) {
        messageFlags = flags;
    }

    public static boolean hasStateFlag() {
        // True while a message is shown and its modal bit is set.
        if (messageType != -1 && (messageFlags & 0x10000) != 0)
            return true;
        return false;
    }

    private static void closeMessage() {
        messageType = -1;
    }

    private static void showTextByCode(int title, int body, int x, int y, int width, int type,int anchor) {
        // get strings:
        String titleString = formatMessage(title);
        String bodyString = formatMessage(body);
        showTitledMessage(titleString, bodyString, x, y, width, type, anchor);
    }

    private static void showText(int body) {
        // A 220 px box at the screen centre, message type 0.
        showTextAt(body, -1, -1, -1, 0, 3);
    }

    private static void showTextAt(int body, int x, int y, int width, int type, int anchor) {
        showTextByCode(-1, body, x, y, width, type, anchor);
    }

    public static void showMessage(String text)
    {
        showMessageAt(text,-1,-1,-1,0,3);
    }

    private static void showMessageAt(String text, int x, int y, int width, int type,int anchor)
    {
    	 showTitledMessage(null, text, x, y, width, type, anchor);
    }

    private static void showTitledMessage(String title, String body, int x, int y, int width, int type,int anchor)
    {
    	// Position first, since layoutMessage reads messageBoxWidth during setupMessage.
    	setBounds(x, y, width, anchor);
    	setupMessage(title, body, type);
    }

    private static void setupMessage(String title, String text, int type)
    {
   	 // The body argument goes into titleText and the title into bodyText; layout and painting use
   	 // titleText as the main text and bodyText as the heading above it.
   	 titleText = text;
        messageType = type;
        bodyText = title;
        messageChoice = 0; // no
        messageBoxColor = -1627389952;
        
        if (type != 3) {
            // choices can change:
            clearChoices();
        }

        // Layout runs here, after the texts and the type are set.
        applyFonts();
        // 65544 is 0x10008: bit 8 lets drawMessageBox draw the panel and bit 0x10000 makes
        // updateMessage call updateInput.
        setStateFlags(65544);

        // reset animation properties:
        resetConfirmKey();
        resetTypewriter();
        clearIcon();

        // depending on type, determine animation mode:
        setMenuDirection();
    }

    public static void showInfo(String text) {
        // Width -1 and alignment 3, the values showMessage passes too, with message type 1
        // (yes/no).
        setBounds(-1, -1, -1, 3);
        setupMessage(null, text, 1);
    }

    public static void showPrompt(String text) {
        showMessageAt(text, -1, -1, -1, 5, 3);
        // Switches to the title font for the heading and the header font for the text, and lays
        // out again.
        setFonts(dialogMenu, headerBox);
    }

    /**
     * The third value is stored as the box width (messageBoxWidth) and the fourth as the alignment
     * bits; callers pass them in that order.
     */
    private static void setBounds(int x, int y, int width, int anchor)
    {
    	 // -1 centres on the screen (120 or 160) and -2 uses the right or bottom edge (240 or
    	 // 320).
    	 contentX = (x == -1) ? 120 : (x == -2) ? 240 : x;
         contentY = (y == -1) ? 160 : (y == -2) ? 320 : y;
         messageBoxWidth = width;
         contentAlign = anchor;
    }

    private static void layoutMessage()
    {
    	 // With neither text, the message closes.
    	 if (titleText == null && bodyText == null)
         {
             messageType = -1;
             return;
         }
    	 if (messageLinePitch < 10) {
             // text too small, use default:
             messageLinePitch = activeBox.charHeight + activeBox.lineGap;
         }

         // messageBoxWidth holds the box width here: negative takes the full 220, zero fits the text
         // plus 20 border, capped at 220; e.g. text 90 wide gives 110.
         if (messageBoxWidth < 0) {
             // no restriction:
             messageBoxWidth = 220;
         } else if (messageBoxWidth == 0) {
             // adjust automatically:
             if (titleText != null) {
                 activeBox.measure(titleText);
                 messageBoxWidth = GameBase.min(Sprite2.width + 20, 220);
             } else {
                 activeTextBox.measure(bodyText);
                 messageBoxWidth = GameBase.min(Sprite2.width + 20, 220);
             }
         } else if (messageType == 1) {
             // at least 150 for yes/no:
             messageBoxWidth = GameBase.max(messageBoxWidth, 150);
         }

         // 10 px of margin on each side.
         int wrapWidth = messageBoxWidth - 20; // consider border

         // determine layout and dialog height:
         if (titleText == null ) {
             messageTextHeight = 0; // no option text
         } else {
             // wrap returns an array whose first element is the line count and whose later
             // elements are per-line data; only messageTitleLines.length entries are copied, so messageTextLines
             // must be at least that long.
             System.arraycopy(activeBox.wrap(titleText, wrapWidth), 0, messageTextLines, 0, messageTitleLines.length);
             short textLines = messageTextLines[0]; // 1st element is size (number of lines)
             messageTextHeight = messageLinePitch * textLines;
         }

         // messageBoxHeight holds the box height in pixels; each block adds its own height plus a
         // 20-pixel gap.
         messageBoxHeight = messageTextHeight + 20; // room for option text

         if (bodyText != null) {
             System.arraycopy(activeTextBox.wrap(bodyText, wrapWidth), 0, messageTitleLines, 0, messageTitleLines.length);
             bodyHeight = (activeTextBox.charHeight + activeTextBox.lineGap) * messageTitleLines[0];

             messageBoxHeight += bodyHeight + 20; // room for text
         }

         switch (messageType) {
             case 1: { // yesno:
            	 
                 // Yes/no adds a row of choices plus a 20 px gap.
                 messageBoxHeight += 20 + messageLinePitch - activeBox.charHeight;

                 break;
             }

             case 4: { // renew:
                 messageBoxHeight += 20 + headerBox.lineGap;
                 messageBoxHeight += 20 + messageLinePitch - activeBox.charHeight;

                 break;
             }

             case 3: { // multiple choice options:
                 // A list adds one pitch per choice plus 20; the choices start at the x that
                 // centres the widest one.
                 messageBoxHeight += 20 + (messageChoiceIds.length * messageLinePitch) - activeBox.charHeight;

                 // determine offsets for options:
                 int maxw = 0;
                 for (int i = 0; i < messageChoiceIds.length; i++) {
                     activeBox.measure(getString(messageChoiceIds[i]));
                     if (Sprite2.width > maxw) {
                         maxw = Sprite2.width;
                     }
                 }
                 messageChoiceX = (240 - maxw) >> 1;

                 break;
             }

             case 5: { // hint:
                 // For hint 12, finds the line holding the image marker and records where on it
                 // the image goes: x after the text before the marker, and the line's y, 8 px
                 // lower below the first line.
                 if (hintCode == 12) {
                     // special case: help:
                     messageBoxHeight += 10; // special spacing
                     messageImageY = 0;
                     messageImageX = 0;

                     int i = 0;
                     while (i < messageTextLines[0]) {
                         selectLine(messageTextLines, i);
                         String line;
                         int pos;
                         if ((pos = (line = titleText.substring(Sprite2.lineStart, Sprite2.lineEnd)).indexOf("\u20AC\u20AC\u20AC\u20AC")) == -1) {
                             i++;
                             continue;
                         }

                         // image part:
                         clearLineRange();

                         // A space just before the marker is left out of the measured width.
                         if (pos > 0 && line.charAt(pos - 1) == ' ') {
                             pos--;
                         }

                         activeBox.measure(line.substring(0, pos));
                         messageImageX = Sprite2.width;
                         messageImageY = messageLinePitch * i;

                         if (i > 0) {
                             messageImageY += 8;
                         }

                         break;
                     }

                     clearLineRange();
                 }

                 break;
             }
         }
         // The corner marker is made once and reused.
         if (markerSprite == null) {
             markerSprite = new Sprite(sprites[5], 0, 0, 0);
             markerSprite.loopSequence(9);
         }
    }

    private static void ensureMinHeight(int height) {
        if (messageBoxHeight < height) {
            messageBoxHeight = height;
        }
    }

    public static boolean isFirstChoice() {
        if (messageChoice == 0) {
            return true;
        }
        return false;
    }

    public static void setDefaultChoice(boolean first) {
        if (first) {
            messageDefaultChoice = 0;
        } else {
            messageDefaultChoice = 1;
        }
        // The default is also the starting choice.
        messageChoice = messageDefaultChoice;
    }

    // dialogs with choices open vertically, plain messages horizontally
    private static void setMenuDirection() {
        if (messageType != 1 && messageType != 3 && messageType != 4) {
            setAnimationMode(1);
            return;
        }
        setAnimationMode(0);
    }

    private static void setAnimationMode(int mode) {
        // Opening starts from 0 and grows 50 px per update.
        animMode = mode;
        switch (animMode) {
            case 0:
                openHeight = 0;
                openHeightStep = 50;
                return;
            case 1:
                openWidth = 0;
                openWidthStep = 50;
                break;
            default:
                break;
        }
    }

    private static void stepAnimation() {
        switch (animMode) {
            case 0:
                // Example: a 130 px box opens as 50, 100, then 130, where the animation ends.
                if (openHeight + openHeightStep >= messageBoxHeight && openHeightStep >= 0
                        || openHeight + openHeightStep < messageBoxHeight && openHeightStep < 0) {
                    openHeight = messageBoxHeight;
                } else {
                    openHeight += openHeightStep;
                }
                if (openHeight == messageBoxHeight) {
                    animMode = -1;
                    return;
                }
                break;
            case 1:
                if (openWidth + openWidthStep >= messageBoxWidth && openWidthStep >= 0
                        || openWidth + openWidthStep < messageBoxWidth && openWidthStep < 0) {
                    openWidth = messageBoxWidth;
                } else {
                    openWidth += openWidthStep;
                }
                if (openWidth == messageBoxWidth) {
                    animMode = -1;
                }
                break;
            default:
                break;
        }
    }

    private static void resetTypewriter() {
        typewriterChars = -1;
    }

    private static void clearIcon() {
        messageIcon = -1;
    }

    private static void resetConfirmKey() {
        // By default key 5 closes the box with no timer, and paintMessage shows the corner marker.
        messageCloseKey = 5;
        messageCloseTimer = -1;
        messageConsumeKey = true;
    }

    private static void setConfirmKey(int key, int timer, boolean consume) {
        messageCloseKey = key;
        messageCloseTimer = timer;
        messageConsumeKey = consume;
    }

    private static void advanceTypewriter() {
        // Shows typewriterSpeed/20 characters per tick, e.g. speed 40 reveals 2 more per tick; past the
        // end the full text is shown.
        typewriterChars = ++typewriterTicks * typewriterSpeed / 20;
        if (typewriterChars > titleText.length()) {
            finishTypewriter();
        }
        // any key shows the whole text
        if (GameBase.lastKey() != -1) {
            finishTypewriter();
        }
    }

    private static void finishTypewriter() {
        typewriterChars = -1;
    }

    private static boolean isTypewriterDone() {
        if (typewriterChars == -1) {
            return true;
        }
        return false;
    }

    private static void clearChoices() {
        messageChoiceIndex = 0;
        messageChoiceIds = null;
    }

    private static void updateMessage() {
        if (messageType == -1) {
            return;
        }
        // While opening nothing else runs; then comes the typewriter, then input for the choice
        // types.
        if (animMode != -1) {
            stepAnimation();
        } else if (typewriterEnabled && !isTypewriterDone()) {
            advanceTypewriter();
        } else {
            switch (messageType) {
                case 1:
                case 4:
                    // An interruption resets yes/no to its default.
                    if (GameBase.interrupted) {
                        messageChoice = messageDefaultChoice;
                        break;
                    }
                    if (!isActionPressed(2) && !isActionPressed(3)) {
                        break;
                    }
                    // Either left or right flips between the two choices.
                    messageChoice = ++messageChoice % 2;
                    playSound(51, 1);
                    break;
                case 3:
                    if (isActionPressed(0)) {
                        messageChoiceIndex--;
                        playSound(51, 1);
                    } else if (isActionPressed(1)) {
                        messageChoiceIndex++;
                        playSound(51, 1);
                    }
                    // The list wraps both ways.
                    messageChoiceIndex = (messageChoiceIndex + messageChoiceIds.length) % messageChoiceIds.length;
                    break;
                default:
                    break;
            }
            // messageCloseKey is the key that closes the dialog; messageCloseTimer counts down frames and
            // closes when it reaches zero, while -1 disables it.
            if (messageCloseKey >= 0 || messageCloseTimer >= 0) {
                // A press of the close key closes the box; yes/no boxes play track 45 for choice 0
                // and 26 otherwise.
                if (GameBase.wasPressed(messageCloseKey, messageConsumeKey)) {
                    if (messageType == 1 || messageType == 4) {
                        if (messageChoice == 0) {
                            playSound(45, 1);
                        } else {
                            playSound(26, 1);
                        }
                    }
                    closeMessage();
                }
                // A positive timer counts down once per update and closes the box at zero.
                if (messageCloseTimer > 0 && --messageCloseTimer <= 0) {
                    closeMessage();
                }
            }
        }
        // Modal boxes clear input so the screen below does not see it.
        if ((messageFlags & 0x10000) != 0) {
            updateInput();
        }
    }

    private static void drawMessageBox(Graphics g, int x, int y, int width, int height) {
        if ((messageFlags & 8) != 0) {
            drawFramedBox(g, x, y, width, height, 0, messageBoxColor);
        }
    }

    private static void paintMessage(Graphics g) {
        if (messageType == -1) {
            return;
        }
        short textLines = messageTextLines[0];
        int x = contentX;
        int y = contentY;
        int height = messageBoxHeight;
        int width = messageBoxWidth;
        // While opening, the box grows from its anchor and its contents wait.
        boolean animating = animMode != -1;
        switch (animMode) {
            case 0:
                height = openHeight;
                break;
            case 1:
                width = openWidth;
                break;
            default:
                break;
        }
        // Alignment uses the same MIDP anchor bits as scaleImage.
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
        if (animating) {
            return;
        }
        int top = y;
        y += 10;
        // Hint 12 draws its image at the spot layoutMessage found, 10 px lower.
        if (messageType == 5 && hintCode == 12) {
            y += 10;
            BattleScene.frameSets[7].drawFrame(g, 20, x + 10 + messageImageX + 17, y + messageImageY, 0);
        }
        if (messageIcon != -1) {
            // Frame 0 with variant 1 is swapped once for that variant's frame from settings.
            if (0 == messageIcon && animPhase == 1) {
                messageIcon = settings[animPhase];
            }
            sprites[3].drawFrame(g, messageIcon, x + messageIconX, y - 10 - 3, 0);
        }
        // The heading goes first, centred; the main text follows 20 px below it.
        if (bodyText != null) {
            activeTextBox.setPalette(activeTextBox == dialogMenu ? 2 : 0);
            activeTextBox.drawWrapped(g, bodyText, messageTitleLines, x + (width >> 1), y, 0, -1, 17, -1);
            y += bodyHeight + 20;
        }
        // Type 4 adds a row with text 575, an icon and 'x' with the damage value.
        if (messageType == 4) {
            headerBox.setPalette(0);
            headerBox.drawString(g, getString(575), 50, y, 20);
            sprites[5].drawFrame(g, 109, 130, y, 0);
            headerBox.drawString(g, new StringBuffer().append("x").append(damage).toString(), 160, y, 20);
            y += headerBox.lineGap + 20;
        }
        if (titleText != null) {
            activeBox.setPalette(0);
            // Choice types centre the main text on x 120; other types align it left at x + 10,
            // using anchors TOP|HCENTER and TOP|LEFT.
            activeBox.drawWrapped(g, titleText, messageTextLines, messageType != 4 && messageType != 3 ? x + 10 : 120, y, 0, textLines,
                    0x10 | (messageType != 4 && messageType != 3 ? 4 : 1), typewriterChars);
            activeBox.setPalette(0);
        }
        switch (messageType) {
            case 1:
            case 4: {
                // Choices sit a fifth of the box width left and right of its centre: 40 px each
                // way for a 200 px box.
                int midX = x + (messageBoxWidth >> 1);
                int rowY = y + (messageTextHeight + 20);
                for (int i = 0; i < 2; i++) {
                    int buttonX = i == 0 ? midX - messageBoxWidth / 5 : midX + messageBoxWidth / 5;
                    activeBox.setPalette(activeBox == headerBox ? i == messageChoice ? 1 : 0 : i == messageChoice ? 2 : 0);
                    activeBox.drawString(g, getString(i == 0 ? 57 : 58), buttonX, rowY, 17, -1);
                    activeBox.setPalette(0);
                    if (i == messageChoice) {
                        actors[5].setPosition(buttonX - Sprite2.width / 2 - 2,
                                rowY + (messageLinePitch - activeBox.charHeight >> 1));
                        actors[5].draw(g);
                        actors[5].update();
                    }
                }
                break;
            }
            case 3: {
                int rowY = y + (messageTextHeight + 20);
                for (int i = 0; i < messageChoiceIds.length; i++) {
                    activeBox.setPalette(activeBox == headerBox ? i == messageChoiceIndex ? 1 : 0 : i == messageChoiceIndex ? 2 : 0);
                    activeBox.drawString(g, getString(messageChoiceIds[i]), messageChoiceX, rowY, 20, -1);
                    activeBox.setPalette(0);
                    if (i == messageChoiceIndex) {
                        actors[5].setPosition(messageChoiceX - 15, rowY + (messageLinePitch - activeBox.charHeight >> 1));
                        actors[5].draw(g);
                        actors[5].update();
                    }
                    rowY += messageLinePitch;
                }
                break;
            }
            default:
                break;
        }
        // The corner marker at the bottom right shows that key 5 closes the box.
        if (messageCloseKey == 5) {
            markerSprite.setPosition(x + width, top + height);
            markerSprite.draw(g);
            markerSprite.update();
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
        // Assumes particleLife holds at least 100 entries; entry 0 is then set to 0 and the rest mean
        // unset.
        for (int i = 0; i < 100; i++) {
            particleLife[i] = -1;
        }
        particleLife[0] = 0;
    }

    private static void saveMarks() {
        // One signed byte per entry at 4664, so values outside -128..127 come back changed.
        byte[] data = new byte[particleLife.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) particleLife[i];
        }
        writeArrayAt(4664, data);
    }

    private static void loadMarks() {
        byte[] data = (byte[]) readArrayAt(4664, 0, 100, -1);
        for (int i = 0; i < data.length; i++) {
            particleLife[i] = data[i];
        }
    }

    private static void saveBoard() {
        // Layout: index short at 4764, six bytes from 4766, 64 ints from 4772, and the level byte
        // at 5028, the record's last byte.
        writeShortAt(4764, (short) bonusIndex);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            writeByteAt(offset, (byte) savedIndices[i]);
            offset++;
        }
        int cellOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                writeIntAt(cellOffset, mapTiles[row][col]);
                cellOffset += 4;
            }
        }
        writeByteAt(5028, (byte) bonusLevel);
    }

    private static void loadBoard() {
        bonusIndex = readShortAt(4764);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            savedIndices[i] = readByteAt(offset);
            offset++;
        }
        int cellOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                mapTiles[row][col] = readIntAt(cellOffset);
                cellOffset += 4;
            }
        }
        bonusLevel = readByteAt(5028);
    }

    private static void resetBoard() {
        bonusIndex = -1;
        pathNodes = null;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                mapTiles[row][col] = -1;
            }
        }
        for (int i = 0; i < 6; i++) {
            savedIndices[i] = -1;
        }
        bonusLevel = -1;
    }

    private static void resetInventory() {
        // Slot 0 of record 1, the money tryBuy spends, starts at 100.
        for (int record = 0; record < 2; record++) {
            for (int i = 0; i < 87; i++) {
                inventory2[record][i] = 0;
            }
        }
        inventory2[1][0] = 100;
    }

    private static void saveInventory() {
        // 2 records of 87 ints, 696 bytes from 3968 to 4663.
        writeArrayAt(3968, inventory2);
    }

    private static void loadInventory() {
        // The loaded array replaces the old one.
        inventory2 = (int[][]) readArrayAt(3968, 5, 2, 87);
    }

    static void addScore(int resourceIndex,int amount, boolean playFx){
        addScoreTo(resourceIndex,amount,playFx,1);
    }

    static void addScoreTo(int resourceIndex,int amount, boolean playFx,int recordIndex) {
        // Changing slot 0 of record 1 also sets BattleScene.coins to amount; counts are clamped at
        // 0, and index -1 changes nothing.
        if(recordIndex==1&&resourceIndex==0){BattleScene.coins=amount;}
        if(resourceIndex!=-1)
        inventory2[recordIndex][resourceIndex] = (0 > inventory2[recordIndex][resourceIndex] + amount ? 0 : inventory2[recordIndex][resourceIndex] + amount);

        // Positive rewards play track 39 and show text 238 as a plain message.
        if (playFx && amount > 0) {
            playSound(39, 1);
            showReward(0, resourceIndex, amount);
        }
    }

    static int typeIndex(int id) {
        // Id 4 uses record 0; any other id uses record 1.
        return (id == 4 ? 0 : 1);
    }

    private static void loadIcons() {
        // Reuses sprites already loaded where it can, otherwise loads them.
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
        // Ids under 63 use the first icon set and the rest the second.
        return decorations[id < 63 ? 0 : 1];
    }

    static int toCharCode(int i) {
        // Ids under 63 are their own sequence; 63 and up start at sequence 48, so 63 gives 48 and
        // 70 gives 55.
        return (i < 63 ? i : (i - 63 + 48));
    }

    private static void releaseIcons() {
        decorations = null;
    }

    private static void clearMessageText(){
        rewardMessage =null;
    }

    private static void showReward(int kind, int index, int amount) {
        showRewardMessage(kind,index,amount,false);

    }

    /**
     * Keeps index and amount in selectionStart and selectionEnd, then shows the text as a yes/no
     * box when playFx is set, else as a plain one.
     */
    private static void showRewardMessage(int kind ,int index, int amount, boolean playFx){
        selectionStart=index;
        selectionEnd=amount;
        rewardMessage = rewardText(kind);

        if (playFx) {
            showInfo(rewardMessage);
        } else {
            showMessage(rewardMessage);
        }
    }

    /**
     * Kinds other than 0, 4, 5 and 6 return null, which then makes showMessage close the dialog at
     * once.
     */
    private static String rewardText(int kind){
        String text = null;
        switch (kind) {
            case 0:
                text = formatMessage(238);
                break;
            case 4:
                text = formatMessage(242);
                break;
            case 5:
                text = formatMessage(243);
                break;
            case 6:
                text=formatMessage(557);
                break;

        }
        return text;
    }

    private static void initColumns() {
        // create columns:
        Sprite2.initColumnSets(2);

        // Column set 0 gets 300 and set 1 gets 200.
        for (int i = 0; i < 2; i++) {
            Sprite2.setColumnSet(i, columnCounts[i]);
        }
    }

    /**
     * Draws the map with its view's top left corner at pixel (x, y). frameImage holds the map
     * cells from the view's top left cell on, so it is drawn shifted back by the part of a tile
     * the view starts into, and it is redrawn only when the view reaches another cell. overlayX
     * and overlayY keep that cell, overlayWidth and overlayHeight the map size in cells.
     */
    static void paintView(Graphics g, int x, int y) {
        changeDrawMode(1);
        // Example with 16 px tiles: x 40 is column 2, and the buffer is drawn 8 px left of clipX.
        int col = x / tileStepX;
        int row = y / tileHeight;
        if (needsRebuild || col != overlayX || row != overlayY) {
            frameGraphics.setColor(0);
            frameGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            // Cells past the map's edge stay black.
            for (int j = 0; j < bufferHeight / tileHeight && row + j < overlayHeight; j++) {
                for (int i = 0; i < bufferWidth / tileStepX && col + i < overlayWidth; i++) {
                    gameScene.paintLayer(frameGraphics, (row + j) * overlayWidth + col + i, i * tileStepX,
                            j * tileHeight);
                }
            }
            overlayX = col;
            overlayY = row;
            needsRebuild = false;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(frameImage, clipX - x % tileStepX, clipY - y % tileHeight, Graphics.TOP | Graphics.LEFT);
    }

    static void setTileSize(int width, int height) {
        tileStepX = width;
        tileHeight = height;
        initFrameBuffer();
    }

    static void setViewSize(int cols, int rows) {
        overlayWidth = cols;
        overlayHeight = rows;
        needsRebuild = true;
    }

    static void initFrameBuffer() {
        // buffer size rounded up to whole tiles plus one extra tile
        bufferWidth = (clipWidth + tileStepX + tileStepX - 1) / tileStepX * tileStepX;
        bufferHeight = (clipHeight + tileHeight + tileHeight - 1) / tileHeight * tileHeight;
        frameImage = Image.createImage(bufferWidth, bufferHeight);
        frameGraphics = frameImage.getGraphics();
        needsRebuild = true;
    }

    static void releaseBuffer() {
        frameImage = null;
        frameGraphics = null;
        drawMode = -1;
    }

    /**
     * Mode 0 is the background of paintBackground, mode 1 the map of paintView. A new mode redraws
     * the buffer, which is made again after releaseBuffer.
     */
    static void changeDrawMode(int mode) {
        if (frameImage == null) {
            initFrameBuffer();
        }
        if (drawMode != mode) {
            drawMode = mode;
            needsRebuild = true;
        }
    }

    // The background moves one pixel up and left per frame, wrapping within one tile.
    static void decrementScroll() {
        overlayOffsetX = (overlayOffsetX + 1) % tileStepX;
        overlayOffsetY = (overlayOffsetY + 1) % tileHeight;
    }

    /**
     * The background of the menus, loading pages, dialogs and booth prompts: frame 0 of sprites[7]
     * in every tile of the buffer, shifted by the decrementScroll offset when scrolled is set.
     */
    static void paintBackground(Graphics g, boolean scrolled) {
        // Fills the buffer with frame 0 of sprites[7], tile by tile.
        if (needsRebuild) {
            for (int y = 0; y < bufferHeight; y += tileHeight) {
                for (int x = 0; x < bufferWidth; x += tileStepX) {
                    sprites[7].drawFrame(frameGraphics, 0, x, y, 0);
                }
            }
            needsRebuild = false;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.drawImage(frameImage, clipX - (scrolled ? overlayOffsetX : 0), clipY - (scrolled ? overlayOffsetY : 0),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The ticker line under a booth's name on the map: the help page whose keyMap row holds that
     * name, or null when the booth has none.
     */
    static String describeRow(int level, int type) {
        int name = BattleScene.mapResultCode(level, type);
        for (int i = 0; i < keyMap.length; i++) {
            if (keyMap[i][0] == name) {
                return getString(keyMap[i][1]);
            }
        }
        return null;
    }

    // updateLevelState and updateHover, which follow, read only what the booth's start set.
    static void computeScore() {
    }

    // updateSelection reads the list's keys itself; nothing else runs each frame.
    private static void updateMenuInput() {
    }

    // Leaves the ending screen the way updateBlocked leaves the map: a fade, then the main menu.
    private static void handleSelect() {
        pendingAction = 2;
        initFade(computeSelection());
        queueScreen(13, 2);
    }

    /**
     * Opens the debug menu (sub-screen 2) once the keys of debugKeySequence[0] (*, 1, 9, 7, 3) are
     * pressed in order; any other key starts the count again.
     */
    private static boolean checkToggle() {
        // Any key that is not the next expected one resets the progress to 0.
        int key = GameBase.lastKey();
        if (key == -1) {
            return false;
        }
        if (key != debugKeySequence[0][debugKeyProgress[0]]) {
            debugKeyProgress[0] = 0;
            return false;
        }
        // Only after all five keys in order does it open the debug overlay and set isLocked.
        if (++debugKeyProgress[0] < debugKeySequence[0].length) {
            return false;
        }
        debugKeyProgress[0] = 0;
        isLocked = true;
        defenderId = 2;
        return true;
    }

    /**
     * Up and down move debugSelection, left and right change its value, which goes to the field its
     * label names (Player Gender, Ignore Locked, Hard Mode Available); the others are read from
     * debugValues. The right soft key closes the menu.
     */
    private static void handleInput() {
        if (isActionPressed(0) && debugSelection > 0) {
            debugSelection--;
        } else if (isActionPressed(1) && debugSelection < debugLabels.length - 1) {
            debugSelection++;
        } else if (isActionPressed(2) || isActionPressed(3)) {
            int value = debugValues[debugSelection] += isActionPressed(2) ? -1 : 1;
            switch (debugSelection) {
                case 0:
                    playerGender = value;
                    break;
                case 9:
                    isOptionsOpen = value != 0;
                    break;
                case 10:
                    cancelAvailable = value != 0;
                    break;
            }
        } else if (isActionPressed(6)) {
            defenderId = -1;
            updateInput();
        }
    }

    private static void paintDebugMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Each row shows its label and value, 25 px apart from y 20.
        for (int i = 0; i < debugLabels.length; i++) {
            bodyBox.setPalette(i == debugSelection ? 1 : 0);
            bodyBox.drawString(g, debugLabels[i] + ": " + debugValues[i], 10, 20 + i * 25, Graphics.TOP | Graphics.LEFT);
        }
        bodyBox.setPalette(0);
    }

    // Nothing queues screen 11.
    private static void handleAction() {
    }

    private static void paintInfo(Graphics g) {
    }

    // Menu entries 41 and 667 lead nowhere; they go back to the menu list.
    private static void startGame2() {
        queueScreen(5, 0);
    }

    private static void endGame() {
        queueScreen(5, 0);
    }
}
