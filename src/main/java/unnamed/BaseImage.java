package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image resource. image is what is drawn; the effects (grey, alpha, size) make a new image
 * from it and keep the decoded one, which reset() brings back and useSecondary(true) shows.
 */
public abstract class BaseImage extends AbstractResource {
    protected Image image;
    private Image original;
    private boolean secondary;

    public BaseImage() {
    }

    public BaseImage(InputStream stream, boolean validate) throws IOException {
        super(stream, validate);
    }

    @Override
    public Image getImage() {
        if (secondary && original != null) {
            return original;
        }
        return image;
    }

    public int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * true shows the image as decoded, false the one with the effects applied.
     */
    public void useSecondary(boolean use) {
        secondary = use;
    }

    public void reset() {
        if (original != null) {
            image = original;
        }
    }

    private int[] pixels(Image source) {
        int[] rgb = new int[source.getWidth() * source.getHeight()];
        source.getRGB(rgb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        return rgb;
    }

    public void toGrayscale() {
        if (image == null || image.getWidth() == 0) {
            return;
        }
        if (original == null) {
            original = image;
        }
        int[] rgb = pixels(original);
        for (int i = 0; i < rgb.length; ++i) {
            int p = rgb[i];
            int grey = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
            rgb[i] = (p & 0xFF000000) | (grey << 16) | (grey << 8) | grey;
        }
        image = Image.createRGBImage(rgb, original.getWidth(), original.getHeight(), true);
    }

    /**
     * Scales the opacity of every pixel by alpha / 255 (0 transparent, 255 unchanged).
     */
    public void setAlpha(int alpha) {
        if (image == null || image.getWidth() == 0) {
            return;
        }
        if (original == null) {
            original = image;
        }
        int[] rgb = pixels(original);
        for (int i = 0; i < rgb.length; ++i) {
            int a = ((rgb[i] >>> 24) * alpha) / 255;
            rgb[i] = (a << 24) | (rgb[i] & 0x00FFFFFF);
        }
        image = Image.createRGBImage(rgb, original.getWidth(), original.getHeight(), true);
    }

    public void resize(int width, int height) {
        if (image == null || image.getWidth() == 0 || width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = ImageRenderer.resample(width, height, image.getWidth(), image.getWidth(), image.getHeight(), pixels(image));
        image = Image.createRGBImage(rgb, width, height, true);
        original = null;
    }

    /**
     * A copy of this image resource (into target, or a new one when it is null) whose effects
     * leave this one unchanged.
     */
    public final AbstractResource derive(AbstractResource target, boolean deep) {
        return copyTo(target, deep);
    }

    @Override
    public AbstractResource copyTo(AbstractResource target, boolean deep) {
        super.copyTo(target, deep);
        if (target instanceof BaseImage) {
            BaseImage copy = (BaseImage) target;
            copy.image = image;
            copy.original = original;
            copy.secondary = secondary;
        }
        return target;
    }
}
