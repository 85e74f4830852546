/*
 * Reads big-endian ints and modified-UTF-8 strings from a byte array, and turns any IOException,
 * such as running out of bytes, into a FileSystemException with code ERROR_IO.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DataReader extends ByteArrayInputStream {
    private DataInputStream input;
    
    
    public DataReader(byte[] bytes) {
        super(bytes);
        // The DataInputStream reads from this object itself, so each typed read moves this
        // stream's position through the array.
        input = new DataInputStream(this);
    }
    
    public final int readInt() throws FileSystemException {
        try {
            return input.readInt();
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }
    
    public final String readUTF() throws FileSystemException {
        try {
            return input.readUTF();
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }
}
