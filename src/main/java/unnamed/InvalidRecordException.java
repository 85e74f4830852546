/*
 * Record store error that can optionally carry a message.
 */
package unnamed;

public final class InvalidRecordException extends RecordStoreException { 
	public InvalidRecordException() { }
	public InvalidRecordException(String error) { super(error); }
}
