package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ".cpng" image (magic CPNG). The body is a PNG file; with extraFlags 1 it is preceded by its
 * length, as in ModelResource.
 */
public final class PngImage extends BaseImage {
    private PngImage() {
    }

    public PngImage(DataInputStream in, boolean validate) throws IOException {
        super(in, validate);
    }

    /**
     * An empty image named after the path, to be filled when its data arrives.
     */
    public static PngImage forPath(String path) {
        PngImage png = new PngImage();
        png.id = path;
        return png;
    }

    @Override
    protected final void readBody(DataInputStream dis) throws IOException {
        if (extraFlags == 1) {
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            image = Image.createImageFromBytes(data, 0, data.length);
        } else {
            image = Image.loadImage(dis);
        }
    }

    @Override
    public final int getMagic() {
        return 1129336391;
    }

    @Override
    public final int getEndMagic() {
        return 1229278788;
    }

    @Override
    public final AbstractResource copyTo(AbstractResource target, boolean deep) {
        PngImage png = (PngImage) target;
        if (png == null) {
            png = new PngImage();
        }
        super.copyTo(png, deep);
        return png;
    }
}
