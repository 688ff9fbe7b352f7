/*
 * Shows a splash image and moves on to TabActivity after SPLASH_TIME_OUT milliseconds or on a tap,
 * whichever comes first. The image is loaded from the splashURL cached in the default shared
 * preferences, or from a bundled drawable when nothing is cached. When the device is online, a
 * Parse query for the first LandingPageImage can update both the cache and the displayed image. A
 * Handler holds the delayed open: it is scheduled in onCreate and onResume and cancelled in
 * onPause and inside openApp, so that a pending timer cannot fire after the app has opened.
 */
package to.jumps.ascape.activites;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import to.jumps.ascape.R;
import to.jumps.ascape.utils.ConnectivityUtils;

public class MainActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds, so the splash stays for one second unless it is tapped.
     */
    private static int SPLASH_TIME_OUT = 1000;
    Handler handler;
    @InjectView(R.id.splash_view) ImageView splashImageView;
    SharedPreferences prefs;
    /**
     * Read once in onCreate; the Parse callback compares against it to skip reloading an image
     * that is already shown.
     */
    String cachedURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseAnalytics.trackAppOpenedInBackground(getIntent());

        setContentView(R.layout.activity_splash_screen);
        ButterKnife.inject(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // An absent key gives the empty default, which selects the bundled drawable below.
        cachedURL = prefs.getString("splashURL", "");
        if (TextUtils.isEmpty(cachedURL)) {
            splashImageView.setImageResource(R.drawable.splash_screen_hq);
        }
        else {
            ImageLoader.getInstance().displayImage(cachedURL, splashImageView);
        }

        // When offline, the cached or bundled image stays for the whole splash and the cache is
        // not updated.
        if (ConnectivityUtils.isConnected(this)) {
            loadAndDisplaySplash();
        }

        handler = new Handler();
        openAppAfterDelay();
    }

    private void loadAndDisplaySplash() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LandingPageImage");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject landingPageImage, ParseException e) {
                if (landingPageImage != null) {
                    String imageURL = landingPageImage.getString("imageURL");
                    // Example: cached "" and server "u" stores "u" and shows it. Cached "u" and
                    // server "u" does nothing. An empty or missing server URL falls to the else
                    // branch below.
                    if (!TextUtils.isEmpty(imageURL) && !TextUtils.equals(imageURL,cachedURL)) {
                        prefs.edit().putString("splashURL",imageURL).apply();
                        ImageLoader.getInstance().displayImage(imageURL, splashImageView);
                    }
                    else {
                        if (TextUtils.isEmpty(imageURL)) {
                            // Writes the empty or missing value over the cache and switches back
                            // to the bundled drawable, so the next launch also starts with it.
                            prefs.edit().putString("splashURL",imageURL).apply();
                            splashImageView.setImageResource(R.drawable.splash_screen_hq);
                        }
                    }
                }
            }
        });
    }

    @OnClick(R.id.screen_click_area)
    protected void splashOnClick() {
        openApp();
    }

    private void openAppAfterDelay() {
        // Open the app once the splash timeout has passed.
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openApp();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    private void openApp() {
        // Cancels every pending post first, so after a tap the timer cannot call openApp a second
        // time.
        cancelAppDelayedOpen();
        Intent intent = new Intent(MainActivity.this, TabActivity.class);
        // Clears any activities above an existing TabActivity, and finish then removes the splash
        // so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Combines the layout flags with hide-navigation, fullscreen and sticky immersive, so the bars
     * stay hidden and the layout does not shift when they reappear.
     */
    private void hideUI() {
        // Sticky immersive full screen with stable layout.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so two delayed opens can be pending. The first
        // to run calls openApp, and its cancelAppDelayedOpen removes the other.
        openAppAfterDelay();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer while the splash is not visible; onResume schedules a fresh one-second
        // delay when it returns.
        cancelAppDelayedOpen();
    }

    private void cancelAppDelayedOpen() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

}
