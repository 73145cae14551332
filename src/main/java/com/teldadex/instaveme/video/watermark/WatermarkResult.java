/*
 * Holds the watermarked video's output path, returned by WatermarkTask only when filtering
 * succeeds.
 */
package com.teldadex.instaveme.video.watermark;

public final class WatermarkResult {
    private String videoFilePath;

    public WatermarkResult(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }
}
