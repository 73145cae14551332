/*
 * Robolectric tests of the preview screen. The first plays a one-second captioned clip, taps Save
 * and checks the result. The VemeRepository over the "vemes" storage folder holds one veme with
 * its info file, a byte-identical video and the joined caption, and the temporary video is gone.
 * The back intent to MainActivity then shows the veme in its list. The second reaches the private
 * player by reflection, checks that it plays again after pause and resume and that destroying the
 * screen releases it.
 */
package com.teldadex.instaveme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teldadex.instaveme.data.Veme;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.repository.VemeRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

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

@RunWith(RobolectricTestRunner.class)
public class PreviewSaveTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savingThePreviewStoresTheVemeAndListsIt() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "watermarked.mp4");
        Camera.film(video, 1);
        byte[] bytes = Files.readAllBytes(video.toPath());
        Intent intent = new Intent(context, PreviewVemeActivity.class)
                .putExtra("videoFilePath", video.getPath())
                .putExtra("topCaption", "Top")
                .putExtra("bottomCaption", "Bottom")
                .putExtra("canSave", true);
        PreviewVemeActivity preview = Robolectric.buildActivity(PreviewVemeActivity.class, intent).setup().get();
        // Clearing the started activities means the intent read after saving is the one the save
        // started.
        shadowOf(preview).clearNextStartedActivities();
        // Idling the main looper lets the player's queued callbacks run, so playback has begun
        // before isPlaying is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(preview.isPlaying());

        ArrayList<View> saveItems = new ArrayList<>();
        // The Save action is found by its visible text; the first matching view is tapped.
        preview.getWindow().getDecorView().findViewsWithText(saveItems, "Save", View.FIND_VIEWS_WITH_TEXT);
        saveItems.get(0).performClick();

        // The repository is opened straight on the storage folder, so the check does not depend on
        // the screen's own state.
        Veme[] vemes = new VemeRepository(FileUtils.getStorageFile(context, "vemes").getPath()).getAll();
        assertEquals(1, vemes.length);
        // The full caption joins top and bottom with ", ".
        assertEquals("Top, Bottom", vemes[0].getFullCaption());
        File folder = new File(FileUtils.getStorageFile(context, "vemes"), vemes[0].getVemeId());
        assertTrue(new File(folder, Veme.VEME_INFO_FILE).exists());
        assertArrayEquals(bytes, Files.readAllBytes(new File(folder, Veme.VEME_VIDEO_FILE).toPath()));
        // The temporary video no longer exists after saving, while the stored copy holds its
        // bytes.
        assertFalse(video.exists());

        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masking checks only the CLEAR_TOP bit, so other flags on the intent do not fail the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // MainActivity is built from the very intent the save started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        shadowOf(getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView_vemes);
        assertEquals(1, list.getCount());
        assertEquals("Top, Bottom",
                ((TextView) list.getChildAt(0).findViewById(R.id.textView_veme_caption)).getText().toString());
    }

    @Test
    public void aSavedVemeKeepsPlayingAfterThePhoneComesBackAndItsPlayerIsReleased() throws Exception {
        File video = FileUtils.getTemporaryFile(context, "veme.mp4");
        Camera.film(video, 1);
        Intent intent = new Intent(context, PreviewVemeActivity.class).putExtra("videoFilePath", video.getPath());
        ActivityController<PreviewVemeActivity> controller = Robolectric.buildActivity(PreviewVemeActivity.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        // The player is read from the private field so the same instance can be inspected after
        // destroy.
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");

        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(controller.get().isPlaying());
        // The one-second clip reports a 1000 ms duration.
        assertEquals(1000, controller.get().getDuration());

        controller.pause().stop().destroy();
        // END is the state a released MediaPlayer reaches.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
    }
}
