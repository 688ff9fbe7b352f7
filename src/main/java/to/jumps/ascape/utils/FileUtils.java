package to.jumps.ascape.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where downloaded movies are stored.
 */
public class FileUtils {

    /**
     * The app's folder on external storage, or null when that storage is not mounted.
     */
    public static String getDocPath(Context context) {
        // A missing or unmounted card gives null rather than a path that cannot be written.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        // A null type gives the root of the app's own external files folder, which can itself be
        // null.
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : null;
    }
}
