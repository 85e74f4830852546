/*
 * Swaps the activity's content to a new view: it hides the keyboard for each tracked text field,
 * closes any dialog form, replaces the content layout's children, and sends plugin events 3 and 2
 * around setContentView before focusing the view.
 */
package com.ea.android.eadroid.core;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

final class ShowViewTask implements Runnable {
	private EaActivity activity;
	private View view;

	ShowViewTask(final EaActivity activity, final View view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		for(EditText editText : (ArrayList<EditText>)activity.editTexts){
			imm.hideSoftInputFromWindow(
				editText.getWindowToken(), 0);
		}
		// A form shown in a dialog (ShowDialogTask) closes when another view takes the screen.
		if (activity.dialog != null) {
			activity.dialog.dismiss();
			activity.dialog = null;
		}
		// Removing first leaves the layout holding only the new view.
		activity.contentLayout.removeAllViews();
		activity.contentLayout.addView(view);
		activity.contentView = view;
		// Event 3 goes out before setContentView and event 2 after it.
		PluginRegistry.dispatchEvent(3, activity.contentLayout);
		activity.setContentView(activity.contentLayout);
		PluginRegistry.dispatchEvent(2, activity.contentLayout);
		view.requestFocus();
	}
}
