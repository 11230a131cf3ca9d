/*
 * Boots the React Native app and decides at each start which JavaScript bundle the bridge loads:
 * the one shipped in the APK assets or a newer downloaded bundle tracked by ValidatedBundles. The
 * ReactNativeHost below calls getJSBundlePath. That method first uses shouldUseShippedBundle to
 * detect a first launch or a shell version change, then compares bundle ids as semantic versions.
 * resetJSBundle swaps the loader of the live ReactInstanceManager through reflection and rebuilds
 * the React context on the main thread. The class also registers itself for activity lifecycle
 * callbacks to track pause state and forward ACTION_VIEW links to JS, and keeps a static
 * application context for the region URL preferences.
 */
package com.seldedex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.SoLoader;
import com.github.zafarkhaja.semver.Version;
import com.seldedex.analytics.AnalyticsPackages;
import com.seldedex.audio_player.RNAudioPlayerPackage;
import com.seldedex.bbcontacts.BbContactsManagerPackage;
import com.seldedex.beacon.BeaconPackage;
import com.seldedex.bundle.BundlePackage;
import com.seldedex.bundle.ValidatedBundles;
import com.seldedex.calendar.CalendarPackage;
import com.seldedex.fingerprint.FingerprintPackage;
import com.seldedex.fs.FileSystemPackage;
import com.seldedex.gcm.GcmPackages;
import com.seldedex.generated.BasePackageList;
import com.seldedex.geofence.GeofencePackage;
import com.seldedex.iconswitcher.IconSwitcherPackage;
import com.seldedex.keepawake.KeepAwakePackage;
import com.seldedex.lifecycle.LifecyclePackage;
import com.seldedex.statusbar.StatusBarPackage;
import com.seldedex.utils.ConfigUtil;
import com.seldedex.utils.RaygunPackage;
import com.seldedex.utils.RaygunUtils;
import com.calmevex.react.ForkedMusicControlPackage;
import com.wix.interactable.Interactable;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

public class MainApplication extends Application implements ReactApplication, Application.ActivityLifecycleCallbacks {
    /**
     * Holds the string "true" or "false", set by onActivityPaused and onActivityResumed; it stays
     * null until the first activity resumes or pauses.
     */
    public static String applicationOnPause;
    /**
     * Name of the BuildConfig field read through getBuildConfigValue; callers cast the result to
     * boolean, so that field must hold a boolean.
     */
    private static String buildConfigDebug = "DEBUG";

    /**
     * File name of the shipped asset and also of the file inside each downloaded bundle directory,
     * so every returned path ends in this name.
     */
    private static final String BUNDLE_NAME = "main.android.jsbundle";
    private static final String TAG = "BBDMainActivity";
    public static final String PREFERENCE_NAME = "BbPref";

    /**
     * Set in onCreate to the application context; the static region URL helpers dereference it, so
     * they may only run after onCreate.
     */
    public static Context mContext;

