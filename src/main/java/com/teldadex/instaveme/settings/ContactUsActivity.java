/*
 * Shows the bundled contact page, an HTML asset, in the layout's WebView as soon as the activity
 * is created.
 */
package com.teldadex.instaveme.settings;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.teldadex.instaveme.BaseActivity;
import com.teldadex.instaveme.R;

public class ContactUsActivity extends BaseActivity {

    private static final String TAG = "ContactUsActivity";
    private WebView webView;
    private static final String WEB_FILE_PATH = "file:///android_asset/contact_us/contact_us.htm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_contact);
        // Find the WebView control within the layout
        webView = (WebView) findViewById(R.id.webView_contact_us);
        // Must come after findViewById, since webView is null until then.
        initWebView();
    }

    private void initWebView() {
        // Load the page from the assets folder
        Log.i(TAG, "loading web page: " + WEB_FILE_PATH);
        webView.loadUrl(WEB_FILE_PATH);
    }
}
