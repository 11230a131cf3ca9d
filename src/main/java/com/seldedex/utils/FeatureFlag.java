package com.seldedex.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class FeatureFlag {
    // The default comes from res/xml/build_settings.xml, loaded by ValidatedBundles at start
    public static boolean isRichPushNotificationsEnabled(Context context) {
        // The false default applies only when the key was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rich_push_notifications_enabled", false);
    }
}
