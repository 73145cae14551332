/*
 * Builds SharingOptionsActivity and checks that its layout shows the sharing options title.
 */
package com.teldadex.instaveme.settings;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.teldadex.instaveme.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharingOptionsActivityTest {

    @Test
    public void opensWithItsLayout() {
        SharingOptionsActivity activity = Robolectric.buildActivity(SharingOptionsActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The title is expected to be the first child of the content view.
        TextView title = (TextView) content.getChildAt(0);
        assertEquals(activity.getString(R.string.title_activity_sharing_options), title.getText().toString());
    }
}
