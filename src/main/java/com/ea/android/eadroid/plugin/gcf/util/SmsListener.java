/*
 * Callback that receives each incoming SMS, one call per decoded message.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import android.telephony.SmsMessage;

public interface SmsListener {
    void onSmsReceived(SmsMessage message);
}
