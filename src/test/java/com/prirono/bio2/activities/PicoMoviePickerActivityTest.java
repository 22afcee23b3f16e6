package com.prirono.bio2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prirono.bio2.core.AppLocaleManager;
import com.quasavex.picovrlib.cvcontrollerlib.CVControllerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicoMoviePickerActivityTest.ShadowShownSurfaceView.class)
public class PicoMoviePickerActivityTest {
    /** Robolectric's SurfaceView has no surface; a shown one has a valid surface. */
    @Implements(SurfaceView.class)
    public static class ShadowShownSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));
            @Override public Surface getSurface() { return surface; }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
    }

    private static final DataSource MOVIE = DataSource.toDataSource("movie");
    private Path folder;
    private File movie;

    @Before
    public void storage() throws Exception {
        AppLocaleManager.confirmFirstLanguage(RuntimeEnvironment.getApplication(), "en");
        folder = Files.createTempDirectory(Files.createDirectories(Paths.get("/storage/emulated/0")), "PicoPickerTest");
        movie = Files.write(Files.createDirectories(folder.resolve("Calm")).resolve("forest.mp4"), new byte[64]).toFile();
        Files.write(folder.resolve("Calm/notes.txt"), new byte[8]);
        // Every descriptor the picker opens reads as the same movie.
        DataSource.setFileDescriptorTransform((fd, offset) -> "movie");
        ShadowMediaMetadataRetriever.addMetadata(MOVIE, MediaMetadataRetriever.METADATA_KEY_DURATION, "120000");
        Bitmap dark = Bitmap.createBitmap(384, 192, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        Bitmap green = Bitmap.createBitmap(384, 192, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.rgb(40, 160, 90));
        ShadowMediaMetadataRetriever.addFrame(MOVIE, 18_000_000L, dark);
        ShadowMediaMetadataRetriever.addFrame(MOVIE, 48_000_000L, green);
        ShadowMediaPlayer.addMediaInfo(MOVIE, new ShadowMediaPlayer.MediaInfo(120000, 0));
    }

    @After
    public void clean() throws Exception {
        try (Stream<Path> all = Files.walk(folder)) {
            all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    static TextView text(View root, String text) {
        return find(root, TextView.class, view -> text.contentEquals(view.getText()));
    }

    /** Runs the main looper until the picker's worker threads have posted what is asked for. */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the clock run in 50 ms steps until the list gets where it is asked to. */
    static void roll(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int position(GridView grid) {
        for (int i = 0; i < grid.getCount(); i++) if (movie.equals(grid.getItemAtPosition(i))) return i;
        return -1;
    }

    /** Opens the picker and waits for the scan to list the test movie. */
    private GridView open() throws InterruptedException {
        PicoMoviePickerActivity picker = Robolectric.buildActivity(PicoMoviePickerActivity.class).setup().get();
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class, view -> true);
        await(() -> grid.getAdapter() != null && position(grid) >= 0);
        return grid;
    }

    private View preview(GridView grid) {
        int pos = position(grid);
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void aPreviewedMovieIsSavedWithTheChosenProjection() throws Exception {
        GridView grid = open();
        PicoMoviePickerActivity picker = (PicoMoviePickerActivity) grid.getContext();
        for (int i = 0; i < grid.getCount(); i++)
            assertNotEquals("notes.txt", ((File) grid.getItemAtPosition(i)).getName());
        // The card's thumbnail is the first frame that isn't dark.
        await(() -> {
            ImageView icon = find(grid, ImageView.class, view -> movie.getAbsolutePath().equals(view.getTag()));
            return icon != null && icon.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
        });
        ImageView icon = find(grid, ImageView.class, view -> movie.getAbsolutePath().equals(view.getTag()));
        Bitmap thumbnail = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        assertEquals(384, thumbnail.getWidth());
        assertEquals(Color.rgb(40, 160, 90), thumbnail.getPixel(100, 100));

        View content = preview(grid);
        PicoPreviewVideo video = find(content, PicoPreviewVideo.class, view -> true);
        assertTrue(video.isPlaying());
        TextView projection = text(content, "Automatic");
        projection.performClick();
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, view -> true);
        choices.performItemClick(null, 6, 6);
        assertEquals("180° side by side", projection.getText().toString());

        text(content, "Use this movie").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(video.isPlaying());
        SharedPreferences saved = picker.getSharedPreferences("pico_movie", 0);
        assertEquals(movie.getAbsolutePath(), saved.getString("path", ""));
        assertEquals("180_sbs", saved.getString("projection:" + movie.getAbsolutePath(), ""));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aMoviesStoredProjectionIsPreselectedAndAnUnknownOneFallsBackToAutomatic() throws Exception {
        GridView grid = open();
        SharedPreferences saved = grid.getContext().getSharedPreferences("pico_movie", 0);
        String key = "projection:" + movie.getAbsolutePath();
        saved.edit().putString(key, "360_tb").commit();
        assertNotNull(text(preview(grid), "360° top and bottom"));
        ShadowDialog.getLatestDialog().dismiss();
        saved.edit().putString(key, "dome").commit();
        assertNotNull(text(preview(grid), "Automatic"));
    }

    @Test
    public void controllerKeysAndTheStickScrollTheProjectionChoices() throws Exception {
        CVControllerService controllers = Robolectric.setupService(CVControllerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.quasavex.picovrlib.cvcontrollerlib.CVControllerAIDLService")
                        .setPackage("com.quasavex.picovrlib.cvcontroller"),
                new ComponentName("com.quasavex.picovrlib.cvcontroller", CVControllerService.class.getName()),
                controllers.binder);
        text(preview(open()), "Automatic").performClick();
        Dialog choices = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The window manager gives the shown dialog the focus.
        choices.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = find(choices.getWindow().getDecorView(), ListView.class, view -> true);
        assertEquals(0, list.getFirstVisiblePosition());

        // Held down, the key scrolls step by step to the end of the list; released, it stops.
        assertTrue(choices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        roll(() -> !list.canScrollVertically(1));
        assertTrue(choices.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)));

        // The stick pushed up is read from the controller service's polls and scrolls back up.
        controllers.connect(0, "PA0001", "11:22:33:44:55:66", "1.0");
        controllers.move(0, 255, 128);
        roll(() -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0);
    }
}
