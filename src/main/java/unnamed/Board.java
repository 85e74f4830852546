/*
 * Loads a tile board from a stream, shows it through a scrollable view window, and advances its
 * pieces once the board has been painted. readBody reads the tilesets, tile layer, sprites, pieces
 * and grid elements, and fills the vectors and grids that painting, hit-testing and passability
 * checks read later. readBody may block until apply(1) has been called once for each pending
 * tileset image, or until 60 seconds pass. The first paint schedules the board on the main worker.
 * From then on process ticks the pieces and sprites and keeps the selected piece centred. reset
 * drops all of this state.
 */
package unnamed;

import com.ea.engine.core.EventHandler;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Vector;

public final class Board extends AbstractResource implements EventHandler, Task, TernaryFunction {
  /**
   * Count of tileset images still loading. It is static, so all boards share it. readBody sets it
   * to zero and then counts up, and apply(1) counts it down.
   */
  private static int pendingImages;
  /**
   * Pieces in the order they were added. process ticks them and paintEntities filters them against
   * the view.
   */
  private Vector entities;
  /**
   * MapElements indexed [row][column]. readBody creates it only when at least one element is read,
   * so it stays null on boards without elements.
   */
  private MapElement[][] tileGrid;
  /**
   * Holds only pieces whose isVisible() is false, indexed [tileY][tileX]. A later piece in the
   * same cell overwrites the earlier one.
   */
  private Piece[][] entityGrid;
  /**
   * Rebuilt by each paintEntities call and mixes pieces with sprites, so findEntityAt sees only
   * what the last frame painted.
   */
  private Vector visibleEntities;
  /**
   * The piece that nudgeSelected keeps centred in the view.
   */
  private Piece selected;
  /**
   * Set by the first paint. Until then process does no work, and reset clears it so the next paint
   * schedules the board again.
   */
  private boolean started;
  private PathFinder tileQuery;
  private boolean offscreenEnabled;
  private ScrollingMap offscreenBuffer;
  /**
   * When nonzero, paint draws this effect over the whole view after the entities.
   */
  private int effectId;
  /**
   * Board size in tiles; readBody derives the pixel sizes below from these and the tile size.
   */
  public short columns;
  public short rows;
  public int pixelWidth;
  public int pixelHeight;
  public short tileWidth;
  public short tileHeight;
  /**
   * Half tile sizes, used by tileToScreen to return the centre of a tile.
   */
  public short halfTileWidth;
  public short halfTileHeight;
  protected TileLayer tileLayer;
  /**
   * View size in pixels, rounded up to whole tiles by setScrollTarget.
   */
  protected int viewWidth;
  protected int viewHeight;
  private String boardName;
  private Vector sprites;
  private Vector staticSprites;
  /**
   * Non-animated sprites, indexed [row][column], recorded in every cell their screen bounds cover.
   * paintNeighbours reads it.
   */
  private MapSprite[][] spriteGrid;
  /**
   * Starts at -1, so the first scrollTo with any non-negative target always counts as a move.
   */
  protected int viewX = -1;
  protected int viewY = -1;
  private boolean entitiesEnabled = true;
  /**
   * -1 means no fill. Any other value is passed to setColor and fills the view before the tiles
   * are drawn.
   */
  protected int fadeStep = -1;

  private Board() {
  }

  public Board(InputStream stream, boolean flag) throws IOException {
    super(stream, flag);
  }

  public Board(String name) throws IOException {
    super(name);
  }

  /**
   * Sprites whose isAnimated() is true go to staticSprites and are painted with the entities. All
   * others go to sprites and spriteGrid.
   */
  private void addSprite(MapSprite sprite) {
    sprite.attachToMap(this);
    if (sprite.isAnimated()) {
      this.staticSprites.addElement(sprite);
    } else {
      this.sprites.addElement(sprite);
      if (this.spriteGrid == null) {
        this.spriteGrid = (MapSprite[][])Array.newInstance(MapSprite.class, new int[]{this.rows, this.columns});
      }

      // getScreenBounds gives {column, row, width, height} in cells. For example {2, 3, 2, 1}
      // fills [3][2] and [3][3]. A later sprite overwrites an earlier one in a shared cell.
      int[] cells = sprite.getScreenBounds();
      int row = cells[1];

      for(int rowEnd = cells[3] + row; row < rowEnd; ++row) {
        int col = cells[0];

        for(int colEnd = cells[2] + col; col < colEnd; ++col) {
          this.spriteGrid[row][col] = sprite;
        }
      }

    }
  }

