/*
 * Plays a downloaded movie through the app's own path. The test binds the download service,
 * downloads the featured movie and opens its details screen; a click on play must then start
 * PlayerActivity with extras that match MovieContentManager's file locations for movieCity. It
 * then builds that activity from the intent and drives the GL side through SceneDriver while
 * Host.runFor passes looper time. Finally it checks that the video plays with both tracks and the
 * scene's yaws, and that a centre tap pauses it.
 */
package com.quavinex.ascapeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static to.jumps.ascape.service.Downloads.click;
import static to.jumps.ascape.service.Downloads.downloadFeatured;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import to.jumps.ascape.Host;
import to.jumps.ascape.R;
import to.jumps.ascape.activites.DetailsContainerActivity;
import to.jumps.ascape.activites.PlayerActivity;
import to.jumps.ascape.manager.MovieContentManager;
import to.jumps.ascape.model.MovieFileLocations;

/** Job 8: a downloaded movie plays from the details screen, with its sound tracks and scene. */
@RunWith(RobolectricTestRunner.class)
public class PlayDownloadedMovieTest {

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    @Test
    public void playStartsTheMovieWithItsTracksAndSceneAndATapPausesIt() {
        DetailsContainerActivity details = downloadFeatured(Host.bindDownloadService());
        click(details.findViewById(R.id.movie_play_button));
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // movieCity is the movie that downloadFeatured fetched, shown on the details screen as
        // City Lights.
        MovieFileLocations files = MovieContentManager.getFileLocationsById("movieCity");
        assertEquals(files.getVideoPath(), play.getStringExtra("moviePath"));
        assertEquals(files.getScenePath(), play.getStringExtra("scenePath"));
        assertEquals(files.getAudioPaths(), play.getStringArrayListExtra("audioPaths"));
        assertEquals("City Lights", play.getStringExtra("name"));

        // The host's decoder: Robolectric's MediaPlayer plays a source it has been told about.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files.getVideoPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // AscapePlayer.instance is the player that PlayerActivity just built, so the scene and the
        // view come from it.
        JsScene scene = AscapePlayer.instance.scene;
        View view = AscapePlayer.instance.getView();
        SceneDriver.createSurface(view.getWidth(), view.getHeight());
        // Up to 200 frames with 50 ms of looper time each; if no video appears, the next line
        // fails on a null currentVideo.
        for (int frame = 0; frame < 200 && scene.currentVideo == null; frame++) {
            SceneDriver.drawFrame();
            Host.runFor(50);
        }
        assertTrue(scene.currentVideo.player.isPlaying());
        assertEquals(2, scene.audioTracks.size());
        assertEquals(files.getAudioPaths().get(0), scene.audioTracks.get(0).path);
        assertEquals(files.getAudioPaths().get(1), scene.audioTracks.get(1).path);
        // from the scene file: track a at yaw 90 degrees, track b moving through two key frames
        assertEquals(Math.PI / 2, scene.audioTracks.get(0).node.yaw, 1e-4);
        assertEquals(2, scene.audioTracks.get(1).nodes.size());

        long now = SystemClock.uptimeMillis();
        // A centre tap while playing pauses both the scene and its video player.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                view.getWidth() / 2f, view.getHeight() / 2f, 0));
        assertTrue(scene.isPlaybackPaused());
        assertTrue(!scene.currentVideo.player.isPlaying());
    }
}
