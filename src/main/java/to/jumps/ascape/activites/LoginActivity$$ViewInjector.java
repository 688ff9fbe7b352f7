/*
 * Binds LoginActivity's email and password fields, its validation label and its Facebook and
 * Twitter buttons. Debounced click listeners call facebookLogin, twitterLogin, doLogin and
 * resetPassword, so each tap reaches one handler. reset nulls the five stored fields. The
 * listeners stay on the views but are left in place by reset.
 */
package to.jumps.ascape.activites;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import to.jumps.ascape.R;

public class LoginActivity$$ViewInjector<T extends LoginActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.login_email, "field 'email'");
		target.email = finder.castView(view, R.id.login_email, "field 'email'");
		view = finder.findRequiredView(source, R.id.login_password, "field 'password'");
		target.password = finder.castView(view, R.id.login_password, "field 'password'");
		view = finder.findRequiredView(source, R.id.login_incorrect_credentials, "field 'credentialsValidation'");
		target.credentialsValidation = finder.castView(view, R.id.login_incorrect_credentials, "field 'credentialsValidation'");
		// The Facebook view is both stored in a field and given a click listener, so one lookup
		// serves both bindings; the Twitter button below follows the same pattern.
		view = finder.findRequiredView(source, R.id.login_facebook_button, "field 'facebookButton' and method 'facebookLogin'");
		target.facebookButton = finder.castView(view, R.id.login_facebook_button, "field 'facebookButton'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.facebookLogin();
				}
			});
		view = finder.findRequiredView(source, R.id.login_twitter_button, "field 'twitterButton' and method 'twitterLogin'");
		target.twitterButton = finder.castView(view, R.id.login_twitter_button, "field 'twitterButton'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.twitterLogin();
				}
			});
		// The enter and forgot-password views only get listeners and are never stored, which is
		// why reset has nothing to clear for them.
		view = finder.findRequiredView(source, R.id.login_enter_button, "method 'doLogin'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.doLogin();
				}
			});
		view = finder.findRequiredView(source, R.id.forgot_password, "method 'resetPassword'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.resetPassword();
				}
			});
	}

	/**
	 * Nulls only the fields; the click listeners still hold the target until the views themselves
	 * go away.
	 */
	@Override public void reset(T target) {
		target.email = null;
		target.password = null;
		target.credentialsValidation = null;
		target.facebookButton = null;
		target.twitterButton = null;
	}
}
