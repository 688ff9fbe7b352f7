/*
 * Parse record, kept in the local datastore by callers, that links a movie id to the paths of its
 * downloaded video, scene and audio files and the folder holding them. Every accessor reads or
 * writes a Parse field by key, so the values are stored with the record when it is pinned.
 */
package to.jumps.ascape.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

@ParseClassName("MovieFileLocations")
public class MovieFileLocations extends ParseObject {

    public MovieFileLocations() {
        super();
    }

    /**
     * Sets the movie id at once, so the record can be found by a "movieId" query.
     */
    public MovieFileLocations(String movieId) {
        super();
        setMovieId(movieId);
    }

    public String getMovieId() {
        return getString("movieId");
    }

    public void setMovieId(String value) {
        put("movieId", value);
    }

    public String getVideoPath() {
        return getString("videoPath");
    }

    public void setVideoPath(String value) {
        put("videoPath", value);
    }

    public String getScenePath() {
        return getString("scenePath");
    }

    public void setScenePath(String value) {
        put("scenePath", value);
    }

    /**
     * Parse's getList returns null when "audioPaths" was never set.
     */
    public List<String> getAudioPaths() {
        return getList("audioPaths");
    }

    public void setAudioPaths(List<String> audios) {
        put("audioPaths", audios);
    }

    public String getMovieDirectory() {
        return getString("movieDirectory");
    }

    public void setMovieDirectory(String value) {
        put("movieDirectory", value);
    }

    /**
     * Parse's getBoolean gives false when "downloaded" is unset.
     */
    public boolean isDownloaded() {
        return getBoolean("downloaded");
    }

    public void setDownloaded(boolean value) {
        put("downloaded", value);
    }
}
