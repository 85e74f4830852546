/*
 * Breaks its text into positioned child widgets inside a body widget, either as plain words or by
 * parsing the text as markup. A reflow runs when setMaxWidth is called, or on layoutRelativeTo
 * after setText has marked the text. getDisplayText resets the line cursor, clears the body and
 * rebuilds it, and computeBounds then sizes the body and grows this widget when the text is
 * taller. The static accessors let package code read and advance the same line cursor during a
 * rebuild.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TextReflow extends TextWidget {
	/**
	 * Set by setText and cleared when the text is rebuilt; layoutRelativeTo reflows only while it
	 * is set.
	 */
	private boolean needsReflow;
	/**
	 * Width available per line; at 0 or below, no layout happens.
	 */
	private int maxWidth;
	
	/**
	 * X of the next segment; addChild sets it to the line width used so far.
	 */
	private int lineX;
	/**
	 * Top of the current line; newLine advances it.
	 */
	private int lineY;
	/**
	 * Width used on the current line, including any character that caused a break.
	 */
	private int currentWidth;
	/**
	 * Height of the tallest child on the current line; newLine adds it to lineY.
	 */
	private int segmentWidth;
	
	private boolean parseMarkup = true;
	private boolean preformatted = false;
	/**
	 * Chooses the clip test in paintChildren; applyBinding turns it off whatever its argument.
	 */
	private boolean wrapping = true;
	
	protected Widget textBody;

	public TextReflow() {
		this(3);
	}

	private TextReflow(int tag) {
		super(tag);
		this.textBody = new Widget();
		// super.addChild is needed here because this class's addChild redirects children into the
		// body.
		super.addChild(textBody);
	}
	
	/**
	 * Adds width to the current line and returns the new total.
	 */
	static int advanceWidth(TextReflow reflow, int width) {
		reflow.currentWidth += width;
		return reflow.currentWidth;
	}
	
	static void appendWords(TextReflow reflow, String text, int style, String id) {
		reflow.layoutWords(text, style, id);
	}
	
	/**
	 * Each pass builds one EditBox segment, from the named template when the id resolves or else
	 * from a fresh box with a cloned text style. It takes characters until the line exceeds
	 * maxWidth, backs up to just after the last space, positions the segment and adds it. With
	 * 10-pixel characters and maxWidth 40, "ab cdef" breaks at "d" (50), backs up to "ab ", starts
	 * a new line, and then fits "cdef" exactly at 40.
	 */
	private void layoutWords(String str, int style, String id) {
		char[] chars = str.toCharArray();
		int i = 0;
		int j = 0;

		while(i != chars.length) {
			EditBox word;
			if(id != null) {
				word = (EditBox) UiLoader.getWidgetByName(id);
				if(word != null) {
					word = (EditBox) word.copyTo(null);
				}
			} else
				word = null;

			if(word == null) {
				word = new EditBox();
				word.addChild(cloneStyle());
			}

			word.setEnabled(false);
			int n = chars.length;
			// take characters until the line width is exceeded
			while(i < n) {
				int w = word.getLabelWidget().getFormat().charsWidth(chars, i, 1);
				currentWidth += w;
				// a character wider than an empty line is still taken, so every segment advances
				if(currentWidth > maxWidth && (i > j || currentWidth > w))
					break;
				i++;
			}
			// A line that overflows breaks after its last space, so that no word is cut in two.
			int space = new String(chars, j, i - j).lastIndexOf(' ');
			if(i < n && space > 0)
				i = j + space + 1;
			word.setLabel(new String(chars, j, i - j));

			// A non-zero style overrides the segment's inherited text style.
			if(style != 0 && word.getLabelWidget() != null) {
				word.getLabelWidget().setStyle(style);
			}

			int[] r = word.computeBounds();
			// The segment is placed before addChild moves lineX to the current line width, so the
			// next segment starts where this one ends.
			word.setBounds(lineX, lineY, r[2], r[3]);
			addChild(word);
			// Only an overflowing segment ends the line, so a short final segment leaves the
			// cursor on that line for following text.
			if(currentWidth > maxWidth) {
				newLine();
			}
			j = i;
		}
	}
	
	static boolean isPreformatted(TextReflow reflow) {
		return reflow.preformatted;
	}
	
	static void flushLine(TextReflow reflow) {
		reflow.newLine();
	}
	
	static int getCurrentWidth(TextReflow reflow) {
		return reflow.currentWidth;
	}
	
	static int getMaxWidth(TextReflow reflow) {
		return reflow.maxWidth;
	}
	
	static int getLineX(TextReflow reflow) {
		return reflow.lineX;
	}
	
	static int getLineY(TextReflow reflow) {
		return reflow.lineY;
	}
	
	static TextWidget newSegment(TextReflow reflow) {
		return reflow.cloneStyle();
	}
	
	/**
	 * Resets the cursor and clears the body, then rebuilds only when there is text and a positive
	 * width. Plain text goes straight to layoutWords; otherwise the text is wrapped in a t element
	 * and parsed as UTF-8 markup. A parse failure is logged, and any segments added before it are
	 * still measured.
	 */
	private void getDisplayText() {
		needsReflow = false;
		lineX = 0;
		lineY = 0;
		currentWidth = 0;
		segmentWidth = 0;
		textBody.removeAllChildren();
		if(text != null && text.length() != 0 && maxWidth > 0) {
			if(!parseMarkup) {
				layoutWords(text, 0, null);
				computeBounds();
			} else {
				String str = new StringBuffer("<t>").append(text).append("</t>").toString();
				try {
					HtmlParser.parse(Widget.streamOf(str.getBytes("UTF-8")), "UTF-8", new HtmlTagHandler(this));
				} catch (Exception ex) {
					Console.error("reflow.parse", ex);
				}
				computeBounds();
			}
		}
	}
	
	/**
	 * Moves the cursor to the start of the next line, below the tallest child of the current one.
	 */
	private void newLine() {
		lineX = 0;
		lineY += segmentWidth;
		currentWidth = 0;
		segmentWidth = 0;
	}
	
	/**
	 * Copies effect, format, colour, outline and alignment, so each segment draws like this
	 * widget.
	 */
	private TextWidget cloneStyle() {
		TextWidget pt = new TextWidget();
		pt.effectType = this.effectType;
		pt.format = this.format;
		pt.colorIndex = this.colorIndex;
		pt.outlineColor = this.outlineColor;
		pt.alignment = this.alignment;
		return pt;
	}

	@Override
	public final void paintChildren(Graphics g) {
		g.translate(textBody.x, textBody.y);
		int top = g.getClipY();
		int bottom = top + g.getClipHeight();

		for(Widget c = textBody.getFirstChild(); c != null; c = c.nextSibling) {
			// with wrapping, partly visible children are drawn too; otherwise only fully visible ones
			if (wrapping && c.y + c.getHeight() >= top && c.y < bottom) {
				c.paint(g);
			} else if (!wrapping && c.y >= top && c.y + c.getHeight() <= bottom) {
				c.paint(g);
			}
		}

		g.translate(-textBody.x, -textBody.y);
	}

	@Override
	public final void readFrom(DataInputStream in) throws IOException {
		super.readFrom(in);
	}

	/**
	 * The argument is ignored; any call switches painting to fully visible children only.
	 */
	public final void applyBinding(boolean b) {
		wrapping = false;
	}

	@Override
	protected final void notifyChildren(Widget c, boolean removed) {

	}

	@Override
	public final void readState(DataInputStream stream) throws IOException {
		preformatted = stream.readBoolean();
		super.readState(stream);
	}

	@Override
	public final void readProperties(DataInputStream stream) throws IOException {
		preformatted = stream.readBoolean();
		super.readProperties(stream);
	}

	/**
	 * The new text is laid out only on the next layoutRelativeTo or setMaxWidth.
	 */
	@Override
	public final synchronized void setText(String text) {
		super.setText(text);
		needsReflow = true;
		locked = false;
	}

	@Override
	public final Widget copyTo(Widget c) {
		TextReflow copy = (TextReflow) c;
		if(copy == null)
			copy = new TextReflow(type);
		super.copyTo(copy);
		return copy;
	}

	/**
	 * Every child goes into the body rather than this widget, and the line height grows to the
	 * tallest child.
	 */
	@Override
	public final Widget addChild(Widget c) {
		segmentWidth = Math.max(segmentWidth, c.getHeight());
		lineX = currentWidth;
		return textBody.addChild(c);
	}

	@Override
	public final synchronized void layoutChildren() {
		// A body shorter than this widget is aligned inside it; a taller one is pinned to the top
		// left, where setScrollOffset moves it.
		if(textBody.height < height) {
			textBody.setPosition(alignment.computeX(width, textBody.width), alignment.computeY(height, textBody.height));
		} else {
			textBody.setPosition(0, 0);
		}
		markClean();
	}

	public final synchronized void setMaxWidth(int width) {
		maxWidth = width;
		getDisplayText();
	}

	/**
	 * Shifts the laid-out lines up by offset pixels; 0 shows the text from its first line.
	 */
	public final synchronized void setScrollOffset(int offset) {
		textBody.setPosition(textBody.x, -offset);
	}

	@Override
	public final synchronized int[] computeBounds() {
		lock();
		int[] bounds = new int[4];
		// The union of all segment bounds gives the text's extent in bounds[2] and bounds[3], and
		// the origin is then replaced by this widget's position.
		for(Widget c = textBody.getFirstChild(); c != null; c = c.nextSibling) {
			GeometryUtil.union(bounds, c.computeBounds());
		}
		bounds[0] = this.x;
		bounds[1] = this.y;

		// Text taller than this widget grows its height and notifies the parent instead of
		// aligning the body here.
		if(bounds[3] > height) {
			textBody.setSize(bounds[2], bounds[3]);
			setSize(width, bounds[3]);
			if(parent != null)
				parent.notifyParent(this);
		} else {
			textBody.setSize(bounds[2], bounds[3]);
			layoutChildren();
		}

		return bounds;
	}

	@Override
	public final synchronized void layoutRelativeTo(Widget c) {
		// Only marked text is reflowed, with the width from the superclass layout as the line
		// limit.
		if (needsReflow) {
			super.layoutRelativeTo(c);
			maxWidth = getWidth();
			getDisplayText();
		}
	}
}
