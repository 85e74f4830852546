/*
 * Builds a byte array from big-endian ints and length-prefixed modified-UTF-8 strings and wraps
 * any IOException as FileSystemException. toByteArray gives the result, which Directory.save
 * stores.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataWriter extends ByteArrayOutputStream {
    private DataOutputStream output;
    
    
    public DataWriter() {
        super();
        // Typed writes go through this DataOutputStream into this buffer itself.
        output = new DataOutputStream(this);
    }
    
    public final void writeInt(int v) throws FileSystemException {
        try {
            output.writeInt(v);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }
    
    public final void writeUTF(String s) throws FileSystemException {
        try {
            output.writeUTF(s);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }
    
    /**
     * This override drops the IOException that OutputStream.write(byte[]) declares, so callers
     * need no try block, and it appends the bytes just as the three-argument form does.
     */
    @Override
    public final void write(byte[] data) {
        write(data, 0, data.length);
    }
}
