/*
 * Builds a small board file in memory and checks the path search on it. board writes a 7 by 5 tile
 * board whose cells are flagged fully blocked where walls are given, wraps it in a file with a
 * header and trailer, and loads it as a Board. queryTiles returns the path as cells from the goal
 * back toward the start, or null when none exists, and the tests walk it in both directions to
 * check each step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class PathFinderTest {
    private static final int COLUMNS = 7;
    private static final int ROWS = 5;

    /**
     * A board of 7 x 5 tiles with no tileset, sprite or element; the border is never passable and
     * the given cells are fully blocked.
     */
    private static Board board(int[][] walls) throws IOException {
        // The body is written first so its size is known for the length field of the file header.
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bodyBytes);
        body.writeUTF("test");
        body.writeByte(0);
        body.writeByte(16);
        body.writeByte(16);
        body.writeShort(COLUMNS);
        body.writeShort(ROWS);
        body.writeShort(0); // tilesets
        body.writeShort(1); // tile layer sections
        body.writeInt(1129270355); // cell flags
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                byte flags = 0;
                for (int[] wall : walls) {
                    if (wall[0] == column && wall[1] == row) {
                        // A walled cell gets all four low flag bits set.
                        flags = 0x0F;
                    }
                }
                body.writeByte(flags);
            }
        }
        body.writeShort(0); // sprite parts
        for (int i = 0; i < 6; i++) {
            // sprite templates, sprites, animations, characters, element templates, elements
            body.writeByte(0);
        }

        String id = "test.bord";
        byte[] bodyData = bodyBytes.toByteArray();
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        file.writeInt(1112494660); // BORD
        // The length counts every byte of the file: 4 for the tag, 4 for itself, 2 plus the id's
        // bytes for the UTF string, 3 flag bytes, the body and 4 for the trailer, which is body
        // plus id plus 17.
        file.writeInt(bodyData.length + 17 + id.getBytes("UTF-8").length);
        file.writeUTF(id);
        file.writeByte(0);
        file.writeByte(0);
        file.writeByte(0);
        file.write(bodyData);
        file.writeInt(1111838276); // BEND
        return new Board(new ByteArrayInputStream(fileBytes.toByteArray()), true);
    }

    private static boolean isWall(int[][] walls, int[] cell) {
        for (int[] wall : walls) {
            if (wall[0] == cell[0] && wall[1] == cell[1]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void pathGoesAroundAWallFromTheGoalBackToTheStart() throws IOException {
        int[][] walls = {{3, 1}, {3, 2}};
        // Walls at (3,1) and (3,2), with the border rows closed, leave (3,3) as the only open cell
        // of column 3.
        int[][] path = board(walls).queryTiles(1, 1, 5, 1);

        assertNotNull(path);
        // The path lists the goal first.
        assertArrayEquals(new int[] {5, 1}, path[0]);
        int[] previous = {1, 1};
        // Walking from the last cell back to the goal, each cell must touch the one before it,
        // diagonals included, starting from (1,1).
        for (int i = path.length - 1; i >= 0; i--) {
            assertTrue(Math.abs(path[i][0] - previous[0]) <= 1 && Math.abs(path[i][1] - previous[1]) <= 1);
            assertTrue(!isWall(walls, path[i]));
            previous = path[i];
        }
        boolean passedBelowTheWall = false;
        for (int[] cell : path) {
            passedBelowTheWall |= cell[0] == 3 && cell[1] == 3;
        }
        assertTrue(passedBelowTheWall);
    }

    @Test
    public void blockedGoalHasNoPath() throws IOException {
        // A walled goal yields null even though the start is open.
        assertNull(board(new int[][] {{5, 1}}).queryTiles(1, 1, 5, 1));
        // the border row is never passable
        assertNull(board(new int[0][]).queryTiles(1, 1, 1, 0));
    }

    @Test
    public void goalCutOffByAWallHasNoPath() throws IOException {
        // With column 3 walled from row 1 to row 3 and rows 0 and 4 on the border, no cell of
        // column 3 is open.
        assertNull(board(new int[][] {{3, 1}, {3, 2}, {3, 3}}).queryTiles(1, 1, 5, 1));
    }
}
