/*
 * Signals a record store error and adds no fields.
 */
package unnamed;

public final class RecordStoreFullException extends RecordStoreException { }