    private final ReactModuleRegistryProvider mModuleRegistryProvider = new ReactModuleRegistryProvider(new BasePackageList().getPackageList(), null);
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support follows the app's DEBUG BuildConfig value, looked up by field name
            // through ConfigUtil.
            return (boolean) MainApplication.this.getBuildConfigValue(buildConfigDebug);
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Starts from the autolinked package list and appends the app's own native packages,
            // each adding modules that JS can call through the bridge.
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new ForkedMusicControlPackage());
            packages.add(new Interactable());
            packages.add(new LifecyclePackage());
            packages.add(new AnalyticsPackages());
            packages.add(new FileSystemPackage());
            packages.add(new BeaconPackage());
            packages.add(new GcmPackages());
            packages.add(new BundlePackage());
            packages.add(new RNAudioPlayerPackage());
            packages.add(new StatusBarPackage());
            packages.add(new CalendarPackage());
            packages.add(new BbContactsManagerPackage());
            packages.add(new KeepAwakePackage());
            packages.add(new GeofencePackage());
            packages.add(new RaygunPackage());
            packages.add(new FingerprintPackage());
            packages.add(new IconSwitcherPackage());

            // Exposes the unimodule packages from the generated BasePackageList, held by
            // mModuleRegistryProvider, to React Native.
            packages.add(new ModuleRegistryAdapter(mModuleRegistryProvider));

            return packages;
        }

        @Override
        @Nullable
        protected String getJSBundleFile() {
            return MainApplication.this.getJSBundlePath();
        }

        @Override
        protected String getJSMainModuleName() {
            return "index.android";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /**
     * Caps the system font scale at 1.0 and recomputes scaledDensity from density. For example, at
     * density 2.0 and scale 1.3, scaledDensity becomes 2.0 instead of 2.6. Scales at or below 1
     * are left untouched.
     */
    protected void adjustFontScale(Configuration newConfig) {
        // By setting the font scale (to normal: 1.0) the font size is prevented from changing.

        if (newConfig.fontScale > 1) {
            newConfig.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = newConfig.fontScale * metrics.density;
            // Pushes the edited configuration and metrics into the base context's resources so
            // text measured from them uses the capped scale.
            getBaseContext().getResources().updateConfiguration(newConfig, metrics);
        }
    }

    /**
     * Returns the shipped asset when the app is new or updated, when no current bundle id is
     * stored, or when the stored id is not a newer semantic version than the shipped one. Each of
     * those cases also resets the current bundle to the shipped id. Example: shipped 1.2.0 with
     * current 1.3.0 yields the downloaded path, while current 1.1.0 or 1.2.0 yields the asset.
     */
    private String getJSBundlePath() {
        ValidatedBundles validatedBundles = new ValidatedBundles(this);
        String bundleId = validatedBundles.getCurrentBundleId();
        String shippedBundleId = validatedBundles.getShippedBundleId();

        Log.d(TAG, "Current bundle is: " + bundleId);
        Log.d(TAG, "Shipped bundle is: " + shippedBundleId);

        // If the app was update, ship shipped bundle instead of OTA bundles
        // If bundleId is not none, then we try to load/execute the bundles
        if (shouldUseShippedBundle() || bundleId == null || bundleId.isEmpty()) {
            validatedBundles.setCurrentBundle(shippedBundleId);
            return "assets://" + BUNDLE_NAME;
        }

        // Both ids must parse as semantic versions; Version.valueOf throws on an id that does not.
        Version current = Version.valueOf(bundleId), shipped = Version.valueOf(shippedBundleId);
        if (shippedBundleId.equals(bundleId) || !current.greaterThan(shipped)) {
            validatedBundles.setCurrentBundle(shippedBundleId);
            return "assets://" + BUNDLE_NAME;
        }

        // The root is joined to the id with no separator, so it must already end in one.
        String bundleRoot = validatedBundles.getBundleDirectory();

        String bundlePath;
        if (validatedBundles.isValidBundle(bundleId)) {
            bundlePath = bundleRoot + bundleId + "/" + BUNDLE_NAME;
        } else {
            // If current bundle is invalid, get the latest stored valid one
            List<String> validBundles = validatedBundles.getValidBundles();
            String newestBundleId = validBundles.get(validBundles.size() - 1);
            bundlePath = bundleRoot + newestBundleId + "/" + BUNDLE_NAME;

            // If the newest valid bundle is the shipped one, load it from assets
            if (newestBundleId.equalsIgnoreCase(shippedBundleId)) {
                return "assets://" + BUNDLE_NAME;
            }
        }
        Log.d(TAG, "Path to current bundle: " + bundlePath);

        return bundlePath;
    }

    /**
     * Compares the shell_version string resource with the value saved under "app_version" in the
     * default preferences. It returns true on first launch or on any difference, saving the
     * resource value in both cases. For example, stored 2.0 with resource 2.1 returns true once,
     * then false on the next launch.
     */
    private boolean shouldUseShippedBundle() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int stringIdShellVersion = getResources().getIdentifier(
                "shell_version", "string", getPackageName());
        String shellVersion = getString(stringIdShellVersion);
        String curAppVersion = prefs.getString("app_version", "");

        if (curAppVersion.isEmpty()) {
            // This is the first launch
            Log.d(TAG, "This is the first launch");
            prefs.edit().putString("app_version", shellVersion).apply();
            return true;
        }

        if (curAppVersion.equals(shellVersion)) {
            // Nothing to do, app has not been updated
            Log.d(TAG, "There has been no version update");
            return false;
        }

        Log.d(TAG, "There has been a version update");
        // Update the stored version
        prefs.edit().putString("app_version", shellVersion).apply();
        return true;
    }

    /**
     * Points the live ReactInstanceManager at the downloaded bundle of the given id and reloads JS
     * by replacing its private mBundleLoader field through reflection. A reflection failure is
     * only logged, and the reload still runs with the previous loader.
     */
    public void resetJSBundle(String currentBundleId) {
        ValidatedBundles validatedBundles = new ValidatedBundles(this);
        String bundleRoot = validatedBundles.getBundleDirectory();
        String bundlePath = bundleRoot + currentBundleId + "/" + BUNDLE_NAME;
        final ReactInstanceManager mReactInstanceManager = getReactNativeHost().getReactInstanceManager();

        try {
            JSBundleLoader loader;
            if (bundlePath.toLowerCase().startsWith("assets://")) {
                loader = JSBundleLoader.createAssetLoader(this, bundlePath, false);
            } else {
                loader = JSBundleLoader.createFileLoader(bundlePath);
            }
            Field bundleLoaderField = mReactInstanceManager.getClass().getDeclaredField("mBundleLoader");
            bundleLoaderField.setAccessible(true);
            bundleLoaderField.set(mReactInstanceManager, loader);

        } catch (Exception e) {
            Log.e(TAG, "" + e);
        }
        // recreateReactContextInBackground has to be started from the UI thread, so it is posted
        // to the main looper whatever thread calls resetJSBundle.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mReactInstanceManager.recreateReactContextInBackground();
                } catch (Exception e) {
                    Log.e(TAG, "" + e);
                }
            }
        });
    }

    /**
     * Reads the manager's private mAttachedRootViews list by reflection, clears each root view's
     * children and drops its id, then stores the same list back.
     */
    private void resetReactRootViews(ReactInstanceManager instanceManager) throws NoSuchFieldException, IllegalAccessException {
        Field mAttachedRootViewsField = instanceManager.getClass().getDeclaredField("mAttachedRootViews");
        mAttachedRootViewsField.setAccessible(true);
        List<ReactRootView> mAttachedRootViews = (List<ReactRootView>) mAttachedRootViewsField.get(instanceManager);
        for (ReactRootView reactRootView : mAttachedRootViews) {
            reactRootView.removeAllViews();
            reactRootView.setId(View.NO_ID);
        }
        mAttachedRootViewsField.set(instanceManager, mAttachedRootViews);
    }

    private Object getBuildConfigValue(String name) {
        return ConfigUtil.getBuildConfigValue(this.getPackageName(), name);
    }

    /**
     * Looks up the Flipper helper by class name only in debug builds, so release builds carry no
     * compile-time link to it; a failed lookup or invocation is printed and ignored.
     */
    private static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager, boolean isDebug) {
        if (isDebug) {
            try {
                Class<?> aClass = Class.forName("com.rndiffapp.ReactNativeFlipper");
                Method initializeFlipper = aClass.getMethod("initializeFlipper", Context.class, ReactInstanceManager.class);
                initializeFlipper.invoke(null, context, reactInstanceManager);
            } catch (ClassNotFoundException
                    | InvocationTargetException
                    | IllegalAccessException
                    | NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    public void onActivityCreated(Activity a, Bundle b) { }
    public void onActivityDestroyed(Activity a) { }
    public void onActivitySaveInstanceState(Activity a, Bundle b) { }
    public void onActivityStarted(Activity a) { }
    public void onActivityStopped(Activity a) { }


    /**
     * Marks the app as running. When the resumed activity was started by an ACTION_VIEW intent
     * with data, it emits the URI to JS as "RCTOpenURLNotification" under key "url". The event is
     * dropped if no React context exists yet.
     */
    public void onActivityResumed(Activity a) {
        applicationOnPause = "false";

        // Check if intent has a url
        Intent intent = a.getIntent();
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equals(Intent.ACTION_VIEW)
                && intent.getData() != null) {

            // Send "RCTOpenURLNotification" event to JS.

            WritableMap params = Arguments.createMap();
            params.putString("url", intent.getData().toString());

            ReactContext context = mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
            if (context != null) {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("RCTOpenURLNotification", params);
            }
        }
    }

    public void onActivityPaused(Activity a) {
        applicationOnPause = "true";
    }

    /**
     * Returns the value saved by setRegionUrl in the private "BbPref" file, or an empty string if
     * none was saved.
     */
    public static String getRegionUrl() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString("RegionUrl", "");
    }

    /**
     * commit writes to disk before returning, and the argument is returned unchanged.
     */
    public static String setRegionUrl(String regionUrl) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("RegionUrl", regionUrl);
        editor.commit();

        return regionUrl;
    }

    /**
     * Order matters: mContext is set before anything reaches the static helpers, SoLoader loads
     * native code before React Native starts, and lifecycle callbacks are registered before any
     * activity starts. Calling getReactInstanceManager for the Flipper call builds the manager,
     * which runs getJSBundlePath, in release builds too.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        SoLoader.init(this, /* native exopackage */ false);
        adjustFontScale(getResources().getConfiguration());
        RaygunUtils.configure(this);
        registerActivityLifecycleCallbacks(this);

        // Add Flipper to see debug data and network traffic.
        initializeFlipper(this, getReactNativeHost().getReactInstanceManager(), (boolean) getBuildConfigValue(buildConfigDebug));
    }
}
