/*
 * Tests the message layer: MessageChannel splits a batch from wrapMessages and hands each packet
 * to the DEFAULT listeners by route, a reply is matched to its request's handler by status, and a
 * real socket carries a request and its reply. BufferConnection writes frames into memory instead
 * of a socket. A frame is a fixed marker int, a length int, and the packet bytes masked with
 * Connection.xorBytes. Frames from the client are unmasked with offset 1, and the reply sent from
 * the socket side is masked with offset 2.
 */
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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

    /**
     * Static, so the activity is built once and later tests reuse it.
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
            // Runs the work posted during startup before any test begins.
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
            // The session does only sendNext, which reaches transmit below without opening a
            // socket.
            sendNext();
        }

        @Override
        protected Packet transmit(Packet msg) {
            super.transmit(msg);
            try {
                // out is replaced after super.transmit and before writeMessage, so the frame goes
                // into sent.
                out = new DataOutputStream(sent);
                writeMessage(msg);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // The latch counts down only after the whole frame is written, so a waiting test reads
            // it complete.
            transmitted.countDown();
            return msg;
        }
    }

    /** A session listener that ignores the traffic and fails the test on any session error. */
    static final MessageListener QUIET = new MessageListener() {
        public void onReceive(Packet packet) {
        }

        public void onError(Throwable error, Object code, String message) {
            // A session error becomes a test failure that carries its code and message.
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
    static Packet readFrame(byte[] frame) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        // The fixed marker that starts every frame; the length of the masked bytes follows.
        assertEquals(1051311605, in.readInt());
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Connection.xorBytes(data, Connection.key, 1);
        return new Packet(new DataInputStream(new ByteArrayInputStream(data)));
    }

    private static Packet parse(Packet packet) throws IOException {
        // Round-trips through bytes so the batch is read the way a received packet is.
        return new Packet(new DataInputStream(new ByteArrayInputStream(packet.toBytes())));
    }

    @Test
    public void batchIsSplitAndHandedToTheListenersByRoute() throws Exception {
        BufferConnection conn = new BufferConnection();
        conn.setHandler(QUIET);
        MessageChannel channel = new MessageChannel(conn);
        conn.setDispatcher(channel);
        // The route combines the second and third bytes: 126 * 256 + 1 = 32257, and 126 * 256 + 2
        // = 32258, as the switch below shows. 77 is the session id checked at the end.
        Packet first = new Packet((byte) 0, (byte) 126, (byte) 1, (byte) 0, 0, 77, (short) -1).writeShort(3);
        Packet second = new Packet((byte) 0, (byte) 126, (byte) 2, (byte) 0, 0, 77, (short) -1).writeString("m1");
        // The leading 1 marks a failed packet, which goes to onIncoming with route 32257 instead
        // of onOutgoing.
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
        // Listeners on DEFAULT are shared, so this one is removed in finally so that later tests
        // do not receive its calls.
        MessageChannel.DEFAULT.addListener(listener);
        try {
            conn.handleMessage(batch);
        } finally {
            MessageChannel.DEFAULT.removeListener(listener);
        }

        // The packets arrive in batch order.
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
        // newMessage gives the request a status, which the test reads back from the transmitted
        // frame after enqueue.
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

        // The reply carries the same status and the int 9 for the handler.
        byte[] reply = new Packet((byte) 0, (byte) 1, (byte) 5, (byte) 0, 0, 0, status).writeInt(9).toBytes();
        conn.handleMessage(new Packet(new DataInputStream(new ByteArrayInputStream(reply))));
        // Matched once: a second reply with that status finds no waiting request.
        conn.handleMessage(new Packet(new DataInputStream(new ByteArrayInputStream(reply))));

        assertEquals(Arrays.asList("reply 9"), got);
    }

    @Test
    public void socketSessionSendsTheRequestAndDeliversTheReplyByRoute() throws Exception {
        // Port 0 picks a free port; the server listens only on loopback, with a backlog of 1.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Connection conn = Connection.create(2);
        final List<String> got = new ArrayList<String>();
        final CountDownLatch delivered = new CountDownLatch(1);
        MessageListener2 listener = new MessageListener2() {
            public boolean onOutgoing(Packet p) {
                if (p.getRoute() != 32259) {
                    return false;
                }
                got.add(p.readString());
                delivered.countDown();
                return true;
            }

            public boolean onIncoming(Packet p) {
                return false;
            }
        };
        MessageChannel.DEFAULT.addListener(listener);
        try {
            conn.setName("test");
            conn.setHandler(new MessageListener() {
                public void onReceive(Packet packet) {
                }

                public void onError(Throwable error, Object code, String message) {
                    got.add("error " + code);
                }

                public void onSend(Packet packet) {
                }

                public void onConnect() {
                }

                public void onDisconnect() {
                }
            });
            MessageChannel channel = new MessageChannel(conn);
            // The source id is sent as the request's param1 (asserted as 42).
            channel.setSourceId(42);
            conn.setDispatcher(channel);
            conn.setUrl("127.0.0.1:" + server.getLocalPort());

            // The request is queued before the server accepts, and accept waits up to 5 s for the
            // session to connect.
            channel.newMessage((byte) 126, (byte) 3).writeString("ping").enqueue();

            server.setSoTimeout(5000);
            Socket socket = server.accept();
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(1051311605, in.readInt());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // The request frame is unmasked with offset 1, like readFrame does.
            Packet request = new Packet(new DataInputStream(new ByteArrayInputStream(Connection.xorBytes(data, Connection.key, 1))));
            assertEquals(32259, request.getRoute());
            assertEquals(42, request.param1);
            // The test expects status 1 for this channel's first request.
            assertEquals(1, request.status);
            assertEquals("ping", request.readString());

            // The reply reuses the request's status and route 126/3, which is 32259 and is what
            // the listener waits for.
            byte[] reply = new Packet((byte) 0, (byte) 126, (byte) 3, (byte) 0, 0, 5, request.status).writeString("pong").toBytes();
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(1051311605);
            out.writeInt(reply.length);
            out.write(Connection.xorBytes(reply, Connection.key, 2));
            out.flush();

            // Delivery happens on the session's own thread, so the test waits on the latch.
            assertTrue(delivered.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("pong"), got);
            socket.close();
        } finally {
            MessageChannel.DEFAULT.removeListener(listener);
            // The session and the server socket are closed even when an assertion fails.
            conn.close();
            server.close();
        }
    }
}
