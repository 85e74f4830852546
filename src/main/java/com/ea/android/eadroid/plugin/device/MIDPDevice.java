/*
 * Implements the device layer for MIDP-style games on Android. configure must run first. It reads
 * Properties into screen size, orientation, input and font settings, fills the static keyCodes
 * table, and builds an RGB_565 screen bitmap that screenGraphics and the surface view's frame
 * buffer share. Key input passes through getGameActionCode and getKeyCode into two bitmasks,
 * keyMask and extendedKeyMask, and goes on to the ScreenManager callbacks when the current
 * screen's state is 0 or 1. setCurrentScreen switches the Android content view, or shows an alert
 * dialog, according to the displayable's state. An optional background thread forces periodic
 * repaints until restoreVolume clears forceRepaint.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.EaSurfaceView;
import com.ea.android.eadroid.core.PluginRegistry;
import com.ea.android.eadroid.plugin.DeviceApi;
import com.ea.android.eadroid.plugin.gcf.AndroidMessageConnection;
import com.ea.android.eadroid.plugin.gcf.FileConnection;
import com.ea.android.eadroid.plugin.gcf.HttpConnection;
import com.ea.android.eadroid.plugin.gcf.SocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import unnamed.AlertScreen;
import unnamed.AlertType;
import unnamed.CanvasGraphics;
import unnamed.Command;
import unnamed.Displayable;
import unnamed.DisplayTarget;
import unnamed.Graphics;
import unnamed.Image;
import unnamed.ImageSource;
import unnamed.ImmutableImage;
import unnamed.IndexedScreen;
import unnamed.Metrics;
import unnamed.Panel2;
import unnamed.Rect2;
import unnamed.ResourceHandle;
import unnamed.ScreenManager;
import unnamed.FontCache;
import unnamed.ViewHost;

/**
 * MIDP device emulator
 */
public class MIDPDevice implements DeviceApi, Runnable, DisplayTarget {

    /**
     * Screen size shared by every instance. configure sets it from screen.width and screen.height,
     * or else from the default display, and uses it to size screenBitmap.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The frame buffer. configure gives this same bitmap to screenGraphics and to
     * EaSurfaceView.frameBuffer, so drawing through getGraphics lands in what the surface view
     * shows.
     */
    public static Bitmap screenBitmap;
    public static Graphics screenGraphics;
    /**
     * Fixed rectangle that the forced-repaint loop in run passes to screen.setBounds; nothing in
     * this class changes it.
     */
    private static final Rect2 bounds = new Rect2();
    /**
     * Maps key names (the entries of keyNames and extendedKeyNames, plus NUM_0 to NUM_9) to device
     * key codes. It is static, so mappings from one configure call stay for later instances.
     * Entries are only added or overwritten, never removed.
     */
    private static final HashMap keyCodes = new HashMap(keyNames.length);
    /**
     * Bit n is set while a key that getKeyCode translates to action code n is down. Only codes 1,
     * 2, 5, 6, 8, 9, 10, 11 and 12 are tracked, as updateModifiers shows.
     */
    private int keyMask;
    /**
     * Bits 0 to 18 are assigned by updateKeyMask. Bits 0–9 stand for action codes 48–57, bits 10
     * and 11 for 42 and 35, and bits 12–16 for codes 1, 2, 5, 6 and 8. Bits 17 and 18 belong to
     * the keys configured as keyNames[9] and keyNames[10].
     */
    private int extendedKeyMask;
    protected AppManager appContext;
    protected ImageSource screen;
    /**
     * Music-stream volume captured in configure; restoreVolume writes it back.
     */
    protected int savedVolume;
    protected int maxVolume;
    private int pendingKeys = 0;
    private int pendingEvents = 0;
    /**
     * Reported by isTouchScreen and changed only by the touch_screen property.
     */
    private boolean touchScreen = false;
    public boolean isColor = true;
    public int alphaLevels = 256;
    public int colorCount = 256;
    private boolean keyRepeat = false;
    private boolean fullscreen = true;
    private boolean landscape = true;
    private boolean touchDrag = true;
    public int keyInterval = 200;
    private boolean volumeControl = true;
    /**
     * Set from the forceRepaint property. While it is true, the thread started in configure keeps
     * looping, and restoreVolume clears it to end that loop.
     */
    protected boolean forceRepaint = false;
    /**
     * Ticks counted by run, one per 100 ms sleep. flushDisplay resets it, so the forced repaint
     * fires only after about 1.1 s without a flush.
     */
    private int repaintCounter = 0;

