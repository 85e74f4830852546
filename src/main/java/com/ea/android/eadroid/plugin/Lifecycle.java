package com.ea.android.eadroid.plugin;

/**
 * Component with an explicit start and stop.
 */
public interface Lifecycle {
	public abstract void start();

	public abstract void stop();
}
