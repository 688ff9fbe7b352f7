/*
 * Collects an email and a password, checks for a network, then hands both to Parse for a
 * background sign-up while the loading overlay covers the screen. The callback hides the overlay,
 * then either moves on or explains the failure: a taken or malformed email appears inline under
 * the email field, and any other error shows as a toast with its message and logs its code. The
 * fields are looked up once in onCreate and read only when the button is pressed.
 */
package to.jumps.ascape.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import to.jumps.ascape.R;
import to.jumps.ascape.base.BaseActivity;
import to.jumps.ascape.utils.ConnectivityUtils;
import to.jumps.ascape.utils.GeneralUtils;

/**
 * Creates an account from an email and a password; a successful sign-up opens the tab list.
 */
public class RegistrationActivity extends BaseActivity {
    EditText email;
    EditText password;
    TextView emailValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        email = (EditText) findViewById(R.id.registration_email);
        password = (EditText) findViewById(R.id.registration_password);
        emailValidation = (TextView) findViewById(R.id.registration_email_validation);
        setupToolbar(getString(R.string.registration_title));
        GeneralUtils.disableTextSelection(email);
        GeneralUtils.disableTextSelection(password);
        findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });
    }

    private void register() {
        // Offline, no request is sent and any inline message from an earlier attempt stays
        // visible.
        if (!ConnectivityUtils.isConnected(this)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
            return;
        }
        // Hidden before each request, so only this attempt's error can show.
        emailValidation.setVisibility(View.GONE);
        String emailTxt = email.getText().toString();
        // The lowercased email is the username, the same one LoginActivity logs in with.
        ParseUser user = new ParseUser();
        user.setUsername(emailTxt.toLowerCase());
        // The address is stored as typed, while the username is lowercased; no format check is
        // made here, so a malformed address is reported by the server.
        user.setEmail(emailTxt);
        user.setPassword(password.getText().toString());
        showLoadingOverlay();
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                // Runs on every outcome, success included, so the overlay never stays up.
                hideLoadingOverlay();
                if (e == null) {
                    startActivity(new Intent(RegistrationActivity.this, TabActivity.class));
                    // Finishing removes this screen, so Back from the tab list does not return to
                    // the form.
                    finish();
                    return;
                }
                // Both duplicate codes get one message, since the username comes from the email.
                switch (e.getCode()) {
                    case ParseException.USERNAME_TAKEN:
                    case ParseException.EMAIL_TAKEN:
                        emailValidation.setText(R.string.registration_email_taken);
                        emailValidation.setVisibility(View.VISIBLE);
                        break;
                    case ParseException.INVALID_EMAIL_ADDRESS:
                        emailValidation.setText(R.string.restoration_incorrect_email);
                        emailValidation.setVisibility(View.VISIBLE);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        Logger.d("" + e.getCode());
                }
            }
        });
    }
}
