package to.jumps.ascape.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide record of the movie being downloaded and of the movies queued for download. The
 * download service updates it from its worker thread and from the main thread.
 */
public class AppManager {

    /**
     * A single instance, created when the class loads.
     */
    private static final AppManager instance = new AppManager();

    /**
     * Volatile, so a movie set on the worker thread is seen on the main thread.
     */
    private volatile String currentlyDownloadingMovieId;
    /**
     * The synchronized set makes each add and remove safe from both threads.
     */
    private final Set<String> downloading = Collections.synchronizedSet(new HashSet<String>());

    public static AppManager getInstance() {
        return instance;
    }

    public void setCurrentlyDownloadingMovieId(String movieId) {
        currentlyDownloadingMovieId = movieId;
    }

    public void addDownloading(String movieId) {
        downloading.add(movieId);
    }

    public void removeDownloading(String movieId) {
        downloading.remove(movieId);
    }
}
