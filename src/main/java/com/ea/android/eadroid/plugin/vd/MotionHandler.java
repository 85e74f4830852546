/*
 * Receives trackball motion events, builds a string describing the action and raw position, and
 * returns false, leaving the event unconsumed.
 */
package com.ea.android.eadroid.plugin.vd;

import android.view.MotionEvent;

import com.ea.android.eadroid.plugin.MotionListener;

final class MotionHandler implements MotionListener {

  @Override
  public final boolean onMotionEvent(MotionEvent event) {
    final String message = "Trackball event type:" + event.getAction()
        + "[" + (int) event.getRawX() + "]" + "[" + (int) event.getRawY() + "]";
    return false;
  }

}
