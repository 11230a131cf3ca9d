/*
 * Exercises the BundleManagement native module through a Robolectric launch of MainActivity,
 * taking the module from the React context that the launch started. The tests read its constants
 * and callbacks, download bundles from a LocalServer with installBundle, reload them, and rebuild
 * the React host to see which bundle file it loads. launch() fills the app and activity fields, so
 * currentContext and bundleFile work only after it has run. Asynchronous callbacks are collected
 * into lists and waited for with await, which drives the main looper.
 */
package com.seldedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.seldedex.bundle.BundleManagement;
import com.seldedex.bundle.ValidatedBundles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BundleTest {
    private MainApplication app;
    private ActivityController<MainActivity> activity;

    /**
     * setup() runs create, start and resume, so the activity's onCreate has started the React
     * context before the module is looked up in it.
     */
    private BundleManagement launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        return currentContext().getNativeModule(BundleManagement.class);
    }

    /**
     * Asked anew on each call, so after reloadBundle or relaunch it gives the replacement context,
     * which the tests compare by identity.
     */
    private ReactContext currentContext() {
        return app.getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Expected path of an installed bundle: version "1.1.0" gives the bundle directory followed by
     * "1.1.0/main.android.jsbundle". Tests compare it with installBundle's result and with the
     * loaded source URL.
     */
    private String bundleFile(String version) {
        return new ValidatedBundles(app).getBundleDirectory() + version + "/main.android.jsbundle";
    }

    /** Lets the main looper run until the callback was called, as the app's main thread would. */
    private static Object[] await(List<Object[]> calls) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, and each idle() runs the tasks posted
        // to the main looper, where callbacks arrive. If nothing came, calls.get(0) throws and the
        // test fails.
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls.get(0);
    }

    @Test
    public void constantsAndCallbacksGiveTheResourcesAndTheCurrentBundle() {
        BundleManagement shell = launch();
        Map<String, Object> constants = shell.getConstants();
        assertEquals("1.0.0", constants.get("currentBundle"));
        assertEquals("1.0.0", constants.get("shellVersion"));
        assertEquals("1", constants.get("shellCapabilityVersion"));
        assertEquals("00000000-0000-0000-0000-000000000000", constants.get("buildUUID"));
        assertEquals("1.0.0", constants.get("appVersion"));
        assertEquals("com.seldedex", constants.get("applicationId"));
        assertEquals("http://127.0.0.1:8080/", constants.get("mobileApiBaseUrl"));
        assertEquals(false, constants.get("isMultiTenant"));
        assertEquals(false, constants.get("isGeofencingEnabled"));
        assertEquals("seldedex", constants.get("appScheme"));

        List<Object[]> calls = new ArrayList<>();
        // These callbacks are asserted without await, so they must be called synchronously. The
        // shared list keeps their order, which is why the indexes below run from 0 to 2.
        Callback callback = args -> calls.add(args);
        shell.markBundleAsCurrent("1.1.0");
        shell.currentBundleWithCallback(callback);
        shell.shellVersionWithCallback(callback);
        shell.buildUUIDWithCallback(callback);
        // A null first argument means no error, and the second carries the value.
        assertArrayEquals(new Object[]{null, "1.1.0"}, calls.get(0));
        assertArrayEquals(new Object[]{null, "1.0.0"}, calls.get(1));
        assertArrayEquals(new Object[]{null, "00000000-0000-0000-0000-000000000000"}, calls.get(2));

        ValidatedBundles bundles = new ValidatedBundles(app);
        // Both act on 1.1.0, the bundle marked current above. A separate ValidatedBundles instance
        // sees the change, so the flag is kept outside the module.
        shell.invalidateBundle();
        assertFalse(bundles.isValidBundle("1.1.0"));
        shell.validateBundle();
        assertTrue(bundles.isValidBundle("1.1.0"));
    }

    @Test
    public void installBundleDownloadsItAndReloadBundleLoadsIt() throws Exception {
        BundleManagement shell = launch();
        LocalServer server = new LocalServer();
        try {
            List<Object[]> failed = new ArrayList<>();
            // Nothing is served at this path, so the server answers 404. The callback gets one
            // non-null error and no file is left for 1.2.0.
            shell.installBundle(server.url("/missing.jsbundle"), "1.2.0", args -> failed.add(args));
            Object[] error = await(failed);
            assertEquals(1, error.length);
            assertNotNull(error[0]);
            assertFalse(new File(bundleFile("1.2.0")).exists());

            // The user leaves the app while the bundle downloads
            activity.pause().stop().destroy();
            List<Object[]> installed = new ArrayList<>();
            String url = server.serve("/1.1.0.jsbundle", "console.log('1.1.0');");
            // The callback also records whether it ran on the main looper. The download must
            // finish and report there even though the activity was destroyed above.
            shell.installBundle(url, "1.1.0", args -> installed.add(new Object[]{args[0], args[1], Looper.myLooper() == Looper.getMainLooper()}));
            assertArrayEquals(new Object[]{null, bundleFile("1.1.0"), true}, await(installed));
            assertEquals("console.log('1.1.0');", new String(Files.readAllBytes(new File(bundleFile("1.1.0")).toPath())));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop();
        }

        ReactContext before = currentContext();
        shell.reloadBundle("1.1.0");
        // Runs the reload posted to the main looper. The new context must differ from the old one
        // and load the installed file.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentContext() != before);
        assertEquals(bundleFile("1.1.0"), currentContext().getSourceURL());
    }

    /** Starts the app again, as a later launch: the host builds a new instance manager and loads the chosen bundle. */
    private String relaunch() {
        // Dropping the instance manager makes the next getReactInstanceManager ask getJSBundleFile
        // again. createReactContextInBackground completes before it returns here, so the source
        // URL is ready at once.
        app.getReactNativeHost().clear();
        ReactInstanceManager manager = app.getReactNativeHost().getReactInstanceManager();
        manager.createReactContextInBackground();
        return manager.getCurrentReactContext().getSourceURL();
    }

    @Test
    public void bundleChosenAtStart() {
        BundleManagement shell = launch();
        assertEquals("assets://main.android.jsbundle", currentContext().getSourceURL());

        shell.markBundleAsCurrent("1.1.0");
        assertEquals(bundleFile("1.1.0"), relaunch());

        shell.markBundleAsCurrent("1.2.0");
        // 1.2.0 was never installed and is now invalidated, so the expected choice is 1.1.0, the
        // bundle loaded before it.
        shell.invalidateBundle();
        assertEquals(bundleFile("1.1.0"), relaunch());

        // 0.9.0, lower than the shipped 1.0.0, is expected to give the assets bundle and reset the
        // current id to 1.0.0.
        shell.markBundleAsCurrent("0.9.0");
        assertEquals("assets://main.android.jsbundle", relaunch());
        assertEquals("1.0.0", new ValidatedBundles(app).getCurrentBundleId());

        // A new shell version: the shipped bundle again, and it becomes the current one
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_version", "0.9.0").commit();
        // commit() writes synchronously, so the next relaunch sees a stored app_version of 0.9.0,
        // which differs from the appVersion constant 1.0.0, even though 1.1.0 is marked current.
        shell.markBundleAsCurrent("1.1.0");
        assertEquals("assets://main.android.jsbundle", relaunch());
        assertEquals("1.0.0", new ValidatedBundles(app).getCurrentBundleId());
    }
}
