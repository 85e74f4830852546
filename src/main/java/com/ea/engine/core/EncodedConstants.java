package com.ea.engine.core;

import unnamed.TextStyle;

/**
 * Engine-wide constants; cipherState is the default text style of text widgets.
 */
public final class EncodedConstants {

	public static final TextStyle cipherState = TextStyle.getDefault();

	private EncodedConstants() {
	}
}
