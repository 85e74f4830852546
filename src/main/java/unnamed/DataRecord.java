/*
 * Reads typed records from a binary stream and keeps their fields in a property map that other
 * code reads, sets and watches. The static create picks a subclass from a type code. The record's
 * load then fetches that type's .cxml module from the shared archive, and readFields walks the
 * module's keys in order, reading each field by its declared type. Nested record types go back
 * through create, so one stream can hold a tree of records. Setters put a value and then fire a
 * change for that key, and computeValue turns some keys into display values.
 */
package unnamed;

import com.ea.product.ProductLabels;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// 存有Module引用的实体，字段内容由module的cxml描述
public class DataRecord extends ValueNode implements ProductLabels {
    /**
     * Archive shared by all records. Every module lookup goes through it, so it must be set by
     * setLoader before any record is read.
     */
    private static ResourceArchive loader;
    /**
     * Field description for this record: keys in stream order, each with attributes such as
     * "type", "parm", "state" and "name".
     */
    protected StringTable module;
    /**
     * Module id up to its first dot, so an id of "equp.cxml" would give "equp". create overwrites
     * it for the "pequp" and "bfb" codes.
     */
    protected String kind;
    /**
     * Stays true until load has read every field. setEmpty(true) also clears the fields.
     */
    protected boolean empty = false;
    /**
     * Field values by key. readFields replaces this map with one built from the module's keys.
     */
    protected PropertyMap props2;

    /**
     * Starts empty with a blank map and no module, so getAttr and readValue need setModule or load
     * first.
     */
    public DataRecord() {
        this.props2 = new PropertyMap();
        this.empty = true;
    }

    /**
     * Maps a type code to a record subclass and loads it from the stream. "grup" is handled
     * separately: a RecordGroup is built by init with the grup module and the caller's module
     * name, and it is returned without calling load. An unknown code gives a plain DataRecord.
     * "pequp" is read with the "equp" module and "bfb" with the "fb" module.
     */
    public static final DataRecord create(final InputStream in, final String type, final String module) {
        DataRecord record;
        if ("grup".equals(type)) {
            record = new RecordGroup();
            ((RecordGroup) record).init(in, loadModule(type), module);
            return record;
        }
        else if ("role".equals(type) || "srle".equals(type) || "spet".equals(type) || "pet".equals(type) || "npc".equals(type) || "lkrl".equals(type) || "mmnt".equals(type) || "mnst".equals(type) || "bpet".equals(type) || "brle".equals(type)) {
            record = new CharacterStats();
        }
        else if ("spck".equals(type)) {
            record = new ItemPack();
        }
        else if ("equp".equals(type) || "pequp".equals(type) || "prop".equals(type) || "skil".equals(type) || "sequ".equals(type) || "fmla".equals(type) || "fb".equals(type) || "bfb".equals(type)) {
            record = new GameItem();
        }
        else if ("itmz".equals(type)) {
            record = new ItemSlot();
        }
        else if ("efct".equals(type)) {
            record = new PlainRecord();
        }
        else if ("task".equals(type)) {
            record = new QuestEntry();
        }
        else if ("mail".equals(type)) {
            record = new Mail();
        }
        else {
            record = new DataRecord();
        }
        // load sets kind from the module id, so kind must be assigned after it. A "pequp" record
        // is told apart from an "equp" one only by this kind, while "bfb" ends up with kind "fb".
        if ("pequp".equals(type)) {
            record.load(in, "equp");
            record.kind = "pequp";
        }
        else if ("bfb".equals(type)) {
            record.load(in, "fb");
            record.kind = "fb";
        }
        else {

            record.load(in, type);
        }
        return record;
    }

    public static void setLoader(final ResourceArchive archive) {
        loader = archive;
    }

    /**
     * Logs each field as kind.key=value, so the log shows the fields in the order they were read.
     */
    private void log(final String key, final String value) {
        Console.info(this.kind + "." + key + "=" + value);
    }

    /**
     * Unlike getAttr, this calls toString directly, so a missing attribute throws. readValue
     * catches that.
     */
    private String getAttrValue(final String key, final String attr) {
        return this.module.getValue(key, attr).toString();
    }

    /**
     * The name gets ".cxml" appended, e.g. "role" looks up "role.cxml".
     */
    private static StringTable loadModule(final String name) {
        return (StringTable) DataRecord.loader.getEntry(name + ".cxml");
    }

    /** Types this record's fields by the named module, so that readValue can read them. */
    final void setModule(final String name) {
        this.module = loadModule(name);
    }

