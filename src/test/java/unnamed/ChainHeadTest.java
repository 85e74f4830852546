/*
 * Checks a doubly linked chain of ValueNode objects. Adding values under one key on an owner node
 * builds a chain behind that key, and getValue hands that chain out wrapped in a Cursor2 that
 * walks it in the order the values were added. ChainHead.remove unlinks a node and updates first,
 * last and size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChainHeadTest {

    @Test
    public void slotKeepsEveryValueAddedInALoopAndGivesThemThroughItsCursor() {
        ValueNode owner = new ValueNode();
        ValueNode[] values = {new ValueNode(), new ValueNode(), new ValueNode()};
        for (int i = 0; i < values.length; i++) {
            // addHandler returns how many values the key holds after the add, so the adds return
            // 1, 2 and 3.
            assertEquals(i + 1, owner.addHandler("itmzs", values[i]));
        }

        Object slot = owner.getValue("itmzs");
        // The slot holds a cursor over the chain rather than the chain itself; the cursor's chain
        // is the same object that findHandler returns.
        assertTrue(slot instanceof Cursor2);
        Cursor2 cursor = (Cursor2) slot;
        assertSame(owner.findHandler("itmzs"), cursor.getChain());
        for (int i = 0; i < values.length; i++) {
            assertTrue(cursor.hasNext());
            assertSame(values[i], cursor.next());
        }
        assertFalse(cursor.hasNext());
    }

    @Test
    public void rewoundCursorStartsAgainFromTheFirstNode() {
        ValueNode owner = new ValueNode();
        ValueNode first = new ValueNode();
        owner.addHandler("itmzs", first);
        owner.addHandler("itmzs", new ValueNode());
        Cursor2 cursor = (Cursor2) owner.getValue("itmzs");
        cursor.next();
        cursor.next();
        // After two nodes the cursor is spent, and next returns null instead of throwing.
        assertNull(cursor.next());

        // After rewind the cursor points at the first node again, so that node comes out of next
        // even after hasNext is called twice.
        cursor.rewind();
        // asking twice does not move the cursor
        assertTrue(cursor.hasNext());
        assertTrue(cursor.hasNext());
        assertSame(first, cursor.next());
    }

    @Test
    public void removingAMiddleNodeJoinsItsNeighbours() {
        ChainHead chain = new ChainHead();
        ValueNode a = new ValueNode();
        ValueNode b = new ValueNode();
        ValueNode c = new ValueNode();
        chain.add(a);
        chain.add(b);
        chain.add(c);

        // Removing b must link a and c to each other and clear b's own links, so that b keeps no
        // reference into the chain.
        chain.remove(b);

        assertEquals(2, chain.size());
        assertSame(c, a.getNext());
        assertSame(a, c.getPrev());
        // getAt counts from zero and returns null past the end; index 2 is past the end of a
        // two-node chain.
        assertSame(c, chain.getAt(1));
        assertNull(chain.getAt(2));
        assertNull(b.getNext());
        assertNull(b.getPrev());
    }

    @Test
    public void removingTheEndsMovesFirstAndLast() {
        ChainHead chain = new ChainHead();
        ValueNode a = new ValueNode();
        ValueNode b = new ValueNode();
        chain.add(a);
        chain.add(b);

        // Removing the head makes b the first node with no prev; removing b then leaves first and
        // last null and size 0.
        chain.remove(a);
        assertSame(b, chain.getFirst());
        assertNull(b.getPrev());

        chain.remove(b);
        assertNull(chain.getFirst());
        assertNull(chain.getLast());
        assertEquals(0, chain.size());
    }
}
