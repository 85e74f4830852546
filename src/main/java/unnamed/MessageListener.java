/*
 * Callbacks a connection uses for received and sent packets, errors, connecting and disconnecting.
 */
package unnamed;

public interface MessageListener {
    void onReceive(Packet packet);

    void onError(Throwable error, Object code, String message);

    void onSend(Packet packet);

    void onConnect();

    void onDisconnect();
}
