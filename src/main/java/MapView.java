/*
 * Loads a tiled map and one level's actor records from packed resource entries, and derives a
 * per-cell grid from layer colours and prop bounds. Each frame it recomputes which actors are near
 * the view, moves the focus actor between map nodes, and sets an 8.8 fixed-point scroll from which
 * the whole-pixel view origin is taken. Painting draws the background through
 * GameScreen.paintView, then the actors sorted by layer and position, then the marker. The
 * constructor only stores the map entry list and level record index. initLayout must run before
 * update or paint, and loadLayers must come before loadLevel. Most decisions read or write static
 * GameScreen state (current level, unlocked node, input and the scene request fields).
 */
import javax.microedition.lcdui.Graphics;

final class MapView {
    /**
     * Whole-pixel top left of the view, always taken from scrollX and scrollY by dropping their
     * low 8 bits in updateScroll.
     */
    int offsetX = 0;
    int offsetY = 0;
    /**
     * The same view origin in 8.8 fixed point; a pixel value of 100 is stored as 25600.
     */
    int scrollX = 0;
    int scrollY = 0;
    /**
     * One base entry index per layer in resource "/27"; entries base, base+1 and base+2 hold the
     * map size, per-cell frame ids and per-cell draw flags.
     */
    int[] mapData = null;
    /**
     * Reused output buffer for clampPosition, written on every scroll update.
     */
    int[] scratchPos = new int[2];
    private Sprite2[] tileSets;
    /**
     * Per layer, one frame id per cell in row-major order; 255 marks an empty cell in that layer.
     */
    private byte[][] frameIds;
    /**
     * Per layer, maps a frame id to a colour code; buildWalkGrid tests that code against 16.
     */
    private byte[][] colorMaps;
    private byte[][] frameFlags;
    public int tileWidth;
    public int tileHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public int mapCols;
    public int mapRows;
    private int layerCount;
    /**
     * One byte per cell, row-major, holding only 0 or 1; prop bounds from parseLevel set cells to
     * 1, and findFreePosition only accepts a cell holding 0.
     */
    public byte[] walkGrid = null;
    int levelIndex = -1;
    /**
     * Filled from index 0 in record order; the first null ends the list for actorIndexById and the
     * second pass of parseLevel.
     */
    Sprite actors[] = null;
    /**
     * Indices into actors in paint order, re-sorted on every paint; stays null when the level has
     * no typed records.
     */
    int visibleOrder[] = null;
    boolean[] visible = null;
    /**
     * Height of each actor's rect when parsed, used to place slot sprites and loot icons above the
     * actor.
     */
    int[] actorHeights = null;
    Sprite selector = null;
    Sprite marker = null;
    int markerCol = -1;
    int markerRow = -1;
    /**
     * Two sets of ten overlay sprites; slotFrames picks which sprite of a set is drawn over a
     * given actor.
     */
    Sprite slotSprites[][];
    /**
     * Per set, per actor index, -1 means no overlay; slotKeys and slotFrames use the same -1
     * default.
     */
    byte[][] slotActors;
    int[][] slotKeys;
    byte[][] slotFrames;
    int followedId = -1;
    /**
     * Per level, up to ten hotspot ids that pickQueued chooses from; only the current level's row
     * is allocated, and only in state 8.
     */
    int[][] queuedIds;
    /**
     * Node id whose sequence updateAutoPlay switches after all orderedIds are handled; -1 when
     * none.
     */
    int pendingId = -1;
    int[] orderedIds;
    /**
     * Calls left before updateAutoPlay takes its next step; each step resets it to 8.
     */
    int cooldown = 0;
    /**
     * effectTime is divided by this to get the revealed share of the effect frame; effectTime 600
     * reveals half its height.
     */
    static final int SCALE_DENOM = 1200;
    /**
     * Idle calls the focus actor spends on its first idle frame after moving before
     * updateActorAnim switches to the second.
     */
    static final int HOLD_TICKS = 100;
    int effectFrame = -1;
    int effectTime = -1;
    Sprite focusActor = null;
    Sprite targetActor = null;
    // 12 while the focus actor travels between map nodes
    int mode = -1;
    boolean interactive = true;
    /**
     * Starts very large so the focus actor keeps its first idle frame until it has moved once and
     * the timer is reset to HOLD_TICKS.
     */
    int holdTimer = 268435455;
    /**
     * In map kind 6, the actor with this id flashes and gets the selector or loot icon.
     */
    int blockedId = -1;
    /**
     * Must be -1 for slot set 0 and the selector to be painted.
     */
    int hiddenId = -1;

    public MapView() {
    }

    public MapView(int[] data, int levelIndex, int extra) {
        this(data, levelIndex, extra, false);
    }

    /**
     * Only the entry list and record index are kept; nothing is read until initLayout runs.
     */
    private MapView(int[] data, int levelIndex, int count, boolean nt) {
        mapData = data;
        this.levelIndex = levelIndex;
    }

    /**
     * All per-frame logic goes through updateVisibility; with no level loaded it returns at once.
     */
    final void update() {
        updateVisibility();
    }

    /**
     * Background first, then actors and marker on top of it.
     */
    final void paint(Graphics g) {
        paintBackground(g);
        paintAll(g);
    }

    private void paintBackground(Graphics g) {
        GameScreen.paintView(g, offsetX, offsetY);
    }

    // x and y are whole pixels; the scroll keeps them in 8.8 fixed point.
    final void setView(int x, int y) {
        // Offset and scroll are written together so the next updateScroll starts from the same
        // origin.
        offsetX = x;
        offsetY = y;
        scrollX = x << 8;
        scrollY = y << 8;
    }

    /**
     * The layers come first: loadLevel needs the walk grid and the map size they set.
     */
    final void initLayout() {
        loadLayers(layerTileSets(GameScreen.currentStage), layerPaletteMaps(GameScreen.currentStage));
        loadLevel();
    }

    /**
     * Layers come in groups of three: allocLayers sizes the per-layer arrays by mapData.length,
     * but setTileLayers replaces tileSets and colorMaps with the passed three-element arrays, so
     * mapData must list no more than three layers.
     */
    final void loadLayers(Sprite2[] layers,
                          byte[][] colorMaps) {
        // No entry list leaves all layer fields null and walkGrid unbuilt.
        if (mapData == null) {
            return;
        }
        allocLayers(mapData.length);
        setTileLayers(layers, colorMaps);
        int i = mapData.length;
        for (int j = 0; j < i; j++) {
            // The resource is opened and closed around each layer's three reads.
            GameBase.openResource("/27");
            int baseEntry = mapData[j];
            // Each layer overwrites mapCols and mapRows, so the last layer's size is the one used;
            // readMapSize also needs tileWidth, which setTileLayers already set.
            readMapSize(GameBase.readEntry(baseEntry));
            setLayerFrames(GameBase.readEntry(baseEntry + 1), GameBase.readEntry(baseEntry + 2), j);
            GameBase.closeResource();
        }
        // The grid can only be built after every layer's frame ids are stored.
        GameScreen.setTileSize(tileWidth, tileHeight);
        GameScreen.setViewSize(mapCols, mapRows);
        buildWalkGrid();
    }

