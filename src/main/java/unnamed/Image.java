package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.ea.android.eadroid.core.DeviceLoader;

/**
 * Image creation is delegated to the device; instances of this base class report a size of 0 x 0
 * and cannot be drawn into.
 */
public class Image {

	/**
	 * Returns whatever image form the device produces for display.
	 */
	public static Image copyImage(Image image) {
		return DeviceLoader.device.toDisplayImage(image);
	}

  /** 
   * Creates a new, empty image with the specified 
   *        <code>(width, height)</code> dimensions.
   *
   * @param width the width of the new image
   * @param height the height of the new image
   * @return new Image object
   * @throws IllegalArgumentException if the specified 
   * width is less than or equal to zero
   * @throws IllegalArgumentException if the specified 
   * height is less than or equal to zero
   */
  public static Image createImage(int width, int height) {
     if (width <=0 || height <=0) {
			throw new IllegalArgumentException();
		}
  	// New images are requested as immutable and filled with white, 0x00FFFFFF.
  	return DeviceLoader.device.createImage(width, height, false, 0x00FFFFFF);
  }
  public static Image loadImage(InputStream in) throws IOException {
    return DeviceLoader.device.createImageFromStream(in);
}

  /** 
   * Creates a new image from the data in the
   * specified byte array.
   *
   * @param imageData the array of image data.
   * @param imageOffset the offset of image data in the byte array.
   * @param imageLength the length of image data in the byte array.
   * @return new Image object
   */
  public static Image createImageFromBytes(byte[] imageData,
					     int imageOffset,
					     int imageLength) {
    // Decoding starts at imageOffset within imageData.
    return DeviceLoader.device.createImageFromBytes(imageData, imageOffset, imageLength);
  }

  /**
   * Creates a new image from a raw RGB image buffer.
   * 
   * @param rgb the array of RGB values
   * @param width the width of the new image
   * @param height the height of the new image
   * @param processAlpha true if rgb has an alpha channel
   * @return new Image object
   */
  public static Image createRGBImage(int[] rgb,
					   int width, int height,
					   boolean processAlpha) {
    // The device is told whether the data has alpha, as given by processAlpha.
    return DeviceLoader.device.createImageFromRgb(rgb, width, height, processAlpha);
  }

  /**
   * Returns a graphics context for drawing into the Image.
   * This class always throws.
   * @return new <code>Graphics</code> object
   * @throws IllegalStateException if the image is immutable
   */
  public Graphics getGraphics() {
    throw new IllegalStateException("Image is immutable");
  }

  /**
   * Return the width of the image 
   * @return the image's width in pixels
   */
  public int getWidth() { return 0; }

  /**
   * Return the height of the image 
   * @return the image's height in pixels
   */
  public int getHeight() { return 0; }

  /**
   * Always false, which matches getGraphics always throwing.
   */
  public boolean isMutable() { return false; }

  public void getRGB(int[] rgbData, int offset, int scanlength,
			   int x, int y, int width, int height) { }
}
