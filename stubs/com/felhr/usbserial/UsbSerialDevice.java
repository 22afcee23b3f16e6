// Stand-in for felHR85 UsbSerial's UsbSerialDevice (com.felhr.usbserial), written from
// BfaDeviceController's calls: a serial driver over android.hardware.usb. It claims the device's
// data interface (CDC data or vendor-specific, with a bulk IN endpoint), sets CDC line coding where a
// CDC control interface exists, and reads the bulk IN endpoint on a thread, handing each chunk to the
// read callback.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int CDC_REQUEST_TYPE = 0x21; // host to device, class, interface

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private int controlInterface = -1;
    private UsbRequest request;
    private volatile boolean running;
    private int baudRate = 9600;
    private int parity = PARITY_NONE;
    private int stopBits = STOP_BITS_1;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        return isSupported(device) ? new UsbSerialDevice(device, connection) : null;
    }

    /** A device is supported when it has a CDC data or vendor-specific interface with a bulk IN endpoint. */
    public static boolean isSupported(UsbDevice device) {
        return findDataInterface(device) != null;
    }

    private static UsbInterface findDataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            int c = intf.getInterfaceClass();
            if ((c == UsbConstants.USB_CLASS_CDC_DATA || c == UsbConstants.USB_CLASS_VENDOR_SPEC)
                    && findBulkIn(intf) != null) {
                return intf;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkIn(UsbInterface intf) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                return ep;
            }
        }
        return null;
    }

    @Override
    public boolean open() {
        dataInterface = findDataInterface(device);
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        inEndpoint = findBulkIn(dataInterface);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = intf.getId();
                connection.claimInterface(intf, true);
            }
        }
        request = new UsbRequest();
        if (!request.initialize(connection, inEndpoint)) {
            connection.releaseInterface(dataInterface);
            return false;
        }
        setLineCoding();
        return true;
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    @Override
    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    /** CDC SET_LINE_CODING: rate (4 bytes LE), stop bits (0 = 1 bit), parity (0 = none), 8 data bits. */
    private void setLineCoding() {
        if (controlInterface < 0) return;
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) (stopBits == STOP_BITS_1 ? 0 : 2), (byte) parity, 8};
        connection.controlTransfer(CDC_REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface, coding, coding.length, 1000);
    }

    /** Starts the bulk IN reader thread; every chunk that arrives goes to callback until close(). */
    @Override
    public int read(final UsbReadCallback callback) {
        if (request == null || running) return -1;
        running = true;
        final int size = inEndpoint.getMaxPacketSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer buffer = ByteBuffer.allocate(size);
                while (running) {
                    buffer.clear();
                    UsbRequest current = request;
                    if (current == null || !current.queue(buffer)) break;
                    UsbRequest done = connection.requestWait();
                    if (!running) break;
                    if (done != current) continue;
                    int n = buffer.position();
                    if (n > 0) callback.onReceivedData(Arrays.copyOf(buffer.array(), n));
                }
                running = false;
            }
        }, "UsbSerialRead").start();
        return 0;
    }

    @Override
    public void close() {
        running = false;
        if (request != null) {
            request.cancel();
            request.close();
            request = null;
        }
        if (dataInterface != null) connection.releaseInterface(dataInterface);
    }
}