  /**
   * Paints, in list order and without depth sorting, each sprite whose board-pixel bounds overlap
   * the rectangle.
   */
  private void paintSpritesIn(Graphics g, int x, int y, int width, int height) {
    if (this.sprites != null) {
      int count = this.sprites.size();

      for(int index = 0; index < count; ++index) {
        MapSprite sprite = (MapSprite)this.sprites.elementAt(index);
        if (GeometryUtil.overlaps(sprite.getBounds(), new int[]{x, y, width, height})) {
          sprite.paintAtPosition(g);
        }
      }

    }
  }

  // Bubble sort by pixelY so that lower elements are painted last.
  private static void sortByDepth(Vector list) {
    int last = list.size() - 1;

    for(int pass = 0; pass < last; ++pass) {
      // Stops early after a pass with no swap. The test is strictly less-than, so elements with
      // equal pixelY keep their order.
      int swapped = 0;

      for(int index = 0; index < last - pass; ++index) {
        MapElement current = (MapSprite)list.elementAt(index);
        MapElement next = (MapSprite)list.elementAt(index + 1);
        if (next.pixelY < current.pixelY) {
          swapped = 1;
          // Both removals take the same index, first current and then next. Inserting current and
          // then next at that index leaves the pair as next, current.
          list.removeElementAt(index);
          list.removeElementAt(index);
          list.insertElementAt(current, index);
          list.insertElementAt(next, index);
        }
      }

      if (swapped == 0) {
        break;
      }
    }

  }

  /**
   * Pieces and animated sprites inside the view are painted in order of pixelY. Chasing pieces are
   * sorted separately and painted after them, so they stay on top whatever their y.
   */
  private void paintEntities(Graphics g) {
    if (this.entities != null && this.entitiesEnabled) {
      this.visibleEntities = new Vector();
      Vector chasing = new Vector();
      int count = this.entities.size();

      int index;
      for(index = 0; index < count; ++index) {
        Piece character = (Piece)this.entities.elementAt(index);
        // The test uses the piece's pixel position, not its bounds. A piece outside the view has
        // clearOverlay called and cannot be found by findEntityAt.
        if (GeometryUtil.containsPoint(character.pixelX, character.pixelY, this.viewX, this.viewY, this.viewWidth, this.viewHeight)) {
          if (character.isChasing()) {
            chasing.addElement(character);
          } else {
            this.visibleEntities.addElement(character);
          }
        } else {
          character.clearOverlay();
        }
      }

      // Animated sprites in view join the non-chasing pieces, so the sort interleaves them by
      // depth.
      count = this.staticSprites.size();

      for(index = 0; index < count; ++index) {
        MapSprite sprite = (MapSprite)this.staticSprites.elementAt(index);
        if (GeometryUtil.containsPoint(sprite.pixelX, sprite.pixelY, this.viewX, this.viewY, this.viewWidth, this.viewHeight)) {
          this.visibleEntities.addElement(sprite);
        }
      }

      sortByDepth(this.visibleEntities);
      count = this.visibleEntities.size();

      for(index = 0; index < count; ++index) {
        ((MapSprite)this.visibleEntities.elementAt(index)).paintAtPosition(g);
      }

      sortByDepth(chasing);
      count = chasing.size();

      for(index = 0; index < count; ++index) {
        ((MapSprite)chasing.elementAt(index)).paintAtPosition(g);
      }

    }
  }

  /**
   * True only when the cell is inside the board, the element getTileAt finds there is null or
   * visible, and the tile layer marks the cell passable. Any exception is logged and the answer is
   * false.
   */
  private boolean canTileMove(int column, int row, int flags) {
    boolean result = false;
    if (column >= 0) {
      try {
        if (column < this.columns && row >= 0 && row < this.rows) {
          MapElement element = this.getTileAt(column, row, flags);
          if (element == null || element.isVisible()) {
            result = this.tileLayer.isPassable(column, row);
          }
        }
      } catch (Exception e) {
        Console.warn("DBoard.canTileMove", e);
      }
    }

    return result;
  }

  // ASCII "BORD"
  @Override
  public final int getMagic() {
    return 1112494660;
  }

  /**
   * Returns null outside the board. Flag bit 2 looks in entityGrid and bit 4 in tileGrid, and the
   * tile grid is used only if the entity lookup found nothing. With flags 6, a piece in a cell
   * wins over an element there.
   */
  public final MapElement getTileAt(int column, int row, int flags) {
    MapElement element = null;
    if (column >= 0 && column < this.columns && row >= 0 && row < this.rows) {
      if ((flags & 2) != 0 && this.entityGrid != null && this.entityGrid[row][column] != null) {
        element = this.entityGrid[row][column];
      } else if ((flags & 4) != 0 && this.tileGrid != null && this.tileGrid[row][column] != null) {
        element = this.tileGrid[row][column];
      }
    }

    return element;
  }

