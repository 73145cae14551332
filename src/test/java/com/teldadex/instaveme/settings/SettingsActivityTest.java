/*
 * Walks from the main menu into settings, then opens each of its five rows. It checks that each
 * row starts its own screen and that the screen's WebView loads its bundled asset page.
 */
package com.teldadex.instaveme.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.teldadex.instaveme.MainActivity;
import com.teldadex.instaveme.R;
import com.teldadex.instaveme.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * SCREENS, WEB_VIEWS and PAGES are parallel arrays: index i holds the activity, WebView id and
     * asset page for settings row i.
     */
    private static final Class<?>[] SCREENS = {
        ToolTipsActivity.class, FaqsActivity.class, TermsOfServiceActivity.class,
        PrivacyPolicyActivity.class, ContactUsActivity.class };
    private static final int[] WEB_VIEWS = {
        R.id.webView_tooltips, R.id.webView_faqs, R.id.webView_terms_of_service,
        R.id.webView_privacy_policy, R.id.webView_contact_us };
    private static final String[] PAGES = {
        "tooltips/tooltips.htm", "faqs/faqs.htm", "terms_of_service/terms_of_service.htm",
        "privacy_policy/privacy_policy.htm", "contact_us/contact_us.htm" };

    @Test
    public void settingsMenuListsFiveRowsEachOpeningItsBundledPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first visit's overlay intent is taken off first, so the next started activity read
        // is the settings screen.
        shadowOf(main).getNextStartedActivity(); // the first visit's help overlay
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListView list = settings.findViewById(R.id.listView_settings);
        assertEquals(5, list.getAdapter().getCount());

        for (int row = 0; row < SCREENS.length; row++) {
            // No row view is passed; the position and the id are both the row index.
            list.performItemClick(null, row, row);
            Intent screenIntent = shadowOf(settings).getNextStartedActivity();
            assertEquals(SCREENS[row].getName(), screenIntent.getComponent().getClassName());

            Activity screen = Robolectric.buildActivity(SCREENS[row].asSubclass(Activity.class), screenIntent).setup().get();
            WebView webView = screen.findViewById(WEB_VIEWS[row]);
            // The URL must point into the APK assets, and the page must really exist there.
            assertEquals("file:///android_asset/" + PAGES[row], shadowOf(webView).getLastLoadedUrl());
            assertNotNull(screen.getAssets().open(PAGES[row]));
        }
    }
}
