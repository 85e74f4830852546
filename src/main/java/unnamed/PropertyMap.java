package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The fields of a record or packet by name, with typed getters.
 */
public class PropertyMap extends Hashtable {
    public PropertyMap() {
    }

    /**
     * A map sized for the given field names.
     */
    public PropertyMap(String[] keys) {
        super(keys == null || keys.length == 0 ? 11 : keys.length);
    }

    /**
     * A null value removes the key.
     */
    @Override
    public synchronized Object put(Object key, Object value) {
        if (value == null)
            return remove(key);
        return super.put(key, value);
    }

    public final Object getObject(String key) {
        return get(key);
    }

    public final String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Any stored number as an int; 0 when the key is missing or not a number.
     */
    public final int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number)value).intValue() : 0;
    }

    public final void putInt(String key, int value) {
        put(key, new Integer(value));
    }

    /**
     * Copies every entry into dst, or into a new map when dst is null.
     */
    public final synchronized PropertyMap copy(PropertyMap dst) {
        if (dst == null)
            dst = new PropertyMap();
        for (Enumeration keys = keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            dst.put(key, get(key));
        }
        return dst;
    }
}
