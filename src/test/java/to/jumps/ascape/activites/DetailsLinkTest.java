/*
 * Opens the details screen from shared VIEW links and checks four cases: a movie not stored on the
 * device, a link with no id, an unknown id, and a screen destroyed before the backend answers.
 * openLink first resolves the link through the package manager, so the manifest's intent filter is
 * tested as well, then builds the activity it names. waitForTitle ends when a title appears or the
 * screen starts another activity, because the unknown id redirects instead of showing a title. The
 * download steps use the statically imported Downloads helpers with the service bound in setUp.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static to.jumps.ascape.service.Downloads.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.parse.BackendAnswers;
import com.parse.ParseTestHelper;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.service.DownloadService;

/** The details screen opened by a shared VIEW link, on a device that has pinned no movie yet. */
@RunWith(RobolectricTestRunner.class)
public class DetailsLinkTest {
    private DownloadService service;

    @Before
    public void setUp() {
        // Kept because runStartedService needs the bound service to run the download that the
        // screen starts.
        service = Host.bindDownloadService();
    }

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    /** Opens the link as the system does: through the intent filter that the manifest declares. */
    private static DetailsContainerActivity openLink(String url) {
        // The BROWSABLE category is required on links opened from outside, so resolution succeeds
        // only if the manifest filter declares it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(DetailsContainerActivity.class.getName(), target.activityInfo.name);
        return Robolectric.buildActivity(DetailsContainerActivity.class,
                link.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup().get();
    }

    private static String text(DetailsContainerActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    private static void waitForTitle(DetailsContainerActivity details) {
        // Either a non-empty title or a started activity ends the wait, so the same helper serves
        // the redirect case.
        Host.waitUntil("movie shown", 10000, () -> text(details, R.id.movie_details_title).length() > 0
                || shadowOf(details).peekNextStartedActivity() != null);
    }

    @Test
    public void linkShowsAMovieNotOnTheDeviceDownloadsItAndBackGoesToTheTabs() throws Exception {
        // Puts the device on Wi-Fi before the link is opened.
        network(ConnectivityManager.TYPE_WIFI);
        DetailsContainerActivity details = openLink("https://video-share.example/video/movieOcean");
        waitForTitle(details);
        assertEquals("Ocean Waves", text(details, R.id.movie_details_title));
        assertEquals("by Cleo Example", text(details, R.id.movie_details_author));
        assertEquals("Waves rolling in from every side.", text(details, R.id.movie_details_description));
        assertTrue(details.findViewById(R.id.ivShare).isShown());

        click(details.findViewById(R.id.movie_download_button));
        // runStartedService gives the id of the movie that the started download was for.
        assertEquals("movieOcean", runStartedService(service));
        Host.waitUntil("play", 20000, () -> shown(details, R.id.play_layout));
        assertWhole("movieOcean");
        // The manager must report the same directory that the download wrote the movie into.
        assertEquals(movieDir("movieOcean").getAbsolutePath(),
                MovieContentManager.getFileLocationsById("movieOcean").getMovieDirectory());

        details.onBackPressed();
        // Back from a link-opened screen starts the tabs screen and finishes this one.
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    @Test
    public void leavingBeforeTheMovieArrivesFromTheNetworkIsQuiet() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        // Holds the backend's Movie answer until the latch opens, so the answer arrives after the
        // screen is destroyed.
        BackendAnswers.holdUntil("Movie", left); // the answer comes after the user has left
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://video-share.example/video/movieOcean"));
        Robolectric.buildActivity(DetailsContainerActivity.class, link).setup().pause().stop().destroy();
        left.countDown();
        // Gives the held answer a second to be delivered; the test passes if nothing throws
        // meanwhile.
        Host.runFor(1000);
    }

    @Test
    public void linkWithoutIdShowsTheFeaturedMovieAndAnUnknownIdGoesToTheStart() {
        DetailsContainerActivity featured = openLink("https://video-share.example/video/");
        waitForTitle(featured);
        assertEquals("City Lights", text(featured, R.id.movie_details_title));

        // An id the backend does not know sends the user to MainActivity and finishes the screen.
        DetailsContainerActivity unknown = openLink("https://video-share.example/video/noSuchMovie");
        waitForTitle(unknown);
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
        assertTrue(unknown.isFinishing());
    }
}
