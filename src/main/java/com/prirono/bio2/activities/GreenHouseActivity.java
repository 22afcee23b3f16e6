package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.greenhouse.BioSignalUploader;
import com.prirono.bio2.greenhouse.GreenHouseService;
import com.prirono.bio2.greenhouse.Media_item;
import com.prirono.bio2.greenhouse.PlayerManager;
import com.prirono.bio2.network.MyWaiter;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.utils.Utilities;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts the greenhouse media player: the players post their messages to this screen's handler,
 * and it tells them apart from network failures through m_netError. It returns RESULT_OK.
 * The playlist is the user's get_user_parameters rows. With auto-load on (the greenhouse
 * station), it also starts GreenHouseService for the session, feeds its keep-alive watchdog every
 * minute and, once the playlist request is answered, runs the BioSignalUploader.
 */
public class GreenHouseActivity extends Activity {

    /** True while the network is down, so a failed media item is not reported as a media fault. */
    public static volatile boolean m_netError = false;

    PlayerManager m_playMgr = null;
    private ConnectivityManager m_connectivity;
    private boolean m_station;
    private final BioSignalUploader m_uploader = new BioSignalUploader();

    private final Runnable m_keepAlive = new Runnable() {
        @Override
        public void run() {
            sendKeepAlive(1);
            m_msgHandler.postDelayed(this, 60000);
        }
    };

    private final ConnectivityManager.NetworkCallback m_netCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) { m_netError = false; }

        @Override
        public void onLost(Network network) { m_netError = !Utilities.IsNetworkAvailable(GreenHouseActivity.this); }
    };

    final Handler m_msgHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            switch (m.what) {
                case 2:
                case 3:
                case 4:
                    m_playMgr.onPlayMessage(m.what);
                    break;
                case 21:
                    Log.i("GreenHouse", String.valueOf(m.obj));
                    break;
                case 22:
                    m_playMgr.setImg((Bitmap) m.obj);
                    break;
                case 26:
                    m_playMgr.onUpdatePlayerState();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.greenhouse_player);
        m_netError = !Utilities.IsNetworkAvailable(this);
        m_connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        m_connectivity.registerDefaultNetworkCallback(m_netCallback);
        m_playMgr = new PlayerManager();
        m_playMgr.initPlayer(this, m_msgHandler);
        setResult(RESULT_OK);
        m_station = G.g_AutoLoadGreenHouse;
        if (m_station) {
            Intent service = new Intent(this, GreenHouseService.class);
            service.putExtra("session_number", G.session_number);
            service.putExtra("session_start_time", System.currentTimeMillis());
            startService(service);
            m_keepAlive.run();
        }
        new MyWaiter(this, mPlaylistTask, "Loading...").execute();
    }

    private void sendKeepAlive(int action) {
        Intent i = new Intent("biosignal.GH.APP.EVT");
        i.setPackage(getPackageName());
        i.putExtra("keepAlive", action);
        sendBroadcast(i);
    }

    private final MyWaiter.WaiterDelegate mPlaylistTask = new MyWaiter.WaiterDelegate() {
        @Override
        public Object OnWaiterWork(MyWaiter waiter, Object... param) {
            if (G.g_ServerUrl == null) return null;
            Map<String, String> post = new HashMap<>();
            post.put("storeprocedure", "get_user_parameters");
            post.put("param1", Integer.toString(G.g_UsrNum));
            return WebManager.sharedManager().PostRequestEx(G.g_ServerUrl, post, List.class);
        }

        @Override
        public void OnWaiterStop(MyWaiter waiter, Object result) {
            if (isDestroyed()) return;
            // Started once the session's service has had its start, so that the uploader's
            // hardware events fall within the session.
            if (m_station) m_uploader.start(GreenHouseActivity.this);
            if (result == null) {
                Log.e("GreenHouse", "No playlist");
                return;
            }
            // The parameter row has no play_url; each media row goes to its type's list.
            for (Object o : (List<?>) result) {
                JSONObject row = (JSONObject) o;
                if (!row.has("play_url")) continue;
                Media_item item = new Media_item();
                item.play_url = row.optString("play_url");
                item.media_type = row.optInt("media_type");
                item.volume_level = row.optInt("volume_level");
                item.play_length = row.optInt("play_length");
                item.repeat = row.optBoolean("repeat");
                m_playMgr.addMediaItem(item, item.media_type);
            }
            m_playMgr.onStartPlayNewList(1);
            m_playMgr.onStartPlayNewList(2);
            m_playMgr.onStartPlayNewList(4);
        }
    };

    @Override
    protected void onDestroy() {
        m_connectivity.unregisterNetworkCallback(m_netCallback);
        m_msgHandler.removeCallbacksAndMessages(null);
        if (m_station) {
            m_uploader.stop();
            sendKeepAlive(0);
        }
        m_playMgr.destroyPlayer();
        super.onDestroy();
    }
}
