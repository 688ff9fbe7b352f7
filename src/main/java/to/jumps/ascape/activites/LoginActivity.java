/*
 * Signs a user in with Parse by email and password, Facebook or Twitter, and opens TabActivity on
 * success. onCreate sets the layout, binds views and click handlers through ButterKnife, shows the
 * toolbar, blocks text selection in the credential fields and puts an icon in front of each social
 * button label. Each login path first checks connectivity and shows only a toast when offline.
 * Otherwise it shows the loading overlay and hides it again from the Parse callback.
 * onActivityResult forwards results to ParseFacebookUtils, which the Facebook login flow needs in
 * order to finish.
 */
package to.jumps.ascape.activites;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.orhanobut.logger.Logger;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

import to.jumps.ascape.R;
import to.jumps.ascape.base.BaseActivity;
import to.jumps.ascape.utils.ConnectivityUtils;
import to.jumps.ascape.utils.GeneralUtils;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();
    @InjectView(R.id.login_email)
    EditText email;
    @InjectView(R.id.login_password)
    EditText password;
    @InjectView(R.id.login_incorrect_credentials)
    TextView credentialsValidation;
    @InjectView(R.id.login_facebook_button)
    Button facebookButton;
    @InjectView(R.id.login_twitter_button)
    Button twitterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Bind the views.
        ButterKnife.inject(this);

        // Display the toolbar.
        setupToolbar(getString(R.string.login_title));

        // Disable text selection.
        disableTextSelection();

        // Add a drawable to facebook and twitter buttons.
        initButtons();
    }

    private void initButtons() {
        // The label starts with two spaces. The ImageSpan over index 0 to 1 replaces the first
        // space with the icon, and the second space separates it from the text, so "  Facebook"
        // renders as icon, space, "Facebook".
        Spannable facebook = new SpannableString("  " + getResources().getString(R.string.login_facebook));
        ImageSpan span = new ImageSpan(getApplicationContext(), R.drawable.ic_fb, ImageSpan.ALIGN_BOTTOM);
        facebook.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        facebookButton.setText(facebook);


        // Same two-space and icon-span scheme as the Facebook label, using the Twitter drawable.
        Spannable twitter = new SpannableString("  " + getResources().getString(R.string.login_twitter));
        ImageSpan spanTwitter = new ImageSpan(getApplicationContext(), R.drawable.ic_twitter, ImageSpan.ALIGN_BOTTOM);
        twitter.setSpan(spanTwitter, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        twitterButton.setText(twitter);




    }

    /**
     * Applied to both credential fields; what disabling text selection involves is left to
     * GeneralUtils.
     */
    private void disableTextSelection() {
        GeneralUtils.disableTextSelection(email);
        GeneralUtils.disableTextSelection(password);
    }

    @OnClick(R.id.login_enter_button)
    public void doLogin() {
        // Connectivity is checked before anything is shown, so no overlay is left on screen when
        // the device is offline.
        if (ConnectivityUtils.isConnected(LoginActivity.this)) {
            // Get the user name and password.
            String emailTxt = email.getText().toString();
            String passwordTxt = password.getText().toString();
            String username = emailTxt.toLowerCase();

            // Shown before the asynchronous call and hidden once at the end of the callback, on
            // both success and failure.
            showLoadingOverlay();
            // Call the Parse login method.
            ParseUser.logInInBackground(username, passwordTxt, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException e) {
                    // If the username and password pair matched.
                    if (user != null) {
                        // After a successful login TabActivity is started and this screen
                        // finishes, so pressing back does not return to the form.
                        openMovieListActivity();
                        finish();
                    } else {
                        switch (e.getCode()) {
                            // OBJECT_NOT_FOUND is treated as a wrong username and password pair
                            // and is shown inline under the fields.
                            case ParseException.OBJECT_NOT_FOUND:
                                credentialsValidation.setText(getString(R.string.login_incorrect_credentials));
                                credentialsValidation.setVisibility(View.VISIBLE);
                                break;
                            // Every other code is shown as a toast with the Parse message, and the
                            // numeric code is logged.
                            default:
                                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                                Logger.d(e.getCode()+"");
                        }
                    }
                    hideLoadingOverlay();
                }
            });
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.login_facebook_button)
    public void facebookLogin() {
        if (ConnectivityUtils.isConnected(LoginActivity.this)) {
            showLoadingOverlay();
            // Set the permissions for the Facebook Login.
            List<String> permissions = Arrays.asList("email");

            ParseFacebookUtils.logInWithReadPermissionsInBackground(this, permissions,
                    new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException err) {

                            // A null user is logged as a cancellation. err is not read, so a
                            // failed login also ends here with only a log line and no visible
                            // message.
                            if (user == null) {
                                Logger.d( "Uh oh. The user cancelled the Facebook login.");
                            } else if (user.isNew()) {
                                Logger.d("User signed up and logged in through Facebook!");
                                // Unlike password login, the social paths do not call finish, so
                                // this activity stays under TabActivity. New and returning users
                                // are handled the same way.
                                openMovieListActivity();
                            } else {
                                Logger.d( "User logged in through Facebook!");
                                openMovieListActivity();
                            }
                            hideLoadingOverlay();
                        }
                    });
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.login_twitter_button)
    public void twitterLogin() {
        if (ConnectivityUtils.isConnected(LoginActivity.this)) {
            showLoadingOverlay();
            // Twitter login follows the Facebook flow: a null user is only logged, while a new or
            // existing user both open TabActivity.
            ParseTwitterUtils.logIn(this, new LogInCallback() {
                @Override
                public void done(ParseUser user, ParseException err) {
                    if (user == null) {
                        Logger.d(
                                "Uh oh. The user cancelled the Twitter login.");
                    } else if (user.isNew()) {
                        Logger.d(
                                "User signed up and logged in through Twitter!");
                        openMovieListActivity();
                    } else {
                        Logger.d(
                                "User logged in through Twitter!");
                        openMovieListActivity();
                    }
                    hideLoadingOverlay();
                }
            });
        }
        else {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @OnClick(R.id.forgot_password)
    public void resetPassword() {
        // Opens the reset screen on top of this one and leaves the login form in the back stack.
        openForgotPasswordActivity();
    }

    private void openMovieListActivity() {
        Intent intent = new Intent(LoginActivity.this, TabActivity.class);
        startActivity(intent);
    }

    private void openForgotPasswordActivity() {
        Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so that the Facebook login started in facebookLogin can complete
        // and call its LogInCallback.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        Logger.d("on activity result called");
    }
}
