package unnamed;

/**
 * Listener interface for an {@link Item} 
 */
public interface ItemListener {
	/** A user has selected the
	 * {@link Item}.
	 *
	 * @param item the item that was acted upon
	 */
	void itemSelected(Item item);
}
