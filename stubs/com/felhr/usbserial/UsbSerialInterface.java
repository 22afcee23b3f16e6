// Stand-in for felHR85 UsbSerial's UsbSerialInterface (com.felhr.usbserial), written from
// BfaDeviceController's calls: the line settings and the read callback.
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int PARITY_NONE = 0;
    int STOP_BITS_1 = 1;

    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }

    boolean open();

    void close();

    void setBaudRate(int baudRate);

    void setParity(int parity);

    void setStopBits(int stopBits);

    int read(UsbReadCallback callback);
}
