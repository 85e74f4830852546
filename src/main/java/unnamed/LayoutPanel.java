/*
 * Keeps a list of item widgets in step with model nodes and places those items in a row, a column,
 * or wrapping rows or columns. Each item is a copy of a template widget (rootItem, or one given by
 * the caller), and itemMap links each model node to its copy so that handleEvent, removeItem and
 * loadItems can find, move or drop it. readFrom reads the layout settings, and readState then
 * resolves rootItem from rootId and reads the child widgets. layoutRelativeTo first turns margins,
 * gap and sizes into pixel fields, places every touchable visible child in a fixed-size grid, and
 * then, once notifyParent has set needsLayout2, runs a second pass that sizes and places items
 * from their own widths and heights.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A LayoutPanel orders its selectable items in a row, a column, or rows or
 * columns that wrap, depending on its layout mode.
 * <p>
 * It accepts a model widget for the children, which is copied for each item
 * added to the panel.
 */
public class LayoutPanel extends Widget
{
    // Holds mapping between records and control
    private final Hashtable itemMap = new Hashtable ();

    /** Layout mode: 0 row, 1 column, 2 rows that wrap, 3 columns that wrap */
    protected byte layoutMode = 1;
    /** Alignment policy */
    protected byte alignment  = 3;
    /** Whether each value is given in 1/1024 of the panel size (1) or in pixels */
    protected byte topMarginIsPercent = 0;
    /**
     * Only the exact value 1 switches a value to scaled mode. Left and right margins and the
     * minimum width scale with the area width; top and bottom margins, the gap and the minimum
     * height scale with the area height.
     */
    protected byte bottomMarginIsPercent = 0;
    protected byte leftMarginIsPercent = 0;
    protected byte rightMarginIsPercent = 0;
    protected byte gapIsPercent = 0;
    protected byte minWidthIsPercent = 0;
    protected byte minHeightIsPercent = 0;
    /** Margins and gap */
    protected short topMargin;
    /**
     * These raw values are kept as read or copied; each layout pass turns them into the matching
     * Px fields.
     */
    protected short bottomMargin;
    protected short leftMargin;
    protected short rightMargin;
    // Space between items
    protected short gap;
    // Minimum width and height for the panel
    protected short minWidth;
    /**
     * Raises the area used for scaling, and the grid pass pads the panel up to it.
     */
    protected short minHeight;
    /** Id of the model widget, -1 for none */
    protected short rootId = -1;
    /**
     * Flags for width3 and height3, which are scaled against the area inside the margins, not
     * against the whole area.
     */
    protected byte widthIsPercent = 0;
    protected byte heightIsPercent = 0;
    /**
     * Read from the state stream after the three optional action names and carried over by copyTo.
     */
    protected byte weight = -1;
    /** Model applied to the children of the panel */
    protected ActionWidget rootItem;
    /** Action names for the root */
    protected String name2, title, description;
    /** Width and height for each widget in the panel */
    protected short width3, height3;

    /**
     * Assigned by FocusableItem.activate, which first unselects the item that held it; this class
     * only stores it.
     */
    protected FocusableItem focusedItem;

    /**
     * Pixel forms of the margins, gap and child size, worked out at the start of each
     * layoutRelativeTo and shared by the grid pass and the flow pass that follows it.
     */
    private int leftMarginPx;
    private int rightMarginPx;
    private int topMarginPx;
    private int bottomMarginPx;
    private int gapPx;
    /**
     * Size that the grid pass gives every unlocked item; it comes from width3 and height3.
     */
    private int childWidth;
    private int childHeight;

    /**
     * Starts as the panel size, is raised to the minimums, and is later replaced by the size read
     * back after layoutWithSize.
     */
    private int areaWidth;
    private int areaHeight;
    /**
     * Minimums in pixels; the grid pass grows the panel to them and shares the padding out by the
     * alignment bits.
     */
    private int minWidthPx;
    private int minHeightPx;

    /**
     * When true, each layoutRelativeTo runs the flow pass after the grid pass; notifyParent is
     * what sets it.
     */
    private boolean needsLayout2;

    public LayoutPanel ()
    {
        this (6);
    }

    public LayoutPanel (int type)
    {
        super (type);
    }

    /**
     * Calculates the first level position for the items in the panel,
     * based on the alignment settings.
     */
    private int horizontalOffset (int space, int size)
    {
        // Stays 0, the start edge, when bit 4 is set or when no handled bit applies.
        int offset = 0;

        if ((alignment & 4) != 4)
        {
            // Bit 1 centres the block. Example: space 100 and size 60 give an offset of 20.
            if ((alignment & 1) == 1)
            {
                offset = (space - size) / 2;
            }
            else if ((alignment & 8) == 8)
            {
            }
        }

        return offset;
    }

    /**
     * Adds a new control copied from the root item, or nothing when the
     * panel has no root item.
     */
    private Widget addItemFrom (ValueNode item, ValueNode anchorItem, boolean before)
    {
        // With no root item nothing is created and null comes back, so events 1 to 3 in
        // handleEvent then add nothing.
        return rootItem != null ? addItemTo (item, rootItem, anchorItem, before) : null;
    }

