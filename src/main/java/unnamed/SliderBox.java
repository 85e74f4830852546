/*
 * A slider whose value is a fixed-point fraction between 0 and FixedPoint.ONE, optionally snapped
 * to a step and optionally vetoed by a bound action. The value changes through setValue, which is
 * reached from setRange, a "position/max" attribute string, step commands and pointer positions;
 * layoutChildren turns the value into the width of an optional thumb child. getPosition reports
 * either the last position given to setRange or the value scaled to maxValue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SliderBox extends ActionWidget {
	private Widget child;
	private int overridePosition;
	private int maxValue;
	private int value;
	private String bindName;
	private int minThumbLength;
	private int step = 0;
	public SliderBox() {
		this(29);
	}
	private SliderBox(int i) {
		super(i);
		setEnabled(false);
	}
	@Override
	public final Object getAttribute(String str) {
		return WidgetNames.ATTRIBUTE_NAMES[5].equals(str) ? FixedPoint.toDecimalString(value)  : super.getAttribute(str);
	}
	// Snaps to the step, clamps to [0, ONE] and, when bound, lets the action veto the change.
	public final boolean setValue(int i) {
		if (i != value) {
			// Snapping rounds up: with step 0.25 and input 0.3, 0.3/0.25 = 1.2 becomes 2, giving
			// 0.5.
			int snapped = (step != 0) ? FixedPoint.multiply(FixedPoint.ceil(FixedPoint.divide(i, step)), step) : i;
			int min = java.lang.Math.min(FixedPoint.ONE, java.lang.Math.max(0, snapped));
			if (min != value) {
				if (!isContainer() || bindName == null) {
					value = min;
					markDirty();
					return true;
				}
				// The new value is set before the bound action runs so the action can read it; if
				// the action reports failure, the old value is put back and false is returned.
				int i2 = value;
				value = min;
				if (UiLoader.handleAction(UiLoader.parseAction(bindName, this))) {
					markDirty();
					return true;
				}
				value = i2;
			}
		}
		return false;
	}
	public final int getPosition() {
		// Example: maxValue 10 and value 0.5 give position 5.
		return overridePosition == -1 ? FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(maxValue), value)) : overridePosition;
	}
	@Override
	public final void layoutChildren() {
		super.layoutChildren();
		if (child == null) {
			return;
		}
		child.layoutRelativeTo(this);
		int multiply = FixedPoint.multiply(FixedPoint.toFixed(child.getWidth()), value);
		// a non-zero fill below one unit still shows
		int length = (FixedPoint.toInt((multiply == 0 || multiply >= FixedPoint.ONE) ? multiply : FixedPoint.parseFixed("1.1")) + (minThumbLength / 2));
		// Example: thumb width 100, value 0.5 and minThumbLength 8 give 50 + 4 = 54; the result is
		// then clamped to at least minThumbLength and at most the thumb width, with the upper
		// bound winning.
		if (length < minThumbLength) {
			length = minThumbLength;
		}
		if (length > child.getWidth()) {
			length = child.getWidth();
		}
		child.setSize(length, child.height);
	}
	public final boolean setRange(int v, int max) {
		boolean z = false;
		// Requires 0 <= v <= max and max > 0; setRange(3, 4) sets value 0.75 and position 3. When
		// setValue returns false, the old position is restored but maxValue keeps the new max.
		if (v >= 0 && max > 0 && v <= max) {
			int i = overridePosition;
			overridePosition = v;
			maxValue = max;
			if (!setValue(FixedPoint.divide(v, max))) {
				overridePosition = i;
			} else {
				z = true;
			}
		}
		return z;
	}
	@Override
	protected final void paintChildren(Graphics graphics) {
		super.paintChildren(graphics);
		if (child != null) {
			child.paint(graphics);
		}
	}
	// A string "position/max" (ASCII or full-width slash) sets the position.
	@Override
	public final boolean setAttribute(String str, Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof String) {
			String text = (String) obj;
			int indexOf = text.indexOf(47);
			if (indexOf == -1) {
				indexOf = text.indexOf(65295);
			}
			int lastIndexOf = text.lastIndexOf(47);
			if (lastIndexOf == -1) {
				lastIndexOf = text.lastIndexOf(65295);
			}
			// Exactly one slash, not at either end, is needed, so "1/2/3" and "/4" are ignored;
			// non-numeric parts make parseInt throw NumberFormatException. The string is passed on
			// to the superclass as well.
			if (indexOf != -1 && indexOf == lastIndexOf && indexOf != 0 && lastIndexOf != text.length() - 1) {
				String first = text.substring(0, indexOf);
				String second = text.substring(indexOf + 1);
				setRange(Integer.parseInt(first), Integer.parseInt(second));
			}
		}
		return super.setAttribute(str, obj);
	}
	@Override
	public final void readFrom(DataInputStream dataInputStream) throws IOException {
		byte readByte = dataInputStream.readByte();
		readsEnabledFlag = dataInputStream.readBoolean();
		if (readsEnabledFlag) {
			focusImageIndex = (short) dataInputStream.readShort();
		}
		super.readFrom(dataInputStream);
		minThumbLength = dataInputStream.readShort();
		// A first byte of -1 means no thumb follows in the stream; later layout, paint and copy
		// then skip the thumb.
		if (readByte != -1) {
			// The thumb's widget type byte comes first, then its properties.
			Widget createThumbnail = UiLoader.createWidget(dataInputStream.readUnsignedByte());
			createThumbnail.readProperties(dataInputStream);
			child = createThumbnail;
		}
	}
	@Override
	public final void readState(DataInputStream dataInputStream) throws IOException {
		Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
		if (widgetById != null) {
			widgetById.copyTo(this);
		}
		if (dataInputStream.readBoolean()) {
			setLabel(dataInputStream.readUTF());
		}
		if (dataInputStream.readBoolean()) {
			setFocusActionName(dataInputStream.readUTF());
		}
		if (dataInputStream.readBoolean()) {
			setBlurActionName(dataInputStream.readUTF());
		}
		if (dataInputStream.readBoolean()) {
			bindName = dataInputStream.readUTF();
		}
		super.readState(dataInputStream);
	}
	@Override
	public final void readProperties(DataInputStream dataInputStream) throws IOException {
		Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
		if (widgetById != null) {
			widgetById.copyTo(this);
		}
		super.readProperties(dataInputStream);
	}
	@Override
	public final boolean handleCommand(byte b, int i) {
		// Commands 10 or 12 with code 4 step down and with code 8 step up; a zero step leaves the
		// value unchanged.
		if (isContainer() && (b == 10 || b == 12)) {
			switch (i) {
				case 4:
					overridePosition = -1;
					setValue(value - step);
					return true;
				case 8:
					overridePosition = -1;
					setValue(value + step);
					return true;
				default:
					break;
			}
		}
		return super.handleCommand(b, i);
	}
	@Override
	public final Widget copyTo(Widget widget) {
		SliderBox sliderBox = (SliderBox) widget;
		if (sliderBox == null) {
			sliderBox = new SliderBox(type);
		}
		super.copyTo(sliderBox);
		// The thumb is copied rather than shared, so each slider sizes its own.
		sliderBox.child = child == null ? null : child.copyTo(null);
		sliderBox.value = value;
		sliderBox.step = step;
		sliderBox.bindName = bindName;
		sliderBox.minThumbLength = minThumbLength;
		return sliderBox;
	}
	@Override
	public final boolean handlePointer(byte b, int i, int i2) {
		if (isContainer() && isActive() && (b == 20 || b == 22)) {
			Widget widget = this;
			// Subtracting each ancestor's offset turns the pointer into a local x; for example,
			// width 200 and local x 50 give value 0.25.
			while (widget != null) {
				i -= widget.x;
				i2-= widget.y;
				widget = widget.parent;
			}
			overridePosition = -1;
			setValue(FixedPoint.divide(FixedPoint.toFixed(i), FixedPoint.toFixed(getWidth())));
			return true;
		}
		return super.handlePointer(b, i, i2);
	}
}
