import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map view and camera. Map size, tile size and camera are static, so they are shared by all
 * instances.
 */
public final class Screen {
    static int screenWidth;
    static int screenHeight;
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Map size in tiles: [0] is columns and [1] is rows. loadLayer sets both.
     */
    static int[] mapSize = new int[2];
    short[] tileFlags;
    int reserved;
    int spare;
    String[] tileImageNames;
    static int cameraX;
    static int cameraY;
    byte[] baseLayer;
    byte[] topLayer;
    static GameScene scene;
    public static short[][] decorations;
    public static short[][] props;
    int mapId;
    String mapName;
    String dataName;
    int weather;
    String music;
    byte[] enemies;
    int enemyLevel;
    static short battleBackground;
    int bgm;
    public static final byte DECOR_SPARKLE = 0;
    public static final byte DECOR_FLICKER = 1;
    public static final byte DECOR_ANIMATION = 2;
    public static final byte DECOR_STATIC = 3;
    public static final byte DECOR_LAMP = 4;
    public static final byte DIR_DOWN = 0;
    public static final byte DIR_LEFT = 1;
    public static final byte DIR_RIGHT = 2;
    public static final byte DIR_UP = 3;
    /**
     * Source rectangles as x, y, width, height, one per lava frame.
     */
    byte[][] frameRects = new byte[][]{{13, 32, 11, 10}, {0, 21, 15, 11}, {22, 18, 12, 14}, {35, 18, 15, 20}, {0, 0, 21, 20}, {22, 0, 25, 17}};
    /**
     * drawLava uses column 0 as a left shift and column 3 as a downward shift.
     */
    public byte[][] frameOffsets = new byte[][]{{6, 5, 10, 0}, {8, 7, 12, -1}, {6, 6, 18, -4}, {8, 7, 27, -7}, {10, 11, 36, -16}, {12, 13, 36, -19}};
    /**
     * Frames 0-5 play once. The trailing -1 entries then keep the animation hidden until the index
     * wraps.
     */
    byte[] frameSequence = new byte[]{0, 1, 2, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * paint switches to the next rectangle every two frames: frameCount % 6 / 2.
     */
    byte[][] smokeFrames = new byte[][]{{0, 0, 32, 60}, {32, 0, 35, 60}, {67, 0, 29, 60}};
    /**
     * Each marker is {row, x, y, 0}. The row picks a 17-pixel-high strip of image 1.
     */
    short[][] markers = new short[0][];
    int scrollOffset;
    static int shakeTime;
    public static final byte LAYER_BASE = 0;
    public static final byte LAYER_TOP = 1;
    /**
     * Largest camera step per scrollTo call, in pixels.
     */
    public static byte scrollSpeed = 10;
    int focusOffsetX;
    int focusOffsetY;
    /**
     * While set, scrollTo fires the pending event once the camera reaches its target.
     */
    static boolean waitingForCamera;
    EventScript pendingScript;
    String pendingEvent;
    Image tileBuffer;
    int bufferWidth;
    int bufferHeight;
    boolean bufferDirty;
    /**
     * Inclusive tile columns and rows already drawn into tileBuffer. drawViewport compares them
     * with the view to redraw only what changed.
     */
    int bufferStartCol;
    int bufferStartRow;
    int bufferEndCol;
    int bufferEndRow;

    /**
     * Drops both layers so the old arrays can be collected before the next map allocates new ones.
     */
    public void releaseLayers() {
        this.baseLayer = null;
        this.topLayer = null;
        System.gc();
    }

    /**
     * Each line is "key value". Unknown keys are ignored, a repeated key keeps its last value, and
     * every recognised key needs a value.
     */
    private void parseConfig(String[] lines) {
        for (int index = 0; index < lines.length; index++) {
            String[] parts = EventScript.split(lines[index], " ");
            if (parts[0].equals("id")) {
                this.mapId = EventScript.parseIntValue(parts[1]);
            } else if (parts[0].equals("name")) {
                this.mapName = parts[1];
            } else if (parts[0].equals("dat")) {
                this.dataName = parts[1];
            } else if (parts[0].equals("weather")) {
                this.weather = EventScript.parseIntValue(parts[1]);
            } else if (parts[0].equals("music")) {
                this.music = parts[1];
            } else if (parts[0].equals("enemys")) {
                // The word null clears the list. Otherwise "3,7" gives {3, 7}, with each id cast
                // to byte.
                if (!parts[1].equals("null")) {
                    String[] ids = EventScript.split(parts[1], ",");
                    this.enemies = new byte[ids.length];

                    for (int i = 0; i < this.enemies.length; i++) {
                        this.enemies[i] = (byte) EventScript.parseIntValue(ids[i]);
                    }
                } else {
                    this.enemies = null;
                }
            } else if (parts[0].equals("battleBg")) {
                // Static and not reset by loadMap, so it carries over from the previous map when a
                // config omits it.
                battleBackground = (short) EventScript.parseIntValue(parts[1]);
            } else if (parts[0].equals("BGM")) {
                // The config counts from 1 and the field from 0, so "BGM 1" gives 0.
                this.bgm = EventScript.parseIntValue(parts[1]) - 1;
            } else if (parts[0].equals("enemyLevel")) {
                this.enemyLevel = EventScript.parseIntValue(parts[1]);
            }
        }

    }

    public Screen(GameScene gameScene, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        setCamera(0, 0);
        scene = gameScene;
    }

    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    /**
     * Each row is {type, x, y}. Adding i times a step to frameCount puts neighbouring decorations
     * out of phase. DECOR_STATIC draws nothing here.
     */
    public void drawDecorations() {
        if (decorations != null) {
            for (int i = 0; i < decorations.length; i++) {
                switch (decorations[i][0]) {
                    case DECOR_SPARKLE:
                        Battle.drawSparkle(decorations[i][1], decorations[i][2], GameMIDlet.frameCount + i * 5, decorations[i][2] + 30);
                        break;
                    case DECOR_FLICKER:
                        Battle.drawFlicker(decorations[i][1], decorations[i][2], decorations[i][2] + 30, GameMIDlet.frameCount + i * 13);
                        break;
                    case DECOR_ANIMATION:
                        this.drawLava(decorations[i][1] - 5, decorations[i][2], decorations[i][2] + 30, GameMIDlet.frameCount + i * 13);
                        break;
                    case DECOR_LAMP:
                        // Frames 0,1,2,1 each show for two frames, so one cycle lasts 8 frames.
                        byte[] blinkFrames = new byte[]{0, 1, 2, 1};
                        SpriteRenderer.queueImageRegion(194, decorations[i][1], decorations[i][2], blinkFrames[(GameMIDlet.frameCount % 8) / 2] * 11, 0, 11, 11, 36, (byte) 0, decorations[i][2]);
                }
            }

        }
    }

    /**
     * Each row is {frame, x, y}. The frame picks a 27-pixel-wide cell of image 25.
     */
    public void drawProps() {
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                SpriteRenderer.queueImageRegion(25, props[i][1], props[i][2], props[i][0] * 27, 0, 27, 26, 36, (byte) 0, 0);
            }

        }
    }

    public void drawLava(int x, int y, int depth, int frame) {
        // The frame counter wraps over the sequence, so any non-negative frame is valid.
        byte frameIndex = this.frameSequence[frame % this.frameSequence.length];
        // negative entries mark frames where nothing is shown
        if (frameIndex >= 0) {
            SpriteRenderer.queueImageFromBytes(118, x - this.frameOffsets[frameIndex][0], y + this.frameOffsets[frameIndex][3], this.frameRects[frameIndex], 36, (byte) 0, depth);
        }
    }

    /**
     * Order matters. createTileBuffer sets tile size to 16 before loadLayer reads the real size,
     * and parseConfig must supply dataName before the layers load. The base layer also fills
     * tileImageNames and tileFlags, which loadImageSet and passability need.
     */
    public void loadMap() {
        this.releaseLayers();
        this.createTileBuffer();
        decorations = null;
        props = null;
        this.markers = null;
        this.focusOffsetX = screenWidth / 2;
        // Keeps the focus point centred horizontally and 20 pixels below the vertical centre.
        this.focusOffsetY = screenHeight / 2 + 20;
        this.enemies = null;
        this.parseConfig(SceneScript.mapConfig);
        this.baseLayer = this.loadLayer("/map/" + this.dataName + "a.dat", true);
        this.topLayer = this.loadLayer("/map/" + this.dataName + "b.dat", false);
        SpriteRenderer.loadImageSet(this.tileImageNames, 1);
        applyWeather(this.weather);
        // Ids are zero-padded to three digits: 7 gives /deck/007.dat, 42 gives 042, and 123 stays
        // as it is.
        String path = "/deck/" + (this.mapId > 99 ? "" : (this.mapId < 10 ? "00" : "0")) + this.mapId + ".dat";
        decorations = GameScene.loadRaggedShorts(path);
        path = "/deck/" + (this.mapId > 99 ? "" : (this.mapId < 10 ? "00" : "0")) + this.mapId + "d.dat";
        props = GameScene.loadRaggedShorts(path);
        // Maps 0 and 69 are drawn by paint as a scrolling backdrop with these fixed markers
        // instead of tiles.
        switch (this.mapId) {
            case 0:
                this.markers = new short[][]{{0, 265, 172, 0}, {1, 157, 157, 0}, {2, 58, 144, 0}, {3, 21, 201, 0}, {4, 208, 228, 0}, {5, 216, 63, 0}, {6, 265, 109, 0}, {7, 11, 76, 0}};
                break;
            case 69:
                this.markers = new short[][]{{1, 156, 158, 0}, {3, 16, 200, 0}, {5, 216, 65, 0}, {7, 18, 69, 0}, {8, 51, 146, 0}, {9, 208, 225, 0}, {10, 267, 177, 0}};
        }

    }

    public static void applyWeather(int weatherType) {
        // Only 1 and 2 start particles. Any other value leaves the current ones as they are.
        switch (weatherType) {
            case 1:
                GameScene.initParticles(1, 0, 5, 20, -1);
                return;
            case 2:
                GameScene.initParticles(2, -4, 5, 60, -1);
            default:
        }
    }

    public void clear(Graphics graphics) {
        graphics.setColor(0);
        // Fills a fixed 128 by 160 area at the camera origin, whatever screenWidth and
        // screenHeight are.
        graphics.fillRect(cameraX, cameraY, 128, 160);
    }

    public void paint(Graphics graphics) {
        // Nothing is drawn while the game screen is in state 15 or about to enter it.
        if (GameScreen.currentState != 15 && GameScreen.requestedState != 15) {
            GameScreen.fillScreen(graphics, 0);
            if (this.mapId == 0 || this.mapId == 69) {
                // The backdrop moves 2 pixels left per frame and snaps back after 128 pixels, when
                // scrollOffset reaches 64. Copies sit 240 pixels apart.
                int scrollX = -this.scrollOffset * 2;
                if (scrollX <= -128) {
                    scrollX = 0;
                    this.scrollOffset = 0;
                }

                for (int i = 0; i < 3; i++) {
                    SpriteRenderer.queueImage(121, scrollX + 240 * i, 20, 20, (byte) 0, 0);
                }

                SpriteRenderer.queueImage(120, 0, 32, 20, (byte) 0, 0);
                SpriteRenderer.queueImageFromBytes(180, 275, 52, this.smokeFrames[(GameMIDlet.frameCount % 6) / 2], 36, (byte) 0, 0);
                SpriteRenderer.queueImage(15, cameraX, cameraY, 20, (byte) 2, 1000);
                SpriteRenderer.queueImage(15, cameraX, cameraY + 160, 36, (byte) 0, 1000);
                ++this.scrollOffset;
                if (this.markers != null) {
                    for (int i = 0; i < this.markers.length; ++i) {
                        SpriteRenderer.queueImageRegion(1, this.markers[i][1], this.markers[i][2], 0, this.markers[i][0] * 17, 53, 17, 36, (byte) 0, this.markers[i][2] + 30);
                    }
                }
            } else {
                this.drawViewport(graphics, cameraX, cameraY);
            }

            this.drawOverlays();
        }
    }

    public void changeMap(int target) {
        GameScene.startLevel(target);
    }

    /**
     * A positive shakeTime counts down to 0, and a negative one shakes until cleared. cameraY
     * moves 2 pixels each frame, with the direction set by frame parity.
     */
    public static void updateShake() {
        if (shakeTime != 0) {
            if (shakeTime > 0) {
                --shakeTime;
            }

            cameraY = GameMIDlet.frameCount % 2 == 0 ? cameraY + 2 : cameraY - 2;
        }

    }

    public void drawOverlays() {
        switch (this.mapId) {
            case 8:
            case 91:
                SpriteRenderer.queueImage(189, 64, 64, 36, (byte) 0, 0);
                break;
            case 35:
                Actor.drawBoxFlash(80, 48, GameMIDlet.frameCount % 3, 78, true);
        }

        this.drawProps();
        this.drawDecorations();
    }

    /**
     * Example: a 320-pixel-wide map, a 128-pixel screen and an offset of 64. Target 300 gives
     * min(236, 192) = 192. Values pass through short. On a map narrower than the screen, the
     * negative upper bound wins over 0.
     */
    public int clampCameraX(int targetX) {
        return (short) Math.min((short) Math.max((short) (targetX - this.focusOffsetX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    public int clampCameraY(int targetY) {
        return (short) Math.min((short) Math.max((short) (targetY - this.focusOffsetY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    /**
     * Each axis moves at most scrollSpeed pixels per call, then snaps once within that distance.
     * At speed 10, a gap of 25 takes steps of 10, 10 and 5. The camera is then clamped like
     * clampCameraX and clampCameraY.
     */
    public void scrollTo(int targetX, int targetY) {
        if (Math.abs(targetX - cameraX - this.focusOffsetX) > scrollSpeed) {
            if (targetX - cameraX - this.focusOffsetX >= scrollSpeed) {
                cameraX += scrollSpeed;
            } else {
                cameraX -= scrollSpeed;
            }
        } else {
            cameraX = (short) (targetX - this.focusOffsetX);
        }

        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - screenWidth);
        if (Math.abs(targetY - cameraY - this.focusOffsetY) > scrollSpeed) {
            if (targetY - cameraY - this.focusOffsetY >= scrollSpeed) {
                cameraY += scrollSpeed;
            } else {
                cameraY -= scrollSpeed;
            }
        } else {
            cameraY = (short) (targetY - this.focusOffsetY);
        }

        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
        // The flag is cleared before firing, so the event runs once and a script can set the flag
        // again.
        if (waitingForCamera && this.isCameraAt(targetX, targetY)) {
            waitingForCamera = false;
            this.firePendingEvent();
        }

    }

    /**
     * Compares against the same clamped position scrollTo settles on, so targets near map edges
     * still count as reached.
     */
    public boolean isCameraAt(int targetX, int targetY) {
        short clampedX = (short) Math.min((short) Math.max((short) (targetX - this.focusOffsetX), 0), mapSize[0] * tileWidth - screenWidth);
        short clampedY = (short) Math.min((short) Math.max((short) (targetY - this.focusOffsetY), 0), mapSize[1] * tileHeight - screenHeight);
        return cameraX == clampedX && cameraY == clampedY;
    }

    public void setPendingEvent(EventScript script, String event) {
        this.pendingScript = script;
        this.pendingEvent = event;
    }

    public void firePendingEvent() {
        if (this.pendingScript != null) {
            this.pendingScript.jumpTo(this.pendingEvent);
            this.pendingScript = null;
            this.pendingEvent = null;
        }

    }

    /**
     * Points outside the map are blocked. A non-empty top-layer tile decides, otherwise the base
     * layer does.
     */
    public boolean isPassable(int x, int y) {
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight || y < tileHeight - 1 || y > mapSize[1] * tileHeight) {
            return false;
        } else {
            return this.topLayer == null ? this.isTilePassable(x, y, this.baseLayer) : (this.tileAt(x, y, this.topLayer) == -1 ? this.isTilePassable(x, y, this.baseLayer) : this.isTilePassable(x, y, this.topLayer));
        }
    }

    /**
     * Empty cells (-1) are blocked. Otherwise the tile is blocked when testBit reports bit 15 of
     * its flags.
     */
    public boolean isTilePassable(int x, int y, byte[] layer) {
        return this.tileAt(x, y, layer) == -1 ? false : !SpriteRenderer.testBit(this.tileFlags[tileIndex(this.tileAt(x, y, layer))], (byte) 15);
    }

    // layers are stored column by column
    private byte tileAt(int x, int y, byte[] layer) {
        // With 16-pixel tiles and 30 rows, x 40 and y 70 give index 2*30+4 = 64. A stored -1 is
        // the same as an out-of-range point.
        int index = x / tileWidth * mapSize[1] + y / tileHeight;
        return index >= 0 && index < layer.length && y <= mapSize[1] * tileHeight && x <= mapSize[0] * tileWidth && x >= 0 ? layer[index] : -1;
    }

    // bits 6-7 of a tile byte hold its transform
    public static int tileTransform(int tile) {
        return tile >> 6 & 3;
    }

    /**
     * Keeps bit 6 of the tile byte, so 0x40 gives 1.
     */
    public static int tileMirror(int tile) {
        return tile << 1 >> 7 & 1;
    }

    // the low six bits of a tile byte index the tile set
    public static int tileIndex(int tile) {
        return tile & 63;
    }

    /**
     * Map sizes are stored unsigned, so a byte of -1 reads as 255.
     */
    static int unsignedByte(byte value) {
        return value < 0 ? value + 256 : value;
    }

    public int decorationAt(int x, int y) {
        if (decorations == null) {
            return -1;
        } else {
            return -1;
        }
    }

    public static int tileImageIndex(int tile) {
        return tile & 63;
    }

    public int tileImageAt(int x, int y, byte[] layer) {
        return tileImageIndex(this.tileAt(x, y, layer));
    }

    /**
     * Format: columns, rows, tile width and tile height as bytes, then columns*rows tile bytes.
     * When withTiles is set, a short count follows, and each tile has a length-prefixed name and a
     * short of flags. Every call overwrites the static sizes. A missing resource or read error
     * returns null.
     */
    public byte[] loadLayer(String path, boolean withTiles) {
        InputStream resource = this.getClass().getResourceAsStream(path);
        if (resource == null) {
            return null;
        } else {
            DataInputStream stream = new DataInputStream(resource);

            try {
                mapSize[0] = unsignedByte(stream.readByte());
                mapSize[1] = unsignedByte(stream.readByte());
                tileWidth = stream.readByte();
                tileHeight = stream.readByte();
                // A 20 by 15 map reads 300 tile bytes.
                byte[] tiles = new byte[mapSize[0] * mapSize[1]];
                stream.readFully(tiles);
                if (withTiles) {
                    this.tileFlags = null;
                    short tileCount = stream.readShort();
                    this.tileImageNames = new String[tileCount];
                    this.tileFlags = new short[tileCount];

                    for (int i = 0; i < tileCount; ++i) {
                        byte[] nameBytes = new byte[stream.readByte()];
                        stream.readFully(nameBytes);
                        this.tileImageNames[i] = new String(nameBytes);
                        this.tileFlags[i] = stream.readShort();
                    }
                }

                stream.close();
                return tiles;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The buffer is the screen rounded down to whole tiles plus two tiles on each axis. A 128 by
     * 160 screen gives 160 by 192. Marking it dirty forces a full redraw.
     */
    void createTileBuffer() {
        this.tileBuffer = null;
        this.bufferDirty = true;
        tileWidth = 16;
        tileHeight = 16;
        this.bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
        this.bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
        this.tileBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
    }

    /**
     * Copies a region by clipping and offsetting the whole buffer image, then resets the clip to
     * the full screen.
     */
    void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(this.tileBuffer, destX - srcX, destY - srcY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // the tile buffer wraps around, so only newly visible rows and columns are redrawn
    void drawViewport(Graphics graphics, int viewX, int viewY) {
        Graphics bufferGraphics = this.tileBuffer.getGraphics();
        int startCol = viewX / tileWidth;
        // The extra column and row cover tiles partly visible during scrolling.
        int endCol = startCol + screenWidth / tileWidth + 1;
        int startRow = viewY / tileHeight;
        int endRow = startRow + screenHeight / tileHeight + 1;
        if (this.bufferDirty) {
            this.bufferDirty = false;
            this.drawTileRange(bufferGraphics, startCol, startRow, endCol, endRow);
            this.bufferStartCol = startCol;
            this.bufferStartRow = startRow;
            this.bufferEndCol = endCol;
            this.bufferEndRow = endRow;
        }

        // Moving right draws the columns past the old end. Moving left draws the columns before
        // the old start.
        if (this.bufferStartCol != startCol) {
            int fromCol;
            int toCol;
            if (this.bufferStartCol < startCol) {
                fromCol = this.bufferEndCol + 1;
                toCol = endCol;
            } else {
                fromCol = startCol;
                toCol = this.bufferStartCol - 1;
            }

            this.drawTileRange(bufferGraphics, fromCol, startRow, toCol, endRow);
            this.bufferStartCol = startCol;
            this.bufferEndCol = endCol;
        }

        if (this.bufferStartRow != startRow) {
            int fromRow;
            int toRow;
            if (this.bufferStartRow < startRow) {
                fromRow = this.bufferEndRow + 1;
                toRow = endRow;
            } else {
                fromRow = startRow;
                toRow = this.bufferStartRow - 1;
            }

            this.drawTileRange(bufferGraphics, startCol, fromRow, endCol, toRow);
            this.bufferStartRow = startRow;
            this.bufferEndRow = endRow;
        }

        // Buffer positions wrap modulo its size, so a view crossing the edge is drawn in two or
        // four pieces. With a 160-pixel buffer, viewX 100 and a 128-pixel screen, wrapX is 68: 60
        // pixels come from x 100 and 68 from x 0.
        int srcX = viewX % this.bufferWidth;
        int srcY = viewY % this.bufferHeight;
        int wrapX = (viewX + screenWidth) % this.bufferWidth;
        int wrapY = (viewY + screenHeight) % this.bufferHeight;
        if (wrapX > srcX) {
            if (wrapY > srcY) {
                this.blitBuffer(graphics, srcX, srcY, screenWidth, screenHeight, 0, 0);
            } else {
                this.blitBuffer(graphics, srcX, srcY, screenWidth, screenHeight - wrapY, 0, 0);
                this.blitBuffer(graphics, srcX, 0, screenWidth, wrapY, 0, screenHeight - wrapY);
            }
        } else if (wrapY > srcY) {
            this.blitBuffer(graphics, srcX, srcY, screenWidth - wrapX, screenHeight, 0, 0);
            this.blitBuffer(graphics, 0, srcY, wrapX, screenHeight, screenWidth - wrapX, 0);
        } else {
            this.blitBuffer(graphics, srcX, srcY, screenWidth - wrapX, screenHeight - wrapY, 0, 0);
            this.blitBuffer(graphics, srcX, 0, screenWidth - wrapX, wrapY, 0, screenHeight - wrapY);
            this.blitBuffer(graphics, 0, srcY, wrapX, screenHeight - wrapY, screenWidth - wrapX, 0);
            this.blitBuffer(graphics, 0, 0, wrapX, wrapY, screenWidth - wrapX, screenHeight - wrapY);
        }

    }

    /**
     * Ranges are inclusive. Each cell lands at its pixel position modulo the buffer size, so a
     * given cell always uses the same slot. The base tile is drawn first and the top tile over it,
     * and empty base cells are filled black.
     */
    void drawTileRange(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
        // Row 13 with 16-pixel tiles and a 192-pixel buffer starts at 208 % 192 = 16.
        int bufferY = startRow * tileHeight % this.bufferHeight;

        for (int row = startRow; row <= endRow; row++) {
            int bufferX = startCol * tileWidth % this.bufferWidth;

            for (int col = startCol; col <= endCol; col++) {
                byte tile = this.tileAt(col * tileWidth, row * tileHeight, this.baseLayer);
                int imageIndex = tileImageIndex(tile);
                int transform = tileTransform(tile);
                if (tile != -1) {
                    graphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                    // Tile images are numbered from 400 in the renderer, plus the tile's low six
                    // bits.
                    SpriteRenderer.drawRegionOf(graphics, 400 + imageIndex, bufferX, bufferY, 0, 0, tileWidth, tileHeight, 20, transform);
                    graphics.setClip(cameraX, cameraY, 128, 160);
                } else {
                    graphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                    graphics.setColor(0);
                    graphics.fillRect(bufferX, bufferY, tileWidth, tileHeight);
                    graphics.setClip(cameraX, cameraY, 128, 160);
                }

                if (this.topLayer != null) {
                    byte topTile = this.tileAt(col * tileWidth, row * tileHeight, this.topLayer);
                    int topImageIndex = tileImageIndex(topTile);
                    int topTransform = tileTransform(topTile);
                    if (topTile != -1) {
                        graphics.setClip(bufferX, bufferY, tileWidth, tileHeight);
                        SpriteRenderer.drawRegionOf(graphics, 400 + topImageIndex, bufferX, bufferY, 0, 0, tileWidth, tileHeight, 20, topTransform);
                        graphics.setClip(cameraX, cameraY, 128, 160);
                    }
                }

                bufferX += tileWidth;
                if (bufferX >= this.bufferWidth) {
                    bufferX -= this.bufferWidth;
                }
            }

            bufferY += tileHeight;
            if (bufferY >= this.bufferHeight) {
                bufferY -= this.bufferHeight;
            }
        }

    }
}
