package com.ea.engine.core;

import com.ea.android.eadroid.core.AppManager;

import unnamed.Application2;
import unnamed.ScreenManager;

/**
 * Engine base of the game's MIDlet: keeps the one instance, its display and its main canvas.
 */
public abstract class EaMIDlet extends Application2 {

	private static EaMIDlet instance;
	private static EngineCanvas mainScreen;
	private ScreenManager host;

	protected EaMIDlet() {
		instance = this;
	}

	public static EaMIDlet getInstance() {
		return instance;
	}

	/**
	 * Installs the display on this MIDlet; the canvas the UI draws on is made once and kept when
	 * the application is started again.
	 */
	protected final EngineCanvas startEngine() {
		host = ScreenManager.install(this);
		if (mainScreen == null)
			mainScreen = new EngineCanvas();
		return mainScreen;
	}

	public final ScreenManager getHost() {
		return host;
	}

	public static EngineCanvas getMainScreen() {
		return mainScreen;
	}

	/**
	 * Ends the application ("!exit"); AppManager then calls onStop.
	 */
	public void exit() {
		AppManager.getInstance().destroyApp();
	}
}
