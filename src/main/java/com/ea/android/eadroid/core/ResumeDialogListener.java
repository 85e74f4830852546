/*
 * Any button dismisses the dialog, resumes the midlet (a no-op unless it is paused), then resumes
 * the activity, in that order.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class ResumeDialogListener implements DialogInterface.OnClickListener {
	private EaActivity activity;

	ResumeDialogListener(EaActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		dialog.dismiss();
		activity.session.resumeApp();
		activity.resumeActivity();
	}

}
