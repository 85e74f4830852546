/*
 * Reads a count byte, then for each child effect a type byte passed to UiLoader.createTransition
 * followed by that effect's own data; update returns false and attach ignores the widget.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TransitionGroup extends WidgetEffect {
	private WidgetEffect[] children;
	
    @Override
	public final void read(DataInputStream in) throws IOException {
		this.children = new WidgetEffect[in.readUnsignedByte()];
		for (int i = 0, len = this.children.length; i < len; i++) {
			int effectType = in.readUnsignedByte();
			this.children[i] = UiLoader.createTransition(effectType);
			this.children[i].read(in);
		}
	}
	
    @Override
	public final boolean update(Graphics g) {
		return false;
	}
    
    @Override
	public final void attach(Widget widget) {
		// do nothing
	}
}
