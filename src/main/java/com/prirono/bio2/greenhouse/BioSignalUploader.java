/*
 * Buffers readings from a BFA device, or a simulated one, into 60-sample windows and sends each
 * full window on. start() resets state, opens a SocketAsyncTask when G holds a communication IP
 * and port, and then opens the device. The device controller calls onDataReceived2, which feeds
 * updateGraph. updateGraph rescales BVP through processRawBvp and stores the other channels. At 60
 * samples it averages them down and either sends protocol messages over the socket or, with no
 * socket, posts text through UploadDataExecutor. Connection callbacks and a 5-second Timer keep
 * retrying the device, and status events go out as broadcast intents.
 */
package com.prirono.bio2.greenhouse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.prirono.bio2.core.G;
import com.prirono.bio2.model.MessageType;
import com.prirono.bio2.model.ProtocolMessage;
import com.prirono.bio2.model.SessionEventType;
import com.prirono.bio2.network.SocketAsyncTask;
import com.prirono.bio2.network.UploadDataExecutor;
import com.prirono.bio2.network.UploadRunnable;
import com.prirono.bio2.usb.BfaDeviceController;
import com.prirono.bio2.usb.SimulatedDeviceController;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BioSignalUploader implements BfaDeviceController.ConnectionListener{

    /**
     * Current controller, real or simulated; it is replaced on each successful startUsbController
     * and closed by stop().
     */
    private BfaDeviceController deviceController;

/**
 * One window of raw BVP samples, written by processRawBvp at _posInData and sent with _bvp in the
 * BVP message.
 */
private short[] _rawBvp = new short[ONE_MINUTE_DATA_LEN];
/**
 * One window of rescaled BVP values, each written in the range 2..100 by processRawBvp; slots it
 * skips keep their earlier contents.
 */
private short[] _bvp = new short[ONE_MINUTE_DATA_LEN];
private int[] _gsr = new int[ONE_MINUTE_DATA_LEN];
private int[] _resp = new int[ONE_MINUTE_DATA_LEN];
private int[] _resp2 = new int[ONE_MINUTE_DATA_LEN];
private int[] _bpheg = new int[ONE_MINUTE_DATA_LEN];
private int[] _pressure = new int[ONE_MINUTE_DATA_LEN];
private int[] _pressure2 = new int[ONE_MINUTE_DATA_LEN];
private int[] _pressure3 = new int[ONE_MINUTE_DATA_LEN];
private int[] _temp = new int[ONE_MINUTE_DATA_LEN];
/**
 * Next write index shared by every per-channel array; start() and each full window reset it to 0,
 * so it stays within 0..59.
 */
private int _posInData = 0;

/**
 * Write index into _dynRangeValues; it wraps to 0 at 180, not at the array length.
 */
private int _dynRabgePos;
/**
 * Ring of recent raw BVP samples used to find the min and max for rescaling; only indices 0..179
 * are written.
 */
private int[] _dynRangeValues = new int[301];
/**
 * Set once the ring first wraps, after which all 180 slots are scanned; only start() clears it.
 */
private boolean _dynRangeReady ;
/**
 * Offset subtracted from raw BVP; it drifts by 1 per sample toward the window minimum minus 100
 * and starts at 1400.
 */
private int _dynamicSubstructor;
/**
 * Previous raw input and previous output, which processRawBvp uses to limit the direction of each
 * output step.
 */
private int _dynamicOldRawBVP;
private int _dynamicOldBVP;
/**
 * Scale divisor; it drifts by 0.1 per sample toward (window max + 100 - offset) / 100 and starts
 * at 10.
 */
private float _dynamicDivider;

/**
 * Static, so every instance shares it; it is set to the device clock at the end of each window and
 * used for the socket timestamp.
 */
private static long lastTimeStamp;
private long startedTime;

private Runnable runnable ;
/**
 * While true, processRawBvp returns early for windows whose span is under 2.
 */
private boolean server = true;

/**
 * Starts true and is cleared by start(); while it is true, full windows are not sent over the
 * socket.
 */
private boolean _sessionStopped = true;

private SocketAsyncTask tcpSocketTask = null;
private final static int RESP2_VALUES_PER_SECOND_COUNT = 10;
private UploadDataExecutor uploadExecutor;

private final static int NO_FINGER_NOISE_LEVEL = 2;

    Context m_ctx = null;

    /**
     * Resets the rescaling state to its starting offset and divisor. It builds the transport
     * before opening the device, so the first full window already has a socket or an upload
     * executor to go to.
     */
    public void start(Context ctx) {
        m_ctx = ctx;
        startedTime = new Date().getTime();
        lastTimeStamp = startedTime;

        // Setup for dynamic range
        _dynRabgePos = 0;
        _posInData = 0;
        _dynRangeReady = false;
        _dynamicSubstructor = 1400;
        _dynamicOldRawBVP = 0;
        _dynamicOldBVP = 0;
        _dynamicDivider = 10F;

        tcpSocketTask = null;
        // A socket task is created only when both the IP and port strings are non-empty; otherwise
        // tcpSocketTask stays null and full windows take the UploadDataExecutor path.
        if (G.communication_ip != null && G.communication_ip.length() > 0
                && G.communication_port != null && G.communication_port.length() > 0) {
            tcpSocketTask = new SocketAsyncTask();
            // Runs on the shared thread pool rather than AsyncTask's serial default executor, so
            // other AsyncTasks do not queue behind it.
            tcpSocketTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        uploadExecutor = new UploadDataExecutor();

        if(tcpSocketTask != null ) tcpSocketTask.start();

        _sessionStopped = false;
        startUsbController();
    }

    /**
     * Marks the session stopped first, so a window that completes during shutdown is not sent over
     * the socket; then it cancels pending reconnects, closes the device and stops the socket.
     */
    public void stop() {

    	_sessionStopped = true;
        if(m_reconnectTimer != null) m_reconnectTimer.cancel();
        if(deviceController != null) deviceController.close();
        if(tcpSocketTask != null ) tcpSocketTask.stop();
    }

    /**
     * Broadcasts the event as an intent limited to this app's package. GreenHouseReceiver routes
     * this action, when it has no keepAlive extra, to the service's onAppEvent.
     */
    void sendEvent2Server(SessionEventType eventType, String comment){
        long tm = new Date().getTime();
        Intent eventIntent = new Intent();
        eventIntent.setAction("biosignal.GH.APP.EVT");
        eventIntent.setPackage(m_ctx.getPackageName());
        eventIntent.putExtra("eventType", eventType.getValue());
        eventIntent.putExtra("comment", comment);
        m_ctx.sendBroadcast(eventIntent);
    }

    /**
     * Called once per device sample. Each channel is written at the shared _posInData slot; when
     * slot 59 fills, the channels are averaged, the window is dispatched and the index resets.
     */
    private void updateGraph(int bvp_buffer_raw, int gsr_value, int resp_value, int resp2_value,
    		                 int bpheg_value, int pressure1_value,int  pressure2_value,int  pressure3_value, int temp_value, long clockCounter)
    {
    	    // Must run before _posInData is incremented, because it writes _rawBvp and _bvp at the
    	    // same slot.
    	    processRawBvp(bvp_buffer_raw);

    	_gsr[_posInData] = gsr_value;
    	_resp[_posInData] = resp_value;
        _resp2[_posInData] = resp2_value ;
    	_bpheg[_posInData] = bpheg_value;
        _pressure[_posInData] = pressure1_value;
        _pressure2[_posInData] = pressure2_value;
        _pressure3[_posInData] = pressure3_value;
    	_temp[_posInData] = temp_value;

        _posInData ++;
        if(_posInData == ONE_MINUTE_DATA_LEN){
            // clockCounter comes from the bundle's DATA_TIME, while startedTime comes from the
            // wall clock in start().
            lastTimeStamp = clockCounter;

            // With 60 samples per window, a count of 10 averages blocks of 6, so samples 0-5
            // become output 0. Temperature's count of 5 averages blocks of 12.
            final short []gsr_1s_comp = compressData(_gsr, GSR_VALUES_PER_SECOND_COUNT);
            final short []resp_1s_comp = compressData(_resp, RESP_VALUES_PER_SECOND_COUNT);
            final short []resp2_1s_comp = compressData(_resp2, RESP2_VALUES_PER_SECOND_COUNT);
            final short []bpheg_1s_comp = compressData(_bpheg,BPHEG_VALUES_PER_SECOND_COUNT);
            final short []pressure1_1s_comp = compressData(_pressure,PRESSURE_VALUES_PER_SECOND_COUNT);
            final short []pressure2_1s_comp = compressData(_pressure2,PRESSURE_VALUES_PER_SECOND_COUNT);
            final short []pressure3_1s_comp = compressData(_pressure3,PRESSURE_VALUES_PER_SECOND_COUNT);
            final short []temp_1s_comp = compressData(_temp, TEMP_VALUES_PER_SECOND_COUNT);


            // With a socket, all eight channels go out as protocol messages. BVP is sent at full
            // 60-sample resolution, both raw and rescaled, and the other channels are sent
            // averaged.
            if(tcpSocketTask != null){
                if(_sessionStopped == false ){
                    long tm = lastTimeStamp - startedTime;
                    tcpSocketTask.send(ProtocolMessage.createBvpMessage(_bvp, _rawBvp, tm));
                    tcpSocketTask.send(ProtocolMessage.createTgsrMessage(gsr_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createTtempMessage(temp_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createTrespMessage(resp_1s_comp, resp2_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createBphegMessage(bpheg_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createPressureMessage(pressure1_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createMessage2(MessageType.PRES2, pressure2_1s_comp, tm));
                    tcpSocketTask.send(ProtocolMessage.createMessage2(MessageType.PRES3, pressure3_1s_comp, tm));
                }

            }
            else {

                // bvp live
                int cnt = _bvp.length;
                // Without a socket, only BVP, GSR, respiration and temperature are uploaded. Each
                // rescaled BVP value becomes one character from its low byte, which holds any
                // value in the 2..100 range unchanged.
                StringBuilder sBvp = new StringBuilder();
                for(int i = 0; i< cnt; i++) {
                    sBvp.append((char) (((int) _bvp[i]) &0xFF));
                }


                // gsr live
                cnt = gsr_1s_comp.length;
                StringBuilder sGsr = new StringBuilder();
                for(int i = 0; i< cnt; i++) {
                    if (i > 0) sGsr.append(',');
                    // Each averaged value is zero-padded to five digits and comma-separated, so 42
                    // and 7 give "00042,00007".
                    sGsr.append(String.format(Locale.US, "%05d", gsr_1s_comp[i]));
                }

                // resp live
                cnt = resp_1s_comp.length;
                StringBuilder sResp = new StringBuilder();
                for(int i = 0; i< cnt; i++) {
                    if (i > 0) sResp.append(',');
                    sResp.append(String.format(Locale.US, "%05d", resp_1s_comp[i]));
                }

                // temp live
                cnt = temp_1s_comp.length;
                StringBuilder sTemp = new StringBuilder();
                for(int i = 0; i< cnt; i++) {
                    if (i > 0) sTemp.append(',');
                    sTemp.append(String.format(Locale.US, "%05d", temp_1s_comp[i]));
                }

                // The tick is the device clock minus the start time, the same offset that the
                // socket path sends as tm.
                uploadDataToServer(sBvp.toString(), sTemp.toString(), sGsr.toString(), sResp.toString(),
                                String.valueOf(clockCounter - startedTime));
            }
            // Only the index is reset; the arrays keep their old values until the next window
            // overwrites them slot by slot.
            _posInData = 0;

        }
    }

    /**
     * Schedules one startUsbController attempt 5 seconds out and replaces any pending attempt. The
     * Timer runs it on its own background thread, not on the caller's thread.
     */
    void reconnectDevice(){

        if(m_reconnectTimer != null) m_reconnectTimer.cancel();
        m_reconnectTimer = new Timer();
        m_reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startUsbController();
            }
        }, 5000);
    }

    Timer m_reconnectTimer = null;
    /**
     * Either opens a controller or arranges another try. In simulation it opens the simulator only
     * when no real BFA device is attached. With real hardware missing, it sends the not-connected
     * event once per warning cycle and reschedules, so the check repeats every 5 seconds until the
     * device appears.
     */
    private  void startUsbController(){
        // Cancelling first keeps a pending retry from opening a second controller.
        if(m_reconnectTimer != null) m_reconnectTimer.cancel();
        if(G.simulating){
            if(BfaDeviceController.isBfaDeviceConnected(m_ctx)) return;

            deviceController = new SimulatedDeviceController(m_ctx, this);
            deviceController.openDevice();
            return;
        }
        if(BfaDeviceController.isBfaDeviceConnected(m_ctx) == false ){
            if(m_bShowWarningDlg) {
                m_bShowWarningDlg = false;
                sendEvent2Server(SessionEventType.BIO_HARDWARE_NOT_CONNECTED, "Hardware not connected");
            }
            reconnectDevice();
            return;
        }
        deviceController = new BfaDeviceController(m_ctx, this);
        deviceController.openDevice();
    }

    // Averages src into outLen equal-sized blocks
    private static short [] compressData(int [] src, int outLen){

        int inLen = src.length;
        // outLen must be between 1 and src.length; a larger value makes dt 0, and the division
        // below throws ArithmeticException. Samples past outLen*dt are ignored, each mean is
        // truncated by integer division, and the short cast wraps means outside the short range.
        int dt = inLen/outLen;
        short [] dst = new short[outLen];
        int j = 0;
        for(int i = 0; i< outLen; i++){
            int scale = 0;
            for(int d = 0; d< dt; d++){
                scale += src[j]; j++;
            }
            dst[i] = (short)(scale/dt);
        }

        return dst;
    }

    /**
     * Scans indices 0..count-1. A count of 0 or 1 returns values[0], and a negative count returns
     * 0.
     */
    private static int minElement(int values[], int count){
        if(count < 0) return 0;
        int minV = values[0];
        for(int i = 1; i< count; i++){
            if(values[i] < minV) minV = values[i];
        }
        return minV;
    }
    /**
     * Same scanning rules as minElement, but returns the largest value.
     */
    private static int maxElement(int values[], int count){
        if(count < 0) return 0;
        int minV = values[0];
        for(int i = 1; i< count; i++){
            if(values[i] > minV) minV = values[i];
        }
        return minV;
    }

    /**
     * While true, the next failed hardware check sends the not-connected event once; that check
     * clears it, and onDetached sets it again.
     */
    boolean m_bShowWarningDlg = true;

    @Override
    public void onAttached() {


    }

    /**
     * Sends the event itself and then re-arms the flag, so if the device is still absent at the
     * 5-second retry, the event is sent a second time.
     */
    @Override
    public void onDetached() {
        sendEvent2Server(SessionEventType.BIO_HARDWARE_NOT_CONNECTED, "Hardware not connected");
        m_bShowWarningDlg = true;
        reconnectDevice();
    }

    /**
     * Cancelling the pending retry keeps an extra controller from being opened while this one is
     * connected.
     */
    @Override
    public void onConnected() {
        sendEvent2Server(SessionEventType.BIO_HARDWARE_CONNECTED, "Hardware connected");
        if(m_reconnectTimer != null) m_reconnectTimer.cancel();
    }

    @Override
    public void onNoData() {

    }

    @Override
    public void onDataReceived2(Bundle data) {
        // Unpacks one device sample; a missing int key reads as 0 through Bundle.getInt.
        updateGraph(data.getInt(BfaDeviceController.DATA_BVP), data.getInt(BfaDeviceController.DATA_GSR),
                data.getInt(BfaDeviceController.DATA_RESP), data.getInt(BfaDeviceController.DATA_RESP2),
                data.getInt(BfaDeviceController.DATA_BPHEG), data.getInt(BfaDeviceController.DATA_PRESSURE),
                data.getInt(BfaDeviceController.DATA_PRESSURE2), data.getInt(BfaDeviceController.DATA_PRESSURE3),
                data.getInt(BfaDeviceController.DATA_TEMP), data.getLong(BfaDeviceController.DATA_TIME));
    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * Maps a raw BVP reading onto a 2..100 scale using an offset and a divisor that slowly follow
     * the recent range. It then limits the result so its direction agrees with the raw change.
     * Adaptation starts after 120 samples; before that, the initial offset of 1400 and divisor of
     * 10 apply.
     */
    private void processRawBvp(int bvp_buffer_raw){
        // Init dyna Range
        _dynRangeValues[_dynRabgePos] = bvp_buffer_raw;
        _dynRabgePos++;
        if(_dynRabgePos >= 180) {
            _dynRangeReady = true;
            _dynRabgePos = 0;
        }
        if( _dynRangeReady || _dynRabgePos >= 120){
            // Before the first wrap, the count passed excludes the newest sample. After the 120th
            // sample, endPos is 119, so indices 0..118 are scanned.
            int endPos = _dynRabgePos-1;
            // After the first wrap, the scan covers all 180 slots, including the newest sample.
            if(_dynRangeReady) endPos = 180;
            int iMin = minElement(_dynRangeValues, endPos);
            int iMax = maxElement(_dynRangeValues, endPos);
            int totalDiff = iMax - iMin;

            // A span under 2 counts as flat. Returning here skips the adaptation and also the
            // writes to _rawBvp, _bvp and the previous-value fields, so that slot keeps its
            // earlier contents.
            if(totalDiff < 2 && server){
                return;
            }
            int iMin2 = iMin - 100;

            if(iMin2 > _dynamicSubstructor){
                _dynamicSubstructor++;
            }
            else if(iMin2 < _dynamicSubstructor){
                _dynamicSubstructor--;
            }

            // Steady-state example: a window min of 1500 and max of 2300 keep the offset at 1400
            // and the divisor at (2400 - 1400) / 100 = 10, so raw 1500 maps to 10, 1900 to 50 and
            // 2300 to 90.
            int iMax2 = iMax + 100;
            float diff = (iMax2 - _dynamicSubstructor)/100F;
            if(diff > _dynamicDivider){
                _dynamicDivider += 0.1;
            }
            else if(diff < _dynamicDivider){
                _dynamicDivider -= 0.1;
            }
        }

        // Equals (raw - offset) / divisor computed in float, truncated toward zero by the int
        // cast.
        int rawBVP = (int)((float)bvp_buffer_raw / _dynamicDivider	-	(float)_dynamicSubstructor / _dynamicDivider );
        int bvpNeu = rawBVP;

        // Step limiter: if the scaled value moved opposite to the raw reading, which can happen
        // after the offset or divisor shifts, the output moves by only 1 in the raw direction. For
        // example, raw falling with a scaled value of 51 after 50 gives 49. An unchanged raw
        // reading holds the previous output.
        if (_dynamicOldRawBVP > bvp_buffer_raw)
        {
            if (_dynamicOldBVP < rawBVP){
                bvpNeu = _dynamicOldBVP -1;
            }
        }
        else if (_dynamicOldRawBVP < bvp_buffer_raw)
        {
            if (_dynamicOldBVP > rawBVP)
            {
                bvpNeu = _dynamicOldBVP+1;
            }
        }else
        {
            bvpNeu = _dynamicOldBVP;
        }

        // Clamping keeps every written BVP value within 2..100, which fits the one-character
        // encoding in updateGraph.
        if (bvpNeu < 2){
            bvpNeu = 2;
        }
        if (bvpNeu > 100){
            bvpNeu = 100;
        }
        _dynamicOldRawBVP = bvp_buffer_raw;
        _dynamicOldBVP = bvpNeu;
        // The short cast keeps the low 16 bits, so raw readings above 32767 wrap to negative
        // values.
        _rawBvp[_posInData] = (short)bvp_buffer_raw;
        _bvp[_posInData] = (short)_dynamicOldBVP;
    }

    /**
     * UploadRunnable takes resp before temp and gsr, unlike this method's parameter order, so the
     * arguments here are matched by name.
     */
    private void uploadDataToServer(String dataBvp, String dataTemp, String dataGsr, String dataResp, String tickString){
        UploadRunnable up = new UploadRunnable(dataBvp, dataResp, dataTemp, dataGsr, tickString);
        uploadExecutor.executeTask(up);
    }

    /**
     * Averaged output lengths per 60-sample window for compressData, alongside RESP2 above; a
     * count that does not divide ONE_MINUTE_DATA_LEN drops the trailing samples.
     */
    private final static int TEMP_VALUES_PER_SECOND_COUNT = 5;
    private final static int BPHEG_VALUES_PER_SECOND_COUNT = 10;
    private final static int PRESSURE_VALUES_PER_SECOND_COUNT = 10;
    private final static int GSR_VALUES_PER_SECOND_COUNT = 10;
    private final static int RESP_VALUES_PER_SECOND_COUNT = 10;
    /**
     * Samples per window; every channel array is sized from it, and compressData's block size is
     * derived from it (60 / 10 = 6).
     */
    private final static int ONE_MINUTE_DATA_LEN = 60;
}
