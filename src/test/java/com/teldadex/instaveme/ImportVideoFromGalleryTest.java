/*
 * Robolectric tests of importing a video through the gallery picker. pickFromGallery starts
 * ImportVideoActivity, clicks the gallery button, checks that the picker asks for any video type
 * with ACTION_GET_CONTENT and returns the given file as the picked result. One test checks that a
 * real clip is copied byte for byte to the temporary download file and opens the trim screen with
 * that path. The other checks that a file with no video track brings up the unsupported-video
 * dialog and starts nothing.
 */
package com.teldadex.instaveme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.teldadex.instaveme.io.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.media.Camera;

@RunWith(RobolectricTestRunner.class)
public class ImportVideoFromGalleryTest {

    private ImportVideoActivity pickFromGallery(File video) {
        ImportVideoActivity activity = Robolectric.buildActivity(ImportVideoActivity.class).setup().get();
        shadowOf(activity).getNextStartedActivity(); // the first visit's help overlay
        activity.findViewById(R.id.button_choose_from_gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        // Feeds the file's URI back as if the user had picked it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        return activity;
    }

    @Test
    public void pickedCameraVideoIsCopiedAndOpensTheTrimScreen() throws Exception {
        File video = new File(Files.createTempDirectory("camera").toFile(), "clip.mp4");
        Camera.film(video, 2);

        ImportVideoActivity activity = pickFromGallery(video);

        File copy = FileUtils.getTemporaryFile(activity, "download.mp4");
        // The copy must equal the source byte for byte.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(copy.toPath()));
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(copy.getPath(), trim.getStringExtra("videoFilePath"));
    }

    @Test
    public void fileWithNoVideoTrackShowsTheUnsupportedVideoDialog() throws Exception {
        File notAVideo = File.createTempFile("notes", ".mp4");
        // Plain text under an .mp4 name: the suffix alone does not pass, since no video track can
        // be found.
        Files.write(notAVideo.toPath(), "no tracks here".getBytes());

        ImportVideoActivity activity = pickFromGallery(notAVideo);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_dialog_unsupported_video), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.message_dialog_unsupported_video_video), shadowOf(dialog).getMessage());
        // After the rejection no trim screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
