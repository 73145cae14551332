/*
 * Robolectric tests of the screen that sets a veme's soundtrack before preview. Setup films a
 * one-second video, extracts its audio into the trimmed-audio file and opens MixAudioActivity with
 * both paths and two captions. The first test taps Next three times through next(): with the
 * trimmed audio, with picked music offset by the seek bar, and muted. Each time it inspects the
 * file handed to PreviewVemeActivity, where a sample's payload is its filming time, so audioTimes
 * can prove which slice of sound was kept. The others step the record button through its states on
 * the main looper's clock and stop an AudioRecorder past its maximum.
 */
package com.teldadex.instaveme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;

import com.teldadex.instaveme.audio.AudioExtractor;
import com.teldadex.instaveme.audio.AudioRecorder;
import com.teldadex.instaveme.imaging.BitmapUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import stubs.media.Camera;
import stubs.media.MediaFiles;

@RunWith(RobolectricTestRunner.class)
public class MixAudioActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File trimmedAudio;
	private MixAudioActivity activity;

	@Before
	public void setUp() throws Exception {
		// The captioned video carries the trimmed audio; each audio sample's bytes hold its time.
		File video = folder.newFile("video-caption-with-audio.mp4");
		Camera.film(video, 1);
		trimmedAudio = folder.newFile("audio-trim.mp4");
		// Extracting the whole audio track lets the first test compare sample counts one for one
		// with the veme's audio.
		new AudioExtractor(video.getPath(), trimmedAudio.getPath()).extractAllAudio();

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MixAudioActivity.class)
				.putExtra("videoFilePath", video.getPath())
				.putExtra("audioFilePath", trimmedAudio.getPath())
				.putExtra("topCaption", "TOP")
				.putExtra("bottomCaption", "BOTTOM");
		activity = Robolectric.buildActivity(MixAudioActivity.class, intent).setup().get();
		// The first visit's help overlay.
		shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void nextOpensPreviewOfWatermarkedVideoWithTrimmedAudioMusicOrNone() throws Exception {
		String veme = next();
		assertWatermarked(VideoTestSupport.decode(VideoTestSupport.samples(veme, "video/").get(0)));
		// With no music picked, the veme carries every trimmed sample, unshifted, so startUs is 0.
		assertEquals(VideoTestSupport.samples(trimmedAudio.getPath(), "audio/").size(), audioTimes(veme, 0));

		// A music file from the picker, its bar at 1 s: the music from 1 s on.
		File music = folder.newFile("music.mp4");
		// A three-second clip, so music taken from 1 s on still leaves two seconds of samples.
		Camera.film(folder.newFile("music-video.mp4"), 3);
		new AudioExtractor(folder.getRoot() + "/music-video.mp4", music.getPath()).extractAllAudio();
		activity.findViewById(R.id.button_audio_choose_audio).performClick();
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/*", picker.getType());
		// The picker's result is faked as a file URI pointing at the extracted music.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(music)));
		assertEquals(activity.getString(R.string.title_toast_audio_music_track), ShadowToast.getTextOfLatestToast());
		((SeekBar) activity.findViewById(R.id.seekBar_audio_trim)).setProgress(1);
		// With the bar at 1, each sample's payload is its timestamp plus 1,000,000 µs; the sample
		// at 0 holds 1,000,000.
		assertTrue(audioTimes(next(), 1000000) > 0);

		// Muted: no audio track at all.
		activity.findViewById(R.id.imageButton_audio_mute).performClick();
		MediaFiles.Media muted = MediaFiles.read(next());
		// Muted output keeps only one track, and track("audio/") answers -1 because none has an
		// audio type.
		assertEquals(1, muted.tracks.size());
		assertEquals(-1, muted.track("audio/"));
	}

	@Test
	public void recordButtonStartsStopsThenDeletesRecording() {
		Button record = activity.findViewById(R.id.button_audio_record_audio);
		record.performClick();
		assertEquals(activity.getString(R.string.title_toast_audio_record_start), ShadowToast.getTextOfLatestToast());

		// Half a second on the main looper's clock gives the recording some length before the
		// second tap stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		record.performClick();
		assertEquals(activity.getString(R.string.title_toast_audio_record_finish), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.title_button_clear_recording), record.getText().toString());

		record.performClick();
		assertEquals(activity.getString(R.string.title_toast_audio_record_delete), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.title_button_record_audio), record.getText().toString());

		// Reaching the video's length stops the recording as the second tap does.
		record.performClick();
		// Three seconds runs past the one-second video, so the limit fires without another tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(activity.getString(R.string.title_toast_audio_record_finish), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.title_button_clear_recording), record.getText().toString());
	}

	@Test
	public void stoppingARecorderThatReachedItsMaximumDoesNothing() throws Exception {
		AudioRecorder recorder = new AudioRecorder(folder.newFile("recording.mp4").getPath());
		// A 100 ms maximum with 200 ms idled means the limit is reached first; the test passes if
		// stop and release throw nothing.
		recorder.setMaximumDuration(100);
		recorder.prepare();
		recorder.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		recorder.stop();
		recorder.release();
	}

	/** Taps Next and returns the video the preview screen is given to play. */
	private String next() throws Exception {
		// Next is a menu item, so it is clicked through the shadow rather than a view.
		shadowOf(activity).clickMenuItem(R.id.action_mix_audio);
		Intent preview = VideoTestSupport.awaitStarted(PreviewVemeActivity.class);
		// The preview must allow saving, and the captions from the intent pass through unchanged.
		assertTrue(preview.getBooleanExtra("canSave", false));
		assertEquals("TOP", preview.getStringExtra("topCaption"));
		assertEquals("BOTTOM", preview.getStringExtra("bottomCaption"));
		return preview.getStringExtra("videoFilePath");
	}

	/** Checks every audio sample carries the time it was filmed at, offset by startUs; returns their count. */
	private static int audioTimes(String veme, long startUs) {
		List<MediaFiles.Sample> samples = VideoTestSupport.samples(veme, "audio/");
		for (MediaFiles.Sample sample : samples) {
			// ByteBuffer reads the first eight payload bytes as a big-endian long, which holds the
			// time that sample was filmed.
			assertEquals(sample.timeUs + startUs, ByteBuffer.wrap(sample.data).getLong());
		}
		// The non-empty check stops the loop above from passing with nothing to check.
		assertFalse(samples.isEmpty());
		return samples.size();
	}

	/** The first frame (solid red below its time text) is 640x672 with the watermark at the bottom left. */
	private void assertWatermarked(Bitmap frame) {
		// The expected frame is drawn the same way, with BitmapUtils placing the watermark on a
		// red 640x672 bitmap.
		Bitmap expected = Bitmap.createBitmap(640, 672, Bitmap.Config.ARGB_8888);
		expected.eraseColor(Color.RED);
		BitmapUtils.addWatermarkToBitmap(expected,
				BitmapFactory.decodeResource(activity.getResources(), R.drawable.watermark), 0, 0);
		assertEquals(640, frame.getWidth());
		assertEquals(672, frame.getHeight());
		// Only the bottom 200 rows, 472 to 671, are compared, since the time text sits above them.
		int[] want = new int[640 * 200];
		int[] got = new int[640 * 200];
		expected.getPixels(want, 0, 640, 0, 472, 640, 200);
		frame.getPixels(got, 0, 640, 0, 472, 640, 200);
		// Index 640 * 100 is row 100 of the slice, column 0; a non-red pixel there proves the
		// watermark was drawn, so the array comparison is not red against red.
		assertFalse(want[640 * 100] == Color.RED); // the watermark's first column, at 572
		assertArrayEquals(want, got);
	}
}
