package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: builds one ReactInstanceManager lazily from the
 * packages, the JS bundle file (an "assets://" path is read from the assets, any other from the
 * file system), the main module name and the developer support flag.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            // A null bundle file throws here. React Native falls back to the bundle asset name.
            String bundleFile = getJSBundleFile();
            JSBundleLoader loader = bundleFile.startsWith("assets://")
                    ? JSBundleLoader.createAssetLoader(mApplication, bundleFile, false)
                    : JSBundleLoader.createFileLoader(bundleFile);
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(), loader,
                    getJSMainModuleName(), getUseDeveloperSupport());
        }
        return mReactInstanceManager;
    }

    /** Drops the instance manager; the next call to getReactInstanceManager builds a new one. */
    public void clear() {
        mReactInstanceManager = null;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSBundleFile();

    protected abstract String getJSMainModuleName();
}
