/*
 * Shows indeterminate spinner dialogs and keeps each one in a static list; the overridden dismiss
 * takes it off again, so dismissAll closes only those still listed.
 */
package com.dramerix.firetvtoolbox.i;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner dialog, kept until it is dismissed.
 */
public class LoadingDialog extends ProgressDialog {

    private static final List<LoadingDialog> showing = new ArrayList<>();

    private LoadingDialog(Activity activity) {
        super(activity);
    }

    public static LoadingDialog show(Activity activity, String title, String message, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        dialog.show();
        showing.add(dialog);
        return dialog;
    }

    @Override
    public void dismiss() {
        showing.remove(this);
        super.dismiss();
    }

    public static void dismissAll() {
        // Iterates over a copy because each dismiss removes its own dialog from showing.
        for (LoadingDialog dialog : new ArrayList<>(showing)) dialog.dismiss();
    }
}
