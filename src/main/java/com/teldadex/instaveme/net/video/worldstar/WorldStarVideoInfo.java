package com.teldadex.instaveme.net.video.worldstar;

/**
 * Encapsulates general info about a World Star video.
 */
public final class WorldStarVideoInfo {

	/**
	 * The name of the shockwave object variable that holds the direct video file URL.
	 */
	private static final String SHOCKWAVE_OBJECT_FILE_NAME = "file";

	private String videoURLString;
	
	private WorldStarVideoInfo() {
	}

	/**
	 * Gets the URL string of the standard video associated with this info.
	 */
	public String getVideoURLString() {
		return videoURLString;
	}

	/**
	 * Creates a new value object instance by parsing the supplied data.
	 * 
	 * @param pageContent
	 *            The data to be parsed.
	 */
	public static WorldStarVideoInfo parse(String pageContent) {

		WorldStarVideoInfo info = new WorldStarVideoInfo();

		// parse shockwave object variables
		info.videoURLString = WorldStarUtils.readShockwaveObjectVariable(
				SHOCKWAVE_OBJECT_FILE_NAME, pageContent);

		return info;
	}
}
