/*
 * Runs a callback again and again on the thread behind its Handler, by having one Runnable repost
 * itself after each tick. The three start methods differ only in when the first tick comes. stop
 * removes any pending posting and clears the running flag, and the callback keeps that flag in
 * step with looping.
 */
package com.teldadex.instaveme.core;

import android.os.Handler;

public final class PeriodicTimer
{
	private Handler handler;
	private boolean running;
	private boolean looping;
	private int intervalMilliseconds = 1000;
	private Runnable timerCallback;
	private OnTickListener tickListener;

	public interface OnTickListener
	{
		public void onTick();
	}

	public PeriodicTimer(int intervalMilliseconds, boolean looping)
	{
		this.intervalMilliseconds = intervalMilliseconds;
		this.looping = looping;
		// The no-argument Handler binds to the looper of the constructing thread, so ticks arrive
		// on that thread and the constructor must run on a thread that has a looper.
		this.handler = new Handler();
		this.initCallback();
	}

	public PeriodicTimer(int intervalMilliseconds)
	{
		this(intervalMilliseconds, true);
	}

	public boolean isRunning()
	{
		return running;
	}

	public boolean isLooping()
	{
		return looping;
	}

	public void setLooping(boolean looping)
	{
		this.looping = looping;
	}

	public int getIntervalMilliseconds()
	{
		return intervalMilliseconds;
	}

	public void setIntervalMilliseconds(int intervalMilliseconds)
	{
		this.intervalMilliseconds = intervalMilliseconds;
	}

	public void setOnTickListener(OnTickListener listener)
	{
		this.tickListener = listener;
	}

	public void start()
	{
		this.running = true;
		// Each call adds one more posting, so two start calls without a stop give two interleaved
		// tick chains; restart avoids this by stopping first.
		this.handler.postDelayed(this.timerCallback, this.intervalMilliseconds);
	}

	public void startImmediately()
	{
		this.running = true;
		// The first tick runs at once on the caller's thread; with an interval of 1000, the next
		// ticks follow at about 1000 and 2000 ms.
		this.timerCallback.run();
	}

	public void startAfterDelay(int delayMilliseconds)
	{
		this.running = true;
		this.handler.postDelayed(this.timerCallback, delayMilliseconds);
	}

	public void stop()
	{
		this.handler.removeCallbacks(this.timerCallback);
		this.running = false;
	}

	public void restart()
	{
		this.stop();
		this.start();
	}

	private void initCallback()
	{
		this.timerCallback = new Runnable()
		{
			@Override
			public void run()
			{
				if (tickListener != null)
				{
					tickListener.onTick();
				}

				// Looping and interval are read on every tick, so changes take effect from the
				// next repost; a timer that does not loop stops running after its tick.
				running = looping;
				if (looping)
				{
					handler.postDelayed(timerCallback, intervalMilliseconds);
				}
			}
		};
	}
}
