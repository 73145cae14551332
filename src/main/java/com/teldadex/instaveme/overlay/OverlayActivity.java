package com.teldadex.instaveme.overlay;

import android.util.Log;
import android.view.MotionEvent;

import com.teldadex.instaveme.BaseActivity;

/**
 * The base class of the help overlays. An overlay shows over the screen that opened it (its
 * translucent theme is set in the manifest) and any tap on it closes it, as back does.
 */
public abstract class OverlayActivity extends BaseActivity {

    private static final String TAG = "OverlayActivity";

    /**
     * The overlay's views take no touches, so every tap on the overlay ends here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift closes the overlay; down and move events are consumed without effect.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.i(TAG, "user has tapped the overlay, will close it");
            finish();
        }
        // Returning true, including for ACTION_DOWN, keeps the rest of the gesture, ACTION_UP
        // among it, coming here.
        return true;
    }
}
