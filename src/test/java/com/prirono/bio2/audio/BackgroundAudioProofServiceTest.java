package com.prirono.bio2.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioProofServiceTest {
    @Test
    public void startPlaysAToneUntilStopped() {
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { tracks.add(track); written.add(data); });
        Application app = RuntimeEnvironment.getApplication();

        BackgroundAudioProofService.requestStart(app);
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<BackgroundAudioProofService> service =
                Robolectric.buildService(BackgroundAudioProofService.class, start).create().startCommand(0, 1);

        assertEquals(1, tracks.size());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
        byte[] tone = written.get(0);
        short quarter = (short) ((tone[2 * 25] & 0xFF) | (tone[2 * 25 + 1] << 8));
        assertTrue("a 440 Hz sine peaks near sample 25 of 44100", quarter > 15_000);

        BackgroundAudioProofService.requestStop(app);
        assertEquals(BackgroundAudioProofService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.get(0).getPlayState());
    }
}
