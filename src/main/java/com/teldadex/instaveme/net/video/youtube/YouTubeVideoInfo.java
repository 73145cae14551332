/*
 * Builds a description of a YouTube video from a URL-encoded parameter string and picks its best
 * format. parse splits the string into a decoded key-value map and copies out the title, author,
 * counts and any error. It then expands the two format lists, each a comma-separated set of nested
 * parameter strings, into YouTubeVideoFormat entries whose itag maps to a known quality.
 * getBestAvailableFormat sorts that same list in place, so getAvailableFormats returns the sorted
 * order once it has run.
 */
package com.teldadex.instaveme.net.video.youtube;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates general info about a YouTube video.
 */
public final class YouTubeVideoInfo {

	private String title;
	private String author;
	private int durationSeconds;
	private int viewCount;
	private double rating;
	/**
	 * Stays 0 unless the parameters contain errorcode; the download task treats 0 as no error.
	 */
	private int errorCode;
	private String errorMessage;
	/**
	 * Created in the constructor and never reassigned, so it is never null, though it may be
	 * empty.
	 */
	private ArrayList<YouTubeVideoFormat> availableFormats;
	
	private YouTubeVideoInfo() {
		availableFormats = new ArrayList<YouTubeVideoFormat>();
	}
	
	/**
	 * Gets the title of the video.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the name of the video's author.
	 */
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Gets the video's duration in seconds.
	 */
	public int getDurationSeconds() {
		return durationSeconds;
	}
	
	/**
	 * Gets the video's number of views.
	 */
	public int getViewCount() {
		return viewCount;
	}
	
	/**
	 * Gets the video's rating. 
	 */
	public double getRating() {
		return rating;
	}
	
	/**
	 * Gets the video's error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * Gets the video's error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Gets a list of the video's available formats.
	 */
	public List<YouTubeVideoFormat> getAvailableFormats() {
		return availableFormats;
	}
	
	/**
	 * Gets the video format with the best associated quality.
	 */
	public YouTubeVideoFormat getBestAvailableFormat() {
		sortVideoFormatsByResolution();
		YouTubeVideoFormat bestVideoFormat = availableFormats.isEmpty() ? null : availableFormats.get(0);
		return bestVideoFormat;
	}

	private void sortVideoFormatsByResolution() {
		Collections.sort(availableFormats, new Comparator<YouTubeVideoFormat>() {
			@Override
			public int compare(YouTubeVideoFormat a, YouTubeVideoFormat b) {
				Integer resA = a.getVideoQuality().getResolution();
				Integer resB = b.getVideoQuality().getResolution();
				// Comparing b to a gives descending order. Collections.sort is stable, so formats
				// with equal resolution keep their parse order, with standard formats before
				// adaptive ones. For example, 360, 720, 240 becomes 720, 360, 240.
				return resB.compareTo(resA);
			}
		});
	}
	
	/**
	 * Creates a new value object instance by parsing the supplied data.
	 * 
	 * @param videoInfoParameters
	 * 			The data to be parsed.
	 */
	public static YouTubeVideoInfo parse(String videoInfoParameters) {
		
		YouTubeVideoInfo info = new YouTubeVideoInfo();
		Map<String, String> videoInfoMap = parseQueryParameters(videoInfoParameters);
		
		String errorCodeString = videoInfoMap.get("errorcode");		
		String errorMessage = videoInfoMap.get("reason");
		String durationString = videoInfoMap.get("length_seconds");		
		String viewCountString = videoInfoMap.get("view_count");		
		String ratingString = videoInfoMap.get("avg_rating");		
		String standardFormatsString = videoInfoMap.get("url_encoded_fmt_stream_map");
		String adaptiveFormatsString = videoInfoMap.get("adaptive_fmts");
		
		info.title = videoInfoMap.get("title");
		info.author = videoInfoMap.get("author");

		// Absent numeric fields keep their default of 0.
		if(durationString != null) 		
			info.durationSeconds = Integer.parseInt(durationString);
		
		if(viewCountString != null) 		
			info.viewCount = Integer.parseInt(viewCountString);
		
		if(ratingString != null) 		
			info.rating = Double.parseDouble(ratingString);
		
		if(standardFormatsString != null) {
			List<YouTubeVideoFormat> standardFormats = parseVideoFormats(standardFormatsString);
			info.availableFormats.addAll(standardFormats);
		}
			
		if(adaptiveFormatsString != null) {
			List<YouTubeVideoFormat> adaptiveFormats = parseVideoFormats(adaptiveFormatsString);
			info.availableFormats.addAll(adaptiveFormats);
		}
			
		if(errorCodeString != null) { 
			info.errorCode = Integer.parseInt(errorCodeString);
			// The reason text is kept only together with an error code, so errorMessage is null
			// whenever errorcode is missing.
			info.errorMessage = errorMessage;
		}
		
		return info;
	}
	
	private static Map<String, String> parseQueryParameters(String parameters) {
		Map<String, String> paramMap = new HashMap<String, String>();
		
		// Pairs are split on & with any surrounding spaces dropped. Each pair splits at its first
		// = only, so "url=a=b" gives key url and value a=b, and a pair without = maps to an empty
		// string. Keys are not decoded, values are decoded as UTF-8, and a repeated key keeps its
		// last value.
		String pairs[] = parameters.split(" *& *");
		for (String pair : pairs) {
		    try {			    	
		    	String keyValue[] = pair.split(" *= *", 2);
			    paramMap.put(keyValue[0], keyValue.length>1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
			} catch (UnsupportedEncodingException e) {
			}
		}
		
		return paramMap;
	}

	private static List<YouTubeVideoFormat> parseVideoFormats(String formats) {
		List<YouTubeVideoFormat> videoFormats = new ArrayList<YouTubeVideoFormat>();
		
		// Each comma-separated entry is itself a parameter string, so its values are decoded a
		// second time in parseQueryParameters. For example, an entry with itag=22 becomes a
		// High720p format, while an itag outside the enum maps to Unknown and the entry is
		// dropped.
		String commaSeparatedFormats[] = formats.split(" *, *");
		for(String format : commaSeparatedFormats) {
			Map<String, String> formatParameters = parseQueryParameters(format);
			int itag = Integer.parseInt(formatParameters.get("itag"));
			String videoURLString = formatParameters.get("url");
			YouTubeVideoQuality videoQuality = YouTubeVideoQuality.parse(itag);
			if(videoQuality != YouTubeVideoQuality.Unknown) {
				YouTubeVideoFormat videoFormat = new YouTubeVideoFormat(videoURLString, videoQuality);
				videoFormats.add(videoFormat);
			}
		}
		
		return videoFormats;
	}
}
