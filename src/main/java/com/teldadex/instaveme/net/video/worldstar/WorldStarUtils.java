package com.teldadex.instaveme.net.video.worldstar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements various utilities to access data and metadata of World star videos.
 */
public final class WorldStarUtils {

	/**
	 * The code is the 20 characters right after "v=", so a shorter code never matches and a longer
	 * one yields only its first 20 characters.
	 */
	private static final String WorldStarVideoCodeRegexPattern = "(?:worldstarhiphop\\.com/videos/video.php\\?v=)([^\"&?/ ]{20})";
	
	/**
	 * Compiled once and shared. Matching ignores case, so an upper-case host still matches.
	 */
	private static final Pattern WorldStarVideoCodePattern = 
			Pattern.compile(WorldStarVideoCodeRegexPattern, Pattern.CASE_INSENSITIVE);
	
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private WorldStarUtils() {
	}
	
	/**
	 * Checks if the supplied URL string refers to a valid World star video.
	 * 
	 * @param urlString
	 * 			The URL string to check.
	 */
	public static boolean isValidURLString(String urlString) {
		
		return (getVideoCode(urlString) != null);
	}
	
	/**
	 * Returns the code associated with the specified URL string.
	 * 
	 * @param urlString
	 * 			The URL string from which the code should be extracted.
	 */
	public static String getVideoCode(String urlString) {
		
		String videoCode = null;
		
		Matcher matcher = WorldStarVideoCodePattern.matcher(urlString);
		if(matcher.find()) {
			videoCode  = matcher.group(1);
		}
			
		return videoCode;
	}
	
	/**
	 * Helper method to read HTML5 meta tag data related to a specific item.
	 * 
	 * @param key
	 * 			The identifier of the item whose data should be read. 
	 * @param source
	 * 			The source from which data should be read.
	 */
	public static String readMetaItemProperty(String key, String source) {
		
		// The key goes into the pattern unescaped, so a key with regex metacharacters changes what
		// is matched. Attribute order and quoting must be exactly as written.
		String regexPattern = "<meta itemprop=\"" + key + "\" content=\"([^\"]+)\"";
		
		Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
		
		String value = null;		
		Matcher matcher = pattern.matcher(source);
		if(matcher.find()) {
			value = matcher.group(1);
		}
		
		return value;
	}
	
	/**
	 * Helper method to read shock wave object variables.
	 * 
	 * @param key
	 * 			The identifier of the variable that should be read. 
	 * @param source
	 * 			The source from which data should be read.
	 */
	public static String readShockwaveObjectVariable(String key, String source) {
		
		// Matches the call with no spaces around the comma. Only the first occurrence is returned,
		// and an empty value never matches.
		String regexPattern = "so\\.addVariable\\(\"" + key + "\",\"([^\"]+)\"\\)";
		
		Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE);
		
		String value = null;		
		Matcher matcher = pattern.matcher(source);
		if(matcher.find()) {
			value = matcher.group(1);
		}
		
		return value;
	}	
	
}
