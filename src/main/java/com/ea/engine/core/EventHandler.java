package com.ea.engine.core;

import unnamed.Graphics;

/**
 * Receiver of a widget's paint and input calls (ActionWidget.setListener, ScrollingMap); the id
 * tells the receiver which of its widgets the call comes from.
 */
public interface EventHandler {

	void paintLayer(int id, Graphics g, int x, int y);

	boolean handleKeyEvent(int id, byte cmd, int flags);

	boolean handleKeyCombo(int id, byte pointerEvent, int x, int y);
}
