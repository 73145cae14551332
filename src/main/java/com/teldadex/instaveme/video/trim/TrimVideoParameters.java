/*
 * Holds the inputs for one trim job: the source video, output paths for the trimmed video and its
 * audio, the start and end times in microseconds, and a frame size. Every value is set once by a
 * constructor and only read afterward.
 */
package com.teldadex.instaveme.video.trim;

public final class TrimVideoParameters {
    private String inputVideoFilePath;
    private String outputVideoFilePath;
    private String outputAudioFilePath;

    /**
     * TrimVideoTask passes these same two times to both TrimVideoFilter and AudioExtractor, so
     * video and audio cover one range; the filter keeps frames with start <= time < end.
     */
    private long startTimeMicroseconds;
    private long endTimeMicroseconds;

    private int frameWidth;
    private int frameHeight;

    public TrimVideoParameters(String inputVideoFilePath, String outputVideoFilePath, String outputAudioFilePath, long startTimeMicroseconds, long endTimeMicroseconds) {
        // Frame width and height default to 0 here.
        this(inputVideoFilePath, outputVideoFilePath, outputAudioFilePath, startTimeMicroseconds, endTimeMicroseconds, 0, 0);
    }

    public TrimVideoParameters(String inputVideoFilePath, String outputVideoFilePath, String outputAudioFilePath, long startTimeMicroseconds, long endTimeMicroseconds, int frameWidth, int frameHeight) {
        this.inputVideoFilePath = inputVideoFilePath;
        this.outputVideoFilePath = outputVideoFilePath;
        this.outputAudioFilePath = outputAudioFilePath;

        this.startTimeMicroseconds = startTimeMicroseconds;
        this.endTimeMicroseconds = endTimeMicroseconds;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public String getInputVideoFilePath() {
        return inputVideoFilePath;
    }

    public String getOutputVideoFilePath() {
        return outputVideoFilePath;
    }

    public String getOutputAudioFilePath() {
        return outputAudioFilePath;
    }

    public long getStartTimeMicroseconds() {
        return startTimeMicroseconds;
    }

    public long getEndTimeMicroseconds() {
        return endTimeMicroseconds;
    }

    /**
     * The trim length in microseconds, used by TrimVideoTask as the progress maximum; for example,
     * start 2000000 and end 5000000 give 3000000, shown as a maximum of 3000.
     */
    public long getDurationMicroseconds() {
        return endTimeMicroseconds - startTimeMicroseconds;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
