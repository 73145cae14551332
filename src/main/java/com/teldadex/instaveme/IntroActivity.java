/*
 * Shows the intro screen and, when the user taps Get Started, records under the IsFirstLaunch
 * setting that the intro has been seen, opens MainActivity and finishes itself.
 */
package com.teldadex.instaveme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public final class IntroActivity extends BaseActivity {
	
	private static final String TAG = "IntroActivity";
	
	private static final String FIRST_LAUNCH_KEY = "IsFirstLaunch";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.activity_intro);
    }
	
	public void onGetStarted(View view)
	{
		Log.i(TAG, "user has tapped 'Get Started' button, will show the main screen");

		this.setSettingsBoolean(FIRST_LAUNCH_KEY, false);
		
		this.startMainActivity();
		
		// Finishing removes the intro from the back stack, so pressing back on the main screen
		// does not return here.
		this.finish();
	}
		
	private void startMainActivity()
	{
		Log.i(TAG, "starting main activity");
		
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		this.startActivity(mainActivityIntent);
	}
}
