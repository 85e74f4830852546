package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The body of an ".anmt" animation (AnimatedSprite). A frame draws a list of parts; a part is a
 * region of one of the images, placed relative to the sprite's origin. The frame sets
 * (animations) list frame numbers with a speed and a loop count.
 * <p>
 * Body layout: int left, right, top, bottom (bounds around the origin); byte image count, then
 * the UTF name of each image (drawn from name + ".cpng"); short part count, then per part byte
 * image, short srcX, srcY, width, height, x, y, byte transform; byte text part count, then the
 * short part index of each text part; short frame count, then per frame byte duration, byte part
 * count and the short part indices; byte set count, then per set byte speed, byte loop count
 * (-1 forever, 0 hold), byte frame count and the byte frame numbers.
 * <p>
 * A text part shows one character of the sprite's text (AnimatedSprite.setCharacters): its
 * region is the cell of that character in a strip of equal cells, the first cell at srcX.
 */
final class AnimationModel {

	private static final int PART_SIZE = 8;

	private final AnimatedSprite owner;

	/** Bounds around the origin: left, right, top and bottom, in that order. */
	public int width, height, originX, originY;
	/** Added to y when drawing, e.g. to lift a rider on a mount. */
	public int offsetY;
	/** The image names, one per entry of frames. */
	public String[] partNames;
	public BaseImage[] frames;
	/** Per part: image, srcX, srcY, width, height, x, y, transform. */
	private short[] parts;
	/** The part index of each text part. */
	public short[] partIds;
	/** Per frame: [2f] first entry in frameParts, [2f+1] duration in ticks. */
	public short[] boxOffsets;
	private short[] frameParts;
	/** Per set: the frame numbers. */
	public byte[][] slotFrames;
	/** Per set: [2s] speed, [2s+1] loop count. */
	public byte[] slotOffsets;

	AnimationModel(AnimatedSprite owner) {
		this.owner = owner;
	}

	void read(DataInputStream in) throws IOException {
		width = in.readInt();
		height = in.readInt();
		originX = in.readInt();
		originY = in.readInt();

		partNames = new String[in.readUnsignedByte()];
		frames = new BaseImage[partNames.length];
		for (int i = 0; i < partNames.length; i++) {
			partNames[i] = in.readUTF();
			frames[i] = (BaseImage) ResourceCache.instance.getResource(partNames[i] + ".cpng");
		}

		parts = new short[in.readUnsignedShort() * PART_SIZE];
		for (int p = 0; p < parts.length; p += PART_SIZE) {
			parts[p] = (short) in.readUnsignedByte();
			for (int k = 1; k < PART_SIZE - 1; k++) {
				parts[p + k] = in.readShort();
			}
			parts[p + PART_SIZE - 1] = (short) in.readUnsignedByte();
		}

		partIds = new short[in.readUnsignedByte()];
		for (int i = 0; i < partIds.length; i++) {
			partIds[i] = in.readShort();
		}

		int frameCount = in.readUnsignedShort();
		boxOffsets = new short[frameCount << 1];
		short[] list = new short[16];
		int used = 0;
		for (int f = 0; f < frameCount; f++) {
			boxOffsets[(f << 1) + 1] = (short) in.readUnsignedByte();
			boxOffsets[f << 1] = (short) used;
			int count = in.readUnsignedByte();
			if (used + count > list.length) {
				short[] bigger = new short[Math.max(list.length << 1, used + count)];
				System.arraycopy(list, 0, bigger, 0, used);
				list = bigger;
			}
			for (int i = 0; i < count; i++) {
				list[used++] = in.readShort();
			}
		}
		frameParts = new short[used];
		System.arraycopy(list, 0, frameParts, 0, used);

		int setCount = in.readUnsignedByte();
		slotOffsets = new byte[setCount << 1];
		slotFrames = new byte[setCount][];
		for (int s = 0; s < setCount; s++) {
			slotOffsets[s << 1] = in.readByte();
			slotOffsets[(s << 1) + 1] = in.readByte();
			slotFrames[s] = new byte[in.readUnsignedByte()];
			in.readFully(slotFrames[s]);
		}
	}

	/**
	 * Copies everything into target, with arrays of its own (the images themselves are shared).
	 */
	AnimationModel copyTo(AnimationModel target) {
		target.width = width;
		target.height = height;
		target.originX = originX;
		target.originY = originY;
		target.offsetY = offsetY;
		target.partNames = partNames == null ? null : (String[]) partNames.clone();
		target.frames = frames == null ? null : (BaseImage[]) frames.clone();
		target.parts = parts == null ? null : (short[]) parts.clone();
		target.partIds = partIds == null ? null : (short[]) partIds.clone();
		target.boxOffsets = boxOffsets == null ? null : (short[]) boxOffsets.clone();
		target.frameParts = frameParts == null ? null : (short[]) frameParts.clone();
		target.slotOffsets = slotOffsets == null ? null : (byte[]) slotOffsets.clone();
		if (slotFrames != null) {
			target.slotFrames = new byte[slotFrames.length][];
			for (int s = 0; s < slotFrames.length; s++) {
				target.slotFrames[s] = (byte[]) slotFrames[s].clone();
			}
		}
		return target;
	}

	/**
	 * Draws frame frameIndex of set frameSet with its origin at (x, y). A mirror of 2 flips the
	 * frame around the origin; nothing is drawn before the body is read, and parts whose image is
	 * missing or not loaded yet are skipped.
	 */
	void draw(Graphics g, int x, int y, int mirror, int frameSet, int frameIndex) {
		if (slotFrames == null) {
			return;
		}
		int frame = slotFrames[frameSet][frameIndex] & 0xFF;
		int first = boxOffsets[frame << 1];
		int end = ((frame + 1) << 1) < boxOffsets.length ? boxOffsets[(frame + 1) << 1] : frameParts.length;
		short[] text = AnimatedSprite.getCharIndices(owner);
		for (int i = first; i < end; i++) {
			int p = frameParts[i] * PART_SIZE;
			BaseImage image = frames == null || parts[p] >= frames.length ? null : frames[parts[p]];
			if (image == null || image.getImage() == null) {
				continue;
			}
			int srcX = parts[p + 1];
			int w = parts[p + 3];
			int h = parts[p + 4];
			int transform = parts[p + 7];
			int textPart = indexOf(partIds, frameParts[i]);
			if (textPart != -1) {
				if (text == null || textPart >= text.length || text[textPart] < 0) {
					continue;
				}
				srcX += text[textPart] * w;
			}
			int drawnWidth = transform >= 4 ? h : w;
			int dx = mirror == 2 ? -parts[p + 5] - drawnWidth : parts[p + 5];
			ImageRenderer.drawImageTransformed(g, image.getImage(), srcX, parts[p + 2], w, h,
					ImageRenderer.ORIENTATIONS[transform][mirror], x + dx, y + parts[p + 6] + offsetY, 20);
		}
	}

	private static int indexOf(short[] values, short value) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == value) {
					return i;
				}
			}
		}
		return -1;
	}
}