    /**
     * Creates a widget based on the root, then adds it to the panel.
     * It will insert it next to the item in the anchorItem parameter.
     * The before argument defines if the new item will be inserted
     * before or after that object.
     * If the anchorItem parameter is null, then the new object will
     * be appended at the end of the list.
     */
    private Widget addItemTo (ValueNode item, ActionWidget template, ValueNode anchorItem, boolean before)
    {
        // The anchor is found through itemMap; if the anchor node has no control, getItem gives
        // null and the copy is appended at the end.
        return insertItem (item, template, anchorItem != null ? getItem (anchorItem) : null, before);
    }

    private Widget insertItem (ValueNode item, ActionWidget template, Widget anchor, boolean before)
    {
        // copyTo with null makes each subclass build a new instance of its own type, as
        // FocusableItem.copyTo and LayoutPanel.copyTo show, so items do not share the template
        // object.
        ActionWidget copy = (ActionWidget)template.copyTo (null);

        if (item != null)
        {
            // The copy is also passed to the model node; unlinkChild later uses the control's
            // owner as the map key and calls removeFromOwner.
            item.addChild (copy, true);
        }

        if (anchor != null)
        {
            // Placed next to the anchor control, before it or after it as the before flag says.
            insertChild (copy, anchor, before);
        }
        else
        {
            addChild (copy);
        }

        if (item != null)
        {
            // Only non-null models get a map entry, so items from addEmptyItem cannot be found by
            // getItem. Adding the same node again replaces its entry, and the earlier control
            // stays in the panel without a mapping.
            itemMap.put (item, copy);
        }

        return copy;
    }

    private void loadItems (Cursor2 cursor)
    {
        // Every touchable child is removed first, so loading replaces the list instead of adding
        // to it; a null cursor just empties the panel.
        invalidateAncestors ();

        if (cursor != null)
        {
            try
            {
                // Rewinding makes the load start at the first element even if the cursor was read
                // before.
                cursor.rewind ();
                while (cursor.hasNext ())
                {
                    addItemFrom ((ValueNode)cursor.next (), null, false);
                }
            }
            catch (ClassCastException ex)
            {
                // An element that is not a ValueNode ends the load at that point, and the items
                // added before it stay.
                ex.printStackTrace ();
            }
        }
    }

    /**
     * Calculates the second level (child) position for the items in the panel,
     * based on the alignment settings.
     */
    private int verticalOffset (int space, int size)
    {
        int offset = 0;

        // Same scheme as horizontalOffset on the other axis: 0x10 keeps the start, 2 centres, 0x20
        // aligns to the end. Example: space 50 and size 20 with bit 0x20 give 30.
        if ((alignment & 0x10) != 0x10)
        {
            if ((alignment & 2) == 2)
            {
                offset = (space - size) / 2;
            }
            else if ((alignment & 0x20) == 0x20)
            {
                offset = space - size;
            }
        }

        return offset;
    }

    /**
     * Removes an item from the panel and its map.
     */
    private void unlinkChild (Widget item)
    {
        if (item != null)
        {
            // The map is keyed by the owner, so the entry is removed before removeFromOwner is
            // called on the control.
            if (item.getOwner () != null)
            {
                itemMap.remove (item.getOwner ());
            }

            item.removeFromOwner ();
            item.detach ();
        }
    }

    /**
     * Adds some object to the panel with the model as the root item.
     */
    public final Widget addItem (ValueNode item)
    {
        // Uses rootItem as the template, so it returns null and adds nothing while the panel has
        // no root item.
        return addItemFrom (item, null, false);
    }

    /**
     * Adds some object to the panel with the given model.
     */
    public final Widget addItemWithModel (ValueNode item, ActionWidget template)
    {
        // Takes the template from the caller, so this works even when the panel has no root item;
        // the result is mapped like any other item.
        return addItemTo (item, template, null, false);
    }

    /**
     * Loads the properties of the LayoutPanel from the input stream.
     *
     * @param in the stream where the info is read from
     *
     * @throws IOException if an error occurred during the loading
     */
    @Override
    public final void readFrom (DataInputStream in) throws IOException
    {
        // The stream layout is fixed: the mode byte, then a flag byte and a short value for each
        // margin, the gap, the two minimums and the child width and height, then rootId and the
        // alignment byte. Reading them in another order would misread stored layouts.
        layoutMode            = in.readByte ();
        topMarginIsPercent    = in.readByte ();
        topMargin             = in.readShort ();
        bottomMarginIsPercent = in.readByte ();
        bottomMargin          = in.readShort ();
        leftMarginIsPercent   = in.readByte ();
        leftMargin            = in.readShort ();
        rightMarginIsPercent  = in.readByte ();
        rightMargin           = in.readShort ();
        gapIsPercent          = in.readByte ();
        gap                   = in.readShort ();
        minWidthIsPercent     = in.readByte ();
        minWidth              = in.readShort ();
        minHeightIsPercent    = in.readByte ();
        minHeight             = in.readShort ();
        widthIsPercent        = in.readByte ();
        width3                = in.readShort ();
        heightIsPercent       = in.readByte ();
        height3               = in.readShort ();
        rootId                = in.readShort ();
        alignment             = in.readByte ();

        // Superclass data follows the panel fields in the stream, so it is read last.
        super.readFrom (in);
    }

