/*
 * Downloads a World Star video in the background while a horizontal progress dialog shows the
 * bytes received. doInBackground first fetches the video page and reads the file URL from it
 * through WorldStarVideoInfo. It then writes that URL to the output path with a FileDownloader
 * whose callbacks become progress updates for onProgressUpdate. A cancel request takes effect at
 * the checks between steps, or stops the running FileDownloader through onCancelRequested.
 */
package com.teldadex.instaveme.net.video.worldstar;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.net.FileDownloader;
import com.teldadex.instaveme.net.StringDownloader;

import java.io.IOException;

/**
 * Implements an asynchronous task to download World Star videos.
 */
public final class WorldStarVideoDownloadTask
		extends
		ProgressTask<WorldStarVideoDownloadParameters, WorldStarVideoDownloadProgress, WorldStarVideoDownloadResult> {

	private WorldStarVideoDownloadParameters parameters;
	/**
	 * Null until the page has been fetched, so a cancel during that fetch only takes effect at the
	 * next isCancelled check.
	 */
	private FileDownloader videoDownloader;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context in which the task should be executed.
	 */
	public WorldStarVideoDownloadTask(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() {
		String title = context
				.getString(R.string.title_dialog_world_star_video_download);
		String message = context
				.getString(R.string.message_dialog_downloading_video);

		dialog.setTitle(title);
		dialog.setMessage(message);
		// A horizontal, determinate bar is what lets onProgressUpdate's max and progress values
		// show; back cancels the dialog, touches outside it do not.
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);

		super.onPreExecute();
	}

	@Override
	protected WorldStarVideoDownloadResult doInBackground(
			WorldStarVideoDownloadParameters... params) {
		WorldStarVideoDownloadResult videoDownloadResult = null;
		this.parameters = params[0];

		try {
			if (!isCancelled()) {
				// fetch video info
				String videoURLString = parameters.getVideoURLString();
				WorldStarVideoInfo videoInfo = fetchVideoInfo(videoURLString);

				// Checked again after the page fetch so that a cancel during it skips the file
				// download; the result then stays null and no error is set.
				if (!isCancelled()) {
					// download the video
					videoDownloader = new FileDownloader(
							parameters.getOutputPath());
					videoDownloader
							.setOnProgressChangedListener(new FileDownloader.OnProgressChangedListener() {

								@Override
								public void onProgressChanged(
										long bytesDownloaded, long totalBytes) {
									WorldStarVideoDownloadProgress progress = new WorldStarVideoDownloadProgress(
											bytesDownloaded, totalBytes);
									WorldStarVideoDownloadTask.this
											.publishProgress(progress);
								}
							});
					videoDownloader.downloadFile(videoInfo.getVideoURLString());
					// Built only after downloadFile returns normally, so any download failure
					// leaves the result null and is recorded below.
					videoDownloadResult = new WorldStarVideoDownloadResult(
							parameters.getOutputPath(), videoInfo);
				}
			}
		} catch (Exception ex) {
			String logTag = getClass().getName();
			// The exception message may be null, so it is logged as text.
			Log.e(logTag, String.valueOf(ex.getMessage()));
			// The exception is stored for the base class instead of being rethrown, and the task
			// returns null.
			setError(ex);
		}

		return videoDownloadResult;
	}

	@Override
	protected void onProgressUpdate(WorldStarVideoDownloadProgress... values) {
		super.onProgressUpdate(values);

		WorldStarVideoDownloadProgress progress = values[0];
		// Sizes over Integer.MAX_VALUE are counted in KiB, so that they fit in an int.
		int unit = progress.getTotalBytes() > Integer.MAX_VALUE ? 1024 : 1;
		// For example, 3,221,225,472 total bytes use unit 1024 and give a maximum of 3,145,728,
		// while 104,857,600 bytes keep unit 1.
		dialog.setMax((int) (progress.getTotalBytes() / unit));
		dialog.setProgress((int) (progress.getBytesDownloaded() / unit));
	}

	@Override
	protected void onCancelRequested() {
		if (videoDownloader != null) {
			videoDownloader.cancel();
		}
		super.onCancelRequested();
	}

	@Override
	protected void onPostExecute(WorldStarVideoDownloadResult result) {
		super.onPostExecute(result);
	}

	/**
	 * Downloads the page at the shared URL itself and reads the file variable from its shockwave
	 * object; a page without that variable yields an info whose URL is null.
	 */
	private WorldStarVideoInfo fetchVideoInfo(String videoURLString)
			throws IOException {
		StringDownloader infoDownloader = new StringDownloader();
		String videoInfoString = infoDownloader.downloadString(videoURLString);
		WorldStarVideoInfo videoInfo = WorldStarVideoInfo
				.parse(videoInfoString);
		return videoInfo;
	}
}
