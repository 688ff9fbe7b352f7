package to.jumps.ascape.activites;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.quavinex.ascapeplayer.AscapeInterface;
import com.quavinex.ascapeplayer.AscapePlayer;
import com.quavinex.ascapeplayer.JsVideo;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen player for a downloaded movie: the video, its separate audio tracks and the scene
 * that positions them. A tap pauses or resumes.
 */
public class PlayerActivity extends Activity implements AscapeInterface {

    private AscapePlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        player = new AscapePlayer(this, true, false);
        setContentView(player.getView());

        // A missing extra and an empty list both mean there are no separate tracks.
        ArrayList<String> audioPaths = getIntent().getStringArrayListExtra("audioPaths");
        if (audioPaths != null) {
            for (String path : audioPaths) {
                // Tracks are added before playVideo is called.
                player.addAudioTrack(path);
            }
        }
        // applyScene fails on a missing file, and a movie without a scene has none.
        String scenePath = getIntent().getStringExtra("scenePath");
        if (scenePath != null && new File(scenePath).exists()) {
            player.applyScene(scenePath);
        }
        // The movie's own sound plays only when there are no separate tracks.
        player.playVideo(getIntent().getStringExtra("moviePath"), audioPaths == null || audioPaths.isEmpty());
    }

    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }

    @Override
    protected void onPause() {
        // The player pauses before super.onPause, while the activity is still in its resumed
        // state.
        player.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The player is released before super.onDestroy runs.
        player.destroy();
        super.onDestroy();
    }

    @Override
    public void onTap() {
        // Toggles the paused state on each tap.
        player.setPlaybackPaused(!player.isPlaybackPaused());
    }

    /**
     * The feed, visibility and status callbacks have no use on this screen and are left empty.
     */
    @Override
    public void feedReset() {
    }

    @Override
    public void feedVideo(JsVideo video) {
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void status(String text) {
    }
}
