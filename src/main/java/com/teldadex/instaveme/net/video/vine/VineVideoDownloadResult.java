/*
 * Result of a completed Vine download: the output file path plus the VineVideoInfo parsed from the
 * video page.
 */
package com.teldadex.instaveme.net.video.vine;

import com.teldadex.instaveme.net.video.VideoDownloadResult;

public final class VineVideoDownloadResult extends VideoDownloadResult {

	private VineVideoInfo videoInfo;
	
	public VineVideoDownloadResult(String videoFilePath, VineVideoInfo videoInfo) {
		super(videoFilePath);
		this.videoInfo = videoInfo;
	}
	
	public VineVideoInfo getVideoInfo() {
		return videoInfo;
	}
	
}
