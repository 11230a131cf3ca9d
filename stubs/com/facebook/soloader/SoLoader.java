package com.facebook.soloader;

import android.content.Context;

/**
 * Stand-in for Facebook's SoLoader: the served library finds no native library folder under
 * Robolectric, and nothing native is loaded here, so init has nothing to prepare.
 */
public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
