/*
 * Robolectric tests of the screen that scales and shifts a trimmed video. The first test feeds
 * synthetic multi-touch events through touch(): a pinch that grows the finger span by 1.5 times,
 * then a drag. After Next it compares every output frame with the matching input frame, drawn
 * scaled 1.5 about (320, 240) and shifted by (50, 30) on black, allowing under 1% difference.
 * touch() stamps each event from the shared time field. The second test only waits for
 * ResizeVideoTask to report an error for an input file that does not exist.
 */
package com.teldadex.instaveme;

import static com.teldadex.instaveme.VideoTestSupport.awaitStarted;
import static com.teldadex.instaveme.VideoTestSupport.decode;
import static com.teldadex.instaveme.VideoTestSupport.differing;
import static com.teldadex.instaveme.VideoTestSupport.samples;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.video.resize.ResizeVideoParameters;
import com.teldadex.instaveme.video.resize.ResizeVideoTask;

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
public class ResizeVideoTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event time in milliseconds; touch() adds 20 per event, and the test adds another 1000
     * between the pinch and the drag.
     */
    private long time = 1000;

    @Test
    public void pinchAndDragScaleAndShiftEveryFrameThenOpenCaptions() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "video-trim.mp4");
        Camera.film(video, 2);
        Intent intent = new Intent(context, ResizeVideoActivity.class)
                .putExtra("videoFilePath", video.getPath())
                .putExtra("audioFilePath", "audio-trim.mp4");
        ResizeVideoActivity resize = Robolectric.buildActivity(ResizeVideoActivity.class, intent).setup().get();
        View image = resize.findViewById(R.id.imageView_resize_preview);
        // The view's centre, which both gestures start from.
        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;

        // a pinch whose span grows from 340 to 510 pixels, then a drag of (100, 60)
        touch(image, MotionEvent.ACTION_DOWN, x - 150, y);
        // The pointer index goes into the action's index bits, so this is the second finger going
        // down at 300 pixels apart.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 150, y, x + 150, y);
        // The first move sets the span to 340; the next widens it to 510, a ratio of 510 / 340 =
        // 1.5, the scale the frames are checked against.
        touch(image, MotionEvent.ACTION_MOVE, x - 170, y, x + 170, y);
        touch(image, MotionEvent.ACTION_MOVE, x - 255, y, x + 255, y);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 255, y, x + 255, y);
        touch(image, MotionEvent.ACTION_UP, x - 255, y);
        // the preview zooms about its middle, as the frames do
        float[] middle = {320, 240};
        ((ImageView) image).getImageMatrix().mapPoints(middle);
        assertEquals(x, middle[0], 1);
        assertEquals(y, middle[1], 1);
        time += 1000;
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        // A screen drag of (100, 60) appears in the expected frames as a shift of (50, 30).
        touch(image, MotionEvent.ACTION_MOVE, x + 100, y + 60);
        touch(image, MotionEvent.ACTION_UP, x + 100, y + 60);
        shadowOf(resize).clearNextStartedActivities();
        shadowOf(resize).clickMenuItem(R.id.action_resize_video);

        Intent captions = awaitStarted(AddCaptionActivity.class);
        assertEquals("audio-trim.mp4", captions.getStringExtra("audioFilePath"));
        List<MediaFiles.Sample> frames = samples(captions.getStringExtra("videoFilePath"), "video/");
        List<MediaFiles.Sample> inputFrames = samples(video.getPath(), "video/");
        // The output keeps exactly as many frames as the input.
        assertEquals(inputFrames.size(), frames.size());
        Matrix scaleAndShift = new Matrix();
        // Scaling about (320, 240) and then translating works in frame pixels, so (320, 240) maps
        // to (370, 270).
        scaleAndShift.setScale(1.5f, 1.5f, 320, 240);
        scaleAndShift.postTranslate(50, 30);
        for (int i = 0; i < frames.size(); i++) {
            // Frame timestamps are carried over unchanged.
            assertEquals(inputFrames.get(i).timeUs, frames.get(i).timeUs);
            Bitmap expected = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            // Black fills wherever the transformed frame leaves the canvas bare.
            expected.eraseColor(Color.BLACK);
            // Bitmap filtering smooths the scaled image, and the 0.01 limit on differing pixels
            // absorbs what is left of the difference from the resized output.
            new Canvas(expected).drawBitmap(decode(inputFrames.get(i)), scaleAndShift, new Paint(Paint.FILTER_BITMAP_FLAG));
            assertTrue(differing(expected, decode(frames.get(i))) < 0.01);
        }
    }

    @Test
    public void aVideoThatCannotBeOpenedFailsTheTaskWithItsError() throws Exception {
        ResizeVideoTask task = new ResizeVideoTask(Robolectric.buildActivity(Activity.class).setup().get());
        Throwable[] error = new Throwable[1];
        task.setOnTaskCompletedListener((result, cancelled, e) -> error[0] = e);
        task.execute(new ResizeVideoParameters("missing.mp4", FileUtils.getTemporaryFile(context, "video-resize.mp4").getPath(), 1, 1));
        // The test passes once the completion listener receives a non-null error.
        VideoTestSupport.await(() -> error[0] != null);
    }

    private void touch(View view, int action, float... xy) {
        // Coordinates come as flat x, y pairs, so four values give two pointers with ids 0 and 1.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        time += 20;
        // Down time and event time are both the current time; the remaining arguments give no meta
        // or button state, unit precision and a touchscreen source.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
