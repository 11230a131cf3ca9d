package com.seldedex.utils;

import android.content.Context;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class RaygunUtils {
    /**
     * Starts the crash reporting client and lets it report uncaught exceptions.
     */
    public static void configure(Context context) {
        RaygunClient.init(context);
        // Attached after init, so the client is configured before it handles any uncaught
        // exception.
        RaygunClient.attachExceptionHandler();
    }
}
