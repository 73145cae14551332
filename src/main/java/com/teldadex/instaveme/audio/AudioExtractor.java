package com.teldadex.instaveme.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class responsible to do extraction of the audio track of a media file by copying its encoded audio frame data
 * into a new file, without re-encoding it.
 * 
 * <p>Advantages:
 * <ul>
 * <li>Low CPU time</li>
 * <li>Low memory usage</li>
 * <li>Trimming support</li>
 * <li>Very fast</li>
 * </ul>
 * 
 * <p>Disadvantages:
 * <ul>
 * <li>Lack of precision on its trimming feature (the start position is sought to the closest sync frame, so
 * trim operations can be a little "imprecise" and can result on frame loss)</li>
 * </ul>
 *
 */
public final class AudioExtractor {
	
	/** Maximum buffer size for MediaCodec processing */
	private static final int MAX_BUFFER_SIZE = 1024 * 256;
	
	/** Used when trimming is required for the extraction to run FOREVER */
	public static final long DURATION_FOREVER = -1l;
	
	private OnAudioExtractedListener onAudioExtractedListener;
	private String inputFilePath;
	private String outputFilePath;
	private long startTimeUs;
	private long endTimeUs;
	private volatile boolean cancelled;
	
	/**
	 * Constructor for audio extraction where no time trimming is set
	 * 
	 * <p>Set this constructor for extraction without trimming.
	 * 
	 * @param inputFilePath inputFilePath
	 * @param outputFilePath outputFilePath
	 */
	public AudioExtractor(final String inputFilePath, final String outputFilePath) {
		// Zero start and DURATION_FOREVER make the loop copy every sample from the start of the
		// track to its end.
		this(inputFilePath, outputFilePath, 0l, DURATION_FOREVER);
	}
	
	/**
	 * Constructor for audio extraction where time trimming is set
	 * 
	 * <p>Set this constructor for extraction with trimming.
	 * 
	 * @param inputFilePath inputFilePath
	 * @param outputFilePath outputFilePath
	 * @param startTimeUs startTimeUs
	 * @param endTimeUs endTimeUs or DURATION_FOREVER
	 */
	public AudioExtractor(final String inputFilePath, final String outputFilePath, final long startTimeUs, final long endTimeUs) {
		this.inputFilePath = inputFilePath;
		this.outputFilePath = outputFilePath;
		this.startTimeUs = startTimeUs;
		this.endTimeUs = endTimeUs;
	}
	
	/**
	 * Sets this {@link OnAudioExtractedListener}
	 * 
	 * @param onAudioExtractedListener onAudioExtractedListener
	 */
	public void setOnAudioExtractedListener(final OnAudioExtractedListener onAudioExtractedListener) {
		this.onAudioExtractedListener = onAudioExtractedListener;
	}
	
