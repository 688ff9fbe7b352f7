/*
 * Hosts a MovieDetailsFragment for one movie whose id comes either from a "movieId" extra or from
 * the last path segment of a VIEW intent's data. onCreate sets the layout, injects the views,
 * passes the launch intent to onNewIntent, then adds a fragment from the extra if one is present.
 * The isShare flag, set when the screen was opened from a link, makes back go to TabActivity
 * instead of the previous screen. The share icon calls share on the most recently added fragment.
 */
package to.jumps.ascape.activites;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bolts.AppLinks;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orhanobut.logger.Logger;

import to.jumps.ascape.R;
import to.jumps.ascape.fragments.MovieDetailsFragment;
import to.jumps.ascape.utils.RateThisApp;

public class DetailsContainerActivity extends AppCompatActivity {

    /**
     * Bundle key used to read isShare back from saved state.
     */
    public static final String SHARE_STATE = "state_share";

    @InjectView(R.id.container_frame)
    FrameLayout containerFrame;

    @InjectView(R.id.ivShare)
    ImageView ivShare;

    Toolbar toolbar;
    /**
     * True when the screen was opened from a VIEW link; it decides what onBackPressed does.
     */
    private boolean isShare;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_container);
        if (savedInstanceState != null) {
            isShare = savedInstanceState.getBoolean(SHARE_STATE);
        }
        // Views must be injected before onNewIntent runs, because setFragment sets a listener on
        // ivShare.
        ButterKnife.inject(this);
        // The system calls onNewIntent only for intents delivered to an existing instance, so the
        // launch intent is passed in by hand.
        onNewIntent(getIntent());
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");
        Logger.d("Tabs on create entered");
        setupToolbar();
        String movieId = getIntent().getStringExtra("movieId");
        // TextUtils.isEmpty treats both null and "" as missing, so no fragment is added from the
        // extra in either case.
        if (!TextUtils.isEmpty(movieId)) {
            setFragment(movieId);
        }
        // The App Links target URL is only logged and does not change which movie is shown.
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }
    }

    private void setupToolbar() {
        Log.i("BMH", "DetailsContainerActivity.setupToolbar");
        int statusBarHeight = 0;
        // The status bar height is looked up by its system dimen name; getIdentifier returns 0
        // when the name is not found, so the padding stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Top padding equal to the status bar height keeps the toolbar content below the
            // status bar.
            toolbar.setPadding(0, statusBarHeight, 0, 0);
            int height = toolbar.getMeasuredHeight();
            Logger.d("tolbar height is " + height);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            toolbar.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.btn_back));
            // The navigation button goes through onBackPressed, so the isShare rule also applies
            // to it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The rate dialog check runs each time the activity becomes visible.
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            isShare = savedInstanceState.getBoolean(SHARE_STATE);
        }
    }

    @Override
    public void onBackPressed() {
        // After a link open, a new TabActivity is started; CLEAR_TOP removes any activities above
        // an existing TabActivity in the task, and this screen finishes.
        if (isShare) {
            Intent intent = new Intent(this, TabActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();
        String dataString = intent.getDataString();
        // Only VIEW intents with data are handled; a plain launch leaves isShare as it was.
        if (Intent.ACTION_VIEW.equals(action) && dataString != null) {
            // Takes the last path segment as the id; for example ".../movie/abc123?ref=x" gives
            // "abc123", and a trailing slash gives an empty id.
            String path = intent.getData().getPath();
            String movieId = path.substring(path.lastIndexOf("/") + 1);
            setFragment(movieId);
            isShare = true;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Adds a details fragment for movieId and points the share icon at it.
     */
    private void setFragment(String movieId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // The "path" extra is always read from the activity's launch intent, even when movieId
        // came from a different intent.
        final MovieDetailsFragment fragment = MovieDetailsFragment.newInstance(movieId, getIntent().getStringExtra("path"));
        // add, not replace, so each call puts another fragment into container_frame.
        fragmentTransaction.add(R.id.container_frame, fragment);
        // commitAllowingStateLoss lets the commit run even after state has been saved, so this
        // transaction can be lost if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
        // Each call replaces the listener, so sharing always targets the latest fragment.
        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.share();
            }
        });
    }
}
