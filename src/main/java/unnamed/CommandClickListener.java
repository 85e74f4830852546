package unnamed;

import android.view.View;

final class CommandClickListener implements View.OnClickListener {
	private AddCommandRunnable parent;

	CommandClickListener(AddCommandRunnable parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(View view) {
		// A form with no listener set ignores the command.
		if (parent.form.getListener() != null)
			parent.form.getListener().commandSelected(parent.command);
	}
}
