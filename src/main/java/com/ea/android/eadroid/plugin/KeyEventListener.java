/*
 * Callback that receives Android key events and returns a boolean.
 */
package com.ea.android.eadroid.plugin;

import android.view.KeyEvent;

public interface KeyEventListener {
	
	public boolean onKeyEvent(KeyEvent keyEvent);
}
