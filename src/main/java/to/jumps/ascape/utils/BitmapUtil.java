package to.jumps.ascape.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

import to.jumps.ascape.model.Movie;

/**
 * Images for sharing.
 */
public class BitmapUtil {

    /**
     * Loads the movie's cover synchronously, so it must run off the main thread; null when the
     * cover cannot be loaded.
     */
    public static Bitmap generateSharableBitmap(Context context, Movie movie) {
        // Blocks the calling thread until the cover is loaded or the load fails.
        return ImageLoader.getInstance().loadImageSync(movie.getCoverUrl());
    }
}
