/*
 * Walks /storage/emulated/0 on a background thread for readable video files and shows them as a
 * grid of cards whose thumbnails are decoded lazily. It also lets the user preview a file, pick a
 * projection mode and save the choice. onCreate builds the layout and starts the scan, and the
 * scan result fills the movies list on the UI thread. MoviesAdapter reads that list and queues
 * thumbnail decodes on the same worker pool, sharing the previews, loading and unavailable
 * collections between threads. The choice goes into the "pico_movie" preferences as a "path" entry
 * plus a per-path projection entry. The closed flag, set in onDestroy, stops scanning and decoding
 * and drops late UI updates.
 */
package com.prirono.bio2.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prirono.bio2.R;
import com.prirono.bio2.core.AppLocaleManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Scans readable public storage for videos and lets the user choose one. */
public final class PicoMoviePickerActivity extends AppCompatActivity {
    /**
     * Two threads shared by the directory scan and every thumbnail decode, so at most two of these
     * jobs run at once; onDestroy interrupts them with shutdownNow.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Filled once on the UI thread when the scan finishes; the adapter and the item click handler
     * index into it by grid position.
     */
    private final List<File> movies = new ArrayList<>();
    /**
     * Paths with a decode queued or running; because add() returns false for a path already
     * present, rebinding the same card does not queue a second decode.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    /**
     * Paths whose decode produced no bitmap; they show a generic play icon and are not retried
     * while this activity lives.
     */
    private final Set<String> unavailable = ConcurrentHashMap.newKeySet();
    /**
     * Capped at 12 MiB of bitmap bytes, because sizeOf returns getByteCount. A 384x192 ARGB_8888
     * preview takes 384*192*4 = 294,912 bytes, so about 42 fit before the least recently used are
     * evicted, and an evicted path is decoded again on its next bind.
     */
    private final LruCache<String, Bitmap> previews = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    private GridView grid;
    private TextView status;
    /**
     * volatile so worker threads see the value that onDestroy sets on the UI thread.
     */
    private volatile boolean closed;
    private Dialog previewDialog;
    private PicoPreviewVideo previewVideo;

