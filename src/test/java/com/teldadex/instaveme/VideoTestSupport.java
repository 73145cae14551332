/*
 * Helpers for the video task tests: await polls a condition while pumping the main looper, and
 * awaitStarted uses it to find a started activity of a given class. samples and decode read frames
 * back out of a written file, and differing compares two decoded frames.
 */
package com.teldadex.instaveme;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaFiles;

/** What the video job tests share: waiting for a background task, and reading the frames written. */
final class VideoTestSupport {

    private VideoTestSupport() {
    }

    /** Runs the main looper until the condition holds, while a task works in the background. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Up to 2400 rounds with a 50 ms sleep, about two minutes in all. Idling comes before each
        // check so that callbacks posted to the main looper, such as completion listeners, have
        // run.
        for (int i = 0; i < 2400; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static Intent awaitStarted(Class<?> activity) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent next;
            // Drains every started activity on each poll, so intents of other classes are
            // discarded; if several match, the last one is kept.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(activity.getName())) {
                    started[0] = next;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    static List<MediaFiles.Sample> samples(String path, String mimePrefix) {
        MediaFiles.Media media = MediaFiles.read(path);
        // A negative track index means the file has no track with that mime prefix, and the list
        // comes back empty.
        int track = media.track(mimePrefix);
        List<MediaFiles.Sample> samples = new ArrayList<>();
        for (MediaFiles.Sample sample : media.samples) {
            if (track >= 0 && sample.track == track) {
                samples.add(sample);
            }
        }
        return samples;
    }

    static Bitmap decode(MediaFiles.Sample frame) {
        return BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
    }

    /** The share of pixels (0 to 1) whose colour differs clearly between two bitmaps of one size. */
    static double differing(Bitmap a, Bitmap b) {
        // The second array takes the first bitmap's pixel count, so the bitmaps must be the same
        // size.
        int[] pa = new int[a.getWidth() * a.getHeight()];
        int[] pb = new int[pa.length];
        a.getPixels(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getPixels(pb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int count = 0;
        for (int i = 0; i < pa.length; i++) {
            // A pixel counts when any of its red, green or blue values differs by more than 40.
            // For example, 10 counted pixels out of 1000 give 0.01.
            if (Math.abs(Color.red(pa[i]) - Color.red(pb[i])) > 40 || Math.abs(Color.green(pa[i]) - Color.green(pb[i])) > 40
                    || Math.abs(Color.blue(pa[i]) - Color.blue(pb[i])) > 40) {
                count++;
            }
        }
        return count / (double) pa.length;
    }
}
