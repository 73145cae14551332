/*
 * Carries one presentation timestamp, in microseconds, as the progress type of MixAudioTask.
 */
package com.teldadex.instaveme.video.audio;

public final class MixAudioProgress
{
	private long presentationTimeUs;
	
	public MixAudioProgress(long presentationTimeUs)
	{
		this.presentationTimeUs = presentationTimeUs;
	}
	
	public long getPresentationTimeUs()
	{
		return presentationTimeUs;
	}
}
