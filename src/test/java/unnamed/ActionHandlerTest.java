/*
 * Tests two ActionHandler members directly, with no server: the packet that sendTaskResult writes,
 * and findFoodBonus's search of the bag pages. startTheProgram builds the activity only once, as
 * the static flag makes later tests skip it. The packet test swaps ActionHandler.packets for a
 * MessageChannel over MessageChannelTest's BufferConnection, then reads the captured bytes back as
 * the server does. The bag test swaps Player.localPlayer instead. Each swapped static is restored
 * in a finally block, so later tests see the original.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    private static boolean started;

    @Before
    public void startTheProgram() {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
    }

    /**
     * A non-empty record holding only an id, enough for an ItemSlot to report that item id.
     */
    private static DataRecord item(int id) {
        DataRecord item = new DataRecord();
        item.setEmpty(false);
        item.setInt2("id", id);
        return item;
    }

    /** Reads one frame as the server does: marker, length, unmasked packet bytes. */
    private static Packet readFrame(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        // A frame opens with the fixed marker int; any other first four bytes fail here.
        assertEquals(1051311605, in.readInt());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        // Unmasks the packet bytes in place with the connection's key and offset 1 before Packet
        // parses them.
        Connection.xorBytes(data, Connection.key, 1);
        return new Packet(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void handInCarriesTheChosenRewardAndTheDeliveredPetsAndItems() throws Exception {
        MessageChannelTest.BufferConnection conn = new MessageChannelTest.BufferConnection();
        conn.setHandler(MessageChannelTest.QUIET);
        MessageChannel saved = ActionHandler.packets;
        ActionHandler.packets = new MessageChannel(conn);
        try {
            QuestEntry task = new QuestEntry();
            task.setInt2("id", 12);
            GhostCharacter pet = new GhostCharacter();
            pet.setInt2("id", 5);
            ItemSlot slot = new ItemSlot((short) 3, "prop", item(40), (short) 2);
            // pkid 1 is the bag page sent for this item, next to its slot index 3 and count 2.
            slot.setInt2("pkid", 1);
            ChainHead delivered = new ChainHead();
            delivered.add(pet);
            delivered.add(slot);
            ValueNode node = new ValueNode();
            node.setValue("task", task);
            node.setValue("tbuf", delivered);
            // The chosen reward, 7, goes right after the task id 12.
            node.setValue("awid", Integer.valueOf(7));

            new ActionHandler().sendTaskResult(node);

            // Sending is not done on this thread, so the test waits up to 5 s for the transmission
            // signal before reading the bytes.
            assertTrue(conn.transmitted.await(5, TimeUnit.SECONDS));
            Packet sent = readFrame(conn.sent.toByteArray());
            // The route packs group and sub as (group << 8) + sub: group 8 and sub 4 give 2052.
            assertEquals((8 << 8) + 4, sent.getRoute());
            assertEquals(12, sent.readInt());
            assertEquals(7, sent.readInt());
            // 2 is the number of delivered entries, sent in their chain order: the pet, then the
            // slot.
            assertEquals(2, sent.readShort());
            // A pet goes as page -1, index -1, category "pet", its id and a count of 1.
            assertEquals(-1, sent.readByte());
            assertEquals(-1, sent.readShort());
            assertEquals("pet", sent.readString());
            assertEquals(5, sent.readInt());
            assertEquals(1, sent.readShort());
            // An item goes as its bag page, slot index, category, item id and count.
            assertEquals(1, sent.readByte());
            assertEquals(3, sent.readShort());
            assertEquals("prop", sent.readString());
            assertEquals(40, sent.readInt());
            assertEquals(2, sent.readShort());
        } finally {
            ActionHandler.packets = saved;
        }
    }

    @Test
    public void fabaoIsLookedUpInTheBagPagesButNotInPageTwo() {
        Player saved = Player.localPlayer;
        Player.localPlayer = new Player();
        try {
            // The equip slots are reset before setEquip fills pages 0 to 3.
            Player.localPlayer.resetEquipSlots();
            ItemSlot onPageThree = null;
            for (int page = 0; page < 4; page++) {
                ItemPack pack = new ItemPack((short) page, 4);
                // Page 0 holds another kind of item with the same id; pages 2 and 3 hold the fabao.
                ItemSlot slot = new ItemSlot((short) 1, page == 0 ? "prop" : "fb", item(30), (short) 1);
                // Page 1 gets only an empty slot, so it holds no item with id 30.
                if (page != 1) {
                    pack.addHandler("itmzs", slot);
                }
                pack.addHandler("itmzs", new ItemSlot());
                if (page == 3) {
                    onPageThree = slot;
                }
                Player.localPlayer.setEquip(page, pack);
            }

            // Page 2's fabao is passed over and page 3's is returned; page 0's item shares id 30
            // but has the category "prop".
            assertSame(onPageThree, ActionHandler.findFoodBonus(30));
            // An id held by no slot gives null.
            assertNull(ActionHandler.findFoodBonus(31));
        } finally {
            Player.localPlayer = saved;
        }
    }
}
