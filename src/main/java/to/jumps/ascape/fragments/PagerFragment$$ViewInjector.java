/*
 * Binds the pager view for PagerFragment through ButterKnife: inject finds the required view with
 * id pager in the source, casts it and stores it in viewPager, and reset sets that field back to
 * null.
 */
package to.jumps.ascape.fragments;

import android.view.View;

import butterknife.ButterKnife;

import to.jumps.ascape.R;
import to.jumps.ascape.widgets.HackyViewPager;

public class PagerFragment$$ViewInjector<T extends PagerFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.pager, "field 'viewPager'");
  }

  @Override public void reset(T target) {
    target.viewPager = null;
  }
}
