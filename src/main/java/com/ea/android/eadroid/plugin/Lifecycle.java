/*
 * Start and stop contract, where only start may throw IOException.
 */
package com.ea.android.eadroid.plugin;

import java.io.IOException;

public interface Lifecycle {
	public abstract void start() throws IOException;

	public abstract void stop();
}
