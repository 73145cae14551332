/*
 * Shows the audio mixing overlay screen: the shared OverlayActivity setup runs first in onCreate,
 * and then the audio layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class MixAudioOverlayActivity extends OverlayActivity {

    public static final String TAG = "MixAudioOverlayActivity";

    public MixAudioOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_audio);
    }
}
