/*
 * Static regex helpers for Vine: extracting the eleven-character video code from a link and
 * reading meta values by property or by itemprop attribute.
 */
package com.teldadex.instaveme.net.video.vine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VineUtils {

	/**
	 * For example, "vine.co/v/ABCDEFGHIJK" gives "ABCDEFGHIJK", while a ten-character code gives
	 * no match and isValidURLString returns false.
	 */
	private static final String VineVideoCodeRegexPattern = "(?:vine\\.co/v/)([^\"&?/ ]{11})";
	private static final Pattern VineVideoCodePattern = Pattern.compile(VineVideoCodeRegexPattern, Pattern.CASE_INSENSITIVE);
	
	private VineUtils() {
		
	}
	
	public static boolean isValidURLString(String urlString) {
		return (getVideoCode(urlString) != null);
	}
	
	public static String getVideoCode(String urlString) {
		Matcher matcher = VineVideoCodePattern.matcher(urlString);
		if (matcher.find()) return matcher.group(1); else return null;
	}
	
	public static String readMetaProperty(String key, String content) {
		// The key is inserted unescaped, and property must come before content, separated by one
		// space; an empty content value returns null.
		Pattern pattern = Pattern.compile("<meta property=\"" + key + "\" content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) return matcher.group(1); else return null;
	}
	
	public static String readMetaItemProperty(String key, String content) {
		// Same matching rules as readMetaProperty, but for itemprop attributes, which
		// VineVideoInfo uses for the URL and the size.
		Pattern pattern = Pattern.compile("<meta itemprop=\"" + key + "\" content=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) return matcher.group(1); else return null;
	}
	
}
