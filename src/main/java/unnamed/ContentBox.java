/*
 * Displays one AnimatedSprite inside a childless widget, sizing itself from the sprite when no
 * explicit size is set. Content arrives by name, by resource, through setAttribute or from a
 * serialized stream, and each path goes through setContent, which caches the sprite's size and
 * marks the box dirty. layoutChildren cancels any running animation task and recomputes the draw
 * offset from alignment and the sprite's origin; the next paintChildren then schedules a fresh
 * AnimationTask and draws at that offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ContentBox extends Widget {
	public ContentBox() {
		super(9);
	}
	private ContentBox(int type) {
		super(type);
	}
	/**
	 * Passed to the sprite's setMirror at each layout, so a change shows only after the next
	 * layoutChildren.
	 */
	private int mode = 0;
	protected Anchor align = Anchor.ALIGN_TOP_LEFT; // content alignment
	/**
	 * Natural size of the current content, zero when there is none; getWidth and getHeight fall
	 * back to it when the widget's own size is 0.
	 */
	private int width2;
	private int height2;
	private AnimatedSprite content;
	private int offsetX;
	private int offsetY;
	private Task renderer;
	public final void setMode(int mode3) {
		mode = mode3;
	}
	// Accessors for the animation task that drives the content.
	static AnimatedSprite getContentOf(ContentBox box) {
		return box.content;
	}
	public final ContentBox setContent(AnimatedSprite animatedSprite) {
		content = animatedSprite;
		if (content != null) {
			width2 = content.getWidth();
			height2 = content.getHeight();
		} else {
			width2 = 0;
			height2 = 0;
		}
		markDirty();
		return this;
	}
	/** Shows a record's icon: an animation is played, any other resource clears the box. */
	public final ContentBox setIcon(AbstractResource icon) {
		return setContent(icon instanceof AnimatedSprite ? (AnimatedSprite) icon : null);
	}
	public final ContentBox setContentName(String str) {
		if (str != null && str.length() != 0) {
			// A resource under this name that is not an AnimatedSprite makes the cast throw
			// ClassCastException.
			setContent((AnimatedSprite) ResourceCache.instance.getResource(str));
		} else {
			setContent(null);
		}
		return this;
	}
	@Override
	public final int getWidth() {
		return (super.getWidth() != 0) ? super.getWidth() : width2;
	}
	@Override
	public final int getHeight() {
		return (super.getHeight() != 0) ? super.getHeight() : height2;
	}
	@Override
	public final Vector collectState(Vector vector) {
		Vector collectState = super.collectState(vector);
		collectState.addElement(content);
		return collectState;
	}
	@Override
	public final void restoreState(Vector vector) {
		super.restoreState(vector);
		AnimatedSprite animatedSprite = (AnimatedSprite) vector.elementAt(0);
		vector.removeElementAt(0);
		// Restore consumes the first element pushed by collectState and installs a copy of the
		// sprite, whereas copyTo shares the same sprite object.
		setContent(animatedSprite == null ? null : (AnimatedSprite) animatedSprite.copyTo(null, false));
	}
	/**
	 * Nulling the field lets the next paintChildren schedule a new AnimationTask; always returns
	 * null.
	 */
	static Task clearRenderer(ContentBox box) {
		box.renderer = null;
		return null;
	}
	@Override
	public final void layoutChildren() {
		if (renderer != null) {
			TaskWorker.mainWorker.cancel(renderer);
			renderer = null;
		}
		if (content != null) {
			content.setMirror(mode);
			offsetX = 0;
			offsetY = 0;
			offsetX += align.computeX(getWidth(), width2);
			offsetY += align.computeY(getHeight(), height2);
			// Example: with height2 = 20 and originY = -18, the vertical offset gains 2 on top of
			// the alignment offset.
			offsetX += java.lang.Math.abs(content.animData.originX);
			offsetY += height2 - java.lang.Math.abs(content.animData.originY);
		}
		markClean();
	}
	@Override
	protected final void paintChildren(Graphics graphics) {
		if (content != null) {
			// The task is scheduled once with no delay and is not scheduled again until
			// layoutChildren or clearRenderer clears the field.
			if (renderer == null) {
				renderer = new AnimationTask(this);
				TaskWorker.mainWorker.schedule(renderer, 0);
			}
			content.drawAt(graphics, offsetX, offsetY);
		}
	}
	@Override
	public final int[] computeBounds() {
		lock();
		int[] iArr = {x, y, width, height};
		if (content != null) {
			// The sprite's own size replaces the current width and height, and setSize applies it
			// after the lock.
			iArr[2] = content.getWidth();
			iArr[3] = content.getHeight();
		}
		setSize(iArr[2], iArr[3]);
		return iArr;
	}
	@Override
	public final Widget addChild(Widget widget) {
		return null;
	}
	@Override
	public final Widget copyTo(Widget widget) {
		ContentBox contentBox = (ContentBox) widget;
		if (contentBox == null) {
			contentBox = new ContentBox(type);
		}
		super.copyTo(contentBox);
		contentBox.mode = mode;
		contentBox.width2 = width2;
		contentBox.height2 = height2;
		contentBox.content = content;
		contentBox.align = align;
		return contentBox;
	}
	@Override
	public final void readFrom(DataInputStream dataInputStream) throws IOException {
		super.readFrom(dataInputStream);
	}
	@Override
	public final void readState(DataInputStream dataInputStream) throws IOException {
		mode = dataInputStream.readUnsignedByte();
		setContentName(dataInputStream.readUTF());
		align = Anchor.fromFlags(dataInputStream.readUnsignedByte());
		super.readState(dataInputStream);
	}
	@Override
	public final void readProperties(DataInputStream dataInputStream) throws IOException {
		mode = dataInputStream.readUnsignedByte();
		setContentName(dataInputStream.readUTF());
		align = Anchor.fromFlags(dataInputStream.readUnsignedByte());
		super.readProperties(dataInputStream);
	}
	@Override
	public final boolean setAttribute(String str, Object obj) {
		if (obj == null) {
			setContent(null);
			return true;
		} else if (obj instanceof String) {
			setContentName((String) obj);
			return true;
		} else if (obj instanceof AnimatedSprite) {
			setContent((AnimatedSprite) obj);
			return true;
		} else {
			return super.setAttribute(str, obj);
		}
	}
}
