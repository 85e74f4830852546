/*
 * Labeled value that also carries a name that can be set and read.
 */
package unnamed;

public interface NamedValue extends LabeledValue {
    void setName(String name);
    String getName();
}
