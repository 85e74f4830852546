package com.ea.android.eadroid.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import unnamed.ImageSource;
import unnamed.Rect2;

/**
 * The device screen: a view that shows the frame buffer through the virtual device's painters.
 * setBounds may be called from any thread; it asks for a redraw on the UI thread.
 */
public final class EaSurfaceView extends View implements ImageSource {

	/**
	 * The device's frame buffer, set by MIDPDevice.configure.
	 */
	public static Bitmap frameBuffer;

	public EaSurfaceView(Activity activity) {
		super(activity);
		// Focus lets the key listener set by InputHandler receive the keys.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public View getView() {
		return this;
	}

	/**
	 * Redraws the screen; the painters draw the whole frame buffer, so the bounds only say that
	 * something changed.
	 */
	@Override
	public void setBounds(Rect2 bounds) {
		postInvalidate();
	}

	@Override
	public Bitmap getBitmap() {
		return frameBuffer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		InputHandler.draw(canvas, null);
	}
}
