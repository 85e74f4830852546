/*
 * Routes the platform's key and touch callbacks on the device screen's view to plugin listeners
 * held in shared static lists, and loads the virtual device plugin named by a properties file
 * matched to the screen size. createVirtualDevice must run first: it sets virtualDevice and
 * registers the single instance as key and touch listener on the screen view, while key, draw and
 * motion dispatch do nothing as long as virtualDevice is null. Key and touch listeners are asked
 * newest first and the first returning true ends dispatch; draw and motion listeners are all
 * called.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import com.ea.android.eadroid.plugin.KeyEventListener;
import com.ea.android.eadroid.plugin.Lifecycle;
import com.ea.android.eadroid.plugin.MotionListener;
import com.ea.android.eadroid.plugin.Painter;
import com.ea.android.eadroid.plugin.TouchListener;


/**
 * Key handler
 * 
 */
public final class InputHandler implements View.OnKeyListener, View.OnTouchListener {

	private static final InputHandler instance = new InputHandler();

	/**
	 * Simple class name under the vd plugin package, used when no property file names a class.
	 */
	public static String defaultDeviceName = "DefaultVirtualDevice";

	private static final ArrayList keyListeners = new ArrayList();

	private static final ArrayList touchListeners = new ArrayList();

	private static final ArrayList motionListeners = new ArrayList();

	/**
	 * Package-visible so GestureListener can read it.
	 */
	static final ArrayList flingListeners = new ArrayList();

	private static final ArrayList drawListeners = new ArrayList();

	private GestureListener gestureListener;

	private View targetView;

	private SensorManager sensorManager;

	/**
	 * Set by createVirtualDevice; keeps its previous value, null at first, when loading or
	 * creating the device fails.
	 */
	public static Lifecycle virtualDevice;

	public static Lifecycle createVirtualDevice(final Activity activity) {
		Properties properties = new Properties();
		// A result of 0 means no resource matched or existed, which skips loading and falls back
		// to the default device class.
		int device = findDeviceResource(activity);
		InputStream input = null;
		if (activity != null && device != 0) {
			try {
				try {
					input = activity.getResources().openRawResource(device);
				} catch (Resources.NotFoundException no) {
					// If the chosen id cannot be opened, the generic device resource is tried
					// instead.
					device = unnamed.ResourceIds.getRawId("device");
					input = activity.getResources().openRawResource(device);
				}
				if (input == null) {
					throw new IOException();
				}
				// A failed load is caught below, leaving properties empty so the default class is
				// used.
				properties.load(input);
				input.close();
				String message = "The virtual device property file "
						+ activity.getString(device) + " loaded.";
			} catch (IOException e2) {
				String message = "The virtual device property file "
						+ activity.getString(device) + " is not valid.";
			}
		}
		try {
			// The value is a simple class name: virtualdevice.class=Foo loads
			// com.ea.android.eadroid.plugin.vd.Foo.
			if (!properties.isEmpty()
					&& properties.containsKey("virtualdevice.class")) {
				String deviceClass = properties
						.getProperty("virtualdevice.class");
				virtualDevice = (Lifecycle) Class.forName(
						"com.ea.android.eadroid.plugin.vd." + deviceClass)
						.newInstance();
				String message = "VirtualDevice " + deviceClass + " created.";
			} else {
				virtualDevice = (Lifecycle) Class.forName(
						"com.ea.android.eadroid.plugin.vd." + defaultDeviceName)
						.newInstance();
			}
			// Only the listed exceptions are caught; a class that is not a Lifecycle throws
			// ClassCastException out of this method.
			virtualDevice.start();
		} catch (Resources.NotFoundException no) {
			no.toString();
			no.printStackTrace();
		} catch (IllegalAccessException e) {
			e.toString();
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.toString();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.toString();
			e.printStackTrace();
		} catch (IOException e) {
			e.toString();
			e.printStackTrace();
		}

		// Runs whether or not a device was created; the handler is attached only when the screen
		// has a view.
		instance.targetView = DeviceLoader.device.getScreen().getView();

		if (instance.targetView != null) {
			instance.targetView.setOnKeyListener(instance);
			instance.targetView.setOnTouchListener(instance);
			instance.gestureListener = new GestureListener();
			GestureDetector gestureDetector = new GestureDetector(activity,
					instance.gestureListener);
			instance.sensorManager = (SensorManager) activity
					.getSystemService(Context.SENSOR_SERVICE);
		}
		return virtualDevice;
	}

