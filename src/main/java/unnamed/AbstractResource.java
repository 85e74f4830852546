/*
 * Loads a binary resource record from a stream: an optional start marker, a header, a body that
 * may be compressed and XOR-masked, then an optional end marker. load drives this sequence.
 * readHeader parses the header and returns a stream over the body alone, and each subclass decodes
 * that body in readBody and supplies both marker values. A record can also come from a Packet body
 * through onOutgoing, which loads it and hands the result to ResourceCache. A listener set before
 * loading is called once from onLoaded.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class AbstractResource implements MessageListener2 {

    public int dataSize;
    public String id;
    public int version;
    public byte flags;
    public byte extraFlags;
    public long loadTime;
    protected boolean paused = false;
    public byte cacheLevel = 2;
    /**
     * True only for objects built with the no-argument constructor and not yet loaded; load clears
     * it and copyTo carries it over to the target.
     */
    private boolean fresh = false;
    private TernaryFunction listener;

    public AbstractResource() {
        fresh = true;
    }

    /**
     * Opens the named resource through ResourceCache and loads it with both marker checks; the
     * stream is closed even when loading fails.
     */
    public AbstractResource(String resourceName) throws IOException {
        InputStream dataStream = null;

        try {
            dataStream = ResourceCache.openResource(resourceName);
            load(dataStream, true);
        } finally {
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (IOException e) {
                    // 忽略关闭异常
                }
            }
        }
    }

    public AbstractResource(InputStream stream) throws IOException {
        this(stream, true);
    }

    public AbstractResource(InputStream stream, boolean validate) throws IOException {
        load(stream, validate);
    }

    /**
     * Closing a ByteArrayInputStream has no effect, so the returned stream stays fully readable.
     */
    public static ByteArrayInputStream toStream(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        try {
            bais.close();
        } catch (Exception e) {
            // 忽略关闭异常
        }
        return bais;
    }

    public abstract int getMagic();

    /**
     * Copies only dataSize, id, version and the fresh state; flags, cacheLevel, loadTime and the
     * listener stay as the target had them. A null target yields null.
     */
    public AbstractResource copyTo(AbstractResource target, boolean deep) {
        if (target == null) {
            target = null;
        } else {
            target.dataSize = this.dataSize;
            target.id = this.id;
            target.version = this.version;
            target.fresh = this.fresh;
        }
        return target;
    }

    public final void setListener(TernaryFunction listener) {
        this.listener = listener;
    }

    protected abstract void readBody(DataInputStream inputStream) throws IOException;

    /**
     * Any failure, including the plain Exception thrown on a marker mismatch, is rethrown
     * unchanged through sneakyThrow, so a caller can receive a checked exception that is not an
     * IOException. fresh is cleared and onLoaded runs only after every step succeeded.
     */
    protected void load(InputStream stream, boolean validate) throws IOException {
        try {
            DataInputStream dataStream;
            this.loadTime = System.currentTimeMillis();

            if (stream instanceof DataInputStream) {
                dataStream = (DataInputStream) stream;
            } else {
                dataStream = new DataInputStream(stream);
            }

            if (validate) {
                int magic = dataStream.readInt();
                if (magic != getMagic()) {
                    throw new Exception(new StringBuffer("非法开始标记 ").append(magic).toString());
                }
            }

            // readBody reads from the separate stream that readHeader returns, so it cannot run
            // past the body; the end marker is then read from the original stream.
            readBody(readHeader(dataStream));

            if (validate) {
                int endMagic = dataStream.readInt();
                if (endMagic != getEndMagic()) {
                    throw new Exception(new StringBuffer("非法结束标记 ").append(endMagic).toString());
                }
            }

            this.fresh = false;
            onLoaded();
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public boolean onOutgoing(Packet packet) {
        try {
            DataInputStream inputStream;

            // With debug logging on and a non-empty id, the raw body is copied out and saved under
            // the id before parsing; reset rewinds the input so load reads the same bytes again.
            if (ResourceCache.debugLogging && this.id != null && !"".equals(this.id)) {
                inputStream = packet.body.input;
                byte[] data = new byte[packet.body.getLength()];
                inputStream.readFully(data);
                inputStream.reset();

                ResourceCache.instance.saveToRms(this.id, data);
            }

            load(packet.body.input, true);
            // The result is registered with a null key. Errors are logged rather than propagated,
            // and the method returns true either way.
            ResourceCache.instance.putResource(null, this);
        } catch (Throwable error) {
            Console.error(new StringBuffer("从服务器获得Model ").append(this.id).append("解析异常").toString(),
                    error);
        }

        return true;
    }

    public abstract int getEndMagic();

    protected final DataInputStream readHeader(DataInputStream inputStream) throws IOException {
        this.dataSize = inputStream.readInt();
        this.id = inputStream.readUTF();
        this.version = inputStream.readUnsignedByte();
        this.flags = inputStream.readByte();
        // cacheLevel is the low two bits of flags, so it ranges from 0 to 3.
        this.cacheLevel = (byte) (this.flags & 0x03);
        this.extraFlags = inputStream.readByte();

        // Example: dataSize 100 and id "ab" give a body of 100-8-4-2-2-1-1-1 = 81 bytes; a
        // negative result aborts with an IOException.
        int bodyLength = getBodyLength();
        if (bodyLength < 0) {
            throw new IOException(new StringBuffer("invalid body length ").append(bodyLength).toString());
        }
        byte[] buffer = new byte[bodyLength];
        inputStream.readFully(buffer);

        // With bit 0x40 the body is decompressed and dataSize grows by the difference, so 81 bytes
        // expanding to 200 add 119.
        if ((this.flags & 0x40) == 0x40) {
            byte[] decompressed = Compression.decompress(buffer);
            this.dataSize += (decompressed.length - buffer.length);
            buffer = decompressed;
        }

        // With bit 0x20 each body byte is XORed with the id's UTF-8 bytes taken cyclically: with
        // id "ab", byte 3 uses the second id byte. An empty id leaves the body unchanged.
        if ((this.flags & 0x20) == 0x20) {
            byte[] encoded = this.id.getBytes("UTF-8");
            for (int i = 0; i < buffer.length; i++) {
                if (encoded.length != 0) {
                    int encodedByte = encoded[i % encoded.length];
                    buffer[i] = (byte) (encodedByte ^ buffer[i]);
                }
            }
        }

        return new DataInputStream(toStream(buffer));
    }

    @Override
    public final boolean onIncoming(Packet packet) {
        Console.error(new StringBuffer("从服务器未获得Model ").append(this.id).toString());
        return true;
    }

    /**
     * Apart from the 8, the subtracted terms follow the header as readHeader reads it: 4 for the
     * size int, 2 for the UTF length prefix, the id's bytes, and 1 for each of the three single
     * bytes. id must be set.
     */
    public final int getBodyLength() throws UnsupportedEncodingException {
        int idByteLength = this.id.getBytes("UTF-8").length;
        return this.dataSize - 8 - 4 - 2 - idByteLength - 1 - 1 - 1;
    }

    public final void pause() {
        this.paused = true;
    }

    public final void resume() {
        this.paused = false;
        this.loadTime = System.currentTimeMillis();
    }

    /**
     * The listener is cleared after its call, so it fires at most once per setListener.
     */
    public void onLoaded() {
        if (this.listener != null) {
            this.listener.apply(1, (Object) null, this);
            this.listener = null;
        }
    }

    public Image getImage() {
        throw new RuntimeException(new StringBuffer().append(getClass().getName())
                .append(" 未实现getImage方法，可能不是与图片相关的资源").toString());
    }

    public final boolean isNew() {
        return this.fresh;
    }

    @Override
    public String toString() {
        return new StringBuffer().append(super.toString()).append("^id=").append(this.id)
                .append("^cache=").append(this.cacheLevel).toString();
    }

    // 原样重新抛出异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so any Throwable passes through undeclared; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
