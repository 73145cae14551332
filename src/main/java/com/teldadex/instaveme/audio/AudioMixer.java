package com.teldadex.instaveme.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class responsible to write audio data into a video file by copying the encoded samples of both tracks into a new
 * file, without re-encoding them.
 * 
 * <p>Advantages:
 * <ul>
 * <li>Low CPU time</li>
 * <li>Low memory usage</li>
 * <li>Very fast</li>
 * </ul>
 * 
 * <p>Disadvantages:
 * <ul>
 * <li>No execution callback whatsoever on writing progress</li>
 * </ul>
 * 
 *
 */
public final class AudioMixer {

	/** Maximum buffer size for MediaCodec processing */
	private static final int MAX_BUFFER_SIZE = 1024 * 256;
	
	/** Used when writing is required for the injection to run FOREVER */
	public static final long DURATION_FOREVER = -1l;
	
	private OnAudioInjectedListener onAudioInjectedListener;
	private String inputVideoFilePath;
	private String inputAudioFilePath;
	private String outputVideoFilePath;
	private volatile boolean cancelled;
	
	/**
	 * Constructor for audio mixing
	 * 
	 * @param inputVideoFilePath inputVideoFilePath
	 * @param inputAudioFilePath inputAudioFilePath
	 * @param outputVideoFilePath outputVideoFilePath
	 */
	public AudioMixer(final String inputVideoFilePath, final String inputAudioFilePath, final String outputVideoFilePath) {
		this.inputVideoFilePath = inputVideoFilePath;
		this.inputAudioFilePath = inputAudioFilePath;
		this.outputVideoFilePath = outputVideoFilePath;
	}
	
	/**
	 * Sets this {@link OnAudioInjectedListener}
	 * 
	 * @param onAudioInjectedListener onAudioInjectedListener
	 */
	public void setOnAudioInjectedListener(final OnAudioInjectedListener onAudioInjectedListener) {
		this.onAudioInjectedListener = onAudioInjectedListener;
	}