    @Override
    public final boolean handleEvent (
        byte eventId,
        ValueNode event,
        Cursor2 children)
    {
        // A panel without a name ignores every event and returns false, the same answer as for an
        // unknown event.
        if (!hasName ())
        {
            return false;
        }

        Widget prevControl;

        switch (eventId)
        {
        // Event 1 appends a copy for the node. Event 2 places it after the control of the node
        // that follows it in the chain, and event 3 places it before the control of the node that
        // precedes it; when that neighbour has no control, the copy is appended.
        case 1:
            addItemFrom (event, null, false);
            return true;
        case 2:
            addItemFrom (event, (ValueNode)event.getNext (), false);
            return true;
        case 3:
            addItemFrom (event, (ValueNode)event.getPrev (), true);
            return true;
        case 4:
            // The node is removed if it was mapped, and the event reports true either way.
            removeItem (event);
            return true;
        // Event 5 puts the existing controls into the cursor's order: the first one is moved to
        // the front and each later one is put right after the one before it. Nodes without a
        // control are skipped in the loop, and no controls are created here.
        case 5:
            children.rewind ();
            prevControl = null;
            if (children.hasNext ())
            {
                prevControl = getItem ((ValueNode)children.next ());

                // Move the first child to the top of the list
                prependChild (prevControl);
            }
            while (children.hasNext ())
            {
                Widget currControl = getItem ((ValueNode)children.next ());

                if (currControl != null)
                {
                    // Arrange the rest of the controls
                    moveChildAfter (currControl, prevControl, true);
                    prevControl = currControl;
                }
            }
            return true;
        // Event 6 walks the whole chain while two pointers advance: nextModel, the next node the
        // cursor wants, and nextControl, the current control. When both match the chain node, both
        // advance; when only the model matches, a new control is created; when only the control
        // matches, that control is dropped. Example: chain A,B,C with cursor A,C and controls
        // A,B,C keeps A, removes B when the chain reaches B, and keeps C.
        case 6:
            // Synchronize the controls with the new list of models
            children.rewind ();
            if (children.hasNext ())
            {
                ChainHead el = children.getChain ();

                ListNode nextModel = children.next ();
                Widget nextControl = getFirstChild ();
                ListNode model = el.getFirst ();
                while (model != null)
                {
                    boolean modelOk = model.equals (nextModel);
                    boolean controlOk = (nextControl != null) && model.equals (nextControl.getOwner ());

                    if (modelOk && controlOk)
                    {
                        nextControl = nextControl.nextSibling;
                        if (children.hasNext ())
                        {
                            nextModel = children.next ();
                        }
                        else
                        {
                            nextModel = null;
                        }
                    }
                    else if (modelOk || controlOk)
                    {
                        if (!controlOk && modelOk)
                        {
                            if (nextControl != null)
                            {
                                // The new control is inserted at the current control with before
                                // false, taking rootItem as its template.
                                insertItem ((ValueNode)nextModel, rootItem, nextControl, false);
                            }
                            else
                            {
                                // With no control left, the new item goes at the end, and nothing
                                // is added when there is no root item.
                                addItemFrom ((ValueNode)nextModel, null, false);
                            }
                            if (children.hasNext ())
                            {
                                nextModel = children.next ();
                            }
                            else
                            {
                                nextModel = null;
                            }
                        }
                        else if (!modelOk && controlOk)
                        {
                            // The sibling is saved before unlinking because unlinkChild takes the
                            // control out of the panel.
                            Widget next = nextControl.nextSibling;
                            unlinkChild (nextControl);
                            nextControl = next;
                        }
                        // Once the wanted models and the controls are both used up, the rest of
                        // the chain has nothing to do.
                        if (nextModel == null && nextControl == null)
                        {
                            break;
                        }
                    }
                    model = model.getNext ();
                }
            }
            else
            {
                // An empty cursor means an empty list, so all touchable items are removed.
                invalidateAncestors ();
            }
            return true;
        case 7:
            // Event 7 removes every touchable item and keeps the other children.
            invalidateAncestors ();
            return true;
        }

        return false;
    }

    @Override
    public final boolean setAttribute (String name, Object value)
    {
        boolean ok = true;

        // A null value clears the items whatever the attribute name, because loadItems with null
        // only removes.
        if (value == null)
        {
            loadItems ((Cursor2)null);
        }
        else if (value instanceof Cursor2)
        {
            loadItems ((Cursor2)value);
        }
        else
        {
            // Any value that is not a cursor goes to the superclass, and its answer is returned.
            ok = super.setAttribute (name, value);
        }

        return ok;
    }

