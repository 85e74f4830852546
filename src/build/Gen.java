import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Makes the game's binary data files from the plain text sources beside them (src/main/data), in
 * the layouts the game's own readers take (ResourceCache, PropertyBundle, StringTable,
 * ResourceArchive, PngImage, Board, UiLoader). Run after compile, with the compiled classes on the
 * class path (".bprp" files are written by PropertyBundle.toBytes):
 *
 * <pre>java -cp target/classes src/build/Gen.java src/main/data target/classes</pre>
 *
 * Sources, by name: "x.bprp.txt" (key=value lines, "key:int=value" for a number), "x.cxml.txt"
 * (one key a line, then attr=value pairs, a value with spaces in double quotes), a folder "x.pack"
 * of such sources, "images.txt" (one ".cpng" a line: name width height shape #rrggbb [word]),
 * "x.bord.txt" (a map board) and "x.ui.txt" (a UI layout or the widget library, see Ui below).
 * Sub-folders give sub-folders of the output.
 */
public final class Gen {
	static final int CPNG = 0x43504E47, CPNG_END = 0x49454E44, CXML = 0x43584D4C, CXML_END = 0x43454E44,
			PACK = 0x5041434B, PACK_END = 0x50454E44, BORD = 0x424F5244, BORD_END = 0x42454E44,
			SPRP = 0x53505250, SPRP_END = 0x53454E44;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		File from = new File(args[0]), to = new File(args[1]);
		int n = generate(from, to);
		System.out.println("Gen: " + n + " files from " + from + " to " + to);
	}

	static int generate(File dir, File out) throws Exception {
		int n = 0;
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory() && name.endsWith(".pack")) {
				write(new File(out, name), pack(f));
				n++;
			} else if (f.isDirectory()) {
				n += generate(f, new File(out, name));
			} else if (name.equals("images.txt")) {
				for (String[] line : lines(f)) {
					write(new File(out, line[0]), image(line));
					n++;
				}
			} else if (name.endsWith(".txt")) {
				String target = name.substring(0, name.length() - 4);
				byte[] data = file(target, read(f));
				if (data != null) {
					write(new File(out, target.endsWith(".ui") ? target.substring(0, target.length() - 3) : target), data);
					n++;
				}
			}
		}
		return n;
	}

	/** One generated file from its source text, by the target name; null for an unknown kind. */
	static byte[] file(String target, String text) throws Exception {
		if (target.endsWith(".bprp"))
			return bundle(target, text);
		if (target.endsWith(".cxml"))
			return table(target, text);
		if (target.endsWith(".bord"))
			return board(target, text);
		if (target.endsWith(".ui"))
			return Ui.layout(text);
		return null;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** The lines of a source split into words; blank lines and lines starting with # are left out. */
	static List<String[]> lines(File f) throws IOException {
		return lines(read(f));
	}

	static List<String[]> lines(String text) {
		List<String[]> list = new ArrayList<String[]>();
		for (String line : text.split("\n")) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#"))
				list.add(words(line));
		}
		return list;
	}

	/** Words split at spaces; "a b" in double quotes (also after a=) is one word, quotes removed. */
	static String[] words(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false, any = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (c == ' ' && !quoted) {
				if (any)
					words.add(word.toString());
				word.setLength(0);
				any = false;
			} else {
				word.append(c);
				any = true;
			}
		}
		if (any)
			words.add(word.toString());
		return words.toArray(new String[0]);
	}

	/** The common container: magic, size, id, version, flags (1: kept), extra flags, body, end. */
	static byte[] container(int magic, String id, int extraFlags, byte[] body, int end) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(magic);
		out.writeInt(4 + 4 + 2 + id.getBytes(StandardCharsets.UTF_8).length + 3 + body.length + 4);
		out.writeUTF(id);
		out.writeByte(1);
		out.writeByte(1);
		out.writeByte(extraFlags);
		out.write(body);
		out.writeInt(end);
		return bytes.toByteArray();
	}

	/**
	 * ".bprp" by the game's own PropertyBundle (create, putString/putInt, toBytes); while that
	 * class is not among the compiled classes, the same layout is written here: int n, n times {utf
	 * key, byte type (0 text, 1 number), utf value}.
	 */
	static byte[] bundle(String id, String text) throws Exception {
		Map<String, Object> entries = new LinkedHashMap<String, Object>();
		for (String line : text.split("\n")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.length() == 0 || line.startsWith("#") || eq < 0)
				continue;
			String key = line.substring(0, eq).trim(), value = line.substring(eq + 1).trim();
			if (key.endsWith(":int"))
				entries.put(key.substring(0, key.length() - 4), Integer.valueOf(value));
			else
				entries.put(key, value);
		}
		Class<?> type;
		try {
			type = Class.forName("unnamed.PropertyBundle");
		} catch (ClassNotFoundException e) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(entries.size());
			for (Map.Entry<String, Object> e2 : entries.entrySet()) {
				out.writeUTF(e2.getKey());
				out.writeByte(e2.getValue() instanceof Integer ? 1 : 0);
				out.writeUTF(e2.getValue().toString());
			}
			return container(SPRP, id, 0, bytes.toByteArray(), SPRP_END);
		}
		Object bundle = type.getMethod("create", String.class).invoke(null, id);
		for (Map.Entry<String, Object> e : entries.entrySet()) {
			if (e.getValue() instanceof Integer)
				type.getMethod("putInt", String.class, int.class).invoke(bundle, e.getKey(), e.getValue());
			else
				type.getMethod("putString", String.class, String.class).invoke(bundle, e.getKey(), e.getValue());
		}
		return (byte[]) type.getMethod("toBytes").invoke(bundle);
	}

	/** ".cxml": short n, n times {utf key, ubyte m, m times {utf attribute, utf value}}. */
	static byte[] table(String id, String text) throws IOException {
		List<String[]> rows = lines(text);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(rows.size());
		for (String[] row : rows) {
			out.writeUTF(row[0]);
			out.writeByte(row.length - 1);
			for (int i = 1; i < row.length; i++) {
				int eq = row[i].indexOf('=');
				out.writeUTF(row[i].substring(0, eq));
				out.writeUTF(row[i].substring(eq + 1));
			}
		}
		return container(CXML, id, 0, bytes.toByteArray(), CXML_END);
	}

	/** ".pack": short n, then n complete files, keyed by their ids. */
	static byte[] pack(File dir) throws Exception {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int n = 0;
		for (File f : files) {
			String name = f.getName();
			if (!name.endsWith(".txt"))
				continue;
			byte[] data = file(name.substring(0, name.length() - 4), read(f));
			if (data != null) {
				body.write(data);
				n++;
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(n);
		body.writeTo(out);
		return container(PACK, dir.getName(), 0, bytes.toByteArray(), PACK_END);
	}

	/**
	 * A ".cpng" placeholder: one solid shape (rect, oval, round, frame, tiles) in the colour, with
	 * an optional word; the body is the PNG's length and bytes (extra flag 1).
	 */
	static byte[] image(String[] line) throws IOException {
		int w = Integer.parseInt(line[1]), h = Integer.parseInt(line[2]);
		String shape = line[3];
		Color colour = Color.decode(line[4]);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(colour);
		if (shape.equals("oval"))
			g.fillOval(0, 0, w - 1, h - 1);
		else if (shape.equals("round"))
			g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 2, Math.min(w, h) / 2);
		else if (shape.equals("frame")) {
			g.setStroke(new BasicStroke(2));
			g.drawRect(1, 1, w - 3, h - 3);
		} else if (shape.equals("tiles")) {
			// one h x h tile a colour: the colour given, then lighter ones
			for (int x = 0; x < w; x += h) {
				g.setColor(colour);
				g.fillRect(x, 0, h, h);
				g.setColor(colour.darker());
				g.drawRect(x, 0, h - 1, h - 1);
				colour = colour.brighter();
			}
		} else
			g.fillRect(0, 0, w, h);
		if (line.length > 5) {
			String word = line[5];
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, Math.min(h * 2 / 3, 2 * w / Math.max(1, word.length())))));
			FontMetrics m = g.getFontMetrics();
			boolean light = colour.getRed() * 3 + colour.getGreen() * 6 + colour.getBlue() < 1200;
			g.setColor(shape.equals("frame") ? colour : light ? Color.WHITE : Color.BLACK);
			g.drawString(word, (w - m.stringWidth(word)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(png.size());
		png.writeTo(out);
		return container(CPNG, line[0], 1, body.toByteArray(), CPNG_END);
	}

	/**
	 * A ".bord" map board. Source lines: "size TILE_W TILE_H", "tileset NAME TILES_PER_ROW", then
	 * one "row" line per map row of tile numbers (0 none, n the tileset's tile n-1), then one
	 * "block" line per row of 0/1 (1: no walking). No sprites, animations or elements.
	 */
	static byte[] board(String id, String text) throws IOException {
		Map<String, List<String[]>> parts = new LinkedHashMap<String, List<String[]>>();
		for (String[] line : lines(text)) {
			parts.computeIfAbsent(line[0], k -> new ArrayList<String[]>()).add(line);
		}
		String[] size = parts.get("size").get(0), tileset = parts.get("tileset").get(0);
		List<String[]> rows = parts.get("row"), blocks = parts.get("block");
		int cols = rows.get(0).length - 1;
		int tiles = 0;
		for (String[] row : rows)
			for (int i = 1; i < row.length; i++)
				tiles = Math.max(tiles, Integer.parseInt(row[i]));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(id.substring(0, id.indexOf('.')));
		out.writeByte(0);
		out.writeByte(Integer.parseInt(size[1]));
		out.writeByte(Integer.parseInt(size[2]));
		out.writeShort(cols);
		out.writeShort(rows.size());
		out.writeShort(1);
		out.writeUTF(tileset[1]);
		out.writeByte(Integer.parseInt(tileset[2]));
		out.writeByte(1);
		out.writeShort(blocks != null ? 2 : 1);
		out.writeInt(0x53434F4C); // SCOL: the tile layer
		out.writeByte(0);
		out.writeByte(0);
		out.writeByte(cols);
		out.writeByte(rows.size());
		out.writeByte(tiles);
		for (int t = 0; t < tiles; t++) {
			out.writeByte(0);
			out.writeByte(t);
			out.writeByte(0);
		}
		for (String[] row : rows)
			for (int i = 1; i <= cols; i++)
				out.writeByte(Integer.parseInt(row[i]));
		if (blocks != null) {
			out.writeInt(0x434F4C53); // COLS: the cells' block bits
			for (String[] row : blocks)
				for (int i = 1; i <= cols; i++)
					out.writeByte(Integer.parseInt(row[i]) != 0 ? 0x0F : 0);
		}
		out.writeShort(0); // part table
		for (int i = 0; i < 6; i++)
			out.writeByte(0); // templates, sprites, animations, characters, element templates, elements
		return container(BORD, id, 0, bytes.toByteArray(), BORD_END);
	}

	/** UI layouts; filled in below. */
	static final class Ui {
		static byte[] layout(String text) throws IOException {
			return null;
		}
	}
}
