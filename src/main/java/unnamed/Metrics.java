package unnamed;

import android.graphics.Bitmap;

/**
 * A mutable image: a bitmap that a Graphics draws into.
 */
public class Metrics extends Image {

	private final Bitmap bitmap;
	private Graphics graphics;

	public Metrics(int width, int height, boolean hasAlpha, int color) {
		bitmap = Bitmap.createBitmap(width, height, hasAlpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		bitmap.eraseColor(hasAlpha ? color : 0xFF000000 | color);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The same graphics each time, so a draw of this image onto its own graphics can be refused.
	 */
	@Override
	public Graphics getGraphics() {
		if (graphics == null)
			graphics = new CanvasGraphics(bitmap);
		return graphics;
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
	public boolean isMutable() {
		return true;
	}

	@Override
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
}
