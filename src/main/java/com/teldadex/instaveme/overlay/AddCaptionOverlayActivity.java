/*
 * Shows the caption overlay screen: the shared OverlayActivity setup runs first in onCreate, and
 * then this screen's own layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public final class AddCaptionOverlayActivity extends OverlayActivity {

    public static final String TAG = "AddCaptionOverlayActivity";

    public AddCaptionOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_captions);
    }
}
