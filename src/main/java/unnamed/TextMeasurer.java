/*
 * Wraps an anti-aliased Android Paint set to a typeface, size and underline, caches its integer
 * font metrics once, and measures single characters through a reused one-element buffer.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class TextMeasurer
{
  public final Paint paint = new Paint(1);
  private final char[] charBuffer = new char[1];
  public Paint.FontMetricsInt metrics;
  
  public TextMeasurer(Typeface typeface, int textSize, boolean underlined)
  {
    paint.setTypeface(typeface);
    paint.setTextSize(textSize);
    paint.setUnderlineText(underlined);
    metrics = paint.getFontMetricsInt();
    String text = "ascent:" + metrics.ascent + "_descent:" + metrics.descent + " top:" + metrics.top + "_bottom:" +
                  metrics.bottom + " leading:" + metrics.leading;
  }
  
  public final int measureChar(char c)
  {
    charBuffer[0] = c;
    // The float width is truncated, so 6.7 becomes 6.
    return (int)paint.measureText(charBuffer, 0, 1);
  }
}
