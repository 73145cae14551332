/*
 * Resizes a video as a progress task. In the background it builds a ResizeVideoFilter from the
 * parameters and reads the input duration with MediaMetadataRetriever. It then starts and applies
 * the filter and returns the output path. Each filtered frame publishes a progress object, which
 * the UI side turns into a horizontal bar measured in milliseconds of presentation time. Any
 * IOException or RuntimeException cancels the task, records the error and returns null. The
 * finally block releases the retriever and stops and releases the filter whether the run succeeded
 * or failed, and a user cancel asks the filter to finish through markAsDone.
 */
package com.teldadex.instaveme.video.resize;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.video.VideoFilter;

import java.io.IOException;

public final class ResizeVideoTask extends ProgressTask<ResizeVideoParameters, ResizeVideoProgress, ResizeVideoResult> {
  private static final String TAG = "ResizeVideoTask";

  private ResizeVideoParameters parameters;

  /**
   * Written in doInBackground before the filter runs and read by onProgressUpdate to set the bar's
   * maximum.
   */
  private long videoDurationUs;

  private ResizeVideoFilter videoFilter;

  public ResizeVideoTask(Context context) {
    super(context);
  }

  @Override
  protected void onPreExecute() {
    final String title = this.context.getString(R.string.title_dialog_resize_video);
    final String message = this.context.getString(R.string.message_dialog_resizing_video);

    this.dialog.setTitle(title);
    this.dialog.setMessage(message);
    // A determinate horizontal style lets setMax and setProgress in onProgressUpdate draw a real
    // bar; back cancels, outside touches do not.
    this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.dialog.setIndeterminate(false);
    this.dialog.setCancelable(true);
    this.dialog.setCanceledOnTouchOutside(false);
    
    super.onPreExecute();
  }

  @Override
  protected ResizeVideoResult doInBackground(ResizeVideoParameters... args) {
    this.parameters = args[0];
    
    this.videoFilter = new ResizeVideoFilter(this.parameters.getInputVideoFilePath(),
        this.parameters.getOutputVideoFilePath(), this.parameters.getScaleX(), this.parameters.getScaleY(),
        this.parameters.getTranslateX(), this.parameters.getTranslateY(), 640, 480);
    // Runs for each filtered frame; publishProgress hands the report to onProgressUpdate on the UI
    // thread.
    this.videoFilter.setOnFrameFilteredListener(new VideoFilter.OnFrameFilteredListener() {
      @Override
      public void onFrameFiltered(long presentationTimeUs, int frameIndex) {
        ResizeVideoTask.this.publishProgress(new ResizeVideoProgress(frameIndex, presentationTimeUs));
      }
    });

    MediaMetadataRetriever videoMetadataRetriever = null;
    try {
      videoMetadataRetriever = new MediaMetadataRetriever();
      videoMetadataRetriever.setDataSource(this.parameters.getInputVideoFilePath());

      { // duration
        final String videoDurationString = videoMetadataRetriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The metadata duration is in milliseconds; times 1000 gives microseconds, e.g. "5000"
        // becomes 5,000,000. A missing value throws NumberFormatException, which fails the task
        // as an IOException does.
        this.videoDurationUs = Long.parseLong(videoDurationString) * 1000L;
        Log.d(TAG, "video duration = " + this.videoDurationUs);
      }

      // apply filter
      this.videoFilter.start();
      this.videoFilter.applyFilter();

    } catch (IOException | RuntimeException ex) {
      Log.e(TAG, "resize video failed: " + ex.getMessage());

      // Cancels without interrupting the thread and keeps the exception for the caller through
      // setError.
      this.cancel(false);
      this.setError(ex);
      return null;

    } finally {
      if (videoMetadataRetriever != null) {
        // Errors from release are dropped so the filter cleanup below still runs.
        try { videoMetadataRetriever.release(); } catch (IOException e) { }
      }

      // Runs on success, failure and cancel alike, so the filter is always stopped and released
      // once doInBackground ends.
      if (this.videoFilter != null) {
        this.videoFilter.stop();
        this.videoFilter.release();
      }
    }

    return new ResizeVideoResult(this.parameters.getOutputVideoFilePath());
  }
  
  @Override
  protected void onCancelRequested() {
    // Called on the UI thread as soon as the user cancels; markAsDone tells the filter to finish
    // while doInBackground's finally still does the release.
    if (this.videoFilter != null) {
      this.videoFilter.markAsDone();
    }
    
    super.onCancelRequested();
  }

  @Override
  protected void onProgressUpdate(ResizeVideoProgress... progresses) {
    final ResizeVideoProgress progress = progresses[0];

    // Both values are in milliseconds: a 5,000,000 us duration gives max 5000, and a frame at
    // 1,234,567 us gives progress 1234.
    final int maxProgress = (int) (this.videoDurationUs / 1000L);
    int currentProgress = (int) (progress.getPresentationTimeUs() / 1000L);
    // Negative presentation times are clamped to 0 so the bar never goes below empty.
    if (currentProgress < 0) {
      currentProgress = 0;
    }

    this.dialog.setMax(maxProgress);
    this.dialog.setProgress(currentProgress);

    super.onProgressUpdate(progresses);
  }

  @Override
  protected void onPostExecute(ResizeVideoResult result) {
    super.onPostExecute(result);
  }
}
