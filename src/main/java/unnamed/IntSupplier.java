/*
 * Supplies one integer id, and RecordStore.enumerate takes it as its comparator.
 */
package unnamed;

public interface IntSupplier {
    int getId();
}
