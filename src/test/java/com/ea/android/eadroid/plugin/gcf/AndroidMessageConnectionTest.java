/*
 * Exercises the SMS connection on Robolectric: sending through a user confirmation dialog, and
 * receiving a PDU through the receiver service. A send runs on a background thread that blocks in
 * release while the test thread idles the main looper, finds the confirm dialog and clicks a
 * button; the outcome comes back through a shared array after a join. The before and after methods
 * set and reset a proxy SMS service and the static confirmation fields of
 * AndroidMessageConnection, since these statics live on from one test to the next.
 */
package com.ea.android.eadroid.plugin.gcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DialogStrings;
import com.ea.android.eadroid.plugin.gcf.util.SmsReceiverService;
import com.android.internal.telephony.ISms;
import com.ea.product.tlol.EaActivity;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;
import unnamed.Connector;
import unnamed.NamedValue;
import unnamed.StoreBackend;

@RunWith(RobolectricTestRunner.class)
public class AndroidMessageConnectionTest {

    private Activity activity;

    @Before
    public void startGame() {
        ShadowDialog.reset();
        // The platform's SMS service, which the default SmsManager asks for its subscription;
        // Robolectric has none.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
        // The proxy returns 1 from any method returning int, false from any returning boolean and
        // null from all others, so subscription lookups get an id of 1.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", Proxy.newProxyInstance(
                ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
                (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null));
        activity = Robolectric.buildActivity(EaActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirmation is forced on and any earlier answer cleared, so every send waits for the
        // dialog; restore turns confirmation off again.
        AndroidMessageConnection.confirmationRequired = true;
        AndroidMessageConnection.userChoice = AndroidMessageConnection.CHOICE_NONE;
    }

    @After
    public void restore() {
        // Clearing the static service handle keeps the proxy from reaching later tests in the same
        // process.
        ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", null);
        AndroidMessageConnection.confirmationRequired = false;
        AndroidMessageConnection.userChoice = AndroidMessageConnection.CHOICE_NONE;
    }

    /** Sends text to sms://5550100 on a thread of its own, as SmsSender does; returns what release threw. */
    private Throwable[] sendInBackground(String text, Thread[] thread) throws Exception {
        // The message's text is set through setName, and release is the call that sends it and
        // blocks until the send ends.
        StoreBackend connection = (StoreBackend) Connector.open("sms://5550100");
        NamedValue message = (NamedValue) connection.open("text");
        message.setName(text);
        // A one-element array lets the lambda hand back what release threw, because a captured
        // local must be effectively final; the thread goes back to the caller the same way.
        Throwable[] thrown = new Throwable[1];
        thread[0] = new Thread(() -> {
            try {
                connection.release(message);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        thread[0].start();
        return thrown;
    }

    private static AlertDialog awaitConfirmDialog() throws InterruptedException {
        // Polls up to 100 rounds 50 ms apart, about five seconds, idling the main looper each
        // round so a dialog queued there gets shown; only a showing dialog with the SMS confirm
        // text counts.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()
                    && DialogStrings.smsConfirmMessage.equals(String.valueOf(shadowOf(dialog).getMessage()))) {
                return dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no confirm dialog");
    }

    private static ShadowSmsManager smsManager() {
        // Robolectric's shadow of the default manager records the last text sent, which is how the
        // tests see what went out.
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void yesSendsTheTextAndAnUnpaidAnswerFailsTheSend() throws Exception {
        Thread[] thread = new Thread[1];
        Throwable[] thrown = sendInBackground("PAY 10", thread);
        AlertDialog dialog = awaitConfirmDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to about five seconds until a text is recorded or the sender thread ends; when
        // the thread ends first, whatever release threw becomes the assert message below.
        for (int i = 0; i < 100 && smsManager().getLastSentTextMessageParams() == null && thread[0].isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ShadowSmsManager.TextSmsParams sent = smsManager().getLastSentTextMessageParams();
        assertNotNull(String.valueOf(thrown[0]), sent);
        assertEquals("5550100", sent.getDestinationAddress());
        assertEquals("PAY 10", sent.getText());

        // Nothing here pays: the sent report carries no RESULT_OK, so the send fails.
        activity.sendBroadcast(new Intent("SMS_SENT"));
        shadowOf(Looper.getMainLooper()).idle();
        thread[0].join(5000);
        // The failed send surfaces in the sender thread as an InterruptedIOException from release.
        assertTrue(thrown[0] instanceof InterruptedIOException);
    }

    @Test
    public void noSendsNothing() throws Exception {
        Thread[] thread = new Thread[1];
        Throwable[] thrown = sendInBackground("PAY 10", thread);
        AlertDialog dialog = awaitConfirmDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        thread[0].join(5000);
        // The negative answer also ends release with InterruptedIOException, and the shadow
        // records no sent text.
        assertTrue(thrown[0] instanceof InterruptedIOException);
        assertNull(smsManager().getLastSentTextMessageParams());
    }

    /** A GSM SMS-DELIVER PDU from 5550100 with a 7-bit text. */
    private static byte[] deliverPdu(String text) {
        byte[] head = {0x00, 0x04, 0x07, (byte) 0x81, 0x55, 0x05, 0x01, (byte) 0xF0, 0x00, 0x00,
                0x62, 0x21, 0x41, 0x01, 0x00, 0x00, 0x00, (byte) text.length()};
        // Seven bits per character, rounded up to whole bytes: "Code 4711" has 9 characters, so
        // (63 + 7) / 8 = 8 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i starts at bit 7i and keeps only its low 7 bits; its low part goes into
            // byte bit / 8, shifted up by bit % 8. When bit % 8 is 2 or more the high bits do not
            // fit and spill into the next byte: for i = 1, bit 7, one bit lands at the top of byte
            // 0 and c >> 1 fills the low six bits of byte 1.
            int bit = i * 7;
            int c = text.charAt(i) & 0x7F;
            packed[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        byte[] pdu = new byte[head.length + packed.length];
        System.arraycopy(head, 0, pdu, 0, head.length);
        System.arraycopy(packed, 0, pdu, head.length, packed.length);
        return pdu;
    }

    @Test
    public void receivedSmsReachesTheOpenConnection() throws Exception {
        Object connection = Connector.open("sms://5550100");
        // assertSame shows that opening also stores this very connection in AppManager as its
        // config object.
        assertSame(connection, AppManager.getInstance().getConfig());

        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] {deliverPdu("Code 4711")});
        // The PDU goes in as the pdus extra of an SMS_RECEIVED intent, and startCommand drives the
        // service directly instead of through a broadcast.
        Robolectric.buildService(SmsReceiverService.class, intent).create().startCommand(0, 1);
        // Idles each looper whose thread is named SMSRecv, so work the service queued there runs
        // before the check.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("SMSRecv".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }

        // receivedSms is private, so the test reads it from the connection through reflection.
        Field received = AndroidMessageConnection.class.getDeclaredField("receivedSms");
        received.setAccessible(true);
        SmsMessage sms = (SmsMessage) received.get(connection);
        assertNotNull(sms);
        assertEquals("5550100", sms.getOriginatingAddress());
        assertEquals("Code 4711", sms.getMessageBody());
    }
}