  @Override
  public final Object apply(int command, Object arg, Object extra) {
    Boolean retVal = null;

    switch(command) {
      case -1:
        if ("\u78b0\u649e".equals(arg.toString())) {
          TileLayer.showOverlay = !TileLayer.showOverlay;
          retVal = BooleanConstants.TRUE;
          break;
        }
        retVal = BooleanConstants.FALSE;
        break;
      case 0:
        retVal = this.canTileMove(((int[])arg)[0], ((int[])arg)[1], 2) ? BooleanConstants.TRUE : BooleanConstants.FALSE;
        break;
      case 1:
        // a tileset image finished loading; wake the loader once all are in
        if (--pendingImages <= 0) {
          // notify must run while holding this board's monitor, the same one readBody waits on.
          synchronized(this) {
            this.notify();
          }
        }
        break;
      default:
        break;
    }

    return retVal;
  }

  public final void setScrollTarget(int width, int height) {
    // Rounds each dimension up to whole tiles. With tileWidth 16, width 100 gives 6 columns (96)
    // plus one tile for the remainder, so 112; width 96 stays 96.
    int columnCount = width / this.tileWidth;
    int roundedWidth = this.tileWidth * columnCount;
    this.viewWidth = (width % this.tileWidth == 0 ? (short)0 : this.tileWidth) + roundedWidth;
    this.viewHeight = height / this.tileHeight * this.tileHeight + (height % this.tileHeight != 0 ? this.tileHeight : (short)0);
  }

  @Override
  public final void paintLayer(int layer, Graphics g, int offsetX, int offsetY) {
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    g.translate(offsetX, offsetY);
    this.tileLayer.drawLayers(g, clipX - offsetX, clipY - offsetY, clipWidth, clipHeight);
    this.paintSpritesIn(g, clipX - offsetX, clipY - offsetY, clipWidth, clipHeight);
    g.translate(-offsetX, -offsetY);
  }

