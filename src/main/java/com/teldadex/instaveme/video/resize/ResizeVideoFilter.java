/*
 * Transforms every frame of a video by scaling and translating its bitmap. The VideoFilter base is
 * built with the paths and original frame size. It calls the three hooks here: the pre and post
 * hooks only log, and each frame goes through BitmapUtils with the same four values fixed at
 * construction.
 */
package com.teldadex.instaveme.video.resize;

import android.graphics.Bitmap;
import android.util.Log;

import com.teldadex.instaveme.imaging.BitmapUtils;
import com.teldadex.instaveme.video.VideoFilter;

public final class ResizeVideoFilter extends VideoFilter {
  private static final String TAG = "ResizeVideoFilter";

  private float scaleX;

  private float scaleY;

  private float translateX;

  private float translateY;

  /**
   * The original frame width and height go to the base class; the scale and translate values stay
   * fixed for the whole run.
   */
  public ResizeVideoFilter(String inputVideoFilePath, String outputVideoFilePath, float scaleX, float scaleY,
      float translateX, float translateY, int originalFrameWidth, int originalFrameHeight) {
    super(inputVideoFilePath, outputVideoFilePath, originalFrameWidth, originalFrameHeight);

    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.translateX = translateX;
    this.translateY = translateY;
  }

  @Override
  protected void onPreFilter() {
    Log.d(TAG, "starting resize filter (scale = " + this.scaleX + ", " + this.scaleY + ") (offset = " + this.translateX
        + ", " + this.translateY + ")");
  }

  @Override
  protected Bitmap onFilterFrame(Bitmap originalFrameBitmap, long presentationTimeUs, int frameIndex) {
    // Presentation time and frame index are ignored, so every frame gets the same transform.
    return BitmapUtils.scaleAndTranslateBitmap(originalFrameBitmap, this.scaleX, this.scaleY, this.translateX,
        this.translateY);
  }

  @Override
  protected void onPostFilter() {
    Log.d(TAG, "completed resize filter");
  }

  public float getScaleX() {
    return this.scaleX;
  }

  public float getScaleY() {
    return this.scaleY;
  }

  public float getTranslateX() {
    return this.translateX;
  }

  public float getTranslateY() {
    return this.translateY;
  }
}
