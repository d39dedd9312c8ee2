package com.dramerix.firetvtoolbox.i;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Message dialogs, kept until they are dismissed or released.
 */
public class Dialogs {

    private static final List<AlertDialog> showing = new ArrayList<>();

    /**
     * Shows title and message with an OK button that, when finish is set, finishes the activity.
     */
    public static void showMessage(Activity activity, String title, String message, boolean finish) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    if (finish) activity.finish();
                })
                .setOnDismissListener(showing::remove)
                .show();
        showing.add(dialog);
    }

    /**
     * Dismisses the message dialogs still showing.
     */
    public static void release() {
        for (AlertDialog dialog : new ArrayList<>(showing)) dialog.dismiss();
    }
}
