package com.teldadex.instaveme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The launcher: sends the first launch to the intro and every later one to the main screen.
 */
public final class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";

	/**
	 * Not the same key as the mix audio screen's IsFirstLaunchAudio, so the two flags are
	 * independent.
	 */
	private static final String FIRST_LAUNCH_KEY = "IsFirstLaunch";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_splash);

		// IntroActivity writes the setting false once the user taps 'Get Started'.
		if (this.getSettingsBoolean(FIRST_LAUNCH_KEY, true))
		{
			Log.i(TAG, "this is the first launch, will show the intro");
			this.startActivity(new Intent(this, IntroActivity.class));
		}
		else
		{
			Log.i(TAG, "this is not the first launch, will show the main screen");
			this.startActivity(new Intent(this, MainActivity.class));
		}

		// Finished so that going back from the intro or the main screen does not return here.
		this.finish();
	}
}
