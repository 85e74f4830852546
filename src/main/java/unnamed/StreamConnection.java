package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection to a file: whether it exists, and its content as a stream.
 */
public interface StreamConnection extends ResourceHandle {
	boolean exists();

	InputStream openInputStream() throws IOException;
}
