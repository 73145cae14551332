/*
 * Holds the inputs for one watermark job: the source and destination video paths and the offsets
 * at which the watermark is placed.
 */
package com.teldadex.instaveme.video.watermark;

public final class WatermarkParameters {
    private String inputVideoFilePath;
    private String outputVideoFilePath;
    /**
     * Passed unchanged to WatermarkFilter; the watermark image and the 640x672 frame size are
     * fixed in WatermarkTask.
     */
    private int offsetX;
    private int offsetY;

    public WatermarkParameters(String inputVideoFilePath, String outputVideoFilePath, int offsetX, int offsetY) {
        this.inputVideoFilePath = inputVideoFilePath;
        this.outputVideoFilePath = outputVideoFilePath;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public String getInputVideoFilePath() {
        return inputVideoFilePath;
    }

    public String getOutputVideoFilePath() {
        return outputVideoFilePath;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
