/*
 * Keeps one process-wide training review in static fields. begin starts it, observe feeds it each
 * sample, and freeze, snapshot and json read it out. The completion time given to begin becomes a
 * deadline: observe drops samples at or after it, and freeze caps the end time at it, so a summary
 * stops at completion. snapshot gives raw per-phase numbers plus the display JSON; json builds
 * localized pages of labelled baseline/training rows. clear, begin, freeze and snapshot take the
 * class lock, while observe reads the volatile fields without it.
 */
package com.prirono.bio2.core;

import android.content.Context;
import android.os.SystemClock;

import com.prirono.bio2.network.LocalWebSocketServer;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current PICO training review and renders its summary.
 */
public final class PicoTrainingReviewSession {

    /**
     * Review being filled; null until begin or freeze creates one, and reset to null by clear.
     */
    private static volatile PicoTrainingReview current;
    /**
     * Completion time in the same clock as the elapsedMs values passed to observe; 0 means no
     * cutoff, because both observe and freeze test deadline > 0 before using it.
     */
    private static volatile long deadline;

    private PicoTrainingReviewSession() {
    }

    /**
     * After clear, the next freeze builds an empty review and observe ignores samples until one
     * exists.
     */
    public static synchronized void clear() {
        current = null;
        deadline = 0L;
    }

    /**
     * Replaces any previous review. completeMs is not given to the review; it is kept only as the
     * deadline, e.g. begin(0, 60000, 300000, false) makes observe ignore a sample at 300000.
     */
    public static synchronized void begin(long startedMs,
                                          long baselineMs,
                                          long completeMs,
                                          boolean demo) {
        deadline = completeMs;
        current = new PicoTrainingReview(startedMs, baselineMs, demo);
    }

    public static void observe(long elapsedMs,
                               int intensity,
                               byte[] response,
                               byte[] analysis) {
        // Read once into a local so the null test and the calls below use the same review, even if
        // begin or clear replaces it meanwhile.
        PicoTrainingReview review = current;
        // With deadline 300000, a sample at 299999 is kept and one at 300000 returns here.
        if (review == null || (deadline > 0L && elapsedMs >= deadline)) {
            return;
        }
        // review.dc receives every accepted sample, whether or not a beat or analysis values come
        // with it.
        review.dc(elapsedMs, intensity);

        // Only indexes 0 to 4 of the returned array are read: 0 and 1 go to beat, 2 to 4 go to
        // metrics.
        double[] beat = LocalWebSocketServer.trainingReviewMetrics(
                response, analysis);
        if (PicoTrainingReview.finite(beat[0])) {
            // The cast truncates toward zero, e.g. 72.9 becomes 72. The flag is true from 150 up,
            // so 150.0 gives true and 149.9 gives false.
            review.beat(elapsedMs, (int) beat[0], beat[1] >= 150d);
        }
        // Metrics are recorded whenever an analysis array is present, even when index 0 was not
        // finite and no beat was added.
        if (analysis != null) {
            review.metrics(elapsedMs, beat[2], beat[3], beat[4]);
        }
    }

    /**
     * The end time is now on SystemClock.elapsedRealtime, lowered to the deadline when one is set.
     * For example, deadline 300000 and now 320000 give end 300000.
     */
    public static synchronized PicoTrainingReview.Result freeze() {
        if (current == null) {
            // No review was started: use an empty one that begins and ends now.
            long now = SystemClock.elapsedRealtime();
            // The empty review is stored in current, so later calls reuse it and observe can feed
            // it.
            current = new PicoTrainingReview(now, now, false);
        }
        long end = SystemClock.elapsedRealtime();
        if (deadline > 0L) {
            end = Math.min(deadline, end);
        }
        return current.freeze(end);
    }

    /**
     * Freezes once for the raw fields, then json(context) freezes again for the display part. The
     * display string is parsed back into a JSONObject so it nests as an object rather than as
     * text.
     */
    public static synchronized JSONObject snapshot(Context context) throws JSONException {
        PicoTrainingReview.Result result = freeze();
        return new JSONObject()
                .put("contract", "pico-review-1")
                .put("language", AppLocaleManager.getSavedLanguage(context))
                .put("demo", result.demo)
                .put("truncated", result.truncated)
                .put("score", result.score)
                .put("scoreStatus", result.scoreStatus())
                .put("comparisonAvailable", result.comparisonAvailable())
                .put("elapsedMs", result.elapsedMs)
                .put("calculationVersion", "training-independent-baseline-2")
                .put("baseline", phaseSnapshot(result.baseline))
                .put("training", phaseSnapshot(result.training))
                .put("display", new JSONObject(json(context)));
    }

    /**
     * Counts are written as they are; every double goes through number, so non-finite values
     * appear as JSON null.
     */
    private static JSONObject phaseSnapshot(PicoTrainingReview.Phase phase)
            throws JSONException {
        return new JSONObject()
                .put("seconds", phase.seconds)
                .put("beats", phase.beats)
                .put("validBeats", phase.validBeats)
                .put("ratioSamples", phase.ratioSamples)
                .put("dcSeconds", phase.dcSeconds)
                .put("observedSeconds", phase.observedSeconds)
                .put("hr", number(phase.hr))
                .put("hr10", number(phase.hr10))
                .put("hr90", number(phase.hr90))
                .put("rsa", number(phase.rsa))
                .put("ratio", number(phase.ratio))
                .put("rmssd", number(phase.rmssd))
                .put("sdnn", number(phase.sdnn))
                .put("dc", number(phase.dc));
    }

