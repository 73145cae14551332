/*
 * Result of a completed Instagram download: the output file path plus the InstagramVideoInfo
 * parsed from the post page.
 */
package com.teldadex.instaveme.net.video.instagram;

import com.teldadex.instaveme.net.video.VideoDownloadResult;

public final class InstagramVideoDownloadResult extends VideoDownloadResult {

	private InstagramVideoInfo videoInfo;
	
	public InstagramVideoDownloadResult(String videoFilePath, InstagramVideoInfo videoInfo) {
		super(videoFilePath);
		this.videoInfo = videoInfo;
	}
	
	public InstagramVideoInfo getVideoInfo() {
		return videoInfo;
	}
	
}
