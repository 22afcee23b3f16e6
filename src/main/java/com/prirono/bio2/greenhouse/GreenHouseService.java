/*
 * Runs in the background, turning session, power, network and app broadcasts into protocol event
 * messages that wait in a bounded queue and are written over a fresh TCP connection whenever the
 * network is up. Events are only accepted after a start command has supplied a session start time,
 * and each one is timed in milliseconds from that start. A keep-alive timer, rearmed by start
 * commands, a periodic check and network reconnects, relaunches the sign-in screen once it runs
 * out. A separate recovery timer cycles Wi-Fi and then reboots the device while the server stays
 * unreachable or the network is down.
 */
package com.prirono.bio2.greenhouse;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.prirono.bio2.activities.SignInActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.StartupServerAddress;
import com.prirono.bio2.model.ProtocolMessage;
import com.prirono.bio2.model.SessionEventType;
import com.prirono.bio2.utils.Utilities;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class GreenHouseService extends Service {

    final static String TAG = "GreenHouse_SERVICE__";
    /**
     * Session number from the last start command that carried a positive, different value; every
     * queued event is stamped with it.
     */
    int   m_session_number = 0;
    private BroadcastReceiver m_BroadcastReceiver = new GreenHouseReceiver();
    /**
     * Set to the running instance in onCreate, so it is null until the service has been created
     * once.
     */
    public  static GreenHouseService myService;
    /**
     * Handler whose handleMessage ignores every message; the no-argument constructor binds it to
     * the looper of the thread that creates the service.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Created lazily by acquireWakeLock and released in onDestroy.
     */
    PowerManager.WakeLock sWakeLock=null;
    Timer m_KeepAliveTimer = null;
    /**
     * Guards m_KeepAliveTimer, because the check timer thread, start commands and connectivity
     * callbacks can all rearm it concurrently.
     */
    private final Object m_keepAliveLock = new Object();
    /**
     * -1 means no session: both pushEvent overloads discard events while it is negative, and
     * SESSION_FINISHED sets it back to -1.
     */
    public long m_session_start_time = -1;

    /**
     * Last known network state, so that NET_CONNECTED and NET_DISCONNECTED are pushed only on a
     * change; onCreate overwrites the initial true with the real state.
     */
    boolean m_bConnected = true;
    Timer   m_connTimer = null;
    Timer   m_checkTimer = null;

    /**
     * The socket and stream are opened lazily by getDataOutputStream and closed by closeSocket at
     * the end of every drain, so each batch of events uses a new connection.
     */
    private Socket socket = null;
    private DataOutputStream dataoutPutStream = null;
    /**
     * Capacity is 1024: add throws when the queue is full, and pushEvent catches that and logs it,
     * so the event is dropped.
     */
    private BlockingQueue <ProtocolMessage> _queue = new ArrayBlockingQueue <ProtocolMessage> (1024);

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public GreenHouseService() {
        Log.i(TAG, "GreenHouseService started");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int session_number;
        // With START_STICKY the system can restart the killed service with a null intent; session
        // state is then left untouched and the keep-alive is not rearmed.
        if (intent == null){
            SaveEvent("onStartCommand with intent null");
            return START_STICKY;
        }

        onKeepAliveEvent(2);

        Log.i(TAG, "GreenHouseService onStartCommand called");
        session_number = intent.getIntExtra("session_number",-1);
        SaveEvent("onStartCommand");
        // A repeat start with the same number, e.g. 5 then 5 again, emits no second
        // SESSION_STARTED. The start time is set before pushEvent so the event passes the session
        // check; if the extra is missing it stays -1 and the event is discarded.
        if (session_number > 0 && m_session_number != session_number){
            m_session_number = session_number;
            G.session_number = session_number;
            m_session_start_time=intent.getLongExtra("session_start_time",-1);
            pushEvent(SessionEventType.SESSION_STARTED,0,"Session started");
        }
        return START_STICKY;
    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED keeps other apps from sending the two custom
     * actions, while system broadcasts such as battery and connectivity changes are still
     * delivered.
     */
    void installReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("biosignal.GH.APP.EVT");
        filter.addAction("biosignal.GH.APP.UPDATE.SETTING");
        Log.d("BIO SVR","install receiver================================================");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(m_BroadcastReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        }else {
            this.registerReceiver(m_BroadcastReceiver, filter);
        }
    }

    /**
     * The lock is created once and acquired only when not already held, so repeated calls do not
     * stack reference counts; it has no timeout and is held until onDestroy releases it.
     */
    public void acquireWakeLock(){
        if (sWakeLock == null) {
            PowerManager pm = (PowerManager)this.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GreenHouse.sync() wakelock:");
        }
        if (!sWakeLock.isHeld()) {
            sWakeLock.acquire();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        acquireWakeLock();
        WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        SaveEvent("Service onCreate");
        myService = this;
        // The connection flag is seeded from the current network, so the first connectivity
        // broadcast produces an event only on a real change.
        m_bConnected = isNetConnected();
        G.LoadSetting(this.getApplicationContext());

        Log.i(TAG, "service create called");
        installReceiver();

        Timer timer = new Timer();
        m_checkTimer = timer;
        // The first check runs after 2 minutes and then every 5 minutes; each run rearms the
        // keep-alive timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                SaveEvent("Check App State");
                onKeepAliveEvent(2);}
        }, 120000, 300000);
        // Only starts a su process; any exception is logged rather than stopping service creation.
        try {
            Runtime.getRuntime().exec("su");
        }catch(Exception e){
            SaveEvent("Reboot failed:"+e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(m_BroadcastReceiver);
        if (null != m_checkTimer)
            m_checkTimer.cancel();
        // Action 0 cancels the keep-alive without rearming it, so no relaunch fires after the
        // service is gone.
        onKeepAliveEvent(0);
        if (null != m_connTimer)
            m_connTimer.cancel();
        if (sWakeLock != null && sWakeLock.isHeld())
            sWakeLock.release();
        SaveEvent("Service Destroy");
        Log.i(TAG, "service destroy called");
    }

    /**
     * Does nothing unless G.g_AutoLoadGreenHouse is set. Otherwise it broadcasts CMD 1000 on the
     * service event action and opens SignInActivity with FromGH. FLAG_ACTIVITY_NEW_TASK is
     * required because a service has no task to start an activity into.
     */
    void StartActivity(){
        if (!G.g_AutoLoadGreenHouse){
            SaveEvent("App no response, but no need to restart!!!!");
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setAction("biosignal.GH.SERVICE.EVT");
        sendIntent.putExtra("CMD", 1000);
        this.sendBroadcast(sendIntent);

        sendIntent = new Intent();
        sendIntent.putExtra("FromGH",true);
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.setClass(this, SignInActivity.class);
        this.startActivity(sendIntent);
    }

    /**
     * Any nonzero action rearms and 0 only cancels. A cancelled Timer cannot schedule again, so
     * each rearm creates a new Timer. It fires once, 120000 ms (2 minutes) after the last rearm,
     * and relaunches only while the network is connected.
     */
    public void onKeepAliveEvent(int action) {
        synchronized (m_keepAliveLock) {
            if (null != m_KeepAliveTimer)
                m_KeepAliveTimer.cancel();

            if (action == 0){
                SaveEvent("Stop keep alive");
                return;
            }

            m_KeepAliveTimer = new Timer();
            m_KeepAliveTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SaveEvent("App no response, restart again");
                    Log.i(TAG, "App no response, restart again");
                    if (isNetConnected()) {
                        StartActivity();
                    }
                }
            }, 120000);
        }
    }

    public void onUpdateSetting() {
        G.LoadSetting(getApplication());
    }

    public void onAppEvent(Intent intent) {
        int event_type = intent.getIntExtra("eventType", -1);
        String comment = intent.getStringExtra("comment");
        // A missing eventType extra yields -1; the time is milliseconds since the session start.
        pushEvent(event_type, new Date().getTime() - m_session_start_time, comment);
    }

    public void onPowerChanged(boolean bConnected) {
        long time = new Date().getTime() - m_session_start_time;
        if (bConnected) {
            pushEvent(SessionEventType.GH_EVT_POWER_CONNECTED, time, "Power connected");
        } else {
            pushEvent(SessionEventType.GH_EVT_POWER_DISCONNECTED, time, "Power disconnected");
        }
    }
    /**
     * Runs on its own thread: it broadcasts the shutdown action through am, waits 5 seconds, then
     * asks su to reboot; failures are only logged.
     */
    void reboot(){
        new Thread(){
            public void run() {
                try {
                    Runtime.getRuntime().exec("am broadcast android.intent.action.ACTION_SHUTDOWN");
                    Thread.sleep(5000, 0);
                    Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
                }catch (Exception e){
                    Log.e(TAG, "Get training cmd faild:" + e);
                }
            }
        }.start();
    }

    /**
     * Every call cancels pending recovery, so a true argument just stops it. On a false argument
     * the timer first fires after 30 minutes and then hourly. The first run switches Wi-Fi off,
     * waits 1 s and switches it on again, the second run reboots, and later runs do nothing. For
     * example, losing the server at t=0 cycles Wi-Fi at 30 minutes and reboots at 90 minutes.
     */
    void onServerConnChanged(boolean bConnected) {
        if (null != m_connTimer)
            m_connTimer.cancel();
        if(!bConnected) {
            m_connTimer = new Timer();
            m_connTimer.schedule(new TimerTask() {
                int count = 0;
                @Override
                public void run() {
                    if(0 == count) {
                        count++;
                        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        SaveEvent("Re enable wifi for no connection");
                        wifi.setWifiEnabled(false);
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e){}
                        wifi.setWifiEnabled(true);
                    }else if(1 == count){
                        count++;
                        SaveEvent("Reboot for no connection");
                        reboot();
                    }
                }
            }, 1800000, 3600000);
        }
    }

    public void onNetConnChanged() {
        boolean bConnected = isNetConnected();

        SaveEvent("onNetConnChanged:" + bConnected);

        // Losing the network starts the recovery timer and regaining it cancels that timer,
        // whatever the previous state.
        onServerConnChanged(bConnected);

        long time = new Date().getTime();
        if (bConnected){
            if (!m_bConnected){
                pushEvent(SessionEventType.GH_EVT_NET_CONNECTED, time - m_session_start_time, "Network connected");
            }
            m_bConnected = true;
            // Flushes events queued while offline even when no transition event was pushed;
            // pushEvent above has already started a send of its own.
            sendEvent();
            onKeepAliveEvent(2);

        } else {
            if (m_bConnected){
                pushEvent(SessionEventType.GH_EVT_NET_DISCONNECTED, time - m_session_start_time, "Network disconnected");
            }

            m_bConnected = false;
        }
    }

    boolean isNetConnected() {
        ConnectivityManager connectMgr = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo nwInfo = connectMgr.getActiveNetworkInfo();
        if (nwInfo == null)
            return false;

        // A network that is still connecting counts as connected.
        if (nwInfo != null && nwInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the enum overload, this one also drives the recovery timer: SERVER_UNREACHABLE starts
     * it and SERVER_OK cancels it. SESSION_FINISHED clears the start time only after the discard
     * check has passed, so the finishing event is still queued and later ones are dropped.
     */
    public void pushEvent(int event_type, long time, String comment) {
        if (m_session_start_time < 0){
            SaveEvent("Discard " + event_type);
            return;
        }

        if (SessionEventType.getByValue(event_type) == SessionEventType.SESSION_FINISHED){
            m_session_start_time = -1;
        }else if (SessionEventType.getByValue(event_type) == SessionEventType.GH_EVT_SERVER_UNREACHABLE)
            onServerConnChanged(false);
        else if (SessionEventType.getByValue(event_type) == SessionEventType.GH_EVT_SERVER_OK)
            onServerConnChanged(true);

        ProtocolMessage newEvent = ProtocolMessage.createEventMessageEx(SessionEventType.getByValue(event_type), time, 0,m_session_number,comment);
        try{
            _queue.add(newEvent);
        }catch(Exception e) {
            SaveEvent("AddEvent " + e.toString());
        }
        SaveEvent(String.format("%d  %d  %s", event_type, time, comment));
        sendEvent();
    }

    /**
     * Same enqueue-and-send path as the int overload, but it does not touch the recovery timer.
     */
    public void pushEvent(SessionEventType event_type, long time, String comment) {
        if (m_session_start_time < 0){
            SaveEvent("Discard " + event_type.getValue());
            return;
        }
        if (event_type == SessionEventType.SESSION_FINISHED)
            m_session_start_time = -1;
        ProtocolMessage newEvent = ProtocolMessage.createEventMessageEx(event_type, time, 0, m_session_number, comment);
        try{
            _queue.add(newEvent);
        }catch(Exception e) {
            SaveEvent("AddEvent1 " + e.toString());
        }
        SaveEvent(String.format("%d  %d  %s", event_type.getValue() , time, comment));
        sendEvent();
    }

    /**
     * Only writes to the log at error level; nothing is persisted.
     */
    public static synchronized void SaveEvent(String str){
        Log.e(TAG, "SaveEvent:" + str);
    }

    /**
     * While offline, events stay queued until a later push or reconnect triggers another send.
     * Each call starts a new thread, and the synchronized sendEventNow serialises the threads.
     */
    void sendEvent() {
        if (!isNetConnected())
            return;

        new Thread() {
            public void run() {
                try {
                    sendEventNow();
                } catch (Exception e)
                {
                    Log.e(TAG, "Get training cmd faild:" + e);
                }
            }
        }.start();
    }

    /**
     * The head is peeked and removed only after a successful write, so a failed connection or
     * write leaves the event first in line for the next attempt. The loop stops at the first
     * failure, and the socket is always closed afterwards; with an empty queue no socket is
     * opened.
     */
    synchronized void sendEventNow(){
        while (!_queue.isEmpty()) {
            ProtocolMessage pm = _queue.peek();

            Log.i(TAG, "TCP: " + pm.toString() + " payload=[" + Utilities.byteArrayToPrintableHexString(pm.buffer) + "]");
            try {
                DataOutputStream outgoingStream = getDataOutputStream();
                if(outgoingStream != null) {
                    outgoingStream.write(pm.buffer);
                    _queue.remove();
                } else {
                    break;
                }
            } catch (Exception e) {
                Log.e("SocketAsyncTask", "Failed to write to socket", e);
                break;
            }
        }
        closeSocket();
    }

    /**
     * Reuses the socket within one drain and opens a new one from G.communication_ip and
     * G.communication_port when there is none. A port that does not parse, or a refused
     * connection, is caught and yields null. If the stream cannot be opened, the socket reference
     * is cleared so the next call reconnects.
     */
    private DataOutputStream getDataOutputStream(){
        if(socket == null ) {
            dataoutPutStream = null;
            try {
                socket = new Socket(StartupServerAddress.forConnection(G.communication_ip), Integer.parseInt(G.communication_port));
            } catch (Exception e) {
                Log.e("SocketAsyncTask", "Failed to open socket", e);
                return null;
            }
        }
        if(socket == null ) {
            return null;
        }
        if(dataoutPutStream == null) {
            try {
                dataoutPutStream = new DataOutputStream(socket.getOutputStream());
            } catch (IOException e) {
                Log.e("SocketAsyncTask", "Failed to open DataOutputStream", e);
                socket = null;
                return null;
            }
        }
        return dataoutPutStream;
    }
    /**
     * Both fields are nulled in finally, so the next drain reconnects even when close throws.
     */
    private void closeSocket() {
        if(dataoutPutStream != null) {
            try {
                dataoutPutStream.close();
            } catch (IOException e) {
                Log.e("SocketAsyncTask", "Failed to close DataOutputStream", e);
            } finally {
                dataoutPutStream = null;
            }
        }

        if( socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e("SocketAsyncTask", "Failed to close socket", e);
            } finally {
                socket = null;
            }
        }
    }
}
