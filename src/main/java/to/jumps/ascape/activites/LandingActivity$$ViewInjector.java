/*
 * Binds the landing photo frame field and wires the login and register buttons to
 * openLoginActivity and openRegistrationActivity. Each button uses DebouncingOnClickListener,
 * which drops quick repeat clicks so a double tap doesn't start two screens. findRequiredView
 * fails if any of the three ids is missing from the layout.
 */
package to.jumps.ascape.activites;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import to.jumps.ascape.R;

public class LandingActivity$$ViewInjector<T extends to.jumps.ascape.activites.LandingActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.landing_photo_view, "field 'photoFrame'");
        target.photoFrame = finder.castView(view, R.id.landing_photo_view, "field 'photoFrame'");
        view = finder.findRequiredView(source, R.id.landing_login_button, "method 'openLoginActivity'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.openLoginActivity();
                    }
                });
        view = finder.findRequiredView(source, R.id.landing_register_button, "method 'openRegistrationActivity'");
        view.setOnClickListener(
                new butterknife.internal.DebouncingOnClickListener() {
                    @Override public void doClick(
                            android.view.View p0
                    ) {
                        target.openRegistrationActivity();
                    }
                });
    }

    /**
     * Only photoFrame is cleared; the button listeners set in inject stay on the views.
     */
    @Override public void reset(T target) {
        target.photoFrame = null;
    }
}
