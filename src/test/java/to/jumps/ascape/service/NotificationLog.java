package to.jumps.ascape.service;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric's notification manager that also keeps every progress value posted, and can hold
 * the poster (the download worker) at a given percent until the test lets it go on: the host's
 * way to catch a fast local download halfway.
 */
@Implements(NotificationManager.class)
public class NotificationLog extends ShadowNotificationManager {
    public static final List<Integer> progress = new CopyOnWriteArrayList<>();
    public static final Semaphore held = new Semaphore(0);
    public static final Semaphore go = new Semaphore(0);
    /**
     * No percent reaches Integer.MAX_VALUE, so this value means no hold.
     */
    public static volatile int holdAt = Integer.MAX_VALUE;

    public static void reset() {
        progress.clear();
        held.drainPermits();
        go.drainPermits();
        holdAt = Integer.MAX_VALUE;
    }

    @Override
    @Implementation
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        // A missing extra reads as 0, so only progress-bar notifications are logged.
        if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0) {
            int percent = notification.extras.getInt(Notification.EXTRA_PROGRESS);
            progress.add(percent);
            if (percent >= holdAt) {
                // Cleared before release, so the worker is held only once.
                holdAt = Integer.MAX_VALUE;
                held.release();
                // The poster waits here until the test releases go.
                go.acquireUninterruptibly();
            }
        }
    }
}