    /**
     * Wraps a decoded or newly created bitmap as an immutable image; the byte-array and RGB
     * factories use it.
     */
    private static Image toImage(Bitmap bitmap) {
        ImmutableImage screen = new ImmutableImage(
                bitmap);
        return screen;
    }

    /**
     * Resolves a bit index for the key and updates extendedKeyMask. The two special keys are
     * matched by raw keyCode first; otherwise gameAction picks the bit. Type 0 ORs the bit in and
     * any other type XORs it, so a release clears the bit only if a press set it. Example:
     * pressing with gameAction 6 gives bit 15, so extendedKeyMask |= 32768.
     */
    private final void updateKeyMask(int keyCode, int type, int gameAction) {
        int mask = -1;

        // getKeyValue unboxes a keyCodes entry, so keyNames[9] and keyNames[10] must be configured
        // before any key reaches this point.
        if (keyCode == getKeyValue(1)) {
            mask = 17;
        } else if (keyCode == getKeyValue(2)) {
            mask = 18;
        } else {
            switch (gameAction) {
                case 48:
                    mask = 0;
                    break;
                case 49:
                    mask = 1;
                    break;
                case 50:
                    mask = 2;
                    break;
                case 51:
                    mask = 3;
                    break;
                case 52:
                    mask = 4;
                    break;
                case 53:
                    mask = 5;
                    break;
                case 54:
                    mask = 6;
                    break;
                case 55:
                    mask = 7;
                    break;
                case 56:
                    mask = 8;
                    break;
                case 57:
                    mask = 9;
                    break;
                case 42:
                    mask = 10;
                    break;
                case 35:
                    mask = 11;
                    break;
                case 1:
                    mask = 12;
                    break;
                case 2:
                    mask = 13;
                    break;
                case 5:
                    mask = 14;
                    break;
                case 6:
                    mask = 15;
                    break;
                case 8:
                    mask = 16;
                    break;

                default:
                    mask = -1;
                    break;
            }
        }

        // An unrecognised action leaves mask at -1 and changes neither bitmask.
        if (mask != -1) {
            if (type == 0) {
                extendedKeyMask |= 1 << mask;
            } else {
                extendedKeyMask ^= 1 << mask;
            }
        }
    }

    /**
     * In keyMask, tracks the bit whose number is the action code itself, for the nine listed
     * codes. Type 0 sets the bit and type 1 toggles it off. Any other type, or any other code,
     * leaves the mask as it is. The whole mask is returned; for example, pressing code 5 and then
     * code 2 yields 32 | 4 = 36.
     */
    private int updateModifiers(int gameAction, int type) {
        if (type == 0) {
            if (gameAction == 6 || gameAction == 1 || gameAction == 2
                    || gameAction == 5 || gameAction == 8
                    || gameAction == 9 || gameAction == 10
                    || gameAction == 11 || gameAction == 12) {
                keyMask |= 1 << gameAction;
            }
        } else if (type == 1) {
            if (gameAction == 6 || gameAction == 1 || gameAction == 2
                    || gameAction == 5 || gameAction == 8
                    || gameAction == 9 || gameAction == 10
                    || gameAction == 11 || gameAction == 12) {
                keyMask ^= 1 << gameAction;
            }
        }
        return keyMask;
    }

    /**
     * Returns the configured code for the first special key (i == 1, keyNames[9]) or the second (i
     * == 2, keyNames[10]); any other i gives 0.
     */
    private static int getKeyValue(int i) {
        if (i == 1) {
            return ((Integer) keyCodes.get(keyNames[9])).intValue();
        } else if (i == 2) {
            return ((Integer) keyCodes.get(keyNames[10])).intValue();
        } else {
            return 0;
        }

    }

