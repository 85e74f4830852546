/*
 * A VideoView whose measured size is taken from the parent's measure specs, not from the video's
 * own dimensions.
 */
package com.ea.android.eadroid.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class DVideoView extends VideoView {

	public DVideoView(Context context) {
		super(context);
	}

	public DVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize keeps the current width or height when the spec is UNSPECIFIED, and takes
		// the spec's size for AT_MOST or EXACTLY.
		setMeasuredDimension(getDefaultSize(getWidth(), widthMeasureSpec),
				getDefaultSize(getHeight(), heightMeasureSpec));
	}
}
