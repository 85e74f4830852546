package unnamed;

/**
 * Makes the FrameRenderer of a Graphics; it draws through Graphics.drawImageRegion with the
 * transform that matches the manipulation code.
 */
final class GraphicsFactory {

	private GraphicsFactory() {
	}

	static FrameRenderer create(final Graphics g) {
		return new FrameRenderer() {
			public void drawRotated(Image image, int x, int y, int anchor, int manipulation) {
				g.drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), toTransform(manipulation), x, y, anchor);
			}
		};
	}

	/**
	 * Maps a manipulation code to the drawImageRegion transform (0 none, 1 mirror rot180, 2
	 * mirror, 3 rot180, 4 mirror rot270, 5 rot90, 6 rot270, 7 mirror rot90; clockwise). Unknown
	 * codes draw the image as it is.
	 */
	static int toTransform(int manipulation) {
		switch (manipulation) {
			case 90: return 6;
			case 180: return 3;
			case 270: return 5;
			case 8192: return 2;
			case 16384: return 1;
			case 8192 + 90: return 7;
			case 8192 + 180: return 1;
			case 8192 + 270: return 4;
			default: return 0;
		}
	}
}
