/*
 * Labeled value that also exposes its contents as a byte array.
 */
package unnamed;

public interface BinaryRecord extends LabeledValue {
    byte[] getData();
}
