/*
 * A label-style widget that carries two extra action strings run on pointer events and, by
 * default, can spawn a double-size copy of itself for the page stack to drag. Pointer codes flow
 * from handlePointer to the enclosing PageStack's drag slot: code 24 creates and registers the
 * clone, code 22 moves a button that is the current drag target, and codes 23 and 21 end the drag.
 * readState and readProperties read the same serialized layout, and copyTo carries the extra
 * fields so clones and templates keep the actions.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ButtonBox extends LabelBox {
	public ButtonBox() {
		super(31);
	}
	/**
	 * Used by copyTo so a copy keeps the type of its source instead of the 31 set by the public
	 * constructor.
	 */
	private ButtonBox(int i) {
		super(i);
	}
	private String pressAction;
	private String releaseAction;
	/**
	 * When false, the clone-and-drag branches of handlePointer are skipped and only release
	 * handling remains.
	 */
	private boolean cloneable=true;
	@Override
	public final boolean handlePointer(byte b, int i, int i2) {
		// Without a PageStack above, no pointer code is handled, not even by the superclass.
		PageStack display = getDisplay();
		if (display == null) {
			return false;
		} else if (isActive() && cloneable && b == 24) {
			// start dragging a copy of this button at twice its size
			display.releaseDrag(true);
			ButtonBox buttonBox = (ButtonBox) copyTo(null);
			buttonBox.name = "dndclone";
			buttonBox.setBounds(i, i2, width, height);
			// Example: a 40x20 button yields an 80x40 clone whose top-left sits 20 left of and 10
			// above this button's absolute position, so both share a centre; child sprites are
			// scaled by the same factor of two.
			int width2 = width << 1;
			int height2 = height << 1;
			for (Widget firstChild = buttonBox.getFirstChild(); firstChild != null; firstChild = firstChild.nextSibling) {
				if (firstChild instanceof SpriteBox) {
					SpriteBox spriteBox = (SpriteBox) firstChild;
					spriteBox.resize(spriteBox.getWidth() << 1, spriteBox.getHeight() << 1);
				}
			}
			buttonBox.x = (buttonBox.x * width2) / buttonBox.getWidth();
			buttonBox.y = (buttonBox.y * height2) / buttonBox.getHeight();
			buttonBox.width = width2;
			buttonBox.height = height2;
			buttonBox.x = getAbsoluteX() + ((width - buttonBox.width) / 2);
			buttonBox.y = getAbsoluteY() + ((height - buttonBox.height) / 2);
			// The clone is locked and handed to the drag slot at the pointer position, so later
			// moves shift it by the pointer delta.
			buttonBox.lock();
			display.hitChild(buttonBox, i, i2);
			markClean();
			if (pressAction != null) {
				resolveText(pressAction, false);
				return true;
			}
			return false;
		} else if (isActive() && cloneable && b == 22 && display.getFocus() == this) {
			display.hitChild(this, i, i2);
			markClean();
			return true;
		} else if (isActive() && b == 23) {
			if (display.getFocus() == this) {
				display.releaseDrag(false);
			}
			if (releaseAction != null) {
				resolveText(releaseAction, false);
				return true;
			}
			return false;
		} else if (isActive() && b == 21) {
			if (display.getFocus() == this) {
				display.releaseDrag(false);
			}
			return super.handlePointer(b, i, i2);
		}
		return super.handlePointer(b, i, i2);
	}
	@Override
	public final void readState(DataInputStream dataInputStream) throws IOException {
		Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
		if (widgetById != null) {
			widgetById.copyTo(this);
		}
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
			pressAction = dataInputStream.readUTF();
		}
		if (dataInputStream.readBoolean()) {
			releaseAction = dataInputStream.readUTF();
		}
		if (dataInputStream.readBoolean()) {
			setLabel(dataInputStream.readUTF());
		}
		super.readState(dataInputStream);
	}
	@Override
	public final void readProperties(DataInputStream dataInputStream) throws IOException {
		Widget widgetById = UiLoader.getWidgetById(dataInputStream.readShort());
		if (widgetById != null) {
			widgetById.copyTo(this);
		}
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
			pressAction = dataInputStream.readUTF();
		}
		if (dataInputStream.readBoolean()) {
			releaseAction = dataInputStream.readUTF();
		}
		if (dataInputStream.readBoolean()) {
			setLabel(dataInputStream.readUTF());
		}
		super.readProperties(dataInputStream);
	}
	public final void setCloneable(boolean z) {
		cloneable = z;
	}
	@Override
	public final Widget copyTo(Widget widget) {
		ButtonBox buttonBox = (ButtonBox) widget;
		if (buttonBox == null) {
			buttonBox = new ButtonBox(type);
		}
		super.copyTo(buttonBox);
		buttonBox.pressAction = pressAction;
		buttonBox.releaseAction = releaseAction;
		buttonBox.cloneable = cloneable;
		return buttonBox;
	}
}
