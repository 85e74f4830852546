/*
 * Displayable drawn by code. ScreenManager paints it through paint and forwards key and pointer
 * events to empty hooks that subclasses override. It starts in state 0, which DisplayCallback
 * treats as active. Its repaint and flush calls do nothing until ScreenManager.setCurrent gives it
 * an owner.
 */
package unnamed;

import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;

public abstract class Screen2 extends Displayable {
	@Override
	protected void onShow() { }

	@Override
	public final void setView(View view) {
		this.view = view;
	}

	@Override
	public final View getView() {
		return this.view;
	}

	private View view;

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased(int keyCode) {
	}

	protected void onKeyRepeated(int keyCode) {
	}

	protected void onPointerDragged(int x, int y) { }

	protected void onPointerPressed(int x, int y) { }

	protected void onPointerReleased(int x, int y) { }

	protected abstract void paint(Graphics graphics);


	protected Screen2() {
		super(null);
		this.setState(0);
	}

	/**
	 * Key codes are translated by the loaded device.
	 */
	public static int mapKey(int key) {
		return DeviceLoader.device.getKeyCode(key);
	}

	public static String mapKeyName(int key) {
		return DeviceLoader.device.getKeyName(key);
	}

	public final void repaint() {
		if (this.owner != null)
			this.owner.paintScreen(this);
	}

	public final void flushDisplay() {
		if (this.owner != null)
			ScreenManager.flushGraphics();
	}

}
