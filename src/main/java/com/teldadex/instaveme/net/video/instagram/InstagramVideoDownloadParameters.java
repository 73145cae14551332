/*
 * Instagram parameter type that InstagramVideoDownloadTask takes as its argument; it adds nothing
 * to the base fields.
 */
package com.teldadex.instaveme.net.video.instagram;

import com.teldadex.instaveme.net.video.VideoDownloadParameters;

public final class InstagramVideoDownloadParameters extends VideoDownloadParameters {

	public InstagramVideoDownloadParameters(String videoURLString, String outputPath) {
		super(videoURLString, outputPath);
	}
	
}
