package com.teldadex.instaveme.net.video.youtube;

import com.teldadex.instaveme.net.video.VideoDownloadProgress;

/**
 * Encapsulates the progress parameters associated with the download of a YouTube video.
 */
public final class YouTubeVideoDownloadProgress extends VideoDownloadProgress {

	/**
	 * Creates a new value object.
	 * 
	 * @param bytesDownloaded
	 * 			The total amount of bytes that have been downloaded so far.
	 * @param totalBytes
	 * 			The total amount of bytes that need to be downloaded.
	 */
	public YouTubeVideoDownloadProgress(long bytesDownloaded, long totalBytes) {
		// Values pass through unchanged, and neither is checked for range.
		super(bytesDownloaded, totalBytes);
	}
}
