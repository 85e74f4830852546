package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AbstractResource;
import unnamed.Connection;
import unnamed.DataRecord;
import unnamed.MessageChannel;
import unnamed.MessageListener;
import unnamed.Packet;
import unnamed.ResourceCache;

/**
 * Each step of the start, sent by the client's own socket session and channel to the stand-in
 * server, the answers read as the client reads them (records through the module pack).
 */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {

    private static boolean started;

    private GameServer server;
    private int port;
    private Connection session;
    private MessageChannel channel;
    private final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<Packet>();

    /**
     * Console and the device, which the session uses, are built on the running activity, so the
     * program is started first, as it starts on a phone.
     */
    @Before
    public void connect() throws Exception {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
        DataRecord.setLoader(ResourceCache.instance.loadPack("modu.pack"));
        server = new GameServer();
        port = server.start(0);
        session = Connection.create(2);
        session.setName("test");
        session.setUrl("127.0.0.1:" + port);
        channel = new MessageChannel(session);
        session.setDispatcher(channel);
        session.setHandler(new MessageListener() {
            public void onReceive(Packet packet) {
                try {
                    // a listener of the game may have read it already
                    packet.body.input.reset();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                received.add(packet);
            }

            public void onError(Throwable error, Object code, String message) {
            }

            public void onSend(Packet packet) {
            }

            public void onConnect() {
            }

            public void onDisconnect() {
            }
        });
    }

    @After
    public void close() {
        session.close();
        server.stop();
    }

    /** The next packet of the route; others are passed over. */
    private Packet await(int route) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (long left; (left = end - System.currentTimeMillis()) > 0;) {
            Packet packet = received.poll(left, TimeUnit.MILLISECONDS);
            if (packet != null && packet.getRoute() == route) {
                return packet;
            }
        }
        throw new AssertionError("no packet of route " + route);
    }

    private static DataRecord record(Packet packet, String module) {
        DataRecord record = new DataRecord();
        record.load(packet.body.input, module);
        return record;
    }

    /** Logs in and returns the account's id. */
    private int login(String name, String password) throws InterruptedException {
        channel.newMessage((byte) 1, (byte) 1).writeString(name).writeString(password).enqueue();
        Packet reply = await(257);
        reply.readInt();
        reply.readByte();
        return record(reply, "acct").getId();
    }

    private Packet roleList(int account) throws InterruptedException {
        channel.newMessage((byte) 2, (byte) 1).writeInt(account).writeInt(1).enqueue();
        return await(513);
    }

    private void create(String name) throws InterruptedException {
        channel.newMessage((byte) 2, (byte) 2).writeString("wj").writeString("m").writeString("02")
                .writeString("01").writeString(name).enqueue();
        await(514);
    }

    @Test
    public void aNewNameIsRegisteredAndTheAreaListFollows() throws Exception {
        Packet request = channel.newMessage((byte) 1, (byte) 1).writeString("an").writeString("pw").enqueue();

        Packet reply = await(257);
        assertEquals(0, reply.cmd);
        assertEquals(request.status, reply.status);
        assertTrue(reply.readInt() != 0);
        assertEquals(1, reply.readByte());
        assertEquals("an", record(reply, "acct").getName());

        Packet areas = await(261);
        assertEquals(-1, areas.status);
        assertEquals(2, areas.readShort());
        DataRecord area = record(areas, "area");
        assertEquals("127.0.0.1:" + port, area.getString2("adss"));
        assertEquals(0, area.getByte("rnum"));
    }

    @Test
    public void aWrongPasswordIsRefusedWithTheServersText() throws Exception {
        login("binh", "right");
        channel.newMessage((byte) 1, (byte) 1).writeString("binh").writeString("wrong").enqueue();

        Packet reply = await(257);
        assertTrue(reply.cmd != 0);
        assertNotNull(reply.readString());
    }

    @Test
    public void theRoleListOfANewAccountIsEmpty() throws Exception {
        Packet list = roleList(login("chi", "pw"));

        assertTrue(list.readShort() >= 1);
        assertEquals(0, list.readShort());
    }

    @Test
    public void aCreatedRoleIsListedUnderItsTypedName() throws Exception {
        roleList(login("dung", "pw"));
        create("Hero");

        Packet list = await(513);
        list.readShort();
        assertEquals(1, list.readShort());
        DataRecord role = record(list, "srle");
        assertEquals("Hero", role.getName());
        assertEquals("wj", role.getString2("job"));
    }

    @Test
    public void aDeletedRoleLeavesTheList() throws Exception {
        int account = login("em", "pw");
        roleList(account);
        create("First");
        create("Second");
        Packet list = await(513);
        list.readShort();
        list.readShort();
        record(list, "srle");
        int second = record(list, "srle").getId();

        channel.newMessage((byte) 2, (byte) 20).writeInt(second).enqueue();
        await(532);

        Packet after = roleList(account);
        after.readShort();
        assertEquals(1, after.readShort());
        assertEquals("First", record(after, "srle").getName());
    }

    @Test
    public void enteringTheGameSendsTheRoleItsMapAndPlace() throws Exception {
        Packet list = roleList(login("giang", "pw"));
        create("Walker");
        list = await(513);
        list.readShort();
        list.readShort();
        int id = record(list, "srle").getId();

        channel.newMessage((byte) 2, (byte) 4).writeInt(id).writeInt(channel.getSequence()).enqueue();

        await(516);
        Packet data = await(508);
        data.readByte();
        data.readByte();
        DataRecord role = record(data, "role");
        assertEquals(id, role.getId());
        assertEquals("Walker", role.getName());
        Packet map = await(767);
        DataRecord board = record(map, "map");
        assertEquals("town", board.getName());
        assertEquals(GameServer.START_X, map.readUnsignedByte());
        assertEquals(GameServer.START_Y, map.readUnsignedByte());
        assertEquals(0, await(762).readByte());
    }

    @Test
    public void aFileOnlyTheServerHoldsIsDownloadedIntoItsPlaceholder() throws Exception {
        ResourceCache.instance.downloader = channel.newMessage((byte) 1, (byte) 2);

        AbstractResource image = ResourceCache.instance.getResource("town_mn.cpng");

        long end = System.currentTimeMillis() + 10000;
        while (image.isNew() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(image.isNew());
        assertNotNull(image.getImage());
    }
}
