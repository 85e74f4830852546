/*
 * Reveals a widget by painting its view copy each frame through a clip rectangle whose width and
 * height factors move linearly from start to end values over duration milliseconds, placed inside
 * the widget bounds by alignX and alignY. update restores the previous clip after painting and
 * returns false while running. Once finished it drops its widget references and returns true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ClipTransition extends WidgetEffect {
	private int endWidth;
	private int startWidth;
	private int startY;
	private int endY;
	private int duration;
	private int alignX;
	private int alignY;
	private long startTime = -1;
	
    @Override
	public final void attach(Widget widget) {
		super.attach(widget);
		// -1 makes the first update after attaching start the clock.
		this.startTime = -1;
	}
	
    @Override
	public final void read(DataInputStream in) throws IOException {
		// Seven comma-separated values: the duration in milliseconds as an integer, then six
		// fixed-point factors.
		String[] values = StringUtil.split(in.readUTF(), ',');
		this.duration = Integer.parseInt(values[0]);
		this.startWidth = FixedPoint.parseFixed(values[1]);
		this.endWidth = FixedPoint.parseFixed(values[2]);
		this.startY = FixedPoint.parseFixed(values[3]);
		this.endY = FixedPoint.parseFixed(values[4]);
		this.alignX = FixedPoint.parseFixed(values[5]);
		this.alignY = FixedPoint.parseFixed(values[6]);
	}
	
    @Override
	public final boolean update(Graphics g) {
		if (this.widget == null)
			return true;
		// With no widget the effect counts as finished at once.
		if (this.startTime == -1)
			this.startTime = System.currentTimeMillis();
		int elapsed = (int) (System.currentTimeMillis() - this.startTime);
		if (elapsed > duration)
			elapsed = duration;
		// The current clip is saved so that it can be restored after painting.
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		// progress of the effect as a fixed point fraction
		int ease = FixedPoint.divide(elapsed, this.duration);
		int easeReverse = FixedPoint.ONE - ease;
		int variableWidth = FixedPoint.toFixed(this.widget.getWidth());
		// interpolate between the start and end factors
		int clipWidth = FixedPoint.multiply(this.startWidth , easeReverse) + FixedPoint.multiply(this.endWidth , ease);
		int currentWidth = FixedPoint.toInt(FixedPoint.multiply(variableWidth, clipWidth));
		int clipHeight = FixedPoint.toFixed(this.widget.getHeight());
		int clipHeightStart = FixedPoint.multiply(this.startY, easeReverse);
		int clipHeightEnd = FixedPoint.multiply(this.endY, ease);
		int currentHeight = FixedPoint.toInt(FixedPoint.multiply(clipHeight, clipHeightStart + clipHeightEnd));
		
		int currentX = FixedPoint.toInt(FixedPoint.multiply(this.alignX, FixedPoint.toFixed(this.widget.getWidth() - currentWidth)));
		int currentY = FixedPoint.toInt(FixedPoint.multiply(this.alignY, FixedPoint.toFixed(this.widget.getHeight() - currentHeight)));
		g.setClip(this.widget.getX() + currentX, this.widget.getY() + currentY, currentWidth, currentHeight);
		this.view.paint(g);
		// reset the graphics
		g.replaceClip(clipX, clipY, clipW, clipH);
		
		if (elapsed < this.duration)
			return false;
		
		this.view = null;
		this.widget = null;
		return true;
	}
}
