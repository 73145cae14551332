/*
 * Shows the veme preview overlay screen: the shared OverlayActivity setup runs first in onCreate,
 * and then the preview layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class PreviewVemeOverlayActivity extends OverlayActivity {

    public static final String TAG = "PreviewVemeOverlayActivity";

    public PreviewVemeOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_preview);
    }
}
