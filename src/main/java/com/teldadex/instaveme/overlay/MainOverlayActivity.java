/*
 * Shows the main overlay screen: the shared OverlayActivity setup runs first in onCreate, and then
 * the main overlay layout becomes its content.
 */
package com.teldadex.instaveme.overlay;

import android.os.Bundle;

import com.teldadex.instaveme.R;

public class MainOverlayActivity extends OverlayActivity {

    public static final String TAG = "MainOverlayActivity";

    public MainOverlayActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overlay_main);
    }
}
