/*
 * Runs the download service from the details screen of the featured movie, City Lights, against
 * media served by the test backend. setUp binds the service, reports Wi-Fi and captures the
 * notification manager. Each test clicks a button and then runs the started intent itself through
 * runStartedService. The NotificationLog shadow records progress values and can hold the worker at
 * a set percentage; stopHalfway uses this to pause or cancel during the last file. tearDown
 * releases ten go permits so no held worker is left waiting.
 */
package to.jumps.ascape.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static to.jumps.ascape.service.Downloads.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseTestHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.activites.DetailsContainerActivity;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.model.PausedMovie;
import to.jumps.ascape.service.DownloadService;
import to.jumps.ascape.service.NotificationLog;

/** Jobs 6 and 7 from the details screen of the featured movie (City Lights). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationLog.class)
public class DetailsDownloadTest {
    private static final String CITY = "movieCity";
    private DownloadService service;
    private DetailsContainerActivity details;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        NotificationLog.reset();
        service = Host.bindDownloadService();
        network(ConnectivityManager.TYPE_WIFI);
        // Shadow of the application's notification manager, used to read notifications back by id.
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        // Ten permits on go free any worker that a test held through stopHalfway and never
        // released.
        NotificationLog.go.release(10);
        ParseTestHelper.reset();
    }

    @Test
    public void downloadFetchesTheFilesWithProgressCountsItAndOffersPlay() throws Exception {
        // The server's count is read first, so the end of the test can wait for it to rise above
        // this value.
        int before = serverDownloads(CITY);
        details = openFeaturedDetails();
        List<String> texts = new ArrayList<>();
        ((TextView) details.findViewById(R.id.progress_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Collects every text the progress row shows, in order, for the percent checks below.
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });

        click(details.findViewById(R.id.movie_download_button));
        assertTrue("on Wi-Fi the progress row comes at once", shown(details, R.id.progress_layout));
        // runStartedService runs the intent the click queued and returns its movie id.
        assertEquals(CITY, runStartedService(service));
        Host.waitUntil("play", 20000, () -> shown(details, R.id.play_layout));

        // assertWhole returns the total size, which the progress text shows as a suffix below.
        long total = assertWhole(CITY);
        File dir = movieDir(CITY);
        // The stored locations must point at the movie folder and at FILES in order: video, scene,
        // then the two audio tracks.
        MovieFileLocations pinned = MovieContentManager.getFileLocationsById(CITY);
        assertEquals(dir.getAbsolutePath(), pinned.getMovieDirectory());
        assertEquals(new File(dir, FILES[0]).getPath(), pinned.getVideoPath());
        assertEquals(new File(dir, FILES[1]).getPath(), pinned.getScenePath());
        assertEquals(List.of(new File(dir, FILES[2]).getPath(), new File(dir, FILES[3]).getPath()),
                pinned.getAudioPaths());

        // The row and the ongoing notification rise with the bytes, the notification up to 100.
        String size = " (" + Formatter.formatShortFileSize(details, total) + ")";
        List<Integer> shownPercents = new ArrayList<>();
        // Every text after the first must read "Downloading..." then a percent then the size, for
        // example "Downloading...42% (1.2 MB)"; cutting from index 14, the length of
        // "Downloading...", up to the percent sign gives 42.
        for (String text : texts.subList(1, texts.size())) {
            assertTrue(text, text.startsWith("Downloading...") && text.endsWith("%" + size));
            shownPercents.add(Integer.parseInt(text.substring(14, text.indexOf('%'))));
        }
        // Percents may repeat but never fall, and at least one must lie strictly between 0 and
        // 100, so the row shows real progress and not just the two ends.
        assertRising(shownPercents);
        assertTrue(shownPercents.toString(), shownPercents.stream().anyMatch(p -> p > 0 && p < 100));
        assertRising(NotificationLog.progress);
        assertEquals(100, (int) NotificationLog.progress.get(NotificationLog.progress.size() - 1));

        Host.waitUntil("the success notification", 5000,
                () -> notifications.getNotification(DownloadService.SUCCESS_ID) != null);
        assertEquals("Movie successfully downloaded", textOf(notifications.getNotification(DownloadService.SUCCESS_ID)));
        // After success only the success notification is left; the ongoing progress notification
        // has been removed.
        assertEquals("the ongoing one is gone", 1, notifications.size());
        // The server's download count is polled for up to 10 s rather than read once.
        Host.waitUntil("Movie.downloads to rise", 10000, () -> serverDownloads(CITY) > before);
    }

    @Test
    public void offWifiTheDownloadWaitsForConfirmation() {
        network(ConnectivityManager.TYPE_MOBILE);
        details = openFeaturedDetails();
        click(details.findViewById(R.id.movie_download_button));
        assertFalse(shown(details, R.id.progress_layout));
        // dialog(true) answers the showing dialog and returns its message; the progress row must
        // not appear before that answer.
        assertEquals(details.getString(R.string.dialog_no_wifi_msg), dialog(true));
        Host.runFor(100);
        assertTrue(shown(details, R.id.progress_layout));
        assertEquals(CITY, runStartedService(service));
    }

    @Test
    public void pauseKeepsThePartsAndResumeCompletesEachFile() throws Exception {
        details = openFeaturedDetails();
        File lastTrack = new File(movieDir(CITY), FILES[3]);
        // The download is held at 75 percent in its last file, and then paused.
        stopHalfway(R.id.pause_download_button);
        // The test waits for isCanceled to turn false for the movie before reading the paused
        // state; 200 ms more lets the screen update.
        Host.waitUntil("the worker to stop", 10000, () -> !service.isCanceled(CITY));
        Host.runFor(200);

        PausedMovie paused = ParseQuery.getQuery(PausedMovie.class).fromLocalDatastore()
                .whereEqualTo("movieId", CITY).getFirst();
        // The pause leaves a PausedMovie in the local datastore with a nonzero percent, and the
        // bar shows that same percent.
        assertTrue(paused.getProgressPercent() > 0);
        assertEquals("Paused...", text(details, R.id.progress_text));
        assertEquals(paused.getProgressPercent(), ((ProgressBar) details.findViewById(R.id.download_progress_bar)).getProgress());
        // The last track is only partly written, so resume must complete it; no file locations are
        // stored until the whole movie is done.
        assertTrue(lastTrack.length() > 0 && lastTrack.length() < served(FILES[3]).length);
        assertNull(MovieContentManager.getFileLocationsById(CITY));

        click(details.findViewById(R.id.pause_download_button)); // now it resumes
        runStartedService(service);
        Host.waitUntil("play", 20000, () -> shown(details, R.id.play_layout));
        assertWhole(CITY);
        // A completed resume removes the paused record.
        assertEquals(0, ParseQuery.getQuery(PausedMovie.class).fromLocalDatastore().count());
    }

    @Test
    public void cancelDeletesTheFolderAndAnUnclearedCancelMakesTheUserWait() throws Exception {
        details = openFeaturedDetails();
        // Cancel while paused: nothing runs, the parts go at once.
        stopHalfway(R.id.pause_download_button);
        Host.waitUntil("the worker to stop", 10000, () -> !service.isCanceled(CITY));
        assertTrue(movieDir(CITY).exists());
        // Cancelling a paused download has no worker to wait for, so the folder and the paused
        // record must be gone right after the dialog is confirmed.
        click(details.findViewById(R.id.cancel_download_button));
        assertEquals(details.getString(R.string.dialog_stop_download_msg), dialog(true));
        Host.runFor(200);
        assertFalse(movieDir(CITY).exists());
        assertTrue(shown(details, R.id.movie_download_button));
        assertEquals(0, ParseQuery.getQuery(PausedMovie.class).fromLocalDatastore().count());

        // Cancel while running: the worker clears it; until then a new download must wait.
        stopHalfway(R.id.cancel_download_button);
        dialog(true);
        Host.runFor(200);
        assertTrue(shown(details, R.id.movie_download_button));
        // A new download while the held worker has not yet cleared the cancel must be refused with
        // a wait message, which dialog(false) answers.
        click(details.findViewById(R.id.movie_download_button));
        assertEquals(details.getString(R.string.details_download_wait), dialog(false));
        // Releasing go lets the worker go on, clear the cancel and leave no folder behind.
        NotificationLog.go.release();
        Host.waitUntil("the worker to clear the cancel", 10000, () -> !service.isCanceled(CITY));
        assertFalse(movieDir(CITY).exists());
    }

    @Test
    public void missingStorageNoSpaceAndAFailingUrlEndInAnErrorAndTheDownloadButton() throws Exception {
        details = openFeaturedDetails();
        // The service finds no record of the movie on the device.
        Movie city = ParseQuery.getQuery(Movie.class).fromLocalDatastore().get(CITY);
        city.unpin();
        downloadFailsWith("Error - something went wrong");
        // The service must not keep its wake lock after this failure.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        city.pin();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        downloadFailsWith("File storage not mounted");

        network(ConnectivityManager.TYPE_WIFI);
        // A movie folder that cannot be made: the storage reports no usable space for it.
        Files.createSymbolicLink(movieDir(CITY).toPath(), Paths.get("nowhere"));
        downloadFailsWith("Not enough space on external storage");

        // The link is removed, and the movie's video URL is pointed at a file the media server
        // does not serve.
        Files.delete(movieDir(CITY).toPath());
        city = ParseQuery.getQuery(Movie.class).fromLocalDatastore().get(CITY);
        city.put("videoFileURL", MEDIA + "missing.mp4");
        city.pin();
        // This failure comes before any bytes arrive, so the message reports 0%, and no file
        // locations may be stored.
        downloadFailsWith("Downloaded interrupted, 0% loaded");
        assertNull(MovieContentManager.getFileLocationsById(CITY));
    }

    @Test
    public void deleteRemovesTheFilesAndTheRecord() {
        details = downloadFeatured(service);
        click(details.findViewById(R.id.movie_delete_button));
        assertEquals(details.getString(R.string.dialog_delete_msg), dialog(true));
        // The stored record is polled for up to 5 s after the delete is confirmed.
        Host.waitUntil("the record to go", 5000, () -> MovieContentManager.getFileLocationsById(CITY) == null);
        assertFalse(movieDir(CITY).exists());
        assertTrue(shown(details, R.id.movie_download_button));
        assertFalse(shown(details, R.id.play_layout));
    }

    @Test
    public void aMovieWhoseFolderIsGoneFromTheDeviceLosesItsRecord() throws Exception {
        details = downloadFeatured(service);
        // Deletes the deepest paths first, since a directory can only be deleted once it is empty.
        try (Stream<Path> files = Files.walk(movieDir(CITY).toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        // Reopening the details screen must notice the missing folder, offer the download again
        // and drop the stored record.
        details = openFeaturedDetails();
        assertTrue(shown(details, R.id.movie_download_button));
        Host.waitUntil("the record to go", 5000, () -> MovieContentManager.getFileLocationsById(CITY) == null);
    }

    /** Starts the download, holds it in the last file, and clicks the given button meanwhile. */
    private void stopHalfway(int button) throws InterruptedException {
        // The worker is held once the progress reaches 75.
        NotificationLog.holdAt = 75;
        click(details.findViewById(R.id.movie_download_button));
        runStartedService(service);
        // Fails the test unless a held permit arrives within 20 s.
        assertTrue(NotificationLog.held.tryAcquire(20, TimeUnit.SECONDS));
        Host.runFor(200);
        click(details.findViewById(button));
        // Only a pause lets the worker go on here; after a cancel it stays held until the caller
        // releases go, so the test can act while the cancel is still uncleared.
        if (button == R.id.pause_download_button) {
            NotificationLog.go.release();
        }
    }

    private void downloadFailsWith(String message) {
        click(details.findViewById(R.id.movie_download_button));
        runStartedService(service);
        // All four must hold at once: an error notification with exactly this text, the download
        // button shown, and the progress row hidden.
        Host.waitUntil(message, 20000, () -> {
            Notification error = notifications.getNotification(DownloadService.ERROR_ID);
            return error != null && message.equals(textOf(error))
                    && shown(details, R.id.movie_download_button) && !shown(details, R.id.progress_layout);
        });
    }

    private static String textOf(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static void assertRising(List<Integer> values) {
        for (int i = 1; i < values.size(); i++) {
            // Equal neighbours pass, and so do empty or single-element lists.
            assertTrue(values.toString(), values.get(i) >= values.get(i - 1));
        }
    }
}
