/*
 * Static regex helpers for Instagram: extracting the post code from a link and reading Open Graph
 * meta values from downloaded page HTML.
 */
package com.teldadex.instaveme.net.video.instagram;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InstagramUtils {

	/**
	 * Unanchored, so the code may sit anywhere in the text; for example
	 * ".../instagram.com/p/ABCDEFGHIJ/" gives "ABCDEFGHIJ", while a code shorter than ten
	 * characters gives no match.
	 */
	private static final String InstagramVideoCodeRegexPattern = "(?:instagram\\.com/p/)([^\"&?/ ]{10})";
	private static final Pattern InstagramVideoCodePattern = Pattern.compile(InstagramVideoCodeRegexPattern, Pattern.CASE_INSENSITIVE);
			
	private InstagramUtils() {
		
	}
	
	public static boolean isValidURLString(String urlString) {
		return (getVideoCode(urlString) != null);
	}
	
	public static String getVideoCode(String urlString) {
		Matcher matcher = InstagramVideoCodePattern.matcher(urlString);
		if (matcher.find()) return matcher.group(1); else return null;
	}
	
	public static String readMetaProperty(String key, String content) {
		// The key goes into the regex unescaped, and the tag must put property before content,
		// separated by one space and using double quotes; an empty content value returns null, and
		// the first matching tag wins.
		Pattern pattern = Pattern.compile("<meta property=\"" + key + "\" content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) return matcher.group(1); else return null;
	}
	
}
