/*
 * Holds the widget being dragged for its PageStack and moves that widget by pointer deltas.
 */
package unnamed;

final class SlotHolder extends Widget {
	private Widget target;
	private int lastX;
	private int lastY;
	private final PageStack owner2;
	private SlotHolder(PageStack pageStack) {
		owner2 = pageStack;
	}
	SlotHolder(PageStack pageStack, byte marker) {
		this(pageStack);
	}
	// Moves the dragged widget by the pointer movement since the last call.
	protected final void trackDrag(Widget widget, int x, int y) {
		if (widget == null) {
			target = null;
			lastX = 0;
			lastY = 0;
		} else {
			// The first widget fixes the starting point, and while it is held, calls for other
			// widgets only update that point. Example: a start at (10,10) followed by (15,12)
			// moves it by 5 and 2.
			if (target == null && widget != null) {
				lastX = x;
				lastY = y;
				if (!widget.isOnDisplay()) {
					addChild(widget);
				}
				target = widget;
			}
			if (widget != null && widget == target) {
				widget.x += x - lastX;
				widget.y += y - lastY;
			}
			lastX = x;
			lastY = y;
		}
	}
	public final Widget getTarget() {
		return target;
	}
	@Override
	protected final void onParentChanged(Widget widget) {
		owner2.attachOverlay(widget);
	}
	@Override
	protected final void onRemoved(Widget widget) {
		target = null;
		detach();
	}
}
