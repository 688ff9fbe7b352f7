/*
 * Sends a Parse password-reset email to the address the user typed. Each button press hides the
 * old validation label and calls requestPasswordResetInBackground. The callback either switches
 * the screen to its success state or turns the error code into on-screen feedback. After success,
 * the send button is relabelled and rebound to close the screen, so pressing it again sends no
 * second request.
 */
package to.jumps.ascape.activites;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.orhanobut.logger.Logger;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import to.jumps.ascape.R;
import to.jumps.ascape.base.BaseActivity;

public class ForgotPasswordActivity extends BaseActivity {

    @InjectView(R.id.restore_message)
    TextView restoreMessage;

    @InjectView(R.id.restore_email)
    EditText emailEditText;

    @InjectView(R.id.restore_send_button)
    Button restoreButton;

    @InjectView(R.id.restore_email_validation)
    TextView restoreEmailValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        ButterKnife.inject(this);
        setupToolbar(getString(R.string.forgot_password_title));
        initListeners();
    }

    private void initListeners() {
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the label first so an error from an earlier try doesn't stay on screen
                // while the new request runs.
                restoreEmailValidation.setVisibility(View.GONE);
                // The text is sent as typed, with no trimming or local check; empty or malformed
                // addresses are left for Parse to reject.
                final String email = emailEditText.getText().toString();
                ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            showSuccess(email);
                        } else {
                            switch (e.getCode()) {
                                // A badly formed address and an address with no account show the
                                // same inline message.
                                case ParseException.INVALID_EMAIL_ADDRESS:
                                    restoreEmailValidation.setText(R.string.restoration_incorrect_email);
                                    restoreEmailValidation.setVisibility(View.VISIBLE);
                                    break;
                                case ParseException.EMAIL_NOT_FOUND:
                                    restoreEmailValidation.setText(R.string.restoration_incorrect_email);
                                    restoreEmailValidation.setVisibility(View.VISIBLE);
                                    break;
                                // Any other failure, such as a connection error, is shown as a
                                // toast with Parse's message, and its code is logged.
                                default:
                                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                    Logger.d("" + e.getCode());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the email field and swaps the button's listener so the next press just calls finish.
     */
    private void showSuccess(String email) {
        restoreButton.setText(getString(R.string.reset_button_success));
        restoreMessage.setText(getString(R.string.reset_success_text) + " " + email);
        emailEditText.setVisibility(View.GONE);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


}
