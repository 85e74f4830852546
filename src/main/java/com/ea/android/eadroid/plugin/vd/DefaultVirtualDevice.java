/*
 * Sets up the virtual screen on start. It takes the native screen bitmap and measures the display
 * against the activity's requested orientation. From these it derives the scale factors and the
 * rectangles that BitmapPainter and TouchHandler read from its static fields. It then registers
 * key, motion and draw listeners with InputHandler, and a touch listener only when touch is
 * enabled. stop calls InputHandler.reset. All state is static, so the painter and every listener
 * share one device.
 */
package com.ea.android.eadroid.plugin.vd;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceLoader.NativeInput;
import com.ea.android.eadroid.core.InputHandler;
import com.ea.android.eadroid.plugin.KeyEventListener;
import com.ea.android.eadroid.plugin.Lifecycle;
import com.ea.android.eadroid.plugin.MotionListener;
import com.ea.android.eadroid.plugin.Painter;
import com.ea.android.eadroid.plugin.TouchListener;

public class DefaultVirtualDevice implements Lifecycle {

  public static int offsetX;
  public static int offsetY;
  public static int deviceWidth;
  public static int deviceHeight;
  public static float scaleX;
  public static float scaleY;
  static Bitmap bitmap;
  /**
   * Size of the scaled screen, width by height; its left and top stay zero.
   */
  public static final Rect srcRect = new Rect();
  /**
   * Area of the scaled screen on the display, shifted by the offset; TouchHandler ignores touches
   * outside it.
   */
  public static final Rect dstRect = new Rect();
  static final Paint paint = new Paint();
  /**
   * Down state per mapped key code, indexed by the code's absolute value; PhysicalKeyListener
   * ignores codes of 64 or above.
   */
  static final boolean[] keyDown = new boolean[64];
  public static final KeyEventListener keyListener = new PhysicalKeyListener();
  public static final TouchListener touchListener = new TouchHandler();
  public static final MotionListener motionListener = new MotionHandler();
  public static final Painter painter = new BitmapPainter();
  public static final String[] actionNames = new String[] { "DOWN", "UP" };
  public static boolean smoothScale = false;

  private static void setScale(int width, int height) {
    final String message = "Scale Screen width " + deviceWidth + " to " + width + " and height " + deviceHeight
        + " to " + height;
    srcRect.right = width;
    srcRect.bottom = height;

    dstRect.left = offsetX;
    dstRect.top = offsetY;
    dstRect.right = offsetX + width;
    dstRect.bottom = offsetY + height;

    // Sizes within 10 pixels of the bitmap count as unscaled; for example, 482 by 800 against 480
    // by 800 gives scale 1.
    if ((Math.abs(deviceWidth - width) < 10) && (Math.abs(deviceHeight - height) < 10)) {
      scaleX = 1.0F;
      scaleY = 1.0F;
    } else {
      // For example, a 320 by 480 bitmap on a 480 by 800 screen gives scaleX 1.5 and scaleY about
      // 1.67.
      scaleX = ((float) width / deviceWidth);
      scaleY = ((float) height / deviceHeight);
    }

    // Once any call sets smoothScale, it stays true for later calls in this class.
    if ((scaleX != 1.0D) || (scaleY != 1.0D)) {
      smoothScale = true;
    }
    final String result = "Scale Screen width is " + scaleX + " and height is " + scaleY + ", smooth scale is "
        + smoothScale;
  }

  @Override
  public final void start() {
    offsetX = 0;
    offsetY = 0;
    bitmap = NativeInput.getInstance().getScreenBitmap();
    deviceWidth = bitmap.getWidth();
    deviceHeight = bitmap.getHeight();
    // This first call, at bitmap size, sets scale 1 before the display is measured.
    setScale(deviceWidth, deviceHeight);

    paint.setFilterBitmap(true);

    int currentHeight, currentWidth;
    final int w, h;

    Activity activity = AppManager.getInstance().getActivity().getCurrentActivity();

    Display display = activity.getWindowManager().getDefaultDisplay();
    w = display.getWidth();
    h = display.getHeight();
    final int shortEdge = Math.min(w, h);
    final int longEdge = Math.max(w, h);

    // A portrait or landscape request fixes which display edge is the height, so a display still
    // reporting the other orientation is read turned.
    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      currentHeight = longEdge;
      currentWidth = shortEdge;
    } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      currentHeight = shortEdge;
      currentWidth = longEdge;
    } else {
      currentHeight = h;
      currentWidth = w;
    }

    // The display is read again, but only the height is taken from this second reading; the width
    // keeps the first value.
    activity = AppManager.getInstance().getActivity().getCurrentActivity();
    display = activity.getWindowManager().getDefaultDisplay();
    final int w2 = display.getWidth();
    final int h2 = display.getHeight();
    final int shortEdge2 = Math.min(w2, h2);
    final int longEdge2 = Math.max(w2, h2);

    if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
      currentHeight = longEdge2;
    } else if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
      currentHeight = shortEdge2;
    } else {
      currentHeight = h2;
    }

    setScale(currentWidth, currentHeight);

    InputHandler.addKeyListener(keyListener);
    // Only add touch handler if touch is enabled
    if (NativeInput.isTouchEnabled()) {
      InputHandler.addTouchListener(touchListener);
    }
    InputHandler.addMotionListener(motionListener);
    InputHandler.addDrawListener(painter);
    final String message = "Device properties loading complete . Screen width is " + srcRect.width()
        + " and height is " + srcRect.height();
  }

  @Override
  public final void stop() {
    InputHandler.reset();
  }
}
