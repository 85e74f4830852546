package com.ea.android.eadroid.plugin.gcf;

import android.content.DialogInterface;

/**
 * Any button records no, so the waiting sender fails its send.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
	private ConfirmDialog task;

	/**
	 * Create a cancel listener
	 * 
	 * @param task
	 *            task
	 */
	/* package */CancelClickListener(ConfirmDialog task) {
		this.task = task;
	}

	/**
	 * Cancel dialog
	 * 
	 * @param dialog
	 *            dialog
	 * @param whichButton
	 *            button index
	 */
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		// Must hold the connection's monitor to notify the sender blocked in release.
		synchronized (this.task.connection) {
			AndroidMessageConnection.userChoice = AndroidMessageConnection.CHOICE_NO;
			this.task.connection.notify();
		}
		dialog.dismiss();
	}
}
