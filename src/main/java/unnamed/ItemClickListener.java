package unnamed;

import android.view.View;

/**
 * Body-click handler that reports its ButtonItem to the item's listener, but only when both the
 * default command and the listener are set.
 */
final class ItemClickListener implements View.OnClickListener {
	private ButtonItem owner;

	ItemClickListener(ButtonItem item) {
		this.owner = item;
	}

	@Override
	public final void onClick(View view) {
		if (this.owner.defaultCommand != null && this.owner.listener != null) {
			this.owner.listener.itemSelected(owner);
		}
	}


}
