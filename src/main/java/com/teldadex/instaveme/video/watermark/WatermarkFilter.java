/*
 * Draws one watermark bitmap onto each decoded frame at a fixed offset and passes that frame on.
 * Unlike the trim filter, it never drops a frame or calls markAsDone, so it stops only when
 * decoding ends or the task is cancelled. The pre and post hooks only log.
 */
package com.teldadex.instaveme.video.watermark;

import android.graphics.Bitmap;
import android.util.Log;

import com.teldadex.instaveme.imaging.BitmapUtils;
import com.teldadex.instaveme.video.VideoFilter;

public final class WatermarkFilter extends VideoFilter {
    private static final String TAG = "WatermarkFilter";

    /**
     * WatermarkTask decodes this bitmap and recycles it after the filter is stopped and released,
     * so the filter must not draw with it after that point.
     */
    private Bitmap watermark;
    private int offsetX;
    private int offsetY;

    public WatermarkFilter(String inputVideoFilePath, String outputVideoFilePath, Bitmap watermark, int offsetX, int offsetY, int frameWidth, int frameHeight) {
        super(inputVideoFilePath, outputVideoFilePath, frameWidth, frameHeight);

        this.watermark = watermark;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected void onPreFilter() {
        Log.d(TAG, "started watermark filter (offset x = " + offsetX + ", offset y = " + offsetY + ")");
    }

    /**
     * Returns the same bitmap it was given, modified in place, rather than a new one; it never
     * returns null, so no frame is skipped.
     */
    @Override
    protected Bitmap onFilterFrame(Bitmap bitmap, long presentationTimeUs, int frameIndex) {
        // draws the watermark onto the frame in place
        BitmapUtils.addWatermarkToBitmap(bitmap, watermark, offsetX, offsetY);
        return bitmap;
    }

    @Override
    protected void onPostFilter() {
        Log.d(TAG, "completed watermark filter");
    }

    public Bitmap getWatermark() {
        return watermark;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }
}
