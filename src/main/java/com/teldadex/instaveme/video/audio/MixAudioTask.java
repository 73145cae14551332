/*
 * Runs an AudioMixer on a background thread behind an indeterminate spinner dialog, turning a
 * MixAudioParameters into a MixAudioResult. onPreExecute configures the dialog before handing over
 * to the base class. doInBackground builds the mixer and keeps it in a field so that
 * onCancelRequested can call its cancel method while mixing is under way. Any Throwable from the
 * mixer is recorded with setError, logged, and the task is cancelled.
 */
package com.teldadex.instaveme.video.audio;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.teldadex.instaveme.R;
import com.teldadex.instaveme.audio.AudioMixer;
import com.teldadex.instaveme.core.ProgressTask;

public final class MixAudioTask extends ProgressTask<MixAudioParameters, MixAudioProgress, MixAudioResult>
{
	private AudioMixer audioMixer;	
	private MixAudioParameters parameters;
	
	public MixAudioTask(Context context)
	{
		super(context);
	}

	@Override
	protected void onPreExecute()
	{
		String title = context.getString(R.string.title_dialog_audio_mixing);
		String message = context.getString(R.string.message_dialog_mixing_audio_track);
		
		dialog.setTitle(title); 
		dialog.setMessage(message);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		
		super.onPreExecute();
	}
	
	@Override
	protected MixAudioResult doInBackground(MixAudioParameters... params)
	{
		parameters = params[0];
		long startTime = System.nanoTime();
		
		try
		{
			// Kept in a field so onCancelRequested can reach the mixer that is running.
			audioMixer = new AudioMixer(
				parameters.getInputVideoFilePath(), 
				parameters.getInputAudioFilePath(), 
				parameters.getOutputVideoFilePath());
			
			audioMixer.mixAudio();
		}
		catch (Throwable error)
		{
			setError(error);
			Log.e(getClass().getName(), String.valueOf(error.getMessage()));
			// The method does not return here; it falls through to build a result, so the timing
			// also covers failed attempts.
			cancel(false);
		}
		
		long endTime = System.nanoTime();
		
		// The output path is returned whether or not mixing succeeded; for example, a mixer that
		// throws after 2 s still yields a result of about 2,000,000,000 ns.
		return new MixAudioResult(parameters.getOutputVideoFilePath(), (endTime - startTime));
	}
	
	@Override
	protected void onCancelRequested()
	{
		if (audioMixer != null)
			audioMixer.cancel();
		
		super.onCancelRequested();
	}
	
	@Override
	protected void onProgressUpdate(MixAudioProgress... values)
	{
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(MixAudioResult mixAudioResult)
	{
		super.onPostExecute(mixAudioResult);
	}
}
