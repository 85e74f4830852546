/*
 * Draws one BaseImage, or a source rectangle of it, inside a childless widget, either once at an
 * aligned offset or tiled to cover the box. The image comes from a resource name loaded on first
 * use, a direct name lookup, setAttribute or a template found by id. An image that is not loaded
 * yet gets this box as listener, so apply repaints it later. layoutChildren computes the tile grid
 * or the draw offset that paintChildren then uses, and resize scales image, source rectangle and
 * position together.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class SpriteBox extends Widget implements TernaryFunction {
	private String resourceName;
	private BaseImage image;
	public SpriteBox() {
		this(15);
	}
	private SpriteBox(int i) {
		super(i);
	}
	private int transform = 0;
	private Anchor align = Anchor.ALIGN_TOP_LEFT;
	private int srcX;
	private int srcY;
	private int srcWidth;
	private int srcHeight;
	private int drawX;
	private int drawY;
	private int cols;
	private int rows;
	private int cellWidth;
	private int cellHeight;
	public final void resize(int i, int i2) {
		// Needs an image; every ratio uses the size from before width and height are reassigned at
		// the end. Example: a 20x10 box resized to 40x20 doubles the image, srcX, srcY, x and y.
		BaseImage image2 = (BaseImage) resolveImage().copyTo(null, true);
		image2.resize((image2.getWidth() * i) / getWidth(), (image2.getHeight() * i2) / getHeight());
		setImage(image2);
		srcX = (srcX * i) / getWidth();
		srcY = (srcY * i2) / getHeight();
		srcWidth = image2.getWidth();
		srcHeight = image2.getHeight();
		x = (x * i) / getWidth();
		y = (y * i2) / getHeight();
		width = i;
		height = i2;
	}
	// Loads the image by name on first use.
	private BaseImage resolveImage() {
		if (image == null && resourceName != null) {
			setImage((BaseImage) ResourceCache.instance.getResource(resourceName));
		}
		return image;
	}
	public final SpriteBox setImage(BaseImage baseImage) {
		image = baseImage;
		// The image's pixel size becomes the source rectangle only when none is set, so a
		// rectangle read by readFrom is kept.
		if (image != null && image.getImage() != null && (srcWidth == 0 || srcHeight == 0)) {
			srcWidth = image.getImage().getWidth();
			srcHeight = image.getImage().getHeight();
		}
		// An image that is still loading (a placeholder filled later) marks the box once it has.
		if (image != null && image.getImage() == null) {
			image.setListener(this);
		}
		return this;
	}
	/**
	 * The image this box shows has loaded: the box is painted again.
	 */
	@Override
	public final Object apply(int op, Object parameter, Object result) {
		markDirty();
		return result;
	}
	public final void setResourceName(String name) {
		resourceName = name;
	}
	public final SpriteBox setImageName(String str) {
		if (str != null && str.length() != 0) {
			// This path uses getResourceDirect, whereas resolveImage loads through getResource.
			setImage((BaseImage) ResourceCache.instance.getResourceDirect(str));
		} else {
			setImage(null);
		}
		return this;
	}
	@Override
	public final Object getAttribute(String str) {
		return WidgetNames.ATTRIBUTE_NAMES[3].equals(str) ? resolveImage() : super.getAttribute(str);
	}
	@Override
	public final Vector collectState(Vector vector) {
		Vector collectState = super.collectState(vector);
		collectState.addElement(image);
		return collectState;
	}
	@Override
	public final void restoreState(Vector vector) {
		super.restoreState(vector);
		// The image is installed as stored, not copied, after the superclass has taken its own
		// elements.
		BaseImage baseImage = (BaseImage) vector.elementAt(0);
		vector.removeElementAt(0);
		setImage(baseImage);
	}
	@Override
	public final void layoutChildren() {
		int i2 = 0;
		// With no source rectangle, the box's own width and height stand in.
		if(srcWidth == 0 || srcHeight == 0) {
			srcWidth = width;
			srcHeight = height;
		}
		if (align.isBaseline()) {
			// tiled: enough cells to cover the box; rotating transforms swap the cell sides
			cellWidth = srcWidth;
			cellHeight = srcHeight;
			if (transform == 4 || transform == 7 || transform == 6 || transform == 5) {
				cellWidth = srcHeight;
				cellHeight = srcWidth;
			}
			// Example: a 50-wide box with 16-wide cells needs 3 full cells plus a partial one, so
			// cols is 4.
			cols = getWidth() / cellWidth;
			if (getWidth() % cellWidth != 0) {
				cols++;
			}
			rows = getHeight() / cellHeight;
			if (getHeight() % cellHeight != 0) {
				rows++;
			}
		} else {
			// Example: a 100-wide box with a 40-wide source gives drawX 30 when centred and 60
			// when right-aligned.
			int i = align.isHCenter() ? (getWidth() - srcWidth) / 2 + 0 : align.isRight() ? getWidth() - srcWidth + 0 : 0;
			if (align.isVCenter()) {
				i2 = (getHeight() - srcHeight) / 2 + 0;
			} else if (align.isBottom()) {
				i2 = getHeight() - srcHeight + 0;
			}
			drawX = i;
			drawY = i2;
		}
		markClean();
	}
	@Override
	protected final void paintChildren(Graphics graphics) {
		// resolveImage may load the image here; the grid and offset come from the last
		// layoutChildren.
		if (image != null || resolveImage() != null) {
			if (align.isBaseline()) {
				for (int i = 0; i < rows; i++) {
					for (int i2 = 0; i2 < cols; i2++) {
						ImageRenderer.drawImageTransformed(graphics, image.getImage(), srcX, srcY, srcWidth, srcHeight, transform, i2 * cellWidth, i * cellHeight, 0);
					}
				}
				return;
			}
			ImageRenderer.drawImageTransformed(graphics, image.getImage(), srcX, srcY, srcWidth, srcHeight, transform, drawX, drawY, 0);
		}
	}
	@Override
	public final int[] computeBounds() {
		lock();
		int[] iArr = {x, y, width, height};
		// The image's pixel size replaces width and height only once the image has loaded.
		if (image != null && image.getImage() != null) {
			iArr[2] = image.getImage().getWidth();
			iArr[3] = image.getImage().getHeight();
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
		SpriteBox spriteBox = (SpriteBox) widget;
		if (spriteBox == null) {
			spriteBox = new SpriteBox(type);
		}
		super.copyTo(spriteBox);
		// The copy shares the image object; its grid and offset are recomputed by its own layout.
		spriteBox.image = image;
		spriteBox.resourceName = resourceName;
		spriteBox.srcX = srcX;
		spriteBox.srcY = srcY;
		spriteBox.srcWidth = srcWidth;
		spriteBox.srcHeight = srcHeight;
		spriteBox.transform = transform;
		spriteBox.align = align;
		return spriteBox;
	}
	@Override
	public final void readFrom(DataInputStream dataInputStream) throws IOException {
		// Only the id and the source rectangle are read; the superclass reader is not called.
		id = (short) dataInputStream.readShort();
		srcX = (short) dataInputStream.readShort();
		srcY = (short) dataInputStream.readShort();
		srcWidth = (short) dataInputStream.readShort();
		srcHeight = (short) dataInputStream.readShort();
	}
	@Override
	public final void readState(DataInputStream dataInputStream) throws IOException {
		Widget image2 = UiLoader.getImage(dataInputStream.readShort());
		if (image2 != null) {
			image2.copyTo(this);
		}
		transform = dataInputStream.readUnsignedByte();
		align = Anchor.fromFlags(dataInputStream.readUnsignedByte());
		super.readState(dataInputStream);
	}
	@Override
	public final void readProperties(DataInputStream dataInputStream) throws IOException {
		Widget image2 = UiLoader.getImage(dataInputStream.readShort());
		if (image2 != null) {
			image2.copyTo(this);
		}
		transform = dataInputStream.readUnsignedByte();
		align = Anchor.fromFlags(dataInputStream.readUnsignedByte());
		super.readProperties(dataInputStream);
	}
	@Override
	public final boolean setAttribute(String str, Object obj) {
		if (obj == null) {
			setImage(null);
			return true;
		} else if (obj instanceof String) {
			setImageName((String) obj);
			return true;
		} else if (obj instanceof AbstractResource) {
			// Any AbstractResource is cast to BaseImage, so another resource type throws
			// ClassCastException.
			setImage((BaseImage) obj);
			return true;
		} else {
			return super.setAttribute(str, obj);
		}
	}
}
