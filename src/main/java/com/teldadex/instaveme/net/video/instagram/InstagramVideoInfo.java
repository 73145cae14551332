/*
 * Parses the Open Graph meta tags of an Instagram post page into a read-only record of the video
 * URL, type, description and pixel size.
 */
package com.teldadex.instaveme.net.video.instagram;

public final class InstagramVideoInfo {

	private static final String META_PROPERTY_VIDEO_URL = "og:video";
	private static final String META_PROPERTY_VIDEO_TYPE = "og:video:type";
	private static final String META_PROPERTY_VIDEO_DESCRIPTION = "og:description";
	private static final String META_PROPERTY_VIDEO_WIDTH = "og:video:width";
	private static final String META_PROPERTY_VIDEO_HEIGHT = "og:video:height";
	
	private String videoURLString;
	private String videoType;
	private String videoDescription;
	private int videoWidth;
	private int videoHeight;
	
	/**
	 * Private, so instances come only from parse.
	 */
	private InstagramVideoInfo() {	
		
	}
	
	public String getVideoURLString() {
		return videoURLString;
	}
	
	public String getVideoType() {
		return videoType;
	}
	
	public String getVideoDescription() {
		return videoDescription;
	}
	
	public int getVideoWidth() {
		return videoWidth;
	}
	
	public int getVideoHeight() {
		return videoHeight;
	}
	
	/**
	 * A missing tag leaves its string field null or its size 0; the page content must be non-null,
	 * because every lookup runs a matcher on it.
	 */
	public static InstagramVideoInfo parse(String pageContent) {
		InstagramVideoInfo videoInfo = new InstagramVideoInfo();
		videoInfo.videoURLString = InstagramUtils.readMetaProperty(META_PROPERTY_VIDEO_URL, pageContent);
		videoInfo.videoType = InstagramUtils.readMetaProperty(META_PROPERTY_VIDEO_TYPE, pageContent);
		videoInfo.videoDescription = InstagramUtils.readMetaProperty(META_PROPERTY_VIDEO_DESCRIPTION, pageContent);
		String videoWidthString = InstagramUtils.readMetaProperty(META_PROPERTY_VIDEO_WIDTH, pageContent);
		String videoHeightString = InstagramUtils.readMetaProperty(META_PROPERTY_VIDEO_HEIGHT, pageContent);
		// A size that is present but not a plain integer, such as "640.5", makes Integer.parseInt
		// throw NumberFormatException, which the download task's catch records as an error.
		if ((videoWidthString != null) && (videoWidthString.length() > 0)) videoInfo.videoWidth = Integer.parseInt(videoWidthString);
		if ((videoHeightString != null) && (videoHeightString.length() > 0)) videoInfo.videoHeight = Integer.parseInt(videoHeightString);
		return videoInfo;
	}
	
}
