/*
 * Plays one local video file in a loop on a SurfaceView and drives MediaController's on-screen
 * controls through the MediaPlayerControl methods. The player exists only while the surface does:
 * setVideoFile opens at once if the surface is valid, otherwise surfaceCreated opens it, and
 * surfaceDestroyed releases it. Control calls touch the player only once prepared is set, and
 * playWhenReady keeps the last start or pause so a reopened file comes back in that state.
 * Measuring fits the view to the video's aspect ratio once its size is known.
 */
package com.prirono.bio2.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;
import android.widget.Toast;

import com.prirono.bio2.R;

import java.io.File;
import java.io.FileInputStream;

final class PicoPreviewVideo extends SurfaceView
        implements SurfaceHolder.Callback, MediaController.MediaPlayerControl {
    private final MediaController controls;
    private File file;
    private MediaPlayer player;
    private boolean prepared, playWhenReady = true;
    private int videoWidth, videoHeight;

    PicoPreviewVideo(Context context) {
        super(context);
        getHolder().addCallback(this);
        controls = new MediaController(context);
        controls.setMediaPlayer(this);
        controls.setAnchorView(this);
        // Taps show the controls for 5 seconds, but only once the player is prepared.
        setOnClickListener(view -> { if (prepared) controls.show(5000); });
        setFocusable(true);
    }

    void setVideoFile(File source) {
        file = source;
        if (getHolder().getSurface().isValid()) open();
    }

    private void open() {
        // The earlier player is released first, so switching files or recreating the surface never
        // leaves two players.
        stopPlayback();
        if (file == null) return;
        // The stream closes when the try block ends, after setDataSource has taken its descriptor;
        // the whole file length is played.
        try (FileInputStream input = new FileInputStream(file)) {
            player = new MediaPlayer();
            player.setDataSource(input.getFD(), 0, file.length());
            player.setDisplay(getHolder());
            player.setOnPreparedListener(item -> {
                prepared = true;
                item.setLooping(true);
                if (playWhenReady) {
                    item.start();
                    controls.show(5000);
                }
            });
            player.setOnVideoSizeChangedListener((item, width, height) -> {
                // Zero sizes are ignored, keeping the last real size in force.
                if (width > 0 && height > 0) {
                    videoWidth = width;
                    videoHeight = height;
                    getHolder().setFixedSize(width, height);
                    requestLayout();
                }
            });
            // Returning true marks the error handled once the player is released and a message
            // shown.
            player.setOnErrorListener((item, what, extra) -> {
                stopPlayback();
                Toast.makeText(getContext(), R.string.pico_movie_play_failed, Toast.LENGTH_LONG).show();
                return true;
            });
            player.prepareAsync();
        } catch (Exception unavailable) {
            stopPlayback();
            Toast.makeText(getContext(), R.string.pico_movie_play_failed, Toast.LENGTH_LONG).show();
        }
    }

    void stopPlayback() {
        prepared = false;
        controls.hide();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            // The smaller ratio fits the video inside the space: 960x800 for 1920x1080 gives
            // min(0.5, 0.74) = 0.5 and a 960x540 view.
            double scale = Math.min((double) width / videoWidth, (double) height / videoHeight);
            // Floored at 1 pixel so a tiny scale never measures zero.
            width = Math.max(1, (int) Math.round(videoWidth * scale));
            height = Math.max(1, (int) Math.round(videoHeight * scale));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { open(); }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { stopPlayback(); }

    @Override
    public void start() { playWhenReady = true; if (prepared) player.start(); }

    /**
     * The intent is recorded even when unprepared, so the prepared listener honours it.
     */
    @Override public void pause() { playWhenReady = false; if (prepared) player.pause(); }
    @Override public int getDuration() { return prepared ? player.getDuration() : 0; }
    @Override public int getCurrentPosition() { return prepared ? player.getCurrentPosition() : 0; }
    @Override public void seekTo(int milliseconds) { if (prepared) player.seekTo(milliseconds); }
    @Override public boolean isPlaying() { return prepared && player.isPlaying(); }
    /**
     * The source is a local file, so it is reported as fully buffered.
     */
    @Override public int getBufferPercentage() { return 100; }
    @Override public boolean canPause() { return true; }
    @Override public boolean canSeekBackward() { return true; }
    @Override public boolean canSeekForward() { return true; }
    @Override public int getAudioSessionId() {
        return player == null ? 0 : player.getAudioSessionId();
    }
}
