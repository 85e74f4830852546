package unnamed;

import java.util.Vector;

/**
 * The game's message channel on a Connection: it makes the packets that callers fill and
 * enqueue, numbers them, and, as DEFAULT, hands every received packet to the registered
 * listeners until one of them handles it.
 */
public final class MessageChannel implements MessageListener2 {
    public static final MessageChannel DEFAULT = new MessageChannel();
    private Connection parent;
    private int sourceId;
    private int targetId;
    private int sequence;
    private final Vector listeners = new Vector();

    public MessageChannel() {
    }

    public MessageChannel(Connection parent) {
        this.parent = parent;
    }

    /**
     * Sends a batch as one root packet (cmd -1) whose body holds the packets.
     */
    public static Packet wrapMessages(Packet[] batch) {
        return new Packet(batch);
    }

    /**
     * A new packet of this channel with the given group and sub, addressed from the source id to
     * the target id; the caller writes its body and calls enqueue().
     */
    public Packet newMessage(byte group, byte sub) {
        Packet packet = new Packet((byte) 0, group, sub, (byte) 0, sourceId, targetId, (short) 0);
        packet.queue = this;
        return packet;
    }

    /**
     * A new packet with the header of the template and an empty body, sent on this channel.
     */
    public Packet create(Packet template) {
        Packet packet = new Packet(template);
        packet.queue = this;
        return packet;
    }

    /**
     * Gives the packet the next request number; a reply carries the same status.
     */
    public synchronized void assignSequence(Packet packet) {
        packet.status = (short) ++sequence;
    }

    public int getSequence() {
        return sequence;
    }

    public Connection getParent() {
        return parent;
    }

    public void setParent(Connection parent) {
        this.parent = parent;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Set from param2 of every received packet (Connection.processMessage).
     */
    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void addListener(MessageListener2 listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removeListener(MessageListener2 listener) {
        listeners.removeElement(listener);
    }

    private MessageListener2[] getListeners() {
        synchronized (listeners) {
            MessageListener2[] all = new MessageListener2[listeners.size()];
            listeners.copyInto(all);
            return all;
        }
    }

    @Override
    public boolean onOutgoing(Packet packet) {
        MessageListener2[] all = getListeners();
        for (int i = 0; i < all.length; ++i) {
            if (all[i].onOutgoing(packet)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onIncoming(Packet packet) {
        MessageListener2[] all = getListeners();
        for (int i = 0; i < all.length; ++i) {
            if (all[i].onIncoming(packet)) {
                return true;
            }
        }
        return false;
    }
}
