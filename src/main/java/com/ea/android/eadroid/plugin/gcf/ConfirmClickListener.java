package com.ea.android.eadroid.plugin.gcf;

import android.content.DialogInterface;

/**
 * Records yes only for the positive button and wakes the waiting sender under its monitor.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private ConfirmDialog task;

	/**
	 * Confirm dialog listener
	 * 
	 * @param task
	 *            task
	 */
	/* package */ConfirmClickListener(ConfirmDialog task) {
		this.task = task;
	}

	/**
	 * Handle the click event
	 * 
	 * @param dialog
	 *            dialog
	 * @param whichButton
	 *            button index
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		case DialogInterface.BUTTON_POSITIVE:
			// Locks the same connection the sender waits on, so notify is legal and wakes it.
			synchronized (this.task.connection) {
				AndroidMessageConnection.userChoice = AndroidMessageConnection.CHOICE_YES;
				this.task.connection.notify();
			}
			return;
		default:
			return;
		}
	}
}
