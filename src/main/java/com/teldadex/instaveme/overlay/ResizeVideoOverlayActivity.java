/*
 * Shows the video resize overlay screen: the shared OverlayActivity setup runs first in onCreate,
 * and then the resize layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class ResizeVideoOverlayActivity extends OverlayActivity {

    public static final String TAG = "ResizeVideoOverlayActivity";

    public ResizeVideoOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_resize);
    }
}
