/*
 * Holds named values for a group of widgets and tells the registered widgets when a value changes.
 * getValue looks in the node's own table first, then in the computeValue hook, then in a chain of
 * values stored under the name by addHandler. Being a list node itself, a ValueNode is what those
 * chains hold.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class ValueNode implements ListNode {
    /**
     * Sends the event key with the added value to each registered widget, last one first.
     */
    private void notifyChildren(byte key, String name, ValueNode data, Cursor2 expression) {
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget w = (Widget)children.elementAt(i);
                w.handleEvent(key, data, null);
            }

        }
    }

    public final int addHandler(String name, ValueNode value) {
        if (value == null)
            return -1;
        if (slots == null)
            slots = new Hashtable();
        ChainHead oldHandlerChain = findHandler(name);
        // A missing slot is created on first use, so the first value added under a name returns 1
        // and the third returns 3; a null value returns -1 and changes nothing.
        if (oldHandlerChain == null && !slots.containsKey(name)) {
            oldHandlerChain = new ChainHead();
            slots.put(name, oldHandlerChain);
        }
        if (oldHandlerChain != null) {
            // A slot gathers its values: each one is appended to the chain, and the new size is
            // returned.
            oldHandlerChain.add(value);
            notifyChildren((byte)1, name, value, null);
            return oldHandlerChain.size();
        } else {
            return -1;
        }
    }

    public final ValueNode setInt(String name, int value) {
        setValue(name, new Integer(value));
        return this;
    }

    public final ValueNode setValue(String name, Object value) {
        if (props == null)
            props = new Hashtable();
        // A null value removes the name, so getValue falls back to computeValue and the slot chain
        // again; fireChanged then tells the registered widgets.
        if (value == null)
            props.remove(name);
        else
            props.put(name, value);
        fireChanged(name);
        return this;
    }

    @Override
    public final ListNode getPrev() {
        return prev;
    }

    public final Object getValue(String name) {
        Object value = null;
        Measurer rec = null;
        if (props != null)
            value = props.get(name);
        // A value set with setValue hides computeValue, and both hide the slot chain; an exception
        // from either fallback is logged and leaves value null.
        if (value == null) {
            try {
                value = computeValue(name);
            }
            catch (Exception e) {
                Console.error((new StringBuffer()).append(this).append(" getUserDefinedValue ").append(name).toString(), e);
            }
            if (value == null) {
                try {
                    ChainHead anchorChain = findHandler(name);
                    if (anchorChain != null) {
                        // An entry in overrides under the same name is passed to the chain's get;
                        // otherwise null is passed.
                        if (overrides != null)
                            rec = (Measurer)overrides.get(name);
                        value = anchorChain.get(rec);
                    }
                }
                catch (Exception e) {
                    Console.error((new StringBuffer()).append(this).append(" getValue ").append(name).toString(), e);
                }
            }
        }
        return value;
    }

    public final void addChild(Widget child, boolean deep) {
        boolean namedChild = child.hasName();
        // Only named widgets are registered, and re-adding one moves it to the end of the list;
        // the widget gets this node as its owner and is then bound.
        if (child != null && namedChild) {
            if (children == null)
                children = new Vector();
            else if (children.contains(child))
                children.removeElement(child);
            children.addElement(child);
            child.setOwnerContainer(this);
            child.bind();
        }
        if (deep) {
            // With deep set, each child of the widget is visited: a named one whose value here is
            // a ValueNode is registered with that node instead, so nested groups bind to their own
            // data, and every other child goes to this node.
            for (Widget sibling = child.getFirstChild(); sibling != null; sibling = sibling.nextSibling) {
                Object siblingData = null;
                if (sibling.hasName())
                    siblingData = getValue(sibling.name);
                if (siblingData != null && (siblingData instanceof ValueNode))
                    ((ValueNode)siblingData).addChild(sibling, deep);
                else
                    addChild(sibling, deep);
            }

        }
    }

    @Override
    public final void setPrev(ListNode prev) {
        this.prev = (ValueNode)prev;
    }

    @Override
    public final ListNode getNext() {
        return next;
    }

    /**
     * Returns null here; a subclass can supply values that are not stored, and they are asked for
     * only when the own table has none.
     */
    protected Object computeValue(String s) {
        return null;
    }

    @Override
    public final void setNext(ListNode next) {
        this.next = (ValueNode)next;
    }

    /**
     * Returns null for a missing name; errors while reading are logged, not thrown.
     */
    public final String getString(String key) {
        String retval = null;
        try {
            Object value = getValue(key);
            if (value != null)
                retval = value.toString();
        }
        catch (Exception e) {
            Console.info("DataProvider:getString ", e);
        }
        return retval;
    }

    /**
     * The value must exist and be an Integer, or this throws.
     */
    public final int getInt(String name) {
        return ((Integer)getValue(name)).intValue();
    }

    public final ChainHead findHandler(String name) {
        try {
            if (slots != null)
                return (ChainHead)slots.get(name);
        }
        catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Each registered widget, from last to first, gets bindIfNamed with the changed name.
     */
    protected final void fireChanged(String key) {
        if (children != null) {
            for (int i = children.size() - 1; i >= 0; i--) {
                Widget w = (Widget)children.elementAt(i);
                w.bindIfNamed(key);
            }

        }
    }

    private Hashtable props;
    public Vector children;
    private Hashtable slots;
    /**
     * Keyed by value name; the entry found is passed to the slot chain's get.
     */
    private Hashtable overrides;
    private ValueNode next;
    private ValueNode prev;
}
