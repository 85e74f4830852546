/*
 * Holds one map layer read from a sectioned stream and draws it against a Board: a tile grid
 * repeated across the view that can scroll, a board-sized object grid, freely placed images, and
 * per-cell blocking flags. load fills the arrays, and tile and object definitions index tilesets
 * and tileSizes, which must be set first. Each definition row holds a tileset index, source x and
 * y, width, height and a transform. Row 0 stays empty, so a grid value of 0 draws nothing. draw
 * scrolls and paints tiles, then objects and animations, within the cell region the Board gives
 * for the clip.
 */
package unnamed;

import com.ea.engine.core.EventHandler;
import java.io.DataInputStream;
import java.io.IOException;

public final class TileLayer implements EventHandler {

    /**
     * Each cell's flag byte gives one bit to each quarter of the cell; TILE_ALL covers all four.
     */
    private static final byte TILE_TL = 0x01;
    private static final byte TILE_TR = 0x02;
    private static final byte TILE_BR = 0x04;
    private static final byte TILE_BL = 0x08;
    private static final byte TILE_ALL = 0x0F;

    private final Board map;
    protected AbstractResource[] tilesets;
    /**
     * tileSizes[t][0] is read as the number of tiles per row in tileset t.
     */
    protected byte[][] tileSizes;
    private short[][] tileDefs;
    private short[][] tileGrid;
    /**
     * Also passed to scroll as the direction: 1 and 2 move along y, 4 and 8 along x, and 0 stays
     * still.
     */
    private byte layerType;
    /**
     * Pixels moved per scroll step, and the multiplier applied to the view position when the
     * offset is first seeded.
     */
    private byte scrollSpeed;
    private int offsetX;
    private int offsetY;
    private short[][] objectDefs;
    private short[][] objectGrid;
    private short[][] animDefs;
    private short[][] animPlacements;
    private byte[][] cellFlags;
    public static boolean showOverlay = false; // 是否绘制格子阻挡标志的调试层

    // 格子内四个象限对应的阻挡位
    private static final byte[][] MASKS = {
        {TILE_TL, TILE_TR},
        {TILE_BL, TILE_BR}
    };

    /**
     * Set once scroll has seeded the offset from the view position.
     */
    private boolean initialized;

    /**
     * The last clip passed to drawTiles and the region computed for it, reused while the clip is
     * unchanged; drawObjects keeps its own set below.
     */
    private int cachedX;
    private int cachedY;
    private int cachedWidth;
    private int cachedHeight;
    private int[] cachedTileBounds;

    private int cachedObjectX;
    private int cachedObjectY;
    private int cachedObjectWidth;
    private int cachedObjectHeight;
    private int[] cachedObjectBounds;

    public TileLayer(Board map) {
        this.map = map;
    }

    /**
     * The tile section stores the count as one unsigned byte, the others as a short. Source x and
     * y come from the tile index and tiles per row: with 8 per row and 16-pixel tiles, index 19 is
     * column 3, row 2, so x 48 and y 32. A tileset with zero tiles per row makes the division
     * throw.
     */
    private short[][] readDefs(DataInputStream stream, int magic) throws IOException {
        short count = (magic == 1396920140)
                ? (short) stream.readUnsignedByte()
                : stream.readShort();

        // count + 1 rows, so that index 0 stays all zero and means empty.
        short[][] defs = new short[count + 1][6];
        for (int i = 1; i < defs.length; i++) {
            defs[i][0] = checkIndex((short) stream.readUnsignedByte(), this.tileSizes.length);
            byte tilesPerRow = this.tileSizes[defs[i][0]][0];
            short tileIndex = (short) stream.readUnsignedByte();
            defs[i][1] = (short) ((tileIndex % tilesPerRow) * map.tileWidth);
            defs[i][2] = (short) ((tileIndex / tilesPerRow) * map.tileHeight);
            defs[i][3] = map.tileWidth;
            defs[i][4] = map.tileHeight;
            defs[i][5] = (short) stream.readByte();
        }
        return defs;
    }

