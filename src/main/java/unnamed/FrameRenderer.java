package unnamed;

/**
 * Draws a whole image turned or flipped by a manipulation code, the path ImageRenderer takes when
 * rotationEnabled is set. Codes: 90, 180 and 270 turn counter-clockwise, 8192 flips horizontally,
 * 16384 vertically; a flip is added to a turn (8282, 8462) and applies after it.
 */
public interface FrameRenderer {

	void drawRotated(Image image, int x, int y, int anchor, int manipulation);
}
