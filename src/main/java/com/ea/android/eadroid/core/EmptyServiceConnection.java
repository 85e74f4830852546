/*
 * A service connection whose connect and disconnect callbacks both do nothing, so a binding
 * through it reacts to no connection events.
 */
package com.ea.android.eadroid.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class  EmptyServiceConnection implements ServiceConnection{

	@Override
	public final void onServiceConnected(final ComponentName className,
			final IBinder service) {
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
	}

}
