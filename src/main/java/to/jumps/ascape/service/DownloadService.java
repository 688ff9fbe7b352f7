/*
 * Downloads a movie's video, optional scene file and audio tracks into a per-movie folder, one
 * movie at a time on the IntentService worker thread. onStartCommand marks the movie as
 * downloading before the intent is queued. onHandleIntent then looks the movie up in the Parse
 * local datastore, checks free space against the summed Content-Length values, fetches each file
 * with resume support, pins a MovieFileLocations record and reports the result. Bound clients
 * reach the instance through LocalBinder and call cancelDownload or pauseDownload, which mark the
 * id in shared sets that the worker polls between reads and between files. Progress goes out as a
 * notification per movie, keyed by the hash of its id, and as LocalBroadcastManager intents with
 * action AscapeResult.
 */
package to.jumps.ascape.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import to.jumps.ascape.R;
import to.jumps.ascape.activites.MainActivity;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.Movie;
import to.jumps.ascape.model.MovieFileLocations;
import to.jumps.ascape.model.MovieLocalPosition;
import to.jumps.ascape.model.PausedMovie;
import to.jumps.ascape.utils.AppManager;
import to.jumps.ascape.utils.FileUtils;

public class DownloadService extends IntentService {
    /**
     * These ids are fixed, so a later success or error notice replaces an earlier one of the same
     * kind, whatever the movie.
     */
    public static final int SUCCESS_ID = 202;
    public static final int ERROR_ID = 303;
    private final IBinder myBinder = new LocalBinder();
    private NotificationManager mNotificationManager;
    /**
     * Ids whose download must stop. pauseDownload also adds here, so a pause halts the worker the
     * same way a cancel does.
     */
    private Set<String> mCancelIds;
    /**
     * Ids that are queued or in progress; filled in onStartCommand and emptied on finish, cancel,
     * pause or failure.
     */
    private Set<String> mDownloadIds;
    /**
     * Ids stopped by a pause, whose partial files handleCancel keeps for a later resume.
     */
    private Set<String> mPauseIds;
    /**
     * Keyed by getMovieIntId of the movie id, with one entry covering all files of a movie. No
     * entry is removed in this class, so the getters keep returning the last values after a
     * download ends.
     */
    private Map<Integer, Progress> progressMap;
    /**
     * Both are set per intent by onHandleIntent and read by handleCancel, downloadFile and the
     * catch block, so they only describe the current job.
     */
    private Movie movie;
    private String movieId;
    /**
     * Acquired anew for each intent and released on the return paths of onHandleIntent, either
     * directly or through handleCancel.
     */
    PowerManager.WakeLock wakelock;
    private LocalBroadcastManager broadcaster;

    /**
     * Totals for a whole movie: size is the sum of all files' remote sizes, downloaded grows with
     * each chunk and each resumed offset, and percent is the last value shown in the notification.
     */
    public class Progress {
        public long size, downloaded;
        public int percent;
        public NotificationCompat.Builder notification;

        /**
         * Returns a fraction from 0 to 1, and 0 while size is 0 instead of dividing. Example: 50
         * MB of 200 MB gives 0.25.
         */
        public float getProgress() {
            if (size == 0)
                return 0;
            return (float) downloaded / (float) size;
        }
    }

    /**
     * Returned from onBind, so a bound client calls cancelDownload, pauseDownload and the progress
     * getters on this same instance.
     */
    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    /**
     * setIntentRedelivery(true) makes the system redeliver the last intent if the process dies
     * mid-download; with the Range resume in downloadFile, the files then continue where they
     * stopped.
     */
    public DownloadService() {
        super("DownloadContentService");
        // Bound clients and the worker thread both use these, hence the synchronized wrappers.
        mCancelIds = Collections.synchronizedSet(new HashSet<String>());
        mDownloadIds = Collections.synchronizedSet(new HashSet<String>());
        mPauseIds = Collections.synchronizedSet(new HashSet<String>());
        progressMap = Collections.synchronizedMap(new HashMap<Integer, Progress>());
        setIntentRedelivery(true);
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Clears notifications left over from an earlier instance of the service, such as a stale
        // progress bar.
        mNotificationManager.cancelAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Posts the ongoing progress notification under the movie's hash id and returns the builder,
     * which addProgress later updates and reposts under that same id. Being ongoing, it cannot be
     * swiped away; cancelNotification removes it.
     */
    private NotificationCompat.Builder buildNotification(Movie movie) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        builder.setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(intent)
                .setContentTitle(movie.getTitle())
                .setContentText(getString(R.string.notification_download_text))
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        int idHash = getMovieIntId(movie.getObjectId());
        mNotificationManager.notify(idHash, builder.build());
        Logger.d("Notification should be visible now");

        return builder;
    }

