/*
 * Tests the main screen's veme list against vemes written straight into the app's repository, each
 * with a video filmed by the Camera stub. saveVeme stores a veme and then films its file at the
 * veme's full path, so the file sits inside the repository folder. startList builds MainActivity
 * and drains the activities started during setup, so the next started activity a test reads is the
 * one its own click caused. Each test idles the main looper after an action before it reads the
 * views, so posted work has run first.
 */
package com.teldadex.instaveme;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teldadex.instaveme.data.Veme;
import com.teldadex.instaveme.io.FileUtils;
import com.teldadex.instaveme.repository.VemeRepository;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.media.Camera;
import stubs.media.Gallery;

@RunWith(RobolectricTestRunner.class)
public class VemeListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsSavedVemesNewestFirstOrTheEmptyMessage() throws Exception {
        // Nothing has been saved yet, so the list starts with no rows and the empty message
        // showing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.listView_vemes);
        TextView empty = controller.get().findViewById(R.id.textView_empty_list);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());

        // GregorianCalendar months count from zero, so 2 is March and 5 is June; the old veme is
        // filmed for 1 second and the new one for 2.
        saveVeme("Old", "Veme", 2015, 2, 1, 1);
        saveVeme("New", "", 2016, 5, 2, 2);
        // Pausing and resuming is how the test makes the already open screen show vemes saved
        // after setup, and idling lets that work finish before the rows are read.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();

        assertEquals(View.GONE, empty.getVisibility());
        // Newest first, so the 2016 veme is row 0. An empty bottom caption leaves "New" alone,
        // while two captions are joined as "Old, Veme". The durations are the filmed lengths in
        // seconds.
        assertRow(list.getChildAt(0), "June 2, 2016", "New", "2 sec");
        assertRow(list.getChildAt(1), "March 1, 2015", "Old, Veme", "1 sec");
    }

    @Test
    public void tappingARowPlaysThatVemeWithoutSaveOrCancel() throws Exception {
        // "Long" has the later date, so it is row 0, which is why the preview reports 2000 ms.
        saveVeme("Short", "", 2015, 0, 1, 1);
        saveVeme("Long", "", 2016, 0, 1, 2);
        MainActivity main = startList();
        ListView list = main.findViewById(R.id.listView_vemes);

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        PreviewVemeActivity preview = Robolectric.buildActivity(PreviewVemeActivity.class, intent).setup().get();
        // Idling for 500 ms advances the looper clock, which is why playback is expected at
        // exactly 500.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

        assertTrue(preview.isPlaying());
        assertEquals(2000, preview.getDuration());
        assertEquals(500, preview.getCurrentPosition());
        assertEquals(View.GONE, preview.findViewById(R.id.button_preview_cancel).getVisibility());
        ArrayList<View> saveItems = new ArrayList<>();
        // No view anywhere in the window may carry the text "Save", so a save action cannot be
        // offered by a menu item or button.
        preview.getWindow().getDecorView().findViewsWithText(saveItems, "Save", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(saveItems.isEmpty());
    }

    @Test
    public void vemeOptionsSaveToGalleryShareAndDelete() throws Exception {
        Gallery.install();
        Veme veme = saveVeme("Top", "Bottom", 2016, 0, 1, 1);
        // The repository file's bytes, which both the gallery copy and the shared file must match.
        byte[] bytes = Files.readAllBytes(new File(veme.getFullFilePath()).toPath());
        // The expected public copy is Movies/Vemes/<veme id>.mp4.
        File publicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Vemes/" + veme.getVemeId() + ".mp4");
        MainActivity main = startList();
        ListView list = main.findViewById(R.id.listView_vemes);

        list.getChildAt(0).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Top, Bottom", shadowOf(options).getTitle().toString());
        assertArrayEquals(new CharSequence[] {"Save Veme to Gallery", "Share Veme", "Delete Veme"},
                shadowOf(options).getItems());
        // Item 0 must copy the file byte for byte and send a media scan for the copy as the last
        // broadcast.
        shadowOf(options).clickOnItem(0);
        assertArrayEquals(bytes, Files.readAllBytes(publicFile.toPath()));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(publicFile), scan.getData());

        // The public copy is removed first, so the later byte check proves that sharing writes it
        // again.
        publicFile.delete();
        // The row's share button brings up a dialog too, and its item 1 is chosen. The chooser
        // must wrap a send intent whose stream is the public copy.
        list.getChildAt(0).findViewById(R.id.imageButton_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(publicFile), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(bytes, Files.readAllBytes(publicFile.toPath()));

        list.getChildAt(0).performLongClick();
        // Item 2 deletes the veme. After the looper idles, the veme's whole folder (its file's
        // parent) must be gone and the list empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(veme.getFullFilePath()).getParentFile().exists());
        assertEquals(0, list.getCount());
    }

    /** Stores a veme in the app's repository, its video filmed by the camera. */
    private Veme saveVeme(String top, String bottom, int year, int month, int day, int seconds) throws Exception {
        // The repository is rooted at the app's "vemes" storage folder, the one the list in these
        // tests shows.
        VemeRepository repository = new VemeRepository(FileUtils.getStorageFile(context, "vemes").getPath());
        Veme veme = new Veme(UUID.randomUUID().toString(), Veme.VEME_VIDEO_FILE, top, bottom,
                new GregorianCalendar(year, month, day).getTime());
        repository.insert(veme);
        // The repository path is set after the insert so that getFullFilePath points inside the
        // repository, where the video is then filmed.
        veme.setRepositoryPath(repository.getRootDirectoryPath());
        Camera.film(new File(veme.getFullFilePath()), seconds);
        return veme;
    }

    private MainActivity startList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /**
     * Besides the three texts, the thumbnail's top-left pixel must be red, the colour the Camera
     * stub paints during each video's first second.
     */
    private static void assertRow(View row, String date, String caption, String duration) {
        assertEquals(date, ((TextView) row.findViewById(R.id.textView_veme_date)).getText().toString());
        assertEquals(caption, ((TextView) row.findViewById(R.id.textView_veme_caption)).getText().toString());
        assertEquals(duration, ((TextView) row.findViewById(R.id.textView_veme_duration)).getText().toString());
        ImageView thumbnail = row.findViewById(R.id.imageView_veme_preview);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
    }
}
