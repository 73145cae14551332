/*
 * Vine parameter type that VineVideoDownloadTask takes as its argument; it adds nothing to the
 * base fields.
 */
package com.teldadex.instaveme.net.video.vine;

import com.teldadex.instaveme.net.video.VideoDownloadParameters;

public final class VineVideoDownloadParameters extends VideoDownloadParameters {

	public VineVideoDownloadParameters(String videoURLString, String outputPath) {
		super(videoURLString, outputPath);
	}
	
}
