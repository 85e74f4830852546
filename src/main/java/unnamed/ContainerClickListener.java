/*
 * Click handler that makes a ButtonItem refresh itself when its outer layout is tapped.
 */
package unnamed;

import android.view.View;

final class ContainerClickListener implements View.OnClickListener {

	private ButtonItem owner;

	ContainerClickListener(ButtonItem item) {
		this.owner = item;
	}

	@Override
	public final void onClick(View view) {
		this.owner.refresh();
	}
}
