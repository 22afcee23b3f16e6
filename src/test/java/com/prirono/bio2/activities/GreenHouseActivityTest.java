package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

import com.prirono.bio2.R;
import com.prirono.bio2.greenhouse.Media_item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreenHouseActivityTest {
    @Test
    public void playsAVideoItemAndReturnsOk() {
        GreenHouseActivity greenhouse = Robolectric.buildActivity(GreenHouseActivity.class).setup().get();
        Media_item clip = new Media_item();
        clip.media_type = 2;
        clip.play_url = "http://www.data-server.example/media/clip.mp4";
        greenhouse.m_playMgr.addMediaItem(clip, 2);
        greenhouse.m_playMgr.onPlayMessage(3);

        VideoView video = greenhouse.findViewById(R.id.video_view);
        assertEquals(clip.play_url, shadowOf(video).getVideoURIString());
        assertEquals(View.VISIBLE, video.getVisibility());

        greenhouse.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(greenhouse).getResultCode());
    }
}
