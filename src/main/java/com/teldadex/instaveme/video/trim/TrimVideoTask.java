package com.teldadex.instaveme.video.trim;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.audio.AudioExtractor;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.video.VideoFilter;

import java.io.IOException;

/**
 * Trims a video to a time range, then extracts audio for the same range, showing progress in a
 * cancellable dialog.
 */
public final class TrimVideoTask extends ProgressTask<TrimVideoParameters, TrimVideoProgress, TrimVideoResult> {
    private static final String TAG = "TrimVideoTask";

    private TrimVideoParameters parameters;

    private AudioExtractor audioExtractor;
    private TrimVideoFilter videoFilter;

    public TrimVideoTask(Context context) {
        super(context);
    }

    @Override
    protected void onPreExecute() {
        String title = context.getString(R.string.title_dialog_trim_video);
        String message = context.getString(R.string.message_dialog_decoding_frames);

        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        // Back cancels the task; touching outside does not.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        super.onPreExecute();
    }

    @Override
    protected TrimVideoResult doInBackground(TrimVideoParameters... params) {
        // cache parameters
        this.parameters = params[0];

        // need to apply the trim video filter as well as extracting just the audio in this range
        this.videoFilter = new TrimVideoFilter(
                parameters.getInputVideoFilePath(),
                parameters.getOutputVideoFilePath(),
                parameters.getStartTimeMicroseconds(),
                parameters.getEndTimeMicroseconds(),
                640, 480);

        // set the listener on the trim video filter
        this.videoFilter.setOnFrameFilteredListener(new VideoFilter.OnFrameFilteredListener() {
            @Override
            public void onFrameFiltered(long presentationTimeUs, int frameIndex) {
                TrimVideoProgress progress = new TrimVideoProgress(frameIndex, presentationTimeUs);
                publishProgress(progress);
            }
        });

        // Audio is extracted only after the video filter returns, so an IOException from the video
        // step, or a cancel during it, skips audio extraction.
        try {
            this.videoFilter.start();
            this.videoFilter.applyFilter();
            if (isCancelled())
                return null;

            // using the same start and end times to extract the audio
            this.audioExtractor = new AudioExtractor(
                parameters.getInputVideoFilePath(),
                parameters.getOutputAudioFilePath(),
                parameters.getStartTimeMicroseconds(),
                parameters.getEndTimeMicroseconds());

            this.audioExtractor.extractAllAudio();
        } catch (IOException ex) {
            Log.e(TAG, "trim video failed: " + ex.getMessage());

            // cancel the async task as we have failed what we set out to do
            cancel(false);

            // set the exception to return to the caller
            setError(ex);

            // The finally block below still stops and releases the filter before this returns.
            return null;
        }
        finally {
            // stop and release the video filter
            if (this.videoFilter != null){
                this.videoFilter.stop();
                this.videoFilter.release();
            }
        }

        // return the results of the trim audio video process to the caller
        return new TrimVideoResult(
                parameters.getOutputVideoFilePath(),
                parameters.getOutputAudioFilePath());
    }

    @Override
    protected void onCancelRequested() {
        // The extractor is null until the video pass finishes; a cancel before then stops the
        // filter, and doInBackground then skips the audio.
        if (audioExtractor != null)
            audioExtractor.cancel();

        if (videoFilter != null)
            videoFilter.markAsDone();

        super.onCancelRequested();
    }

    @Override
    protected void onProgressUpdate(TrimVideoProgress... values) {
        TrimVideoProgress progress = values[0];

        // scale the total and current times for the progress dialog
        int total = (int)(parameters.getDurationMicroseconds() / 1000);
        // Progress is measured from the start time, so it begins near zero.
        int progressTime = (int)((progress.getPresentationTimeUs() - parameters.getStartTimeMicroseconds()) / 1000);

        // make sure the progress time is not negative
        if (progressTime < 0)
            progressTime = 0;

        // Max is set on every update because the duration is fixed only once parameters are cached
        // in the background.
        dialog.setMax(total);
        dialog.setProgress(progressTime);

        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(TrimVideoResult trimVideoResult) {
        super.onPostExecute(trimVideoResult);
    }
}
