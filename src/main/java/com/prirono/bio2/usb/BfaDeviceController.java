/*
 * Connects to a USB serial sensor and turns its byte stream into Bundles of readings for a
 * ConnectionListener. Opening runs on a background thread that finds a supported device, asks for
 * permission when needed and retries. A broadcast receiver reacts to attach, detach and permission
 * results by reopening or releasing the device. Incoming bytes are scanned for a 'BFA' marker
 * (40-byte packets, parsed and delivered at once) or an 'SVT'/'SVP' marker (20-byte packets,
 * queued and released by a separate pacing thread). The flags closing, connected and
 * openInProgress are shared by the open, read, receiver and detach threads, and close() sets
 * closing first so those paths stop.
 */
package com.prirono.bio2.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoSensorFrames;
import com.prirono.bio2.therapy.debug.BleDebugStats;
import com.prirono.bio2.utils.Logger;
import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances of this exact class register the lifecycle receiver and split the stream with
 * PicoSensorFrames; subclasses skip both and collect bytes in the 1024-byte stream buffer inside
 * processDataStream.
 */
public class BfaDeviceController {

    /**
     * Permission-result action; the request intent is addressed to this app's package, and the
     * receiver filter lists it next to the attach and detach actions.
     */
    private static final String ACTION_USB_PERMISSION = "com.prirono.bio2.USB_PERMISSION";
    /**
     * Caps openDeviceWithRetry at six passes; with the device absent each pass waits 350 ms, so
     * giving up takes about 2.1 s, and with every open failing about 3 s plus the open time.
     */
    private static final int USB_OPEN_RETRY_COUNT = 6;
    private static final long USB_OPEN_RETRY_DELAY_MS = 500L;
    private static final long USB_NOT_FOUND_RETRY_DELAY_MS = 350L;
    /**
     * Delay before rescanning after a detach, so a device that re-enumerates briefly is reopened
     * instead of being reported as detached.
     */
    private static final long USB_DETACH_DEBOUNCE_MS = 1400L;

    protected Context context;
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;
    protected final ConnectionListener connectionListener;

    protected IntentFilter lifecycleIntentFilter;
    protected BroadcastReceiver lifecycleReceiver = new ExternalLifecycleReceiver();

    protected boolean permissionGranted = false;
    /**
     * openInProgress and connected together make openDevice a no-op while an open runs or has
     * succeeded; closing is raised by close() and checked by the retry loop, the read callback and
     * the receiver so work stops after shutdown.
     */
    protected volatile boolean openInProgress = false;
    protected volatile boolean connected = false;
    protected volatile boolean closing = false;

    protected UsbDeviceConnection connection;
    protected UsbSerialDevice bfaDevice;
    /**
     * Collection buffer used only by subclasses; m_streamBufferEndPos counts the valid bytes at
     * its front.
     */
    private byte[] m_streamBuffer = new byte[1024];
    /**
     * Splits the stream for instances of this exact class; each complete frame is parsed on its
     * own.
     */
    private final PicoSensorFrames usbFrames = new PicoSensorFrames();
    private int m_streamBufferEndPos = 0;
    private boolean lifecycleReceiverRegistered = false;
    private final BleDebugStats m_bleDebugStats = BleDebugStats.getInstance();

    /**
     * Passed as the start index to both marker scans; every assignment in this class sets it to
     * -1, so scans begin at index 0.
     */
    private int bfaEmptyPointer = -1;

    private int bfaPacketStart = -1; // start index of the packet being parsed, -1 if none

    /**
     * Length of a BFA packet, counted from the 'B' of its marker.
     */
    public final static int PACKET_SIZE_IN_BYTES = 40;

    /**
     * Length of an SVT/SVP packet, counted from its 'S'.
     */
    public final static int PACKET_SIZE_IN_BYTES_V2 = 20;
    /**
     * Pacing thread for SVT/SVP samples; it loops while m_bSvtThreadRunning is true and this field
     * still refers to it, so clearing the flag or nulling the field stops it.
     */
    volatile Thread m_svt60Processor = null;
    volatile boolean m_bSvtThreadRunning = false;
    /**
     * Filled by readSvtData and drained by the pacing thread; every access locks the list itself.
     */
    List<Bundle> m_pktBuffer = new LinkedList<>();

    /**
     * Byte offsets of 16-bit little-endian fields in BFA layout version 0 or 1; the GSR offsets
     * are reused by both SVT/SVP layouts.
     */
    private static final int GSR_LOW_BYTE_IDX  = 12;
    private static final int GSR_HIGH_BYTE_IDX = 13;

