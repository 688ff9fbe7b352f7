/*
 * Binds fourteen views from a movie-details layout to the matching package-visible fields of a
 * MovieDetailsFragment, and clears them again. inject looks up each id in the source through the
 * finder and then casts the result to the field's declared type. reset sets the same fields to
 * null, so the fragment no longer holds views from a discarded layout. inject has to run after the
 * layout exists and before any of these fields are read.
 */
package to.jumps.ascape.fragments;

import android.view.View;

import butterknife.ButterKnife;

import to.jumps.ascape.R;

public class MovieDetailsFragment$$ViewInjector<T extends to.jumps.ascape.fragments.MovieDetailsFragment> implements ButterKnife.Injector<T> {
  /**
   * The same local view is reused for every lookup. Each description string names the target
   * field, so a missing id or a wrong view type produces an error that says which field failed.
   * The lookups run in a fixed order, and the first failure stops the ones after it.
   */
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // Each pair of lines is a required lookup followed by a cast into the field. If a layout lacks
    // one of these ids, binding fails here rather than leaving that field null.
    view = finder.findRequiredView(source, R.id.movie_details_title, "field 'movieTitle'");
    target.movieTitle = finder.castView(view, R.id.movie_details_title, "field 'movieTitle'");
    view = finder.findRequiredView(source, R.id.movie_details_author, "field 'movieAuthor'");
    target.movieAuthor = finder.castView(view, R.id.movie_details_author, "field 'movieAuthor'");
    view = finder.findRequiredView(source, R.id.movie_details_description, "field 'movieDescription'");
    target.movieDescription = finder.castView(view, R.id.movie_details_description, "field 'movieDescription'");
    view = finder.findRequiredView(source, R.id.movie_download_button, "field 'downloadButton'");
    target.downloadButton = finder.castView(view, R.id.movie_download_button, "field 'downloadButton'");
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'downloadLayout'");
    target.downloadLayout = finder.castView(view, R.id.progress_layout, "field 'downloadLayout'");
    view = finder.findRequiredView(source, R.id.play_layout, "field 'playLayout'");
    target.playLayout = finder.castView(view, R.id.play_layout, "field 'playLayout'");
    view = finder.findRequiredView(source, R.id.progress_text, "field 'progressText'");
    target.progressText = finder.castView(view, R.id.progress_text, "field 'progressText'");
    view = finder.findRequiredView(source, R.id.download_progress_bar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.download_progress_bar, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.cancel_download_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.cancel_download_button, "field 'cancelButton'");
    view = finder.findRequiredView(source, R.id.pause_download_button, "field 'pauseButton'");
    target.pauseButton = finder.castView(view, R.id.pause_download_button, "field 'pauseButton'");
    view = finder.findRequiredView(source, R.id.movie_play_button, "field 'playButton'");
    target.playButton = finder.castView(view, R.id.movie_play_button, "field 'playButton'");
    view = finder.findRequiredView(source, R.id.movie_delete_button, "field 'deleteButton'");
    target.deleteButton = finder.castView(view, R.id.movie_delete_button, "field 'deleteButton'");
    view = finder.findRequiredView(source, R.id.content_shadow_layout, "field 'contentShadowFrame'");
    target.contentShadowFrame = finder.castView(view, R.id.content_shadow_layout, "field 'contentShadowFrame'");
    view = finder.findRequiredView(source, R.id.details_photo_view, "field 'photoFrame'");
    target.photoFrame = finder.castView(view, R.id.details_photo_view, "field 'photoFrame'");
  }

  /**
   * Nulls exactly the fields that inject assigns, so a later inject on a fresh layout starts from
   * a clean target.
   */
  @Override public void reset(T target) {
    target.movieTitle = null;
    target.movieAuthor = null;
    target.movieDescription = null;
    target.downloadButton = null;
    target.downloadLayout = null;
    target.playLayout = null;
    target.progressText = null;
    target.progressBar = null;
    target.cancelButton = null;
    target.pauseButton = null;
    target.playButton = null;
    target.deleteButton = null;
    target.contentShadowFrame = null;
    target.photoFrame = null;
  }
}
