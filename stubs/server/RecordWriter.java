/*
 * Stand-in for the game server's side of the record format (the game server is not part of the
 * project): writes a record field by field in the order that the client's ".cxml" module lists
 * them, the modules being read from the same module pack the client loads ("/modu.pack").
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RecordWriter {
	private static final int PACK = 0x5041434B, CXML = 0x43584D4C;

	/** Module name ("srle") to its fields in order, each {key, type, parm, state}. */
	private final Map<String, List<String[]>> modules = new HashMap<String, List<String[]>>();

	RecordWriter(String packPath) throws IOException {
		InputStream stream = RecordWriter.class.getResourceAsStream(packPath);
		if (stream == null)
			throw new IOException("no module pack " + packPath + " on the class path");
		DataInputStream in = new DataInputStream(stream);
		try {
			readHeader(in, PACK);
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				String id = readHeader(in, CXML);
				List<String[]> fields = new ArrayList<String[]>();
				int keys = in.readShort();
				for (int k = 0; k < keys; k++) {
					String key = in.readUTF();
					Map<String, String> attrs = new HashMap<String, String>();
					int m = in.readUnsignedByte();
					for (int a = 0; a < m; a++)
						attrs.put(in.readUTF(), in.readUTF());
					fields.add(new String[] { key, attrs.get("type"), attrs.get("parm"), attrs.get("state") });
				}
				in.readInt();
				modules.put(id.substring(0, id.indexOf('.')), fields);
			}
		} finally {
			in.close();
		}
	}

	/** Reads magic, size, id and the three flag bytes; returns the id. */
	private static String readHeader(DataInputStream in, int magic) throws IOException {
		int read = in.readInt();
		if (read != magic)
			throw new IOException("bad magic " + Integer.toHexString(read));
		in.readInt();
		String id = in.readUTF();
		in.readByte();
		in.readByte();
		in.readByte();
		return id;
	}

	boolean has(String module) {
		return modules.containsKey(module);
	}

	/** The type of the module's field; null when the module has no such field. */
	String type(String module, String key) {
		List<String[]> fields = modules.get(module);
		if (fields != null)
			for (String[] field : fields)
				if (field[0].equals(key))
					return field[1];
		return null;
	}

	/** The field types of one plain value, which {@link #writeValue} writes. */
	private static final List<String> PLAIN = Arrays.asList("byte", "ubyte", "short", "int", "long", "string");

	/** Writes a value of a plain field type: a number as the type's size (0 for none), else text. */
	static void writeValue(DataOutputStream out, String type, Object value) throws IOException {
		long n = value instanceof Number ? ((Number) value).longValue() : 0;
		if ("byte".equals(type) || "ubyte".equals(type))
			out.writeByte((int) n);
		else if ("short".equals(type))
			out.writeShort((int) n);
		else if ("int".equals(type))
			out.writeInt((int) n);
		else if ("long".equals(type))
			out.writeLong(n);
		else
			out.writeUTF(value != null ? value.toString() : "");
	}

	/**
	 * Writes the values of the record in the module's order; a field without a value is written as
	 * 0 or "". A sub-record field takes a Map (read when its "state" field is 1), a "." field the
	 * complete resource file as a byte[].
	 */
	@SuppressWarnings("unchecked")
	void write(DataOutputStream out, String module, Map<String, Object> values) throws IOException {
		List<String[]> fields = modules.get(module);
		if (fields == null)
			throw new IOException("no module " + module);
		for (String[] field : fields) {
			String key = field[0], type = field[1];
			Object value = values.get(key);
			if (PLAIN.contains(type))
				writeValue(out, type, value);
			else if (type.startsWith("."))
				out.write((byte[]) value);
			else if ("grup".equals(type) && field[2] != null && field[2].indexOf(',') < 0) {
				// a group of records of the "parm" module (RecordGroup): the count, then each record
				List<Map<String, Object>> group = value instanceof List ? (List<Map<String, Object>>) value
						: new ArrayList<Map<String, Object>>();
				out.writeShort(group.size());
				for (Map<String, Object> record : group)
					write(out, field[2], record);
			} else if ("grup".equals(type) && field[2] != null) {
				// a group of rows of the "parm" column types ("string,int"): the count, then each row's columns
				List<Object[]> rows = value instanceof List ? (List<Object[]>) value : new ArrayList<Object[]>();
				String[] columns = field[2].split(",");
				out.writeShort(rows.size());
				for (Object[] row : rows)
					for (int c = 0; c < columns.length; c++)
						if ("string".equals(columns[c]))
							out.writeUTF(String.valueOf(row[c]));
						else if ("byte".equals(columns[c]))
							out.writeByte(((Number) row[c]).intValue());
						else if ("short".equals(columns[c]))
							out.writeShort(((Number) row[c]).intValue());
						else if ("long".equals(columns[c]))
							out.writeLong(((Number) row[c]).longValue());
						else
							out.writeInt(((Number) row[c]).intValue());
			} else {
				Object state = field[3] != null ? values.get(field[3]) : null;
				if (field[3] == null || state instanceof Number && ((Number) state).intValue() == 1) {
					String sub = field[2] != null ? type : String.valueOf(values.get(type));
					write(out, sub, value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>());
				}
			}
		}
	}
}
