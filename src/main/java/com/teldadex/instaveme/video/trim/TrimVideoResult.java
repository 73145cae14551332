/*
 * Holds the output paths of the trimmed video and its extracted audio; TrimVideoTask copies both
 * from its parameters once both steps succeed.
 */
package com.teldadex.instaveme.video.trim;

public final class TrimVideoResult {
    private String videoFilePath;
    private String audioFilePath;

    public TrimVideoResult(String videoFilePath, String audioFilePath) {
        this.videoFilePath = videoFilePath;
        this.audioFilePath = audioFilePath;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }
}
