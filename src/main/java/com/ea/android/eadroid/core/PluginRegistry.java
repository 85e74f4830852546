package com.ea.android.eadroid.core;

/**
 * Life cycle events of the layer for plugins: 2 and 3 after and before a content view change, 10 a
 * midlet created, 11 started, 12 paused, 13 resumed, 14 destroyed, 15 a screen made current. No
 * plugin listens in this build, so an event goes nowhere.
 */
public final class PluginRegistry {

	private PluginRegistry() {
	}

	public static void dispatchEvent(int event, Object arg) {
	}
}
