/*
 * Output file path returned by ResizeVideoTask after the filter has run without error.
 */
package com.teldadex.instaveme.video.resize;

public final class ResizeVideoResult {
  private String videoFilePath;

  public ResizeVideoResult(String videoFilePath) {
    this.videoFilePath = videoFilePath;
  }

  public String getVideoFilePath() {
    return this.videoFilePath;
  }
}
