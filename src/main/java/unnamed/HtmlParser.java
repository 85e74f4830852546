/*
 * Reads the whole stream into memory, decodes it with the given charset, then scans it once left
 * to right. Runs of text between tags go to onText, and each bracketed tag becomes an open or
 * close event. Attribute values and text both pass through decode for entities. Events are
 * bracketed by onLineBreak first and onBlockEnd last.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the small HTML subset of rich text (b, i, u, br, a, img, anmt, sp ...) and reports it to
 * an HtmlTagListener. A tag left open at the end of the text is dropped.
 */
final class HtmlParser {

	private HtmlParser() {
	}

	static void parse(InputStream in, String encoding, HtmlTagListener listener) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		// Copies 512-byte reads until end of stream; the whole input must fit in memory.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		String doc = new String(bytes.toByteArray(), encoding);

		listener.onLineBreak();
		int length = doc.length();
		int pos = 0;
		while (pos < length) {
			int open = doc.indexOf('<', pos);
			if (open == -1) {
				// With no further '<', the rest of the document is emitted as trailing text.
				open = length;
			}
			if (open > pos) {
				listener.onText(decode(doc.substring(pos, open)));
			}
			if (open == length) {
				break;
			}
			int close = doc.indexOf('>', open + 1);
			if (close == -1) {
				// A '<' with no later '>' ends parsing, and the text from that '<' onward is not
				// reported.
				break;
			}
			String tag = doc.substring(open + 1, close).trim();
			pos = close + 1;
			if (tag.length() == 0) {
				continue;
			}
			if (tag.charAt(0) == '/') {
				listener.onTagClose(tag.substring(1).trim());
				continue;
			}
			// For "<br/>" the slash is cut and a close event follows the open.
			boolean empty = tag.endsWith("/");
			if (empty) {
				tag = tag.substring(0, tag.length() - 1);
			}
			int nameEnd = 0;
			while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))) {
				nameEnd++;
			}
			String name = tag.substring(0, nameEnd);
			listener.onTagOpen(name, readAttributes(tag, nameEnd));
			if (empty) {
				listener.onTagClose(name);
			}
		}
		listener.onBlockEnd();
	}

	/**
	 * Reads {@code key="value"}, {@code key='value'} and {@code key=value} pairs; a key with no
	 * value gets an empty String.
	 */
	private static Hashtable readAttributes(String tag, int pos) {
		Hashtable attributes = new Hashtable();
		int length = tag.length();
		while (pos < length) {
			while (pos < length && Character.isWhitespace(tag.charAt(pos))) {
				pos++;
			}
			int keyStart = pos;
			while (pos < length && tag.charAt(pos) != '=' && !Character.isWhitespace(tag.charAt(pos))) {
				pos++;
			}
			// No key characters here (for example a stray '=') stops attribute reading.
			if (pos == keyStart) {
				break;
			}
			String key = tag.substring(keyStart, pos);
			while (pos < length && Character.isWhitespace(tag.charAt(pos))) {
				pos++;
			}
			String value = "";
			// Only a key followed by '=' takes a value; otherwise the value stays empty.
			if (pos < length && tag.charAt(pos) == '=') {
				pos++;
				while (pos < length && Character.isWhitespace(tag.charAt(pos))) {
					pos++;
				}
				if (pos < length && (tag.charAt(pos) == '"' || tag.charAt(pos) == '\'')) {
					char quote = tag.charAt(pos);
					int end = tag.indexOf(quote, pos + 1);
					// With an unclosed quote, the value runs to the end of the tag and pos passes
					// length, ending the loop.
					if (end == -1) {
						end = length;
					}
					value = tag.substring(pos + 1, end);
					pos = end + 1;
				} else {
					int valueStart = pos;
					while (pos < length && !Character.isWhitespace(tag.charAt(pos))) {
						pos++;
					}
					value = tag.substring(valueStart, pos);
				}
			}
			attributes.put(key, decode(value));
		}
		return attributes;
	}

	/**
	 * Decodes &amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;nbsp; and numeric entities; any
	 * other &amp; is kept as it is.
	 */
	private static String decode(String text) {
		int amp = text.indexOf('&');
		if (amp == -1) {
			return text;
		}
		StringBuffer out = new StringBuffer(text.length());
		int pos = 0;
		while (amp != -1) {
			int semi = text.indexOf(';', amp);
			// The name runs to the next ';' anywhere later, so "a & b;" looks up " b", finds
			// nothing, and keeps the '&'.
			String entity = semi == -1 ? null : text.substring(amp + 1, semi);
			String value = null;
			if (entity != null) {
				if ("lt".equals(entity)) {
					value = "<";
				} else if ("gt".equals(entity)) {
					value = ">";
				} else if ("amp".equals(entity)) {
					value = "&";
				} else if ("quot".equals(entity)) {
					value = "\"";
				} else if ("apos".equals(entity)) {
					value = "'";
				} else if ("nbsp".equals(entity)) {
					value = " ";
				} else if (entity.length() > 1 && entity.charAt(0) == '#') {
					try {
						int code = entity.charAt(1) == 'x' || entity.charAt(1) == 'X'
								? Integer.parseInt(entity.substring(2), 16)
								: Integer.parseInt(entity.substring(1));
						value = String.valueOf((char) code);
					} catch (NumberFormatException e) {
						value = null;
					}
				}
			}
			out.append(text.substring(pos, amp));
			if (value != null) {
				out.append(value);
				pos = semi + 1;
			} else {
				out.append('&');
				// An unknown entity keeps the '&' and resumes right after it, so its name is
				// copied as plain text.
				pos = amp + 1;
			}
			amp = text.indexOf('&', pos);
		}
		out.append(text.substring(pos));
		return out.toString();
	}
}
