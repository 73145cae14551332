/*
 * Checks the first-visit help overlay: the first MainActivity starts MainOverlayActivity, a tap on
 * the overlay finishes it, and a MainActivity built later in the same test starts nothing.
 */
package com.teldadex.instaveme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.teldadex.instaveme.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OverlayActivityTest {

    @Test
    public void firstVisitShowsOverlayThatATapClosesAndLaterVisitsShowNone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent overlayIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(MainOverlayActivity.class.getName(), overlayIntent.getComponent().getClassName());

        MainOverlayActivity overlay = Robolectric.buildActivity(MainOverlayActivity.class, overlayIntent).setup().get();
        long now = SystemClock.uptimeMillis();
        // A tap is a down event followed by an up event at the same point and time. Both go
        // through the decor view, so a tap anywhere on the window counts.
        overlay.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        overlay.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(overlay.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second visit starts no activity, so the overlay is shown only once.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
