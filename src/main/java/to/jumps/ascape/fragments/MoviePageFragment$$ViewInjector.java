/*
 * Binds the fragment's view fields to the views of its inflated layout, and clears them again.
 * inject looks up each of the thirteen views by resource id, casts it to the field's declared type
 * and assigns it to the target. reset sets the same thirteen fields back to null. The description
 * strings name the field, so a layout that lacks one of these ids, or that holds a view of the
 * wrong type there, is reported against that field.
 */
package to.jumps.ascape.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import to.jumps.ascape.R;

public class MoviePageFragment$$ViewInjector<T extends MoviePageFragment> implements ButterKnife.Injector<T> {
    /**
     * Called through ButterKnife.inject(this, view) from onCreateView, with the freshly inflated
     * view as source. Every lookup is required, so the layout must contain all thirteen ids. A
     * missing view fails here rather than leaving a field null for later code to trip over.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Each pair reuses the local view. findRequiredView fetches the view, then castView
        // converts it to the target field's type, which the assignment fixes.
        view = finder.findRequiredView(source, R.id.movie_details_title, "field 'movieTitle'");
        target.movieTitle = finder.castView(view, R.id.movie_details_title, "field 'movieTitle'");
        view = finder.findRequiredView(source, R.id.movie_details_description, "field 'movieDescription'");
        target.movieDescription = finder.castView(view, R.id.movie_details_description, "field 'movieDescription'");
        view = finder.findRequiredView(source, R.id.ivDownload, "field 'downloadButton'");
        target.downloadButton = finder.castView(view, R.id.ivDownload, "field 'downloadButton'");
        view = finder.findRequiredView(source, R.id.progress_layout, "field 'downloadLayout'");
        target.downloadLayout = finder.castView(view, R.id.progress_layout, "field 'downloadLayout'");
        view = finder.findRequiredView(source, R.id.progress_text, "field 'progressText'");
        target.progressText = finder.castView(view, R.id.progress_text, "field 'progressText'");
        view = finder.findRequiredView(source, R.id.download_progress_bar, "field 'progressBar'");
        target.progressBar = finder.castView(view, R.id.download_progress_bar, "field 'progressBar'");
        view = finder.findRequiredView(source, R.id.cancel_download_button, "field 'cancelButton'");
        target.cancelButton = finder.castView(view, R.id.cancel_download_button, "field 'cancelButton'");
        view = finder.findRequiredView(source, R.id.pause_download_button, "field 'pauseButton'");
        target.pauseButton = finder.castView(view, R.id.pause_download_button, "field 'pauseButton'");
        view = finder.findRequiredView(source, R.id.canchel, "field 'cancelLayout'");
        target.cancelLayout = finder.castView(view, R.id.canchel, "field 'cancelLayout'");
        view = finder.findRequiredView(source, R.id.pause, "field 'pause'");
        target.pause = finder.castView(view, R.id.pause, "field 'pause'");
        view = finder.findRequiredView(source, R.id.content_shadow_layout, "field 'contentShadowFrame'");
        target.contentShadowFrame = finder.castView(view, R.id.content_shadow_layout, "field 'contentShadowFrame'");
        view = finder.findRequiredView(source, R.id.root, "field 'root'");
        target.root = finder.castView(view, R.id.root, "field 'root'");
        view = finder.findRequiredView(source, R.id.details_photo_view, "field 'photoFrame'");
        target.photoFrame = finder.castView(view, R.id.details_photo_view, "field 'photoFrame'");
    }

    /**
     * Reverses inject for the same fields, so the fragment keeps no references into a discarded
     * view hierarchy. Any later use of these fields sees null.
     */
    @Override public void reset(T target) {
        target.movieTitle = null;
        target.movieDescription = null;
        target.downloadButton = null;
        target.downloadLayout = null;
        target.progressText = null;
        target.progressBar = null;
        target.cancelButton = null;
        target.pauseButton = null;
        target.cancelLayout = null;
        target.pause = null;
        target.contentShadowFrame = null;
        target.root = null;
        target.photoFrame = null;
    }
}
