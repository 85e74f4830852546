/*
 * Placeholder effect that ignores its widget and stream data and whose update never reports
 * completion.
 */
package unnamed;

import java.io.DataInputStream;

public class NullTransition extends WidgetEffect {
	@Override
	public final void attach(final Widget widget) {
	}
	
	@Override
	public final void read(final DataInputStream dataInputStream) {
	}
	
	@Override
	public final boolean update(final Graphics graphics) {
		return false;
	}
}
