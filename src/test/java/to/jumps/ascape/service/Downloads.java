package to.jumps.ascape.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.activites.DetailsContainerActivity;
import to.jumps.ascape.utils.FileUtils;

/** The host's side of a download: the network type, the started service, the server's files. */
public final class Downloads {
    /**
     * The local server that serves the seed movies' files.
     */
    public static final String MEDIA = "http://127.0.0.1:1337/media/";
    /** The files of every seed movie, in the order the service fetches them. */
    public static final String[] FILES = {"ascape-sample-video.mp4", "ascape-sample-scene.json",
            "ascape-track-a440.wav", "ascape-track-b660.wav"};

    /** A device on the given network (ConnectivityManager.TYPE_*) with its storage mounted. */
    public static void network(int type) {
        // Each call mounts the storage again, undoing an earlier unmount.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The active network is connected and of the given type.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
    }

    /** The shared link without an id: the details screen of the FEATURED movie, City Lights. */
    public static DetailsContainerActivity openFeaturedDetails() {
        // No id after the path, so the screen shows the featured movie.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-share.example/video/"));
        DetailsContainerActivity details =
                Robolectric.buildActivity(DetailsContainerActivity.class, link).setup().get();
        Host.waitUntil("the featured movie", 15000,
                () -> "City Lights".equals(text(details, R.id.movie_details_title)));
        Host.waitUntil("the download button", 5000,
                () -> details.findViewById(R.id.movie_download_button).isShown());
        return details;
    }

    /**
     * What the host does with the app's startService: hands the intent to the running service.
     * Robolectric also records the handler's bindService intents (without a movie) here.
     */
    public static String runStartedService(DownloadService service) {
        // Skips started intents without a movieId; once none are left the next one is null and the
        // loop throws.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.hasExtra("movieId"));
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // Runs the service's start in the test thread, with no flags and start id 1.
        service.onStartCommand(started, 0, 1);
        return started.getStringExtra("movieId");
    }

    /** Downloads the featured movie from its details screen, on Wi-Fi, until play is offered. */
    public static DetailsContainerActivity downloadFeatured(DownloadService service) {
        network(ConnectivityManager.TYPE_WIFI);
        DetailsContainerActivity details = openFeaturedDetails();
        click(details.findViewById(R.id.movie_download_button));
        runStartedService(service);
        Host.waitUntil("play", 20000, () -> shown(details, R.id.play_layout));
        return details;
    }

    public static boolean shown(Activity a, int id) {
        return a.findViewById(id).isShown();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the dialog on screen; a positive answer clicks its button. */
    public static String dialog(boolean positive) {
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        // A negative answer only reads the message and leaves the dialog open.
        if (positive) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return message;
    }

    public static File movieDir(String movieId) {
        return new File(FileUtils.getDocPath(RuntimeEnvironment.getApplication()), movieId);
    }

    public static byte[] served(String name) throws IOException {
        // Read fresh from the server, so comparisons use what it serves now.
        try (InputStream in = new URL(MEDIA + name).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Checks that the movie folder holds every file whole, as served; returns their size. */
    public static long assertWhole(String movieId) throws IOException {
        long total = 0;
        for (String name : FILES) {
            byte[] served = served(name);
            assertArrayEquals(name, served, Files.readAllBytes(new File(movieDir(movieId), name).toPath()));
            // Sums the served sizes: the byte count the progress row reports.
            total += served.length;
        }
        return total;
    }

    /** Movie.downloads on the server, read back with the master key. */
    public static int serverDownloads(String movieId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(
                    "http://127.0.0.1:1337/parse/classes/Movie/" + movieId).openConnection();
            // The master key lets the read ignore the object's access rules.
            c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            c.setRequestProperty("X-Parse-Master-Key", "ascape-local-master-key");
            try (InputStream in = c.getInputStream()) {
                // optInt gives 0 when the field is absent.
                return new JSONObject(new String(in.readAllBytes(), "UTF-8")).optInt("downloads");
            }
        } catch (Exception e) {
            // Any failure becomes an AssertionError, so polling lambdas need no checked
            // exceptions.
            throw new AssertionError(e);
        }
    }

    public static void click(View v) {
        v.performClick();
        // Lets the main looper run what the click posted.
        Host.runFor(100);
    }
}
