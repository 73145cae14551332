package com.teldadex.instaveme.settings;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Lists the settings screens' titles, one row each.
 */
public class SettingsAdapter extends ArrayAdapter<String> {

    /**
     * Rows follow the order of the items array and use the given row layout.
     */
    public SettingsAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }
}
