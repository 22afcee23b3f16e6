/*
 * Runs a two-step kinesiology capture: for each step (mRecNumber 1, then 2) it plays a prompt
 * audio, then a beep, and when the beep ends it starts vibration, accelerometer sampling and
 * microphone recording, each timed by delays read from the G.g_SessionResp map and delivered
 * through the mH handler. Accelerometer events are grouped into one-second windows; each window is
 * padded or cut to the configured sample rate and encoded as strings of five-digit numbers. After
 * mAccCount windows the sensor and recorder stop and an end beep plays with mEnded set, whose
 * completion starts a MyWaiter task that posts every window and uploads the recording. Step 1
 * success moves to step 2; step 2 fetches the result page and opens KinesiologyResultActivity. Any
 * failure goes through AbortKinesiologyStep, which cancels pending messages, stops capture and
 * finishes the activity.
 */
package com.prirono.bio2.activities.kinesiology;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;
import com.prirono.bio2.core.G;
import com.prirono.bio2.core.PicoUiCatalog;
import com.prirono.bio2.network.MyWaiter;
import com.prirono.bio2.network.WebManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//需要采集麦克风的声音，需要动态申请麦克风使用权限
public class KinesiologyLiveActivity extends AppCompatActivity implements SensorEventListener {

    //录音阶段
    private static final int LR_2ND_MSG_ACC = 4135;
    /**
     * Message codes handled by mH; onStop, AbortKinesiologyStep and both menu actions remove all
     * four, so a delayed message from an abandoned step cannot fire later.
     */
    private static final int LR_2ND_MSG_REC = 4136;
    private static final int LR_2ND_MSG_VIB = 4134;
    private static final int LR_2ND_MSG_TIMEOUT = 4145;
    /**
     * Request code for the microphone permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQ_RECORD_AUDIO = 4144;
    /**
     * These keys hold raw float samples in mAccOriginList and encoded strings in mAccCalcedList;
     * the upload sends them as param8, param9 and param10.
     */
    private static final String ACC_KEY_X = "x_one_second_data";
    private static final String ACC_KEY_Y = "y_one_second_data";
    private static final String ACC_KEY_Z = "z_one_second_data";
    private MediaPlayer mBeepPlayer;//提示音
    /**
     * Points at the same cache path as mCurRecFile; SaveAudioToPublicDirectory copies it to the
     * shared music folder after recording stops.
     */
    private File mSrcFile;//录音播放导入外存
    /**
     * Raw samples of the current one-second window only; CalcAccData clears it after encoding each
     * window.
     */
    private List<Map> mAccOriginList;//加速度原始数据
    /**
     * One map per finished window; its size is compared with mAccCount to decide when the step's
     * sampling is done.
     */
    private List<Map> mAccCalcedList;//上传服务器加速度数据
    /**
     * Time of the first sample in the current window, set whenever mAccOriginList is empty.
     */
    private long mStartTime;
    private boolean mEnded;//结束标志，进行结果界面跳转
    private boolean mReplyEnabled;//按钮是否再次播放
    private boolean mContinueEnabled;//是否继续下一阶段
    /**
     * Only read when logging the elapsed step time in the beep's onPrepared listener.
     */
    private long mCycleStart;//本阶段开始时间
    private boolean mRecordingNow;//是否正在录音
    private MediaRecorder mRecorder;
    /**
     * Window count: the session timer in milliseconds divided by 1000, so 5000 gives 5 windows and
     * 1500 gives 1.
     */
    private int mAccCount; //加速度次数
    /**
     * Sensor period in microseconds derived from mAccSampleRate, e.g. a rate of 50 gives 20000.
     */
    private int mAccFreq;//采样周期(微秒)
    /**
     * Gate for onSensorChanged; it is false while a window is being encoded and after StopAcc.
     */
    private boolean mAccTracking;
    private String mCurRecFile;
    /**
     * Current step, 1 or 2; it selects every first_/second_ session key, the prompt audio and the
     * recording file name.
     */
    private int mRecNumber;
    /**
     * Samples per one-second window sent to the server; also uploaded as param4.
     */
    private int mAccSampleRate;
    /**
     * Both strings come from the launching intent and are sent unchanged with every data post as
     * param6 and param7.
     */
    private String mStrUsrTxt;
    private String mStrHeader;

