/*
 * Starts MainActivity under Robolectric and checks what its launch sets up: the local index page
 * loaded in its WebView and the TapTapBridge interface registered. It also checks that the
 * cdvStartInBackground intent extra sends the task to the back.
 */
package com.obneza.ggcd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsThePageAndRegistersTheBridge() {
        Page page = Page.open();
        assertEquals("https://localhost/index.html", shadowOf(page.webView).getLastLoadedUrl());
        // Page looks the bridge up by the name TapTapBridge, so null here would mean it was never
        // registered.
        assertNotNull(page.bridge);
        // The control case for the next test: without the extra the task stays in front.
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
    }

    @Test
    public void startInBackgroundMovesTheTaskBack() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        // setup() runs the activity through create, start and resume with this intent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
