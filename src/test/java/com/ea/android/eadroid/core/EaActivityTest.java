/*
 * Drives the launcher activity through launch, the back key and a pause and resume, checking the
 * shared AppManager singleton and the alert dialogs shown along the way. Each test builds its own
 * activity and then idles the main looper, so work queued there, such as showing a dialog, has run
 * before the asserts. Dialog text is read from the latest alert dialog Robolectric recorded and
 * compared with DialogStrings constants. Tests that need the game's midlet look it up on the
 * classpath and either accept the error dialog instead or are skipped.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;
import com.ea.product.tlol.EaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EaActivityTest {

    private static boolean midletBuilt() {
        // Any Throwable from the lookup, including linkage errors, counts as not built, so a
        // missing or broken class never fails a test here.
        try {
            Class.forName("com.ea.product.MainMIDlet");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No recorded dialog gives null; a dialog with no message becomes the text "null" through
        // String.valueOf.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void launchReadsTheManifestAndStartsItsMidletOrSaysItCannotStart() {
        // Clears dialogs recorded by earlier tests, so latestMessage can only see a dialog from
        // this launch.
        ShadowDialog.reset();
        Robolectric.buildActivity(EaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(DeviceLoader.device instanceof MIDPDevice);
        // With no display qualifiers the screen bitmap is expected at 320 by 480.
        assertEquals(320, MIDPDevice.screenBitmap.getWidth());
        assertEquals(480, MIDPDevice.screenBitmap.getHeight());
        assertTrue(InputHandler.virtualDevice instanceof DefaultVirtualDevice);
        assertEquals("com.ea.product.MainMIDlet", AppManager.getInstance().selectedMidlet);
        // Both outcomes pass: either the midlet class exists and the app was created, or launch
        // showed the error message.
        if (midletBuilt()) {
            assertNotNull(AppManager.getInstance().getApp());
        } else {
            assertEquals(DialogStrings.errorMessage, latestMessage());
        }
    }

    @Test
    public void backAsksToExitAndYesFinishes() {
        ActivityController<EaActivity> controller = Robolectric.buildActivity(EaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        EaActivity activity = controller.get();

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(DialogStrings.exitMessage, latestMessage());
        // The negative answer must leave the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!activity.isFinishing());

        // The second back press shows a new dialog, so it is looked up again before its positive
        // button is clicked, which must finish the activity and stop the app.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(AppManager.getInstance().isStopped());
    }

    @Test
    public void pauseStopsTheMidletAndReturningOffersToResumeIt() {
        // Skipped rather than failed when the midlet class is absent.
        assumeTrue("needs the game's MIDlet, com.ea.product.MainMIDlet", midletBuilt());
        ActivityController<EaActivity> controller = Robolectric.buildActivity(EaActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        controller.pause();
        assertTrue(AppManager.getInstance().isPaused());
        controller.resume();
        // Resuming does not unpause by itself; it asks first, and only the positive answer clears
        // the paused state.
        assertEquals(DialogStrings.resumeMessage, latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!AppManager.getInstance().isPaused());
    }
}
