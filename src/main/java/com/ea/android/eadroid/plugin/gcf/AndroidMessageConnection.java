package com.ea.android.eadroid.plugin.gcf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.plugin.gcf.util.SmsDetails;
import com.ea.android.eadroid.plugin.gcf.util.SmsListener;
import com.ea.android.eadroid.plugin.gcf.util.SmsPayload;

import java.io.InterruptedIOException;
import java.util.List;

import unnamed.BinaryRecord;
import unnamed.LabeledValue;
import unnamed.NamedValue;
import unnamed.ReceiveCallback;
import unnamed.StoreBackend;

/**
 * SMS connection
 */

public class AndroidMessageConnection extends BroadcastReceiver implements SmsListener, StoreBackend {
	private String address;
	private ReceiveCallback listener;
	private SmsMessage receivedSms;
	private PendingIntent sentIntent;
	/**
	 * 0 while a send is pending, 1 after the platform reports RESULT_OK for every part, 2 after
	 * any part reports another result code.
	 */
	private volatile int sendResult;
	// number of sent results still expected for the current send
	private volatile int pendingParts;
	// whether any part of the current send reported a failure
	private volatile boolean partFailed;

	// whether the user must confirm sending, and the user's choice
	public static boolean confirmationRequired = false;
	static final int CHOICE_NONE = 0;
	static final int CHOICE_YES = 1;
	static final int CHOICE_NO = 2;
	/**
	 * Static, so the choice is shared by every connection and is never reset to CHOICE_NONE here;
	 * after the first answer later sends skip the wait.
	 */
	public static int userChoice = CHOICE_NONE;

	/**
	 * Create a SMS connection via platform
	 * 
	 * @param address
	 *            address
	 */
	public AndroidMessageConnection(String address) {
		this.sendResult = 0;

		// register the listener
		AppManager.getInstance().setConfig(this);
		this.address = address;
	}

	/**
	 * Send text message to dest
	 * 
	 * @param dest
	 *            dest
	 * @param textOfMessage
	 *            message
	 * @param sentIntent
	 *            sent intent
	 */
	private static void sendTextParts(String dest, String textOfMessage, PendingIntent sentIntent) {
		SmsManager sms = SmsManager.getDefault();
		// Long text is split into several SMS parts, and each part reports to the same sent
		// intent.
		List<String> divideMessage = sms.divideMessage(textOfMessage);
		for (String msg : divideMessage) {
			sms.sendTextMessage(dest, null, msg, sentIntent, null);
			String ConnectionLog = "Send " + msg + " to " + dest;

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.StoreBackend#open(java.lang.String)
	 */
	@Override
	public final LabeledValue open(final String type) {
		LabeledValue connection;
		if (type.equals("text")) {
			connection = new SmsDetails();
		} else if (type.equals("binary")) {
			connection = new SmsPayload();
		} else {

			// Only "text" and "binary" are accepted; any other type fails at once.
			throw new IllegalArgumentException(type);
		}
		if (this.address != null) {
			connection.setValue(this.address);
		}
		return connection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ea.android.eadroid.plugin.gcf.util.SmsListener#onSmsReceived(android.telephony.SmsMessage)
	 */
	@Override
	public final void onSmsReceived(SmsMessage message) {
		if (this.listener != null) {
			ReceiveCallback callback = this.listener;
		}
		this.receivedSms = message;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.StoreBackend#release(unnamed.LabeledValue)
	 */
	@Override
	public final void release(final LabeledValue object) throws InterruptedIOException {
		// The dialog runs on the UI thread while this thread polls every 200 ms; the click
		// listeners also call notify to end the wait early.
		int CHOICE_WAIT_TIME = 200; // MS;
		if (AndroidMessageConnection.confirmationRequired) {
			synchronized (this) {
				AppManager.getInstance().getActivity().getHandler().post(new ConfirmDialog(this));
				while (CHOICE_NONE == userChoice) {
					try {
						this.wait(CHOICE_WAIT_TIME);
					} catch (InterruptedException exception) {

						exception.printStackTrace();
					}
				}
				if (CHOICE_YES == userChoice) {
				} else {
					// Any answer other than yes aborts the send as an interrupted I/O error.
					throw new InterruptedIOException();
				}
			}
		}

		Activity activity = AppManager.getInstance().getActivity().getCurrentActivity();
		this.sendResult = 0;
		this.partFailed = false;
		final String SENT = "SMS_SENT";
		// Request code 0 and the same action on every call, so successive sends share one
		// PendingIntent.
		this.sentIntent = PendingIntent.getBroadcast(activity, 0, new Intent(SENT), 0);

		// register for sending notification events
		activity.registerReceiver(this, new IntentFilter(SENT));
		// Write and Send SMS
		if (object == null || !object.getValue().startsWith("sms://")) {
			String logMsg = "Send invalid sms " + (object == null ? null : object.getValue()) + " .";
			// Nothing is sent for a null message, so no result would end the wait below.
			if (object == null)
				throw new InterruptedIOException();
		} else {
			object.setValue(object.getValue().substring(6));
		}

		if (object instanceof SmsDetails) {
			// Text message
			NamedValue smsDetails = (NamedValue) object;
			this.pendingParts = SmsManager.getDefault().divideMessage(smsDetails.getName()).size();
			sendTextParts(smsDetails.getValue(), smsDetails.getName(), this.sentIntent);

		} else if (object instanceof SmsPayload) {
			// Binary message
			BinaryRecord smsPayload = (BinaryRecord) object;
			// Get the value of sms
			String connectionName = smsPayload.getValue();
			// Get the port number
			short portNumber = 0;
			// A ":port" suffix selects the data port, for example "5550100:5000" gives port 5000;
			// a number above 32767 makes parseShort throw.
			int portIndex = connectionName.indexOf(":");
			if (portIndex != -1) {
				portNumber = Short.parseShort(connectionName.substring(portIndex + 1));
			}

			// Any ":port" suffix is removed from the destination address.
			String dest = portIndex != -1 ? connectionName.substring(0, portIndex) : connectionName;
			byte[] data = smsPayload.getData();
			this.pendingParts = 1;
			PendingIntent pendingIntent = this.sentIntent;
			SmsManager.getDefault().sendDataMessage(dest, null, portNumber, data, pendingIntent, null);
			String logMsg = "Send " + data + " to " + dest;

		}

		// waiting for the sending is done
		synchronized (this) {
			// until the sending process return ERROR or SUCCESS result.

			int WAIT_TIME = 200; // MS;
			// Blocks until onReceive sets a result; wait releases the monitor while polling, and
			// if no broadcast arrives the loop never ends.
			while (this.sendResult == 0) {

				try {
					this.wait(WAIT_TIME);
				} catch (InterruptedException exception) {

					exception.printStackTrace();
				}
			}
		} /* synchronized */

		// sending failed
		if (this.sendResult == 2) {
			throw new InterruptedIOException();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see unnamed.StoreBackend#close()
	 */
	@Override
	public final void close() {
		// Empty method
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the SMS_SENT action registered in release is handled; other actions leave the
		// result unchanged.
		if (action.equals("SMS_SENT") && this.pendingParts > 0) {
			if (getResultCode() != Activity.RESULT_OK) {
				this.partFailed = true;
				String logMsg = "Send fail code " + getResultCode();
			}
			this.pendingParts--;
			if (this.pendingParts == 0) {
				this.sendResult = this.partFailed ? 2 : 1;
			}
		}
	}
}