    /**
     * Returns the index unchanged when it lies in [0, length); otherwise it throws, which aborts
     * load.
     */
    private static short checkIndex(short index, int length) throws IOException {
        if (index < 0 || index >= length) {
            throw new IOException(new StringBuffer("index ").append(index)
                    .append(" out of range ").append(length).toString());
        }
        return index;
    }

    protected static void init() {
    }

    /**
     * Covers one cell beyond each side of the region, so tiles shifted by the offset still fill
     * the edges. Types 4 and 8 draw rows only up to the grid's height, and types 1 and 2 draw
     * columns only up to its width; other types repeat the grid. With 16-pixel tiles, offsetY -40
     * and a 5-row grid, screen row 0 is drawn at y -8 (Java's % keeps the sign) and shows grid row
     * 40/16 = 2.
     */
    private void drawTiles(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        int[] region;
        if (clipX == cachedX && clipY == cachedY
                && clipW == cachedWidth && clipH == cachedHeight) {
            region = cachedTileBounds;
        } else {
            region = cachedTileBounds = map.getTileRegion(clipX, clipY, clipW, clipH);
            cachedX = clipX;
            cachedY = clipY;
            cachedWidth = clipW;
            cachedHeight = clipH;
        }

        int startRow = region[1] - 1;
        int endRow = region[3] + region[1] + 1;
        for (; startRow < endRow; startRow++) {
            if (layerType != 4 && layerType != 8 || startRow < tileGrid.length) {
                // The clamped board row serves only the cellFlags lookup, since the flags have
                // board dimensions.
                int mapRowIdx = startRow < 0 ? 0
                        : (startRow >= map.rows ? map.rows - 1 : startRow);
                int drawY = offsetY % map.tileHeight + map.tileHeight * startRow;
                // A negative remainder is shifted up by the grid height, so the index is always
                // valid.
                int gridRow = (-offsetY / map.tileHeight + startRow) % tileGrid.length;
                if (gridRow < 0) {
                    gridRow += tileGrid.length;
                }

                int startCol = region[0] - 1;
                int endCol = region[2] + region[0] + 1;
                for (; startCol < endCol; startCol++) {
                    if (layerType != 1 && layerType != 2 || startCol < tileGrid[0].length) {
                        int mapColIdx = startCol < 0 ? 0
                                : (startCol >= map.columns ? map.columns - 1 : startCol);
                        // With cell flags loaded, a cell is drawn only when its flags have bit 0x10
                        // or 0x20 set; with no such bit the tile layer is skipped there.
                        if (cellFlags == null || (cellFlags[mapRowIdx][mapColIdx] & 0x30) != 0) {
                            int drawX = offsetX % map.tileWidth + map.tileWidth * startCol;
                            int gridCol = (-offsetX / map.tileWidth + startCol) % tileGrid[0].length;
                            if (gridCol < 0) {
                                gridCol += tileGrid[0].length;
                            }

                            if (tileGrid[gridRow][gridCol] != 0) {
                                short[] tileDef = tileDefs[tileGrid[gridRow][gridCol]];
                                ImageRenderer.drawImageTransformed(g,
                                        tilesets[tileDef[0]].getImage(),
                                        tileDef[1], tileDef[2], tileDef[3],
                                        tileDef[4], tileDef[5],
                                        drawX, drawY, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the offset into one period of the repeated grid and keeps its sign; tileGrid must be
     * loaded.
     */
    private void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
        this.offsetX %= tileGrid[0].length * map.tileWidth;
        this.offsetY %= tileGrid.length * map.tileHeight;
    }

    /**
     * With no tile grid and fadeStep not -1, the clip is outlined in that colour first. Objects
     * sit at fixed board positions and ignore the scroll offset. The region is walked without the
     * one-cell margin, so it has to lie inside the board-sized objectGrid.
     */
    private void drawObjects(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (objectGrid != null) {
            if (tileGrid == null && map.fadeStep != -1) {
                g.setColor(map.fadeStep);
                g.drawRect(clipX, clipY, clipW, clipH);
            }

            int[] region;
            if (clipX == cachedObjectX && clipY == cachedObjectY
                    && clipW == cachedObjectWidth && clipH == cachedObjectHeight) {
                region = cachedObjectBounds;
            } else {
                region = cachedObjectBounds = map.getTileRegion(clipX, clipY, clipW, clipH);
                cachedObjectX = clipX;
                cachedObjectY = clipY;
                cachedObjectWidth = clipW;
                cachedObjectHeight = clipH;
            }

            int startRow = region[1];
            int endRow = region[3] + startRow;
            for (; startRow < endRow; startRow++) {
                int startCol = region[0];
                int endCol = region[2] + startCol;
                for (; startCol < endCol; startCol++) {
                    if (objectGrid[startRow][startCol] != 0) {
                        short[] objDef = objectDefs[objectGrid[startRow][startCol]];
                        ImageRenderer.drawImageTransformed(g,
                                tilesets[objDef[0]].getImage(),
                                objDef[1], objDef[2], objDef[3],
                                objDef[4], objDef[5],
                                startCol * map.tileWidth,
                                startRow * map.tileHeight, 0);
                    }
                }
            }
        }
    }

    /**
     * A definition loaded without a source rectangle has width or height 0. It takes the tileset
     * image's size on its first draw and keeps that size, because the definition row itself is
     * updated. Entries whose tileset has no image are skipped.
     */
    private void drawAnimations(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (animPlacements != null) {
            int count = animPlacements.length;
            for (int i = 0; i < count; i++) {
                short[] animDef = animDefs[animPlacements[i][0]];
                if (tilesets[animDef[0]].getImage() != null) {
                    if (animDef[3] == 0 || animDef[4] == 0) {
                        animDef[3] = (short) tilesets[animDef[0]].getImage().getWidth();
                        animDef[4] = (short) tilesets[animDef[0]].getImage().getHeight();
                    }

                    // Placements that miss the clip rectangle are not drawn; x and y are the
                    // placement position.
                    if (GeometryUtil.rectsOverlap(
                            animPlacements[i][1],
                            animPlacements[i][2],
                            animDef[3], animDef[4], clipX, clipY, clipW, clipH)) {
                        ImageRenderer.drawImageTransformed(g,
                                tilesets[animDef[0]].getImage(),
                                animDef[1], animDef[2], animDef[3],
                                animDef[4], animDef[5],
                                animPlacements[i][1], animPlacements[i][2], 0);
                    }
                }
            }
        }
    }

    /**
     * Only layers with tile definitions and a non-zero scrollSpeed move. The first call seeds the
     * offset from the board view, scaled by scrollSpeed over the selected step width: viewX 160,
     * speed 2 and step width 8 give 40. Directions 1 and 2 step y by -1 and +1, and 4 and 8 step x
     * by -1 and +1, each times scrollSpeed pixels; any other value returns without moving.
     */
    protected final void scroll(byte direction) {
        int dx = 0;
        int dy = -1;
        if (tileDefs != null && scrollSpeed != 0) {
            if (!initialized) {
                int scaledX = this.map.viewX * this.scrollSpeed / this.map.getSelected().stepWidth;
                int scaledY = this.map.viewY * this.scrollSpeed / this.map.getSelected().stepWidth;
                this.setOffset(scaledX, scaledY);
                initialized = true;
            }

            switch (direction) {
                case 1 -> {
                    // 保持默认的 dy = -1
                }
                case 2 -> {
                    dx = 0;
                    dy = 1;
                }
                case 4 -> {
                    dx = -1;
                    dy = 0;
                }
                case 8 -> {
                    dx = 1;
                    dy = 0;
                }
                default -> {
                    return;
                }
            }

            int newX = this.offsetX + dx * this.scrollSpeed;
            int currentY = this.offsetY;
            this.setOffset(newX, currentY + dy * this.scrollSpeed);
        }
    }

    @Override
    public final void paintLayer(int layer, Graphics g, int tx, int ty) {
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        g.translate(tx, ty);

        this.drawTiles(g, clipX - tx, clipY - ty, clipW, clipH);

        g.translate(-tx, -ty);
    }

    /**
     * When layerType is non-zero the tile layer scrolls one step per call, so scrolling speed
     * depends on how often draw runs. With showOverlay on, every quarter whose flag bit is set is
     * filled over the whole board, not just the clip.
     */
    public final void draw(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        if (tileGrid != null) {
            if (layerType != 0) {
                scroll(layerType);
            }
            drawTiles(g, clipX, clipY, clipW, clipH);
        }
        drawObjects(g, clipX, clipY, clipW, clipH);

        drawAnimations(g, clipX, clipY, clipW, clipH);

        // 调试用：按阻挡标志填充每个格子的四个象限
        if (showOverlay && cellFlags != null) {
            for (int i = 0; i < cellFlags.length; i++) {
                for (int j = 0; j < cellFlags[i].length; j++) {
                    g.setColor(255);
                    if ((cellFlags[i][j] & TILE_TL) == TILE_TL) {
                        g.fillRect(this.map.tileWidth * j, this.map.tileHeight * i,
                                this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((cellFlags[i][j] & TILE_TR) == TILE_TR) {
                        g.fillRect(this.map.tileWidth * j + this.map.halfTileWidth, this.map.tileHeight * i,
                                this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((cellFlags[i][j] & TILE_BR) == TILE_BR) {
                        g.fillRect(this.map.tileWidth * j + this.map.halfTileWidth, this.map.tileHeight * i + this.map.halfTileHeight,
                                this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                    if ((cellFlags[i][j] & TILE_BL) == TILE_BL) {
                        g.fillRect(this.map.tileWidth * j, this.map.tileHeight * i + this.map.halfTileHeight,
                                this.map.halfTileWidth, this.map.halfTileHeight);
                    }
                }
            }
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        // A section count follows, and each section starts with an int tag; an unrecognised tag
        // consumes only those four bytes. The tile section reads layer type, scroll speed, column
        // count, row count, definitions, then one unsigned byte per cell. The object grid and the
        // cell flags take the board's dimensions, so map must already be sized.
        short sectionCount = stream.readShort();

        for (int i = 0; i < sectionCount; i++) {
            switch (stream.readInt()) {
                case 1396920140:
                    this.layerType = stream.readByte();
                    this.scrollSpeed = stream.readByte();
                    int cols = stream.readUnsignedByte();
                    this.tileGrid = new short[stream.readUnsignedByte()][cols];
                    this.tileDefs = this.readDefs(stream, 1396920140);

                    for (int j = 0; j < this.tileGrid.length; j++) {
                        for (int k = 0; k < this.tileGrid[0].length; k++) {
                            this.tileGrid[j][k] = checkIndex((short) stream.readUnsignedByte(), this.tileDefs.length);
                        }
                    }
                    break;

                case 1397113428:
                    this.objectDefs = this.readDefs(stream, 1397113428);
                    this.objectGrid = new short[this.map.rows][this.map.columns];

                    for (int j = 0; j < this.objectGrid.length; j++) {
                        for (int k = 0; k < this.objectGrid[0].length; k++) {
                            this.objectGrid[j][k] = checkIndex(stream.readShort(), this.objectDefs.length);
                        }
                    }
                    break;

                case 1397118032:
                    // An animation definition carries a source rectangle only when its flag byte
                    // is 1; the others keep zeros for drawAnimations to fill in. Each placement
                    // stores a definition index followed by x and y.
                    int count = stream.readUnsignedByte() + 1;
                    this.animDefs = new short[count][6];

                    for (int j = 1; j < count; j++) {
                        byte flag = stream.readByte();
                        this.animDefs[j][0] = (short) stream.readUnsignedByte();

                        if (flag == 1) {
                            this.animDefs[j][1] = stream.readShort();
                            this.animDefs[j][2] = stream.readShort();
                            this.animDefs[j][3] = stream.readShort();
                            this.animDefs[j][4] = stream.readShort();
                        }

                        this.animDefs[j][5] = (short) stream.readByte();
                    }

                    int placementCount = stream.readUnsignedByte();
                    this.animPlacements = new short[placementCount][3];

                    for (int j = 0; j < this.animPlacements.length; j++) {
                        this.animPlacements[j][0] = checkIndex((short) stream.readUnsignedByte(), this.animDefs.length);
                        this.animPlacements[j][1] = stream.readShort();
                        this.animPlacements[j][2] = stream.readShort();
                    }
                    break;

                case 1129270355:
                    this.cellFlags = new byte[this.map.rows][this.map.columns];

                    for (int j = 0; j < this.cellFlags.length; j++) {
                        for (int k = 0; k < this.cellFlags[j].length; k++) {
                            byte flag = stream.readByte();
                            this.cellFlags[j][k] = flag;
                        }
                    }
            }
        }
    }

    protected final boolean hasGrid() {
        return this.tileGrid != null;
    }

    @Override
    public final boolean handleKeyEvent(int keyCode, byte status, int extra) {
        return false;
    }

    @Override
    public final boolean handleKeyCombo(int keyCode, byte status, int extra1, int extra2) {
        return false;
    }

    /**
     * Takes pixel coordinates, and the outermost ring of tiles is never walkable. Inside it, the
     * point's quarter of its cell is tested: with 16-pixel tiles and 8-pixel halves, (37, 20) lies
     * in cell (2, 1) at offset (5, 4), quarter (0, 0), so TILE_TL decides. Without cell flags
     * every inner point is walkable.
     */
    public final boolean isWalkable(int x, int y) {
        boolean walkable = false;
        if (x >= this.map.tileWidth && x < this.map.pixelWidth - this.map.tileWidth
                && y >= this.map.tileHeight && y < this.map.pixelHeight - this.map.tileHeight) {
            if (this.cellFlags != null) {
                int gridX = x / this.map.tileWidth;
                int gridY = y / this.map.tileHeight;
                int subX = x % this.map.tileWidth;
                int subY = y % this.map.tileHeight;
                int quadX = subX / this.map.halfTileWidth;
                int quadY = subY / this.map.halfTileHeight;

                if ((this.cellFlags[gridY][gridX] & MASKS[quadY][quadX]) != 0) {
                    return walkable;
                }
            }
            walkable = true;
        }
        return walkable;
    }

    /**
     * Draws objects and animations but not the tile grid.
     */
    protected final void drawLayers(Graphics g, int clipX, int clipY, int clipW, int clipH) {
        this.drawObjects(g, clipX, clipY, clipW, clipH);
        this.drawAnimations(g, clipX, clipY, clipW, clipH);
    }

    /**
     * Takes cell coordinates; border cells fail inBounds, and any of the four quarter bits blocks
     * the cell.
     */
    public final boolean isPassable(int x, int y) {
        return this.inBounds(x, y) && (this.cellFlags == null || (this.cellFlags[y][x] & TILE_ALL) == 0);
    }

    /**
     * tilesets and tileSizes are dropped too, and the next load indexes them, so they must be set
     * again first.
     */
    public final void clear() {
        this.tileDefs = null;
        this.tileGrid = null;
        this.objectDefs = null;
        this.objectGrid = null;
        this.animDefs = null;
        this.animPlacements = null;
        this.cellFlags = null;
        this.tilesets = null;
        this.tileSizes = null;
    }

    public final boolean inBounds(int x, int y) {
        // Excludes the first and last row and column of the board.
        return x > 0 && x < this.map.columns - 1 && y > 0 && y < this.map.rows - 1;
    }
}
