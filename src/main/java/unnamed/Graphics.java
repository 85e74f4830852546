package unnamed;

/**
 * 2D methods used for rendering
 */
public class Graphics {

  /**
   * Accumulated origin offset changed by translate; this base class never resets it.
   */
  protected int translateX, translateY;


  /**
   * Moves the <i>x</i> and <i>y</i> origin by <code>(x, y)</code>.
   * NOTE: The effect of this method accumulates from call to call.
   * In other words, <code>translate(x1, y1)<code> followed
   * by <code>translate(x2, y2)<code> is equivalent to the single
   * method call <code>translate(x1+x2, y1+y2)<code>.
   *
   * @param x the x offset added to the translation origin
   * @param y the y offset added to the translation origin
   */
  public void translate(int x, int y) {
   translateX += x;
   translateY += y;

 }

  private int color;
 public final int getColor() { return this.color; }
 public final int getTranslateX() { return this.translateX;}
 public final int getTranslateY() { return this.translateY;}
  /**
   * Sets the current color value.
   *
   * @param color the new color
   * @see #getColor()
   */

  public void setColor(int color) {
  	this.color = color;
  }

  /**
   * Does nothing in this class and never reports unsupported use.
   */
  public void replaceClip(int x, int y, int w, int h) { }

  /**
   * Shared scratch buffer used by drawChar, so concurrent calls from several threads would
   * overwrite each other's character.
   */
  private static final StringBuffer buffer = new StringBuffer();
  /**
   * Passes the caller's anchor to drawString.
   */
  public final void drawChar(char c, int x, int y, int anchor) {
  	buffer.delete(0, buffer.length());
  	buffer.append(c);
  	drawString(buffer.toString(), x, y, anchor);
  }

  /**
   * Sets the current clip rectangle; does nothing in this class.
   * @param x the x coordinate of the new clip rectangle
   * @param y the y coordinate of the new clip rectangle
   * @param width the width of the new clip rectangle
   * @param height the height of the new clip rectangle
   */
  public void setClip(int x, int y, int width, int height) { }

  /**
   * Like the other unsupported operations here, this logs a stack trace and returns without
   * throwing, so the caller keeps running.
   */
  public void setStrokeStyle(int s) {
   unsupported();
  }

  public void fillRect(int x, int y, int w, int h) {
  	unsupported();
  }

  /** 
   * Returns the x offset of the current clipping area; -1 in this class.
   *  @return x offset of current clipping area.
   */
  public int getClipX() { return -1; }

 public void drawRect(int x, int y, int w, int h) {
   unsupported();
  }

  /** 
   * Returns the y offset of the current clipping area; -1 in this class.
   * @return y offset of current clipping area.
   */
  public int getClipY() { return -1; }

  /** 
   * Returns the width of the current clipping area; -1 in this class.
   * @return width of the current clipping area.
   */
  public int getClipWidth() { return -1; }

  /** 
   * Returns the height of the current clipping area; -1 in this class.
   * @return height of current clipping area.
   */
  public int getClipHeight() { return -1; }

  /**
   * Draws the outline of a rounded rectangle with the given arc width and height.
   */
  public void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
   unsupported();
  }

  /**
   * Fills the whole clip area with the given color.
   */
  public void clear(int color) {
   unsupported();
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
   unsupported();
  }

  /** 
   * Sets the current font.
   * 
   * @param font the specified font
   */
  public void setFont(TextStyle font) {
   unsupported();
  }

  /**
   * Draws an unfilled arc.
   * 
   * @param x  The x coordinate denoting the bounding box of
   * an arc.
   * 
   * @param y  The y coordinate denoting the bounding box of
   * an arc.
   * 
   * @param w  The width of the bounding rectangle of an arc.
   * 
   * @param h The height of the bounding rectangle of an arc.
   * 
   * @param s The start angle of the arc.
   * 
   * @param e The end angle of the arc
   */
  public void drawArc(int x, int y, int w, int h, int s, int e) {
   unsupported();
  }

  /**
   * Fills a rounded rectangle with the given arc width and height.
   */
  public void fillRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
   unsupported();
  }

  /** 
   * Draws the specified image by using the anchor point. 
   *
   * @param img The specified image to be drawn.
   * @param x The <i>x</i> coordinate of the anchor point.
   * @param y The <i>y</i> coordinate of the anchor point.
   * @param anchor the anchor point for positioning the image
   */
  public void drawImage(Image img, int x, int y, int anchor) { 
   unsupported();
  }

  /**
   * Draws the image region specified by the source rectangle
   * {@code (x_src, y_src, width, height)} at the destination anchor point
   * {@code (x_dest,y_dest)}.
   * @param img the source image to be drawn
   * @param x_src The <i>x</i> coordinate of the upper-left
   *        corner of the source rectangle.
   * @param y_src The <i>y</i> coordinate of the upper-left
   *        corner of the source rectangle.
   * @param width The width of the source rectangle.
   * @param height The height of the source rectangle.
   * @param transform The transform that will be applied to the source rectangle
   * @param x_dest The <i>x</i> coordinate of the anchor point in the 
   *        destination drawing area.
   * @param y_dest The <i>y</i> coordinate of the anchor point in the 
   *        destination drawing area.
   * @param anchor the anchor point for positioning the region
   */
  public void drawImageRegion(Image img, int x_src, int y_src,
						int width, int height,
						int transform,
						int x_dest, int y_dest, int anchor) { 
   unsupported();
  }

  /** 
   * Draws a string of characters using the
   * specified anchor point.
   * @param str the string to be drawn
   * @param x the x coordinate of the anchor point
   * @param y the y coordinate of the anchor point
   * @param anchor the anchor point for positioning the text
   * @see #drawChar(char, int, int, int) 
   */
  public void drawString(String str, int x, int y, int anchor) { 
   unsupported();
  }

  /**
   * Gets the font currently used.
   *
   * @return a font object
   * @see #setFont(TextStyle)
   */
  public TextStyle getFont() {
   unsupported();
   return null;
  }

  /**
   * Draws an array of RGB values.
   */
  public void drawRGB(int[] rgbData, int offset,
				  int scanlength,
				  int x, int y, 
				  int width, int height, 
				  boolean processAlpha) {
   unsupported();
  }


  /**
   * Creates and catches the exception only to print its stack trace; nothing propagates to the
   * caller.
   */
  private static void unsupported() {
   try {
	throw new RuntimeException("Must be implemented in DisplayGraphics");
   } catch(RuntimeException e) {
	e.printStackTrace();
   }
  }

  /**
   * Called by ScreenManager before each paint; does nothing in this class.
   */
  public void reset() {
  }
  
}
