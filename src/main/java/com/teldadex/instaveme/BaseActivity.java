package com.teldadex.instaveme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * The base class for custom activities.
 */
public abstract class BaseActivity extends Activity {

    /**
     * All settings share this one private preferences file.
     */
    private static final String APP_SETTINGS_NAME = "AppSettings";
    /**
     * Null when the launching Intent had no extras; subclasses must check before reading.
     */
    protected Bundle extras;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.v(this.getClass().getName(), "has been created");

        // get extras from calling intent
        Intent intent = getIntent();
        // Read before super.onCreate so that subclasses overriding onCreate see extras once they
        // call super.
        this.extras = intent.getExtras();

        // let the base class perform default processing
        super.onCreate(savedInstanceState);
    }

    /**
     * Called when the activity is being displayed to the user.
     */
    @Override
    protected void onStart() {
        Log.v(this.getClass().getName(), "has been started");
        super.onStart();
    }

    /**
     * Called when the activity starts interacting with the user.
     */
    @Override
    protected void onResume() {
        Log.v(this.getClass().getName(), "has been resumed");
        super.onResume();
    }

    /**
     * Called when the activity is being paused.
     */
    @Override
    protected void onPause() {

        Log.v(this.getClass().getName(), "has been paused");
        super.onPause();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {

        Log.v(this.getClass().getName(), "has been stopped");
        super.onStop();
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {

        Log.v(this.getClass().getName(), "has been destroyed");
        super.onDestroy();
    }

    /**
     * Shows an alert dialog with the specified title and message.
     */
    protected void showAlertDialog(int titleResourceId, int messageResourceId) {
        String title = getString(titleResourceId);
        String message = getString(messageResourceId);
        this.showAlertDialog(title, message);
    }

    /**
     * Shows an alert dialog with the specified title and message.
     */
    protected void showAlertDialog(CharSequence title, CharSequence message) {

        // Title and message go through %s, so a null message logs as "null" instead of throwing.
        String logMessage = String.format("showing alert dialog '%s': %s", title, message);
        Log.i(this.getClass().getName(), logMessage);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Cancelable, so back or an outside tap dismisses it the same as OK.
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.title_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });
        alertDialog.show();
    }

    /**
     * Returns a boolean value stored in the app settings for the given key.
     * Otherwise, return the given default value.
     */
    protected boolean getSettingsBoolean(String key, boolean defaultValue) {
        SharedPreferences settings = this.getSharedPreferences(APP_SETTINGS_NAME, MODE_PRIVATE);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Stores the given boolean value in the app settings for the given key.
     * Can be retrieved via getSettingsBoolean().
     */
    protected void setSettingsBoolean(String key, boolean value) {
        SharedPreferences settings = this.getSharedPreferences(APP_SETTINGS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread and returns only after the write, so a
        // read right after sees the new value.
        editor.commit();
    }

    /**
     * Shows the specified overlay activity over the current activity.
     */
    protected void showOverlayActivity(Class targetActivityClass) {
        // Started without flags, so the overlay stacks on top of the current activity and back
        // returns to it.
        Intent intent = new Intent(this, targetActivityClass);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
