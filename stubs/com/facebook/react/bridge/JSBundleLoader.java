package com.facebook.react.bridge;

import android.content.Context;

/**
 * Stand-in for React Native's JSBundleLoader: names the bundle a React context loads (from the
 * assets or from a file); with no JS engine here, loading gives the source it was made for.
 */
public class JSBundleLoader {
    private final String mSourceURL;

    private JSBundleLoader(String sourceURL) {
        mSourceURL = sourceURL;
    }

    /**
     * Context and loadSynchronously are ignored; no asset is read.
     */
    public static JSBundleLoader createAssetLoader(Context context, String assetUrl, boolean loadSynchronously) {
        return new JSBundleLoader(assetUrl);
    }

    public static JSBundleLoader createFileLoader(String fileName) {
        return new JSBundleLoader(fileName);
    }

    public String loadScript() {
        return mSourceURL;
    }
}
