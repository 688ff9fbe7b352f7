/*
 * Parse record that keeps a paused download's progress for one movie, as display text and as a
 * whole-number percent. Each accessor goes through a Parse field by key.
 */
package to.jumps.ascape.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("PausedMovie")
public class PausedMovie extends ParseObject {

    public PausedMovie() {
        super();
    }

    public PausedMovie(String movieId) {
        super();
        setMovieId(movieId);
    }

    public String getMovieId() {
        return getString("movieId");
    }

    public void setMovieId(String value) {
        put("movieId", value);
    }

    public String getProgressString() {
        return getString("progressString");
    }

    public void setProgressString(String value) {
        put("progressString", value);
    }

    /**
     * Parse's getInt returns 0 when "progressPercent" was never set.
     */
    public int getProgressPercent() {
        return getInt("progressPercent");
    }

    public void setProgressPercent(int value) {
        put("progressPercent", value);
    }
}
