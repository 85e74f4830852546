/*
 * Measures text for a TextStyle through a TextMeasurer that getEntry builds once per style and
 * keeps in a static cache. getEntry decodes the style: size picks the typeface, ascent bits pick
 * bold, italic and underline, and descent picks the pixel size.
 */
package unnamed;

import android.graphics.Typeface;

import java.util.HashMap;

public final class FontCache
{
    /**
     * Read only when an entry is first built, so changing these later leaves cached styles at
     * their old size.
     */
    public static int defaultSmallSize = 16;
    public static int defaultMediumSize = 18;
    public static int defaultLargeSize = 20;
    private static final HashMap<TextStyle, TextMeasurer> cache = new HashMap<>();

    public static int charWidth(TextStyle style, char ch) {
        return getEntry(style).measureChar(ch);
    }

    /**
     * measureText widths are truncated toward zero by the int cast.
     */
    public static int stringWidth(TextStyle style, String text) {
        return (int) getEntry(style).paint.measureText(text);
    }

    public static int charsWidth(TextStyle style, char[] data, int off, int len) {
        return (int) getEntry(style).paint.measureText(data, off, len);
    }

    /**
     * Example: size 0, ascent 3 and descent 16 give a bold italic sans-serif face at
     * defaultLargeSize, 20, without underline. Size 128 takes descent itself as the pixel size;
     * any other descent outside 0, 8 and 16 leaves the size at 0.
     */
    static TextMeasurer getEntry(TextStyle style) {
        TextMeasurer entry = cache.get(style);
        if (entry == null) {
            boolean underline;
            int styleFlags = 0;
            int fontSize = 0;
            Typeface face = Typeface.SANS_SERIF;
            if (style.getSize() == 0) {
                face = Typeface.SANS_SERIF;
            } else if (style.getSize() == 32) {
                face = Typeface.MONOSPACE;
            } else if (style.getSize() == 64) {
                face = Typeface.SANS_SERIF;
            }
            style.getAscent();
            if ((style.getAscent() & 1) != 0) {
                styleFlags = 0 | 1;
            }
            if ((style.getAscent() & 2) != 0) {
                styleFlags |= 2;
            }
            underline = ((style.getAscent() & 4) != 0);
            if (style.getSize() == 128) {
                fontSize = style.getDescent();
            } else if (style.getDescent() == 8) {
                fontSize = defaultSmallSize;
            } else if (style.getDescent() == 0) {
                fontSize = defaultMediumSize;
            } else if (style.getDescent() == 16) {
                fontSize = defaultLargeSize;
            }
            entry = new TextMeasurer(Typeface.create(face, styleFlags), fontSize, underline);
            cache.put(style, entry);
        }
        return entry;
    }

    public static int getFontMetrics(TextStyle textStyle) {
        TextMeasurer entry = getEntry(textStyle);
        // Fills the entry's shared metrics object and returns the recommended line spacing Paint
        // reports.
        return entry.paint.getFontMetricsInt(entry.metrics);
    }
}
