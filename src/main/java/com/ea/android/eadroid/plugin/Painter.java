/*
 * Draws onto an Android Canvas, given the clip rectangle.
 */
package com.ea.android.eadroid.plugin;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface Painter {
	public void paint(Canvas canvas, Rect clip);
}
