/*
 * Immutable holder of a video page URL and a local output path; the protected constructor means
 * only platform subclasses can create one.
 */
package com.teldadex.instaveme.net.video;

public abstract class VideoDownloadParameters {

	private String videoURLString;
	private String outputPath;
	
	protected VideoDownloadParameters(String videoURLString, String outputPath) {
		this.videoURLString = videoURLString;
		this.outputPath = outputPath;
	}
	
	public String getVideoURLString() {
		return videoURLString;
	}
	
	public String getOutputPath() {
		return outputPath;
	}

}
