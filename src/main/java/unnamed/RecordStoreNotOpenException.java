/*
 * Signals a record store error and adds no fields.
 */
package unnamed;

public final class RecordStoreNotOpenException extends RecordStoreException { }
