package com.prirono.bio2.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays a looping 440 Hz test tone from a service, so the tone goes on while the app's screens
 * are in the background; stopping the service ends it.
 */
public class BackgroundAudioProofService extends Service {
    private static final String TAG = "BQS_AUDIO_PROOF";
    private static final int SAMPLE_RATE = 44100;
    private AudioTrack track;

    public static void requestStart(Context context) {
        context.startService(new Intent(context, BackgroundAudioProofService.class));
    }

    public static void requestStop(Context context) {
        context.stopService(new Intent(context, BackgroundAudioProofService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (track == null) {
            byte[] tone = new byte[SAMPLE_RATE * 2];
            for (int i = 0; i < SAMPLE_RATE; i++) {
                short sample = (short) (Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE) * 16000);
                tone[2 * i] = (byte) sample;
                tone[2 * i + 1] = (byte) (sample >> 8);
            }
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, tone.length, AudioTrack.MODE_STATIC);
            track.write(tone, 0, tone.length);
            track.setLoopPoints(0, SAMPLE_RATE, -1);
            track.play();
            Log.i(TAG, "BQS_AUDIO_PROOF_TONE_STARTED");
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
            Log.i(TAG, "BQS_AUDIO_PROOF_TONE_STOPPED");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
