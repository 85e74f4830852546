/*
 * Holds a widget whose label and fields are read from a stream or copied from a template widget. A
 * template id is looked up through UiLoader and copied onto this instance before the remaining
 * fields are read, so later stream values override what the template supplied.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class EditBox extends ActionWidget {
	protected short honorsFocusedFlag;

	public EditBox() {
		super(1);
	}

	public EditBox(int type) {
		super(type);
	}

	@Override
	public void readFrom(DataInputStream in) throws IOException {
		// The short follows only when the flag is true; the superclass fields follow either way.
		readsEnabledFlag = in.readBoolean();
		if(readsEnabledFlag) {
			honorsFocusedFlag = in.readShort();
		}
		super.readFrom(in);
	}

	@Override
	public void readState(DataInputStream stream) throws IOException {
		// Only an instance of type 1 reads a template id here; instances built with another type
		// skip straight to the label.
		if(type == 1) {
			Widget c = UiLoader.getWidgetById(stream.readShort());
			if(c != null)
				c.copyTo(this);
		}
		if(stream.readBoolean())
			setLabel(stream.readUTF());
		super.readState(stream);
	}

	@Override
	public void readProperties(DataInputStream stream) throws IOException {
		// Unlike readState, properties always begin with a template id, whatever the type.
		Widget c = UiLoader.getWidgetById(stream.readShort());
		if(c != null)
			c.copyTo(this);
		super.readProperties(stream);
	}

	@Override
	public Widget copyTo(Widget c) {
		// A null target yields a new EditBox of the same type, so passing null clones this widget.
		EditBox editBox = (EditBox) c;
		if(editBox == null)
			editBox = new EditBox(type);
		super.copyTo(editBox);
		editBox.label = label;
		return editBox;
	}
}
