package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

/**
 * Stand-in for React Native's ReactInstanceManager: each (re)creation makes a new React context,
 * creates every package's native modules in it and loads the bundle through mBundleLoader (no JS
 * engine runs here: the context only records the source it loaded).
 */
public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";

    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final String mJSMainModulePath;
    private final boolean mUseDeveloperSupport;
    private JSBundleLoader mBundleLoader;
    private ReactContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, JSBundleLoader bundleLoader,
                         String jsMainModulePath, boolean useDeveloperSupport) {
        mApplicationContext = applicationContext;
        mPackages = packages;
        mBundleLoader = bundleLoader;
        mJSMainModulePath = jsMainModulePath;
        mUseDeveloperSupport = useDeveloperSupport;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void createReactContextInBackground() {
        recreateReactContextInBackground();
    }

    /**
     * Builds the context synchronously on the calling thread and leaves the old one alive. React
     * Native builds it on a background thread and tears the previous context down.
     */
    public void recreateReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        for (ReactPackage reactPackage : mPackages) {
            reactContext.addNativeModules(reactPackage.createNativeModules(reactContext));
        }
        if (mCurrentReactContext != null) {
            reactContext.onHostResume(mCurrentReactContext.getCurrentActivity());
        }
        reactContext.setSourceURL(mBundleLoader.loadScript());
        Log.d(TAG, "Loaded " + reactContext.getSourceURL() + " (main module " + mJSMainModulePath
                + ", developer support " + mUseDeveloperSupport + ")");
        mCurrentReactContext = reactContext;
    }

    public void onHostResume(Activity activity) {
        mCurrentReactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentReactContext.getCurrentActivity() == activity) {
            mCurrentReactContext.onHostDestroy();
        }
    }
}
