package com.teldadex.instaveme.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.teldadex.instaveme.R;

/**
 * Shows a cancellable progress dialog that keeps the screen on while the task runs, and reports
 * the outcome once through the listener.
 */
public abstract class ProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
	protected Context context;
	protected OnTaskCompletedListener  completedListener;
	protected ProgressDialog dialog;
	private Throwable error;

	protected ProgressTask(Context context)
	{
		this.context = context;
		this.dialog = new ProgressDialog(context);
	}

	public void setOnTaskCompletedListener(OnTaskCompletedListener listener)
	{
		this.completedListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		Log.i(this.getClass().getName(), "is starting, will show progress dialog");

		// Cancel interrupts the background work and closes the dialog; the listener is then told
		// through onCancelled with a null result.
		this.dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.title_button_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				cancel(true);
				dialog.cancel();
			}
		});
		// The back key cancels the dialog too, and so the task; either way the subclass is asked
		// to stop its work at once, since onCancelled only runs after doInBackground returns.
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				cancel(true);
				onCancelRequested();
			}
		});

		dialog.show();
		// The dialog must be shown before the flag is added, because its window is only set up
		// once it is shown.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPreExecute();
	}

	@Override
	protected Result doInBackground(Params... params)
	{
		return null;
	}

	/**
	 * Called on the UI thread as soon as the user cancels, while doInBackground may still run;
	 * subclasses stop their work here.
	 */
	protected void onCancelRequested()
	{
	}

	@Override
	protected void onCancelled()
	{
		Log.i(this.getClass().getName(), "user has requested cancellation");

		// A task also cancels itself when it fails, with the dialog still showing.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}

		if (this.completedListener != null)
		{
			// A task that cancelled itself on a failure reports the failure, not a cancellation.
			this.completedListener.onTaskCompleted(null, error == null, error);
		}

		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Progress... values)
	{
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Result result)
	{
		Log.i(this.getClass().getName(), "has completed, will dismiss progress dialog");

		// Clears the flag before dismissing so the screen may sleep again once the dialog is gone.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (dialog.isShowing())
		{
			dialog.dismiss();
		}

		if (this.completedListener != null)
		{
			this.completedListener.onTaskCompleted(result, false, error);
		}

		super.onPostExecute(result);
	}

	public ProgressDialog getProgressDialog()
	{
		return this.dialog;
	}

	public Throwable getError()
	{
		return this.error;
	}

	/**
	 * Subclasses record a failure here during background work; it is handed to the listener
	 * alongside the result.
	 */
	protected void setError(Throwable error)
	{
		this.error = error;
	}

	public interface OnTaskCompletedListener<Result>
	{
		public void onTaskCompleted(Result result, boolean cancelled, Throwable error);
	}
}
