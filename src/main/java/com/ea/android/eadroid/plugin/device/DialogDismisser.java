/*
 * Runnable that dismisses whatever dialog sits in slot 0 of the given array when it runs; an empty
 * slot does nothing.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;

final class DialogDismisser implements Runnable {
	private AlertDialog[] dialogs;

	/*package*/ DialogDismisser(AlertDialog[] dialogs) {
		this.dialogs = dialogs;
	}

	@Override
	public final void run() {
		if (dialogs[0] != null) {

			dialogs[0].dismiss();

		}
	}
}
