/*
 * Runs the landing screen: an AscapePlayer view inside the photo frame, plus buttons that open
 * login and registration. The image comes from the "imageURL" field of the first LandingPageImage
 * object a background Parse query returns. The player follows the activity lifecycle: onResume
 * resumes it, onPause pauses it, and onDestroy removes its view, destroys it and sets the field to
 * null. The AscapeInterface callbacks only log or do nothing.
 */
package to.jumps.ascape.activites;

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

import to.jumps.ascape.R;

public class LandingActivity extends AppCompatActivity implements AscapeInterface {

    private static final String TAG = LandingActivity.class.getSimpleName();
    @InjectView(R.id.landing_photo_view)
    FrameLayout photoFrame;

    /**
     * Non-null from onCreate until onDestroy; the query callback checks it because the result can
     * arrive after destruction.
     */
    private AscapePlayer player;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        ButterKnife.inject(this);
        setupPlayer();
    }

    /**
     * Each digest is SHA-1, which is what "SHA" means to MessageDigest, and it is logged
     * Base64-encoded; lookup failures are logged instead of thrown.
     */
    private void printKeyHash() {
        // Logs the SHA hash of each signing certificate
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "to.jumps.ascape",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
    }


    void hideStatusbar() {
        Log.i("BMH","LandingActivity.hideStatusbar");
        View decorView = getWindow().getDecorView();
        // Hides both the status bar and the navigation bar; the system shows them again when the
        // user touches the screen.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


    }

    private void setupPlayer() {
        player = new AscapePlayer(this, false, false);
        player.setFOV(90f);
        // The player's view lives in photoFrame and is removed from it in onDestroy before the
        // player is destroyed.
        photoFrame.addView(player.getView());


        ParseQuery<ParseObject> query = ParseQuery.getQuery("LandingPageImage");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // If the query fails or finds no row, object is null and the exception is ignored,
                // so no photo is shown.
                if (object != null) {
                    String imageUrl = object.getString("imageURL");
                    if (player != null && imageUrl != null) {
                        player.showPhoto(imageUrl);
                    }
                }
            }
        });
    }


    @OnClick(R.id.landing_login_button)
    public void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);

        // CLEAR_TOP: if a LoginActivity is already in the task, the activities above it are closed
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    @OnClick(R.id.landing_register_button)
    public void openRegistrationActivity() {
        Intent intent = new Intent(this, RegistrationActivity.class);

        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called without a null check; this relies on setupPlayer in onCreate having set the
        // field.
        player.resume();
        Logger.d("onResumeTriggered");

    }

    @Override
    public void onPause() {
        super.onPause();
        player.pause();

    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            photoFrame.removeView(player.getView());
            player.destroy();
            // Setting the field to null makes a query result that arrives late skip showPhoto.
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

    @Override
    public void status(String text) {
        Logger.d("Status is " + text);

    }

    @Override
    public void feedReset() {

    }

    @Override
    public void feedVideo(JsVideo video) {

    }
}
