package com.teldadex.instaveme.net.video.youtube;

/**
 * Encapsulates a video-audio format of a YouTube video.
 */
public final class YouTubeVideoFormat{

	private String videoURLString;
	private YouTubeVideoQuality videoQuality;
	
	/**
	 * Creates a new value object.
	 * 
	 * @param videoURLString
	 * 			The URL string of the video format.
	 * @param videoQuality
	 * 			The quality of the video format.
	 */
	public YouTubeVideoFormat(String videoURLString, YouTubeVideoQuality videoQuality) {
		// Either argument may be null, since the parser passes through a missing "url" value.
		this.videoURLString = videoURLString;
		this.videoQuality = videoQuality;
	}
	
	/**
	 * Gets the URL string of video format,
	 */
	public String getVideoURLString() {
		return videoURLString;
	}
	
	/**
	 * Gets the quality of the video format.
	 */
	public YouTubeVideoQuality getVideoQuality() {
		return videoQuality;
	}
}
