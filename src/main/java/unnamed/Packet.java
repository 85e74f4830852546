/*
 * Holds one protocol message: a fixed header of four bytes, two ints, a status short and a 16-bit
 * timestamp, followed by a Payload. Builder-style write methods append typed values to the
 * payload's output buffer and return this. Read methods consume values in the same order from the
 * input of a received payload. A packet whose cmd is -1 is a root that carries child packets
 * instead of raw bytes. I/O errors in the typed accessors are logged with getTag and swallowed;
 * the reads then return -1 or null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 协议标准数据包。
 * <p>定义了协议消息的结构、属性以及访问方式。Payload字段存储业务数据，可包含子Packet。</p>
 */
public final class Packet {
    /**
     * A cmd of -1 marks a root packet that carries children; see isRoot.
     */
    public byte cmd;
    public byte group;
    public byte sub;
    public byte flag;
    public int param1;
    public int param2;
    public short status;
    public long timestamp;
    public Payload body;
    /**
     * Local key-value data that is never serialized. setAttribute creates it lazily, so
     * getAttribute needs it to have been set first or shared through copyFrom.
     */
    private PropertyMap attributes;
    public MessageListener2 handler;
    public boolean flushed;
    public MessageChannel queue;
    /**
     * Validity flag read by isAvailable; setValid changes it.
     */
    private boolean valid;
    public byte version;

    Packet() {
        this.flushed = false;
        this.body = new Payload();
        this.valid = true;
        this.version = 2;
    }

    Packet(DataInputStream inputStream) throws IOException {
        this.flushed = false;
        this.body = new Payload();
        this.valid = true;
        this.version = 2;
        this.readFrom(inputStream);
    }

    Packet(byte cmd, byte group, byte sub, byte flag, int param1, int param2, short status) {
        this.flushed = false;
        this.body = new Payload();
        this.valid = true;
        this.version = 2;
        this.cmd = cmd;
        this.group = group;
        this.sub = sub;
        this.flag = flag;
        this.param1 = param1;
        this.param2 = param2;
        this.status = status;
    }

    /**
     * Copies the header fields, validity, version and queue, but not status, body, handler or
     * attributes. The new packet starts with an empty payload and status 0.
     */
    Packet(Packet source) {
        this.flushed = false;
        this.body = new Payload();
        this.valid = true;
        this.version = 2;
        this.cmd = source.cmd;
        this.group = source.group;
        this.sub = source.sub;
        this.flag = source.flag;
        this.param1 = source.param1;
        this.param2 = source.param2;
        this.valid = source.valid;
        this.version = source.version;
        this.queue = source.queue;
    }

    /**
     * Every header field is set to -1, which makes isRoot true. The body is marked as holding
     * these children.
     */
    Packet(Packet[] children) {
        this.flushed = false;
        this.body = new Payload();
        this.valid = true;
        this.version = 2;
        this.cmd = -1;
        this.group = -1;
        this.sub = -1;
        this.flag = -1;
        this.param1 = -1;
        this.param2 = -1;
        this.status = -1;
        this.body.setChildren(children);
    }

