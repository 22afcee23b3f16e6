package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.prirono.bio2.core.G;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class QuasaVexSessionAudioTest {
    private static final String AUDIO = "http://www.data-server.example/media/session-audio.wav";

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static QuasaVexActivity vr(int volume, boolean video) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        RuntimeEnvironment.getApplication().getSharedPreferences("pico_presentation", Context.MODE_PRIVATE).edit()
                .putInt("additional_content_volume", volume).putBoolean("controlled_video", video).commit();
        G.g_vr_url = AUDIO;
        return Robolectric.buildActivity(QuasaVexActivity.class).setup().get();
    }

    @Test
    public void audioPlaysAtTheSavedVolumeFromTheFirstFrameAndAVideoAddressGoesToUnity() throws Exception {
        QuasaVexActivity vr = vr(8, true);
        PicoSessionAudio audio = ReflectionHelpers.getField(vr, "sessionAudio");
        await(() -> "READY".equals(audio.state()));
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertFalse(player.isPlaying());
        assertEquals(Math.pow(10, -0.4), shadowOf(player).getLeftVolume(), 1e-6);

        vr.movieFirstFrame();
        await(() -> "PLAYING".equals(audio.state()));
        assertTrue(player.isPlaying());
        assertEquals("", vr.getSessionVideoUrl());

        String video = "http://www.data-server.example/media/forest.mp4";
        G.g_vr_url = video;
        await(() -> video.equals(vr.getSessionVideoUrl()));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        audio.close();
    }

    @Test
    public void volumeZeroMakesNoPlayerAndVideoStaysWithTheAppWhenNotEnabled() throws Exception {
        QuasaVexActivity vr = vr(0, false);
        PicoSessionAudio audio = ReflectionHelpers.getField(vr, "sessionAudio");
        await(() -> "MUTED".equals(audio.state()));
        assertNull(ReflectionHelpers.getField(audio, "player"));
        G.g_vr_url = "http://www.data-server.example/media/forest.mp4";
        await(() -> "VIDEO_DISABLED".equals(audio.state()));
        assertEquals("", vr.getSessionVideoUrl());
        vr.movieFirstFrame(); // ends the startup watchdog, which would otherwise fire in a later test
        audio.close();
    }
}
