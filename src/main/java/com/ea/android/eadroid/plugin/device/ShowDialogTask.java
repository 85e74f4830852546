/*
 * A Runnable posted to the UI handler that builds and shows an alert dialog with a title and a
 * content view, then leaves it in a shared one-element array.
 */
package com.ea.android.eadroid.plugin.device;

import android.app.AlertDialog;
import android.view.View;

import unnamed.ViewHost;

final class ShowDialogTask implements Runnable {

    ShowDialogTask(AlertDialog[] d, ViewHost o, String t, View v) {
        dialogs = d;
        owner = o;
        message = t;
        dialogView = v;
    }

    /**
     * Stores the dialog in dialogs[0] before showing it, so a dismiss task posted later on the
     * same handler finds it.
     */
    public final void run() {
        dialogs[0] = new AlertDialog.Builder(owner.getActivity()).create();
        dialogs[0].setTitle(message);
        dialogs[0].setView(dialogView);
        dialogs[0].show();
    }

    private AlertDialog[] dialogs;
    private ViewHost owner;
    private String message;
    private View dialogView;
}
