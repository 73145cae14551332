/*
 * Robolectric tests of the screen that imports a video from a pasted site URL. Before each test a
 * local VideoSitesServer starts over a "sites" folder inside the JUnit temporary folder, and after
 * each test it stops. Most tests type into the URL field and tap import through importFrom. They
 * then read the latest dialog's title through title(), and for a posted video they also check the
 * intent that opens the trim screen and the downloaded bytes. The site launch buttons and
 * FileDownloader are also exercised directly. Setup drops the first started activity, so each
 * later getNextStartedActivity call returns only what a test triggered.
 */
package com.teldadex.instaveme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.teldadex.instaveme.net.FileDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.media.Camera;
import stubs.sites.VideoSitesServer;

@RunWith(RobolectricTestRunner.class)
public class ImportVideoFromSitesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VideoSitesServer server;
	private ImportVideoActivity activity;

	@Before
	public void setUp() throws Exception {
		// The folder lives under the temporary folder, so everything the server serves is removed
		// after each test.
		server = new VideoSitesServer(folder.newFolder("sites"));
		server.start();
		activity = Robolectric.buildActivity(ImportVideoActivity.class).setup().get();
		// The first visit's help overlay.
		shadowOf(activity).getNextStartedActivity();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void downloadsEachSitesVideoThenOpensTrimScreen() throws Exception {
		File video = new File(folder.getRoot(), "camera.mp4");
		// A one-second clip; the same bytes are posted under three ids whose lengths are 10, 11
		// and 20 characters, matching the id each URL in the table below carries.
		Camera.film(video, 1);
		server.post(video, "ABCDEFGHIJ");
		server.post(video, "ABCDEFGHIJK");
		server.post(video, "ABCDEFGHIJKLMNOPQRST");
		// Each row pairs a pasted URL with the title the progress dialog must carry while that
		// site's download runs.
		Object[][] sites = {
				{ "http://instagram.com/p/ABCDEFGHIJ", R.string.title_dialog_instagram_video_download },
				{ "http://vine.co/v/ABCDEFGHIJK", R.string.title_dialog_vine_video_download },
				{ "http://www.worldstarhiphop.com/videos/video.php?v=ABCDEFGHIJKLMNOPQRST", R.string.title_dialog_world_star_video_download },
		};
		for (Object[] site : sites) {
			ProgressDialog progress = (ProgressDialog) importFrom((String) site[0]);
			assertEquals(activity.getString((Integer) site[1]), title(progress));
			// The trim screen's intent names the downloaded file, which is how the download is
			// found.
			Intent trim = VideoTestSupport.awaitStarted(TrimVideoActivity.class);

			File download = new File(trim.getStringExtra("videoFilePath"));
			assertEquals("download.mp4", download.getName());
			assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(download.toPath()));
			// Progress and maximum both equal the file length in bytes, so the dialog counted
			// every byte of the download.
			assertEquals(video.length(), progress.getProgress());
			assertEquals(video.length(), progress.getMax());
			// Every row downloads to the same name, download.mp4, so deleting it makes the next
			// row's byte comparison read only that row's download.
			download.delete();
		}
	}

	@Test
	public void urlGoesToFirstMatchingSiteElseShowsItsDialog() throws Exception {
		// A URL without a scheme matches no site and gets the invalid-URL dialog rather than a
		// download.
		assertEquals(activity.getString(R.string.title_dialog_invalid_url), title(importFrom("instagram.com/p/ABC")));

		// Instagram, then Vine, then World Star; nothing is published, so each ends not available.
		Object[][] urls = {
				{ "http://instagram.com/p/NOTPOSTED0", R.string.title_dialog_instagram_video_download },
				{ "http://vine.co/v/NOTPOSTED00?instagram.com/p/NOTPOSTED0", R.string.title_dialog_instagram_video_download },
				{ "http://www.worldstarhiphop.com/videos/video.php?v=NOTPOSTED0NOTPOSTED0&vine.co/v/NOTPOSTED00", R.string.title_dialog_vine_video_download },
		};
		for (Object[] url : urls) {
			// Later sites' patterns hidden in a query string show the match order: the Vine URL
			// carrying an Instagram path gets Instagram's title, and the World Star URL carrying a
			// Vine path gets Vine's.
			assertEquals(activity.getString((Integer) url[1]), title(importFrom((String) url[0])));
			// Once the progress dialog is replaced, the latest dialog is the result dialog for
			// this row.
			VideoTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			assertEquals(activity.getString(R.string.title_dialog_video_not_available), title(ShadowDialog.getLatestDialog()));
		}
	}

	@Test
	public void aFailedDownloadWithNoMessageStillShowsItsDialog() {
		// NoSuchElementException built with no arguments has a null message, and the completion
		// handler must still show the not-available dialog.
		activity.onTaskCompleted(null, false, new java.util.NoSuchElementException());
		assertEquals(activity.getString(R.string.title_dialog_video_not_available), title(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void siteButtonsOpenTheAppWhenInstalledElseTheSite() {
		Object[][] sites = {
				{ R.id.button_launch_instagram, "com.instagram.android", "http://instagram.com" },
				{ R.id.button_launch_vine, "co.vine.android", "https://vine.co" },
				{ R.id.button_launch_worldstar, "com.pt.wshhp", "http://www.worldstarhiphop.com" },
		};
		ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
		for (Object[] site : sites) {
			View button = activity.findViewById((Integer) site[0]);
			button.performClick();
			// With no app installed for the package, the tap opens a VIEW intent for the site's
			// web address.
			Intent web = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, web.getAction());
			assertEquals(Uri.parse((String) site[2]), web.getData());

			// The fake launcher activity's class name is the package name plus ".Main", e.g.
			// "co.vine.android.Main".
			ComponentName launcher = new ComponentName((String) site[1], site[1] + ".Main");
			// Registering the activity with a MAIN/LAUNCHER filter makes the package resolve as
			// installed, so the second tap must start that component instead of the browser.
			packageManager.addActivityIfNotPresent(launcher);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			packageManager.addIntentFilterForActivity(launcher, filter);
			button.performClick();
			assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		}
	}

	@Test
	public void fileDownloaderClosesTheFileItOpenedAndReportsAnErrorStatus() throws Exception {
		File video = folder.newFile("video.mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		server.post(video, "ABCDEFGHIJ");
		List<Integer> statuses = new ArrayList<>();
		// The anonymous subclass reads the protected outputStream, which the path constructor
		// opened as a FileOutputStream.
		var downloader = new FileDownloader(new File(folder.getRoot(), "download.mp4").getPath()) {
			boolean isFileOpen() {
				// A closed channel means the downloader closed the file once the download
				// finished.
				return ((FileOutputStream) outputStream).getChannel().isOpen();
			}
		};
		downloader.setOnCompletedListener((status, totalSize) -> statuses.add(status));
		downloader.downloadFile("http://instagram.com/ABCDEFGHIJ.mp4");
		assertFalse(downloader.isFileOpen());

		// This downloader writes to an in-memory stream, so only the HTTP failure is under test.
		FileDownloader missing = new FileDownloader(new ByteArrayOutputStream());
		missing.setOnCompletedListener((status, totalSize) -> statuses.add(status));
		// A missing post answers 404; downloadFile throws FileNotFoundException, yet the listener
		// still receives the status first.
		assertThrows(FileNotFoundException.class, () -> missing.downloadFile("http://instagram.com/NOTPOSTED0.mp4"));
		// Statuses arrive in call order: 200 for the posted file, then 404 for the missing one.
		assertEquals(Arrays.asList(200, 404), statuses);
	}

	private Dialog importFrom(String text) {
		((TextView) activity.findViewById(R.id.textView_video_url)).setText(text);
		activity.findViewById(R.id.button_import_video_from_url).performClick();
		// Whatever dialog the tap showed last, progress or error.
		return ShadowDialog.getLatestDialog();
	}

	private static CharSequence title(Dialog dialog) {
		// ProgressDialog extends AlertDialog, so the cast serves progress dialogs and plain alert
		// dialogs alike.
		return shadowOf((AlertDialog) dialog).getTitle();
	}
}
