package to.jumps.ascape;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.quavinex.ascapeplayer.AscapeInterface;
import com.quavinex.ascapeplayer.AscapePlayer;
import com.quavinex.ascapeplayer.JsVideo;
import com.orhanobut.logger.Logger;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import to.jumps.ascape.activites.LoginActivity;
import to.jumps.ascape.activites.RegistrationActivity;

/**
 * Hosts an AscapePlayer as the landing background, with buttons that lead to login or
 * registration. onCreate binds views through ButterKnife and calls setupPlayer. setupPlayer adds
 * the player's view to photoFrame and queries Parse for the first LandingPageImage row, showing
 * its imageURL once the query returns. The player is resumed and paused with the activity and is
 * removed and destroyed in onDestroy. The activity also implements AscapeInterface, so it receives
 * the player's callbacks, which here are logged or left empty.
 */
public class LandingActivity extends AppCompatActivity implements AscapeInterface {
    private static final String TAG = LandingActivity.class.getSimpleName();
    private AscapePlayer player;

    @InjectView(R.id.landing_photo_view) FrameLayout photoFrame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_landing);
        // Bind the views.
        ButterKnife.inject(this);

        setupPlayer();

    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the package, one log line per
     * signature. A missing package or digest algorithm is logged instead of thrown.
     */
    private void printKeyHash() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(
                    "to.jumps.ascape",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures)
            {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT adds a trailing line break to the output.
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d("KeyHash:", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
    }

    /**
     * Applies the fullscreen and hide-navigation flags to the decor view. It then hides the
     * platform ActionBar from getActionBar, which is a different object from the AppCompat
     * toolbar; the null check skips that step when there is none.
     */
    void hideStatusbar(){
        Log.i("BMH","LandingActivity.hideStatusbar");
        View decorView = getWindow().getDecorView();

// Hide the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        decorView.setSystemUiVisibility(uiOptions);

// Hide the action bar as well.
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    /**
     * Runs from onCreate after view binding, because photoFrame must already be set when the
     * player's view is added to it.
     */
    private void setupPlayer() {
        player = new AscapePlayer(LandingActivity.this, false, false);
        player.setFOV(90);
        photoFrame.addView(player.getView());
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LandingPageImage");
        // The query runs in the background, so the player is already on screen with no photo until
        // this callback delivers one.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject landingPageImage, ParseException e) {
                // No row means nothing is shown; the exception is not read, so a failed query
                // leaves the player blank.
                if (landingPageImage != null) {
                    String imageUrl = landingPageImage.getString("imageURL");
                    // The callback can arrive after onDestroy has set player to null, and this
                    // check keeps it from reaching a destroyed player.
                    if (player !=null && imageUrl != null)
                        player.showPhoto(imageUrl);
                }
            }
        });
    }

    @OnClick(R.id.landing_login_button)
    public void openLoginActivity() {
        Intent intent = new Intent(LandingActivity.this, LoginActivity.class);

        // Clear activities above an existing login activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Start the login activity.
        startActivity(intent);
    }

    @OnClick(R.id.landing_register_button)
    public void openRegistrationActivity() {
        // No intent flags are set, unlike the login path, so registration is simply stacked above
        // this screen.
        Intent intent = new Intent(LandingActivity.this, RegistrationActivity.class);
        // Start the registration activity.
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // player is created in onCreate and only set to null in onDestroy, so it is not null here
        // or in onPause.
        player.resume();
        Logger.d("onResumeTriggered");
    }

    @Override
    public void onPause(){
        super.onPause();
        player.pause();
    }

    @Override
    protected void onDestroy() {
        // The view is detached from photoFrame before the player is destroyed. Setting player to
        // null also makes the late query callback skip it.
        if (player != null) {
            photoFrame.removeView(player.getView());
            player.destroy();
            player = null;
        }
        super.onDestroy();
        Logger.d("onDestroyTriggered");
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void feedReset() {

    }

    @Override
    public void feedVideo(JsVideo video) {

    }

    @Override
    public void status(String message) {
        Logger.d("Status is " + message);
    }

    @Override
    public void onTap() {
        Logger.d("onShowTriggered");
    }

    @Override
    public void onShow() {
        Logger.d("onShowTriggered");
    }

    @Override
    public void onHide() {
        Logger.d("onHideTriggered");
    }
}