    /**
     * Restore the widget state from the specified stream.
     */
    @Override
    public final void readState (DataInputStream in) throws IOException
    {

        // The template widget is read first; copyTo overwrites this panel's fields, rootId and
        // rootItem among them, with the template's values.
        Widget w = UiLoader.getWidgetById (in.readShort ());
        if (w != null)
        {
            w.copyTo (this);
        }

        // rootItem is built from rootId only when it is missing, and it is dropped when rootId is
        // -1. It is built with copyTo, so the panel gets a fresh copy of the registered widget.
        if (rootItem == null)
        {
            if (rootId != -1)
            {
                rootItem = (ActionWidget)(UiLoader.getWidgetById (rootId)).copyTo (null);
            }
        }
        else if (rootId == -1)
        {
            rootItem = null;
        }

        // The optional focus, blur and action names, in that order, are stored in the panel and
        // also set on the template, so only items created after this carry them; existing items
        // keep their names.
        ActionWidget item = rootItem;

        if (in.readBoolean ())
        {
            title = in.readUTF ();
            item.setFocusActionName (title);
        }
        if (in.readBoolean ())
        {
            description = in.readUTF ();
            item.setBlurActionName (description);
        }
        if (in.readBoolean ())
        {
            name2 = in.readUTF ();
            item.setActionName (name2);
        }

        weight = in.readByte ();

        super.readState (in);

        // The child count is an unsigned byte (0 to 255). Each child starts with a type byte for
        // UiLoader.createWidget and then its own state, and children are appended in stream order.
        int childCount = in.readUnsignedByte ();

        // Reads the child elements of the panel
        while (childCount-- > 0)
        {
            Widget widget = UiLoader.createWidget (in.readUnsignedByte ());

            widget.readState (in);
            addChild (widget);
        }
    }

    public final boolean removeItem (ValueNode item)
    {
        // The node must not be null, because Hashtable.get throws NullPointerException on a null
        // key.
        Widget control = getItem (item);

        unlinkChild (control);
        // Returns true only when the node had a mapped control.
        return control != null;
    }

    public final Widget getItem (ValueNode item)
    {
        // Null when the node has no control here, as for an unmapped node or an item added without
        // a model.
        return (Widget)itemMap.get (item);
    }

    @Override
    public final void readProperties (DataInputStream in) throws IOException
    {
        // Same template step as in readState: the widget with the read id overwrites this panel's
        // fields before the superclass reads its part.
        Widget w = UiLoader.getWidgetById (in.readShort ());

        if (w != null)
        {
            w.copyTo (this);
        }
        super.readProperties (in);
    }

    @Override
    public Widget copyTo (Widget w)
    {
        // With a null target a new panel of the same type is built. The copy gets the same
        // rootItem object, not a copy, so setting action names on one panel's template changes
        // both. itemMap and needsLayout2 are private to each instance and are not carried over.
        LayoutPanel fi = (LayoutPanel)w;
        if (fi == null)
        {
            fi = new LayoutPanel (type);
        }

        super.copyTo (fi);
        fi.layoutMode = this.layoutMode;
        fi.alignment = this.alignment;

        fi.topMarginIsPercent    = this.topMarginIsPercent;
        fi.topMargin             = this.topMargin;
        fi.bottomMarginIsPercent = this.bottomMarginIsPercent;
        fi.bottomMargin          = this.bottomMargin;
        fi.leftMarginIsPercent   = this.leftMarginIsPercent;
        fi.leftMargin            = this.leftMargin;
        fi.rightMarginIsPercent  = this.rightMarginIsPercent;
        fi.rightMargin           = this.rightMargin;
        fi.gapIsPercent          = this.gapIsPercent;
        fi.gap                   = this.gap;
        fi.minWidthIsPercent     = this.minWidthIsPercent;
        fi.minWidth              = this.minWidth;
        fi.minHeightIsPercent    = this.minHeightIsPercent;
        fi.minHeight             = this.minHeight;
        fi.rootId = this.rootId;
        fi.rootItem = rootItem;
        fi.width3 = width3;
        fi.height3 = height3;

        fi.widthIsPercent = this.widthIsPercent;
        fi.heightIsPercent = this.heightIsPercent;

        fi.weight = this.weight;

        return fi;
    }

    @Override
    public final void layoutChildren ()
    {
        super.layoutChildren ();
    }

    /**
     * A notification message that some items were modified,
     * so it marks the panel as dirty.
     */
    @Override
    public final void notifyParent (Widget newParent)
    {
        // Only marks the panel dirty and does not call the superclass; the sizing happens in the
        // flow pass of the next layoutRelativeTo.
        needsLayout2 = true;
    }

