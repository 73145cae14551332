package com.teldadex.instaveme.net.video.youtube;

import com.teldadex.instaveme.net.video.VideoDownloadParameters;

/**
 * Encapsulates the parameters that are used to configure a public shared video download.
 */
public final class YouTubeVideoDownloadParameters extends VideoDownloadParameters {

	/**
	 * Creates a new value object.
	 * 
	 * @param videoURLString
	 * 			The public shared URL string of the video that needs to be downloaded.
	 * @param outputPath
	 * 			The file system path where the downloaded video should be saved. 
	 */
	public YouTubeVideoDownloadParameters(String videoURLString, String outputPath) {
		// Adds no fields. The subtype only keys the YouTube task's generic signature.
		super(videoURLString, outputPath);
	}
}
