package com.teldadex.instaveme.net.video.worldstar;

import com.teldadex.instaveme.net.video.VideoDownloadResult;

/**
 * Encapsulates the result parameters associated with the download of a World star video.
 */
public final class WorldStarVideoDownloadResult extends VideoDownloadResult {

	/**
	 * May be null when the caller passes null. The base class holds only the file path.
	 */
	private WorldStarVideoInfo videoInfo;
	
	/**
	 * Creates a new value object.
	 * 
	 * @param videoFilePath
	 * 			The path of the downloaded video file.
	 * @param videoInfo
	 * 			The video info associated with the downloaded video.
	 */
	public WorldStarVideoDownloadResult(String videoFilePath, WorldStarVideoInfo videoInfo) {
		super(videoFilePath);
		// The info object is stored by reference, not copied.
		this.videoInfo = videoInfo;
	}
	
	/**
	 * Gets the video info associated with the downloaded video.
	 */
	public WorldStarVideoInfo getVideoInfo() {
		return videoInfo;
	}
}
