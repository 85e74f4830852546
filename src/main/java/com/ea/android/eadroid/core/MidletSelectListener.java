/*
 * Starts the midlet picked from the chooser: the clicked index selects a display name from the
 * same array shown in the dialog, and that name is looked up in the owner's midlets map.
 */
package com.ea.android.eadroid.core;

import android.content.DialogInterface;

final class  MidletSelectListener implements DialogInterface.OnClickListener{

	private AppManager owner;
	private String[] names;
	
	MidletSelectListener(AppManager owner, String[] names){
		this.owner = owner;
		this.names = names;
	}
	@Override
	public final void onClick(final DialogInterface dialog, final int whichButton) {
		owner.selectedMidlet = (String) owner.midlets.get(names[whichButton]);
		if(owner.isAutoStart())
			owner.startMidlet(owner.selectedMidlet);
	}

}
