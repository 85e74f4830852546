/*
 * Builds and shows a yes/no dialog asking the user to confirm sending a message. Both button
 * listeners receive this task so they can reach the connection, set the shared user choice and
 * notify the sender thread waiting on that connection. The task is meant to run on the UI handler.
 */
package com.ea.android.eadroid.plugin.gcf;

import android.app.AlertDialog;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DialogStrings;

/**
 * Asks the user to confirm sending a message
 */
final class ConfirmDialog implements Runnable {
	/**
	 * The object whose monitor the button listeners lock and notify to wake the waiting sender.
	 */
	final AndroidMessageConnection connection;

	/**
	 * Message Listener
	 * 
	 * @param connection
	 *            connection
	 */
	/* package */ConfirmDialog(AndroidMessageConnection connection) {
		this.connection = connection;
	}

	/**
	 * Run the confirm dialog
	 */
	@Override
	public final void run() {
		// The dialog is built on whichever activity is current when the task runs.
		AlertDialog.Builder builder = new AlertDialog.Builder(AppManager
				.getInstance().getActivity().getCurrentActivity());

		builder.setTitle(DialogStrings.confirmTitle);
		builder.setMessage(DialogStrings.smsConfirmMessage);
		builder.setPositiveButton(DialogStrings.yesLabel,
				new ConfirmClickListener(this));
		builder.setNegativeButton(DialogStrings.noLabel, new CancelClickListener(
				this));
		// Back presses cannot dismiss it, so the waiting sender only resumes through a button.
		builder.setCancelable(false);

		AlertDialog alert = builder.create();
		alert.show();
	}
}
