package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;

/**
 * Dismisses only the first element of the shared array; a null slot means no dialog was shown yet,
 * and nothing happens.
 */
final class DialogDismissTask implements Runnable {
	private AlertDialog[] dialogs;

	/**
	 * Create task
	 * 
	 * @param dialogs
	 *            dialogs
	 */
	/* package */DialogDismissTask(AlertDialog[] dialogs) {
		this.dialogs = dialogs;
	}

	/**
	 * Dismiss the first dialog
	 */
	@Override
	public final void run() {
		if (dialogs[0] != null) {

			dialogs[0].dismiss();

		}
	}
}
