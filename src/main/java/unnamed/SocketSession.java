/*
 * Keeps one persistent socket per session. run calls connect, which opens the socket, sets its
 * options, opens both streams, writes initData if present, and starts a SocketReceiver and a
 * SocketSender thread that share this session's streams. transmit only writes a message and
 * flushes the shared output. onClosed stops both threads, then releases the streams and the
 * socket.
 */
package unnamed;

/**
 * Socket协议的Session连接。
 */
public final class SocketSession extends Connection {
    private SocketSender sender;
    private SocketReceiver receiver;
    private SocketConnection connection;
    private byte[] initData; //预初始化数据包的打包数据。

    SocketSession() {
        connection = null;
    }

    @Override
    protected final Packet transmit(Packet msg) {
        super.transmit(msg);
        try {
            this.writeMessage(msg);
            this.out.flush();
        } catch (Exception e) {
            this.close();
            this.handler.onError(e, "sendException", this.name + "Thông tin gửi đi dị thường,vui lòng kiểm tra lại đường mạng hoặc thử kết nối lại");
        }

        // The message is returned even when writing failed; a failure shows only through close and
        // onError.
        return msg;
    }

    @Override
    public final boolean connect() {
        Console.isWarnEnabled();

        // At most four attempts run, then the inherited connect decides the result.
        int i = 4;

        while (true) {
            --i;
            if (i < 0) {
                return super.connect();
            }

            try {
                this.connection = (SocketConnection)Connector.open("socket://" + this.url);
                // Socket option codes passed straight to the link; their meanings are defined by
                // SocketConnection.
                this.connection.setOption((byte)2, 0);
                this.connection.setOption((byte)0, 10);
                this.connection.setOption((byte)1, 5);
                this.out = this.connection.openDataOutputStream();
                this.input = this.connection.openDataInputStream();
                // initData is sent before the threads start, so it precedes any packet the sender
                // thread writes.
                if (this.initData != null) {
                    this.out.write(this.initData);
                }
                this.receiver = new SocketReceiver(this);
                this.sender = new SocketSender(this);

                return true;
            } catch (SecurityException e) {
                // Releases whatever was opened so far without going through close, then gives up
                // with no further attempts.
                this.onClosed();
                this.handler.onError(e, "noSecurity", this.name + "Không có quyền hạn kết nối đến mạng này<br/>Vui lòng đăng nhập lại game sau đó chọn liên kết cho phép");
                return false;
            } catch (Exception e) {
                this.onClosed();
                this.handler.onError(e, "reConnect", this.name + "Không thể kết nối đến server, đang thử kết nối lại");
            }
        }
    }

    @Override
    protected final void onClosed() {
        try {
            // The threads are stopped first, so their loops end once the current pass finishes,
            // before the streams they use are closed.
            if (this.sender != null) {
                this.sender.stop();
                this.sender = null;
            }

            if (this.receiver != null) {
                this.receiver.stop();
                this.receiver = null;
            }

            if (this.input != null) {
                this.input.close();
                this.input = null;
            }

            if (this.out != null) {
                this.out.close();
                this.out = null;
            }

            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        this.connect();
    }
}
