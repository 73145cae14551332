/*
 * Runs a CaptionVideoFilter in the background behind a horizontal progress dialog. doInBackground
 * builds the filter, sizes its output to include both caption bars, and registers a listener that
 * publishes a CaptionVideoProgress for each filtered frame. It then reads the input duration and
 * starts and applies the filter, and the finally block releases the retriever and stops and
 * releases the filter. onProgressUpdate measures each timestamp against that duration, and
 * onCancelRequested stops the filter early.
 */
package com.teldadex.instaveme.video.captions;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.core.ProgressTask;
import com.teldadex.instaveme.video.VideoFilter;

import java.io.IOException;

public final class CaptionVideoTask extends ProgressTask<CaptionVideoParameters, CaptionVideoProgress, CaptionVideoResult>
{
	private static final String TAG = "CaptionVideoTask";	
	
	private long videoDurationUs;
	private CaptionVideoParameters parameters;
	private CaptionVideoFilter videoFilter;
	private Typeface typeface;
	
	public CaptionVideoTask(Context context)
	{
		super(context);
		
		// Loaded once per task from the app's assets and passed to the filter for every caption it
		// draws.
		typeface = Typeface.createFromAsset(context.getAssets(), "fonts/impact.ttf");
	}
	
	@Override
	protected void onPreExecute()
	{
		String title = context.getString(R.string.title_dialog_add_captions);
		String message = context.getString(R.string.message_dialog_adding_captions);
		
		dialog.setTitle(title); 
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		super.onPreExecute();
	}

	@Override
	protected CaptionVideoResult doInBackground(CaptionVideoParameters... params)
	{		
		parameters = params[0];
	
		// The width and height passed here are fixed at 640x480, and the output size below is
		// derived from them.
		videoFilter = new CaptionVideoFilter(
			parameters.getInputVideoFilePath(), 
			parameters.getOutputVideoFilePath(), 
			parameters.getTopCaptionText(), 
			parameters.getBottomCaptionText(), 
			typeface, 
			parameters.getTextSize(),
			parameters.getCaptionBarHeight(),
			640,
			480);
		
		// The output size must match the frames onFilterFrame returns: with 480 rows and a
		// 96-pixel bar, 480 + 192 = 672 rows.
		videoFilter.setOutputVideoSize(
			videoFilter.getVideoWidth(),
			videoFilter.getVideoHeight() + (parameters.getCaptionBarHeight() * 2));
		
		videoFilter.setOnFrameFilteredListener(new VideoFilter.OnFrameFilteredListener(){

			@Override
			public void onFrameFiltered(long presentationTimeUs, int frameIndex)
			{
				publishProgress(new CaptionVideoProgress(frameIndex, presentationTimeUs));		
			}
		});
		
		MediaMetadataRetriever retriever = null;
		
		try
		{
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(parameters.getInputVideoFilePath());
			// METADATA_KEY_DURATION is in milliseconds; multiplying by 1000 gives microseconds to
			// match frame timestamps, so 12500 ms becomes 12,500,000 us. A missing value makes
			// parseLong throw, which the catch below treats as a failure.
			videoDurationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
			Log.d(TAG, "video duration = " + videoDurationUs);			
			
			videoFilter.start();
			videoFilter.applyFilter();
		} 
		catch (IOException | RuntimeException error)
		{
			Log.e(TAG, "caption video failed: " + error.getMessage());
			// On failure the task is cancelled, the error is recorded, and null is returned
			// instead of a result; the finally block still runs.
			cancel(false);
			setError(error);
			return null;
		}
		finally
		{
			// Runs on success, failure and cancellation alike, so the filter is stopped and
			// released even if applyFilter threw.
			if (retriever != null)
			{
				try { retriever.release(); } catch (IOException e) { }
			}
			
			if (videoFilter != null)
			{
				videoFilter.stop();
				videoFilter.release();
			}
		}
		
		return new CaptionVideoResult(
			parameters.getOutputVideoFilePath(), 
			parameters.getTopCaptionText(), 
			parameters.getBottomCaptionText(),
			parameters.getCaptionBarHeight());
	}

	@Override
	protected void onCancelRequested()
	{
		// Called as soon as the user cancels; signals the filter to stop, and applyFilter returns
		// when it sees this.
		if (videoFilter != null)
		{
			videoFilter.markAsDone();
		}
		
		super.onCancelRequested();
	}

	@Override
	protected void onProgressUpdate(CaptionVideoProgress... values)
	{
		CaptionVideoProgress progress = values[0];
		// Both values are converted to milliseconds to fit the dialog's int range: a 12.5 s clip
		// gives a max of 12500, and a frame at 3,200,000 us gives a progress of 3200.
		int maxProgress = (int) (videoDurationUs / 1000);
		int currentProgress = (int) (progress.getPresentationTimeUs() / 1000);
		// Negative timestamps are clamped to 0 so the bar never drops below its start.
		if (currentProgress < 0)
			currentProgress = 0;		
		
		dialog.setMax(maxProgress);
		dialog.setProgress(currentProgress);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(CaptionVideoResult captionVideoResult)
	{
		super.onPostExecute(captionVideoResult);
	}
}
