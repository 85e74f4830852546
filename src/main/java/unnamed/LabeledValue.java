/*
 * Holder with a string value that can be set and read.
 */
package unnamed;

public interface LabeledValue {
    void setValue(String value);
    String getValue();
}
