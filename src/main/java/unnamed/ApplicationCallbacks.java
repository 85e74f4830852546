/*
 * Bridges lifecycle calls to the Application2 held as model: start runs onStart, and the first
 * setActive call marks it started and runs onStop.
 */
package unnamed;

final class ApplicationCallbacks extends Widget2 {



public ApplicationCallbacks(Application2 application) {
	super(application);
	application.started = false;
}

public final void start() {
	((Application2)model).onStart();
}

private Controller listener;

public final void setListener(Controller control) {
	this.listener = control;
}

/**
 * The argument is not read, and the listener is cleared on every call.
 */
public final void setActive(boolean started) {
	if (!((Application2)model).started) {
		((Application2)model).started = true;
		model.onStop();
	}
	if(listener != null)
		listener = null;
}
	
}
