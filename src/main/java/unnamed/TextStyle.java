/*
 * Immutable style value built only through get or getDefault, with widths and height supplied by
 * FontCache. get caches one instance per sum of its three arguments.
 */
package unnamed;

import java.util.Hashtable;

public final class TextStyle {

	private int ascent;
	private int descent;
	private int size;
	private static final TextStyle DEFAULT = new TextStyle(0, 0, 0);
	private static TextStyle[] PRESETS;


	static {
		PRESETS = new TextStyle[]{TextStyle.DEFAULT, TextStyle.DEFAULT};
	}
	/**
	 * The cache is keyed only by the Integer sum, so get(32, 0, 0) followed by get(0, 32, 0)
	 * returns the style built first both times.
	 */
	private static final Hashtable cache = new Hashtable();

	public static TextStyle getDefault() {
		return TextStyle.DEFAULT;
	}

	public static TextStyle get(int ascent, int descent, int size) {
		TextStyle textStyle;
		Integer dontKnow = descent + size + ascent;
		textStyle = (TextStyle)TextStyle.cache.get(dontKnow);
		if(textStyle == null) {
			textStyle = new TextStyle(ascent, descent, size);
			TextStyle.cache.put(dontKnow, textStyle);
		}
		return textStyle;
	}

	public final int charWidth(char data) {
		return FontCache.charWidth(this, data);
	}

	public final int stringWidth(String data) {
		return FontCache.stringWidth(this, data);
	}

	/**
	 * The offset and length arguments are passed on to the measurer.
	 */
	public final int charsWidth(char[] data, int offsetTwo, int lengthTwo) {
		return FontCache.charsWidth(this, data, offsetTwo, lengthTwo);
	}

	public final int getAscent() {
		return this.ascent;
	}

	public final int getDescent() {
		return this.descent;
	}

	public final int getHeight() {
		return FontCache.getFontMetrics(this);
	}

	public final int getSize() {
		return this.size;
	}

	@Override
	public final int hashCode() {
		// Returns the sum of the three fields, which matches the cache key. equals is not
		// overridden, so equal sums do not make two styles equal.
		return this.ascent + this.descent + this.size;
	}

	private TextStyle(int ascent, int descent, int size) {
		// The first argument must be 0, 32, 64 or 128; any other value throws
		// IllegalArgumentException.
		if (ascent != 0 && ascent != 32 && ascent != 64 && ascent != 128)
			throw new IllegalArgumentException();
		else if (this.descent != 0 && (this.descent&1) == 0 && (this.descent&2) == 0 && (this.descent&4) == 0)
			throw new IllegalArgumentException();
		// FontCache and TextWidget read the face by getSize, the style by getAscent and the size
		// code by getDescent.
		this.size = ascent;
		this.ascent = descent;
		this.descent = size;
	}
}
