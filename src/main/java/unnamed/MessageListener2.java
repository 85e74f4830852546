package unnamed;

/**
 * Receiver of server packets. onOutgoing gets the packets that arrive with cmd 0 or -10 (the
 * normal replies and pushes), onIncoming those with an error cmd. Each returns true when it has
 * handled the packet.
 */
public interface MessageListener2 {
    boolean onOutgoing(Packet packet);

    boolean onIncoming(Packet packet);
}
