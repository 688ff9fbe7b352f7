package to.jumps.ascape.manager;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.io.File;

import to.jumps.ascape.model.MovieFileLocations;

public class MovieContentManager {

    /**
     * Remove all MovieFiles that are inside the current movie file directory and
     * also delete all local datastore information for that movie.
     */
    public static void removeFromDevice(Context context, MovieFileLocations fileLocations) {
        String movieDirectory = fileLocations.getMovieDirectory();
        if (movieDirectory != null) {
            File movieFolder = new File(movieDirectory);
            boolean wasDeleted = deleteDirectory(movieFolder);
            if (wasDeleted) {
                fileLocations.unpinInBackground();
                Toast.makeText(context, "Movie deleted", Toast.LENGTH_SHORT).show();
            } else {
                Logger.e("Failed to delete file");
            }
        } else {
            Toast.makeText(context, "Movie directory doesn't exist", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns true without deleting anything when listFiles gives null, for example when the path
     * is not a directory or cannot be read, or when the path is already gone.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // The results of nested deletes are ignored; only the final delete of this
                    // path decides the return value.
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        } else {
            return true;
        }
        // The directory is renamed with a millisecond suffix before deletion, e.g. "/x/movie"
        // becomes "/x/movie1700000000000"; if the rename fails, renamed does not exist and delete
        // returns false.
        File renamed = new File(path.getAbsolutePath() + System.currentTimeMillis());
        path.renameTo(renamed);
        return renamed.delete();
    }

    /**
     * Reads only the local datastore; any ParseException, including no match, yields null.
     */
    public static MovieFileLocations getFileLocationsById(String movieId) {
        try{
            ParseQuery<MovieFileLocations> query = ParseQuery.getQuery(MovieFileLocations.class);
            return query.fromLocalDatastore().whereEqualTo("movieId", movieId).getFirst();
        } catch (ParseException e) {
            Logger.v("No locations found");
        }
        return null;
    }

    /**
     * Has a side effect: a record whose video file is missing is removed, together with its movie
     * directory.
     */
    public static boolean fileExists(Context context, String movieId){
        MovieFileLocations movieFileLocations = getFileLocationsById(movieId);
        boolean exists = false;
        if (movieFileLocations != null){
            String videoFilePath = movieFileLocations.getVideoPath();
            if (!TextUtils.isEmpty(videoFilePath)) {
                File file = new File(videoFilePath);
                if (file.exists()){
                    Logger.d("File exists " + videoFilePath);
                    exists = true;
                } else {
                    // Somehow the database had the file digested but the device doesn't
                    // Remove file reference from database
                    removeFromDevice(context, movieFileLocations);
                }
            }
        }
        return exists;
    }
}