    /**
     * Each stage owns three consecutive tile sets in GameScreen.particles; stage 2 uses indices 6,
     * 7 and 8.
     */
    static Sprite2[] layerTileSets(int offset) {
        Sprite2[] tiles = new Sprite2[3];
        for (int j = 0; j < 3; j++) {
            tiles[j] = GameScreen.particles[0 + offset * 3 + j];
        }
        return tiles;
    }

    /**
     * Same three-per-stage layout as layerTileSets, taken from GameScreen.chunkData.
     */
    static byte[][] layerPaletteMaps(int offset) {
        byte[][] maps = new byte[3][];
        for (int j = 0; j < 3; j++) {
            maps[j] = GameScreen.chunkData[0 + offset * 3 + j];
        }
        return maps;
    }

    /**
     * Every stage's view starts at the map's top left corner; loadLevel then centres it on the
     * focus actor.
     */
    static int startX(int stage) {
        return 0;
    }

    /**
     * Like startX, every stage starts at the top edge.
     */
    static int startY(int stage) {
        return 0;
    }

    /**
     * While input is enabled the view follows the focus actor; otherwise it follows the actor
     * whose id is followedId. With neither, the last scroll stays.
     */
    private void updateScroll() {
        if (focusActor != null && interactive) {
            clampPosition(focusActor, scratchPos);
            scrollX = scratchPos[0];
            scrollY = scratchPos[1];
        } else if (followedId != -1) {
            clampPositionById(followedId, scratchPos);
            scrollX = scratchPos[0];
            scrollY = scratchPos[1];
        }
        // Dropping the low byte rounds down to whole pixels: scrollX 25700 gives offsetX 100.
        offsetX = scrollX >> 8;
        offsetY = scrollY >> 8;
    }

    // centres a 240x320 view on the actor, kept inside the map (8.8 fixed point)
    private void clampPosition(Sprite actor, int[] out) {
        // 30720 is 120 pixels and 40960 is 160 pixels in 8.8, half of the 240 by 320 view. An
        // actor at pixel x 900 on a 1000-pixel map gives 199680, above the limit (1000 - 240) << 8
        // = 194560, so the view stops at 194560; an actor at x 50 gives a negative value, clamped
        // to 0.
        int tX = actor.offsetX - 30720;
        int tY = actor.offsetY - 40960;
        int cX = tX > (mapPixelWidth - 240) << 8 ? (mapPixelWidth - 240) << 8 : tX < 0 ? 0 : tX;
        int cY = tY > (mapPixelHeight - 320) << 8 ? (mapPixelHeight - 320) << 8 : tY < 0 ? 0 : tY;
        out[0] = cX;
        out[1] = cY;
    }

    /**
     * The id must belong to a loaded actor, since the index from actorIndexById is used directly.
     */
    private void clampPositionById(int id, int[] out) {
        clampPosition(actors[actorIndexById(id)], out);
    }

    /**
     * layerCount drives every per-layer loop, including buildWalkGrid and paintLayer.
     */
    private void allocLayers(int count) {
        tileSets = new Sprite2[count];
        colorMaps = new byte[count][];
        frameIds = new byte[count][];
        frameFlags = new byte[count][];
        layerCount = count;
    }

    private void setTileLayers(Sprite2[] layers,
                               byte[][] colorMap) {
        tileSets = layers;
        colorMaps = colorMap;
        // Tile size comes from frame 0 of the first layer's tile set, so all layers share one
        // grid.
        tileWidth = tileSets[0].getFrameWidth(0);
        tileHeight = tileSets[0].getFrameHeight(0);
    }

    private void readMapSize(byte[] data) {
        // Two little-endian 16-bit counts: bytes 40 and 1 give 40 + 256 = 296 columns.
        mapCols = (data[0] & 255) + ((data[1] & 255) << 8);
        mapRows = (data[2] & 255) + ((data[3] & 255) << 8);
        mapPixelWidth = tileWidth * mapCols;
        mapPixelHeight = tileHeight * mapRows;
    }

    private void setLayerFrames(byte[] frameData,
                                byte[] flags, int layer) {
        frameIds[layer] = frameData;
        frameFlags[layer] = flags;
    }

    /**
     * For each cell, the last layer whose frame is not empty decides the colour. A colour of 16
     * gives 1 and anything else gives 0, so a cell with colour 16 on layer 0 and colour 3 on layer
     * 1 stores 0. A cell with no frame in any layer keeps colour 0.
     */
    private void buildWalkGrid() {
        walkGrid = new byte[mapCols * mapRows];
        for (int i = 0; i < mapCols * mapRows; i++) {
            byte color = 0;
            for (int j = 0; j < layerCount; j++) {
                int id;
                if ((id = frameIds[j][i] & 255) != 255) {
                    color = colorMaps[j][id];
                }
            }
            if (color == 16) {
                walkGrid[i] = 1;
            } else {
                walkGrid[i] = 0;
            }
        }
    }

    /**
     * rect is x, y, width, height in pixels, and every cell it touches is set to 1, end edge
     * included. With 16-pixel tiles, x 20 and width 12 cover columns 1 to 2, since 32 / 16 = 2. An
     * empty rect sets nothing, and cells outside the map are skipped.
     */
    private void markWalkable(int[] rect) {
        int rectX = rect[0];
        int rectY = rect[1];
        int rectW = rect[2];
        int rectH = rect[3];
        if (rectW == 0 || rectH == 0) {
            return;
        }
        for (int row = rectY / tileHeight; row <= (rectY + rectH) / tileHeight; row++) {
            for (int col = rectX / tileWidth; col <= (rectX + rectW) / tileWidth; col++) {
                if (row >= 0 && row < mapRows && col >= 0 && col < mapCols) {
                    walkGrid[row * mapCols + col] = 1;
                }
            }
        }
    }

