/*
 * Scrolls a content widget inside a fixed view along one axis: when vertical is true it moves
 * offsetX against the widths, otherwise offsetY against the heights. A pointer drag sets the
 * offset directly, and release starts task 1, a fling whose speed decays each step. In scroll mode
 * 2 the fling ends through snapToFocused, which schedules task 2 to ease the item under the view
 * centre into the middle and then focus it. Task 0 moves the offset back and forth between the
 * edges. Calls that move the offset are followed by updateIndicators, which feeds the ScrollBar
 * and the first/last indicators. View and content sizes come from outside through the static
 * setters, and all scroll maths reads them as they stand.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import com.ea.engine.core.EncodedConstants;

public class ScrollPane extends Widget implements Task
{
    /**
     * Container of the scrolled children; positions are turned into its coordinates by summing x
     * or y up the parent chain until this widget is reached.
     */
    protected Widget content;
    /**
     * Optional; the methods that touch it check for null, except setBarVisible, which needs it
     * set.
     */
    private ScrollBar scrollBar;
    /**
     * Created and attached by showIndicators; updateIndicators uses both only while
     * indicatorsShown is true.
     */
    private ScrollIndicator firstIndicator;
    private ScrollIndicator lastIndicator;
    
    /**
     * Item picked by snapToFocused; task 2 gives it focus once adjust reaches 0, then clears it.
     */
    private FocusableItem selected;
    
    /**
     * True selects the x axis (offsetX, viewWidth, contentWidth); false selects y.
     */
    private boolean vertical;
    private boolean barVisible;
    private boolean indicatorsShown;
    
    /**
     * Visible size of the pane and total size of the content, written through the static setters.
     */
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    
    /* How far should we scroll when an item is selected that doesn't currently fit on-screen? */
    private int dragThreshold;
    
    /**
     * Read only by copyTo and scrollIntoView, where its negation is passed to insertChild.
     */
    private boolean bounceEnabled;
    
    private ActionWidget upFill   = null;
    private ActionWidget downFill = null;
    
    /**
     * Loaded by readState and exposed through isAutoScroll.
     */
    private boolean autoScroll = false;
    
    /* Scrolling Helpers */
    private int direction = 1;
    /**
     * Signed pixels per step for the fling task; set on pointer release and decayed toward 0 by
     * process.
     */
    private int velocity  = 1;
    /**
     * Remaining signed distance in pixels from the snapped item's centre to the view centre; task
     * 2 works it down to 0.
     */
    private int adjust = 0;
    /**
     * Scroll position in content pixels; it can lie outside 0..content-view in modes 1 and 2 or
     * after pageUp/pageDown.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * During a drag these hold the previous sample, so the release velocity reflects only the last
     * movement.
     */
    private int downX;
    private int downY;
    /**
     * Pointer position at the press; drag offsets are measured from here.
     */
    private int downEventX = 0;
    private int downEventY = 0;
    /**
     * Offset at the press, which the drag moves away from.
     */
    private int downOffsetX = 0;
    private int downOffsetY = 0;
    /**
     * Latest pointer sample; the next drag shifts it into downX/downY.
     */
    private int prevX = 0;
    private int prevY = 0;
    
    /* Scrolling Properties */
    private byte scrollMode;
    /**
     * Start time of task 0's 1000 ms pause at an edge; -1 while not pausing.
     */
    private long edgeHoldStart = -1;
    
    
    /**
     * Widget type 26 with mode 0, which clamps, and bounce enabled.
     */
    public ScrollPane()
    {
        this(26);
        scrollMode = 0;
        bounceEnabled = true;
    }
    
    /**
     * Shared by the no-argument constructor and copyTo; content starts null and is set later by
     * readFrom or copyTo.
     */
    private ScrollPane(int widgetType)
    {
        super(widgetType);
        
        content = null;
        scrollBar = null;
        firstIndicator = null;
        lastIndicator = null;
        
        vertical = false;
        barVisible = false;
        indicatorsShown = false;
        
        viewWidth = 0;
        viewHeight = 0;
        contentWidth = 0;
        contentHeight = 0;
        
        dragThreshold = 0;
        
        selected = null;
        bounceEnabled = true;
    }
    
    /**
     * Builds its own content container and a ScrollBar. The bar does not become a child until
     * setBarVisible(true).
     */
    public ScrollPane(String name, boolean flag)
    {
        super(name);
        bounceEnabled = false;
        content = new ScrollableWidget(this, "scrollpanecontainer");
        super.addChild(content);
        scrollBar = new ScrollBar();
    }
    
    
    /* -------------------------
        Helper Methods
       ------------------------- */
    private void snapToFocused()
    {
        // Acts only in wrap mode 2. It finds the widget under the view centre, then the nearest
        // type-5 widget through findByType. The cast expects that widget to be a FocusableItem,
        // and the parent walk expects it to lie inside content.
        if (scrollMode == 2)
        {
            Widget hit = content.hitTest(viewWidth/2, viewHeight/2);
            if (hit != null)
            {
                Widget target = hit.findByType(5);
                if (target != null)
                {
                    if (vertical)
                    {
                        int dx = target.x;
                        Widget walk = target.parent;
                        while (walk != content)
                        {
                            dx += walk.x;
                            walk = walk.parent;
                        }
                        // adjust is the distance from the target's centre to the view centre.
                        // Since mode 2 wraps, a result more than one target length away is shifted
                        // by one content length. For example, contentWidth 1000, viewWidth 200,
                        // offsetX 900 and a 60-wide target at 40 give 70 - 900 - 100 = -930, which
                        // becomes 70.
                        adjust = ((dx + target.getWidth()/2) - offsetX) - viewWidth/2;
                        
                        if (adjust < -target.getWidth())
                        {
                            adjust += contentWidth;
                        }
                        else if (adjust > target.getWidth())
                        {
                            adjust -= contentWidth;
                        }
                    }
                    else
                    {
                        int dy = target.y;
                        Widget walk = target.parent;
                        while (walk != content)
                        {
                            dy += walk.y;
                            walk = walk.parent;
                        }
                        adjust = ((dy + target.getHeight()/2) - offsetY) - viewHeight/2;
                        if (adjust < -target.getHeight())
                        {
                            adjust += contentHeight;
                        }
                        else if (adjust > target.getHeight())
                        {
                            adjust -= contentHeight;
                        }
                    }
                    
                    // Task 2 is scheduled only when the item is off centre; selected is stored so
                    // that task can focus it at the end.
                    if (adjust != 0)
                    {
                        TaskWorker.mainWorker.schedule(this, 2);
                    }
                    selected = (FocusableItem)target;
                }
            }
        }
    }
    
    /**
     * Maps the pixel offset into the bar's 0..ONE range as offset / (content - view), and its
     * scale as view / content. With contentHeight 400, viewHeight 100 and offsetY 150 these are
     * 150/300 and 100/400. Nothing is updated while the content fits in the view.
     */
    private void updateIndicators()
    {
        // The gate checks the length on the axis the pane scrolls along.
        if ((vertical ? (contentWidth > viewWidth) : (contentHeight > viewHeight)) && (scrollBar != null))
        {
            if (vertical)
            {
                if (contentWidth != 0)
                {
                    // ScrollBar.scrollBy refreshes its hide deadline on every call, so each
                    // indicator update keeps the bar shown for another 500 ms.
                    scrollBar.scrollBy(FixedPoint.divide(offsetX, contentWidth - viewWidth));
                    scrollBar.setScale(FixedPoint.divide(viewWidth, contentWidth));
                }
                if (indicatorsShown)
                {
                    // The first indicator shows whenever the offset has left the start, and the
                    // last one whenever the end has not been reached.
                    firstIndicator.setVisible(offsetX != 0);
                    lastIndicator.setVisible((contentWidth > viewWidth) && (offsetX < (contentWidth - viewWidth)));
                }
            }
            else
            {
                if (contentHeight != 0)
                {
                    scrollBar.scrollBy(FixedPoint.divide(offsetY, contentHeight - viewHeight));
                    scrollBar.setScale(FixedPoint.divide(viewHeight, contentHeight));
                }
                if (indicatorsShown)
                {
                    firstIndicator.setVisible(offsetY != 0);
                    lastIndicator.setVisible((contentHeight > viewHeight) && (offsetY < (contentHeight - viewHeight)));
                }
            }
        }
    }
    
    /**
     * Mode 0 clamps to 0..content-view unless bounce is true. Mode 1 lets the offset run past an
     * edge by half the overshoot, and mode 2 wraps by the content length; other modes leave the
     * offset unchanged. It returns true only when the offset moved, and callers use that to decide
     * whether to refresh indicators. Content that fits resets the offset to 0 and returns false.
     */
    private boolean setOffsetY(int offset, boolean bounce)
    {
        boolean retval = false;
        
        if (contentHeight <= viewHeight)
        {
            offsetY = 0;
            return retval;
        }
        
        int oldOffset = offsetY;
        if (scrollMode == 0)
        {
            offsetY = (!bounce) ? (Math.max(0, Math.min(contentHeight - viewHeight, offset))) : (offset);
        }
        else if (scrollMode == 1)
        {
            if (offset < 0)
            {
                // With contentHeight 300 and viewHeight 100 the end is 200, so a request of -40
                // becomes -20 and one of 240 becomes (200 + 240) >> 1 = 220.
                offset >>= 1;
            }
            else if (offset > (contentHeight - viewHeight))
            {
                offset = (((contentHeight - viewHeight) + offset) >> 1);
            }
            offsetY = offset;
        }
        else if (scrollMode == 2)
        {
            // Java's % keeps the sign, so a negative request such as -10 stays -10.
            offsetY = offset % contentHeight;
        }
        
        if (oldOffset != offsetY)
        {
            retval = true;
        }
        
        return retval;
    }
    
    
    
    /* -------------------------
        Internal Widget Management Methods
       ------------------------- */
    public static boolean unlinkChild(Widget fill)
    {
        // Always false.
        if (fill == null)
        {
            if ((fill == null) || (fill == null))
            {
                return false;
            }
        }
        
        return false;
    }
    
    
    /* -------------------------
        Loading Methods
       ------------------------- */
    public final void readFrom(DataInputStream dis) throws IOException
    {
        // The four header bytes come before Widget's data. The optional content and bar widgets
        // follow it, each stored as a type byte plus properties, and -1 marks an absent one.
        // Orientation 0 selects the x axis.
        Widget child = null;
        scrollMode = dis.readByte();
        byte contentMarker = dis.readByte();
        byte barMarker = dis.readByte();
        byte orientation = dis.readByte();
        
        super.readFrom(dis);
        if (contentMarker != -1)
        {
            child = UiLoader.createWidget(dis.readUnsignedByte());
            child.readProperties(dis);
            
            content = child;
        }
        
        if (barMarker != -1)
        {
            child = UiLoader.createWidget(dis.readUnsignedByte());
            child.readProperties(dis);
            
            scrollBar = (ScrollBar)child;
        }
        
        // Runs last so that the bar read above also receives the axis; it also resets both
        // offsets.
        applyBinding(orientation == 0);
    }
    
    
    /* -------------------------
        Property Methods
       ------------------------- */    
    public final void applyBinding(boolean value)
    {
        // Changing the axis resets both offsets to 0. content must already be set, because it is
        // marked dirty here.
        vertical = value;
        offsetX = 0;
        offsetY = 0;
        
        if (scrollBar != null)
        {
            scrollBar.applyBinding(value);
        }
        content.markDirty();
    }
    
    
    /* -------------------------
        Interaction Methods
       ------------------------- */
    public final boolean handlePointer(byte eventType, int pointerX, int pointerY)
    {
        boolean retval = true;
        
        switch (eventType)
        {
            case 20:
                /* Pointer Down */
                downX       = pointerX;
                // Records the press and the offset at that moment, refreshes the indicators and
                // removes task 1 so a running fling stops under the finger.
                downY       = pointerY;
                prevX       = pointerX;
                prevY       = pointerY;
                downEventX  = pointerX;
                downEventY  = pointerY;
                downOffsetX = offsetX;
                downOffsetY = offsetY;
                
                updateIndicators();
                TaskWorker.mainWorker.removeTask(this, 1);
                break;
                
            case 22:
                /* Pointer Drag */
                downX   = prevX;
                // The previous sample moves into downX/downY before the new one is stored.
                downY   = prevY;
                prevX   = pointerX;
                prevY   = pointerY;
                if (vertical)
                {
                    // Content that fits leaves the event unhandled. Otherwise the content follows
                    // the pointer as offset = downOffset - (pointer - press), so dragging 30
                    // pixels toward larger x lowers offsetX by 30.
                    if (contentWidth <= viewWidth)
                    {
                        retval = false;
                    }
                    else
                    {
                        if (setOffsetX(downOffsetX - (pointerX - downEventX)))
                        {
                            updateIndicators();
                        }
                    }
                }
                else
                {
                    if (contentHeight <= viewHeight)
                    {
                        retval = false;
                    }
                    else
                    {
                        if (setOffsetY(downOffsetY - (pointerY - downEventY), false))
                        {
                            updateIndicators();
                        }
                    }
                }
                break;
                
            case 23:
            case 21:
                /* Pointer Up or Cancel */
                if (vertical)
                {
                    // Release speed is a third of the last movement, so a previous sample of 200
                    // and a release at 170 give 10. Any nonzero movement gives at least 1, and a
                    // movement of 1 or 2 pixels yields +1 whichever way it went.
                    if (contentWidth <= viewWidth)
                    {
                        retval = false;
                    }
                    else if (contentWidth > viewWidth)
                    {
                        velocity = (downX - pointerX) / 3;
                        if (downX != pointerX)
                        {
                            velocity = (velocity != 0) ? (velocity) : (1);
                        }
                        // A fling is scheduled if this pane has no task queued; otherwise it snaps
                        // at once. Either way the release is reported as unhandled.
                        if (!TaskWorker.mainWorker.contains(this))
                        {
                            TaskWorker.mainWorker.schedule(this, 1);
                        }
                        else
                        {
                            snapToFocused();
                        }
                        retval = false;
                    }
                }
                else
                {
                    if (contentHeight <= viewHeight)
                    {
                        retval = false;
                    }
                    else if (contentHeight > viewHeight)
                    {
                        velocity = (downY - pointerY) / 3;
                        if (downY != pointerY)
                        {
                            velocity = (velocity != 0) ? (velocity) : (1);
                        }
                        if (!TaskWorker.mainWorker.contains(this))
                        {
                            TaskWorker.mainWorker.schedule(this, 1);
                        }
                        else
                        {
                            snapToFocused();
                        }
                        retval = false;
                    }
                }
                break;
                                
            default:
                retval = super.handlePointer(eventType, pointerX, pointerY);
                break;
        }
        
        return retval;
    }
    
    
    /* -------------------------
        Methods inherited via Task
       ------------------------- */
    public final boolean process(int scrollKind)
    {
        // Each call moves the offset one step for the task kind: 0 moves back and forth, 1 flings
        // and 2 eases toward the snapped item. Nothing moves while the pane is not effectively
        // visible. It returns true early when a fling or an ease finishes; otherwise it returns
        // false while isOnDisplay() holds and true when it does not.
        int scrollAmt = -1;
        boolean retval = true;
        
        if (isEffectivelyVisible())
        {
            switch (scrollKind)
            {
                case 0:
                    if (vertical)
                    {
                        // Moves one pixel per call in the current direction. On reaching either
                        // edge it records edgeHoldStart and reverses, then skips moving until 1000
                        // ms have passed.
                        if (edgeHoldStart != -1)
                        {
                            if (System.currentTimeMillis() - edgeHoldStart >= 1000)
                            {
                                edgeHoldStart = -1;
                            }
                        }
                        else
                        {
                            if ((offsetX <= 0) || (offsetX >= (contentWidth - viewWidth)))
                            {
                                edgeHoldStart = System.currentTimeMillis();
                                direction = -direction;
                            }
                            if (setOffsetX(offsetX + direction))
                            {
                                updateIndicators();
                            }
                        }
                    }
                    else
                    {
                        if (edgeHoldStart != -1)
                        {
                            if (System.currentTimeMillis() - edgeHoldStart >= 1000)
                            {
                                edgeHoldStart = -1;
                            }
                        }
                        else
                        {
                            if (offsetY <= 0 || offsetY >= (contentHeight - viewHeight))
                            {
                                edgeHoldStart = System.currentTimeMillis();
                                direction = -direction;
                            }
                            if (setOffsetY(offsetY + direction, false))
                            {
                                updateIndicators();
                            }
                        }
                    }
                    break;
                    
                case 1:
                    if (vertical)
                    {
                        // The fling stops early only when the offset could not move and velocity
                        // is already 0.
                        if (setOffsetX(offsetX + velocity))
                        {
                            updateIndicators();
                        }
                        else if (velocity == 0)
                        {
                            return retval;
                        }
                    }
                    else
                    {
                        if (setOffsetY(offsetY + velocity, false))
                        {
                            updateIndicators();
                        }
                        else if (velocity == 0)
                        {
                            return retval;
                        }
                    }
                    
                    // Velocity shrinks by a tenth per step, or by 1 once a tenth rounds to 0, and
                    // keeps its sign: 25 goes to 23, 21 and 19, then falls by 1 each step until 0.
                    int partialVelocity = ((velocity / 10) == 0) ? (1) : (velocity / 10);
                    velocity += (velocity > 0) ? (-Math.abs(partialVelocity)) : (Math.abs(partialVelocity));
                    
                    // Outside mode 1, a stopped fling hands over to snapToFocused and returns. In
                    // mode 1 the early return comes only on a later call where velocity is 0 and
                    // the offset no longer changes.
                    if ((scrollMode != 1) && (velocity == 0))
                    {
                        snapToFocused();
                        return retval;
                    }
                    break;
                    
                case 2:
                    // Each step covers a third of the remaining adjust, and at least 1 pixel in
                    // its direction, so an adjust of 10 is covered in steps of 3, 2, 1, 1, 1, 1
                    // and 1.
                    partialVelocity = ((adjust / 3) == 0) ? ((adjust > 0) ? (1) : (-1)) : (adjust / 3);
                    if (vertical)
                    {                        
                        if (setOffsetX(offsetX + partialVelocity))
                        {
                            updateIndicators();
                        }
                    }
                    else
                    {
                        if (setOffsetY(offsetY + partialVelocity, false))
                        {
                            updateIndicators();
                        }
                    }
                    
                    // adjust shrinks by the same step the offset moved, on both axes.
                    adjust += (adjust > 0) ? (-Math.abs(partialVelocity)) : (Math.abs(partialVelocity));
                    
                    if (adjust == 0)
                    {
                        // Focus is requested only after the easing completes, and selected is then
                        // cleared.
                        if (selected != null)
                        {
                            selected.requestFocus();
                            selected = null;
                        }
                        return retval;
                    }
                    break;
                    
                default:
                    break;
            }
            
            // Every step taken while visible marks the pane dirty.
            markDirty();
        }
        
        if (isOnDisplay())
        {
            retval = false;
        }
        
        return retval;
    }
    
    
    /* -------------------------
        Selection Methods
       ------------------------- */
    public final boolean scrollToComponent(Widget stripe, boolean arrows)
    {
        // Scrolls just far enough to show stripe. If its start lies before the offset, the view
        // moves to that start; if its end lies past the view end, the view moves so the two ends
        // line up. A null stripe returns false.
        boolean succeeded = false;
        
        if (stripe != null)
        {
            succeeded = true;
        }
        else
        {
            return succeeded;
        }
        
        if (vertical)
        {
            // With arrows set and a nonzero view, a gap larger than dragThreshold is covered one
            // threshold per call, and the call returns false so the caller repeats it.
            boolean stepped = ((arrows & (viewWidth > 0)));
            int dx = stripe.x;
            Widget walk = stripe.parent;
            while ((walk != null) && (walk != content))
            {
                dx += walk.x;
                walk = walk.parent;
            }
            
            if (walk == null)
            {
                return false;
            }
            else
            {
                if (dx < offsetX)
                {
                    int deltaPx = offsetX - dx;
                    if (stepped && (deltaPx > dragThreshold))
                    {
                        setOffsetX(offsetX - dragThreshold);
                        succeeded = false;
                    }
                    else
                    {
                        setOffsetX(dx);
                    }
                }
                else if (offsetX + viewWidth < stripe.getWidth() + dx)
                {
                    int deltaPx = (stripe.getWidth() + dx) - (offsetX + viewWidth);
                    if (stepped && (deltaPx > dragThreshold))
                    {
                        setOffsetX(offsetX + dragThreshold);
                        succeeded = false;
                    }
                    else
                    {
                        setOffsetX((stripe.getWidth() + dx) - viewWidth);
                    }
                }
            }
        }
        else
        {
            // For example, with dragThreshold 40 and an item ending 150 pixels past the view end,
            // one call moves offsetY by 40 and returns false.
            boolean stepped = ((arrows & (viewHeight > 0)));
            int dy = stripe.y;
            Widget walk = stripe.parent;
            while ((walk != null) && (walk != content))
            {
                dy += walk.y;
                walk = walk.parent;
            }
            
            if (walk == null)
            {
                return true;
            }
            else
            {
                if (dy < offsetY)
                {
                    int deltaPx = offsetY - dy;
                    if (stepped && (deltaPx > dragThreshold))
                    {
                        setOffsetY(offsetY - dragThreshold, false);
                        succeeded = false;
                    }
                    else
                    {
                        setOffsetY(dy, false);
                    }
                }
                else if (offsetY + viewHeight < stripe.getHeight() + dy)
                {
                    int deltaPx = (stripe.getHeight() + dy) - (offsetY + viewHeight);
                    if (stepped && (deltaPx > dragThreshold))
                    {
                        setOffsetY(offsetY + dragThreshold, false);
                        succeeded = false;
                    }
                    else
                    {
                        setOffsetY((stripe.getHeight() + dy) - viewHeight, false);
                    }
                }
            }
        }
        
        // Indicators are refreshed after each lookup that finds stripe inside content, whether or
        // not the offset moved.
        updateIndicators();
        return succeeded;
    }
    
    
    /* -------------------------
        Methods inherited via Task
       ------------------------- */
    public final void finish(int taskId)
    {
    }
    
    
    /* -------------------------
        Class-Specific State Methods
       ------------------------- */
    public final void readState(DataInputStream dis) throws IOException
    {
        // The first short names a template that is copied onto this pane. Then come the content
        // marker and the autoScroll flag, then Widget's state, then an optional child whose state
        // is read and added to content.
        Widget widget = UiLoader.getWidgetById(dis.readShort());
        if (widget != null)
        {
            widget.copyTo(this);
        }
        
        byte contentMarker = dis.readByte();
        autoScroll = dis.readBoolean();
        
        super.readState(dis);

        if (contentMarker != -1)
        {
            widget = UiLoader.createWidget(dis.readUnsignedByte());
            widget.readState(dis);
            content.addChild(widget);
        }

        // content becomes this pane's child only after loading finishes, and the bar is shown
        // whenever one exists.
        super.addChild(content);
        if (scrollBar != null)
        {
            this.setBarVisible(true);
        }
    }
    
    
    /* -------------------------
        Class-Specific Properties
       ------------------------- */
    public final void readProperties(DataInputStream dis) throws IOException
    {
        // Copies the template named by the short onto this pane before Widget reads its
        // properties.
        Widget source = UiLoader.getWidgetById(dis.readShort());
        if (source != null)
        {
            source.copyTo(this);
        }
        
        super.readProperties(dis);
    }

    
    /* -------------------------
        Copying
       ------------------------- */
    public final Widget copyTo(Widget target)
    {
        // A non-null target must be a ScrollPane. The copy gets a new content container and, if a
        // bar exists, a ScrollTicker; both are tied to the copy and then filled by copyTo.
        // Offsets, velocity, adjust and selection are not copied, so a fresh copy starts at offset
        // 0.
        ScrollPane copy = (ScrollPane)target;
        if (copy == null)
        {
            copy = new ScrollPane(type);
        }
        
        super.copyTo(copy);
        
        copy.content = new ScrollableWidget(copy, "scrollpanecontainer");
        copy.content = content.copyTo(copy.content);
        
        if (scrollBar != null)
        {
            copy.scrollBar = new ScrollTicker(copy);
            copy.scrollBar = (ScrollBar)scrollBar.copyTo(copy.scrollBar);
        }
        
        copy.scrollMode = scrollMode;
        copy.bounceEnabled = bounceEnabled;
        copy.vertical = vertical;
        copy.barVisible = barVisible;
        copy.indicatorsShown = indicatorsShown;
        copy.autoScroll = autoScroll;
        
        copy.viewWidth = viewWidth;
        copy.viewHeight = viewHeight;
        copy.contentWidth = contentWidth;
        copy.contentHeight = contentHeight;

        copy.dragThreshold = dragThreshold;
        
        return copy;
    }
    
    
    /* -------------------------
        Scrolling Management Methods
       ------------------------- */
    public final boolean setOffsetX(int val)
    {
        // Uses the same modes as setOffsetY, but mode 0 always clamps because there is no bounce
        // flag. In mode 1, + binds tighter than >>, so the halving matches the y axis: an end of
        // 200 and a request of 240 give 220.
        boolean retval = false;

        if (contentWidth <= viewWidth)
        {
            offsetX = 0;
            return retval;
        }

        int oldOffset = offsetX;
        if (scrollMode == 0)
        {
            offsetX = Math.max(0, Math.min(contentWidth - viewWidth, val));
        }
        else if (scrollMode == 1)
        {
            if (val < 0)
            {
                val >>= 1;
            }
            else if (val > (contentWidth - viewWidth))
            {
                val = contentWidth - viewWidth + val >> 1;
            }
            offsetX = val;
        }
        else if (scrollMode == 2)
        {
            offsetX = val % contentWidth;
        }

        if (oldOffset != offsetX)
        {
            retval = true;
        }

        return retval;
    }

    public final boolean scrollToY(int value)
    {
        // Passes bounce as false, so mode 0 clamps.
        return setOffsetY(value, false);
    }
    
    public final void propagateDirty(Widget widget)
    {
        super.propagateDirty(widget);
    }
    
    
    /* -------------------------
        Miscellaneous Methods
       ------------------------- */
    public final String getTaskName()
    {
        return new StringBuffer("ScrollPaneTask ").append(name).toString();
    }
    
    public final boolean isVisible(Widget widget)
    {
        // A widget counts as visible when it overlaps the view on the active axis. One that starts
        // before the offset needs its end past the offset; one that starts later needs its start
        // at or before the view end. With offsetY 100 and viewHeight 200, an item at 80 with
        // height 30 counts, and so does one starting at 300, but one starting at 301 does not. A
        // null widget, or one outside content, gives false.
        boolean retval = false;
        
        if (widget != null)
        {
            if (vertical)
            {
                int dx = widget.x;
                Widget walk = widget.parent;
                
                while ((walk != null) && (walk != content))
                {
                    dx += walk.x;
                    walk = walk.parent;
                }
                
                if (walk != null)
                {
                    if (dx < offsetX)
                    {
                        if (dx + widget.getWidth() > offsetX)
                        {
                            retval = true;
                        }
                    }
                    else if (dx <= offsetX + viewWidth)
                    {
                        retval = true;
                    }
                }
            }
            else
            {
                int dy = widget.y;
                Widget walk = widget.parent;

                while ((walk != null) && (walk != content))
                {
                    dy += walk.y;
                    walk = walk.parent;
                }

                if (walk != null)
                {
                    if (dy < offsetY)
                    {
                        if (dy + widget.getHeight() > offsetY)
                        {
                            retval = true;
                        }
                    }
                    else if (dy <= offsetY + viewHeight)
                    {
                        retval = true;
                    }
                }
            }
        }
        
        return retval;
    }
    
    public final Widget getContent()
    {
        return content;
    }
    
    /* Inserts the widget into the content area, relative to its last child. */
    public final void scrollIntoView(Widget widget)
    {
        content.insertChild(widget, content.getLastChild(), (!bounceEnabled));
    }
    
    public final boolean canScrollUp()
    {
        // canScrollUp and canScrollDown read offsetY and the heights whatever the axis.
        return (offsetY > 0);
    }
    
    public final boolean canScrollDown()
    {
        return (offsetY < (contentHeight - viewHeight));
    }
    
    public final boolean pageUp()
    {
        // A page step is the view length minus one line of the default text style. It passes bounce, so in
        // mode 0 the result is not clamped.
        return setOffsetY(offsetY - viewHeight + EncodedConstants.cipherState.getHeight(), true);
    }
    
    public final boolean pageDown()
    {
        // With viewHeight 200 and a getHeight() of 20, offset 100 goes to 280, and mode 0 does not
        // clamp it because bounce is true.
        return setOffsetY(offsetY + viewHeight - EncodedConstants.cipherState.getHeight(), true);
    }
    
    public final void refresh()
    {
        // Removes only content's children; offsets and sizes stay as they are until updated.
        content.removeAllChildren();
    }

    
    /* -------------------------
        Frame-Specific Methods
       ------------------------- */
    public final void setBarVisible(boolean value)
    {
        // Adds the bar only when it is not already this pane's child and detaches it only when it
        // is, so repeated calls leave at most one attachment. scrollBar must be non-null.
        barVisible = value;
        if (barVisible)
        {
            if (scrollBar.parent != this)
            {
                super.addChild(scrollBar);
            }
        }
        else
        {
            if (scrollBar.parent == this)
            {
                scrollBar.detach();
            }
        }
    }

    public final void showIndicators(boolean show)
    {
        // Sets indicatorsShown, then creates and attaches each indicator only once, reusing it on
        // later calls. updateIndicators then drives their visibility.
        indicatorsShown = true;
        if (firstIndicator == null)
        {
            firstIndicator = new ScrollIndicator("scrollpanefirstindicator");
        }
        if (firstIndicator.parent != this)
        {
            super.addChild(firstIndicator);
        }

        if (lastIndicator == null)
        {
            lastIndicator = new ScrollIndicator("scrollpanelastindicator");
        }
        if (lastIndicator.parent != this)
        {
            super.addChild(lastIndicator);
        }
    }

    
    /* -------------------------
        Accessors for ScrollableWidget and ScrollTicker
       ------------------------- */
    static int getOffsetX(ScrollPane pane) { return pane.offsetX; }
    /**
     * The setters below change sizes without clamping the offset or refreshing the indicators; the
     * next offset change or indicator update picks them up.
     */
    static int getOffsetY(ScrollPane pane) { return pane.offsetY; }
    static int getContentWidth(ScrollPane pane) { return pane.contentWidth; }
    static int getContentHeight(ScrollPane pane) { return pane.contentHeight; }
    static int getViewWidth(ScrollPane pane) { return pane.viewWidth; }
    static int getViewHeight(ScrollPane pane) { return pane.viewHeight; }
    static boolean isVertical(ScrollPane pane) { return pane.vertical; }
    static byte getMode(ScrollPane pane) { return pane.scrollMode; }
    static boolean isAutoScroll(ScrollPane pane) { return pane.autoScroll; }
    static void setContentWidth(ScrollPane pane, int value) { pane.contentWidth = value; }
    static void setContentHeight(ScrollPane pane, int value) { pane.contentHeight = value; }
    static void setViewWidth(ScrollPane pane, int value) { pane.viewWidth = value; }
    static void setViewHeight(ScrollPane pane, int value) { pane.viewHeight = value; }
    static void setDragThreshold(ScrollPane pane, int value) { pane.dragThreshold = value; }
    /**
     * Restarts task 0 toward larger offsets.
     */
    static void resetDirection(ScrollPane pane) { pane.direction = 1; }
}
