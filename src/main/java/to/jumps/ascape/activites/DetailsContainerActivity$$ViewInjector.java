/*
 * Binds the details screen's container frame and share icon from the layout to the activity's
 * fields, casting each view to the field's type. findRequiredView fails when an id is absent from
 * the layout, so both views must exist; reset nulls both fields so the activity stops holding the
 * views.
 */
package to.jumps.ascape.activites;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import to.jumps.ascape.R;

public class DetailsContainerActivity$$ViewInjector<T extends to.jumps.ascape.activites.DetailsContainerActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.container_frame, "field 'containerFrame'");
        target.containerFrame = finder.castView(view, R.id.container_frame, "field 'containerFrame'");
        view = finder.findRequiredView(source, R.id.ivShare, "field 'ivShare'");
        target.ivShare = finder.castView(view, R.id.ivShare, "field 'ivShare'");
    }

    @Override public void reset(T target) {
        target.containerFrame = null;
        target.ivShare = null;
    }
}
