/*
 * Writes protocol messages, raw bytes and USB devices to the Timber debug log, formatting byte
 * arrays through rawDataToString.
 */
package com.prirono.bio2.utils;

import android.hardware.usb.UsbDevice;

import com.prirono.bio2.model.ProtocolMessage;

import timber.log.Timber;

public class Logger {
    public static void logMessage(ProtocolMessage message) {
        Timber.d("Message %s: %s", new Object[]{message.messageType.name(), rawDataToString(message.buffer)});
    }

    public static void logRawData(byte[] bytes) {
        Timber.d("Data: %s", new Object[]{rawDataToString(bytes)});
    }

    /**
     * Prints each byte as signed decimal followed by a space, so {-1, 16} gives "-1 16 " and an
     * empty array gives "".
     */
    public static String rawDataToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(Byte.toString(b)).append(' ');
        }
        return builder.toString();
    }

    public static void logDevice(UsbDevice device) {
        Timber.d("Device %s", new Object[]{device.toString()});
    }
}
