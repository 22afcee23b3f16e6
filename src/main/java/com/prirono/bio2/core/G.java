/*
 * Holds process-wide static state that many screens read and write, mostly plain public fields,
 * with only a few volatile ones. LoadSetting and SaveSetting move a subset of these fields to and
 * from the preferences file named after app_name. The password is kept encrypted with the Keystore
 * key that PicoReportQueue owns. One shared MediaPlayer is managed here: InitPlayer must create it
 * before PlayMusic is used, preparation is asynchronous and the prepared listener starts playback,
 * and ResetPlayer either returns it to idle or releases it.
 */
package com.prirono.bio2.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Base64;

import com.prirono.bio2.R;
import com.prirono.bio2.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Application-wide state and small helper functions
 */
public class G {

    public static final String REST_API = "http://www.data-server.example/bfa/Data/DBInterface.ashx";

    public static String ble_name = "";
    public static String login_url_address = "";
    public static String local_monitor_url = "http://monitor-link.example/local";
    public static volatile String g_vr_url = "";
    public static int    g_vr_num = 0;
    public static int    g_UsrNum = 0;
    public static long   session_counter = 0;
    public static int    session_number = 0;
    public static int    bfa_reader_serial_no = 0;
    public static byte[] bfa_chip_id = new byte[6];
    public static int    max_session_length = 10000;
    public static String g_Email = null;
    public static String g_Passwd = null;
    public static String first_name = null;
    public static String family_name = null;
    public static float  g_fLat = 0;
    public static float  g_fLng = 0;
    public static String g_ServerUrl = null;
    public static String g_UploadUrl = null;
    public static String g_UploadPicUrl = null;
    public static boolean g_AutoLoadGreenHouse = false;
    public static boolean g_UseChinaSrv = false;
    public static String communication_ip = "signals.vendor.example";
    public static String communication_port = "720";
    public static Map<String, Object> g_SessionResp;
    public static int g_login_page_timer;
    public static int g_login_page_timeout;
    public static String g_button1Text;
    public static String g_button1Action;
    public static String g_button2Text;
    public static String g_button2Action;
    public static String g_pageBackgroundColor;
    public static String g_buttonsColor;
    public static String g_check1Text;
    public static String g_firstPageTopButtonText;
    public static String g_firstPageTopButtonAction;
    public static String g_button3Text;
    public static String g_button3Action;
    public static String g_button4Text;
    public static String g_button4Action;
    public static String g_secondPageMiddleButtonText;
    public static String g_second_page_middle_button_action;
    public static String g_secondPageRightButtonText;
    public static String g_button5Text;
    public static String g_button5Action;
    public static String g_button6Text;
    public static String g_button6Action;
    public static String g_loginLogoUrl;
    public static String g_privacyPolicyUrlAddress;


    public static String g_login_page_url;
    public static String g_login_file_type;
    public static String g_load_page_message = "";

    public static volatile String picoNativeToken = "";

    public static volatile String picoEntryTicket = "";

    public static String picoSessionComment = "";

    /**
     * Null until InitPlayer runs, and null again after ResetPlayer(true) or ExitProcess.
     */
    public static MediaPlayer g_Player = null;

    public static boolean use_ble_reader = false;
    public static boolean simulating = false;

    /** Load configuration from SharedPreferences */
    public static void LoadSetting(Context context) {

        // Same file as AppLocaleManager's language key; only the keys below are read, each with
        // the default shown when missing.
        SharedPreferences preferences = context.getSharedPreferences(context
                .getString(R.string.app_name), Context.MODE_PRIVATE);

        g_UploadUrl = preferences.getString("upload_url", null);
        g_ServerUrl = preferences.getString("server_url", null);
        g_fLat = preferences.getFloat("Latitude", 0);
        g_fLng = preferences.getFloat("Longitude", 0);
        g_Email = preferences.getString("email", null);
        // A stored value that fails to decode or decrypt gives null, so g_Passwd becomes null
        // instead of an exception being thrown.
        g_Passwd = DecryptSetting(preferences.getString("passwd", null));
        g_UsrNum = preferences.getInt("usr_num", 0);

        g_AutoLoadGreenHouse = preferences.getBoolean("autoloadgreenhouse", false);
        g_UseChinaSrv = preferences.getBoolean("useChinaSrv", false);

    }

