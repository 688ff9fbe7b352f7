/*
 * Shows the movies of one collection as a looping, swipeable carousel and shifts it sideways as
 * the device tilts. onCreateView picks the collection from the argument set by newInstance, or the
 * collection named Explore when there is none. It then chains Parse calls: load the collection,
 * query its published movies by position, fetch the referenced movies, pin them locally, and only
 * then build the adapter. The movie list is shared by the callbacks, the adapter and the page
 * listener, and page numbers are reduced modulo its size. The page listener also records whether
 * the pager is moving, which onSensorChanged reads so that it stays still during a swipe.
 */
package to.jumps.ascape.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.orhanobut.logger.Logger;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.TabActivity;
import to.jumps.ascape.model.Collection;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.widgets.HackyViewPager;
import to.jumps.ascape.widgets.KaruselPageTransformer;

public class PagerFragment extends Fragment implements SensorEventListener {

    /**
     * Created only after the movie queries succeed, so it is null until then.
     */
    private KostilAdapter mAdapter;
    @InjectView(R.id.pager) HackyViewPager viewPager;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private boolean accelExists;
    /**
     * Last offset computed by onSensorChanged; it holds the squared tilt value, not the raw axis
     * reading, and is overwritten on every event.
     */
    private float lastX;
    /**
     * True while the pager is being dragged or is settling, as set by the page listener; tilt
     * movement is skipped meanwhile.
     */
    private boolean isTouched;
    /**
     * Largest tilt shift in pixels: 20dp converted for the screen density, so 40px at density 2.
     * It is static, so all instances share the value from the latest onActivityCreated.
     */
    private static float maxOffset;
    /**
     * Null for the Explore page, otherwise the object id of the collection to show.
     */
    String collectionId;

    /**
     * Stores the id under the key that getIdFromIntent reads back; a null or empty id leads to the
     * Explore page.
     */
    public static PagerFragment newInstance(String id){
        PagerFragment f = new PagerFragment();

        Bundle args = new Bundle();
        args.putString("collectionId", id);

        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // The listener is registered only when the device reports an accelerometer; accelExists
        // records which case applied.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            accelExists = true;
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            accelExists = false;
        }

        maxOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        // Binds viewPager through the injector before any Parse callback can use it.
        ButterKnife.inject(this, view);
        Logger.d("MovieDetailsOnCreateFired");

        // Filled by the nested callbacks after this method has returned; the adapter later keeps
        // this same list instance.
        final List<Movie> listMovie = new ArrayList<>();