	/**
	 * Extract the audio data from the source file
	 * 
	 * @throws IOException IOException
	 */
	public void extractAllAudio() throws IOException {
		MediaExtractor mediaExtractor = null;
		MediaMuxer mediaMuxer = null;

		try {
			mediaExtractor = new MediaExtractor();
			mediaExtractor.setDataSource(inputFilePath);
			// Only the first track whose MIME type starts with "audio/" is copied; any later audio
			// tracks are ignored.
			final int trackIndex = findAudioTrack(mediaExtractor);
			if(trackIndex < 0) {
				throw new IOException("no audio track in " + inputFilePath);
			}
			mediaExtractor.selectTrack(trackIndex);
			final MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
			// The muxer track takes the source format unchanged, so the encoded frames are copied
			// as they are and not re-encoded.
			mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			final int audioTrack = mediaMuxer.addTrack(trackFormat);
			
			boolean sawEOS = false;
			// Samples are read into the buffer at byte 100, and the same offset is passed in the
			// BufferInfo so the muxer reads from the matching place.
			int offset = 100;
			final ByteBuffer audioBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
	        final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
	        
	        // Seeking only when a start is set avoids a needless seek for the default start of
	        // zero; the seek lands on a sync frame, which may come before startTimeUs.
	        if(startTimeUs > 0l) {
	        	mediaExtractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	        }
	        
	        // The muxer must be started after its track is added and before the first
	        // writeSampleData call.
	        mediaMuxer.start();
	        
	        // cancel() is checked once per sample, so a cancelled run still finishes the sample in
	        // progress and then stops and finalises the output file.
	        while(!sawEOS && !cancelled) {
                audioBufferInfo.offset = offset;
                // A negative size means there are no more samples; it is reset to zero so no
                // negative length remains in the BufferInfo.
                audioBufferInfo.size = mediaExtractor.readSampleData(audioBuffer, offset);
                
                if (audioBufferInfo.size < 0) {
                	sawEOS = true;
                	audioBufferInfo.size = 0;
                } else {
                	final long sampleTimeUs = mediaExtractor.getSampleTime(); // Us = MicroSeconds = 1/1000 of a millisecond
                	// Times are shifted so the output starts near zero, for example a sample at
                	// 5,200,000 us with a start of 5,000,000 us is written at 200,000 us. A sample
                	// before the start, left there by the sync seek, is clamped to 0.
                	audioBufferInfo.presentationTimeUs = Math.max(0l, (sampleTimeUs - startTimeUs));
                    audioBufferInfo.flags = mediaExtractor.getSampleFlags();
                    
                    // The end is exclusive: the first sample at or after endTimeUs ends the loop
                    // and is not written.
                    if (endTimeUs != DURATION_FOREVER && sampleTimeUs >= endTimeUs) {
                    	break;
                    }
                    
                    mediaMuxer.writeSampleData(audioTrack, audioBuffer, audioBufferInfo);
                    // The extractor only moves on after the write, so the listener below gets the
                    // source time of the sample just written, not the shifted time.
                    mediaExtractor.advance();
                    
                    if(onAudioExtractedListener != null) {
                    	onAudioExtractedListener.onAudioFrameExtracted(sampleTimeUs);
                    }
                }
	        }
		} finally {
			// Stopping the muxer in finally finalises the output, so a cancelled or trimmed run
			// still leaves a finished file. Stop fails when the muxer was never started or no
			// sample was written; there is then nothing to finalise, and any first error goes on.
			if(mediaMuxer != null) {
				try {
					mediaMuxer.stop();
				} catch(IllegalStateException ex) {
				}
				mediaMuxer.release();
			}
			
			if(mediaExtractor != null) {
				mediaExtractor.release();
			}
		}
	}
	
	/**
	 * Gets the inputFilePath
	 * 
	 * @return inputFilePath
	 */
	public String getInputFilePath() {
		return inputFilePath;
	}

	/**
	 * Gets the outputFilePath
	 * 
	 * @return outputFilePath
	 */
	public String getOutputFilePath() {
		return outputFilePath;
	}

	/**
	 * Gets the startTimeUs
	 * 
	 * @return startTimeUs
	 */
	public long getStartTimeUs() {
		return startTimeUs;
	}
	
	/**
	 * Gets the endTimeUs
	 * 
	 * @return endTimeUs
	 */
	public long getEndTimeUs() {
		return endTimeUs;
	}
	
	/**
	 * Cancel the execution of the extraction
	 */
	public void cancel() {
		this.cancelled = true;
	}
	
	/**
	 * Gets the cancelled
	 * 
	 * @return cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Find the audio track inside the file
	 * @param mediaExtractor mediaExtractor
	 * @return trackIndex, or -1 if there is no audio track
	 */
	private static int findAudioTrack(final MediaExtractor mediaExtractor) {
		// If no track matches, -1 is returned, and extractAllAudio fails with an IOException.
		int trackIndex = -1;
		final int trackCount = mediaExtractor.getTrackCount();
		
		for(int i = 0; i < trackCount; i++) {
			final MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
			
			if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
				trackIndex = i;
				break;
			}
		}
		
		return trackIndex;
	}
	
	/**
	 * Implement this to obtain notification when a audio frame extraction is done
	 */
	public static interface OnAudioExtractedListener {
		
		/**
		 * When a audio frame extraction is done
		 * 
		 * @param extractedFrameTimeUs extractedFrameTimeUs 
		 */
		void onAudioFrameExtracted(long extractedFrameTimeUs);
		
	}
	
}
