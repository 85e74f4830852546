/*
 * Holds tab pages in a content container and their buttons in a scrolling strip. addChild moves
 * each page into the container and its button into the strip. setSelectedItem hides and
 * deactivates the old page and shows and activates the new one, and button actions call back into
 * it through TabCloseButton. Key events matching the stored previous and next key codes cycle
 * through active buttons, and other events go to the selected page's own dispatcher. An overflow
 * item, when present, is shown only while nothing is selected.
 */
package unnamed;

public class TabFolder extends LayoutPanel {
	private TabItem overflowItem;
	private int prevKeyCode;
	private int nextKeyCode;
	private TabItem selectedItem;

	private final ScrollPane tabButtons = new ScrollPane("tabfolderbuttonscontainer", false);
	private final Widget tabContainer;

	public TabFolder() {
		this(25);
	}

	private TabFolder(int t) {
		super(25);
		
		tabButtons.applyBinding(true);
		tabButtons.setBarVisible(false);
		tabButtons.showIndicators(true);
		
		super.addChild(tabButtons);
		
		tabContainer = new DialogCloser(this, "tabfoldercontainer");
		super.addChild(tabContainer);
	}
	
	static TabItem getSelectedItem(TabFolder folder) {
		return folder.selectedItem;
	}

	@Override
	public final Object getAttribute(String key) {
		return super.getAttribute(key);
	}

	public final void setSelectedItem(TabItem tb) {
		boolean enabled = true;
		// Only a page already inside the content container, or null to clear the selection, is
		// accepted; any other page leaves the selection unchanged.
		if(tb == null || tb.parent == tabContainer) {
			if(selectedItem != null) {
				selectedItem.setActive(false, false);
				selectedItem.setVisible(false);
			}

			selectedItem = tb;
			if(tb != null) {
				tb.setActive(true, false);
				tb.setVisible(true);
				// Scrolling keeps the newly selected page's button in view.
				tabButtons.scrollToComponent(tb.getButton(), false);
			}
			
			// With no selection the overflow item replaces the button strip; with a selection the
			// strip is shown and the overflow item hidden.
			if(overflowItem != null) {
				overflowItem.setVisible((selectedItem == null));
				tabButtons.setVisible(selectedItem == null ? false : enabled);
			}
		}
	}

	/**
	 * Searches cyclically from the current button for the next or previous active button and
	 * selects its tab through fireAction.
	 */
	protected final void selectAdjacent(boolean next, boolean availableSupport) {
		Widget start;
		
		if(selectedItem != null)
			start = selectedItem.getButton();
		else
			if(next)
				start = tabButtons.getContent().getFirstChild();
			else
				start = tabButtons.getContent().getLastChild();
		
		// walk the tab buttons cyclically and activate the first active one
		Widget node = start;
		// Stepping past either end wraps to the opposite end, and reaching the start button again
		// ends the search, so the start button itself is never chosen.
		while(node != null) {
			if(next)
				node = node.nextSibling;
			else
				node = node.prevSibling;
			if(node == null)
				node = next ? tabButtons.getContent().getFirstChild() : tabButtons.getContent().getLastChild();
			if(node == null || node == start)
				break;
			// Children of the strip content must be PlainBox instances or this cast throws; firing
			// a tab button selects its page through TabCloseButton.
			if(((PlainBox) node).isActive()) {
				node.fireAction();
				return;
			}
		}

		// When no other active button exists, the selection is cleared only if the caller asks for
		// it.
		if(availableSupport)
			setSelectedItem(null);
	}

	@Override
	public final boolean handleCommand(byte aByte, int i) {
	    boolean handled = true;
		if(selectedItem != null) {
			// Event types 10 and 12 carrying the previous or next key code switch tabs and are
			// consumed; every other event goes to the selected page's dispatcher.
			if(aByte == 10 || aByte == 12) {
				if(i == prevKeyCode) {
					selectAdjacent(false, false);
					return handled;
				}
				if(i == nextKeyCode) {
					selectAdjacent(true, false);
					return handled;
				}
			}
			handled = selectedItem.getVisitor().handleEvent(aByte, i);
		}
		else
		    handled = false;
		return handled;
	}

	@Override
	protected final void notifyChildren(Widget c, boolean removed) {
		if(removed)
			onChildRemoved(c);
		else
			onChildAdded(c);
	}

	@Override
	protected final void onAttached(Widget c) {
		InputDispatcher dispatcher = getVisitor();
		if(dispatcher != null)
			dispatcher.setCurrent(this);
	}

	@Override
	public final Widget addChild(Widget c) {
		if(c instanceof TabItem) {
			TabItem tab = (TabItem) c;
			// A page already in the content container is not added a second time.
			if(tab != null && tab.parent != tabContainer) {
				tabButtons.addChild(tab.getButton());
				tabContainer.addChild(tab);
				// A new page stays hidden if another page is selected and its own button is not,
				// or if its button is inactive; otherwise it becomes the selection.
				if((selectedItem != null && !tab.isSelected()) || !tab.isCloseable())
					tab.setVisible(false);
				else
					setSelectedItem(tab);
			}
		}
		// Children that are not pages are not added, and the folder itself is returned rather than
		// the child.
		return this;
	}

	@Override
	public final boolean isRootVisible() {
		return false;
	}

	@Override
	public final void invalidateAncestors() {
		if(overflowItem != null)
			overflowItem.detach();
		super.invalidateAncestors();
	}

	@Override
	public final void removeAllChildren() {
		boolean enabled = true;
		// Clearing the container removes every page; the overflow item, if any, is put back before
		// the selection is cleared.
		tabContainer.removeAllChildren();
		if(overflowItem != null) {
			tabContainer.addChild(overflowItem);
			overflowItem.setVisible((selectedItem == null));
			tabButtons.setVisible((selectedItem == null ? false : enabled));
		}
		setSelectedItem(null);
	}
}