    /**
     * org.json rejects NaN and infinite numbers, so those become JSONObject.NULL instead of
     * causing a JSONException.
     */
    private static Object number(double value) {
        return PicoTrainingReview.finite(value)
                ? value
                : JSONObject.NULL;
    }

    private static String localize(String language, String en, String he) {
        return PicoUiCatalog.text(language, en, he);
    }

    /**
     * Formats a measurement with one decimal, or "--" when it is not finite.
     */
    private static String finiteText(double value) {
        // Locale.US keeps a dot as the decimal mark, e.g. 72.46 gives "72.5".
        return PicoTrainingReview.finite(value)
                ? String.format(Locale.US, "%.1f", value) : "--";
    }

    private static String time(double seconds) {
        // Negative input clamps to 0, and NaN casts to 0, so both show "00:00". Minutes are not
        // wrapped at 60: 125.9 gives "02:05" and 3725 gives "62:05".
        long whole = (long) Math.max(0d, seconds);
        return String.format(Locale.US, "%02d:%02d", whole / 60L, whole % 60L);
    }

    /**
     * Keys are fixed as baseline and training, matching the column labels in the summary.
     */
    private static JSONObject row(String label, String before, String after)
            throws JSONException {
        return new JSONObject()
                .put("label", label)
                .put("baseline", before)
                .put("training", after);
    }

