/*
 * Callback that takes a background URL and the ImageView to apply it to.
 */
package to.jumps.ascape.callback;

import android.widget.ImageView;

public interface BlurInterface {
    void setBlur( String backgroundURL,  ImageView ivBackgroundImage);
}
