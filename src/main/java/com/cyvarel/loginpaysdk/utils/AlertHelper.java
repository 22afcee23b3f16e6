package com.cyvarel.loginpaysdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

public class AlertHelper {

    /**
     * A dialog over an activity; from any other context, where no window can be shown, a toast.
     */
    public static void showAlert(Context context, String title, String message) {
        if (context instanceof Activity) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
        }
    }
}
