package com.ea.android.eadroid.plugin.vd;

import android.view.KeyEvent;

import com.ea.android.eadroid.core.DeviceLoader.NativeInput;
import com.ea.android.eadroid.plugin.KeyEventListener;

/**
 * Sends key down and repeat events at once; key up is sent later by KeyReleaseThread, driven by
 * the last up event's time and code.
 */
final class PhysicalKeyListener implements KeyEventListener {

  int lastKeyCode = 0;
  long lastEventTime = 0L;

  private final Thread releaseThread = new KeyReleaseThread(this);

  @Override
  public final boolean onKeyEvent(KeyEvent event) {
    boolean result = true;

    // The release thread is started lazily on the first key event and only once.
    if (!releaseThread.isAlive()) {
      releaseThread.start();
    }

    final int action = event.getAction();
    int keyCode = NativeInput.mapKeyCode(event.getKeyCode());
    long eventTime = event.getEventTime();
    int index = Math.abs(keyCode);
    // Ignore key codes without a mapping or outside the key state table
    if (keyCode != 0 && index < DefaultVirtualDevice.keyDown.length) {
      switch (action) {
        case KeyEvent.ACTION_DOWN: {
          if (DefaultVirtualDevice.keyDown[index]) {
            // Make key events repeat
            if (NativeInput.isLogEnabled()) {
              NativeInput.keyRepeat(keyCode);
              final String message = "Dispatch physical key event type: REPEAT [" + keyCode + "]";
            }
            break;
          }
          // If not already down, store and send the key down event
          DefaultVirtualDevice.keyDown[index] = true;
          NativeInput.keyDown(keyCode);
          final String message = "Dispatch physical key event type: DOWN [" + keyCode + "]";
          break;
        }
        case KeyEvent.ACTION_UP:
          // Up events only record the code and time; the release thread sends the up after a
          // delay. Another key still waiting for its up gets it now, as only one is recorded; the
          // lock keeps the thread from releasing a key while its record changes.
          synchronized (this) {
            if (lastKeyCode != 0 && lastKeyCode != keyCode && DefaultVirtualDevice.keyDown[Math.abs(lastKeyCode)]) {
              DefaultVirtualDevice.keyDown[Math.abs(lastKeyCode)] = false;
              NativeInput.keyUp(lastKeyCode);
            }
            lastEventTime = eventTime;
            lastKeyCode = keyCode;
          }
          break;
        default: {
          final String message = "Unkown key event type:" + action + "[" + keyCode + "]";
          result = false;
          break;
        }
      }
    } else {
      result = false;
    }
    return result;
  }
}
