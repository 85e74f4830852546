package com.ea.android.eadroid.plugin;

import android.view.MotionEvent;

/**
 * Callback that receives touch MotionEvents and returns a boolean.
 */
public interface TouchListener {

	public abstract boolean onTouchEvent(MotionEvent motionEvent);
}
