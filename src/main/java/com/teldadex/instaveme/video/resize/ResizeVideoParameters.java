/*
 * Carries one resize request: input and output file paths plus scale and translation factors.
 * ResizeVideoTask takes it as its first argument and copies each value into a ResizeVideoFilter.
 */
package com.teldadex.instaveme.video.resize;

public final class ResizeVideoParameters {
  private String inputVideoFilePath;

  private String outputVideoFilePath;

  private float scaleX;

  private float scaleY;

  private float translateX;

  private float translateY;

  /**
   * Translation defaults to zero, so (in, out, 0.5f, 0.5f) asks for scaling only with no offset.
   */
  public ResizeVideoParameters(String inputVideoFilePath, String outputVideoFilePath, float scaleX, float scaleY) {
    this(inputVideoFilePath, outputVideoFilePath, scaleX, scaleY, 0f, 0f);
  }

  public ResizeVideoParameters(String inputVideoFilePath, String outputVideoFilePath, float scaleX, float scaleY,
      float translateX, float translateY) {
    this.inputVideoFilePath = inputVideoFilePath;
    this.outputVideoFilePath = outputVideoFilePath;
    this.scaleX = scaleX;
    this.scaleY = scaleY;
    this.translateX = translateX;
    this.translateY = translateY;
  }

  public String getInputVideoFilePath() {
    return this.inputVideoFilePath;
  }

  public String getOutputVideoFilePath() {
    return this.outputVideoFilePath;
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
