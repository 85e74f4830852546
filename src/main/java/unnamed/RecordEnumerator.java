package unnamed;

/**
 * Enumeration returned by {@link RecordStore#enumerate}.
 */
public interface RecordEnumerator {
    /**
     * Returns the <code>recordId</code> 
     * of the next record in the enumeration.
     *
     *@return the <code>recordId</code> of the next element 
     * in the enumeration
     */
    int nextId() throws RecordStoreFullException;
    /**
     * Returns true if more elements exist in the
     * enumeration for the next method.
     *
     *@return <code>true</code> if more elements
     * exist.
     */
    boolean hasNext();
}
