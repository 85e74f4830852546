package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A drawn element of a Board. Kind 0 and 2 sprites are built from image parts of the board's
 * tilesets (a template read by readData, copied for each placement); kind 1 sprites, and the
 * characters, play an ".anmt" animation. The anchor is the pixel position; parts are placed
 * relative to it and an animation is drawn at it.
 */
public class MapSprite extends MapElement {
    protected byte type;
    protected boolean enabled;
    protected int[] clipRect;
    protected AnimatedSprite animation;
    protected AnimatedSprite overlay;
    public AbstractResource[] parts;
    public short[][] partTable;
    /** Per part: index into partTable, x and y relative to the anchor. */
    private short[][] placements;
    /** Box of the parts relative to the anchor: x, y, width, height. */
    private int[] partBox;

    public MapSprite(Board map) {
        super(map);
    }

    /**
     * The image parts shared by a board's sprites. Each row is: tileset index, source x, source
     * y, width, height, transform.
     */
    public static short[][] readPartTable(DataInputStream stream) throws IOException {
        short[][] table = new short[stream.readShort()][6];
        for (int i = 0; i < table.length; i++) {
            table[i][0] = (short)stream.readUnsignedByte();
            table[i][1] = stream.readShort();
            table[i][2] = stream.readShort();
            table[i][3] = stream.readShort();
            table[i][4] = stream.readShort();
            table[i][5] = (short)stream.readByte();
        }
        return table;
    }

    /**
     * Reads a template: its kind and its parts (part index, x and y from the anchor).
     */
    public final void readData(DataInputStream stream) throws IOException {
        this.type = stream.readByte();
        this.placements = new short[stream.readUnsignedByte()][3];
        for (int i = 0; i < this.placements.length; i++) {
            this.placements[i][0] = stream.readShort();
            this.placements[i][1] = stream.readShort();
            this.placements[i][2] = stream.readShort();
        }
        this.partBox = null;
    }

