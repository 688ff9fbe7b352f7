/*
 * Connects the forgot-password layout's message text, email field, send button and validation
 * label to the activity's fields by id, casting each view to the field's declared type.
 * findRequiredView fails if any of these ids is missing from the layout. The activity calls
 * ButterKnife.inject after setContentView, so the views exist when this runs. reset nulls all four
 * references so the activity stops holding the views.
 */
package to.jumps.ascape.activites;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import to.jumps.ascape.R;

public class ForgotPasswordActivity$$ViewInjector<T extends to.jumps.ascape.activites.ForgotPasswordActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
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

    @Override public void reset(T target) {
        target.restoreMessage = null;
        target.emailEditText = null;
        target.restoreButton = null;
        target.restoreEmailValidation = null;
    }
}
