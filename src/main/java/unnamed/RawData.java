package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A resource kept as its raw body bytes (".bxml", BSTM and GCSS files).
 */
public final class RawData extends AbstractResource {
    public byte[] data;

    public RawData() {
    }

    public RawData(DataInputStream in, boolean validate) throws IOException {
        super(in, validate);
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        // The header hands over a stream of exactly the body.
        data = new byte[dis.available()];
        dis.readFully(data);
    }

    @Override
    public final int getMagic() {
        return 1113083212;
    }

    @Override
    public final int getEndMagic() {
        return 1111838276;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource target, boolean deep) {
        RawData raw = (RawData) target;
        if (raw == null) {
            raw = new RawData();
        }
        super.copyTo(raw, deep);
        raw.data = data;
        return raw;
    }
}
