/*
 * Callback that receives Android MotionEvent objects and returns a boolean.
 */
package com.ea.android.eadroid.plugin;

import android.view.MotionEvent;

public interface MotionListener {

	public boolean onMotionEvent(MotionEvent motionEvent);
}
