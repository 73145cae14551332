/*
 * Base download result holding the saved video's file path; platform subclasses add the details
 * parsed from the page.
 */
package com.teldadex.instaveme.net.video;

public abstract class VideoDownloadResult {

	private String videoFilePath;
	
	public VideoDownloadResult(String videoFilePath) {
		this.videoFilePath = videoFilePath;
	}
	
	public String getVideoFilePath() {
		return videoFilePath;
	}
	
}
