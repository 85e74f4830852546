import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.product.tlol.EaActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import server.GameServer;

/**
 * Runs the program on Robolectric from the manifest's launcher activity and plays a steps file
 * (-Dplay.steps=FILE, or the first argument of main): "key NAME" (UP DOWN LEFT RIGHT FIRE SELECT
 * SOFT1, a digit, * or #, or an Android KEYCODE_ name such as KEYCODE_BACK), "tap X Y" (device
 * screen pixels), "type TEXT", "press TEXT" (the button of a form or dialog with that text), "wait
 * MS", "include FILE" (the steps of another file, beside this one); lines starting with # are comments. The screen is written
 * to target/screens/NNN.png after the launch, after each step and at the end. Without a steps file
 * the test is skipped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("play.steps", args[0]);
        }
        Result result = JUnitCore.runClasses(Play.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Activity activity;
    private File screens;
    private int shot;

    @Test
    public void play() throws Exception {
        String steps = System.getProperty("play.steps");
        Assume.assumeTrue("no steps file given (-Dplay.steps=FILE)", steps != null);
        List<String> lines = Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8);
        screens = new File("target/screens");
        screens.mkdirs();
        for (File old : screens.listFiles()) {
            old.delete();
        }

        GameServer server = new GameServer();
        server.start(GameServer.manifestPort(new File(GameServer.MANIFEST), 8601));
        try {
            activity = Robolectric.buildActivity(EaActivity.class).setup().get();
            run(500);
            snap("launch");
            playSteps(lines, new File(steps).getParentFile());
            run(200);
            snap("end");
        } finally {
            server.stop();
        }
    }

    private void playSteps(List<String> lines, File dir) throws Exception {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "key":
                    key(keyCode(arg));
                    break;
                case "tap":
                    String[] xy = arg.split("\\s+");
                    com.ea.product.InGame.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
                    break;
                case "type":
                    for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(arg.toCharArray())) {
                        dispatch(event);
                        run(20);
                    }
                    break;
                case "press":
                    press(arg);
                    break;
                case "wait":
                    run(Long.parseLong(arg));
                    break;
                case "include":
                    File file = new File(dir, arg);
                    playSteps(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), file.getParentFile());
                    continue;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            run(200);
            snap(line);
        }
    }

    /** Lets the main looper and the program's threads run for about ms milliseconds. */
    private static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int keyCode(String name) {
        switch (name) {
            case "UP": return KeyEvent.KEYCODE_DPAD_UP;
            case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "FIRE": case "SELECT": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "SOFT1": return KeyEvent.KEYCODE_ENTER;
            case "*": return KeyEvent.KEYCODE_STAR;
            case "#": return KeyEvent.KEYCODE_POUND;
            default:
                if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
                    return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
                }
                int code = KeyEvent.keyCodeFromString(name);
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("unknown key: " + name);
                }
                return code;
        }
    }

    private void key(int code) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        run(50);
        dispatch(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** To the dialog on top if one is showing, else to the activity. */
    private void dispatch(KeyEvent event) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dispatchKeyEvent(event);
        } else {
            activity.dispatchKeyEvent(event);
        }
    }

    /** Clicks the button with that text in the dialog on top, if one is showing, else in the activity. */
    private void press(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        Button button = findButton(root, text);
        if (button == null) {
            throw new IllegalArgumentException("no button: " + text);
        }
        button.performClick();
    }

    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /** The activity's window with the dialog on top, if one is showing; else the frame buffer. */
    private void snap(String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap image;
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            root.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View top = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
                canvas.restore();
            }
        } else {
            image = MIDPDevice.screenBitmap;
        }
        File file = new File(screens, String.format("%03d.png", shot++));
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Play: " + file + " after " + step);
    }
}