    private boolean isWalkable(int x, int y) {
        // No bounds check: x and y must lie inside the map in pixels.
        int idx = y / tileHeight * mapCols + x / tileWidth;
        if (walkGrid[idx] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Layers are drawn from index 0 upward so later layers cover earlier ones; empty cells (255)
     * are skipped and each cell's own flag byte goes to drawFrame.
     */
    final void paintLayer(Graphics g, int idx, int x, int y) {
        for (int i = 0; i < layerCount; i++) {
            int frame;
            if ((frame = frameIds[i][idx] & 255) != 255) {
                tileSets[i].drawFrame(g, frame, x, y,
                        frameFlags[i][idx]);
            }
        }
    }

    final void loadLevel() {
        // Without a record index, actors stays null and updateVisibility and painting do nothing.
        if (levelIndex == -1) {
            return;
        }
        // Actor and slot arrays must exist before parseLevel fills them.
        initActorArrays();
        initSlots();
        GameBase.openResource("/28");
        parseLevel(GameBase.readEntry(levelIndex));
        GameBase.closeResource();
        // The selector is shared by all actors and only drawn in map kind 6.
        selector = new Sprite(GameScreen.sprites[5],
                0, 0, 0);
        selector.setSequence(10, -1);
    }

    private void initActorArrays() {
        // Fixed capacity of 400 actors, matching the 400-entry slot tables in initSlots.
        actors = new Sprite[400];
        actorHeights = new int[400];
        visible = new boolean[400];
        marker = new Sprite(GameScreen.sprites[5],
                0, 0, 0);
        // Only state 8 gets a queue row, for the current level, filled with -1; parseLevel only
        // calls addQueued in that state.
        if (GameScreen.currentState == 8) {
            queuedIds = new int[5][];
            queuedIds[GameScreen.currentLevel] = new int[10];
            for (int i = 0; i < 10; i++) {
                queuedIds[GameScreen.currentLevel][i] = -1;
            }
        }
        pendingId = -1;
        orderedIds = new int[10];
        for (int j = 0; j < 10; j++) {
            orderedIds[j] = -1;
        }
    }

    /**
     * Each record is an unsigned type byte, three shorts (id, x, y), one ignored byte, then fields
     * that depend on the type. extra[0] holds the type, extra[1] the id, and extra[2] and extra[3]
     * the pixel position. A second pass then sets each actor's starting state and fills the draw
     * order.
     */
    private void parseLevel(byte[] data) {
        Object obj = null;
        int l = 0;
        int actorCount = 0;
        int typedCount = 0;
        int[] buf = new int[4];
        DataStream stream = new DataStream(data, false);
        while (!stream.isAtEnd()) {
            // buf is cleared for every record so a type that skips getBoundsAt leaves no stale
            // rect.
            GameScreen.clearRect(buf);
            int typeCode = stream.readUByte();
            // frameSet starts null; only the typed cases pick one through tileFor.
            Sprite actor = new Sprite((Sprite2) obj, 0, 0);
            // The extra array is sized by type so it covers every slot its case writes, for
            // example 18 slots for type 11.
            actor.allocExtra(spriteSizeForType(typeCode));
            actor.setExtra(0, typeCode);
            actor.setExtra(1, stream.readShort());
            actor.setExtra(2, stream.readShort());
            actor.setExtra(3, stream.readShort());
            // Position is stored both as pixels and as an 8.8 offset; 10 pixels becomes 2560.
            actor.setPosition(actor.extra[2], actor.extra[3]);
            actor.setOffset(actor.extra[2] << 8, actor.extra[3] << 8);
            stream.readUByte();
            int kind;
            // Codes 51 and up become 65535 and fall to the default case, so only the id and
            // position are read for them.
            switch (kind = clampOpcode(typeCode)) {
                case 1:
                    // Type 1 layout: two sprite variant and sequence pairs, a 32-bit flag word,
                    // the draw layer byte, then two shorts kept in extra[10] and extra[11];
                    // moveTowardTarget uses extra[11] as the step size.
                    actor.setExtra(4, stream.readByte());
                    actor.setExtra(5, stream.readShort());
                    actor.setExtra(6, stream.readByte());
                    actor.setExtra(7, stream.readShort());
                    actor.setExtra(8, stream.readInt());
                    actor.setExtra(9, stream.readByte());
                    actor.setExtra(10, stream.readShort());
                    actor.setExtra(11, stream.readShort());
                    actor.type = 0;
                    // Two alternative sprite and sequence pairs. GameScreen.isSelectedFirst picks
                    // extra[4]/[5], otherwise extra[6]/[7].
                    actor.frameSet = (GameScreen.isSelectedFirst() ? tileFor(actor.extra[0], actor.extra[4])
                            : tileFor(actor.extra[0], actor.extra[6]));
                    actor.loopSequence(GameScreen.isSelectedFirst() ? actor.extra[5]
                            : actor.extra[7]);
                    actor.setFlags(actor.extra[8]);
                    // counter is the primary key in sortActorsByLayer, so it sets the draw layer.
                    actor.counter = actor.extra[9];
                    typedCount++;
                    break;
                case 2:
                case 5:
                case 6:
                case 9:
                case 10:
                    // Shared layout: sprite variant, sequence, 32-bit flags, draw layer.
                    actor.setExtra(4, stream.readByte());
                    actor.setExtra(5, stream.readByte());
                    actor.setExtra(6, stream.readInt());
                    actor.setExtra(7, stream.readByte());
                    actor.type = 0;
                    actor.frameSet = tileFor(actor.extra[0], actor.extra[4]);
                    actor.loopSequence(actor.extra[5]);
                    actor.setFlags(actor.extra[6]);
                    actor.counter = actor.extra[7];
                    // Except for type 9, the actor's bounds at its pixel position set map cells to
                    // 1, so findFreePosition later keeps away from them. This relies on walkGrid
                    // already being built by loadLayers.
                    if (kind != 9) {
                        actor.getBoundsAt(buf,
                                0,
                                actor.extra[2],
                                actor.extra[3]);
                        markWalkable(buf);
                    }
                    typedCount++;
                    break;
                case 11:
                    // Type 11 adds six bytes and four shorts; handleArrival copies extra[9] to
                    // extra[17] into GameScreen when this hotspot is entered.
                    actor.setExtra(4, stream.readByte());
                    actor.setExtra(5, stream.readByte());
                    actor.setExtra(6, stream.readInt());
                    actor.setExtra(7, stream.readByte());
                    actor.setExtra(8, stream.readByte());
                    actor.setExtra(9, stream.readByte());
                    actor.setExtra(10, stream.readByte());
                    actor.setExtra(11, stream.readByte());
                    actor.setExtra(12, stream.readByte());
                    actor.setExtra(13, stream.readByte());
                    actor.setExtra(14, stream.readShort());
                    actor.setExtra(15, stream.readShort());
                    actor.setExtra(16, stream.readShort());
                    actor.setExtra(17, stream.readShort());
                    actor.type = 0;
                    actor.frameSet = tileFor(actor.extra[0], actor.extra[4]);
                    actor.loopSequence(actor.extra[5]);
                    actor.setFlags(actor.extra[6]);
                    actor.counter = actor.extra[7];
                    // extra[8] of 0 or less registers this hotspot as a level entry once. A
                    // positive extra[8] is reset to 0 when the entry already exists, so canUse
                    // reads both cases the same way.
                    if (actor.extra[8] <= 0) {
                        if (!GameScreen.hasLevelEntry(GameScreen.currentLevel, actor.extra[1])) {
                            GameScreen.addLevelEntry(GameScreen.currentLevel, actor.extra[1]);
                        }
                    } else if (GameScreen.hasLevelEntry(GameScreen.currentLevel, actor.extra[1])) {
                        actor.setExtra(8, 0);
                    }
                    if (GameScreen.currentState == 8) {
                        // Queues extra[9] as a choice for pickQueued; addQueued ignores -1, -2 and
                        // repeats.
                        addQueued(GameScreen.currentLevel, actor.extra[9]);
                    }
                    typedCount++;
                    break;
                case 12:
                    // Type 12 map node: extra[8] level and extra[9] hotspot id, extra[10] to
                    // extra[13] the neighbour node ids for up, down, left and right, and extra[14]
                    // and extra[15] the description pair.
                    actor.setExtra(4, stream.readByte());
                    actor.setExtra(5, stream.readByte());
                    actor.setExtra(6, stream.readInt());
                    actor.setExtra(7, stream.readByte());
                    actor.setExtra(8, stream.readByte());
                    actor.setExtra(9, stream.readShort());
                    actor.setExtra(10, stream.readShort());
                    actor.setExtra(11, stream.readShort());
                    actor.setExtra(12, stream.readShort());
                    actor.setExtra(13, stream.readShort());
                    actor.setExtra(14, stream.readByte());
                    actor.setExtra(15, stream.readByte());
                    actor.type = 0;
                    actor.frameSet = tileFor(actor.extra[0], actor.extra[4]);
                    actor.loopSequence(actor.extra[5]);
                    actor.setFlags(actor.extra[6]);
                    actor.counter = actor.extra[7];
                    typedCount++;
                    break;
                case 13:
                    // Type 13 keeps a level in extra[8] and a node in extra[9], checked later
                    // against the unlocked node.
                    actor.setExtra(4, stream.readByte());
                    actor.setExtra(5, stream.readByte());
                    actor.setExtra(6, stream.readInt());
                    actor.setExtra(7, stream.readByte());
                    actor.setExtra(8, stream.readByte());
                    actor.setExtra(9, stream.readShort());
                    actor.type = 0;
                    actor.frameSet = tileFor(actor.extra[0], actor.extra[4]);
                    actor.loopSequence(actor.extra[5]);
                    actor.setFlags(actor.extra[6]);
                    actor.counter = actor.extra[7];
                    typedCount++;
                    break;
                default:
                    break;
            }
            // Every record is stored, including those handled by the default case.
            actors[actorCount] = actor;
            actorCount++;
        }
        stream.close();
        // typedCount counts the records handled by the typed cases. With none, the draw order stays
        // null and nothing is painted.
        if (typedCount == 0) {
            return;
        }
        visibleOrder = new int[typedCount];
        int count = 0;
        // The shared GameScreen buffer is overwritten by each getRect call below.
        int[] rect = GameScreen.pointBuffer;
        for (int index = 0; actors[index] != null; index++) {
            int type;
            // A type 7 actor with a positive extra[9] is placed at random inside an area: the
            // whole map when extra[10] is -1, otherwise the extra rect of the actor with id
            // extra[10], turned from 8.8 into pixels.
            if ((type = actors[index].extra[0]) == 7 && actors[index].extra[9] > 0) {
                int[] area = new int[4];
                if (actors[index].extra[10] == -1) {
                    area[0] = 0;
                    area[1] = 0;
                    area[2] = mapPixelWidth;
                    area[3] = mapPixelHeight;
                } else {
                    Sprite actor
                            = actors[actorIndexById(actors[index].extra[10])];
                    actor.getExtraRect(area);
                    for (int side = 0; side < 4; side++) {
                        area[side] >>= 8;
                    }
                }
                findFreePosition(actors[index], area);
            } else if (type != 1 && type != 3 && type != 8) {
                // A node that is the newly unlocked one, or cannot be used, starts on sequence 0.
                // The unlocked one is remembered in pendingId so updateAutoPlay later switches it
                // to 1 + currentLevel; every other node gets that value now.
                if (type == 12) {
                    int level = actors[index].extra[8];
                    int node = actors[index].extra[9];
                    if (level == GameScreen.unlockedLevel && node == GameScreen.unlockedNode || !canUse(level, node)) {
                        if (level == GameScreen.unlockedLevel && node == GameScreen.unlockedNode) {
                            pendingId = actors[index].extra[1];
                        }
                        actors[index].setSequence(0, -1);
                    } else {
                        actors[index].setSequence(1 + GameScreen.currentLevel,
                                -1);
                    }
                } else if (type == 13) {
                    int level = actors[index].extra[8];
                    int node = actors[index].extra[9];
                    if (level == GameScreen.unlockedLevel && node == GameScreen.unlockedNode || !canUse(level, node)) {
                        if (level == GameScreen.unlockedLevel && node == GameScreen.unlockedNode) {
                            // The unlocked node's id goes into the first free orderedIds slot so
                            // updateAutoPlay can switch it on later.
                            for (int slot = 0; slot < 10;
                                 slot++) {
                                if (orderedIds[slot] == -1) {
                                    orderedIds[slot] = actors[index].extra[1];
                                    break;
                                }
                            }
                        }
                        // Sequences come in even and odd pairs; rounding down to even then adding
                        // 0 or 1 picks the off or on state, so sequence 5 becomes 4 or stays 5.
                        actors[index].setSequence(actors[index].sequence / 2 * 2 + 0, -1);
                    } else {
                        actors[index].setSequence(actors[index].sequence / 2 * 2 + 1, -1);
                    }
                } else if (type == 11) {
                    // A type 11 hotspot is always checked against the current level with its own
                    // id as the node.
                    int level = GameScreen.currentLevel;
                    int node = actors[index].extra[1];
                    if (level == GameScreen.unlockedLevel && node == GameScreen.unlockedNode || !canUse(level, node)) {
                        actors[index].setSequence(actors[index].sequence / 2 * 2 + 0, -1);
                    } else {
                        actors[index].setSequence(actors[index].sequence / 2 * 2 + 1, -1);
                    }
                }
            } else if (type == 1) {
                focusActor = actors[index];
                int anim;
                if ((anim = focusActor.sequence) >= 0
                        && anim <= 11) {
                    focusActor.moveDir = anim % 4;
                }
                switch (GameScreen.currentState) {
                    case 8:
                        // GameScreen.fadeInTimer holds the id of the node to stand on after a level
                        // switch. The focus actor is moved onto it before the scroll is computed.
                        if (GameScreen.currentLevel != -1 && GameScreen.fadeInTimer != -1) {
                            targetActor = actors[actorIndexById(GameScreen.fadeInTimer)];
                            setFocusPosition(targetActor.offsetX, targetActor.offsetY);
                        }
                        // Mode 12 lets updateTravel move the focus actor toward targetActor.
                        mode = 12;
                        break;
                    default:
                        break;
                }
                // The first scroll is computed here so the view starts centred on the focus actor;
                // interactive is still true at this point.
                updateScroll();
            }
            // Types 0 to 13 enter the draw order with their rect height; other codes, including
            // 65535, are stored but never painted or updated.
            if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6
                    || type == 7 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12
                    || type == 13) {
                actors[index].getRect(rect);
                actorHeights[index] = rect[3] - rect[1];
                visibleOrder[count] = index;
                count++;
            }
        }
    }

    private void updateVisibility() {
        // No level loaded: visibility, travel and scroll are skipped.
        if (actors == null) {
            return;
        }
        updateAutoPlay();
        int[] rect = new int[4];
        // updateVisibility calls into focusActor here, so a level is expected to contain a type 1
        // record.
        focusActor.getScaledBounds(rect, 0);
        Object obj = null;
        for (int j = 0; j < actors.length; j++) {
            Sprite actor;
            // Flag bit 31 hides an actor unless it is type 8; other actors are marked visible when
            // near the view.
            if ((actor = actors[j]) == null
                    || actor.hasFlag(-2147483648)
                    && actor.extra[0] != 8) {
                visible[j] = false;
            } else {
                visible[j] = !isOutOfView(actor);
            }
        }
        // Travel runs before the scroll so the view uses this frame's focus position.
        updateTravel();
        updateScroll();
    }

    private void updateAutoPlay() {
        // interactive is worked out again on every call; a GameScreen state flag turns input off
        // without starting the scripted reveal.
        interactive = true;
        if (GameScreen.hasStateFlag()) {
            interactive = false;
            return;
        }
        // The reveal runs only when difficulty is 4 and firstEntry is still false, and it ends by
        // setting firstEntry.
        if (GameScreen.difficulty != 4 || GameScreen.firstEntry) {
            return;
        }
        interactive = false;
        if (GameScreen.isSelectedFirst()) {
        }
        focusActor.setSequence(33, -1);
        for (int i = 0; i < 10; i++) {
            if (orderedIds[i] != -1) {
                // One step fires each time the countdown is found at 0 or below, then it restarts
                // at 8, so steps are nine calls apart. The early return handles orderedIds one
                // slot at a time, in slot order, before pendingId.
                if (cooldown-- <= 0) {
                    Sprite actor
                            = actors[actorIndexById(orderedIds[i])];
                    actor.setSequence(actor.sequence / 2 * 2 + 1, -1);
                    orderedIds[i] = -1;
                    cooldown = 8;
                }
                return;
            }
        }
        if (pendingId != -1) {
            if (cooldown-- <= 0) {
                Sprite actor
                        = actors[actorIndexById(pendingId)];
                actor.setSequence(1 + GameScreen.currentLevel,
                        -1);
                // GameScreen.unlockedNode is used as an actor id here, so the unlocked node's own
                // actor is switched to its odd sequence too.
                if (GameScreen.unlockedLevel == GameScreen.currentLevel) {
                    Sprite actor2
                            = actors[actorIndexById(GameScreen.unlockedNode)];
                    actor2.setSequence(actor2.sequence / 2 * 2 + 1, -1);
                }
                pendingId = -1;
                cooldown = 8;
            }
            return;
        }
        // After the last step, the reveal ends and the focus actor goes back to the sequence
        // stored in extra[5].
        if (cooldown-- <= 0) {
            GameScreen.firstEntry = true;
            focusActor.setSequence(focusActor.extra[5], -1);
        }
    }

    private void paintAll(Graphics graphics) {
        paintActorsAt(graphics, offsetX, offsetY);
        paintMarker(graphics);
    }

    /**
     * Returns a palette code for paintActor: 0 for none, a positive code applied on every frame,
     * or a negative code flashed. In map kind 6, the blocked actor of types 0, 4, 5 or 6 flashes
     * palette 1. In map kind 13, a type 11 hotspot on an even sequence uses palette 2, and the
     * hotspot of the node the focus actor stands on flashes.
     */
    private int actorBlockFlag(int type, int id) {
        if (GameScreen.mapKind == 6) {
            if (id == blockedId && (type == 0 || type == 6 || type == 5 || type == 4)) {
                return -1;
            }
        } else if (GameScreen.mapKind == 13 && type == 11) {
            if (actors[actorIndexById(id)].sequence % 2 == 0) {
                return 2;
            }
            if (targetActor != null && GameScreen.currentLevel == targetActor.extra[8] && id == targetActor.extra[9] && focusActor.offsetX == targetActor.offsetX && focusActor.offsetY == targetActor.offsetY) {
                return -1;
            }
            return 0;
        }
        return 0;
    }

    private static void paintActor(Graphics g, Sprite actor, int x, int y, int block) {
        // A negative block flashes palette -block on 8 of every 15 frames (remainders 8 to 14),
        // and only while GameScreen.isSubScreen(-1) holds. A positive one is applied on every frame.
        if (block != 0
                && (block < 0 && GameBase.frameCount % 15 > 7 && GameScreen.isSubScreen(-1) || block > 0)) {
            actor.frameSet.setPalette(block < 0 ? -block : block);
        }
        actor.drawAt(g, x, y);
        // Frame sets are shared GameScreen sprites, so the palette is reset to 0 after each draw.
        actor.frameSet.setPalette(0);
    }

    private void paintActorsAt(Graphics g, int x, int y) {
        // No typed records in the level leaves nothing to draw or update.
        if (visibleOrder == null) {
            return;
        }
        sortActorsByLayer();
        for (int i = 0; i < visibleOrder.length; i++) {
            int actorIndex = visibleOrder[i];
            Sprite actor;
            // Flag bit 23 and flag bit 31 both skip drawing, as does being far from the view.
            if (!(actor = actors[actorIndex]).hasFlag(8388608)
                    && !actor.hasFlag(-2147483648)
                    && visible[actorIndex]) {
                int type = actor.extra[0];
                int actorId = actor.extra[1];
                if (type == 1
                        || type == 3
                        || type == 8) {
                    // Types 1, 3 and 8 get frame 0 of bullets[12] drawn first at their own map
                    // position relative to the view, so the actor is drawn over it.
                    int x2 = actor.offsetX >> 8;
                    int y2 = actor.offsetY >> 8;
                    GameScreen.bullets[12].drawFrame(g,
                            0, x2 - x,
                            y2 - y, 0);
                }
                actor.snapToOffset();
                paintActor(g, actor, x, y, actorBlockFlag(type, actorId));
                if (GameScreen.mapKind == 6) {
                    if (type == 1
                            && effectFrame != -1) {
                        int[] pts = GameScreen.pointBuffer;
                        GameScreen.sprites[8].getFrameRect(pts,
                                0 + effectFrame, actor.x - x,
                                actor.y - 60 - y,
                                0);
                        // reveal the effect from the bottom up in proportion to effectTime
                        int height
                                = (pts[3] - pts[1]) * effectTime / SCALE_DENOM;
                        g.setClip(0, pts[3] - height, 240,
                                height);
                        GameScreen.sprites[8].drawFrame(g,
                                0 + effectFrame, actor.x - x,
                                actor.y - 60 - y,
                                0);
                        g.setClip(0, 0, 240,
                                320);
                    }
                    // Overlay set 1 is always drawn; set 0 and the selector only in modes 0 and 1
                    // with input enabled and no hidden id.
                    paintSlot(g, actorIndex, 1, x, y);
                    if ((mode == 0
                            || mode == 1)
                            && hiddenId == -1 && interactive) {
                        paintSlot(g, actorIndex, 0, x, y);
                        if ((type == 0
                                || type == 6
                                || type == 5
                                || type == 4)
                                && actorId == blockedId) {
                            selector.setPosition(actor.x - x,
                                    -60 + actor.y - y);
                            selector.draw(g);
                            selector.update();
                        } else if ((type == 3
                                || type == 8)
                                && actorId == blockedId) {
                            // The loot icon sits at the actor's top edge in map coordinates and
                            // drawAt offsets it by the view origin.
                            GameScreen.lootItems[2].setPosition(actor.x,
                                    actor.y
                                            - actorHeights[actorIndex] + 0);
                            GameScreen.lootItems[2].drawAt(g, x,
                                    y);
                            GameScreen.lootItems[2].update();
                        }
                    }
                }
            }
        }
        // Every actor in the draw order advances its animation, including ones skipped above as
        // hidden or far from view.
        for (int i = 0; i < visibleOrder.length; i++) {
            actors[visibleOrder[i]].update();
        }
    }

    /**
     * Bubble sort with an early exit when a pass makes no swap, ordering by counter, then offsetY,
     * then offsetX. Later entries are painted over earlier ones, so on the same layer an actor at
     * y 200 covers one at y 100. Equal keys keep their order.
     */
    private void sortActorsByLayer() {
        int orderLength = visibleOrder.length;
        for (int j = 0; j < orderLength - 1; j++) {
            boolean sorted = true;
            for (int k = 0; k < orderLength - 1 - j; k++) {
                int firstIndex = visibleOrder[k];
                int secondIndex = visibleOrder[k + 1];
                Sprite actor1 = actors[firstIndex];
                Sprite actor2 = actors[secondIndex];
                if (actor1.counter > actor2.counter
                        || actor1.counter == actor2.counter
                        && actor1.offsetY > actor2.offsetY
                        || actor1.counter == actor2.counter
                        && actor1.offsetY == actor2.offsetY
                        && actor1.offsetX > actor2.offsetX) {
                    visibleOrder[k] = secondIndex;
                    visibleOrder[k + 1] = firstIndex;
                    sorted = false;
                }
            }
            if (sorted) {
                break;
            }
        }
    }

    /**
     * Codes 51 and above share the value 65535, which takes sprites from GameScreen.scene.
     */
    private static int clampOpcode(int code) {
        if (code >= 51) {
            return 65535;
        }
        return code;
    }

    /**
     * Returns the number of extra slots a record type needs, at least one more than the highest
     * index its parse case writes: type 12 writes up to extra[15] and gets 16. Unlisted codes
     * return -1.
     */
    private int spriteSizeForType(int code) {
        switch (clampOpcode(code)) {
            case 0:
                return 10;
            case 1:
                return 12;
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
                return 8;
            case 3:
                return 14;
            case 4:
                return 10;
            case 7:
                return 12;
            case 8:
                return 17;
            case 11:
                return 18;
            case 12:
                return 16;
            case 13:
                return 10;
            case 20:
                return 7;
            case 21:
                return 18;
            case 50:
            case 65535:
                return 7;
            default:
                return -1;
        }
    }

    /**
     * Picks the frame set from the record type and its variant byte: type 1 with variant 2 uses
     * bullets[8]. Unlisted types return null.
     */
    private Sprite2 tileFor(int type, int variant) {
        switch (clampOpcode(type)) {
            case 0:
            case 6:
                return GameScreen.bullets[0 + variant];
            case 1:
                return GameScreen.bullets[6 + variant];
            case 2:
                return GameScreen.bullets[10];
            case 3:
            case 8:
                return GameScreen.bullets[6 + variant];
            case 4:
                return GameScreen.bullets[5];
            case 5:
                return GameScreen.cachedBackdrops[0];
            case 7:
                return GameScreen.sprites[8];
            case 9:
                return GameScreen.sprites[5];
            case 10:
                return GameScreen.bullets[10 + variant];
            case 11:
                return GameScreen.bullets[13];
            case 12:
            case 13:
                return GameScreen.bullets[14];
            case 50:
                return GameScreen.sprites[variant];
            case 65535:
                return GameScreen.scene.getFrame(variant);
            default:
                return null;
        }
    }

    /**
     * Linear search up to the first null; with repeated ids the first match wins, and an unknown
     * id gives -1.
     */
    private int actorIndexById(int actorId) {
        for (int i = 0;
             actors[i] != null && i < actors.length;
             i++) {
            if (actors[i].extra[1] == actorId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A registered level entry is always usable. Otherwise only hotspots in the current level can
     * be, when their extra[8] is 0 or below, so hotspot must be an actor id of the current level.
     */
    private boolean canUse(int level, int hotspot) {
        if (GameScreen.hasLevelEntry(level, hotspot)) {
            return true;
        }
        if (GameScreen.currentLevel == level) {
            if (actors[actorIndexById(hotspot)].extra[8]
                    <= 0) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    private boolean isOutOfView(Sprite actor) {
        return isFarFromCamera(actor.offsetX, actor.offsetY);
    }

    // true when the point lies outside the scroll window widened by a margin (8.8 fixed point)
    private boolean isFarFromCamera(int x, int y) {
        // The margins are 180 pixels left and right (46080 and 420 pixels = 240 + 180) and 240
        // pixels above and below (61440 and 560 pixels = 320 + 240), all in 8.8.
        if (x < scrollX - 46080
                || x > scrollX + 107520
                || y < scrollY - 61440
                || y > scrollY + 143360) {
            return true;
        }
        return false;
    }

    private void findFreePosition(Sprite actor, int[] rect) {
        int x = 0;
        int y = 0;
        boolean blocked = true;
        // blocked starts true, so at least one point is drawn; drawing goes on while the point
        // lands on a cell holding 1, and the loop only ends on a cell holding 0.
        for (; blocked; blocked = isWalkable(x, y)) {
            x = GameBase.randomRange(rect[0], rect[0] + rect[2]);
            y = GameBase.randomRange(rect[1], rect[1] + rect[3]);
        }
        // The chosen pixel point is stored as an 8.8 offset.
        actor.setOffset(x << 8, y << 8);
    }

    private static int alignedFrame(Sprite actor) {
        // Rounds down to a multiple of 33 so frame numbers are chosen within the actor's current
        // group of 33: sequence 40 gives 33.
        return actor.sequence / 33
                * 33;
    }

    private void setActorFrame(Sprite actor, int index) {
        setActorAnim(actor, index, -1);
    }

    private void setActorAnim(Sprite actor, int frame, int anim) {
        // Any actor other than the focus actor, or any frame other than 33, is set inside its
        // group of 33. Frame 33 on the focus actor is looped instead.
        if (actor != focusActor || frame != 33
                && frame != 33) {
            actor.setSequence(alignedFrame(actor) + frame, anim);
            return;
        }
        if (GameScreen.isSelectedFirst()) {
        }
        actor.loopSequence(33);
    }

    private void updateActorAnim(Sprite actor, boolean forward) {
        // Frame numbers add the facing: with dir 2, walking is 2, idle is 6 and, for the focus
        // actor after HOLD_TICKS idle calls, 10. Each idle call on the focus actor counts
        // holdTimer down by one, and a walking call resets it.
        int dir = actor.moveDir;
        if (!forward || actor.paused) {
            if (actor == focusActor) {
                if (holdTimer-- > 0) {
                    setActorFrame(actor, 4 + dir);
                } else {
                    setActorFrame(actor, 8 + dir);
                }
            } else {
                setActorFrame(actor, 4 + dir);
            }
        } else {
            setActorFrame(actor, 0 + dir);
            if (actor == focusActor) {
                holdTimer = HOLD_TICKS;
            }
        }
    }

    /**
     * Hotspot values -1 and -2 are never queued, repeats are ignored, and new ids are dropped once
     * all ten slots are taken.
     */
    private void addQueued(int level, int hotspot) {
        if (hotspot == -2
                || hotspot == -1) {
            return;
        }
        for (int i = 0; i < 10; i++) {
            if (queuedIds[level][i] == hotspot) {
                return;
            }
        }
        for (int j = 0; j < 10; j++) {
            if (queuedIds[level][j] == -1) {
                queuedIds[level][j] = hotspot;
                return;
            }
        }
    }

    private int pickQueued(int level) {
        // Slots are drawn at random until one holds an id, so the level's row needs at least one
        // queued id for this to return.
        int i;
        for (i = -1;
             i == -1;
             i = queuedIds[level][GameBase.randomRange(0, 10)]) {
        }
        return i;
    }

    private void updateTravel() {
        if (focusActor == null) {
            return;
        }
        switch (mode) {
            // Travel runs only in mode 12 with input enabled; handleArrival reads input on each
            // frame the focus actor stands on its target.
            case 12:
                if (interactive && moveTowardTarget()) {
                    handleArrival();
                }
                break;
            default:
                break;
        }
    }

    // steps the focus actor towards the target node by its speed, snapping on overshoot
    private boolean moveTowardTarget() {
        // Each axis steps by the sign of the remaining distance times the speed in extra[11], and
        // snaps to the target when the step would reach or pass it. From 1000 toward 1100 at speed
        // 64, the first step gives 1064 and the next would give 1128, so it snaps to 1100. With no
        // distance left the step is 0 and the position stays.
        if (focusActor.offsetX + (targetActor.offsetX - focusActor.offsetX > 0 ? 1 : targetActor.offsetX - focusActor.offsetX == 0 ? 0 : -1) * focusActor.extra[11] >= targetActor.offsetX
                && (targetActor.offsetX - focusActor.offsetX > 0 ? 1 : targetActor.offsetX - focusActor.offsetX == 0 ? 0 : -1) * focusActor.extra[11] >= 0
                || focusActor.offsetX + (targetActor.offsetX - focusActor.offsetX > 0 ? 1 : targetActor.offsetX - focusActor.offsetX == 0 ? 0 : -1) * focusActor.extra[11] < targetActor.offsetX
                && (targetActor.offsetX - focusActor.offsetX > 0 ? 1 : targetActor.offsetX - focusActor.offsetX == 0 ? 0 : -1) * focusActor.extra[11] < 0) {
            focusActor.offsetX = targetActor.offsetX;
        } else {
            focusActor.offsetX += (targetActor.offsetX - focusActor.offsetX > 0 ? 1 : targetActor.offsetX - focusActor.offsetX == 0 ? 0 : -1) * focusActor.extra[11];
        }
        if (focusActor.offsetY + (targetActor.offsetY - focusActor.offsetY > 0 ? 1 : targetActor.offsetY - focusActor.offsetY == 0 ? 0 : -1) * focusActor.extra[11] >= targetActor.offsetY
                && (targetActor.offsetY - focusActor.offsetY > 0 ? 1 : targetActor.offsetY - focusActor.offsetY == 0 ? 0 : -1) * focusActor.extra[11] >= 0
                || focusActor.offsetY + (targetActor.offsetY - focusActor.offsetY > 0 ? 1 : targetActor.offsetY - focusActor.offsetY == 0 ? 0 : -1) * focusActor.extra[11] < targetActor.offsetY
                && (targetActor.offsetY - focusActor.offsetY > 0 ? 1 : targetActor.offsetY - focusActor.offsetY == 0 ? 0 : -1) * focusActor.extra[11] < 0) {
            focusActor.offsetY = targetActor.offsetY;
        } else {
            focusActor.offsetY += (targetActor.offsetY - focusActor.offsetY > 0 ? 1 : targetActor.offsetY - focusActor.offsetY == 0 ? 0 : -1) * focusActor.extra[11];
        }
        // Once on the target this returns true on every call, and the idle animation is reapplied.
        if (focusActor.offsetX == targetActor.offsetX
                && focusActor.offsetY == targetActor.offsetY) {
            updateActorAnim(focusActor, false);
            return true;
        }
        return false;
    }

    private void handleArrival() {
        int nextId = -1;
        int dirX = 0;
        int dirY = 0;
        // A node in another level starts a level load: its extra[10] is stored in fadeInTimer, and
        // parseLevel later places the focus actor on that node.
        if (targetActor.extra[8] != GameScreen.currentLevel) {
            GameScreen.currentLevel = targetActor.extra[8];
            GameScreen.fadeInTimer = targetActor.extra[10];
            GameScreen.currentStage = GameScreen.currentLevel;
            GameScreen.isLoading = true;
            return;
        }
        if (GameScreen.hasNoTitle()) {
            // extra[9] of the node is the id of its hotspot actor in this level.
            int hotspotIndex = actorIndexById(targetActor.extra[9]);
            GameScreen.cameraSpeed = actors[hotspotIndex].extra[9];
            GameScreen.setMessages(new StringBuffer(200).append(GameScreen.getString(BattleScene.mapResultCode(GameScreen.currentLevel, GameScreen.cameraSpeed))).toString(),
                    GameScreen.describeRow(GameScreen.currentLevel, GameScreen.cameraSpeed));
        }
        if (targetActor.extra[14] != -1
                && targetActor.extra[15] != -1) {
            // extra[14] picks one of the node's neighbour ids in extra[10] to extra[13]; its
            // description is shown only once that neighbour's hotspot has a level entry.
            int hotspotId = targetActor.extra[10 + targetActor.extra[14]];

            Sprite hotspot = actors[actorIndexById(hotspotId)];
            if (GameScreen.hasLevelEntry(hotspot.extra[8],
                    hotspot.extra[9])) {
                GameScreen.showDescription(targetActor.extra[14], targetActor.extra[15]);
            }
        } else {
            GameScreen.clearDescription();
        }
        // Actions 0 to 3 select the up, down, left or right neighbour and the matching move
        // direction; the first pressed action wins.
        if (GameScreen.isActionPressed(0)) {
            dirY = -1;
            nextId = targetActor.extra[10];
        } else if (GameScreen.isActionPressed(1)) {
            dirY = 1;
            nextId = targetActor.extra[11];
        } else if (GameScreen.isActionPressed(2)) {
            dirX = -1;
            nextId = targetActor.extra[12];
        } else if (GameScreen.isActionPressed(3)) {
            dirX = 1;
            nextId = targetActor.extra[13];
        } else if (GameScreen.isActionPressed(4)) {
            int hotspotId = targetActor.extra[9];
            Sprite hotspot
                    = actors[actorIndexById(hotspotId)];
            int levelId;
            // A hotspot value of -2 means a random id from the level's queue.
            if (hotspot.extra[9] == -2) {
                levelId = pickQueued(GameScreen.currentLevel);
            } else {
                levelId = hotspot.extra[9];
            }
            if (levelId != -1) {
                GameScreen.hintCode = levelId;
                GameScreen.damage = hotspot.extra[10];
                GameScreen.creditCount = 0;
                GameScreen.bestScore = hotspot.extra[12];
                GameScreen.ammoCount = hotspot.extra[13];
                GameScreen.lives = hotspot.extra[14];
                // The choice is 1 or -1 from isHover when the destination level and node already
                // have an entry, and 0 otherwise.
                if (GameScreen.hasLevelEntry(GameScreen.ammoCount, GameScreen.lives)) {
                    GameScreen.setChoice(GameScreen.isHover(GameScreen.currentLevel,
                            hotspotId) ? 1 : -1);
                } else {
                    if (GameScreen.ammoCount == 2 && GameScreen.lives == 13) {
                        GameScreen.findHotspot(GameScreen.currentLevel, hotspotId);
                    }
                    GameScreen.setChoice(0);
                }
                // coins is -1 when the destination is in another level, else the destination
                // hotspot's extra[9].
                if (GameScreen.ammoCount != GameScreen.currentLevel) {
                    GameScreen.coins = -1;
                } else {
                    GameScreen.coins = actors[actorIndexById(GameScreen.lives)].extra[9];
                }
                GameScreen.energy = hotspot.extra[15];
                GameScreen.heatLevel = hotspot.extra[16];
                GameScreen.clearFlag = hotspot.extra[17];
                if (GameScreen.altChoice) {
                    // The alternate choice raises damage by one, kept in 0 to 2, so a damage of 2
                    // stays at 2, and takes bestScore from extra[11] instead of extra[12].
                    GameScreen.damage++;
                    GameScreen.bestScore = hotspot.extra[11];
                    GameScreen.damage = GameScreen.damage > 2 ? 2 : GameScreen.damage < 0 ? 0 : GameScreen.damage;
                }
                GameScreen.clearMessages();
                GameScreen.sceneRequested = true;
            }
            return;
        }
        // Movement needs a neighbour id; an unusable neighbour is still entered while
        // GameScreen.isOptionsOpen is set.
        if (nextId == -1
                || !canUse((actors[actorIndexById(nextId)]).extra[8],
                (actors[actorIndexById(nextId)]).extra[9])
                && !GameScreen.isOptionsOpen) {
            return;
        }
        // fadeInTimer tracks the node being walked to, so a later level reload can place the focus
        // actor there.
        GameScreen.fadeInTimer = nextId;
        targetActor = actors[actorIndexById(nextId)];
        focusActor.setTarget(dirX, dirY);
        updateActorAnim(focusActor, true);
        GameScreen.clearDescription();
        GameScreen.clearMessages();
    }

    /**
     * Actions 0 to 9 read keys 6 to 15. Actions 2, 4, 5, 6 and 8 also accept keys 1, 3, 5, 4 and 2
     * when held is true, and action 100 is true for any key. Other actions return false.
     */
    static boolean isActionHeld(int action, boolean held) {
        switch (action) {
            case 0:
                return GameBase.isKeyHeld(6);
            case 1:
                return GameBase.isKeyHeld(7);
            case 2:
                return GameBase.isKeyHeld(8)
                        || held && GameBase.isKeyHeld(1);
            case 3:
                return GameBase.isKeyHeld(9);
            case 4:
                return GameBase.isKeyHeld(10)
                        || held && GameBase.isKeyHeld(3);
            case 5:
                return GameBase.isKeyHeld(11)
                        || held && GameBase.isKeyHeld(5);
            case 6:
                return GameBase.isKeyHeld(12)
                        || held && GameBase.isKeyHeld(4);
            case 7:
                return GameBase.isKeyHeld(13);
            case 8:
                return GameBase.isKeyHeld(14)
                        || held && GameBase.isKeyHeld(2);
            case 9:
                return GameBase.isKeyHeld(15);
            case 100:
                if (GameBase.lastKey() != -1) {
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Two sets of ten overlay sprites, plus per-set tables sized to the 400-actor capacity, all
     * starting at -1 so no actor has an overlay.
     */
    private void initSlots() {
        slotSprites = new Sprite[2][10];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                slotSprites[i][j] = new Sprite(GameScreen.sprites[5],
                        0, 0, 0);
            }
        }
        slotActors = new byte[2][400];
        slotKeys = new int[2][400];
        slotFrames = new byte[2][400];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 400; j++) {
                slotActors[i][j] = -1;
                slotKeys[i][j] = -1;
                slotFrames[i][j] = -1;
            }
        }
    }

    private void paintSlot(Graphics graphics,
                           int slotIdx,
                           int spriteSet, int originX, int originY) {
        // slotIdx is an actor index; a -1 entry means that actor has no overlay in this set.
        if (slotActors[spriteSet][slotIdx] == -1) {
            return;
        }
        Sprite spr;
        (spr = slotSprites[spriteSet][slotFrames[spriteSet][slotIdx]]).setPosition(actors[slotIdx].x,
                actors[slotIdx].y - actorHeights[slotIdx] + 0);
        spr.drawAt(graphics, originX, originY);
        spr.update();
    }

    private void setFocusPosition(int x, int y) {
        // x and y are 8.8 fixed-point offsets, like those taken from targetActor in parseLevel.
        focusActor.setOffset(x, y);
    }

    private void paintMarker(Graphics g) {
        // The marker shows only while both its column and row are set and input is enabled.
        if (markerCol == -1 || markerRow == -1 || !interactive) {
            return;
        }
        marker.draw(g);
        marker.update();
    }
}
