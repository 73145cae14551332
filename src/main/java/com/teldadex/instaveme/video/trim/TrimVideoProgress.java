/*
 * Carries one progress report for a trim: the index of the frame just filtered and its
 * presentation time in microseconds, as TrimVideoTask publishes it.
 */
package com.teldadex.instaveme.video.trim;

public final class TrimVideoProgress {
    private int frameIndex;
    private long presentationTimeUs;

    public TrimVideoProgress(int frameIndex, long presentationTimeUs) {
        this.frameIndex = frameIndex;
        this.presentationTimeUs = presentationTimeUs;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public long getPresentationTimeUs() {
        return presentationTimeUs;
    }
}
