package com.prirono.bio2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until core.App builds
public class PicoTrainingReviewTest {

    /** One beat a second, alternating 60 and 70 bpm, and one LF/HF report a second. */
    private static PicoTrainingReview alternating(long from, long to, double ratio) {
        PicoTrainingReview review = new PicoTrainingReview(0, 60_000, false);
        for (long at = from; at < to; at += 1000) {
            review.beat(at, at / 1000 % 2 == 0 ? 60 : 70, true);
            review.metrics(at, ratio, 40, 50);
        }
        return review;
    }

    @Test
    public void scoreNeedsThreeMinutesOfBeatsAndRatioAndIsBounded() {
        PicoTrainingReview review = alternating(0, 240_000, 1.5);
        PicoTrainingReview.Result result = review.freeze(240_000);
        assertEquals(60, result.baseline.seconds);
        assertEquals(180, result.training.seconds);
        assertEquals(10.0, result.training.rsa, 0);
        assertEquals(65.0, result.training.hr, 0);
        assertEquals(180, result.training.ratioSamples);
        assertEquals(50, result.score);
        assertEquals("available", result.scoreStatus());
        assertTrue(result.comparisonAvailable());
        // Frozen once: later input and a later end change nothing.
        review.beat(250_000, 90, true);
        assertSame(result, review.freeze(300_000));

        PicoTrainingReview.Result shortSession = alternating(0, 150_000, 1.5).freeze(150_000);
        assertEquals(-1, shortSession.score);
        assertEquals("short_session", shortSession.scoreStatus());

        // Beats without a rate are counted but not valid, and they break the peak/trough chain,
        // as do gaps over five seconds.
        PicoTrainingReview gaps = new PicoTrainingReview(0, 0, false);
        int[] hr = {60, 70, 0, 70, 60, 70, 60};
        for (int i = 0; i < hr.length; i++) gaps.beat(i * 1000L, hr[i], true);
        gaps.beat(20_000, 70, true);
        gaps.beat(21_000, 60, true);
        PicoTrainingReview.Phase phase = gaps.freeze(30_000).training;
        assertEquals(9, phase.beats);
        assertEquals(8, phase.validBeats);
        assertEquals(10.0, phase.rsa, 0);
        assertEquals(3.5 + 5.0 + 3.5, phase.observedSeconds, 1e-9);

        // A beat the firmware marks invalid is counted but not valid.
        PicoTrainingReview flagged = new PicoTrainingReview(0, 0, false);
        flagged.beat(0, 60, false);
        assertEquals(0, flagged.freeze(1000).training.validBeats);

        assertEquals(1, PicoTrainingReview.boundedBreathingScore(0, 3));
        assertEquals(100, PicoTrainingReview.boundedBreathingScore(20, 6));
        assertEquals(-1, PicoTrainingReview.boundedBreathingScore(10, 0));
        assertEquals(25.0, PicoTrainingReview.percentile(Arrays.asList(40d, 10d, 30d, 20d), .5), 0);
    }

    private static byte[] ibi(int hr, int p1) {
        return ByteBuffer.allocate(76).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(20, Math.round(60000f / hr)).putInt(40, p1).array();
    }

    private static byte[] hrv(double ratio, double rmssd, double sdnn) {
        return ByteBuffer.allocate(328).order(ByteOrder.LITTLE_ENDIAN)
                .putDouble(68, sdnn).putDouble(76, rmssd).putDouble(300, ratio).array();
    }

    @Test
    public void sessionSummaryComesFromTheSensorPayloadsAndTellsWhatItCanScore() throws Exception {
        AppLocaleManager.setLanguage(RuntimeEnvironment.getApplication(), "en");
        long t0 = SystemClock.elapsedRealtime();
        PicoTrainingReviewSession.begin(t0, t0 + 60_000, t0 + 240_000, true);
        for (long at = 0; at < 250_000; at += 1000) {
            PicoTrainingReviewSession.observe(t0 + at, 1000, ibi(at / 1000 % 2 == 0 ? 60 : 70, 200), hrv(3.0, 40, 50));
        }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        JSONObject report = PicoTrainingReviewSession.snapshot(RuntimeEnvironment.getApplication());
        assertEquals(100, report.getInt("score"));
        assertEquals("available", report.getString("scoreStatus"));
        assertEquals(240_000, report.getLong("elapsedMs"));
        assertEquals(40.0, report.getJSONObject("training").getDouble("rmssd"), 0);
        assertEquals(1000.0, report.getJSONObject("baseline").getDouble("dc"), 0);
        String note = report.getJSONObject("display").getJSONArray("pages").getJSONObject(0).getString("note");
        assertTrue(note, note.startsWith("DEMO DATA ONLY - this is not your personal result.\n"
                + "Your heart rate rose and fell in a clear cycle"));

        // Two minutes without HRV analysis: no score, and the summary says why.
        long t1 = SystemClock.elapsedRealtime();
        PicoTrainingReviewSession.begin(t1, t1 + 60_000, t1 + 120_000, false);
        for (long at = 0; at < 120_000; at += 1000) PicoTrainingReviewSession.observe(t1 + at, 900, ibi(65, 200), null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        JSONObject display = new JSONObject(PicoTrainingReviewSession.json(false));
        assertEquals(-1, display.getInt("score"));
        assertEquals("Partial summary - score unavailable", display.getString("noScore"));
        note = display.getJSONArray("pages").getJSONObject(0).getString("note");
        assertTrue(note, note.startsWith("The session was too short for a reliable score."));
        assertFalse(note.contains("DEMO"));
    }
}
