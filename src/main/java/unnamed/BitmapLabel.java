/*
 * Draws a text string at the label's position, using the platform font when no font image is set
 * and otherwise copying each character from a one-row strip of equal-width cells in fontImage.
 * charIndex maps each character to its cell number. layoutChildren positions the text by the
 * anchor before painting.
 */
package unnamed;

import java.util.Hashtable;

public class BitmapLabel
  extends Widget
{
  private Image fontImage;
  private String text;
  private int charWidth;
  private int charHeight;
  
  public BitmapLabel()
  {
    super(8);
  }
  
  protected final void paintChildren(Graphics g)
  {
    if (this.text != null)
    {
      String text = this.text;
      int x = this.x;
      int y = this.y;
      if (this.fontImage == null)
      {
        g.drawString(text, x, y, 0);
      }
      else
      {
        for (int si = 0; si < text.length(); si++)
        {
          int srcX = ((Integer)this.charIndex.get(new Character(text.charAt(si)))).intValue();
          int dstX = x + this.charWidth * si;
          // Cell n starts at charWidth*n in the image. With charWidth 6, a character in cell 3 is
          // copied from x=18 and, as the third character (si 2), drawn at x+12.
          ImageRenderer.drawImageTransformed(g, this.fontImage, this.charWidth * srcX, 0, this.charWidth, this.charHeight, 0, dstX, y, 0);
        }
      }
    }
  }
  
  public final Widget addChild(Widget child)
  {
    return null;
  }
  
  public final void layoutChildren()
  {
    int x = 0;
    int y = 0;
    Anchor anchor = this.anchor;
    if (anchor != null)
    {
      // Text width is charWidth times the length. With no text, the width of one cell is used.
      x += anchor.computeX(getWidth(), this.text == null ? this.charWidth : this.charWidth * this.text.length());
      y += anchor.computeY(getHeight(), this.charHeight);
    }
    setPosition(x, y);
    markClean();
  }
  
  protected Hashtable charIndex = null;
}
