/*
 * A tab page that owns its button and its own input dispatcher. When onAttached sees a TabFolder
 * as the attached widget's parent, the page records that folder, and onDetached forgets it. The
 * button's action reaches the folder only through this link. setActive toggles the button's
 * selected state and runs the activate or deactivate command only when the state actually changes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class TabItem extends Widget {
	private TabFolder folder;
	private String activateCommand;
	private String deactivateCommand;

	private final TabCloseButton closeButton;
	private final InputDispatcher focusManager;

	public TabItem() {
		this(23);
	}

	private TabItem(int t) {
		super(23);
		
		closeButton = new TabCloseButton(this);
		focusManager = new InputDispatcher(this, false);
	}
	
	/**
	 * The page's own fields, then its button (a template id for its face, its fields, its label),
	 * the commands run when the tab is shown and hidden, and the page's children.
	 */
	@Override
	public final void readState(DataInputStream in) throws IOException {
		super.readState(in);
		// The template face is copied onto the button before the button's own state is read, so
		// the stream values take precedence.
		Widget face = UiLoader.getWidgetById(in.readShort());
		if (face != null)
			face.copyTo(closeButton);
		closeButton.readState(in);
		if (in.readBoolean())
			closeButton.setLabel(in.readUTF());
		if (in.readBoolean())
			activateCommand = in.readUTF();
		if (in.readBoolean())
			deactivateCommand = in.readUTF();
		// The child count is an unsigned byte, so a page holds at most 255 children read here;
		// each child is created from its type byte before its state is read.
		for (int count = in.readUnsignedByte(); count > 0; count--) {
			Widget child = UiLoader.createWidget(in.readUnsignedByte());
			child.readState(in);
			addChild(child);
		}
	}

	static TabFolder getFolder(TabItem item) {
		return item.folder;
	}

	protected final void setActive(boolean active, boolean flag) {
		// Calling again with the current state does nothing, so each command runs once per change.
		if(active != closeButton.isSelected()) {
			closeButton.setSelected(active);
			if(active && activateCommand != null)
				UiLoader.handleAction(UiLoader.parseAction(activateCommand, this));
			else if(!active && deactivateCommand != null)
				UiLoader.handleAction(UiLoader.parseAction(deactivateCommand, this));
		}
	}

	@Override
	protected final void onAttached(Widget c) {
		if (c.parent instanceof TabFolder) {
			folder = (TabFolder) c.parent;
		}
	}

	@Override
	public final void layoutChildren() {
		super.layoutChildren();
		Widget current = focusManager.getCurrent();
		// If no widget has focus, or the focused one is no longer visible after layout, focus is
		// reset.
		if(current == null || (current != null && !current.isEffectivelyVisible()))
			focusManager.reset();
	}

	@Override
	protected final void onDetached(Widget c) {
		if(closeButton != null)
			closeButton.detach();
		// Detaching drops the folder link, so the button's fireAction stops selecting this tab.
		folder = null;
	}
	
	public final TabCloseButton getButton() {
		return closeButton;
	}

	/**
	 * Reports whether the button is active; TabFolder keeps a newly added page hidden when this is
	 * false.
	 */
	public final boolean isCloseable() {
		return closeButton.isActive();
	}

	public final boolean isSelected() {
		return closeButton.isSelected();
	}

	@Override
	public final InputDispatcher getVisitor() {
		return focusManager;
	}
}
