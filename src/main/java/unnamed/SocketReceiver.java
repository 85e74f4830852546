/*
 * Runs a background thread, started by the constructor, that reads one frame from the owning
 * session's input every 100 ms. A frame is a marker int, a size, and that many bytes, which pass
 * through xorBytes and are parsed into a Packet. Each parsed packet goes to the session's
 * handleMessage and then to notifyHandler. A failed marker read closes the session, and a frame
 * without the marker is skipped.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Socket分包监听。
 */
final class SocketReceiver implements Runnable {
    private final SocketSession parent;
    private boolean running;
    private Thread thread;

    public SocketReceiver(SocketSession owner) {
        this.parent = owner;
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    private Packet receive() {
        DataInputStream inputStream = null;
        Packet packet = null;

        int tag;
        try {
            // Blocks until a marker int arrives; a failure here is treated as the link being
            // dropped.
            tag = this.parent.input.readInt();
        } catch (Exception e) {
            Console.warn("客户端被迫断开连接", e);
            this.parent.close();
            return packet;
        }

        // packet header marker
        if (tag == 1051311605) {
            try {
                int size = this.parent.input.readInt();
                if (size < 0) {
                    throw new IOException("Invalid packet size: " + size);
                }
                byte[] chunk = new byte[Math.min(size, 8192)];
                ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                int offset = 0;

                // Yields between chunks. An early end of stream stops the loop, and the bytes read
                // so far are parsed.
                while(offset != size) {
                    Thread.yield();
                    int len = this.parent.input.read(chunk, 0, Math.min(chunk.length, size - offset));
                    if (len <= 0) {
                        break;
                    }

                    received.write(chunk, 0, len);
                    offset += len;
                }

                byte[] data = received.toByteArray();
                data = Connection.xorBytes(data, Connection.key, this.parent.retryLimit);
                inputStream = new DataInputStream(new ByteArrayInputStream(data));
                packet = new Packet(inputStream);
                this.parent.handleMessage(packet);
            } catch (Exception e) {
                // A failed frame is reported and null is returned, so run skips notifying.
                this.parent.handler.onError(e, "receiveException", this.parent.name + "Nhận dữ liệu dị thường, vui lòng kết nối lại");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }

            }
        }

        return packet;
    }

    public final void stop() {
        // Also clears the session's waiting list. The loop ends once its current pass sees running
        // cleared.
        if (this.parent.waiting != null) {
            this.parent.waiting.clear();
        }

        this.running = false;
        this.thread = null;
    }

    @Override
    public final void run() {
        while(this.running) {
            Packet packet;
            try {
                Thread.sleep(100L);
                packet = this.receive();
                if (packet == null) {
                    continue;
                }
            } catch (Exception e) {
                this.parent.close();
                Console.warn("SocketReceiver.run", e);
                continue;
            }

            this.parent.notifyHandler(packet);
        }

    }
}
