/*
 * Checks under Robolectric that a launch with a deep-link intent forwards the URL to JavaScript
 * while a plain launch does not, and that MainApplication's pause flag, held as the strings "true"
 * and "false", follows the activity. It also checks that the region URL setter and getter
 * round-trip.
 */
package com.seldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private ReactContext currentContext() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @Test
    public void deepLinkGoesToJsAndPauseStateFollowsTheActivity() {
        ActivityController<MainActivity> plain = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, currentContext().getJSCalls().size());
        assertEquals("false", MainApplication.applicationOnPause);
        plain.pause();
        assertEquals("true", MainApplication.applicationOnPause);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("seldedex://event/42"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        WritableNativeMap url = new WritableNativeMap();
        url.putString("url", "seldedex://event/42");
        // The count goes from 0 to 1, so only the link launch emitted a call:
        // RCTOpenURLNotification with a map holding the link under "url".
        assertEquals(1, currentContext().getJSCalls().size());
        assertArrayEquals(new Object[]{"RCTOpenURLNotification", url}, currentContext().getJSCalls().get(0));
        // setup also resumes the new activity, which puts the flag back to "false".
        assertEquals("false", MainApplication.applicationOnPause);
    }

    @Test
    public void regionUrlPersists() {
        assertEquals("", MainApplication.getRegionUrl());
        MainApplication.setRegionUrl("http://127.0.0.1/region");
        assertEquals("http://127.0.0.1/region", MainApplication.getRegionUrl());
    }
}
