package unnamed;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A widget narrows the clip to its box while it paints and puts the saved clip back after
 * (Widget.paintClipped), so that its later siblings still paint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasGraphicsTest {

	@Test
	public void theRestoredClipLetsLaterDrawingThrough() {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		CanvasGraphics g = new CanvasGraphics(bitmap);
		g.translate(10, 10);
		g.setClip(0, 0, 20, 20);
		g.translate(-10, -10);
		g.replaceClip(0, 0, 100, 100);

		g.setColor(0xFF0000);
		g.fillRect(60, 60, 10, 10);
		assertEquals(0xFFFF0000, bitmap.getPixel(65, 65));
		assertEquals(100, g.getClipWidth());
	}
}
