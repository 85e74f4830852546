package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hashtable that keeps its keys in insertion order, so values can also be read by index.
 */
public class Cache extends Hashtable {
    private final Vector order = new Vector();

    public Cache() {
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        Object old = super.put(key, value);
        // a key put again keeps its first place
        if (old == null)
            order.addElement(key);
        return old;
    }

    @Override
    public synchronized Object remove(Object key) {
        Object old = super.remove(key);
        if (old != null)
            order.removeElement(key);
        return old;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        order.removeAllElements();
    }

    /**
     * The value of the index-th key in insertion order.
     */
    public synchronized Object getAt(int index) {
        return get(order.elementAt(index));
    }

    @Override
    public synchronized Enumeration keys() {
        return ((Vector)order.clone()).elements();
    }

    @Override
    public synchronized Enumeration elements() {
        Vector values = new Vector(order.size());
        for (int i = 0; i < order.size(); i++)
            values.addElement(get(order.elementAt(i)));
        return values.elements();
    }
}
