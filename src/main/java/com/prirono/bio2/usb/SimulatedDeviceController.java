/*
 * Stands in for a device controller by replaying a recorded byte stream from an app asset.
 * openDevice starts an AsyncTask that loads the whole asset, cuts it into PACKET_SIZE_IN_BYTES
 * packets and publishes them on a fixed schedule. Each packet reaches processDataStream on the
 * main thread through onProgressUpdate. onConnected is reported as soon as the task is scheduled,
 * and onNoData when the task finishes without being cancelled. close cancels the task before
 * delegating to the base class.
 */
package com.prirono.bio2.usb;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class SimulatedDeviceController extends BfaDeviceController {
    private static final String DEMO_ASSET_PATH = "demo_com5.bin";
    /**
     * 16,666,000 ns is about 16.67 ms between packets, roughly 60 packets per second.
     */
    private static final long PACKET_INTERVAL_NANOS = 16666000L;
    private static final String TAG = SimulatedDeviceController.class.getCanonicalName();
    private final Context context;
    private AsyncTask<Void, byte[], Void> m_bkTask = null;

    public SimulatedDeviceController(Context context, ConnectionListener connectionListener) {
        super(context, connectionListener);
        this.context = context;
    }

    @Override
    public void openDevice() {
        this.m_bkTask = new AsyncTask<Void, byte[], Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                byte[] assetBytes;
                int length;
                try {
                    try (InputStream inputStream = SimulatedDeviceController.this.context.getAssets().open(DEMO_ASSET_PATH)) {
                        length = inputStream.available();
                        assetBytes = new byte[length];
                        int offset = 0;
                        // Loops because read may return fewer bytes than asked for; it stops when
                        // the buffer is full or the stream ends.
                        while (offset < length) {
                            int bytesRead = inputStream.read(assetBytes, offset, length - offset);
                            if (bytesRead < 0) {
                                break;
                            }
                            offset += bytesRead;
                        }
                    }
                } catch (IOException ex) {
                    Log.d(SimulatedDeviceController.TAG, "Error reading file from assets", ex);
                    return null;
                }
                if (length < PACKET_SIZE_IN_BYTES) {
                    Log.d(SimulatedDeviceController.TAG, "Demo asset is empty or shorter than one packet");
                    return null;
                }
                long startTime = System.nanoTime();
                int sequenceNumber = 0;
                int dataIndex = 0;
                // Replay the asset in 40-byte packets at a fixed rate
                while (!isCancelled()) {
                    int nextIndex = dataIndex + PACKET_SIZE_IN_BYTES;
                    // A trailing piece shorter than one packet is never sent, and reaching it ends
                    // the replay.
                    if (nextIndex > length) {
                        break;
                    }
                    // Deadlines come from the start time rather than the previous packet, so late
                    // wakeups do not add up, and a late packet gets a negative waitTime and is
                    // sent at once. For example, sequenceNumber 3 targets start + 49,998,000 ns;
                    // at start + 47,498,000 ns, waitTime is 2,500,000, which gives sleep(2,
                    // 500000).
                    long waitTime = ((sequenceNumber * SimulatedDeviceController.PACKET_INTERVAL_NANOS) + startTime) - System.nanoTime();
                    if (waitTime > 0L) {
                        try {
                            Thread.sleep(waitTime / 1000000L, (int) (waitTime % 1000000L));
                        } catch (InterruptedException e) {
                            return null;
                        }
                    }
                    // Each packet needs its own array because onProgressUpdate runs later on
                    // another thread, and a shared buffer could be overwritten by the next copy
                    // before it is processed.
                    byte[] buffer = new byte[PACKET_SIZE_IN_BYTES];
                    System.arraycopy(assetBytes, dataIndex, buffer, 0, PACKET_SIZE_IN_BYTES);
                    publishProgress(new byte[][]{buffer});
                    sequenceNumber++;
                    dataIndex = nextIndex;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(byte[]... values) {
                if (!isCancelled() && values != null && values.length != 0) {
                    SimulatedDeviceController.this.processDataStream(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // AsyncTask skips onPostExecute for a cancelled task, so close() never triggers
                // onNoData; reaching the end of the data, a read error or a too-short asset do.
                if (SimulatedDeviceController.this.connectionListener != null) {
                    SimulatedDeviceController.this.connectionListener.onNoData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        this.connectionListener.onConnected();
    }

    @Override
    public void close() {
        if (this.m_bkTask != null) {
            // Passing true interrupts a sleeping background thread, which then returns through the
            // InterruptedException branch.
            this.m_bkTask.cancel(true);
            this.m_bkTask = null;
        }
        super.close();
    }
}
