/*
 * Queues outgoing packets, sends them in batches and routes each reply back to the request that
 * asked for it. send appends to pending and starts a thread running this connection when none is
 * active; sendNext takes a batch from pending, passes it to transmit, then drops those packets
 * from pending. The base transmit files each part that has a handler in waiting under its status,
 * and handleMessage later takes the entry matching a reply's status, copies it into the reply and
 * dispatches the reply through processMessage.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class Connection implements Runnable
{
    public static final byte[] key = {0, 0, 0, 0};
    public String name;
    public MessageListener handler;
    public MessageChannel dispatcher;
    public String url;
    public int type;
    /**
     * Cleared by close; send starts a new thread only while it is false.
     */
    protected boolean active;
    /**
     * Most packets nextBatch takes at once; 0 means no limit.
     */
    public int batchSize;
    private long lastSendTime;
    private byte[] sessionKey;
    /**
     * Outgoing packets in send order; code that uses this list locks the Vector itself, not the
     * connection.
     */
    private Vector<Packet> pending = new Vector<>();
    /**
     * Requests awaiting replies, keyed by status; a second request with the same status replaces
     * the first.
     */
    protected Hashtable<Integer, Packet> waiting = new Hashtable<>();
    protected DataOutputStream out = null;
    protected DataInputStream input = null;
    protected Object lock = new Object();
    public int retryLimit = 2;

    /**
     * Types 0 and 1 both give an HttpSession and type 2 a SocketSession; the type is stored on the
     * result.
     */
    public static final Connection create(int type) {
        Connection conn = null;
        switch (type) {
            case 0:
            case 1: {
                conn = new HttpSession();
                break;
            }
            case 2: {
                conn = new SocketSession();
                break;
            }
        }
        conn.type = type;
        return conn;
    }

    /**
     * XORs data in place with the key repeated cyclically and returns the same array. Mode -1
     * changes nothing, 1 touches only even indices, 2 only odd ones, and any other mode every
     * byte. Example with a 3-byte key and mode 2: indices 1, 3 and 5 use key[1], key[0] and
     * key[2].
     */
    public static final byte[] xorBytes(byte[] data, byte[] key, int mode) {
        if (mode != -1) {
            for (int i = 0; i < data.length; i++) {
                if ((i & 0x1) == 0x1 && mode == 1) {
                    continue;
                }
                if ((i & 0x1) == 0x0 && mode == 2) {
                    continue;
                }
                if (key.length != 0) {
                    int idx = i % key.length;
                    byte b = data[i];
                    data[i] = (byte) (key[idx] ^ b);
                }
            }
        }
        return data;
    }

    private synchronized void removeWaiting(int key) {
        waiting.remove(new Integer(key));
    }

    private synchronized Packet getWaiting(int key) {
        return waiting.get(new Integer(key));
    }

    /**
     * After pointing the dispatcher at param2, commands 0 and -10 go to onOutgoing, -3 is
     * re-queued, -2 is dropped and the rest go to onIncoming. The packet's own handler is asked
     * before MessageChannel.DEFAULT. The finally block passes every packet to handler.onReceive,
     * even after an early return or an exception.
     */
    private void processMessage(Packet msg) {
        try {
            dispatcher.setTargetId(msg.param2);
            switch (msg.cmd) {
                case -10:
                case 0: {
                    if (msg.handler != null && msg.handler.onOutgoing(msg)) {
                        return;
                    }
                    if (MessageChannel.DEFAULT.onOutgoing(msg)) {
                        return;
                    }
                    Console.isWarnEnabled();
                    return;
                }
                case -3: {
                    msg.enqueue();
                    return;
                }
                case -2: {
                    return;
                }
                default: {
                    if (msg.handler != null && msg.handler.onIncoming(msg)) {
                        break;
                    }
                    if (MessageChannel.DEFAULT.onIncoming(msg)) {
                        return;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Reported rather than thrown, so handleMessage goes on to the next child.
            handler.onError(ex, "process", new StringBuffer().append(msg.getTag()).append("Lệnh dị thường").toString());
        } finally {
            handler.onReceive(msg);
        }
    }

    private boolean hasPending() {
        synchronized (pending) {
            return !pending.isEmpty() || !waiting.isEmpty();
        }
    }

    /**
     * Builds the next packet to send without removing anything from pending. Example: with 5
     * pending and batchSize 3 the first 3 are wrapped into one message; with batchSize 0 all 5
     * are; a lone packet is returned unwrapped.
     */
    private Packet nextBatch() {
        synchronized (pending) {
            final int size = pending.size();
            if (size == 0) {
                return null;
            }
            final Packet[] all = new Packet[size];
            pending.copyInto(all);
            Packet[] batch;
            if (batchSize != 0 && batchSize < size) {
                batch = new Packet[batchSize];
                System.arraycopy(all, 0, batch, 0, batchSize);
            } else {
                batch = all;
            }
            if (batch.length == 1) {
                return batch[0];
            }
            return MessageChannel.wrapMessages(batch);
        }
    }

    /**
     * For a wrapped batch each child with a handler is filed under its own status; an unwrapped
     * packet is filed only if it has a handler itself.
     */
    private synchronized void registerWaiting(Packet msg) {
        if (waiting.size() != 0) {
            final StringBuffer sb = new StringBuffer();
            final Enumeration<Packet> elements = waiting.elements();
            while (elements.hasMoreElements()) {
                sb.append(elements.nextElement().dump()).append(" | ");
            }
            Console.isTraceEnabled();
        }
        final Packet[] parts = msg.body.getChildren();
        if (parts != null) {
            for (int i = 0; i < parts.length; ++i) {
                if (parts[i].handler != null) {
                    waiting.put(new Integer(parts[i].status), parts[i]);
                }
            }
        } else if (msg.handler != null) {
            waiting.put(new Integer(msg.status), msg);
        }
    }

    public final void setHandler(MessageListener handler) {
        this.handler = handler;
    }

    public final void send(Packet msg) {
        synchronized (pending) {
            // A flushed packet drops the first queued packet with the same cmd, group and sub, so
            // the newest request of a kind replaces an older unsent one.
            if (msg.flushed) {
                for (int size = pending.size(), i = 0; i < size; ++i) {
                    final Packet packet = pending.elementAt(i);
                    boolean sameKind = packet.cmd == msg.cmd && packet.group == msg.group && packet.sub == msg.sub;
                    if (sameKind) {
                        pending.removeElementAt(i);
                        break;
                    }
                }
            }
            pending.addElement(msg);
        }
        handler.onConnect();
        if (!active) {
            active = true;
            new Thread(this).start();
        }
    }

    public final void setDispatcher(MessageChannel dispatcher) {
        this.dispatcher = dispatcher;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * True only if a queued or waiting packet reports isAvailable.
     */
    public final boolean isBusy() {
        if (hasPending()) {
            synchronized (pending) {
                for (int i = 0; i < pending.size(); ++i) {
                    final Packet packet = pending.elementAt(i);
                    if (packet.isAvailable()) {
                        return true;
                    }
                }
                final Enumeration<Packet> elements = waiting.elements();
                while (elements.hasMoreElements()) {
                    final Packet packet2 = elements.nextElement();
                    if (packet2.isAvailable()) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Subclasses can override this; the base version stamps lastSendTime, files the parts
     * expecting replies, notifies onDisconnect and returns no reply.
     */
    protected Packet transmit(Packet msg) {
        Console.isTraceEnabled();
        lastSendTime = System.currentTimeMillis();
        registerWaiting(msg);
        handler.onDisconnect();
        return null;
    }

    public final void setUrl(String url) {
        this.url = (url.startsWith("http://") ? url.substring(7) : url);
    }

    public boolean connect() {
        close();
        handler.onError(null, "noConnect", new StringBuffer().append(name).append("Không thể kết nối đến server, tín hiệu mạng kém, vui lòng thử lại sau").toString());
        return false;
    }

    /**
     * Returns the reply from transmit, or null when nothing is queued or transmit threw, which is
     * only logged.
     */
    protected final Packet sendNext() {
        Packet transmit = null;
        final Packet batch = nextBatch();
        if (batch != null) {
            try {
                transmit = transmit(batch);
            } catch (Exception ex) {
                Console.error("sendLoop ", ex);
            }
            // Sent packets leave pending even when transmit failed; a batch is removed child by
            // child because pending holds the children, not the wrapper.
            synchronized (pending) {
                final Packet[] parts = batch.body.getChildren();
                if (parts != null) {
                    for (int i = 0; i < parts.length; ++i) {
                        pending.removeElement(parts[i]);
                    }
                } else {
                    pending.removeElement(batch);
                }
            }
        }
        return transmit;
    }

    /**
     * Frame layout: a constant int, the session key bytes if set, the payload length, then
     * toBytes() XORed at even indices.
     */
    protected final void writeMessage(Packet packet) throws IOException {
        final byte[] xorBytes = Connection.xorBytes(packet.toBytes(), Connection.key, 1);
        out.writeInt(1051311605);
        if (sessionKey != null) {
            out.write(sessionKey);
        }
        out.writeInt(xorBytes.length);
        out.write(xorBytes);
    }

    /**
     * Packets still awaiting replies are dropped, so later replies find no request; active turning
     * false lets the next send start a fresh thread.
     */
    public final void close() {
        Console.warn(new StringBuffer().append(name).append(" closing").toString());
        active = false;
        onClosed();
        pending.removeAllElements();
        waiting.clear();
        Console.warn(new StringBuffer().append(name).append(" closed").toString());
    }

    /**
     * A root packet with children carries several replies: each child is matched to its request by
     * status and dispatched on its own. An exception outside processMessage, such as in copyFrom,
     * skips the remaining children and is reported once.
     */
    protected final void handleMessage(Packet packet) {
        try {
            final Packet[] parts = packet.body.getChildren();
            if (packet.isRoot() && parts != null) {
                for (int length = parts.length, i = 0; i < length; ++i) {
                    final Packet cached = getWaiting(parts[i].status);
                    // Removing the entry first means each request is matched by at most one reply.
                    if (cached != null) {
                        removeWaiting(parts[i].status);
                        parts[i].copyFrom(cached);
                    }
                    processMessage(parts[i]);
                }
            } else {
                final Packet cached = getWaiting(packet.status);
                if (cached != null) {
                    removeWaiting(packet.status);
                    packet.copyFrom(cached);
                }
                processMessage(packet);
            }
        } catch (Exception ex) {
            handler.onError(ex, "process", new StringBuffer().append(packet.getTag()).append("Tổ hợp lệnh dị thường").toString());
        }
    }

    protected void onClosed() {
    }

    protected final void notifyHandler(Packet msg) {
        Console.isTraceEnabled();
        handler.onSend(msg);
    }
}
