package unnamed;

/**
 * Base of the record store errors.
 */
public class RecordStoreException extends Exception {

	public RecordStoreException() {
	}

	public RecordStoreException(String message) {
		super(message);
	}
}
