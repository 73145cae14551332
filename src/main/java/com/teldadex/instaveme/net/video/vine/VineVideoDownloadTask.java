/*
 * Downloads a Vine video in the background behind a horizontal progress dialog. doInBackground
 * fetches the video page and parses its meta tags into a VineVideoInfo. It then streams the
 * contentURL address into the output path with a FileDownloader, whose callback publishes byte
 * counts to onProgressUpdate. The downloader field lets onCancelRequested stop a running transfer.
 * Any exception is logged with the class name and passed to setError, and the task then returns
 * null.
 */
package com.teldadex.instaveme.net.video.vine;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.net.FileDownloader;
import com.teldadex.instaveme.net.StringDownloader;

import java.io.IOException;

public final class VineVideoDownloadTask extends
		ProgressTask<VineVideoDownloadParameters, VineVideoDownloadProgress, VineVideoDownloadResult> {
	
	private VineVideoDownloadParameters parameters;
	/**
	 * Null until the page has been parsed, so a cancel that arrives earlier only reaches the
	 * superclass.
	 */
	private FileDownloader videoDownloader;
	
	public VineVideoDownloadTask(Context context) {
		super(context);
	}
	
	@Override
	protected void onPreExecute() {
		String title = context.getString(R.string.title_dialog_vine_video_download);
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
	protected VineVideoDownloadResult doInBackground(VineVideoDownloadParameters... params) {
		// Left null when cancelled or on error, so a non-null result means the download completed.
		VineVideoDownloadResult resultToReturn = null;
		parameters = params[0];		
		try {
			if (!isCancelled()) {
				VineVideoInfo videoInfo = fetchVideoInfo(parameters.getVideoURLString());
				// A cancel that arrives while the page is being fetched is caught here, before any
				// file transfer starts.
				if (!isCancelled()) {
					videoDownloader = new FileDownloader(parameters.getOutputPath());
					videoDownloader.setOnProgressChangedListener(new FileDownloader.OnProgressChangedListener() {
						@Override
						public void onProgressChanged(long bytesDownloaded, long totalBytes) {
							VineVideoDownloadTask.this.publishProgress(new VineVideoDownloadProgress(bytesDownloaded, totalBytes));
						}
					});
					videoDownloader.downloadFile(videoInfo.getVideoURLString());					
					// The result's path is the requested output path.
					resultToReturn = new VineVideoDownloadResult(parameters.getOutputPath(), videoInfo);
				}
			}
		} catch(Exception ex) {
			String className = getClass().getName();
			// String.valueOf avoids passing a null message to Log.e.
			Log.e(className, String.valueOf(ex.getMessage()));
			setError(ex);
		}		
		return resultToReturn;
	}
	
	@Override
	protected void onProgressUpdate(VineVideoDownloadProgress... values) {
		super.onProgressUpdate(values);
		VineVideoDownloadProgress progress = values[0];
		// Files of 2 GB or more are counted in KiB, so that their sizes fit in an int.
		int unit = progress.getTotalBytes() > Integer.MAX_VALUE ? 1024 : 1;
		// For example, a total of 3,000,000,000 bytes gives a maximum of 2,929,687; a total of
		// 1,000,000 bytes is used unchanged.
		dialog.setMax((int)(progress.getTotalBytes() / unit));
		dialog.setProgress((int)(progress.getBytesDownloaded() / unit));
	}
	
	@Override
	protected void onCancelRequested() {
		if (videoDownloader != null) videoDownloader.cancel();
		super.onCancelRequested();
	}
	
	@Override
	protected void onPostExecute(VineVideoDownloadResult result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Fetches the page HTML and parses it; IOException is left to the catch in doInBackground.
	 */
	private VineVideoInfo fetchVideoInfo(String urlString) throws IOException {
		StringDownloader infoDownloader = new StringDownloader();
		String videoInfoContent = infoDownloader.downloadString(urlString);
		VineVideoInfo videoInfo = VineVideoInfo.parse(videoInfoContent);
		return videoInfo;
	}
	
}
