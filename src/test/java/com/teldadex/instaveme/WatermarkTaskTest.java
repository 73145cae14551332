/*
 * Checks WatermarkTask on a real pipeline: a one-second clip from the Camera stub is first
 * captioned by CaptionVideoTask, and the captioned file is then watermarked. Each task's
 * completion is turned into a flag by completion and awaited with VideoTestSupport.await, so the
 * second task starts only after the first has succeeded. The frames of both files are then decoded
 * and compared one by one.
 */
package com.teldadex.instaveme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.video.captions.CaptionVideoParameters;
import com.teldadex.instaveme.video.captions.CaptionVideoTask;
import com.teldadex.instaveme.video.watermark.WatermarkParameters;
import com.teldadex.instaveme.video.watermark.WatermarkTask;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.media.Camera;
import stubs.media.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void everyFrameOfACaptionedVideoCarriesTheWatermarkJustAboveTheBottomBar() throws Exception {
        // All three files are temporary files from FileUtils, and each stage reads the previous
        // stage's output.
        File video = FileUtils.getTemporaryFile(context, "video-resize.mp4");
        Camera.film(video, 1);
        File captioned = FileUtils.getTemporaryFile(context, "video-caption.mp4");
        File watermarked = FileUtils.getTemporaryFile(context, "video-watermark.mp4");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CaptionVideoTask captionTask = new CaptionVideoTask(activity);
        // The listener must be set before execute, so that the completion cannot come before it is
        // in place.
        boolean[] captionDone = completion(captionTask);
        captionTask.execute(new CaptionVideoParameters(video.getPath(), captioned.getPath(), "TOP", "BOTTOM"));
        VideoTestSupport.await(() -> captionDone[0]);

        WatermarkTask task = new WatermarkTask(activity);
        boolean[] done = completion(task);
        task.execute(new WatermarkParameters(captioned.getPath(), watermarked.getPath(), 0, 0));
        VideoTestSupport.await(() -> done[0]);

        Bitmap watermark = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);
        List<MediaFiles.Sample> inputFrames = VideoTestSupport.samples(captioned.getPath(), "video/");
        List<MediaFiles.Sample> frames = VideoTestSupport.samples(watermarked.getPath(), "video/");
        // The watermark must not add or drop frames, so frame i of the output matches frame i of
        // the input.
        assertEquals(inputFrames.size(), frames.size());
        for (int i = 0; i < frames.size(); i++) {
            Bitmap input = VideoTestSupport.decode(inputFrames.get(i));
            Bitmap expected = input.copy(Bitmap.Config.ARGB_8888, true);
            // The expected frame is the input with the watermark drawn at x 0, its bottom edge at
            // row 576.
            new Canvas(expected).drawBitmap(watermark, 0, 576 - watermark.getHeight(), null);
            Bitmap frame = VideoTestSupport.decode(frames.get(i));
            // Each frame must differ from its input at all, and must match the expected frame on
            // all but under 0.1% of its pixels.
            assertTrue(VideoTestSupport.differing(input, frame) > 0);
            assertTrue(VideoTestSupport.differing(expected, frame) < 0.001);
        }
    }

    @Test
    public void aVideoThatCannotBeOpenedFailsTheTaskWithItsError() throws Exception {
        WatermarkTask task = new WatermarkTask(Robolectric.buildActivity(Activity.class).setup().get());
        Throwable[] error = new Throwable[1];
        // This test passes only if the listener receives a non-null error; otherwise await times
        // out.
        task.setOnTaskCompletedListener((result, cancelled, e) -> error[0] = e);
        task.execute(new WatermarkParameters("missing.mp4", FileUtils.getTemporaryFile(context, "video-watermark.mp4").getPath(), 0, 0));
        VideoTestSupport.await(() -> error[0] != null);
    }

    private static boolean[] completion(ProgressTask<?, ?, ?> task) {
        boolean[] done = new boolean[1];
        // The flag is set only when there is a result, so a task that fails or is cancelled leaves
        // it false and the waiting test ends with "timed out".
        task.setOnTaskCompletedListener((result, cancelled, error) -> done[0] = result != null);
        return done;
    }
}