    /**
     * Translates a device key code into a small action code by comparing it with the configured
     * codes for keyNames[0] to keyNames[8], in that order, and returns 1, 6, 2, 5, 8, 9, 10, 11 or
     * 12 respectively. The containsKey guards skip names that have no entry. When two names share
     * a code, the earlier name wins, and an unmatched code gives 0. Example: if keyNames[3] is
     * configured as -4, getKeyCode(-4) returns 5.
     */
    public final int getKeyCode(int keyCode) {
        int ret = 0;

        if (keyCodes.containsKey(keyNames[0])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[0])).intValue()) {
            ret = 1;
        } else if (keyCodes.containsKey(keyNames[1])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[1])).intValue()) {
            ret = 6;
        } else if (keyCodes.containsKey(keyNames[2])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[2])).intValue()) {
            ret = 2;
        } else if (keyCodes.containsKey(keyNames[3])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[3])).intValue()) {
            ret = 5;
        } else if (keyCodes.containsKey(keyNames[4])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[4])).intValue()) {
            ret = 8;
        } else if (keyCodes.containsKey(keyNames[5])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[5])).intValue()) {
            ret = 9;
        } else if (keyCodes.containsKey(keyNames[6])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[6])).intValue()) {
            ret = 10;
        } else if (keyCodes.containsKey(keyNames[7])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[7])).intValue()) {
            ret = 11;
        } else if (keyCodes.containsKey(keyNames[8])
                && keyCode == ((Integer) keyCodes
                        .get(keyNames[8])).intValue()) {
            ret = 12;
        } else {
            ret = 0;
        }

        return ret;
    }

    // -------------------------Connector--------------------------------- //

    public final ResourceHandle openConnection(String url, int timeout, boolean read)
            throws IOException {
        String message = "Connector open " + url + ".";
        String trimmedUrl = url.trim();
        if (trimmedUrl.startsWith("http://")) {
            return new HttpConnection(trimmedUrl, timeout, read);
        } else if (trimmedUrl.startsWith("sms:")) {
            return new AndroidMessageConnection(trimmedUrl);
        } else if (trimmedUrl.startsWith("socket://")) {
            return new SocketConnection(trimmedUrl, timeout);
        } else if (trimmedUrl.startsWith("file:")) {
            return new FileConnection(trimmedUrl);
        } else {
            throw new IOException("Unkown protocol:" + trimmedUrl);
        }
    }

    // -------------------------Image--------------------------------- //

    public final Image createImage(int width, int height, boolean hasAlpha,
            int color) {
        // Zero or negative sizes are rejected before any allocation; a valid request yields a new
        // Metrics image of that width and height.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        return new Metrics(width, height, false, 0xFFFFFF);
    }

    // Mutable images are copied into an immutable one.
    public final Image toDisplayImage(Image transImage) {
        // An immutable image is returned as it is. A mutable one is cast to Metrics before the
        // copy, so mutable images must be Metrics instances.
        return transImage.isMutable() ? new ImmutableImage((Metrics) transImage)
                : transImage;
    }

    /**
     * A null stream yields a 1x1 image instead of an error, while a stream that cannot be decoded
     * raises IOException.
     */
    public final Image createImageFromStream(InputStream in) throws IOException {
        if (in == null) {
            return Image.createImage(1, 1);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These purgeable, input-sharing options let the system drop the pixel memory under
        // pressure and decode it again from the kept input.
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
        if (bmp == null) {
            throw new IOException();
        }
        return new ImmutableImage(bmp);
    }

    /**
     * Validates in a fixed order before decoding: null first, then negative arguments, then the
     * range. Bytes that cannot be decoded do not throw; they produce the fallback below.
     */
    public final Image createImageFromBytes(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || data.length < 0) {
            throw new IllegalArgumentException();
        }
        // Example: in a 10-byte array, offset 4 with length 7 ends at 11, which is past 10, so the
        // call throws.
        if (offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, offset, length,
                options);
        if (bmp == null) {
            // Fall back to a 1x1 black image.
            bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
            bmp.eraseColor(0xFF000000);
        }
        return toImage(bmp);
    }

    /**
     * Builds an ARGB_8888 bitmap from row-major pixels, so rgb must hold at least width * height
     * values for Bitmap.createBitmap.
     */
    public final Image createImageFromRgb(int[] rgb, int width, int height,
            boolean hasAlpha) {
        // NOTE: If hasAlpha is false, the alphas in the rgb data are ignored.
        String message = "createRGBImage." + width + " " + height;
        if (rgb == null) {
            throw new NullPointerException();
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        if (!hasAlpha) {
            // Works on a copy, so the caller's array keeps its own alpha values.
            int[] newrgb = new int[rgb.length];

            for (int i = 0; i < rgb.length; i++) {
                // Keeps the colour bits and forces full opacity; for example, 0x00123456 becomes
                // 0xFF123456.
                newrgb[i] = ((rgb[i] & 0xFFFFFF) | 0xFF000000);
            }
            rgb = newrgb;
        }
        Bitmap bmp = Bitmap.createBitmap(rgb, width, height,
                Bitmap.Config.ARGB_8888);
        if (bmp == null) {
            throw new NullPointerException();
        }
        return toImage(bmp);
    }

    /**
     * Does nothing while the app is stopped or paused. Otherwise it asks the screen to repaint
     * through setBounds(null) and restarts the countdown that run uses for forced repaints.
     */
    public final void flushDisplay() {
        if (appContext.isStopped() || appContext.isPaused()) {
            // Do nothing.
        } else {
            screen.setBounds(null);
            repaintCounter = 0;
        }
    }

    /**
     * Forwards the key number to setMode only when a screen is current and its state is 0 or 1.
     */
    public final void notifyKeyPressed(int keyNum, int gameAction) {
        if ((getCurrentScreen() != null)
                && (getCurrentScreen().getState() == 1 || getCurrentScreen()
                        .getState() == 0)) {
            ScreenManager.getCallbacks().setMode(keyNum);
        }
    }

    public final void addEventListener(Command eventlistener) {
        ScreenManager.getCallbacks().setListener(eventlistener);
    }

    /**
     * Switches what Android shows according to the displayable's state. States 0 and 1 put the
     * shared screen view in place, states 2 to 4 show a Panel2 form view, state 5 shows an
     * AlertScreen as a dialog, and other states change nothing. A null displayable skips the
     * switch, but every call still dispatches event 15 to the plugins.
     */
    public final void setCurrentScreen(Displayable displayable) {
        if (displayable != null) {
            ViewHost viewHost = AppManager.getInstance().getActivity();

            switch (displayable.getState()) {
                case 0: {

                    // The content view is replaced only when the host is not already showing the
                    // screen, so repeated calls do not attach the view again.
                    if (viewHost.getView() != screen) {
                        displayable.setView(screen.getView());
                        viewHost.changeContentView(screen.getView());
                    }
                    // Resets the shared graphics before the new screen draws. State 0 then
                    // releases the callbacks, while state 1 flushes the display instead.
                    screenGraphics.reset();
                    ScreenManager.getCallbacks().release();
                    String message = displayable.getClass().getName()
                            + ":Canvas is set current.";
                    break;
                }
                case 1: {

                    if (viewHost.getView() != screen) {
                        displayable.setView(screen.getView());
                        viewHost.changeContentView(screen.getView());
                    }
                    screenGraphics.reset();
                    flushDisplay();
                    String message = displayable.getClass().getName()
                            + ":GameCanvas is set current.";
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // A displayable in states 2 to 4 must be a Panel2, or this cast throws.
                    Panel2 panel = (Panel2) displayable;
                    viewHost.changeFormContentView(panel.getView());
                    String message = displayable.getClass().getName()
                            + " is set current.";
                    break;
                }
                case 5: {
                    AlertScreen alert = (AlertScreen) displayable;
                    View view = alert.getView();
                    String title = alert.getTitle();
                    AlertType type = alert.getType();
                    int timeout = alert.getTimeout();
                    // A one-element array shared between the show task and the dismiss task.
                    // ShowDialogTask stores the dialog in it later, on the handler's thread. Both
                    // tasks go through the same handler and the dismiss is delayed, so the show
                    // runs before the dismiss reads the array.
                    final AlertDialog[] dialogs = new AlertDialog[1];
                    viewHost.getHandler().post(
                            new ShowDialogTask(dialogs, viewHost, title, view));

                    // A timeout of -2 schedules no dismissal here.
                    if (timeout != -2) {
                        // Alerts of type FIRST, SECOND or THIRD are dismissed by a
                        // DialogDismisser, and a timeout of 0 skips their dismissal. Every other
                        // type gets a DialogDismissTask.
                        if (type == AlertType.FIRST || type == AlertType.SECOND
                                || type == AlertType.THIRD) {
                            if (alert.getTimeout() != 0) {
                                Handler dialogHandler = viewHost.getHandler();
                                DialogDismisser dismisser = new DialogDismisser(
                                        dialogs);
                                long delayMillis;
                                // A timeout at or below AlertScreen.defaultTimeout() becomes 2000
                                // ms, and a larger one is used as milliseconds. For example, a
                                // timeout of 5000 closes the dialog after 5 s when the default is
                                // lower.
                                if (alert.getTimeout() <= AlertScreen
                                        .defaultTimeout()) {
                                    AlertScreen.defaultTimeout();
                                    delayMillis = 2000L;
                                } else {
                                    delayMillis = alert.getTimeout();
                                }
                                dialogHandler.postDelayed(dismisser,
                                        delayMillis);
                            }
                        } else {
                            Handler dialogHandler = viewHost.getHandler();
                            DialogDismissTask task = new DialogDismissTask(
                                    dialogs);
                            long delayMillis;
                            if (alert.getTimeout() <= AlertScreen
                                    .defaultTimeout()) {
                                AlertScreen.defaultTimeout();
                                delayMillis = 2000L;
                            } else {
                                delayMillis = alert.getTimeout();
                            }
                            dialogHandler.postDelayed(task, delayMillis);
                        }
                    }
                    String message = displayable.getClass().getName()
                            + " is set current.";
                    break;
                }
                default:
                    break;
            }
        }
        PluginRegistry.dispatchEvent(15, displayable);
    }

    /**
     * Must run before the other methods, because it sets appContext, screen, the key table and the
     * screen bitmap they read. All property parsing sits in one try block. The first bad value,
     * such as a non-numeric screen.width, stops every later property, including the copy into
     * System properties and the key mappings. Values set before it stay, and the bitmap and the
     * steps after the catch still run.
     */
    public final void configure(Properties props) {
        appContext = AppManager.getInstance();
        // Saves the current music volume for restoreVolume; maxVolume receives the same value.
        savedVolume = appContext.getActivity().getAudioManager()
                .getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = savedVolume;
        screen = new EaSurfaceView(AppManager.getInstance().getActivity()
                .getActivity());
        try {
            // Screen properties
            if (props.containsKey("screen.fullscreen")) {
                fullscreen = Boolean.parseBoolean(props
                        .getProperty("screen.fullscreen"));
                String message = "Set fullscreen " + fullscreen;
            }
            // Only the exact strings portrait and landscape change the requested orientation; any
            // other value leaves both the orientation and landscape as they were.
            if (props.containsKey("screen.orientation")) {
                String orientation = props.getProperty("screen.orientation");
                if ("portrait".equals(orientation)) {
                    landscape = false;
                    AppManager
                            .getInstance()
                            .getActivity()
                            .getActivity()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("landscape".equals(orientation)) {
                    landscape = true;
                    AppManager
                            .getInstance()
                            .getActivity()
                            .getActivity()
                            .setRequestedOrientation(
                                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                String message = "Set screen orientation " + orientation;
            }
            // Without an override, the size comes from the default display at the time configure
            // runs.
            if (props.containsKey("screen.width")) {
                screenWidth = Integer.parseInt(props
                        .getProperty("screen.width"));
                String message = "Set screen width " + screenWidth;
            } else {
                screenWidth = AppManager.getInstance().getActivity()
                        .getActivity().getWindowManager().getDefaultDisplay()
                        .getWidth();
            }
            if (props.containsKey("screen.height")) {
                screenHeight = Integer.parseInt(props
                        .getProperty("screen.height"));
                String message = "Set screen height " + screenHeight;
            } else {
                screenHeight = AppManager.getInstance().getActivity()
                        .getActivity().getWindowManager().getDefaultDisplay()
                        .getHeight();
            }
            if (props.containsKey("colorCount")) {
                colorCount = Integer.parseInt(props.getProperty("colorCount"));
                String message = "Set colorCount " + colorCount;
            }
            if (props.containsKey("isColor")) {
                isColor = Boolean.parseBoolean(props.getProperty("isColor"));
                String message = "Set isColor " + isColor;
            }

            // Touch screen
            if (props.containsKey("touch_screen")) {
                // touch_screen.drag is read only when touch_screen itself is present.
                touchScreen = Boolean
                        .parseBoolean(props.getProperty("touch_screen"));
                String message = "Set touch_screen " + touchScreen;
                if (props.containsKey("touch_screen.drag")) {
                    touchDrag = Boolean.parseBoolean(props
                            .getProperty("touch_screen.drag"));
                    String dragMessage = "Set touch_screen drag" + touchDrag;
                }
            }

            if (props.containsKey("keyRepeatEvents")) {
                keyRepeat = Boolean.parseBoolean(props
                        .getProperty("keyRepeatEvents"));
                String message = "Set keyRepeatEvents " + keyRepeat;
            }
            if (props.containsKey("alphaLevelCount")) {
                alphaLevels = Integer.parseInt(props
                        .getProperty("alphaLevelCount"));
                String message = "Set alphaLevelCount " + alphaLevels;
            }
            if (props.containsKey("key.interval")) {
                keyInterval = Integer.parseInt(props
                        .getProperty("key.interval"));
                String message = "Set key.interval " + keyInterval;
            }
            if (props.containsKey("forceRepaint")) {
                forceRepaint = Boolean.parseBoolean(props
                        .getProperty("forceRepaint"));
                String message = "Set forceRepaint " + forceRepaint;
            }
            // The font sizes are written into FontCache's static defaults, so they apply
            // process-wide rather than to this instance.
            if (props.containsKey("font.size.large")) {
                FontCache.defaultLargeSize = Integer.parseInt(props
                        .getProperty("font.size.large"));
                String message = "Set font.size.large "
                        + FontCache.defaultLargeSize;
            }
            if (props.containsKey("font.size.medium")) {
                FontCache.defaultMediumSize = Integer.parseInt(props
                        .getProperty("font.size.medium"));
                String message = "Set font.size.medium "
                        + FontCache.defaultMediumSize;
            }
            if (props.containsKey("font.size.small")) {
                FontCache.defaultSmallSize = Integer.parseInt(props
                        .getProperty("font.size.small"));
                String message = "Set font.size.small "
                        + FontCache.defaultSmallSize;
            }
            if (props.containsKey("volumecontrol.enable")) {
                volumeControl = Boolean.parseBoolean(props
                        .getProperty("volumecontrol.enable"));
                String message = "Set volumecontrol.enable " + volumeControl;
            }
            // Set the App properties into the system
            for (Iterator iter = props.keySet().iterator(); iter.hasNext();) {
                // Every property, including those handled above, is also copied into System
                // properties.
                String key = (String) iter.next();
                String value = props.getProperty(key);
                System.setProperty(key, value);
            }

            // Support KEY_NUM0 - KEY_NUM9
            for (int i = 0; i < 10; i++) {
                // Example: key.5=53 stores 53 under NUM_5. Surrounding spaces in the value are
                // trimmed before parsing.
                if (props.containsKey("key." + i)) {
                    int keyCode = Integer.parseInt(props
                            .getProperty("key." + i).trim());
                    keyCodes.put("NUM_" + i, keyCode);
                }
            }
            // Each name from keyNames and extendedKeyNames is looked up as key.<name>, and a later
            // configure call overwrites earlier codes for the same name.
            for (int i = 0; i < keyNames.length; i++) {
                if (props.containsKey("key." + keyNames[i])) {
                    int keyCode = Integer.parseInt(props.getProperty(
                            "key." + keyNames[i]).trim());
                    keyCodes.put(keyNames[i], keyCode);
                }
            }

            for (int i = 0; i < extendedKeyNames.length; i++) {
                if (props.containsKey("key." + extendedKeyNames[i])) {
                    int keyCode = Integer.parseInt(props.getProperty(
                            "key." + extendedKeyNames[i]).trim());
                    keyCodes.put(extendedKeyNames[i], keyCode);
                }
            }

        } catch (Exception e) {
            String message = "Device property exception. " + e.getMessage();
        }

        // Created after the try block, so the bitmap exists even when parsing failed partway;
        // RGB_565 has no alpha channel.
        screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                Bitmap.Config.RGB_565);
        screenGraphics = new CanvasGraphics(screenBitmap);
        TelephonyManager telephonyManager = AppManager.getInstance()
                .getActivity().getTelephonyManager();
        // When the SIM is ready, the leading digits of the subscriber ID choose an SMSC number,
        // which is stored as the wireless.messaging.sms.smsc app property. A null ID or an
        // unlisted prefix sets nothing.
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi != null) {
                String smsc = null;
                if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                    smsc = "+8613800100500";
                } else if (imsi.startsWith("46001")) {
                    smsc = "+8613010112500";
                } else if (imsi.startsWith("46003")) {
                }
                if (smsc != null) {
                    String message = "Setting SMSC to " + smsc;
                    AppManager.getInstance().setProperty(
                            "wireless.messaging.sms.smsc", smsc);
                }
            }
        }
        // The surface view draws from the same bitmap that screenGraphics paints into.
        EaSurfaceView.frameBuffer = screenBitmap;
        // The repaint thread runs run() until forceRepaint becomes false.
        if (forceRepaint) {
            new Thread(this).start();
        }
        System.gc();
    }

    /**
     * First checks the configured codes for keyNames[0] to keyNames[4] and returns the matching
     * name. These lookups unbox without a containsKey guard, so those five names need entries.
     * Otherwise, codes 48–57, 42 and 35 map to KEY_NUM0–KEY_NUM9, KEY_STAR and KEY_POUND, and any
     * other code returns an empty string.
     */
    public final String getKeyName(int keyCode) {
        String keyName = "";
        if (keyCode == ((Integer) keyCodes.get(keyNames[0]))
                .intValue()) {
            keyName = keyNames[0];
        } else if (keyCode == ((Integer) keyCodes
                .get(keyNames[1]))
                .intValue()) {
            keyName = keyNames[1];
        } else if (keyCode == ((Integer) keyCodes
                .get(keyNames[2]))
                .intValue()) {
            keyName = keyNames[2];
        } else if (keyCode == ((Integer) keyCodes
                .get(keyNames[3]))
                .intValue()) {
            keyName = keyNames[3];
        } else if (keyCode == ((Integer) keyCodes
                .get(keyNames[4]))
                .intValue()) {
            keyName = keyNames[4];
        } else {
            switch (keyCode) {
                case 48:
                    keyName = "KEY_NUM0";
                    break;
                case 49:
                    keyName = "KEY_NUM1";
                    break;
                case 50:
                    keyName = "KEY_NUM2";
                    break;
                case 51:
                    keyName = "KEY_NUM3";
                    break;
                case 52:
                    keyName = "KEY_NUM4";
                    break;
                case 53:
                    keyName = "KEY_NUM5";
                    break;
                case 54:
                    keyName = "KEY_NUM6";
                    break;
                case 55:
                    keyName = "KEY_NUM7";
                    break;
                case 56:
                    keyName = "KEY_NUM8";
                    break;
                case 57:
                    keyName = "KEY_NUM9";
                    break;
                case 42:
                    keyName = "KEY_STAR";
                    break;
                case 35:
                    keyName = "KEY_POUND";
                    break;
            }
        }

        return keyName;
    }

    /**
     * Writes back the volume captured in configure and cancels notification 254. It also clears
     * forceRepaint, which ends the repaint thread after its current sleep.
     */
    public final void restoreVolume() {
        final int volume = savedVolume;
        String message = "Set volume to " + volume;
        AppManager.getInstance().getActivity().getAudioManager()
                .setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                        AudioManager.FLAG_VIBRATE);
        AppManager.getInstance().getActivity().getNotificationManager()
                .cancel(254);
        forceRepaint = false;
    }

    /**
     * As with notifyKeyPressed, only states 0 and 1 are forwarded, here to setVolume with the key
     * number.
     */
    public final void notifyKeyReleased(int keyNum, int gameAction) {
        if ((getCurrentScreen() != null)
                && (getCurrentScreen().getState() == 1 || getCurrentScreen()
                        .getState() == 0)) {
            ScreenManager.getCallbacks().setVolume(keyNum);
        }
    }

    // Maps an Android key code to the configured MIDP key code.
    public final int getGameActionCode(int keyCode) {
        int gameAction = 0;
        // Android's KEYCODE_0 (7) to KEYCODE_9 (16), STAR (17) and POUND (18) map to 48–57, 42 and
        // 35; for example, KEYCODE_5 (12) returns 53. D-pad up, down, left, right and centre
        // (19–23) and Enter (66) return the codes configured for keyNames[0]–[4] and keyNames[9],
        // which must exist. Any other key gives 0.
        switch (keyCode) {
            case 7:
                gameAction = 48;
                break;
            case 8:
                gameAction = 49;
                break;
            case 9:
                gameAction = 50;
                break;
            case 10:
                gameAction = 51;
                break;
            case 11:
                gameAction = 52;
                break;
            case 12:
                gameAction = 53;
                break;
            case 13:
                gameAction = 54;
                break;
            case 14:
                gameAction = 55;
                break;
            case 15:
                gameAction = 56;
                break;
            case 16:
                gameAction = 57;
                break;
            case 17:
                gameAction = 42;
                break;
            case 18:
                gameAction = 35;
                break;
            case 19:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[0])).intValue();
                break;
            case 20:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[1])).intValue();
                break;
            case 21:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[2])).intValue();
                break;
            case 22:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[3])).intValue();
                break;
            case 23:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[4])).intValue();
                break;
            case 66:
                gameAction = ((Integer) keyCodes
                        .get(keyNames[9])).intValue();
                break;
            default:
                break;
        }
        return gameAction;
    }

    /**
     * Returns the EaSurfaceView created in configure, which is null until then.
     */
    public final ImageSource getScreen() {
        return screen;
    }

    /**
     * Repeat events from screens in state 0 or 1 go to setSpeed with the key number.
     */
    public final void notifyKeyRepeated(int keyNum, int gameAction) {
        if ((getCurrentScreen() != null)
                && (getCurrentScreen().getState() == 1 || getCurrentScreen()
                        .getState() == 0)) {
            ScreenManager.getCallbacks().setSpeed(keyNum);
        }
    }

    public final int getWidth2() {
        return screenWidth;
    }

    /**
     * The press path. getKeyCode turns the raw code into an action code, which feeds both masks. A
     * state-1 screen is treated as an IndexedScreen and receives the whole keyMask, and screens in
     * state 0 or 1 also get the raw code through setMode.
     */
    public final void keyDown(int keyCode) {
        if (getCurrentScreen() != null) {
            int gameAction = getKeyCode(keyCode);
            updateKeyMask(keyCode, 0, gameAction);
            if (getCurrentScreen().getState() == 1) {
                ((IndexedScreen) getCurrentScreen())
                        .setIndex(updateModifiers(gameAction, 0));
            }
            if (getCurrentScreen().getState() == 1
                    || getCurrentScreen().getState() == 0) {
                ScreenManager.getCallbacks().setMode(keyCode);
            }
        }
    }

    public final int getHeight2() {
        return screenHeight;
    }

    /**
     * The release path mirrors keyDown with type 1, so tracked bits are toggled off, and it ends
     * in setVolume instead of setMode.
     */
    public final void keyUp(int keyCode) {
        if (getCurrentScreen() != null) {
            int gameAction = getKeyCode(keyCode);
            updateKeyMask(keyCode, 1, gameAction);
            if (getCurrentScreen().getState() == 1) {
                ((IndexedScreen) getCurrentScreen())
                        .setIndex(updateModifiers(gameAction, 1));
            }
            if (getCurrentScreen().getState() == 1
                    || getCurrentScreen().getState() == 0) {
                ScreenManager.getCallbacks().setVolume(keyCode);
            }
        }
    }

    public final void pointerPressed(int type) {
        if ((getCurrentScreen() != null)
                && (getCurrentScreen().getState() == 1 || getCurrentScreen()
                        .getState() == 0)) {
            // The display callbacks take pointer events with x and y only (NativeInput.pointerDown,
            // pointerUp, pointerMove); there is no one-argument form to pass this on to.
        }
    }

    /**
     * Both flags keep their defaults (false) unless configure reads touch_screen or
     * keyRepeatEvents.
     */
    public final boolean isTouchScreen() {
        return touchScreen;
    }

    public final boolean isKeyRepeatEnabled() {
        return keyRepeat;
    }

    /**
     * Returns the static graphics built by configure, which is null before configure has run.
     */
    public final Graphics getGraphics() {
        return screenGraphics;
    }

    /**
     * Every key and notify method asks this first; null means no screen is current, and those
     * calls then do nothing.
     */
    public final Displayable getCurrentScreen() {
        return ScreenManager.getCallbacks().getState();
    }

    /**
     * Forwarded only when a screen is current; notifyHide does the same with stop.
     */
    public final void notifyShow() {
        if (getCurrentScreen() != null) {
            ScreenManager.getCallbacks().reset();
        }
    }

    public final void notifyHide() {
        if (getCurrentScreen() != null) {
            ScreenManager.getCallbacks().stop();
        }
    }

    /**
     * Polls every 100 ms while forceRepaint holds. Once repaintCounter passes 10, about 1.1 s
     * after the last reset, it requests a repaint over bounds and restarts the count. flushDisplay
     * also resets the counter, so steady flushing keeps this from firing.
     */
    public void run() {
        while (forceRepaint) {
            if (repaintCounter > 10) {
                screen.setBounds(bounds);
                repaintCounter = 0;
            }
            repaintCounter++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
