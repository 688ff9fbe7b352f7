package to.jumps.ascape.handler;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.orhanobut.logger.Logger;

import to.jumps.ascape.callback.ConnectionCallback;
import to.jumps.ascape.service.DownloadService;

/**
 * Binds to DownloadService on construction and exposes per-movie download state for movieId;
 * callers must pair onStart/onStop so the binding follows the component lifecycle.
 */
public class MovieDownloadHandler {

    private DownloadService mBoundService;

    // Tracker for service state

    private ServiceConnection mConnection;
    /**
     * Guards bindService/unbindService so repeated onStart or onStop calls never double-bind or
     * unbind a connection that is not bound.
     */
    private boolean mIsBound = false;
    private Context mContext;
    private String movieId;

    public MovieDownloadHandler(Context mContext, String movieId, final ConnectionCallback callback) {
        this.mContext = mContext;
        this.movieId = movieId;

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.  Because we have bound to a explicit
                // service that we know is running in our own process, we can
                // cast its IBinder to a concrete class and directly access it.
                mBoundService = ((DownloadService.LocalBinder) service).getService();
                // The callback fires only after mBoundService is set, so handlers may query the
                // service from inside onConnected.
                callback.onConnected();
                Logger.d("Connected to service");
            }

            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected -- that is, its process crashed.
                // Because it is running in our same process, we should never
                // see this happen.
                mBoundService = null;
                Logger.e("Disconnected from service");
            }
        };

        // Binding is asynchronous; until onServiceConnected runs, mBoundService is null and the
        // query methods report false.
        doBindService();
    }

    public void doBindService() {
        if (!mIsBound) {
            mContext.bindService(new Intent(mContext, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            mContext.unbindService(mConnection);
            mIsBound = false;
        }
    }
    public void onDestroy() {

    }

    public void onStop() {
        doUnbindService();
    }

    public void onStart() {
        doBindService();
    }

    /**
     * Returns false both when the service is not yet bound and when it is not downloading this
     * movie; the two cases differ only in the log.
     */
    public boolean isMovieDownloading() {
        boolean isDownloading = false;
        if (mBoundService == null) {
            Logger.d("Service not bound");
        }
        if (mBoundService != null && mBoundService.isDownloading(movieId)) {
            isDownloading = true;
        }
        return isDownloading;
    }

    /**
     * Same null rule as isMovieDownloading: an unbound service reads as not cancelled.
     */
    public boolean isMovieCancelled() {
        boolean isCancelled = false;
        if (mBoundService == null) {
            Logger.d("Service not bound");
        }
        if (mBoundService != null && mBoundService.isCanceled(movieId)) {
            isCancelled = true;
        }
        return isCancelled;
    }

    public void cancelService() {
        if (mBoundService != null) {
            mBoundService.cancelDownload(movieId);
        }
    }

    public void pauseService() {
        if (mBoundService != null) {
            mBoundService.pauseDownload(movieId);
        }
    }

    /**
     * Unlike the methods above, these three dereference mBoundService directly and throw if called
     * before the connection is established.
     */
    public float getProgress(int downloadId) {
        return mBoundService.getProgress(downloadId);
    }

    public long getOverall(int downloadId) {
        return mBoundService.getOverall(downloadId);
    }

    public long getDone(int downloadId) {
        return mBoundService.getDone(downloadId);
    }
}
