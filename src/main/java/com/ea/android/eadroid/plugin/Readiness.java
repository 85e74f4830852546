/*
 * Single boolean query that reports whether the implementer is ready.
 */
package com.ea.android.eadroid.plugin;

public interface Readiness {
	public abstract boolean isReady();
}
