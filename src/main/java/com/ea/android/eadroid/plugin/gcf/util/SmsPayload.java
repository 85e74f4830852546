/*
 * Implements BinaryRecord: getValue and setValue use the address string, and getData returns the
 * pdu array.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.BinaryRecord;

public final class SmsPayload implements BinaryRecord{
    private byte[] pdu;
    private String address;

    @Override
    public final void setValue(String value) {
        this.address = value;
    }

    @Override
    public final byte[] getData() {
        return this.pdu;
    }

    @Override
    public final String getValue() {
        return this.address;
    }
}
