/*
 * Root widget that shows one current Menu2 page, keeps a stack of earlier pages and owns the drag
 * slot used to move widgets across the page. pushPage decides between going back, pushing the
 * current page or clearing the stack, and every page change cancels a running drag. Lookups,
 * listeners and overlays are delegated to the current page, while bounds and dirty marks are
 * forwarded to the canvas.
 */
package unnamed;

import java.util.Vector;

public class PageStack extends Widget implements TernaryFunction {
	public PageStack() {
		super(10);
		// Registers itself with the console so that apply can answer its queries.
		Console.measure().setHandler(this);
	}
	private Vector pageStack= new Vector();
	private final SlotHolder pageSlot= new SlotHolder(this, (byte) 0);
	private Menu2 currentPage;
	// Code -2 returns a summary of the cached pages.
	@Override
	public final Object apply(int i, Object obj, Object obj2) {
		String str;
		switch (i) {
			case -2: {
				int size= pageStack.size();
				// The result is the page count followed by each cached page name with a semicolon,
				// all inside angle brackets.
				StringBuffer stringBuffer= new StringBuffer("<\u7f13\u5b58\u754c\u9762\u6570").append(size).append("\u4e2a:");
				for (int i2 = 0; i2 < size; i2++) {
					stringBuffer.append(new StringBuffer(((Menu2) pageStack.elementAt(i2)).name).append(";").toString());
					Console.isTraceEnabled();
				}
				str = stringBuffer.append(">").toString();
				break;
			}
			default:
				str = "";
				break;
		}
		return str;
	}
	public final void pushPage(Menu2 menu2) {
		Console.isTraceEnabled();
		// Example: with stack [A] and current B, pushPage(A) removes A from the stack and detaches
		// B; pushPage(C) for an active C while A is current pushes A; a null or inactive page
		// clears the whole stack.
		if (currentPage != menu2) {
			if (pageStack.contains(menu2)) {
				pageStack.removeElement(menu2);
			} else if (menu2 != null && menu2.isMenuActive() && currentPage != null) {
				pageStack.addElement(currentPage);
				currentPage.applyBinding(false);
			} else {
				int size = pageStack.size();
				for (int i = 0; i < size; i++) {
					Menu2 menu22 = (Menu2) pageStack.elementAt(i);
					menu22.applyBinding(true);
					menu22.detach();
				}
				pageStack.removeAllElements();
			}
			if (currentPage != null) {
				currentPage.detach();
			}
			currentPage = menu2;
			if (menu2 != null) {
				super.addChild(menu2);
			}
			releaseDrag(true);
		}
	}
	public final void refreshPage() {
		if (currentPage != null) {
			currentPage.clearSoftKeys();
		}
	}
	// Ends the current drag: cancels it when requested, else detaches the dragged widget.
	public final Widget releaseDrag(boolean z) {
		Widget widget = pageSlot.getTarget();
		Widget target = pageSlot.getTarget();
		// Cancelling only clears the slot and leaves the widget attached; otherwise the dragged
		// widget is detached. Either way the former target is returned.
		if (z && target != null) {
			hitChild(null, 0, 0);
		} else if (widget != null) {
			widget.detach();
		}
		return widget;
	}
	@Override
	public final PageStack getDisplay() {
		return this;
	}
	public final Menu2 getPreviousPage() {
		// The stack must not be empty, since elementAt(-1) throws.
		return (Menu2) pageStack.elementAt(pageStack.size() - 1);
	}
	public final Widget getFocus() {
		return pageSlot.getTarget();
	}
	@Override
	public final boolean isEffectivelyVisible() {
		return true;
	}
	@Override
	public final boolean isOnDisplay() {
		return true;
	}
	public final void attachOverlay(Widget widget) {
		if (currentPage != null) {
			currentPage.addItem(widget);
		}
	}
	public final void hideCurrent() {
		if (currentPage != null) {
			currentPage.setVisible(false);
		}
	}
	public final Menu2 getCurrentPage() {
		return currentPage;
	}
	@Override
	public final InputDispatcher getListener() {
		return currentPage != null ? currentPage.getListener() : null;
	}
	@Override
	protected final void updateBounds(int i, int i2, int i3, int i4) {
		UiLoader.getCanvas().setBounds(i, i2, i3, i4);
	}
	public final void resetLayout() {
		layoutChildren();
	}
	@Override
	public final void removeAllChildren() {
		pushPage(null);
	}
	public final void hitChild(Widget widget, int x, int y) {
		pageSlot.trackDrag(widget, x, y);
	}
	@Override
	public final void propagateDirty(Widget widget) {
		super.propagateDirty(widget);
		UiLoader.getCanvas().refresh();
	}
	@Override
	public final Widget findByName(String str) {
		return currentPage.findByName(str);
	}
	public final Widget findChildAt(int x, int y) {
		return currentPage != null ? currentPage.findItemAt(x, y) : null;
	}
	@Override
	public final void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
	}
	public final void sendKey(int i) {
		if (currentPage != null) {
			currentPage.removeItemsOfType(18);
		}
	}
}
