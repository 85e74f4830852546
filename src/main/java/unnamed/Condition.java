/*
 * Yes/no test with no arguments, taken by RecordStore.enumerate as its filter.
 */
package unnamed;

public interface Condition {
    boolean matches();
}
