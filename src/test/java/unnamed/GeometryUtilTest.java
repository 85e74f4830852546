/*
 * Checks integer helpers in GeometryUtil: sqrt returns the root rounded down, and the box tests
 * include the left and top edges but exclude the right and bottom ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryUtilTest {

    @Test
    public void sqrtIsTheFloorOfTheRoot() {
        assertEquals(3, GeometryUtil.sqrt(10));
        assertEquals(4, GeometryUtil.sqrt(16));
        assertEquals(0, GeometryUtil.sqrt(0));
    }

    @Test
    public void pointOnTheRightOrBottomEdgeIsOutside() {
        assertTrue(GeometryUtil.containsPoint(0, 0, 0, 0, 10, 10));
        assertFalse(GeometryUtil.containsPoint(10, 5, 0, 0, 10, 10));
        assertFalse(GeometryUtil.containsPoint(5, 10, 0, 0, 10, 10));
    }

    @Test
    public void rectanglesThatOnlyTouchDoNotOverlap() {
        // The box (0,0,10,10) covers x and y from 0 to 9, so a box at (9,9) shares the cell (9,9)
        // and overlaps, while a box starting at x 10 only touches it.
        assertTrue(GeometryUtil.rectsOverlap(0, 0, 10, 10, 9, 9, 5, 5));
        assertFalse(GeometryUtil.rectsOverlap(0, 0, 10, 10, 10, 0, 5, 5));
    }
}
