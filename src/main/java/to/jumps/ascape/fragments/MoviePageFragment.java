/*
 * Shows one movie page with its title, description and cover, plus a control that either downloads
 * the movie or plays the stored file, with progress, pause and cancel controls while a download
 * runs. newInstance stores the movie id, scale flag and collection name as arguments. onCreateView
 * loads the Movie from the Parse local datastore, or fetches the first "FEATURED" movie in the
 * background, and only then does initFragment fill the views and work out the download state.
 * Progress reaches the page as local "AscapeResult" broadcasts, which are registered in onResume
 * and unregistered in onPause. A paused download is kept as a locally pinned PausedMovie, and user
 * actions are tracked as Mixpanel events.
 */
package to.jumps.ascape.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quavinex.ascapeplayer.AscapeInterface;
import com.quavinex.ascapeplayer.JsVideo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.orhanobut.logger.Logger;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.DetailsContainerActivity;
import to.jumps.ascape.activites.PlayerActivity;
import to.jumps.ascape.callback.ConnectionCallback;
import to.jumps.ascape.handler.MovieDownloadHandler;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.model.PausedMovie;
import to.jumps.ascape.service.DownloadService;
import to.jumps.ascape.utils.ConnectivityUtils;
import to.jumps.ascape.utils.GeneralUtils;
import to.jumps.ascape.widgets.KaruselPageTransformer;

public class MoviePageFragment extends Fragment implements AscapeInterface{
    private static final String TAG = MoviePageFragment.class.getSimpleName();

    /**
     * These fields are set by ButterKnife.inject in onCreateView, so they are null before the view
     * exists.
     */
    @InjectView(R.id.movie_details_title)
    TextView movieTitle;

    @InjectView(R.id.movie_details_description)
    TextView movieDescription;

    @InjectView(R.id.ivDownload)
    ImageView downloadButton;

    @InjectView(R.id.progress_layout)
    ViewGroup downloadLayout;

    @InjectView(R.id.progress_text)
    TextView progressText;

    @InjectView(R.id.download_progress_bar)
    ProgressBar progressBar;

    @InjectView(R.id.cancel_download_button)
    ImageView cancelButton;

    @InjectView(R.id.pause_download_button)
    ImageView pauseButton;

    /**
     * Clicks are handled by these two layouts: cancelLayout opens the stop dialog, and pause
     * either pauses or resumes. pauseButton only shows the icon for the current pause state.
     */
    @InjectView(R.id.canchel)
    LinearLayout cancelLayout;

    @InjectView(R.id.pause)
    LinearLayout pause;

    @InjectView(R.id.content_shadow_layout)
    LinearLayout contentShadowFrame;

    @InjectView(R.id.root)
    RelativeLayout root;

    @InjectView(R.id.details_photo_view)
    ImageView photoFrame;


    /**
     * Created lazily by the first checkDownload and null until then, which is why the lifecycle
     * methods and downloadMovie test it before use.
     */
    private MovieDownloadHandler mDownloadHandler;
    /**
     * Null until the local lookup succeeds or the background FEATURED query returns. initFragment
     * and everything it calls dereference it, so it must be set before initFragment runs.
     */
    private Movie mMovie;
    private MovieFileLocations movieFileLocations;
    private ImageLoader imageLoader;
    /**
     * Read from the arguments in onActivityCreated and used once by the layout listener, which
     * then sets it to false.
     */
    private boolean shouldScale;
    /**
     * The root of the inflated layout, set in onCreateView and scaled by the layout listener in
     * onActivityCreated.
     */
    View view;

