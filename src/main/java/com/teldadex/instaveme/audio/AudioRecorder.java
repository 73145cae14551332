package com.teldadex.instaveme.audio;

import android.media.MediaRecorder;

import java.io.IOException;

/**
 * Class built primarily for audio recording convenience, implemented over a {@link MediaRecorder} mechanism.
 * 
 *
 */
public final class AudioRecorder implements MediaRecorder.OnInfoListener {
	
	private MediaRecorder recorder;
	private String outputFilePath;
	private boolean recording;
	
	private OnAudioRecordListener onAudioRecordListener;
	
	/**
	 * Constructor
	 * 
	 * @param outputFilePath outputFilePath
	 */
	public AudioRecorder(final String outputFilePath) {
		this.outputFilePath = outputFilePath;
		// Each setter is called in the order MediaRecorder requires: audio source, then output
		// format, then file and encoder. All must be set before prepare().
		this.recorder = new MediaRecorder();
		this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		this.recorder.setOutputFile(outputFilePath);
		this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		this.recorder.setOnInfoListener(this);
	}
	
	/**
	 * Prepares the recorder for audio recording
	 * 
	 * @throws IOException IOException
	 */
	public void prepare() throws IOException {
		this.recorder.prepare();
	}
	
	/**
	 * Start actual audio recording
	 */
	public void start() {
		this.recorder.start();
		this.recording = true;
		
		if(onAudioRecordListener != null) {
			onAudioRecordListener.onStartRecording(this);
		}
	}
	
	/**
	 * Stops actual audio recording
	 */
	public void stop() {
		// The checks let stop() be called after release(), or after the recording has already
		// stopped, without effect; the listener gets false because the stop was asked for.
		if(this.recorder != null && this.recording) {
			this.recording = false;
			this.recorder.stop();
			
			if(onAudioRecordListener != null) {
				onAudioRecordListener.onStopRecording(this, false);
			}
		}
	}
	
	/**
	 * Frees resources from audio recording 
	 */
	public void release() {
		if(this.recorder != null) {
			this.recorder.release();
		}
		
		// The recorder is cleared so later calls to stop() or release() do nothing. Calls to
		// start(), prepare() or setMaximumDuration() would then fail with a NullPointerException.
		this.recorder = null;
	}
	
	/**
	 * Sets the {@link OnAudioRecordListener}
	 * 
	 * @param onAudioRecordListener onAudioRecordListener
	 */
	public void setOnAudioRecordListener(final OnAudioRecordListener onAudioRecordListener) {
		this.onAudioRecordListener = onAudioRecordListener;
	}
	
	/**
	 * Set the maximum duration for this audio recording
	 * 
	 * @param millis millis
	 */
	public void setMaximumDuration(final int millis) {
		// Must be called before prepare(); when the limit is reached, onInfo stops the recorder.
		this.recorder.setMaxDuration(millis);
	}
	
	@Override
	public void onInfo(final MediaRecorder mediaRecorder, final int what, final int extra) {
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			// The recorder passed in by the callback is stopped here, and the listener is told
			// with true. Calling stop() on this object afterwards does nothing.
			this.recording = false;
			mediaRecorder.stop();
			
			if(this.onAudioRecordListener != null) {
				onAudioRecordListener.onStopRecording(this, true);
			}
		}
	}
	
	/**
	 * Implement this to obtain callback of audio recording start and stop events
	 * 
	 *
	 */
	public static interface OnAudioRecordListener {
		
		/**
		 * When audio recording starts
		 * 
		 * @param audioRecorder audioRecorder
		 */
		void onStartRecording(AudioRecorder audioRecorder);
		
		/** 
		 * When audio recording stops
		 * 
		 * @param audioRecorder audioRecorder
		 * @param reachedMaxDuration reachedMaxDuration
		 */
		void onStopRecording(AudioRecorder audioRecorder, boolean reachedMaxDuration);
		
	}
	
}
