/*
 * Turns a fling into a readiness check: onFling reports the fling as consumed when a virtual
 * device exists and any listener in InputHandler's shared fling list is ready. The motion events
 * and velocities are not read.
 */
package com.ea.android.eadroid.core;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import com.ea.android.eadroid.plugin.Readiness;

/**
 * Inner gesture handler
 * 
 */
final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public final boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

        if (!InputHandler.flingListeners.isEmpty() && InputHandler.virtualDevice != null) {
            // Stops at the first ready listener; none ready gives false.
            for (Readiness listener : (ArrayList<Readiness>) InputHandler.flingListeners) {
                if (listener.isReady())
                    return true;
            }
        }
        return false;
    }
}
