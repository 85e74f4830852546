package unnamed;

import android.view.View;

final class CommandClickListener implements View.OnClickListener {
	private AddCommandRunnable parent;

	CommandClickListener(AddCommandRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(View view) {
		// Throws NullPointerException if the form has no listener set.
		parent.form.getListener().commandSelected(parent.command);
	}
}
