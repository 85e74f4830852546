/*
 * Checks that a screen made current through ScreenManager.INSTANCE is painted into the device's
 * frame buffer and onto the activity's view, and that keys, touches, pause and resume, and
 * options-menu commands reach it. RedScreen fills its canvas red so the painted pixels can be
 * checked, and records each key and pointer call as a string. A new activity is set up before each
 * test. Every setCurrent is followed by draining the main looper, so the switch and its first
 * paint are done before the asserts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;
import com.ea.product.tlol.EaActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The program's screen path: a screen made current through ScreenManager is painted into the
 * frame buffer, shown by the activity, and gets keys, touches and menu commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenManagerTest {

    static final class RedScreen extends Screen2 {
        /**
         * Synchronized because releases may be added from a thread other than the test's while
         * waitFor reads the list.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        protected void paint(Graphics g) {
            // Straight on the canvas of the Graphics that the device hands to paint.
            ((CanvasGraphics) g).canvas.drawColor(0xFFFF0000);
        }

        @Override
        protected void onKeyPressed(int keyCode) {
            events.add("press " + keyCode);
        }

        @Override
        protected void onKeyReleased(int keyCode) {
            events.add("release " + keyCode);
        }

        @Override
        protected void onPointerPressed(int x, int y) {
            events.add("down " + x + "," + y);
        }

        @Override
        protected void onPointerReleased(int x, int y) {
            events.add("up " + x + "," + y);
        }
    }

    private ActivityController<EaActivity> controller;
    private EaActivity activity;

    @Before
    public void launch() {
        // setup takes the activity through create, start and resume before the tests use it.
        controller = Robolectric.buildActivity(EaActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted work such as a screen switch has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RedScreen showRedScreen() {
        RedScreen screen = new RedScreen();
        ScreenManager.INSTANCE.setCurrent(screen);
        idle();
        return screen;
    }

    private static void waitFor(List<String> events, String event) throws InterruptedException {
        // Polls every 10 ms for up to 200 rounds, about two seconds, then fails with the events
        // seen so far in the message.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(10);
        }
        assertTrue(events + " has no " + event, events.contains(event));
    }

    @Test
    public void currentScreenIsPaintedIntoTheFrameBufferAndDrawnOnTheActivity() {
        showRedScreen();
        // The frame buffer the device paints into holds the red fill, here sampled at (10, 10).
        assertEquals(0xFFFF0000, MIDPDevice.screenBitmap.getPixel(10, 10));

        View view = DeviceLoader.device.getScreen().getView();
        // The device's screen view is the same object the activity shows.
        assertSame(view, activity.getView());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        // Drawing the view into an offscreen bitmap checks what the activity displays, not only
        // the frame buffer.
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        assertEquals(0xFFFF0000, shown.getPixel(view.getWidth() / 2, view.getHeight() / 2));
    }

    @Test
    public void keysReachTheCurrentScreenThroughTheVirtualDevice() throws Exception {
        RedScreen screen = showRedScreen();

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The press is recorded by the time dispatch returns, while the release is waited for
        // because it can arrive later.
        assertTrue(screen.events.contains("press -5"));
        waitFor(screen.events, "release -5");

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        // 53 is the character code of the digit 5.
        assertTrue(screen.events.contains("press 53"));
        waitFor(screen.events, "release 53");
    }

    @Test
    public void aKeyReleasedJustBeforeAnotherIsReleasedToo() throws Exception {
        RedScreen screen = showRedScreen();

        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7, 0));
        // released 50 ms apart, within the 120 ms that a release waits for
        activity.dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7, 0));
        // Both releases arrive even though they overlap; 55 and 53 are the character codes of 7
        // and 5.
        waitFor(screen.events, "release 55");
        waitFor(screen.events, "release 53");
    }

    @Test
    public void pauseHidesTheCurrentScreenAndResumingShowsItAgain() {
        final List<String> events = new ArrayList<String>();
        Screen2 screen = new Screen2() {
            protected void paint(Graphics g) {
            }

            protected void onShow() {
                events.add("show");
            }

            protected void onHide() {
                events.add("hide");
            }
        };
        // The device hands its view only to the first screen shown, as the game's canvas is.
        screen.setView(DeviceLoader.device.getScreen().getView());
        ScreenManager.INSTANCE.setCurrent(screen);
        idle();
        // Drops the show that setCurrent recorded, so only the pause and resume events are
        // compared.
        events.clear();

        controller.pause();
        // Pausing the activity hides the screen at once.
        assertEquals(List.of("hide"), events);
        controller.resume();
        // Resuming puts up a dialog, and the screen is shown again only after its positive button
        // is clicked and the looper is drained.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("hide", "show"), events);
    }

    @Test
    public void touchesReachTheCurrentScreenInDeviceCoordinates() {
        RedScreen screen = showRedScreen();
        View view = DeviceLoader.device.getScreen().getView();
        long now = SystemClock.uptimeMillis();

        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 200, 0));

        // Touches are given in view pixels, and the screen receives them divided by the device
        // scale and truncated to int.
        int x = (int) (100 / DefaultVirtualDevice.scaleX);
        int y = (int) (200 / DefaultVirtualDevice.scaleY);
        assertEquals(List.of("down " + x + "," + y, "up " + x + "," + y), screen.events);
    }

    @Test
    public void optionsMenuHoldsTheCurrentScreensCommandsAndSendsTheChosenOne() {
        final List<Command> chosen = new ArrayList<Command>();
        Form form = new Form("form");
        Command go = new Command("Go", 4, 1);
        form.addCommand(go);
        // Back is added second but is listed first in the menu, which holds exactly the form's two
        // commands.
        form.addCommand(new Command("Back", 2, 0));
        form.setListener(new CommandListener() {
            public void commandSelected(Command command) {
                chosen.add(command);
            }
        });
        ScreenManager.INSTANCE.setCurrent(form);
        idle();

        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onPrepareOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Back", menu.getItem(0).getTitle().toString());
        MenuItem goItem = menu.getItem(1);
        assertEquals("Go", goItem.getTitle().toString());

        // Choosing the item passes the very same Command object to the form's listener.
        activity.onOptionsItemSelected(goItem);
        assertEquals(List.of(go), chosen);
    }
}
