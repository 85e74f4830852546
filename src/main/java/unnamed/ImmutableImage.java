package unnamed;

import android.graphics.Bitmap;

/**
 * An image that cannot be drawn into: a decoded bitmap or a copy of a mutable image.
 */
public class ImmutableImage extends Image {

	private final Bitmap bitmap;

	public ImmutableImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ImmutableImage(Metrics image) {
		this.bitmap = image.getBitmap().copy(image.getBitmap().getConfig(), false);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
}
