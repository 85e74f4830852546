package com.ea.engine.core;

import java.util.Vector;

import unnamed.Graphics;
import unnamed.IndexedScreen;
import unnamed.InputDispatcher;
import unnamed.PageStack;
import unnamed.Player;
import unnamed.Task;
import unnamed.TaskWorker;
import unnamed.Widget;

/**
 * The game's canvas: holds the page stack (the root of the widget tree), paints it on the main
 * worker whenever it is marked dirty (and on every frame while the role's gauge shows), and turns
 * key and pointer events into the widget events
 * (source 10 pressed, 11 released, 12 repeated; pointer 20 pressed, 21 released, 22 dragged).
 */
public class EngineCanvas extends IndexedScreen implements Task {

	/** Key masks of the widgets: the directions, the centre key and the two soft keys. */
	public static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16,
			KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64;
	/** Digit keys 1..9 are 1 << (9 + digit); 0, star and pound follow. */
	public static final int KEY_NUM0 = 524288, KEY_STAR = 1048576, KEY_POUND = 2097152;

	private final PageStack screen;
	private final Vector animations = new Vector();
	private volatile boolean dirty;
	private volatile boolean layoutPending;

	public EngineCanvas() {
		this.screen = new PageStack();
		setState(1);
	}

	/**
	 * Character code of a digit, star or pound key mask; 0 for any other mask.
	 */
	public static int getKeyDigit(int keyMask) {
		for (int digit = 1; digit <= 9; digit++) {
			if (keyMask == 1 << (9 + digit))
				return '0' + digit;
		}
		switch (keyMask) {
			case KEY_NUM0:
				return '0';
			case KEY_STAR:
				return '*';
			case KEY_POUND:
				return '#';
			default:
				return 0;
		}
	}

	/**
	 * Widget key mask of a device key code; 0 for a key the widgets do not use.
	 */
	public static int toKeyMask(int keyCode) {
		if (keyCode >= '1' && keyCode <= '9')
			return 1 << (9 + keyCode - '0');
		switch (keyCode) {
			case '0':
				return KEY_NUM0;
			case '*':
				return KEY_STAR;
			case '#':
				return KEY_POUND;
			case -6:
				return KEY_SOFT_LEFT;
			case -7:
				return KEY_SOFT_RIGHT;
			default:
				break;
		}
		switch (mapKey(keyCode)) {
			case 1:
				return KEY_UP;
			case 6:
				return KEY_DOWN;
			case 2:
				return KEY_LEFT;
			case 5:
				return KEY_RIGHT;
			case 8:
				return KEY_FIRE;
			default:
				return 0;
		}
	}

	public final PageStack getScreen() {
		return screen;
	}

	public final PageStack getHost() {
		return screen;
	}

	/**
	 * The running MIDlet, which "!exit" ends.
	 */
	public final EaMIDlet measure() {
		return EaMIDlet.getInstance();
	}

	/**
	 * Sizes the page stack to the screen and starts painting on the main worker.
	 */
	public final void init() {
		screen.setBounds(0, 0, getWidth(), getHeight());
		refresh();
		TaskWorker.mainWorker.schedule(this, 0);
	}

	/**
	 * Marks the screen for layout and painting on the next frame.
	 */
	public final void refresh() {
		layoutPending = true;
		dirty = true;
	}

	/**
	 * A widget reports a changed area; the whole screen is painted again.
	 */
	public final void setBounds(int x, int y, int width, int height) {
		layoutPending = true;
		dirty = true;
	}

	/**
	 * Lays the pages out now, so positions can be read right after a page is shown.
	 */
	public final void readLocale() {
		layoutPending = false;
		screen.resetLayout();
	}

	public final void clearFocus() {
		InputDispatcher listener = screen.getListener();
		if (listener != null)
			listener.clearCurrent();
	}

	/**
	 * The widget's action is advanced on every frame until it completes.
	 */
	public final void registerAnimation(Widget widget) {
		synchronized (animations) {
			if (!animations.contains(widget))
				animations.addElement(widget);
		}
		dirty = true;
	}

	@Override
	protected final void paint(Graphics g) {
		// The mark is cleared before the frame, so a change made while it is painted (by a network
		// reply or a loaded image on another thread) is painted on the next one.
		dirty = false;
		if (layoutPending)
			readLocale();
		// The pages draw only their widgets, so the last frame is cleared first.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		screen.paint(g);
		synchronized (animations) {
			// One more frame follows the last one, which paints the widgets whose effects ended
			// here (an effect paints a copy of its widget, made when it began).
			if (!animations.isEmpty())
				dirty = true;
			for (int i = animations.size() - 1; i >= 0; i--) {
				if (((Widget) animations.elementAt(i)).dispatchAction(g))
					animations.removeElementAt(i);
			}
		}
	}

	@Override
	public final boolean process(int n) {
		// The gauge over the role (Player.showGauge) fills on every tick of its timer, which marks
		// nothing, so it is painted on every frame while it shows.
		if (dirty || layoutPending || (Player.localPlayer != null && Player.localPlayer.showGauge))
			repaint();
		return false;
	}

	@Override
	public final void finish(int n) {
	}

	@Override
	public final String getTaskName() {
		return "EngineCanvas";
	}

	private void dispatchKey(byte source, int keyCode) {
		int mask = toKeyMask(keyCode);
		InputDispatcher listener = screen.getListener();
		if (mask != 0 && listener != null) {
			listener.handleEvent(source, mask);
			refresh();
		}
	}

	private void dispatchPointer(byte type, int x, int y) {
		// A window under the point (a page's type-30 item, such as the big map) takes the pointer.
		Widget window = screen.findChildAt(x, y);
		InputDispatcher listener = window != null ? window.getListener() : screen.getListener();
		if (listener != null) {
			listener.handlePointer(type, x, y);
			refresh();
		}
	}

	@Override
	protected final void onShow() {
		refresh();
	}

	@Override
	protected final void onKeyPressed(int keyCode) {
		dispatchKey((byte) 10, keyCode);
	}

	@Override
	protected final void onKeyReleased(int keyCode) {
		dispatchKey((byte) 11, keyCode);
	}

	@Override
	protected final void onKeyRepeated(int keyCode) {
		dispatchKey((byte) 12, keyCode);
	}

	@Override
	protected final void onPointerPressed(int x, int y) {
		dispatchPointer((byte) 20, x, y);
	}

	@Override
	protected final void onPointerReleased(int x, int y) {
		dispatchPointer((byte) 21, x, y);
	}

	@Override
	protected final void onPointerDragged(int x, int y) {
		dispatchPointer((byte) 22, x, y);
	}
}
