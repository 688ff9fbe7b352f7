/*
 * ButterKnife injector that binds the view with id movieList to the fragment's
 * collectionRecyclerView field. findRequiredView fails if the layout lacks that view.
 */
package to.jumps.ascape.fragments;

import android.view.View;

import butterknife.ButterKnife;

import to.jumps.ascape.R;

/**
 * View injector for {@link CollectionListFragment}.
 */
public class CollectionListFragment$$ViewInjector<T extends to.jumps.ascape.fragments.CollectionListFragment>
        implements ButterKnife.Injector<T> {
    @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.movieList, "field 'collectionRecyclerView'");
        target.collectionRecyclerView = finder.castView(view, R.id.movieList, "field 'collectionRecyclerView'");
    }

    @Override public void reset(T target) {
        // After a reset, the field stays null until the next inject.
        target.collectionRecyclerView = null;
    }
}
