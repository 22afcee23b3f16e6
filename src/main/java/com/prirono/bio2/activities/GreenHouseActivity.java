package com.prirono.bio2.activities;

import android.app.Activity;
import android.content.Context;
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
import com.prirono.bio2.greenhouse.PlayerManager;
import com.prirono.bio2.utils.Utilities;

/**
 * Hosts the greenhouse media player: the players post their messages to this screen's handler,
 * and it tells them apart from network failures through m_netError. It returns RESULT_OK.
 */
public class GreenHouseActivity extends Activity {

    /** True while the network is down, so a failed media item is not reported as a media fault. */
    public static volatile boolean m_netError = false;

    PlayerManager m_playMgr = null;
    private ConnectivityManager m_connectivity;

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
    }

    @Override
    protected void onDestroy() {
        m_connectivity.unregisterNetworkCallback(m_netCallback);
        m_msgHandler.removeCallbacksAndMessages(null);
        m_playMgr.destroyPlayer();
        super.onDestroy();
    }
}
