/*
 * Tests the splash screen started by the launcher intent: it opens the tabs after about a second
 * or on a tap, and picks its image from the backend's LandingPageImage, the splashURL saved in
 * default shared preferences, or the bundled drawable. shows() matches the view's bitmap against
 * the image loader's memory cache entries for one URL, which proves the URL the image came from;
 * showsBundled checks the resource id Robolectric records for the drawable.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.parse.BackendAnswers;
import com.parse.ParseTestHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LANDING = "http://127.0.0.1:1337/media/landing.png";
    /**
     * Used as the URL saved from an earlier start, distinct from the one the backend now returns.
     */
    private static final String OLD_LANDING = "http://127.0.0.1:1337/media/collection-nature-cover.png";

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    private static Intent launchIntent() {
        // Resolving the launcher intent also checks that the manifest makes this activity the
        // launcher entry.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("to.jumps.ascape");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The splash's image view of the started splash screen. */
    private static ImageView startSplash() {
        return (ImageView) Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get()
                .findViewById(R.id.splash_view);
    }

    private static boolean showsBundled(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.splash_screen_hq;
    }

    /** True when the view shows the bitmap that the image loader loaded from the URL. */
    private static boolean shows(ImageView view, String url) {
        // A bitmap drawable alone is not enough; its bitmap must be one cached for that exact URL.
        return view.getDrawable() instanceof BitmapDrawable
                && MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
                        .contains(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    @Test
    public void launcherIntentOpensSplashThenTabsAfterOneSecond() {
        Intent launch = launchIntent();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Nothing starts after 900 ms, yet the tabs are started by 1100 ms, which places the timer
        // between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tapOpensTabsOnceAndTheTimerNoMore() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        activity.findViewById(R.id.screen_click_area).performClick();
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Two more seconds start nothing, so the tap stopped the timer's own start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutConnectionShowsTheBundledSplashOrTheCachedUrl() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no saved URL and no connection, the bundled image is shown.
        assertTrue(showsBundled(startSplash()));

        prefs().edit().putString("splashURL", OLD_LANDING).apply();
        ImageView splash = startSplash();
        // With a saved URL, the cached image is shown and the saved URL is kept unchanged.
        Host.waitUntil("cached image shown", 10000, () -> shows(splash, OLD_LANDING));
        assertEquals(OLD_LANDING, prefs().getString("splashURL", null));
    }

    @Test
    public void newBackendUrlIsStoredAndShown() {
        prefs().edit().putString("splashURL", OLD_LANDING).apply();
        ImageView splash = startSplash();
        // The backend's URL replaces the saved one both on screen and in the preferences.
        Host.waitUntil("backend image shown", 10000, () -> shows(splash, LANDING));
        assertEquals(LANDING, prefs().getString("splashURL", null));
    }

    @Test
    public void emptyBackendUrlClearsTheCacheAndShowsTheBundledSplash() throws Exception {
        // Rewrites the backend's answer so its image URL becomes empty.
        BackendAnswers.edit("LandingPageImage", json -> json.replace(LANDING, ""));
        prefs().edit().putString("splashURL", LANDING).apply();
        // The cached image is in memory, as after an earlier start, so it is shown at once in
        // onCreate and no late image load can cover what the backend's answer shows.
        ImageLoader.getInstance().loadImageSync(LANDING);
        ImageView splash = startSplash();

        // Polls until the saved splashURL is empty, which shows the backend's answer has been
        // handled.
        Host.waitUntil("cache cleared", 10000, () -> prefs().getString("splashURL", null).isEmpty());
        assertTrue(showsBundled(splash));
    }
}
