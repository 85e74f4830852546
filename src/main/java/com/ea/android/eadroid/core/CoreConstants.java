/*
 * Declares no members, so it holds nothing for other code to read.
 */
package com.ea.android.eadroid.core;

public final class CoreConstants {

}