    /**
     * Uses SUCCESS_ID rather than the per-movie id, so the caller must cancel the progress
     * notification itself.
     */
    private void showSuccessNotification(Movie movie) {
        Logger.d("Success notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(movie.getTitle())
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText("Movie successfully downloaded")
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mNotificationManager.notify(SUCCESS_ID, builder.build());
    }

    private void showErrorNotification(Movie movie, String message) {
        Logger.d("Error notification");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // The movie is null when its lookup failed.
        builder.setContentTitle(movie != null ? movie.getTitle() : getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notif)
                .setContentText(message)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory("err");

        mNotificationManager.notify(ERROR_ID, builder.build());
    }

    /**
     * Gives the notification id and progressMap key for a movie; the same id always yields the
     * same value, so cancelDownload can remove a notification from the id alone.
     */
    private int getMovieIntId(String movieId) {
        return movieId.hashCode();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Logger.d("onHandleStarted");
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AscapeDownload");
            wakelock.acquire();

            movieId = intent.getStringExtra("movieId");
            AppManager.getInstance().setCurrentlyDownloadingMovieId(movieId);
            // A cancel that arrived while this intent waited in the queue stops it before any
            // network work.
            if (isCanceled(movieId)) {
                handleCancel();
                Logger.d("cancel first instance, movieId=" + movieId);
                return;
            }

            // Cleared first, so a failed lookup leaves no earlier intent's movie behind.
            movie = null;
            ParseQuery<Movie> query = ParseQuery.getQuery(Movie.class);
            // get throws a ParseException when the movie is not stored locally; the catch block
            // then reports with a null movie.
            movie = query.fromLocalDatastore().get(movieId);
            ArrayList<String> urlLinks = new ArrayList<>();
            String videoUrl = movie.getVideoUrl();
            // The video comes first, then the scene, then the audio tracks; files download in this
            // order, and progress sums across all of them.
            urlLinks.add(videoUrl);

            String sceneUrl = movie.getSceneUrl();
            if (sceneUrl != null && sceneUrl.length() > 0) {
                urlLinks.add(sceneUrl);
            }

            List<String> audioTracks = movie.getAudioTracks();
            if (audioTracks != null) {
                urlLinks.addAll(movie.getAudioTracks());
            }

            // Shown before the storage and space checks, so those early exits remove it again
            // through finishDownload.
            NotificationCompat.Builder builder = buildNotification(movie);
            String folderPath = FileUtils.getDocPath(this);
            // A null documents path takes the else branch and is reported as unmounted storage.
            if (folderPath != null) {
                File movieDirectory = new File(folderPath + File.separator + movieId);
                if (!movieDirectory.exists()) {
                    movieDirectory.mkdirs();
                }
                String movieDirectoryPath = movieDirectory.getAbsolutePath();

                String fileUrl, filePath;
                Progress progress = new Progress();
                long remoteFileSize, overallSize = 0;

                // This first pass only measures: each file's Content-Length is fetched and summed,
                // so free space is checked before anything is written. Example: a 700 MB video, a
                // 5 MB scene and two 20 MB tracks need 745 MB.
                for (String urlLink : urlLinks) {
                    if (isCanceled(movieId)) {
                        handleCancel();
                        return;
                    }
                    remoteFileSize = getRemoteSize(urlLink);
                    overallSize += remoteFileSize;
                }

                Logger.d(String.valueOf(overallSize));
                long usableLocalSize = movieDirectory.getUsableSpace();
                Logger.d("Usable space = " + usableLocalSize);
                String errorMessage = "Not enough space on external storage";
                if (usableLocalSize < overallSize) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                    Logger.e("Not enough space, usable=" + usableLocalSize + " overall=" + overallSize);
                    finishDownload(movie.getObjectId());
                    showErrorNotification(movie, errorMessage);
                    wakelock.release();
                    return;
                }

                // The Progress is registered only after the space check, so the getters return 0
                // until then.
                int idHash = getMovieIntId(movie.getObjectId());
                progress.size = overallSize;
                progress.notification = builder;
                progressMap.put(idHash, progress);
                for (String urlLink : urlLinks) {
                    fileUrl = urlLink;
                    // The local name comes from URLUtil.guessFileName of the URL; the same call
                    // rebuilds the paths below, so they match the files written here.
                    filePath = movieDirectoryPath + File.separator + URLUtil.guessFileName(fileUrl, null, null);
                    Logger.d(filePath);
                    File file = new File(filePath);

                    // An existing file is resumed instead of restarted, and a complete one is
                    // skipped.
                    downloadFile(idHash, fileUrl, file, true);

                    // Checked after each file because the read loop in downloadFile returns
                    // normally when a cancel stops it.
                    if (isCanceled(movieId)) {
                        handleCancel();
                        return;
                    }
                }

                // Records where each file went and pins that record to the Parse local datastore.
                MovieFileLocations movieFileLocations = new MovieFileLocations(movieId);
                movieFileLocations.setMovieDirectory(movieDirectoryPath);
                movieFileLocations.setVideoPath(movieDirectoryPath + File.separator + URLUtil.guessFileName(movie.getVideoUrl(), null, null));
                movieFileLocations.setScenePath(movieDirectoryPath + File.separator + URLUtil.guessFileName(movie.getSceneUrl(), null, null));

                List<String> audioUrls = movie.getAudioTracks();
                if (audioUrls != null && audioUrls.size() > 0) {
                    List<String> audioPaths = new ArrayList<String>();
                    for (String audioUrl : audioUrls) {
                        String fullFilePath = movieDirectoryPath + File.separator + URLUtil.guessFileName(audioUrl, null, null);
                        audioPaths.add(fullFilePath);
                        Logger.d(fullFilePath);
                    }
                    movieFileLocations.setAudioPaths(audioPaths);
                }

                movieFileLocations.pin();

                Logger.d("Download ended");

                // The list update and the movieDownloaded broadcast come first, then the cloud
                // counter, then the progress notification gives way to the SUCCESS_ID notice.
                removeFromDownloadingList(movieId);
                sendResult(movieId, "movieDownloaded");
                incrementMovieDownload(movieId);
                cancelNotification(idHash);
                showSuccessNotification(movie);
                wakelock.release();

            } else {
                finishDownload(movie.getObjectId());
                showErrorNotification(movie, "File storage not mounted");
                wakelock.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishDownload(movieId);
            Progress progress = progressMap.get(getMovieIntId(movieId));
            if (progress != null) {
                int downloadedPercent = progress.percent;
                showErrorNotification(movie, "Downloaded interrupted, " + downloadedPercent + "% loaded");
            } else {
                showErrorNotification(movie, "Error - something went wrong");
            }
            wakelock.release();
        }
    }

