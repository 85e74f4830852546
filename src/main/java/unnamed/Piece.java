/*
 * A map sprite that walks toward a pixel target by a fixed step each tick, follows a queue of tile
 * waypoints, and can pull a chain of followers behind it. Each move request, whether a held
 * direction, a cell or a path, goes through doMove. For the selected head, doMove probes the map
 * for blocking tiles, pieces and scripted encounters before it accepts the new target. tick then
 * steps pixelX/pixelY toward the target, updates facing and walk/idle frames, and pops a waypoint
 * on arrival. Chain members share head and tail references, and updatePosition replays the head's
 * positions to the next piece one update late.
 */
package unnamed;

import java.util.Vector;

public final class Piece extends MapSprite implements TernaryFunction, ListNode
{
    /**
     * next/prev form a doubly linked chain; head and tail point at its ends, and a lone piece has
     * both equal to itself.
     */
    private Piece next;
    private Piece prev;
    private Piece head;
    private Piece tail;
    /**
     * Cleared whenever doMove runs, even if the move is rejected, and set again only by
     * resetMovement.
     */
    private boolean finished;
    /**
     * Recomputed on every paint by paintContents and read by paintAtPosition in the same paint
     * pass.
     */
    private boolean handledByScript;
    /**
     * Held direction bits, stepped once per tick; 0 means no held direction.
     */
    private byte moveDir;
    private boolean alwaysAttack;
    protected byte idleFrame;
    protected byte walkFrame;
    protected byte attackFrame;
    /**
     * Pixels per tick for stepping toward the target; also the offset tryMoveDir adds for one
     * directional step.
     */
    protected int stepWidth;
    protected int stepHeight;
    /**
     * Pixel position that tick moves toward; equal to pixelX/pixelY when standing still.
     */
    private int targetX;
    private int targetY;
    /**
     * Vector of int[]{tileX, tileY}; element 0 is the cell currently being walked to.
     */
    private Vector waypoints;
    /**
     * Tiles where the selected head changed facing, in order, capped by setMode.
     */
    private Vector history;
    /**
     * Endpoints of a saved back-and-forth move, in tile coordinates, used by resumeSavedMove.
     */
    private int[] savedFrom;
    private int[] savedTo;
    /**
     * Chooses which endpoint a pending resume heads for: savedTo when true, savedFrom when false.
     */
    private boolean reversed;
    /**
     * Set by forceMoveTo and cleared by tryMoveTo and resetMovement; while set, setMode leaves the
     * mirror transform alone.
     */
    private boolean forced;
    private boolean resumePending;
    private byte lastDir;
    /**
     * Queue of this piece's recent positions waiting to be passed to next; it exists only while
     * next is non-null.
     */
    private Vector pendingMoves;
    private Renderable script;
    /**
     * Horizontal facing drawn without a mirror; setMode mirrors the other horizontal facing.
     */
    private byte idleMode;
    /**
     * Weight of the random roll in doMove that can start the "sfenemy" script.
     */
    private int aggression;
    /**
     * Current facing in the same direction bits as moveDir.
     */
    private byte mode;

    public Piece()
    {
        this(null);
    }

    /**
     * Defaults: idle frame 0, walk frame 1, attack frame 6, 6-pixel steps, facing left with
     * idleMode left so it starts unmirrored, alone in its own chain and finished.
     */
    public Piece(Board map)
    {
        super(map);
    
        this.idleFrame = 0;
        this.walkFrame = 1;
        this.attackFrame = 6;
        this.stepWidth = 6;
        this.stepHeight = 6;
        this.idleMode = 4;
        this.mode = 4;
        this.head = this;
        this.tail = this;
        this.finished = true;
        this.handledByScript = false;
        this.type = (byte)1;
        this.setVisible(true);
    }

    @Override
    public final void paintContents(final Graphics graphics)
    {
        // Reset on each paint so a script that drew last frame cannot keep suppressing the default
        // drawing.
        this.handledByScript = false;
        if (this.script != null)
        {
            this.handledByScript = this.script.canDraw(graphics);
        }
        if (!this.handledByScript)
        {
            super.paintContents(graphics);
        }
    }

