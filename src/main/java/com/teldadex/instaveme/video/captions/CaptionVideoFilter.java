/*
 * Video filter that makes each frame taller and writes captions into the added bands. For each
 * frame the base VideoFilter hands to onFilterFrame, the original image is expanded, centered,
 * into a bitmap that is two caption bars taller. The top and bottom captions, when present, are
 * then drawn in white with the stored typeface and size, each centered in its own bar. onPreFilter
 * and onPostFilter only log.
 */
package com.teldadex.instaveme.video.captions;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import com.teldadex.instaveme.imaging.BitmapUtils;
import com.teldadex.instaveme.video.VideoFilter;

public final class CaptionVideoFilter extends VideoFilter
{
	private static final String TAG = "CaptionVideoFilter";
	
	private String topCaption;
	private String bottomCaption;
	private Typeface typeface;
	private float textSize;
	private int captionBarHeight;
	
	public CaptionVideoFilter(
			String inputVideoFilePath, 
			String outputVideoFilePath, 
			String topCaption, 
			String bottomCaption, 
			Typeface typeface,
			float textSize,
			int captionBarHeight, 
			int videoWidth, 
			int videoHeight)
	{
		super(
			inputVideoFilePath, 
			outputVideoFilePath, 
			videoWidth, 
			videoHeight);
		
		this.topCaption = topCaption;
		this.bottomCaption = bottomCaption;
		this.typeface = typeface;
		this.textSize = textSize;
		this.captionBarHeight = captionBarHeight;
	}
	
	@Override
	protected void onPreFilter()
	{
		Log.d(TAG, "starting caption filter (top = '" + topCaption + "', bottom = '" + bottomCaption + "')");
	}

	@Override
	protected Bitmap onFilterFrame(Bitmap originalFrame, long presentationTimeUs, int frameIndex)
	{
		int newWidth = originalFrame.getWidth();
		// One bar goes above the image and one below: a 640x480 frame with a 96-pixel bar becomes
		// 640x672, with the original occupying rows 96 to 575.
		int newHeight = originalFrame.getHeight() + (captionBarHeight * 2);
		
		Bitmap newFrame = BitmapUtils.expandBitmapCentered(originalFrame, newWidth, newHeight);
		
		// Null or empty captions are skipped, leaving that bar as the expansion produced it.
		if ((topCaption != null) && (topCaption.length() > 0))
		{
			RectF topRect = new RectF(0, 0, newFrame.getWidth(), captionBarHeight);
			BitmapUtils.drawTextCenteredInRect(newFrame, topCaption, topRect, Color.WHITE, textSize, typeface);
		}
		
		if ((bottomCaption != null) && (bottomCaption.length() > 0))
		{
			// The bottom bar spans the last captionBarHeight rows, for example y 576 to 672 in a
			// 672-pixel-high frame.
			RectF bottomRect = new RectF(0, (newFrame.getHeight()) - captionBarHeight, newFrame.getWidth(), newFrame.getHeight());
			BitmapUtils.drawTextCenteredInRect(newFrame, bottomCaption, bottomRect, Color.WHITE, textSize, typeface);
		}

		return newFrame;
	}
	
	@Override
	protected void onPostFilter()
	{
		Log.d(TAG, "completed caption filter");
	}	

	public String getTopCaption()
	{
		return topCaption;
	}
	
	public String getBottomCaption()
	{
		return bottomCaption;
	}
	
	public Typeface getTypeface()
	{
		return typeface;
	}
	
	public float getTextSize()
	{
		return textSize;
	}
	
	public int getCaptionBarHeight()
	{
		return captionBarHeight;
	}
}
