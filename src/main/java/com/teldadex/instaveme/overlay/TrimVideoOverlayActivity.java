/*
 * Shows the video trim overlay screen: the shared OverlayActivity setup runs first in onCreate,
 * and then the trim layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class TrimVideoOverlayActivity extends OverlayActivity {

    public static final String TAG = "TrimVideoOverlayActivity";

    public TrimVideoOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_trim);
    }
}
