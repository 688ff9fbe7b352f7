package to.jumps.ascape;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import to.jumps.ascape.service.DownloadService;

/**
 * What the Android host does and Robolectric leaves to the test: bound services and the passing
 * of time for the main looper while background threads (Parse, image loading) work.
 */
public final class Host {

    /** Creates the download service that a bindService call of the app then connects to. */
    public static DownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Must run before the app binds, so its bindService call connects to this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
        // The condition is checked before each 50 ms step, so a true condition costs no time; the
        // loop fails only once t passes the timeout, one step late at most.
        for (long t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > timeoutMillis) {
                throw new AssertionError("timed out waiting for " + what);
            }
            runFor(50);
        }
    }

    /** Runs the main looper for about the given real time. */
    public static void runFor(long millis) {
        // Rounds up to 50 ms steps: 100 gives 2 steps, 0 gives none.
        for (long t = 0; t < millis; t += 50) {
            // Advances the main looper's clock 50 ms, then sleeps 50 ms of real time so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
