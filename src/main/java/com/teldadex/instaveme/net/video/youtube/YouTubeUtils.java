/*
 * Pulls the eleven-character video code out of a YouTube link with a case-insensitive regex, then
 * builds the get_video_info request URL from that code; the private constructor keeps the static
 * helpers from being instantiated.
 */
package com.teldadex.instaveme.net.video.youtube;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Same matching rules as InstagramUtils, but YouTube codes are eleven characters after
 * "youtube.com/watch?v=" or "youtu.be/".
 */
public final class YouTubeUtils {

	/**
	 * The code stops at a quote, ampersand, question mark, slash or space, so
	 * "youtu.be/abcdefghijk?t=5" gives "abcdefghijk".
	 */
	private static final String YouTubeVideoCodeRegexPattern = "(?:youtube\\.com/watch\\?v=|youtu\\.be/)([^\"&?/ ]{11})";
	private static final Pattern YouTubeVideoCodePattern = Pattern.compile(YouTubeVideoCodeRegexPattern, Pattern.CASE_INSENSITIVE);

	private static final String VideoInfoURLFormat = "http://www.youtube.com/get_video_info?video_id=%s";

	private YouTubeUtils() {

	}

	public static String getVideoCode(String urlString) {
		Matcher matcher = YouTubeVideoCodePattern.matcher(urlString);
		// find() takes the first match anywhere in the text, so surrounding words are allowed; no
		// match returns null.
		if (matcher.find()) return matcher.group(1); else return null;
	}

	public static String createVideoInfoURLString(String videoCode) {
		return String.format(VideoInfoURLFormat, videoCode);
	}
}