	/**
	 * Inject the audio data inside the target video file
	 * 
	 * @throws IOException IOException
	 */
	public void mixAudio() throws IOException {
		MediaExtractor videoExtractor = null;
		MediaExtractor audioExtractor = null;
		MediaMuxer mediaMuxer = null;
		
		final boolean hasVideo = inputVideoFilePath != null;
		final boolean hasAudio = inputAudioFilePath != null;
		int audioTrack = -1;
		int videoTrack = -1;
		MediaFormat videoFormat = null;
		MediaFormat audioFormat = null;
		
		try {
			if(hasVideo) {
				videoExtractor = new MediaExtractor();
				videoExtractor.setDataSource(inputVideoFilePath);
				final int videoTrackIndex = findVideoTrack(videoExtractor);
				if(videoTrackIndex < 0) {
					throw new IOException("no video track in " + inputVideoFilePath);
				}
				videoExtractor.selectTrack(videoTrackIndex);
				videoFormat = videoExtractor.getTrackFormat(videoTrackIndex);
			}
			
			if(hasAudio) {
				audioExtractor = new MediaExtractor();
				audioExtractor.setDataSource(inputAudioFilePath);
				final int audioTrackIndex = findAudioTrack(audioExtractor);
				if(audioTrackIndex < 0) {
					throw new IOException("no audio track in " + inputAudioFilePath);
				}
				audioExtractor.selectTrack(audioTrackIndex);
				audioFormat = audioExtractor.getTrackFormat(audioTrackIndex);
			}
			
			// Both inputs are opened before the muxer is created, so every track is known before
			// any addTrack call.
			mediaMuxer = new MediaMuxer(outputVideoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			
			// Tracks must all be added before start(); the audio track is added first, so it gets
			// the lower index when both are present.
			if(hasAudio) {
				audioTrack = mediaMuxer.addTrack(audioFormat);
			}
			
			if(hasVideo) {
				videoTrack = mediaMuxer.addTrack(videoFormat);
			}
			
			// An input that is absent counts as already at its end, so the loop runs only on the
			// inputs that are given. When both are null, it never runs and the muxer is started
			// and stopped with no tracks.
			boolean sawEOSVideo = !hasVideo;
			boolean sawEOSAudio = !hasAudio;
			// As in AudioExtractor, samples go into the buffers at byte 100 and the BufferInfo
			// offset tells the muxer where they begin.
			int offset = 100;
			final ByteBuffer videoBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
			final ByteBuffer audioBuffer = ByteBuffer.allocate(MAX_BUFFER_SIZE);
	        final MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
	        final MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
	        
	        mediaMuxer.start();
	        
	        // Video and audio are interleaved one sample each per pass. When one track ends first,
	        // the other keeps going alone until it ends too.
	        while(!cancelled && (!sawEOSVideo || !sawEOSAudio)) {
	        	if(!sawEOSVideo) {
	                videoBufferInfo.offset = offset;
	                videoBufferInfo.size = videoExtractor.readSampleData(videoBuffer, offset);
	                
	                if (videoBufferInfo.size < 0) {
	                	sawEOSVideo = true;
	                	videoBufferInfo.size = 0;
	                } else {
	                	// Source times are kept as they are, with no shift or trim, so both tracks
	                	// stay on their original timelines. A longer track is copied in full.
	                	videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
	                    videoBufferInfo.flags = videoExtractor.getSampleFlags();
	                    // Each track has its own buffer and BufferInfo, so writing one does not
	                    // overwrite the other's pending sample data.
	                    mediaMuxer.writeSampleData(videoTrack, videoBuffer, videoBufferInfo);
	                    videoExtractor.advance();
	                }
	        	}
	        	
	        	if(!sawEOSAudio) {
	        		audioBufferInfo.offset = offset;
	                audioBufferInfo.size = audioExtractor.readSampleData(audioBuffer, offset);
	                
	                if (audioBufferInfo.size < 0) {
	                	sawEOSAudio = true;
	                	audioBufferInfo.size = 0;
	                } else {
	                	audioBufferInfo.presentationTimeUs = audioExtractor.getSampleTime();
	                    audioBufferInfo.flags = audioExtractor.getSampleFlags();
	                    mediaMuxer.writeSampleData(audioTrack, audioBuffer, audioBufferInfo);
	                    audioExtractor.advance();
	                }
	        	}
	        }
		} finally {
			// The muxer is stopped before the extractors are released. It is also stopped on a
			// cancel or an exception, so the output is finalised in those cases too. Stop fails
			// when the muxer was never started or no sample was written; there is then nothing to
			// finalise, and any first error goes on.
			if(mediaMuxer != null) {
				try {
					mediaMuxer.stop();
				} catch(IllegalStateException ex) {
				}
				mediaMuxer.release();
			}
			
			if(videoExtractor != null) {
				videoExtractor.release();
			}
			
			if(audioExtractor != null) {
				audioExtractor.release();
			}
		}
	}
	
	/**
	 * Gets the inputVideoFilePath
	 * 
	 * @return inputVideoFilePath
	 */
	public String getInputVideoFilePath() {
		return inputVideoFilePath;
	}

	/**
	 * Gets the inputAudioFilePath
	 * 
	 * @return inputAudioFilePath
	 */
	public String getInputAudioFilePath() {
		return inputAudioFilePath;
	}
	
	/**
	 * Gets the outputVideoFilePath
	 * 
	 * @return outputVideoFilePath
	 */
	public String getOutputVideoFilePath() {
		return outputVideoFilePath;
	}
	
	/**
	 * Cancel the execution of the mixing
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
	 * Find the video track inside the file
	 * @param mediaExtractor mediaExtractor
	 * @return trackIndex, or -1 if there is no video track
	 */
	private static int findVideoTrack(final MediaExtractor mediaExtractor) {
		int trackIndex = -1;
		final int trackCount = mediaExtractor.getTrackCount();
		
		for(int i = 0; i < trackCount; i++) {
			final MediaFormat trackFormat = mediaExtractor.getTrackFormat(i);
			
			if (trackFormat.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
				trackIndex = i;
				break;
			}
		}
		
		return trackIndex;
	}
	
	/**
	 * Find the audio track inside the file
	 * @param mediaExtractor mediaExtractor
	 * @return trackIndex, or -1 if there is no audio track
	 */
	private static int findAudioTrack(final MediaExtractor mediaExtractor) {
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
	 * Implement this to obtain notification when a audio frame is added to the video
	 */
	public static interface OnAudioInjectedListener {
		
		/**
		 * When a audio frame is added to the video
		 * 
		 * @param audioFrameOffset audioFrameOffset 
		 */
		void onAudioFrameInjected(long audioFrameOffset);
		
	}
	
}
