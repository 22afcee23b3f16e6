package com.prirono.bio2.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtil {
    /** A message dialog titled with the tag; its OK button closes it. */
    public static AlertDialog createDialog(String tag, String message, Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(tag)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
