/*
 * Tests the password reset screen against the local backend: a registered address gets a reset
 * mail and the screen turns into a confirmation whose button closes it, and an unknown address
 * shows an inline error. open() reaches the screen through the log-in screen's link, so the intent
 * the log-in screen builds is the one used. Delivery is checked by reading the backend's mail log
 * only past the length recorded before the request, which ignores mails from earlier tests.
 */
package to.jumps.ascape.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseTestHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    /** The backend's mail stand-in appends each mail here as a JSON line. */
    private static final String MAILS = "stubs/backend/mails.log";

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    /** Opens the screen the way the app does, from the log-in screen's "forgot password" link. */
    private ForgotPasswordActivity open() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        // Runs what the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
    }

    private static String mailsAfter(long offset) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(MAILS, "r")) {
            // Reads only the bytes appended since the offset: a log of 1200 bytes before and 1500
            // after yields the last 300.
            byte[] b = new byte[(int) (f.length() - offset)];
            f.seek(offset);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void registeredAddressGetsResetMailThenButtonCloses() throws Exception {
        String email = BackendUsers.newEmail("forgot");
        // The user must exist in the backend before the reset is asked for.
        BackendUsers.signUp(email, "secret4");
        // Length before the request; only mails written after it are searched.
        long before = new File(MAILS).length();
        ForgotPasswordActivity activity = open();
        TextView message = (TextView) activity.findViewById(R.id.restore_message);
        Button button = (Button) activity.findViewById(R.id.restore_send_button);

        ((EditText) activity.findViewById(R.id.restore_email)).setText(email);
        button.performClick();
        // The expected message is the success string, a space, then the address.
        String success = activity.getString(R.string.reset_success_text) + " " + email;
        Host.waitUntil("reset answer", 15000, () -> message.getText().toString().equals(success));

        boolean mailed = false;
        for (String line : mailsAfter(before).split("\n")) {
            // If nothing was appended, split gives one empty line, which the isEmpty check skips
            // before JSON parsing; any line addressed to the user sets mailed.
            mailed |= !line.isEmpty() && email.equals(new JSONObject(line).getString("to"));
        }
        assertTrue("reset mail for " + email, mailed);
        // After success the email field is hidden and the button text changes.
        assertEquals(View.GONE, activity.findViewById(R.id.restore_email).getVisibility());
        assertEquals(activity.getString(R.string.reset_button_success), button.getText().toString());
        assertFalse(activity.isFinishing());
        // The second click on the same button closes the screen.
        button.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownAddressShowsInlineMessage() {
        ForgotPasswordActivity activity = open();
        TextView validation = (TextView) activity.findViewById(R.id.restore_email_validation);

        ((EditText) activity.findViewById(R.id.restore_email)).setText(BackendUsers.newEmail("unknown"));
        activity.findViewById(R.id.restore_send_button).performClick();
        // Polls until the validation text becomes visible, since the backend answers
        // asynchronously.
        Host.waitUntil("reset answer", 15000, () -> validation.getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.restoration_incorrect_email), validation.getText().toString());
        // The main message keeps its first text and the email field stays, so the user can correct
        // the address.
        assertEquals(activity.getString(R.string.restore_message),
                ((TextView) activity.findViewById(R.id.restore_message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_email).getVisibility());
    }
}
