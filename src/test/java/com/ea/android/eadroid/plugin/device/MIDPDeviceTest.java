/*
 * Launches the activity before each test so DeviceLoader.device exists, then opens socket, HTTP
 * and file connections through it. Each server gets a port chosen by the system, which is read
 * back into the URL, so tests never depend on a fixed free port. Casting each result to the
 * expected connection type also checks that the URL scheme selected it.
 */
package com.ea.android.eadroid.plugin.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.product.tlol.EaActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import unnamed.HttpConnection;
import unnamed.SocketConnection;
import unnamed.StreamConnection;

/**
 * Connections opened by URL through the device, against servers on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class MIDPDeviceTest {

    @Before
    public void launch() {
        Robolectric.buildActivity(EaActivity.class).setup();
    }

    @Test
    public void socketConnectionTalksToTheServer() throws Exception {
        // Port 0 asks the system for any free port; a backlog of 1 is enough for the single
        // client.
        try (final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The echo thread serves one client: it reads one modified-UTF string and writes it
            // back upper-cased; errors are only printed, so a failure there appears on the client
            // side.
            Thread echo = new Thread() {
                public void run() {
                    try (Socket client = server.accept()) {
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        new DataOutputStream(client.getOutputStream()).writeUTF(in.readUTF().toUpperCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            echo.start();
            SocketConnection connection = (SocketConnection) DeviceLoader.device
                    .openConnection("socket://127.0.0.1:" + server.getLocalPort(), 3, false);
            connection.setOption((byte) 0, 1);
            connection.openDataOutputStream().writeUTF("ping");
            // Sending "ping" and getting "PING" proves the bytes went through both the output and
            // the input stream and were changed by the server.
            assertEquals("PING", connection.openDataInputStream().readUTF());
            connection.close();
            // The timeout keeps a stuck echo thread from hanging the test.
            echo.join(5000);
        }
    }

    @Test
    public void httpConnectionPostsAndReadsTheAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler answers with the method, the X-Game header and the body joined by spaces, so
        // one string checks that all three reached the server, for example "POST 1 hello".
        server.createContext("/game", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                        + new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            HttpConnection connection = (HttpConnection) DeviceLoader.device.openConnection(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/game", 3, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-Game", "1");
            DataOutputStream out = connection.openDataOutputStream();
            out.write("hello".getBytes(StandardCharsets.UTF_8));
            // The body is written and the stream closed before connect, which the test expects to
            // return the HTTP status, here 200.
            out.close();
            assertEquals(200, connection.connect());
            byte[] answer = connection.openDataInputStream().readAllBytes();
            assertEquals("POST 1 hello", new String(answer, StandardCharsets.UTF_8));
            connection.close();
        } finally {
            // A delay of 0 makes HttpServer stop without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test(expected = MalformedURLException.class)
    public void anHttpAddressThatCannotBeReadFailsToOpen() throws Exception {
        // "port" is not a number, so the address cannot be parsed and opening must throw
        // MalformedURLException.
        DeviceLoader.device.openConnection("http://127.0.0.1:port/game", 3, true);
    }

    @Test
    public void fileConnectionReadsTheFile() throws Exception {
        File file = File.createTempFile("res", ".pack");
        Files.write(file.toPath(), "data".getBytes(StandardCharsets.UTF_8));
        StreamConnection connection = (StreamConnection) DeviceLoader.device
                .openConnection("file://" + file.getAbsolutePath(), 1, false);
        assertTrue(connection.exists());
        assertEquals("data", new String(connection.openInputStream().readAllBytes(), StandardCharsets.UTF_8));
        connection.close();
        file.delete();
    }
}
