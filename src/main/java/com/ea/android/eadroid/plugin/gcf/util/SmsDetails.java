/*
 * Holds a name and a value as two strings for NamedValue: getName and setName use the title field,
 * getValue and setValue use the body field.
 */
package com.ea.android.eadroid.plugin.gcf.util;

import unnamed.NamedValue;

public final class SmsDetails implements NamedValue {
    private String body;
    private String title;

    @Override
    public final String getName() {
        return this.title;
    }

    @Override
    public final void setValue(String value) {
        this.body = value;
    }

    @Override
    public final String getValue() {
        return this.body;
    }

    @Override
    public final void setName(String name) {
        this.title = name;
    }
}
