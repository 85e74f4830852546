/*
 * Key-value resource backed by a Hashtable, filled from its binary form, from properties text or
 * through the put methods. Binary entries carry type 0 for strings or 1 for integers, and a
 * '|'-separated value becomes an array. toBytes writes the table back in the same entry layout,
 * behind a header that records the total size.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyBundle extends AbstractResource {
    private PropertyBundle() {
    }

    public PropertyBundle(InputStream in, boolean reloadOld) throws IOException {
        super(in, reloadOld);
    }

    /**
     * Starts with an empty table so the getters and putters work before anything is read.
     */
    public static PropertyBundle create(String id) {
        PropertyBundle bundle = new PropertyBundle();
        bundle.id = id;
        bundle.table = new Hashtable();
        return bundle;
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        table = new Hashtable();
        readEntries(dis);
    }

    private void writeBody(DataOutputStream dos) throws IOException {
        // Built in memory first because the total length is known only at the end; the size
        // written here is the old value and is patched below.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(baos);
        int flagMagic = getMagic();
        dout.writeInt(flagMagic);
        dout.writeInt(dataSize);
        dout.writeUTF(id);
        dout.writeByte(version);
        dout.writeByte(flags);
        dout.writeByte(extraFlags);
        dout.writeInt(table.size());
        Enumeration keys = table.keys();
        Enumeration values = table.elements();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Object value = values.nextElement();
            if (value instanceof String) {
                dout.writeUTF(key);
                dout.writeByte(0);
                dout.writeUTF((String)value);
            } else if (value instanceof Integer) {
                dout.writeUTF(key);
                dout.writeByte(1);
                dout.writeUTF(value.toString());
            } else if (value instanceof String[]) {
                dout.writeUTF(key);
                dout.writeByte(0);
                dout.writeUTF(StringUtil.join((String[])value, "|"));
            } else if (value instanceof int[]) {
                dout.writeUTF(key);
                dout.writeByte(1);
                int[] ints = (int[])value;
                Object[] parts = new Object[ints.length];
                for (int i = 0; i < ints.length; i++)
                    parts[i] = new Integer(ints[i]);
                dout.writeUTF(StringUtil.join(parts, "|"));
            }
        }
        int endFlag = getEndMagic();
        dout.writeInt(endFlag);
        baos.close();
        byte[] data = baos.toByteArray();
        dataSize = data.length;
        // store the total length in the header, right after the magic
        data[4] = (byte)(dataSize >> 24);
        data[5] = (byte)(dataSize >> 16 & 0xFF);
        data[6] = (byte)(dataSize >> 8 & 0xFF);
        data[7] = (byte)dataSize;
        dos.write(data);
    }

    private void readEntries(DataInputStream dis) throws IOException {
        int entryCount = dis.readInt();
        // A key field may list several keys joined by '|', and each key gets the whole value, not
        // one part: key "a|b" with type 1 and value "0x10|3" stores int[]{16, 3} under both a and
        // b. A one-part value is stored as a String or Integer, not an array; unknown type codes
        // store nothing, and a bad number throws NumberFormatException.
        for (int i = 0; i < entryCount; i++) {
            String key = dis.readUTF();
            int type = dis.readByte();
            String valueStr = dis.readUTF();
            String[] keys = StringUtil.split(key, '|');
            String[] vs = StringUtil.split(valueStr, '|');
            for (int j = 0; j < keys.length; j++) {
                switch (type) {
                default:
                    break;
                case 0:
                    table.put(keys[j], vs.length == 1 ? (Object)vs[0] : (Object)vs);
                    break;
                case 1:
                    int[] intValues = new int[vs.length];
                    for (int k = 0; k < intValues.length; k++) {
                        if (vs[k].startsWith("0x"))
                            intValues[k] = Integer.parseInt(vs[k].substring(2), 16);
                        else
                            intValues[k] = Integer.parseInt(vs[k]);
                    }
                    table.put(keys[j], intValues.length == 1 ? (Object)new Integer(intValues[0]) : (Object)intValues);
                }
            }
        }
    }

    /**
     * The stored value must be an Integer; a missing key returns defValue.
     */
    public final int getInt(String key, int defValue) {
        Object value = table.get(key);
        return value != null ? ((Integer)value).intValue() : defValue;
    }

    public final Object getObject(Object s) {
        return table.get(s);
    }

    public final Object putObject(Object key, Object value) {
        return table.put(key, value);
    }

    public final String getString(String key, String defValue) {
        Object value = table.get(key);
        return value != null ? (String)value : defValue;
    }

    public final int getInteger(String res) {
        return getInt(res, -1);
    }

    /**
     * Returns the Integer that was replaced, or -1 when the key was new.
     */
    public final int putInt(String key, int value) {
        Object old = table.put(key, new Integer(value));
        return old != null ? ((Integer)old).intValue() : -1;
    }

    public final Object putString(String key, String value) {
        return table.put(key, value);
    }

    public final boolean containsKey(Object key) {
        return table.containsKey(key);
    }

    public final String getStringValue(String keyString) {
        return (String)table.get(keyString);
    }

    public final Hashtable getTable() {
        return table;
    }

    public final Enumeration keys() {
        return table.keys();
    }

    /**
     * readEntries stores one-part values as a plain String, so only multi-part values come back
     * here as arrays.
     */
    public final String[] getStringArray(String s) {
        Object value = table.get(s);
        return value != null ? (String[])value : null;
    }

    public final Enumeration elements() {
        return table.elements();
    }

    /**
     * Each line is trimmed, and blank lines and lines starting with '#' or '!' are skipped. The
     * key is everything before the first '=' and the value everything after, with no further
     * trimming: "a = b" gives key "a " and value " b". A line without '=' maps to an empty string,
     * and later lines overwrite earlier keys.
     */
    public final void loadProperties(String str) {
        String[] kv = null;
        int beg = 0;
        // Lines are ended by '\n' or by the end of the text.
        for (int end = str.indexOf('\n', beg); beg < str.length();) {
            if (end == -1)
                end = str.length();
            String s = str.substring(beg, end);
            kv = null;
            if (s != null && s.trim().length() != 0) {
                s = s.trim();
                if (!s.startsWith("#") && !s.startsWith("!")) {
                    int index = s.indexOf("=");
                    if (index == -1)
                        kv = new String[] {
                            s, ""
                        };
                    else
                        kv = (new String[] {
                            s.substring(0, index), s.substring(index + 1)
                        });
                }
            }
            if (kv != null)
                table.put(kv[0], kv[1]);
            beg = end + 1;
            end = str.indexOf('\n', beg);
        }

    }

    /**
     * An IOException is printed and whatever bytes were written so far are returned.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            writeBody(dout);
            dout.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return bout.toByteArray();
    }

    @Override
    public final int getMagic() {
        return 1397772880;
    }

    @Override
    public final int getEndMagic() {
        return 1397050948;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource retval, boolean returnThis) {
        PropertyBundle p = (PropertyBundle)retval;
        if (p == null)
            p = new PropertyBundle();
        super.copyTo(p, returnThis);
        // The copy shares this Hashtable, so a change through either bundle shows in both.
        p.table = table;
        return p;
    }

    private Hashtable table;
}
