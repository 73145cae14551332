/*
 * Shows a list of settings entries loaded from a string array resource and opens a separate screen
 * for the tapped entry. The tapped row's position picks the screen through constants that must
 * match the order of items in that array. A tap on any other position does nothing.
 */
package com.teldadex.instaveme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teldadex.instaveme.settings.ContactUsActivity;
import com.teldadex.instaveme.settings.FaqsActivity;
import com.teldadex.instaveme.settings.PrivacyPolicyActivity;
import com.teldadex.instaveme.settings.SettingsAdapter;
import com.teldadex.instaveme.settings.SharingOptionsActivity;
import com.teldadex.instaveme.settings.TermsOfServiceActivity;
import com.teldadex.instaveme.settings.ToolTipsActivity;

/**
 * Allows the user to view various app settings such as tool tips
 * 
 */
public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    private static final String TAG = "SettingsActivity";

    private ListView settingsListView;
    private SettingsAdapter settingsAdapter;

    /**
     * These are positions in the settings array, not ids; reordering the array resource without
     * changing these sends taps to the wrong screen.
     */
    private static final int SETTINGS_TOOL_TIPS = 0;
    private static final int SETTINGS_FAQS = 1;
    private static final int SETTINGS_TERMS_OF_SERVICE = 2;
    private static final int SETTINGS_PRIVACY_POLICY = 3;
    private static final int SETTINGS_CONTACT_US = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        settingsListView = (ListView) findViewById(R.id.listView_settings);

        initAdapter();
        initListView();
    }

    private void initAdapter()
    {
        // The row labels and their order come only from this resource.
        String[] items = getResources().getStringArray(R.array.array_veme_settings);

        // simple_list_item_1 is the platform's single-TextView row layout.
        settingsAdapter = new SettingsAdapter(this, android.R.layout.simple_list_item_1, items);
    }

    private void initListView()
    {
        settingsListView.setAdapter(settingsAdapter);
        settingsListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Positions outside 0–4 match no branch and are ignored.
        if (position == SETTINGS_TOOL_TIPS)
        {
            Log.i(TAG, "user has tapped 'Tool Tips', will show tool tips");
            startToolTipsActivity();
        }
        else if (position == SETTINGS_FAQS)
        {
            Log.i(TAG, "user has tapped 'FAQs', will show FAQs");
            startFaqsActivity();
        }
        else if (position == SETTINGS_TERMS_OF_SERVICE)
        {
            Log.i(TAG, "user has tapped 'Terms of Service', will show terms of service");
            startTermsOfServiceActivity();
        }
        else if (position == SETTINGS_PRIVACY_POLICY)
        {
            Log.i(TAG, "user has tapped 'Privacy Policy', will show privacy policy");
            startPrivacyPolicyActivity();
        }
        else if (position == SETTINGS_CONTACT_US)
        {
            Log.i(TAG, "user has tapped 'Contact Us', will show contact information");
            startContactUsActivity();
        }
    }

    @Deprecated
    private void startSharingOptionsActivity()
    {
        Log.i(TAG, "starting sharing options activity");

        Intent intent = new Intent(this, SharingOptionsActivity.class);

        startActivity(intent);
    }

    /**
     * Each start method launches its screen with a plain explicit intent carrying no extras,
     * placed above this screen in the back stack.
     */
    private void startToolTipsActivity()
    {
        Log.i(TAG, "starting tool tips activity");

        Intent intent = new Intent(this, ToolTipsActivity.class);

        startActivity(intent);
    }

    private void startFaqsActivity()
    {
        Log.i(TAG, "starting FAQs activity");

        Intent intent = new Intent(this, FaqsActivity.class);

        startActivity(intent);
    }

    private void startTermsOfServiceActivity()
    {
        Log.i(TAG, "starting terms of service activity");

        Intent intent = new Intent(this, TermsOfServiceActivity.class);

        startActivity(intent);
    }

    private void startPrivacyPolicyActivity()
    {
        Log.i(TAG, "starting privacy policy activity");

        Intent intent = new Intent(this, PrivacyPolicyActivity.class);

        startActivity(intent);
    }

    private void startContactUsActivity()
    {
        Log.i(TAG, "starting contact information activity");

        Intent intent = new Intent(this, ContactUsActivity.class);

        startActivity(intent);
    }
}
