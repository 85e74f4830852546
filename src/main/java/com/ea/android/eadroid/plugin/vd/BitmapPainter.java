/*
 * Draws the shared screen bitmap from DefaultVirtualDevice onto the canvas, shifted by its offset.
 * It draws nothing until a bitmap exists.
 */
package com.ea.android.eadroid.plugin.vd;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.ea.android.eadroid.plugin.Painter;

final class BitmapPainter implements Painter {

  /**
   * Reused clip rectangle, scaled to the screen.
   */
  private final Rect clipRect = new Rect();

  @Override
  public final void paint(Canvas canvas, Rect invalid) {
    if (DefaultVirtualDevice.bitmap != null) {
      canvas.save();
      canvas.translate(DefaultVirtualDevice.offsetX, DefaultVirtualDevice.offsetY);
      if (invalid != null) {
        // Scales the invalid area by the same factors as the bitmap; for example, left 10 at
        // scaleX 1.5 clips from 15.
        clipRect.left = (int) (invalid.left * DefaultVirtualDevice.scaleX);
        clipRect.top = (int) (invalid.top * DefaultVirtualDevice.scaleY);
        clipRect.right = (int) (invalid.right * DefaultVirtualDevice.scaleX);
        clipRect.bottom = (int) (invalid.bottom * DefaultVirtualDevice.scaleY);
        canvas.clipRect(clipRect);
      }
      // At unit scale the bitmap is drawn as is. Otherwise it is stretched into srcRect at the
      // translated origin, and filtered only when smoothScale is set.
      if (DefaultVirtualDevice.scaleX == 1.0f && DefaultVirtualDevice.scaleY == 1.0f) {
        canvas.drawBitmap(DefaultVirtualDevice.bitmap, 0, 0, null);
      } else {
        canvas.drawBitmap(DefaultVirtualDevice.bitmap, null, DefaultVirtualDevice.srcRect,
            DefaultVirtualDevice.smoothScale ? DefaultVirtualDevice.paint : null);
      }
      canvas.restore();
    }
  }

}
