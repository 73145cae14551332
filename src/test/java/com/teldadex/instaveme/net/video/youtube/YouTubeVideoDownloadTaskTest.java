/*
 * Tests YouTubeVideoDownloadTask against a local VideoSitesServer that serves videos posted under
 * a code. download runs the task and waits on the main looper until its completion listener fires,
 * then returns the task so the test can read its error and progress dialog. The cancel test writes
 * into a named pipe so that it controls how fast the download goes. The last test parses video
 * info text directly, with no server involved.
 */
package com.teldadex.instaveme.net.video.youtube;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Looper;

import com.teldadex.instaveme.net.video.VideoNotAvailableException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.sites.VideoSitesServer;

@RunWith(RobolectricTestRunner.class)
public class YouTubeVideoDownloadTaskTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private VideoSitesServer server;

	@Before
	public void startServer() throws Exception {
		server = new VideoSitesServer(folder.newFolder("sites"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void downloadsPublishedVideoElseEndsWithAnswersErrorCode() throws Exception {
		byte[] bytes = new byte[150000];
		// A byte pattern of i*31 rather than zeros, so that lost or reordered bytes fail the
		// comparison.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 31);
		File video = folder.newFile("video.mp4");
		Files.write(video.toPath(), bytes);
		server.post(video, "ABCDEFGHIJK");
		File output = new File(folder.getRoot(), "output.mp4");

		YouTubeVideoDownloadTask task = download("http://www.youtube.com/watch?v=ABCDEFGHIJK", output);
		ProgressDialog dialog = task.getProgressDialog();
		assertNull(task.getError());
		assertArrayEquals(bytes, Files.readAllBytes(output.toPath()));
		// When the download ends, the dialog's maximum and progress must both equal the file
		// length.
		assertEquals(bytes.length, dialog.getMax());
		assertEquals(bytes.length, dialog.getProgress());

		// A code never posted is expected to fail with a VideoNotAvailableException whose code is
		// 100.
		task = download("http://youtu.be/NOTPOSTED00", new File(folder.getRoot(), "none.mp4"));
		VideoNotAvailableException error = (VideoNotAvailableException) task.getError();
		assertEquals(100, error.getErrorCode());
	}

	@Test
	public void cancellingTheDialogStopsTheFileDownload() throws Exception {
		File video = folder.newFile("video.mp4");
		Files.write(video.toPath(), new byte[4 * 1024 * 1024]);
		server.post(video, "ABCDEFGHIJK");
		// A pipe as the output, so the download goes only as fast as the test reads it.
		File output = new File(folder.getRoot(), "output.mp4");
		// mkfifo must exit with 0, so this test needs a system with that command.
		assertEquals(0, new ProcessBuilder("mkfifo", output.getPath()).start().waitFor());
		List<Boolean> outcome = new ArrayList<>();
		YouTubeVideoDownloadTask task = new YouTubeVideoDownloadTask(Robolectric.buildActivity(Activity.class).setup().get());
		task.setOnTaskCompletedListener((result, cancelled, error) -> outcome.add(cancelled));
		task.execute(new YouTubeVideoDownloadParameters("http://youtu.be/ABCDEFGHIJK", output.getPath()));
		long read;
		try (InputStream pipe = new FileInputStream(output)) {
			// The one-byte read blocks until the task has begun writing, so the cancel comes
			// mid-download. Idling runs the cancel's effects on the main looper, and the drain
			// then reads until the writer closes the pipe.
			read = pipe.read(new byte[1]);
			task.getProgressDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			read += pipe.transferTo(OutputStream.nullOutputStream());
		}
		// If fewer bytes than the full 4 MiB came through, the cancel stopped the transfer.
		assertTrue(read < video.length());
		for (int i = 0; i < 3000 && outcome.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one completion, and it reports cancelled.
		assertEquals(Arrays.asList(true), outcome);
	}

	@Test
	public void bestFormatIsTheHighestKnownResolution() throws Exception {
		String standard = URLEncoder.encode("itag=36&url=http%3A%2F%2Fa,itag=22&url=http%3A%2F%2Fb,itag=5&url=http%3A%2F%2Fc", "UTF-8");
		String adaptive = URLEncoder.encode("itag=18&url=http%3A%2F%2Fd,itag=299&url=http%3A%2F%2Fe", "UTF-8");
		YouTubeVideoInfo info = YouTubeVideoInfo.parse("url_encoded_fmt_stream_map=" + standard + "&adaptive_fmts=" + adaptive);

		assertEquals(3, info.getAvailableFormats().size());
		assertEquals("http://b", info.getBestAvailableFormat().getVideoURLString());
		assertEquals(YouTubeVideoQuality.High720p, info.getBestAvailableFormat().getVideoQuality());
	}

	private static YouTubeVideoDownloadTask download(String url, File output) throws InterruptedException {
		List<Object> outcome = new ArrayList<>();
		YouTubeVideoDownloadTask task = new YouTubeVideoDownloadTask(Robolectric.buildActivity(Activity.class).setup().get());
		task.setOnTaskCompletedListener((result, cancelled, error) -> outcome.add(result));
		task.execute(new YouTubeVideoDownloadParameters(url, output.getPath()));
		// The progress dialog must be showing right after execute.
		assertTrue(task.getProgressDialog().isShowing());
		// The task works on AsyncTask's own thread and reports on the main looper.
		for (int i = 0; i < 3000 && outcome.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one completion must have come, within about 30 seconds.
		assertEquals(1, outcome.size());
		return task;
	}
}
