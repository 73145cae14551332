package com.teldadex.instaveme.net.video.youtube;

import com.teldadex.instaveme.net.video.VideoDownloadResult;

/**
 * Encapsulates the result parameters associated with the download of a YouTube video.
 */
public final class YouTubeVideoDownloadResult extends VideoDownloadResult {

	private YouTubeVideoFormat videoFormat;
	
	public YouTubeVideoDownloadResult(String videoFilePath, YouTubeVideoFormat videoFormat) {
		super(videoFilePath);
		// Records which format was actually downloaded.
		this.videoFormat = videoFormat;
	}
	
	/**
	 * Gets the video format associated with the downloaded video.
	 */
	public YouTubeVideoFormat getVideoFormat() {
		return videoFormat;
	}
}
