/*
 * Shows one movie's details and drives its download, pause, cancel, play and delete controls.
 * onCreateView binds the views and puts a panorama player inside photoFrame. It then loads the
 * movie by id, first from the local Parse datastore and then from the server, or loads the movie
 * labelled FEATURED when no id is given. initFragment then fills in the text, picks the button
 * state from the file, paused-record and download-handler state, and shows the preview photo.
 * Progress arrives as local "AscapeResult" broadcasts, which the receiver (registered from
 * onResume to onPause) turns into layout changes among three states: download button, progress
 * with pause/cancel, and play with delete.
 */
package to.jumps.ascape.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.quavinex.ascapeplayer.AscapeInterface;
import com.quavinex.ascapeplayer.AscapePlayer;
import com.quavinex.ascapeplayer.JsVideo;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.orhanobut.logger.Logger;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.MainActivity;
import to.jumps.ascape.activites.PlayerActivity;
import to.jumps.ascape.activites.TabActivity;
import to.jumps.ascape.callback.ConnectionCallback;
import to.jumps.ascape.callback.ProgressShowListener;
import to.jumps.ascape.handler.MovieDownloadHandler;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.model.PausedMovie;
import to.jumps.ascape.service.DownloadService;
import to.jumps.ascape.utils.ConnectivityUtils;
import to.jumps.ascape.utils.GeneralUtils;
import to.jumps.ascape.utils.SharingUtils;

/**
 * The player callbacks and the progress-listener methods below have empty bodies, so those events
 * change nothing on this screen.
 */
public class MovieDetailsFragment extends Fragment implements AscapeInterface, ProgressShowListener {

    private static final String TAG = MovieDetailsFragment.class.getSimpleName();

    @InjectView(R.id.movie_details_title)
    TextView movieTitle;
    @InjectView(R.id.movie_details_author)
    TextView movieAuthor;
    @InjectView(R.id.movie_details_description)
    TextView movieDescription;
    @InjectView(R.id.movie_download_button)
    Button downloadButton;
    @InjectView(R.id.progress_layout)
    ViewGroup downloadLayout;
    @InjectView(R.id.play_layout)
    ViewGroup playLayout;
    @InjectView(R.id.progress_text)
    TextView progressText;
    @InjectView(R.id.download_progress_bar)
    ProgressBar progressBar;
    @InjectView(R.id.cancel_download_button)
    ImageView cancelButton;
    @InjectView(R.id.pause_download_button)
    ImageView pauseButton;
    @InjectView(R.id.movie_play_button)
    Button playButton;
    @InjectView(R.id.movie_delete_button)
    ImageButton deleteButton;

    @InjectView(R.id.content_shadow_layout)
    ViewGroup contentShadowFrame;

    @InjectView(R.id.details_photo_view)
    FrameLayout photoFrame;

    /**
     * Built lazily by setupReceiver and kept for the fragment's life, so onPause unregisters the
     * very instance that onResume registered.
     */
    private BroadcastReceiver receiver;
    private Movie mMovie;
    /**
     * File paths for mMovie's downloaded content. setButtonPlay refreshes them, and the play and
     * delete handlers read them.
     */
    private MovieFileLocations movieFileLocations;
    /**
     * Created on the first checkDownload. Its connection callback is what first runs
     * doHandlerStuff, and later checks call doHandlerStuff directly.
     */
    private MovieDownloadHandler mDownloadHandler;

    private AscapePlayer player;

    MixpanelAPI mixpanel = MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");
    /**
     * Filled from the arguments by getIdFromIntent and sent as "page 0" with every tracked event.
     */
    private String path;

    /**
     * Both values travel in the arguments bundle, so they are still there if the fragment is
     * re-created. A null or empty movieId makes the fragment show the featured movie instead.
     */
    public static MovieDetailsFragment newInstance(String movieId, String path) {
        MovieDetailsFragment f = new MovieDetailsFragment();
        Bundle args = new Bundle();
        args.putString("movieId", movieId);
        args.putString("path", path);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_movie_details, container, false);

