package com.ea.android.eadroid.plugin.vd;

import android.view.MotionEvent;

import com.ea.android.eadroid.core.DeviceLoader.NativeInput;
import com.ea.android.eadroid.plugin.TouchListener;

/**
 * Forwards touch events inside the screen area to the native input, scaled to device coordinates.
 */
final class TouchHandler implements TouchListener {

  @Override
  public final boolean onTouchEvent(MotionEvent touchEvent) {
    boolean result = false;
    final int action = touchEvent.getAction();
    int x = (int) touchEvent.getX();
    int y = (int) touchEvent.getY();

    // Ignore touch events outside the screen bounds
    if (!DefaultVirtualDevice.dstRect.contains(x, y)) {
      return result;
    }
    result = true;
    // Scale the x,y locations for the touch screen
    x = (int) ((x - DefaultVirtualDevice.offsetX) / DefaultVirtualDevice.scaleX);
    y = (int) ((y - DefaultVirtualDevice.offsetY) / DefaultVirtualDevice.scaleY);

    switch (action) {
      case MotionEvent.ACTION_DOWN:
        NativeInput.pointerDown(x, y);
        break;
      case MotionEvent.ACTION_UP:
        NativeInput.pointerUp(x, y);
        break;
      case MotionEvent.ACTION_MOVE:
        NativeInput.pointerMove(x, y);
        break;
      // Other actions are still consumed but not forwarded.
      default:
        final String message = "Unkown pointer event type:" + action + "[" + x + "]" + "[" + y + "]";
    }
    return result;
  }
}
