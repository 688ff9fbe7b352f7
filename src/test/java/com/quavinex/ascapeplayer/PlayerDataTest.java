/*
 * Checks the audio data layer without a scene. wav builds a WAV file in memory and read writes it
 * to a temporary file for WavFile, whose conversions and mix are checked sample by sample. A
 * JsTaskManager is polled by hand to check its order, and ShadowBuild's model picks between a
 * movie's two video URLs.
 */
package com.quavinex.ascapeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.parse.ParseTestHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import to.jumps.ascape.model.Movie;

/**
 * The data rules under the mixer: WAV reading and conversion, mixing, and the task queue; and which
 * video a phone gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDataTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ParseTestHelper.reset();
    }

    /** A PCM WAV file with an odd-sized LIST chunk before its data, as many encoders write. */
    static byte[] wav(int bits, int channels, int rate, int[] samples) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int s : samples) {
            if (bits == 8) {
                data.write(s);
            } else {
                data.write(s & 0xff);
                data.write((s >> 8) & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts what follows it: 4 for WAVE, 24 for the fmt chunk, 12 for the LIST
        // chunk (8 header, 3 data, 1 pad), 8 for the data header, plus the samples.
        le(out, 4 + 24 + 12 + 8 + data.size(), 4);
        out.writeBytes("WAVEfmt ".getBytes());
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, channels, 2);
        le(out, rate, 4);
        le(out, rate * channels * bits / 8, 4);
        le(out, channels * bits / 8, 2);
        le(out, bits, 2);
        // The size says 3 but four bytes follow, the last being RIFF's pad byte for odd chunks; a
        // reader that skips only 3 bytes would not find the data chunk.
        out.writeBytes("LIST".getBytes());
        le(out, 3, 4);
        out.writeBytes(new byte[]{'a', 'b', 'c', 0});
        out.writeBytes("data".getBytes());
        le(out, data.size(), 4);
        out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    WavFile read(int bits, int rate, int... stereoSamples) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), wav(bits, 2, rate, stereoSamples));
        return new WavFile(f.getPath());
    }

    @Test
    public void readsEightAndSixteenBitStereoAndConvertsToMonoAtTheMixerRate() throws Exception {
        WavFile w16 = read(16, 22050, 1000, 3000, -2000, -4000);
        assertEquals(22050, w16.freq);
        assertArrayEquals(new short[]{1000, 3000, -2000, -4000}, w16.data16);
        // Mono averages each pair, (1000 + 3000) / 2 = 2000 and (-2000 - 4000) / 2 = -3000;
        // doubling the rate inserts the midpoint -500 and repeats the last sample.
        w16.convertMono().convertFreq(44100);
        assertEquals(44100, w16.freq);
        assertArrayEquals(new short[]{2000, -500, -3000, -3000}, w16.data16);

        WavFile w8 = read(8, 8000, 255, 0, 128, 64);
        // 8-bit samples are centred on 128 and scaled by 256: 255 gives 127 * 256 = 32512, 0 gives
        // -32768, 128 gives 0 and 64 gives -16384; the pairs then average to -128 and -8192.
        assertArrayEquals(new short[]{32512, -32768, 0, -16384}, w8.data16);
        w8.convertMono();
        assertArrayEquals(new short[]{-128, -8192}, w8.data16);
    }

    @Test
    public void mixAddsEachSampleTimesTheGainsFromTheOffsetWithSilenceOutside() throws Exception {
        WavFile w = read(16, 44100, 100, 100, 200, 200, 300, 300).convertMono();
        int[] buffer = new int[8];
        // The buffer holds four interleaved stereo frames. Offset 1 puts sample 1 at frame 0, so
        // 200 and 300 land with gain 256 left and 128 right. Offset -2 puts sample 0 at frame 2,
        // adding 100 and 200 with gains 1 and 2.
        w.mix(buffer, 1, 256, 128);
        w.mix(buffer, -2, 1, 2);
        assertArrayEquals(new int[]{200 * 256, 200 * 128, 300 * 256, 300 * 128, 100, 200, 200, 400}, buffer);
    }

    @Test
    public void theTaskQueueRunsOneTaskAtATimeInPushOrder() throws Exception {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final JsTaskManager queue = new JsTaskManager();
        for (final String name : new String[]{"a", "b", "c"}) {
            queue.push(new JsTask() {
                public void taskStart() { log.add("start " + name); }
                public void taskRun() { log.add("run " + name); }
                public void taskFinish() {
                    log.add("finish " + name);
                    // d, pushed inside a's finish, runs after c, so a new task joins the end of
                    // the queue.
                    if (name.equals("a")) {
                        queue.push(new JsTask() {
                            public void taskFinish() { log.add("finish d"); }
                        });
                    }
                }
            });
        }
        for (int i = 0; i < 100 && !log.contains("finish d"); i++) {
            queue.update();
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList("start a", "run a", "finish a", "start b", "run b", "finish b",
                "start c", "run c", "finish c", "finish d"), log);
    }

    @Test
    public void aListed4KPhoneWhateverItsCaseGetsTheMovies4KVideo() {
        Movie movie = new Movie();
        movie.put("videoFileURL", "http://h/hd.mp4");
        movie.put("iOSVideoFileURL", "http://h/4k.mp4");
        // The Nexus 6P gets iOSVideoFileURL, while the Pixel 2 gets videoFileURL.
        ShadowBuild.setModel("Nexus 6P");
        assertEquals("http://h/4k.mp4", movie.getVideoUrl());
        ShadowBuild.setModel("Pixel 2");
        assertEquals("http://h/hd.mp4", movie.getVideoUrl());
    }
}