    /**
     * The explanatory text is stored under the key note.
     */
    private static JSONObject page(String title, String text, JSONArray rows)
            throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("note", text)
                .put("rows", rows);
    }

    /**
     * Loads the catalogue first so non-English lookups can find entries.
     */
    public static String json(Context context) {
        PicoUiCatalog.initialize(context);
        return json(AppLocaleManager.getSavedLanguage(context));
    }

    /**
     * Does not load the catalogue, so Hebrew text falls back to the inline strings unless the
     * catalogue was loaded earlier.
     */
    public static String json(boolean hebrew) {
        return json(hebrew ? "he" : "en");
    }

    /**
     * Freezes once and builds a summary object holding labels and three pages. Each page has a
     * title, a note and rows that pair baseline and training values.
     */
    private static String json(String language) {
        PicoTrainingReview.Result result = freeze();
        PicoTrainingReview.Phase baseline = result.baseline;
        PicoTrainingReview.Phase training = result.training;

        try {
            String message;
            // A negative score means no reliable score. Otherwise the clear-cycle message needs
            // training rsa and ratio both at least 3; NaN fails both tests and leads to the
            // general message.
            if (result.score < 0) {
                message = localize(language,
                        "There is not enough measured data for a reliable score.\n"
                                + "Available measurements are shown below.",
                        "לא נאספו מספיק נתונים לציון אמין.\n"
                                + "המדידות הזמינות מוצגות בהמשך.");
            } else if (training.rsa >= 3d && training.ratio >= 3d) {
                message = localize(language,
                        "Your heart rate rose and fell in a clear cycle during practice.",
                        "במהלך התרגול, הדופק עלה וירד במחזוריות ברורה.");
            } else {
                message = localize(language,
                        "This is how your heart rate responded during the practice.",
                        "כך הגיב קצב הלב שלך במהלך התרגול.");
            }
            // Replaces the no-score message when both phases together last under 180 s, e.g. 60 +
            // 100 = 160.
            if (result.score < 0
                    && baseline.seconds + training.seconds < 180L) {
                message = localize(language,
                        "The session was too short for a reliable score.\n"
                                + "Available measurements are shown below.",
                        "האימון היה קצר מכדי להפיק ציון אמין.\n"
                                + "המדידות הזמינות מוצגות בהמשך.");
            }
            // Appended rather than replacing, so the message above stays.
            if (result.score >= 0 && !result.comparisonAvailable()) {
                message += "\n" + localize(language,
                        "The training score is available. Baseline comparison "
                                + "is unavailable for this session.",
                        "ציון האימון זמין. אין אפשרות להשוות למדידת הבסיס "
                                + "באימון זה.");
            }
            // Applied last, so the demo warning comes before whichever message was chosen.
            if (result.demo) {
                message = localize(language,
                        "DEMO DATA ONLY - this is not your personal result.",
                        "נתוני הדגמה בלבד. זו אינה תוצאה אישית שלך.")
                        + "\n" + message;
            }

            JSONArray pages = new JSONArray();
            pages.put(page(
                    localize(language, "Your breathing practice",
                            "תרגול הנשימה שלך"),
                    message,
                    new JSONArray()
                            .put(row(localize(language, "Measured duration",
                                            "משך המדידה"),
                                    time(baseline.seconds), time(training.seconds)))
                            .put(row(localize(language, "Typical heart rate",
                                            "דופק אופייני"),
                                    finiteText(baseline.hr), finiteText(training.hr)))
                            .put(row(localize(language,
                                            "Cyclical heart-rate change",
                                            "תנודות הדופק"),
                                    finiteText(baseline.rsa),
                                    finiteText(training.rsa)))));
            // Each end of the heart-rate range is formatted separately, so a missing value shows
            // as "--" on that side only.
            pages.put(page(
                    localize(language, "Comparison with your baseline",
                            "השוואה למדידת הבסיס"),
                    localize(language,
                            "Heart rate and its cyclical change are shown in "
                                    + "beats per minute.\nA lower heart rate "
                                    + "alone does not determine the score.",
                            "הדופק והתנודה שלו מוצגים בפעימות לדקה.\n"
                                    + "ירידה בדופק לבדה אינה קובעת את הציון."),
                    new JSONArray()
                            .put(row("LF/HF", finiteText(baseline.ratio),
                                    finiteText(training.ratio)))
                            .put(row(localize(language, "Main heart-rate range",
                                            "טווח הדופק העיקרי"),
                                    finiteText(baseline.hr10) + " - "
                                            + finiteText(baseline.hr90),
                                    finiteText(training.hr10) + " - "
                                            + finiteText(training.hr90)))
                            .put(row(localize(language, "Available measurement time",
                                            "משך נתונים זמינים"),
                                    time(baseline.observedSeconds),
                                    time(training.observedSeconds)))
                            .put(row(localize(language, "RMSSD (ms)",
                                            "שונות בין פעימות"),
                                    finiteText(baseline.rmssd),
                                    finiteText(training.rmssd)))
                            .put(row(localize(language, "SDNN (ms)",
                                            "פיזור מרווחי הפעימות"),
                                    finiteText(baseline.sdnn),
                                    finiteText(training.sdnn)))));

            // If either rsa is NaN, both comparisons are false and the "similar" text is chosen.
            String rhythmSummary = !result.comparisonAvailable()
                    ? localize(language,
                            "The available measurements are shown. Baseline "
                                    + "comparison is unavailable for this session.",
                            "המדידות הקיימות מוצגות. אין אפשרות להשוות למדידת "
                                    + "הבסיס באימון זה.")
                    : training.rsa > baseline.rsa
                    ? localize(language,
                    "The cyclical heart-rate change increased from baseline.",
                    "תנודת קצב הלב גדלה לעומת מדידת הבסיס.")
                    : training.rsa < baseline.rsa
                    ? localize(language,
                    "The cyclical heart-rate change was smaller than at baseline.",
                    "תנודת קצב הלב הייתה קטנה יותר מאשר בבסיס.")
                    : localize(language,
                    "The cyclical heart-rate change was similar to baseline.",
                    "תנודת קצב הלב הייתה דומה למדידת הבסיס.");
            pages.put(page(
                    localize(language, "What the score means",
                            "מה אומר הציון"),
                    rhythmSummary + "\n" + localize(language,
                            "Next time, breathe comfortably and follow the guide.",
                            "באימון הבא נשמו בנוחות ובהתאם להנחיה."),
                    new JSONArray()
                            .put(row(localize(language, "Valid beats",
                                            "פעימות שנכללו בהשוואה"),
                                    Integer.toString(baseline.validBeats),
                                    Integer.toString(training.validBeats)))
                            .put(row(localize(language,
                                            "Calculated measurement seconds",
                                            "שניות עם מדדים מחושבים"),
                                    Integer.toString(baseline.ratioSamples),
                                    Integer.toString(training.ratioSamples)))));

            // score is written even when negative; the noScore text is always included alongside
            // it.
            JSONObject summary = new JSONObject()
                    .put("title", localize(language, "Training summary",
                            "סיכום האימון"))
                    .put("scoreLabel", result.demo
                            ? localize(language, "Demo breathing score",
                            "ציון תרגול לדוגמה")
                            : localize(language, "Breathing practice score",
                            "ציון תרגול הנשימה"))
                    .put("score", result.score)
                    .put("noScore", localize(language,
                            "Partial summary - score unavailable",
                            "סיכום חלקי - ציון אינו זמין"))
                    .put("baselineLabel", localize(language, "Baseline", "מדידת בסיס"))
                    .put("trainingLabel", localize(language, "Practice", "בזמן האימון"))
                    .put("next", localize(language, "More details", "מידע נוסף"))
                    .put("done", localize(language, "I have read, finish", "קראתי, סיום"))
                    .put("footer", localize(language,
                            "The score describes the heart's cyclical response during practice.\n"
                                    + "The summary is saved to prepare the therapist's report.",
                            "הציון מתאר את התגובה המחזורית של הדופק לתרגול.\n"
                                    + "הסיכום נשמר לצורך הכנת דוח למטפל."))
                    .put("pages", pages);
            return summary.toString();
        } catch (JSONException error) {
            // Wrapped as an unchecked exception so the public json methods declare no
            // JSONException.
            throw new IllegalStateException("Summary formatting failed", error);
        }
    }
}