    private static final int BVP_LOW_BYTE_IDX  = 8;
    private static final int BVP_HIGH_BYTE_IDX = 9;

    private static final int TEMP_LOW_BYTE_IDX  = 16;
    private static final int TEMP_HIGH_BYTE_IDX = 17;

    private static final int RESP_LOW_BYTE_IDX  = 20;
    private static final int RESP_HIGH_BYTE_IDX = 21;

    private static final int RESP2_LOW_BYTE_IDX  = 25;
    private static final int RESP2_HIGH_BYTE_IDX = 26;

    private static final int PRESSURE_LOW_BYTE_IDX  = 32;
    private static final int PRESSURE_HIGH_BYTE_IDX = 33;

    private static final int BPHEG_LOW_BYTE_IDX  = 30;
    private static final int BPHEG_HIGH_BYTE_IDX = 31;


    /**
     * Bundle keys for onDataReceived2; which keys are present depends on packet type and layout.
     */
    public static final String DATA_BVP        = "bfa_data_bvp";
    public static final String DATA_GSR        = "bfa_data_gsr";
    public static final String DATA_TEMP       = "bfa_data_temp";
    public static final String DATA_RES        = "bfa_data_res";
    public static final String DATA_CO2        = "bfa_data_co2";
    public static final String DATA_RESP       = "bfa_data_resp";
    public static final String DATA_RESP2       = "bfa_data_resp2";
    public static final String DATA_BPHEG      = "bfa_data_bpheg";
    public static final String DATA_PRESSURE   = "bfa_data_pressure";
    public static final String DATA_PRESSURE2   = "bfa_data_pressure2";
    public static final String DATA_PRESSURE3   = "bfa_data_pressure3";
    public static final String DATA_RES2        = "bfa_data_res2";
    public static final String DATA_SENSOR_SERIAL = "bfa_sensor_serial";
    public static final String DATA_SENSOR_CHIP = "bfa_sensor_chip";
    public static final String DATA_TIME       = "bfa_data_time";

    /**
     * Callbacks arrive on several threads: the open thread, the USB read callback, the SVT pacing
     * thread, the detach thread and the broadcast receiver.
     */
    public interface ConnectionListener {
        void onConnected();
        void onAttached();
        void onDetached();

        default void onPermissionRequested() {}
        /**
         * Receives one Bundle per sample, on the read thread for BFA packets and on the pacing
         * thread for SVT/SVP samples.
         */
        void onDataReceived2(Bundle data);
        void onPermissionDenied();
        /**
         * Called when the retry loop ends without opening, unless closing was set.
         */
        void onNoData();

    }


    /**
     * Always builds the filter for attach, detach and permission actions, but only registers the
     * receiver and looks up a device when not simulating and the runtime class is exactly this
     * one; subclasses get neither here.
     */
    public BfaDeviceController(Context ctx, ConnectionListener connectionListener) {

        this.context = ctx;
        this.connectionListener = connectionListener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        lifecycleIntentFilter = new IntentFilter();
        lifecycleIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        lifecycleIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        lifecycleIntentFilter.addAction(ACTION_USB_PERMISSION);

        if (!G.simulating && getClass().equals(BfaDeviceController.class)) {
            registerReceiver(ctx);
            usbDevice = findBfaDevice();
        }
    }

