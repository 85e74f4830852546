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
import java.util.Iterator;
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
 * "x.bord.txt" (a map board), "x.anmt.txt" (an animation), "x.each.txt" (one source for several
 * files: one "each FILE KEY=VALUE..." line a file, $KEY replaced by the value) and "x.ui.txt" (a
 * UI layout or the widget library "x", see Ui below).
 * Sub-folders give sub-folders of the output.
 */
public final class Gen {
	static final int CPNG = 0x43504E47, CPNG_END = 0x49454E44, CXML = 0x43584D4C, CXML_END = 0x43454E44,
			PACK = 0x5041434B, PACK_END = 0x50454E44, BORD = 0x424F5244, BORD_END = 0x42454E44,
			SPRP = 0x53505250, SPRP_END = 0x53454E44,
			ANMT = 0x414E4D54, ANMT_END = 0x41454E44;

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
			} else if (name.endsWith(".each.txt")) {
				String source = read(f);
				for (String[] line : lines(source)) {
					if (!line[0].equals("each"))
						continue;
					String text = source;
					for (int i = 2; i < line.length; i++) {
						int eq = line[i].indexOf('=');
						text = text.replace("$" + line[i].substring(0, eq), line[i].substring(eq + 1));
					}
					write(new File(out, line[1]), file(line[1], text));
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
		if (target.endsWith(".anmt"))
			return animation(target, text);
		if (target.endsWith(".ui"))
			return Ui.layout(text);
		if (target.endsWith(".patn"))
			return font(target, text);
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
	 * an optional word, or "cells": the word's characters in the colour, one a cell of equal width; the body is the PNG's length and bytes (extra flag 1).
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
		} else if (shape.equals("cells")) {
			// the word's characters, one in each of equal cells (the digits of a number animation)
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h));
			FontMetrics m = g.getFontMetrics();
			int cell = w / line[5].length();
			for (int i = 0; i < line[5].length(); i++) {
				String c = line[5].substring(i, i + 1);
				g.drawString(c, i * cell + (cell - m.stringWidth(c)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
			}
		} else
			g.fillRect(0, 0, w, h);
		if (line.length > 5 && !shape.equals("cells")) {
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
	 * A ".patn" bitmap font (BitmapFont): the line "font CHARSET CELL_W CELL_H #rrggbb" gives a strip
	 * of cells, one character of the set drawn in each; the body is the set, the cell size and the
	 * PNG's length and bytes.
	 */
	static byte[] font(String id, String text) throws IOException {
		String[] line = lines(text).get(0);
		String charset = line[1];
		int w = Integer.parseInt(line[2]), h = Integer.parseInt(line[3]);
		BufferedImage image = new BufferedImage(w * charset.length(), h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.decode(line[4]));
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h));
		FontMetrics m = g.getFontMetrics();
		for (int i = 0; i < charset.length(); i++) {
			String c = charset.substring(i, i + 1);
			g.drawString(c, i * w + (w - m.stringWidth(c)) / 2, (h - m.getHeight()) / 2 + m.getAscent());
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeUTF(charset);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(png.size());
		png.writeTo(out);
		return container(0x5041544E, id, 0, body.toByteArray(), 0x50454E44);
	}

	/**
	 * A ".bord" map board. Source lines: "size TILE_W TILE_H", "tileset NAME TILES_PER_ROW", then
	 * one "row" line per map row of tile numbers (0 none, n the tileset's tile n-1), then one
	 * "block" line per row of 0/1 (1: no walking; every cell's tile is drawn), and "portal X Y MAP" lines (a map element on
	 * that cell leading to the map), and "node X Y LABEL" lines (the places of a world map). No animations or characters.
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
					out.writeByte((Integer.parseInt(row[i]) != 0 ? 0x0F : 0) | 0x10); // 0x10: the tile is drawn
		}
		// "node X Y LABEL" lines (a world map's places): sprites of one template, drawn with the
		// tileset's third tile centred on the cell.
		List<String[]> nodes = parts.containsKey("node") ? parts.get("node") : new ArrayList<String[]>();
		out.writeShort(nodes.isEmpty() ? 0 : 1); // part table: tileset 0, its third tile
		if (!nodes.isEmpty()) {
			out.writeByte(0);
			out.writeShort(2 * Integer.parseInt(size[1]));
			out.writeShort(0);
			out.writeShort(Integer.parseInt(size[1]));
			out.writeShort(Integer.parseInt(size[2]));
			out.writeByte(0);
			out.writeByte(1); // one template: kind 0, one placement
			out.writeByte(0);
			out.writeByte(1);
			out.writeShort(0);
			out.writeShort(-Integer.parseInt(size[1]) / 2);
			out.writeShort(-Integer.parseInt(size[2]) / 2);
		} else
			out.writeByte(0); // templates
		out.writeByte(nodes.size()); // sprites
		for (String[] node : nodes) {
			out.writeByte(0);
			out.writeByte(0);
			out.writeUTF(node[3]);
			out.writeByte(Integer.parseInt(node[1]));
			out.writeByte(Integer.parseInt(node[2]));
		}
		out.writeByte(0); // animations
		out.writeByte(0); // characters
		List<String[]> portals = parts.containsKey("portal") ? parts.get("portal") : new ArrayList<String[]>();
		out.writeByte(portals.size()); // element templates: one a portal, its data the map it leads to
		for (String[] portal : portals)
			out.writeUTF(portal[3]);
		out.writeByte(portals.size());
		for (int i = 0; i < portals.size(); i++) {
			out.writeByte(i);
			out.writeByte(Integer.parseInt(portals.get(i)[1]));
			out.writeByte(Integer.parseInt(portals.get(i)[2]));
		}
		return container(BORD, id, 0, bytes.toByteArray(), BORD_END);
	}

	/**
	 * An ".anmt" animation (AnimationModel.read). Source lines: "bounds LEFT RIGHT TOP BOTTOM",
	 * "image NAME" (drawn from NAME.cpng), "part IMAGE SRCX SRCY W H X Y", "frame DURATION PART...",
	 * "set SPEED LOOP FRAME...", "text PART..." (the parts that show the characters of a text, one a character).
	 */
	static byte[] animation(String id, String text) throws IOException {
		List<String> images = new ArrayList<String>();
		List<String[]> parts = new ArrayList<String[]>(), frames = new ArrayList<String[]>(), sets = new ArrayList<String[]>();
		String[] bounds = { "bounds", "0", "0", "0", "0" }, texts = { "text" };
		for (String[] line : lines(text)) {
			if (line[0].equals("bounds"))
				bounds = line;
			else if (line[0].equals("image"))
				images.add(line[1]);
			else if (line[0].equals("part"))
				parts.add(line);
			else if (line[0].equals("frame"))
				frames.add(line);
			else if (line[0].equals("set"))
				sets.add(line);
			else if (line[0].equals("text"))
				texts = line;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 1; i <= 4; i++)
			out.writeInt(Integer.parseInt(bounds[i]));
		out.writeByte(images.size());
		for (String image : images)
			out.writeUTF(image);
		out.writeShort(parts.size());
		for (String[] part : parts) {
			out.writeByte(Integer.parseInt(part[1]));
			for (int i = 2; i <= 7; i++)
				out.writeShort(Integer.parseInt(part[i]));
			out.writeByte(0);
		}
		out.writeByte(texts.length - 1); // text parts
		for (int i = 1; i < texts.length; i++)
			out.writeShort(Integer.parseInt(texts[i]));
		out.writeShort(frames.size());
		for (String[] frame : frames) {
			out.writeByte(Integer.parseInt(frame[1]));
			out.writeByte(frame.length - 2);
			for (int i = 2; i < frame.length; i++)
				out.writeShort(Integer.parseInt(frame[i]));
		}
		out.writeByte(sets.size());
		for (String[] set : sets) {
			out.writeByte(Integer.parseInt(set[1]));
			out.writeByte(Integer.parseInt(set[2]));
			out.writeByte(set.length - 3);
			for (int i = 3; i < set.length; i++)
				out.writeByte(Integer.parseInt(set[i]));
		}
		return container(ANMT, id, 0, bytes.toByteArray(), ANMT_END);
	}

	/**
	 * UI layouts as UiLoader reads them. A source starts with "screen", "popup" or "window" (a
	 * layout: top-level widgets, then the transitions) or "library" (the widget library:
	 * "image NAME" lines, "sprite" lines, then template widgets). Each further line is a widget,
	 * its children indented by two spaces more: a tag (menu popup window widget edit field label
	 * item list action sprite content text scroll toggle group rect panel) and attributes: id, name, box=x,y,w,h (each
	 * in pixels, or "N%" of the parent), hidden, template (a library id), label, action, focus,
	 * blur, text, color (#rrggbb), size (1-3), max, flags, group, soft1-3, image (a sprite id), anim
	 * (the animation of a content box), on
	 * (event:action, the widget's handler for that event), and in the library: root (the row
	 * template of a list), gap, margin, cell=W,H (the size of each row of a list), select (an item
	 * that a tap selects and unselects; a toggle's select=ID: its face while selected; a row's chosen=ID: its face while it has the focus,
	 * made from its children over the sprite 5; an item's select=ID: a tab, which a tap makes the one
	 * selected item of its list, ID its face while selected). A tab folder "tabs" holds pages "tab": each page has its
	 * button (button=NAME, bbox=x,y,w,h, label, face=a library template, 153 by default), action
	 * (run when the page is shown), leave (run when it is hidden) and its widgets. A button inside
	 * a library row is a "label" (template 152 gives its face): a row's "item" child keeps only its
	 * template, not its label and action. A "rect" is a filled box of its colour. An "effect" line
	 * is no widget: it gives its parent widget a transition of that name (name=, which
	 * Widget.activateAction runs), slide=DURATION,STARTX,ENDX,STARTY,ENDY (SlideTransition: ms,
	 * then the start and end offsets as fractions of the widget's size).
	 */
	static final class Ui {
		static final Map<String, Integer> TAGS = new LinkedHashMap<String, Integer>();
		static {
			String[] names = { "widget", "edit", "field", "", "label", "item", "list", "popup", "", "content", "", "menu",
					"action", "", "", "sprite", "text", "", "", "", "", "", "", "", "", "", "scroll", "toggle",
					"group", "", "window" };
			for (int i = 0; i < names.length; i++)
				if (names[i].length() > 0)
					TAGS.put(names[i], i);
			TAGS.put("textarea", 3); // TextReflow
			TAGS.put("gauge", 29); // SliderBox
			TAGS.put("tabs", 25); // TabFolder
			TAGS.put("tab", 23); // TabItem
			TAGS.put("rect", 14); // FrameBorder
			TAGS.put("panel", 17); // Panel
		}

		/** One widget line and its children. */
		static final class Node {
			String tag;
			Map<String, String> attrs = new LinkedHashMap<String, String>();
			List<Node> children = new ArrayList<Node>();

			String get(String key, String defValue) {
				String v = attrs.get(key);
				return v != null ? v : defValue;
			}

			int num(String key, int defValue) {
				String v = attrs.get(key);
				if (v == null)
					return defValue;
				return v.startsWith("#") ? Integer.parseInt(v.substring(1), 16) : Integer.parseInt(v);
			}

			int tag() {
				Integer t = TAGS.get(tag);
				if (t == null)
					throw new IllegalArgumentException("unknown widget tag " + tag);
				return t;
			}
		}

		static byte[] layout(String text) throws IOException {
			List<Node> top = new ArrayList<Node>();
			List<Node> stack = new ArrayList<Node>();
			List<Integer> depths = new ArrayList<Integer>();
			String kind = null;
			int nextId = 1;
			for (String raw : text.split("\n")) {
				String line = raw.replace("\t", "  ");
				String trimmed = line.trim();
				if (trimmed.length() == 0 || trimmed.startsWith("#"))
					continue;
				if (kind == null) {
					kind = trimmed;
					continue;
				}
				int depth = line.length() - line.replaceAll("^ +", "").length();
				String[] words = words(trimmed);
				Node node = new Node();
				node.tag = words[0];
				for (int i = 1; i < words.length; i++) {
					int eq = words[i].indexOf('=');
					String key = eq < 0 ? words[i] : words[i].substring(0, eq);
					node.attrs.put(key.equals("on") ? "on\n" + i : key, eq < 0 ? "" : words[i].substring(eq + 1));
				}
				if (!node.attrs.containsKey("id") && !kind.equals("library") && !node.tag.equals("image"))
					node.attrs.put("id", String.valueOf(nextId++));
				while (!depths.isEmpty() && depths.get(depths.size() - 1) >= depth) {
					depths.remove(depths.size() - 1);
					stack.remove(stack.size() - 1);
				}
				if (stack.isEmpty())
					top.add(node);
				else
					stack.get(stack.size() - 1).children.add(node);
				stack.add(node);
				depths.add(depth);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if ("library".equals(kind)) {
				library(out, top);
				return bytes.toByteArray();
			}
			List<Node[]> effects = new ArrayList<Node[]>();
			for (Node n : top)
				effects(n, n, effects);
			out.writeInt(0);
			out.writeInt(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(top.size());
			for (Node n : top) {
				out.writeByte(n.tag());
				state(out, n);
			}
			// the transitions: the top-level widget's id, the id of its child that has it (or -1),
			// the type (1: SlideTransition), the name and the data
			out.writeByte(effects.size());
			for (Node[] e : effects) {
				out.writeShort(e[0].num("id", 0));
				out.writeShort(e[1] == e[0] ? -1 : e[1].num("id", 0));
				out.writeByte(1);
				out.writeUTF(e[2].get("name", ""));
				out.writeUTF(e[2].get("slide", ""));
			}
			out.writeInt(0);
			return bytes.toByteArray();
		}

		/** Takes the "effect" lines out of n and its children: {top-level widget, parent, effect}. */
		static void effects(Node top, Node n, List<Node[]> effects) {
			for (Iterator<Node> i = n.children.iterator(); i.hasNext();) {
				Node c = i.next();
				if (c.tag.equals("effect")) {
					effects.add(new Node[] { top, n, c });
					i.remove();
				} else
					effects(top, c, effects);
			}
		}

		static void optional(DataOutputStream out, String value) throws IOException {
			out.writeBoolean(value != null);
			if (value != null)
				out.writeUTF(value);
		}

		static void name(DataOutputStream out, Node n) throws IOException {
			optional(out, n.attrs.get("name"));
		}

		/** The layout fields: top-left anchor, offsets and sizes in pixels or 1/1024 of the parent. */
		static void box(DataOutputStream out, Node n) throws IOException {
			String[] box = n.get("box", "0,0,100%,100%").split(",");
			out.writeByte(20);
			out.writeByte(0);
			out.writeByte(unit(box[0]));
			out.writeShort(value(box[0]));
			out.writeByte(unit(box[2]));
			out.writeShort(value(box[2]));
			out.writeByte(0);
			out.writeByte(unit(box[1]));
			out.writeShort(value(box[1]));
			out.writeByte(unit(box[3]));
			out.writeShort(value(box[3]));
		}

		static int unit(String v) {
			return v.endsWith("%") ? 1 : 0;
		}

		static int value(String v) {
			return v.endsWith("%") ? (int) (Double.parseDouble(v.substring(0, v.length() - 1)) * 1024 / 100) : Integer.parseInt(v);
		}

		/**
		 * A popup fills the page it is shown on (PopupBox.layoutRelativeTo) and reads no box of its
		 * own, so its box becomes its first child, a filled frame (FrameBorder, tag 14), and its
		 * children's boxes are moved into that box (pixels inside a box in % are counted on a page
		 * of 320 by 480).
		 */
		static void framed(DataOutputStream out, Node n) throws IOException {
			String[] p = n.attrs.get("box").split(",");
			out.writeByte(n.children.size() + 1);
			out.writeByte(14);
			fill(out, n.num("color", 0x18284A));
			Node frame = new Node();
			frame.attrs.put("box", n.attrs.get("box"));
			base(out, frame);
			for (Node c : n.children) {
				String[] b = c.get("box", "0,0,100%,100%").split(",");
				c.attrs.put("box", inside(p[0], p[2], b[0], 320) + "," + inside(p[1], p[3], b[1], 480) + ","
						+ inside("0", p[2], b[2], 320) + "," + inside("0", p[3], b[3], 480));
				out.writeByte(c.tag());
				state(out, c);
			}
		}

		/** FrameBorder.readState of a filled box: one pass of its colour, no outline colour. */
		static void fill(DataOutputStream out, int color) throws IOException {
			out.writeBoolean(true);
			out.writeShort(1);
			out.writeInt(color);
			out.writeBoolean(false);
			out.writeShort(0);
			out.writeShort(0);
		}

		/** The offset (or size, with offset "0") v inside a box at o of size s, on a page of ref pixels. */
		static String inside(String o, String s, String v, int ref) {
			double pct = 0, px = 0;
			boolean percent = o.endsWith("%") || v.endsWith("%") && s.endsWith("%");
			double sv = Double.parseDouble(s.replace("%", "")), vv = Double.parseDouble(v.replace("%", ""));
			if (o.endsWith("%"))
				pct += Double.parseDouble(o.replace("%", ""));
			else
				px += Integer.parseInt(o);
			if (!v.endsWith("%"))
				px += vv;
			else if (s.endsWith("%"))
				pct += vv * sv / 100;
			else
				px += vv * sv / 100;
			return percent ? (pct + px * 100 / ref) + "%" : String.valueOf(Math.round(px));
		}

		/** Widget.readState: id, name, no reserved bytes, the box, the handlers, visibility. */
		static void base(DataOutputStream out, Node n) throws IOException {
			out.writeByte(n.num("id", 0));
			name(out, n);
			out.writeByte(0);
			box(out, n);
			List<String> on = new ArrayList<String>();
			for (Map.Entry<String, String> e : n.attrs.entrySet())
				if (e.getKey().equals("on") || e.getKey().startsWith("on\n"))
					on.add(e.getValue());
			out.writeByte(on.size());
			for (String handler : on) {
				int colon = handler.indexOf(':');
				out.writeInt(Integer.parseInt(handler.substring(0, colon)));
				out.writeUTF(handler.substring(colon + 1));
			}
			out.writeByte(n.attrs.containsKey("hidden") ? 0 : 1);
		}

		static void children(DataOutputStream out, Node n) throws IOException {
			out.writeByte(n.children.size());
			for (Node c : n.children) {
				out.writeByte(c.tag());
				state(out, c);
			}
		}

		static void text(DataOutputStream out, Node n) throws IOException {
			out.writeByte(0);
			out.writeByte(0);
			out.writeByte(n.num("size", 1));
			out.writeByte(0);
			out.writeByte(n.num("align", 20));
			out.writeUTF(n.get("text", ""));
			out.writeInt(n.num("color", 0xFFFFFF));
			out.writeInt(-1);
			out.writeUTF("");
		}

		/** One widget of a layout, in its class's readState order. */
		static void state(DataOutputStream out, Node n) throws IOException {
			switch (n.tag) {
			case "menu":
			case "popup":
				out.writeByte(0);
				out.writeByte(n.num("soft1", -1));
				out.writeByte(n.num("soft2", -1));
				out.writeByte(n.num("soft3", -1));
				out.writeByte(n.num("id", 0));
				name(out, n);
				if (n.tag.equals("popup") && n.attrs.containsKey("box"))
					framed(out, n);
				else
					children(out, n);
				return;
			case "window":
				out.writeByte(0);
				out.writeBoolean(true);
				out.writeBoolean(true);
				base(out, n);
				children(out, n);
				return;
			case "action":
				out.writeShort(n.num("template", -1));
				base(out, n);
				return;
			case "item":
			case "toggle":
				out.writeShort(n.num("template", n.tag.equals("toggle") ? 155 : -1)); // 155: the library's toggle
				optional(out, n.attrs.get("label"));
				optional(out, n.attrs.get("focus"));
				optional(out, n.attrs.get("blur"));
				optional(out, n.attrs.get("action"));
				out.writeByte(n.num(n.tag.equals("item") ? "selected" : "group", n.tag.equals("item") ? 0 : -1));
				base(out, n);
				return;
			case "panel": // Panel.readState: as an item's, with no nested content
				out.writeShort(n.num("template", -1));
				optional(out, n.attrs.get("label"));
				optional(out, n.attrs.get("action"));
				out.writeByte(0);
				base(out, n);
				out.writeByte(0);
				return;
			case "edit":
				out.writeShort(n.num("template", -1));
				optional(out, n.attrs.get("label"));
				base(out, n);
				return;
			case "field":
				out.writeShort(n.num("template", -1));
				out.writeInt(n.num("flags", 0));
				out.writeInt(n.num("max", 16));
				optional(out, n.attrs.get("commit"));
				out.writeUTF(n.get("title", ""));
				out.writeUTF(n.get("message", ""));
				optional(out, n.attrs.get("label"));
				base(out, n);
				return;
			case "text":
				text(out, n);
				base(out, n);
				return;
			case "textarea":
				out.writeBoolean(false); // not preformatted
				text(out, n);
				base(out, n);
				return;
			case "rect":
				fill(out, n.num("color", 0x18284A));
				base(out, n);
				return;
			case "gauge":
				out.writeShort(n.num("template", -1));
				optional(out, n.attrs.get("label"));
				optional(out, n.attrs.get("focus"));
				optional(out, n.attrs.get("blur"));
				optional(out, n.attrs.get("bind"));
				base(out, n);
				return;
			case "sprite":
				out.writeShort(n.num("image", -1));
				out.writeByte(0);
				out.writeByte(20);
				base(out, n);
				return;
			case "content":
				out.writeByte(0);
				out.writeUTF(n.get("anim", ""));
				out.writeByte(20);
				base(out, n);
				return;
			case "tab": {
				// TabItem.readState: the page, its button (a face template, its fields, its
				// label), the commands run on showing and hiding the page, the page's children
				base(out, n);
				out.writeShort(n.num("face", 153));
				Node button = new Node();
				if (n.attrs.containsKey("button"))
					button.attrs.put("name", n.attrs.get("button"));
				button.attrs.put("box", n.get("bbox", "0,0,45,22"));
				base(out, button);
				optional(out, n.attrs.get("label"));
				optional(out, n.attrs.get("action"));
				optional(out, n.attrs.get("leave"));
				children(out, n);
				return;
			}
			case "tabs":
			case "list":
			case "group":
				out.writeShort(n.num("template", -1));
				optional(out, n.attrs.get("focus"));
				optional(out, n.attrs.get("blur"));
				optional(out, n.attrs.get("action"));
				out.writeByte(0);
				base(out, n);
				children(out, n);
				return;
			case "scroll":
				out.writeShort(n.num("template", -1));
				out.writeByte(n.children.isEmpty() ? -1 : n.children.get(0).tag());
				out.writeBoolean(false);
				base(out, n);
				if (!n.children.isEmpty()) {
					out.writeByte(n.children.get(0).tag());
					state(out, n.children.get(0));
				}
				return;
			case "label":
				out.writeShort(n.num("template", -1));
				out.writeByte(0);
				optional(out, n.attrs.get("focus"));
				optional(out, n.attrs.get("blur"));
				optional(out, n.attrs.get("action"));
				optional(out, n.attrs.get("label"));
				for (int i = 0; i < 4; i++)
					out.writeByte(-1); // no neighbours
				base(out, n);
				return;
			case "widget":
			default:
				base(out, n);
				return;
			}
		}

		/** Widget.readProperties: name, no reserved bytes, the box. */
		static void properties(DataOutputStream out, Node n) throws IOException {
			switch (n.tag) {
			case "textarea":
				out.writeBoolean(false);
			case "text":
				text(out, n);
				break;
			case "sprite":
				out.writeShort(n.num("image", -1));
				out.writeByte(0);
				out.writeByte(20);
				break;
			case "item":
			case "list":
			case "edit":
			case "scroll":
			case "toggle":
				out.writeShort(n.num("template", -1));
				break;
			case "field":
				out.writeInt(n.num("flags", 0));
				out.writeInt(n.num("max", 16));
				optional(out, n.attrs.get("label"));
				break;
			case "label": // LabelBox.readProperties: a button of a row keeps its action and label
				out.writeShort(n.num("template", -1));
				optional(out, n.attrs.get("action"));
				optional(out, n.attrs.get("blur"));
				optional(out, n.attrs.get("focus"));
				optional(out, n.attrs.get("label"));
				break;
			default:
				break;
			}
			name(out, n);
			out.writeByte(0);
			box(out, n);
		}

		/** Widget.readFrom: short id, name, no reserved bytes, the children by readProperties. */
		static void from(DataOutputStream out, Node n, List<Node> children) throws IOException {
			out.writeShort(n.num("id", 0));
			name(out, n);
			out.writeByte(0);
			out.writeByte(children.size());
			for (Node c : children) {
				out.writeByte(c.tag());
				properties(out, c);
			}
		}

		/** The widget library: images, sprites, then templates in their classes' readFrom order. */
		static void library(DataOutputStream out, List<Node> top) throws IOException {
			List<String> images = new ArrayList<String>();
			List<Node> sprites = new ArrayList<Node>(), widgets = new ArrayList<Node>();
			for (Node n : top) {
				if (n.tag.equals("image"))
					images.add(n.attrs.keySet().iterator().next());
				else if (n.tag.equals("sprite"))
					sprites.add(n);
				else
					widgets.add(n);
				if (n.attrs.containsKey("chosen")) {
					// the row's face while it is chosen (chosen=ID): the sprite 5 behind the row's own children
					Node face = new Node(), back = new Node();
					face.tag = "item";
					face.attrs.put("id", n.attrs.get("chosen"));
					face.attrs.put("box", n.get("box", "0,0,100%,100%"));
					back.tag = "sprite";
					back.attrs.put("image", "5");
					back.attrs.put("box", "0,0,100%,100%");
					face.children.add(back);
					face.children.addAll(n.children);
					widgets.add(face);
				}
			}
			out.writeInt(0);
			out.writeByte(0);
			out.writeByte(0);
			out.writeShort(images.size());
			for (String image : images)
				out.writeUTF(image);
			out.writeShort(sprites.size());
			for (Node s : sprites) {
				String[] box = s.get("box", "0,0,0,0").split(",");
				out.writeShort(s.num("id", 0));
				for (String v : box)
					out.writeShort(Integer.parseInt(v));
				out.writeShort(images.indexOf(s.get("image", "")));
			}
			out.writeShort(widgets.size());
			for (Node n : widgets) {
				out.writeByte(n.tag());
				switch (n.tag) {
				case "item":
				case "toggle":
				case "label":
					// no images for focus, selection or disabled; an item marked "select" toggles its selection
					// (a label with select=ID, a tab folder's button face, has that face while its page is shown)
					out.writeBoolean(n.attrs.containsKey("select") || n.attrs.containsKey("chosen"));
					if (!n.tag.equals("item") && n.attrs.containsKey("select")) {
						// a toggle (or label) with select=ID: that template is its face while selected (LabelBox.readFrom)
						for (int face : new int[] { -1, n.num("select", -1), -1, n.num("select", -1) })
							out.writeShort(face);
						out.writeBoolean(true); // toggles
						out.writeBoolean(true); // enabled (ActionWidget.readFrom)
						from(out, n, n.children);
						if (n.tag.equals("toggle"))
							out.writeBoolean(false); // not checked (Toggle.readFrom)
						break;
					}
					if (n.tag.equals("item") && (n.attrs.containsKey("select") || n.attrs.containsKey("chosen"))) {
						boolean tab = !n.get("select", "").isEmpty();
						out.writeShort(n.num("chosen", -1)); // its face while it has the focus (FocusableItem.readFrom)
						out.writeShort(tab ? n.num("select", -1) : -1); // its face while selected
						out.writeShort(-1);
						out.writeBoolean(n.attrs.containsKey("select")); // toggles
						// enabled (ActionWidget.readFrom); a tab is not, so that a tap makes it the one
						// chosen item of its list (FocusableItem.fireAction)
						out.writeBoolean(!tab);
					}
					from(out, n, n.children);
					break;
				case "edit":
				case "field":
					out.writeBoolean(false);
					from(out, n, n.children);
					break;
				case "action":
				case "window":
				case "popup":
					out.writeBoolean(true);
					from(out, n, n.children);
					break;
				case "list":
				case "group": {
					out.writeByte(n.num("mode", 1)); // 1 one column, 0 one row, 2 wrapping rows (LayoutPanel)
					int margin = n.num("margin", 2), gap = n.num("gap", 2);
					int[] values = { margin, margin, margin, margin, gap, 0, 0 };
					for (int v : values) {
						out.writeByte(0);
						out.writeShort(v);
					}
					String[] cell = n.get("cell", "0,0").split(",");
					for (String v : cell) {
						out.writeByte(unit(v));
						out.writeShort(value(v));
					}
					out.writeShort(n.num("root", -1));
					out.writeByte(20);
					from(out, n, n.children);
					break;
				}
				case "scroll": {
					Node content = n.children.isEmpty() ? null : n.children.get(0);
					out.writeByte(0);
					out.writeByte(content != null ? 0 : -1);
					out.writeByte(-1);
					out.writeByte(0); // vertical
					from(out, n, new ArrayList<Node>());
					if (content != null) {
						out.writeByte(content.tag());
						properties(out, content);
					}
					break;
				}
				case "gauge": {
					// SliderBox.readFrom: a thumb follows, no enabled flag, the base, the thumb's
					// least length and the thumb (its first child, else a plain widget)
					Node thumb = n.children.isEmpty() ? new Node() : n.children.get(0);
					if (thumb.tag == null)
						thumb.tag = "widget";
					out.writeByte(0);
					out.writeBoolean(false);
					from(out, n, new ArrayList<Node>());
					out.writeShort(n.num("thumb", 4));
					out.writeByte(thumb.tag());
					properties(out, thumb);
					break;
				}
				default:
					from(out, n, n.children);
					break;
				}
			}
		}
	}
}
