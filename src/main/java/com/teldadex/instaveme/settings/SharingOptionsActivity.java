/*
 * Shows the sharing options settings screen by setting its layout after the shared BaseActivity
 * setup in onCreate; the class itself adds no other behaviour.
 */
package com.teldadex.instaveme.settings;

import android.os.Bundle;

import com.teldadex.instaveme.BaseActivity;
import com.teldadex.instaveme.R;

public class SharingOptionsActivity extends BaseActivity {

    //region Members

    private static final String TAG = "SharingOptionsActivity";

    //endregion

    //region Lifecycle Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sharing);
    }

    //endregion
}
