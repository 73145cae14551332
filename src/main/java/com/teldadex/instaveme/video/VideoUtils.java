package com.teldadex.instaveme.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * Simple video utility methods class, the video twin of AudioUtils.
 */
public final class VideoUtils {

	/** Prefix for all video MIME types */
	private static final String MIME_TYPE_VIDEO_PREFIX = "video/";

	/**
	 * No instances; the class holds only static helpers.
	 */
	private VideoUtils() {
	}

	/**
	 * Returns the MIME type of the first video track, or null if the file has no video track.
	 */
	public static String getVideoTrackType(final String inputFile) throws IOException {
		// Declared outside the try so the finally block can release it even when setDataSource
		// throws.
		MediaExtractor mediaExtractor = null;

		try {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(inputFile);
			final int trackCount = mediaExtractor.getTrackCount();

			for(int i = 0; i < trackCount; i++) {
				final String mimeType = mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);

				// Tracks are checked in index order, so the first track whose type starts with
				// "video/" wins and audio tracks are skipped.
				if (mimeType.startsWith(MIME_TYPE_VIDEO_PREFIX)) {
					return mimeType;
				}
			}
		} finally {
			if(mediaExtractor != null) {
				mediaExtractor.release();
			}
		}

		// Reached when no track matched, including a file with zero tracks.
		return null;
	}

	/**
	 * True when the first video track's MIME type equals, ignoring case, one of the supported types.
	 */
	public static boolean isMimeTypeSupported(final String inputFile, final String[] supportedVideoTypes) throws IOException {
		// With nothing to match against, the file is never opened.
		if(supportedVideoTypes == null || supportedVideoTypes.length == 0) {
			return false;
		}

		final String mimeType = getVideoTrackType(inputFile);

		// A file without a video track is never supported.
		if(mimeType != null) {
			for(final String supportedVideoType : supportedVideoTypes) {
				if(supportedVideoType.equalsIgnoreCase(mimeType)) {
					return true;
				}
			}
		}

		return false;
	}
}
