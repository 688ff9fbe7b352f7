/*
 * Binds four views of ForgotPasswordActivity's layout to its fields. inject looks up each id with
 * findRequiredView and casts the result to the field's type. reset nulls the same four fields.
 * Every lookup is required, so inject must run after the layout that holds these ids has been set.
 */
package to.jumps.ascape;

import android.view.View;

import butterknife.ButterKnife;

public class ForgotPasswordActivity$$ViewInjector<T extends ForgotPasswordActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.restore_message, "field 'restoreMessage'");
		target.restoreMessage = finder.castView(view, R.id.restore_message, "field 'restoreMessage'");
		view = finder.findRequiredView(source, R.id.restore_email, "field 'emailEditText'");
		target.emailEditText = finder.castView(view, R.id.restore_email, "field 'emailEditText'");
		view = finder.findRequiredView(source, R.id.restore_send_button, "field 'restoreButton'");
		target.restoreButton = finder.castView(view, R.id.restore_send_button, "field 'restoreButton'");
		view = finder.findRequiredView(source, R.id.restore_email_validation, "field 'restoreEmailValidation'");
		target.restoreEmailValidation = finder.castView(view, R.id.restore_email_validation, "field 'restoreEmailValidation'");
	}

	/**
	 * Clears exactly the fields that inject assigned, so the views are no longer held through the
	 * target.
	 */
	@Override public void reset(T target) {
		target.restoreMessage = null;
		target.emailEditText = null;
		target.restoreButton = null;
		target.restoreEmailValidation = null;
	}
}
