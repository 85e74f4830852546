/*
 * Reads a group of records from a binary stream according to a type spec. init picks the layout,
 * takes the kind from the module id and then calls readFields, which reads a short count and that
 * many records into a chain. A spec without a comma names a record type built through
 * DataRecord.create, each tagged with its position under "gid". A comma-separated spec lists
 * primitive field types read into plain records.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class RecordGroup extends DataRecord
{
  public String typeName;
  public String[] fieldTypes;
  private ChainHead records;

  /**
   * Field keys join the type name and field position, so spec "int,string" reads an int under
   * "int0" and a UTF string under "string1" for each record. module must be set first, because the
   * property map is built from its keys. A zero or negative count adds no records, and with
   * neither layout set the count is read but nothing else.
   */
  @Override
  protected final void readFields(DataInputStream stream)
    throws IOException
  {
    this.props2 = new PropertyMap(this.module.getKeys());

    short itemCount = stream.readShort();

    this.records = new ChainHead();
    for (int index = 0; index < itemCount; index++) {
      if (this.fieldTypes != null) {
        DataRecord newRecord = new DataRecord();
        for (int fieldIndex = 0; fieldIndex < this.fieldTypes.length; fieldIndex++) {
          if ("byte".equals(this.fieldTypes[fieldIndex]))
            newRecord.setInt2(new StringBuffer().append("byte").append(fieldIndex).toString(), stream.readByte());
          else if ("short".equals(this.fieldTypes[fieldIndex]))
            newRecord.setInt2(new StringBuffer().append("short").append(fieldIndex).toString(), stream.readShort());
          else if ("int".equals(this.fieldTypes[fieldIndex]))
            newRecord.setInt2(new StringBuffer().append("int").append(fieldIndex).toString(), stream.readInt());
          else if ("long".equals(this.fieldTypes[fieldIndex]))
            newRecord.setLong(new StringBuffer().append("long").append(fieldIndex).toString(), stream.readLong());
          else if ("string".equals(this.fieldTypes[fieldIndex])) {
            newRecord.setString(new StringBuffer().append("string").append(fieldIndex).toString(), stream.readUTF());
          }
        }
        this.records.add(newRecord);
      } else if (this.typeName != null) {
        DataRecord typedRecord = DataRecord.create(stream, this.typeName, null);
        typedRecord.setInt2("gid", index);
        this.records.add(typedRecord);
      }
    }
  }

  /**
   * The kind is the module id up to its first '.'; an id without a dot makes substring throw,
   * which is logged and leaves no records read. Read failures are caught here too, so records may
   * hold only what was read before the failure.
   */
  public final void init(InputStream input, StringTable module, String typeSpec)
  {
    try
    {
      if (typeSpec != null) {
        // Character 44 is the comma, the same separator that split uses below.
        if (typeSpec.indexOf(44) == -1)
          this.typeName = typeSpec;
        else {
          this.fieldTypes = StringUtil.split(typeSpec, ',');
        }
      }
      this.kind = module.id.substring(0, module.id.indexOf("."));
      this.module = module;
      readFields(input instanceof DataInputStream ? (DataInputStream)input : new DataInputStream(input));
    } catch (Exception e) {
      Console.error(new StringBuffer().append("Group.init ").append(this.kind).toString(), e);
    }
  }

  public final ChainHead getRecords()
  {
    return this.records;
  }
}
