/*
 * Drives AscapePlayer end to end under Robolectric and records every AscapeInterface callback as a
 * string in calls, so tests can check which host events fired and in what order. setUp builds the
 * player on a real activity and creates a 1080x1920 surface through SceneDriver. Each test queues
 * work with play, showPhoto, applyScene or a pushed task, and drawUntil then pumps frames, the
 * main looper and real time until a condition on scene holds. Downloads come from the local
 * backend at MEDIA and are kept in the app's files directory, which filesPath names. tearDown
 * destroys the player and resets Parse so that no state carries into the next test.
 */
package com.quavinex.ascapeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;

import com.parse.ParseTestHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player as the app builds it: new AscapePlayer(iface, false, false) on a real activity. The
 * view gets no GL surface here, so the test drives the renderer (JsScene) the way the GL thread
 * would: surface created, surface changed, then frames.
 */
@RunWith(RobolectricTestRunner.class)
public class AscapePlayerTest {

    /**
     * Base URL of the local backend's media; the download test expects it to serve the same bytes
     * as the stub files under stubs/backend/media.
     */
    static final String MEDIA = "http://127.0.0.1:1337/media/";
    /**
     * Degrees-to-radians factor, because node yaws are stored and compared in radians.
     */
    static final float DEG = (float) Math.PI / 180;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each callback appends one entry, so list order is callback order; tests clear it to look at
     * a later step on its own.
     */
    final List<String> calls = new ArrayList<>();
    AscapePlayer player;
    JsScene scene;

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        player = new AscapePlayer(new AscapeInterface() {
            public void onTap() { calls.add("tap"); }
            public void feedReset() { calls.add("feedReset"); }
            public void feedVideo(JsVideo v) { calls.add("feedVideo " + v.title + " " + v.url); }
            public Activity getActivity() { return activity; }
            public void onHide() { calls.add("hide"); }
            public void onShow() { calls.add("show"); }
            public void status(String text) { calls.add("status " + text); }
        }, false, false);
        scene = player.scene;
        // The tap test relies on this size: x 540 is the horizontal centre, y 960 the middle and y
        // 1900 near the bottom edge.
        SceneDriver.createSurface(1080, 1920);
    }

    @After
    public void tearDown() {
        player.destroy();
        ParseTestHelper.reset();
    }

    /** Draws frames, letting worker threads and UI posts run, until the condition holds. */
    void drawUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 20 ms sleep plus 20 ms of looper time each, roughly
        // ten seconds.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 500);
            // One frame runs the scene's work as the GL thread would; idling the main looper lets
            // posted callbacks such as show or status reach calls.
            scene.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * The kept file of a download: the URL's file name inside the app files directory.
     */
    String filesPath(String name) {
        return new File(Util.context.getFilesDir(), name).getPath();
    }

    @Test
    public void playingASceneJsonDownloadsItsVideoAndTracksAndPlaysThemThroughTheMixer() throws Exception {
        // Registers the downloaded sample video with the shadow MediaPlayer as 2000 ms long with
        // no preparation delay, so the shadow player can prepare and play that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(filesPath("ascape-sample-video.mp4")),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        JsVideo video = new JsVideo();
        video.url = MEDIA + "ascape-sample-scene.json";

        player.play(video);
        // A positive mixer offset means the audio has actually advanced, not just that the tracks
        // are loaded.
        drawUntil("the video", () -> scene.currentVideo != null && scene.mixer != null
                && scene.mixer.offset > 0);

        assertTrue(calls.contains("show"));
        assertTrue(scene.currentVideo.player.isPlaying());
        // the scene has its own tracks, so the video's sound is muted
        assertEquals(0f, shadowOf(scene.currentVideo.player).getLeftVolume(), 0f);
        assertEquals(2, scene.audioTracks.size());
        JsAudioTrack a = scene.audioTracks.get(0);
        assertEquals(filesPath("ascape-track-a440.wav"), a.path);
        assertEquals(90 * DEG, a.node.yaw, 1e-4);
        assertEquals(44100, a.getData().length);
        // The second track moves through two key-frame nodes rather than holding one fixed node.
        assertEquals(2, scene.audioTracks.get(1).nodes.size());

        // a photo shown over the video releases the video's player with its texture
        glTexture videoTexture = scene.texture;
        player.showPhoto("cardoard_active.png");
        // Waiting for a different texture reference means waiting for the photo to replace the
        // video.
        drawUntil("the photo", () -> scene.texture != videoTexture);
        assertNull(videoTexture.player);
    }

    @Test
    public void showPhotoDownloadsAnHttpPhotoOnceThenReusesTheKeptFile() throws Exception {
        String url = MEDIA + "movie-forest-preview-360.png";
        player.showPhoto(url);
        drawUntil("the photo", () -> scene.texture != null);

        assertNull(scene.texture.player);
        // The first load reports downloaded under the file name alone, and the kept file must
        // match the served stub byte for byte.
        assertTrue(calls.contains("status movie-forest-preview-360.png downloaded"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/media/movie-forest-preview-360.png").toPath()),
                Files.readAllBytes(new File(filesPath("movie-forest-preview-360.png")).toPath()));

        // Clearing the texture lets the next wait detect the second load, which must report cached
        // and must not report connecting for the URL.
        scene.texture = null;
        calls.clear();
        player.showPhoto(url);
        drawUntil("the photo again", () -> scene.texture != null);
        assertTrue(calls.contains("status movie-forest-preview-360.png cached"));
        assertFalse(calls.contains("status " + url + " connecting"));
    }

    @Test
    public void showPhotoLoadsALocalPathOrAnAssetNameDirectly() throws Exception {
        // A local path and then an asset name each load with no download; an unknown name drains
        // the queue, leaves no texture and makes no callback, not even a status.
        File photo = tmp.newFile("photo.png");
        Files.copy(new File("src/main/assets/play_pause.png").toPath(), photo.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        player.showPhoto(photo.getPath());
        drawUntil("the file photo", () -> scene.texture != null);

        scene.texture = null;
        player.showPhoto("cardoard_active.png");
        drawUntil("the asset photo", () -> scene.texture != null);

        scene.texture = null;
        player.showPhoto("no-such-photo.png");
        drawUntil("the queue to empty", () -> scene.taskMan.taskHead == null);
        assertNull(scene.texture);
        assertTrue(calls.isEmpty());
    }

    /** The tasks that play() queues for a URL with that file name, by class name. */
    List<String> queuedFor(String name) {
        // A fresh task manager keeps earlier tasks out of the list, so only what this play()
        // pushed is seen.
        scene.taskMan = new JsTaskManager();
        JsVideo video = new JsVideo();
        video.url = MEDIA + name;
        player.play(video);
        // play() must set video.path, and the first queued task must download to exactly that
        // path.
        assertEquals(((JsDownloadTask) scene.taskMan.taskHead).path, video.path);
        List<String> tasks = new ArrayList<>();
        for (JsTask t = scene.taskMan.taskHead; t != null; t = t.next) {
            tasks.add(t.getClass().getSimpleName());
        }
        return tasks;
    }

    @Test
    public void playRoutesAUrlByItsExtensionAfterTheDownload() {
        // Routing ignores case (b.JPEG) and any query string (c.png?size=2); an unknown extension
        // such as .txt gets only the download.
        List<String> photo = Arrays.asList("JsDownloadTask", "JsShowPhotoTask");
        assertEquals(photo, queuedFor("a.jpg"));
        assertEquals(photo, queuedFor("b.JPEG"));
        assertEquals(photo, queuedFor("c.png?size=2"));
        // The query is dropped from the kept name, so c.png?size=2 is saved as c.png.
        assertEquals(filesPath("c.png"), ((JsScene.JsShowPhotoTask) scene.taskMan.taskHead.next).assetOrFullPath);
        assertEquals(Arrays.asList("JsDownloadTask", "JsPlayVideoTask"), queuedFor("d.mp4"));
        assertTrue(((JsPlayVideoTask) scene.taskMan.taskHead.next).audio);
        assertEquals(Arrays.asList("JsDownloadTask", "JsParseSceneTask"), queuedFor("e.json"));
        assertEquals(Arrays.asList("JsDownloadTask"), queuedFor("f.txt"));
    }

    @Test
    public void aParsedFeedResetsTheListThenAddsEachEnabledEntry() throws Exception {
        // Two has enable false and is skipped, while Three has no enable key and is still added,
        // so a missing flag counts as enabled.
        File feed = tmp.newFile("android.json");
        Files.write(feed.toPath(), ("[{\"title\":\"One\",\"url\":\"http://h/1.mp4\",\"enable\":true},"
                + "{\"title\":\"Two\",\"url\":\"http://h/2.mp4\",\"enable\":false},"
                + "{\"title\":\"Three\",\"url\":\"http://h/3.json\"}]").getBytes(StandardCharsets.UTF_8));

        scene.taskMan.push(new JsParseFeedTask(scene, feed.getPath()));
        // The wait ends at the first callback, yet all three are expected, so the reset and every
        // entry must arrive within one frame and looper round.
        drawUntil("the feed", () -> !calls.isEmpty());

        assertEquals(Arrays.asList("feedReset", "feedVideo One http://h/1.mp4",
                "feedVideo Three http://h/3.json"), calls);
    }

    /** A 16-bit stereo 22050 Hz WAV whose every sample is the given value. */
    String constantWav(String name, int value) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), PlayerDataTest.wav(16, 2, 22050, new int[]{value, value, value, value}));
        return f.getPath();
    }

    @Test
    public void applySceneSetsTrackYawVolumeAndGhostAndTheMixerPansThemByHeadYaw() throws Exception {
        player.addAudioTrack(constantWav("a.wav", 1000));
        player.addAudioTrack(constantWav("b.wav", 2000));
        File json = tmp.newFile("scene.json");
        // Track a gets yaw 90 and ghost 0.5 and no volume, which leaves it at 1; track b gets
        // volume 0.8 and key frames at 0.5 s (yaw under value: -90, volume 0.5) and 1.5 s (yaw
        // under yaw: 30, volume 1).
        Files.write(json.toPath(), ("{\"audioTracks\":["
                + "{\"filename\":\"http://h/media/A.WAV\",\"videoYaw\":90,\"ghost\":0.5},"
                + "{\"filename\":\"http://h/media/b.wav\",\"volume\":0.8,\"videoYaw\":["
                + "{\"time\":0.5,\"value\":-90,\"volume\":0.5},{\"time\":1.5,\"yaw\":30,\"volume\":1}]}]}")
                .getBytes(StandardCharsets.UTF_8));

        player.applyScene(json.getPath());

        JsAudioTrack a = scene.audioTracks.get(0), b = scene.audioTracks.get(1);
        assertEquals(90 * DEG, a.node.yaw, 1e-4);
        assertEquals(1f, a.node.volume, 0f);
        assertEquals(0.5f, a.node.ghost, 0f);
        // Halfway between the key frames: yaw -90 + (30 + 90) * 0.5 = -30 and volume 0.5 + 0.5 *
        // 0.5 = 0.75, so the node takes the key-frame volume, not the track's 0.8.
        b.update(1.0, false);
        assertEquals(-30 * DEG, b.node.yaw, 1e-4);
        assertEquals(0.75f, b.node.volume, 1e-6);

        // at time 0, head straight ahead: a (at +90 degrees) in the right ear, b (its first frame: -90,
        // volume 0.5) in the left
        scene.loadAudioTracks();
        JsAudioMixer mixer = scene.mixer;
        mixer.setup();
        scene.tracking.yaw = 0;
        scene.updateAudioTracks();
        mixer.generate();
        // buffer[0] is the left ear, where a (far) has gain 3 and b (near, volume 0.5) has 128;
        // buffer[1] is the right ear, with a at 256 and b at 3; each sum is shifted right by 8.
        assertEquals((1000 * 3 + 2000 * 128) >> 8, mixer.buffer[0]);
        assertEquals((1000 * 256 + 2000 * 3) >> 8, mixer.buffer[1]);

        // head turned round: the ears swap
        scene.tracking.yaw = (float) Math.PI;
        scene.updateAudioTracks();
        mixer.generate();
        assertEquals((1000 * 256 + 2000 * 3) >> 8, mixer.buffer[0]);
        assertEquals((1000 * 3 + 2000 * 128) >> 8, mixer.buffer[1]);
    }

    void tap(float x, float y) {
        // Only ACTION_DOWN is dispatched; the tests show that a down event alone counts as a tap.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        player.getView().dispatchTouchEvent(down);
        down.recycle();
    }

    @Test
    public void aTapCallsOnTapAndABottomCentreTapWhilePausedTogglesSideBySide() throws Exception {
        scene.onDrawFrame(null);
        tap(540, 1900);
        // While playing, a bottom-centre tap is an ordinary tap: onTap fires and side-by-side
        // stays off.
        assertEquals(Arrays.asList("tap"), calls);
        assertFalse(scene.sideBySide);

        player.setPlaybackPaused(true);
        // While paused the same tap toggles side-by-side each time without calling onTap, but a
        // centre tap at 540, 960 still calls it.
        tap(540, 1900);
        assertTrue(scene.sideBySide);
        tap(540, 1900);
        assertFalse(scene.sideBySide);
        tap(540, 960);
        assertEquals(Arrays.asList("tap", "tap"), calls);
    }
}
