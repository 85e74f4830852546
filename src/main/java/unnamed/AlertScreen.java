package unnamed;

import android.view.View;

/**
 * A screen shown as a dialog over the current one (state 5, the MIDP Alert). A timeout of -2 keeps
 * it up until it is dismissed; a timeout up to defaultTimeout() shows it for 2 seconds.
 */
public class AlertScreen extends Displayable {

	private final View view;
	private final AlertType type;
	private final int timeout;

	public AlertScreen(String title, View view, AlertType type, int timeout) {
		super(title);
		setState(5);
		this.view = view;
		this.type = type;
		this.timeout = timeout;
	}

	public static int defaultTimeout() {
		return 2000;
	}

	@Override
	public View getView() {
		return view;
	}

	public AlertType getType() {
		return type;
	}

	public int getTimeout() {
		return timeout;
	}
}
