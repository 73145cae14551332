package com.teldadex.instaveme.net.video;

/**
 * Progress in bytes of a video download, the base of each site's progress class.
 */
public class VideoDownloadProgress {

	private long bytesDownloaded;
	private long totalBytes;

	/**
	 * Values are stored as given; nothing checks that bytesDownloaded stays within totalBytes.
	 */
	public VideoDownloadProgress(long bytesDownloaded, long totalBytes) {
		this.bytesDownloaded = bytesDownloaded;
		this.totalBytes = totalBytes;
	}

	public long getBytesDownloaded() {
		return bytesDownloaded;
	}

	public long getTotalBytes() {
		return totalBytes;
	}
}
