/*
 * Keeps one shared manager that reads the packaged MANIFEST.MF, records its MIDlet entries and
 * other attributes, picks or asks for the midlet to run, and drives its lifecycle. loadManifest
 * fills midlets and properties, then either starts the sole midlet through startMidlet or shows a
 * chooser whose MidletSelectListener calls back into startMidlet. The stopped and paused flags
 * guard destroyApp, pauseApp and resumeApp so each transition sends its PluginRegistry event once
 * until the opposite state is entered. setActivity must be called before loadManifest, startMidlet
 * or getProperty's device keys, since all of them use the stored view.
 */
package com.ea.android.eadroid.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.ea.android.eadroid.plugin.gcf.util.SmsListener;

import unnamed.Application2;
import unnamed.AppException;
import unnamed.Displayable;
import unnamed.LoadException;
import unnamed.RecordStore;
import unnamed.ViewHost;
import unnamed.Validator;
import unnamed.Widget2;

/**
 * Midlet manager
 * 
 */
public final class AppManager {

	private static AppManager instance;

	private ViewHost view;

	/**
	 * The running midlet's callbacks; set by startMidlet and startApp, and not cleared by
	 * destroyApp.
	 */
	private Widget2 currentApp;

	private Validator commandHandler;

	private SmsListener config;

	private static final int[] keyCodes = new int[100];

	/**
	 * Class name of the chosen midlet; package-visible so MidletSelectListener can store the
	 * user's pick.
	 */
	String selectedMidlet;

	/**
	 * Assigned only here, so a chosen midlet is always started right away.
	 */
	private boolean autoStart = true;

	private boolean paused = false;

	/**
	 * Starts true so destroyApp leaves the app alone before any midlet has been started.
	 */
	private boolean stopped = true;

	/**
	 * Display name to class name in manifest order; the chooser dialog's item indexes follow this
	 * order.
	 */
	Map midlets = new LinkedHashMap();

	/**
	 * Manifest attributes other than MIDlet-n entries, plus any value given to setProperty.
	 */
	private Map properties = new LinkedHashMap();

	/**
	 * Constructor
	 */
	private AppManager() {
	}

	/**
	 * Singleton method of midlet manager
	 */
	public static final AppManager getInstance() {
		// Lazy creation without locking; every later call returns the same instance.
		if (instance == null)
			instance = new AppManager();
		return instance;
	}

	public static void init(final Activity activity) {
		// Static, so it works without getInstance; it only prepares RecordStore with the activity.
		RecordStore.init(activity);
	}

	/**
	 * Start one midlet
	 * 
	 * @param midletClass
	 *            midlet class name
	 */
	final void startMidlet(String midletClass) {
		try {
			Class cls = Class.forName(midletClass);
			Application2 midlet = (Application2) cls.newInstance();
			// Only the callbacks object is kept; the Application2 instance itself only goes to the
			// plugin event.
			currentApp = midlet.getCallbacks();
			PluginRegistry.dispatchEvent(10, midlet);
			stopped = false;
		} catch (Exception e) {
			e.toString();
			// Any failure to find, instantiate or cast the class ends here, and currentApp keeps
			// its earlier value.
			view.showMessage(DialogStrings.errorMessage, 0);
		}

		// Runs after the try, so a failed load still calls startApp with the previous currentApp;
		// on a first launch that is null and nothing starts.
		startApp(currentApp);
	}

	/**
	 * Get the application property corresponding to key
	 * 
	 * @param key
	 *            property key
	 */
	public final String getProperty(String key) {
		// Six device keys are answered live from the activity rather than the manifest; the casts
		// require the stored view to be an EaActivity.
		if ("microedition.platform".equals(key)) {
			return EaActivity.getModel();
		} else if ("microedition.connecttype".equals(key)) {
			return ((EaActivity) view).getNetworkType();
		} else if ("microedition.nativePhoneNumber".equals(key)) {
			return ((EaActivity) view).getPhoneNumber();
		} else if ("microedition.deviceId".equals(key)) {
			return ((EaActivity) view).getDeviceId2();
		} else if ("microedition.operators".equals(key)) {
			return ((EaActivity) view).getCarrierName();
		} else if ("microedition.releaseVersion".equals(key)) {
			return EaActivity.getOsVersion();
		} else {
			// Every other key comes from properties and is null when absent.
			return (String) properties.get(key);
		}
	}

	/**
	 * Set activity
	 * 
	 * @param view
	 *            activity view wrapper
	 */
	public final void setActivity(EaActivity view) {
		this.view = view;
	}

	/**
	 * Set configuration
	 * 
	 * @param config
	 *            the configuration
	 */
	public final void setConfig(SmsListener config) {
		this.config = config;
	}

	/**
	 * Set property
	 * 
	 * @param key
	 *            property key
	 * @param value
	 *            property value
	 */
	public final void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public final void setKeyHandler(Validator commandHandler) {
		this.commandHandler = commandHandler;
	}

