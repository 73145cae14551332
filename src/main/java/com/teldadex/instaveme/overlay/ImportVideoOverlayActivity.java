/*
 * Shows the video import overlay screen: the shared OverlayActivity setup runs first in onCreate,
 * and then the import layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class ImportVideoOverlayActivity extends OverlayActivity {

    public static final String TAG = "ImportVideoOverlayActivity";

    public ImportVideoOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_import);
    }
}
