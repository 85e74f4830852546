package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A ".patn" bitmap font (magic PATN): one image holding a strip of equal cells, one per
 * character of its character set. Characters outside the set are drawn and measured with the
 * text style given to setMetrics, if any, else skipped.
 * <p>
 * Body layout: UTF character set, short cell width, short cell height, int length and the bytes
 * of the PNG image.
 */
public final class BitmapFont extends AbstractResource {
	private String charset;
	private int cellWidth;
	private int cellHeight;
	private Image image;
	private TextStyle metrics;
	private int posX;
	private int posY;
	private int alignment;

	private BitmapFont() {
	}

	public BitmapFont(DataInputStream in, boolean validate) throws IOException {
		super(in, validate);
	}

	/**
	 * An empty font named after the path, to be filled when its data arrives.
	 */
	public static BitmapFont forPath(String path) {
		BitmapFont font = new BitmapFont();
		font.id = path;
		return font;
	}

	@Override
	protected final void readBody(DataInputStream in) throws IOException {
		charset = in.readUTF();
		cellWidth = in.readShort();
		cellHeight = in.readShort();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		image = Image.createImageFromBytes(data, 0, data.length);
	}

	@Override
	public final int getMagic() {
		return 1346458702;
	}

	@Override
	public final int getEndMagic() {
		return 1346719300;
	}

	@Override
	public final Image getImage() {
		return image;
	}

	public final void setMetrics(TextStyle style) {
		metrics = style;
	}

	/**
	 * Sets where drawAtPosition draws.
	 */
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Sets the anchor drawAtPosition uses.
	 */
	public final void setAlignment(int anchor) {
		alignment = anchor;
	}

	public final void drawAtPosition(Graphics g, String text) {
		drawTextAt(g, text, posX, posY, alignment);
	}

	private int charWidth(char c) {
		if (charset != null && charset.indexOf(c) != -1) {
			return cellWidth;
		}
		return metrics != null ? metrics.charWidth(c) : 0;
	}

	public final int getTextWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		return width;
	}

	public final int getTextHeight(String text) {
		return cellHeight;
	}

	/**
	 * Draws text with the anchor bits of Graphics (1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
	 * 32 BOTTOM; 0 is TOP | LEFT).
	 */
	public final void drawTextAt(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & 1) != 0) {
			x -= getTextWidth(text) / 2;
		} else if ((anchor & 8) != 0) {
			x -= getTextWidth(text);
		}
		if ((anchor & 2) != 0) {
			y -= getTextHeight(text) / 2;
		} else if ((anchor & 32) != 0) {
			y -= getTextHeight(text);
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int cell = charset == null ? -1 : charset.indexOf(c);
			if (cell != -1) {
				ImageRenderer.drawImageTransformed(g, image, cell * cellWidth, 0, cellWidth, cellHeight, 0, x, y, 20);
			} else if (metrics != null) {
				g.setFont(metrics);
				g.drawChar(c, x, y, 20);
			}
			x += charWidth(c);
		}
	}
}
