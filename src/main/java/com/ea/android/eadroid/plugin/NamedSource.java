/*
 * Single-method contract for objects that report a String name.
 */
package com.ea.android.eadroid.plugin;

public interface NamedSource {
    abstract public String getName();
}
