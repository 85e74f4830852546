/*
 * Sends each message as one HTTP POST and reads back one framed reply. transmit opens a fresh
 * connection through connect, writes the request, and waits for the reply under a 30 second
 * watchdog from the shared timer. It then decodes the framed body into a Packet. run loops on the
 * inherited sendNext every 200 ms and ends every pass in onClosed, so streams and the connection
 * do not outlive one pass. Failures go to the handler with a code string and a user message.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * HTTP协议的Session连接。
 */
public final class HttpSession extends Connection {
    /**
     * Shared by all HTTP sessions; each request schedules its own 30 second watchdog task on it,
     * which is cancelled when that request completes or its session closes.
     */
    private static Timer timer;
    /**
     * Watchdog for the request in flight. It is set just before the blocking connect call and
     * cleared once that call returns or the session closes.
     */
    private TimerTask timeoutTask;
    private HttpConnection connection;
    /**
     * Proxy host and port used for type 1 connections. The request is sent to it, and the real
     * host travels in a header.
     */
    private static String gatewayAddress;
    /**
     * Extra request headers, each a two-element String array of name and value. They are applied
     * to every connection that connect opens.
     */
    private Vector headers;

    HttpSession() {
        connection = null;
    }

    /**
     * Stops the timer shared by all sessions. Timer.cancel drops every scheduled task, and timer
     * becomes null and is only created at class load, so later requests run without a watchdog.
     */
    static void cancelTimeout() {
        cancelTimer();
    }

