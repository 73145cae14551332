/*
 * Parses a Vine page's meta tags into a read-only record of the video URL, type, title text and
 * pixel size.
 */
package com.teldadex.instaveme.net.video.vine;

public final class VineVideoInfo {

	/**
	 * contentURL, width and height are read from itemprop attributes; og:type and og:title are
	 * read from property attributes.
	 */
	private static final String META_PROPERTY_VIDEO_URL = "contentURL";
	private static final String META_PROPERTY_VIDEO_TYPE = "og:type";
	private static final String META_PROPERTY_VIDEO_DESCRIPTION = "og:title";
	private static final String META_PROPERTY_VIDEO_WIDTH = "width";
	private static final String META_PROPERTY_VIDEO_HEIGHT = "height";
	
	private String videoURLString;
	private String videoType;
	private String videoDescription;
	private int videoWidth;
	private int videoHeight;
	
	/**
	 * Private, so instances come only from parse.
	 */
	private VineVideoInfo() {	
		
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
	
	public static VineVideoInfo parse(String pageContent) {
		VineVideoInfo videoInfo = new VineVideoInfo();
		videoInfo.videoURLString = VineUtils.readMetaItemProperty(META_PROPERTY_VIDEO_URL, pageContent);
		videoInfo.videoType = VineUtils.readMetaProperty(META_PROPERTY_VIDEO_TYPE, pageContent);
		videoInfo.videoDescription = VineUtils.readMetaProperty(META_PROPERTY_VIDEO_DESCRIPTION, pageContent);
		String videoWidthString = VineUtils.readMetaItemProperty(META_PROPERTY_VIDEO_WIDTH, pageContent);
		String videoHeightString = VineUtils.readMetaItemProperty(META_PROPERTY_VIDEO_HEIGHT, pageContent);
		// Absent sizes stay 0; a non-integer value such as "480px" throws NumberFormatException,
		// which the download task records as an error.
		if ((videoWidthString != null) && (videoWidthString.length() > 0)) videoInfo.videoWidth = Integer.parseInt(videoWidthString);
		if ((videoHeightString != null) && (videoHeightString.length() > 0)) videoInfo.videoHeight = Integer.parseInt(videoHeightString);
		return videoInfo;
	}
	
}
