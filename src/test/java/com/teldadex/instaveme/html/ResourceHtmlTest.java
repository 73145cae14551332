/*
 * Tests the app's two Html helpers: ResourceImageGetter looking up drawables by resource name, and
 * ResourceTagHandler passing through tags it does not know.
 */
package com.teldadex.instaveme.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHtmlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imageGetterFindsDrawablesByNameWithTheirIntrinsicBounds() {
        ResourceImageGetter getter = new ResourceImageGetter(context);

        Drawable watermark = getter.getDrawable("watermark");
        // The returned drawable must already have its bounds set to its intrinsic size, so Html
        // can lay it out.
        assertEquals(watermark.getIntrinsicWidth(), watermark.getBounds().width());
        assertEquals(watermark.getIntrinsicHeight(), watermark.getBounds().height());

        // A name with no drawable gives null.
        assertNull(getter.getDrawable("no_such_drawable"));
    }

    @Test
    public void tagHandlerKeepsTheTextOfUnknownTags() {
        CharSequence text = Html.fromHtml("<p>before <blink>inside</blink> after</p>", null, new ResourceTagHandler(context));
        // The trim is needed because the paragraph adds line breaks around the text.
        assertEquals("before inside after", text.toString().trim());
    }
}
