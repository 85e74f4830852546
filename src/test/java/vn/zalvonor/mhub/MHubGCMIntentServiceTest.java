/*
 * Robolectric tests that feed MHubGCMIntentService the intents the push client would send and then
 * check what it leaves behind. The three cases are a posted text notification, a picture
 * notification whose image comes from a local HTTP server, and a registration id saved in the
 * app's preferences. deliver runs each intent to completion on the service's worker thread before
 * the test asserts anything, and notifications reads back what the shadow NotificationManager
 * recorded.
 */
package vn.zalvonor.mhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.google.android.gcm.GCMBaseIntentService;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MHubGCMIntentServiceTest {

    /** Starts the service with the intent and waits until its worker thread has handled it. */
    private static void deliver(Intent intent) {
        // startCommand hands the intent to IntentService, which only queues it on its worker
        // looper; flags 0 and start id 1 are arbitrary.
        Robolectric.buildService(MHubGCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread "IntentService[" plus the service name, so
            // this prefix finds the worker looper; idling it runs the queued intent before deliver
            // returns.
            if (looper.getThread().getName().startsWith("IntentService[")) {
                shadowOf(looper).idle();
            }
        }
    }

    private static List<Notification> notifications() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void messagePostsNotificationWithItsText() {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
        intent.putExtra("message", "Boss appears at noon");
        // The meta extra is a JSON string; its "title" field is expected to become the
        // notification title.
        intent.putExtra("meta", "{\"title\":\"Event\"}");
        deliver(intent);

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Event", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Boss appears at noon", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The same message text is expected as both the content text and the expanded big text.
        assertEquals("Boss appears at noon",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void messageWithImagePostsPictureNotification() throws Exception {
        // A 4×3 blank image is enough, since the test only needs bytes that decode as a PNG.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, read back when the image URL is built; a
        // backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news.png", exchange -> {
            // The response length is declared up front, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            Intent intent = new Intent(GCMBaseIntentService.ACTION_MESSAGE);
            intent.putExtra("message", "New costume in the shop");
            intent.putExtra("meta", "{\"image_url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/news.png\"}");
            deliver(intent);
        } finally {
            // The server stops even if delivery throws; deliver has already waited for the
            // download to finish.
            server.stop(0);
        }

        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New costume in the shop",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Notification.Builder records the applied style's class name under EXTRA_TEMPLATE.
        assertEquals(Notification.BigPictureStyle.class.getName(),
                notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void registrationStoresItsId() {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra("registration_id", "APA91-test-id");
        deliver(intent);

        Context context = RuntimeEnvironment.getApplication();
        // The id is expected under "REG_ID" in the app's own preferences file, apart from the
        // "com.google.android.gcm" file that the stub base service also writes.
        assertEquals("APA91-test-id", context.getSharedPreferences("vn.zalvonor.mhub.data", Context.MODE_PRIVATE)
                .getString("REG_ID", null));
    }
}
