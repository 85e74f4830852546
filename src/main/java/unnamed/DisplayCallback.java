/*
 * Forwards controller events to whatever ScreenManager.current is at call time. Key and pointer
 * events cast it to Screen2 and swallow any exception, so they are dropped when nothing is current
 * or when the current displayable is not a Screen2, such as a Form. Show, hide and paint requests
 * act only when the current displayable is in state 0 or 1. A Screen2 sets state 0, while a Form
 * sets state 2.
 */
package unnamed;

public final class DisplayCallback implements Controller {

	private ScreenManager manager;

	DisplayCallback(ScreenManager manager) {
		this.manager = manager;
	}

	public final void reset() {
		try {
			if (isActive()) {
				ScreenManager.current.onShow();
			}
		} catch (Exception e) {
		}
	}

	public final void setMode(int keyCode) {
		try {
			((Screen2)ScreenManager.current).onKeyPressed(keyCode);
		} catch (Exception e) {
		}
	}

	/**
	 * States 0 and 1 count as active, and a null current counts as inactive.
	 */
	private static boolean isActive() {
		return (ScreenManager.current != null && (ScreenManager.current.getState() == 0
				|| ScreenManager.current.getState() == 1));
	}

	public final void moveTo(int x, int y) {
		try {
			((Screen2)ScreenManager.current).onPointerPressed(x, y);
		} catch (Exception e) {
		}
	}
	public final void release() {
		// Unlike the other handlers this has no try; paintScreen itself swallows exceptions thrown
		// by paint.
		if (isActive()) {
			ScreenManager.INSTANCE.paintScreen((Screen2) ScreenManager.current);
		}
	}
	/**
	 * Ignores the command if there is no current displayable or it has no listener; this call is
	 * not wrapped in a try.
	 */
	public final void setListener(Command cmd) {
		if (ScreenManager.current != null && ScreenManager.current.getListener() != null) {
			ScreenManager.current.getListener().commandSelected(cmd);
		}
	}
	public final void stop() {
		try {
			if (isActive()) {
				ScreenManager.current.onHide();
			}
		} catch (Exception e) {
		}
	}
	public final void setSpeed(int i) {
		try {
			((Screen2)ScreenManager.current).onKeyRepeated(i);
		} catch (Exception e) {
		}
	}
	public final void setBounds(int x, int y) {
		try {
			((Screen2)ScreenManager.current).onPointerDragged(x, y);
		} catch (Exception e) {
		}
	}
	public final void setVolume(int i) {
		try {
			((Screen2)ScreenManager.current).onKeyReleased(i);
		} catch (Exception e) {
		}
	}
	public final void setOffset(int x, int y) {
		try {
			((Screen2)ScreenManager.current).onPointerReleased(x, y);
		} catch (Exception e) {
		}
	}
	public final Displayable getState() {
		return ScreenManager.current;
	}
}
