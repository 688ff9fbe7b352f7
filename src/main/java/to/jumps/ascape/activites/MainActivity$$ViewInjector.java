/*
 * Binds MainActivity's splash image to splashImageView and gives the full-screen click area a
 * debounced listener that calls splashOnClick. reset clears only the image field, because the
 * click area is not stored.
 */
package to.jumps.ascape.activites;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import to.jumps.ascape.R;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
	@Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.splash_view, "field 'splashImageView'");
		target.splashImageView = finder.castView(view, R.id.splash_view, "field 'splashImageView'");
		view = finder.findRequiredView(source, R.id.screen_click_area, "method 'splashOnClick'");
		view.setOnClickListener(
			new DebouncingOnClickListener() {
				@Override public void doClick(View view) {
					target.splashOnClick();
				}
			});
	}

	@Override public void reset(T target) {
		target.splashImageView = null;
	}
}
