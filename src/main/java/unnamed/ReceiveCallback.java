package unnamed;

/**
 * Listener told of incoming messages on a message connection.
 */
public interface ReceiveCallback {
}
