/*
 * Tests the log-in screen's three ways in (email and password, Facebook, Twitter) against the
 * local backend and the SDKs' own flows. A fresh activity is built for each test in the field
 * initializers, and the loading overlay is the common signal: it must show at once on a tap and
 * hide again when the attempt ends. Results are read from the next started activity, isFinishing,
 * toasts and the current ParseUser.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.parse.ParseTestHelper;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity; overlay is
     * declared after it because its initializer reads this field.
     */
    private final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    private final View overlay = activity.findViewById(R.id.loading_overlay);

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // ButterKnife's debouncing re-enables clicks from the next main-looper turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void logIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_enter_button).performClick();
        // The overlay must appear right away, before any answer arrives.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Then it waits up to 15000 ms for the answer to hide it again.
        Host.waitUntil("log-in answer", 15000, () -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void emailLogInWithLowerCasedEmailOpensTabsAndCloses() throws Exception {
        // The address is created with a capital letter so the lower-casing can be seen in the
        // stored username.
        String email = BackendUsers.newEmail("Login");
        BackendUsers.signUp(email, "secret1");

        logIn(email, "secret1");

        assertEquals(TabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The stored username is the lower-cased address, e.g. a local part starting "Login"
        // becomes "login".
        assertEquals(email.toLowerCase(), ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void wrongPairShowsInlineMessageAndStays() {
        logIn(BackendUsers.newEmail("nobody"), "wrong");

        TextView message = (TextView) activity.findViewById(R.id.login_incorrect_credentials);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.login_incorrect_credentials), message.getText().toString());
        // Null means the failed attempt started no other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noConnectionToastsForEachLogInWay() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network rather than none at all; each log-in way must still treat
        // it as offline.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));

        // click() idles the looper after each tap, so the debouncing does not swallow the next
        // button.
        click(R.id.login_enter_button);
        click(R.id.login_facebook_button);
        click(R.id.login_twitter_button);

        // One toast per button, three in all, and the overlay never shows.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, overlay.getVisibility());
        // Nothing was started for a result, so the Facebook flow did not begin.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledFacebookSignInHidesOverlayAndStays() {
        // Robolectric connects any bindService, with a null binder; a phone without Google Play
        // services (like this host) has no advertising-id service for the Facebook SDK to bind.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        click(R.id.login_facebook_button);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ShadowActivity.IntentForResult facebook = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        // The for-result start also appears in the plain started queue, with the same intent.
        assertEquals(facebook.intent, shadowOf(activity).getNextStartedActivity());

        // Delivers a cancel with no data, as the Facebook screen would on back.
        shadowOf(activity).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);
        Host.waitUntil("cancelled Facebook sign-in", 5000, () -> overlay.getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failedTwitterSignInHidesOverlayAndStays() {
        // Tapped directly without idling the looper, so the progress dialog can be checked while
        // the flow is still running.
        activity.findViewById(R.id.login_twitter_button).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The Twitter OAuth flow shows its progress dialog while it asks Twitter for a token.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Waits up to 60 seconds for the flow to end without a token; the progress dialog must
        // then be gone.
        Host.waitUntil("failed Twitter sign-in", 60000, () -> overlay.getVisibility() == View.GONE);
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
