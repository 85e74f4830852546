package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A FocusableItem is a selectable item that, when it gets the focus inside
 * a LayoutPanel, becomes the focused item of that panel and runs its
 * focus action.
 */
public class FocusableItem extends ActionWidget
{
    protected ChainEffect chainEffect;
    protected byte selectedIndex = -1;

    /**
     * Creates a new focusable item, with no label associated to it.
     */
    public FocusableItem ()
    {
        this (5);
    }

    /**
     * Creates a new focusable item, with no label associated to it, and
     * with the specified type.
     */
    public FocusableItem (int type)
    {
        super (type);
    }

    public FocusableItem (String label)
    {
        super (label);
    }

    @Override
    protected final void onChildAdded (Widget item)
    {
        super.onChildAdded (item);
    }

    /**
     * Restores the dynamic properties of this widget.
     */
    @Override
    public void readFrom (DataInputStream in) throws IOException
    {
        readsEnabledFlag = in.readBoolean ();

        if (readsEnabledFlag)
        {
            focusImageIndex = in.readShort ();
            selectImageIndex = in.readShort ();
            disabledImageIndex = in.readShort ();

            // Panels and screens have no toggleable flag in the stream; the format differs for
            // them.
            if (!(this instanceof Panel) && !(this instanceof Screen))
            {
                toggleable = in.readBoolean ();
            }
        }

        super.readFrom (in);
    }

    @Override
    public final void setOwnerContainer (ValueNode node)
    {
        super.setOwnerContainer (node);
    }

    @Override
    public void readState (DataInputStream in) throws IOException
    {
        // Panels and screens store only the selected index. Other items store a template id,
        // optional strings, then the index.
        if ((this instanceof Screen) || (this instanceof Panel))
        {
            selectedIndex = in.readByte ();
        }
        else
        {
            Widget w = UiLoader.getWidgetById (in.readShort ());

            if (w != null)
            {
                w.copyTo (this);
            }

            if (in.readBoolean ())
            {
                setLabel (in.readUTF ());
            }

            if (in.readBoolean ())
            {
                setFocusActionName (in.readUTF ());
            }
            if (in.readBoolean ())
            {
                setBlurActionName (in.readUTF ());
            }
            if (in.readBoolean ())
            {
                setActionName (in.readUTF ());
            }

            selectedIndex = in.readByte ();
        }

        super.readState (in);
    }

    @Override
    public void readProperties (DataInputStream in) throws IOException
    {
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
        FocusableItem fi = (FocusableItem)w;

        if (fi == null)
        {
            fi = new FocusableItem (type);
        }
        super.copyTo (fi);

        fi.label = label;
        fi.selectedIndex = selectedIndex;

        return fi;
    }

    @Override
    public final void setSelected (boolean selected)
    {
        super.setSelected (selected);
    }

    @Override
    public final void layoutChildren ()
    {
        super.layoutChildren ();
    }

    /**
     * Makes this item the focused item of its parent panel, unselecting
     * the previous one, and runs the focus action when this item is not
     * selected yet.
     */
    protected final void activate (boolean smooth)
    {
        // This requires the parent to be a LayoutPanel, or the cast throws. fireAction checks that
        // before it calls here.
        LayoutPanel panel = (LayoutPanel)parent;

        // Unselect the previously focused item
        if (panel.focusedItem != null)
        {
            panel.focusedItem.setSelected (false);
        }
        panel.focusedItem = this;

        // Reset the cyclic chain
        if (chainEffect != null)
        {
            chainEffect.resetChain ();
        }

        // The focus action runs only when the item is not selected already, so it does not repeat
        // while the item stays selected.
        if (true != isSelected ())
        {
            if (focusedName != null)
            {
                UiLoader.handleAction (UiLoader.parseAction (focusedName, this));
            }
        }
    }

    @Override
    public final void notifyParent (Widget newParent)
    {
        copyLayout (newParent);
        lock ();
        super.notifyParent (newParent);
    }

    @Override
    public final void layoutRelativeTo (Widget parent)
    {
        if ((this instanceof Screen) || (this instanceof Panel))
        {
            super.layoutRelativeTo (parent);
        }
        else
        {
            if (selectedIndex != -1)
            {
            }
            // An item takes its own box in its parent, unless a list with a row size places it.
            if (!(parent instanceof LayoutPanel) || ((LayoutPanel)parent).height3 == 0)
                super.layoutRelativeTo (parent);
        }
    }

    @Override
    public final boolean isTouchable ()
    {
        return true;
    }

    @Override
    public boolean fireAction ()
    {
        // Items inside a layout panel become the panel's focused item first
        if ((!isContainer ()) && (parent instanceof LayoutPanel))
        {
            activate (true);
        }

        return super.fireAction ();
    }

    protected final void requestFocus ()
    {
        fireAction ();
    }
}
