package unnamed;

import java.io.IOException;

/**
 * A connection opened by the device (the GCF Connection); every kind can be closed.
 */
public interface ResourceHandle {
	void close() throws IOException;
}