    /**
     * Called on the worker thread once a cancel id is seen. A pause keeps the partial files for a
     * later Range resume, while a cancel deletes the movie folder. Removing the cancel id lets a
     * later download of the same movie run; the pause id stays until cancelDownload clears it.
     */
    private void handleCancel() {
        if (!isPaused(movieId)) {
            deleteContent(movieId);
        }
        mCancelIds.remove(movieId);
        cancelNotification(getMovieIntId(movieId));
        removeFromDownloadingList(movieId);
        wakelock.release();
    }

    /**
     * Deletes the same getDocPath/movieId folder that onHandleIntent downloads into.
     */
    private void deleteContent(String movieId) {
        Logger.d("Deleting unloaded content");
        String folderPath = FileUtils.getDocPath(this);
        File movieDirectory = new File(folderPath + File.separator + movieId);
        if (movieDirectory.exists()) {
            MovieContentManager.deleteDirectory(movieDirectory);
        }
    }

    /**
     * Keeps the local set and the AppManager list in step; addToDownloadingList below is its
     * counterpart.
     */
    private void removeFromDownloadingList(String movieId) {
        mDownloadIds.remove(movieId);
        AppManager.getInstance().removeDownloading(movieId);
    }

    private void addToDownloadingList(String movieId) {
        mDownloadIds.add(movieId);
        AppManager.getInstance().addDownloading(movieId);
    }

    /**
     * A fire-and-forget cloud call whose outcome is only logged; the download is already complete
     * by then.
     */
    private void incrementMovieDownload(String movieId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("id", movieId);
        ParseCloud.callFunctionInBackground("incrementMovieDownloads", params, new FunctionCallback<Integer>() {
            @Override
            public void done(Integer data, ParseException e) {
                if (e == null) {
                    Logger.d("Downloads now " + data);
                } else {
                    Logger.e("Something went wrong");
                }
            }
        });
    }

