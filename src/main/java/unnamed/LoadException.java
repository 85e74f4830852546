package unnamed;

import java.io.IOException;

/**
 * Thrown when a resource request cannot be handled (the MIDP ConnectionNotFoundException).
 */
public class LoadException extends IOException {

	public LoadException() {
	}

	public LoadException(String message) {
		super(message);
	}
}
