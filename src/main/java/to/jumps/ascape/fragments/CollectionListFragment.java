/*
 * Loads published collections from Parse, sorted by descending "order". Any incomplete objects are
 * fetched, the results are pinned locally, and they are shown in a two-column grid through
 * CollectionListAdapter. The query starts in onViewCreated, after ButterKnife has bound
 * collectionRecyclerView in onCreateView. Grid scroll state is saved in onStop and restored in
 * initList whenever the list is rebuilt. Tapping a cover while online logs a Mixpanel "open"
 * event, sets the activity title and switches to a PagerFragment for that collection.
 */
package to.jumps.ascape.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orhanobut.logger.Logger;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.TabActivity;
import to.jumps.ascape.adapter.CollectionListAdapter;
import to.jumps.ascape.model.Collection;
import to.jumps.ascape.utils.ConnectivityUtils;

public class CollectionListFragment extends Fragment implements CollectionListAdapter.OnItemClic {


    private static final String TAG = CollectionListFragment.class.getSimpleName();
    @InjectView(R.id.movieList)
    RecyclerView collectionRecyclerView;
    /**
     * Stays null until the first successful load; onResume uses it to tell whether the list has
     * been built.
     */
    RecyclerView.Adapter mAdapter;
    /**
     * Kept in a field rather than a Bundle, so it lasts only as long as this fragment instance.
     */
    Parcelable listPosition;
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movie_list, container, false);
        ButterKnife.inject(this, view);

        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ParseQuery<Collection> query = ParseQuery.getQuery(Collection.class);
        query.whereEqualTo("isPublished", true);
        query.addDescendingOrder("order");
        // Two stages: the query's results go to fetchAllIfNeededInBackground, so any objects still
        // lacking data are fetched before the grid is built.
        query.findInBackground(new FindCallback<Collection>() {
            @Override
            public void done(final List<Collection> collections, ParseException e) {
                // A failed query has no list to fetch.
                if (e != null) {
                    Logger.d("Error: " + e.getMessage());
                    return;
                }
                ParseObject.fetchAllIfNeededInBackground(collections, new FindCallback<Collection>() {
                    @Override
                    public void done(final List<Collection> fetchedCollections, ParseException e) {
                        if (e == null) {
                            Logger.d("Retrieved " + fetchedCollections.size() + " movies");
                            // Pinning stores the collections in the local Parse datastore in the
                            // background, and its outcome is not awaited.
                            ParseObject.pinAllInBackground(fetchedCollections);
                            // The callback can arrive after the view is gone, so collectionRecyclerView
                            // may already be null.
                            CollectionListFragment.this.initList(fetchedCollections);
                        } else {
                            Logger.d("Error: " + e.getMessage());
                        }
                    }
                });
            }
        });
    }

    private void initList(final List<Collection> collectionList) {
        Logger.d("Initializing list");
        // With a span count of 2, each pair of the adapter's spacer rows fills one grid row.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        collectionRecyclerView.setLayoutManager(layoutManager);
        // Each load creates a new adapter, which replaces any earlier one.
        mAdapter = new CollectionListAdapter(getActivity(), collectionList, this);
        collectionRecyclerView.setAdapter(mAdapter);
        // Restored after setAdapter so the saved scroll position applies to the new items.
        if (listPosition != null) {
            collectionRecyclerView.getLayoutManager().onRestoreInstanceState(listPosition);
        }

        // Casts the host to TabActivity to hide its progress bar; a NullPointerException from a
        // missing activity or bar is caught, and the grid stays shown.
        try {
            ((TabActivity) getActivity()).getProgressBar().setVisibility(View.GONE);
        } catch(NullPointerException e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is skipped on resumes that come before the first load finishes, because mAdapter is
        // still null then.
        if (mAdapter != null) {
            ((TabActivity) getActivity()).setNoBackButton();
            ((TabActivity) getActivity()).setBlur(R.drawable.bbg,((TabActivity) getActivity()).getBlur());
        }
    }

    @Override
    public void itemClick(String collectionId, String title) {
        // When offline, a tap only shows a toast, with no tracking and no navigation.
        if (ConnectivityUtils.isConnected(getActivity())) {
            try {
                MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");
                MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");
                // The event properties record a move from the Collection page to Details, plus the
                // collection title.
                JSONObject props = new JSONObject();
                props.put("page 0", "Collection");
                props.put("page 1", "Details");
                props.put("collection", title);

                // If building the properties throws JSONException, the event is skipped but the
                // navigation below still runs.
                mixpanel.track("open", props);
            }
            catch (JSONException e) {

            }
            ((TabActivity) getActivity()).getTvTitle().setText(title);
            ((TabActivity) getActivity()).switchCollectionFragment(PagerFragment.newInstance(collectionId));
        } else {
            Toast.makeText(getActivity(), "No Network Connection", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStop() {
        try {
            // Saves scroll state for initList to restore; a null view or layout manager is caught
            // so that super.onStop still runs.
            listPosition = collectionRecyclerView.getLayoutManager().onSaveInstanceState();
        }catch (NullPointerException e) {

        }
        super.onStop();
    }
}