    private static void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancels only this session's watchdog; the shared timer keeps running for other sessions.
     */
    private void cancelTimeoutTask() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    @Override
    protected final Packet transmit(Packet msg) {
        super.transmit(msg);
        // A fresh connection is opened for every message. If connect fails even after its
        // attempts, the request is abandoned by throwing.
        if (this.connect()) {
            try {
                Console.isDebugEnabled();
                // The request body is written before connect is called on the link. Any write
                // failure closes the session and returns null without reading.
                this.out = this.connection.openDataOutputStream();
                Console.isDebugEnabled();
                this.writeMessage(msg);
                Console.isDebugEnabled();
            } catch (Exception e) {
                this.close();
                this.handler.onError(e, "sendException", this.name + "Thông tin gửi đi dị thường,vui lòng kiểm tra lại đường mạng hoặc thử kết nối lại");
                return null;
            }
            try {
                Console.isDebugEnabled();
                // The watchdog is only scheduled while the shared timer exists. It fires after
                // 30000 ms if connect has not returned by then.
                if (timer != null) {
                    timeoutTask = new ConnectTimeoutTask(this);
                    timer.schedule(timeoutTask, 30000L);
                }

                this.connection.connect();
                // Reached only when connect returns normally. If connect throws, the catch below
                // leaves the task scheduled, and onClosed cancels it.
                cancelTimeoutTask();
                Console.isDebugEnabled();
                this.input = this.connection.openDataInputStream();
                // The reply must start with the frame marker int; any other value makes transmit
                // return null.
                int tag = this.input.readInt();
                Console.isDebugEnabled();
                // packet header marker
                if (tag == 1051311605) {
                    try {
                        // Size of the encoded body that follows. The buffer is capped at 8192
                        // bytes, so a size of 20000 is read in chunks of 8192, 8192 and 3616.
                        int size = this.input.readInt();
                        if (size < 0) {
                            throw new IOException("Invalid packet size: " + size);
                        }
                        byte[] chunk = new byte[Math.min(size, 8192)];
                        ByteArrayOutputStream received = new ByteArrayOutputStream(chunk.length);
                        int offset = 0;

                        // If the stream ends early, the loop stops and only the bytes received so
                        // far are decoded.
                        while(offset != size) {
                            int len = this.input.read(chunk, 0, Math.min(chunk.length, size - offset));
                            if (len <= 0) {
                                break;
                            }

                            received.write(chunk, 0, len);
                            offset += len;
                        }

                        byte[] data = received.toByteArray();
                        // The received bytes go through xorBytes with the shared key and
                        // retryLimit before they are parsed.
                        data = Connection.xorBytes(data, Connection.key, this.retryLimit);
                        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(data));
                        // Closing a DataInputStream over a ByteArrayInputStream has no effect on
                        // later reads, so the Packet constructor can still parse it.
                        datainputstream.close();
                        Console.isDebugEnabled();
                        Packet packet = new Packet(datainputstream);
                        // handleMessage runs on the packet before it is returned to the caller.
                        this.handleMessage(packet);
                        Console.isDebugEnabled();
                        return packet;
                    } catch (Exception e) {
                        this.handler.onError(e, "receiveException", this.name + "Nhận dữ liệu dị thường, vui lòng kết nối lại");
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                // Errors on a session that is no longer active are dropped; only an active session
                // reports the disconnect.
                if (this.active) {
                    this.handler.onError(e, "disconnect", this.name + "Kết nối đến server đã bị ngắt, vui lòng thử lại");
                }

                return null;
            }
        } else {
            // sneakyThrow lets this checked Throwable leave a method that declares none. It is not
            // an Exception, so only a catch of Throwable stops it.
            throw sneakyThrow(new Throwable("无法建立与服务器连接"));
        }
    }

    @Override
    public final boolean connect() {
        Console.isWarnEnabled();

        // j counts down from 4 and is decremented before the check, so up to four attempts run.
        // After four failures the inherited connect decides the result.
        int j = 4;

        while (true) {
            --j;
            if (j < 0) {
                return super.connect();
            }

            try {
                switch(this.type) {
                    case 0:
                        // Type 0 is a direct POST to the session url with Connection: close, so
                        // each connection carries one exchange.
                        this.connection = (HttpConnection)Connector.open("http://" + this.url, 3, true);
                        this.connection.setRequestMethod("POST");
                        this.connection.setRequestProperty("Connection", "close");
                        break;
                    case 1: {
                        // host, port and path of the target, sent through the gateway
                        String[] parts = {"", "", ""};
                        // For url host:8080;x/path this yields host, :8080 and /path. The request
                        // then goes to the gateway with path /path and X-Online-Host host:8080.
                        // With no slash, the whole url becomes the host and the path is empty.
                        int i = this.url.indexOf("/");
                        if (i != -1) {
                            parts[2] = this.url.substring(i);
                            parts[0] = this.url.substring(0, i);
                            i = parts[0].indexOf(":");
                            if (i != -1) {
                                parts[1] = parts[0].substring(i);
                                parts[0] = parts[0].substring(0, i);
                                i = parts[1].indexOf(";");
                                if (i != -1) {
                                    parts[1] = parts[1].substring(0, i);
                                }
                            }
                        } else {
                            parts[0] = this.url;
                        }

                        this.connection = (HttpConnection)Connector.open("http://" + gatewayAddress + parts[2], 3, true);
                        this.connection.setRequestProperty("X-Online-Host", parts[0] + parts[1]);
                        this.connection.setRequestMethod("POST");
                        this.connection.setRequestProperty("Connection", "close");
                        break;
                    }
                    default:
                        break;
                }

                // Custom headers are applied after the method and the Connection header, so a
                // custom entry with the same name is set last.
                if (this.headers != null) {
                    int size = this.headers.size();

                    for (int k = 0; k < size; ++k) {
                        String[] header = (String[])this.headers.elementAt(k);
                        this.connection.setRequestProperty(header[0], header[1]);
                    }
                }

                return true;
            } catch (SecurityException e) {
                this.close();
                this.handler.onError(e, "noSecurity", this.name + "Không có quyền hạn kết nối đến mạng này<br/>Vui lòng đăng nhập lại game sau đó chọn liên kết cho phép");
                return false;
            } catch (Exception e) {
                this.close();
                this.handler.onError(e, "reConnect", this.name + "Không thể kết nối đến server, đang thử kết nối lại");
            }
        }
    }

    @Override
    protected final void onClosed() {
        try {
            // Resources are released in order: input, output, connection, then the watchdog. An
            // exception in one step skips the later steps and is only printed.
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

            cancelTimeoutTask();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void run() {
        this.active = true;

        // k allows five consecutive failed passes. Each failure decrements it from 4, and the
        // check at the top gives up once it drops below 0.
        int k = 4;
        while (this.active) {
            try {
                if (k < 0) {
                    this.handler.onError((Throwable)null, "reConnectout", this.name + "Nhiều lần thử kết nối thất bại, vui lòng kiểm tra lại mạng hoặc đổi mạng mới");
                    return;
                }

                Thread.sleep(200L);
                try {
                    Packet packet = this.sendNext();
                    // No packet ends the session. active is cleared, and the loop stops after the
                    // finally below closes the link.
                    if (packet == null) {
                        this.active = false;
                        continue;
                    }

                    try {
                        this.notifyHandler(packet);
                    } finally {
                        // The failure counter is reset whenever a packet was obtained, even if
                        // notifyHandler throws.
                        k = 4;
                    }
                } catch (Exception e) {
                    --k;
                    Console.error(this.name + "发送失败，正在重新连接", e);
                } catch (Throwable e) {
                    Console.error(this.name + "发送严重异常", e);
                    return;
                }
            } catch (Exception e) {
                Console.error("CHttp.run", e);
            } finally {
                // Runs after every pass, including the return paths, so each pass starts with no
                // open streams or connection.
                this.onClosed();
            }
        }

    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler asks for no throws
        // clause. The cast is unchecked, and the given throwable is thrown unchanged.
        throw (T) thrown;
    }

    static {
        // Created once at class load. After cancelTimeout sets it to null, it is never recreated.
        timer = new Timer();
        gatewayAddress = "10.0.0.172:80";
    }
}