    // 数据模块：Get property.
    public final int getInt2(final String n) {
        return this.props2.getInt(n);
    }

    /**
     * Returns -1 when the key has no value.
     */
    public final long getLong(final String n) {
        final Long x = (Long) this.props2.getObject(n);
        if (x == null) {
            return -1L;
        }
        return x.longValue();
    }

    public final short getShort(final String n) {
        return (short) this.props2.getInt(n);
    }

    /**
     * Narrows the stored int, so a stored 300 reads back as the byte 44, and getShort turns 70000
     * into 4464.
     */
    public final byte getByte(final String n) {
        return (byte) this.props2.getInt(n);
    }

    /** The text of a field; "" when the record holds no such field (as a prop holds no "clesp"). */
    public final String getString2(final String n) {
        final String s = this.props2.getString(n);
        return s == null ? "" : s;
    }

    // 数据模块：Get property.
    public final DataRecord getChild(final String n) {
        System.out.println("tagName======" + n);
        final DataRecord x = (DataRecord) this.props2.getObject(n);
        return x;
    }

    public final Object getObject(final String n) {
        return this.props2.getObject(n);
    }

    // 数据模块：Get property.
    public final String getNameOf(final String n) {
        return this.getAttr(n, "name");
    }

    public final void notifyChanged(final String key) {
        this.fireChanged(key);
    }

    /**
     * Reads this record's fields under the named module. available is taken only for the error
     * log, where -2 means the stream never reported it. Any failure, including an id with no dot
     * (substring then throws), is logged, and empty keeps its earlier value.
     */
    public final void load(final InputStream in, String module) {
        int available = -2;
        try {
            available = in.available();
            final StringTable m = loadModule(module);
            this.kind = m.id.substring(0, m.id.indexOf("."));
            this.module = m;
            // Wraps the stream only when needed, so nested records created during the read use the
            // same stream object.
            this.readFields((in instanceof DataInputStream) ? ((DataInputStream) in) : new DataInputStream(in));
            this.empty = false;
        }
        catch (Exception x) {
            Console.error(this.kind + " Module.init " + available, x);
        }
    }

    // 数据模块：Set property.Reset this property.
    public void setLong(final String n, final long m) {
        // Each setter stores the value and then fires a change for that key, so listeners run
        // after the new value is in place.
        this.props2.put(n, m);
        this.fireChanged(n);
    }

    // 数据模块：Set property.Reset this property.
    public final void setChild(final String n, final DataRecord module) {
        this.props2.put(n, module);
        this.fireChanged(n);
    }

    // 从流中读取具体数值
    public final void readValue(final String key, final DataInputStream in) {
        final String type = this.getAttr(key, "type");
        if (type == null) {
            return;
        }
        try {
            if ("byte".equals(type)) {
                this.setInt2(key, in.readByte());
            }
            else if ("short".equals(type)) {
                this.setInt2(key, in.readShort());
            }
            else if ("int".equals(type)) {
                this.setInt2(key, in.readInt());
            }
            else if ("long".equals(type)) {
                this.setLong(key, in.readLong());
            }
            else if ("string".equals(type)) {
                this.setString(key, in.readUTF());
            }
            else if ("grup".equals(type)) {
                final String grup = this.getAttrValue(key, "parm");
                final RecordGroup child = new RecordGroup();
                child.init(in, loadModule("grup"), grup);

                this.setChild(key, child);
            }
        }
        catch (Exception x) {
            Console.error("Module.setLoading ph\u00e1t sinh b\u1ea5t th\u01b0\u1eddng " + key + "," + type, x);
        }
    }

    // 数据模块：Set property.Reset this property.
    public final void setEmpty(final boolean b) {
        // Only true clears the fields, then fires one change with a null key for the whole record.
        // Setting false keeps the current fields.
        this.empty = b;
        if (this.empty) {
            this.props2.clear();
            this.fireChanged(null);
        }
    }

    // 数据模块：Set property.Reset this property.
    public void setString(final String n, final String m) {
        this.props2.put(n, m);
        this.fireChanged(n);
    }

    // 数据模块：Refresh method
    @Override
    public Object computeValue(final String n) {
        if ("icon".equals(n)) {

            return this.getIcon();
        }
        else {
            if ("post".equals(n) || "pash".equals(n)) {
                return TextConfig.getGlobalTextOrNone(this.getString2(n));
            }
            final Object value = this.getObject(n);
            // An empty "desc", for example, shows the placeholder, while an empty "name" stays "".
            if (value != null && (value instanceof String) && "".equals(value) && !"name".equals(n)) {
                return "Kh\u00f4ng";
            }
            return value;
        }
    }

