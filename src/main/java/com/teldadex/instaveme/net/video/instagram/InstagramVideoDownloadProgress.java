/*
 * Instagram progress report that carries the downloader's downloaded and total byte counts to the
 * task's dialog.
 */
package com.teldadex.instaveme.net.video.instagram;

import com.teldadex.instaveme.net.video.VideoDownloadProgress;

public final class InstagramVideoDownloadProgress extends VideoDownloadProgress {
	
	public InstagramVideoDownloadProgress(long bytesDownloaded, long totalBytes) {
		super(bytesDownloaded, totalBytes);
	}
	
}
