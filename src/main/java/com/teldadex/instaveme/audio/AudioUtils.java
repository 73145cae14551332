package com.teldadex.instaveme.audio;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Simple audio utility methods class.
 * 
 *
 */
public final class AudioUtils {
	
	/** Prefix for all audio MIME types */
	private static final String MIME_TYPE_AUDIO_PREFIX = "audio/";
	
	/** mpeg audio file mime type */
	public static final String MIME_TYPE_MPEG = MIME_TYPE_AUDIO_PREFIX + "mpeg";
	
	/** amr-wb audio file mime type */
	public static final String MIME_TYPE_AMR = MIME_TYPE_AUDIO_PREFIX + "amr-wb";
	
	/** 3gpp audio file mime type */
	public static final String MIME_TYPE_3GPP = MIME_TYPE_AUDIO_PREFIX + "3gpp";
	
	/** mp4 audio file mime type */
	public static final String MIME_TYPE_MP4 = MIME_TYPE_AUDIO_PREFIX + "mp4";
	
	/** mp4a audio file mime type */
	public static final String MIME_TYPE_M4A = MIME_TYPE_AUDIO_PREFIX + "mp4a";
	
	/** mp4a-latm audio file mime type */
	public static final String MIME_TYPE_MP4A_LATM = MIME_TYPE_AUDIO_PREFIX + "mp4a-latm";
	
	/** aac audio file mime type */
	public static final String MIME_TYPE_AAC = MIME_TYPE_AUDIO_PREFIX + "aac";
	
	/** extended aac audio file mime type */
	public static final String MIME_TYPE_XAAC = MIME_TYPE_AUDIO_PREFIX + "x-aac";
	
	/** aacp audio file mime type */
	public static final String MIME_TYPE_AACP = MIME_TYPE_AUDIO_PREFIX + "aacp";
	
	/** vorbis audio file mime type */
	public static final String MIME_TYPE_VORBIS = MIME_TYPE_AUDIO_PREFIX + "vorbis";
	
	/** g711 a-law audio file mime type */
	public static final String MIME_TYPE_G711_ALAW = MIME_TYPE_AUDIO_PREFIX + "g711-alaw";
	
	/** g711 mu-law audio file mime type */
	public static final String MIME_TYPE_G711_MLAW = MIME_TYPE_AUDIO_PREFIX + "g711-mlaw";
	
	/**
	 * Constructor. Creation of instances of this class is disallowed (only use its static methods)
	 */
	private AudioUtils() {
	}
	
	/**
	 * Check for the audio type of the received file
	 * 
	 * @param inputFile inputFile
	 * @return audio mime type, or null if the file has no audio track
	 * 
	 * @throws IOException IOException
	 */
	public static String getAudioTrackType(final String inputFile) throws IOException {
		MediaExtractor mediaExtractor = null;
		
		// The extractor is released in finally on every path, including the early return of a MIME
		// type and an exception from setDataSource.
		try {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(inputFile);
			final int trackCount = mediaExtractor.getTrackCount();
			
			// Only the first audio track's type is returned, so a file with several audio tracks
			// is judged by the first one alone.
			for(int i = 0; i < trackCount; i++) {
				final MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
				final String mimeType = trackFormat.getString(MediaFormat.KEY_MIME);
				
				if (mimeType.startsWith(MIME_TYPE_AUDIO_PREFIX)) {
					return mimeType;
				}
			}
		} finally {
			if(mediaExtractor != null) {
				mediaExtractor.release();
			}
		}

		return null;
	}
	
	/**
	 * Checks if the received file mime type is supported in any version by the current target Android device 
	 * 
	 * @param inputFile inputFile
	 * @param supportedAudioTypes supported types; multiple versions of the mime type of the input file should be here!
	 * 
	 * @return is supported
	 * 
	 * @throws IOException IOException
	 */
	public static boolean isMimeTypeSupported(final String inputFile, final String[] supportedAudioTypes) throws IOException {
		// A null or empty list never matches, so it gives false without opening the file.
		if(supportedAudioTypes == null || supportedAudioTypes.length == 0) {
			return false;
		}
		
		// A file with no audio track gives a null type and so false; an unreadable file throws
		// IOException and does not give false.
		final String mimeType = getAudioTrackType(inputFile);
		
		if(mimeType != null) {
			for(final String supportedAudioType : supportedAudioTypes) {
				// The match is case-insensitive and must equal the whole type. A prefix does not
				// count, so "audio/mp4a-latm" does not match "audio/mp4a".
				if(supportedAudioType.equalsIgnoreCase(mimeType)) {
					return true;
				}
			}
		}
		
		return false;
	}

}