    // 数据模块：Set property.Reset this property.
    public void setInt2(final String n, final int m) {
        this.props2.put(n, m);
        this.fireChanged(n);
    }

    public String getName() {
        return this.props2.getString("name");
    }

    // 数据模块：Get property.
    public final String getAttr(final String n, final String m) {
        // Returns null when the module yields no value, which is how readValue detects a key it
        // cannot read.
        final Object x = this.module.getValue(n, m);
        return (x == null) ? null : x.toString();
    }

    /**
     * A null key marks the whole record as changed.
     */
    public void notifyChange() {
        this.fireChanged(null);
    }

    public final boolean isEmpty() {
        return this.empty;
    }

    public final void clear() {
        this.setEmpty(true);
    }

    public final int getId() {
        return this.props2.getInt("id");
    }

    public final String getGrade() {
        return this.props2.getString("grade");
    }

    public final String getType() {
        return this.props2.getString("type");
    }

    // 数据模块：Refresh method
    public final AbstractResource getIcon() {
        // A record without an icon field returns null instead of loading an empty name.
        final String icon = this.getString2("icon");
        if (icon == null || "".equals(icon)) {
            return null;
        }
        // The icon is set with its extension ("ui_log_line1.cpng"), so the name is loaded as it is.
        return ResourceCache.instance.loadInBackground(this.getString2("icon"));
    }

    public final String getKind() {
        return this.kind;
    }

    public final boolean isKind(final String s) {
        return this.kind != null && this.kind.equals(s);
    }

    // 根据配了的cxml，从流中读取内容
    protected void readFields(final DataInputStream in) throws IOException {
        // A fresh map keyed by the module, so no fields from an earlier load remain.
        this.props2 = new PropertyMap(this.module.getKeys());
        for (int i = 0; i < this.module.getCount(); ++i) {
            final String key = this.module.getKey(i);
            final String type = this.module.getValueAt(i, "type");
            if ("byte".equals(type)) {
                final byte b = in.readByte();
                this.log(key, b + "");
                this.props2.put(key, b);
            }
            else if ("ubyte".equals(type)) {
                final int b2 = in.readUnsignedByte();
                this.log(key, b2 + "");
                this.props2.put(key, b2);
            }
            else if ("short".equals(type)) {
                final short b3 = in.readShort();
                this.log(key, b3 + "");
                this.props2.put(key, b3);
            }
            else if ("int".equals(type)) {
                final int b4 = in.readInt();
                this.log(key, b4 + "");
                this.props2.put(key, b4);
            }
            else if ("long".equals(type)) {
                final long b5 = in.readLong();
                this.log(key, b5 + "");
                this.props2.put(key, b5);
            }
            else if ("string".equals(type)) {
                final String b6 = in.readUTF();
                this.log(key, b6);
                this.props2.put(key, b6);
            }
            else if (type.startsWith(".")) {
                // 以"."开头的类型为资源对象
                final AbstractResource res = ResourceCache.instance.loadFromStream(in);
                this.log(key, String.valueOf(res));
                if (res != null) {
                    this.props2.put(key, res);
                }
            }
            else {
                // "state" names a field that must already be read. The nested record is read only
                // when that field is 1, so state "hasp" with hasp 0 reads nothing from the stream.
                // With no state the record is always read.
                final String enabled = this.module.getValueAt(i, "state");

                if (enabled == null || this.getInt2(enabled) == 1) {

                    final String parm = this.module.getValueAt(i, "parm");

                    DataRecord child;
                    // With "parm", the type itself is the record code and parm is passed to create
                    // as the module name. Without it, the type names another field whose text
                    // holds the code, e.g. type "ktype" with ktype "equp" reads an "equp" record.
                    if (parm != null) {
                        child = create(in, type, parm);
                        log(key, new StringBuffer(" ").append(child).toString());
                    }
                    else {
                        child = create(in, getString2(type), parm);
                    }
                    if (child != null) {
                        this.props2.put(key, child);
                    }
                }
            }
        }
    }

    // 复制到目标记录，目标为空时新建
    public DataRecord copyTo(DataRecord dest) {
        if (dest == null) {
            dest = new DataRecord();
        }
        dest.kind = this.kind;
        dest.module = this.module;
        dest.props2 = this.props2.copy(null);
        dest.empty = this.empty;
        return dest;
    }
}
