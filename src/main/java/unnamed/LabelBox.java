/*
 * A selectable widget with a text label, a style byte and four edge index bytes, which are read
 * from streams and carried over by copyTo. The label-specific fields are read only when the
 * widget's type is 4, so subclasses constructed with another type skip straight to ActionWidget's
 * fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LabelBox extends ActionWidget {
	public LabelBox() {
		super(4);
	}
	protected byte style = 0;
	/**
	 * The four edge indexes start at -1 and change only through readState or copyTo.
	 */
	protected byte topIndex = -1;
	protected byte rightIndex = -1;
	protected byte bottomIndex = -1;
	protected byte leftIndex = -1;

	public LabelBox(int newType) {
		super(newType);
	}

	@Override
	public Widget copyTo(Widget widget) {
		LabelBox labelBox = (LabelBox)widget;
		if (labelBox==null) {
			labelBox = new LabelBox(type);
		}
		super.copyTo(labelBox);
		labelBox.style = style;
		labelBox.topIndex = topIndex;
		labelBox.rightIndex = rightIndex;
		labelBox.bottomIndex = bottomIndex;
		labelBox.leftIndex = leftIndex;
		labelBox.label = label;
		return labelBox;
	}

	@Override
	public final Object getAttribute(String str) {
		// The attribute named at index 4 reports the selection state as text; any other name goes
		// to ActionWidget.
		return(WidgetNames.ATTRIBUTE_NAMES[4].equals(str)) ? BooleanConstants.toText(isSelected()) : super.getAttribute(str);
	}

	@Override
	public void readFrom(DataInputStream dataInputStream) throws IOException {
		readsEnabledFlag = dataInputStream.readBoolean();
		// The four image indexes and the toggle flag follow only when the leading boolean is true;
		// otherwise they keep their values.
		if (readsEnabledFlag) {
			focusImageIndex = (short)dataInputStream.readShort();
			selectImageIndex = (short)dataInputStream.readShort();
			disabledImageIndex = (short)dataInputStream.readShort();
			focusSelectImageIndex = (short)dataInputStream.readShort();
			toggleable = dataInputStream.readBoolean();
		}
		super.readFrom(dataInputStream);
	}

	@Override
	public void readState(DataInputStream dataInputStream) throws IOException {
		if (type==4) {
			// The template is copied first, so every field read afterwards overrides it.
			Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
			if (widgetById != null) {
				widgetById.copyTo(this);
			}
			style = (byte)dataInputStream.readByte();
			if (dataInputStream.readBoolean()) {
				setFocusActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setBlurActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setLabel(dataInputStream.readUTF());
			}
			topIndex = (byte)dataInputStream.readByte();
			rightIndex = (byte)dataInputStream.readByte();
			bottomIndex = (byte)dataInputStream.readByte();
			leftIndex = (byte)dataInputStream.readByte();
		}
		super.readState(dataInputStream);
	}

	@Override
	public void readProperties(DataInputStream dataInputStream) throws IOException {
		if (type==4) {
			Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
			if (widgetById != null) {
				widgetById.copyTo(this);
			}
			// The optional strings come in the order action, blur, focus, label, unlike readState,
			// and neither the style nor the edge indexes are read here.
			if (dataInputStream.readBoolean()) {
				setActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setBlurActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setFocusActionName(dataInputStream.readUTF());
			}
			if (dataInputStream.readBoolean()) {
				setLabel(dataInputStream.readUTF());
			}
		}
		super.readProperties(dataInputStream);
	}
}
