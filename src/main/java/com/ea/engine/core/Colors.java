package com.ea.engine.core;

/**
 * Engine colours (0xRRGGBB).
 */
public final class Colors {

	/** Colour that a scene clears its area with before painting. */
	public static final int BACKGROUND = 0x000000;

	private Colors() {
	}
}
