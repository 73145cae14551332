/*
 * Input for CaptionVideoTask: the input and output paths, the two caption strings, and the bar
 * height and text size. The shorter constructor fills the last two from the defaults below.
 */
package com.teldadex.instaveme.video.captions;

public final class CaptionVideoParameters
{
	/**
	 * Text size handed to the caption drawing when the short constructor is used.
	 */
	public static final float DEFAULT_TEXT_SIZE = 40.0f;
	/**
	 * Pixels added above and below each frame; with this default a frame grows by 192 rows in
	 * total.
	 */
	public static final int DEFAULT_CAPTION_BAR_HEIGHT = 96;
	
	private String inputVideoFilePath;
	private String outputVideoFilePath;	
	private String topCaptionText;
	private String bottomCaptionText;
	private int captionBarHeight;
	private float textSize;
	
	/**
	 * Delegates with the two defaults. The longer constructor takes bar height before text size,
	 * so swapping them there still compiles, because the int widens to float.
	 */
	public CaptionVideoParameters(
			String inputVideoFilePath, 
			String outputVideoFilePath, 
			String topCaptionText, 
			String bottomCaptionText)
	{
		this(
			inputVideoFilePath, 
			outputVideoFilePath, 
			topCaptionText, 
			bottomCaptionText, 
			DEFAULT_CAPTION_BAR_HEIGHT,
			DEFAULT_TEXT_SIZE);
	}
	
	public CaptionVideoParameters(
			String inputVideoFilePath, 
			String outputVideoFilePath, 
			String topCaptionText, 
			String bottomCaptionText, 
			int captionBarHeight,
			float textSize)
	{
		this.inputVideoFilePath = inputVideoFilePath;
		this.outputVideoFilePath = outputVideoFilePath;
		this.topCaptionText = topCaptionText;
		this.bottomCaptionText = bottomCaptionText;
		this.captionBarHeight = captionBarHeight;
		this.textSize = textSize;
	}
	
	public String getInputVideoFilePath()
	{
		return inputVideoFilePath;
	}
	
	public String getOutputVideoFilePath()
	{
		return outputVideoFilePath;
	}
	
	public String getTopCaptionText()
	{
		return topCaptionText;
	}
	
	public String getBottomCaptionText()
	{
		return bottomCaptionText;
	}
	
	public int getCaptionBarHeight()
	{
		return captionBarHeight;
	}
	
	public float getTextSize()
	{
		return textSize;
	}
}