        collectionId = getIdFromIntent();
        // A collection id means a nested page, so the activity gets a back button and its blur
        // layer is shown.
        if (collectionId != null){
            ParseQuery<Collection> collectionParseQuery = ParseQuery.getQuery(Collection.class);
            ((TabActivity)getActivity()).setBackButton();
            ((TabActivity)getActivity()).getBlur().setVisibility(View.VISIBLE);
            collectionParseQuery.getInBackground(collectionId, new GetCallback<Collection>() {
                @Override
                public void done(final Collection collection, ParseException e) {
                    // A missing collection ends the chain here, and nothing else is set up.
                    if (collection == null) {
                        return;
                    }
                    ParseRelation<ParseObject> movieRelation = collection.getRelation("movies");
                    ParseQuery<ParseObject> movieParseQuery = movieRelation.getQuery();
                    // Only published entries are returned, ordered by their position field; each
                    // entry points to a Movie through its movie key.
                    movieParseQuery.whereEqualTo("isPublished", true);
                    movieParseQuery.addAscendingOrder("position");
                    movieParseQuery.findInBackground(new FindCallback<ParseObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void done(final List<ParseObject> parseObjects, ParseException e) {
                            if (e == null) {
                                for (ParseObject object : parseObjects) {
                                    // These Movie objects may hold only a reference without data,
                                    // hence the fetch step next.
                                    listMovie.add((Movie) object.get("movie"));
                                }
                                // Loads the data of any movie not yet fetched; the callback then
                                // works on listMovie.
                                ParseObject.fetchAllIfNeededInBackground(listMovie, new FindCallback<Movie>() {
                                    @Override
                                    public void done(List<Movie> list, ParseException e) {
                                        if (e == null) {
                                            // This branch re-sorts by the Movie ordering, which
                                            // replaces the query's position order.
                                            Collections.sort(listMovie);
                                            // Keeps the movies in the Parse local datastore; this
                                            // runs in the background and is not awaited.
                                            ParseObject.pinAllInBackground(listMovie);
                                            // The fragment may have been detached while the
                                            // queries ran; in that case no view setup is done.
                                            if (PagerFragment.this.getActivity() != null) {
                                                // A negative margin of 63dp makes neighbouring pages
                                                // overlap the current one, so their edges show
                                                // beside it.
                                                viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -63, getActivity().getResources().getDisplayMetrics()));
                                                viewPager.setHorizontalFadingEdgeEnabled(true);
                                                viewPager.setFadingEdgeLength(45);
                                                mAdapter = new KostilAdapter(getChildFragmentManager(), listMovie);
                                                viewPager.setAdapter(mAdapter);
                                                // Starts far from page 0 so the user can also swipe
                                                // left; with 5 movies there are 500 pages and the
                                                // start is page 100, which shows movie 0.
                                                viewPager.setCurrentItem(getCentralPosition(listMovie));
                                                viewPager.setPageTransformer(true, new KaruselPageTransformer());
                                                // The first movie's cover becomes the background
                                                // blur, which matches the start page because that
                                                // page is a whole number of laps into the list.
                                                if (!listMovie.isEmpty()) {
                                                    ((TabActivity) getActivity()).setBlur(listMovie.get(0).getCoverUrl(), null);
                                                }
                                                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                    @Override
                                                    public void onPageScrolled(int i, float v, int i2) {

                                                    }

                                                    @Override
                                                    public void onPageSelected(int i) {

                                                        // Page numbers run past the list, so they are
                                                        // wrapped: page 103 with 5 movies shows movie 3. The
                                                        // first branch gives the same index as the modulo
                                                        // would.
                                                        if (i < listMovie.size()) {
                                                            ((TabActivity) getActivity()).setBlur(listMovie.get(i).getCoverUrl(), null);
                                                        } else {
                                                            ((TabActivity) getActivity()).setBlur(listMovie.get(i % listMovie.size()).getCoverUrl(), null);
                                                        }
                                                    }

                                                    @Override
                                                    public void onPageScrollStateChanged(int i) {
                                                        // Idle releases the tilt effect; dragging and
                                                        // settling block it.
                                                        if (i == ViewPager.SCROLL_STATE_IDLE) {
                                                            isTouched = false;
                                                        } else {
                                                            isTouched = true;
                                                        }
                                                    }
                                                });
                                                // The exception is swallowed when the activity or
                                                // its progress bar is missing.
                                                try {
                                                    ((TabActivity) getActivity()).getProgressBar().setVisibility(View.GONE);
                                                } catch (NullPointerException ex) {
                                                }
                                            }
                                        } else {
                                            // Fetch failures are only logged, and the pager stays
                                            // without an adapter.
                                            Logger.d("Error: " + e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else { //setup main page
            ((TabActivity) getActivity()).setNoBackButton();
            // The main page uses the collection named Explore; getFirstInBackground takes the
            // first match.
            ParseQuery<Collection> collectionParseQuery = ParseQuery.getQuery(Collection.class);
            collectionParseQuery.whereEqualTo("name", "Explore");
            collectionParseQuery.getFirstInBackground(new GetCallback<Collection>() {
                @Override
                public void done(final Collection collection, ParseException e) {
                    if (collection == null) {
                        return;
                    }
                    ParseRelation<ParseObject> movieRelation = collection.getRelation("movies");
                    ParseQuery<ParseObject> movieParseQuery = movieRelation.getQuery();
                    movieParseQuery.whereEqualTo("isPublished", true);
                    movieParseQuery.addAscendingOrder("position");
                    movieParseQuery.findInBackground(new FindCallback<ParseObject>() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void done(final List<ParseObject> parseObjects, ParseException e) {
                            if (e == null) {
                                for (ParseObject object : parseObjects) {
                                    listMovie.add((Movie) object.get("movie"));
                                }
                                ParseObject.fetchAllIfNeededInBackground(listMovie, new FindCallback<Movie>() {
                                    @Override
                                    public void done(List<Movie> list, ParseException e) {
                                        if (e == null) {
                                            // No sort is done in this branch, so the pages keep
                                            // the query's position order.
                                            ParseObject.pinAllInBackground(listMovie);
                                            // Unlike the collection branch, an activity check is
                                            // missing here and a null, or the child fragment
                                            // manager of a detached fragment, is caught instead;
                                            // the fading-edge and listener setup below then still
                                            // runs.
                                            try {
                                                mAdapter = new KostilAdapter(getChildFragmentManager(), listMovie);
                                                viewPager.setAdapter(mAdapter);
                                                viewPager.setCurrentItem(getCentralPosition(listMovie));
                                                viewPager.setPageTransformer(true, new KaruselPageTransformer());
                                                if (!listMovie.isEmpty()) {
                                                    ((TabActivity) getActivity()).setBlur(listMovie.get(0).getCoverUrl(), null);
                                                }
                                                viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -63, getActivity().getResources().getDisplayMetrics()));
                                            } catch (NullPointerException | IllegalStateException ex) {
                                            }
                                            viewPager.setHorizontalFadingEdgeEnabled(true);
                                            viewPager.setFadingEdgeLength(45);
                                            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                                @Override
                                                public void onPageScrolled(int i, float v, int i2) {

                                                }

                                                @Override
                                                public void onPageSelected(int i) {
                                                    // Same wrapping as in the collection branch: with 5
                                                    // movies, page 207 shows movie 2.
                                                    if (i < listMovie.size()) {
                                                        ((TabActivity) getActivity()).setBlur(listMovie.get(i).getCoverUrl(), null);
                                                    } else {
                                                        ((TabActivity) getActivity()).setBlur(listMovie.get(i % listMovie.size()).getCoverUrl(), null);
                                                    }
                                                }

                                                @Override
                                                public void onPageScrollStateChanged(int i) {
                                                    if (i == ViewPager.SCROLL_STATE_IDLE) {
                                                        isTouched = false;
                                                    } else {
                                                        isTouched = true;
                                                    }
                                                }
                                            });
                                            try {
                                                ((TabActivity) getActivity()).getProgressBar().setVisibility(View.GONE);
                                            } catch (NullPointerException ex) {
                                            }
                                        } else {
                                            // Fetch failures are only logged here as well.
                                            Logger.d("Error: " + e.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }
        return view;
    }

    /**
     * Returns the collection id from the fragment arguments, or null when there are no arguments
     * or the id is empty; onCreateView uses null to choose the Explore page.
     */
    private String getIdFromIntent(){
        String result;
        Bundle bundle = getArguments();
        if (bundle != null){
            result = bundle.getString("collectionId");
            if(!TextUtils.isEmpty(result)) return result;
        }
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Squares the x-axis acceleration and truncates it, so a reading of 3.5 or -3.5 gives 12.
        // The sign is lost here and is read again from values[0] below.
        int offset = (int) Math.pow(sensorEvent.values[0], 2);
        // Moves only when no swipe is in progress and the new offset differs from the last by more
        // than 5; going from 12 to 16 does nothing, while 12 to 20 moves the pager.
        if (!isTouched && (lastX + 5 < offset || lastX - 5 > offset)) {
            // Offsets at or above maxOffset are ignored rather than clamped, so a strong tilt
            // leaves the pager where it was.
            if (offset < maxOffset) {
                // A positive x reading shifts the pager left and a negative one shifts it right,
                // by the same amount.
                if (sensorEvent.values[0] > 0) {
                    viewPager.animate().translationX(-offset).withLayer();
                } else {
                    viewPager.animate().translationX(offset).withLayer();
                }
            }
        }
        // Stored even when no animation ran, so the threshold of 5 is measured against the latest
        // reading.
        lastX = offset;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * Returns a start page that is a whole number of laps into the list, so it shows movie 0.
     * Twenty laps leave room to swipe back and stay below the 100 laps of getCount. An empty list
     * gives 0.
     */
    private int getCentralPosition(List<Movie> list) {
        return list.size() * 20;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after every pause; on first start onActivityCreated has already
        // registered the listener once.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor updates while the fragment is not resumed.
        sensorManager.unregisterListener(this);
    }

    /**
     * Serves a repeated run of the movie list: getCount reports 100 laps and getItem maps each
     * page back to a movie by modulo. It keeps the list passed in, which is the one the callbacks
     * filled.
     */
    public class KostilAdapter extends FragmentStatePagerAdapter {

        public int loopSimulation = Integer.MAX_VALUE;
        private List<Movie> mList;

        public KostilAdapter(FragmentManager fm, List<Movie> list) {
            super(fm);
            mList = list;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f = null;
            if (mList != null && mList.size() > 0) {
                int listPosition = i % mList.size();
                // Any page other than the current one, such as a neighbour built ahead of a swipe,
                // is flagged as waiting; the current page is not.
                boolean isWaitingForSwipe = i != viewPager.getCurrentItem();
                // Each page gets the movie's object id and the activity's current title text.
                f = MoviePageFragment.newInstance(mList.get(listPosition).getObjectId(), isWaitingForSwipe, ((TabActivity) getActivity()).getTvTitle().getText().toString());
            }
            return f;
        }

        @Override
        public int getCount() {
            // An empty or null list has no pages, since getItem has no fragment to give for one.
            return (mList != null && mList.size() > 0) ? mList.size() * 100 : 0;
        }
    }
}
