/*
 * Drives the registration screen through Robolectric against the test backend. Each test fills in
 * an email and a password, taps register and waits for the loading overlay to close. It then
 * checks which screen opened and what the server now holds. JUnit makes a new instance for each
 * test method, so every test gets its own activity, and ParseTestHelper.reset runs after each one.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseTestHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

    /**
     * Built in the field initializer, so each test method gets its own created, started and
     * resumed activity, and the overlay below belongs to that activity.
     */
    private final RegistrationActivity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
    private final View overlay = activity.findViewById(R.id.loading_overlay);

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    /**
     * The overlay must show right after the click for every input, a malformed address included,
     * and must be gone within 15 s; otherwise the helper fails the test.
     */
    private void register(String email, String password) {
        ((EditText) activity.findViewById(R.id.registration_email)).setText(email);
        ((EditText) activity.findViewById(R.id.registration_password)).setText(password);
        activity.findViewById(R.id.registration_button).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Host.waitUntil("sign-up answer", 15000, () -> overlay.getVisibility() == View.GONE);
    }

    @Test
    public void newAddressCreatesAccountThatCanLogIn() throws Exception {
        String email = BackendUsers.newEmail("Register");
        register(email, "secret2");

        assertEquals(TabActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The app signs up while its automatic (lazy anonymous) user is current: the account must
        // still exist on the server under the name LoginActivity logs in with.
        JSONObject user = BackendUsers.logIn(email.toLowerCase(), "secret2");
        assertNotNull(user);
        assertEquals(email, user.getString("email"));
    }

    @Test
    public void takenOrMalformedAddressShowsInlineMessageAndStays() throws Exception {
        String email = BackendUsers.newEmail("taken");
        BackendUsers.signUp(email, "secret3");
        TextView message = (TextView) activity.findViewById(R.id.registration_email_validation);

        // The address already has an account with password "secret3", so this attempt must be
        // refused, and the null login below shows that no account with "other" was made.
        register(email, "other");
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.registration_email_taken), message.getText().toString());
        assertNull(BackendUsers.logIn(email.toLowerCase(), "other"));

        // Replacing the at-sign with a dot gives an address with none, for example "x@y" becomes
        // "no-at-sign-x.y", which must get the malformed-address message rather than the taken
        // one.
        register("no-at-sign-" + email.replace('@', '.'), "other");
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.restoration_incorrect_email), message.getText().toString());
        // Neither failed attempt may start the next screen or finish this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