    public final Packet writeByte(int value) {
        try {
            this.body.output.writeByte(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeByte", e);
        }

        return this;
    }

    public final Packet writeBoolean(boolean value) {
        try {
            this.body.output.writeBoolean(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeBoolean", e);
        }

        return this;
    }

    public final Packet writeLong(long value) {
        try {
            this.body.output.writeLong(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeLong", e);
        }

        return this;
    }

    public final Packet setAttribute(Object key, Object value) {
        if (this.attributes == null) {
            this.attributes = new PropertyMap();
        }

        this.attributes.put(key, value);
        return this;
    }

    public final Packet writeString(String value) {
        try {
            this.body.output.writeUTF(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeUTF", e);
        }

        return this;
    }

    public final Packet setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public final Object getAttribute(Object key) {
        return this.attributes.get(key);
    }

    /**
     * Shares the attribute map rather than copying it. When source already has a map, later
     * setAttribute calls on either packet are seen by both.
     */
    public final void copyFrom(Packet source) {
        this.handler = source.handler;
        this.queue = source.queue;
        this.attributes = source.attributes;
    }

    public final void readFrom(DataInputStream inputStream) throws IOException {
        this.cmd = inputStream.readByte();
        this.group = inputStream.readByte();
        this.sub = inputStream.readByte();
        this.flag = inputStream.readByte();
        this.param1 = inputStream.readInt();
        this.param2 = inputStream.readInt();
        this.status = inputStream.readShort();
        // timestamp, not used on receipt
        inputStream.readShort();
        // Root packets decode their body as child packets; all others decode it as a
        // length-prefixed byte block.
        this.body.setHasChildren(this.isRoot());
        this.body.readFrom(inputStream);
    }

    public final void writeTo(DataOutputStream outputStream) throws IOException {
        outputStream.writeByte(this.cmd);
        outputStream.writeByte(this.group);
        outputStream.writeByte(this.sub);
        outputStream.writeByte(this.flag);
        outputStream.writeInt(this.param1);
        outputStream.writeInt(this.param2);
        outputStream.writeShort(this.status);
        // Only the low 16 bits of the current time go on the wire. For example, 1000000 ms is
        // 0xF4240 and is written as 0x4240, which is 16960.
        this.timestamp = System.currentTimeMillis();
        outputStream.writeShort((short)((int)this.timestamp));
        this.body.writeTo(outputStream);
    }

    /**
     * Reads up to data.length bytes. The number of bytes actually filled is not returned.
     */
    public final void readBytes(byte[] data) {
        try {
            this.body.input.read(data);
        } catch (IOException e) {
            Console.error(this.getTag() + " readBytes", e);
        }

    }

    /**
     * Serializes through writeTo into memory. Closing the stream in finally flushes it, and a
     * failure on close is ignored.
     */
    public final byte[] toBytes() throws IOException {
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(arrayOutputStream);

        try {
            this.writeTo(outputStream);
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
            }

        }

        return arrayOutputStream.toByteArray();
    }

    public final Packet writeShort(int value) {
        try {
            this.body.output.writeShort(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeShort", e);
        }

        return this;
    }

    public final Packet writeBytes(byte[] data) {
        try {
            this.body.output.write(data);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeBytes", e);
        }

        return this;
    }

    /**
     * A root with children is available if at least one child is valid. Any other packet,
     * including a root without children, reports its own valid flag.
     */
    public final boolean isAvailable() {
        boolean flag = false;
        Packet[] children = this.body.getChildren();
        if (this.isRoot() && children != null) {
            int length = children.length;

            for(int i = 0; i < length; ++i) {
                Packet child = children[i];
                if (child.valid) {
                    return true;
                }
            }
        } else {
            flag = this.valid;
        }

        return flag;
    }

    public final Packet writeInt(int value) {
        try {
            this.body.output.writeInt(value);
        } catch (IOException e) {
            Console.error(this.getTag() + " writeInt", e);
        }

        return this;
    }

    /**
     * For example, group 1, sub 2 and flag 0 give 1x2x0. This tag prefixes every logged I/O error.
     */
    public final String getTag() {
        return this.group + "x" + this.sub + "x" + this.flag;
    }

    public final String dump() {
        StringBuffer buffer = new StringBuffer(this.toString());
        Packet[] children = this.body.getChildren();
        if (children != null) {
            int length = children.length;

            for(int i = 0; i < length; ++i) {
                buffer.append("\n **").append(children[i]);
            }
        }

        return buffer.toString();
    }

    /**
     * Combines group and sub as signed bytes. For example, group 2 and sub 5 give 517, while group
     * 2 and sub -1 give 511 because the negative value is added.
     */
    public final int getRoute() {
        return (this.group << 8) + this.sub;
    }

    public final boolean isRoot() {
        return this.cmd == -1;
    }

    /**
     * Holding the queue's lock keeps sequence assignment and sending together for callers that
     * also lock it. queue must be set before this call.
     */
    public final Packet enqueue() {
        synchronized(this.queue) {
            this.queue.assignSequence(this);
            this.queue.getParent().send(this);
        }

        return this;
    }

    /**
     * body.input exists only after readFrom of a non-root packet, so the read methods apply to
     * received packets.
     */
    public final byte readByte() {
        byte data = -1;

        try {
            data = this.body.input.readByte();
        } catch (IOException e) {
            Console.error(this.getTag() + " readByte", e);
        }

        return data;
    }

    public final int readUnsignedByte() {
        int data = -1;

        try {
            data = this.body.input.readUnsignedByte();
        } catch (IOException e) {
            Console.error(this.getTag() + " readUByte", e);
        }

        return data;
    }

    public final short readShort() {
        short data = -1;

        try {
            data = this.body.input.readShort();
        } catch (IOException e) {
            Console.error(this.getTag() + " readShort", e);
        }

        return data;
    }

    public final int readInt() {
        int data = -1;

        try {
            data = this.body.input.readInt();
        } catch (IOException e) {
            Console.error(this.getTag() + " readInt", e);
        }

        return data;
    }

    public final long readLong() {
        long data = -1L;

        try {
            data = this.body.input.readLong();
        } catch (IOException e) {
            Console.error(this.getTag() + " readLong", e);
        }

        return data;
    }

    /**
     * Returns null when the payload has no more data or holds a malformed string, since both raise
     * IOException.
     */
    public final String readString() {
        String data = null;

        try {
            data = this.body.input.readUTF();
        } catch (IOException e) {
            Console.error(this.getTag() + " readUTF", e);
        }

        return data;
    }

    @Override
    public final String toString() {
        // The body prints as ct plus its default object identity, not its contents.
        return "cmd " + this.cmd + " " + this.group + " " + this.sub + " " + this.flag + " " + this.param1 + " " + this.param2 + " " + this.status + " " + this.body;
    }
}
