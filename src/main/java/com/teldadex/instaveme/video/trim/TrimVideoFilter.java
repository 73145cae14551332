package com.teldadex.instaveme.video.trim;

import android.graphics.Bitmap;
import android.util.Log;

import com.teldadex.instaveme.video.VideoFilter;

/**
 * Passes only frames whose presentation time falls within the start and end times, and finishes
 * decoding once a frame reaches the end.
 */
public final class TrimVideoFilter extends VideoFilter {
    private static final String TAG = "TrimVideoFilter";

    private long startPresentationTimeUs;
    private long endPresentationTimeUs;

    public TrimVideoFilter(String inputVideoFilePath, String outputVideoFilePath, long startPresentationTimeUs, long endPresentationTimeUs, int frameWidth, int frameHeight) {
        super(inputVideoFilePath, outputVideoFilePath, frameWidth, frameHeight);

        this.startPresentationTimeUs = startPresentationTimeUs;
        this.endPresentationTimeUs = endPresentationTimeUs;
    }

    @Override
    protected void onPreFilter() {
        // need to seek to set location
        Log.d(TAG, "seeking to " + startPresentationTimeUs);
        // Seeking first avoids decoding every frame before the start; frames still earlier than
        // the start are dropped below.
        decoder.seekTo(startPresentationTimeUs);

        Log.d(TAG, "starting trim filter (" + startPresentationTimeUs + " -> " + endPresentationTimeUs + ")");
    }

    @Override
    protected Bitmap onFilterFrame(Bitmap bitmap, long presentationTimeUs, int frameIndex) {
        // The start is inclusive and the end exclusive, as in AudioExtractor: a frame exactly at the end time is dropped.
        boolean afterStartTime = presentationTimeUs >= startPresentationTimeUs;
        // a negative end time means no end limit
        boolean beforeEndTime = endPresentationTimeUs < 0 || presentationTimeUs < endPresentationTimeUs;

        if (afterStartTime && beforeEndTime) {
            Log.d(TAG, "allowing frame " + frameIndex + " @ " + presentationTimeUs);
        }
        else if (afterStartTime && !beforeEndTime) {
            Log.d(TAG, "finished early at frame " + frameIndex + " @" + presentationTimeUs);
            markAsDone();

            // Returning null drops this frame from the output.
            bitmap = null;
        }
        else {
            Log.d(TAG, "skipping frame " + frameIndex + " @ " + presentationTimeUs);

            bitmap = null;
        }

        return bitmap;
    }

    @Override
    protected void onPostFilter() {
        Log.d(TAG, "completed trim filter");
    }

    public long getStartPresentationTimeUs() {
        return startPresentationTimeUs;
    }

    public long getEndPresentationTimeUs() {
        return endPresentationTimeUs;
    }
}
