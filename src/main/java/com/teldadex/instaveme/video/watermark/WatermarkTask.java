package com.teldadex.instaveme.video.watermark;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.video.VideoFilter;

import java.io.IOException;

/**
 * Applies the watermark to a whole video, with progress shown against the video's total duration.
 */
public class WatermarkTask extends ProgressTask<WatermarkParameters, WatermarkProgress, WatermarkResult> {
    private static final String TAG = "WatermarkTask";

    private WatermarkParameters parameters;
    private long videoDurationUs;
    private WatermarkFilter videoFilter;

    public WatermarkTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        String title = context.getString(R.string.title_dialog_video_encoding);
        String message = context.getString(R.string.message_dialog_encoding_veme);

        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        super.onPreExecute();
    }

    @Override
    protected WatermarkResult doInBackground(WatermarkParameters... params) {
        // cache parameters
        this.parameters = params[0];
        // Declared outside try so the finally block can release it on every path.
        MediaMetadataRetriever metadataRetriever = null;

        // have to decode the watermark to a bitmap
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark);

        // need to apply the watermark video filter
        this.videoFilter = new WatermarkFilter(
                parameters.getInputVideoFilePath(),
                parameters.getOutputVideoFilePath(),
                watermarkBitmap,
                parameters.getOffsetX(),
                parameters.getOffsetY(),
                640, 672);

        // set the listener on the watermark video filter
        this.videoFilter.setOnFrameFilteredListener(new VideoFilter.OnFrameFilteredListener() {
            @Override
            public void onFrameFiltered(long presentationTimeUs, int frameIndex) {
                WatermarkProgress progress = new WatermarkProgress(frameIndex, presentationTimeUs);
                publishProgress(progress);
            }
        });

        try {
            metadataRetriever = new MediaMetadataRetriever();

            // need to work out the duration of the video
            metadataRetriever.setDataSource(parameters.getInputVideoFilePath());
            // The duration metadata is in milliseconds; multiplying by 1000 gives microseconds,
            // e.g. "12500" becomes 12500000.
            videoDurationUs = 1000 * Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            Log.d(TAG, "video duration = " + videoDurationUs);

            // start the watermark filter
            this.videoFilter.start();
            this.videoFilter.applyFilter();
        } catch (IOException | RuntimeException ex) {
            Log.e(TAG, "resize video failed: " + ex.getMessage());

            // cancel the async task as we have failed what we set out to do
            cancel(false);

            // set the exception to return to the caller
            setError(ex);

            // The finally block still releases the retriever and filter and recycles the watermark
            // before this returns.
            return null;
        } finally {
            if (metadataRetriever != null)
                try { metadataRetriever.release(); } catch (IOException e) { }

            // stop and release the video filter
            if (videoFilter != null) {
                videoFilter.stop();
                videoFilter.release();
            }

            // Recycled only after the filter is stopped, since every frame draws from this bitmap.
            if (watermarkBitmap != null)
                watermarkBitmap.recycle();
        }

        // return the results of the watermark process to the caller
        return new WatermarkResult(parameters.getOutputVideoFilePath());
    }

    @Override
    protected void onCancelRequested() {
        if (videoFilter != null)
            videoFilter.markAsDone();

        super.onCancelRequested();
    }

    @Override
    protected void onProgressUpdate(WatermarkProgress... values) {
        WatermarkProgress progress = values[0];

        // convert the total and current times to milliseconds
        int total = (int)(videoDurationUs / 1000);
        // Presentation times are absolute from zero here, with no start offset to subtract.
        int progressTime = (int)(progress.getPresentationTimeUs() / 1000);

        // make sure the progress time is not negative
        if (progressTime < 0)
            progressTime = 0;

        // Max stays zero if a progress update arrives before the duration is read.
        dialog.setMax(total);
        dialog.setProgress(progressTime);

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(WatermarkResult watermarkResult) {
        super.onPostExecute(watermarkResult);
    }
}