    /**
     * Usable without an instance: true when any attached device is supported by the serial
     * library, logging the first such device; false when the USB service is unavailable.
     */
    public static boolean isBfaDeviceConnected(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (isBfaDevice(device)) {
                Logger.logDevice(device);
                return true;
            }
        }
        return false;
    }


    /**
     * Returns at once if an open is running or already succeeded. Clearing closing lets a
     * controller reopen after close(), though the receiver stays unregistered until
     * registerReceiver is called again.
     */
    public void openDevice() {


        if (openInProgress || connected) {
            return;
        }

        openInProgress = true;
        closing = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    openDeviceWithRetry();
                }finally{
                    // On success openCurrentDevice already cleared the flag; after a failure or a
                    // permission request it must drop here, or the openDevice call from the
                    // permission broadcast would be ignored.
                    if(!connected) {
                        openInProgress = false;
                    }
                }
            }
        }, "PriroNoUsbOpen").start();
    }

    /**
     * Each pass rescans because the device may have re-enumerated. A missing permission ends the
     * loop after the request, and the receiver's permission broadcast later calls openDevice
     * again.
     */
    private void openDeviceWithRetry() {


        for (int attempt = 0; attempt < USB_OPEN_RETRY_COUNT && !closing; attempt++) {

            usbDevice = findBfaDevice();

            if (usbDevice == null) {
                sleepQuietly(USB_NOT_FOUND_RETRY_DELAY_MS);
                continue;
            }

            if (!usbManager.hasPermission(usbDevice)) {
                permissionGranted = false;
                connectionListener.onPermissionRequested();

                // The request code is the device id and FLAG_UPDATE_CURRENT refreshes an existing
                // PendingIntent for that id; FLAG_MUTABLE lets the system add the device and grant
                // result as extras.
                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                usbManager.requestPermission(
                    usbDevice,
                    PendingIntent.getBroadcast(
                        context,
                        usbDevice.getDeviceId(),
                        permissionIntent,
                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    )
                );
                // No onNoData here: the outcome now comes from the permission broadcast.
                return;
            }

            permissionGranted = true;

            if (openCurrentDevice()) {
                return;
            }

            // Reached only when permission is held but opening failed.
            sleepQuietly(USB_OPEN_RETRY_DELAY_MS);
        }

        Log.e("BfaDeviceController", "Failed to open USB device after retries");
        // A loop ended by close() is not reported as missing data.
        if (!closing) {
            connectionListener.onNoData();
        }
    }

    /**
     * Synchronized with closeSerialOnly and processDataStream so a reopen cannot interleave with
     * parsing or teardown. The old serial handle is closed and parser state cleared first, so
     * leftover bytes from a previous session cannot join new packets.
     */
    private synchronized boolean openCurrentDevice() {

        if(closing){
            return false;
        }

        closeSerialOnly();

        resetStreamState();
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }

        bfaDevice = UsbSerialDevice.createUsbSerialDevice(usbDevice, connection);
        if (bfaDevice == null || !bfaDevice.open()) {
            closeSerialOnly();
            return false;
        }

        // 115200 baud, no parity, one stop bit; data bits stay at the library default.
        bfaDevice.setBaudRate(115200);
        bfaDevice.setParity(UsbSerialInterface.PARITY_NONE);
        bfaDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);



        bfaDevice.read(new UsbSerialInterface.UsbReadCallback() {
            @Override
            public void onReceivedData(byte[] arg) {
                // Chunks that arrive after close() began are dropped without parsing.
                if (!closing) {

                    processDataStream(arg);
                }
            }
        });

        // connected is set before onConnected, so a listener calling isRunning or openDevice sees
        // the open as finished.
        connected = true;
        openInProgress = false;
        connectionListener.onConnected();
        return true;
    }

    /**
     * Sets closing before releasing handles so the retry loop, read callback and pending
     * broadcasts stop first; unregistering means attach events no longer reopen the device.
     */
    public void close() {


        closing = true;
        connected = false;
        openInProgress = false;

        unregisterReceiver();

        closeSerialOnly();
    }

    /**
     * Releases the serial device and connection without touching closing or the receiver, so both
     * reopening and detach use it. Close errors are logged and the fields are nulled anyway, and
     * the pacing thread is stopped by clearing its flag and reference.
     */
    private synchronized void closeSerialOnly(){

        connected = false;
        m_bSvtThreadRunning = false;
        m_svt60Processor = null;

        if (bfaDevice != null) {
            try {
                bfaDevice.close();
            } catch (Exception ex) {
                Log.e("BfaDeviceController", "Error closing USB serial device", ex);
            }
            bfaDevice = null;
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {
                Log.e("BfaDeviceController", "Error closing USB connection", ex);
            }
            connection = null;
        }
    }
    /**
     * True while an open attempt runs or the device is connected; false while waiting for a
     * permission answer.
     */
    public boolean isRunning() {
        return connected || openInProgress;
    }

    /**
     * Clears both framing paths and the queued SVT samples; the queue is locked because the pacing
     * thread may be reading it.
     */
    private void resetStreamState() {
        usbFrames.reset();
        Arrays.fill(m_streamBuffer, (byte) 0);
        m_streamBufferEndPos = 0;
        bfaPacketStart = -1;
        bfaEmptyPointer = -1;
        synchronized (m_pktBuffer) {
            m_pktBuffer.clear();
        }
    }

    /**
     * Restores the interrupt flag instead of swallowing it, so the calling thread can still see
     * the interrupt.
     */
    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }



    /**
     * A flag prevents double registration. From Android 13 the receiver is registered with
     * RECEIVER_NOT_EXPORTED, so only system and same-app broadcasts reach it.
     */
    public void registerReceiver(Context context) {
        if (!lifecycleReceiverRegistered) {
            lifecycleReceiverRegistered = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                context.registerReceiver(lifecycleReceiver, lifecycleIntentFilter, Context.RECEIVER_NOT_EXPORTED);
            }else{
                context.registerReceiver(lifecycleReceiver, lifecycleIntentFilter);
            }
        }
    }

    /**
     * Calls after the first are no-ops, so close() cannot unregister twice.
     */
    public void unregisterReceiver() {
        if (lifecycleReceiverRegistered) {
            lifecycleReceiverRegistered = false;
            context.unregisterReceiver(lifecycleReceiver);
        }
    }


    /**
     * Runs on the serial read thread. Instances of this exact class let PicoSensorFrames split the
     * stream and parse each frame alone with parser state reset; subclasses append to
     * m_streamBuffer and parse as many packets as it holds.
     */
    protected synchronized void processDataStream(byte[] arg) {

        m_bleDebugStats.recordNotification(arg.length);
        
        if (getClass().equals(BfaDeviceController.class)) {
            usbFrames.append(arg, frame -> {
                bfaPacketStart = -1;
                bfaEmptyPointer = -1;
                readBfaData(frame, frame.length);
            });
            return;
        }

        // A chunk that would not fit discards the whole buffer and any partial packet instead of
        // growing it; e.g. with 1000 bytes held, a 30-byte chunk resets the buffer and lands at
        // index 0.
        if (m_streamBufferEndPos + arg.length > m_streamBuffer.length) {
            Arrays.fill(m_streamBuffer, (byte) 0);
            m_streamBufferEndPos = 0;
            bfaPacketStart = -1;
            bfaEmptyPointer = -1;
        }

        System.arraycopy(arg, 0, m_streamBuffer, m_streamBufferEndPos, arg.length);
        m_streamBufferEndPos += arg.length;

        // readBfaData returns the index just past the consumed packet, or 0. Bytes before it,
        // including junk ahead of the marker, are shifted out; e.g. 50 bytes with a BFA packet at
        // 5 return 45, the 5 remaining bytes move to the front, the end becomes 5 and bytes 5 to
        // 49 are zeroed.
        while (true) {
            int processed = readBfaData(m_streamBuffer, m_streamBufferEndPos);
            // On 0 nothing is shifted, so a remembered bfaPacketStart still points at the same
            // bytes when more data arrives.
            if (processed <= 0) {
                return;
            }

            System.arraycopy(m_streamBuffer, processed, m_streamBuffer, 0, m_streamBufferEndPos - processed);
            int oldEndPos = m_streamBufferEndPos;
            m_streamBufferEndPos -= processed;
            Arrays.fill(m_streamBuffer, m_streamBufferEndPos, oldEndPos, (byte) 0);
        }
    }

    /**
     * Parses one 20-byte packet at bfaPacketStart into one or two samples and queues them for the
     * pacing thread instead of delivering them. Returns 0 while the packet is incomplete, keeping
     * bfaPacketStart, and otherwise the index after the packet.
     */
    private int readSvtData(byte[] data, int dataLen) {


        if (dataLen < PACKET_SIZE_IN_BYTES_V2)
            return 0;

        // Set even when the packet is still incomplete, which keeps an existing pacing thread
        // running and lets a new one start below.
        m_bSvtThreadRunning = true;
        // wait until a full packet is buffered after the start marker
        if (dataLen - bfaPacketStart < PACKET_SIZE_IN_BYTES_V2)
            return 0;

        // Created once and reused; closeSerialOnly and BFA parsing null this field, so the next
        // SVT packet starts a fresh thread.
        if (m_svt60Processor == null) {
            m_svt60Processor = new Thread() {

                @Override
                public void run() {
                    while (m_bSvtThreadRunning && m_svt60Processor == this) {
                        try {
                            long t1 = Calendar.getInstance().getTimeInMillis();
                            Bundle dataPkt = null;
                            synchronized (m_pktBuffer) {
                                // Samples are released only while more than 30 are queued, so
                                // about 30 stay held and the last ones wait until more data
                                // arrives.
                                if (m_pktBuffer.size() > 30) {
                                    dataPkt = m_pktBuffer.get(0);
                                    m_pktBuffer.remove(0);
                                }
                            }
                            if (dataPkt != null) {
                                // The timestamp is the release time, not the arrival time.
                                dataPkt.putLong(DATA_TIME, t1);
                                connectionListener.onDataReceived2(dataPkt);
                            }

                            long t2 = Calendar.getInstance().getTimeInMillis();
                            // When a pass took under 16 ms the thread sleeps 5 ms; e.g. 2 ms gives
                            // waitTime 14 and a 5 ms sleep, while 16 ms or more skips the sleep.
                            long waitTime = 16 - (t2 - t1);
                            if (waitTime > 0 && waitTime <= 16)
                                Thread.sleep(5, 0);

                        } catch (Exception e) {
                            // Errors, including an interrupt during the sleep, are logged and the
                            // loop goes on while its run conditions hold.
                            Log.e("BfaDeviceController", "readSvtData:" + e);
                        }
                    }
                }
            };
            m_svt60Processor.start();
        }

        byte[] pkt = new byte[PACKET_SIZE_IN_BYTES_V2];
        System.arraycopy(data, bfaPacketStart, pkt, 0, PACKET_SIZE_IN_BYTES_V2);

        // Byte 2 is the third marker character: 0x50 is 'P' (SVP) and 0x54 is 'T' (SVT). Other
        // values queue nothing, but the packet is still consumed.
        if (pkt[2] == (byte) 0x50)
        {
            // Fields are unsigned 16-bit little-endian; e.g. bytes 0x34, 0x12 give 0x1234 = 4660.
            // An SVP packet carries two ECG/GSR pairs, stored under the BVP and GSR keys.
            int ecg = (pkt[4] & 0xFF) | ((pkt[5] & 0xFF) << 8);
            int ecg2 = (pkt[8] & 0xFF) | ((pkt[9] & 0xFF) << 8);
            int gsr = (pkt[GSR_LOW_BYTE_IDX]  & 0xFF) | ((pkt[GSR_HIGH_BYTE_IDX] & 0xFF) << 8);
            int gsr2 = (pkt[16] & 0xFF) | ((pkt[17] & 0xFF) << 8);


            Bundle dataPkt = new Bundle(3);
            dataPkt.putInt(DATA_BVP, ecg);
            dataPkt.putInt(DATA_GSR, gsr);
            synchronized (m_pktBuffer) {
                m_pktBuffer.add(dataPkt);
            }

            // the second sample is queued only when byte 3 is even
            if (pkt[3] % 2 == 0) {
                // The parity test also works for negative bytes: -3 % 2 is -1, so only even values
                // reach here.
                try {
                    dataPkt = new Bundle(3);
                    dataPkt.putInt(DATA_BVP, ecg2);
                    dataPkt.putInt(DATA_GSR, gsr2);
                    synchronized (m_pktBuffer) {
                        // Above 2000 queued samples the whole queue is dropped before adding,
                        // bounding memory when the pacing thread falls behind.
                        if (m_pktBuffer.size() > 2000) {
                            Log.e("BfaDeviceController", "Read data queue is almost full, drop data!!!");
                            m_pktBuffer.clear();
                        }
                        m_pktBuffer.add(dataPkt);
                    }
                } catch (Exception e) {
                }
            }

        } else if (pkt[2] == (byte) 0x54) {

            // SVT packets add temperature at bytes 14-15 and respiration at 16-17; the second
            // sample repeats GSR, temperature and respiration with the second ECG value.
            int ecg = (pkt[4] & 0xFF) | ((pkt[5] & 0xFF) << 8);
            int ecg2 = (pkt[8] & 0xFF) | ((pkt[9] & 0xFF) << 8);
            int gsr = (pkt[GSR_LOW_BYTE_IDX]  & 0xFF) | ((pkt[GSR_HIGH_BYTE_IDX] & 0xFF) << 8);
            int temp = (pkt[14] & 0xFF) | ((pkt[15] & 0xFF) << 8);
            int resp = (pkt[16] & 0xFF) | ((pkt[17] & 0xFF) << 8);


            Bundle dataPkt = new Bundle(4);
            dataPkt.putInt(DATA_BVP, ecg);
            dataPkt.putInt(DATA_GSR, gsr);
            dataPkt.putInt(DATA_TEMP, temp);
            dataPkt.putInt(DATA_RESP, resp);
            synchronized (m_pktBuffer) {
                m_pktBuffer.add(dataPkt);
            }


            // the second sample is queued only when byte 3 is even
            if (pkt[3] % 2 == 0) {
                try {
                    dataPkt = new Bundle(4);
                    dataPkt.putInt(DATA_BVP, ecg2);
                    dataPkt.putInt(DATA_GSR, gsr);
                    dataPkt.putInt(DATA_TEMP, temp);
                    dataPkt.putInt(DATA_RESP, resp);
                    synchronized (m_pktBuffer) {
                        m_pktBuffer.add(dataPkt);
                    }
                } catch (Exception e) {
                }
            }
        }

        // Pointers are reset so the next call searches for a new marker.
        int nextPacketStart = bfaPacketStart + PACKET_SIZE_IN_BYTES_V2;
        m_bleDebugStats.recordParsed20Packet();
        bfaEmptyPointer = -1;   //reset
        bfaPacketStart = -1;    //reset

        return nextPacketStart;
    }

    /**
     * Returns 0 when fewer than 20 bytes are held, no marker is found or the packet is incomplete,
     * and otherwise the index just past the consumed packet. A remembered bfaPacketStart skips the
     * search, and a start on 'S' goes to readSvtData. A complete BFA packet is parsed and
     * delivered on the calling thread.
     */
    private int readBfaData(byte[] data, int dataLen) {

        if (dataLen < PACKET_SIZE_IN_BYTES_V2)
            return 0;
        else if (bfaPacketStart < 0)
        {
            // BFA markers are tried first, so a 'BFA' anywhere in the data wins over an earlier
            // SVT/SVP marker.
            bfaPacketStart = searchBfaPacketStart(data, bfaEmptyPointer, dataLen);
            if (bfaPacketStart < 0) {

                bfaPacketStart = searchSvtPacketStart(data, bfaEmptyPointer, dataLen);
                if (bfaPacketStart < 0) {
                    //not found
                    return 0;
                }
                else {
                    return readSvtData(data, dataLen);
                }
            }
        }
        if (data[bfaPacketStart] == 'S')
            return readSvtData(data, dataLen);
        // A BFA packet needs 40 bytes from its marker, more than the 20-byte minimum checked
        // above; e.g. a marker at 10 with 45 bytes held waits until 50 are held.
        if (dataLen - bfaPacketStart < PACKET_SIZE_IN_BYTES)
            return 0;

        // A complete BFA packet stops the SVT pacing thread; samples still queued stay in
        // m_pktBuffer until a reset or the next SVT thread releases them.
        m_bSvtThreadRunning = false;
        m_svt60Processor = null;

        byte[] pkt = new byte[PACKET_SIZE_IN_BYTES];
        System.arraycopy(data, bfaPacketStart, pkt, 0, PACKET_SIZE_IN_BYTES);

        Bundle dataPkt;

        byte version = pkt[7]; // selects the packet layout
        // Version 0 or 1 selects the layout with the named byte offsets; any other value selects
        // the packed layout at bytes 8 to 31.
        final int kConstantPressureSignal = 0x0;
        final int kExhaleAtFullTiltSignal = 0x1;

        //get the serial of reader
        G.bfa_reader_serial_no = (pkt[4] & 0xFF) | ((pkt[3] & 0xFF) << 8);

        // The reader serial set above is big-endian, unlike the data fields: byte 3 is high and
        // byte 4 low, e.g. 0x01, 0x02 give 258. It is stored globally and copied into each Bundle.
        int bvp;
        int gsr;
        int pressure;
        int pressure2;
        int pressure3;
        // Fields missing from a layout keep 0 here; the version 0/1 branch never puts res, res2 or
        // co2 into the Bundle.
        int resp2   = 0;
        int bpheg   = 0;
        int res = 0;
        int res2 = 0;
        int co2 = 0;


        if (version == kConstantPressureSignal || version == kExhaleAtFullTiltSignal) {
            bvp = (pkt[BVP_LOW_BYTE_IDX]  & 0xFF) | ((pkt[BVP_HIGH_BYTE_IDX] & 0xFF) << 8);
            gsr = (pkt[GSR_LOW_BYTE_IDX]  & 0xFF) | ((pkt[GSR_HIGH_BYTE_IDX] & 0xFF) << 8);
            int temp = (pkt[TEMP_LOW_BYTE_IDX]  & 0xFF) | ((pkt[TEMP_HIGH_BYTE_IDX] & 0xFF) << 8);
            int resp = (pkt[RESP_LOW_BYTE_IDX]  & 0xFF) | ((pkt[RESP_HIGH_BYTE_IDX] & 0xFF) << 8);
            resp2   = (pkt[RESP2_LOW_BYTE_IDX]  & 0xFF) | ((pkt[RESP2_HIGH_BYTE_IDX] & 0xFF) << 8);
            bpheg   = (pkt[BPHEG_LOW_BYTE_IDX]  & 0xFF) | ((pkt[BPHEG_HIGH_BYTE_IDX] & 0xFF) << 8);

            pressure = (pkt[PRESSURE_LOW_BYTE_IDX]  & 0xFF) | ((pkt[PRESSURE_HIGH_BYTE_IDX] & 0xFF) << 8);
            // In this layout all three pressure keys carry the same bytes 32-33.
            pressure2 = (pkt[PRESSURE_LOW_BYTE_IDX]  & 0xFF) | ((pkt[PRESSURE_HIGH_BYTE_IDX] & 0xFF) << 8);
            pressure3 = (pkt[PRESSURE_LOW_BYTE_IDX]  & 0xFF) | ((pkt[PRESSURE_HIGH_BYTE_IDX] & 0xFF) << 8);

            //get chip id
            System.arraycopy(pkt, 34, G.bfa_chip_id, 0, 6);

            // Chip id bytes 34 to 39 go into the shared G.bfa_chip_id; the Bundle gets a clone so
            // a later packet overwriting the global array cannot change a Bundle already
            // delivered.
            dataPkt = new Bundle(8);
            dataPkt.putInt(DATA_SENSOR_SERIAL, G.bfa_reader_serial_no);
            dataPkt.putByteArray(DATA_SENSOR_CHIP, G.bfa_chip_id.clone() );
            dataPkt.putInt(DATA_BVP, bvp);
            dataPkt.putInt(DATA_GSR, gsr);
            dataPkt.putInt(DATA_TEMP, temp);
            dataPkt.putInt(DATA_RESP, resp);
            dataPkt.putInt(DATA_RESP2, resp2);
            dataPkt.putInt(DATA_BPHEG, bpheg);
            dataPkt.putInt(DATA_PRESSURE, pressure);
            dataPkt.putInt(DATA_PRESSURE2, pressure2);
            dataPkt.putInt(DATA_PRESSURE3, pressure3);
        } else {
            // Packed layout: twelve consecutive 16-bit little-endian fields from byte 8 through
            // byte 31.
            bvp = (pkt[8] & 0xFF) | ((pkt[9] & 0xFF) << 8);
            gsr = (pkt[10] & 0xFF) | ((pkt[11] & 0xFF) << 8);
            int temp = (pkt[12] & 0xFF) | ((pkt[13] & 0xFF) << 8);
            int resp = (pkt[14] & 0xFF) | ((pkt[15] & 0xFF) << 8);
            resp2   = (pkt[16] & 0xFF) | ((pkt[17] & 0xFF) << 8);
            bpheg   = (pkt[18] & 0xFF) | ((pkt[19] & 0xFF) << 8);

            pressure = (pkt[20] & 0xFF) | ((pkt[21] & 0xFF) << 8);
            pressure2 = (pkt[22] & 0xFF) | ((pkt[23] & 0xFF) << 8);
            pressure3 = (pkt[24] & 0xFF) | ((pkt[25] & 0xFF) << 8);
            res = (pkt[26] & 0xFF) | ((pkt[27] & 0xFF) << 8);
            res2 = (pkt[28] & 0xFF) | ((pkt[29] & 0xFF) << 8);
            co2 = (pkt[30] & 0xFF) | ((pkt[31] & 0xFF) << 8);

            //get chip id
            System.arraycopy(pkt, 34, G.bfa_chip_id, 0, 6);

            dataPkt = new Bundle(14);
            dataPkt.putInt(DATA_SENSOR_SERIAL, G.bfa_reader_serial_no);
            dataPkt.putByteArray(DATA_SENSOR_CHIP, G.bfa_chip_id.clone() );
            dataPkt.putInt(DATA_BVP, bvp);
            dataPkt.putInt(DATA_GSR, gsr);
            dataPkt.putInt(DATA_TEMP, temp);
            dataPkt.putInt(DATA_RESP, resp);
            dataPkt.putInt(DATA_RESP2, resp2);
            dataPkt.putInt(DATA_BPHEG, bpheg);
            dataPkt.putInt(DATA_PRESSURE, pressure);
            dataPkt.putInt(DATA_PRESSURE2, pressure2);
            dataPkt.putInt(DATA_PRESSURE3, pressure3);

            dataPkt.putInt(DATA_RES, res);
            dataPkt.putInt(DATA_RES2, res2);
            dataPkt.putInt(DATA_CO2, co2);
        }

        // BFA samples are timestamped at parse time and delivered synchronously, so a slow
        // listener delays parsing of the following packets.
        dataPkt.putLong(DATA_TIME, Calendar.getInstance().getTimeInMillis());
        connectionListener.onDataReceived2(dataPkt);

        // For a frame parsed alone the return value is unused; in the buffered path it tells
        // processDataStream how much to shift out.
        int nextPacketStart = bfaPacketStart + PACKET_SIZE_IN_BYTES;
        m_bleDebugStats.recordParsed40Packet();
        bfaEmptyPointer = -1;   //reset
        bfaPacketStart = -1;    //reset

        return nextPacketStart;
    }

    /**
     * Returns the first supported serial device in the manager's list, or null when none is
     * attached; with several, the pick follows the map's iteration order.
     */
    private UsbDevice findBfaDevice() {
        Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            if (isBfaDevice(device)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Scans for 'B','F','A'; the bound dataSize - 2 keeps i + 2 inside the data, e.g. with
     * dataSize 20 the last start tried is 17, reading byte 19. Returns -1 when no marker exists.
     */
    private int searchBfaPacketStart(byte[] data, int startPointer, int dataSize) {
        if (bfaPacketStart > 0)
            return bfaPacketStart;

        int s = startPointer, e = dataSize - 2;

        if (s < 0)
            s = 0;
        for (int i = s; i < e; i++)
            if (data[i] == 'B' && data[i + 1] == 'F' && data[i + 2] == 'A')
                return i;

        return -1;
    }

    /**
     * Same scan for 'S','V' followed by 'T' or 'P', the two forms readSvtData tells apart by byte
     * 2.
     */
    private int searchSvtPacketStart(byte[] data, int startPointer, int dataSize) {
        if (bfaPacketStart > 0)
            return bfaPacketStart;

        int s = startPointer, e = dataSize - 2;

        if (s < 0)
            s = 0;
        for (int i = s; i < e; i++)
            if (data[i] == 'S' && data[i + 1] == 'V' && (data[i + 2] == 'T' || data[i + 2] == 'P'))
                return i;

        return -1;
    }

    /**
     * Runs on the main thread since it is registered without a handler; attach and permission
     * results call openDevice, whose guard drops duplicate opens.
     */
    private class ExternalLifecycleReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every handled action needs the device extra; without it the broadcast is ignored.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (device == null) {
                return;
            }

            switch (intent.getAction()) {

                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    // Any supported serial device becomes the current device on attach, replacing
                    // a previous one.
                    if (isBfaDevice(device) && connectionListener != null) {
                        usbDevice = device;
                        permissionGranted = usbManager.hasPermission(usbDevice);
                        connectionListener.onAttached();

                        openDevice();
                    }
                    break;

                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    // Only the current device's detach is handled, matched by device id.
                    if (usbDevice != null && usbDevice.getDeviceId() == device.getDeviceId()) {
                        handleDetached(device);
                    }
                    break;

                case ACTION_USB_PERMISSION:
                    // Results for another device, or arriving after close(), are ignored.
                    if (usbDevice != null && usbDevice.getDeviceId() == device.getDeviceId() && !closing) {

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                            permissionGranted = true;

                            openDevice();

                        } else {

                            connectionListener.onPermissionDenied();
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Waits 1400 ms on its own thread so the receiver returns at once, then rescans: a
         * supported device found again becomes current and is reopened unless connected or
         * closing; otherwise the serial handles are released and onDetached fires.
         */
        private void handleDetached(UsbDevice device) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    sleepQuietly(USB_DETACH_DEBOUNCE_MS);


                    UsbDevice foundDevice = findBfaDevice();
                    if (foundDevice != null) {
                        usbDevice = foundDevice;
                        if(!connected && !closing){

                            openDevice();
                        }
                    } else {
                        connected = false;
                        closeSerialOnly();

                        if (connectionListener != null) {
                            connectionListener.onDetached();
                        }
                    }
                }
            }, "PriroNoUsbDetachDebounce").start();
        }
    }


    /**
     * Accepts any device the serial library reports as supported, so any USB serial adapter of a
     * supported type is treated as the sensor.
     */
    private static boolean isBfaDevice(UsbDevice device) {
        if(device == null){
            return false;
        }

        if (UsbSerialDevice.isSupported(device)) {
            return true;
        }

        return false;
    }

}
