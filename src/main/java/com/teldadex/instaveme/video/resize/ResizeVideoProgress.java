/*
 * One progress report, with a frame index and presentation time in microseconds. It is published
 * for each filtered frame, and ResizeVideoTask turns the time into dialog progress.
 */
package com.teldadex.instaveme.video.resize;

public final class ResizeVideoProgress {
  private long presentationTimeUs;

  private int frameIndex;

  public ResizeVideoProgress(int frameIndex, long presentationTimeUs) {
    this.frameIndex = frameIndex;
    this.presentationTimeUs = presentationTimeUs;
  }

  public int getFrameIndex() {
    return this.frameIndex;
  }

  public long getPresentationTimeUs() {
    return this.presentationTimeUs;
  }
}
