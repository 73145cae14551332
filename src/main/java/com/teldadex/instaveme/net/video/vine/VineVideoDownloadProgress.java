/*
 * Vine progress report that carries the downloader's downloaded and total byte counts to the
 * task's dialog.
 */
package com.teldadex.instaveme.net.video.vine;

import com.teldadex.instaveme.net.video.VideoDownloadProgress;

public final class VineVideoDownloadProgress extends VideoDownloadProgress {
	
	public VineVideoDownloadProgress(long bytesDownloaded, long totalBytes) {
		super(bytesDownloaded, totalBytes);
	}
	
}
