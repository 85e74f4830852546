package unnamed;

import java.io.InterruptedIOException;

/**
 * Opens values by name and releases them; release may throw if interrupted.
 */
public interface StoreBackend extends ResourceHandle {
	/**
	 * Opens a value
	 * @param name the name to seek
	 * @return the value for <code>name</code>
	 */
	LabeledValue open(String name);

	void release(LabeledValue value) throws InterruptedIOException;
}
