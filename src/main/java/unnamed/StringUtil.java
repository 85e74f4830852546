package unnamed;

import java.util.Calendar;
import java.util.Vector;

/**
 * String helpers: splitting and joining, "{n}" message formats, date patterns and the rich-text
 * tags that TextReflow reads.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Splits at every separator; empty pieces are kept, so split(join(a, "|"), '|') gives a back.
	 */
	public static String[] split(String text, char separator) {
		return splitAny(text, String.valueOf(separator));
	}

	/**
	 * Splits at every character that appears in separators; empty pieces are kept.
	 */
	public static String[] splitAny(String text, String separators) {
		Vector pieces = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (separators.indexOf(text.charAt(i)) != -1) {
				pieces.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	public static String join(Object[] values, String separator) {
		if (values == null) {
			return "null";
		}
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				out.append(separator);
			}
			out.append(values[i]);
		}
		return out.toString();
	}

	public static String join(Object[] values) {
		return join(values, ",");
	}

	/**
	 * Puts args[n] in place of each "{n}"; a placeholder with no argument is left as it is.
	 */
	public static String format(String pattern, Object[] args) {
		StringBuffer out = new StringBuffer();
		int pos = 0;
		int open = pattern.indexOf('{');
		while (open != -1) {
			int close = pattern.indexOf('}', open);
			if (close == -1) {
				break;
			}
			int index = -1;
			try {
				index = Integer.parseInt(pattern.substring(open + 1, close));
			} catch (NumberFormatException e) {
			}
			if (args != null && index >= 0 && index < args.length) {
				out.append(pattern.substring(pos, open)).append(args[index]);
				pos = close + 1;
			}
			open = pattern.indexOf('{', open + 1);
		}
		return out.append(pattern.substring(pos)).toString();
	}

	private static final String[] DATE_FIELDS = { "yyyy", "MM", "dd", "HH", "mm", "ss", "ms" };

	/**
	 * Formats a time in milliseconds with the fields yyyy, MM, dd, HH, mm, ss and ms
	 * (milliseconds), for example "yyyy-MM-dd HH:mm"; other characters are copied.
	 */
	public static String format(String pattern, long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int[] values = {
			calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
			calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
			calendar.get(Calendar.MILLISECOND)
		};
		StringBuffer out = new StringBuffer();
		int pos = 0;
		next: while (pos < pattern.length()) {
			for (int f = 0; f < DATE_FIELDS.length; f++) {
				if (pattern.startsWith(DATE_FIELDS[f], pos)) {
					String digits = String.valueOf(values[f]);
					// milliseconds take three digits, so 5 ms reads 005 and not 05
					for (int pad = (f == 6 ? 3 : DATE_FIELDS[f].length()) - digits.length(); pad > 0; pad--) {
						out.append('0');
					}
					out.append(digits);
					pos += DATE_FIELDS[f].length();
					continue next;
				}
			}
			out.append(pattern.charAt(pos++));
		}
		return out.toString();
	}

	/**
	 * Replaces every occurrence of from.
	 */
	public static String replace(String text, String from, String to) {
		StringBuffer out = new StringBuffer();
		int pos = 0;
		for (int found = text.indexOf(from); found != -1; found = text.indexOf(from, pos)) {
			out.append(text.substring(pos, found)).append(to);
			pos = found + from.length();
		}
		return out.append(text.substring(pos)).toString();
	}

	/**
	 * Builds {@code <tag k1="v1" ...>text</tag>} from the pairs k1, v1, k2, v2...; a null text
	 * gives the empty element {@code <tag k1="v1"/>}.
	 */
	public static String wrapTag(String text, String tag, String[] attributes) {
		StringBuffer out = new StringBuffer("<").append(tag);
		if (attributes != null) {
			for (int i = 0; i + 1 < attributes.length; i += 2) {
				out.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]).append('"');
			}
		}
		if (text == null) {
			return out.append("/>").toString();
		}
		return out.append('>').append(text).append("</").append(tag).append('>').toString();
	}
}
