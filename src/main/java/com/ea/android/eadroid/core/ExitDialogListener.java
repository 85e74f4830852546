/*
 * Handles the exit confirmation: only the positive button destroys the running midlet and then
 * closes the activity, in that order; other buttons do nothing here.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener{

	private EaActivity activity;
	
	ExitDialogListener(EaActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if(which == DialogInterface.BUTTON_POSITIVE){
			activity.session.destroyApp();
			activity.exit();
		}
	}

}
