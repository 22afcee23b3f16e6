package com.prirono.bio2.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.usb.BfaDeviceController;

/**
 * Opens the USB biofeedback monitor when a BFA device is connected.
 */
public final class PicoUsbAcquisition {

    private PicoUsbAcquisition() {
    }

    public static boolean present(Context context) {
        return BfaDeviceController.isBfaDeviceConnected(context);
    }

    /** Returns {@code true} when the USB monitor activity was started. */
    public static boolean openIfPresent(Activity activity) {
        if (!present(activity)) {
            return false;
        }

        // Both flags are cleared before the activity starts, so it always starts with them false.
        // With no device connected, nothing changes.
        G.simulating = false;
        G.use_ble_reader = false;
        activity.startActivity(new Intent(activity, BioFeedbackActivity.class));
        return true;
    }
}