    /**
     * Lays out the items in the panel; when the panel is dirty, it also
     * fits the panel to the sizes of its items.
     */
    @Override
    public final void layoutRelativeTo (Widget parent)
    {
        // The superclass runs first so that width and height hold the parent-given size before
        // anything is scaled.
        super.layoutRelativeTo (parent);

        areaWidth = width;
        areaHeight = height;

        minWidthPx = minWidth;
        if (minWidthIsPercent == 1)
        {
            // Example: area width 320 and a scaled minWidth of 512 give 160; 160 is below 320, so
            // the area stays at 320.
            minWidthPx = (areaWidth * minWidth) >> 10;
        }
        if (areaWidth < minWidthPx)
        {
            areaWidth = minWidthPx;
        }

        minHeightPx = minHeight;
        if (minHeightIsPercent == 1)
        {
            minHeightPx = (areaHeight * minHeight) >> 10;
        }
        if (areaHeight < minHeightPx)
        {
            areaHeight = minHeightPx;
        }

        leftMarginPx = leftMargin;
        if (leftMarginIsPercent == 1)
        {
            // Example: a scaled left margin of 64 on an area 320 wide gives 20 pixels.
            leftMarginPx = (leftMargin * areaWidth) >> 10;
        }
        rightMarginPx = rightMargin;
        if (rightMarginIsPercent == 1)
        {
            rightMarginPx = (rightMargin * areaWidth) >> 10;
        }
        topMarginPx = topMargin;
        if (topMarginIsPercent == 1)
        {
            topMarginPx = (topMargin * areaHeight) >> 10;
        }
        bottomMarginPx = bottomMargin;
        if (bottomMarginIsPercent == 1)
        {
            bottomMarginPx = (bottomMargin * areaHeight) >> 10;
        }

        gapPx = gap;
        if (gapIsPercent == 1)
        {
            // The scaled gap always uses the area height, even for row layouts.
            gapPx = (gap * areaHeight) >> 10;
        }

        childWidth = width3;
        if (widthIsPercent == 1)
        {
            // Example: area 320, side margins 20 and 20, and a scaled width3 of 512 give
            // (280*512)>>10 = 140.
            childWidth = ((areaWidth - leftMarginPx - rightMarginPx) * width3) >> 10;
        }
        childHeight = height3;
        if (heightIsPercent == 1)
        {
            childHeight = ((areaHeight - topMarginPx - bottomMarginPx) * height3) >> 10;
        }

        // Count the visible selectable items
        Widget item;
        // Only touchable, visible children take part; the others keep their current bounds.
        int cont = 0;
        item = getFirstChild ();
        while (item != null)
        {
            if (item.isTouchable () && item.isVisible ())
            {
                cont++;
            }
            item = item.nextSibling;
        }
        if (cont == 0)
        {
        }
        else
        {
            int childHoriz = gapPx + childWidth;
            int childVert = gapPx + childHeight;
            // The grid is skipped when cell plus gap is zero on either axis, and this check also
            // keeps modes 2 and 3 from dividing by zero.
            if (childHoriz != 0 && childVert != 0)
            {
                int numColumns = 0;
                int numRows = 0;
                // Initial positions on the x and y axis
                int x = 0, y = 0, i, extraX = 0, extraY = 0;

                int matrixWidth = leftMarginPx + rightMarginPx;
                int matrixHeight = topMarginPx + bottomMarginPx;

                switch (layoutMode)
                {
                // Mode 1 is a single column and mode 0 a single row, each with one cell per
                // counted item.
                case 1:
                    numRows = cont;
                    numColumns = 1;
                    break;
                case 0:
                    numColumns = cont;
                    numRows = 1;
                    break;
                case 3:
                    // Wrapping columns: rows that fit = (area + gap - margins) / (child + gap),
                    // because the last row has no trailing gap. Example: height 100, margins 10,
                    // gap 5, child 20 gives (100+5-10)/25 = 3 rows. If the area is shorter than
                    // one row, one row is still used.
                    numRows = Math.max (1, (areaHeight + gapPx - matrixHeight) / childVert);
                    if (cont < numRows)
                    {
                        numRows = cont;
                    }
                    // Columns = items divided by rows, rounded up. Example: 7 items in 3 rows give
                    // 3 columns.
                    numColumns = (cont / numRows);
                    if (cont % numRows != 0)
                    {
                        numColumns++;
                    }
                    break;
                case 2:
                    // Wrapping rows: columns that fit = (area + gap - margins) / (child + gap).
                    // Example: width 200, margins 0, gap 10, child 40 gives 210/50 = 4 columns. At
                    // least one column is used.
                    numColumns = Math.max (1, (areaWidth + gapPx - matrixWidth) / childHoriz);
                    if (cont < numColumns)
                    {
                        numColumns = cont;
                    }
                    // Example: 7 items in 4 columns give 2 rows, the second one partly filled.
                    numRows = (cont / numColumns);
                    if (cont % numColumns != 0)
                    {
                        numRows++;
                    }
                    break;
                }

                // The grid size is n cells with gaps only between them, plus the margins. Example:
                // 3 columns, child 40, gap 10 give 3*50-10 = 140 plus the side margins.
                int panelWidth = numColumns * childHoriz - ((numColumns > 0) ? gapPx : 0) + matrixWidth;
                int panelHeight = numRows * childVert - ((numRows > 0) ? gapPx : 0) + matrixHeight;

                // When the grid is narrower than the minimum, the spare width goes into extraX by
                // the alignment bits and the panel grows to the minimum. Example: minimum 200,
                // grid 140, bit 1 set give extraX 30.
                if (panelWidth < minWidthPx)
                {
                    if ((alignment & 4) == 4)
                    {
                        extraX = 0;
                    }
                    else if ((alignment & 1) == 1)
                    {
                        extraX = (minWidthPx - panelWidth) / 2;
                    }
                    else if ((alignment & 8) == 8)
                    {
                        extraX = minWidthPx - panelWidth;
                    }
                    panelWidth = minWidthPx;
                }
                if (panelHeight < minHeightPx)
                {
                    if ((alignment & 0x10) == 0x10)
                    {
                        extraY = 0;
                    }
                    else if ((alignment & 2) == 2)
                    {
                        extraY = (minHeightPx - panelHeight) / 2;
                    }
                    else if ((alignment & 0x20) == 0x20)
                    {
                        extraY = minHeightPx - panelHeight;
                    }
                    panelHeight = minHeightPx;
                }

                // The grid size is applied, and the size the panel really got is read back into
                // the area fields.
                layoutWithSize (parent, panelWidth, panelHeight);

                // Set the actual panel width and height
                areaWidth = getWidth ();
                areaHeight = getHeight ();

                // i counts only placed items, and the loop stops after cont of them.
                i = 0;
                for (item = getFirstChild (); item != null && i < cont; item = item.nextSibling)
                {
                    if (item.isTouchable () && item.isVisible ())
                    {
                        // Mode 3 fills down each column first: i 4 with 3 rows gives column 1, row
                        // 1. The other modes fill across each row: i 4 with 3 columns gives row 1,
                        // column 1.
                        if (layoutMode == 3)
                        {
                            x = leftMarginPx + (i / numRows) * childHoriz + extraX;
                            y = topMarginPx + (i % numRows) * childVert + extraY;
                        }
                        else
                        {
                            x = leftMarginPx + (i % numColumns) * childHoriz + extraX;
                            y = topMarginPx + (i / numColumns) * childVert + extraY;
                        }

                        // A locked item keeps its bounds but still takes its cell;
                        // FocusableItem.notifyParent locks the item.
                        if (!item.isLocked ())
                        {
                            item.setBounds (x, y, childWidth, childHeight);
                        }

                        i++;
                    }
                }
            }
        }

        // The flow pass reads each item's own size, which for unlocked items is the cell size the
        // grid pass has just set.
        if (needsLayout2)
        {
            // The width (horizontal length) required by the panel
            int panelWidth = 0;
            // The height (vertical length) required by the panel
            int panelHeight = 0;

            int matrixWidth = leftMarginPx + rightMarginPx;
            int matrixHeight = topMarginPx + bottomMarginPx;

            boolean itemsFound = false;
            // Initial positions on the x and y axis
            int x, y;

            // Each line stores a pair of values at indexes 2r and 2r+1: width then height for
            // modes 0 to 2, height then width for the columns of mode 3.
            Vector rowLengths = new Vector (2, 2);

            switch (layoutMode)
            {
            case 0:
                item = getFirstChild ();
                panelHeight = 0;
                panelWidth = 0;
                while (item != null)
                {
                    if (item.isTouchable () && item.isVisible ())
                    {
                        // Every item adds its width and one gap, and the trailing gap is taken off
                        // after the loop. Example: widths 30 and 40 with gap 5 give 75-5 = 70.
                        panelWidth += item.getWidth () + gapPx;
                        // Get the maximum height for the row
                        if (panelHeight <= item.getHeight ())
                        {
                            panelHeight = item.getHeight ();
                        }
                        itemsFound = true;
                    }
                    item = item.nextSibling;
                }
                panelWidth -= gapPx;

                rowLengths.addElement (new Integer (panelWidth));
                rowLengths.addElement (new Integer (panelHeight));
                break;
            case 1:
                item = getFirstChild ();
                panelHeight = 0;
                panelWidth = 0;

                while (item != null)
                {
                    if (item.isTouchable () && item.isVisible ())
                    {
                        // Same as the row case on the other axis: heights plus gaps, less one gap,
                        // with the widest item as the panel width.
                        panelHeight += item.getHeight () + gapPx;
                        // Take the maximum width for the column
                        if (item.getWidth () > panelWidth)
                        {
                            panelWidth = item.getWidth ();
                        }
                        itemsFound = true;
                    }
                    item = item.nextSibling;
                }
                panelHeight -= gapPx;

                rowLengths.addElement (new Integer (panelWidth));
                rowLengths.addElement (new Integer (panelHeight));
                break;
            case 2:
                item = getFirstChild ();
                panelWidth = 0;
                int lineHeight = 0;
                int lineWidth = 0;
                int elemWidth = 0;
                while (item != null)
                {
                    if (item.isTouchable () && item.isVisible ())
                    {
                        elemWidth = item.getWidth ();

                        // An item fits on the line while the line so far, trailing gap included,
                        // plus the item stays within the area less the side margins. Example: area
                        // 200, gap 10, widths 60 give lines of three items 200 wide.
                        if (lineWidth + elemWidth <= areaWidth - matrixWidth)
                        {
                            lineWidth += elemWidth + gapPx;
                            if (lineHeight <= item.getHeight ())
                            {
                                lineHeight = item.getHeight ();
                            }
                            itemsFound = true;
                        }
                        else
                        {
                            // A full line loses its trailing gap, is recorded, and adds its height
                            // and a gap to the panel height; the current item then starts the next
                            // line.
                            lineWidth -= gapPx;

                            rowLengths.addElement (new Integer (lineWidth));
                            rowLengths.addElement (new Integer (lineHeight));

                            if (panelWidth <= lineWidth)
                            {
                                panelWidth = lineWidth;
                            }
                            panelHeight += (lineHeight + gapPx);

                            itemsFound = true;
                            lineWidth = item.getWidth () + gapPx;
                            // Set the max height for the new line
                            lineHeight = item.getHeight ();
                        }
                    }
                    item = item.nextSibling;
                }
                // Calculate the total length for the panel
                lineWidth -= gapPx;

                rowLengths.addElement (new Integer (lineWidth));
                rowLengths.addElement (new Integer (lineHeight));

                // The last line is added without a following gap.
                panelHeight += lineHeight;
                if (panelWidth <= lineWidth)
                {
                    panelWidth = lineWidth;
                }
                break;
            case 3:
                item = getFirstChild ();
                panelHeight = 0;
                int columnWidth = 0;
                int columnHeight = 0;
                int elemHeight;
                while (item != null)
                {
                    if (item.isTouchable () && item.isVisible ())
                    {
                        elemHeight = item.getHeight ();

                        // Column capacity here is measured against the panel's current height less
                        // the top and bottom margins.
                        if (columnHeight + elemHeight <= height - matrixHeight)
                        {
                            columnHeight += elemHeight + gapPx;
                            if (columnWidth <= item.getWidth ())
                            {
                                columnWidth = item.getWidth ();
                            }
                            itemsFound = true;
                        }
                        else
                        {
                            // A full column loses its trailing gap, is recorded as height then
                            // width, and adds its width and a gap to the panel width.
                            columnHeight -= gapPx;

                            rowLengths.addElement (new Integer (columnHeight));
                            rowLengths.addElement (new Integer (columnWidth));

                            if (panelHeight <= columnHeight)
                            {
                                panelHeight = columnHeight;
                            }
                            panelWidth += (columnWidth + gapPx);

                            itemsFound = true;
                            columnHeight = item.getHeight () + gapPx;
                            // Set the max width for the new column
                            columnWidth = item.getWidth ();
                        }
                    }
                    item = item.nextSibling;
                }

                // Calculate the total length for the panel
                columnHeight -= gapPx;

                rowLengths.addElement (new Integer (columnHeight));
                rowLengths.addElement (new Integer (columnWidth));

                panelWidth += columnWidth;
                if (panelHeight <= columnHeight)
                {
                    panelHeight = columnHeight;
                }
                break;
            }

            // Validate the panel, and layout all the items inside
            if (itemsFound)
            {
                // The panel is sized to its content plus margins; the minimums play no part in
                // this pass.
                layoutWithSize (parent, panelWidth + matrixWidth, panelHeight + matrixHeight);

                // Set the actual panel width and height
                areaWidth = getWidth ();
                areaHeight = getHeight ();

                // Draw the panel items
                int rowWidth, rowHeight;
                int offsetX, offsetY;

                x = leftMarginPx;
                y = topMarginPx;

                switch (layoutMode)
                {
                case 0:
                    item = getFirstChild ();
                    rowWidth  = ((Integer)rowLengths.elementAt (0)).intValue ();
                    rowHeight = ((Integer)rowLengths.elementAt (1)).intValue ();

                    // offsetX and offsetY place the whole row inside the panel content size, and
                    // each item is then aligned vertically within the row height.
                    offsetX = horizontalOffset (panelWidth, rowWidth);
                    offsetY = verticalOffset (panelHeight, rowHeight);
                    while (item != null)
                    {
                        if (item.isTouchable () && item.isVisible ())
                        {
                            item.setBounds (x + offsetX, y + offsetY + verticalOffset (rowHeight, item.getHeight ()), item.getWidth (), item.getHeight ());

                            x += item.getWidth () + gapPx;
                        }
                        item = item.nextSibling;
                    }
                    break;
                case 2:
                    item = getFirstChild ();

                    rowWidth  = ((Integer)rowLengths.elementAt (0)).intValue ();
                    rowHeight = ((Integer)rowLengths.elementAt (1)).intValue ();

                    // Calculate the position for the first line
                    offsetX = horizontalOffset (panelWidth, rowWidth);
                    int elemHor = 0;
                    int row = 0;
                    int rowOffset = 0;

                    while (item != null)
                    {
                        if (item.isTouchable () && item.isVisible ())
                        {
                            // Break the line when the width exceeds
                            if (elemHor + item.getWidth () > areaWidth - matrixWidth)
                            {
                                elemHor = 0;
                                rowOffset += rowHeight + gapPx;

                                row++;

                                // Get the length for the next row
                                rowWidth  = ((Integer)rowLengths.elementAt (row << 1)).intValue ();
                                // Get the height for the next row
                                rowHeight = ((Integer)rowLengths.elementAt ((row << 1) + 1)).intValue ();

                                offsetX = horizontalOffset (panelWidth, rowWidth);
                            }

                            // Items are aligned vertically within their own line's height, and the
                            // line sits below all earlier lines.
                            item.setBounds (x + offsetX + elemHor, y + verticalOffset (rowHeight, item.getHeight ()) + rowOffset, item.getWidth (), item.getHeight ());

                            elemHor += item.getWidth () + gapPx;
                        }
                        item = item.nextSibling;
                    }
                    break;
                case 1:
                    item = getFirstChild ();

                    rowWidth	= ((Integer)rowLengths.elementAt (0)).intValue ();
                    rowHeight	= ((Integer)rowLengths.elementAt (1)).intValue ();

                    // Each item is centred or aligned horizontally within the column's widest
                    // width, on top of the column's own offset.
                    offsetX = horizontalOffset (panelWidth, rowWidth);
                    offsetY = verticalOffset (panelHeight, rowHeight);
                    while (item != null)
                    {
                        if (item.isTouchable () && item.isVisible ())
                        {
                            item.setBounds (x + offsetX + horizontalOffset (rowWidth, item.getWidth ()), y + offsetY, item.getWidth (), item.getHeight ());

                            y += item.getHeight () + gapPx;
                        }
                        item = item.nextSibling;
                    }
                    break;
                case 3:
                    item = getFirstChild ();

                    // Each column stores its height first and then its width
                    rowHeight	= ((Integer)rowLengths.elementAt (0)).intValue ();
                    rowWidth	= ((Integer)rowLengths.elementAt (1)).intValue ();

                    // Calculate the position for the first column
                    offsetY = horizontalOffset (panelHeight, rowHeight);
                    // elemHor is the x offset of the current column and rowOffset the y position
                    // inside it. The column offset comes from horizontalOffset, so bits 4 and 1
                    // place a column along the panel height.
                    elemHor = 0;
                    row = 0;
                    rowOffset = 0;

                    while (item != null)
                    {
                        if (item.isTouchable () && item.isVisible ())
                        {
                            // Break the column when the height exceeds
                            if (rowOffset + item.getHeight () > areaHeight - matrixHeight)
                            {
                                rowOffset = 0;
                                elemHor += rowWidth + gapPx;
                                row++;

                                // Get the height for the next column
                                rowHeight = ((Integer)rowLengths.elementAt (row << 1)).intValue ();
                                // Get the width for the next column
                                rowWidth  = ((Integer)rowLengths.elementAt ((row << 1) + 1)).intValue ();

                                offsetY = horizontalOffset (panelHeight, rowHeight);
                            }

                            // Inside its column an item is shifted by verticalOffset over the
                            // column width, so bits 0x10, 2 and 0x20 place it across the column.
                            item.setBounds (x + verticalOffset (rowWidth, item.getWidth ()) + elemHor, y + offsetY + rowOffset, item.getWidth (), item.getHeight ());

                            rowOffset += item.getHeight () + gapPx;
                        }
                        item = item.nextSibling;
                    }
                    break;
                // A mode outside 0 to 3 places nothing in this pass.
                default:
                    break;
                }
            }
        }
    }

