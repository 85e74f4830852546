package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A ".cxml" table (magic CXML): keys in file order, each with named text attributes. Record
 * modules list their fields this way (attribute "type" and others), and the text catalogues
 * their names and icons. Body: short n, then n times {utf key, ubyte m, m times {utf attribute,
 * utf value}}.
 */
public final class StringTable extends AbstractResource {
    // No initialisers: the stream constructor fills these through readBody before they would run.
    private String[] keys;
    private Hashtable[] attributes;
    private Hashtable index;

    private StringTable() {
        keys = new String[0];
        attributes = new Hashtable[0];
        index = new Hashtable();
    }

    public StringTable(DataInputStream in, boolean validate) throws IOException {
        super(in, validate);
    }

    /**
     * An empty table named after the path, to be filled when its data arrives.
     */
    public static StringTable forPath(String path) {
        StringTable table = new StringTable();
        table.id = path;
        return table;
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        int count = dis.readShort();
        String[] readKeys = new String[Math.max(count, 0)];
        Hashtable[] readAttributes = new Hashtable[readKeys.length];
        Hashtable readIndex = new Hashtable();
        for (int i = 0; i < readKeys.length; ++i) {
            readKeys[i] = dis.readUTF();
            readAttributes[i] = new Hashtable();
            int m = dis.readUnsignedByte();
            for (int j = 0; j < m; ++j) {
                String attr = dis.readUTF();
                readAttributes[i].put(attr, dis.readUTF());
            }
            readIndex.put(readKeys[i], new Integer(i));
        }
        keys = readKeys;
        attributes = readAttributes;
        index = readIndex;
    }

    public final int getCount() {
        return keys.length;
    }

    public final String getKey(int i) {
        return keys[i];
    }

    public final String[] getKeys() {
        return keys;
    }

    /**
     * The attribute of the key, or null when the key or the attribute is absent.
     */
    public final Object getValue(String key, String attr) {
        Integer i = (Integer) index.get(key);
        return i == null ? null : attributes[i.intValue()].get(attr);
    }

    public final String getValueAt(int i, String attr) {
        return (String) attributes[i].get(attr);
    }

    @Override
    public final int getMagic() {
        return 1129860428;
    }

    @Override
    public final int getEndMagic() {
        return 1128615492;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource target, boolean deep) {
        StringTable table = (StringTable) target;
        if (table == null) {
            table = new StringTable();
        }
        super.copyTo(table, deep);
        table.keys = keys;
        table.attributes = attributes;
        table.index = index;
        return table;
    }
}
