/*
 * Measures the video view inside a frame layout given exact 300 by 200 specs and checks that it
 * takes the whole container.
 */
package com.ea.android.eadroid.plugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DVideoViewTest {

    @Test
    public void fillsTheContainerItIsMeasuredIn() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout container = new FrameLayout(context);
        DVideoView video = new DVideoView(context);
        // MATCH_PARENT makes the frame layout pass the child exact specs equal to its own size, so
        // the view must accept 300 by 200 without shrinking either side.
        container.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Only measure runs, with no layout, so the test reads measured sizes, not laid-out
        // bounds.
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));

        assertEquals(300, video.getMeasuredWidth());
        assertEquals(200, video.getMeasuredHeight());
    }
}
