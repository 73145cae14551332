package com.teldadex.instaveme.net.video.youtube;

import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates valid YouTube video qualities.
 */
public enum YouTubeVideoQuality {
	
	/**
	 * Sentinel returned for unmapped itags. A resolution of 0 would sort it last.
	 */
	Unknown(-1, 0),
	Low240p(36, 240), 
	Medium360p(18, 360),
	High720p(22, 720),
	High1080p(37, 1080);

	
	/**
	 * Filled once when the class is initialised. The itags must be unique, or a later constant
	 * replaces an earlier one.
	 */
	private static final Map<Integer,YouTubeVideoQuality> rawMapping = new HashMap<Integer,YouTubeVideoQuality>();
	static {
		for (YouTubeVideoQuality value : values()) {
			rawMapping.put(value.itag, value);
		}
	}
	
	private int itag;
	
	private int resolution;
	
	private YouTubeVideoQuality(int itag, int resolution) {
		this.itag = itag;
		this.resolution = resolution;
	}
	
	/**
	 * Gets the resolution associated with this video quality. 
	 */
	public int getResolution() {
		return resolution;
	}
	
	/**
	 * Parses a YouTube video quality from an encoded itag value.
	 * 
	 * @param itag
	 * 			The itag value that contains the encoded quality.
	 * 
	 * @return If the specified itag value is valid, the associated YouTubeVideoQuality value
	 * is returned; otherwise, a default Unknown value is returned.
	 */
	public static YouTubeVideoQuality parse(int itag) {
		
		// Autoboxing turns the int into an Integer key. A missing entry is never returned as null.
		YouTubeVideoQuality quality = rawMapping.get(itag);
		if(quality == null) {
			quality = YouTubeVideoQuality.Unknown;
		}
		return quality;
	}
}
