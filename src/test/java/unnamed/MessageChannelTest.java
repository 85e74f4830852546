package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageChannelTest {

    private static boolean started;

    /**
     * Console, which these classes log to, is built on the running activity, so the program is
     * started first, as it starts on a phone.
     */
    @Before
    public void startTheProgram() {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
    }

    /**
     * A session whose transport is a buffer: transmit writes the frame that a socket would carry.
     */
    static final class BufferConnection extends Connection {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final CountDownLatch transmitted = new CountDownLatch(1);

        @Override
        public void run() {
            sendNext();
        }

        @Override
        protected Packet transmit(Packet msg) {
            super.transmit(msg);
            try {
                out = new DataOutputStream(sent);
                writeMessage(msg);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            transmitted.countDown();
            return msg;
        }
    }

    static final MessageListener QUIET = new MessageListener() {
        public void onReceive(Packet packet) {
        }

        public void onError(Throwable error, Object code, String message) {
            throw new AssertionError(code + " " + message, error);
        }

        public void onSend(Packet packet) {
        }

        public void onConnect() {
        }

        public void onDisconnect() {
        }
    };

    /** Reads one frame as the server does: marker, length, unmasked packet bytes. */
    private static Packet readFrame(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        assertEquals(1051311605, in.readInt());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Connection.xorBytes(data, Connection.key, 1);
        return new Packet(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static Packet parse(Packet packet) throws IOException {
        return new Packet(new DataInputStream(new ByteArrayInputStream(packet.toBytes())));
    }

    @Test
    public void enqueuedPacketIsFramedAndReadBackWithItsRoute() throws Exception {
        BufferConnection conn = new BufferConnection();
        conn.setHandler(QUIET);
        MessageChannel channel = new MessageChannel(conn);
        channel.setSourceId(42);

        channel.newMessage((byte) 2, (byte) -4).writeInt(7).writeString("role").enqueue();

        assertTrue(conn.transmitted.await(5, TimeUnit.SECONDS));
        Packet read = readFrame(conn.sent.toByteArray());
        assertEquals(508, read.getRoute());
        assertEquals(42, read.param1);
        assertEquals(1, read.status);
        assertEquals(7, read.readInt());
        assertEquals("role", read.readString());
    }

    @Test
    public void batchIsSplitAndHandedToTheListenersByRoute() throws Exception {
        BufferConnection conn = new BufferConnection();
        conn.setHandler(QUIET);
        MessageChannel channel = new MessageChannel(conn);
        conn.setDispatcher(channel);
        Packet first = new Packet((byte) 0, (byte) 126, (byte) 1, (byte) 0, 0, 77, (short) -1).writeShort(3);
        Packet second = new Packet((byte) 0, (byte) 126, (byte) 2, (byte) 0, 0, 77, (short) -1).writeString("m1");
        Packet failed = new Packet((byte) 1, (byte) 126, (byte) 1, (byte) 0, 0, 77, (short) -1);
        Packet batch = parse(MessageChannel.wrapMessages(new Packet[] { first, second, failed }));

        final List<String> got = new ArrayList<String>();
        MessageListener2 listener = new MessageListener2() {
            public boolean onOutgoing(Packet p) {
                switch (p.getRoute()) {
                    case 32257:
                        got.add("first " + p.readShort());
                        return true;
                    case 32258:
                        got.add("second " + p.readString());
                        return true;
                }
                return false;
            }

            public boolean onIncoming(Packet p) {
                got.add("error " + p.getRoute());
                return true;
            }
        };
        MessageChannel.DEFAULT.addListener(listener);
        try {
            conn.handleMessage(batch);
        } finally {
            MessageChannel.DEFAULT.removeListener(listener);
        }

        assertEquals(Arrays.asList("first 3", "second m1", "error 32257"), got);
        // The session id of the server's packets addresses the next request.
        assertEquals(77, channel.newMessage((byte) 2, (byte) 4).param2);
    }

    @Test
    public void replyWithTheRequestStatusGoesToTheRequestHandler() throws Exception {
        BufferConnection conn = new BufferConnection();
        conn.setHandler(QUIET);
        MessageChannel channel = new MessageChannel(conn);
        conn.setDispatcher(channel);
        final List<String> got = new ArrayList<String>();
        Packet request = channel.newMessage((byte) 1, (byte) 5).writeString("shdw.cpng");
        request.handler = new MessageListener2() {
            public boolean onOutgoing(Packet p) {
                got.add("reply " + p.readInt());
                return true;
            }

            public boolean onIncoming(Packet p) {
                return false;
            }
        };
        request.enqueue();
        assertTrue(conn.transmitted.await(5, TimeUnit.SECONDS));
        short status = readFrame(conn.sent.toByteArray()).status;

        byte[] reply = new Packet((byte) 0, (byte) 1, (byte) 5, (byte) 0, 0, 0, status).writeInt(9).toBytes();
        conn.handleMessage(new Packet(new DataInputStream(new ByteArrayInputStream(reply))));
        // Matched once: a second reply with that status finds no waiting request.
        conn.handleMessage(new Packet(new DataInputStream(new ByteArrayInputStream(reply))));

        assertEquals(Arrays.asList("reply 9"), got);
    }
}