    //音频播放完成后播放提示音
    private final MediaPlayer.OnCompletionListener mPlayDel = new MediaPlayer.OnCompletionListener() {

        //mCycleStart记录本阶段开始时间
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("DBG", "Music Complete!");
            // The prompt has finished, so both menu items are disabled for the capture, and beep1
            // is played with ended false so that its completion starts vibration, sampling and
            // recording.
            KinesiologyLiveActivity.this.mCycleStart = System.currentTimeMillis();
            G.ResetPlayer(false);
            KinesiologyLiveActivity.this.mContinueEnabled = false;
            KinesiologyLiveActivity.this.mReplyEnabled = false;
            ActivityCompat.invalidateOptionsMenu(KinesiologyLiveActivity.this);
            KinesiologyLiveActivity.this.PlayBeep(R.raw.beep1, false);
        }
    };
    //后台上传数据的任务回调
    private final MyWaiter.WaiterDelegate mTaskDel = new MyWaiter.WaiterDelegate() {
        @Override
        public Object OnWaiterWork(MyWaiter w, Object... param) {

            // Posts one insert_user_data request per encoded window, then uploads the recording; a
            // null return tells OnWaiterStop that something failed.
            Log.d("DBG", String.format("=====Sending Datas %d=====", KinesiologyLiveActivity.this.mAccCalcedList.size()));
            Map tmpComm, tmp, calced;
            Object ret;
            boolean bRet = true;
            WebManager mgr = WebManager.sharedManager();

            //(1)封装成key value post发送出去
            //(2)发送多少个数据就有多少个上限，发送如加速度个数
            int i, len = KinesiologyLiveActivity.this.mAccCalcedList.size();
            // Common parameters are built once and copied per request, so only param5 and param8
            // to param10 differ; with three windows, three posts go out with param5 set to 1, 2
            // and 3.
            tmpComm = new HashMap<>();
            tmpComm.put("storeprocedure", "insert_user_data");
            tmpComm.put("param1", Integer.toString(G.g_UsrNum));
            tmpComm.put("param2", Integer.toString((int) G.g_SessionResp.get("session_number")));
            tmpComm.put("param3", Integer.toString(KinesiologyLiveActivity.this.mRecNumber));
            tmpComm.put("param4", Integer.toString(KinesiologyLiveActivity.this.mAccSampleRate));
            tmpComm.put("param6", KinesiologyLiveActivity.this.mStrUsrTxt);
            tmpComm.put("param7", KinesiologyLiveActivity.this.mStrHeader);
            for (i = 1; i <= len; i++) {
                calced = KinesiologyLiveActivity.this.mAccCalcedList.get(i - 1);
                tmp = new HashMap(tmpComm);
                tmp.put("param5", Integer.toString(i));
                tmp.put("param8", calced.get(KinesiologyLiveActivity.ACC_KEY_X).toString());
                tmp.put("param9", calced.get(KinesiologyLiveActivity.ACC_KEY_Y).toString());
                tmp.put("param10", calced.get(KinesiologyLiveActivity.ACC_KEY_Z).toString());

                // A failed post marks the whole task as failed but the loop goes on, so the
                // remaining windows are still sent.
                ret = mgr.PostRequest(G.g_ServerUrl, tmp, null);
                if (ret == null || (boolean) ret == false) {
                    Log.d("DBG", String.format("Request %d failed", i));
                    bRet = false;
                }
            }
            //上传录音文件
            w.UpdateWaiter("Saving user voice...");
            // The recording is uploaded even when some posts failed.
            if (mgr.UploadFile(G.g_UploadUrl, KinesiologyLiveActivity.this.mCurRecFile))
                Log.d("DBG", "Success Uploading user voice : " + KinesiologyLiveActivity.this.mCurRecFile);
            else {
                Log.d("DBG", "Failed Uploading user voice");
                bRet = false;
            }
            // The cached recording is deleted after the upload attempt whatever its result.
            new File(KinesiologyLiveActivity.this.mCurRecFile).delete();
            // Any failed post or upload ends the task with null, which OnWaiterStop turns into an
            // abort for either step.
            if (!bRet) return null;

            // Only step 2 asks for the result page; step 1 just reports success with true.
            if (KinesiologyLiveActivity.this.mRecNumber == 2) {
                w.UpdateWaiter("Get Last Page data...");
                tmp = new HashMap<>();
                tmp.put("storeprocedure", "get_last_page");
                tmp.put("param1", Integer.toString(G.g_UsrNum));
                tmp.put("param2", Integer.toString((int) G.g_SessionResp.get("session_number")));

                ret = mgr.PostRequest(G.g_ServerUrl, tmp, List.class);
                return G.CheckAndGetData(ret);
            } else return true;


        }

        @Override
        public void OnWaiterUpdate(MyWaiter w, Object... param) {
            // param[0] is the message string passed to UpdateWaiter in OnWaiterWork.
            w.SetTitleAndMessage(null, (String) param[0]);
        }

        @Override
        public void OnWaiterStop(MyWaiter w, Object ret) {
            //第一步讲话录音步骤
            if (KinesiologyLiveActivity.this.mRecNumber == 1) {
                // In step 1 any non-null result counts as success; the step number advances and
                // PlaySound starts the prompt for step 2.
                if (ret == null) {
                    KinesiologyLiveActivity.this.AbortKinesiologyStep("Could not save kinesiology data. Please try again.");
                    return;
                }
                KinesiologyLiveActivity.this.mRecNumber++;
                KinesiologyLiveActivity.this.PlaySound();
                return;
            }

            //第二步讲话录音步骤
            if (ret == null || !(ret instanceof Map)) {
                KinesiologyLiveActivity.this.AbortKinesiologyStep("Could not load kinesiology result. Please try again.");
                return;
            }

            //录音阶段结束
            KinesiologyLiveActivity.this.EnableRestart();
            Map tmp = (Map) ret;
            String strBackgroundImgUrl = (String) tmp.get("backgound_picture");
            String strHeader = (String) tmp.get("page_header");
            String strAudioUrl = (String) tmp.get("play_audio");
            Log.d("DBG", "Result image = " + strBackgroundImgUrl);
            //从KinesiologyLiveActivity跳转到KinesiologyResultActivity，将资源通过putextra传递过来
            Intent intent = new Intent(KinesiologyLiveActivity.this, KinesiologyResultActivity.class);
            // The three values are passed under the keys bg, header and audio.
            intent.putExtra("bg", strBackgroundImgUrl);
            intent.putExtra("header", strHeader);
            intent.putExtra("audio", strAudioUrl);
            KinesiologyLiveActivity.this.startActivity(intent);
            // Finishing keeps this capture screen off the back stack once the result screen opens.
            KinesiologyLiveActivity.this.finish();
        }
    };

    //处理加速度、录音、震动和超时消息
    private final Handler mH = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // LR_2ND_MSG_ACC carries a Boolean: true is sent by StartAcc to begin sampling, false
            // by CalcAccData once all windows are encoded.
            switch (msg.what) {
                case LR_2ND_MSG_ACC:
                    //msg为true时启动加速度监听
                    if ((boolean) msg.obj) {
                        // Window count and sample rate are read at the moment sampling starts, for
                        // the current step.
                        KinesiologyLiveActivity.this.mAccCount = KinesiologyLiveActivity.this.mRecNumber == 1 ? KinesiologyLiveActivity.this.SessionInt("first_accelerometer_timer", 0) :
                                KinesiologyLiveActivity.this.SessionInt("second_accelerometer_timer", 0);
                        KinesiologyLiveActivity.this.mAccCount /= 1000;
                        KinesiologyLiveActivity.this.mAccSampleRate = KinesiologyLiveActivity.this.mRecNumber == 1 ? KinesiologyLiveActivity.this.SessionInt("first_accelerometer_samples_rate", 0) :
                                KinesiologyLiveActivity.this.SessionInt("second_accelerometer_samples_rate", 0);

                        Log.d("DBG", String.format("StartACC->RecNum=%d, RecTime=%d, Rate = %d", KinesiologyLiveActivity.this.mRecNumber, KinesiologyLiveActivity.this.mAccCount, KinesiologyLiveActivity.this.mAccSampleRate));
                        // Both values must be positive; this also keeps the division below from
                        // dividing by zero.
                        if (KinesiologyLiveActivity.this.mAccCount > 0 && KinesiologyLiveActivity.this.mAccSampleRate > 0) {
                            SensorManager sm = (SensorManager) KinesiologyLiveActivity.this.getSystemService(Context.SENSOR_SERVICE);
                            Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                            if (acc != null) {
                                // For a rate of 50 this asks for a 20000 microsecond period; the
                                // sensor may deliver at a different rate, which CalcAccData evens
                                // out by padding or cutting each window.
                                KinesiologyLiveActivity.this.mAccFreq = 1000000 / KinesiologyLiveActivity.this.mAccSampleRate;
                                sm.registerListener(KinesiologyLiveActivity.this, acc, KinesiologyLiveActivity.this.mAccFreq);
                                KinesiologyLiveActivity.this.mAccTracking = true;
                                return;
                            }
                            KinesiologyLiveActivity.this.AbortKinesiologyStep("Accelerometer is not available on this device.");
                            return;
                        }
                        KinesiologyLiveActivity.this.AbortKinesiologyStep("Invalid kinesiology accelerometer settings.");
                        return;
                    }
                    //msg为false时停止
                    KinesiologyLiveActivity.this.StopAcc();
                    // This branch ends the step: sampling and recording stop, and the end beep is
                    // played with ended true so its completion starts the upload task.
                    KinesiologyLiveActivity.this.StopRecord();//录音停止
                    KinesiologyLiveActivity.this.PlayBeep(R.raw.beep2, true);//结束标志为true
                    break;
                //停止录音
                case LR_2ND_MSG_REC:
                    // Sent by StartRecord after the recording timer; it stops only the recorder,
                    // so sampling may still be running.
                    KinesiologyLiveActivity.this.StopRecord();
                    break;

                case LR_2ND_MSG_VIB:
                    // msg.obj is the Long duration in milliseconds computed in StarVibrate.
                    Log.d("DBG", String.format("=======Start Vib(Time = %d)=======", msg.obj));
                    ((Vibrator) KinesiologyLiveActivity.this.getSystemService(VIBRATOR_SERVICE)).vibrate((long) msg.obj);
                    break;

                case LR_2ND_MSG_TIMEOUT:
                    // Scheduled by StartRecord and removed when the end beep is prepared, so it
                    // fires only if a step never reaches its end beep in time.
                    KinesiologyLiveActivity.this.AbortKinesiologyStep("Kinesiology test timed out. Please try again.");
                    break;
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through AppLocaleManager before the activity uses it.
        super.attachBaseContext(AppLocaleManager.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.lr_second_layout);

        // Fresh state for a capture that always starts at step 1.
        this.mAccCalcedList = new ArrayList<>();
        this.mAccOriginList = new ArrayList<>();
        this.mRecordingNow = false;
        this.mEnded = false;
        this.mAccTracking = false;
        this.mRecorder = null;
        this.mRecNumber = 1;

        //1.内元初始化
        Intent it = this.getIntent();
        this.mStrHeader = it.getStringExtra("header");
        this.mStrUsrTxt = it.getStringExtra("usr_txt");

        //2.界面初始化
        this.InitUI();
        // Asks for the microphone early; the result is ignored here because StartRecord checks the
        // permission again before recording.
        ensureRecordAudioPermission();
    }


    /**
     * Returns true only when the permission is already granted; otherwise it starts the
     * asynchronous request and returns false.
     */
    private boolean ensureRecordAudioPermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if (perm == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                KinesiologyLiveActivity.REQ_RECORD_AUDIO);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != KinesiologyLiveActivity.REQ_RECORD_AUDIO) return;
        // An empty result array, as when the request is cancelled, is treated like a denial and
        // aborts the activity.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            this.AbortKinesiologyStep("Microphone permission is required for kinesiology recording.");
        }
    }

    //监听关闭
    @Override
    public void onStop() {
        // Pending delayed messages are dropped so nothing restarts capture while the activity is
        // stopped.
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_ACC);//移除加速度消息
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_REC);//移除停止录音
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_VIB);//移除震动
        this.mH.removeMessages(LR_2ND_MSG_TIMEOUT);
        // Runtime errors from stopping the sensor or recorder are swallowed so cleanup goes on to
        // the beep player.
        try {
            this.StopAcc();
            this.StopRecord();
        } catch (RuntimeException e) {
        }

        // The beep player is released and set to null; onStart builds a new one because it checks
        // for null.
        if (this.mBeepPlayer != null) {
            if (this.mBeepPlayer.isPlaying())
                this.mBeepPlayer.stop();
            this.mBeepPlayer.release();
            this.mBeepPlayer = null;
        }
        super.onStop();
    }

    //加速度监听停止
    private void StopAcc() {
        // The flag is cleared first so sensor events still queued are ignored by onSensorChanged.
        this.mAccTracking = false;
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
    }

    //录音停止
    private void StopRecord() {
        // No-op unless a recording is active, so it can be called freely from every stop path.
        if (!this.mRecordingNow || this.mRecorder == null) return;

        this.mRecordingNow = false;
        try {
            // stop() throws when the recorder captured no data; the error is logged and release
            // still runs.
            this.mRecorder.stop();
        } catch (RuntimeException e) {
            Log.e("DBG", "Recorder stop failed", e);
        }
        try {
            this.mRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
            this.mRecorder.release(); // Now the object cannot be reused
        } catch (RuntimeException e) {
        }
        // Clearing the reference lets StartRecord create a new recorder for the next step.
        this.mRecorder = null;
        Log.d("DBG", "=====Record Ended=====");
        // The copy to shared storage runs on its own thread and reads mSrcFile.
        new Thread(this::SaveAudioToPublicDirectory).start();
    }

    /**
     * Reads an int from the session map: default when the map is null, the key is missing or the
     * value cannot be parsed; numbers are truncated by intValue, so 2.7 gives 2, and the text
     * "3000" gives 3000, while "2.5" gives the default.
     */
    private int SessionInt(String key, int defaultValue) {
        if (G.g_SessionResp == null || !G.g_SessionResp.containsKey(key))
            return defaultValue;
        Object obj = G.g_SessionResp.get(key);
        if (obj instanceof Number)
            return ((Number) obj).intValue();
        try {
            return Integer.parseInt(String.valueOf(obj));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Common failure path: cancels pending messages, stops capture, resets to step 1, shows the
     * message and finishes.
     */
    private void AbortKinesiologyStep(String message) {
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_ACC);
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_REC);
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_VIB);
        this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_TIMEOUT);
        try {
            this.StopAcc();
            this.StopRecord();
        } catch (RuntimeException ignored) {
        }
        this.EnableRestart();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * Inserts a MediaStore audio row and streams the cached file into it; on Android Q and later
     * the row stays pending until the copy is done. A null insert result or any exception falls
     * back to SaveAudioToExternalStorage.
     */
    private void SaveAudioToPublicDirectory() {
        //将缓存中的录音文件复制到公共音乐目录
        if (this.mSrcFile == null || !this.mSrcFile.exists()) return;
        String fileName = this.mSrcFile.getName();
        ContentResolver resolver = getApplicationContext().getContentResolver();

        Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Audio.Media.DISPLAY_NAME, fileName);
        cv.put(MediaStore.Audio.Media.RELATIVE_PATH,
                Environment.DIRECTORY_MUSIC + File.separator + getString(R.string.app_name));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            cv.put(MediaStore.Audio.Media.IS_PENDING, 1);
        try {
            Uri itemUri = resolver.insert(collection, cv);
            if (itemUri != null) {
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(itemUri, "w");
                     FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                     FileInputStream fis = new FileInputStream(this.mSrcFile)) {
                    FileChannel ici = fis.getChannel();
                    FileChannel oci = fos.getChannel();
                    // The channel copy sends the whole source size from offset 0 into the
                    // MediaStore file.
                    ici.transferTo(0, ici.size(), oci);
                }
                // Clearing IS_PENDING makes the finished file visible to other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cv.clear();
                    cv.put(MediaStore.Audio.Media.IS_PENDING, 0);
                    resolver.update(itemUri, cv, null, null);
                }
            } else {
                Log.d("Task", "Start saveAudioToExternalStorage method");
                SaveAudioToExternalStorage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Task", "Exception and start saveAudioToExternalStorage method");
            SaveAudioToExternalStorage();
        }
    }

    /**
     * Fallback copy into the public music folder under the app name; it creates the folder if
     * needed and returns without copying when that fails. On success it broadcasts a media scan
     * request for the new file.
     */
    private void SaveAudioToExternalStorage() {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC
                + File.separator + getString(R.string.app_name));
        File dstFile = new File(downloadDir, this.mSrcFile.getName());
        // mkdir creates only the last folder level.
        if (!downloadDir.isDirectory()) downloadDir.mkdir();
        if (!downloadDir.isDirectory()) return;
        try (FileInputStream fis = new FileInputStream(this.mSrcFile);
             FileOutputStream fos = new FileOutputStream(dstFile)) {
            FileChannel ici = fis.getChannel();
            FileChannel oci = fos.getChannel();
            ici.transferTo(0, ici.size(), oci);
            // The scan broadcast lets media apps list the copied file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dstFile)));
            Log.d("Task", "Audio file saved successfully.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("Task", "Audio file failed to save.");
        }
    }


    private void InitUI() {
        //程序的顶部使用custom bar需添加view
        ActionBar bar = this.getSupportActionBar();
        // Shows only the custom view in the action bar, so the title comes from lr_main_actionbar.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.lr_main_actionbar);

        //获取title并从G.g_SessionResp中取值
        TextView txtTitle = bar.getCustomView().findViewById(R.id.actionbar_title);
        //如果可以找到标头值，则赋予标头相应内容
        if (G.g_SessionResp.get("second_page_header") != null)
            txtTitle.setText((String) G.g_SessionResp.get("second_page_header"));
        //图片自适应页面大小
        final ImageViewTouch imgView = this.findViewById(R.id.img_view);
        // The background picture loads asynchronously and is shown with zoom limits of 1 to 3 once
        // loading completes; an empty URL leaves the view blank.
        String imgUrl = (String) G.g_SessionResp.get("second_page_backgound_picture");
        if (!TextUtils.isEmpty(imgUrl))
            ImageLoader.getInstance().loadImage(imgUrl, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imgView.setImageBitmap(loadedImage, new Matrix(), 1f, 3f);
                }
            });
        //播放音频
        this.PlaySound();
    }

    /**
     * Step 1 plays the second_play_audio link and step 2 the third_play_audio link, passing
     * mPlayDel as the completion listener; an empty link or a false return from PlayMusic aborts
     * the activity.
     */
    private void PlaySound() {
        //根据mRecNumber中的阶段选择要播放的音频
        Log.d("DBG", String.format("*********Start Step %d**********", this.mRecNumber));
        String strLink = (String) (this.mRecNumber == 1 ? G.g_SessionResp.get("second_play_audio") : G.g_SessionResp.get("third_play_audio"));
        if (TextUtils.isEmpty(strLink) || !G.PlayMusic(this, strLink, this.mPlayDel))
            this.AbortKinesiologyStep("Could not play kinesiology audio. Please try again.");


    }

    //加载菜单按钮
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the replay and continue items; their enabled state is set in
        // onPrepareOptionsMenu.
        this.getMenuInflater().inflate(R.menu.lr_second_actions, menu);
        return true;
    }

    //根据enable  值决定开启相应的button状态，为true开启，为false不开启
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The flags are set in onStart, the prompt completion listener and EnableRestart, each
        // followed by invalidateOptionsMenu so this method runs again.
        MenuItem miContinue = menu.findItem(R.id.menu_continue);
        miContinue.setEnabled(this.mContinueEnabled);

        MenuItem miReply = menu.findItem(R.id.menu_reply);
        miReply.setEnabled(this.mReplyEnabled);
        return true;
    }

    //重来：从第一步重新播放音频；继续：停止当前步骤并播放提示音
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Replay cancels every pending message, stops capture and starts over from the step 1
            // prompt.
            case R.id.menu_reply:
                this.mRecNumber = 1;
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_ACC);
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_REC);
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_VIB);
                this.mH.removeMessages(LR_2ND_MSG_TIMEOUT);
                G.g_Player.reset();
                this.StopAcc();
                this.StopRecord();
                this.PlaySound();
                break;
            // Continue skips the rest of the prompt and plays beep1 with ended false, so capture
            // starts for the current step as soon as the beep ends.
            case R.id.menu_continue:
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_ACC);
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_REC);
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_VIB);
                this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_TIMEOUT);
                G.g_Player.reset();
                this.StopAcc();
                this.StopRecord();
                this.PlayBeep(R.raw.beep1, false);

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //播放提示音，ended为true时提示音结束后上传数据
    private void PlayBeep(int resid, boolean ended) {
        // No-op when the player is absent, i.e. before onStart or after onStop.
        if (this.mBeepPlayer == null) return;

        // mEnded is set before the asynchronous prepare because both beep listeners read it later.
        this.mEnded = ended;
        if (this.mBeepPlayer.isPlaying()) this.mBeepPlayer.stop();
        // Resetting returns a used player to its idle state so a new data source can be set.
        this.mBeepPlayer.reset();

        AssetFileDescriptor afd = this.getResources().openRawResourceFd(resid);

        if (afd == null) return;

        try {
            this.mBeepPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Playback starts in onPrepared once preparation finishes.
            this.mBeepPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The descriptor is closed right after setDataSource, whether or not preparation
                // could start.
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are ignored while tracking is off or from any sensor other than the
        // accelerometer.
        if (!this.mAccTracking || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
            return;

        // The first event of an empty window sets the window's start time.
        int count = this.mAccOriginList.size();
        long time = System.currentTimeMillis();//当前时间(毫秒)
        if (count == 0)
            this.mStartTime = time;

        time = time - this.mStartTime;
        // Events within the first 1000 ms are stored; the first event at or after 1000 ms closes
        // the window and its own values are not kept.
        if (time < 1000) {
            Map<String, Object> tmpMap = new HashMap<>();
            float valX = event.values[0];
            float valY = event.values[1];
            float valZ = event.values[2];
            tmpMap.put(KinesiologyLiveActivity.ACC_KEY_X, valX);
            tmpMap.put(KinesiologyLiveActivity.ACC_KEY_Y, valY);
            tmpMap.put(KinesiologyLiveActivity.ACC_KEY_Z, valZ);
            this.mAccOriginList.add(tmpMap);
        } else this.CalcAccData(time);
    }

    /**
     * Turns one raw window into the three encoded strings, adds it to mAccCalcedList, and either
     * resumes tracking or ends sampling.
     */
    private void CalcAccData(long time) {
        this.mAccTracking = false;
        int size = this.mAccOriginList.size();
        // A window with no samples or a non-positive rate aborts the step.
        if (this.mAccSampleRate > 0 && size > 0) {
            // Too few samples are filled by repeating the whole window: with rate 50 and 20
            // samples the copy grows to 40 and then 60, and the cut below keeps the first 50, i.e.
            // the window twice followed by its first 10 samples.
            if (size < this.mAccSampleRate) {
                List<Map> newList = new ArrayList<>(this.mAccOriginList);
                //样本不足时重复补齐到采样数
                synchronized (this.mAccOriginList) {
                    while (newList.size() < this.mAccSampleRate)
                        newList.addAll(this.mAccOriginList);
                    this.mAccOriginList.clear();
                    this.mAccOriginList = newList;
                }
            }
            // Extra samples are dropped, e.g. 60 becomes 50, so every window has exactly
            // mAccSampleRate entries.
            this.mAccOriginList = this.mAccOriginList.subList(0, this.mAccSampleRate);
            Log.e("DBG", String.format("Sample count = %d, origin = %d, time=%d", this.mAccOriginList.size(), size, time / 1000));

            Map paramMap = new HashMap<Object, Object>();
            int xa, xs, xm, xd;
            int ya, ys, ym, yd;
            int za, zs, zm, zd;
            // Keys follow the pattern axis_step_operation, e.g. x_first_add or z_second_div; add
            // and sub default to 0, mul and div to 1.
            String strRecName = this.mRecNumber == 1 ? "first" : "second";
            xa = this.SessionInt(String.format("%s_%s_add", "x", strRecName), 0);
            xs = this.SessionInt(String.format("%s_%s_sub", "x", strRecName), 0);
            xm = this.SessionInt(String.format("%s_%s_mul", "x", strRecName), 1);
            xd = this.SessionInt(String.format("%s_%s_div", "x", strRecName), 1);

            ya = this.SessionInt(String.format("%s_%s_add", "y", strRecName), 0);
            ys = this.SessionInt(String.format("%s_%s_sub", "y", strRecName), 0);
            ym = this.SessionInt(String.format("%s_%s_mul", "y", strRecName), 1);
            yd = this.SessionInt(String.format("%s_%s_div", "y", strRecName), 1);

            za = this.SessionInt(String.format("%s_%s_add", "z", strRecName), 0);
            zs = this.SessionInt(String.format("%s_%s_sub", "z", strRecName), 0);
            zm = this.SessionInt(String.format("%s_%s_mul", "z", strRecName), 1);
            zd = this.SessionInt(String.format("%s_%s_div", "z", strRecName), 1);
            // A zero divisor for any axis aborts rather than encoding.
            if (xd == 0 || yd == 0 || zd == 0) {
                this.AbortKinesiologyStep("Invalid kinesiology accelerometer settings.");
                return;
            }

            Map tmp;
            int i, len = Math.min(this.mAccSampleRate, this.mAccOriginList.size());
            String xStrTmp, xStr = "";
            String yStrTmp, yStr = "";
            String zStrTmp, zStr = "";
            float valX, valY, valZ;

            Log.d("DBG", "=============Server Data Start=============");
            for (i = 0; i < len; i++) {
                tmp = this.mAccOriginList.get(i);
                valX = (float) tmp.get(KinesiologyLiveActivity.ACC_KEY_X);
                valY = (float) tmp.get(KinesiologyLiveActivity.ACC_KEY_Y);
                valZ = (float) tmp.get(KinesiologyLiveActivity.ACC_KEY_Z);
                // Each value is computed in float as (value + add - sub) * mul / div, made
                // positive, truncated and zero-padded to five digits; with 9.81, add 0, sub 0, mul
                // 100 and div 1 this gives 981 and the text "00981".
                xStrTmp = String.format("%05d", (int) Math.abs((valX + xa - xs) * xm / xd));
                yStrTmp = String.format("%05d", (int) Math.abs((valY + ya - ys) * ym / yd));
                zStrTmp = String.format("%05d", (int) Math.abs((valZ + za - zs) * zm / zd));
                Log.d("DBG", String.format("X=%s, Y=%s, Z=%s", xStrTmp, yStrTmp, zStrTmp));
                // Values below 100000 each add five characters, so a 50-sample window yields
                // 250-character strings per axis.
                xStr += xStrTmp;
                yStr += yStrTmp;
                zStr += zStrTmp;
            }
            Log.d("DBG", "=============Server Data End=============");

            paramMap.put(KinesiologyLiveActivity.ACC_KEY_X, xStr);
            paramMap.put(KinesiologyLiveActivity.ACC_KEY_Y, yStr);
            paramMap.put(KinesiologyLiveActivity.ACC_KEY_Z, zStr);
            this.mAccCalcedList.add(paramMap);

            Log.e("DBG", String.format("Got Sample, %d/%d", this.mAccCalcedList.size(), this.mAccCount));

            // Clearing the list makes the next event start a new window with a new mStartTime.
            this.mAccOriginList.clear();
            // Sampling goes on until mAccCount windows are encoded; then the false ACC message
            // ends the step.
            if (this.mAccCalcedList.size() < this.mAccCount) {
                this.mAccTracking = true;
                return;
            }
            this.mH.sendMessage(this.mH.obtainMessage(KinesiologyLiveActivity.LR_2ND_MSG_ACC, false));
        } else
            this.AbortKinesiologyStep("Could not collect accelerometer data. Please try again.");
    }

    /**
     * Called when the accuracy of a sensor has changed.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onBackPressed() {
        // Back is routed to G.ExitProcess and the default back handling is not called.
        G.ExitProcess(this);
    }

    //创建提示音播放器，提示音结束后启动震动、加速度和录音，或上传数据
    @Override
    protected void onStart() {
        // Each start enables both menu items and creates the beep player and its two listeners
        // only when none exists.
        super.onStart();
        this.mReplyEnabled = true;
        this.mContinueEnabled = true;
        ActivityCompat.invalidateOptionsMenu(this);
        if (this.mBeepPlayer == null) {
            this.mBeepPlayer = new MediaPlayer();

            this.mBeepPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback is rewound to the start before playing.
                    KinesiologyLiveActivity.this.mBeepPlayer.seekTo(0);
                    KinesiologyLiveActivity.this.mBeepPlayer.start();
                    // Reaching the end beep means the step finished, so the step timeout is
                    // cancelled.
                    if (KinesiologyLiveActivity.this.mEnded) {
                        Log.d("DBG", String.format("*********End Step %d(time=%f)**********", KinesiologyLiveActivity.this.mRecNumber, (System.currentTimeMillis() - KinesiologyLiveActivity.this.mCycleStart) / 1000f));

                        KinesiologyLiveActivity.this.mH.removeMessages(LR_2ND_MSG_TIMEOUT);
                    }
                }
            });
            this.mBeepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d("DBG", "Beep Complete!");
                    // After the end beep the upload task runs; after a start beep the vibration
                    // and sampling are scheduled by delayed messages while recording starts at
                    // once.
                    if (KinesiologyLiveActivity.this.mEnded) {
                        new MyWaiter(KinesiologyLiveActivity.this, KinesiologyLiveActivity.this.mTaskDel, "Saving data...").execute();
                    } else {
                        KinesiologyLiveActivity.this.StarVibrate();//手机震动
                        KinesiologyLiveActivity.this.StartAcc();
                        KinesiologyLiveActivity.this.StartRecord();
                    }
                }
            });

        }
    }

    /**
     * Resets to step 1 and enables both menu items so the user can replay or continue.
     */
    private void EnableRestart() {
        //当前操作第一个阶段
        this.mRecNumber = 1;
        this.mReplyEnabled = true;
        this.mContinueEnabled = true;
        ActivityCompat.invalidateOptionsMenu(this);
    }

    /**
     * Vibration lasts end minus start, after a delay of start: start 2000 and end 3500 give 1500
     * ms of vibration beginning 2000 ms after the beep; a non-positive length schedules nothing.
     */
    private void StarVibrate() {
        long startTime = this.mRecNumber == 1 ? SessionInt("first_vibration_starting_timer", 0) :
                SessionInt("second_vibration_starting_timer", 0);
        long endTime = this.mRecNumber == 1 ? SessionInt("first_vibration_ending_timer", 0) :
                SessionInt("second_vibration_ending_timer", 0);
        long vibrateTime = endTime - startTime;
        if (vibrateTime > 0)
            this.mH.sendMessageDelayed(this.mH.obtainMessage(LR_2ND_MSG_VIB, vibrateTime), Math.max(0, startTime));
    }

    /**
     * Both lists are cleared so a step starts with no old windows, then sampling begins after the
     * step's start timer, with a negative value treated as 0.
     */
    private void StartAcc() {
        this.mAccOriginList.clear();
        this.mAccCalcedList.clear();
        long startTime = this.mRecNumber == 1 ? SessionInt("first_accelerometer_starting_timer", 0) :
                SessionInt("second_accelerometer_starting_timer", 0);
        this.mH.sendMessageDelayed(this.mH.obtainMessage(LR_2ND_MSG_ACC, true), Math.max(0, startTime));
    }

    /**
     * Returns false when already recording, when the microphone permission is missing, or when the
     * recorder cannot start.
     */
    private boolean StartRecord() {
        if (this.mRecordingNow)
            return false;

        if (!this.ensureRecordAudioPermission()) {
            // Without the permission, pending sampling and vibration are cancelled and the sensor
            // is released, so no data is gathered for this step.
            this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_ACC);
            this.mH.removeMessages(KinesiologyLiveActivity.LR_2ND_MSG_VIB);
            this.StopAcc();
            return false;
        }

        // The name combines user number, session number and step, so steps 1 and 2 write separate
        // files.
        String fileName = String.format("%d_%d_%d.mp3", G.g_UsrNum, G.g_SessionResp.get("session_number"), this.mRecNumber);
        long recordTime = this.mRecNumber == 1 ? SessionInt("first_audio_recording_timer", 0) :
                SessionInt("second_audio_recording_timer", 0);
        // A non-positive recording time aborts before any recorder is created.
        if (recordTime <= 0) {
            this.AbortKinesiologyStep("Invalid kinesiology recording settings.");
            return false;
        }
        try {
            //初始化
            this.mRecorder = new MediaRecorder();
            // 音源 麦克风
            this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            //输出格式
            this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            //输出路径
            this.mCurRecFile = String.format("%s/%s", getCacheDir().getAbsolutePath(), fileName);
            // mSrcFile and mCurRecFile name the same cache file; one is uploaded and deleted by
            // the task, the other is copied by SaveAudioToPublicDirectory.
            this.mSrcFile = new File(getCacheDir(), fileName);
            this.mRecorder.setOutputFile(this.mCurRecFile);

            this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.mRecorder.prepare();
            this.mRecorder.start();
            this.mRecordingNow = true;
            // The recorder stops after recordTime; any earlier timeout is replaced by one sized
            // for this step.
            this.mH.sendEmptyMessageDelayed(KinesiologyLiveActivity.LR_2ND_MSG_REC, recordTime);
            this.mH.removeMessages(LR_2ND_MSG_TIMEOUT);
            this.mH.sendEmptyMessageDelayed(LR_2ND_MSG_TIMEOUT, this.GetStepTimeout(recordTime));
            Log.d("DBG", String.format("=====Record Started (Time=%d)=====", recordTime));
            return true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Toast.makeText(this, PicoUiCatalog.text(this,
                    "Could not start kinesiology audio recording.",
                    "לא ניתן להתחיל הקלטת קול"), Toast.LENGTH_LONG).show();

            // A recorder that failed during setup is reset and released before the abort.
            if (this.mRecorder != null) {
                try {
                    this.mRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
                    this.mRecorder.release(); // Now the object cannot be reused
                } catch (RuntimeException ignored) {
                }
                this.mRecorder = null;
            }
            this.AbortKinesiologyStep(PicoUiCatalog.text(this,
                    "Could not start kinesiology audio recording.",
                    "לא ניתן להתחיל הקלטת קול"));
            return false;
        }
    }

    /**
     * Timeout is the longer of the recording and the sampling span plus 15000 ms: recording 10000,
     * sampling start 2000 and sampling length 5000 give max(10000, 7000) + 15000 = 25000 ms.
     */
    private long GetStepTimeout(long recordTime) {
        long accStart = this.mRecNumber == 1 ? SessionInt("first_accelerometer_starting_timer", 0) :
                SessionInt("second_accelerometer_starting_timer", 0);
        long accDuration = this.mRecNumber == 1 ? SessionInt("first_accelerometer_timer", 0) :
                SessionInt("second_accelerometer_timer", 0);
        long stageDuration = Math.max(recordTime, Math.max(0, accStart) + Math.max(0, accDuration));
        return stageDuration + 15000;
    }
}
