/*
 * Fade effect timed by the wall clock: the first update call fixes the start time, and update
 * returns true, ending the effect, once more than duration milliseconds have passed; attach and
 * read leave the settings unchanged.
 */
package unnamed;

import java.io.DataInputStream;

public class FadeTransition extends WidgetEffect {
	private int duration;
	private int minAlpha;
	private int alphaStep;
	private long startTime;
	private int frameCount;
	
	public FadeTransition() {
		this.startTime = -1L;
		this.frameCount = 0;
	}
	
	@Override
	public final void attach(final Widget widget) {
	}
	
	@Override
	public final void read(final DataInputStream dataInputStream) {
	}
	
	@Override
	public final boolean update(final Graphics graphics) {
		boolean b = false;
		graphics.drawImage((Image) null, 0, 0, 0);
		// -1 marks "not started", so timing begins at the first update rather than at
		// construction.
		if (this.startTime == -1L) {
			this.startTime = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - this.startTime > this.duration || ((int[])null).length == 0 || (((int[])null)[0] >>> 24) < this.minAlpha) {
			b = true;
		} else {
			final int n = this.frameCount++ % 2;
			for (int i = ((int[])null).length - 1 - n; i >= 0; i -= 2) {
				((int[])null)[i] -= this.alphaStep;
			}
			graphics.drawRGB(null, 0, 0, 0, 0, 0, 0, true);
		}
		return b;
	}
}
