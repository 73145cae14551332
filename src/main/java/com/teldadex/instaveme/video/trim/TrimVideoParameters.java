package com.teldadex.instaveme.video.trim;

/**
 * Holds the inputs for one trim; start and end times are passed unchanged into the video filter
 * and audio extractor.
 */
public final class TrimVideoParameters {
    private String inputVideoFilePath;
    private String outputVideoFilePath;
    private String outputAudioFilePath;

    private long startTimeNanoseconds;
    private long endTimeNanoseconds;

    private int frameWidth;
    private int frameHeight;

    public TrimVideoParameters(String inputVideoFilePath, String outputVideoFilePath, String outputAudioFilePath, long startTimeNanoseconds, long endTimeNanoseconds) {
        // Zero width and height are passed on unchanged.
        this(inputVideoFilePath, outputVideoFilePath, outputAudioFilePath, startTimeNanoseconds, endTimeNanoseconds, 0, 0);
    }

    public TrimVideoParameters(String inputVideoFilePath, String outputVideoFilePath, String outputAudioFilePath, long startTimeNanoseconds, long endTimeNanoseconds, int frameWidth, int frameHeight) {
        this.inputVideoFilePath = inputVideoFilePath;
        this.outputVideoFilePath = outputVideoFilePath;
        this.outputAudioFilePath = outputAudioFilePath;

        this.startTimeNanoseconds = startTimeNanoseconds;
        this.endTimeNanoseconds = endTimeNanoseconds;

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

    public long getStartTimeNanoseconds() {
        return startTimeNanoseconds;
    }

    public long getEndTimeNanoseconds() {
        return endTimeNanoseconds;
    }

    /**
     * Can be negative if the end is before the start, or if the end is negative.
     */
    public long getDurationNanoseconds() {
        return endTimeNanoseconds - startTimeNanoseconds;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }
}
