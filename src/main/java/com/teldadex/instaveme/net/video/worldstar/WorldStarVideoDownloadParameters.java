package com.teldadex.instaveme.net.video.worldstar;

import com.teldadex.instaveme.net.video.VideoDownloadParameters;

/**
 * Encapsulates the parameters that are used to configure a public shared video download.
 */
public final class WorldStarVideoDownloadParameters extends VideoDownloadParameters {

	/**
	 * Creates a new value object.
	 * 
	 * @param videoURLString
	 * 			The public shared URL string of the video that needs to be downloaded.
	 * @param outputPath
	 * 			The file system path where the downloaded video should be saved. 
	 */
	public WorldStarVideoDownloadParameters(String videoURLString, String outputPath) {
		// Adds nothing to the base parameters. The separate type keeps World Star tasks from
		// accepting parameters meant for other sites.
		super(videoURLString, outputPath);
	}
}
