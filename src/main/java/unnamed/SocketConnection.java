package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketException;

/**
 * A TCP connection: its streams and its socket options (0 delay, 1 linger, 2 keep alive, 3 receive
 * buffer, 4 send buffer).
 */
public interface SocketConnection extends ResourceHandle {
	DataInputStream openDataInputStream() throws IOException;

	void setOption(byte option, int value) throws SocketException;

	DataOutputStream openDataOutputStream() throws IOException;
}
