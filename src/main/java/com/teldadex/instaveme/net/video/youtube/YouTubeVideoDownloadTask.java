/*
 * Downloads a YouTube video in the background, choosing the highest resolution format the info
 * lists. fetchVideoInfo turns the shared URL into a video code, downloads the info parameters for
 * that code and parses them into a YouTubeVideoInfo. doInBackground rejects the video when no
 * known format exists or an error code is set, and otherwise writes the chosen format's URL to the
 * output path. FileDownloader progress callbacks feed a horizontal dialog, and onCancelRequested
 * stops an active download.
 */
package com.teldadex.instaveme.net.video.youtube;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.net.FileDownloader;
import com.teldadex.instaveme.net.StringDownloader;
import com.teldadex.instaveme.net.video.VideoNotAvailableException;

import java.io.IOException;

/**
 * Implements an asynchronous task to download YouTube videos.
 */
public final class YouTubeVideoDownloadTask extends
		ProgressTask<YouTubeVideoDownloadParameters, YouTubeVideoDownloadProgress, YouTubeVideoDownloadResult> {

	private YouTubeVideoDownloadParameters parameters;
	/**
	 * Assigned only once a format is chosen, so a cancel before that relies on the isCancelled
	 * checks alone.
	 */
	private FileDownloader videoDownloader;

	/**
	 * Constructor.
	 *
	 * @param context
	 *            The context in which the task should be executed.
	 */
	public YouTubeVideoDownloadTask(Context context) {
		super(context);
	}

	@Override
	protected void onPreExecute() {
		String title = context
				.getString(R.string.title_dialog_youtube_video_download);
		String message = context
				.getString(R.string.message_dialog_downloading_video);

		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);

		super.onPreExecute();
	}

	@Override
	protected YouTubeVideoDownloadResult doInBackground(
			YouTubeVideoDownloadParameters... params) {
		YouTubeVideoDownloadResult videoDownloadResult = null;
		this.parameters = params[0];

		try {
			if (!isCancelled()) {
				// fetch video info
				String videoURLString = parameters.getVideoURLString();
				YouTubeVideoInfo videoInfo = fetchVideoInfo(videoURLString);
				// Sorts the info's format list in place by descending resolution and takes the
				// first entry, or null when no format was recognised.
				YouTubeVideoFormat bestVideoFormat = videoInfo
						.getBestAvailableFormat();

				// An error code of 0 is the default when the info carried none. A missing format
				// or a nonzero code ends in VideoNotAvailableException, which the catch below
				// stores as the task's error instead of letting it propagate.
				if (bestVideoFormat != null && videoInfo.getErrorCode() == 0) {
					// A cancel during the info fetch is caught here, and the task returns null
					// with no error set.
					if (!isCancelled()) {
						// download the video
						videoDownloader = new FileDownloader(
								parameters.getOutputPath());
						videoDownloader
								.setOnProgressChangedListener(new FileDownloader.OnProgressChangedListener() {

                                    @Override
                                    public void onProgressChanged(
                                            long bytesDownloaded, long totalBytes) {
                                        YouTubeVideoDownloadProgress progress = new YouTubeVideoDownloadProgress(
                                                bytesDownloaded, totalBytes);
                                        YouTubeVideoDownloadTask.this
                                                .publishProgress(progress);
                                    }
                                });
						videoDownloader.downloadFile(bestVideoFormat
								.getVideoURLString());
						// The result carries the chosen format, so callers can read its quality,
						// for example High720p when 720 was the highest resolution found.
						videoDownloadResult = new YouTubeVideoDownloadResult(
								parameters.getOutputPath(), bestVideoFormat);
					}
				} else {
					// the video is corrupted or not available
					throw new VideoNotAvailableException(
							videoInfo.getErrorCode(), videoInfo.getErrorMessage());
				}
			}
		} catch (Exception ex) {
			String logTag = getClass().getName();
			Log.e(logTag, String.valueOf(ex.getMessage()));
			// Every failure, including the VideoNotAvailableException thrown above, is stored for
			// the base class and the task returns null.
			setError(ex);
		}

		return videoDownloadResult;
	}

	@Override
	protected void onProgressUpdate(YouTubeVideoDownloadProgress... values) {
		super.onProgressUpdate(values);

		YouTubeVideoDownloadProgress progress = values[0];
		// Sizes of 2 GiB or more are counted in KiB, so that they fit in an int.
		int unit = progress.getTotalBytes() > Integer.MAX_VALUE ? 1024 : 1;
		// For example, a total of 2,147,483,648 bytes uses unit 1024 and a maximum of 2,097,152,
		// whereas 50,000,000 bytes keep unit 1.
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
	protected void onPostExecute(YouTubeVideoDownloadResult result) {
		super.onPostExecute(result);
	}

	private YouTubeVideoInfo fetchVideoInfo(String videoURLString)
			throws IOException {
		// The info request is built from the extracted code, not from the shared URL itself.
		String videoCode = YouTubeUtils.getVideoCode(videoURLString);
		String videoInfoURLString = YouTubeUtils.createVideoInfoURLString(videoCode);
		StringDownloader infoDownloader = new StringDownloader();
		String videoInfoString = infoDownloader.downloadString(videoInfoURLString);
		YouTubeVideoInfo videoInfo = YouTubeVideoInfo.parse(videoInfoString);
		return videoInfo;
	}
}
