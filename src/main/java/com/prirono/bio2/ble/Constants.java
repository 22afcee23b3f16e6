package com.prirono.bio2.ble;

import android.os.ParcelUuid;

/**
 * The service UUID that "near me" peers advertise and the scanner filters on.
 */
public class Constants {
    public static final ParcelUuid Service_UUID = ParcelUuid.fromString("2bec6762-34ad-4bc2-a986-af317639bab6");
}