    /**
     * Creates a new item in the panel that is empty (has no model).
     */
    public final Widget addEmptyItem ()
    {
        // The copy has no model, so it is not in itemMap; the result is null when there is no root
        // item.
        return addItemFrom (null, null, false);
    }

    /**
     * Removes all the selectable items of this panel.
     */
    public void invalidateAncestors ()
    {
        Widget child = getFirstChild ();

        while (child != null)
        {
            // The sibling is saved before unlinking because unlinkChild takes the child out of the
            // panel.
            Widget next = child.nextSibling;

            // Only touchable children are removed; the others stay in the panel.
            if (child.isTouchable ())
            {
                unlinkChild (child);
            }

            child = next;
        }
    }

    public final Widget firstSelectable ()
    {
        // Returns the first touchable child whether or not it is visible, or null when there is
        // none.
        Widget item = getFirstChild ();

        while (item != null)
        {
            if (item.isTouchable ())
            {
                return item;
            }
            item = item.nextSibling;
        }

        return null;
    }

    public final Widget lastSelectable ()
    {
        // Same search as firstSelectable, walking back from the last child through prevSibling.
        Widget item = getLastChild ();

        while (item != null)
        {
            if (item.isTouchable ())
            {
                return item;
            }
            item = item.prevSibling;
        }

        return null;
    }
}
