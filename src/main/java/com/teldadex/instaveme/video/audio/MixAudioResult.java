/*
 * Returned by MixAudioTask: the output video path plus the elapsed time of the mixing attempt,
 * measured with System.nanoTime.
 */
package com.teldadex.instaveme.video.audio;

public final class MixAudioResult
{
	private String videoFilePath;
	private long executionTimeNanoseconds;
	
	public MixAudioResult(String videoFilePath, long executionTimeNanoseconds)
	{
		this.videoFilePath = videoFilePath;
		this.executionTimeNanoseconds = executionTimeNanoseconds;
	}
	
	public String getVideoFilePath()
	{
		return videoFilePath;
	}
	
	public long getExecutionTimeNanoseconds()
	{
		return executionTimeNanoseconds;
	}
}