    /** Save configuration to SharedPreferences */
    public static void SaveSetting(Context context) {

        SharedPreferences preferences = context.getSharedPreferences(context
                .getString(R.string.app_name), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("server_url", g_ServerUrl);
        editor.putString("upload_url", g_UploadUrl);
        editor.putFloat("Latitude", g_fLat);
        editor.putFloat("Longitude", g_fLng);
        editor.putString("email", g_Email);
        // A null password, or an encryption failure, yields null, and putString with null removes
        // the passwd key.
        editor.putString("passwd", EncryptSetting(g_Passwd));
        editor.putInt("usr_num", g_UsrNum);

        editor.putBoolean("autoloadgreenhouse", g_AutoLoadGreenHouse);
        editor.putBoolean("useChinaSrv", g_UseChinaSrv);

        // commit writes synchronously on the calling thread before returning.
        editor.commit();

    }

    /**
     * Encrypts with the app's Android Keystore key: Base64 of the 12-byte IV and the AES-GCM
     * ciphertext. Null, or a failure, gives null, so nothing is kept.
     */
    private static String EncryptSetting(String plain) {
        if (plain == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each call, which is read
            // back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, PicoReportQueue.key());
            byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
            // copyOf places the 12-byte IV at the front of a buffer sized for both parts; the
            // ciphertext, which ends in the 16-byte GCM tag, is copied in after it.
            byte[] data = Arrays.copyOf(cipher.getIV(), 12 + encrypted.length);
            System.arraycopy(encrypted, 0, data, 12, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reverses EncryptSetting; a value it cannot read gives null. */
    private static String DecryptSetting(String stored) {
        if (stored == null) return null;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the tag length is 128 bits, matching
            // EncryptSetting's layout. A changed or truncated value fails verification and is
            // caught.
            cipher.init(Cipher.DECRYPT_MODE, PicoReportQueue.key(), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits a decimal value into whole units, sixtieths and remaining 3600ths, as in degrees,
     * minutes and seconds. For 32.5, vi is 32, m is (int)(60 × 0.5) = 30 and s is 1800 − 1800 = 0,
     * giving "32 30 0.0000". The fractional part is taken as an absolute value, so the sign comes
     * only from vi.
     */
    public static String GetString(float v) {

        int vi = (int)v;

        int m = (int)(60f * (Math.abs(v - vi)));
        float s = 3600f * (Math.abs(v - vi)) - m * 60;

        return String.format("%d %d %1.4f", vi, m, s);
    }

    @SuppressWarnings({"unchecked"})
    public static Object CheckAndGetData(Object retv) {

        if ((retv != null) && (retv instanceof List<?>)) {
            List<?> ol = (List<?>)retv;
            if (Utilities.CheckListEmpty(ol)) {
                return null;
            } else {
                return ol.get(0);
            }
        }
        return null;
    }

    public static void InitPlayer() {

        // An existing player is released first, so a repeated call does not leave the earlier
        // instance holding its resources.
        if (g_Player != null) ResetPlayer(true);

        g_Player = new MediaPlayer();
        g_Player.setVolume(1, 1);
        // prepareAsync in PlayMusic returns before the media is ready; this listener starts
        // playback from the beginning once preparation completes.
        g_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                g_Player.seekTo(0);
                g_Player.start();
            }
        });
    }

    public static void ResetPlayer(boolean StopAndRelease) {

        // stop is called only while playing; reset then returns the player to the idle state that
        // setDataSource requires. Without release, the same instance is kept for reuse.
        if (g_Player != null) {
            if (g_Player.isPlaying()) g_Player.stop();
            g_Player.setOnCompletionListener(null);
            g_Player.reset();
            if (StopAndRelease) {
                g_Player.release();
                g_Player = null;
            }
        }
    }

    public static boolean PlayMusic(Context context, String fileName) {

        return PlayMusic(context, fileName, null);
    }

    public static boolean PlayMusic(Context context, String fileName, MediaPlayer.OnCompletionListener al) {
        // Requires g_Player from InitPlayer. ResetPlayer clears the completion listener and it is
        // set again here, so only the latest caller's listener fires.
        ResetPlayer(false);
        g_Player.setOnCompletionListener(al);
        try {
            g_Player.setDataSource(fileName);
            // Returns true once preparation has started, not when playback begins; setDataSource
            // failures other than IOException propagate.
            g_Player.prepareAsync();
        } catch (IOException xe) {
            xe.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean PlayMusic(Context context, int resID) {

        ResetPlayer(false);
        // The raw resource is read through a file descriptor covering only this resource's offset
        // and length.
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(resID);
        try {
            g_Player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            g_Player.prepareAsync();
        } catch (IOException xe) {
            xe.printStackTrace();
            return false;
        } finally {
            try {
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned, so it is closed on every path.
                afd.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    /** Requests an application restart, finishes the activity and releases the player. */
    public static void ExitProcess(Activity activity) {
        // The restart request, the activity finish and the player release happen in this order;
        // afterwards g_Player is null and InitPlayer is needed again.
        PicoRestartCoordinator.request(activity, "application_exit");
        activity.finish();
        ResetPlayer(true);
    }


}
