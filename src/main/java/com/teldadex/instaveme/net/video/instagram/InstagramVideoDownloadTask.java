/*
 * Downloads an Instagram post's video in the background behind a horizontal progress dialog.
 * doInBackground fetches the post page and parses its meta tags into an InstagramVideoInfo. It
 * then streams the og:video URL into the output path through a FileDownloader, whose callback
 * feeds publishProgress and so onProgressUpdate. The downloader is kept in a field, so
 * onCancelRequested can stop a transfer that is already running. Any exception is logged and
 * passed to setError, and the task then returns a null result.
 */
package com.teldadex.instaveme.net.video.instagram;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.net.FileDownloader;
import com.teldadex.instaveme.net.StringDownloader;

import java.io.IOException;

public final class InstagramVideoDownloadTask extends
		ProgressTask<InstagramVideoDownloadParameters, InstagramVideoDownloadProgress, InstagramVideoDownloadResult> {
	
	private InstagramVideoDownloadParameters parameters;
	/**
	 * Assigned only after the page has been parsed; before that it is null, which is why
	 * onCancelRequested checks it.
	 */
	private FileDownloader videoDownloader;
	
	public InstagramVideoDownloadTask(Context context) {
		super(context);
	}
	
	@Override
	protected void onPreExecute() {
		String title = context.getString(R.string.title_dialog_instagram_video_download);
		String message = context.getString(R.string.message_dialog_downloading_video);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		super.onPreExecute();
	}

	@Override
	protected InstagramVideoDownloadResult doInBackground(InstagramVideoDownloadParameters... params) {
		// Stays null when the task is cancelled or fails, so only a completed download returns a
		// result.
		InstagramVideoDownloadResult resultToReturn = null;
		parameters = params[0];		
		try {
			if (!isCancelled()) {
				InstagramVideoInfo videoInfo = fetchVideoInfo(parameters.getVideoURLString());
				// Checked a second time so that a cancel during the page fetch skips the file
				// transfer.
				if (!isCancelled()) {
					videoDownloader = new FileDownloader(parameters.getOutputPath());
					videoDownloader.setOnProgressChangedListener(new FileDownloader.OnProgressChangedListener() {
						@Override
						public void onProgressChanged(long bytesDownloaded, long totalBytes) {
							InstagramVideoDownloadTask.this.publishProgress(new InstagramVideoDownloadProgress(bytesDownloaded, totalBytes));
						}
					});
					videoDownloader.downloadFile(videoInfo.getVideoURLString());					
					// Reports the requested output path, not a path returned by the downloader.
					resultToReturn = new InstagramVideoDownloadResult(parameters.getOutputPath(), videoInfo);
				}
			}
		} catch(Exception ex) {
			String className = getClass().getName();
			// String.valueOf turns a null exception message into the text "null".
			Log.e(className, String.valueOf(ex.getMessage()));
			setError(ex);
		}		
		return resultToReturn;
	}
	
	@Override
	protected void onProgressUpdate(InstagramVideoDownloadProgress... values) {
		super.onProgressUpdate(values);
		InstagramVideoDownloadProgress progress = values[0];
		// Sizes of 2 GB or more are counted in KiB, so that they fit in an int; a total of 0 or -1
		// from the downloader is passed through unchanged.
		int unit = progress.getTotalBytes() > Integer.MAX_VALUE ? 1024 : 1;
		// For example, a total of 3,000,000,000 bytes gives a maximum of 2,929,687, and
		// 1,500,000,000 downloaded bytes show as 1,464,843.
		dialog.setMax((int)(progress.getTotalBytes() / unit));
		dialog.setProgress((int)(progress.getBytesDownloaded() / unit));
	}
	
	@Override
	protected void onCancelRequested() {
		if (videoDownloader != null) videoDownloader.cancel();
		super.onCancelRequested();
	}
	
	@Override
	protected void onPostExecute(InstagramVideoDownloadResult result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Downloads the post page as text and parses its meta tags; IOException from the fetch reaches
	 * the catch in doInBackground.
	 */
	private InstagramVideoInfo fetchVideoInfo(String urlString) throws IOException {
		StringDownloader infoDownloader = new StringDownloader();
		String videoInfoContent = infoDownloader.downloadString(urlString);
		InstagramVideoInfo videoInfo = InstagramVideoInfo.parse(videoInfoContent);
		return videoInfo;
	}
	
}