	public static final void reset() {
		// virtualDevice itself stays set, and the lists are emptied before the view listeners are
		// detached.
		drawListeners.clear();
		flingListeners.clear();
		touchListeners.clear();
		motionListeners.clear();
		keyListeners.clear();
		if (instance.targetView != null) {
			instance.targetView.setOnKeyListener(null);
			instance.targetView.setOnTouchListener(null);
		}
	}

	public static void draw(Canvas canvas, Rect rect) {
		// Paints every draw listener in registration order, and only while a virtual device
		// exists.
		if (!drawListeners.isEmpty() && virtualDevice != null)
			for (Painter listener : (ArrayList<Painter>) drawListeners) {
				listener.paint(canvas, rect);
			}
	}

	public static final void addKeyListener(KeyEventListener listener) {
		// Inserted at the front, so the most recently added key listener is asked first.
		keyListeners.add(0, listener);
	}

	public static final void addDrawListener(Painter listener) {
		// Appended, so draw listeners paint in registration order.
		drawListeners.add(listener);
	}

	public static final void addTouchListener(TouchListener listener) {
		touchListeners.add(0, listener);
	}

	public static final void addMotionListener(MotionListener listener) {
		motionListeners.add(0, listener);
	}

	public static boolean dispatchMotion(MotionEvent event) {
		boolean handled = false;
		// Calls every motion listener, newest first, while a virtual device exists; the returned
		// value is false in every case.
		if (!motionListeners.isEmpty() && virtualDevice != null) {
			for (MotionListener listener : (ArrayList<MotionListener>) motionListeners) {
				listener.onMotionEvent(event);
			}
		}
		return handled;
	}

	public static int findDeviceResource(final Activity activity) {
		int device = 0;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int fullWidth = display.getWidth();
		int fullHeight = display.getHeight();
		// Orientation is normalized: 800x480 landscape and 480x800 portrait both give width 480,
		// height 800 and pick device800x480_wvga.
		int screenWidth = Math.min(fullWidth, fullHeight);
		int screenHeight = Math.max(fullWidth, fullHeight);
		String message = "Screen full width is " + screenWidth
				+ "px and height is " + screenHeight + "px.";
		// Sizes not in the list keep this generic name.
		String resource = "device";
		if (screenWidth == 480 && screenHeight == 854) {
			resource = "device854x480_fwvga";
		} else if (screenWidth == 480 && screenHeight == 800) {
			resource = "device800x480_wvga";
		} else if (screenWidth == 360 && screenHeight == 640) {
			resource = "device640x360_nhd";
		} else if (screenWidth == 320 && screenHeight == 480) {
			resource = "device480x320_hvga";
		} else if (screenWidth == 240 && screenHeight == 320) {
			resource = "device320x240_qvga";
		} else if (screenWidth == 240 && screenHeight == 400) {
			resource = "device400x240_wqvga";
		} else if (screenWidth == 480 && screenHeight == 640) {
			resource = "device640x480_vga";
		} else if (screenWidth == 600 && screenHeight == 800) {
			resource = "device800x600_svga";
		} else if (screenWidth == 600 && screenHeight == 1024) {
			resource = "device1024x600_wsvga";
		} else if (screenWidth == 640 && screenHeight == 960) {
			resource = "device960x640_qhd10";
		} else if (screenWidth == 540 && screenHeight == 960) {
			resource = "device960x540_qhd9";
		} else if (screenWidth == 800 && screenHeight == 1280) {
			resource = "device1280x800_wxga";
		} else {
			String deviceError = "Unkown screen resolution:" + screenWidth
					+ "x" + screenHeight;
		}

		try {
			// If the name has no raw resource, device stays 0.
			device = unnamed.ResourceIds.getRawId(resource);
		} catch (IOException e) {
			String warn = resource + " doesn't exist.";
		}

		return device;
	}

	@Override
	public final boolean onKey(final View view, final int keyCode,
			final KeyEvent event) {
 
		boolean handled = false;
		// Key dispatch is skipped entirely while no virtual device exists, leaving the key
		// unhandled.
		if (!keyListeners.isEmpty() && virtualDevice != null) {
			for (KeyEventListener listener : (ArrayList<KeyEventListener>) keyListeners) {
				if (listener.onKeyEvent(event)) {
					return true;
				}
			}
		}
		return handled;

	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		// Unlike key dispatch, touch reaches listeners even without a virtual device.
		if (!touchListeners.isEmpty()) {
			for (TouchListener listener : (ArrayList<TouchListener>) touchListeners) {
				if (listener.onTouchEvent(event)) {
					return true;
				}
			}
		}
		return false;
	}

}
