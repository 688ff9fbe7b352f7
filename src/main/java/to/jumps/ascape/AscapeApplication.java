/*
 * Sets up process-wide services once the app process starts. onCreate saves the instance in a
 * static field so getContext can hand out a Context, and initializes the shared SettingsHelper. It
 * then configures Parse (crash reporting, local datastore, model subclasses, keys, installation
 * save, Facebook and Twitter login, anonymous users, default ACL), the rate dialog on first
 * launch, the Kochava tracker and the universal image loader. Within Parse, crash reporting, the
 * local datastore and subclass registration come before Parse.initialize, which the Parse SDK
 * requires.
 */
package to.jumps.ascape;

import android.app.Application;
import android.content.Context;

import com.kochava.android.tracker.Feature;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.logger.Logger;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseCrashReporting;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.HashMap;

import to.jumps.ascape.model.Collection;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.model.MovieLocalPosition;
import to.jumps.ascape.model.PausedMovie;
import to.jumps.ascape.utils.RateThisApp;
import to.jumps.ascape.utils.SettingsHelper;

public class AscapeApplication extends Application {


    public static final boolean DEBUG = true;
    /**
     * Built when the class loads, but onCreate calls init(this) before any other setup reads it,
     * such as isFirstLaunch.
     */
    public static final SettingsHelper settings = new SettingsHelper();
    private static final String TAG = AscapeApplication.class.getSimpleName();
    protected static Feature kTracker;

    /**
     * Set in onCreate, so getContext returns null for any caller that runs before the Application
     * is created.
     */
    private static AscapeApplication context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        settings.init(this);
        Logger.init(TAG).setMethodCount(1).hideThreadInfo();

        ParseCrashReporting.enable(this);
        Parse.enableLocalDatastore(this);
        ParseObject.registerSubclass(Movie.class);
        ParseObject.registerSubclass(MovieFileLocations.class);
        ParseObject.registerSubclass(PausedMovie.class);
        ParseObject.registerSubclass(Collection.class);
        ParseObject.registerSubclass(MovieLocalPosition.class);
        Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");

        // Saves this device's installation record in the background without waiting for the
        // result.
        ParseInstallation.getCurrentInstallation().saveInBackground();

        ParseFacebookUtils.initialize(this);
        ParseTwitterUtils.initialize("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

        // With automatic users on, ParseUser.getCurrentUser returns an anonymous user when nobody
        // is logged in.
        ParseUser.enableAutomaticUser();
        // The ACL starts with no permissions; passing true to setDefaultACL also gives the current
        // user read and write access on each new object.
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);
        // The rate dialog config is applied only when settings report a first launch.
        if (settings.isFirstLaunch()) {
            RateThisApp.Config configdialog = new RateThisApp.Config(0, 3);
            RateThisApp.init(configdialog);
        }

        Feature.enableDebug(true);
        Feature.setErrorDebug(true);
        HashMap<String, Object> datamap = new HashMap<String, Object>();
        datamap.put("kochava_app_id", "YOUR_KOCHAVA_APP_ID");
        kTracker = new Feature(this, datamap);

        // Images are cached in memory and on disk and show the filler drawable while loading;
        // ImageLoader must be initialized here before any screen asks it to display an image.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.filler_drawable)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

}
