/*
 * Wraps a Parse "Movie" record. Text and URL getters read its fields, and getVideoUrl picks
 * between a 4K and a default video URL. compareTo sorts featured movies ahead of the rest. Upload
 * state, progress and local position are plain public fields that callers set on each instance.
 */
package to.jumps.ascape.model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.quavinex.ascapeplayer.AscapePlayer;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

@ParseClassName("Movie")
public class Movie extends ParseObject implements Comparable<Movie>{

    /**
     * Plain fields, not Parse data, so they are not stored with the record.
     */
    public int isUploading;
    public long progress;
    public int localPosition;

    public String getTitle() {
        return getString("title");
    }

    public String getAuthor() {
        return getString("author");
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * If AscapePlayer.is4K() is true and "iOSVideoFileURL" holds a non-empty string, that URL
     * wins. A null or empty value falls through to "videoFileURL", which may itself be null.
     */
    public String getVideoUrl() {
        String url;
        if (AscapePlayer.is4K()) {
            url = getString("iOSVideoFileURL");
            if (url!=null && url.length() > 0) return url;
        }
        url =  getString("videoFileURL");
        // String.valueOf, since Log.i throws on a null message and a movie may lack videoFileURL.
        Log.i("BMH", String.valueOf(url));
        return url;
    }

    public String getSceneUrl() {
        return getString("sceneFileURL");
    }

    public List<String> getAudioTracks() {
        return getList("audioTracks");
    }

    public String getCoverUrl() {
        return getString("coverFileURL");
    }

    public String getCoverVerticalUrl() {
        return getString("coverVerticalFileURL");
    }

    public String getVrPreviewUrl() {
        return getString("previewFileURL");
    }

    public String getFeaturedLabel() {
        return getString("label");
    }

    public Movie() {
        super();
    }
    /**
     * The arguments are swapped on purpose. With this movie featured and the other not,
     * Boolean.compare(false, true) gives -1, so this movie sorts first.
     */
    @Override
    public int compareTo(@NonNull Movie another) {
        // Featured movies come first; two featured or two other movies are equal.
        return Boolean.compare("FEATURED".equals(another.getFeaturedLabel()), "FEATURED".equals(getFeaturedLabel()));
    }

    /**
     * Returns an int, not a boolean, and callers decide what its values mean.
     */
    public int isUploading() {
        return isUploading;
    }

    public void setUploading(int uploading) {
        isUploading = uploading;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public int getLocalPosition() {
        return localPosition;
    }

    public void setLocalPosition(int localPosition) {
        this.localPosition = localPosition;
    }
}
