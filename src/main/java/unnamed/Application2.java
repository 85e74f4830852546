/*
 * Base for an application whose start and stop hooks are driven by an ApplicationCallbacks object
 * created in the constructor. Static helpers pass restart, resource and property requests on to
 * the AppManager singleton.
 */
package unnamed;

import com.ea.android.eadroid.core.AppManager;

public abstract class Application2 {

	boolean started;

	protected Application2() {
		this.callbacks = new ApplicationCallbacks(this);
	}

	public static void startSystem() {
		// The running app is destroyed before the manifest is reloaded.
		AppManager.getInstance().destroyApp();
		AppManager.getInstance().reloadManifest();
	}

	/**
	 * Starts the application
	 */
	protected abstract void onStart();

	/**
	 * Called once when the application stops
	 */
	protected abstract void onStop();

	public final Widget2 getCallbacks() {
		return this.callbacks;
	}

	public final String getString(String key) {
		AppManager app = AppManager.getInstance();
		Widget2 callbacks = getCallbacks();
		return app.getProperty(key);
	}
	private Widget2 callbacks;

	public static boolean loadResource(String name) throws LoadException {
		return AppManager.getInstance().dispatchKey(name);
	}
    	
}