    /**
     * Reads a placement: the label, then the tile as two unsigned bytes.
     */
    @Override
    public final void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        int column = stream.readUnsignedByte();
        setTile(column, stream.readUnsignedByte());
    }

    public final void setKind(int kind) {
        this.type = (byte)kind;
    }

    public final int getKind() {
        return this.type;
    }

    public final String getLabel() {
        return this.data;
    }

    public final void setName(String name) {
        this.data = name;
    }

    /**
     * Animated sprites are ticked and depth-sorted with the characters each frame.
     */
    public final boolean isAnimated() {
        return this.type == 1;
    }

    public final void setAnimation(AnimatedSprite animation) {
        this.animation = animation;
        this.overlay = null;
    }

    public final AnimatedSprite getAnimation() {
        return this.animation;
    }

    protected void attachToMap(Board board) {
        this.map = board;
        this.enabled = true;
        if (this.tileX != -1 && this.tileY != -1)
            super.setTile(this.tileX, this.tileY);
    }

    /**
     * Leaves the map: the sprite stops ticking and painting until attached again.
     */
    public final void reset() {
        this.enabled = false;
        this.overlay = null;
        this.clipRect = null;
    }

    public void tick() {
        if (this.animation != null)
            this.animation.nextFrame();
        if (this.overlay != null)
            this.overlay.nextFrame();
    }

    private int[] getPartBox() {
        if (this.partBox == null) {
            int minX = 0;
            int minY = 0;
            int maxX = 0;
            int maxY = 0;
            if (this.placements != null && this.partTable != null) {
                for (int i = 0; i < this.placements.length; i++) {
                    short[] def = this.partTable[this.placements[i][0]];
                    int x = this.placements[i][1];
                    int y = this.placements[i][2];
                    if (i == 0 || x < minX)
                        minX = x;
                    if (i == 0 || y < minY)
                        minY = y;
                    if (i == 0 || x + def[3] > maxX)
                        maxX = x + def[3];
                    if (i == 0 || y + def[4] > maxY)
                        maxY = y + def[4];
                }
            }
            this.partBox = new int[] {minX, minY, maxX - minX, maxY - minY};
        }
        return this.partBox;
    }

    /**
     * The area drawn, in board pixels: x, y, width, height. An animation stands centred on the
     * anchor with its feet on it.
     */
    public final int[] getBounds() {
        if (this.animation != null) {
            int width = this.animation.getWidth();
            int height = this.animation.getHeight();
            return new int[] {this.pixelX - (width >> 1), this.pixelY - height, width, height};
        }
        int[] box = getPartBox();
        return new int[] {this.pixelX + box[0], this.pixelY + box[1], box[2], box[3]};
    }

    /**
     * The tiles the bounds cover, within the board: column, row, columns, rows.
     */
    public final int[] getScreenBounds() {
        int[] bounds = getBounds();
        int left = Math.max(0, bounds[0] / this.map.tileWidth);
        int top = Math.max(0, bounds[1] / this.map.tileHeight);
        int right = Math.min(this.map.columns, (bounds[0] + bounds[2] + this.map.tileWidth - 1) / this.map.tileWidth);
        int bottom = Math.min(this.map.rows, (bounds[1] + bounds[3] + this.map.tileHeight - 1) / this.map.tileHeight);
        return new int[] {left, top, Math.max(0, right - left), Math.max(0, bottom - top)};
    }

    /**
     * The height above the anchor.
     */
    public final int getHeight() {
        if (this.animation != null)
            return this.animation.getHeight();
        return -getPartBox()[1];
    }

    public void paintAtPosition(Graphics graphics) {
        if (!this.enabled)
            return;
        graphics.translate(this.pixelX, this.pixelY);
        paintContents(graphics);
        graphics.translate(-this.pixelX, -this.pixelY);
    }

    /**
     * Draws at the origin, which paintAtPosition has moved to the anchor.
     */
    public void paintContents(Graphics graphics) {
        if (this.animation != null) {
            this.animation.drawAt(graphics, 0, 0);
        }
        else if (this.placements != null && this.parts != null) {
            for (int i = 0; i < this.placements.length; i++) {
                short[] def = this.partTable[this.placements[i][0]];
                Image image = this.parts[def[0]].getImage();
                if (image != null)
                    ImageRenderer.drawImageTransformed(graphics, image, def[1], def[2], def[3], def[4], def[5], this.placements[i][1], this.placements[i][2], 0);
            }
        }
    }

    /**
     * Draws the sprite again inside its clip rectangle, over a sprite standing behind it.
     */
    public void paintClipped(Graphics graphics) {
        if (this.enabled && this.clipRect != null) {
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            paintAtPosition(graphics);
            // setClip only narrows; replaceClip puts the saved clip back.
            graphics.replaceClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    public final void setClipRect(int[] clipRect) {
        this.clipRect = clipRect;
    }

    public final void clearClip() {
        this.clipRect = null;
    }

    public void clearOverlay() {
        this.overlay = null;
    }

    /**
     * Copies this sprite into target, or into a new sprite when target is null. The animation is
     * copied so that the two play their frames apart.
     */
    public MapSprite copySpriteInto(MapSprite target) {
        if (target == null)
            target = new MapSprite(this.map);
        copyFields(target);
        target.type = this.type;
        target.enabled = this.enabled;
        target.parts = this.parts;
        target.partTable = this.partTable;
        target.placements = this.placements;
        target.partBox = this.partBox;
        target.animation = this.animation == null ? null : (AnimatedSprite)this.animation.copyTo(null, false);
        target.overlay = null;
        return target;
    }

    public final int getPixelX() {
        return this.pixelX;
    }

    public final int getPixelY() {
        return this.pixelY;
    }

    /**
     * Where the drawn area starts, from the anchor.
     */
    public int getOffsetX() {
        return getBounds()[0] - this.pixelX;
    }

    public int getOffsetY() {
        return getBounds()[1] - this.pixelY;
    }

    /**
     * Places the anchor on a pixel; the tile follows.
     */
    public void setPosition(int x, int y) {
        moveAnchor(x, y);
    }

    /**
     * Moves the anchor; true when the position changed.
     */
    public boolean updatePosition(int x, int y) {
        if (x == this.pixelX && y == this.pixelY)
            return false;
        moveAnchor(x, y);
        return true;
    }

    private void moveAnchor(int x, int y) {
        this.pixelX = x;
        this.pixelY = y;
        if (this.map != null) {
            this.tileX = x / this.map.tileWidth;
            this.tileY = y / this.map.tileHeight;
        }
    }

    /**
     * The animation's current frame set (0 without an animation).
     */
    public final int getCurrentFrame() {
        return this.animation == null ? 0 : this.animation.frameSet;
    }

    /**
     * Switches the animation, and its overlay copy, to a frame set.
     */
    public final void setAnimationFrame(int frame) {
        if (this.animation != null)
            this.animation.setAnimIndex(frame);
        if (this.overlay != null)
            this.overlay.setAnimIndex(frame);
    }

    public final void setTransform(int transform) {
        if (this.animation != null)
            this.animation.setMirror(transform);
        if (this.overlay != null)
            this.overlay.setMirror(transform);
    }
}
