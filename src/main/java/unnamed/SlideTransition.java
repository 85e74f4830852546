/*
 * Slides an attached widget's view from a start offset to an end offset over a fixed time. read
 * parses the timing and offsets, attach fixes the start position, and each update moves the view
 * by the elapsed fraction and paints it. update returns true once the slide is done.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SlideTransition extends WidgetEffect {
	/**
	 * Length of the slide in milliseconds; the four offsets below are fixed-point fractions of the
	 * widget's size.
	 */
	private int duration;
	private int startX;
	private int endX;
	private int startY;
	private int endY;
	private int baseX;
	private int baseY;
	private long startTime;
	
	public SlideTransition() {
		this.startTime = -1L;
	}
	
	@Override
	public final void attach(final Widget widget) {
		super.attach(widget);
		// Clearing the start time makes a reattached effect restart its clock on the next update.
		this.startTime = -1L;
		// Start position is the view position plus startX of its width: x 10, width 100 and startX
		// 0.5 give 60.
		this.baseX = this.view.getX() + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(this.view.getWidth()), this.startX));
		this.baseY = this.view.getY() + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(this.view.getHeight()), this.startY));
	}
	
	@Override
	public final void read(final DataInputStream dataInputStream) throws IOException {
		// Expects one UTF string of five comma-separated fields: integer duration, then startX,
		// endX, startY and endY. Fewer fields throw ArrayIndexOutOfBoundsException.
		final String[] split = StringUtil.split(dataInputStream.readUTF(), ',');
		this.duration = Integer.parseInt(split[0]);
		this.startX = FixedPoint.parseFixed(split[1]);
		this.endX = FixedPoint.parseFixed(split[2]);
		this.startY = FixedPoint.parseFixed(split[3]);
		this.endY = FixedPoint.parseFixed(split[4]);
	}
	
	@Override
	public final boolean update(final Graphics graphics) {
		boolean b;
		if (this.widget == null) {
			b = true;
		} else {
			if (this.startTime == -1L) {
				this.startTime = System.currentTimeMillis();
			}
			int elapsed = (int)(System.currentTimeMillis() - this.startTime);
			// Clamping holds progress at one after time runs out, so the last frame lands exactly
			// on the end offset.
			if (elapsed > this.duration) {
				elapsed = this.duration;
			}
			final int progress = FixedPoint.divide(elapsed, this.duration);
			// Offset is size × (end − start) × progress: width 100, startX 0, endX 0.5 at half
			// time move the view 25 pixels from its base.
			final int x = this.baseX + FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(this.widget.getWidth()), FixedPoint.multiply(this.endX - this.startX, progress)));
			final int baseY = this.baseY;
			final int offsetY = FixedPoint.toInt(FixedPoint.multiply(FixedPoint.toFixed(this.widget.getHeight()), FixedPoint.multiply(this.endY - this.startY, progress)));
			this.view.setPosition(x, baseY + offsetY);
			this.view.paint(graphics);
			if (elapsed < this.duration) {
				b = false;
			} else {
				// Dropping both references makes every later update return true at once, without
				// painting.
				this.view = null;
				this.widget = null;
				b = true;
			}
		}
		return b;
	}
}
