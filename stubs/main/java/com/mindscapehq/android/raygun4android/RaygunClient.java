package main.java.com.mindscapehq.android.raygun4android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Raygun crash reporting client (not served): reports go to the log instead of
 * the Raygun service.
 */
public class RaygunClient {
    private static final String TAG = "RaygunClient";
    private static String packageName;

    public static void init(Context context) {
        packageName = context.getPackageName();
    }

    /** Reports an uncaught exception, then hands it on to the handler that was set before. */
    public static void attachExceptionHandler() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                send(throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }

    public static void send(Throwable throwable) {
        Log.e(TAG, "Crash report for " + packageName, throwable);
    }
}
