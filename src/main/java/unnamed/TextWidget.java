/*
 * A text label widget that loads its font style, alignment, text and colours from a stream.
 * layoutChildren measures the displayed text and places it with the Anchor into posX and posY, and
 * paintChildren then draws it there. Drawing uses a bitmap font if styleName resolves to one, or
 * otherwise the system font with one of five outline or shadow effects. Text wider than the widget
 * gets a LabelTask on TaskWorker.mainWorker that runs between two x positions. That task is
 * rescheduled when a child is added and stopped when a child is removed. setText marks the widget
 * dirty so that the next layout measures the text again.
 */
package unnamed;

import com.ea.engine.core.EncodedConstants;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TextWidget
extends Widget {

    /**
     * Starts at 1 and is flipped or read from outside through the static helpers. Layout and child
     * removal reset it to 1.
     */
    private int direction = 1;
    /**
     * posX after alignment, restored when a child is removed.
     */
    private int baseX;
    /**
     * The scrolling task, present only when the last layout found the text wider than the widget.
     */
    private Task effect;
    /**
     * Values 0 to 4 pick a paint effect; any other value draws nothing unless a bitmap font is in
     * use.
     */
    protected byte effectType = 0;
    protected String rawText = "";
    protected String text = null;
    protected Anchor alignment = Anchor.ALIGN_TOP_LEFT;
    protected TextStyle format = EncodedConstants.cipherState;
    /**
     * When set, it is shown instead of text; setText clears it.
     */
    private String overrideText = null;
    private BitmapFont style;
    /**
     * An empty name means no bitmap font.
     */
    private String styleName = "";
    protected int outlineColor;
    private boolean autoScroll = true;
    protected int posX;
    protected int posY;
    protected int colorIndex;

    public TextWidget() {
        this(16);
    }

    public TextWidget(int type) {
        super(type);
    }

    /**
     * Flips the sign and returns the new value, e.g. 1 becomes -1.
     */
    static int toggleDirection(TextWidget object) {
        object.direction = -object.direction;
        return object.direction;
    }

    static int getDirection(TextWidget object) {
        return object.direction;
    }

    private String getDisplayText() {
        String text = this.overrideText != null ? this.overrideText : this.text;
        return text;
    }

    @Override
    public final Object getAttribute(String name) {
        // Only the name at index 6 of ATTRIBUTE_NAMES reads the text.
        return WidgetNames.ATTRIBUTE_NAMES[6].equals(name) ? this.text : super.getAttribute(name);
    }

    @Override
    public final Vector collectState(Vector state) {
        Vector state2 = super.collectState(state);
        // The text goes after the superclass entries; restoreState expects it at index 0 once the
        // superclass has taken its own entries off.
        state2.addElement(this.text);
        return state2;
    }

    /**
     * Keeps the current size and descent and replaces the middle argument.
     */
    public final void setStyle(int style) {
        this.format = TextStyle.get(this.format.getSize(), style, this.format.getDescent());
    }

    @Override
    protected final void onChildAdded(Widget child) {
        if (this.effect == null) return;
        // Removes any pending entry for the effect before scheduling it again.
        TaskWorker.mainWorker.removeTask(this.effect, 0);
        TaskWorker.mainWorker.schedule(this.effect, 0);
    }

    @Override
    protected void paintChildren(Graphics g) {
        String displayText = this.getDisplayText();
        if (displayText == null) return;
        Graphics g2 = g;
        g2.setFont(this.format);
        BitmapFont style = this.getStyle();
        // A resolved bitmap font takes priority over effectType and draws in colorIndex only.
        if (style != null) {
            g2.setColor(this.colorIndex);
            style.drawTextAt(g2, displayText, this.posX, this.posY, 0);
            return;
        }
        int x = this.posX;
        int y = this.posY;
        switch (this.effectType) {
            case 0: {
                g2.setColor(this.colorIndex);
                g2.drawString(displayText, x, y, 0);
                return;
            }
            // Shadow drawn one pixel down and to the right.
            case 1: {
                g2.setColor(this.outlineColor);
                g2.drawString(displayText, x + 1, y + 1, 0);
                g2.setColor(this.colorIndex);
                g2.drawString(displayText, x, y, 0);
                return;
            }
            // Outline drawn at the four neighbouring pixels.
            case 2: {
                g2.setColor(this.outlineColor);
                g2.drawString(displayText, x - 1, y, 0);
                g2.drawString(displayText, x + 1, y, 0);
                g2.drawString(displayText, x, y - 1, 0);
                g2.drawString(displayText, x, y + 1, 0);
                g2.setColor(this.colorIndex);
                g2.drawString(displayText, x, y, 0);
                return;
            }
            // Outline drawn at all eight neighbouring pixels.
            case 3: {
                g2.setColor(this.outlineColor);
                g2.drawString(displayText, x - 1, y - 1, 0);
                g2.drawString(displayText, x - 1, y, 0);
                g2.drawString(displayText, x - 1, y + 1, 0);
                g2.drawString(displayText, x, y - 1, 0);
                g2.drawString(displayText, x, y + 1, 0);
                g2.drawString(displayText, x + 1, y - 1, 0);
                g2.drawString(displayText, x + 1, y, 0);
                g2.drawString(displayText, x + 1, y + 1, 0);
                g2.setColor(this.colorIndex);
                g2.drawString(displayText, x, y, 0);
                return;
            }
            // Box behind the text, text width plus 4 wide and font height plus 2 tall. With x = 10
            // the box starts at 8 and the text is still drawn at 10.
            case 4: {
                int n = this.format.stringWidth(displayText);
                int n2 = this.format.getHeight();
                g2.setColor(this.outlineColor);
                g2.drawRect(x - 2, y - 2, n + 4, n2 + 2);
                x -= 2;
                g2.fillRect(x, y - 2, n + 4, n2 + 2);
                g2.setColor(this.colorIndex);
                g2.drawString(displayText, x + 2, y, 0);
                return;
            }
        }
    }

    @Override
    public final boolean setAttribute(String name, Object value) {
        boolean bl = true;
        // The name is ignored for null, String and Integer values, which all set the text (e.g.
        // Integer 42 becomes "42"). Any other type goes to the superclass.
        if (value == null) {
            this.setText(null);
            return bl;
        }
        if (value instanceof String) {
            this.setText((String)value);
            return bl;
        }
        if (value instanceof Integer) {
            String string = value.toString();
            String string2 = string;
            this.setText(string2);
            return bl;
        }
        bl = super.setAttribute(name, value);
        return bl;
    }

    public final void setOutlineEffect(byte n) {
        this.effectType = 3;
    }

    public final void setSize(int size) {
        this.format = TextStyle.get(this.format.getSize(), this.format.getAscent(), size);
    }

    @Override
    protected final void onChildRemoved(Widget child) {
        if (this.effect == null) return;
        // Returns the text to its unscrolled position and forward direction.
        TaskWorker.mainWorker.removeTask(this.effect, 0);
        this.posX = this.baseX;
        this.direction = 1;
    }

    @Override
    public void readState(DataInputStream stream) throws IOException {
        int style;
        int n;
        // Stream order is effect, style code, size code, ascent, anchor flags, text, colour,
        // outline colour, font name, then the superclass state.
        this.effectType = stream.readByte();
        byte style2 = stream.readByte();
        byte size = stream.readByte();
        byte ascent = stream.readByte();
        // Style codes 0 to 3 pass through unchanged and any other code becomes 0.
        switch (style2) {
            case 0: {
                style = 0;
                break;
            }
            case 1: {
                style = 1;
                break;
            }
            case 2: {
                style = 2;
                break;
            }
            case 3: {
                style = 3;
                break;
            }
            default: {
                style = 0;
            }
        }
        // Size code 1 gives 0, 2 gives 16, 3 gives the ascent byte and anything else gives 8; only
        // code 3 also sets the first argument to 128.
        switch (size) {
            case 1: {
                n = 0;
                break;
            }
            case 2: {
                n = 16;
                break;
            }
            case 3: {
                n = ascent;
                break;
            }
            default: {
                n = 8;
            }
        }
        this.format = TextStyle.get(size == 3 ? 128 : 0, style, n);
        this.alignment = Anchor.fromFlags(stream.readByte());
        String string = stream.readUTF();
        String string2 = string;
        this.rawText = string;
        // An empty string updates rawText but keeps any earlier text.
        if (!"".equals(string2)) {
            this.setText(string2);
        }
        this.colorIndex = stream.readInt();
        this.outlineColor = stream.readInt();
        this.styleName = stream.readUTF();
        super.readState(stream);
    }

    @Override
    public final void restoreState(Vector state) {
        super.restoreState(state);
        String text = (String)state.elementAt(0);
        state.removeElementAt(0);
        this.setText(text);
    }

    @Override
    public void readProperties(DataInputStream stream) throws IOException {
        int style;
        int n;
        // Same layout as readState, except the fourth byte is skipped and size code 3 falls to 8.
        // The text is assigned directly, so overrideText stays and no dirty mark is made.
        this.effectType = stream.readByte();
        byte style2 = stream.readByte();
        byte size = stream.readByte();
        stream.readByte();
        switch (style2) {
            case 0: {
                style = 0;
                break;
            }
            case 1: {
                style = 1;
                break;
            }
            case 2: {
                style = 2;
                break;
            }
            case 3: {
                style = 3;
                break;
            }
            default: {
                style = 0;
            }
        }
        switch (size) {
            case 1: {
                n = 0;
                break;
            }
            case 2: {
                n = 16;
                break;
            }
            default: {
                n = 8;
            }
        }
        this.format = TextStyle.get(0, style, n);
        this.alignment = Anchor.fromFlags(stream.readByte());
        this.text = stream.readUTF();
        this.rawText = this.text;
        this.colorIndex = stream.readInt();
        this.outlineColor = stream.readInt();
        this.styleName = stream.readUTF();
        super.readProperties(stream);
    }

    public void setText(String val) {
        this.text = val;
        this.overrideText = null;
        // Marking dirty makes layoutChildren measure the new text.
        this.markDirty();
    }

    @Override
    public Widget copyTo(Widget dest) {
        TextWidget widget;
        TextWidget textWidget = (TextWidget)dest;
        if (textWidget == null) {
            // With no destination, a new widget of the same type is made. The overrideText,
            // position and scroll task are not carried over.
            textWidget = new TextWidget(this.type);
        }
        super.copyTo(textWidget);
        widget = textWidget;
        widget.effectType = this.effectType;
        widget.format = this.format;
        widget.colorIndex = this.colorIndex;
        widget.text = this.text;
        widget.rawText = this.rawText;
        widget.outlineColor = this.outlineColor;
        widget.alignment = this.alignment;
        widget.styleName = this.styleName;
        widget.style = this.style;
        return widget;
    }

    public final void resetColor(int val) {
        this.colorIndex = 16777215;
    }

    protected final void setOverrideText(String text) {
        // Shown until the next setText.
        this.overrideText = text;
    }

    public final void clearOutlineColor(int n) {
        this.outlineColor = 0;
    }

    @Override
    public void layoutChildren() {
        int height = this.getHeight();
        this.posX = 0;
        this.posY = 0;
        String text = this.getDisplayText();
        if (text == null) {
            this.markClean();
            return;
        }
        TextStyle format = this.format;
        Anchor alignment = this.alignment;
        BitmapFont style = this.getStyle();
        int textWidth = style != null ? style.getTextWidth(text) : format.stringWidth(text);
        int textHeight = style != null ? style.getTextHeight(text) : format.getHeight();
        int correctedWidth = this.getWidth();
        if (alignment != null) {
            this.posX += alignment.computeX(correctedWidth, textWidth);
            this.posY = this.posY + alignment.computeY(height, textHeight);
        }
        this.baseX = this.posX;
        if (this.effect != null) {
            // The previous scroll task is cancelled before any new one is made.
            TaskWorker.mainWorker.cancel(this.effect);
            this.effect = null;
        }
        // Text wider than the widget scrolls back and forth
        if (textWidth > correctedWidth) {
            // Example: width 80, text 120 and posX 0 give n = 40, from = -40 and to = 0.
            int n = textWidth - correctedWidth;
            int from = Math.min(this.posX, -n);
            this.direction = 1;
            int to = from + n;
            this.effect = new LabelTask(this, from, to);
            // While autoScroll is set, the task only starts if isRootVisible holds.
            if (!this.autoScroll || this.isRootVisible()) {
                TaskWorker.mainWorker.schedule(this.effect, 0);
            }
        }
        this.markClean();
    }

    @Override
    public int[] computeBounds() {
        this.lock();
        // With text set, the width becomes its system-font width and the height becomes the font
        // height plus 2. Otherwise the current size is kept. Either way, setSize applies the
        // result.
        int[] out = new int[]{this.x, this.y, this.width, this.height};
        if (this.text != null) {
            out[2] = this.format.stringWidth(this.text);
            out[3] = this.format.getHeight() + 2;
        }
        this.setSize(out[2], out[3]);
        return out;
    }

    public final BitmapFont getStyle() {
        // Resolves the font through ResourceCache on first use and caches it, applying format
        // metrics once. A failed lookup returns null and is tried again on the next call.
        if (this.style != null) return this.style;
        if ("".equals(this.styleName)) return this.style;
        this.style = (BitmapFont)ResourceCache.instance.getResource(this.styleName);
        if (this.style == null) return this.style;
        this.style.setMetrics(this.format);
        return this.style;
    }

    public final String getText() {
        return this.text;
    }

    public final TextStyle getFormat() {
        return this.format;
    }

    @Override
    public String toString() {
        return new StringBuffer().append(super.toString()).append("^txt=").append(this.text).toString();
    }
}
