package com.ea.android.eadroid.plugin.vd;

import android.os.SystemClock;

import com.ea.android.eadroid.core.DeviceLoader.NativeInput;

/*
 * Polls the last released key and dispatches its key up event once the
 * release is at least 120 ms old.
 */
final class KeyReleaseThread extends Thread {

  private PhysicalKeyListener keyListener;

  KeyReleaseThread(PhysicalKeyListener keyListener) {
    super();
    this.keyListener = keyListener;
  }

  @Override
  public final void run() {
    while (true) {
      long now;

      // Code 0 means no key released yet; the table check stops a second up for the same release.
      synchronized (keyListener) {
        if (DefaultVirtualDevice.keyDown[Math.abs(keyListener.lastKeyCode)] && keyListener.lastKeyCode != 0
          && (now = SystemClock.uptimeMillis()) - keyListener.lastEventTime >= 120) {
          // Polling detected the key up status of the current key. Sending a Key up event!
          NativeInput.keyUp(keyListener.lastKeyCode);
          final String message = "Dispatch physical key event type: UP [" + keyListener.lastKeyCode + "]";
          DefaultVirtualDevice.keyDown[Math.abs(keyListener.lastKeyCode)] = false;
        }
      }

      SystemClock.sleep(40);
    }
  }
}
