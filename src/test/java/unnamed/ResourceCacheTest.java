/*
 * Checks that the shared resource cache reads property bundles, string tables and packs from the
 * test class path, and that a resource it lacks is handed back at once as an empty table that a
 * later server reply fills. Every test reads through the single ResourceCache.instance, so what
 * one test loads stays cached for the others; the pack test depends on this when it looks up a
 * pack entry by its own name. The last test sends the cache's download requests through a message
 * channel over a byte buffer, then restores the original downloader.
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
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The files are in src/test/resources: nettest.bprp (greet=hello, size=12), nettest.cxml (keys id
 * and name) and nettest.pack (role.cxml and limits.bprp).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    /**
     * Static, so the program is started once for the class and later tests find it already
     * running.
     */
    private static boolean started;

    /**
     * Console, which these classes log to, is built on the running activity, so the program is
     * started first, as it starts on a phone.
     */
    @Before
    public void startTheProgram() {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            // Runs the tasks the start posted to the main looper, so setup has finished before any
            // test body runs.
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
    }

    @Test
    public void propertyBundleIsLoadedFromTheClassPath() {
        PropertyBundle bundle = (PropertyBundle) ResourceCache.instance.getResourceDirect("nettest.bprp");

        assertEquals("hello", bundle.getString("greet", null));
        assertEquals(12, bundle.getInt("size", -1));
        assertEquals(1, bundle.cacheLevel);
    }

    @Test
    public void stringTableKeepsItsKeysInFileOrder() {
        StringTable table = (StringTable) ResourceCache.instance.getResourceDirect("nettest.cxml");

        assertEquals("nettest.cxml", table.id);
        assertEquals(2, table.getCount());
        assertEquals("id", table.getKey(0));
        assertEquals("int", table.getValueAt(0, "type"));
        assertEquals("ui_name", table.getValue("name", "icon"));
        // A column the row lacks and a key the table lacks both read as null rather than failing.
        assertNull(table.getValue("name", "parm"));
        assertNull(table.getValue("none", "type"));
    }

    @Test
    public void packEntriesAreLoadedAndCachedUnderTheirNames() {
        ResourceArchive pack = ResourceCache.instance.loadPack("nettest.pack");

        StringTable role = (StringTable) pack.getEntry("role.cxml");
        assertEquals(3, role.getCount());
        assertEquals("short", role.getValueAt(2, "type"));
        assertEquals(16, ((PropertyBundle) pack.getEntry("limits.bprp")).getInt("slots", -1));
        // Not on the class path by itself: found in the cache that the pack filled.
        assertSame(role, ResourceCache.instance.getResourceDirect("role.cxml"));
    }

    @Test
    public void resourceMissingLocallyIsRequestedAndFilledInPlaceByTheReply() throws Exception {
        MessageChannelTest.BufferConnection conn = new MessageChannelTest.BufferConnection();
        conn.setHandler(MessageChannelTest.QUIET);
        MessageChannel channel = new MessageChannel(conn);
        conn.setDispatcher(channel);
        Packet downloader = ResourceCache.instance.downloader;
        // The cache sends requests through whatever message sits in downloader, so a message on
        // the test channel makes the request land in conn.sent. The finally block puts the old
        // message back so other tests are unaffected.
        ResourceCache.instance.downloader = channel.newMessage((byte) 1, (byte) 9);
        StringTable table;
        try {
            table = (StringTable) ResourceCache.instance.getResource("remote.cxml");
        } finally {
            ResourceCache.instance.downloader = downloader;
        }
        // The table comes back at once, still empty, before any reply exists.
        assertEquals(0, table.getCount());

        // The request may leave after getResource has returned, so the test waits up to five
        // seconds for the connection to report it sent.
        assertTrue(conn.transmitted.await(5, TimeUnit.SECONDS));
        Packet request = MessageChannelTest.readFrame(conn.sent.toByteArray());
        assertEquals(265, request.getRoute());
        assertEquals("remote.cxml", request.readString());

        // The server answers with the whole file, under the status of the request.
        InputStream file = getClass().getResourceAsStream("/nettest.cxml");
        byte[] body = new byte[file.available()];
        new DataInputStream(file).readFully(body);
        // Reusing request.status ties the reply to the pending request, and the body is the whole
        // test file, so the reply carries both of its keys.
        byte[] reply = new Packet((byte) 0, (byte) 1, (byte) 9, (byte) 0, 0, 0, request.status).writeBytes(body).toBytes();
        conn.handleMessage(new Packet(new DataInputStream(new ByteArrayInputStream(reply))));

        // The table object returned earlier now holds the file's two rows, so a caller that kept
        // it sees the data without asking again.
        assertEquals(2, table.getCount());
        assertEquals("string", table.getValue("name", "type"));
    }
}
