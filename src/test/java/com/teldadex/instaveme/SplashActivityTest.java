/*
 * Robolectric test of app start-up. The manifest's launch intent must resolve to SplashActivity,
 * which finishes after starting the intro on a first launch. The intro's Get Started button
 * finishes it, opens MainActivity and records in AppSettings that the first launch is over. After
 * that a fresh launch goes straight to MainActivity.
 */
package com.teldadex.instaveme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchShowsTheIntroWhoseGetStartedOpensTheListAsLaterLaunchesDo() {
        Intent intro = launch();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.button_get_started).performClick();
        assertTrue(introActivity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(introActivity).getNextStartedActivity().getComponent().getClassName());
        // The default passed is true, so reading false proves the intro wrote the flag.
        assertFalse(context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getBoolean("IsFirstLaunch", true));

        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    /** Starts the manifest's launcher activity and returns what it opened as it finished. */
    private Intent launch() {
        // Taking the intent from the package manager checks the manifest's launcher entry, not
        // just the activity class.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
