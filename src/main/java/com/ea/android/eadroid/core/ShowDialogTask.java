/*
 * Shows a view in a non-cancelable dialog at 0.7 alpha, adjusts the soft keyboard, and records the
 * view and dialog on the activity so ShowViewTask can dismiss it later.
 */
package com.ea.android.eadroid.core;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

final class ShowDialogTask implements Runnable {
	private EaActivity activity;
	private View view;

	ShowDialogTask(final EaActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setCancelable(false);
		dialog.setView(view);

		// Set the dialog to translucence
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.alpha = 0.7f;
		dialog.getWindow().setAttributes(params);

		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, 2);
		dialog.getWindow().setSoftInputMode(4);
		// Consuming back and search keys keeps them from closing the dialog.
		dialog.setOnKeyListener(new BackKeyListener());
		dialog.show();
		// Stored after show so the activity's fields describe the dialog now on screen.
		activity.contentView = view;
		activity.dialog = dialog;
	}

}
