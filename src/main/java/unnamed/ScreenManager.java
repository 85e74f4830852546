/*
 * Single manager that holds the displayable currently shown and paints it. setCurrent hides the
 * old displayable, shows the new one and hands it to the device. paintScreen draws only the
 * current screen and refuses nested calls while a paint is in progress.
 */
package unnamed;

import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.plugin.DeviceApi;

public final class ScreenManager {

	public static Displayable current;
	private boolean painting;

	private ScreenManager() {
		callbacks = new DisplayCallback(this);
	}

	public static ScreenManager install(Application2 application) {
		application.getCallbacks().setListener(callbacks);
		return ScreenManager.INSTANCE;
	}

	public static Displayable getCurrent() {
		return current;
	}

	public static Controller getCallbacks() {
		return callbacks;
	}

	protected static void flushGraphics() {
		DeviceApi device = DeviceLoader.device;
	}

	protected final void paintScreen(Screen2 screen) {
		Graphics g;
		// A repaint requested from inside paint returns here, because painting is still true.
		if (screen != current || DeviceLoader.device == null || painting)
			return;
		g = DeviceLoader.device.getGraphics();
		g.reset();
		painting = true;
		try {
			screen.paint(g);
		} catch (Exception e) {
			// exceptions thrown while painting are ignored
		}
		painting = false;
		DeviceLoader.device.flushDisplay();
	}

	public final void setCurrent(Displayable displayable) {
		if (displayable == current)
			return;
		else if (displayable == null)
			return;
		// A displayable in state 5 is handed to the device but does not replace current. It is not
		// shown and gets no owner.
		if (displayable.getState() != 5) {
			if (current != null) {
				Displayable previous = current;
				previous.onHide();
				if (previous.owner != null) {
					// current still refers to the previous displayable here, so this clears that
					// displayable's owner and stops its later repaints.
					current.owner = null;
				}
			}
			current = displayable;
			displayable.owner = this;
			current.onShow();
		}
		DeviceLoader.device.setCurrentScreen(displayable);
	}

	static final ScreenManager INSTANCE = new ScreenManager();
	private static DisplayCallback callbacks;
}