  public final void paint(Graphics g) {
    int x = this.viewX;
    int y = this.viewY;
    int width = this.viewWidth;
    int height = this.viewHeight;
    // Scheduling on the first paint means process ticks start only after the board has been drawn
    // once.
    if (!this.started) {
      this.started = true;
      TaskWorker.mainWorker.schedule(this, 0);
    }

    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    // After this translation, drawing calls take board pixel coordinates. It is undone at the end,
    // and the caller's clip is restored with replaceClip.
    g.translate(-x, -y);
    if (width > 0 && height > 0) {
      g.setClip(x, y, width, height);
    }

    if (this.fadeStep != -1) {
      g.setColor(this.fadeStep);
      g.fillRect(x, y, width, height);
    }

    // The clip is set to the whole board area, replacing the view clip for the drawing below.
    g.setClip(0, 0, this.pixelWidth, this.pixelHeight);
    // With a buffer, only its contents and the entities are drawn, and only while the buffer is
    // active. A negative view origin is passed to it as 0.
    if (this.offscreenEnabled && this.offscreenBuffer != null) {
      if (this.offscreenBuffer.isActive()) {
        this.offscreenBuffer.draw(g, x < 0 ? 0 : x, y >= 0 ? y : 0);
        this.paintEntities(g);
      }
    } else {
      this.tileLayer.draw(g, x, y, width, height);
      this.paintSpritesIn(g, x, y, width, height);
      this.paintEntities(g);
      if (this.effectId != 0) {
        ImageRenderer.drawTile(g, this.effectId, x, y, width, height);
      }
    }

    g.translate(x, y);
    g.replaceClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Repaints the sprites from spriteGrid that sit lower (greater pixelY) than the given sprite
   * within its cells. Each is clipped to the overlap of its bounds with the sprite's, so they
   * appear in front of it.
   */
  protected final void paintNeighbours(Graphics g, MapSprite sprite) {
    if (this.spriteGrid != null) {
      Vector overlapping = new Vector();
      int[] bounds = sprite.getBounds();
      int[] cells = sprite.getScreenBounds();

      for(int row = cells[1]; row < cells[1] + cells[3]; ++row) {
        for(int col = cells[0]; col < cells[0] + cells[2]; ++col) {
          MapSprite neighbour = this.spriteGrid[row][col];
          // The contains check keeps a neighbour that covers several cells from being added more
          // than once.
          if (neighbour != null && neighbour.pixelY > sprite.pixelY && !overlapping.contains(neighbour)) {
            int[] clip = GeometryUtil.intersection(neighbour.getBounds(), bounds);
            neighbour.setClipRect(clip);
            overlapping.addElement(neighbour);
            // With smoothing on, the sprite's own clip is also set to the overlap; when there are
            // several neighbours, the last one's overlap remains.
            if (ImageRenderer.smoothing) {
              sprite.setClipRect(clip);
            }
          }
        }
      }

      // keep the paint order of the sprite list
      Vector ordered = new Vector(overlapping.size());
      // Walking the sprite list puts the neighbours in its order, so they repaint in the same
      // order paintSpritesIn uses.
      int count = this.sprites.size();

      for(int index = 0; index < count; ++index) {
        MapSprite candidate = (MapSprite)this.sprites.elementAt(index);
        if (overlapping.contains(this.sprites.elementAt(index))) {
          ordered.addElement(candidate);
        }

        if (ordered.size() == count) {
          break;
        }
      }

      for(int index = 0; index < ordered.size(); ++index) {
        MapSprite neighbour = (MapSprite)ordered.elementAt(index);
        neighbour.paintClipped(g);
        // The clip is cleared after painting so later full paints of the neighbour are not cut.
        neighbour.clearClip();
      }
    }

  }

  @Override
  protected final void readBody(DataInputStream stream) throws IOException {
    // Fresh vectors, so a second read does not keep sprites or pieces from an earlier load.
    this.sprites = new Vector();
    this.staticSprites = new Vector();
    this.entities = new Vector();
    // Header: name as UTF, one skipped byte, tile width and height as bytes, then columns and rows
    // as shorts.
    this.boardName = stream.readUTF();
    stream.readByte();
    this.tileWidth = (short)stream.readByte();
    this.tileHeight = (short)stream.readByte();
    // Halves come from a right shift, so a 16-pixel tile gives 8 and a 15-pixel tile gives 7.
    this.halfTileWidth = (short)(this.tileWidth >> 1);
    this.halfTileHeight = (short)(this.tileHeight >> 1);
    this.columns = stream.readShort();
    this.rows = stream.readShort();
    // For example, 40 columns of 16-pixel tiles gives a board 640 pixels wide.
    this.pixelWidth = this.columns * this.tileWidth;
    this.pixelHeight = this.rows * this.tileHeight;
    short tilesetCount = stream.readShort();
    AbstractResource[] tilesets = new AbstractResource[tilesetCount];
    byte[][] tileSizes = (byte[][])Array.newInstance(Byte.TYPE, tilesetCount, 2);
    String[] names = new String[tilesetCount];
    Vector pending = new Vector();
    // Reset here because the counter is shared by every board.
    pendingImages = 0;

    for(int index = 0; index < tilesetCount; ++index) {
      // When extraFlags bit 1 is set, each tileset is a length-prefixed byte block loaded
      // directly. Otherwise a name with ".cpng" appended is looked up in the cache. A miss creates
      // a model that reports back to this board through apply(1) and is counted as pending.
      if ((this.extraFlags & 1) != 0) {
        // tileset image embedded in the stream
        byte[] data = new byte[stream.readInt()];
        stream.readFully(data);
        tilesets[index] = ResourceCache.instance.loadFromBytes(data);
      } else {
        String name = stream.readUTF();
        names[index] = name + ".cpng";
        tilesets[index] = ResourceCache.instance.getResourceDirect(names[index]);
        if (tilesets[index] == null) {
          tilesets[index] = ResourceCache.createModelByExtension(names[index]);
          tilesets[index].setListener(this);
          ++pendingImages;
          pending.addElement(tilesets[index]);
        }
      }

      // Two bytes per tileset follow its image in both layouts and are handed to the tile layer.
      tileSizes[index][0] = stream.readByte();
      tileSizes[index][1] = stream.readByte();
    }

    if (pending.size() > 0) {
      // syncRms(false) here and syncRms(true) after the wait bracket the loading of the pending
      // images.
      ResourceCache.instance.syncRms(false);
      AbstractResource[] pendingArray = new AbstractResource[pending.size()];
      pending.copyInto(pendingArray);
      ResourceCache.instance.preload(pendingArray);
    }

    this.tileLayer = new TileLayer(this);
    this.tileLayer.tilesets = tilesets;
    this.tileLayer.tileSizes = tileSizes;
    // From here the reads must follow the file order: tile layer data, part table, sprite
    // templates, placed sprites, animations, pieces, element templates, element placements.
    this.tileLayer.load(stream);
    short[][] partTable = MapSprite.readPartTable(stream);
    // Counts are unsigned bytes, so each section holds at most 255 entries.
    MapSprite[] templates = new MapSprite[stream.readUnsignedByte()];
    int templateCount = templates.length;

    for(int index = 0; index < templateCount; ++index) {
      MapSprite template = new MapSprite(this);
      template.parts = tilesets;
      template.partTable = partTable;
      template.readData(stream);
      templates[index] = template;
    }

    int spriteCount = stream.readUnsignedByte();

    while(--spriteCount >= 0) {
      // Each placed sprite has a kind byte and a template index byte, read even when the kind does
      // not use it, then its own data.
      byte kind = stream.readByte();
      int templateIndex = stream.readUnsignedByte();
      MapSprite sprite;
      if (kind == 0) {
        sprite = templates[templateIndex].copySpriteInto((MapSprite)null);
      } else if (kind == 1) {
        sprite = new MapSprite(this);
        sprite.setKind(1);
        // Kind 1 reads an animation name, appends ".anmt", and gives the sprite its own copy of
        // that resource.
        sprite.setAnimation((AnimatedSprite)ResourceCache.instance.getResource(stream.readUTF() + ".anmt").copyTo((AbstractResource)null, false));
      } else if (kind == 2) {
        sprite = templates[templateIndex].copySpriteInto((MapSprite)null);
      } else {
        sprite = null;
      }

      sprite.readFrom(stream);
      this.addSprite(sprite);
    }

    AnimatedSprite[] animations = new AnimatedSprite[stream.readUnsignedByte()];
    int animationCount = animations.length;

    for(int index = 0; index < animationCount; ++index) {
      animations[index] = new AnimatedSprite(stream);
    }

    int characterCount = stream.readUnsignedByte();

    // Each piece names one of the animations just read by its index, then reads its own data and
    // is added through addEntity.
    while(--characterCount >= 0) {
      int animationIndex = stream.readUnsignedByte();
      Piece character = new Piece(this);
      character.setAnimation(animations[animationIndex]);
      character.readFrom(stream);
      this.addEntity(character);
    }

    MapElement[] elementTemplates = new MapElement[stream.readUnsignedByte()];
    int elementTemplateCount = elementTemplates.length;

    for(int index = 0; index < elementTemplateCount; ++index) {
      elementTemplates[index] = new MapElement(this);
      elementTemplates[index].readFrom(stream);
    }

    int elementCount = stream.readUnsignedByte();
    if (elementCount > 0) {
      this.tileGrid = (MapElement[][])Array.newInstance(MapElement.class, new int[]{this.rows, this.columns});
    }

    while(--elementCount >= 0) {
      // Each placement is a template index, tileX and tileY, all unsigned bytes. The copy is
      // stored at tileGrid[tileY][tileX].
      MapElement element = elementTemplates[stream.readUnsignedByte()].copyInto((MapElement)null);
      element.tileX = stream.readUnsignedByte();
      element.tileY = stream.readUnsignedByte();
      element.setTile(element.tileX, element.tileY);
      this.tileGrid[element.tileY][element.tileX] = element;
    }

    // The wait is skipped when the count is already zero. It lasts at most 60000 ms. A timeout or
    // an interruption lets loading finish without raising an error.
    if (pendingImages > 0) {
      // wait for the tileset images that are still loading
      synchronized(this) {
        try {
          this.wait(60000L);
        } catch (InterruptedException e) {
          Console.debug("DBord wait Images", e);
        }
      }
    }

    if (pending.size() > 0) {
      ResourceCache.instance.syncRms(true);
    }
  }

  @Override
  protected final void load(InputStream stream, boolean flag) throws IOException {
    super.load(stream, flag);
  }

  /**
   * A piece already present is ignored. A piece whose isVisible() is false also takes its cell in
   * entityGrid, which makes canTileMove and canMoveTo answer false for that cell.
   */
  public final void addEntity(Piece character) {
    if (this.entities == null) {
      this.entities = new Vector();
    }

    if (!this.containsEntity(character)) {
      character.attachToMap(this);
      if (!character.isVisible()) {
        if (this.entityGrid == null) {
          this.entityGrid = (Piece[][])Array.newInstance(Piece.class, new int[]{this.rows, this.columns});
        }

        this.entityGrid[character.tileY][character.tileX] = character;
      }

      this.entities.addElement(character);
    }
  }

  /**
   * When false, paint skips all pieces and process stops ticking them. Animated sprites keep
   * ticking.
   */
  public final void setEntitiesEnabled(boolean enabled) {
    this.entitiesEnabled = enabled;
  }

  @Override
  public final boolean process(int tick) {
    boolean retVal;
    if (!this.started) {
      retVal = true;
    } else {
      try {
        // A piece that steps, or stops, is painted on the next frame: nothing else marks the
        // canvas while the pieces walk.
        boolean moved = false;
        if (this.entitiesEnabled) {
          int count = this.entities.size();

          for(int index = 0; index < count; ++index) {
            Piece piece = (Piece)this.entities.elementAt(index);
            int x = piece.getPixelX();
            int y = piece.getPixelY();
            boolean standing = piece.isFinished();
            piece.tick();
            moved |= x != piece.getPixelX() || y != piece.getPixelY() || standing != piece.isFinished();
          }
        }

        // Animated sprites are ticked even when entities are disabled.
        int count = this.staticSprites.size();

        for(int index = 0; index < count; ++index) {
          ((MapSprite)this.staticSprites.elementAt(index)).tick();
        }

        // Recentres the view on the selected piece every tick.
        this.nudgeSelected();
        if (moved) {
          UiLoader.getCanvas().refresh();
        }
      } catch (Exception e) {
        // An exception is logged and the tick still returns false.
        Console.warn("DBoard.run", e);
      }

      retVal = false;
    }

    return retVal;
  }

  @Override
  public final boolean handleKeyEvent(int code, byte action, int value) {
    return false;
  }

  @Override
  public final boolean handleKeyCombo(int code, byte action, int value, int extra) {
    return false;
  }

  /**
   * Turns a pixel rectangle into {first column, first row, column count, row count}, clipped to
   * the board. With tileWidth 16, x 10 and width 40, it covers pixels 10 to 50: 40/16 = 2, plus 1
   * for the partial first tile, plus 1 because 40 - 6 is not zero, so 4 columns (0 to 3).
   */
  protected final int[] getTileRegion(int x, int y, int width, int height) {
    int right = Math.min(x + width, this.pixelWidth + 0);
    int bottom = Math.min(y + height, this.pixelHeight + 0);
    int left = Math.max(x, 0);
    int top = Math.max(y, 0);
    int spanX = right - left;
    int spanY = bottom - top;
    int[] region = new int[4];
    region[0] = left / this.tileWidth;
    region[1] = top / this.tileHeight;
    int columnCount = spanX / this.tileWidth + (left % this.tileWidth == 0 ? 0 : 1);
    region[2] = (spanX - (this.tileWidth - left % this.tileWidth) % this.tileWidth == 0 ? 0 : 1) + columnCount;
    int rowCount = spanY / this.tileHeight + (top % this.tileHeight == 0 ? 0 : 1);
    region[3] = (spanY - (this.tileHeight - top % this.tileHeight) % this.tileHeight == 0 ? 0 : 1) + rowCount;
    region[2] = region[0] + region[2] > this.columns ? this.columns - region[0] : region[2];
    region[3] = region[1] + region[3] > this.rows ? this.rows - region[1] : region[3];
    region[0] = region[0] < 0 ? 0 : region[0];
    region[1] = region[1] < 0 ? 0 : region[1];
    return region;
  }

  // ASCII "BEND"
  @Override
  public final int getEndMagic() {
    return 1111838276;
  }

  @Override
  public final void finish(int status) {
  }

  public final void removeEntity(Piece character) {
    if (this.entities != null) {
      // The cell is cleared only if it still holds this piece, so a piece that overwrote it keeps
      // its place.
      if (!character.isVisible() && this.entityGrid[character.tileY][character.tileX] == character) {
        this.entityGrid[character.tileY][character.tileX] = null;
      }

      this.entities.removeElement(character);
      character.reset();
    }
  }

  /**
   * If the tile layer has a grid, only TileLayer.init() runs and no buffer is made, so paint keeps
   * drawing directly. Otherwise the buffer takes the smaller of board and view size in each
   * direction; for example, a 640-pixel board with a 240-pixel view gives 240.
   */
  public final void enableOffscreen(boolean enabled) {
    this.offscreenEnabled = enabled;
    if (this.tileLayer.hasGrid()) {
      TileLayer.init();
    } else {
      int bufferWidth = this.pixelWidth < this.viewWidth ? this.pixelWidth : this.viewWidth;
      int bufferHeight = this.pixelHeight < this.viewHeight ? this.pixelHeight : this.viewHeight;
      this.offscreenBuffer = new ScrollingMap(this, this.pixelWidth, this.pixelHeight, bufferWidth, bufferHeight, this.tileWidth, this.tileHeight);
    }
  }

  public final boolean centerOn(int x, int y) {
    // Puts the point at the view centre before clamping. With viewWidth 240 and x 300 the
    // requested origin is 180.
    return this.scrollTo(x - (this.viewWidth >> 1), y - (this.viewHeight >> 1));
  }

  public final int[][] queryTiles(int startX, int startY, int endX, int endY) {
    // The PathFinder is created once, on first use, with this board as its grid.
    if (this.tileQuery == null) {
      this.tileQuery = new PathFinder();
      this.tileQuery.setGrid(this);
    }

    return this.tileQuery.findPath(startX, startY, endX, endY);
  }

  public final Vector getEntities() {
    return this.entities;
  }

  public final void resetFade(int step) {
    // The next paint then fills the view with colour 0 before drawing.
    this.fadeStep = 0;
  }

  /**
   * Clamps the origin so the view stays inside the board. On a board narrower than the view it
   * centres instead: a 200-pixel board and a 240-pixel view give x = -20. It returns true whenever
   * the request differs from the current origin, even if clamping then leaves the view where it
   * was.
   */
  public final boolean scrollTo(int x, int y) {
    boolean moved = false;
    if (this.viewX != x || this.viewY != y) {
      if (this.pixelWidth > this.viewWidth) {
        if (x < 0) {
          x = 0;
        } else if (x > this.pixelWidth - this.viewWidth) {
          x = this.pixelWidth - this.viewWidth;
        }
      } else {
        x = this.pixelWidth - this.viewWidth >> 1;
      }

      y = this.pixelHeight > this.viewHeight ? (y < 0 ? 0 : (y > this.pixelHeight - this.viewHeight ? this.pixelHeight - this.viewHeight : y)) : this.pixelHeight - this.viewHeight >> 1;
      if (this.viewX != x || this.viewY != y) {
        // The buffer scrolls before viewX and viewY change, so it can compare against the old
        // origin.
        if (this.offscreenEnabled && this.offscreenBuffer != null) {
          this.offscreenBuffer.scrollTo(x, y);
        }

        this.viewX = x;
        this.viewY = y;
      }

      moved = true;
    }

    return moved;
  }

  public final boolean containsEntity(Piece character) {
    return this.entities == null ? false : this.entities.contains(character);
  }

  public final void setEffect(int effect) {
    // With an offscreen buffer, a nonzero effect is drawn once onto the shared buffer surface, and
    // zero refreshes the buffer to remove it. Without a buffer, paint draws the effect every
    // frame.
    this.effectId = effect;
    if (this.offscreenEnabled && this.offscreenBuffer != null) {
      if (effect != 0) {
        Graphics surface = ScrollingMap.getSurface();
        int bufferWidth = ScrollingMap.getBufferWidth();
        ImageRenderer.drawTile(surface, effect, 0, 0, bufferWidth, ScrollingMap.getBufferHeight());
      } else if (this.offscreenBuffer != null) {
        this.offscreenBuffer.refresh();
      }
    }

  }

  public final void setSelected(Piece character) {
    this.selected = character;
  }

  public final int[] screenToTile(int x, int y) {
    // Adds the view origin and divides by tile size. With viewX 100, x 20 and tileWidth 16, the
    // column is 7.
    return new int[]{(this.viewX + x) / this.tileWidth, (this.viewY + y) / this.tileHeight};
  }

  public final int[] tileToScreen(int column, int row) {
    // Gives the tile centre in view coordinates. Column 3 with tileWidth 16 and viewX 20 gives 48
    // + 8 - 20 = 36.
    return new int[]{this.tileWidth * column + this.halfTileWidth - this.viewX, this.tileHeight * row + this.halfTileHeight - this.viewY};
  }

  public final MapElement[][] getFloorGrid() {
    return this.tileGrid;
  }

  public final Vector getObjects() {
    return this.sprites;
  }

  /**
   * Takes board pixels. The cell must hold no blocking piece or element, and either the whole tile
   * must be passable or the exact pixel walkable.
   */
  public final boolean canPlaceAt(int x, int y) {
    int column = x / this.tileWidth;
    int row = y / this.tileHeight;
    MapElement element = this.getTileAt(column, row, 6);
    return (element == null || element.isVisible()) && (this.tileLayer.isPassable(column, row) || this.tileLayer.isWalkable(x, y));
  }

  public final int getViewX() {
    return this.viewX;
  }

  public final boolean canMoveTo(int column, int row) {
    return this.canTileMove(column, row, 6);
  }

  public final int getViewY() {
    return this.viewY;
  }

  public final MapElement getTileAtPixel(int x, int y) {
    return this.getTileAt(x / this.tileWidth, y / this.tileHeight, 6);
  }

  /**
   * Takes view coordinates. Each list is searched from its end, so the last-added sprite wins, and
   * non-animated sprites are checked before animated ones.
   */
  public final MapSprite findSpriteAt(int x, int y) {
    int boardX = this.viewX + x;
    int boardY = this.viewY + y;

    for(int index = this.sprites.size() - 1; index >= 0; --index) {
      MapSprite sprite = (MapSprite)this.sprites.elementAt(index);
      int[] bounds = sprite.getBounds();
      if (GeometryUtil.containsPoint(boardX, boardY, bounds[0], bounds[1], bounds[2], bounds[3])) {
        return sprite;
      }
    }

    for(int index = this.staticSprites.size() - 1; index >= 0; --index) {
      MapSprite sprite = (MapSprite)this.staticSprites.elementAt(index);
      int[] bounds = sprite.getBounds();
      if (GeometryUtil.containsPoint(boardX, boardY, bounds[0], bounds[1], bounds[2], bounds[3])) {
        return sprite;
      }
    }

    return null;
  }

  /**
   * Same arithmetic as getTileRegion applied to the view. The counts use the unclamped origin, and
   * only the first column and row are clamped to zero.
   */
  public final int[] getViewTileRect() {
    int[] rect = new int[4];
    rect[0] = this.viewX / this.tileWidth;
    rect[1] = this.viewY / this.tileHeight;
    rect[0] = rect[0] < 0 ? 0 : rect[0];
    rect[1] = rect[1] < 0 ? 0 : rect[1];
    int columnCount = this.viewWidth / this.tileWidth + (this.viewX % this.tileWidth == 0 ? 0 : 1);
    rect[2] = (this.viewWidth - (this.tileWidth - this.viewX % this.tileWidth) % this.tileWidth == 0 ? 0 : 1) + columnCount;
    int rowCount = this.viewHeight / this.tileHeight + (this.viewY % this.tileHeight == 0 ? 0 : 1);
    rect[3] = (this.viewHeight - (this.tileHeight - this.viewY % this.tileHeight) % this.tileHeight == 0 ? 0 : 1) + rowCount;
    rect[2] = rect[0] + rect[2] > this.columns ? this.columns - rect[0] : rect[2];
    rect[3] = rect[1] + rect[3] > this.rows ? this.rows - rect[1] : rect[3];
    return rect;
  }

  public final Piece getSelected() {
    return this.selected;
  }

  /**
   * Only pieces painted in the last frame are searched, so chasing pieces are never found.
   * Searching from the end finds the piece drawn last, which is the lowest on screen.
   */
  public final Piece findEntityAt(int x, int y) {
    if (this.visibleEntities != null) {
      int boardX = this.viewX + x;
      int boardY = this.viewY + y;

      for(int index = this.visibleEntities.size() - 1; index >= 0; --index) {
        Object candidate = this.visibleEntities.elementAt(index);
        if (candidate instanceof Piece) {
          Piece character = (Piece)candidate;
          int[] bounds = character.getBounds();
          if (!character.isVisible() && GeometryUtil.containsPoint(boardX, boardY, bounds[0], bounds[1], bounds[2], bounds[3])) {
            return character;
          }
        }
      }

      return null;
    }

    return null;
  }

  public final void refreshScroll() {
    // Recentres on the selected piece, rebuilds the buffer, then scrolls it to the current view.
    if (this.offscreenBuffer != null) {
      this.nudgeSelected();
      this.offscreenBuffer.reset();
      this.offscreenBuffer.scrollTo(this.viewX, this.viewY);
    }
  }

  /**
   * Reports the scroll direction to the tile layer: 4 or 8 for a horizontal move and 1 or 2 for a
   * vertical one. A horizontal move takes precedence over a vertical one. Direction 0 is passed
   * when clamping left the origin unchanged.
   */
  public final void nudgeSelected() {
    if (this.selected != null) {
      int direction = 0;
      int oldX = this.viewX;
      int oldY = this.viewY;
      if (this.centerOn(this.selected.pixelX, this.selected.pixelY)) {
        if (this.viewX != oldX) {
          direction = this.viewX < oldX ? 4 : 8;
        } else if (this.viewY != oldY) {
          direction = this.viewY < oldY ? 1 : 2;
        }

        this.tileLayer.scroll((byte)direction);
      }

    }
  }

  @Override
  public final String getTaskName() {
    return "DBoradTask " + this.boardName;
  }

  public final void reset() {
    // Clearing started makes the next paint schedule the board again.
    this.started = false;
    this.sprites = null;
    this.staticSprites = null;
    this.spriteGrid = null;
    this.entities = null;
    this.visibleEntities = null;
    this.tileGrid = null;
    this.entityGrid = null;
    this.selected = null;
    if (this.offscreenBuffer != null) {
      this.offscreenBuffer.detach();
    }

    this.offscreenBuffer = null;
    this.tileQuery = null;
    if (this.tileLayer != null) {
      this.tileLayer.clear();
    }

    this.tileLayer = null;
  }

  /**
   * Drops each tileset image from the resource cache by its id.
   */
  public final void releaseImages() {
    if (this.tileLayer != null) {
      int index = this.tileLayer.tilesets.length;

      while(--index >= 0) {
        ResourceCache.instance.removeCached(this.tileLayer.tilesets[index].id);
      }
    }

  }
}
