/*
 * Keeps an unread badge count in the app's private preferences, beside the set of message uuids
 * already counted.
 */
package com.seldedex.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldedex.MainApplication;

import java.util.HashSet;
import java.util.Set;

public class NotificationBadge {
    private static final String BADGE_COUNT = "badge_count";
    private static final String BADGE_MESSAGES = "badge_messages";

    // Each message uuid is counted once, however often it is delivered
    public static void incrementBadgeCount(Context context, String messageUuid) {
        SharedPreferences sp = context.getSharedPreferences(MainApplication.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The set is copied because the one getStringSet returns must not be changed. If m1 is
        // delivered twice, add returns false the second time and the count stays 1.
        Set<String> counted = new HashSet<>(sp.getStringSet(BADGE_MESSAGES, new HashSet<String>()));
        if (counted.add(messageUuid)) {
            sp.edit()
                    .putStringSet(BADGE_MESSAGES, counted)
                    .putInt(BADGE_COUNT, sp.getInt(BADGE_COUNT, 0) + 1)
                    .commit();
        }
    }
}