    @Override
    public final void paintAtPosition(final Graphics graphics)
    {
        super.paintAtPosition(graphics);
        // Neighbours are painted only when this piece is neither chasing nor drawn by its script.
        if (!this.isChasing() && !this.handledByScript && this.map != null)
        {
            this.map.paintNeighbours(graphics, this);
        }
    }

    @Override
    public final void tick()
    {
        // A disabled piece neither moves nor animates.
        if (!this.enabled)
        {
            return;
        }
        try
        {
            super.tick();
            if (this.moveDir != 0)
            {
                // Example: held left (4) is blocked with lastDir 0, so up (1) is tried; if up also
                // fails, lastDir becomes 1 and the next tick tries down (2). lastDir changes only
                // when the slide itself fails.
                final byte moveDir = this.moveDir;
                if (!this.tryMoveDir(moveDir))
                {
                    // blocked: try sliding sideways, alternating with the last side tried
                    byte b = 0;
                    switch (moveDir)
                    {
                        case 4:
                        {
                            b = ((this.lastDir == 1) ? (byte)2 : (byte)1);
                            break;
                        }
                        case 8:
                        {
                            b = ((this.lastDir == 2) ? (byte)1 : (byte)2);
                            break;
                        }
                        case 1:
                        {
                            b = ((this.lastDir == 8) ? (byte)4 : (byte)8);
                            break;
                        }
                        case 2:
                        {
                            b = ((this.lastDir == 4) ? (byte)8 : (byte)4);
                            break;
                        }
                    }
                    if (!this.tryMoveDir(b))
                    {
                        this.lastDir = b;
                    }
                }
            }
            
            // Each axis advances by at most one step and is clamped so it never overshoots; e.g.
            // pixelX 100, targetX 110, step 6 gives 106, then 110 instead of 112.
            int offsetX = this.pixelX;
            int offsetY = this.pixelY;
            byte mode = this.mode;
            boolean isDirectional = false;
            if (this.targetY != offsetY)
            {
                if (this.targetY > offsetY)
                {
                    offsetY += this.stepHeight;
                    if (offsetY > this.targetY)
                    {
                        offsetY = this.targetY;
                    }
                    mode = 2;
                }
                else
                {
                    offsetY -= this.stepHeight;
                    if (offsetY < this.targetY)
                    {
                        offsetY = this.targetY;
                    }
                    mode = 1;
                }
                isDirectional = true;
            }
            // Handled after the vertical axis, so on a diagonal the horizontal facing wins.
            if (this.targetX != offsetX)
            {
                if (this.targetX > offsetX)
                {
                    offsetX += this.stepWidth;
                    if (offsetX > this.targetX)
                    {
                        offsetX = this.targetX;
                    }
                    mode = 8;
                }
                else
                {
                    offsetX -= this.stepWidth;
                    if (offsetX < this.targetX)
                    {
                        offsetX = this.targetX;
                    }
                    mode = 4;
                }
                isDirectional = true;
            }
            // Position and facing change only when a step was taken; while chasing, the new
            // position is also checked with attackAt, which can fire a map element there.
            if (isDirectional)
            {
                this.setMode(mode);
                this.updatePosition(offsetX, offsetY);
                if (this.isChasing())
                {
                    this.attackAt(offsetX, offsetY, true);
                }
            }
            // Walk and idle frames swap only outside chasing, so the attack frame is left showing;
            // the walk frame stays while a held direction is still pushing against a block.
            if (!this.isChasing())
            {
                if (isDirectional && this.getCurrentFrame() == this.idleFrame)
                {
                    this.setAnimationFrame(this.walkFrame);
                }
                else if (!isDirectional && this.getCurrentFrame() == this.walkFrame && this.moveDir == 0)
                {
                    this.setAnimationFrame(this.idleFrame);
                }
                else if (!isDirectional && this.getCurrentFrame() == this.idleFrame && this.moveDir != 0)
                {
                    this.setAnimationFrame(this.walkFrame);
                }
            }
            // Arrival means reaching the target; with no waypoints the flag is forced true, but
            // the block below then has nothing to pop.
            boolean b4 = offsetX == this.targetX && offsetY == this.targetY;
            if (!(this.waypoints != null && !this.waypoints.isEmpty()))
            {
                b4 = true;
            }
            // Only the head walks waypoints; followers move through updatePosition.
            if (b4 && this.isHead())
            {
                if (this.waypoints != null && this.waypoints.size() > 0)
                {
                    // The reached cell is dropped, then the next cell is started; an empty queue
                    // falls back to the saved back-and-forth move, or else stops movement.
                    this.waypoints.removeElementAt(0);
                    if (this.waypoints.size() > 0)
                    {
                        final int[] array = (int[])this.waypoints.elementAt(0);
                        this.moveToCell(array[0], array[1]);
                    }
                    else if (!this.resumeSavedMove())
                    {
                        this.resetMovement();
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure in a tick is logged and swallowed, so the tick returns normally.
            Console.warn("DCharacter.run", ex);
        }
    }

    @Override
    public final MapSprite copySpriteInto(final MapSprite sprite)
    {
        // A null target gets a new Piece on this piece's map; beyond the superclass copy, only
        // idleMode and mode are copied here.
        Piece piece = (Piece)sprite;
        if (piece == null)
        {
            piece = new Piece(this.map);
        }
        super.copySpriteInto(piece);
        piece.idleMode = this.idleMode;
        piece.mode = this.mode;
        return piece;
    }

    @Override
    protected final void attachToMap(final Board board)
    {
        super.attachToMap(board);
        // A piece placed before it had a map gets its pixel position only now; it stands there.
        this.setTarget(this.pixelX, this.pixelY);
        // Queued follower positions, direction history and waypoints are dropped so no earlier
        // walking resumes on the new map.
        if (this.pendingMoves != null)
        {
            this.pendingMoves.removeAllElements();
        }
        this.history = null;
        this.clearWaypoints();
    }
    
    public final boolean isHead()
    {
        return this.head == this;
    }

    public final boolean isAlone()
    {
        // True only for a piece that is both head and tail of its chain, i.e. has no chain
        // partners.
        return this.head == this && this.tail == this;
    }

    @Override
    public final void clearOverlay()
    {
        this.overlay = null;
    }

    @Override
    public final void setPosition(final int x, final int y)
    {
        super.setPosition(x, y);
        // The target moves with the piece so tick does not walk it back to the old target.
        this.setTarget(x, y);
    }

    @Override
    public final boolean updatePosition(final int x, final int y)
    {
        final boolean b = super.updatePosition(x, y);
        // Positions are queued only when the superclass reports a change. Trace: update to A gives
        // queue [A]; update to B gives [A,B], next is sent to A and [B] remains. The follower uses
        // tryMoveTo, so its own tick walks it there and passes positions on down the chain.
        if (this.next != null && b)
        {
            // the follower trails two positions behind
            this.pendingMoves.addElement(new int[]{x, y});
            if (this.pendingMoves.size() >= 2)
            {
                final int[] array = (int[])this.pendingMoves.elementAt(0);
                this.next.tryMoveTo(array[0], array[1]);
                this.pendingMoves.removeElementAt(0);
            }
        }
        return b;
    }

    @Override
    public final int getOffsetX()
    {
        // With mirror mode 2 the axes swap: the X offset is the negated base Y offset, and
        // getOffsetY mirrors this.
        if (this.animation != null)
        {
            if (this.animation.getMirror() == 2)
            {
                return -super.getOffsetY();
            }
        }
        return super.getOffsetX();
    }

    @Override
    public final int getOffsetY()
    {
        if (this.animation != null)
        {
            if (this.animation.getMirror() == 2)
            {
                return -super.getOffsetX();
            }
        }
        return super.getOffsetY();
    }

    private void setTarget(final int targetX, final int targetY)
    {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    // direction bits: 1 up, 2 down, 4 left, 8 right
    private boolean tryMoveDir(final byte b)
    {
        // Up takes precedence over down, and left over right. Example: b = 9 (up+right) gives
        // target (pixelX + stepWidth, pixelY - stepHeight).
        int n = (b & 0x1) == 0x1 ? -1 : (((b & 0x2) == 0x2) ? 1 : 0);
        final int n2 = ((b & 0x4) == 0x4) ? -1 : (((b & 0x8) == 0x8) ? 1 : 0);
        return this.tryMoveTo(this.pixelX + n2 * this.stepWidth, this.pixelY + n * this.stepHeight);
    }

    private boolean tryMoveTo(final int n, final int n2)
    {
        this.forced = false;
        return this.doMove(n, n2);
    }

    public final boolean forceMoveTo(final int n, final int n2)
    {
        this.forced = true;
        return this.doMove(n, n2);
    }

    public final boolean moveToCell(final int x, final int y)
    {
        // Cell coordinates become the pixel centre of the tile.
        return this.tryMoveTo(this.map.tileWidth * x + this.map.halfTileWidth, this.map.tileHeight * y + this.map.halfTileHeight);
    }

    /**
     * Returns true when the target was accepted; every path that blocks sets the local flag
     * instead.
     */
    private boolean doMove(final int n, final int pixelY)
    {
        boolean moveDir = false;
        this.finished = false;
        if (this.map != null)
        {
            // probe the leading edge in the direction of horizontal movement
            int n2;
            // Moving horizontally, the probe sits at the leading edge of the tile-wide body; e.g.
            // halfTileWidth 16, moving left to 100 probes x = 85. The vertical probe uses the
            // target y as is.
            if (this.pixelX == n)
            {
                n2 = n;
            }
            else if (this.pixelX > n)
            {
                n2 = n + 1 - this.map.halfTileWidth;
            }
            else
            {
                n2 = n + this.map.halfTileWidth - 1;
            }
            // While chasing, only walkability decides; attackAt is called with false so nothing is
            // fired during the probe.
            if (this.isChasing())
            {
                moveDir = this.attackAt(n2, pixelY, false);
            }
            else if (this.map != null && this == this.map.getSelected() && this.isHead())
            {
                if (!this.map.canPlaceAt(n2, pixelY))
                {
                    final MapElement tileAtPixel = this.map.getTileAtPixel(n2, pixelY);
                    if (tileAtPixel != null)
                    {
                        // A piece in the way turns to face the opposite horizontal direction from
                        // this piece, e.g. this faces left (4) so it faces right (8). Its
                        // "stepnpc" script then runs and this piece stops.
                        if (tileAtPixel instanceof Piece)
                        {
                            final Piece array = (Piece)tileAtPixel;
                            array.setMode((this.mode == 4) ? ((byte)8) : ((byte)4));
                            array.script.accepts("stepnpc", null);
                            this.resetMovement();
                        }
                        else if (tileAtPixel instanceof MapElement)
                        {
                            tileAtPixel.fireChange();
                            this.resetMovement();
                        }
                    }
                    // Any blocked probe rejects the move, even when no element was found there.
                    moveDir = true;
                }
                else if (GeometryUtil.nextBounded(100) < this.aggression && this.script.accepts("sfenemy", null))
                {
                    moveDir = true;
                }
            }
        }
        if (!moveDir)
        {
            this.setTarget(n, pixelY);
        }
        return !moveDir;
    }

    private boolean attackAt(final int n, final int n2, final boolean b)
    {
        boolean b2;
        // Returns true to block. Only the selected head is ever blocked; tile indices come from
        // integer division, e.g. x = 100 with tileWidth 32 gives column 3.
        if (this.map == null || this != this.map.getSelected() || !this.isHead())
        {
            b2 = false;
        }
        else if (!this.map.tileLayer.isWalkable(n / this.map.tileWidth, n2 / this.map.tileHeight))
        {
            b2 = true;
        }
        else
        {
            // Called from tick after a step (b true), a non-piece element under the new position
            // is fired and movement stops.
            if (b)
            {
                final MapElement tileAtPixel = this.map.getTileAtPixel(n, n2);
                if (tileAtPixel != null && !(tileAtPixel instanceof Piece) && tileAtPixel instanceof MapElement)
                {
                    tileAtPixel.fireChange();
                    this.resetMovement();
                    b2 = true;
                    return b2;
                }
            }
            b2 = false;
        }
        return b2;
    }

    public final void setPendingDir(final byte b)
    {
        this.moveDir = b;
        this.setMode(b);
    }

    /**
     * Sets the held direction and facing together; 0 stops further held steps, but tick still
     * finishes the walk to the current target.
     */
    public final void setMoveDir(final byte b)
    {
        this.moveDir = b;
        this.setMode(b);
    }

    public final void setAggression(final int aggression)
    {
        this.aggression = aggression;
    }

    public final boolean isChasing()
    {
        // While this is true, tick leaves the attack frame showing and moves are checked by
        // attackAt instead of the selected-head probe.
        return this.getCurrentFrame() == this.attackFrame || this.alwaysAttack;
    }

    public final void setAlwaysAttack(final boolean alwaysAttack)
    {
        this.alwaysAttack = alwaysAttack;
    }

    public final boolean isFinished()
    {
        // Arriving at a target does not set this; only resetMovement does.
        return this.finished;
    }

    public final void setIdleMode(final byte idleMode)
    {
        this.idleMode = idleMode;
    }

    public final void setScript(final Renderable script)
    {
        this.script = script;
    }

    public final Renderable getScript()
    {
        return this.script;
    }

    @Override
    public final void paintClipped(final Graphics graphics)
    {
        // The overlay is built lazily as a copy of the animation running at speed 120, and the
        // current frame is applied again after it is created. Drawing is limited to clipRect {x,
        // y, w, h}, translated to the piece's pixel position, and the caller's clip and
        // translation are restored afterwards.
        if (this.enabled && this.clipRect != null && this.animation != null)
        {
            if (this.overlay == null)
            {
                this.overlay = (AnimatedSprite)this.animation.copyTo(null, true);
                this.overlay.setSpeedAll(120, true);
                this.setAnimationFrame(this.getCurrentFrame());
            }
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            graphics.setClip(this.clipRect[0], this.clipRect[1], this.clipRect[2], this.clipRect[3]);
            graphics.translate(this.pixelX, this.pixelY);
            if (this.overlay != null)
            {
                this.overlay.drawAt(graphics, 0, 0);
            }
            graphics.translate(-this.pixelX, -this.pixelY);
            graphics.replaceClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    @Override
    public final void setNext(final ListNode listNode)
    {
        // Each relink allocates a fresh queue, so positions queued for an earlier follower are
        // discarded.
        this.next = (Piece)listNode;
        if (listNode == null)
        {
            this.pendingMoves = null;
        }
        else
        {
            this.pendingMoves = new Vector(2);
        }
    }

    @Override
    public final void setPrev(final ListNode listNode)
    {
        this.prev = (Piece)listNode;
    }

    @Override
    public final ListNode getNext()
    {
        return this.next;
    }

    @Override
    public final ListNode getPrev()
    {
        return this.prev;
    }

    @Override
    public final Object apply(final int n, final Object o, final Object o2)
    {
        // Code 1 drops the overlay so the next paintClipped rebuilds it; other codes do nothing,
        // and the result is always null.
        switch (n)
        {
            case 1:
            {
                this.overlay = null;
                break;
            }
        }
        return null;
    }

    public final void addFollower(final Piece next)
    {
        // The entity is added to the map before the duplicate check, so the map call happens even
        // when no relink follows.
        this.map.addEntity(next);
        if (this.containsFollower(next) || this.next == next)
        {
            return;
        }
        // A follower with no tile yet is placed on this piece's tile.
        if (next.tileX == -1 || next.tileY == -1)
        {
            next.setTile(this.tileX, this.tileY);
        }
        // The tail is updated for every piece from head up to this piece's current next, before
        // the new link is made; the follower then joins directly after this piece.
        for (Piece head = this.head; head != null; head = head.next)
        {
            head.tail = next;
        }
        this.setNext(next);
        next.head = this.head;
        next.setPrev(this);
    }

    public final boolean containsFollower(final Piece piece)
    {
        // Searches the whole chain from its head, so pieces ahead of this one and this piece
        // itself also count.
        for (Piece head = this.head; head != null; head = head.next)
        {
            if (head == piece)
            {
                return true;
            }
        }
        return false;
    }

    public final Piece getHead()
    {
        return this.head;
    }

    public final Piece getTail()
    {
        return this.tail;
    }

    public final int getChainLength()
    {
        // Counts from the head, so every member returns the same value; e.g. a head with two
        // followers gives 3.
        int count = 0;
        for (Piece piece = this.head; piece != null; piece = piece.next)
        {
            count++;
        }
        return count;
    }

    public final void unlink()
    {
        // When this piece is the head, every member, this one included, gets next as its head;
        // this piece's own fields are reset below.
        if (this == this.head)
        {
            final Piece newHead = this.head.next;
            for (Piece head = this.head; head != null; head = head.next)
            {
                head.head = newHead;
            }
        }
        // Symmetrically, a tail hands the tail role to prev, walking backward through the chain.
        if (this == this.tail)
        {
            final Piece newTail = this.tail.prev;
            for (Piece tail = this.tail; tail != null; tail = tail.prev)
            {
                tail.tail = newTail;
            }
        }
        // The neighbours are spliced together; prev.setNext also gives prev a fresh follower
        // queue.
        if (this.prev != null)
        {
            this.prev.setNext(this.next);
        }
        if (this.next != null)
        {
            this.next.setPrev(this.prev);
        }
        this.head = this;
        this.tail = this;
        this.setPrev(null);
        this.setNext(null);
        this.map.removeEntity(this);
        this.reset();
    }

    public final void clearChain()
    {
        Piece next;
        // next is read before setNext(null) clears it; every piece ends alone, but none is removed
        // from the map.
        for (Piece piece = this.head; piece != null; piece = next)
        {
            next = piece.next;
            piece.head = piece;
            piece.tail = piece;
            piece.setPrev(null);
            piece.setNext(null);
        }
    }

    public final void setStepSize(final int stepWidth, final int stepHeight)
    {
        this.stepWidth = stepWidth;
        this.stepHeight = stepHeight;
    }

    public final boolean saveMove(final int n, final int n2)
    {
        boolean b = true;
        // The endpoints are stored only if a path exists; otherwise false is returned and the
        // earlier pair is kept.
        final int[][] findPath = this.findPath(n, n2);
        if (findPath != null)
        {
            this.savedFrom = new int[] { this.tileX, this.tileY };
            this.savedTo = new int[] { n, n2 };
            this.reversed = true;
        }
        else
        {
            b = false;
        }
        return b;
    }

    public final void resumeMove()
    {
        // resetMovement runs first, and the saved pair is set again afterwards, so it survives the
        // reset together with the new resume mark.
        final int[] savedFrom = this.savedFrom;
        final int[] savedTo = this.savedTo;
        this.resetMovement();
        this.savedFrom = savedFrom;
        this.savedTo = savedTo;
        this.resumePending = true;
    }

    public final boolean resumeSavedMove()
    {
        // Returns true whenever a path search was started, even if that search finds no path.
        if (this.savedFrom == null || this.savedTo == null)
        {
            return false;
        }
        // Standing on savedFrom starts a walk to savedTo, and standing on savedTo starts a walk
        // back, so repeated arrivals shuttle between the two.
        if (this.savedFrom[0] == this.tileX && this.savedFrom[1] == this.tileY)
        {
            this.findPath(this.savedTo[0], this.savedTo[1]);
            this.reversed = false;
            return true;
        }
        if (this.savedTo[0] == this.tileX && this.savedTo[1] == this.tileY)
        {
            this.findPath(this.savedFrom[0], this.savedFrom[1]);
            this.reversed = true;
            return true;
        }
        // Anywhere else, only a pending resume picks an endpoint, chosen by reversed.
        if (this.resumePending)
        {
            int n = this.savedFrom[0];
            int n2 = this.savedFrom[1];
            if (this.reversed)
            {
                n = this.savedTo[0];
                n2 = this.savedTo[1];
            }
            this.findPath(n, n2);
            this.resumePending = false;
            return true;
        }
        return false;
    }

    public final void clearSavedMove()
    {
        this.resumePending = false;
        this.savedFrom = null;
        this.savedTo = null;
    }

    public final int[][] findPath(final int n, final int n2)
    {
        MapElement tileAt = null;
        // For the selected piece, the layer-6 element at the destination is visible only for the
        // duration of queryTiles.
        if (this.map.getSelected() == this)
        {
            tileAt = this.map.getTileAt(n, n2, 6);
            if (tileAt != null)
            {
                tileAt.setVisible(true);
            }
        }
        final int[][] queryTiles = this.map.queryTiles(this.tileX, this.tileY, n, n2);
        if (tileAt != null)
        {
            tileAt.setVisible(false);
        }
        if (queryTiles != null && queryTiles.length > 0)
        {
            this.clearWaypoints();
            int length = queryTiles.length;
            // Added from last to first, so the last entry of queryTiles becomes the first
            // waypoint; adding to an empty list also starts the walk.
            while (--length >= 0)
            {
                this.addWaypoint(queryTiles[length][0], queryTiles[length][1]);
            }
            return queryTiles;
        }
        // With no path, the existing waypoints are left as they were.
        return null;
    }

    public final void setPathTo(final int n, final int n2)
    {
        // A single waypoint means a direct walk, with no path search.
        this.clearWaypoints();
        this.addWaypoint(n, n2);
    }

    public final void addWaypoint(final int n, final int n2)
    {
        // Followers ignore waypoints; they follow the head instead.
        if (!this.isHead())
        {
            return;
        }
        // A piece not yet on the map is placed at the tile, with its chain, instead of walking
        // there.
        if (this.tileX == -1 || this.tileY == -1)
        {
            this.setTile(n, n2);
            return;
        }
        if (this.waypoints == null)
        {
            this.waypoints = new Vector();
        }
        // The first waypoint starts the walk at once, unless the piece is already on that tile.
        if (this.waypoints.isEmpty())
        {
            if (this.tileX == n && this.tileY == n2)
            {
                return;
            }
            this.moveToCell(n, n2);
        }
        else
        {
            // A waypoint equal to the last queued one is dropped.
            final int[] array = (int[])this.waypoints.elementAt(this.waypoints.size() - 1);
            if (array[0] == n && array[1] == n2)
            {
                return;
            }
        }
        this.waypoints.addElement(new int[] { n, n2 });
    }

    private void clearWaypoints()
    {
        if (this.waypoints != null)
        {
            this.waypoints.removeAllElements();
        }
    }

    public final Vector getWaypoints()
    {
        // Returns the live vector, which may be null before the first waypoint.
        return this.waypoints;
    }

    public final Vector getHistory()
    {
        return this.history;
    }

    public final void clearHistory()
    {
        this.history = null;
    }

    public final void resetMovement()
    {
        // Stops everything queued: the held direction, waypoints and target, with the target
        // pinned to the current pixel; saved endpoints are kept.
        this.moveDir = 0;
        this.lastDir = 0;
        if (this.getCurrentFrame() == this.walkFrame)
        {
            this.setAnimationFrame(this.idleFrame);
        }
        this.clearWaypoints();
        this.finished = true;
        this.setTarget(this.pixelX, this.pixelY);
        this.forced = false;
    }

    // moves the whole chain starting at this piece to the given tile
    @Override
    public final void setTile(final int n, final int n2)
    {
        for (Piece next = this; next != null; next = next.next)
        {
            next.superSetTile(n, n2);
            // Each piece's target is pinned to its new position so tick does not walk it back.
            next.setTarget(next.pixelX, next.pixelY);
        }
    }

    private void superSetTile(final int n, final int n2)
    {
        // Lets the chain loop in setTile reach the base placement for each piece without recursing
        // into this override.
        super.setTile(n, n2);
    }

    public final void setMode(final byte b)
    {
        // History is recorded only on a real facing change, and only consecutive distinct tiles
        // are stored.
        if (this.mode != b)
        {
            this.mode = b;
            final int tileX = this.tileX;
            final int tileY = this.tileY;
            // the selected leader records the tile of each direction change
            if (this.isHead() && this.map != null && this.map.getSelected() == this)
            {
                if (this.history == null)
                {
                    this.history = new Vector();
                    this.history.addElement(new int[] { tileX, tileY });
                }
                else if (this.history.size() >= 127)
                {
                    Console.debug(new StringBuffer("\u5386\u53f2\u4fdd\u5b58\u8def\u5f84\u8fc7\u5927 ").append(this.history.size()).toString());
                }
                else if (!this.history.isEmpty())
                {
                    final int[] last = (int[])this.history.elementAt(this.history.size() - 1);
                    if (last[0] != tileX || last[1] != tileY)
                    {
                        this.history.addElement(new int[] { tileX, tileY });
                    }
                }
                else
                {
                    this.history.addElement(new int[] { tileX, tileY });
                }
            }
        }
        // Horizontal facings set the mirror: with idleMode 4, facing 8 uses transform 2 and facing
        // 4 uses 0. Vertical facings and forced moves leave it unchanged.
        if (!this.forced && (b == 4 || b == 8))
        {
            if (b != this.idleMode)
            {
                this.setTransform(2);
            }
            else
            {
                this.setTransform(0);
            }
        }
    }

}
