/*
 * Progress published from the per-frame callback in CaptionVideoTask; only the microsecond
 * timestamp drives the dialog bar, and the frame index is carried along.
 */
package com.teldadex.instaveme.video.captions;

public final class CaptionVideoProgress
{
	private int frameIndex;
	private long presentationTimeUs;
	
	public CaptionVideoProgress(int frameIndex, long presentationTimeUs)
	{
		this.frameIndex = frameIndex;
		this.presentationTimeUs = presentationTimeUs;
	}
	
	public int getFrameIndex()
	{
		return frameIndex;
	}
	
	public long getPresentationTimeUs()
	{
		return presentationTimeUs;
	}
}
