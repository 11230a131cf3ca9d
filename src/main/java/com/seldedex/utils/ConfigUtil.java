package com.seldedex.utils;

import android.util.Log;

public class ConfigUtil {
    private static final String TAG = "ConfigUtil";

    /**
     * Reads the static field of the BuildConfig class in the given package; null when it cannot be
     * read.
     */
    public static Object getBuildConfigValue(String packageName, String fieldName) {
        try {
            Class<?> buildConfig = Class.forName(packageName + ".BuildConfig");
            // get(null) is allowed because the field is static; a missing class or field lands in
            // the catch.
            return buildConfig.getField(fieldName).get(null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read BuildConfig." + fieldName, e);
        }
        // Reached only after a failure, so null always means the value could not be read.
        return null;
    }
}
