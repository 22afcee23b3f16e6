package com.prirono.bio2.greenhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.VideoView;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.GreenHouseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Playlist handling of the greenhouse player, through GreenHouseActivity's handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerManagerTest {
    ActivityController<GreenHouseActivity> controller;
    PlayerManager pm;
    VideoView video;

    @Before
    public void open() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GreenHouseActivity.m_netError = false;
        controller = Robolectric.buildActivity(GreenHouseActivity.class).setup();
        pm = ReflectionHelpers.getField(controller.get(), "m_playMgr");
        video = controller.get().findViewById(R.id.video_view);
    }

    static Media_item item(int type, String url, boolean repeat) {
        Media_item m = new Media_item();
        m.media_type = type;
        m.play_url = url;
        m.repeat = repeat;
        return m;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void videoEnds() {
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
    }

    @Test
    public void listKeepsItsOrderAndLoopsOnlyTheLastRepeatingItem() {
        pm.addMediaItem(item(4, "http://www.data-server.example/media/picture1.png", false), 1);
        Media_item a = item(2, "http://x.example/a.mp4", true), b = item(2, "http://x.example/b.mp4", true);
        pm.addMediaItem(a, 4);
        pm.addMediaItem(b, 2);
        assertEquals(0, pm.picMgr.media_play_list.size());

        pm.onStartPlayNewList(2);
        idle();
        assertEquals(a.play_url, shadowOf(video).getVideoURIString());
        assertFalse(a.repeat);
        videoEnds();
        assertEquals(b.play_url, shadowOf(video).getVideoURIString());
        videoEnds();
        assertEquals(b.play_url, shadowOf(video).getVideoURIString());
        assertEquals(2, pm.videoMgr.getPlayState());

        b.repeat = false;
        videoEnds();
        assertEquals(1, pm.videoMgr.getPlayState());
    }

    @Test
    public void failedItemsAreSkippedAndReportedUnlessTheNetworkIsDown() {
        Media_item a = item(2, "http://x.example/a.mp4", false), b = item(2, "http://x.example/b.mp4", true);
        pm.addMediaItem(a, 2);
        pm.addMediaItem(b, 2);
        pm.onStartPlayNewList(2);
        idle();
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        idle();
        assertTrue(a.error);
        assertEquals(b.play_url, shadowOf(video).getVideoURIString());

        GreenHouseActivity.m_netError = true;
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        idle();
        assertFalse(b.repeat);
        assertEquals(0, pm.videoMgr.getPlayState());

        List<Intent> sent = shadowOf((Application) controller.get().getApplicationContext()).getBroadcastIntents();
        int reports = 0;
        for (Intent i : sent) {
            if ("biosignal.GH.APP.EVT".equals(i.getAction())) {
                assertEquals(4003, i.getIntExtra("eventType", 0));
                reports++;
            }
        }
        assertEquals(1, reports);
    }

    @Test
    public void volumeIsAShareOfTheMaximumTheLouderListWinsAndItComesBackOnClose() {
        AudioManager audio = (AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Media_item clip = item(2, "http://x.example/a.mp4", true);
        clip.volume_level = 50;
        pm.addMediaItem(clip, 2);
        pm.onStartPlayNewList(2);
        idle();
        assertEquals(max * 50 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Media_item song = item(1, "http://x.example/song.mp3", true);
        song.volume_level = 80;
        pm.addMediaItem(song, 1);
        pm.onStartPlayNewList(1);
        idle();
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        videoEnds();
        assertEquals(clip.play_url, shadowOf(video).getVideoURIString());
        assertEquals(max * 80 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause().stop().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void playLengthEndsAnItemAfterItsSeconds() throws Exception {
        Media_item a = item(2, "http://x.example/a.mp4", false), b = item(2, "http://x.example/b.mp4", false);
        a.play_length = 1;
        pm.addMediaItem(a, 2);
        pm.addMediaItem(b, 2);
        pm.onStartPlayNewList(2);
        idle();
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        Thread.sleep(600);
        idle();
        assertEquals(a.play_url, shadowOf(video).getVideoURIString());
        Thread.sleep(700);
        idle();
        assertEquals(b.play_url, shadowOf(video).getVideoURIString());
    }
}
