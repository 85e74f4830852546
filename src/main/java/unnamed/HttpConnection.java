package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ProtocolException;

/**
 * An HTTP connection: request method and headers, the body streams, and connect, which sends the
 * request and returns the response status.
 */
public interface HttpConnection extends ResourceHandle {
	DataInputStream openDataInputStream() throws IOException;

	void setRequestMethod(String method) throws ProtocolException;

	void setRequestProperty(String field, String value) throws IOException;

	DataOutputStream openDataOutputStream() throws IOException;

	int connect() throws IOException;
}
