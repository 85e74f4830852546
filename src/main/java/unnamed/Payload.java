/*
 * Holds a packet's body in both directions. Outgoing values are written through output into an
 * in-memory buffer, and a received body is exposed through input. On the wire, a plain body is an
 * int length followed by that many bytes. For a body with children, the length covers a child
 * count followed by each child in Packet form.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * Packet的内容体。
 */
public final class Payload {
    /**
     * Set by the owning Packet before reading, or by setChildren; it decides which wire form is
     * read and written.
     */
    private boolean hasChildren;
    private Packet[] children;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    public DataOutputStream output;
    public DataInputStream input;
    /**
     * Byte length read from the wire; it stays 0 for a payload that was only written.
     */
    private int length;

    public Payload() {
        this.output = new DataOutputStream(this.buffer);
    }

    public final int getLength() {
        return this.length;
    }

    public final void readFrom(DataInputStream inputStream) throws IOException {
        int count;
        if (this.hasChildren) {
            // For child bodies the length is read but does not bound the children. They are parsed
            // one after another from the same stream.
            this.length = inputStream.readInt();
            int i = inputStream.readInt();
            if (i < 0) {
                throw new IOException("Invalid child count: " + i);
            }
            // On the first read, children are created from the count. When children already exist,
            // that many are reread in place and the count is ignored.
            if (this.children == null) {
                Vector list = new Vector();
                for (int j = 0; j < i; ++j) {
                    Packet child = new Packet();
                    child.readFrom(inputStream);
                    list.addElement(child);
                }
                this.children = new Packet[list.size()];
                list.copyInto(this.children);
                return;
            }

            count = this.children.length;

            for(int j = 0; j < count; ++j) {
                if (this.children[j] == null) {
                    this.children[j] = new Packet();
                }

                this.children[j].readFrom(inputStream);
            }
        } else {
            this.length = inputStream.readInt();
            if (this.length < 0) {
                throw new IOException("Invalid payload length: " + this.length);
            }
            // Read in chunks of at most 8192 bytes. A stream that ends before length bytes raises
            // EOFException, for example length 10 with only 6 bytes left.
            byte[] chunk = new byte[Math.min(this.length, 8192)];
            ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
            int offset = 0;
            while (offset != this.length) {
                int len = inputStream.read(chunk, 0, Math.min(chunk.length, this.length - offset));
                if (len < 0) {
                    throw new EOFException();
                }
                received.write(chunk, 0, len);
                offset += len;
            }
            byte[] data = received.toByteArray();
            // Closing a stream over a byte array has no effect on reads, so the typed read methods
            // still work.
            this.input = new DataInputStream(new ByteArrayInputStream(data));
            this.input.close();
        }

    }

    public final void writeTo(DataOutputStream outputStream) throws IOException {
        // Children are written after a count into this payload's own buffer, after any bytes
        // already there, so the outer length covers them all. For example, two children with empty
        // bodies take 16 + 4 bytes each, giving a length of 4 + 40 = 44.
        if (this.hasChildren && this.children != null) {
            this.output.writeInt(this.children.length);
            int count = this.children.length;

            for(int i = 0; i < count; ++i) {
                this.children[i].writeTo(this.output);
            }
        }

        // Closing flushes output, so buffer.size() includes every value written.
        this.output.close();
        outputStream.writeInt(this.buffer.size());
        outputStream.write(this.buffer.toByteArray());
    }

    public final void setHasChildren(boolean value) {
        this.hasChildren = value;
    }

    public final void setChildren(Packet[] children) {
        this.children = children;
        this.hasChildren = true;
    }

    public final Packet[] getChildren() {
        return this.children;
    }

    @Override
    public final String toString() {
        return "ct " + super.toString();
    }
}