    /**
     * Each tracking branch fetches the instance again with the current activity before calling
     * track.
     */
    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(),
            "YOUR_MIXPANEL_TOKEN");

    /**
     * Null when the page was opened outside a collection. Otherwise it becomes "Collection <name>"
     * in the analytics "page 0" property and in the details activity's "path" extra.
     */
    private String collectionName;

    /**
     * Takes the ImageLoader singleton that initMovieDetails uses for the cover image.
     */
    public MoviePageFragment() {
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The argument keys written here are read back by getIdFromIntent, getShouldScale and
     * getCollectionFromIntent. Note that the collection name is stored under "collectionId".
     */
    public static MoviePageFragment newInstance(String movieId, boolean shouldScale, String collectionName) {
        MoviePageFragment f = new MoviePageFragment();
        Bundle args = new Bundle();
        args.putString("movieId", movieId);
        args.putBoolean("s_c", shouldScale);
        args.putString("collectionId", collectionName);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener handles only the first layout pass: it removes itself in both branches. The
        // height is known only after layout, so the pivot is set here. For a view 1000 px tall the
        // pivot sits at 1000 * PIVOT_RATIO, and the view is squashed vertically to MIN_SCALE.
        // Without the flag the scale is reset to 1.
        View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange (View v,  int left,  int top,  int right,
                                         int bottom,  int oldLeft,  int oldTop,  int oldRight,
                                         int oldBottom){
                if (shouldScale) {
                    view.setPivotY(view.getHeight() * KaruselPageTransformer.PIVOT_RATIO);
                    view.setScaleY(KaruselPageTransformer.MIN_SCALE);
                    shouldScale = false;
                    view.removeOnLayoutChangeListener(this);
                }
                else {
                    shouldScale = false;
                    view.setScaleY(1f);
                    view.removeOnLayoutChangeListener(this);
                }
            }
        };
        // The flag is assigned before the listener is attached, so the first layout pass sees the
        // value from the arguments.
        shouldScale = getShouldScale();
        view.addOnLayoutChangeListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_movie_page, container, false);
        ButterKnife.inject(this, view);

        // The collection name is resolved first so that the tracking code further down can use it.
        collectionName = getCollectionFromIntent();
        ParseQuery<Movie> query = ParseQuery.getQuery(Movie.class);
        String movieId = getIdFromIntent();
        initButtons(movieId);
        // movieId is null when the argument is missing or empty. In that case the page shows the
        // first FEATURED movie.
        if (movieId != null) {
            try {
                // get() runs synchronously against the local datastore and throws ParseException
                // when the movie is not pinned there, which sends control into the server fallback
                // below.
                mMovie = query.fromLocalDatastore().get(movieId);
                initFragment(movieId);
            } catch (ParseException e1) {
                // A fresh query is needed because the first one was switched to the local
                // datastore.
                query = ParseQuery.getQuery(Movie.class);
                query.whereEqualTo("label", "FEATURED");
                // The fallback loads the first movie labelled FEATURED instead of the requested
                // id. It pins that movie so later local lookups can find it, and calls
                // initFragment with the object id it returned.
                query.getFirstInBackground(new GetCallback<Movie>() {
                    @Override
                    public void done(Movie movie, ParseException e) {
                        // The user may have left the page before the answer came.
                        if (movie!=null && getActivity() != null) {
                            movie.pinInBackground();
                            mMovie = movie;
                            initFragment(movie.getObjectId());
                        }
                    }
                });
            }

        }
        else {
            // This query was created without fromLocalDatastore, so this request goes to the
            // server.
            query.whereEqualTo("label", "FEATURED");
            query.getFirstInBackground(new GetCallback<Movie>() {
                @Override
                public void done(Movie movie, ParseException e) {
                    if (movie!=null && getActivity() != null) {
                        movie.pinInBackground();
                        mMovie = movie;
                        initFragment(movie.getObjectId());
                    }
                }
            });
        }

        // Tapping the page needs a connection. With one, an "open" event is tracked and the
        // details activity opens. Without one, only a toast is shown.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(getActivity())) {
                    try {
                        if (collectionName==null) {
                            mixpanel = MixpanelAPI.getInstance(getActivity(),
                                    "YOUR_MIXPANEL_TOKEN");

                            JSONObject props = new JSONObject();
                            props.put("page 0", "Explorer");
                            props.put("page 1", "Details");
                            // mMovie is null until a movie loads. A tap before that throws a
                            // NullPointerException, which the catch below ignores, as
                            // openMovieDetailsActivity does.
                            props.put("movie", mMovie.getTitle());
                            mixpanel.track("open", props);
                        }
                        else {
                            mixpanel = MixpanelAPI.getInstance(getActivity(),
                                    "YOUR_MIXPANEL_TOKEN");

                            JSONObject props = new JSONObject();
                            props.put("page 0", "Collection " + collectionName);
                            props.put("page 1", "Details");
                            props.put("movie", mMovie.getTitle());
                            mixpanel.track("open", props);
                        }
                    } catch (JSONException | NullPointerException e) {
                    }
                    // This runs even when tracking failed, because that catch is empty.
                    openMovieDetailsActivity();
                }else{
                    Toast.makeText(getActivity(),"No Network Connection",Toast.LENGTH_SHORT).show();
                }

            }
        });
        return view;
    }

    /**
     * Sets the bottom padding to the navigation bar height from GeneralUtils and keeps the other
     * three paddings as they were.
     */
    private void setupNavBarMargin() {
        contentShadowFrame.setPadding(contentShadowFrame.getPaddingLeft(), contentShadowFrame.getPaddingTop(), contentShadowFrame.getPaddingRight(), (GeneralUtils.getNavigationBarSize(getActivity())).y);
    }

    //==============================================================================================
    //VIEW INITIALIZATION
    //==============================================================================================

    private void initButtons(String movieId) {
        Spannable playLabel = new SpannableString("   " + getResources().getString(R.string.movie_details_play));
        playLabel.setSpan(new ImageSpan(getActivity().getApplicationContext(), R.drawable.ic_play, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Re-enables downloadButton. setButtonDownload calls this with the download label string.
     */
    private void initDownloadButtonUI(int stringResourceID) {
        Spannable downloadLabel = new SpannableString("    " + getResources().getString(stringResourceID));
        downloadLabel.setSpan(new ImageSpan(getActivity().getApplicationContext(), R.drawable.btn_download_downloading, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        downloadButton.setEnabled(true);

    }

    /**
     * Returns false when there are no arguments or the key is absent.
     */
    private boolean getShouldScale() {
        boolean result;
        Bundle bundle = getArguments();
        if (bundle != null) {
            result = bundle.getBoolean("s_c", false);
        } else result = false;
        return result;
    }

    /**
     * An empty id string is treated the same as a missing one and returns null.
     */
    private String getIdFromIntent() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String movieId = bundle.getString("movieId");
            if (!TextUtils.isEmpty(movieId)) {
                return movieId;
            }
        }
        return null;
    }

    private String getCollectionFromIntent() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            String collectionId = bundle.getString("collectionId");
            if (!TextUtils.isEmpty(collectionId)) {
                return collectionId;
            }
        }
        return null;
    }

    /**
     * The order matters here. File locations and details come first, then any paused state, then
     * the stored-file and handler check, and finally the receiver. mMovie must already be set
     * because initMovieDetails and checkMovieExists read it.
     */
    private void initFragment(String movieId) {
        movieFileLocations = MovieContentManager.getFileLocationsById(movieId);
        initMovieDetails();
        if (movieId != null) checkPaused(movieId);
        checkMovieExists();
        // This only creates the receiver. Registration happens in onResume.
        setupReceiver();
    }

    //==============================================================================================
    //DOWNLOAD AND PAUSE HANDLING
    //==============================================================================================

    private BroadcastReceiver receiver;

    private void setupReceiver() {
        // The receiver is built once and reused on every registration.
        if (receiver==null) receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String downloadedStatus = intent.getStringExtra("AscapeDownloadStatus");
                // A missing status falls through to the progress branch below, like any status
                // other than downloaded or paused.
                if (TextUtils.isEmpty(downloadedStatus)) downloadedStatus = "movieCancelled";
                String movieId = intent.getStringExtra("movieId");
                // Broadcasts for other movies, or those that arrive before a movie has loaded, are
                // ignored.
                if (movieId == null || mMovie == null) return;
                if (movieId.equals(mMovie.getObjectId())) {
                    if (downloadedStatus.equals("movieDownloaded")) {
                        Toast.makeText(getActivity(), "Movie downloaded", Toast.LENGTH_SHORT).show();
                        downloadLayout.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setImageResource(R.drawable.btn_play__explore);
                        downloadButton.setOnClickListener(getDownloadClickListener());
                    }
                    else if (downloadedStatus.equals("moviePaused")){
                        // On pause, the page is redrawn from the pinned PausedMovie record rather
                        // than from the broadcast.
                        checkPaused(movieId);
                    }
                    else {
                        // A positive total means a download is running and its progress is shown.
                        // A total of zero or missing resets the page to the plain download button.
                        long overall = intent.getLongExtra("progressOverall", 0);
                        if (overall > 0) {
                            long done = intent.getLongExtra("progressDownloaded", 0);
                            setProgressData(done, overall);
                        } else setButtonDownload();
                    }
                }

            }
        };
    }

    /**
     * The percentage is computed in float and then truncated. For done=1 and overall=3, 0.333 *
     * 100 gives 33.3, which becomes 33. overall should be positive: the receiver checks this, but
     * doHandlerStuff only checks done.
     */
    private void setProgressData(long done, long overall) {
        String total = Formatter.formatShortFileSize(getActivity(), overall);
        int percent = (int) (((float) done / (float) overall) * 100);
        progressText.setText("Downloading..." + percent + "% (" + total + ")");
        // The bar's maximum is fixed at 100, so its progress is the percentage itself.
        progressBar.setMax(100);
        progressBar.setProgress(percent);
    }

    //==============================================================================================
    //UI INITIALIZATION
    //==============================================================================================


    private void initMovieDetails() {
        // The title font is loaded by GeneralUtils from the asset name, and the cover is loaded
        // asynchronously into photoFrame.
        movieTitle.setTypeface(GeneralUtils.getTypeface("arl.ttf", getActivity()));
        movieTitle.setText(mMovie.getTitle());
        movieDescription.setText(mMovie.getDescription());
        imageLoader.displayImage(mMovie.getCoverVerticalUrl(), photoFrame);

    }

    /**
     * When the file is already stored, the play icon replaces the progress layout. In both
     * branches checkDownload then inspects the handler.
     */
    private void checkMovieExists(){
        if (MovieContentManager.fileExists(getActivity(), mMovie.getObjectId())) {
            Logger.d("Determined file exists");
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setImageResource(R.drawable.btn_play__explore);
            downloadLayout.setVisibility(View.GONE);
            checkDownload();
        }
        else checkDownload();
    }

    /**
     * The first call creates the handler and passes a callback whose onConnected runs
     * doHandlerStuff. Later calls run doHandlerStuff straight away.
     */
    private void checkDownload() {
        final String movieId = mMovie.getObjectId();
        ConnectionCallback connectionCallback = new ConnectionCallback() {
            @Override
            public void onConnected() {
                doHandlerStuff(movieId);
            }
        };
        if (mDownloadHandler==null) mDownloadHandler = new MovieDownloadHandler(getActivity(), movieId, connectionCallback);
        else doHandlerStuff(movieId);
    }

    /**
     * Returns early once the fragment is detached, because callbacks can arrive after the user has
     * left.
     */
    private void doHandlerStuff(String movieId){
        if (getActivity()==null) return;
        Logger.d("Handler launched");
        // There are three outcomes. A running download shows pause, cancel and progress; a stored
        // file leaves the UI unchanged; anything else is resolved by checkPaused.
        if (mDownloadHandler.isMovieDownloading()) {
            // The handler's counters are keyed by the hashCode of the id string.
            int movieIntId = movieId.hashCode();
            long done = mDownloadHandler.getDone(movieIntId);
            long overall = mDownloadHandler.getOverall(movieIntId);
            setButtonPause(movieId);
            setButtonCancel(movieId);
            // The bar stays at the 0 that setButtonCancel set until some bytes have arrived.
            if (done > 0) setProgressData(done, overall);
        } else if (MovieContentManager.fileExists(getActivity(), movieId)) {
            Logger.d("Checking movie exists");
        } else checkPaused(movieId);
    }

    /**
     * This is a synchronous local query. getFirst throws when no record matches, and that
     * exception is ignored, leaving pausedMovie null.
     */
    private void checkPaused(String movieId) {
        ParseQuery<PausedMovie> query = ParseQuery.getQuery(PausedMovie.class);
        PausedMovie pausedMovie = null;
        try {
            pausedMovie = query.fromLocalDatastore().whereEqualTo("movieId", movieId).getFirst();
        } catch (ParseException ignore) {
        }
        if (pausedMovie != null) {
            // setButtonCancel resets the bar and text, so the paused text and stored percent must
            // be applied after it.
            setButtonCancel(movieId);
            progressText.setText("Paused...");
            progressBar.setProgress(pausedMovie.getProgressPercent());
            pauseButton.setImageResource(R.drawable.btn_download_downloading);
            // While paused, the pause control resumes by using the same listener as the download
            // button.
            pause.setOnClickListener(getDownloadClickListener());
        } else {
            setButtonDownload();
            setButtonPause(movieId);
        }
    }

    /**
     * Captures movieId so that the click pauses that movie's download.
     */
    private void setButtonPause(final String movieId) {
        pauseButton.setImageResource(R.drawable.button_pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePause(movieId);
            }
        });
    }

    /**
     * Asks the handler to pause, then pins a PausedMovie holding the current text and bar value,
     * which checkPaused later reads back. The pin runs synchronously, and a failure is only
     * printed.
     */
    private void handlePause(String movieId) {
        mDownloadHandler.pauseService();
        PausedMovie pausedMovie = new PausedMovie(movieId);
        pausedMovie.setProgressString(progressText.getText().toString());
        pausedMovie.setProgressPercent(progressBar.getProgress());
        try {
            pausedMovie.pin();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the progress layout and shows the download button, wired to the shared download or
     * play listener.
     */
    private void setButtonDownload() {
        initDownloadButtonUI(R.string.movie_details_download);
        downloadLayout.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setOnClickListener(getDownloadClickListener());
    }

    private View.OnClickListener getDownloadClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without Wi-Fi, the user is asked to confirm before any download; a movie that
                // is already stored plays without asking.
                if (!(ConnectivityUtils.isConnectedWifi(getActivity()))
                        && !MovieContentManager.fileExists(getActivity(), mMovie.getObjectId())) {
                    // Without Wi-Fi, the download starts only if the user confirms it in this
                    // dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getActivity().getString(R.string.dialog_no_wifi_msg));

                    builder.setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            downloadMovie(mMovie.getObjectId());
                        }
                    });

                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
                else if (MovieContentManager.fileExists(getActivity(), mMovie.getObjectId())) {
                    try {
                        if (collectionName==null) {
                            mixpanel = MixpanelAPI.getInstance(getActivity(),
                                    "YOUR_MIXPANEL_TOKEN");

                            JSONObject props = new JSONObject();
                            props.put("page 0", "Explorer");
                            props.put("movie", mMovie.getTitle());
                            mixpanel.track("play", props);
                        }
                        else {
                            mixpanel = MixpanelAPI.getInstance(getActivity(),
                                    "YOUR_MIXPANEL_TOKEN");

                            JSONObject props = new JSONObject();
                            props.put("page 0", "Collection " + collectionName);
                            props.put("movie", mMovie.getTitle());
                            mixpanel.track("play", props);
                        }
                    } catch (JSONException e) {
                    }
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    // If getFileLocationsById returns null, the NullPointerException is caught and
                    // nothing is started.
                    try {
                        movieFileLocations = MovieContentManager.getFileLocationsById(mMovie.getObjectId());
                        String videoPath = movieFileLocations.getVideoPath();
                        intent.putExtra("moviePath", videoPath);

                        intent.putExtra("name", mMovie.getTitle());

                        String scenePath = movieFileLocations.getScenePath();
                        intent.putExtra("scenePath", scenePath);

                        // The audio path list is added only when it exists, and it must be an
                        // ArrayList for this cast to succeed.
                        if (movieFileLocations.getAudioPaths() != null)
                            intent.putStringArrayListExtra("audioPaths", (ArrayList<String>) movieFileLocations.getAudioPaths());

                        startActivity(intent);
                    } catch (NullPointerException ignore) {
                    }
                }
                else {
                    // When the movie is not stored and Wi-Fi is on, the download starts only if a
                    // connection is reported.
                    if (ConnectivityUtils.isConnected(getActivity())) downloadMovie(mMovie.getObjectId());
                    else Toast.makeText(getActivity(),"No Network Connection",Toast.LENGTH_SHORT).show();
                }
            }
        };
    }


    /**
     * Switches the page to the progress layout with a zeroed bar and the default text. Cancelling
     * is confirmed in a dialog before the handler's cancelService is called.
     */
    private void setButtonCancel(final String movieId) {
        downloadButton.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText(getString(R.string.default_progress_text));

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                builder.setMessage(getActivity().getString(R.string.dialog_stop_download_msg));

                builder.setPositiveButton("STOP", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Logger.d("Cancelling download from fragment");
                        mDownloadHandler.cancelService();
                    }
                });

                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });
    }

    /**
     * While the handler still reports a cancelled download, no new download starts: the user only
     * sees a wait or no-connection message.
     */
    private void downloadMovie(String movieId) {
        if (mDownloadHandler != null && mDownloadHandler.isMovieCancelled()) {
            Logger.d("Movie was cancelled and still not cleared");
            if (!ConnectivityUtils.isConnected(getActivity())) {
                showSlowDownNotif("No internet connection");
            }
            else showSlowDownNotif(getString(R.string.details_download_wait));
        } else {
            try {
                if (collectionName==null) {
                    mixpanel = MixpanelAPI.getInstance(getActivity(),
                            "YOUR_MIXPANEL_TOKEN");

                    JSONObject props = new JSONObject();
                    props.put("page 0", "Explorer");
                    props.put("movie", mMovie.getTitle());
                    mixpanel.track("download", props);
                }
                else {
                    mixpanel = MixpanelAPI.getInstance(getActivity(),
                            "YOUR_MIXPANEL_TOKEN");

                    JSONObject props = new JSONObject();
                    props.put("page 0", "Collection " + collectionName);
                    props.put("movie", mMovie.getTitle());
                    mixpanel.track("download", props);

                }
            } catch (JSONException | NullPointerException e) {
            }
            // Runs before the service is started for this id.
            DownloadService.removeFromPaused(movieId);
            Intent mServiceIntent = new Intent(getActivity(), DownloadService.class);
            mServiceIntent.putExtra("movieId", movieId);
            // The service receives only the movie id. Progress then comes back through the
            // "AscapeResult" broadcasts.
            getActivity().startService(mServiceIntent);
            // setButtonCancel runs first because it resets the progress layout, and setButtonPause
            // then wires the pause control.
            setButtonCancel(movieId);
            setButtonPause(movieId);
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must dismiss it with OK.
     */
    private void showSlowDownNotif(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    //==============================================================================================
    //FRAGMENT LIFECYCLE
    //==============================================================================================

    @Override
    public void onStart() {
        super.onStart();
        // mMovie may still be loading at this point, and in that case the download icon is shown.
        if (mMovie != null && MovieContentManager.fileExists(getActivity(), mMovie.getObjectId())) {
            downloadButton.setImageResource(R.drawable.btn_play__explore);
        } else {
            downloadButton.setImageResource(R.drawable.btn_download_explore);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created here as well, so registration works even if the movie has not
        // loaded yet.
        setupReceiver();
        // the movie may still be loading in the background
        if (mMovie != null) checkMovieExists();
        LocalBroadcastManager.getInstance(getActivity()).
                registerReceiver(receiver, new IntentFilter("AscapeResult"));
        // The handler's onStart and onStop are paired with this method and onPause.
        if (mDownloadHandler!=null) mDownloadHandler.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver from onResume, so no updates reach the page while it is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver((receiver));
        if (mDownloadHandler!=null) mDownloadHandler.onStop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The AscapeInterface callbacks below have no behaviour in this fragment.
     */
    @Override
    public void onTap() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void feedReset() {

    }

    @Override
    public void feedVideo(JsVideo jsVideo) {

    }

    @Override
    public void status(String s) {

    }

    //==============================================================================================
    //INTENT HANDLING
    //==============================================================================================

    private void openMovieDetailsActivity() {
        // If mMovie is still null or the fragment is detached, the NullPointerException is caught
        // and no activity opens.
        try {
            Intent intent = new Intent(getActivity(), DetailsContainerActivity.class);
            intent.putExtra("movieId", mMovie.getObjectId());
            if (collectionName!=null) {
                intent.putExtra("path", "Collection " + collectionName);
            }
            else intent.putExtra("path", "Explorer");
            getActivity().startActivity(intent);
        } catch (NullPointerException ignore) {
        }
    }

}
