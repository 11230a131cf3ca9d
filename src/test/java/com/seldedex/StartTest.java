/*
 * Launches MainActivity with the system font scale set to 1.5. It then checks that the React
 * context loaded the bundle shipped in the assets, that each of four native modules is found by
 * class with its expected name, and that the application's configuration then reports a font scale
 * of exactly 1.0.
 */
package com.seldedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmevex.react.MusicControlModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.seldedex.bbcontacts.BbContactsManager;
import com.seldedex.beacon.Beacon;
import com.seldedex.bundle.BundleManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    @Config(fontScale = 1.5f)
    public void launchStartsTheReactContextWithTheAppModules() {
        Robolectric.buildActivity(MainActivity.class).setup();

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactContext context = app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertEquals("assets://main.android.jsbundle", context.getSourceURL());
        Class<?>[] modules = {BundleManagement.class, Beacon.class, MusicControlModule.class, BbContactsManager.class};
        // Paired with modules by index: modules[i] must report names[i].
        String[] names = {"Shell", "Beacon", "MusicControlManager", "BbContactsManager"};
        for (int i = 0; i < modules.length; i++) {
            assertEquals(names[i], context.getNativeModule(modules[i].asSubclass(NativeModule.class)).getName());
        }
        assertEquals(1.0f, app.getResources().getConfiguration().fontScale, 0f);
    }
}
