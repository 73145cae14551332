package com.teldadex.instaveme.net.video.worldstar;

import com.teldadex.instaveme.net.video.VideoDownloadProgress;

/**
 * Encapsulates the progress parameters associated with the download of a World star video.
 */
public final class WorldStarVideoDownloadProgress extends VideoDownloadProgress {

	/**
	 * Creates a new value object.
	 * 
	 * @param bytesDownloaded
	 * 			The total amount of bytes that have been downloaded so far.
	 * @param totalBytes
	 * 			The total amount of bytes that need to be downloaded.
	 */
	public WorldStarVideoDownloadProgress(long bytesDownloaded, long totalBytes) {
		// Byte counts go to the base class unchanged, and no check ties bytesDownloaded to
		// totalBytes.
		super(bytesDownloaded, totalBytes);
	}
}
