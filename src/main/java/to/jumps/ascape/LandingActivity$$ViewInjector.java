/*
 * Binds LandingActivity's photo frame to photoFrame and gives the login and register buttons
 * debounced click listeners that call openLoginActivity and openRegistrationActivity. reset clears
 * only photoFrame, because the buttons are not kept in fields.
 */
package to.jumps.ascape;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class LandingActivity$$ViewInjector<T extends LandingActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.landing_photo_view, "field 'photoFrame'");
		target.photoFrame = finder.castView(view, R.id.landing_photo_view, "field 'photoFrame'");
		// The button is looked up only to attach a listener; DebouncingOnClickListener collapses
		// rapid repeated taps into one call.
		view = finder.findRequiredView(source, R.id.landing_login_button, "method 'openLoginActivity'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.openLoginActivity();
				}
			});
		view = finder.findRequiredView(source, R.id.landing_register_button, "method 'openRegistrationActivity'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.openRegistrationActivity();
				}
			});
	}

	@Override public void reset(T target) {
		target.photoFrame = null;
	}
}