        // Must come before initButtons and the photoFrame use below, because both read injected
        // fields.
        ButterKnife.inject(this, view);

        Logger.d("MovieDetailsOnCreateFired");
        ParseQuery<Movie> query = ParseQuery.getQuery(Movie.class);
        // Also sets path as a side effect, and returns null for a missing or empty id.
        String movieId = getIdFromIntent();

        initButtons(movieId);

        // A view made again for the same fragment replaces the old view's player.
        if (player != null) {
            player.destroy();
        }
        player = new AscapePlayer(this, false, false);
        player.setFOV(90f);
        // The player's view is hosted in photoFrame. onDestroy removes it before destroying the
        // player.
        photoFrame.addView(player.getView());

        if (movieId != null) {
            try {
                // Blocking read from the local datastore. A movie that isn't pinned there makes
                // get throw ParseException, which sends control to the server lookup below.
                mMovie = query.fromLocalDatastore().get(movieId);

                // On this path the fragment is filled in synchronously, before the view is
                // returned.
                initFragment(movieId);
            } catch (ParseException e) {
                // A fresh query: the one above was made local by fromLocalDatastore().
                ParseQuery.getQuery(Movie.class).getInBackground(movieId, new GetCallback<Movie>() {
                    @Override
                    public void done(Movie object, ParseException e) {
                        // The user may have left the screen before the answer came.
                        if (getActivity() == null) {
                            return;
                        }
                        if (e != null && object == null) { //bad id was sent
                            // An unknown id sends the user to the main screen and closes the
                            // current activity.
                            getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
                            getActivity().finish();
                        }
                        else {
                            // Pinned like the featured movie: the download service reads it locally.
                            object.pinInBackground();
                            mMovie = object;

                            initFragment(movieId);
                        }
                    }
                });
            }
        } else { /** Shows featured movie if there is no ID */

            // Reuses the same query with a filter. getFirst returns a single match, and no sort
            // order is set.
            query.whereEqualTo("label", "FEATURED");

            query.getFirstInBackground(new GetCallback<Movie>() {
                @Override
                public void done(Movie movie, ParseException e) {
                    if (getActivity() == null) {
                        return;
                    }
                    // If no featured movie is found or the fetch fails, movie is null and nothing
                    // is filled in.
                    if (movie != null) {
                        movie.pinInBackground();

                        mMovie = movie;
                        if (mMovie != null) {
                            initFragment(movie.getObjectId());
                        }
                        else {
                            Intent intent = new Intent(getActivity(), TabActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    }
                }
            });
        }
        return view;
    }

    private void setupNavBarMargin() {
        // Keeps the left, top and right padding as they are and sets the bottom padding to the
        // navigation bar's height, so content isn't drawn under the bar.
        contentShadowFrame.setPadding(contentShadowFrame.getPaddingLeft(),
                                      contentShadowFrame.getPaddingTop(),
                                      contentShadowFrame.getPaddingRight(),
                                      GeneralUtils.getNavigationBarSize(getActivity()).y);
    }

    private void initButtons(String movieId) {
        // The leading spaces give the span something to replace. The ImageSpan covers index 0 to
        // 1, so the first space is drawn as the play icon and the other two separate the icon from
        // the label.
        Spannable playLabel = new SpannableString("   "
                + getResources().getString(R.string.movie_details_play));
        playLabel.setSpan(new ImageSpan(getActivity().getApplicationContext(),
                R.drawable.ic_play, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        playButton.setText(playLabel);
    }

    private void initDownloadButtonUI(int stringResourceID) {
        // Same technique as the play label: index 0 becomes the download icon, aligned to the
        // bottom, and the three remaining spaces pad it from the text.
        Spannable downloadLabel = new SpannableString("    "
                + getResources().getString(stringResourceID));
        downloadLabel.setSpan(new ImageSpan(getActivity().getApplicationContext(), R.drawable.btn_download_downloading, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        downloadButton.setText(downloadLabel);
    }

    /**
     *
     * @return Null or an ID for the movie details
     */
    private String getIdFromIntent() {
        // Reads both arguments. path is stored even when the id turns out to be absent.
        Bundle bundle = getArguments();

        if (bundle != null) {
            String movieId = bundle.getString("movieId");
            path = bundle.getString("path");

            // Null and empty ids both return null, which makes onCreateView load the featured
            // movie.
            if (!TextUtils.isEmpty(movieId)) {
                return movieId;
            }
        }
        return null;
    }

    private void initFragment(String movieId) {
        // Looked up first so that later button setup, and the play handler, have file paths to
        // use.
        movieFileLocations = MovieContentManager.getFileLocationsById(movieId);

        initMovieDetails();

        /** Check if the movie is paused */
        if (movieId != null) {
            checkPaused(movieId);
        }

        // Runs after checkPaused, so when the file is on disk it replaces the paused or download
        // layout with the play layout. The download handler check inside it can then override that
        // again.
        checkMovieExists();

        // Creates the receiver only if onResume hasn't already. Registration itself happens in
        // onResume.
        setupReceiver();
        setupPlayer();

    }

    private void setupPlayer() {
        String movieVrPhotoUrl = mMovie.getVrPreviewUrl();
        // Only a non-null, syntactically valid URL is shown. Otherwise the player area stays
        // without a photo.
        if (movieVrPhotoUrl != null && URLUtil.isValidUrl(movieVrPhotoUrl)) {
            player.showPhoto(movieVrPhotoUrl);
        }
    }


    private void setupReceiver() {
        // Only one receiver is ever built, so that the unregister call in onPause matches the
        // earlier register call.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String downloadedStatus = intent.getStringExtra(
                            "AscapeDownloadStatus");

                    // A missing status is handled like a cancellation. It falls to the last branch
                    // below, where progressOverall decides what to show.
                    if (TextUtils.isEmpty(downloadedStatus)) {
                        downloadedStatus = "movieCancelled";
                    }
                    String movieId = intent.getStringExtra("movieId");

                    // Ignores broadcasts for other movies, and any that arrive before mMovie is
                    // loaded.
                    if (movieId != null && mMovie != null &&
                            movieId.equals(mMovie.getObjectId())) {
                        if (downloadedStatus.equals("movieDownloaded")) {
                            Toast.makeText(getActivity(), "Movie downloaded",
                                    Toast.LENGTH_SHORT).show();

                            setButtonPlay();
                        } else if (downloadedStatus.equals("moviePaused")) {
                            checkPaused(movieId);
                        } else {
                            // Any other status: a positive total means a download is under way and
                            // updates the progress; a zero or missing total resets the screen to
                            // the download button.
                            long overall =
                                    intent.getLongExtra("progressOverall", 0);
                            if (overall > 0) {
                                long done = intent.getLongExtra("progressDownloaded", 0);
                                setProgressData(done, overall);
                            } else {
                                setButtonDownload();
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * The float cast keeps integer division from giving 0 until the download completes. For
     * example, done 25,000,000 and overall 100,000,000 give 0.25 × 100 = 25, shown as
     * "Downloading...25% (" plus the formatted short size of the total and ")". Percent is
     * truncated, not rounded, and the bar always uses a 0–100 scale.
     */
    private void setProgressData(long done, long overall) {
        String total = Formatter.formatShortFileSize(getActivity(), overall);

        int percent = (int) ((done / (float) overall) * 100);

        progressText.setText("Downloading..." + percent + "% ("
                + total + ")");

        progressBar.setMax(100);
        progressBar.setProgress(percent);
    }

    /**
     * Title and author use the same typeface. The author text is prefixed with "by ".
     */
    private void initMovieDetails() {
        movieTitle.setTypeface(GeneralUtils.getTypeface("arl.ttf", getActivity()));
        movieTitle.setText(mMovie.getTitle());

        movieDescription.setText(mMovie.getDescription());

        movieAuthor.setTypeface(GeneralUtils.getTypeface("arl.ttf", getActivity()));
        movieAuthor.setText("by " + mMovie.getAuthor());
    }

    private void checkMovieExists() {
        // Both branches end in checkDownload. When the file exists, the play layout is shown
        // first, and the handler check may then switch it to the progress layout.
        if (MovieContentManager.fileExists(getActivity(), mMovie.getObjectId())) {
            Logger.d("Determined file exists");
            setButtonPlay();
            checkDownload();
        } else {
            checkDownload();
        }
    }

    /**
     * On the first call the handler is only created, and its state is read later when the
     * connection callback fires. After that, each call reads the handler's state immediately.
     */
    private void checkDownload() {
        final String movieId = mMovie.getObjectId();

        ConnectionCallback connectionCallback = new ConnectionCallback() {
            @Override
            public void onConnected() {
                doHandlerStuff(movieId);
            }
        };

        if (mDownloadHandler == null) {
            mDownloadHandler = new MovieDownloadHandler(getActivity(), movieId, connectionCallback);
        } else {
            doHandlerStuff(movieId);
        }

    }

    private void doHandlerStuff(String movieId) {
        // The connection callback can arrive after the fragment is detached, when getActivity() is
        // null.
        if (getActivity() != null) { //avoid crashes
            Logger.d("Handler launched");
            if (mDownloadHandler.isMovieDownloading()) {

                // The handler's progress figures are looked up by the String hash of the id, not
                // by the id itself.
                int movieIntId = movieId.hashCode();
                long done = mDownloadHandler.getDone(movieIntId);
                long overall = mDownloadHandler.getOverall(movieIntId);

                // setButtonCancel resets the bar to 0 and restores the default text. So when done
                // is 0, the reset values stay until a broadcast brings real progress.
                setButtonPause(movieId);
                setButtonCancel(movieId);
                if (done > 0) {
                    setProgressData(done, overall);
                }
            } else if (MovieContentManager.fileExists(getActivity(), movieId)) {
                Logger.d("Checking movie exists");

                setButtonPlay();
            } else {
                // Neither downloading nor on disk: a pinned paused record decides between the
                // paused layout and the download button.
                checkPaused(movieId);
            }

        }
    }

    /**
     * Blocking local query. When no record exists, getFirst throws, the exception is swallowed,
     * and pausedMovie stays null.
     */
    private void checkPaused(final String movieId) {
        ParseQuery<PausedMovie> query = ParseQuery.getQuery(PausedMovie.class);
        PausedMovie pausedMovie = null;
        try {
            pausedMovie = query.fromLocalDatastore()
                    .whereEqualTo("movieId", movieId).getFirst();
        } catch (ParseException e) {
        }

        if (pausedMovie != null) {
            // setButtonCancel resets the text and bar, so the paused text and saved percent must
            // be set after it.
            setButtonCancel(movieId);
            progressText.setText("Paused...");

            progressBar.setProgress(pausedMovie.getProgressPercent());

            // While paused, the pause button becomes a resume control. It reuses the download
            // click listener, so resuming goes through downloadMovie again.
            pauseButton.setImageResource(R.drawable.btn_download_downloading);
            pauseButton.setOnClickListener(getDownloadClickListener());
        } else {
            // The pause button is prepared here for a download started later. The progress layout
            // stays hidden until then.
            setButtonDownload();
            setButtonPause(movieId);
        }
    }

    /**
     * Pausing needs a network connection. Offline, the user only sees a toast and the download
     * keeps its current state.
     */
    private void setButtonPause(final String movieId) {
        pauseButton.setImageResource(R.drawable.button_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(getActivity())) {
                    handlePause(movieId);
                } else {
                    Toast.makeText(getActivity(), "No Network Connection",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops the service and then pins a PausedMovie with the text and percent currently on screen,
     * so that checkPaused can later restore them. pin is a blocking write on the calling thread,
     * and a failure is only printed.
     */
    private void handlePause(final String movieId) {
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
     * Hides both the progress and play layouts, so the download button is the only control shown.
     */
    private void setButtonDownload() {
        initDownloadButtonUI(R.string.movie_details_download);

        downloadLayout.setVisibility(View.GONE);
        playLayout.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);

        downloadButton.setOnClickListener(getDownloadClickListener());
    }

    private View.OnClickListener getDownloadClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Off Wi-Fi the user is asked first, and the dialog's DOWNLOAD button starts the
                // download without a further connectivity check. On Wi-Fi, isConnected is still
                // checked before starting.
                if (!ConnectivityUtils.isConnectedWifi(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                            R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(getActivity().getString(R.string.dialog_no_wifi_msg));
                    builder.setPositiveButton("DOWNLOAD", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            downloadMovie(mMovie.getObjectId());
                        }

                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                } else {
                    if (ConnectivityUtils.isConnected(getActivity())) {

                        downloadMovie(mMovie.getObjectId());
                    } else {
                        Toast.makeText(getActivity(), "No Network Connection",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
    }


    private void setButtonPlay() {
        // Reloads the paths because the download may have finished after initFragment's lookup.
        // The play and delete handlers use this fresh object.
        movieFileLocations = MovieContentManager.getFileLocationsById(mMovie.getObjectId());

        setButtonDelete(movieFileLocations);

        downloadLayout.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        playLayout.setVisibility(View.VISIBLE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Every tracked event carries the source page, this page and the movie title.
                    // A JSON error skips only the tracking, not the playback.
                    mixpanel =  MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");

                    JSONObject props = new JSONObject();
                    props.put("page 0",path);
                    props.put("page 1","Details");
                    props.put("movie",mMovie.getTitle());
                    mixpanel.track("play", props);
                } catch (JSONException e) {
                }

                Intent intent = new Intent(getActivity(), PlayerActivity.class);

                String videoPath = movieFileLocations.getVideoPath();

                intent.putExtra("moviePath", videoPath);

                intent.putExtra("name", mMovie.getTitle());

                String scenePath = movieFileLocations.getScenePath();
                intent.putExtra("scenePath", scenePath);

                // The audio-path extra is added only when a list exists, and the cast requires
                // that list to be an ArrayList.
                if (movieFileLocations.getAudioPaths() != null)
                    intent.putStringArrayListExtra("audioPaths",
                            (ArrayList<String>) movieFileLocations.getAudioPaths());

                startActivity(intent);
            }
        });
    }

    private void setButtonDelete(final MovieFileLocations movieFileLocations) {
        // The delete button acts only after confirmation, and it deletes the file locations that
        // were captured when the play layout was set up.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.AppCompatAlertDialogStyle);
                builder.setMessage(getActivity().getString(R.string.dialog_delete_msg));
                builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("movieId", mMovie.getObjectId());
                        // Hands the deleted id to the hosting activity as its result, which is
                        // delivered when that activity finishes.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        try {
                            mixpanel =  MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");

                            JSONObject props = new JSONObject();
                            props.put("page 0",path);
                            props.put("page 1","Details");
                            props.put("movie",mMovie.getTitle());
                            mixpanel.track("delete", props);
                        } catch (JSONException e) {
                        }

                        MovieContentManager.removeFromDevice(getActivity(), movieFileLocations);
                        // Re-reads the handler and disk state after the files are removed. With
                        // nothing downloading and no file present, this ends in checkPaused.
                        checkDownload();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

    }

    /**
     * Shows the progress layout with its progress reset to zero. The cancel button asks for
     * confirmation before stopping the service.
     */
    private void setButtonCancel(final String movieId) {
        downloadButton.setVisibility(View.GONE);
        playLayout.setVisibility(View.GONE);
        downloadLayout.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        progressText.setText(getString(R.string.default_progress_text));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                        R.style.AppCompatAlertDialogStyle);
                builder.setMessage(getActivity().getString(R.string.dialog_stop_download_msg));
                builder.setPositiveButton("STOP", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger.d("Cancelling download from fragment");

                        mDownloadHandler.cancelService();
                    }
                });
                builder.setNegativeButton("Cancel", null);
                builder.show();
            }
        });

    }

    private boolean isPaused(String movieId) {
        // Counts pinned PausedMovie records for the id. A query error counts as not paused.
        ParseQuery<PausedMovie> query = ParseQuery.getQuery(PausedMovie.class);
        int count = 0;
        try {
            count = query.fromLocalDatastore().whereEqualTo("movieId", movieId).count();
        } catch (ParseException e) {
        }
        return count > 0;
    }

    private void downloadMovie(String movieId) {
        // A cancellation the handler hasn't cleared yet blocks a new start. The user instead sees
        // a no-connection or please-wait dialog.
        if (mDownloadHandler != null && mDownloadHandler.isMovieCancelled()) {
            Logger.d("Movie was cancelled and still not cleared");
            if (!ConnectivityUtils.isConnected(getActivity())) {
                showSlowDownNotif("No internet connection");
            } else {
                showSlowDownNotif(getString(R.string.details_download_wait));
            }
        } else {

            try {
                mixpanel =  MixpanelAPI.getInstance(getActivity(), "YOUR_MIXPANEL_TOKEN");

                JSONObject props = new JSONObject();
                props.put("page 0",path);
                props.put("page 1","Details");
                props.put("movie",mMovie.getTitle());
                mixpanel.track("download", props);
            } catch (JSONException e) {
            }


            // Clears any paused record first, so that checkPaused doesn't show the new download as
            // paused.
            DownloadService.removeFromPaused(movieId);

            final Intent mServiceIntent = new Intent(getActivity(), DownloadService.class);

            mServiceIntent.putExtra("movieId", movieId);

            // The service receives only the id. Its progress and results come back through the
            // receiver.
            getActivity().startService(mServiceIntent);

            // Cancel setup comes first because it shows the progress layout and resets it. Pause
            // setup then puts the pause icon and handler on the pause button.
            setButtonCancel(movieId);
            setButtonPause(movieId);
        }
    }

    /**
     * Not cancelable, so the dialog closes only through OK, whose handler does nothing beyond
     * closing it.
     */
    private void showSlowDownNotif(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}

        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (player != null) {
            player.resume();
        }

        // Makes sure a receiver exists before registering it, because initFragment may not have
        // run yet on the asynchronous load paths.
        setupReceiver();

        // Uses the local broadcast manager, so only broadcasts sent through it inside the app
        // reach the receiver. The matching unregister is in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("AscapeResult"));

        // The handler's onStart and onStop are paired with resume and pause, so its connection is
        // held only while the screen is in front.
        if (mDownloadHandler != null) {
            mDownloadHandler.onStart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (player != null) {
            player.pause();
        }

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        if (mDownloadHandler != null) {
            mDownloadHandler.onStop();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Detaches the player view before destroying the player, and clears the field so a later
        // onCreateView builds a new player instead of destroying this one again.
        if (player != null) {
            photoFrame.removeView(player.getView());
            player.destroy();
            player = null;
        }

        super.onDestroy();
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void feedReset() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onTap() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void feedVideo(JsVideo jsVideo) {

    }

    @Override
    public void status(String s) {

    }

    /**
     * Passes the loaded movie and this fragment to the share dialog. mMovie stays null until one
     * of the load paths completes.
     */
    public void share() {
        SharingUtils.openShareDialog(getActivity(), mMovie, this);
    }

}