	/**
	 * Load midlet manifest
	 */
	public final void loadManifest() {
		try {
			InputStream in = view.getActivity().getAssets().open(
					"META-INF/MANIFEST.MF");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, "UTF-8"));
			String line;
			String key;
			String value;
			int p1;
			int p2;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Splits at the first colon, so a value that holds colons of its own stays whole.
				p1 = line.indexOf(':');
				if (p1 >= 0) {
					key = line.substring(0, p1).trim();
					value = line.substring(p1 + 1).trim();
					// The regex runs on the whole line and needs a digit after the dash, so
					// MIDlet-1 matches while MIDlet-Name or MIDlet-Vendor go to properties.
					if (Pattern.compile("\\bMIDlet-\\d").matcher(line).find()) {
						p1 = value.indexOf(',');
						p2 = value.lastIndexOf(',');
						if ((p1 >= 0) && (p2 >= 0)) {
							String name = value.substring(0, p1).trim();
							// Example: "Game, /icon.png, com.x.Main" gives p1=4, p2=15, name
							// "Game", icon "/icon.png", class "com.x.Main"; with a single comma p1
							// equals p2, Math.max keeps the range valid and the icon is empty.
							String icon = value.substring(p1 + 1, Math.max(p1 + 1, p2)).trim();
							String midlet = value.substring(p2 + 1).trim();
							// A repeated name replaces the earlier class but keeps the first
							// entry's position in the map.
							midlets.put(name, midlet);
							String message = "The midlet " + line + " has added.";
						} else {
							// Reached only when the value has no comma; the entry is not added to
							// midlets.
							String message = "The midlet " + key + ":" + value
									+ " where p1=" + p1 + " p2=" + p2;
						}
					} else
						properties.put(key, value);
				}
			}// end while

			// Zero midlets gives a toast, one is selected and started directly, and more are
			// offered in a list.
			if (midlets.isEmpty()) {
				Toast.makeText(view.getActivity(), DialogStrings.errorMessage,
						Toast.LENGTH_LONG).show();
			} else if (midlets.size() == 1) {
				this.selectedMidlet = (String) midlets.values().toArray()[0];
				if (autoStart) {
					startMidlet(selectedMidlet);
				}
			} else {
				String[] items = new String[midlets.keySet().size()];
				midlets.keySet().toArray(items);

				AlertDialog.Builder builder = new AlertDialog.Builder(view
						.getActivity());
				builder.setTitle(DialogStrings.selectMidletTitle);
				// The same items array goes to the listener so a clicked index maps back to the
				// name shown.
				builder.setItems(items, new MidletSelectListener(this, items));
				builder.create().show();
			}
		} catch (IOException e) {
			// A missing or unreadable manifest passes 2000 to showMessage and keeps any entries
			// read before the failure.
			view.showMessage(DialogStrings.errorMessage, 2000);
			return;
		}

	}

	/**
	 * Dispatch key event on application
	 * 
	 * @param event
	 *            key event
	 * @return true if the event has been treated, false otherwise
	 */
	public final boolean dispatchKey(String event) throws LoadException {
		// Returns false when no handler has been set.
		return commandHandler != null ? commandHandler.validate(event) : false;
	}

	/**
	 * Destroy midlet, release resources
	 */
	public final void destroyApp() {
		try {
			// stopped is set before the callbacks, so a repeated or reentrant call skips this
			// block.
			if (currentApp != null && !stopped) {
				stopped = true;
				currentApp.setActive(true);
				PluginRegistry.dispatchEvent(14, currentApp);
				String message = "DestroyApp " + currentApp.model.getClass().getName();
			}
			// Both maps are cleared even when no app ran, so loadManifest must run again before
			// getProperty returns manifest values; an AppException from setActive skips this
			// clearing.
			properties.clear();
			midlets.clear();
		} catch (AppException e) {
			e.printStackTrace();
			e.toString();
		}

	}

	public final void reloadManifest() {
		this.view.refresh();
	}

	/**
	 * Start an application
	 * 
	 * @return true if succeed
	 */
	private boolean startApp(Widget2 app) {
		// A null app counts as success and does nothing.
		if (app != null) {
			try {
				// Assigned before start, so currentApp points at this app even when start throws.
				currentApp = app;
				app.start();
				PluginRegistry.dispatchEvent(11, currentApp);
			} catch (AppException e) {
				e.printStackTrace();
				String error = "StartApp exception!" + e.toString();
				return false;
			}
			String message = "StartApp " + app.model.getClass().getName();
		}
		return true;
	}

	/**
	 * Pause the running application
	 */
	public final void pauseApp() {
		// The paused flag lets event 12 go out once until resumeApp clears it.
		if (currentApp != null && !paused) {
			paused = true;
			PluginRegistry.dispatchEvent(12, currentApp);
			// notifyHide is sent only when a screen is showing.
			if (DeviceLoader.device.getCurrentScreen() != null) {
				DeviceLoader.device.notifyHide();
			}
			String message = "PauseApp " + currentApp.model.getClass().getName();
		}
	}

	/**
	 * Resume the paused application
	 */
	public final void resumeApp() {
		if (currentApp != null && paused) {
			paused = false;
			PluginRegistry.dispatchEvent(13, currentApp);
			Displayable current = DeviceLoader.device.getCurrentScreen();
			// Focus and notifyShow need both a current screen and its view.
			if (current != null && current.getView() != null) {
				current.getView().requestFocus();
				DeviceLoader.device.notifyShow();
			}

			String message = "ResumeApp " + currentApp.model.getClass().getName();
		}
	}

	public final Widget2 getApp() {
		return currentApp;
	}

	public final boolean isAutoStart() {
		return autoStart;
	}

	public final ViewHost getActivity() {
		return view;
	}

	public final SmsListener getConfig() {
		return config;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isStopped() {
		return stopped;
	}

}