    /**
     * Stored preference values; entry i must match entry i of the pico_movie_projections label
     * array, because both arrays are indexed with the same selected index.
     */
    private static final String[] PROJECTIONS = {
            "auto", "flat", "360", "360_sbs", "360_tb", "180", "180_sbs", "180_tb",
            "flat_sbs", "flat_tb"};

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppLocaleManager.wrap(base));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTitle(R.string.pico_choose_movie);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(8), dp(16), dp(8));
        root.setBackgroundColor(0xffe8f0f6);
        setContentView(root);
        status = new TextView(this);
        status.setTextColor(0xff16324b);
        status.setTextSize(18);
        root.addView(status);
        grid = new GridView(this);
        grid.setNumColumns(4);
        grid.setColumnWidth(dp(220));
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Width MATCH_PARENT and height 0 with weight 1, so the grid takes all the height left
        // over by the status line and the button row.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
            PicoControllerScroll.attach(this, grid);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(buttons, new LinearLayout.LayoutParams(-1, dp(52)));
            Button upMovies = new Button(this);
            upMovies.setText(R.string.pico_scroll_up);
            buttons.addView(upMovies, new LinearLayout.LayoutParams(0, -1, 1));
            // Scrolls by three quarters of the visible height over 250 ms, so part of the previous
            // page stays in view.
            upMovies.setOnClickListener(v -> grid.smoothScrollBy(-grid.getHeight() * 3 / 4, 250));
            Button downMovies = new Button(this);
            downMovies.setText(R.string.pico_scroll_down);
            buttons.addView(downMovies, new LinearLayout.LayoutParams(0, -1, 1));
            downMovies.setOnClickListener(v -> grid.smoothScrollBy(grid.getHeight() * 3 / 4, 250));
        Button cancel = new Button(this);
        cancel.setText(R.string.pico_action_cancel);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, -1, 1));
        cancel.setOnClickListener(v -> finish());
        grid.setOnItemClickListener((p, view, pos, id) -> showMoviePreview(movies.get(pos)));
        status.setText(R.string.pico_movie_loading);
        // The file system walk runs on the worker so it never blocks the UI thread.
        worker.execute(() -> {
            // Keyed by absolute path and ordered case-insensitively, so the grid is sorted by full
            // path ignoring case. Since putIfAbsent keeps the first entry, /a/Clip.mp4 and
            // /a/clip.mp4 collapse into Clip.mp4, the name the case-sensitive sort in scan visits
            // first.
            Map<String, File> found = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            scan(new File("/storage/emulated/0"), found, 0);
            runOnUiThread(() -> {
                // The activity may have been destroyed during the scan; its views must not be
                // touched then.
                if (closed) return;
                movies.addAll(found.values());
                android.util.Log.i("PicoMovieGallery", "Readable unique videos=" + movies.size());
                grid.setAdapter(new MoviesAdapter());
                status.setText(movies.isEmpty() ? getString(R.string.pico_movie_empty) :
                        getString(R.string.pico_choose_movie) + " (" + movies.size() + ")");
            });
        });
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The controller helper sees key events first; when it returns true the event is consumed.
        return PicoControllerScroll.handleKey(event, grid) || super.dispatchKeyEvent(event);
    }


    private void selectMovie(File movie, String projection) {
        // commit() writes synchronously and reports success, and the picker finishes only when it
        // returns true. "path" holds the current choice, while each "projection:<path>" key keeps
        // the mode of its own file.
        boolean saved = getSharedPreferences("pico_movie", MODE_PRIVATE).edit()
                .putString("path", movie.getAbsolutePath())
                .putString("projection:" + movie.getAbsolutePath(), projection).commit();
        if (saved) {
            Toast.makeText(this, R.string.pico_movie_selected, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void showMoviePreview(File movie) {
        previewDialog = new Dialog(this);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(8), dp(12), dp(8));
        content.setBackgroundColor(0xffe8f0f6);
        TextView title = new TextView(this);
        title.setText(movie.getName());
        title.setTextSize(18);
        title.setTextColor(0xff16324b);
        content.addView(title);
        TextView hint = new TextView(this);
        hint.setText(R.string.pico_movie_projection);
        content.addView(hint);
        TextView projection = new TextView(this);
        projection.setTextSize(20);
        projection.setPadding(dp(12), dp(12), dp(12), dp(12));
        projection.setFocusable(true);
        final String[] labels = getResources().getStringArray(R.array.pico_movie_projections);
        // Single-element array so the click lambdas can change the chosen index.
        final int[] selected = new int[1];
        String saved = getSharedPreferences("pico_movie", MODE_PRIVATE)
                .getString("projection:" + movie.getAbsolutePath(), "auto");
        // indexOf gives -1 for a stored value not in PROJECTIONS, and Math.max turns that into 0,
        // which is "auto".
        selected[0] = Math.max(0, Arrays.asList(PROJECTIONS).indexOf(saved));
        projection.setText(labels[selected[0]]);
        content.addView(projection);
        // The choice dialog reports an index into labels, which is also the index into
        // PROJECTIONS.
        projection.setOnClickListener(v -> PicoScrollableChoiceDialog.show(
                this,
                Arrays.asList(labels),
            index -> { selected[0] = index; projection.setText(labels[index]); }));
        FrameLayout videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(0xff000000);
        content.addView(videoFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        previewVideo = new PicoPreviewVideo(this);
        videoFrame.addView(previewVideo, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        LinearLayout buttons = new LinearLayout(this);
        content.addView(buttons);
        Button use = new Button(this);
        use.setText(R.string.pico_movie_use);
        buttons.addView(use, new LinearLayout.LayoutParams(0, dp(56), 1));
        use.setOnClickListener(v -> {
            // The value is read while the dialog still exists; the dialog is then closed, and its
            // dismiss listener stops playback.
            String value = PROJECTIONS[selected[0]];
            previewDialog.dismiss();
            selectMovie(movie, value);
        });
        Button back = new Button(this);
        back.setText(R.string.pico_action_cancel);
        buttons.addView(back, new LinearLayout.LayoutParams(0, dp(56), 1));
        back.setOnClickListener(v -> previewDialog.dismiss());
        previewDialog.setContentView(content);
        // Every way the dialog closes, whether by a button, the back key or onDestroy, runs this
        // listener. It releases the player and clears the field so that onDestroy does not dismiss
        // the dialog a second time.
        previewDialog.setOnDismissListener(d -> { stopPreview(); previewDialog = null; });
        previewDialog.show();
        DisplayMetrics display = getResources().getDisplayMetrics();
        // The dialog takes 95% of the width and 92% of the height; a 1920x1080 display gives
        // 1824x993.
        previewDialog.getWindow().setLayout((int) (display.widthPixels * .95f),
                (int) (display.heightPixels * .92f));
        previewVideo.setVideoFile(movie);
    }

    /**
     * Nulling the field makes a second call do nothing; both the dismiss listener and onDestroy
     * call this.
     */
    private void stopPreview() { if (previewVideo != null) { previewVideo.stopPlayback(); previewVideo = null; } }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return PicoControllerScroll.handle(event, grid) || super.dispatchGenericMotionEvent(event);
    }

    /**
     * Only pauses the preview. The player itself is released on dismiss or in onDestroy.
     */
    @Override protected void onPause() { PicoControllerScroll.stop(grid); if (previewVideo != null) previewVideo.pause(); super.onPause(); }

    /**
     * Recursive depth-first walk: the root has depth 0, so a call with depth 17 returns at once.
     * The BioSignals folder is skipped along with its whole subtree.
     */
    private void scan(File directory, Map<String, File> out, int depth) {
        if (closed || depth > 16 || directory.getAbsolutePath().equals("/storage/emulated/0/Movies/BioSignals")) return;
        File[] values = directory.listFiles();
        // listFiles returns null for unreadable directories or I/O errors, and such branches are
        // skipped silently.
        if (values == null) return;
        // Sorting by name fixes the visiting order, which decides the kept file when two paths
        // differ only in letter case.
        Arrays.sort(values, Comparator.comparing(File::getName));
        for (File value : values) {
            if (closed) return;
            if (value.isDirectory()) scan(value, out, depth + 1);
            else if (value.getName().toLowerCase(Locale.ROOT)
                        .matches(".*\\.(mp4|m4v|mkv|webm|mov|avi|3gp|3gpp|ts|mts|m2ts|mpg|mpeg|ogv)$")) {
                if (!value.canRead()) continue;
                out.putIfAbsent(value.getAbsolutePath(), value);
            }
        }
    }

    private final class MoviesAdapter extends BaseAdapter {
        @Override public int getCount() { return movies.size(); }
        @Override public Object getItem(int p) { return movies.get(p); }
        @Override public long getItemId(int p) { return p; }
        @Override public View getView(int pos, View reused, ViewGroup parent) {
            LinearLayout card; ImageView icon; TextView label;
            // Builds a card's views only once. A recycled card is read back through getChildAt(0)
            // for the icon and getChildAt(1) for the label, so the addView order here must stay
            // the same.
            if (reused == null) {
                card = new LinearLayout(PicoMoviePickerActivity.this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(8), dp(8), dp(8), dp(8));
                card.setBackgroundColor(-1);
                icon = new ImageView(PicoMoviePickerActivity.this);
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                icon.setBackgroundColor(0xff16324b);
                card.addView(icon, new LinearLayout.LayoutParams(-1, dp(98)));
                label = new TextView(PicoMoviePickerActivity.this);
                label.setTextSize(16);
                label.setTextColor(0xff16324b);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setMinHeight(dp(48));
                card.addView(label);
            } else {
                card = (LinearLayout) reused; icon = (ImageView) card.getChildAt(0);
                label = (TextView) card.getChildAt(1);
            }
            File movie = movies.get(pos);
            String key = movie.getAbsolutePath();
            // Reads the saved path on every bind to highlight the currently chosen movie.
            boolean selected = key.equals(getSharedPreferences("pico_movie", MODE_PRIVATE).getString("path", ""));
            card.setBackgroundColor(selected ? 0xffcce8f2 : 0xffffffff);
            label.setText(movie.getName());
            icon.setContentDescription(movie.getName());
            icon.setTag(key);
            // Binding null clears a stale image left on a recycled card while its own preview is
            // still loading.
            icon.setImageBitmap(previews.get(key));
            if (unavailable.contains(key)) {
                icon.setImageResource(android.R.drawable.ic_media_play);
                icon.setContentDescription(getString(R.string.pico_movie_no_preview) + ": " + movie.getName());
            }
            // A decode is queued only when there is no cached bitmap, no recorded failure and no
            // decode already pending. loading.add is atomic on the concurrent set, so two binds
            // cannot both queue a decode.
            if (previews.get(key) == null && !unavailable.contains(key) && loading.add(key)) worker.execute(() -> {
                Bitmap bitmap = loadPreview(movie);
                // The result is cached or marked failed before the key leaves loading, so a bind
                // in between never finds the key in none of the three collections and queues it
                // again.
                if (bitmap != null) previews.put(key, bitmap); else unavailable.add(key);
                loading.remove(key);
                // Refreshes the whole grid so the card binds its new bitmap or play icon.
                runOnUiThread(() -> { if (!closed) notifyDataSetChanged(); });
            });
            return card;
        }
    }

    /**
     * Rounds dp to the nearest pixel: 220 dp at density 1.5 gives 330 + 0.5, truncated to 330.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }

    /**
     * Tries frames at 15%, 40% and 70% of the duration and returns the first one that is not
     * nearly black, scaled to 384x192. If no frame qualifies or decoding throws, it uses
     * ThumbnailUtils instead, but it returns null straight away if closed is seen between frames.
     */
    private Bitmap loadPreview(File movie) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try (FileInputStream stream = new FileInputStream(movie)) {
                retriever.setDataSource(stream.getFD(), 0, movie.length());
                // Duration is in milliseconds; missing metadata makes parseLong throw, which sends
                // control to the fallback thumbnail.
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                double[] offsets = {.15, .40, .70};
                for (double fraction : offsets) {
                    if (closed) return null;
                    // Frame times are in microseconds: a 60,000 ms video at fraction .40 asks for
                    // 24,000,000.
                    long time = (long) (duration * 1000 * fraction);
                    Bitmap frame = null;
                    // getScaledFrameAtTime exists from API 27; a failure there falls back to a
                    // full-size frame.
                    if (Build.VERSION.SDK_INT >= 27) try {
                        frame = retriever.getScaledFrameAtTime(time,
                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 384, 192);
                    } catch (RuntimeException ignored) { frame = null; }
                    if (frame == null) frame = retriever.getFrameAtTime(time,
                            MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) continue;
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, 384, 192, true);
                    // createScaledBitmap can return the same object when the size already matches,
                    // so the source is recycled only when a new bitmap was made.
                    if (scaled != frame) frame.recycle();
                    // Skip frames that are almost completely black
                    long sum = 0;
                    // Samples a 24x12 grid of 288 pixels at 16-pixel steps, starting 8 pixels in.
                    for (int y = 8; y < 192; y += 16) for (int x = 8; x < 384; x += 16) {
                        int c = scaled.getPixel(x, y); sum += Color.red(c) + Color.green(c) + Color.blue(c);
                    }
                    // 2500 over 288 samples is about 8.7 per pixel summed over RGB out of 765, so
                    // only almost black frames are rejected.
                    if (sum > 2500) {
                        android.util.Log.i("PicoMovieGallery", "Preview decoded from original descriptor");
                        return scaled;
                    }
                    scaled.recycle();
                }
            }
        } catch (Exception e) {
            android.util.Log.w("PicoMovieGallery", "Preview decode: " + e.getClass().getSimpleName());
        } finally { try { retriever.release(); } catch (Exception ignored) {} }
        Bitmap fallback = ThumbnailUtils.createVideoThumbnail(movie.getAbsolutePath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        if (fallback == null) return null;
        Bitmap scaledFallback = Bitmap.createScaledBitmap(fallback, 384, 192, true);
        if (scaledFallback != fallback) fallback.recycle();
        return scaledFallback;
    }

    /**
     * closed is set first so loops on the worker stop, then the dialog and player are closed, and
     * finally the worker threads are interrupted.
     */
    @Override protected void onDestroy() { closed = true; if (previewDialog != null) previewDialog.dismiss(); stopPreview(); worker.shutdownNow(); super.onDestroy(); }
}
