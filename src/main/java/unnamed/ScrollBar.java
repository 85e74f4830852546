/*
 * Shows a scroll position as a thumb child moved along a track, and hides itself shortly after
 * scrolling stops. offset and scale are both kept between 0 and FixedPoint.ONE. scale sizes the
 * thumb through setScale and, together with offset, sets how far paintChildren shifts it. Each
 * scrollBy makes the bar visible, schedules it as a task once and pushes a 500 ms deadline
 * forward; this happens whether the call comes from a pointer drag or from an owner. process
 * reports true once that deadline passes, and finish clears the deadline and hides the bar. The
 * thumb must be set by readFrom or copyTo before painting, scaling or copying.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ScrollBar extends Widget implements Task
{
    /**
     * Moved and resized to show the position; copyTo gives each copy its own thumb.
     */
    private Widget thumb;
    /**
     * Thumb length along the scroll axis as a fraction of FixedPoint.ONE, clamped by setScale.
     */
    private int    scale;
    /**
     * Scroll position from 0 to FixedPoint.ONE, clamped by scrollBy.
     */
    private int    offset;
    /**
     * Time in milliseconds until which process keeps returning false. A value of 0 means the bar
     * is not scheduled, and scrollBy uses that to schedule only once.
     */
    private long   holdUntil;
    /**
     * When true, the thumb moves along x and drags follow pointer x; when false, both use y.
     */
    private boolean vertical = false;
    private int     pressX = 0;
    private int     pressY = 0;
    private int     pressOffset = 0;
    /**
     * True when scale sits exactly at 0 or at ONE.
     */
    private boolean atLimit = true;
    
    /**
     * Public bars are widget type 20; the private constructor keeps the type of a bar being
     * copied.
     */
    public ScrollBar()
    {
        this(20);
    }
    
    private ScrollBar(int widgetType)
    {
        super(widgetType);
    }
    
    
    /* -------------------------
        Basic Rendering
       ------------------------- */
    protected final void paintChildren(Graphics gfx)
    {
        // Widget's children are painted first so the thumb lands on top of them.
        int ox = 0;
        int oy = 0;
        
        super.paintChildren(gfx);
        
        if (vertical)
        {
            // The thumb's travel is the (ONE - scale) share of the track not covered by the thumb
            // itself, and offset picks the point along that travel. A scale of ONE leaves no
            // travel.
            ox = FixedPoint.multiply(offset, FixedPoint.multiply(getWidth(), FixedPoint.ONE - scale));
        }
        if (!vertical)
        {
            oy = FixedPoint.multiply(offset, FixedPoint.multiply(getHeight(), FixedPoint.ONE - scale));
        }
        
        // The translation is undone after painting so that siblings painted later are not shifted.
        gfx.translate(ox, oy);
        
        thumb.paint(gfx);
        
        gfx.translate(-ox, -oy);
    }
    
    
    /* -------------------------
        Loading Methods
       ------------------------- */
    public final void readFrom(DataInputStream dis) throws IOException
    {
        // The marker short comes before Widget's own data, and the thumb's type byte and
        // properties follow it; -1 means no thumb is stored.
        Widget child = null;
        short  childMarker = dis.readShort();
        
        super.readFrom(dis);
        if (childMarker != -1)
        {
            child = UiLoader.createWidget(dis.readUnsignedByte());
            child.readProperties(dis);
            
            thumb = child;
        }
    }
    
    
    /* -------------------------
        Property Methods
       ------------------------- */    
    public final void applyBinding(boolean value)
    {
        // Changes only the axis; the thumb is not laid out again until scale next changes.
        vertical = value;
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
                pressX = pointerX;
                // Drags are measured from this press point and offset, not from the previous drag
                // event.
                pressY = pointerY;
                pressOffset = offset;
                break;
                
            case 22:
                /* Pointer Drag */
                if (vertical)
                {
                    // The pixel delta is divided by the travel length, so dragging across the
                    // whole travel changes offset by ONE. A zero size skips the step to avoid
                    // dividing by zero. scrollBy clamps the sum, so dragging past an end pins
                    // offset at 0 or ONE.
                    int width = getWidth();
                    if (width != 0)
                    {
                        scrollBy(pressOffset + FixedPoint.divide(pointerX - pressX, FixedPoint.multiply(width, FixedPoint.ONE - scale)));
                        // onScroll runs after each drag step, even when the clamped offset did not
                        // change.
                        onScroll();
                    }
                }
                else
                {
                    int height = getHeight();
                    if (height != 0)
                    {
                        scrollBy(pressOffset + FixedPoint.divide(pointerY - pressY, FixedPoint.multiply(height, FixedPoint.ONE - scale)));
                        onScroll();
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
    public final boolean process(int taskId)
    {
        // Stays false as long as scrollBy calls keep arriving less than 500 ms apart.
        return System.currentTimeMillis() >= holdUntil;
    }
    
    /**
     * Resetting holdUntil to 0 lets the next scrollBy schedule the bar again.
     */
    public final void finish(int taskId)
    {
        holdUntil = 0;
        visible = false;
    }
    
    
    /* -------------------------
        Class-Specific State Methods
       ------------------------- */
    public final void readState(DataInputStream dis) throws IOException
    {
        // The short names a template widget; if it is found, its state is copied onto this bar
        // before Widget reads its own part.
        Widget source = UiLoader.getWidgetById(dis.readShort());
        if (source != null)
        {
            source.copyTo(this);
        }
        
        super.readState(dis);
    }
    
    protected final void onAttached(Widget widget)
    {
        super.onAttached(widget);
    }
    
    
    /* -------------------------
        Class-Specific Properties
       ------------------------- */
    public final void readProperties(DataInputStream dis) throws IOException
    {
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
        // A non-null target must be a ScrollBar. The thumb is copied with copyTo(null) so the copy
        // owns a separate thumb, and the copy starts hidden whatever this bar's visibility.
        ScrollBar copy = (ScrollBar)target;
        if (copy == null)
        {
            copy = new ScrollBar(type);
        }
        
        super.copyTo(copy);
        
        copy.thumb = thumb.copyTo(null);
        
        copy.scale = scale;
        copy.offset = offset;
        
        copy.vertical = vertical;
        
        copy.pressX = pressX;
        copy.pressY = pressY;
        copy.pressOffset = pressOffset;
        
        copy.atLimit = atLimit;
        
        copy.visible = false;
        
        return copy;
    }
    
    
    /* -------------------------
        Bar-Specific Methods
       ------------------------- */
    public final void setScale(int value)
    {
        int oldValue = scale;
        scale = Math.min(FixedPoint.ONE, Math.max(0, value));
        
        // The thumb is laid out against this bar first; the size it gets there is then scaled
        // along the axis chosen by vertical, and its other dimension is kept.
        if (scale != oldValue)
        {
            thumb.layoutRelativeTo(this);
            
            if (vertical)
            {
                int thumbWidth = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(thumb.getWidth()), scale));
                thumb.setSize(thumbWidth, thumb.height);
            }
            else
            {
                int thumbHeight = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(thumb.getHeight()), scale));
                thumb.setSize(thumb.width, thumbHeight);
            }
            
            // Only a real change reaches this point, so repeated calls with the same scale do no
            // layout.
            atLimit = ((scale == FixedPoint.ONE) || (scale == 0));
            
            thumb.markDirty();
        }
    }
    
    public final void scrollBy(int value)
    {
        int oldValue = offset;
        // Only a real change marks the bar dirty, but the visibility and the deadline below are
        // refreshed on every call.
        offset = Math.min(FixedPoint.ONE, Math.max(0, value));
        if (offset != oldValue)
        {
            markDirty();
        }
        
        if (holdUntil == 0)
        {
            // Scheduled only on the first call since the last finish.
            TaskWorker.mainWorker.schedule(this, 0, 0, 100, 60000);
            visible = true;
        }
        // Each call moves the hide deadline to 500 ms after now.
        holdUntil = System.currentTimeMillis() + 500;
    }
    
    
    /* -------------------------
        Miscellaneous Methods
       ------------------------- */
    public final String getTaskName()
    {
        return new StringBuffer("ScrollBarTask ").append(name).toString();
    }
    
    public final int getOffset()
    {
        return offset;
    }
    
    /**
     * Empty hook, called after each drag step; subclasses may override it.
     */
    protected void onScroll()
    {
    }
}
