/*
 * Runs on the service's worker looper and turns each start request into SMS callbacks. For an
 * SMS_RECEIVED intent with extras and a configured listener, it reads the "pdus" extra, builds one
 * SmsMessage per PDU and passes each one to the listener in order. Whatever the action, it then
 * hands the start id back to the service so the service can stop and release its wake lock.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;

import com.ea.android.eadroid.core.AppManager;

final class SmsHandler extends Handler {

  private SmsReceiverService service;

  public SmsHandler(SmsReceiverService service, Looper looper) {
    super(looper);
    this.service = service;
  }

  @Override
  public final void handleMessage(Message message) {
    // SmsReceiverService.onStart fills arg1 with the start id and obj with the intent.
    int startId = message.arg1;
    Intent intent = (Intent) message.obj;
    // A null intent from onStart carries no messages; only the start request is released.
    if (intent == null) {
      SmsReceiverService.stopSelfAndRelease(this.service, startId);
      return;
    }
    String action = intent.getAction();
    intent.getType();

    if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {

      SmsReceiverService service = this.service;
      Bundle extras = intent.getExtras();

      SmsListener listener = AppManager.getInstance().getConfig();
      if (extras != null && listener != null) {
        Object[] rawPdus = (Object[]) intent.getSerializableExtra("pdus");
        SmsMessage[] msgs;
        // A missing or empty pdus array leaves msgs null, so the listener gets no call, but the
        // start id is still released below.
        if (rawPdus == null || rawPdus.length == 0) {
          msgs = null;
        } else {
          byte[][] pdus = new byte[rawPdus.length][];
          for (int i = 0; i < rawPdus.length; i++) {
            pdus[i] = (byte[]) rawPdus[i];
          }
          byte[][] copiedPdus = new byte[pdus.length][];

          msgs = new SmsMessage[copiedPdus.length];
          for (int i = 0; i < msgs.length; i++) {
            copiedPdus[i] = pdus[i];
            msgs[i] = SmsMessage.createFromPdu(copiedPdus[i]);
          }
        }

        if (msgs != null) {
          for (SmsMessage smsMessage : msgs) {
            listener.onSmsReceived(smsMessage);
          }
        }
      }

    }

    // Every non-null intent reaches this line, including other actions and intents skipped above,
    // so each start id is handed back once.
    SmsReceiverService.stopSelfAndRelease(this.service, startId);
  }
}
