/*
 * Returned by CaptionVideoTask only when filtering completed without an exception; it echoes the
 * output path, both captions and the bar height taken from the parameters.
 */
package com.teldadex.instaveme.video.captions;

public final class CaptionVideoResult
{
	private String videoFilePath;
	private String topCaption;
	private String bottomCaption;
	private int captionBarHeight;
	
	public CaptionVideoResult(String videoFilePath, String topCaption, String bottomCaption, int captionBarHeight)
	{
		this.videoFilePath = videoFilePath;
		this.topCaption = topCaption;
		this.bottomCaption = bottomCaption;
		this.captionBarHeight = captionBarHeight;
	}
	
	public String getVideoFilePath()
	{
		return videoFilePath;
	}
	
	public String getTopCaption()
	{
		return topCaption;
	}
	
	public String getBottomCaption()
	{
		return bottomCaption;
	}
	
	public int getCaptionBarHeight()
	{
		return captionBarHeight;
	}
}