    /**
     * The status values sent here are movieDownloaded, movieCancelled and moviePaused. Local
     * broadcasts stay inside this app's process.
     */
    public void sendResult(String movieId, String status) {
        Intent intent = new Intent("AscapeResult");
        intent.putExtra("AscapeDownloadStatus", status);
        intent.putExtra("movieId", movieId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same action as sendResult, but carries progress extras and no status extra, so
     * receivers tell the two apart by extras. The values are whole-movie totals taken from
     * Progress.
     */
    public void sendProgress(String movieId, long downloaded, long all) {
        Intent intent = new Intent("AscapeResult");
        intent.putExtra("movieId", movieId);
        intent.putExtra("progressDownloaded", downloaded);
        intent.putExtra("progressOverall", all);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Requires a progressMap entry for the id. Example: with size 200 MB, each 1024-byte chunk
     * adds 0.0005 percent, so percent rises about every 2048 chunks (2 MB) and the notification is
     * reposted about 100 times instead of once per chunk. The downloaded == amount test catches
     * the first call, so the bar appears at once even at 0 percent.
     */
    private void addProgress(int downloadId, long amount) {
        Progress progress = progressMap.get(downloadId);
        progress.downloaded += amount;
        int percent = (int) (progress.getProgress() * 100);
        if (progress.downloaded == amount || percent > progress.percent) {
            progress.percent = percent;
            progress.notification.setProgress(100, percent, false);
            mNotificationManager.notify(downloadId, progress.notification.build());
        }
    }

    /**
     * Opens a full connection only to read the header, then disconnects. A missing header makes
     * parseLong throw NumberFormatException, which ends the job in the catch block of
     * onHandleIntent.
     */
    private long getRemoteSize(String urlLink) throws IOException {
        URL url = new URL(urlLink);
        URLConnection connection = url.openConnection();
        connection.connect();
        String headerContentLength = connection.getHeaderField("Content-Length");
        ((HttpURLConnection) connection).disconnect();
        return Long.parseLong(headerContentLength);
    }

    /**
     * Appends to the file from its current length and counts the bytes already on disk into
     * progress, so percentages stay whole-movie. It returns without writing when there is no
     * Content-Length or the file is already complete.
     */
    private void downloadFile(int downloadId, String fileUrl, File file, boolean overwrite) throws Exception {
        Logger.d("Starting download");
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        long resumeOffset = 0;

        // An existing file is resumed from its current length
        if (file.exists()) {
            Logger.d("Resume download");
            resumeOffset = file.length();
            connection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            // On a cancel the offset is not counted, since the caller stops right after.
            if (!isCanceled(movieId))
                addProgress(downloadId, resumeOffset);
        }

        connection.connect();
        Map<String, List<String>> headers = connection.getHeaderFields();
        String headerContentLength = connection.getHeaderField("Content-Length");

        // The caller then treats this file as done and moves on.
        if (headerContentLength == null) {
            Logger.d("headerContentLength is null");
            return;
        }

        long lengthOfRemoteFile = Long.parseLong(headerContentLength);

        // The length here is for the ranged response, so a complete file answers 416 (range not
        // satisfiable) instead; a server that ignores Range sends the whole length.
        if (resumeOffset > 0 && connection.getResponseCode() == 416
                || lengthOfRemoteFile > 0 && resumeOffset == lengthOfRemoteFile) {
            Logger.d("file already downloaded");
            return;
        }
        Logger.d("create streams");

        // Append mode puts the new bytes after the part already on disk.
        InputStream input = new BufferedInputStream(connection.getInputStream());
        OutputStream output = new FileOutputStream(file, true);

        byte data[] = new byte[1024];
        long total = 0;
        int count;
        try {
        // The read happens before the cancel check, so a chunk read just as a cancel arrives is
        // dropped unwritten; the next Range resume fetches it again.
        for (int pass = 0; (count = input.read(data, 0, data.length)) != -1 && !isCanceled(movieId); pass++) {
            output.write(data, 0, count);

            // About every 64 KB (64 chunks of 1024 bytes) a progress broadcast goes out with
            // whole-movie totals, while perc counts only the bytes of this request.
            if (pass % 64 == 0) {
                int perc = (int) (100 * total / lengthOfRemoteFile);

                String msg = file.getName() + "\n" + perc + "%" + " (" + total / (1024 * 1024) + "MB of "
                        + lengthOfRemoteFile / (1024 * 1024) + "MB)";

                Progress progress = progressMap.get(downloadId);
                sendProgress(movieId, progress.downloaded, progress.size);

                Log.v("Download progress",
                         "Downloaded " + progress.size + ' ' + progress.getProgress() + ' ' + progress.downloaded
                );
            }

            addProgress(downloadId, count);
            total += count;
        }

        output.flush();
        } finally {
        output.close();
        input.close();
        connection.disconnect();
        }
        Logger.d("finished");
    }

    /**
     * This getter and the two below return 0 for an id with no Progress yet, by catching the
     * NullPointerException from the missing entry.
     */
    public long getDone(int id) {
        long done = 0;
        try {
            done = progressMap.get(id).downloaded;
        } catch (NullPointerException e) {

        }
        return done;
    }

    public long getOverall(int id) {
        long overall = 0;
        try {
            overall = progressMap.get(id).size;
        } catch (NullPointerException e) {

        }
        return overall;
    }

    public float getProgress(int id) {
        float done = 0;
        try {
            done = progressMap.get(id).getProgress();
        } catch (NullPointerException e) {

        }
        return done;
    }

    /**
     * True from onStartCommand until the download finishes, fails, is paused or is cancelled.
     */
    public boolean isDownloading(String id) {
        return mDownloadIds.contains(id);
    }

    public boolean isCanceled(String id) {
        return mCancelIds.contains(id);
    }

    private boolean isPaused(String id) {
        return mPauseIds.contains(id);
    }

    /**
     * Runs on the caller's thread, not the worker. For an active or queued download the pause mark
     * is cleared, so handleCancel deletes the files; for a paused one the files are deleted right
     * away. The list, notification, broadcast and any local PausedMovie records are then cleared.
     */
    public void cancelDownload(String id) {
        Logger.d("Cancelling download");
        if (isDownloading(id)) {
            mPauseIds.remove(id);
            mCancelIds.add(id);
        } else if (isPaused(id)) {
            deleteContent(id);
        }
        removeFromDownloadingList(id);
        cancelNotification(getMovieIntId(id));
        sendResult(id, "movieCancelled");
        removeFromPaused(id);
    }

    /**
     * Only an id in the downloading set can be paused. Adding it to both sets stops the worker
     * through the cancel path while handleCancel keeps the files.
     */
    public void pauseDownload(String id) {
        Logger.d("Pausing download");
        if (isDownloading(id)) {
            mCancelIds.add(id);
            mPauseIds.add(id);
            cancelNotification(getMovieIntId(id));
            sendResult(id, "moviePaused");
            removeFromDownloadingList(id);
        }
    }

    /**
     * Static, so it works without a service instance. It unpins each local PausedMovie with that
     * movieId and ignores a failed lookup.
     */
    public static void removeFromPaused(String movieId) {
        ParseQuery<PausedMovie> localPausedQuery = ParseQuery.getQuery(PausedMovie.class);
        try {
            List<PausedMovie> pausedList = localPausedQuery.fromLocalDatastore().whereEqualTo("movieId", movieId).find();
            if (pausedList != null && !pausedList.isEmpty()) {
                for (PausedMovie pausedMovie : pausedList) {
                    pausedMovie.unpin();
                }
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Used on failure paths; it reports movieCancelled, the same status a user cancel sends.
     */
    public void finishDownload(String id) {
        Logger.d("Finishing download");
        removeFromDownloadingList(id);
        cancelNotification(getMovieIntId(id));
        sendResult(id, "movieCancelled");
    }

    private void cancelNotification(int notificationId) {
        Logger.d("Cancelling notification " + notificationId);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Clears all notifications when the user removes the app's task.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (mNotificationManager != null) {
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("Service destroyed");
        if (mNotificationManager != null) {
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so isDownloading is true at once for a
     * queued movie. A null intent, as on a sticky restart with nothing to redeliver, queues
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("onStartCommandIssued");

        if (intent == null) {
            Logger.e((intent == null ? "intent" : "action") + " was null, flags="
                    + flags + " bits=" + Integer.toBinaryString(flags));
            return START_STICKY;
        }
        if (intent != null && intent.hasExtra("movieId")) {
        }
        String movieId = intent.getStringExtra("movieId");
        MovieLocalPosition.updateMoviePositionById(movieId);
        addToDownloadingList(movieId);
        return super.onStartCommand(intent, flags, startId);
    }
}
