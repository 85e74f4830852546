/*
 * Gives a file node access to its single record. Reads wrap the record's bytes in a data stream,
 * writeBytes replaces the whole record, and both first check that the node is still valid.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class File extends FsNode {
    protected File(FileSystem fs, Directory parent, FsNode next, String name, int addr) {
        super(fs, parent, next, name, addr);
    }
    
    private byte[] readBytes() throws FileSystemException {
        checkValid();
        return fileSystem.readRecord(address);
    }
    
    private ByteArrayInputStream openStream() throws FileSystemException {
        ByteArrayInputStream ret = new ByteArrayInputStream(readBytes());
        try {
            // Closing a ByteArrayInputStream has no effect, so the returned stream stays readable.
            ret.close();
        } catch (Exception e) {
        }
        return ret;
    }
    
    public final DataInputStream openDataInput() throws FileSystemException {
        return new DataInputStream(openStream());
    }
    
    public final void writeBytes(byte[] data) throws FileSystemException {
        checkValid();
        fileSystem.updateRecord(address, data);
    }
}
