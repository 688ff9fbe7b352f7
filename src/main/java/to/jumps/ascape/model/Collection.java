/*
 * Models a Parse "Collection" record. The name is read and written through the object's Parse
 * fields, and the cover image URL is read from its Parse field. The other properties are plain
 * Java fields held only by this instance.
 */
package to.jumps.ascape.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

@ParseClassName("Collection")
public class Collection extends ParseObject {

    /**
     * Filled only through setMovies. Nothing here loads it from the Parse record, so getMovies
     * returns null until a caller sets it.
     */
    private List<Movie> movies;

    private String coverImageURL;

    private String image360URL;

    private boolean isPublished;

    private String name;

    private int moviesCount;

    private int order;

    /**
     * Parse needs a public no-argument constructor to create instances of a registered subclass.
     */
    public Collection() {
        super();
    }

    public String getCoverImageURL() {
        return getString("coverImageURL");
    }

    /**
     * Assigns the Java field only, while getCoverImageURL reads the Parse field "coverImageURL".
     */
    public void setCoverImageURL(String coverImageURL) {
        this.coverImageURL = coverImageURL;
    }

    public String getImage360URL() {
        return image360URL;
    }

    public void setImage360URL(String image360URL) {
        this.image360URL = image360URL;
    }

    public boolean isPublished() {
        return isPublished;
    }

    public void setPublished(boolean published) {
        isPublished = published;
    }

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public int getMoviesCount() {
        return moviesCount;
    }

    public void setMoviesCount(int moviesCount) {
        this.moviesCount = moviesCount;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setMovies(List<Movie> movies) {
        this.movies = movies;
    }

    public List<Movie> getMovies() throws ParseException {
        return movies;
    }
}
