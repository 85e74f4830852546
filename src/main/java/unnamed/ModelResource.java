/*
 * Image resource whose body is read in one of two layouts chosen by extraFlags: 1 for a
 * size-prefixed byte block decoded by Image.createImageFromBytes, 2 for data that Image.loadImage
 * reads straight from the stream. Packets handed to onOutgoing use layout 1, while streams and
 * byte arrays passed to the constructors use layout 2.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ModelResource extends BaseImage {
    private ModelResource() {
    }

    public static ModelResource create(String id) {
        ModelResource weResource = new ModelResource();
        weResource.id = id;
        return weResource;
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        // Any other extraFlags value reads nothing and leaves image unchanged.
        switch (extraFlags) {
        default:
            break;

        case 1:
            int bodySize = dis.readInt();
            byte[] data = readBlock(dis, bodySize);
            image = Image.createImageFromBytes(data, 0, data.length);
            break;

        case 2:
            image = Image.loadImage(dis);
            break;
        }
    }

    /**
     * Reads exactly size bytes in chunks of at most 8192, looping because read may return fewer; a
     * stream that ends early throws EOFException. For size 20000 the buffer is 8192 bytes and full
     * reads go 8192, 8192, 3616; size 0 returns an empty array.
     */
    private static byte[] readBlock(DataInputStream dis, int size) throws IOException {
        if (size < 0)
            throw new IOException("invalid block size " + size);
        byte[] buf = new byte[Math.min(size, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int remaining = size;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    protected final void load(InputStream in, boolean preloaded) throws IOException {
        loadTime = System.currentTimeMillis();
        DataInputStream dis = in instanceof DataInputStream ? (DataInputStream)in : new DataInputStream(in);
        readBody(dis);
    }

    @Override
    public final boolean onOutgoing(Packet packet) {
        try {
            DataInputStream body = packet.body.input;
            extraFlags = 1;
            // Errors are logged rather than thrown, and the method returns true either way.
            readBody(body);
        }
        catch (Exception ex) {
            Console.error((new StringBuffer()).append("\u4ECE\u670D\u52A1\u5668\u83B7\u5F97Model ").append(id).append("\u89E3\u6790\u5F02\u5E38").toString(), ex);
        }
        return true;
    }

    @Override
    public final int getMagic() {
        return -1991225785;
    }

    @Override
    public final int getEndMagic() {
        return 1229278788;
    }

    private ModelResource(InputStream in, byte type) {
        try {
            extraFlags = 2;
            load(in, false);
        }
        catch (Exception ex) {
            // Failures are logged and the object is still built, with image possibly not set.
            Console.error((new StringBuffer()).append("\u6784\u5EFA").append(id).append("\u5931\u8D25").toString(), ex);
        }
    }

    public ModelResource(InputStream in) {
        this(in, (byte)2);
    }

    public ModelResource(byte img[]) {
        this(AbstractResource.toStream(img));
    }

    @Override
    public final AbstractResource copyTo(AbstractResource retval, boolean returnThis) {
        ModelResource w = (ModelResource)retval;
        if (w == null)
            w = new ModelResource();
        super.copyTo(w, returnThis);
        return w;
    }
}
