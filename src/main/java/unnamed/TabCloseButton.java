/*
 * A button of type 24 that is never a container and is tied to one tab page; firing it asks that
 * page's folder to select the page. It does nothing while the page has no folder.
 */
package unnamed;

public class TabCloseButton extends LabelBox {
	private final TabItem owner;

	public TabCloseButton(TabItem container) {
		super(24);
		this.owner = container;
	}

	@Override
	public final boolean isContainer() {
		return false;
	}

	/**
	 * Returns true even without a folder, so the event still counts as handled.
	 */
	@Override
	public final boolean fireAction() {
		if(TabItem.getFolder(owner) != null)
			TabItem.getFolder(owner).setSelectedItem(owner);
		return true;
	}
}
