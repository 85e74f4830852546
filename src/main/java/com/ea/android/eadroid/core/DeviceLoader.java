package com.ea.android.eadroid.core;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.ea.android.eadroid.plugin.DeviceApi;
import com.ea.android.eadroid.plugin.device.MIDPDevice;

import unnamed.ScreenManager;

/**
 * Creates the device and configures it from the raw device file that fits the display (or raw
 * "device"); NativeInput passes the virtual device's input on to it.
 */
public final class DeviceLoader {

	/**
	 * The device; set by load, which must run before anything uses it.
	 */
	public static DeviceApi device;

	private DeviceLoader() {
	}

	/**
	 * Needs AppManager's activity set, since configure reads it.
	 */
	public static void load(final Activity activity) throws IOException {
		device = new MIDPDevice();
		Properties properties = new Properties();
		int resource = InputHandler.findDeviceResource(activity);
		InputStream input;
		try {
			input = activity.getResources().openRawResource(resource);
		} catch (Resources.NotFoundException e) {
			input = activity.getResources().openRawResource(ResourceIds.device);
		}
		try {
			properties.load(input);
		} finally {
			input.close();
		}
		device.configure(properties);
	}

	/**
	 * Input side of the device, as the virtual device sees it.
	 */
	public static class NativeInput {

		private static final NativeInput instance = new NativeInput();

		public static NativeInput getInstance() {
			return instance;
		}

		public Bitmap getScreenBitmap() {
			return device.getScreen().getBitmap();
		}

		public static boolean isTouchEnabled() {
			return device.isTouchScreen();
		}

		/**
		 * Android key code to device key code; 0 for a key the device does not have.
		 */
		public static int mapKeyCode(int keyCode) {
			return device.getGameActionCode(keyCode);
		}

		/**
		 * Whether a held key sends repeats.
		 */
		public static boolean isLogEnabled() {
			return device.isKeyRepeatEnabled();
		}

		public static void keyRepeat(int keyCode) {
			device.notifyKeyRepeated(keyCode, device.getKeyCode(keyCode));
		}

		public static void keyDown(int keyCode) {
			device.keyDown(keyCode);
		}

		public static void keyUp(int keyCode) {
			device.keyUp(keyCode);
		}

		public static void pointerDown(int x, int y) {
			ScreenManager.getCallbacks().moveTo(x, y);
		}

		public static void pointerUp(int x, int y) {
			ScreenManager.getCallbacks().setOffset(x, y);
		}

		public static void pointerMove(int x, int y) {
			ScreenManager.getCallbacks().setBounds(x, y);
		}
	}
}
