/*
 * Exercises the tab screen the way the app reaches it: setup binds the download service, taps the
 * splash and builds TabActivity from the intent the splash started. Helpers wait through
 * Host.waitUntil for the Explore pager or the Collections list to fill. They decide whether an
 * image view or the blurred background shows a given URL by looking its bitmap up in the image
 * loader's memory cache. Tests check the looping pager's size and start page, page contents and
 * the intents a tap sends, back navigation from a collection, empty and offline cases, the
 * featured-first sort and the tab highlight bounds.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.BackendAnswers;
import com.parse.ParseTestHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.widgets.TabView;
import to.jumps.ascape.widgets.TabWidget;

/** The tab screen as the splash opens it: the Explore pager and the Collections list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h300dp")
public class TabActivityTest {

    /**
     * Base URL of the local test server's media; the image checks append a file name to it.
     */
    private static final String MEDIA = "http://127.0.0.1:1337/media/";

    private TabActivity tabs;

    @Before
    public void startTabs() {
        Host.bindDownloadService();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        splash.findViewById(R.id.screen_click_area).performClick();
        // Under Robolectric the splash tap only records the intent it started, so the tab activity
        // is built from that intent by hand and sees the same extras.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // startTabs is also called directly by a test after it changes backend answers, which
        // builds a second tab screen that replaces this field.
        tabs = Robolectric.buildActivity(TabActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    /** True when the view shows the bitmap that the image loader loaded from the URL. */
    private static boolean shows(ImageView view, String url) {
        // An identity check: the view must hold the very Bitmap object cached for the URL, not
        // merely an equal-looking one.
        return view.getDrawable() instanceof BitmapDrawable && loaded(url, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    /** True when the blur of the tab screen is made from the image loaded from the URL. */
    private static boolean blurredFrom(TabActivity tabs, String url) {
        // The blur is a new bitmap, so the check follows the Robolectric shadow back to the bitmap
        // it was created from and looks that one up in the cache.
        return tabs.getBlur().getDrawable() instanceof BitmapDrawable && loaded(url,
                shadowOf(((BitmapDrawable) tabs.getBlur().getDrawable()).getBitmap()).getCreatedFromBitmap());
    }

    private static boolean loaded(String url, Object bitmap) {
        // Any cached bitmap whose cache key belongs to this URI counts, whatever size it was
        // decoded at.
        return MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).contains(bitmap);
    }

    /** Waits for the pager in the tab content to be filled. */
    private static ViewPager pager(TabActivity tabs) {
        // A pager view without an adapter counts as not filled; the test fails after 15 s.
        Host.waitUntil("pager filled", 15000, () -> tabs.findViewById(R.id.pager) != null
                && ((ViewPager) tabs.findViewById(R.id.pager)).getAdapter() != null);
        return (ViewPager) tabs.findViewById(R.id.pager);
    }

    /** The page that the pager shows at the position. */
    private static View page(ViewPager pager, int position) {
        // Goes through the adapter rather than the view hierarchy, so a position can be read
        // whether or not the pager has laid it out.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private RecyclerView collections() {
        // Selecting the Collections tab swaps the tab content for the list that listed() then
        // waits for.
        tabs.findViewById(R.id.tab_collections).performClick();
        return listed();
    }

    private RecyclerView listed() {
        Host.waitUntil("collections listed", 15000, () -> tabs.findViewById(R.id.movieList) != null
                && ((RecyclerView) tabs.findViewById(R.id.movieList)).getAdapter() != null);
        // The extra 100 ms after the adapter appears lets the list lay out its items, so view
        // holders can be found by adapter position.
        Host.runFor(100);
        return (RecyclerView) tabs.findViewById(R.id.movieList);
    }

    @Test
    public void exploreShowsItsPublishedMoviesInALoopFromTheMiddleAndTheBlurFollows() {
        ViewPager pager = pager(tabs);
        // Forest Walk (position 1) and City Lights (position 3); Ocean Waves' row is unpublished.
        assertEquals(200, pager.getAdapter().getCount());
        // Twenty loops in (PagerFragment.getCentralPosition), so there are pages on the left too.
        assertEquals(40, pager.getCurrentItem());
        // Worked example with two movies: 40 is 20 loops of 2, so it maps to index 0, Forest Walk;
        // 41 maps to index 1, City Lights; 39 also maps to index 1, which shows the loop wraps to
        // the left as well.
        assertEquals("Forest Walk", text(page(pager, 40), R.id.movie_details_title));
        assertEquals("City Lights", text(page(pager, 41), R.id.movie_details_title));
        assertEquals("City Lights", text(page(pager, 39), R.id.movie_details_title));
        // The progress bar must already be hidden once the pager is filled.
        assertEquals(View.GONE, tabs.getProgressBar().getVisibility());
        Host.waitUntil("Forest blur", 10000, () -> blurredFrom(tabs, MEDIA + "movie-forest-cover.png"));

        // Moving one page to the right must replace the blur with one made from City Lights'
        // cover.
        pager.setCurrentItem(41);
        Host.waitUntil("City blur", 10000, () -> blurredFrom(tabs, MEDIA + "movie-city-cover.png"));
    }

    @Test
    public void eachPageShowsItsMovieAndATapOpensItsDetails() {
        ViewPager pager = pager(tabs);
        View forest = page(pager, 40);
        View city = page(pager, 41);
        assertEquals("Forest Walk", text(forest, R.id.movie_details_title));
        assertEquals("Birds and wind in the trees, all around.", text(forest, R.id.movie_details_description));
        assertEquals("City Lights", text(city, R.id.movie_details_title));
        assertEquals("A night walk through a city that hums around you.", text(city, R.id.movie_details_description));
        // The pages use the vertical cover files, while the blur uses the plain cover files.
        Host.waitUntil("vertical covers shown", 10000, () ->
                shows((ImageView) forest.findViewById(R.id.details_photo_view), MEDIA + "movie-forest-cover-vertical.png")
                && shows((ImageView) city.findViewById(R.id.details_photo_view), MEDIA + "movie-city-cover-vertical.png"));

        forest.performClick();
        // The intent carries the tapped movie's id and "Explorer" as the path the user came from.
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(DetailsContainerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("movieForest", opened.getStringExtra("movieId"));
        assertEquals("Explorer", opened.getStringExtra("path"));

        // Building the details screen from that same intent shows its extras are enough to load
        // the movie; 100 ms lets the content appear.
        DetailsContainerActivity details = Robolectric.buildActivity(DetailsContainerActivity.class, opened).setup().get();
        Host.runFor(100);
        assertEquals("Forest Walk", text(details.findViewById(R.id.container_frame), R.id.movie_details_title));
        assertEquals("by Ben Example", text(details.findViewById(R.id.container_frame), R.id.movie_details_author));
        assertEquals("Birds and wind in the trees, all around.",
                text(details.findViewById(R.id.container_frame), R.id.movie_details_description));
        assertTrue(details.findViewById(R.id.ivShare).isShown());
    }

    @Test
    public void collectionCoverOpensItsPagerAndBackReturnsToTheListWhereItWas() {
        // The tab is tapped before Explore has loaded, as a quick user does.
        RecyclerView list = collections();
        // Two spacers, Explore (order 20), Nature (order 10), two spacers; Drafts is unpublished.
        assertEquals(6, list.getAdapter().getItemCount());
        // Positions 0, 1, 4 and 5 are spacers, so the two published collections sit at 2 and 3.
        View explore = list.findViewHolderForAdapterPosition(2).itemView;
        View nature = list.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("Explore", text(explore, R.id.movie_title));
        assertEquals("Nature", text(nature, R.id.movie_title));
        Host.waitUntil("covers shown", 10000, () ->
                shows((ImageView) explore.findViewById(R.id.movie_cover), MEDIA + "collection-explore-cover.png")
                && shows((ImageView) nature.findViewById(R.id.movie_cover), MEDIA + "collection-nature-cover.png"));
        // A small scroll, so the test can later check that the list comes back at this offset
        // rather than at the top.
        list.scrollBy(0, 40);
        Host.runFor(100);
        int scrolled = list.computeVerticalScrollOffset();
        assertTrue(scrolled > 0);

        nature.findViewById(R.id.movie_cover).performClick();
        // The title is checked right after the tap, before the pager has loaded.
        assertEquals("Nature", tabs.getTvTitle().getText().toString());
        ViewPager pager = pager(tabs);
        Toolbar toolbar = (Toolbar) tabs.findViewById(R.id.toolbar);
        // The navigation icon appears only inside a collection; the test checks it is gone after
        // going back.
        assertNotNull(toolbar.getNavigationIcon());
        // Ocean, Forest, City by position, with the FEATURED City Lights moved first.
        assertEquals(300, pager.getAdapter().getCount());
        // 300 is 100 loops of three movies; the current page starts on City Lights and the one
        // after it is Ocean Waves.
        assertEquals("City Lights", text(page(pager, pager.getCurrentItem()), R.id.movie_details_title));
        assertEquals("Ocean Waves", text(page(pager, pager.getCurrentItem() + 1), R.id.movie_details_title));
        assertEquals(View.GONE, tabs.getProgressBar().getVisibility());
        page(pager, pager.getCurrentItem()).performClick();
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals("movieCity", opened.getStringExtra("movieId"));
        // The path names the collection the tap came from.
        assertEquals("Collection Nature", opened.getStringExtra("path"));

        // The toolbar's navigation button is found as its first ImageButton child and clicked, as
        // a user tapping back in the toolbar would.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                break;
            }
        }
        RecyclerView again = listed();
        assertEquals("", tabs.getTvTitle().getText().toString());
        assertNull(toolbar.getNavigationIcon());
        // The offset recorded after the 40 px scroll must come back exactly.
        assertEquals(scrolled, again.computeVerticalScrollOffset());
    }

    @Test
    public void exploreAndACollectionWithNoPublishedMoviesShowAnEmptyPager() throws Exception {
        // From here on every CollectionMovie query answers with no results, for Explore and for
        // any collection.
        BackendAnswers.edit("CollectionMovie", json -> "{\"results\":[]}");
        // A new tab screen is built so the edited answer applies from its first load; 500 ms lets
        // that empty result arrive.
        startTabs();
        Host.runFor(500);
        assertEquals(0, pager(tabs).getAdapter().getCount());
        assertEquals(View.GONE, tabs.getProgressBar().getVisibility());

        // Position 3 is the Nature collection, as in the listing test.
        collections().findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.movie_cover).performClick();
        Host.runFor(500);
        assertEquals("Nature", tabs.getTvTitle().getText().toString());
        // An empty pager must still set the title and hide the progress bar.
        assertEquals(0, pager(tabs).getAdapter().getCount());
        assertEquals(View.GONE, tabs.getProgressBar().getVisibility());
    }

    @Test
    public void aCollectionsFeaturedMoviesComeFirstAndKeepTheirOrder() {
        List<Movie> movies = new ArrayList<>();
        // Featured movies start at positions 1 and 2 and plain ones at 0 and 3, so the expected
        // order is 1, 2, 0, 3.
        for (String label : new String[] {"", "FEATURED", "FEATURED", ""}) {
            Movie movie = new Movie();
            movie.put("label", label);
            movies.add(movie);
        }
        List<Movie> sorted = new ArrayList<>(movies);
        // Collections.sort is stable, so the two FEATURED movies keep their order only if
        // Movie.compareTo ranks them equal; the same holds for the two plain ones.
        Collections.sort(sorted);
        assertEquals(Arrays.asList(movies.get(1), movies.get(2), movies.get(0), movies.get(3)), sorted);
    }

    @Test
    public void aVerticalTabBarWithItsHighlightOnTopMarksAStripOnTheLeadingSide() {
        // The highlight is 8 px thick, drawn in the accent color, with highlight-on-top set.
        TabView bar = new TabView(tabs, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabHighlightBarSize, "8px")
                .addAttribute(R.attr.tabHighlightDrawable, "@color/accent")
                .addAttribute(R.attr.tabHighlightOnTop, "true").build());
        bar.setOrientation(LinearLayout.VERTICAL);
        TabWidget tab = new TabWidget(tabs);
        tab.setId(R.id.tab_explore);
        bar.addView(tab);
        bar.setSelectedTab(R.id.tab_explore);
        // After bounds of 100 by 50 are set, the background must report an 8 px wide strip of full
        // height at the left edge; on a vertical bar the thickness is applied to the width, not
        // the height.
        tab.getBackground().setBounds(0, 0, 100, 50);
        assertEquals(new Rect(0, 0, 8, 50), tab.getBackground().getBounds());
    }

    @Test
    public void withoutConnectionACoverTapShowsTheToastAndStays() {
        RecyclerView list = collections();
        // A null active network is what the app sees as having no connection.
        shadowOf((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, the cover tap must stop before any navigation: only the toast shows, the title
        // stays empty, no pager appears and the back stack stays empty.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.movie_cover).performClick();
        Host.runFor(500);
        assertEquals("No Network Connection", ShadowToast.getTextOfLatestToast());
        assertEquals("", tabs.getTvTitle().getText().toString());
        assertNull(tabs.findViewById(R.id.pager));
        assertEquals(0, tabs.getSupportFragmentManager().getBackStackEntryCount());
    }
}
