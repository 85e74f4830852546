/*
 * Runs on the activity's UI handler to add one button for a form command to the form's command
 * bar. Clicking the button goes through CommandClickListener, which reads the form and command
 * fields.
 */
package unnamed;

import android.widget.Button;
import android.widget.LinearLayout;

final class AddCommandRunnable implements Runnable {
	private ViewHost display;

	AddCommandRunnable(Form form, ViewHost display, Command command) {
		this.form = form;
		this.display = display;
		this.command = command;
	}

	@Override
	public final void run() {
		Button button = new Button(display.getActivity());
		button.setText(command.getLabel());
		// Weight 1 makes every command button take an equal share of the bar's width.
		button.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		button.setOnClickListener(new CommandClickListener(this));
		((Form)form).commandBar.addView(button);
	}

	final Form form;
	final Command command;


}
