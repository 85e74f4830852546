package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Something standing on one tile of a Board, such as a portal. Its data names what it leads to
 * (the map name for a portal). The visible flag means passable: an element that is not visible
 * blocks its tile, and stepping into it fires it.
 */
public class MapElement {
    protected Board map;
    public int tileX = -1;
    public int tileY = -1;
    public int pixelX;
    public int pixelY;
    protected String data;
    private boolean visible;

    public MapElement(Board map) {
        this.map = map;
    }

    /**
     * Reads the element's data string.
     */
    public void readFrom(DataInputStream stream) throws IOException {
        this.data = stream.readUTF();
    }

    /**
     * Copies this element into target, or into a new element when target is null.
     */
    public final MapElement copyInto(MapElement target) {
        if (target == null)
            target = new MapElement(this.map);
        copyFields(target);
        return target;
    }

    protected final void copyFields(MapElement target) {
        target.map = this.map;
        target.tileX = this.tileX;
        target.tileY = this.tileY;
        target.pixelX = this.pixelX;
        target.pixelY = this.pixelY;
        target.data = this.data;
        target.visible = this.visible;
    }

    /**
     * Puts the element on a tile; its pixel position becomes the tile's centre.
     */
    public void setTile(int column, int row) {
        this.tileX = column;
        this.tileY = row;
        if (this.map != null) {
            this.pixelX = this.map.tileWidth * column + this.map.halfTileWidth;
            this.pixelY = this.map.tileHeight * row + this.map.halfTileHeight;
        }
    }

    public final boolean isVisible() {
        return this.visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final String getData() {
        return this.data;
    }

    /**
     * Fired when the selected character steps into the element: the scene reports the position
     * to the server at once (its task 258), and the server answers a portal with the new map.
     */
    public void fireChange() {
        if (RiskScene.instance != null)
            RiskScene.instance.process(258);
    }
}
