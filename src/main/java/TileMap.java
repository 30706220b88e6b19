/*
 * Loads one section of a run-length encoded .map resource into a column-major tile buffer, renders
 * the visible part with parallax backgrounds, merged multi-tile sprites and single tiles, and
 * answers collision queries against tiles and platform sprites. loadStage must run first: it fills
 * tileData, sets tileSize, the images and the camera bounds, and at the end sets running, which
 * drawLevel checks before drawing anything. updateParallax moves the background offsets from the
 * camera's motion. drawLevel copies the visible window into visibleTiles, turns runs of matching
 * tiles into sprites drawn from mapBuffer (which buildBackground composes at load), and draws the
 * tiles that remain. probeCollision maps a world point to a kind index into the slope tables,
 * which canStandAt then reads.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    // Map constants
    public static short pickupTotal = 0;
    /**
     * Cleared at the start of loadStage and loadNamedLevel and set at the end of loadStage;
     * drawLevel draws nothing while it is false.
     */
    public static boolean running = false;
    /**
     * Map width in tiles: loadStage's camera maxX uses mapRows * tileSize, and tileAt bounds its
     * flat index by mapRows * mapCols.
     */
    public static short mapRows = 0;
    /**
     * Tiles stored per x column, so the map height. loadStage adds the top padding to it, so
     * tileAt's stride x * mapCols matches the padded data.
     */
    public static short mapCols = 0;
    /**
     * Section number last passed to loadStage, set only after that load has succeeded.
     */
    public static int stageIndex = 0;
    public static Image tileImage = null;

    // Collision lookup tables
    public static byte[] hitOffsets = new byte[16];
    /**
     * All three tables are indexed by the kind probeCollision returns (0..15) and are read
     * together in canStandAt. Each cos/sin pair has a length close to 256, for example 181² + 181²
     * ≈ 256².
     */
    public static short[] cosTable = new short[16];
    public static short[] sinTable = new short[16];

    static {
        // Initialize collision tables: vertical offset, cosine and sine per slope kind
        hitOffsets[0] = 0; cosTable[0] = 0; sinTable[0] = -256;
        hitOffsets[1] = 0; cosTable[1] = 256; sinTable[1] = 0;
        hitOffsets[2] = 0; cosTable[2] = 228; sinTable[2] = -114;
        // Offsets are in pixels; canStandAt shifts them left by 8, so -16 raises the standing line
        // by 16 pixels.
        hitOffsets[3] = -16; cosTable[3] = 228; sinTable[3] = -114;
        hitOffsets[4] = 0; cosTable[4] = 181; sinTable[4] = -181;
        hitOffsets[5] = 0; cosTable[5] = 114; sinTable[5] = -228;
        hitOffsets[6] = 8; cosTable[6] = 114; sinTable[6] = -228;
        hitOffsets[7] = 8; cosTable[7] = -114; sinTable[7] = -228;
        hitOffsets[8] = 16; cosTable[8] = -114; sinTable[8] = -228;
        hitOffsets[9] = 16; cosTable[9] = -181; sinTable[9] = -181;
        hitOffsets[10] = 32; cosTable[10] = -228; sinTable[10] = -114;
        hitOffsets[11] = 16; cosTable[11] = -228; sinTable[11] = -114;
        hitOffsets[12] = 0; cosTable[12] = -256; sinTable[12] = 0;
        hitOffsets[13] = 0; cosTable[13] = -181; sinTable[13] = 181;
        hitOffsets[14] = 0; cosTable[14] = 0; sinTable[14] = 256;
        hitOffsets[15] = 0; cosTable[15] = 181; sinTable[15] = 181;
    }

    // Map tile data buffer (8192 tiles)
    public static byte[] tileData = new byte[8192];
    /**
     * Tile edge in pixels, set by loadStage's tile style switch to 16 or 34. The tile image holds
     * tile n at x = n * tileSize.
     */
    public static byte tileSize = 0;

    // Rendering state
    public static int viewRows = 0;
    /**
     * viewRows counts visible tile columns across x and viewCols the visible tiles down each
     * column: drawLevel steps posX by tileSize over viewRows and the y position over viewCols.
     */
    public static int viewCols = 0;

    // Parallax background images
    public static Image frontImage;
    public static Image backImage;
    public static int backgroundIndex;

    // Sprite identification
    public static int spriteCount = 0;
    /**
     * Parallel arrays filled by markSprite and reset by drawLevel. kind indexes the pattern
     * tables, X/Y are pixel positions in the visible window before the sub-tile scroll is
     * subtracted, and W/H are the sprite's size in pixels.
     */
    public static byte[] spriteKind = new byte[200];
    public static int[] spriteX = new int[200];
    public static int[] spriteY = new int[200];
    public static int[] spriteW = new int[200];
    public static int[] spriteH = new int[200];

    // Sprite patterns
    public static int[] spriteOffsetX = new int[8];
    /**
     * Per pattern kind: patternTile is the tile value searched for, patternWidth the most tiles
     * matched down one column, patternHeight the most columns stacked across x, and
     * spriteOffsetX/Y the corner of that kind's art inside mapBuffer.
     */
    public static int[] spriteOffsetY = new int[8];
    public static byte[] patternHeight = new byte[8];
    public static byte[] patternWidth = new byte[8];
    public static byte[] patternTile = new byte[8];

    static {
        // Kinds 0..3 match one tile per column over up to 12 columns, forming horizontal strips
        // whose art starts at x 64 in rows 0, 16, 32 and 48. Kinds 4..7 match up to 13 tiles down
        // a single column, with their art in the vertical strips at x 0, 16, 32 and 48.
        spriteOffsetX[0] = 64; spriteOffsetY[0] = 0;
        patternHeight[0] = 12; patternWidth[0] = 1;
        patternTile[0] = 11;
        spriteOffsetX[1] = 64; spriteOffsetY[1] = 16;
        patternHeight[1] = 12; patternWidth[1] = 1;
        patternTile[1] = 43;
        spriteOffsetX[2] = 64; spriteOffsetY[2] = 32;
        patternHeight[2] = 12; patternWidth[2] = 1;
        patternTile[2] = 36;
        spriteOffsetX[3] = 64; spriteOffsetY[3] = 48;
        patternHeight[3] = 12; patternWidth[3] = 10;
        patternTile[3] = 48;
        spriteOffsetX[4] = 0; spriteOffsetY[4] = 0;
        patternHeight[4] = 1; patternWidth[4] = 13;
        patternTile[4] = 24;
        spriteOffsetX[5] = 16; spriteOffsetY[5] = 0;
        patternHeight[5] = 1; patternWidth[5] = 13;
        patternTile[5] = 34;
        spriteOffsetX[6] = 32; spriteOffsetY[6] = 0;
        patternHeight[6] = 1; patternWidth[6] = 13;
        patternTile[6] = 42;
        spriteOffsetX[7] = 48; spriteOffsetY[7] = 0;
        patternHeight[7] = 1; patternWidth[7] = 13;
        patternTile[7] = 39;
    }

    // Composite image buffer for sprite rendering
    public static Image mapBuffer;

    static {
        // Columns 0..63 hold the vertical strip art and x 64 onward the horizontal strips. Both
        // are drawn by buildBackground once a tile image has been chosen.
        mapBuffer = ImageLoader.createImage(256, 208);
    }

    // Copy of the currently visible tiles
    public static byte[] visibleTiles = new byte[TileMap.viewRows * TileMap.viewCols];

    // Parallax layer scroll offsets per layer
    public static int[] scrollOffsets = new int[10]; // Up to 10 background layers

    // Parallax layer update - multiplies the clamped camera movement delta by each layer's scale (fixed-point 8.8)
    public static final void updateParallax() {
        int moveSign = (Camera.posX - Camera.targetX < 0) ? -1 : 1;
        int camDelta = Camera.posX - Camera.targetX;
        // Clamps the step so a large jump moves the layers no faster than snapDistance; for
        // example, a delta of -3000 with snapDistance 2048 becomes -1 * 2048.
        if (Math.abs(camDelta) > Camera.snapDistance) camDelta = moveSign * Camera.snapDistance;

        // Update only the actual number of background layers
        for (int i = 0; i < GameAssets.bgLayerCount[backgroundIndex]; i++) {
            // Multiply delta by layer scale
            scrollOffsets[i] += GameEngine.scaleFixed(camDelta, GameAssets.bgParallax[backgroundIndex][i]);
            // Each offset is pulled back by a single add or subtract per call, keeping it near
            // -widthFixed..widthFixed so drawLevel can cover the screen with two copies of the
            // layer.
            if (scrollOffsets[i] < -MainCanvas.widthFixed) scrollOffsets[i] += MainCanvas.widthFixed;
            if (scrollOffsets[i] > MainCanvas.widthFixed) scrollOffsets[i] -= MainCanvas.widthFixed;
        }

        // Apply parallax to animations
        for (int i = 0; i < GameAssets.animCount[backgroundIndex]; i++) {
            GameAssets.animX[backgroundIndex][i] += GameEngine.scaleFixed(camDelta, GameAssets.animParallax[backgroundIndex][i]);
            // An animation whose right edge (x plus animWidth) has left the screen on
            // the left re-enters at the right edge. One past the right edge is placed its own
            // width left of 0.
            if ((GameAssets.animX[backgroundIndex][i] >> 8) + GameAssets.animWidth[backgroundIndex][i] < 0) {
                GameAssets.animX[backgroundIndex][i] = MainCanvas.widthFixed;
            }
            if (GameAssets.animX[backgroundIndex][i] > MainCanvas.widthFixed) {
                GameAssets.animX[backgroundIndex][i] = -(GameAssets.animWidth[backgroundIndex][i] << 8);
            }
        }
    }

    // Draw the full level: parallax layers + tilemap sprites + tiles
    public static final void drawLevel(Graphics g) {
        // Nothing is drawn, not even the tiles, until loadStage has finished.
        if (!running) return;

        // Draw parallax background layers only in these screen/music states
        if (GameEngine.state == 5
                || GameEngine.state == 7
                || GameEngine.state == 1
                || GameEngine.state == 3
                || GameAssets.currentScript != GameAssets.finalDanceScript
                || (GameAssets.currentScript == GameAssets.finalDanceScript &&
                    (GameState.distance == 0 && GameEngine.state == 4 && GameEngine.prevState != 10
                     || GameEngine.state == 2
                     || GameEngine.state == 8 && GameEngine.prevState == 2))) {
        // Draw the front image at its parallax position and once more shifted by the canvas width
        for (int i = 0; i < GameAssets.bgLayerCount[backgroundIndex]; i++) {
            // The clip is reset every time because the animation and tile passes below leave
            // narrow clips set.
            g.setClip(0, 0, 240, 300);
            // Layers differ only by their scroll offset; every layer draws the same frontImage.
            int layerX = scrollOffsets[i] >> 8;
            ImageLoader.drawImage(g, frontImage, layerX, 0, 0);
            // Draw an additional copy to fill the game canvas width
            int tileW = (scrollOffsets[i] < 0) ? MainCanvas.widthFixed : -MainCanvas.widthFixed;
            // The second copy goes on the side the first leaves empty: with an offset of -50
            // pixels, the first copy starts at -50 and the second at one canvas width minus 50.
            ImageLoader.drawImage(g, frontImage, (scrollOffsets[i] + tileW) >> 8, 0, 0);
        }

        // Draw animation layers from backImage, skipped for this music on screen 4
        if (!(GameAssets.currentScript == GameAssets.finalWhalingScript && GameEngine.state == 4)) {
        for (int i = 0; i < GameAssets.animCount[backgroundIndex]; i++) {
            int animX = GameAssets.animX[backgroundIndex][i] >> 8;
            int animY = GameAssets.animY[backgroundIndex][i] >> 8;
            int animW = GameAssets.animWidth[backgroundIndex][i];
            int animH = GameAssets.animHeight[backgroundIndex][i];

            // Clip to animation bounds
            g.setClip(animX, animY, animW, animH);
            // Shifting backImage by the source corner (animSrcX, animSrcY) makes that region of
            // backImage fill the clip rectangle at the animation's screen position.
            ImageLoader.drawImage(g, backImage,
                animX - GameAssets.animSrcX[backgroundIndex][i], animY - GameAssets.animSrcY[backgroundIndex][i], 0);
        }
        }
        }

        // Calculate visible tile range from the camera position (fixed-point)
        int camX = Camera.posX;
        int camY = Camera.posY;
        // Screen left and top edges in world pixels: the camera marks the screen centre, so half
        // the screen is subtracted before the 8 fraction bits are dropped.
        int scrollX = (camX - MainCanvas.halfWidthFixed) >> 8;
        int scrollY = (camY - MainCanvas.halfHeightFixed) >> 8;
        // startX/startY are the pixel offsets into the first visible tile and firstCol/firstRow
        // its tile coordinates; for example, scrollX 200 with tileSize 16 gives firstCol 12 and
        // startX 8, so tiles draw 8 pixels further left.
        int startX = scrollX % tileSize;
        int startY = scrollY % tileSize;
        int firstCol = scrollX / tileSize;
        int firstRow = scrollY / tileSize;

        // Extract visible tile indices
        for (int y = 0; y < viewRows; y++) {
            // The map is stored one x column after another, mapCols entries each. Here y walks
            // screen columns and firstCol is an x tile; the index starts one before tile (y +
            // firstCol, firstRow), so the pre-increment reads viewCols consecutive tiles down that
            // column.
            int index = (y + firstCol) * mapCols + firstRow - 1;
            for (int x = 0; x < viewCols; x++) {
                visibleTiles[y * viewCols + x] = tileData[++index];
            }
        }

        // Check for sprite patterns (buildings, etc.)
        spriteCount = 0;
        // Every pattern kind is tried at every cell in order 0..7. markSprite sets matched cells
        // to -1, so later scans and the tile pass skip them.
        for (int row = 0; row < viewRows; row++) {
            for (int col = 0; col < viewCols; col++) {
                for (int i = 0; i < 8; i++) {
                    detectPattern(i, row, col);
                }
            }
        }

        // Draw sprites from buffer
        for (int i = 0; i < spriteCount; i++) {
            // Sprite positions are whole tiles from the window corner, so the same sub-tile scroll
            // as the tiles is subtracted. mapBuffer is then shifted so the kind's art at
            // spriteOffsetX/Y lands in the clip.
            int px = spriteX[i] - startX;
            int py = spriteY[i] - startY;
            g.setClip(px, py, spriteW[i], spriteH[i]);
            ImageLoader.drawImage(g, mapBuffer, px - spriteOffsetX[spriteKind[i]], py - spriteOffsetY[spriteKind[i]], 0);
        }

        // Draw remaining tiles
        int index = -1;
        // Walks visibleTiles in stored order, one screen column at a time, clipping to that column
        // so only one tile width of tileImage shows.
        for (int x = 0; x < viewRows; x++) {
            int posX = x * tileSize - startX;
            g.setClip(posX, 0, tileSize, MainCanvas.screenHeight);
            for (int y = 0; y < viewCols; y++) {
                ++index;
                // Negative cells are skipped: those cleared by loadStage, stored as byte 0 or 1,
                // or absorbed into a sprite.
                if (visibleTiles[index] < 0) continue;
                // tileImage holds tiles side by side, so shifting it left by the tile value times
                // tileSize puts that tile at posX.
                ImageLoader.drawImage(g, tileImage, posX - visibleTiles[index] * tileSize, y * tileSize - startY, 0);
            }
        }
    }

    // Record a detected pattern as one sprite and clear its tiles
    private static void markSprite(int kind, int row, int col, byte rowSpan, byte colSpan) {
        // A single matching tile is left to the tile pass; a sprite needs at least two tiles in
        // one direction.
        if (rowSpan <= 1 && colSpan <= 1) return;

        int target = spriteCount;

        for (int i = 0; i < colSpan; i++) {
            for (int j = 0; j < rowSpan; j++) {
                // i steps along the column (inner index) and j across columns, matching how
                // detectPattern counts width and height.
                visibleTiles[(row + j) * viewCols + (col + i)] = -1;
            }
        }

        spriteKind[target] = (byte) kind;
        // X comes from the across-columns index and Y from the along-column index, so W is rowSpan
        // tiles and H colSpan tiles; for example, kind 4 matching 5 tiles down column 3 gives X =
        // 3 * tileSize, W = tileSize and H = 5 * tileSize.
        spriteX[target] = row * tileSize;
        spriteY[target] = col * tileSize;
        spriteW[target] = rowSpan * tileSize;
        spriteH[target] = colSpan * tileSize;
        spriteCount++;
    }

    // Sprite pattern detection
    private static void detectPattern(int i, int startRow, int startCol) {
        // width counts matching tiles from startCol down the starting column, stopping at a
        // mismatch, the window edge or patternWidth. height then counts the columns from startRow
        // whose first width tiles all match, up to patternHeight or the window edge.
        byte height = 0;
        byte width = 0;

        // Scan row for pattern
        for (int j = 0; j < patternWidth[i]; j++) {
            if (startCol + j >= viewCols || visibleTiles[startRow * viewCols + startCol + j] != patternTile[i]) {
                break;
            }
            width++;
        }

        // A kind whose tile is not at the starting cell ends here.
        if (width == 0) return;

        // Scan columns
        for (int k = 0; k < patternHeight[i] && startRow + k < viewRows; k++) {
            for (int l = 0; l < width; l++) {
                if (visibleTiles[(startRow + k) * viewCols + startCol + l] != patternTile[i]) {
                    // Records the columns counted before the first one that breaks the match. The
                    // starting column always matches, having been scanned above, so height is at
                    // least 1 here.
                    markSprite(i, startRow, startCol, height, width);
                    return;
                }
            }
            height++;
        }

        markSprite(i, startRow, startCol, height, width);
    }

    // Compose the sprite pattern image from pieces of the tile image
    private static void buildBackground() {
        // Each step clips one 16-pixel cell of mapBuffer and draws tileImage shifted so a chosen
        // source x lands in it; for example, clip x 0 with draw x -384 shows tileImage pixels
        // 384..399. The source y is always 0.
        Graphics graphics = mapBuffer.getGraphics();

        // Columns 0 and 16 repeat a three-cell cycle every 48 pixels down to 208, using sources
        // 384, 400, 416 and 496, 512, 528.
        for (int offset = 0; offset < 208; offset += 48) {
            graphics.setClip(0, offset + 0, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -384, offset + 0, 0);
            graphics.setClip(0, offset + 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -400, offset + 16, 0);
            graphics.setClip(0, offset + 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -416, offset + 32, 0);
            graphics.setClip(16, offset + 0, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -496, offset + 0, 0);
            graphics.setClip(16, offset + 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -512, offset + 16, 0);
            graphics.setClip(16, offset + 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -528, offset + 32, 0);
        }

        // Columns 32 and 48 use one source each, 640 and 576, for all three cells of the cycle.
        for (int offset = 0; offset < 208; offset += 48) {
            graphics.setClip(32, offset + 0, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -640, offset + 0, 0);
            graphics.setClip(32, offset + 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -640, offset + 16, 0);
            graphics.setClip(32, offset + 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -640, offset + 32, 0);
            graphics.setClip(48, offset + 0, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -576, offset + 0, 0);
            graphics.setClip(48, offset + 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -576, offset + 16, 0);
            graphics.setClip(48, offset + 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, -576, offset + 32, 0);
        }

        // Row 0 from x 64: the draw x is the clip x minus 176, so every cell shows source x 176,
        // which is tile 11 at 16 pixels and matches patternTile[0].
        for (int offset = 0; offset < 192; offset += 16) {
            graphics.setClip(64 + offset, 0, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, 64 + offset - 176, 0, 0);
        }

        // Rows 16 and 32 likewise show sources 688 and 576 in every cell, the art for kinds 1 and
        // 2.
        for (int offset = 0; offset < 192; offset += 32) {
            graphics.setClip(64 + offset + 0, 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, 64 + offset + 0 - 688, 16, 0);
            graphics.setClip(64 + offset + 16, 16, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, 64 + offset + 16 - 688, 16, 0);
        }

        for (int offset = 0; offset < 192; offset += 32) {
            graphics.setClip(64 + offset + 0, 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, 64 + offset + 0 - 576, 32, 0);
            graphics.setClip(64 + offset + 16, 32, 16, 16);
            ImageLoader.drawImage(graphics, tileImage, 64 + offset + 16 - 576, 32, 0);
        }

        // Rows 48 to 207 from x 64 all show source 736, the area kind 3 reads at spriteOffsetY 48.
        for (int offset = 0; offset < 192; offset += 16) {
            for (int row = 0; row < 160; row += 16) {
                graphics.setClip(64 + offset, 48 + row, 16, 16);
                ImageLoader.drawImage(graphics, tileImage, 64 + offset - 736, 48 + row, 0);
            }
        }
    }

    // Map loading
    public static final void loadStage(int stage) {
        // Unload previous level images to free memory
        for (int id = 9; id <= 12; id++) {
            // Ids 30..33 are the tile images chosen below, and 9..12 include background images 9,
            // 11 and 12.
            GameAssets.unloadImage(id);
        }
        for (int id = 30; id <= 33; id++) {
            GameAssets.unloadImage(id);
        }

        running = false;
        // Clear tile data
        for (int i = 0; i < 8192; i++) {
            // Cells the stream never writes stay -1, which drawLevel skips and probeCollision maps
            // to -1.
            tileData[i] = -1;
        }

        Sprite.removeDead();
        GameAssets.freeUnusedImages();
        System.gc();

        short tileStyle = 0;
        short bgStyle = 0;

        // Load map data from resource file
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + GameAssets.currentMapName + ".map"));

            // Read header
            dis.readShort();
            dis.readShort();
            PlayerLogic.player.direction = dis.readByte() == 4 ? (byte) -1 : (byte) 1;
            dis.readByte();
            dis.readShort();

            // Read section count
            int mapCount = dis.readShort();
            // Parse each map section
            for (int s = 0; s < mapCount; s++) {
                // Read section header
                mapRows = dis.readShort();
                // Sections are read in order. Those before the requested stage only advance the
                // stream: their tiles are overwritten from index 0 by the next section and their
                // objects are not spawned.
                mapCols = dis.readShort();
                tileStyle = dis.readShort();
                bgStyle = dis.readShort();
                Camera.mode = (byte) dis.readShort();
                Camera.offset = dis.readShort() << 8;
                short objCount = dis.readShort();

                // Calculate height difference
                int heightDelta = 0;
                int colCounter = 0;
                // Short maps are padded at the top to fill the screen; for example, screenHeight
                // 208 with tileSize 16 gives 13 tiles, so a 10-tile-high map gets heightDelta 3.
                if (mapCols < MainCanvas.screenHeight / tileSize) {
                    heightDelta = MainCanvas.screenHeight / tileSize - mapCols;
                    System.out.println("height delta: " + heightDelta);
                }

                // Adjust player position for height difference
                PlayerLogic.player.posY += heightDelta * tileSize << 8;

                // Read run-length encoded map data, padding each column by the height delta
                int writeIndex = 0;
                // tileCount counts bytes, two per run (length then value), hence the loop steps by
                // 2.
                short tileCount = dis.readShort();
                for (int run = 0; run < tileCount; run += 2) {
                    int runLength = dis.readByte();
                    // Stored values are offset by 2, so bytes 0 and 1 become -2 and -1 and draw as
                    // nothing.
                    byte tileValue = (byte) (dis.readByte() - 2);
                    if (runLength < 0) {
                        // readByte is signed, so lengths 128..255 arrive negative; for example,
                        // -56 becomes 200.
                        runLength = 256 + runLength;
                    }

                    for (int t = 0; t < runLength; ++t) {
                        // colCounter compares against the unpadded height, since mapCols is only
                        // increased after the whole section has been read.
                        if (colCounter == mapCols) {
                            colCounter = 0;
                        }

                        if (colCounter == 0) {
                            // At the start of each column, heightDelta copies of the current run's
                            // value are written first; writeIndex absorbs them so the run's own
                            // tiles follow at writeIndex + t.
                            for (int pad = 0; pad < heightDelta; ++pad) {
                                tileData[writeIndex + t] = tileValue;
                                ++writeIndex;
                            }
                        }

                        tileData[writeIndex + t] = tileValue;
                        ++colCounter;
                    }

                    writeIndex += runLength;
                }

                // Adjust map columns for height delta
                mapCols += heightDelta;

                // Read sprites/objects
                for (int obj = 0; obj < objCount; ++obj) {
                    // Object records are read for every section to keep the stream aligned: type,
                    // x and y in pixels, direction, mode, a short argument and a short extent.
                    byte objType = dis.readByte();
                    short objX = dis.readShort();
                    // y moves down by the top padding in pixels, heightDelta * tileSize.
                    short objY = (short) (dis.readShort() + heightDelta * tileSize);
                    byte objDir = dis.readByte();
                    byte objMode = dis.readByte();
                    short arg = dis.readShort();
                    int extent = dis.readShort();

                    if (s == stage) {
                        // Shift by the height delta for these object types
                        if (objType == 5) {
                            // For types 5 and 2 the extent grows by heightDelta, the padding in
                            // tiles rather than pixels.
                            extent += heightDelta;
                        }

                        if (objType == 2) {
                            extent += heightDelta;
                        }

                        Sprite.spawn(objType, GameEngine.toFixedInt(objX << 8), GameEngine.toFixedInt(objY << 8), objDir, objMode, arg, extent);
                    }
                }

                // Stops after the requested section, so later sections are never read.
                if (s == stage) {
                    break;
                }

            }

            dis.close();
        } catch (Exception e) {
            // A map that cannot be read is not shown: running stays false and the caller gets the
            // error.
            try {
                dis.close();
            } catch (Exception closeError) {
            }
            throw new RuntimeException(e.toString());
        }

        // Set tile image based on tile style
        switch (tileStyle) {
            // Values outside 0..3 leave tileImage and tileSize unchanged.
            case 0:
                GameAssets.loadImage(30);
                tileImage = GameAssets.images[30];
                tileSize = 16;
                break;
            case 1:
                GameAssets.loadImage(31);
                tileImage = GameAssets.images[31];
                tileSize = 16;
                break;
            case 2:
                GameAssets.loadImage(32);
                tileImage = GameAssets.images[32];
                tileSize = 16;
                break;
            case 3:
                GameAssets.loadImage(33);
                tileImage = GameAssets.images[33];
                tileSize = 34;
                break;
        }

        // Runs after tileImage is chosen because it copies cells from tileImage into mapBuffer.
        buildBackground();

        // Load background layers based on background style
        switch (bgStyle) {
            case 0:
                // Styles 0, 3 and 4 load the same two images and differ only in backgroundIndex; a
                // style outside 0..4 keeps the previous images and index.
                GameAssets.loadImage(7);
                GameAssets.loadImage(8);
                frontImage = GameAssets.images[7];
                backImage = GameAssets.images[8];
                // backgroundIndex selects which rows of the GameAssets layer and animation tables
                // updateParallax and drawLevel use.
                backgroundIndex = 2;
                break;
            case 1:
                GameAssets.loadImage(9);
                GameAssets.loadImage(8);
                frontImage = GameAssets.images[9];
                backImage = GameAssets.images[8];
                backgroundIndex = 0;
                break;
            case 2:
                GameAssets.loadImage(11);
                GameAssets.loadImage(12);
                frontImage = GameAssets.images[11];
                backImage = GameAssets.images[12];
                backgroundIndex = 4;
                break;
            case 3:
                GameAssets.loadImage(7);
                GameAssets.loadImage(8);
                frontImage = GameAssets.images[7];
                backImage = GameAssets.images[8];
                backgroundIndex = 1;
                break;
            case 4:
                GameAssets.loadImage(7);
                GameAssets.loadImage(8);
                frontImage = GameAssets.images[7];
                backImage = GameAssets.images[8];
                backgroundIndex = 3;
                break;
        }

        // Initialize background scroll offsets
        for (int i = 0; i < 10; i++) {
            // Starts every background layer unscrolled for the new map.
            scrollOffsets[i] = 0;
        }

        // Clear particles for new level
        ParticleEffects.clear();

        // Initialize camera bounds and position (fixed-point)
        Camera.minX = MainCanvas.halfWidth << 8;
        // Keeps the camera centre at least half a screen inside the map. For example, mapRows 100,
        // tileSize 16 and halfWidth 120 give maxX = (1600 - 120) << 8, since the shift applies to
        // the whole sum.
        Camera.minY = MainCanvas.halfHeight << 8;
        Camera.maxX = -MainCanvas.halfWidth + mapRows * tileSize << 8;
        Camera.maxY = -MainCanvas.halfHeight + mapCols * tileSize << 8;
        Camera.posX = PlayerLogic.player.posX;
        Camera.posY = PlayerLogic.player.posY;
        Camera.snapTo(PlayerLogic.player.posX, PlayerLogic.player.posY);

        // Reset player state
        PlayerLogic.player.flags = 30;
        PlayerLogic.setState(0);
        // Action frame 5 is used when facing -1 (header direction byte 4), otherwise frame 0.
        PlayerLogic.setActionFrame((PlayerLogic.player.direction == -1) ? 5 : 0);

        // Reset player physics
        PlayerLogic.player.velY = PlayerLogic.player.velX = PlayerLogic.player.impulseY = PlayerLogic.player.impulseX = 0;
        stageIndex = stage;
        // Set last, so drawLevel keeps returning early until tiles, images, camera and player are
        // all reset.
        running = true;
    }

    public static final void loadNamedLevel(String mapName) {
        // Clearing running first means drawLevel draws nothing while state is reset and the named
        // map is requested.
        running = false;
        GameState.resetState();
        GameAssets.loadMap(mapName);
    }

    // Get tile at coordinates
    public static final int tileAt(int x, int y) {
        int index;
        // x is the tile column and y the tile within it; for example, mapCols 13 puts tile (2, 5)
        // at index 31. A flat index outside 0..mapRows * mapCols - 1 gives -1.
        return (index = x * mapCols + y) >= 0 && index < mapRows * mapCols ? tileData[index] : -1;
    }

    // Collision detection
    public static final int probeCollision(int wx, int wy) {
        // Check platform sprites first (world coordinates are fixed-point)
        for (int i = 0; i < Sprite.count; i++) {
            Sprite sprite = Sprite.pool[i];
            // Only type 1 sprites act as platforms: the point, in pixels, is tested against that
            // type's box moved 8 pixels down, and the first match in pool order decides the
            // result.
            if (sprite.type == 1 && GameEngine.rectsIntersect(wx >> 8, wy >> 8, 1, 1,
                (sprite.posX >> 8) + GameAssets.entityBoxX[sprite.type],
                (sprite.posY >> 8) + GameAssets.entityBoxY[sprite.type] + 8,
                GameAssets.entityBoxW[sprite.type],
                GameAssets.entityBoxH[sprite.type])) {
                switch (sprite.type) {
                    case 1:
                        switch (sprite.mode) {
                            case 1:
                                // Mode 1 becomes mode 3 with a timer of (params[0] - params[2])
                                // tiles in pixels divided by params[1]; for example, params 10, 4,
                                // 2 with tileSize 16 give (160 - 32) / 4 = 32.
                                sprite.timer = (sprite.params[0] * tileSize - sprite.params[2] * tileSize) / sprite.params[1];
                                sprite.mode = 3;
                                break;
                            case 2:
                                sprite.mode = 5;
                                sprite.timer = 15;
                                break;
                            case 6:
                                // Returns -1 at once, which canStandAt reads as nothing to stand
                                // on; no other sprite or tile is tested.
                                return -1;
                        }
                        // Other modes are left unchanged. The sprite is handed to PlayerLogic,
                        // player state 4 becomes 1, and the point counts as kind 0.
                        if (PlayerLogic.state == 4) {
                            PlayerLogic.setState(1);
                        }
                        PlayerLogic.pendingSprite = sprite;
                        return 0;
                    default:
                        break;
                }
            }
        }

        // Check map tiles
        int tile = tileAt((wx >> 8) / tileSize, (wy >> 8) / tileSize);

        // The result is a kind index into hitOffsets, cosTable and sinTable (0..15), or -1 for no
        // surface; tiles 10..22, 38, 71 and 72 are kind 0.
        if (tile >= 10 && tile <= 14 || tile >= 20 && tile <= 22 || tile >= 15 && tile <= 19) {
            return 0;
        } else if (tile == 38) {
            return 0;
        } else if (tile == 71 || tile == 72) {
            return 0;
        } else {
            // Tiles 0..9 and a second set of values map to slope kinds 2..11; 5 and 56 give 8,
            // while 6 and 57 give 7.
            switch (tile) {
                case 0:
                case 49:
                    return 2;
                case 1:
                case 50:
                    return 3;
                case 2:
                case 53:
                    return 4;
                case 3:
                case 54:
                    return 5;
                case 4:
                case 55:
                    return 6;
                case 5:
                case 56:
                    return 8;
                case 6:
                case 57:
                    return 7;
                case 7:
                case 68:
                    return 9;
                case 8:
                case 69:
                    return 10;
                case 9:
                case 70:
                    return 11;
            }

            // Kind 15 comes only from tile 31 and kind 13 only from tile 28; anything unlisted,
            // including negative cells, returns -1.
            if (tile >= 23 && tile <= 26) {
                return 1;
            } else if (tile >= 32 && tile <= 35) {
                return 12;
            } else if (tile == 28) {
                return 13;
            } else if (tile == 31) {
                return 15;
            } else if (tile == 27) {
                return 14;
            } else if (tile >= 29 && tile <= 30) {
                return 14;
            } else {
                return -1;
            }
        }
    }

    // Can stand check
    public static final boolean canStandAt(int wx, int wy) {
        int kind;
        // Kinds 0, 1 and 12 are standable anywhere in the tile; other kinds compare wy against a
        // surface line.
        if ((kind = probeCollision(wx, wy)) == -1) {
            return false;
        } else if (kind == 0) {
            return true;
        } else if (kind == 1) {
            return true;
        } else if (kind == 12) {
            return true;
        } else {
            // The line starts at wy rounded down to a multiple of 4096 (16 pixels in fixed point;
            // wy 5000 gives 4096). It adds GameEngine.scaleFixed of -cos and sin with the x offset
            // inside the tile (wx modulo tileSize << 8), then hitOffsets in fixed point. A point
            // at or below the line, meaning larger y, can stand.
            return wy >= (((wy >> 12) << 12) + GameEngine.scaleFixed(GameEngine.scaleFixed(-cosTable[kind], sinTable[kind]), GameEngine.modPow2(wx, tileSize << 8)) + (hitOffsets[kind] << 8));
        }
    }
}
