/*
 * Checks ItemPack's layout and counts on slots built by hand: a pack of 25 places, rebuilt before
 * each test, holding one slot at index 0 and one at index 3. arrangeSlots(1) places slots by their
 * index and fills the gaps with empty slots. Mode 3 gives filtered copies, while consume and
 * mergeSlot change the counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ItemPackTest {
    private ItemPack pack;
    private ItemSlot first;
    private ItemSlot fourth;

    /**
     * Builds an item record marked as not empty, with the given "id" and "petr" values.
     */
    private static DataRecord item(int id, int petRank) {
        DataRecord item = new DataRecord();
        item.setEmpty(false);
        item.setInt2("id", id);
        item.setInt2("petr", petRank);
        return item;
    }

    @Before
    public void fillPack() {
        // The second argument is the place count; the layouts below are 25 long.
        pack = new ItemPack((short) 1, 25);
        // Slot at index 0: item 7, pet rank 1, count 5. The slot at index 3 is item 9, pet rank 0,
        // count 2.
        first = new ItemSlot((short) 0, "equp", item(7, 1), (short) 5);
        fourth = new ItemSlot((short) 3, "equp", item(9, 0), (short) 2);
        ItemSlot[] slots = {first, fourth};
        for (int i = 0; i < slots.length; i++) {
            pack.addHandler("itmzs", slots[i]);
        }
    }

    @Test
    public void filledPackLaysItsSlotsOutByIndex() {
        ChainHead layout = pack.arrangeSlots(1);

        assertEquals(25, layout.size());
        assertSame(first, layout.getAt(0));
        assertSame(fourth, layout.getAt(3));
        assertTrue(((ItemSlot) layout.getAt(1)).isEmpty());
        assertTrue(((ItemSlot) layout.getAt(24)).isEmpty());
    }

    @Test
    public void consumingTakesTheCountAndEmptiesTheSlotAtZero() {
        // 5 - 2 leaves 3. The next call asks for 4 of item 7, more than the 3 left, and the slot
        // empties while the slot at index 3 keeps its 2.
        pack.consume(0, "equp", 7, 2, "test");
        assertEquals(3, ((ItemSlot) pack.arrangeSlots(1).getAt(0)).getShort("num"));

        pack.consume(0, "equp", 7, 4, "test");
        assertTrue(((ItemSlot) pack.arrangeSlots(1).getAt(0)).isEmpty());
        assertEquals(2, ((ItemSlot) pack.arrangeSlots(1).getAt(3)).getShort("num"));
    }

    @Test
    public void mergingAddsToTheCountAtTheSlotIndex() {
        // Merging at index 3 adds the 4 to the existing 2, which gives 6.
        pack.mergeSlot(new ItemSlot((short) 3, "equp", item(9, 0), (short) 4));

        assertEquals(6, fourth.getShort("num"));
    }

    @Test
    public void filterModeGivesCopiesOfTheMatchingSlotsFirst() {
        // mode 3 keeps the slots whose item has pet rank 1
        ChainHead layout = pack.arrangeSlots(3);

        assertEquals(25, layout.size());
        ItemSlot kept = (ItemSlot) layout.getAt(0);
        // The kept slot is a copy, not the slot held by the pack, yet it carries item 7.
        assertNotSame(first, kept);
        assertEquals(7, kept.getItemId());
        // Only one slot matches, so place 1 is already an empty filler.
        assertTrue(((ItemSlot) layout.getAt(1)).isEmpty());
    }
}
