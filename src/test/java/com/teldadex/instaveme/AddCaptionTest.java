/*
 * Robolectric tests of the caption step. The first films a clip with the Camera stub, extracts its
 * audio, opens AddCaptionActivity with both paths, types captions and clicks the add-captions
 * item. It then checks the MixAudioActivity intent: captions are upper-cased, the audio path is
 * passed on and the output's audio matches the extracted audio sample for sample. Each captioned
 * frame is 640 by 672, the 640 by 480 input between two 96-pixel bars, and whiteColumns measures
 * where the white caption lies in each bar. The second test checks that a task given a file that
 * does not exist reports an error to its completion listener.
 */
package com.teldadex.instaveme;

import static com.teldadex.instaveme.VideoTestSupport.awaitStarted;
import static com.teldadex.instaveme.VideoTestSupport.decode;
import static com.teldadex.instaveme.VideoTestSupport.differing;
import static com.teldadex.instaveme.VideoTestSupport.samples;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.teldadex.instaveme.audio.AudioExtractor;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.video.captions.CaptionVideoParameters;
import com.teldadex.instaveme.video.captions.CaptionVideoTask;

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
public class AddCaptionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void captionsGoInBarsAboveAndBelowWithTheTrimmedAudioThenAudioScreenOpens() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "video-resize.mp4");
        Camera.film(video, 1);
        File audio = FileUtils.getTemporaryFile(context, "audio-trim.mp4");
        new AudioExtractor(video.getPath(), audio.getPath()).extractAllAudio();
        Intent intent = new Intent(context, AddCaptionActivity.class)
                .putExtra("videoFilePath", video.getPath())
                .putExtra("audioFilePath", audio.getPath());
        AddCaptionActivity captions = Robolectric.buildActivity(AddCaptionActivity.class, intent).setup().get();

        ((EditText) captions.findViewById(R.id.editText_caption_top)).setText("top");
        ((EditText) captions.findViewById(R.id.editText_caption_bottom)).setText("bottom");
        // Drops activities started during setup so that only the one the menu click leads to is
        // left.
        shadowOf(captions).clearNextStartedActivities();
        shadowOf(captions).clickMenuItem(R.id.action_add_captions);

        Intent mix = awaitStarted(MixAudioActivity.class);
        assertEquals("TOP", mix.getStringExtra("topCaption"));
        assertEquals("BOTTOM", mix.getStringExtra("bottomCaption"));
        assertEquals(audio.getPath(), mix.getStringExtra("audioFilePath"));
        String withAudio = mix.getStringExtra("videoFilePath");
        // Two outputs sit in one folder: the captioned video video-caption.mp4 and that video
        // muxed with the audio.
        assertTrue(withAudio.endsWith("video-caption-with-audio.mp4"));
        List<MediaFiles.Sample> trimmedAudio = samples(audio.getPath(), "audio/");
        List<MediaFiles.Sample> mixedAudio = samples(withAudio, "audio/");
        // Audio must come through unchanged: same count, time stamps and bytes, sample by sample.
        assertEquals(trimmedAudio.size(), mixedAudio.size());
        for (int i = 0; i < mixedAudio.size(); i++) {
            assertEquals(trimmedAudio.get(i).timeUs, mixedAudio.get(i).timeUs);
            assertArrayEquals(trimmedAudio.get(i).data, mixedAudio.get(i).data);
        }

        List<MediaFiles.Sample> inputFrames = samples(video.getPath(), "video/");
        List<MediaFiles.Sample> frames = samples(new File(new File(withAudio).getParent(), "video-caption.mp4").getPath(), "video/");
        // Captioning and muxing must neither drop nor add a frame.
        assertEquals(inputFrames.size(), frames.size());
        assertEquals(frames.size(), samples(withAudio, "video/").size());
        for (int i = 0; i < frames.size(); i++) {
            Bitmap frame = decode(frames.get(i));
            // 672 = 96 + 480 + 96: bars at rows 0..95 and 576..671, the input image at rows
            // 96..575.
            assertEquals(640, frame.getWidth());
            assertEquals(672, frame.getHeight());
            // The middle band must match the input frame within the differing measure's 0.01
            // bound.
            assertTrue(differing(decode(inputFrames.get(i)), Bitmap.createBitmap(frame, 0, 96, 640, 480)) < 0.01);
            int[] top = whiteColumns(Bitmap.createBitmap(frame, 0, 0, 640, 96));
            int[] bottom = whiteColumns(Bitmap.createBitmap(frame, 0, 576, 640, 96));
            // each caption is centred, and BOTTOM is about twice as wide as TOP
            assertTrue(Math.abs(top[0] + top[1] - 640) < 20 && Math.abs(bottom[0] + bottom[1] - 640) < 20);
            // BOTTOM has six letters to TOP's three, so its span must exceed 1.6 times TOP's.
            assertTrue(bottom[1] - bottom[0] > 1.6 * (top[1] - top[0]));
        }
    }

    @Test
    public void aVideoThatCannotBeOpenedFailsTheTaskWithItsError() throws Exception {
        // The task is hosted on a bare Activity, as no caption screen is needed to run it.
        CaptionVideoTask task = new CaptionVideoTask(Robolectric.buildActivity(Activity.class).setup().get());
        Throwable[] error = new Throwable[1];
        task.setOnTaskCompletedListener((result, cancelled, e) -> error[0] = e);
        task.execute(new CaptionVideoParameters("missing.mp4", FileUtils.getTemporaryFile(context, "video-caption.mp4").getPath(), "TOP", "BOTTOM"));
        // Passes once the listener receives a non-null error; the result and cancelled flag are
        // not checked.
        VideoTestSupport.await(() -> error[0] != null);
    }

    /** The first and last columns holding white in a bar where every pixel is black or white. */
    private static int[] whiteColumns(Bitmap bar) {
        // Starts at width and -1 so that any white pixel narrows them; a bar with no white fails
        // the assertion below.
        int[] columns = {bar.getWidth(), -1};
        for (int x = 0; x < bar.getWidth(); x++) {
            for (int y = 0; y < bar.getHeight(); y++) {
                int pixel = bar.getPixel(x, y);
                // Every pixel must have equal channels, so the bars hold only greys; red above 200
                // counts as white.
                assertTrue(Color.red(pixel) == Color.green(pixel) && Color.green(pixel) == Color.blue(pixel));
                if (Color.red(pixel) > 200) {
                    columns[0] = Math.min(columns[0], x);
                    columns[1] = Math.max(columns[1], x);
                }
            }
        }
        assertTrue(columns[1] > columns[0]);
        return columns;
    }
}
