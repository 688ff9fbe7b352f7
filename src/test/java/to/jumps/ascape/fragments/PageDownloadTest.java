/*
 * Covers downloads started from a movie page of the Explore pager, and a page whose movie is not
 * on the device yet. The first test downloads the current page's movie through the bound service.
 * It then switches to mobile data and checks that the same button now starts the player with the
 * stored file paths. The second test holds back the backend's Movie answer with a latch, to check
 * how a page behaves while its movie is loading. currentPage finds the Explore PagerFragment and
 * the page at its current position, returning null until the pager and its adapter exist.
 */
package to.jumps.ascape.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static to.jumps.ascape.service.Downloads.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.parse.BackendAnswers;
import com.parse.ParseTestHelper;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.activites.PlayerActivity;
import to.jumps.ascape.activites.TabActivity;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.service.DownloadService;

/** Jobs 6 and 8 from a movie page of the Explore tab, and a page whose movie is not stored yet. */
@RunWith(RobolectricTestRunner.class)
public class PageDownloadTest {

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    @Test
    public void aPageDownloadsItsMovieThenPlaysItOffWifiToo() {
        DownloadService service = Host.bindDownloadService();
        network(ConnectivityManager.TYPE_WIFI);
        // Built without the splash's intent, unlike in TabActivityTest.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class).setup().get();
        // Waits until the page shows a title, so its movie is loaded before the download tap.
        Host.waitUntil("a movie page", 20000, () -> currentPage(tabs) != null
                && currentPage(tabs).movieTitle.getText().length() > 0);
        MoviePageFragment page = currentPage(tabs);

        click(page.downloadButton);
        assertTrue(page.downloadLayout.isShown());
        // The returned id is the movie the page asked for, and is used below to look up its stored
        // files.
        String movieId = runStartedService(service);
        // The download is done when the button is shown again with the explore play icon.
        Host.waitUntil("the play icon", 20000, () -> page.downloadButton.isShown()
                && shadowOf(page.downloadButton.getDrawable()).getCreatedFromResId() == R.drawable.btn_play__explore);

        // Playing a stored movie needs no network, so no "download over mobile data?" question.
        network(ConnectivityManager.TYPE_MOBILE);
        click(page.downloadButton);
        Intent play = shadowOf(tabs).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        MovieFileLocations files = MovieContentManager.getFileLocationsById(movieId);
        // The player gets exactly the stored video, scene and audio paths.
        assertEquals(files.getVideoPath(), play.getStringExtra("moviePath"));
        assertEquals(files.getScenePath(), play.getStringExtra("scenePath"));
        assertEquals(files.getAudioPaths(), play.getStringArrayListExtra("audioPaths"));
    }

    @Test
    public void aPageWhoseMovieIsNotOnTheDeviceShowsTheFeaturedMovie() throws Exception {
        Host.bindDownloadService();
        CountDownLatch loading = new CountDownLatch(1);
        // Movie queries do not answer until the latch is counted down, so both pages stay in their
        // loading state.
        BackendAnswers.holdUntil("Movie", loading);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentManager fm = host.getSupportFragmentManager();
        MoviePageFragment page = MoviePageFragment.newInstance("movieOcean", false, null);
        MoviePageFragment left = MoviePageFragment.newInstance("movieOcean", false, null);
        fm.beginTransaction().add(android.R.id.content, page).add(android.R.id.content, left).commit();
        fm.executePendingTransactions();
        // a tap while the movie is still loading does nothing, and a page left meanwhile stays quiet
        page.root.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        // The second page of the same movie is removed before the answer is released, so its
        // answer arrives for a fragment that is gone.
        fm.beginTransaction().remove(left).commit();
        fm.executePendingTransactions();
        // Counting down the latch lets the held Movie answer through.
        loading.countDown();
        Host.waitUntil("the featured movie", 10000, () -> page.movieTitle.getText().length() > 0);
        // movieOcean is not stored on the device, so the page falls back to the featured movie,
        // City Lights.
        assertEquals("City Lights", page.movieTitle.getText().toString());
    }

    private static MoviePageFragment currentPage(TabActivity tabs) {
        PagerFragment pager = (PagerFragment) tabs.getSupportFragmentManager().findFragmentById(R.id.tab_content);
        // Returning null while there is no pager or adapter lets waitUntil keep polling.
        if (pager == null || pager.viewPager == null || pager.viewPager.getAdapter() == null) {
            return null;
        }
        return (MoviePageFragment) pager.viewPager.getAdapter()
                .instantiateItem(pager.viewPager, pager.viewPager.getCurrentItem());
    }
}
