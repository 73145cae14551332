/*
 * Robolectric tests of the trimming step and the pieces behind it. The clips are filmed at 30
 * frames per second with an audio sample every 20 ms, and each audio payload holds its filming
 * time. That lets the tests prove which window a trim kept and how it was retimed. The screen test
 * trims 3 s starting at 2 s from a 10 s clip and checks the files handed to the resize screen.
 * Other tests call TrimVideoFilter, AudioExtractor, TrimVideoTask, VideoDecoder and PeriodicTimer
 * directly. The player release test reads the private player by reflection.
 */
package com.teldadex.instaveme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.teldadex.instaveme.VideoTestSupport.await;
import static com.teldadex.instaveme.VideoTestSupport.awaitStarted;
import static com.teldadex.instaveme.VideoTestSupport.decode;
import static com.teldadex.instaveme.VideoTestSupport.samples;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.teldadex.instaveme.audio.AudioExtractor;
import com.teldadex.instaveme.core.PeriodicTimer;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.video.VideoDecoder;
import com.teldadex.instaveme.video.trim.TrimVideoFilter;
import com.teldadex.instaveme.video.trim.TrimVideoParameters;
import com.teldadex.instaveme.video.trim.TrimVideoTask;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.media.Camera;
import stubs.media.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void trimKeepsOnlyTheWindowThenOpensResize() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 10);
        Intent intent = new Intent(context, TrimVideoActivity.class).putExtra("videoFilePath", video.getPath());
        TrimVideoActivity trim = Robolectric.buildActivity(TrimVideoActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(trim.isPlaying());
        // The ten-second clip's length is shown as minutes and seconds.
        assertEquals("00:10", ((TextView) trim.findViewById(R.id.label_trim_total_time)).getText().toString());

        ((SeekBar) trim.findViewById(R.id.seekBar_trim_video)).setProgress(2);
        ((Spinner) trim.findViewById(R.id.spinner_trim_length)).setSelection(0);
        shadowOf(getMainLooper()).idle();
        shadowOf(trim).clearNextStartedActivities();
        shadowOf(trim).clickMenuItem(R.id.action_trim_video);

        Intent resize = awaitStarted(ResizeVideoActivity.class);
        List<MediaFiles.Sample> frames = samples(resize.getStringExtra("videoFilePath"), "video/");
        List<MediaFiles.Sample> inputFrames = samples(video.getPath(), "video/");
        // 3 s at 30 frames per second is 90 frames.
        assertEquals(90, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            // Output frame i comes from input frame 60 + i, since the window starts 2 s in.
            MediaFiles.Sample source = inputFrames.get(60 + i);
            // Timestamps are shifted back by the 2,000,000 µs start, so output frame 0 is at 0.
            assertEquals(source.timeUs - 2000000, frames.get(i).timeUs);
            // Each kept frame decodes to the same pixels as its source.
            assertTrue(decode(frames.get(i)).sameAs(decode(source)));
        }
        List<MediaFiles.Sample> audio = samples(resize.getStringExtra("audioFilePath"), "audio/");
        // 3 s at one sample per 20 ms is 150 samples.
        assertEquals(150, audio.size());
        for (int i = 0; i < audio.size(); i++) {
            assertEquals(i * 20000L, audio.get(i).timeUs);
            // Sample i is timed at i × 20 ms but was filmed at 2 s later, e.g. sample 1 at 20,000
            // holds 2,020,000.
            assertEquals(2000000 + i * 20000L, ByteBuffer.wrap(audio.get(i).data).getLong());
        }

        trim.findViewById(R.id.button_trim_cancel).performClick();
        Intent main = shadowOf(trim).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Here the flags must equal CLEAR_TOP exactly, not merely include it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
    }

    @Test
    public void leavingTheScreenReleasesItsPlayer() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 1);
        Intent intent = new Intent(context, TrimVideoActivity.class).putExtra("videoFilePath", video.getPath());
        ActivityController<TrimVideoActivity> controller = Robolectric.buildActivity(TrimVideoActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");

        controller.pause().stop().destroy();
        // END is the state a released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
    }

    @Test
    public void aNegativeEndKeepsEveryFrameFromTheStartTimedFromZero() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 2);
        File out = FileUtils.getTemporaryFile(context, "video-trim.mp4");
        // Start at 1,000,000 µs with an end of -1 on a two-second clip at 640x480.
        TrimVideoFilter filter = new TrimVideoFilter(video.getPath(), out.getPath(), 1000000, -1, 640, 480);
        filter.start();
        filter.applyFilter();
        filter.stop();
        filter.release();

        List<MediaFiles.Sample> frames = samples(out.getPath(), "video/");
        // From 1 s to the end of the two-second clip is 30 frames.
        assertEquals(30, frames.size());
        assertEquals(0, frames.get(0).timeUs);
        // The last input frame, 59, is at 59,000,000 / 30 = 1,966,666 µs, so it lands at 966,666
        // after the 1 s shift.
        assertEquals(59 * 1000000L / 30 - 1000000, frames.get(29).timeUs);
    }

    @Test
    public void audioExtractorStartsAtTheSyncSampleBeforeTheStartAndRetimesFromIt() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 2);
        File out = FileUtils.getTemporaryFile(context, "audio-trim.mp4");
        // 1,010,000 µs falls between the samples at 1,000,000 and 1,020,000.
        new AudioExtractor(video.getPath(), out.getPath(), 1010000, AudioExtractor.DURATION_FOREVER).extractAllAudio();

        List<MediaFiles.Sample> audio = samples(out.getPath(), "audio/");
        // 50 samples: the one at 1,000,000 µs through the end of the second second.
        assertEquals(50, audio.size());
        // The sample filmed at 1,000,000 µs is included and timed at 0 rather than at -10,000.
        assertEquals(0, audio.get(0).timeUs);
        assertEquals(1000000, ByteBuffer.wrap(audio.get(0).data).getLong());
        for (int i = 1; i < audio.size(); i++) {
            // Later samples are shifted back by the requested 1,010,000 µs, e.g. the one filmed at
            // 1,020,000 µs lands at 10,000.
            assertEquals(1000000 + i * 20000L - 1010000, audio.get(i).timeUs);
            assertEquals(1000000 + i * 20000L, ByteBuffer.wrap(audio.get(i).data).getLong());
        }
    }

    @Test
    public void cancellingTheTaskStopsItsFilter() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 10);
        File out = FileUtils.getTemporaryFile(context, "video-trim.mp4");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrimVideoTask task = new TrimVideoTask(activity);
        boolean[] cancelled = new boolean[1];
        // The flag is set only when the task reports cancellation with no result.
        task.setOnTaskCompletedListener((result, wasCancelled, error) -> cancelled[0] = wasCancelled && result == null);
        task.execute(new TrimVideoParameters(video.getPath(), out.getPath(),
                FileUtils.getTemporaryFile(context, "audio-trim.mp4").getPath(), 0, 10000000, 640, 480));

        // Waiting for progress means the cancel lands while frames are being written.
        await(() -> task.getProgressDialog().getProgress() > 0);
        task.getProgressDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> cancelled[0]);

        int frames = samples(out.getPath(), "video/").size();
        // Some frames but fewer than the clip's 300 (10 s × 30) shows the filter stopped partway
        // through.
        assertTrue(frames > 0 && frames < 300);
        // Cancelling also leaves no audio output file behind.
        assertFalse(FileUtils.getTemporaryFile(context, "audio-trim.mp4").exists());
    }

    @Test
    public void decoderSeekingBackAfterTheEndDecodesAgain() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "camera.mp4");
        Camera.film(video, 1);
        VideoDecoder decoder = new VideoDecoder(video.getPath(), 640, 480);
        decoder.start();
        // Advancing until the decoder reports end of stream puts it past the last frame.
        while (!decoder.isEndOfStream()) {
            decoder.advance();
        }
        // Seeking to 0 after the end must clear end-of-stream, and the next frame is at time 0.
        decoder.seekTo(0);
        decoder.advance();
        assertFalse(decoder.isEndOfStream());
        assertEquals(0, decoder.getPresentationTime());
        decoder.release();
    }

    @Test
    public void theLoopTimerRunsFromStartUntilStop() {
        PeriodicTimer timer = new PeriodicTimer(500);
        timer.start();
        // The timer reports running right after start, without idling the main looper.
        assertTrue(timer.isRunning());
        timer.stop();
        assertFalse(timer.isRunning());
    }
}
