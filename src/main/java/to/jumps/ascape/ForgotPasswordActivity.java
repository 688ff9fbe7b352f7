/*
 * Lets a user ask Parse to send a password reset email. onCreate sets the layout, binds views
 * through ButterKnife, shows the toolbar and then wires the send button. Pressing the button
 * passes the typed email to ParseUser.requestPasswordResetInBackground. Its callback either
 * switches the screen to a success state or reports the error. The success state rebinds the same
 * button, so the next press closes the activity.
 */
package to.jumps.ascape;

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
        // Bind the views.
        ButterKnife.inject(this);

        setupToolbar(getString(R.string.forgot_password_title));

        initListeners();
    }

    private void initListeners() {
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the previous inline error before each new request, so an old message is
                // not left showing while the new outcome is pending.
                restoreEmailValidation.setVisibility(View.GONE);
                // The text is sent as typed, with no trimming or format check here; validation
                // comes from the Parse error codes below.
                final String email = emailEditText.getText().toString();
                ParseUser.requestPasswordResetInBackground(email,
                        new RequestPasswordResetCallback() {
                            public void done(ParseException e) {
                                if (e == null) {
                                    showSuccess(email);
                                } else {
                                    switch (e.getCode()) {
                                        // An invalid address format and an unknown address both
                                        // show the same inline message under the field.
                                        case ParseException.INVALID_EMAIL_ADDRESS:
                                            restoreEmailValidation.setText(R.string.restoration_incorrect_email);
                                            restoreEmailValidation.setVisibility(View.VISIBLE);
                                            break;
                                        case ParseException.EMAIL_NOT_FOUND:
                                            restoreEmailValidation.setText(R.string.restoration_incorrect_email);
                                            restoreEmailValidation.setVisibility(View.VISIBLE);
                                            break;
                                        // Any other Parse error code is shown as a toast with the
                                        // exception message, and the numeric code is logged.
                                        default:
                                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                            Logger.d(e.getCode()+"");
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Turns the form into a confirmation: the button gets new text, the message shows the address
     * and the input field is hidden.
     */
    private void showSuccess(String email) {
        restoreButton.setText(getString(R.string.reset_button_success));
        restoreMessage.setText(getString(R.string.reset_success_text) + " " + email);
        emailEditText.setVisibility(View.GONE);
        // Replaces the send listener, so after a success the button only finishes the activity and
        // cannot issue a second reset request.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ForgotPasswordActivity.this.finish();
            }
        });
    }
}
